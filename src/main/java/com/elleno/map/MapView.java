/*
 * WebRapidView subclass that shows the map page and links it to native code. onLoad loads the
 * given URL with web core data from activity 0, and onLoaded then tells the callback. Native code
 * drives the page by evaluating script in panTo and shotMap, and onMove forwards a position to the
 * callback through the dispatcher. shotMap hides the page controls, then after a delay copies the
 * view's drawing cache into a new bitmap for the callback.
 */
package com.elleno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.elleno.app.CoreActivity;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebRapidView;

import java.util.Locale;

public class MapView extends WebRapidView {

    /**
     * Implemented by MapApiTD to receive load, move and screenshot events from this view.
     */
    interface Callback {
        void onMapLoaded();
        void onMapMove(double lat, double lng, float zoom);
        void onMapShot(Bitmap bitmap);
    }

    private Callback callback;

    public MapView(Context context) {
        super(context);
    }
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Always returns false and skips the parent's key handling.
        return false;
    }

    public void onLoad(String homeUrl) {

        CoreActivity main = CoreActivity.getActivity(0);
        WebCoreData coreData = main.getBaseLayout().getWebParent().coreData
                .createWebCoreData(this);

        // Stored on the inherited field before the parent load call, which gets no URL argument of
        // its own.
        this.homeUrl = homeUrl;
        super.onLoad(null, false, true, false
                , null, null, coreData, null);
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        if(callback != null)
            callback.onMapLoaded();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Cleared after the parent destroy, so any later events are dropped.
        this.callback = null;
        log.d("map view is destroyed");
    }

    public Callback getCallback() {
        return callback;
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void panTo(double lat, double lng) {
        // The page takes longitude first; six decimals with Locale.US keep a dot as the decimal
        // point.
        String script = String.format(Locale.US, "map.panTo(new T.LngLat(%.6f,%.6f))", lng, lat);
        evalJavascript(script);
    }

    public void onMove(double lat, double lng, float zoom) {
        if(callback != null) {
            // Posted, so the callback runs later, outside this call.
            TaskDispatcher.postReflex(callback, "onMapMove"
                    , new Class[]{double.class, double.class, float.class}
                    , new Object[]{lat, lng, zoom});
        }
    }

    public void shotMap() {
        // Removes the locate and zoom controls so they don't appear in the capture; nothing here
        // puts them back.
        String script = "map.removeControl(locateControl);map.removeControl(zoomControl);" +
                "if(window.createMapScreenShot)createMapScreenShot();";
        evalJavascript(script);
        // Waits 300ms when the URL contains "-ol.html" and 100ms otherwise before reading the
        // drawing cache.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                MapView.this.setDrawingCacheEnabled(true);
                Bitmap bitmap = MapView.this.getDrawingCache();
                if(callback != null) {
                    Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(target);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    canvas.drawBitmap(bitmap, null, rectF, paint);
                    //注意返回新的对象，否则被销毁
                    callback.onMapShot(Bitmap.createBitmap(bitmap));
                }
                // Turns the drawing cache off again once the copy has been made.
                MapView.this.setDrawingCacheEnabled(false);
            }
        }, getUrl().contains("-ol.html") ? 300 : 100);
    }
}
