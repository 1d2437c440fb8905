// Stand-in for the Tencent X5 (TBS) SDK's WebResourceRequest: reads android.webkit's request.
package com.tencent.smtt.export.external.interfaces;

import android.net.Uri;

public class WebResourceRequest {
    private final android.webkit.WebResourceRequest sys;

    public WebResourceRequest(android.webkit.WebResourceRequest sys) {
        this.sys = sys;
    }

    public Uri getUrl() {
        return sys.getUrl();
    }
}
