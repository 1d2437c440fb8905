/*
 * Carries either a plain load error (code, description, URL) or an SSL error with its handler,
 * depending on the constructor; the fields of the other kind stay at their defaults.
 */
package com.elleno.webview;

import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;

public class EasyReceivedError {
    public int errorCode;
    public String description;
    public String failingUrl;
    public SslErrorHandler handler;
    public SslError error;

    public EasyReceivedError(int code,String desc, String url) {
        errorCode = code;
        description = desc;
        failingUrl = url;
    }

    public EasyReceivedError(SslErrorHandler handler, SslError error) {
        this.handler = handler;
        this.error = error;
    }

    /**
     * Whether an SSL error is present decides the branch here and in toString; otherwise the
     * load-error fields describe the failure.
     */
    public String getBrief() {
        if(error!=null) return "安全证书错误："+error.getPrimaryError();
        else return "网络连接错误!";
    }

    @Override
    public String toString() {
        if(error!=null) return error.toString();
        else return "error code: "+errorCode+" "+description+" on URL: "+failingUrl;
    }
}
