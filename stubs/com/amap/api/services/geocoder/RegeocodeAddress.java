// Stand-in for the AMap search SDK's RegeocodeAddress. The stand-in search never reaches the service, so no address is
// ever filled in; this holds the fields the code reads.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private String formatAddress, district, adCode, city, cityCode, province;
    private final List<RegeocodeRoad> roads = new ArrayList<>();

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getProvince() {
        return province;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }
}
