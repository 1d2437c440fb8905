/*
 * A plain coloured view that consumes every touch and, on lift, passes its data and target strings
 * to the core view's onMessage. onLoad sets these and must be called before touches for anything
 * to be sent; with null data the view only blocks touches.
 */
package com.elleno.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class ShadowView extends View {
    private String data;
    private String target;
    private WebCoreView core;
    public ShadowView(Context context) {
        super(context);
    }

    public ShadowView onLoad(WebCoreView core, int background, String data, String target) {
        this.core = core;
        this.data = data;
        this.target = target;
        setBackgroundColor(background);
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if (data != null) {
                core.onMessage(core, data, target);
            }
        }
        return true;
    }
}
