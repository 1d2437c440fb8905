/*
 * Turns the base class's quickEvent result into a swipe-back decision, and only in mode 1. The
 * point where the finger went down is recorded so that only swipes starting near the left edge
 * count. The height passed in is not kept.
 */
package com.elleno.onetalk.fix;

import android.view.MotionEvent;

/**
 * Swipe back: in mode 1 a quick swipe to the right that starts in the left third of the page
 * (anywhere while the page size is unknown) asks to close it; mode 0 asks nothing.
 */
public class QuickGesture extends com.elleno.view.QuickGesture {
    private int mode;
    private final int width;
    private float downX;

    public QuickGesture(int mode, int width, int height) {
        this.mode = mode;
        this.width = width;
    }

    public void setSlideBackMode(int mode) {
        this.mode = mode;
    }

    /** True when the event ends a swipe back. */
    public boolean onGestureEvent(MotionEvent event) {
        // In any mode other than 1, this returns before quickEvent is called and before the down
        // position is recorded.
        if (mode != 1) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
        int direction = quickEvent(event);
        // A direction of 3 is the swipe counted as closing the page. Example: with a width of 1080
        // the swipe must start left of 360, so one starting at 400 does not count. A width of 0 or
        // less accepts a swipe starting anywhere.
        return direction == 3 && (width <= 0 || downX < width / 3f);
    }
}
