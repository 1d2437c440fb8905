/*
 * Runs one location attempt over network, GPS and passive providers and returns the first accepted
 * fix as a JsonModal. start stores the options and posts a request task. The task tries a mock
 * location first, then registers providers and posts this as a timeout. An accepted fix stops all
 * updates, then is either reported directly or passed to a reverse-geocode task whose answer comes
 * back through onRegeo. The close field allows at most one listener callback per attempt; losing
 * all providers, or the timeout, reports SERVICE_FAIL with code 10.
 */
package com.elleno.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

public class LocateApiTD implements LocateApi, android.location.LocationListener, Runnable {

    private LocationListener listener;
    private boolean needAddress;
    private boolean allAttrs;//详细属性
    private boolean gpsFirst;

    private LocationManager mLocationManager;

    // 结束标记; 0未结束; 1已返回; 2已关闭
    private int close;

    //已请求的定位源数量
    private int used;

    private long time;//location.getTime()
    private JsonModal result;//先得到坐标onLocationChanged, 再回来时从result取, 不需要重复制作

    private long timeout;

    //============= main =============

    @Override
    public void start(Context context, final LocationListener listener, boolean needAddress, boolean allAttrs, long timeout, boolean gpsFirst) {
        this.listener = listener;
        this.needAddress = needAddress;
        this.allAttrs = allAttrs;
        this.timeout = timeout;
        this.gpsFirst = gpsFirst;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 定位执行线程
        request();
    }

    private Runnable getRequestTask() {
        return new Runnable() {
            public void run() {

                // When a mock location is present, it is delivered to onLocationChanged after 10
                // ms through reflection, and no provider is requested.
                if (LocateClient.MOCK != null) {
                    android.location.Location location = LocateClient.MOCK.getLocation();
                    if (location != null) {
                        TaskDispatcher.post(new TaskReflex(LocateApiTD.this, "onLocationChanged",
                                new Class[]{Location.class}, new Object[]{location}), 10L);
                        return;
                    }
                }

                // With gpsFirst, the network provider is not requested at all. used counts each
                // source registered without error; a SecurityException is swallowed and not
                // counted.
                if (!gpsFirst) try {
                    if (LocateClient.NETWORK != null) {
                        LocateClient.NETWORK.request(LocateApiTD.this);// TYPE_NETWORK
                    } else {
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, LocateApiTD.this);// TYPE_NETWORK
                    }
                    Logger.c("request network provider", Logger.LEVEL_INFO);

                    used += 1;
                } catch (SecurityException e) {
                    // ignore
                } catch (Exception e) {
                    Logger.c("request network provider error", e);
                }
                try {
                    if (LocateClient.GPS != null) {
                        LocateClient.GPS.requestLocationUpdates(LocateApiTD.this);
                    } else {
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, LocateApiTD.this);// TYPE_GPS
                    }
                    Logger.c("request gps provider", Logger.LEVEL_INFO);

                    used += 1;
                } catch (SecurityException e) {
                    // ignore
                } catch (Exception e) {
                    Logger.c("request gps provider error", e);
                }
                // No source was registered, so posting this runs run() soon after, which reports
                // SERVICE_FAIL.
                if (used == 0) {
                    // 没有定位组件
                    TaskDispatcher.post(LocateApiTD.this);
                    return;
                }
                try {
                    // The passive provider is not counted in used, and onProviderDisabled ignores
                    // it, so its loss never ends the attempt.
                    mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, LocateApiTD.this);
                    Logger.c("request passive provider", Logger.LEVEL_INFO);
                } catch (SecurityException e) {
                    // ignore
                } catch (Exception e) {
                    Logger.c("request passive provider error", e);
                }

