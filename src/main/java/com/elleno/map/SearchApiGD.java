/*
 * Runs an AMap keyword POI search and returns the matches to a SearchListener. setQuery must be
 * called first: it creates the query and PoiSearch that the bound, paging and search methods all
 * use. The bound and page settings go onto those objects before searchPOIAsyn. The async reply
 * arrives in onPoiSearched, which writes one JsonModal entry for each POI. Single-item callbacks
 * are ignored.
 */
package com.elleno.map;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.elleno.util.JsonModal;

import java.util.ArrayList;

public class SearchApiGD implements SearchApi,PoiSearch.OnPoiSearchListener {

    // 搜索条件
    private SearchListener listener;
    private PoiSearch poiSearch;
    private PoiSearch.Query poiQuery;

    @Override
    public void setQuery(Context context, SearchListener listener,
                         String query, String ctgr, String city) {
        this.listener = listener;

        // The keyword, category and city are handed straight to the SDK query.
        poiQuery = new PoiSearch.Query(query, ctgr, city);
        poiSearch = new PoiSearch(context, poiQuery);
        poiSearch.setOnPoiSearchListener(this);
    }

    @Override
    public void setBound(double latitude, double longitude,int range) {
        PoiSearch.SearchBound sb = poiSearch.getBound();
        // The first call creates a circular bound. Later calls only move the center of the point
        // returned by getCenter and keep the first range, so setBound(a,b,1000) then
        // setBound(c,d,5000) keeps a radius of 1000.
        if(sb == null){
            sb = new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), range);
            poiSearch.setBound(sb);
        }else{
            LatLonPoint latp = sb.getCenter();
            latp.setLatitude(latitude);
            latp.setLongitude(longitude);
        }
    }

    @Override
    public LatLonApi getBound() {
        PoiSearch.SearchBound sb = poiSearch.getBound();
        // Returns null until setBound has been called.
        if(sb == null){
            return null;
        }
        LatLonPoint lat = sb.getCenter();
        return new LatLonApi(lat.getLatitude(), lat.getLongitude());
    }

    @Override
    public void setPageSize(int size) {
        // The page settings live on poiQuery, which PoiSearch was built with, so they apply to the
        // next searchPOIAsyn.
        poiQuery.setPageSize(size);
    }

    @Override
    public int getPageSize() {
        return poiQuery.getPageSize();
    }

    @Override
    public void setPageNum(int num) {
        poiQuery.setPageNum(num);
    }

    @Override
    public int getPageNum() {
        return poiQuery.getPageNum();
    }

    @Override
    public void searchPOIAsyn() {
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int code) {
    }
    @Override
    public void onPoiSearched(PoiResult result, int code) {
        JsonModal j = null;
        // Only code 1000 builds j; any other code passes null to the listener.
        if(code == 1000){
            j = new JsonModal(true);
            ArrayList<PoiItem> l = result.getPois();
            for(int i=0;i<l.size();i++){
                PoiItem p = l.get(i);
                // For each POI, push opens an entry on j, the puts fill it, and pop closes it
                // before the next POI.
                j.push(Boolean.valueOf(false));
                j.put("title",p.getTitle());
                j.put("province",p.getProvinceName());
                j.put("provinceCode",p.getProvinceCode());
                j.put("city",p.getCityName());
                j.put("cityCode",p.getCityCode());
                j.put("ad",p.getAdName());
                j.put("adCode",p.getAdCode());
                LatLonPoint llp = p.getLatLonPoint();
                j.put("latitude",Double.valueOf(llp.getLatitude()));
                j.put("longitude",Double.valueOf(llp.getLongitude()));
                j.pop();
            }
        }
        listener.onPoiSearched(j, code);
    }
}
