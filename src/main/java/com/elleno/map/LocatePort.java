/*
 * Runs one location request and posts its result to an AjwxPost task. start creates a fresh
 * LocateClient, always without extra attributes. onLocationChanged tags a successful result with
 * the client's coordinate system and optionally stores it in preferences. It then posts the result
 * (null on failure) and closes and drops the client. getCache reads the stored result back while
 * it is fresh.
 */
package com.elleno.map;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxPost;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/**
 * 取得全局位置的接口
 */
public class LocatePort implements LocateApi.LocationListener {
    public static final String KEY_CACHE_TIME = "_last_located_time";
    public static final String KEY_CACHE_DATA = "_last_located_data";

    private CoreActivity main;
    private AjwxPost task;
    private LocateClient client;

    //可配置, 默认值
    private boolean cache;
    private boolean needAddress;
    private long timeout;
    private boolean gpsFirst;

    public LocatePort(CoreActivity main, AjwxPost task, boolean cache, boolean needAddress, long timeout, boolean gpsFirst) {
        this.main = main;
        this.task = task;
        this.cache = cache;
        this.needAddress = needAddress;
        this.timeout = timeout;
        this.gpsFirst = gpsFirst;
    }

    public LocatePort(CoreActivity main, AjwxPost task, boolean cache, boolean needAddress, long timeout) {
        this(main, task, cache, needAddress, timeout, false);
    }

    public LocatePort(CoreActivity main, AjwxPost task, boolean cache, boolean needAddress) {
        this(main, task, cache, needAddress, 0L, false);
    }

    public LocatePort(CoreActivity main, AjwxPost task, boolean cache) {
        this(main, task, cache, true, 0L, false);
    }

    public LocatePort(CoreActivity main, AjwxPost task) {
        this(main, task, false, true, 0L, false);
    }

    public void start() {
        client = new LocateClient();
        client.start(main, this, needAddress, false, timeout, gpsFirst);
    }

    @Override
    public void onLocationChanged(JsonModal result, int err, String errInfo, long time) {
        if (err == 0) {
            // crs must be read here, before the client is closed and set to null below.
            result.put("crs", client.getCoordinate());
            // The cache time is the moment of saving, not the fix time passed in.
            if (cache) main.getMainEdit().putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                    .putString(KEY_CACHE_DATA, result.toString()).commit();
        } else {
            main.log.d("locate error code: " + err, Logger.LEVEL_WARN);
            main.log.d("locate error info: " + errInfo, Logger.LEVEL_WARN);
        }
        task.post(result);
        client.close();
        // With client cleared, start must be called again for another location.
        client = null;
    }

    /**
     * 取得上一次的取位结果
     */
    public static String getCache(CoreActivity main, long expires) {
        // A zero expires means 60000 ms; e.g. data saved 45 s ago is returned, and data saved 75 s
        // ago gives null.
        if (expires == 0) expires = 60000L;
        long lastTime = main.getMainPref().getLong(KEY_CACHE_TIME, 0);
        if (System.currentTimeMillis() - lastTime < expires) {
            return main.getMainPref().getString(KEY_CACHE_DATA, null);
        }
        return null;
    }
}
