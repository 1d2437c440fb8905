/*
 * Supplies the default settings and hooks for a WebX5View. The factory methods return null, cache
 * is on, zoom and viewport are off, no error is handled here, and there is no proxy or notify
 * intent. Subclasses can override any of these.
 */
package com.elleno.webview;

import android.content.Intent;

import com.elleno.util.JsonModal;

public class WebCoreData {
    public WebX5View core;


    public WebCoreData() {
    }

    public WebCoreData(WebX5View core) {
        this.core = core;
    }

    public WebCoreData createWebCoreData(WebX5View core) {
        return null;
    }

    public WebCorePort createWebCorePort(WebX5View core) {
        return null;
    }

    public void customize(JsonModal map) {}

    public boolean onReceivedError(EasyReceivedError err) {
        return false;
    }

    public boolean hasCache() {
        return true;
    }

    public boolean hasZoom() {
        return false;
    }

    public boolean hasViewport() {
        return false;
    }

    public String getProxyAuxi() {
        return null;
    }

    public Intent getNotifyIntent() {
        return null;
    }
}
