/*
 * A bean of display metrics that extends JsonClass, with each field filled through its setter;
 * scaledDensity, xdpi and ydpi have setters but no getters.
 */
package com.elleno.data;

import com.elleno.util.JsonClass;

/**
 * The display metrics of the screen as reported to the server and the web pages.
 */
public class ScreenInfo extends JsonClass {
    /**
     * The scale factor as a float, kept alongside the integer densityDpi.
     */
    private float density;
    /**
     * The screen size in pixels, with width and height held separately.
     */
    private int widthPixels;
    private int heightPixels;
    /**
     * scaledDensity, xdpi and ydpi are write-only here, since no getter in this class reads them.
     */
    private float scaledDensity;
    private float xdpi;
    private float ydpi;
    private int densityDpi;

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public int getWidthPixels() {
        return widthPixels;
    }

    public void setWidthPixels(int widthPixels) {
        this.widthPixels = widthPixels;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    public void setHeightPixels(int heightPixels) {
        this.heightPixels = heightPixels;
    }

    public void setScaledDensity(float scaledDensity) {
        this.scaledDensity = scaledDensity;
    }

    public void setXdpi(float xdpi) {
        this.xdpi = xdpi;
    }

    public void setYdpi(float ydpi) {
        this.ydpi = ydpi;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }
}
