// Stand-in for the Tencent X5 (TBS) SDK's SslErrorHandler: answers through android.webkit's handler.
package com.tencent.smtt.export.external.interfaces;

public class SslErrorHandler {
    private final android.webkit.SslErrorHandler sys;

    public SslErrorHandler(android.webkit.SslErrorHandler sys) {
        this.sys = sys;
    }

    public void cancel() {
        sys.cancel();
    }
}
