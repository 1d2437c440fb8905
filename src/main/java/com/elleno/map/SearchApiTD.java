package com.elleno.map;

import android.content.Context;

import java.util.Locale;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

@SuppressWarnings("unused")
public class SearchApiTD implements SearchApi {
    private SearchListener listener;
    private String query;
    private String ctgr;
    private String city;

    private double latitude;
    private double longitude;
    private int range;

    /**
     * Page size defaults to 10 and page number to 1; they are sent as page_size and page_num.
     */
    private int size = 10;
    private int num = 1;

    public void setQuery(Context context, SearchListener listener, String query, String type, String city) {
        this.listener = listener;
        this.query = query;
        this.ctgr = type;
        this.city = city;
    }

    public void setBound(double latitude, double longitude, int range) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.range = range;
    }

    public LatLonApi getBound() {
        return new LatLonApi(latitude, longitude);
    }

    public void setPageSize(int size) {
        this.size = size;
    }

    public int getPageSize() {
        return this.size;
    }

    public void setPageNum(int num) {
        this.num = num;
    }

    public int getPageNum() {
        return this.num;
    }

    public void searchPOIAsyn() {
        CoreActivity main = CoreActivity.getActivity(-1);
        String act = "setting.poi";
        JsonModal arg = new JsonModal(false);
        // Keywords, types and region are only added when they have length, so unset filters are
        // left out of the request.
        if(LangUtil.hasLength(query)) {
            arg.put("keywords", query);
        }
        if(LangUtil.hasLength(ctgr)) {
            arg.put("types", ctgr);
        }
        if(LangUtil.hasLength(city)) {
            arg.put("region", city);
        }
        arg.put("page_num", this.num);
        arg.put("page_size", this.size);
        arg.put("scrs", "WGS84");
        arg.put("crs", "WGS84");
        // The area filter is only sent when range is above zero. The location string puts
        // longitude before latitude, with six decimals and Locale.US so the decimal mark is always
        // a dot. For example, lat 39.9 and lon 116.4 give "116.400000,39.900000".
        if(this.range > 0) {
            String loc = String.format(Locale.US, "%.6f,%.6f", this.longitude, this.latitude);
            arg.put("location", loc);
            arg.put("radius", this.range);
        }
        AjwxUtil.runAjwxTask(main, "onSearch@" + act, arg, this);
    }

    public void onSearch(Object data) {
        // A non-null result maps to 1000 and null maps to 1103. This throws if setQuery was never
        // called, because listener is still null.
        int code = data != null ? 1000 : 1103;
        this.listener.onPoiSearched((JsonModal) data, code);
    }
}
