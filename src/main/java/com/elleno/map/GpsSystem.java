/*
 * Implements GpsManager over the platform LocationManager, requesting GPS updates with zero
 * minimum time and distance.
 */
package com.elleno.map;

import android.location.LocationListener;
import android.location.LocationManager;

import com.elleno.util.TaskDispatcher;

/**
 * 系统默认实现
 */
public class GpsSystem implements GpsManager {

    private LocationManager locationManager;

    public GpsSystem(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public GpsSystem() {
    }

    @Override
    public void requestLocationUpdates(LocationListener locationListener) {
        // With no LocationManager (the no-argument constructor), the listener's onProviderDisabled
        // is posted reflectively with the GPS provider name, so the caller sees GPS as
        // unavailable.
        if (locationManager != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener);
        } else {
            // 没有定位组件
            TaskDispatcher.postReflex(locationListener, "onProviderDisabled",
                    new Class[]{String.class}, new Object[]{LocationManager.GPS_PROVIDER});
        }
    }

    @Override
    public void removeUpdates(LocationListener locationListener) {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
