// Stand-in for the AMap search SDK's GeocodeResult (forward geocoding, which the code does not use).
package com.amap.api.services.geocoder;

/**
 * This class is empty here, while AMap's GeocodeResult carries the query and the list of addresses
 * it found.
 */
public class GeocodeResult {
}
