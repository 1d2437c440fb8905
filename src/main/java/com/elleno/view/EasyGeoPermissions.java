/*
 * Plain pair, with public mutable fields, that carries a pending prompt until someone answers it.
 */
package com.elleno.view;

import android.webkit.GeolocationPermissions;

/**
 * A page's geolocation prompt: the origin and the callback that answers it.
 */
public class EasyGeoPermissions {
    public String origin;
    public GeolocationPermissions.Callback callback;

    public EasyGeoPermissions(String origin, GeolocationPermissions.Callback callback) {
        this.origin = origin;
        this.callback = callback;
    }
}
