/*
 * Routes WebView callbacks into the shared WebScaledView state. It mirrors the zoom scale, counts
 * navigations, and tracks the isStarted/isLoaded flags that separate the first (home) page load
 * from later ones. It also serves intercepted resources from the core and lets the core claim
 * errors first. The first finish that follows a start marks the core loaded and records homeUrl. A
 * redirect before that clears isStarted, so a finish that arrives without a fresh onPageStarted is
 * ignored.
 */
package com.elleno.view;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class EasyWebViewClient extends WebViewClient {
    private WebScaledView core;
    public EasyWebViewClient(WebScaledView core) {
        this.core = core;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        core.scale = newScale;
        core.log.d(String.format("scale: %f -> %f", oldScale, newScale));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // URLs starting with http or file load inside the WebView itself (return false); every
        // other scheme is blocked by returning true.
        if(url.startsWith("http") || url.startsWith("file")) {
            if (core.isLoaded) {
                core.log.d("loading url: " + url);
            } else {
                core.isStarted = false;
                core.log.d("redirect url: " + url);
            }
            // With justCountHit, only loads whose hit-test result has a type other than
            // UNKNOWN_TYPE raise loadCount. Otherwise every http/file load counts.
            if (core.justCountHit()) {
                WebView.HitTestResult result = view.getHitTestResult();
                if (result != null && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                    core.loadCount++;
                }
            } else {
                core.loadCount++;
            }
            return false;
        }
        // When checkAllLink is false, other schemes are simply swallowed. When it is true, only
        // tel, smsto and mailto are handed to AppUtil.openBrowser, and the rest are still
        // swallowed.
        if(!core.checkAllLink()) return true;
        
        if(url.startsWith("tel") || url.startsWith("smsto") || url.startsWith("mailto")) {
            try {
                AppUtil.openBrowser(core.getContext(), url);
            } catch (Exception e) {
                core.log.d("open browser error", e);
            }
        }
        return true;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        core.onStarted();
        core.isStarted = true;

        // Before the home page has finished, each start re-enables recovery on the WebCoreMock, if
        // there is one and its recover flag is not already set.
        if (core.isLoaded) {
            core.log.d("page started: " + url);
        } else {
            core.log.d("home started: " + url);
            WebCoreMock mock = core.getWebCoreMock();
            if(mock != null && !mock.isRecover()) mock.setRecover(true);
        }
    }
    
    @Override
    public void onPageFinished(WebView webView, String url) {
        // Finish events without a matching start are ignored, so onFinished runs once per started
        // load.
        if (core.isStarted) {
            core.isStarted = false;
            core.onFinished();

            if (core.isLoaded) {
                core.log.d("page finished: " + url);
            } else {
                core.isLoaded = true;
                core.homeUrl = url;
                core.onLoaded();
                core.log.d("home finished: " + url);
            }
        }
    }

    @Override
    @Deprecated
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Both intercept overloads delegate to responseResource. Any exception is logged and
        // turned into null, which makes the WebView fetch the resource itself.
        try {
            return core.responseResource(url);
        } catch (Exception e) {
            core.log.d("response error", e);
            return null;
        }
    }
  
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            return core.responseResource(request.getUrl().toString());
        } catch (Exception e) {
            core.log.d("response error", e);
            return null;
        }
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        EasyReceivedError eo = new EasyReceivedError(errorCode, description, failingUrl);
        // If the core returns true, it has handled the error, so nothing is logged and the default
        // handling is skipped.
        if(core.onReceivedError(eo)) return;
        core.log.d("received error: error code: " + errorCode + " " + description + " on URL: " + failingUrl, Logger.LEVEL_ERROR);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
  
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        EasyReceivedError eo = new EasyReceivedError(handler, error);
        // Unless the core claims it, the SSL error falls through to the default WebViewClient
        // behaviour, which cancels the load.
        if(core.onReceivedError(eo)) return;
        core.log.d("received SSL error: " + error, Logger.LEVEL_ERROR);
        super.onReceivedSslError(view, handler, error);
    }
}
