// Stand-in for the Tencent X5 (TBS) SDK's WebSettings: hands each setting on to android.webkit.WebSettings.
package com.tencent.smtt.sdk;

public class WebSettings {
    public static final int LOAD_DEFAULT = android.webkit.WebSettings.LOAD_DEFAULT;
    public static final int LOAD_CACHE_ELSE_NETWORK = android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK;
    public static final int LOAD_NO_CACHE = android.webkit.WebSettings.LOAD_NO_CACHE;
    public static final int LOAD_CACHE_ONLY = android.webkit.WebSettings.LOAD_CACHE_ONLY;

    private final android.webkit.WebSettings sys;

    WebSettings(android.webkit.WebSettings sys) {
        this.sys = sys;
    }

    public void setCacheMode(int mode) {
        sys.setCacheMode(mode);
    }

    public int getCacheMode() {
        return sys.getCacheMode();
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

    public boolean getJavaScriptEnabled() {
        return sys.getJavaScriptEnabled();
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

    public boolean getDomStorageEnabled() {
        return sys.getDomStorageEnabled();
    }

    public String getUserAgentString() {
        return sys.getUserAgentString();
    }

    public void setUserAgentString(String ua) {
        sys.setUserAgentString(ua);
    }
}
