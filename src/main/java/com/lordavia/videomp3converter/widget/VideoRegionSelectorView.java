/*
 * A custom view that draws a horizontal track, a highlighted span between two round handles, and
 * lets a drag move one handle at a time. Values are milliseconds from 0 to maxDuration. valueToX
 * and xToValue map them linearly onto a track inset by one handle radius on each side. On
 * touch-down the nearer handle is chosen, and moveHandle keeps start at least minLength below end.
 * Touch is ignored until setMaxDuration gives a positive duration.
 */
package com.lordavia.videomp3converter.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 视频截取区间选择控件：一条时间轴上的两个滑块，分别为截取的起始和结束位置，单位：毫秒。
 * Dragging moves the handle nearer to the touch and reports its new position to the listener;
 * setting the duration or resetting the selection does not call the listener.
 */
public class VideoRegionSelectorView extends View {

    private int maxDuration; //总时长，单位：毫秒
    private int minLength; //两个滑块之间的最小间隔，单位：毫秒
    /**
     * Dragging keeps it between 0 and endValue minus minLength.
     */
    private int startValue;
    // No end limit until a duration is set, so playback is not stopped before the video is
    // prepared.
    private int endValue = Integer.MAX_VALUE;
    private PositionChangeListener listener;

    private Paint trackPaint;
    private Paint selectionPaint;
    private Paint startHandlePaint;
    private Paint endHandlePaint;
    /**
     * Handle radius and track thickness in pixels, taken from 10 dp and 4 dp through the display
     * density.
     */
    private float handleRadius;
    private float trackHeight;
    /**
     * Which handle the current gesture moves; chosen on ACTION_DOWN.
     */
    private boolean draggingStart;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; ACTION_MOVE moves a handle only
     * while it is set.
     */
    private boolean dragging;

    public VideoRegionSelectorView(Context context) {
        this(context, null);
    }

    public VideoRegionSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 10 * density;
        trackHeight = 4 * density;
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(Color.LTGRAY);
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        startHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        startHandlePaint.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        endHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        endHandlePaint.setColor(Color.rgb(0xC6, 0x28, 0x28));
    }

    public void setPositionChangeListener(PositionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * @param durationMs 总时长，单位：毫秒
     * @param minLengthMs 两个滑块之间的最小间隔（毫秒），不超过总时长
     */
    public void setMaxDuration(int durationMs, int minLengthMs) {
        maxDuration = durationMs;
        // A gap longer than the video is cut to the duration, e.g. a 3000 ms minimum on a 2000 ms
        // video gives 2000.
        minLength = Math.min(minLengthMs, durationMs);
        // Can only shrink the end. On the first call, the initial Integer.MAX_VALUE becomes the
        // duration, e.g. 60000, while an earlier shorter end is kept.
        endValue = Math.min(endValue, maxDuration);
        // Start is pulled down only as far as end, so it never lies past it.
        startValue = Math.min(startValue, endValue);
        invalidate();
    }

    /**
     * 选中整个时长
     */
    public void resetSelection() {
        startValue = 0;
        // Before any setMaxDuration call, maxDuration is 0, so this sets end to 0.
        endValue = maxDuration;
        invalidate();
    }

    public int getStartValuePosition() {
        return startValue;
    }

    public int getEndValuePosition() {
        return endValue;
    }

    /**
     * The track begins one handle radius inside the left padding, so a handle at value 0 is drawn
     * whole.
     */
    private float trackLeft() {
        return getPaddingLeft() + handleRadius;
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - 2 * handleRadius;
    }

    private float valueToX(int value) {
        // With no duration there is no scale: 0 maps to the left end and anything else, such as
        // the initial MAX_VALUE end, to the right end.
        if (maxDuration <= 0) {
            return value <= 0 ? trackLeft() : trackLeft() + trackWidth();
        }
        // Computed in float, so value times width cannot overflow int. E.g. left 20, width 400 and
        // duration 60000 put 15000 at 20 + 400 * 15000 / 60000 = 120.
        return trackLeft() + trackWidth() * value / maxDuration;
    }

    private int xToValue(float x) {
        float fraction = (x - trackLeft()) / trackWidth();
        // Touches left or right of the track clamp to 0 or maxDuration.
        fraction = Math.max(0f, Math.min(1f, fraction));
        return Math.round(fraction * maxDuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical centre of the area inside the top and bottom padding.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float startX = valueToX(startValue);
        float endX = valueToX(endValue);
        canvas.drawRect(trackLeft(), cy - trackHeight / 2, trackLeft() + trackWidth(), cy + trackHeight / 2, trackPaint);
        // The span is drawn over the grey track, and the handles are drawn last so they cover its
        // ends.
        canvas.drawRect(startX, cy - trackHeight / 2, endX, cy + trackHeight / 2, selectionPaint);
        canvas.drawCircle(startX, cy, handleRadius, startHandlePaint);
        canvas.drawCircle(endX, cy, handleRadius, endHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the down event means the view gets no more events of this gesture.
        if (maxDuration <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float startX = valueToX(startValue);
                float endX = valueToX(endValue);
                float toStart = Math.abs(x - startX);
                float toEnd = Math.abs(x - endX);
                // When both handles sit on the same spot, the side of the touch decides.
                draggingStart = toStart < toEnd || (toStart == toEnd && x < startX);
                dragging = true;
                // The down event itself moves the chosen handle to the touch, so a tap makes a
                // handle jump.
                moveHandle(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveHandle(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                // Other actions, such as extra pointers, are consumed but change nothing.
                return true;
        }
    }

    /**
     * 移动当前拖动的滑块，位置改变时通知监听器
     */
    private void moveHandle(float x) {
        int value = xToValue(x);
        if (draggingStart) {
            // Start may rise no higher than end minus the gap, e.g. end 60000 and gap 1000 cap it
            // at 59000.
            value = Math.min(value, endValue - minLength);
            // Applied after the cap, so a gap larger than end gives 0 rather than a negative
            // start.
            value = Math.max(value, 0);
            // Only a changed value redraws and notifies, so moves within the same millisecond
            // value stay silent.
            if (value != startValue) {
                startValue = value;
                invalidate();
                if (listener != null) {
                    listener.onStartChanged(this, startValue);
                }
            }
        } else {
            // End may fall no lower than start plus the gap; the duration cap is applied last, so
            // it wins when both cannot hold.
            value = Math.max(value, startValue + minLength);
            value = Math.min(value, maxDuration);
            if (value != endValue) {
                endValue = value;
                invalidate();
                if (listener != null) {
                    listener.onEndChanged(this, endValue);
                }
            }
        }
    }

    /**
     * Called from touch handling on the UI thread, with the new position in milliseconds.
     */
    public interface PositionChangeListener {
        void onStartChanged(VideoRegionSelectorView view, int startPosition);

        void onEndChanged(VideoRegionSelectorView view, int endPosition);
    }
}
