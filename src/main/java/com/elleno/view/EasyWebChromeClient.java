/*
 * Forwards WebView chrome callbacks to a WebScaledView, which decides how to present dialogs, file
 * choosers, custom views and permission prompts. For most callbacks the view returns true to claim
 * the event; otherwise the default WebChromeClient behaviour runs. Progress reports also drive the
 * view's page lifecycle flags, and console messages are routed to the view's logger. Prompts can
 * double as a channel into onJsAjwx.
 */
package com.elleno.view;

import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.elleno.util.Logger;

public class EasyWebChromeClient extends WebChromeClient {
    private WebScaledView core;

    public EasyWebChromeClient(WebScaledView param) {
        this.core = param;
    }
    @Override
    public void onProgressChanged(WebView webView, int value) {
        this.core.onProgress(value);
        // isStarted is cleared so that repeated 100 reports for one load call onFinished only
        // once. The first finished load while isLoaded is false records its URL as homeUrl and
        // calls onLoaded; later loads are only logged.
        if (value == 100 && this.core.isStarted) {
            this.core.isStarted = false;
            this.core.onFinished();
            if (this.core.isLoaded) {
                this.core.log.d("page finished: " + webView.getUrl());
            } else {
                this.core.isLoaded = true;
                this.core.homeUrl = webView.getUrl();
                this.core.onLoaded();
                this.core.log.d("home loaded: " + this.core.homeUrl);
            }
        }
    }
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            this.core.log.d(message.message(), Logger.LEVEL_WARN);
        } else {
            // Debug and tip messages are dropped when Logger.IGNORE_DEBUG_LOG is set. Errors log
            // at error level and everything else at info, formatted for example as [LOG] [12]
            // [app.js] - text.
            if (Logger.IGNORE_DEBUG_LOG && (message.messageLevel() == ConsoleMessage.MessageLevel.DEBUG ||
                message.messageLevel() == ConsoleMessage.MessageLevel.TIP)) return true;
            String txt = String.format("[%s] [%d] [%s] - %s", message.messageLevel().name(),
                message.lineNumber(), message.sourceId(), message.message());
            this.core.log.d(txt, message.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                ? Logger.LEVEL_ERROR : Logger.LEVEL_INFO);
        }
        // Returning true marks the message as handled, so the WebView does not log it again
        // itself.
        return true;
    }
    @Override
    public boolean onJsAlert(WebView webView, String url, final String message, final JsResult result) {
        return this.core.onJsAlert(webView.getTitle(), message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        return this.core.onJsConfirm(view.getTitle(), message, result);
    }
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // When the view enables this and the prompt carries a non-empty default value, the prompt
        // is answered with onJsAjwx(defaultValue, message) and confirmed at once, with no dialog
        // shown.
        if (this.core.isJsPromptToAjwx && defaultValue != null && defaultValue.length() > 0) {
            String ret = this.core.onJsAjwx(defaultValue, message);
            result.confirm(ret);
            return true;
        } else {
            return this.core.onJsPrompt(view.getTitle(), message, defaultValue, result);
        }
    }
    @Deprecated
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // Handles the single-Uri callback form; the view's return value is not used here, unlike
        // in onShowFileChooser.
        EasyFileChooser chooser = new EasyFileChooser(uploadMsg, acceptType, capture);
        this.core.onChooseFile(chooser);
    }
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        EasyFileChooser chooser = new EasyFileChooser(filePathCallback, fileChooserParams);
        // Returning true tells the WebView that the chooser's callback will be answered later;
        // otherwise the default implementation runs.
        if (this.core.onChooseFile(chooser)) return true;
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A fresh EasyCustomView wraps the view and its callback; if the core declines, the
        // default handling runs.
        if (this.core.onShowCustomView(new EasyCustomView(view, callback))) return;
        super.onShowCustomView(view, callback);
    }
    @Deprecated
    public void onShowCustomView(View view,int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        if (this.core.onShowCustomView(new EasyCustomView(view, callback))) return;
        super.onShowCustomView(view, requestedOrientation, callback);
    }
    @Override
    public void onHideCustomView() {
        if (this.core.onHideCustomView()) return;
        super.onHideCustomView();
    }
    @Override
    public void onReceivedTitle(WebView view, String title) {
        // The view hears of the new title before the default handler runs.
        this.core.onReceivedTitle(title);
        super.onReceivedTitle(view, title);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (this.core.onShowGeoPermission(new EasyGeoPermissions(origin, callback))) return;
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
    @Override
    public void onGeolocationPermissionsHidePrompt() {
        if (this.core.onHideGeoPermission()) return;
        super.onGeolocationPermissionsHidePrompt();
    }
    public void onPermissionRequest(PermissionRequest request) {
        // Each callback builds a new EasyPermissionRequest, so matching a cancel to an earlier
        // request has to compare the wrapped request field, not the wrapper objects.
        if (this.core.onPermissionRequest(new EasyPermissionRequest(request))) return;
        super.onPermissionRequest(request);
    }
    public void onPermissionRequestCanceled(PermissionRequest request) {
        if (this.core.onPermissionRequestCanceled(new EasyPermissionRequest(request))) return;
        super.onPermissionRequestCanceled(request);
    }
}
