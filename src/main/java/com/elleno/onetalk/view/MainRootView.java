/*
 * Main web root view of the app. It grants web permission requests through GrantPermission, loads
 * pages with a MainCoreData bound to itself, and on load completion logs the user agent and starts
 * timeline verification in the owning MainActivity.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.view.EasyPermissionRequest;
import com.elleno.view.WebRootView;

public class MainRootView extends WebRootView {

    @Override
    public boolean onPermissionRequest(EasyPermissionRequest request) {
        GrantPermission.grant(this.main, request);
        return true;
    }

    public MainRootView(Context context) {
        super(context);
    }

    public MainRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onLoad(String url, boolean clear) {
        super.onLoad(url, clear, true, false, null, null, new MainCoreData(this), null);
    }

    @Override
    public void onLoaded() {
        String agent = getSettings().getUserAgentString();
        this.log.d(agent);
        // The owning activity must be a MainActivity, or this cast fails on every completed load.
        MainActivity activity = (MainActivity) this.main;
        activity.getTimeline().onVerify();
    }

    @Override
    public void destroy() {
        super.destroy();
        this.log.d("main view is destroyed");
    }
}
