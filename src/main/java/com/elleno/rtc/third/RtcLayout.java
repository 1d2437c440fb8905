/*
 * Each video event passes the wrapping ViewGroup, the video View and a key string, so an
 * implementation places or removes the views itself.
 */
package com.elleno.rtc.third;

import android.view.View;
import android.view.ViewGroup;

/**
 * 第三方视频视图的布局回调: 本地/远程视频视图的创建与移除, 以及视频视图的点击
 */
public interface RtcLayout {
    void onClickVideo(View clicked);

    void onCreateLocalVideo(ViewGroup wrap, View view, String key);

    void onCreateRemoteVideo(ViewGroup wrap, View view, String key);

    void onRemoveRemoteVideo(ViewGroup wrap, View view, String key);
}
