/*
 * Thin holder around a WebView PermissionRequest: grant approves every resource the page asked
 * for, deny refuses the request, and getResources reports what was asked for.
 */
package com.elleno.view;

import android.webkit.PermissionRequest;

public class EasyPermissionRequest {
    public PermissionRequest request;

    public EasyPermissionRequest(PermissionRequest param) {
        this.request = param;
    }
    public void grant() {
        this.request.grant(this.request.getResources());
    }
    public void deny() {
        this.request.deny();
    }
    public String[] getResources() {
        return this.request.getResources();
    }
}
