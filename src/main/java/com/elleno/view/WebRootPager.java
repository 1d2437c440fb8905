/*
 * A WebRootWrap that can host a PagerWrap. setRootPager creates the pager and adds it with the
 * given params, or fills the wrap when none are given. removeRootPager detaches it, frees each
 * page and clears the field. While a pager exists, messages go to its active page instead of the
 * root handler. Becoming visible restores the pager's active index.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebRootPager extends WebRootWrap {
    protected PagerWrap pagerWrap;

    public WebRootPager(Context context) {
        super(context);
    }

    public WebRootPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebRootPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagerWrap getPagerWrap() {
        return pagerWrap;
    }

    public void setRootPager(FrameLayout.LayoutParams prm) {
        pagerWrap = new PagerWrap(getContext());
        // The pager is loaded with switchRatio 0, not hidden and without scrolling.
        pagerWrap.onLoad(0, false, false);
        if (prm == null) {
            prm = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
        }
        this.addView(pagerWrap, prm);
    }

    public void removeRootPager() {
        if (pagerWrap != null) {
            this.removeView(pagerWrap);
            // Pages are removed from index 0 until none remain, and each one is freed after it is
            // detached.
            while (pagerWrap.linear.getChildCount() > 0) {
                View child = pagerWrap.linear.getChildAt(0);
                pagerWrap.linear.removeViewAt(0);
                if (child instanceof WebView) {
                    ((WebView) child).destroy();
                } else if (child instanceof CoreFree) {
                    ((CoreFree) child).destroy();
                }
            }
            // Clearing the field makes setVisibility and onMessage fall back to their no-pager
            // behaviour.
            pagerWrap = null;
        }
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            if (pagerWrap != null) {
                pagerWrap.restoreActiveIndex();
            }
        }
    }

    @Override
    public void destroy() {
        // The pager and its pages are freed before the superclass tears down the rest of the wrap.
        removeRootPager();
        super.destroy();
    }

    @Override
    public void onMessage(View from, String data, String tag) {
        if (pagerWrap != null) {
            View el = pagerWrap.getActivePager();
            // An active page that is not an AuxiPost drops the message; it is not passed to super.
            if (el instanceof AuxiPost) {
                ((AuxiPost) el).onMessage(el, data, tag);
            }
        } else {
            super.onMessage(from, data, tag);
        }
    }

}
