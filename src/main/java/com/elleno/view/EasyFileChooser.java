/*
 * Adapts both WebView file-chooser callback shapes, the older single-Uri callback and the newer
 * Uri[] callback with FileChooserParams, to one object that carries the accept, capture and
 * multiple settings and delivers the chosen files back. The shape is remembered in extra: a bare
 * callback for the single form, and a one-element Object[] for the array form. Each onReceive
 * method converts its argument to what that callback expects, then clears extra.
 */
package com.elleno.view;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.elleno.util.LangUtil;

public class EasyFileChooser {
    public boolean multiple;
    public String accept;
    public Boolean capture;
    public Object extra;

    public EasyFileChooser(ValueCallback<Uri> filePathCallback, String accept, String capture) {
        this.extra = filePathCallback;
        this.accept = accept;
        // An empty capture string counts as true. Otherwise Boolean.valueOf gives true only for
        // "true", ignoring case, so "camera" becomes false.
        this.capture = LangUtil.isEmpty(capture) ? Boolean.TRUE : Boolean.valueOf(capture);
    }

    public EasyFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.extra = new Object[] { filePathCallback };
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        if (acceptTypes != null && acceptTypes.length > 0) {
            // Only the first accept type is kept; accept stays null when none are given.
            this.accept = acceptTypes[0];
        }
        this.capture = fileChooserParams.isCaptureEnabled();
        this.multiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
    }

    public void onReceiveValue(Uri value) {
        Object result = value;
        boolean isMulti = this.extra instanceof Object[];
        ValueCallback callback = isMulti ? (ValueCallback)((Object[])this.extra)[0] : (ValueCallback)this.extra;
        if (value == null) {
            result = null;
        } else if (isMulti) {
            result = new Uri[] { value };
        }
        callback.onReceiveValue(result);
        // Cleared after delivery, so each chooser answers its callback once.
        this.extra = null;
    }

    public void onReceiveValues(Uri[] value) {
        Object result = value;
        boolean isMulti = this.extra instanceof Object[];
        ValueCallback callback = isMulti ? (ValueCallback)((Object[])this.extra)[0] : (ValueCallback)this.extra;
        if (value == null) {
            result = null;
        } else if (!isMulti) {
            // A single-Uri callback gets just the first element, so a non-null array passed here
            // must not be empty.
            result = value[0];
        }
        callback.onReceiveValue(result);
        this.extra = null;
    }
}
