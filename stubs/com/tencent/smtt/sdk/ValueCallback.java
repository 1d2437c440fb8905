// Stand-in for the Tencent X5 (TBS) SDK's ValueCallback: the same contract as android.webkit's, which it extends.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
