// Stand-in for the Tencent X5 (TBS) SDK's DownloadListener: android.webkit's, which it extends.
package com.tencent.smtt.sdk;

public interface DownloadListener extends android.webkit.DownloadListener {
}
