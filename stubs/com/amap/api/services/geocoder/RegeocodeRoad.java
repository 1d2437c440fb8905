// Stand-in for the AMap search SDK's RegeocodeRoad.
package com.amap.api.services.geocoder;

public class RegeocodeRoad {
    private String name;

    public String getName() {
        return name;
    }
}
