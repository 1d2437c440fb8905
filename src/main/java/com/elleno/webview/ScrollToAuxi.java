/*
 * Scrolls a WebX5View vertically to a target position, either at once or as an animation that runs
 * for 350 ms, then sends the callback name through view.onMessage. scrollTo saves the start point
 * (cx, cy) and the distance (dy) in fields, and onAnimationUpdate reads those fields on every
 * frame. A second scrollTo call during an animation replaces the values that the running animation
 * reads.
 */
package com.elleno.webview;

import android.animation.ValueAnimator;

public class ScrollToAuxi implements ValueAnimator.AnimatorUpdateListener {
    private WebX5View view;

    private boolean smooth;
    private String callback;

    private int cx;
    private int cy;
    private int dy;

    public ScrollToAuxi(WebX5View view, boolean smooth, String callback) {
        this.view = view;
        this.smooth = smooth;
        this.callback = callback;
    }
    public ScrollToAuxi(WebX5View view, boolean smooth) {
        this(view, smooth, null);
    }

    public void scrollTo(int height, int y) {
        this.cx = this.view.getWebScrollX();//use web-x, not view-x
        this.cy = this.view.getWebScrollY();
        // When the page is already at y, the callback still fires, so a waiting caller is always
        // answered.
        if(y == cy) {//no scroll
            if(callback != null) view.onMessage(view, callback, null);
            return;
        }
        // Keeps the bottom edge inside the content. For example, with content height 2000, view
        // height 800 and y 1500, y becomes 1200.
        if(this.view.getHeight() + y > height) {
            y = height - this.view.getHeight();
        }
        // If the content is shorter than the view, clamping makes y negative. The method then
        // returns without scrolling and without a callback.
        if(y < 0) return;

        dy = y - cy;
        // Distances of 24 pixels or less skip the animation, because it would show almost no
        // movement.
        if(! smooth || Math.abs(dy) <= 24) {
            this.view.scrollTo(cx, y);

            if(callback != null) view.onMessage(view, callback, null);

            return;
        }

        ValueAnimator va = ValueAnimator.ofFloat(0,1);
        va.setDuration(350);
        va.addUpdateListener(this);
        va.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The truncated offset equals dy only when the fraction reaches 1, so the callback fires
        // once, at the end.
        int i = (int)(dy * animator.getAnimatedFraction());
        this.view.scrollTo(cx, cy + i);
        if(i == dy) {
            animator.cancel();
            if(callback != null) view.onMessage(view, callback, null);
        }
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }
}
