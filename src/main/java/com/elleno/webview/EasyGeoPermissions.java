/*
 * Carries a pending location request from the engine's prompt to its answer, pairing the
 * requesting origin with its callback in public fields.
 */
package com.elleno.webview;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;

/**
 * A page's request for location access: answer through callback.invoke(origin, allow, retain).
 */
public class EasyGeoPermissions {
    public String origin;
    public GeolocationPermissionsCallback callback;

    public EasyGeoPermissions(String origin, GeolocationPermissionsCallback callback) {
        this.origin = origin;
        this.callback = callback;
    }
}
