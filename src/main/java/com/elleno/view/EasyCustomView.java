/*
 * Plain pair kept while a page shows a full-screen view; its public fields are set in the
 * constructor and read directly.
 */
package com.elleno.view;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * The full-screen view a page asks to show (a video), with the callback that hides it again.
 */
public class EasyCustomView {
    public View view;
    public WebChromeClient.CustomViewCallback callback;

    public EasyCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        this.view = view;
        this.callback = callback;
    }
}
