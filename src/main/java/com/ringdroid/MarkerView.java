/*
 * A draggable selection handle drawn as an image, which turns touches, focus, drawing and D-pad
 * keys into MarkerListener calls. A touch down takes focus and reports the start. Each move
 * reports the current x. The release reports the end and clicks only when the finger never left
 * the slop range. Left and right keys send growing steps, and their release sends markerKeyUp.
 * setListener must come before any touch or key event, because only the focus and draw paths check
 * for a null listener.
 */
package com.ringdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * A selection handle. Drags, arrow keys, the centre key and focus are reported to the
 * MarkerListener; a touch that does not move is a click.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float pos);

        void markerTouchMove(MarkerView marker, float pos);

        void markerTouchEnd(MarkerView marker);

        void markerFocus(MarkerView marker);

        void markerLeft(MarkerView marker, int step);

        void markerRight(MarkerView marker, int step);

        void markerEnter(MarkerView marker);

        void markerKeyUp();

        void markerDraw();
    }

    private MarkerListener listener;
    private float downX;
    private boolean moved;
    /**
     * This is the platform's scaled drift distance in pixels that a touch may move away from downX
     * and still count as a click.
     */
    private int touchSlop;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MarkerView(Context context) {
        this(context, null);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    /**
     * Positions are raw screen x values, because the marker itself moves while dragged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Focus is requested before the start is reported, so markerFocus arrives ahead of
                // markerTouchStart when the marker did not already have focus.
                requestFocus();
                downX = event.getRawX();
                moved = false;
                listener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                // moved is never cleared during a touch. For example, with a slop of 8, going 10
                // px right and then back to downX still suppresses the click.
                if (Math.abs(event.getRawX() - downX) > touchSlop) {
                    moved = true;
                }
                listener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                listener.markerTouchEnd(this);
                if (!moved) {
                    performClick();
                }
                break;
        }
        // Every action is consumed, including ones the switch ignores, so the rest of the gesture
        // keeps coming to this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Only gaining focus is reported. Losing focus passes straight to the base class.
        if (gainFocus && listener != null) {
            listener.markerFocus(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (listener != null) {
            listener.markerDraw();
        }
    }

    /**
     * An arrow key moves the marker by a step in pixels that grows while the key repeats, from 1
     * up to 20.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press with repeat count 0 gives a step of 1, repeat 5 gives 6, and repeat 30 is
        // capped at 20.
        int step = Math.min(1 + event.getRepeatCount(), 20);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            listener.markerLeft(this, step);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener.markerRight(this, step);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // The key also goes on to the click handling.
            listener.markerEnter(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only arrow releases are consumed. Other keys, including the centre key, fall through to
        // the View handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            listener.markerKeyUp();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
