/*
 * Supplies a location that LocateApiTD uses, when non-null, instead of providers.
 */
package com.elleno.map;

import android.location.Location;

/**
 * 模拟器取位
 */
public interface LocateMock {
    Location getLocation();
}
