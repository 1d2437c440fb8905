/*
 * Holds a WebInnerView that is built on demand and passes messages on to it. onLoad stores the
 * load settings, applies the hidden state, the background colour and an optional background view,
 * then attaches this frame to the given group or to the parent core view. loadInnerView later uses
 * those stored settings to create, replace or drop the inner view, so onLoad must run before it.
 * destroy empties all children and frees each WebView or CoreFree child.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;

public class WebInnerWrap extends FrameLayout implements AuxiPost, CoreFree {
    private CoreActivity main;
    private WebCoreView parent;

    private String url;
    private boolean clear;
    private boolean hasScroll;
    private boolean hasQuick;
    private JsonModal extra;
    private int width;
    private int height;

    private Class<WebInnerView> innerClass;
    private WebInnerView innerView;
    private boolean isWait;

    public WebInnerWrap(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WebInnerWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WebInnerWrap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        if (context instanceof CoreActivity) {
            this.main = (CoreActivity)context;
        }
    }

    public void onLoad(String url, boolean clear, boolean hasScroll, boolean hasQuick, WebCoreView parent, JsonModal extra,
        ViewGroup group, int width, int height, int left, int top, boolean isWait, boolean isHidden, int bgColor, View bgView
    ) {
        this.url = url;
        this.clear = clear;
        this.hasScroll = hasScroll;
        this.hasQuick = hasQuick;
        this.parent = parent;
        this.extra = extra.clone();
        this.width = width;
        this.height = height;
        this.isWait = isWait;

        // A hidden wrap is made INVISIBLE, so it still keeps its place in the layout.
        if (isHidden) {
            this.setVisibility(View.INVISIBLE);
        }
        // A zero colour means no background is set, so fully transparent black cannot be requested
        // here.
        if (bgColor != 0) {
            this.setBackgroundColor(bgColor);
        }
        if (bgView != null) {
            this.addView(bgView);
        }
        // With no group, the wrap is placed on the parent core view at left and top. With a group,
        // left and top are ignored and only width and height are used.
        if (group == null) {
            AppUtil.addView(parent, this, left, top, width, height);
        } else {
            group.addView(this, width, height);
        }
    }

    public Class<WebInnerView> getInnerClass() {
        return this.innerClass;
    }
    public void setInnerClass(Class<WebInnerView> iClass) {
        this.innerClass = iClass;
    }

    public WebInnerView getInnerView() {
        return this.innerView;
    }
    /**
     * clearFlag 0 or less keeps an existing inner view and builds one only if none exists. 1
     * destroys the current one and builds a new one. Above 1 only destroys and never builds.
     * Example: clearFlag 2 with no inner view returns at once.
     */
    public void loadInnerView(int clearFlag) {
        if (innerView != null) {
            if (clearFlag <= 0) {
                return;
            }
            this.removeView(this.innerView);
            innerView.destroy();
            innerView = null;
            if (clearFlag > 1) {
                return;
            }
        } else if (clearFlag > 1) {
            return;
        }
        // A null innerClass falls back to the base WebInnerView.
        Class<?> clz = innerClass;
        if (clz == null) {
            clz = WebInnerView.class;
        }
        this.innerView = (WebInnerView)WebCoreMock.trim(main, clz, 0);
        // The new inner view gets a port and data object that the parent's coreData creates for
        // it. It is placed inside this wrap with the stored size and zero offsets, and is never
        // hidden.
        this.innerView.onLoad(url, clear, hasScroll, hasQuick, parent,
                parent.coreData.createWebCorePort(innerView), parent.coreData.createWebCoreData(innerView), extra,
                this, null, width, height, 0, 0, isWait, false
        );
    }

    @Override
    public void destroy() {
        // Removing from index 0 until the frame is empty keeps every index valid. Each child is
        // detached before it is destroyed.
        while (this.getChildCount() > 0) {
            View child = this.getChildAt(0);
            this.removeViewAt(0);
            if (child instanceof WebView) {
                ((WebView)child).destroy();
            } else if (child instanceof CoreFree) {
                ((CoreFree)child).destroy();
            }
        }
    }

    @Override
    public void onMessage(View from, String data, String tag) {
        // The inner view is passed as the sender instead of the original from view. Messages sent
        // before loadInnerView are dropped.
        if (innerView != null) {
            innerView.onMessage(innerView, data, tag);
        }
    }

}
