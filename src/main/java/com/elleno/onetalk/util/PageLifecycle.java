package com.elleno.onetalk.util;

/**
 * 页面生命周期: 由承载页面的Activity在对应时机回调
 */
public interface PageLifecycle {
    void onCreate();

    void onPause();

    void onResume();

    void onDestroy();
}
