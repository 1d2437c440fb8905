/*
 * Classifies a touch sequence as a tap or a drag and reports it through Callback. ACTION_DOWN
 * records the origin and calls onStart. Moves stay silent until one strays more than 24 units from
 * the origin on either axis; after that, every further move calls onScroll with the origin and the
 * current point. On release or cancel without such a move, onDown reports a tap. Coordinates are
 * screen-based when raw is set, and view-local otherwise.
 */
package com.elleno.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * 检测用户从MotionEvent.ACTION_DOWN起是否有较大移动：
 * 没有则在抬起时当作点击回调，有则之后的ACTION_MOVE按滑动回调
 */
public class EasyScrollEvent implements View.OnTouchListener {
    public static interface Callback {
        void onStart(float x, float y);
        void onScroll(float spx, float spy, float epx, float epy);
        void onDown(float x, float y);
    }
    private float fx;
    private float fy;
    /**
     * True from ACTION_DOWN until the first move beyond the threshold; it decides tap versus drag.
     */
    private boolean isSf;

    private Callback callback;
    private boolean isRaw;

    public EasyScrollEvent(Callback call) {
        this.callback = call;
    }
    public EasyScrollEvent(Callback call, boolean raw) {
        this.callback = call;
        this.isRaw = raw;
    }
    public boolean touchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.fx = this.isRaw ? event.getRawX() : event.getX();
                this.fy = this.isRaw ? event.getRawY() : event.getY();
                this.isSf = true;
                if (this.callback != null) {
                    this.callback.onStart(this.fx, this.fy);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (this.isSf) {
                    float dx = (this.isRaw ? event.getRawX() : event.getX()) - this.fx;
                    float dy = (this.isRaw ? event.getRawY() : event.getY()) - this.fy;
                    // For example, down at (100,100) then a move to (110,130) gives dy 30 > 24.
                    // That move only switches to drag mode, and the next move, say to (110,140),
                    // reports onScroll(100,100,110,140).
                    boolean yes = (Math.abs(dx) > 24) || (Math.abs(dy) > 24);
                    if (yes) {
                        this.isSf = false;
                    }
                } else {
                    if (this.callback != null) {
                        this.callback.onScroll(this.fx, this.fy,
                            this.isRaw ? event.getRawX() : event.getX(),
                            this.isRaw ? event.getRawY() : event.getY());
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.isSf) {
                    if (this.callback != null) this.callback.onDown(this.fx, this.fy);
                }
                // Returns true only for a tap, so touchEvent callers can treat the event as
                // consumed.
                return this.isSf;
            default:
                return false;
        }
    }
    /**
     * Replaces the origin that later onScroll calls report as their start point. Before the
     * threshold is crossed, it is also the point the threshold is measured from.
     */
    public void setFocus(float x, float y) {
        this.fx = x;
        this.fy = y;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The tap or drag result is ignored and every event is consumed, so the view keeps
        // receiving the rest of the sequence.
        this.touchEvent(event);
        return true;
    }
}
