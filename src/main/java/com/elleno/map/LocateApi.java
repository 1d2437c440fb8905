package com.elleno.map;

import android.content.Context;

import com.elleno.util.JsonModal;

/**
 * A locator is started with options, restarted with the same options, and closed; it reports
 * results through LocationListener with an error code and a time.
 */
public interface LocateApi {

    void start(Context context, LocationListener listener, boolean needAddress,
               boolean allAttrs, long timeout, boolean gpsFirst);

    void start();//再次取位, 必须先调用过带参数的start

    void close();

    interface LocationListener {//取位结果的回调

        void onLocationChanged(JsonModal result, int err, String errInfo, long time);
    }

}
