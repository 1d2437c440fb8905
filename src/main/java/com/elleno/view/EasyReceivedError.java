/*
 * Describes a failed page load in one of two forms: a network error given by code, description and
 * URL, or an SSL error with its handler. Whether error is non-null decides which form getBrief and
 * toString report.
 */
package com.elleno.view;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

public class EasyReceivedError {
    public int errorCode;
    public String description;
    public String failingUrl;

    public SslErrorHandler handler;
    public SslError error;

    public EasyReceivedError(int code, String desc, String url) {
        this.errorCode = code;
        this.description = desc;
        this.failingUrl = url;
    }
    public EasyReceivedError(SslErrorHandler handler, SslError error) {
        this.handler = handler;
        this.error = error;
    }
    public String getBrief() {
        if (this.error != null) {
            // Short Chinese user-facing text: a certificate error with the SSL primary error code
            // appended, or a generic network connection error.
            return "安全证书错误：" + this.error.getPrimaryError();
        } else {
            return "网络连接错误!";
        }
    }
    public String toString() {
        if (this.error != null) {
            return this.error.toString();
        } else {
            return "error code: " + this.errorCode + " " + this.description + " on URL: " + this.failingUrl;
        }
    }
}
