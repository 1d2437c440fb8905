/*
 * Declares the map operations every map implementation provides: creating and destroying the view,
 * moving and reading the camera, reading the current location, and callbacks for load, camera
 * change and screenshots. Results that take time arrive through the nested listener interfaces
 * rather than return values. The marker and info-window calls sit under a note saying only one
 * provider supports them.
 */
package com.elleno.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.elleno.util.JsonModal;

public interface MapApi {

    /** 创建地图 */
    View create(Context context);

    /** 销毁资源 */
    void destroy();

    /** 仅高德地图支持 */
    void setMyLocationStroke(boolean flag);

    /** 显示当前位置 */
    void setMyLocationEnabled(boolean flag);

    /** 移动地图
     *  纬度, 经度, 缩放
     * */
    void moveCamera(double lat, double lng, float mapZoom);

    /** 移动摄像头 */
    void moveCamera(float mapZoom);

    /** 获取摄像头位置 */
    CamPosApi getCameraPosition();

    /** 获取当前位置 */
    JsonModal getMyLocation();

    /** 地图加载完成事件 */
    interface MapLoadedListener {
        void onMapLoaded();
    }
    void setMapLoadedListener(MapLoadedListener listener);

    /** 地图浏览变化事件 */
    interface CameraChangeListener {
        /**
         * Receives the camera after a move, in the same lat, lng, zoom order that moveCamera
         * takes.
         */
        void onCameraChangeFinish(double lat, double lng, float mapZoom);
    }
    void setCameraChangeListener(CameraChangeListener listener);

    /** 截图事件 */
    interface MapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);
    }
    /**
     * The bitmap is delivered later through the listener, not returned by this call.
     */
    void getMapScreenShot(MapScreenShotListener listener);

    /* 仅高德地图支持 ********************************************/

    /** 对定位位置点显示信息 */
    interface InfoWindowAdapter {
        View getInfoContents(String title, String snippet);
    }
    void setInfoWindowAdapter(InfoWindowAdapter adapter);

    /** 标记位置 */
    void setMarker(String title, String snippet);
}
