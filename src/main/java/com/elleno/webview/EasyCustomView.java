/*
 * Public mutable fields, set by the constructor, hold the view and the web engine's callback while
 * the page is in full-screen mode.
 */
package com.elleno.webview;

import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;

/**
 * The full-screen view a page asks to show, with the callback that tells the page it was hidden.
 */
public class EasyCustomView {
    public View view;
    public IX5WebChromeClient.CustomViewCallback callback;

    public EasyCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
        this.view = view;
        this.callback = callback;
    }
}
