/*
 * A place-search contract: setQuery fixes the text, type and city, the optional bound and paging
 * setters narrow the search, and searchPOIAsyn starts it, with the result reaching onPoiSearched.
 */
package com.elleno.map;

import android.content.Context;

import com.elleno.util.JsonModal;

/**
 * POI搜索接口
 * setQuery must run before the other methods.
 */
public interface SearchApi {

    void setQuery(Context context, SearchListener listener, String query, String type, String city);

    void setBound(double latitude, double longitude, int range);

    LatLonApi getBound();

    void setPageSize(int size);

    int getPageSize();

    void setPageNum(int num);

    /**
     * The page number and size can be read back through getters, so a caller can step through
     * pages between searches.
     */
    int getPageNum();

    void searchPOIAsyn();

    interface SearchListener {//搜索结果的回调
        /**
         * code 1000 with an array of places; any other code with null.
         */
        void onPoiSearched(JsonModal array, int code);
    }
}
