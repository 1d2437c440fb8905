/*
 * Web rapid view used by this app. It grants every web permission request through GrantPermission
 * and loads pages with a MainCoreData bound to itself.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elleno.onetalk.util.GrantPermission;
import com.elleno.view.EasyPermissionRequest;
import com.elleno.view.WebRapidView;

public class MainRapidView extends WebRapidView {

    @Override
    public boolean onPermissionRequest(EasyPermissionRequest request) {
        GrantPermission.grant(this.main, request);
        return true;
    }

    public MainRapidView(Context context) {
        super(context);
    }

    public MainRapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRapidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onLoad(String url) {
        // homeUrl is stored before loading because MainCoreData compares failing URLs against it
        // and reloads it from the error page.
        this.homeUrl = url;
        super.onLoad(null, false, true, false, null, null, new MainCoreData(this), null);
    }
}
