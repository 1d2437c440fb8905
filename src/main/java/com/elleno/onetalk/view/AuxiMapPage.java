/*
 * Shows a map that fills an AuxiLayout and is set up once from the load data. A latitude and
 * longitude of exactly zero show the user's own location at the requested zoom. Otherwise the
 * camera centres on the point and places a marker, and getInfoContents builds that marker's info
 * window from a scaled layout. destroy releases the map client.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.MapApi;
import com.elleno.map.MapClient;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;

public class AuxiMapPage implements MapApi.InfoWindowAdapter, AuxiPort, CoreFree {

    private CoreModal modal;
    private MapClient mapClient;
    @Override //加载完成
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle); CoreActivity main = modal.getMain();
        double latitude = data.optDouble("latitude");
        double longitude = data.optDouble("longitude");
        // The zoom defaults to 19 when the data has none.
        int zoom = data.optInt("zoom", 19);
        String title = data.optString("title");
        String snippet = data.optString("snippet");
        AuxiLayout layout = new AuxiLayout(main);
        mapClient = new MapClient();
        layout.addView(mapClient.create(main), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setAgency(this);
        initView(latitude, longitude, zoom, title, snippet); //初始化
        return layout;
    }
    private void initView(double latitude, double longitude, int zoom, String title, String snippet) {
        // Both zero means no coordinates were given, so no marker or info-window adapter is set.
        if ((latitude == 0) && (longitude == 0)) {
            mapClient.setMyLocationEnabled(true);
            mapClient.setMyLocationStroke(false);
            mapClient.moveCamera(zoom);
        } else {
            mapClient.moveCamera(latitude,longitude, zoom);
            // This page supplies the marker's info window through getInfoContents.
            mapClient.setInfoWindowAdapter(this);
            mapClient.setMarker(title, snippet);
        }
    }

    public void destroy() { //释放内存
        mapClient.destroy();
    }

    @Override
    public View getInfoContents(String title, String snippet) { //获取信息窗体视图
        View infoWindow = modal.getScaledLayout(R.layout.content_info_window);
        TextView tvTitle = (TextView) infoWindow.findViewById(R.id.tv_title);
        // A null title or snippet hides its text view instead of leaving an empty line.
        if (title != null) tvTitle.setText(title);
        else tvTitle.setVisibility(View.GONE);
        TextView tvContent = (TextView) infoWindow.findViewById(R.id.tv_text);
        if (snippet != null) tvContent.setText(snippet);
        else tvContent.setVisibility(View.GONE);
        return infoWindow;
    }

}
