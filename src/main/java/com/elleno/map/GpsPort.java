/*
 * Keeps one GPS fix, seeded from preferences and refreshed on demand. The constructor picks
 * LocateClient.GPS or a GpsSystem over the platform LocationManager, and loads a stored fix
 * younger than expires. update returns the fix while it is fresh. Unless a request is running or
 * locked, update also requests updates and posts this as a timeout. A received fix is saved; the
 * timeout instead sets lock, which lasts until unlock is called.
 */
package com.elleno.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.Locale;

/**
 * GPS取位.
 */
public class GpsPort implements LocationListener, Runnable {
    /**
     * Preference keys for the save time in milliseconds and the "longitude,latitude" text of the
     * last saved fix.
     */
    public static final String KEY_CACHE_TIME = "_last_gps_time";
    public static final String KEY_CACHE_DATA = "_last_gps_data";

    private long expires;
    private long timeout;
    /**
     * doing is true while updates are requested; lock is set by the timeout and stops update from
     * requesting again.
     */
    private boolean doing;
    private boolean lock;

    private GpsManager locationManager;
    private Location location;

    public GpsPort(CoreActivity main, long expires, long timeout) {
        if (LocateClient.GPS != null) {
            locationManager = LocateClient.GPS;
        } else {
            locationManager = new GpsSystem((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        }
        location = new Location(LocationManager.GPS_PROVIDER);
        // A zero expires falls back to 60000 ms, so a stored fix older than one minute is not
        // loaded.
        if (expires == 0) expires = 60000L;
        long lastTime = main.getMainPref().getLong(KEY_CACHE_TIME, 0);
        if (System.currentTimeMillis() - lastTime < expires) {
            String value = main.getMainPref().getString(KEY_CACHE_DATA, null);
            if (value != null) {
                location.setTime(lastTime);
                // The stored text is longitude first, e.g. "120.00000000,30.00000000" splits at
                // the comma into longitude 120 and latitude 30.
                int sp = value.indexOf(',');
                location.setLongitude(Double.parseDouble(value.substring(0, sp)));
                location.setLatitude(Double.parseDouble(value.substring(sp + 1)));
            }
        }
        this.expires = expires;
        this.timeout = timeout;
    }

    /**
     * 取得上一次的取位结果
     */
    public Location update() {
        long lastTime = location.getTime();
        // A time of 0 means no fix was loaded or saved, so null is returned; e.g. with expires
        // 60000, a fix 70 s old also gives null.
        Location result = lastTime > 0 && System.currentTimeMillis() - lastTime < expires ? location : null;
        if (!doing && !lock) try {
            locationManager.requestLocationUpdates(this);
            TaskDispatcher.post(this, timeout > 0 ? timeout : 30000L);
            doing = true;
            Logger.c("gps updating", Logger.LEVEL_INFO);
        } catch (Exception e) {
            Logger.c("gps updating error", e);
        }
        return result;
    }

    public void save(android.location.Location sysLoc) {
        location.setLongitude(sysLoc.getLongitude());
        location.setLatitude(sysLoc.getLatitude());
        location.setTime(System.currentTimeMillis());
        CoreActivity main = CoreActivity.getActivity(0);
        if (main != null) {
            // The timeout is cancelled and the fix stored only when an activity exists; the
            // in-memory fix is updated regardless.
            TaskDispatcher.removeCallbacks(this);
            String value = String.format(Locale.US, "%.8f,%.8f",
                    sysLoc.getLongitude(), sysLoc.getLatitude());
            main.getMainEdit().putLong(KEY_CACHE_TIME, location.getTime())
                    .putString(KEY_CACHE_DATA, value).commit();
            Logger.c("gps updated: " + value, Logger.LEVEL_INFO);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        doing = false;
        locationManager.removeUpdates(this);
        save(location);
    }

    @Override
    public void onProviderDisabled(String s) {
        doing = false;
        locationManager.removeUpdates(this);
        if (CoreActivity.getActivity(0) != null) {
            TaskDispatcher.removeCallbacks(this);
        }
        Logger.c("gps cannot update", Logger.LEVEL_INFO);
    }

    @Override
    public void run() {
        lock = true;
        doing = false;
        locationManager.removeUpdates(this);
        Logger.c("gps cannot update", Logger.LEVEL_INFO);
    }

    public void unlock() {
        lock = false;
    }

    public boolean isLock() {
        return lock;
    }

    public boolean isDoing() {
        return doing;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
}
