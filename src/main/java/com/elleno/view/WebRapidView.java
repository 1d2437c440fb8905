/*
 * Defers loading: the first show loads homeUrl instead of reporting the view as shown, and only
 * when loading finishes does the base onShowed run with the current size.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 轻量的WebView: 不属于页面栈, 由调用者放入任意布局; 先设定homeUrl再onLoad(null, ...),
 * 初次显示时才载入homeUrl, 载入完成后回调onShowed
 */
public class WebRapidView extends WebCoreView {
    public WebRapidView(Context context) {
        super(context);
    }

    public WebRapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebRapidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onShowed(int width, int height) {
        loadUrl(homeUrl);
    }

    @Override
    public void onLoaded() {
        // Passes the view's current size, because the size given to onShowed earlier is not kept.
        super.onShowed(getWidth(), getHeight());
    }

    @Override
    public void destroy() {
        super.destroy();
        log.d("rapid view is destroyed: " + homeUrl);
    }
}
