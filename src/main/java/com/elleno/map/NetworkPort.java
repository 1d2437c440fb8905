/*
 * A callback contract for a network location source, in which request attaches a LocationListener
 * and remove detaches it.
 */
package com.elleno.map;

import android.location.LocationListener;

/**
 * Pluggable network location source. When LocateClient.NETWORK is set, it is used instead of the
 * system network provider.
 */
public interface NetworkPort {

    void request(LocationListener locationListener);

    void remove(LocationListener locationListener);
}
