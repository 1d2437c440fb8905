/*
 * Embedded web view for a home widget; on deletion it detaches and destroys itself in a task
 * posted to its own queue.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elleno.view.WebInnerView;

/**
 * 首页小部件（widget.html）所用的内嵌页面
 */
public class AuxiWebInnerView extends WebInnerView {
    public AuxiWebInnerView(Context context) {
        super(context);
    }

    /**
     * 小部件被删除：从父视图移除并销毁
     */
    public void removeFromParent() {
        post(new Runnable() {
            @Override
            public void run() {
                ViewParent vp = getParent();
                if (vp instanceof ViewGroup) ((ViewGroup) vp).removeView(AuxiWebInnerView.this);
                // Clears the parent's link only if it still points here, leaving any other body in
                // place.
                if (parent != null && parent.innerBody == AuxiWebInnerView.this) parent.innerBody = null;
                destroy();
            }
        });
    }
}
