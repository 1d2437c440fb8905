// Stand-in for the Tencent X5 (TBS) SDK's TbsListener (core download/install progress). The stand-in's core is the
// system WebView, which is never downloaded, so these are not called.
package com.tencent.smtt.sdk;

public interface TbsListener {
    void onDownloadFinish(int code);

    void onDownloadProgress(int percent);

    void onInstallFinish(int code);
}
