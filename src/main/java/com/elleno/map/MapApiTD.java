/*
 * Implements MapApi by hosting a web-page map inside a MapView instead of a native map. create
 * only returns a layout; the MapView is built in onShow, where the camera, zoom, location flag and
 * marker text set earlier become URL query parameters. Camera state lives in pos and is updated
 * from three places: moveCamera calls, fixes from LocateClient, and positions passed to onMapMove.
 * Each change is posted to the camera listener. fixZoom converts zoom between the page's scale and
 * the caller's.
 */
package com.elleno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCorePort;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/** 天地图
 */

public class MapApiTD implements MapApi, OnShowEvent, LocateApi.LocationListener
        , MapView.Callback {

    /**
     * started turns true at the end of onShow; before that, moveCamera only stores the position.
     */
    private boolean started, myLocationEnabled;
    /**
     * Current camera in the caller's zoom scale. Throughout, longitude > 1 is used as the test for
     * a known position.
     */
    private CamPosApi pos;
    /**
     * Last location fix; create sets an empty modal, so getMyLocation returns that before any fix
     * arrives.
     */
    private JsonModal poi;
    private MapLoadedListener mapLoadedListener;
    private CameraChangeListener cameraChangeListener;
    private MapScreenShotListener mapScreenShotListener;
    private LocateClient locateClient;
    private MapView mapView;

    /**
     * Both stay null until setMarker, which turns null into "", so onShow can tell "never set"
     * apart from "set but empty".
     */
    private String title, snippet;

    @Override
    public View create(Context context) {

        AuxiLayout result = new AuxiLayout(context);
        result.setAgency(this);

        // The camera starts at 0,0 with zoom 0, which onShow treats as unset and leaves out of the
        // URL.
        pos = new CamPosApi(0, 0, 0);
        poi = new JsonModal(false);

        return result;
    }
    @Override
    public void destroy() {
        // Stops location updates before tearing down the view that those updates pan.
        if(locateClient != null) {
            locateClient.close();
            locateClient = null;
        }
        if(mapView != null) {
            mapView.destroy();
            mapView = null;
        }
    }

    @Override
    public void setMyLocationStroke(boolean flag) {
        //do nothing
    }
    @Override
    public void setMyLocationEnabled(boolean flag) {
        this.myLocationEnabled = flag;
    }

    @Override
    public void moveCamera(double lat, double lng, float mapZoom) {

        pos.latitude = lat;
        pos.longitude = lng;
        pos.zoom = mapZoom;

        // Before onShow, values are only kept and reach the page through the URL built there.
        if(started) {
            onCameraChange();
            onMapUpdate();
        }
    }

    @Override
    public void moveCamera(float mapZoom) {

        pos.zoom = mapZoom;

        // Pushes the change only when a position is known, using the longitude > 1 test.
        if(started && pos.longitude > 1) {
            onCameraChange();
            onMapUpdate();
        }
    }

    @Override
    public CamPosApi getCameraPosition() {
        return pos;
    }

    @Override
    public JsonModal getMyLocation() {

        // Falls back to a modal built from the camera position only when no location modal exists.
        if(poi != null)
            return poi;

        JsonModal modal = new JsonModal(false);
        modal.put("latitude", pos.latitude);
        modal.put("longitude", pos.longitude);

        return modal;
    }

    @Override
    public void setMapLoadedListener(MapLoadedListener listener) {
        this.mapLoadedListener = listener;
    }

    @Override
    public void setCameraChangeListener(CameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    @Override
    public void getMapScreenShot(MapScreenShotListener listener) {
        this.mapScreenShotListener = listener;
        // The result arrives later through onMapShot; with no MapView, the listener is stored but
        // not called here.
        if(mapView != null)
            mapView.shotMap();
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        //do nothing
    }
    @Override
    public void setMarker(String title, String snippet) {
        this.title = title == null ? "" : title;
        this.snippet = snippet == null ? "" : snippet;
    }

    /** 通知位置变化 */
    private void onCameraChange() {

        if(cameraChangeListener == null)
            return;
        // Posted through the dispatcher by reflection, so the listener runs later, not inside this
        // call.
        TaskDispatcher.postReflex(cameraChangeListener, "onCameraChangeFinish"
                , new Class[] {double.class,double.class,float.class}
                , new Object[]{pos.latitude, pos.longitude, pos.zoom});
    }

    /** 地图移动到当前位置 */
    private void onMapUpdate() {

        // Panning waits for the page to load; onMapLoaded pans to a known fix once it has.
        if(mapView == null || !mapView.isLoaded)
            return;
        mapView.panTo(pos.latitude, pos.longitude);
    }

    /** 获取地图页面地址 */
    private String getMapUrl() {

        // Uses the fixed URL when the dev_wan flag is set or no logUrl extra exists; otherwise
        // builds one from the baseUrl extra.
        CoreActivity main = CoreActivity.getActivity(0);
        WebCorePort core = main.getBaseLayout().getWebPort(0).corePort;

        String devUrl = null;
        if(core.getShared("dev_wan", false) != null
                || core.getExtraData("logUrl") == null) {
            devUrl = "http://app.mapview.example/cdn/apps/onetalk/third/map-view.html";
        }
        else {
            devUrl = core.getExtraData("baseUrl")+ "/virtual-data/onetalk/third/map-view.html";
        }
        return devUrl;
    }

    /* 监听接口 *********************************************************************/

    @Override
    public void onShow(View ui) {

        FrameLayout result = (FrameLayout) ui;
        Context context = result.getContext();
        String mapUrl = getMapUrl();

        ArrayList<String> params = new ArrayList<>();
        // The page takes center as longitude first, then latitude, with six decimals; Locale.US
        // keeps the decimal point a dot.
        if(pos.longitude > 1) {
            String center = String.format(Locale.US, "center=%.6f,%.6f", pos.longitude, pos.latitude);
            params.add(center);
        }
        if(pos.zoom > 1) {
            // Zoom is converted to the page's scale; for example, 15 becomes 13.
            String zoom = String.format("zoom=%d", fixZoom(pos.zoom, false));
            params.add(zoom);
        }
        if(!myLocationEnabled)
            params.add("loc=0");

        //显示位置
        if(title != null && snippet != null) {
            if(title.length() > 0 || snippet.length() > 0) {
                StringBuilder sb = new StringBuilder();
                if(title.length() > 0) {
                    sb.append("<b>");
                    sb.append(title);
                    sb.append("</b>");
                }
                if(snippet.length() > 0) {
                    if(sb.length() > 0) {
                        sb.append("<br>");
                    }
                    sb.append(snippet);
                }
                String info = String.format("info=%s", encodeUrl(sb.toString(), true));
                params.add(info);
            } else {
                //默认显示
                params.add("marker=1");
            }
        }

        if(params.size() > 0) {
            // Joins the parameters into the query string, e.g.
            // "map-view.html?center=...&zoom=13&loc=0".
            mapUrl = mapUrl +"?"+ TextUtils.join("&", params.toArray());
        }
        mapView = new MapView(context);
        mapView.onLoad(mapUrl);
        mapView.setCallback(this);
        result.addView(mapView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Called right away in onShow, not when the page finishes loading; the page's own load
        // reaches this class's onMapLoaded instead.
        if(mapLoadedListener != null)
            mapLoadedListener.onMapLoaded();

        //启动定位服务
        if(myLocationEnabled) {
            locateClient = new LocateClient();
            // Fixes arrive in onLocationChanged, which keeps pos following the device.
            locateClient.start(context, this, true);
        }
        started = true;

        //startToMove
        if(pos.longitude > 1) {
            // Reports the preset position once, so the listener sees the starting camera.
            onCameraChange();
        }
    }

    @Override
    public void onLocationChanged(JsonModal poi, int status, String logMsg, long timeMs) {

        // Fixes with a non-zero status are ignored.
        if(status != 0)
            return;

        this.poi = poi;
        this.pos.latitude = this.poi.optDouble("latitude");
        this.pos.longitude = this.poi.optDouble("longitude");

        onCameraChange();
        onMapUpdate();
    }

    @Override
    public void onMapMove(double lat, double lng, float zoom) {

        // Converts the page zoom back to the caller's scale; for example, page 13 gives 15.
        float zoomV = fixZoom(zoom, true);
        // Drops reports that match the current camera to about six decimals, so an unchanged
        // position does not notify the listener again.
        if(Math.abs(pos.zoom - zoomV) < 0.000001
                && equalFloat(pos.latitude, lat) && equalFloat(pos.longitude, lng)) {
            return;
        }
        pos.latitude = lat;
        pos.longitude = lng;
        pos.zoom = zoomV;
        onCameraChange();
    }

    @Override
    public void onMapLoaded() {
        // Pans once the page is ready, covering fixes that arrived earlier, when onMapUpdate
        // returned early.
        if(myLocationEnabled && pos.longitude > 1) {
            //移动到定位位置
            mapView.panTo(pos.latitude, pos.longitude);
        }
    }

    @Override
    public void onMapShot(Bitmap bitmap) {
        if(mapScreenShotListener != null)
            mapScreenShotListener.onMapScreenShot(bitmap);
    }

    /* 工具 ************************************************************************/

    /** 将 URL 中的特殊字符替换为 %XX 形式
     * @param noPlus 是否将空格编码为 %20 而不是加号
     * */
    public static String encodeUrl(String url, boolean noPlus) {
        try {
            if(noPlus) {
                // URLEncoder writes a space as "+"; a literal plus is already encoded as %2B, so
                // only spaces become %20.
                return URLEncoder.encode(url, "UTF-8").replace("+", "%20");
            } else {
                return URLEncoder.encode(url, "UTF-8");
            }
        } catch (Exception e) {
            // Returns the input unchanged if encoding throws.
            return url;
        }
    }

    /** 缩放比例调整
     * @param isTd td to gd
     * */
    private static int fixZoom(float zoom, boolean isTd) {
        // With isTd true, page zoom maps to the caller's scale: below 1 gives 3, above 18 gives
        // 20, otherwise the whole part plus 2 (7.8 gives 9).
        if(isTd) {
            if(zoom < 1)
                return 3;
            else if(zoom > 18)
                return 20;
            else {
                return ((int)zoom + 2);
            }
        }
        //else - gd
        if(zoom < 3)
            return 1;
        else if(zoom > 20)
            return 18;
        else {
            // Caller's zoom to page scale: below 3 gives 1, above 20 gives 18, otherwise the whole
            // part minus 2 (15.5 gives 13).
            return ((int)zoom - 2);
        }
    }

    /**
     * Compares d1 against d2 at d2's own precision. d2 is written with six decimals and its
     * trailing zeros are stripped; d1 is then rounded to the same number of decimals. For example,
     * d2 116.4 gives "116.4" with 1 decimal, and d1 116.40000012 also formats to "116.4", so they
     * are equal.
     */
    private static boolean equalFloat(double d1, double d2) {
        //纬度是六位小数，s2小数点位数最多
        String s2 = String.format("%.6f", d2);
        // Decimals kept; drops by one for each trailing zero stripped.
        int lmd = 6;
        //去掉尾部的"0"
        while (s2.charAt(s2.length() - 1) == '0') {
            s2 = s2.substring(0, s2.length() - 1);
            lmd--;
        }
        //如果 d1 的小数部分小于 s2 需要补0；
        //如果 d1 的小数部分大于 s2 需要截取。
        String s1 = String.format("%."+ lmd +"f", d1);
        // String.format rounds d1, so values that differ only past the kept decimals compare
        // equal.
        return s1.equals(s2);
    }
}
