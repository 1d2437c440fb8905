/*
 * A plain coordinate pair with public, mutable fields and getters that return them directly.
 */
package com.elleno.map;

/**
 * 经纬度坐标
 */
public class LatLonApi {
    /**
     * Values are stored as given, with no range check.
     */
    public double latitude;
    public double longitude;

    public LatLonApi(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
