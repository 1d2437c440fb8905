/*
 * Forwards every SearchApi call to one backend chosen when it is built. If LocateClient.TYPE is 1
 * it uses SearchApiTD; any other value loads the class named "com.elleno.map.SearchApiGD" through
 * LocateClient.newApi. getCoordinate tells callers which datum the chosen backend's results use.
 */
package com.elleno.map;

import android.content.Context;

@SuppressWarnings("unused")
public class SearchClient implements SearchApi {
    private SearchApi api;
    public SearchClient(){
        if(LocateClient.TYPE == 1) {
            api = (SearchApi) LocateClient.newApi(SearchApiTD.class.getName());
        } else {
            api = (SearchApi) LocateClient.newApi("com.elleno.map.SearchApiGD");
        }
    }
    public void setQuery(Context context, SearchListener listener, String query, String type, String city) {
        api.setQuery(context, listener, query, type, city);
    }

    public void setBound(double latitude, double longitude, int range) {
        api.setBound(latitude, longitude, range);
    }

    public LatLonApi getBound() {
        return api.getBound();
    }

    public void setPageSize(int size) {
        api.setPageSize(size);
    }

    public int getPageSize() {
        return api.getPageSize();
    }

    public void setPageNum(int num) {
        api.setPageNum(num);
    }

    public int getPageNum() {
        return api.getPageNum();
    }

    public void searchPOIAsyn() {
        api.searchPOIAsyn();
    }

    public SearchApi getApi() {
        return this.api;
    }

    /**
     * SearchApiTD requests WGS84 coordinates (scrs and crs), so it reports "wgs84". Every other
     * backend is reported as "gcj02".
     */
    public String getCoordinate() {
        if (api instanceof SearchApiTD) {
            return "wgs84";
        }
        return "gcj02";
    }
}
