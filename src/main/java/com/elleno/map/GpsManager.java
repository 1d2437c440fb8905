/*
 * Abstracts starting and stopping GPS location updates for a given listener.
 */
package com.elleno.map;

import android.location.LocationListener;

public interface GpsManager {

    void requestLocationUpdates(LocationListener locationListener);

    void removeUpdates(LocationListener locationListener);
}
