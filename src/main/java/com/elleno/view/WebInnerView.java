/*
 * Child web view placed inside a parent WebCoreView and loaded in stages. onLoad stores the URL
 * and attaches the view, onShowed loads homeUrl, and onLoaded runs the parent class's show step
 * and reveals a view that was waiting. The view goes into a wrap, a given layout, or directly at
 * x/y in the parent. It hands quick gestures and unhandled back presses to that parent.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/**
 * 内部的子WebView,嵌入在父WebView中
 */
public class WebInnerView extends WebCoreView {
    public WebInnerView(Context context) {
        super(context);
    }

    public WebInnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebInnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set in onLoad; together with isHidden and isWait it decides where the view is attached and
     * whether it starts invisible.
     */
    private ViewGroup wrap;
    private boolean isHidden;
    private boolean isWait;

    public void onLoad(String url,
                       boolean freeSpace, boolean statusbar, boolean fullscrn,
                       WebCoreView parent, WebCorePort webPort,
                       WebCoreData coreData, JsonModal params,
                       ViewGroup wrap, ViewGroup parentView, int scrwidth, int scrheight
            , int x, int y, boolean isWait, boolean isHidden) {
        homeUrl = url;
        this.isWait = isWait;
        this.isHidden = isHidden;
        this.wrap = wrap;
        // super receives null instead of url; the URL is loaded later, when onShowed runs.
        super.onLoad(null, freeSpace, statusbar, fullscrn, parent, webPort, coreData, params);
        // 有wrap时加入wrap中,否则加入指定的布局或直接加入父控件
        if(this.wrap == null) {
            // Only views without a wrap are hidden here. A waiting view becomes visible in
            // onLoaded, while a hidden one stays invisible.
            if(isWait || isHidden) setVisibility(View.INVISIBLE);
            if(parentView == null) {
                onAddToParent(parent, x, y, scrwidth, scrheight);
            } else {
                onAddToParent(parent, parentView, scrwidth, scrheight);
            }

        }else {
            onAddToParent(parent, wrap, scrwidth, scrheight);
        }
    }

    public void onAddToParent(WebCoreView parent, int x, int y, int scrwidth, int scrheight) {
        AppUtil.addView(parent, this, x, y, scrwidth, scrheight);
    }

    public void onAddToParent(WebCoreView parent, ViewGroup wrap, int scrwidth, int scrheight) {
        wrap.addView(this, scrwidth, scrheight);
    }

    @Override
    public void destroy() {
        super.destroy();
        log.d("inner view is destroyed: " + homeUrl);
    }

    @Override
    public void onShowed(int scrwidth, int scrheight) {
        loadUrl(homeUrl);
    }

    @Override
    public void onLoaded(){
        // The three-argument super.onShowed runs with the current size once loading finishes,
        // because this class's two-argument onShowed only loads homeUrl.
        super.onShowed(getWidth(), getHeight(), false);
        if(wrap == null) if(isWait) {
            if (!isHidden) setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQuickGesture(int dir){
        return parent.onQuickGesture(dir);
    }

    @Override
    public boolean onKeyUp(int flag, KeyEvent event) {
        if(flag == KeyEvent.KEYCODE_BACK) {
            // Back first goes to this view's own handling; if that declines, the parent gets the
            // event.
            if(!super.onKeyUp(flag, event)) return parent.onKeyUp(flag, event);
            return true;
        }
        return super.onKeyUp(flag, event);
    }

    public ViewGroup getWrap() {
        return wrap;
    }

    /**
     * Returns null, after logging, when the class cannot be loaded. The cast is unchecked, so any
     * loadable class is returned without a type check here.
     */
    @SuppressWarnings("unchecked")
    public static Class<WebInnerView> createInnerClass(String name) {
        Class<WebInnerView> cls = null;
        try {
            cls = (Class<WebInnerView>) Class.forName(name);
        } catch (Exception e) {
            Logger.t("WebInnerView", "inner class error", e);
        }
        return cls;
    }

}
