// Stand-in for the Tencent X5 (TBS) SDK's SslError: reads android.net.http.SslError.
package com.tencent.smtt.export.external.interfaces;

public class SslError {
    private final android.net.http.SslError sys;

    public SslError(android.net.http.SslError sys) {
        this.sys = sys;
    }

    public int getPrimaryError() {
        return sys.getPrimaryError();
    }

    @Override
    public String toString() {
        return sys.toString();
    }
}
