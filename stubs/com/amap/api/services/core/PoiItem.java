// Stand-in for the AMap search SDK's PoiItem (a search hit). The stand-in search never reaches the service, so no hit
// is ever made; this holds the fields the code reads.
package com.amap.api.services.core;

/**
 * Unlike AMap's PoiItem, this has no constructor that takes an id, point, title and snippet, so
 * every getter returns null.
 */
public class PoiItem {
    private String title;
    private LatLonPoint point;
    private String provinceName, provinceCode, cityName, cityCode, adName, adCode;

    public String getTitle() {
        return title;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdName() {
        return adName;
    }

    public String getAdCode() {
        return adCode;
    }
}
