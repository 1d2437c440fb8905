/*
 * Callback receiving the new page index and the previous one.
 */
package com.elleno.view;

public interface OnPagerEvent {
    public void onPagerChanged(int idx, int old);
}
