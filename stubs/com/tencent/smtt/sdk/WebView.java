// Stand-in for the Tencent X5 (TBS) SDK's WebView, running as X5 does on the system core: a FrameLayout holding an
// android.webkit.WebView (getView()), to which it hands on loading, scripts and settings, and whose client and chrome
// calls it hands back to the X5 WebViewClient and WebChromeClient.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.util.Map;

public class WebView extends FrameLayout {
    private final android.webkit.WebView sys;
    private WebSettings settings;

    public WebView(Context context) {
        this(context, null, 0);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sys = new android.webkit.WebView(context);
        addView(sys, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The view that draws the page: here the system WebView. */
    public View getView() {
        return sys;
    }

    /** Null: the page runs on the system core, which has no X5 extension. */
    public Object getX5WebViewExtension() {
        return null;
    }

    public WebSettings getSettings() {
        if (settings == null) settings = new WebSettings(sys.getSettings());
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        sys.setWebViewClient(client == null ? null : new SysClient(client));
    }

    public void setWebChromeClient(WebChromeClient client) {
        sys.setWebChromeClient(client == null ? null : new SysChrome(client));
    }

    public void setDownloadListener(DownloadListener listener) {
        sys.setDownloadListener(listener);
    }

    public void loadUrl(String url) {
        sys.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> headers) {
        sys.loadUrl(url, headers);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        sys.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        sys.evaluateJavascript(script, callback);
    }

    public void addJavascriptInterface(Object object, String name) {
        sys.addJavascriptInterface(object, name);
    }

    public void clearCache(boolean includeDiskFiles) {
        sys.clearCache(includeDiskFiles);
    }

    public boolean canGoBack() {
        return sys.canGoBack();
    }

    public void goBack() {
        sys.goBack();
    }

    public boolean canGoForward() {
        return sys.canGoForward();
    }

    public void goForward() {
        sys.goForward();
    }

    public void reload() {
        sys.reload();
    }

    public String getUrl() {
        return sys.getUrl();
    }

    public String getTitle() {
        return sys.getTitle();
    }

    public int getContentHeight() {
        return sys.getContentHeight();
    }

    @SuppressWarnings("deprecation")
    public float getScale() {
        return sys.getScale();
    }

    public void setInitialScale(int scaleInPercent) {
        sys.setInitialScale(scaleInPercent);
    }

    public int getWebScrollX() {
        return sys.getScrollX();
    }

    public int getWebScrollY() {
        return sys.getScrollY();
    }

    public void destroy() {
        removeView(sys);
        sys.destroy();
    }

    private class SysClient extends android.webkit.WebViewClient {
        private final WebViewClient x5;

        SysClient(WebViewClient x5) {
            this.x5 = x5;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            return x5.shouldOverrideUrlLoading(WebView.this, url);
        }

        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            x5.onPageStarted(WebView.this, url, favicon);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            x5.onPageFinished(WebView.this, url);
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
                android.webkit.WebResourceRequest request) {
            WebResourceResponse r = x5.shouldInterceptRequest(WebView.this, new WebResourceRequest(request));
            return r == null ? null : r.toSystem();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            x5.onReceivedError(WebView.this, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler,
                android.net.http.SslError error) {
            x5.onReceivedSslError(WebView.this, new SslErrorHandler(handler), new SslError(error));
        }

        @Override
        public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
            x5.onScaleChanged(WebView.this, oldScale, newScale);
        }
    }

    private class SysChrome extends android.webkit.WebChromeClient {
        private final WebChromeClient x5;

        SysChrome(WebChromeClient x5) {
            this.x5 = x5;
        }

        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            x5.onProgressChanged(WebView.this, newProgress);
        }

        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
            return x5.onConsoleMessage(new ConsoleMessage(consoleMessage));
        }

        @Override
        public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
            return x5.onJsAlert(WebView.this, url, message, new JsResult(result));
        }

        @Override
        public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
            return x5.onJsConfirm(WebView.this, url, message, new JsResult(result));
        }

        @Override
        public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue,
                android.webkit.JsPromptResult result) {
            return x5.onJsPrompt(WebView.this, url, message, defaultValue, new JsPromptResult(result));
        }

        @Override
        public boolean onShowFileChooser(android.webkit.WebView view, final android.webkit.ValueCallback<Uri[]> callback,
                final FileChooserParams params) {
            ValueCallback<Uri[]> x5Callback = new ValueCallback<Uri[]>() {
                @Override
                public void onReceiveValue(Uri[] value) {
                    callback.onReceiveValue(value);
                }
            };
            WebChromeClient.FileChooserParams x5Params = new WebChromeClient.FileChooserParams() {
                @Override
                public int getMode() {
                    return params.getMode();
                }

                @Override
                public String[] getAcceptTypes() {
                    return params.getAcceptTypes();
                }

                @Override
                public boolean isCaptureEnabled() {
                    return params.isCaptureEnabled();
                }
            };
            return x5.onShowFileChooser(WebView.this, x5Callback, x5Params);
        }

        @Override
        public void onShowCustomView(View view, final CustomViewCallback callback) {
            x5.onShowCustomView(view, callback::onCustomViewHidden);
        }

        @Override
        public void onHideCustomView() {
            x5.onHideCustomView();
        }

        @Override
        public void onReceivedTitle(android.webkit.WebView view, String title) {
            x5.onReceivedTitle(WebView.this, title);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            x5.onGeolocationPermissionsShowPrompt(origin, callback::invoke);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            x5.onGeolocationPermissionsHidePrompt();
        }
    }
}
