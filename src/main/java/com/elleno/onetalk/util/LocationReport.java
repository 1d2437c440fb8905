package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.map.LocateSlot;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/**
 * 位置上报：每次取位成功后通过 user.reportLoc 报告给服务器
 * The background report runs as the LocateSlot with id 1 (setting.watchLoc{clear:1} stops it).
 */
public class LocationReport implements LocateApi.LocationListener {
    public static final long BG_ID = 1L;
    private static final String KEY_INTERVAL = "_report_loc_interval";

    private final int interval;

    public LocationReport(int interval) {
        this.interval = interval;
    }

    @Override
    public void onLocationChanged(JsonModal json, int error, String errInfo, long time) {
        if (error != 0 || json == null) {
            Logger.c("report locate error: " + error + ", " + errInfo, Logger.LEVEL_WARN);
            return;
        }
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) return;
        JsonModal loc = new JsonModal(false);
        loc.put("lon", json.optString("longitude"));
        loc.put("lat", json.optString("latitude"));
        AjwxUtil.runAjwxTask(main, "onReport@user.reportLoc", loc, this);
    }

    //按名称回调，不能改名
    public void onReport(Object result) {
        Logger.c("location reported (" + interval + "ms): " + result, Logger.LEVEL_INFO);
    }

    /**
     * 启动后台上报
     * remember keeps the interval, so checkBg resumes the report after the next login.
     */
    public static void startBg(int interval, boolean remember) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) return;
        LocateSlot.stop(main, BG_ID);
        LocateSlot.start(main, new LocationReport(interval), interval, BG_ID);
        if (remember) main.getMainEdit().putInt(KEY_INTERVAL, interval).commit();
    }

    /**
     * 停止后台上报
     * remember also forgets the kept interval.
     */
    public static void closeBg(boolean remember) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) return;
        LocateSlot.stop(main, BG_ID);
        if (remember) main.getMainEdit().remove(KEY_INTERVAL).commit();
    }

    /**
     * 登录后恢复后台上报
     */
    public static void checkBg() {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) return;
        int interval = main.getMainPref().getInt(KEY_INTERVAL, 0);
        if (interval > 0 && !LocateSlot.exists(BG_ID)) startBg(interval, false);
    }
}
