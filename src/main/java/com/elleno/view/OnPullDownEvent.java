/*
 * Listener for the stages of a pull-down gesture and its distance.
 */
package com.elleno.view;

public interface OnPullDownEvent {
    public void onPullOver(boolean isTop);
    public void onPullStart();
    public void onPullWait();
    public void onPullLock();
    public void onPullMove(int dis);
    public void onPullEnd();
}
