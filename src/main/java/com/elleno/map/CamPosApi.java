/*
 * Extends LatLonApi with a mutable public zoom, and passes the coordinates through the superclass
 * constructor.
 */
package com.elleno.map;

/**
 * 地图摄像头位置：经纬度及缩放
 */
public class CamPosApi extends LatLonApi {
    public float zoom;

    public CamPosApi(double latitude, double longitude, float zoom) {
        super(latitude, longitude);
        this.zoom = zoom;
    }
}
