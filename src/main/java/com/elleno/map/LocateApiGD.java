/*
 * Wraps the AMap location client to get a single high-accuracy fix and pass it to a
 * LocationListener as a JsonModal. The full start overload must run first: it stores the listener
 * and flags, builds the client and its options, then begins locating. start() and close() both use
 * that client, and close() sets it to null, so after close only the full overload can be used
 * again. Each callback copies fields chosen by the stored flags and forwards them with the error
 * code, message and time.
 */
package com.elleno.map;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.elleno.util.JsonModal;

public class LocateApiGD implements LocateApi,AMapLocationListener {

    private LocationListener listener;

    /**
     * Read in onLocationChanged, so both flags are set before startLocation is called.
     */
    private boolean needAddress;
    private boolean allAttrs;
    private AMapLocationClient client;

    public void start(Context context, LocationListener listener,
                      boolean needAddress, boolean allAttrs,
                      long timeout, boolean gpsFirst){
        this.listener = listener;
        this.needAddress = needAddress;
        this.allAttrs = allAttrs;

        // 定位参数设置
        client = new AMapLocationClient(context);
        // Registered before startLocation so the fix is delivered to onLocationChanged.
        client.setLocationListener(this);
        AMapLocationClientOption opts = new AMapLocationClientOption();
        opts.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);    // 高精度定位模式
        opts.setOnceLocation(true);                         // 只定位一次
        if(gpsFirst){
            opts.setGpsFirst(true);                         // 优先使用GPS
        }
        // A timeout of zero or less leaves the client's default timeout and interval; for example,
        // 5000 sets both to 5000 ms.
        if(timeout > 0){
            opts.setHttpTimeOut(timeout);                   // 超时时间(毫秒)
            opts.setInterval(timeout);                      // 定位间隔
        }
        // The same flag also decides in onLocationChanged whether the address fields are copied.
        opts.setNeedAddress(needAddress);                   // 是否需要地址
        client.setLocationOption(opts);

        client.startLocation();
    }
    public void start(){
        client.startLocation();
    }
    /**
     * Unregisters, stops, then destroys; the client is then null until the full start runs again.
     */
    public void close(){
        client.unRegisterLocationListener(this);
        client.stopLocation();
        client.onDestroy();
        client = null;
    }

    @Override
    public void onLocationChanged(AMapLocation loc) {
        JsonModal result = null;
        // Only error code 0 builds a result; any other code leaves result null, but the listener
        // is still called.
        if(loc.getErrorCode() == 0){
            result = new JsonModal(false);
            result.put("latitude",Double.valueOf(loc.getLatitude()));
            result.put("longitude",Double.valueOf(loc.getLongitude()));
            if(allAttrs) {
                result.put("accuracy",Float.valueOf(loc.getAccuracy()));       // 精度
                result.put("altitude",Double.valueOf(loc.getAltitude()));      // 高度，单位：米
                result.put("altitudeAccuracy",Integer.valueOf(0));//无法获取的参数
                result.put("heading",Float.valueOf(loc.getBearing()));         // 方向(0~360)
                result.put("speed",Float.valueOf(loc.getSpeed()));             // 速度(m/s)
                // The SDK's location type is passed through as a plain integer.
                result.put("type",Integer.valueOf(loc.getLocationType()));
            }
            if(needAddress){
                result.put("title",loc.getAddress());
                result.put("street",loc.getStreet());

                result.put("streetNum",loc.getStreetNum());
                result.put("ad",loc.getDistrict());
                result.put("adCode",loc.getAdCode());
                result.put("city",loc.getCity());
                result.put("cityCode",loc.getCityCode());
                result.put("province",loc.getProvince());
            }
        }

        // The error code, info and time are forwarded in every case, even when result is null.
        listener.onLocationChanged(result,loc.getErrorCode(),loc.getErrorInfo(),loc.getTime());
    }

}
