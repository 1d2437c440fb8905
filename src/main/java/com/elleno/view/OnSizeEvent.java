/*
 * Callback receiving the new width and height plus the old ones.
 */
package com.elleno.view;

public interface OnSizeEvent {
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
}
