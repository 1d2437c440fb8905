/*
 * Chooses the map implementation when constructed, based on LocateClient.TYPE: 1 selects the
 * web-based MapApiTD, and any other value loads a class by name through LocateClient.newApi. Every
 * MapApi call then forwards to that instance unchanged. It also reports the coordinate system of
 * the chosen implementation and opens an offline-map screen only when TYPE is not 1.
 */
package com.elleno.map;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/** 地图客户端
 */

public class MapClient implements MapApi {

    private MapApi api;

    public MapClient() {
        if(LocateClient.TYPE == 1) {
            api = (MapApi) LocateClient.newApi(MapApiTD.class.getName());
        }
        else {
            // Named by string, so this class has no compile-time reference to that implementation.
            api = (MapApi) LocateClient.newApi("com.elleno.map.MapApiGD");
        }
    }

    @Override
	public View create(Context context) {
		return api.create(context);
	}
    @Override
	public void destroy() {
		api.destroy();
	}

    @Override
	public void setMyLocationEnabled(boolean flag) {
		api.setMyLocationEnabled(flag);
	}
    @Override
	public void setMyLocationStroke(boolean flag) {
		api.setMyLocationStroke(flag);
	}

    @Override
	public void moveCamera(double lat, double lng, float mapZoom) {
		api.moveCamera(lat, lng, mapZoom);
	}
    @Override
	public void moveCamera(float mapZoom) {
		api.moveCamera(mapZoom);
	}
    @Override
	public CamPosApi getCameraPosition() {
		return api.getCameraPosition();
	}

    @Override
	public JsonModal getMyLocation() {
		return api.getMyLocation();
	}

    @Override
	public void setMapLoadedListener(MapLoadedListener listener) {
		api.setMapLoadedListener(listener);
	}
    @Override
	public void setCameraChangeListener(CameraChangeListener listener) {
		api.setCameraChangeListener(listener);
	}
    @Override
	public void getMapScreenShot(MapScreenShotListener listener) {
		api.getMapScreenShot(listener);
	}

    @Override
	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		api.setInfoWindowAdapter(adapter);
	}
    @Override
	public void setMarker(String title, String snippet) {
		api.setMarker(title, snippet);
	}

    public MapApi getApi() {
        return api;
    }

    /**
     * Decided by the implementation instance, not by TYPE: MapApiTD reports wgs84, anything else
     * gcj02.
     */
    public String getCoordinate() {
        if(api instanceof MapApiTD)
            return "wgs84";
        //else - MapApiGD; 高德地图坐标系为：gcj02
        return "gcj02";
    }

    /**
     * Returns true only when the activity start succeeds; false when TYPE is 1, the class can't be
     * found, or starting throws.
     */
    public static boolean manageOffline(Context context) {
        //目前只有高德地图，才能离线管理
        if(LocateClient.TYPE == 1)
            return false;
        try {
            Class<?> klass = Class.forName("com.amap.api.maps.offlinemap.OfflineMapActivity");
            // The intent is built with the application context but started from the caller's
            // context.
            Intent intent = new Intent(context.getApplicationContext(), klass);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.c("open error", e);
            return false;
        }
    }
}
