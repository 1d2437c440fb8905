// Stand-in for the AMap search SDK's PoiResult.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class PoiResult {
    private ArrayList<PoiItem> pois;

    public ArrayList<PoiItem> getPois() {
        return pois;
    }
}
