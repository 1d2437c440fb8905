/*
 * A reverse-geocoding contract split into two calls: setQuery stores the context, listener and
 * coordinates, and getFromLocationAsyn starts the lookup, whose result reaches onRegeoSearched.
 */
package com.elleno.map;

import android.content.Context;

import com.elleno.util.JsonModal;

/**
 * 逆地理接口
 * setQuery must run before getFromLocationAsyn.
 */
public interface RegeoApi {

    void setQuery(Context context, RegeoListener listener, double lat, double lng);

    void getFromLocationAsyn();

    interface RegeoListener {//逆地理结果的回调
        /**
         * code 1000 with the address; any other code with a null poi.
         */
        void onRegeoSearched(JsonModal poi, int code);
    }
}
