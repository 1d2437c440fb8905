/*
 * Single-method callback notified of a scroll change, with four coordinates.
 */
package com.elleno.view;

public interface OnScrollEvent {
    void onScrollChanged(int x, int y, int ox, int oy);
}
