/*
 * Extends MainRapidView with a pending post and a layout decoration that are replayed once the
 * view finishes loading. setPost and setDecoration only store the values; onLoaded sends the post
 * through AuxiRootPager.postAll and applies the decoration through runAjwxObj with "layout".
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

public class AuxiRapidView extends MainRapidView {
    private String data;
    private String target;
    private String decoration;

    public AuxiRapidView(Context context) {
        super(context);
    }

    public AuxiRapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiRapidView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // The target alone decides whether the post is sent, so a null data value with a target is
        // still posted.
        if (this.target != null) {
            AuxiRootPager.postAll(this.main, this.data, this.target);
        }
        if (this.decoration != null) {
            this.runAjwxObj("layout", this.decoration, null);
        }
    }

    public void setPost(String data, String target) {
        this.data = data;
        this.target = target;
    }
    public void setDecoration(String decoration) {
        this.decoration = decoration;
    }

}
