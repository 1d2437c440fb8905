/*
 * Frames one WebRootView inside a FrameLayout and keeps it registered in the base layout's web
 * list while it is attached. setRootView registers, adds and stores the view, and removeRootView
 * undoes those steps in reverse and destroys it. destroy does the same and then tears down every
 * remaining child. Messages sent to the wrapper are forwarded to the root view.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebRootWrap extends FrameLayout implements AuxiPost, CoreFree {
    @Override
    public WebRootView getRootView() { return rootView; }
    private WebRootView rootView;

    public WebRootWrap(Context context) { super(context); }

    public WebRootWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebRootWrap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRootView(WebRootView root, FrameLayout.LayoutParams lp) {
        root.main.getBaseLayout().getWebList().add(root);
        // A null lp makes the root fill the wrapper.
        if (lp == null) lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.addView(root, lp);
        rootView = root;
    }

    public void setRootView(WebRootView root, int top, int bottom) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = top;
        lp.bottomMargin = bottom;
        this.setRootView(root, lp);
    }

    public void removeRootView() {
        if (rootView == null) return;
        rootView.main.getBaseLayout().getWebList().remove(rootView);
        this.removeView(rootView);
        rootView.destroy();
        rootView = null;
    }

    /**
     * The root goes first through removeRootView so it is also dropped from the web list. Other
     * children are taken from index 0 until none remain, and WebViews and CoreFree views are
     * destroyed after removal.
     */
    @Override
    public void destroy() {
        this.removeRootView();
        while (this.getChildCount() > 0) {
            View child = this.getChildAt(0);
            this.removeViewAt(0);
            if (child instanceof WebView) {
                ((WebView)child).destroy();
            } else if (child instanceof CoreFree) {
                ((CoreFree) child).destroy();
            }
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // The root itself is passed as the source view, whatever view was given. Messages are
        // dropped while no root is set.
        if (rootView != null) {
            rootView.onMessage(rootView, data, target);
        }
    }
}
