/*
 * Adapts the two file-chooser callbacks of the com.tencent.smtt web view into one object that a
 * handler can answer. The single-Uri callback is kept directly in extra, while the Uri[] callback
 * is wrapped in a one-element Object[] that marks which shape is expected. Either answer method
 * converts the value to that shape, calls the callback and clears extra, so each instance serves
 * one answer.
 */
package com.elleno.webview;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.elleno.util.LangUtil;

public class EasyFileChooser {
    public String accept;
    public Boolean capture;
    public boolean multiple;
    public Object extra;

    public EasyFileChooser(ValueCallback<Uri> extra, String accept, String capture) {
        this.extra = extra;
        this.accept = accept;
        // An empty capture string counts as true; otherwise only "true", in any case, gives true,
        // e.g. "camera" gives false.
        this.capture = LangUtil.isEmpty(capture)?true:Boolean.valueOf(capture);
    }

    public EasyFileChooser(ValueCallback<Uri[]> extra, WebChromeClient.FileChooserParams params) {
        this.extra = new Object[]{ extra };
        String[] ts = params.getAcceptTypes();
        // Only the first accept type is kept; none gives null.
        accept = (ts!=null && ts.length>0)?ts[0]:null;
        capture = params.isCaptureEnabled();
        // 1: 多选模式
        multiple = (params.getMode()==WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
    }

    @SuppressWarnings("unchecked")
    public void onReceiveValue(Uri value) {
        ValueCallback xav;
        Object result = value;
        if(extra instanceof Object[]) {
            xav = (ValueCallback) ((Object[]) extra)[0];
            // A single Uri is wrapped as a one-element array; null is passed on as null.
            if(value != null) result = new Uri[] { value };
        }
        else xav = (ValueCallback) extra;
        xav.onReceiveValue(result);

        extra = null;
    }

    @SuppressWarnings("unchecked")
    public void onReceiveValues(Uri[] value) {
        ValueCallback xav;
        Object result = value;
        if(extra instanceof Object[]) xav = (ValueCallback) ((Object[])extra)[0];
        else {
            xav = (ValueCallback) extra;
            // Only the first Uri reaches a single-value callback.
            if(value != null) result = value[0];
        }
        xav.onReceiveValue(result);
        extra = null;
    }
}
