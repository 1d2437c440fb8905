// Stand-in for the Tencent X5 (TBS) SDK's JsResult: completes android.webkit's JsResult.
package com.tencent.smtt.export.external.interfaces;

public class JsResult {
    protected final android.webkit.JsResult sys;

    public JsResult(android.webkit.JsResult sys) {
        this.sys = sys;
    }

    public void confirm() {
        sys.confirm();
    }

    public void cancel() {
        sys.cancel();
    }
}
