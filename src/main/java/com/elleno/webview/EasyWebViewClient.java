/*
 * Relays navigation callbacks from the com.tencent.smtt web view to WebX5View. It records zoom in
 * core.scale, loads http and file URLs itself while counting them in loadCount, and shares the
 * isStarted/isLoaded page state with EasyWebChromeClient. Resource requests can be answered by
 * core.responseResource, and load and SSL errors are wrapped in EasyReceivedError for core to
 * handle before the default runs.
 */
package com.elleno.webview;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class EasyWebViewClient extends WebViewClient {
    private WebX5View core;

    public EasyWebViewClient(WebX5View core) {
        this.core = core;
    }

    @Override
    public void onScaleChanged(final WebView webView, float scale0, float scale1) {
        core.scale = scale1;
        core.log.d(String.format("scale: %f -> %f", scale0, scale1));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.startsWith("http") || url.startsWith("file")) {
            if(core.isLoaded) core.log.d("loading url: " + url);
            else {
                core.isStarted = false;
                core.log.d("redirect url: " + url);
            }
            webView.loadUrl(url);
            core.loadCount++;
        } else if (url.startsWith("tel") || url.startsWith("mailto")) {
            try {
                AppUtil.openBrowser(core.getContext(), url);
            } catch (Exception e) {
                core.log.d("open browser error", e);
            }
        }
        return true;
    }

    @Override
    public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
        // onStarted runs before isStarted is set. The flag is what later lets onPageFinished or
        // progress 100 finish this page.
        core.onStarted();
        core.isStarted = true;
        if(core.isLoaded) core.log.d("page started: " + url);
        else core.log.d("home started: " + url);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        if(!core.isStarted) return;
        core.isStarted = false;
        core.onFinished();
        if(core.isLoaded) core.log.d("page finished: " + url);
        else {
            core.isLoaded = true;
            core.homeUrl = url;
            core.onLoaded();
            core.log.d("home finished: "+url);
        }
    }

    // TIPS: 拦截网络请求！
    @Deprecated
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        // Both overloads route the URL to core.responseResource. A null return, including after an
        // exception, lets the web view load the resource normally.
        try {
            return core.responseResource(url);
        } catch (Exception e) {
            core.log.d("response error", e);
        }
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            return core.responseResource(request.getUrl().toString());
        } catch (Exception e) {
            core.log.d("response error", e);
        }
        return null;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // When core handles the error, nothing is logged and the default is skipped.
        boolean rv = core.onReceivedError(new EasyReceivedError(errorCode, description, failingUrl));
        if(rv) return;

        core.log.d("received error: error code: "+errorCode+" "+description+" on URL: "+failingUrl, Logger.LEVEL_ERROR);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        boolean rv = core.onReceivedError(new EasyReceivedError(handler, error));
        if(rv) return;

        core.log.d("received SSL error: "+error, Logger.LEVEL_ERROR);
        super.onReceivedSslError(view, handler, error);
    }
}
