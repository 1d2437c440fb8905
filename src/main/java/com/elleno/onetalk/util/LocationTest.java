/*
 * Supplies locations to registered listeners from three sources: a GPS cache kept by GpsPort, a
 * network lookup run as an async task, and a longitude,latitude text file used as a fallback.
 * request() registers the listener and lazily creates the GpsPort. It then either delivers a
 * cached fix on the dispatcher or starts a single network lookup guarded by the lock flag.
 * onLocate is that lookup's callback; it clears the lock and passes on the network result or the
 * file fallback. A separate list of GPS requesters is fed by submitGps, which also saves fixes
 * into the GpsPort.
 */
package com.elleno.onetalk.util;

import android.location.Location;
import android.location.LocationListener;

import com.elleno.app.CoreActivity;
import com.elleno.map.GpsManager;
import com.elleno.map.GpsPort;
import com.elleno.map.LocateClient;
import com.elleno.map.LocateMock;
import com.elleno.map.NetworkPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.InputStream;
import java.util.ArrayList;

public class LocationTest implements LocateMock, NetworkPort, GpsManager {
    /**
     * Listeners for request(); duplicates are not added, and each delivery loops over an array
     * copy so a listener may remove itself during its callback.
     */
    private ArrayList<LocationListener> listeners = new ArrayList<>();
    /**
     * lock is true while a network lookup is pending, so overlapping requests start only one
     * lookup; useCache becomes true after the first fresh fix and lets later requests fall back to
     * the stored GPS location.
     */
    private boolean lock, useCache;

    @Override
    public Location getLocation() {
        CoreActivity main = CoreActivity.getActivity(0);
        // The work-directory file takes precedence over the bundled asset; its text is read as
        // lon,lat, so "12.5,41.9" gives longitude 12.5 and latitude 41.9.
        String text = DataUtil.readText( AssistUtil.getWorkPath(main, "location.txt"));
        if (LangUtil.isEmpty(text)) {
            try {
                InputStream open = main.getAssets().open("web/location.txt");
                text = DataUtil.readText(open);
            } catch (Exception ignore) {}
        }
        if (!LangUtil.hasLength(text)) return null;
        Location loc = new Location("test");
        String[] locs = text.trim().split(",");
        loc.setLongitude(Double.parseDouble(locs[0]));
        loc.setLatitude(Double.parseDouble(locs[1]));
        return loc;
    }

    @Override
    public void request(final LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Registers this object as the GPS provider only when none is set and BDSS.exist() returns
        // true.
        if (LocateClient.GPS == null && BDSS.exist()) {
            LocateClient.GPS = this;
        }
        CoreActivity main = CoreActivity.getActivity(0);
        if (gpsPort == null) {
            // GpsPort is built with 60,000 ms and 300,000 ms, one and five minutes.
            gpsPort = new GpsPort(main, 1000*60, 1000*60*5);
        }

        final Location loc = updateCachedGps();
        if (loc != null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    Logger.c(String.format(
                            "gps cache: %.4f,%.4f", loc.getLongitude(), loc.getLatitude()
                    ), Logger.LEVEL_INFO);
                    LocationListener[] ls = listeners.toArray(new LocationListener[0]);
                    for (LocationListener l : ls) l.onLocationChanged(loc);
                }
            });
        } else {
            // Requests made while a lookup is pending only add their listener; they are served
            // when onLocate fires.
            if (lock) return;
            lock = true;
            AjwxUtil.runAjwxTask(CoreActivity.getActivity(-1),
                    "onLocate@setting.locateNetwork", null, this
            );
        }
    }

    @Override
    public void remove(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * A fresh fix from update() wins; otherwise, once a fresh fix has been seen, the stored
     * location is reused only if its latitude is above 0, and anything else returns null.
     */
    private Location updateCachedGps() {
        Location loc = gpsPort.update();
        if (loc != null) {
            if (!useCache) {
                useCache = true;
            }
            return loc;
        } else if (useCache) {
            loc = gpsPort.getLocation();
            if (loc != null && loc.getLatitude() > 0) {
                return loc;
            }
        }
        return null;
    }

    public void disableCachedGps() {
        useCache = false;
    }

    public Location getCachedGps() {
        if (gpsPort == null) return null;
        Location loc = gpsPort.getLocation();
        if (loc != null && loc.getLatitude() > 0) return loc;
        return null;
    }

    // network ports
    public void onLocate(Object res) {
        // Cleared first so the next request can start a new lookup.
        lock = false;
        if (res instanceof JsonModal) {
            Logger.c("network: " + res, Logger.LEVEL_INFO);
            JsonModal json = (JsonModal)res;
            // The result counts as a network fix only when asModal("loc") is non-null; lon and lat
            // are then read with optDouble, and pop() is called after every listener has been
            // notified.
            if (json.asModal("loc") != null) {
                Location loc = new Location("network");
                loc.setLongitude(json.optDouble("lon"));
                loc.setLatitude(json.optDouble("lat"));
                LocationListener[] ls = listeners.toArray(new LocationListener[0]);
                for (LocationListener l : ls) l.onLocationChanged(loc);
                json.pop();
                return;
            }
        }
        // Any other result, including null or a non-JsonModal, falls back to the file location;
        // with no file either, listeners get onProviderDisabled("network").
        Location loc = getLocation();
        LocationListener[] ls = listeners.toArray(new LocationListener[0]);
        if (loc != null) {
            for (LocationListener l : ls) l.onLocationChanged(loc);
        } else {
            for (LocationListener l : ls) l.onProviderDisabled("network");
        }
    }


    // gps ports
    private GpsPort gpsPort;
    public void enableGps() {
        if (gpsPort != null) gpsPort.unlock();
    }

    private ArrayList<LocationListener> gpsReqs;

    @Override
    public void requestLocationUpdates(LocationListener listener) {
        if (gpsReqs == null) gpsReqs = new ArrayList<>();
        if (!gpsReqs.contains(listener)) gpsReqs.add(listener);
        BDSS.locate();
    }

    @Override
    public void removeUpdates(LocationListener listener) {
        if (gpsReqs != null) gpsReqs.remove(listener);
    }

    public void submitGps(Location gps) {
        if (gpsPort != null && gps != null) {
            // A fix is stored only when GpsPort is not busy, and a locked port is unlocked after
            // any non-null fix.
            if (!gpsPort.isDoing()) gpsPort.save(gps);
            if (gpsPort.isLock()) gpsPort.unlock();
        }
        // A null gps reports onProviderDisabled("gps") to every requester instead of a location.
        if (gpsReqs != null && !gpsReqs.isEmpty()) {
            LocationListener[] ls = gpsReqs.toArray(new LocationListener[0]);
            if (gps != null) {
                for (LocationListener l : ls) l.onLocationChanged(gps);
            } else {
                for (LocationListener l : ls) l.onProviderDisabled("gps");
            }
        }
    }

    public int getRequesting() {
        // -1 means requestLocationUpdates was never called, which differs from 0 when every
        // requester has been removed.
        return gpsReqs != null ? gpsReqs.size() : -1;
    }
}
