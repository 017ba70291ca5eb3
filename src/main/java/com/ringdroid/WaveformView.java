package com.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lordavia.videomp3converter.audioedit.AudioRegion;

/**
 * Draws the waveform of an AudioRegion: one peak per frame of getSamplesPerFrame() samples,
 * scaled by the zoom level, with the selection between start and end highlighted and the
 * playback position as a line. Positions are in pixels from the start of the audio; offset is the
 * pixel shown at the left edge. Touches, flings and pinches go to the WaveformListener.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();

        void waveformZoomIn();

        void waveformZoomOut();
    }

    /**
     * Pixels per frame at each zoom level, from zoomed out to zoomed in.
     */
    private static final double[] PIXELS_PER_FRAME = {0.0625, 0.125, 0.25, 0.5, 1, 2, 4};

    private Paint selectedPaint;
    private Paint unselectedPaint;
    private Paint borderPaint;
    private Paint playbackPaint;
    private Paint gridPaint;
    private Paint timecodePaint;

    private AudioRegion soundFile;
    /**
     * Frame peaks scaled to 0..1 by recomputeHeights.
     */
    private float[] heights;
    /**
     * Stays 1 until recomputeHeights supplies the screen density.
     */
    private float density = 1f;
    private int zoomLevel;
    private int start;
    private int end;
    private int offset;
    /**
     * Any negative value hides the playback line.
     */
    private int playbackPos = -1;

    private WaveformListener listener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Product of the pinch factors since the last zoom step.
     */
    private float scale;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);

        selectedPaint = new Paint();
        selectedPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
        unselectedPaint = new Paint();
        unselectedPaint.setColor(Color.rgb(0x90, 0x90, 0x90));
        borderPaint = new Paint();
        borderPaint.setColor(Color.rgb(0xff, 0xc1, 0x07));
        borderPaint.setStrokeWidth(2f);
        playbackPaint = new Paint();
        playbackPaint.setColor(Color.rgb(0xf4, 0x43, 0x36));
        gridPaint = new Paint();
        gridPaint.setColor(Color.rgb(0xd0, 0xd0, 0xd0));
        timecodePaint = new Paint();
        timecodePaint.setColor(Color.rgb(0x30, 0x30, 0x30));
        timecodePaint.setAntiAlias(true);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Horizontal velocity in pixels per second. Vertical flings are ignored.
                listener.waveformFling(velocityX);
                return true;
            }
        });
        // A pinch zooms one level each time the spread grows or shrinks by half.
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors 1.2 then 1.3 give 1.56, so the view zooms in once and the count
                // restarts. 0.67 is about 1 / 1.5.
                scale *= detector.getScaleFactor();
                if (scale > 1.5f) {
                    listener.waveformZoomIn();
                    scale = 1f;
                } else if (scale < 0.67f) {
                    listener.waveformZoomOut();
                    scale = 1f;
                }
                return true;
            }
        });
    }

    public WaveformView(Context context) {
        this(context, null);
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pinch detector sees every event first. While a pinch runs, no touch or fling reaches
        // the listener.
        scaleGestureDetector.onTouchEvent(event);
        if (scaleGestureDetector.isInProgress()) {
            return true;
        }
        // A fling replaces the touch end.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.waveformTouchEnd();
                break;
        }
        return true;
    }

    /**
     * Takes a new region and picks the most zoomed-in level at which the whole audio fits the
     * view width (the most zoomed-out level when none does). The selection and offset start at 0.
     */
    public void setSoundFile(AudioRegion soundFile) {
        this.soundFile = soundFile;
        heights = null;
        zoomLevel = 0;
        // This is 0 before measurement, so only a region with no frames moves off level 0.
        int width = getMeasuredWidth();
        for (int i = PIXELS_PER_FRAME.length - 1; i >= 0; i--) {
            // For example, 3000 frames in 1080 pixels: 0.25 gives 750 and fits, 0.5 gives 1500 and
            // does not, so level 2.
            if (soundFile.getWaveformCount() * PIXELS_PER_FRAME[i] <= width) {
                zoomLevel = i;
                break;
            }
        }
        start = 0;
        end = 0;
        offset = 0;
        playbackPos = -1;
    }

    /**
     * Scales the frame peaks to 0..1 against the loudest frame, and keeps the density for the
     * line and text sizes.
     */
    public void recomputeHeights(float density) {
        if (soundFile == null) {
            return;
        }
        this.density = density;
        timecodePaint.setTextSize(12 * density);
        int[] peaks = soundFile.getPeaks();
        int count = soundFile.getWaveformCount();
        // Starting at 1 avoids dividing by zero. Silent audio gets all heights 0.
        int maxPeak = 1;
        for (int i = 0; i < count; i++) {
            if (peaks[i] > maxPeak) {
                maxPeak = peaks[i];
            }
        }
        heights = new float[count];
        for (int i = 0; i < count; i++) {
            heights[i] = (float) peaks[i] / maxPeak;
        }
    }

    public boolean isInitialized() {
        return heights != null;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        // Both loops stop at the ends of the table, so out-of-range levels are clamped to 0..6.
        while (this.zoomLevel < zoomLevel && canZoomIn()) {
            zoomIn();
        }
        while (this.zoomLevel > zoomLevel && canZoomOut()) {
            zoomOut();
        }
    }

    private boolean canZoomIn() {
        return zoomLevel < PIXELS_PER_FRAME.length - 1;
    }

    private boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            changeZoom(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            changeZoom(zoomLevel - 1);
        }
    }

    /**
     * Rescales the selection and keeps the pixel at the view centre where it is.
     */
    private void changeZoom(int newLevel) {
        // From level 3 to 4 the factor is 2. With offset 100 and a half width of 540, centre pixel
        // 640 becomes 1280, and the new offset is 740.
        double factor = PIXELS_PER_FRAME[newLevel] / PIXELS_PER_FRAME[zoomLevel];
        int halfWidth = getMeasuredWidth() / 2;
        zoomLevel = newLevel;
        // Truncation can move start and end by a pixel when zooming out and back in.
        start = (int) (start * factor);
        end = (int) (end * factor);
        // Only the low end is clamped. The offset may go past the end of the audio.
        offset = (int) ((offset + halfWidth) * factor) - halfWidth;
        if (offset < 0) {
            offset = 0;
        }
        invalidate();
    }

    /**
     * Width of the whole audio in pixels at the current zoom level. It ends at the last sample, not
     * at the end of the last (partial) frame, so a selection up to it stays inside the audio.
     */
    public int maxPos() {
        // For example, 100000 samples at 1024 per frame and 1 pixel per frame give 97 pixels.
        return (int) (soundFile.getSampleCount() * PIXELS_PER_FRAME[zoomLevel] / soundFile.getSamplesPerFrame());
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getOffset() {
        return offset;
    }

    public void setParameters(int start, int end, int offset) {
        this.start = start;
        this.end = end;
        this.offset = offset;
    }

    /**
     * @param pos the playback pixel, or -1 for none
     */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    /**
     * Seconds of audio in one pixel.
     */
    private double secondsPerPixel() {
        // For example, 1024 samples per frame at 44100 Hz and 1 pixel per frame give about 0.0232
        // s.
        return soundFile.getSamplesPerFrame() / (soundFile.getSampleRate() * PIXELS_PER_FRAME[zoomLevel]);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels * secondsPerPixel();
    }

    public int secondsToPixels(double seconds) {
        // Adding 0.5 rounds to the nearest pixel for non-negative input. Negative input truncates
        // toward zero.
        return (int) (seconds / secondsPerPixel() + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs / (1000.0 * secondsPerPixel()) + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixels * secondsPerPixel() * 1000.0 + 0.5);
    }

    /**
     * Returns waveform frames of getSamplesPerFrame() samples each, not audio frames.
     */
    public int secondsToFrames(double seconds) {
        return (int) (seconds * soundFile.getSampleRate() / soundFile.getSamplesPerFrame() + 0.5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (heights == null) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int center = height / 2;
        // Leaves a 2 dp margin above and below the tallest line.
        float halfHeight = center - 2 * density;
        int maxPos = maxPos();
        double pixelsPerFrame = PIXELS_PER_FRAME[zoomLevel];

        // Grid lines at a whole number of seconds, at least 60 dp apart, behind the waveform.
        int[] steps = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600};
        // Stays at 600 s when even that step is narrower than 60 dp.
        int step = steps[steps.length - 1];
        for (int s : steps) {
            if (secondsToPixels(s) >= 60 * density) {
                step = s;
                break;
            }
        }
        // Rounds down to a multiple of the step, so the first line may sit left of the view and
        // its label still shows. For example, 37 s with a 10 s step gives 30.
        int firstSecond = (int) (pixelsToSeconds(offset) / step) * step;
        // Keeps the label loop empty when no grid line was drawn.
        int lastSecond = firstSecond - step;
        for (int s = firstSecond; secondsToPixels(s) - offset < width && secondsToPixels(s) <= maxPos; s += step) {
            int x = secondsToPixels(s) - offset;
            canvas.drawLine(x, 0, x, height, gridPaint);
            lastSecond = s;
        }

        // One vertical line per pixel, as tall as the loudest frame under that pixel.
        for (int x = 0; x < width; x++) {
            int px = offset + x;
            if (px >= maxPos) {
                break;
            }
            // At 0.25 pixels per frame, pixel 10 covers frames 40 to 43. At 2 pixels per frame,
            // pixels 10 and 11 both show frame 5.
            int firstFrame = (int) (px / pixelsPerFrame);
            int lastFrame = Math.max(firstFrame + 1, (int) ((px + 1) / pixelsPerFrame));
            float h = 0;
            // Guards the last pixel, which can reach past the frames that have heights.
            for (int f = firstFrame; f < lastFrame && f < heights.length; f++) {
                if (heights[f] > h) {
                    h = heights[f];
                }
            }
            // The selection is half-open: start is inside, end is not.
            Paint paint = (px >= start && px < end) ? selectedPaint : unselectedPaint;
            // The extra pixel keeps a silent column visible.
            canvas.drawLine(x, center - h * halfHeight, x, center + h * halfHeight + 1, paint);
        }

        // The grid labels, "m:ss", over the waveform.
        for (int s = firstSecond; s <= lastSecond; s += step) {
            // Labels are drawn after the waveform so they sit on top of it. The baseline is one
            // text height below the top.
            int x = secondsToPixels(s) - offset;
            // 75 s gives "1:15" and 65 s gives "1:05".
            String label = s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
            canvas.drawText(label, x + 2 * density, timecodePaint.getTextSize(), timecodePaint);
        }

        // Borders off the view are drawn too, and the canvas clips them.
        canvas.drawLine(start - offset, 0, start - offset, height, borderPaint);
        canvas.drawLine(end - offset, 0, end - offset, height, borderPaint);
        if (playbackPos >= 0) {
            canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, height, playbackPaint);
        }

        if (listener != null) {
            listener.waveformDraw();
        }
    }
}
