/*
 * Handles the Back key for the root web view of a stack of views held in the base layout, where
 * the last child is the one on screen. The inherited handling runs first. If it does not consume
 * the key, the topmost non-root child is closed: a layer runs its own back animation, while web
 * views and CoreFree views are destroyed after being removed. Focus then moves to the child
 * beneath.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * 可回退的WebView：作为一个WebView集合的根元素，响应Back按钮。
 */
public class WebRootView extends WebCoreView {
    public WebRootView(Context context) { super(context); }

    public WebRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        } else if (super.onKeyUp(keyCode, event)) {
            return true;
        }
        ViewGroup base =main.getBaseLayout();
        int sc = base.getChildCount();
        View cur = base.getChildAt(sc - 1); //最后一个为当前显示页面
        // A root view on top means nothing is left to close, so false leaves Back to the activity.
        if (cur instanceof WebRootView ||
            cur instanceof WebRootWrap) return false;
        if (cur instanceof WebLayerView) {
            ((WebLayerView)cur).getLayerAnimation().backView();
            return true;
        } else if (cur instanceof WebView) {
            base.removeView(cur);
            ((WebView)cur).destroy();
        } else if (cur instanceof CoreFree) {
            base.removeView(cur);
            ((CoreFree) cur).destroy();
        } else {
            base.removeView(cur);
        }
        //运行到此已关闭当前顶层UI
        sc = base.getChildCount();
        cur = base.getChildAt(sc - 1);
        // After a close, false is still returned when a root is now exposed; otherwise the new top
        // takes focus and the key counts as handled.
        if (cur instanceof WebRootView ||
            cur instanceof WebRootWrap) return false;
        cur.requestFocus();
        return true;
    }
}
