/*
 * Hosts a PagerWrap in a web core view and reports page changes as JavaScript calls into that
 * view. onLoad must run first: it stores the parent, registers this wrap as the pager listener
 * only when a callback name is given, loads the pager, and adds it to the parent at the given
 * position and size.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.elleno.util.AppUtil;

public class WebPagerWrap extends PagerWrap implements CoreFree, OnPagerEvent {

    private WebCoreView parent;
    private String pagerChanged;

    public WebPagerWrap(Context context) {
        super(context);
    }

    public WebPagerWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebPagerWrap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onLoad(float switchRatio, boolean isHidden, boolean hasScroll,
        int screenWidth, int screenHeight,
        int left, int top, WebCoreView parent, String changer
    ) {
        this.parent = parent;
        // With a null changer, this wrap does not register itself, so pagerChanged stays null.
        if (changer != null) {
            pagerChanged = changer;
            pagerEvent = this;
        }
        super.onLoad(switchRatio, isHidden, hasScroll);
        AppUtil.addView(parent, this, left, top, screenWidth, screenHeight);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // When the pager becomes visible again, its active page index is restored.
        if (visibility == VISIBLE) {
            restoreActiveIndex();
        }
    }

    @Override
    public void onPagerChanged(int current, int prev) {
        // Example: pagerChanged "onPage" with current 2 and prev 1 evaluates "onPage(2,1)".
        String eval = String.format("%s(%d,%d)", pagerChanged, current, prev);
        parent.evalJavascript(eval);
    }

    @Override
    public void destroy() {
        // The linear container is detached first. Its children are then removed from index 0 one
        // at a time and freed.
        this.removeView(linear);
        while (linear.getChildCount() > 0) {
            View child = linear.getChildAt(0);
            linear.removeViewAt(0);
            if (child instanceof WebView) {
                ((WebView)child).destroy();
            } else if (child instanceof CoreFree) {
                ((CoreFree)child).destroy();
            }
        }
    }
}
