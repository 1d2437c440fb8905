/*
 * Chooses and wraps a concrete LocateApi and forwards every call to it. The static TYPE decides at
 * construction between LocateApiTD and a class loaded by name. The static MOCK, GPS and NETWORK
 * replace the sources the locators use.
 */
package com.elleno.map;

import android.content.Context;

/**
 * 取位器
 */
public class LocateClient implements LocateApi {
    public static final String CRS_GPS = "wgs84";// GPS取位坐标系
    public static final String CRS_GCJ = "gcj02";// GaoDe取位坐标系

    public static final int TYPE_GD = 0, TYPE_TD = 1;//取位器类型, 0默认为高德
    public static int TYPE = 0;

    public static LocateMock MOCK;
    public static GpsManager GPS;
    public static NetworkPort NETWORK;

    private LocateApi api;

    public LocateClient() {
        if (TYPE == TYPE_TD) {
            api = (LocateApi) newApi(LocateApiTD.class.getName());
        } else {
            // newApi returns null when the class cannot be loaded or constructed, leaving api
            // null.
            api = (LocateApi) newApi("com.elleno.map.LocateApiGD");
        }
    }

    @Override
    public void start(Context context, LocationListener listener, boolean needAddress, boolean allAttrs, long timeout, boolean gpsFirst) {
        api.start(context, listener, needAddress, allAttrs, timeout, gpsFirst);
    }

    @Override
    public void start() {
        api.start();
    }

    public void start(Context context, LocationListener listener, boolean needAddress) {
        // Defaults: no extra attributes, timeout 0, gpsFirst false.
        this.start(context, listener, needAddress, false, 0L, false);
    }

    @Override
    public void close() {
        api.close();
    }

    public LocateApi getApi() {
        return api;
    }

    public String getCoordinate() {
        // Reports wgs84 only for LocateApiTD, otherwise gcj02.
        if (api instanceof LocateApiTD) return CRS_GPS;
        return CRS_GCJ;//高德结果为GCJ坐标系
    }

    public static Object newApi(String clazz) {
        Object mapApi = null;
        try {
            mapApi = Class.forName(clazz).getConstructor().newInstance();
        } catch (Exception ignored) {
        }
        return mapApi;
    }
}
