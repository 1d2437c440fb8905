/*
 * Holds a bitmap image and its alt text. Both are set in the constructor and can be replaced
 * through setters, and neither is checked for null.
 */
package com.elleno.onetalk.data;

import android.graphics.Bitmap;

import com.elleno.util.JsonClass;

public class NewsInfo extends JsonClass {

    public NewsInfo(Bitmap image, String alt) {
        this.imageObj = image;
        this.alt = alt;
    }

    public Bitmap getImageObj() {
        return imageObj;
    }

    public void setImageObj(Bitmap imageObj) {
        this.imageObj = imageObj;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    private Bitmap imageObj;
    private String alt;
}
