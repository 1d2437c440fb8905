/*
 * Runs one AMap reverse-geocode lookup for a coordinate and reports the address to a
 * RegeoListener. setQuery must be called before getFromLocationAsyn, because it builds both the
 * query and the GeocodeSearch that the async call uses. The reply arrives in onRegeocodeSearched,
 * which copies address fields into a JsonModal. Forward-geocode callbacks are ignored.
 */
package com.elleno.map;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.elleno.util.JsonModal;

import java.util.List;

public class RegeoApiGD implements RegeoApi,GeocodeSearch.OnGeocodeSearchListener {

    // 搜索条件
    private RegeoListener listener;
    private GeocodeSearch geo;
    private RegeocodeQuery req;

    @Override
    public void setQuery(Context context, RegeoListener listener,
                        double latitude, double longitude) {
        this.listener = listener;

        LatLonPoint llp = new LatLonPoint(latitude, longitude);
        // Passed to the query as its search radius; the third argument sets the coordinate type of
        // the point.
        float requestDistance = 0;         // 请求距离
        req = new RegeocodeQuery(llp, requestDistance, "autonavi");
        geo = new GeocodeSearch(context);
        // Sends the async reply back to onRegeocodeSearched.
        geo.setOnGeocodeSearchListener(this);
    }

    @Override
    public void getFromLocationAsyn(){
        geo.getFromLocationAsyn(req);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int code) {
    }
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        JsonModal m = null;
        // Only code 1000 builds m; any other code reaches the listener with null.
        if(code == 1000){
            RegeocodeAddress address = result.getRegeocodeAddress();
            // The coordinates come from the query echoed in the result.
            LatLonPoint p = result.getRegeocodeQuery().getPoint();
            m = new JsonModal(false);
            m.put("latitude",Double.valueOf(p.getLatitude()));
            m.put("longitude",Double.valueOf(p.getLongitude()));
            m.put("title",address.getFormatAddress());
            m.put("ad",address.getDistrict());
            m.put("adCode",address.getAdCode());
            m.put("city",address.getCity());
            m.put("cityCode",address.getCityCode());
            m.put("province",address.getProvince());
            // The street is stored under the key streat, taken from the first road, and only when
            // the road list is non-null and non-empty; otherwise the key is absent.
            List<RegeocodeRoad> l = address.getRoads();
            if(l != null && l.size() > 0){
                m.put("streat",l.get(0).getName());
            }
        }
        listener.onRegeoSearched(m,code);
    }
}
