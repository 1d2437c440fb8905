// Stand-in for the AMap search SDK's PoiSearch. It holds the bound it is given and answers as the AMap
// service does when it cannot be reached: each search reports no result with code 1804 (network failure), on the main
// thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

public class PoiSearch {
    /** AMap's result code for a service that could not be reached. */
    public static final int CODE_NETWORK_EXCEPTION = 1804;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private int pageSize = 20, pageNum = 1;

        /**
         * The keyword, category and city are dropped here, while AMap's Query keeps them for the
         * search.
         */
        public Query(String query, String category, String city) {
        }

        public void setPageSize(int size) {
            pageSize = size;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageNum(int num) {
            pageNum = num;
        }

        public int getPageNum() {
            return pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;

        /**
         * The radius is dropped here, while AMap's SearchBound keeps it as the search range.
         */
        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
        }

        public LatLonPoint getCenter() {
            return center;
        }
    }

    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPoiSearched(null, CODE_NETWORK_EXCEPTION);
            }
        });
    }
}
