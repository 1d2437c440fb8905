// Stand-in for the Tencent X5 (TBS) SDK's WebSettings: hands each setting on to android.webkit.WebSettings.
package com.tencent.smtt.sdk;

public class WebSettings {
    public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;

    private final android.webkit.WebSettings sys;

    WebSettings(android.webkit.WebSettings sys) {
        this.sys = sys;
    }

    public void setCacheMode(int mode) {
        sys.setCacheMode(mode);
    }

    public void setTextZoom(int textZoom) {
        sys.setTextZoom(textZoom);
    }

    public void setUseWideViewPort(boolean use) {
        sys.setUseWideViewPort(use);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        sys.setBuiltInZoomControls(enabled);
    }

    public void setDisplayZoomControls(boolean enabled) {
        sys.setDisplayZoomControls(enabled);
    }

    public void setJavaScriptEnabled(boolean enabled) {
        sys.setJavaScriptEnabled(enabled);
    }

    public void setDefaultTextEncodingName(String encoding) {
        sys.setDefaultTextEncodingName(encoding);
    }

    public void setMixedContentMode(int mode) {
        sys.setMixedContentMode(mode);
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
        sys.setMediaPlaybackRequiresUserGesture(require);
    }

    public void setDomStorageEnabled(boolean enabled) {
        sys.setDomStorageEnabled(enabled);
    }
}
