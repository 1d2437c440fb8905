/*
 * Relays chrome-client events from the com.tencent.smtt web view to the owning WebX5View. Most
 * overrides wrap the SDK objects (file chooser, custom view, geolocation prompt) and treat a true
 * return from core as handled, running the SDK default only on false. Progress reaching 100
 * finishes the page through the same core.isStarted, isLoaded and homeUrl state that
 * EasyWebViewClient.onPageFinished uses. Whichever callback comes first does the work; the other
 * then sees isStarted false and returns.
 */
package com.elleno.webview;

import android.net.Uri;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.elleno.util.Logger;

public class EasyWebChromeClient extends WebChromeClient {
    private WebX5View core;

    public EasyWebChromeClient(WebX5View core) {
        this.core = core;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        core.onProgress(progress);
        if(progress != 100) return;

        if(!core.isStarted) return;
        core.isStarted = false;
        core.onFinished();
        if(core.isLoaded) {
            core.log.d("page finished: "+view.getUrl());
        } else {
            core.isLoaded = true;
            core.homeUrl = view.getUrl();
            core.onLoaded();
            core.log.d("home loaded: "+core.homeUrl);
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        if(cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            core.log.d(cm.message(), Logger.LEVEL_WARN);
        } else {
            core.log.d(String.format("[%s] [%d] [%s] - %s", cm.messageLevel().name(),
                    cm.lineNumber(), cm.sourceId(), cm.message()), cm.messageLevel()==ConsoleMessage.MessageLevel.ERROR?
                    Logger.LEVEL_ERROR:Logger.LEVEL_INFO);
        }
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean rv = core.onJsAlert(view.getTitle(), message);
        if(rv) result.cancel();
        return rv;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return core.onJsConfirm(view.getTitle(), message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return core.onJsPrompt(view.getTitle(), message, defaultValue, result);
    }

    @Deprecated
    @Override
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        core.onChooseFile(new EasyFileChooser(filePathCallback, acceptType, capture));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        boolean rv = core.onChooseFile(new EasyFileChooser(filePathCallback, fileChooserParams));
        if(rv) return true;
        else return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
    }

    @Override
    public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        boolean rv = core.onShowCustomView(new EasyCustomView(view, customViewCallback));
        if(rv) return;
        super.onShowCustomView(view, customViewCallback);
    }

    @Deprecated
    @Override
    public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        boolean rv = core.onShowCustomView(new EasyCustomView(view, customViewCallback));
        if(rv) return;
        super.onShowCustomView(view, requestedOrientation, customViewCallback);
    }

    @Override
    public void onHideCustomView() {
        boolean rv = core.onHideCustomView();
        if(rv) return;
        super.onHideCustomView();
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The title is passed on to super whether or not core uses it.
        core.onReceivedTitle(title);
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
        boolean rv = core.onShowGeoPermission(new EasyGeoPermissions(origin, callback));
        if(rv) return;
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        boolean rv = core.onHideGeoPermission();
        if(rv) return;
        super.onGeolocationPermissionsHidePrompt();
    }
}