                // The timeout defaults to 30000 ms; if no fix is accepted by then, run() closes
                // the attempt and reports failure.
                TaskDispatcher.post(LocateApiTD.this, timeout > 0 ? timeout : 30000L);
            }
        };
    }

    private void request() {
        TaskDispatcher.post(getRequestTask());
    }

    @Override
    public void start() {
        // close() does nothing once close is nonzero; for an active attempt it removes the old
        // requests. The fields are then reset for a fresh attempt.
        close();//先将上次的取位关闭
        // define
        close = 0;
        used = 0;
        result = null;
        time = 0L;
        request();
    }

    private void removeCallbacks() {
        // Cancels the pending timeout and unregisters this from the platform manager and from any
        // configured NETWORK or GPS replacement; errors are only logged.
        TaskDispatcher.removeCallbacks(this);
        try {
            mLocationManager.removeUpdates(LocateApiTD.this);
            if (LocateClient.NETWORK != null) LocateClient.NETWORK.remove(LocateApiTD.this);
            if (LocateClient.GPS != null) LocateClient.GPS.removeUpdates(LocateApiTD.this);
        } catch (Exception e) {
            Logger.c("remove updates error", e);
        }
    }

    @Override
    public void close() {
        // Only an active attempt (close 0) is closed and its requests removed. Once a fix was
        // returned (close 1), close leaves the pending reverse-geocode answer to be delivered.
        if (close != 0) return;
        // define
        close = 2;
        removeCallbacks();
    }

    /***
     * 定位成功回调信息，设置相关消息
     * @param location
     */
    @Override
    public void onLocationChanged(android.location.Location location) {
        if (close == 0) do {
            // With gpsFirst, fixes from network or passive providers are dropped and the attempt
            // stays open.
            if (gpsFirst && !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                Logger.c("ignore of not gps: " + location, Logger.LEVEL_INFO);
                return;
            }
            close = 1;
            removeCallbacks();
            if (location.getExtras() != null) location.getExtras().size();
            Logger.c(location, Logger.LEVEL_INFO);

            time = location.getTime();

            result = new JsonModal(false);
            result.put("latitude", location.getLatitude());
            result.put("longitude", location.getLongitude());
            if (allAttrs) {
                result.put("accuracy", location.getAccuracy());
                result.put("altitude", location.getAltitude());
                result.put("altitudeAccuracy", 0);// TD 无值
                result.put("heading", location.getBearing());
                result.put("speed", location.getSpeed());
                // type is 6 for a network fix and 1 for any other provider, e.g. a GPS or passive
                // fix gives 1.
                result.put("type", LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) ? 6 : 1);
            }
            if (needAddress) {
                CoreActivity main = CoreActivity.getActivity(-1);
                AjwxUtil.runAjwxTask(main, "onRegeo@setting.regeo", result, this);
            } else {
                listener.onLocationChanged(result, 0, "OKAY", time);
            }
        } while (false);
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (extras != null) {
            extras.size();
        }
        Logger.c(provider + " status " + status + " " + extras, Logger.LEVEL_INFO);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.c(provider + " enabled", Logger.LEVEL_INFO);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.c(provider + " disabled", Logger.LEVEL_INFO);
        // Each lost network or GPS provider lowers used, and other providers are ignored. When the
        // count reaches 0 while the attempt is open, it fails with code 10.
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            used -= 1;
        } else if (LocationManager.GPS_PROVIDER.equals(provider)) {
            used -= 1;
        } else {
            return;
        }
        if (used == 0) if (close == 0) {
            close();//将所有的取位请求都关闭
            listener.onLocationChanged(null, 10, "SERVICE_FAIL", time);
        }
    }

    @Override
    public void run() {
        // Reached by the timeout or the no-source path. Only an open attempt is closed and
        // reported, so a late timer after success does nothing.
        if (close == 0) {
            close();//将所有的取位请求都关闭
            listener.onLocationChanged(null, 10, "SERVICE_FAIL", time);
        }
    }

    /**
     * 逆地理结果回调
     */
    public void onRegeo(Object remote) {
        // The answer is accepted only after a fix was returned (close 1), and close moves to 2 so
        // it is delivered once. A null answer reports SERVICE_FAIL with a null result; otherwise
        // the address fields are joined into result.
        if (close == 1) {
            close = 2;
            if (remote != null) {
                LangUtil.join(result.toGeneric(), remote);
            }
            listener.onLocationChanged(remote != null ? result : null,
                    remote != null ? 0 : 10, remote != null ?
                            "OKAY" : "SERVICE_FAIL", time);
        }
    }


}
