/*
 * Holds a WebCoreView and gives default answers to its configuration hooks: no zoom or viewport,
 * cache on, errors not handled, and null from the port, data, background, show-data and
 * notify-intent hooks. Each hook ignores its arguments, so any other behavior must come from an
 * override.
 */
package com.elleno.view;

import android.content.Intent;
import android.view.View;

import com.elleno.util.JsonModal;

@SuppressWarnings({"unused"})
public class WebCoreData {
    public WebCoreData(WebCoreView core) {
        this.core = core;
    }

    public WebCoreData() {

    }

    public WebCoreView core;

    public void customize(JsonModal params) {
    }

    public boolean hasZoom() {
        return false;
    }

    public boolean hasViewport() {
        return false;
    }

    public boolean onReceivedError(EasyReceivedError error) {
        return false;
    }

    public WebCorePort createWebCorePort(WebCoreView core) {
        return null;
    }

    public WebCoreData createWebCoreData(WebCoreView core) {
        return null;
    }

    public boolean hasCache() {
        return true;
    }

    public View getBackground(boolean uci) {
        return null;
    }

    public String getShowData() {
        return null;
    }

    public Intent getNotifyIntent() {
        return null;
    }
}
