// Stand-in for the Tencent X5 (TBS) SDK's IX5WebChromeClient: only its CustomViewCallback.
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {
    interface CustomViewCallback {
        void onCustomViewHidden();
    }
}
