// Stand-in for the AMap search SDK's GeocodeSearch. It answers as the AMap service does when it cannot be reached: each
// reverse-geocoding request reports no result with code 1804 (network failure), on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GeocodeSearch {
    /** AMap's result code for a service that could not be reached. */
    public static final int CODE_NETWORK_EXCEPTION = 1804;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The query is never read here, while the AMap class sends its point to the service and, on
     * success, reports code 1000 with an address.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRegeocodeSearched(null, CODE_NETWORK_EXCEPTION);
            }
        });
    }
}
