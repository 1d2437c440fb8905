/*
 * Chooses the reverse-geocoding implementation from LocateClient.TYPE, the same way MapClient
 * does, and forwards both calls to it. getCoordinate reports wgs84 for RegeoApiTD and gcj02
 * otherwise.
 */
package com.elleno.map;

import android.content.Context;

/** 逆地理客户端
 * （兼容 GD-TD 两种模式）
 */

public class RegeoClient implements RegeoApi {

    private RegeoApi api;

    public RegeoClient() {
        if(LocateClient.TYPE == 1) {
            api = (RegeoApi) LocateClient.newApi(RegeoApiTD.class.getName());
        }
        else {
            api = (RegeoApi) LocateClient.newApi("com.elleno.map.RegeoApiGD");
        }
    }

    @Override
    public void setQuery(Context context, RegeoListener listener
            , double lat, double lng) {
        // Must come before getFromLocationAsyn, because the TD version sends the stored location
        // and reports to the stored listener.
        api.setQuery(context, listener, lat, lng);
    }

    @Override
    public void getFromLocationAsyn() {
        api.getFromLocationAsyn();
    }

    public RegeoApi getApi() {
        return api;
    }

    public String getCoordinate() {
        if(api instanceof RegeoApiTD)
            return "wgs84";
        //else - RegeoApiGD; 高德地图坐标系为：gcj02
        return "gcj02";
    }
}
