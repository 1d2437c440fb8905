/*
 * Delivers a default image right away and a background-loaded one afterwards through a callback,
 * using TaskDispatcher to push the load off the main thread and post each result to it.
 */
package com.elleno.onetalk.util;

import com.elleno.util.TaskDispatcher;

public class AvatarLoader {
    public interface Callback<T> {
        T onLoadImage(String userId);// 在后台线程内加载
        void onAvailableImage(T bitmap);// 被post到Main线程执行
    }

    public static <T> void load(final String user, final T dfltv, final Callback<T> callback) {
        if (callback == null) return;
        // 先显示默认值, callback.onAvailableImage被post到Main线程执行
        loadImage(dfltv, callback);
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                T bmp = callback.onLoadImage(user);
                // A null result leaves the default as the last value delivered.
                if (bmp != null) loadImage(bmp, callback);
            }
        });
    }

    private static <T> void loadImage(final T image, final Callback<T> callback) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAvailableImage(image);
            }
        });
    }
}
