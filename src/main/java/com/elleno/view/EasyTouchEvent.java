/*
 * Stateful tap detector fed one MotionEvent at a time. touchEvent returns true only at the release
 * or cancel of a sequence in which no move went more than 24 units from the ACTION_DOWN point on
 * either axis, and false for every other event.
 */
package com.elleno.view;

import android.view.MotionEvent;

public class EasyTouchEvent {
    private float fx;
    private float fy;
    private boolean isSf;

    public boolean touchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.fx = ev.getX();
                this.fy = ev.getY();
                this.isSf = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isSf) {
                    float dx = ev.getX() - this.fx;
                    float dy = ev.getY() - this.fy;
                    // Once cleared, isSf stays false until the next ACTION_DOWN, so moving back
                    // near the start does not restore a tap.
                    boolean yes = (Math.abs(dx) > 24) || (Math.abs(dy) > 24);
                    if (yes) {
                        this.isSf = false;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return this.isSf;
        }
        return false;
    }
}
