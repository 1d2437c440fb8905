/*
 * Single callback that receives the layout, the view, its layout params and the extra data, so it
 * can place the view itself.
 */
package com.elleno.view;

import android.widget.RelativeLayout;

import com.elleno.util.JsonModal;

/**
 * Named by "quickRender" in the extra data: takes over placing the quick web view in the layout.
 */
public interface QuickRender {
    void onRender(BaseLayout layout, WebQuickView quickView, RelativeLayout.LayoutParams layoutParams, JsonModal extra);
}
