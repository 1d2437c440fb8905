/*
 * Sets up process-wide configuration at application start and turns app visibility changes into
 * background and foreground hooks. onCreate configures notifications, the network client and the
 * loader, and starts the privacy-gated SDKs only once consent exists. It then registers itself
 * with AppState, which calls onStateChanged with a paused flag and a count. The transitions at
 * count 0 and count 1 run onBackground and onForeground.
 */
package com.elleno.onetalk.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.elleno.http.Net2Client;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.util.AppLoader;
import com.elleno.onetalk.util.AppNotification;
import com.elleno.onetalk.util.ExternalFileHelper;
import com.elleno.onetalk.util.ExternalFileProvider;
import com.elleno.onetalk.util.LockScreen;
import com.elleno.onetalk.util.NetworkChecker;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class MainApplication extends Application implements AppState.Callback {

    @Override
    public void onCreate() {
        super.onCreate();

        AppNotification.setDefaultChannel(this);
        AppUtil.ignoreStrictVmPolicy(this);
        Net2Client.setTrustAny(false);
        AppLoader.setDependency(this);
        if (AppLoader.hasPrivacy(this)) {
            // 用户已同意, 加载敏感SDK
            AppLoader.startSensitive(this);
        }
        // From here on, AppState reports visibility changes to onStateChanged below.
        AppState.register(this, this, !XGEvent.isSupportArrived());
        // The default and public file providers are selected only on Android 10 (API 29) and
        // newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ExternalFileProvider.useDefaultProvider();
            ExternalFileHelper.usePublicProvider();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is installed here, before onCreate runs, so classes in secondary dex files can
        // be loaded by then.
        AppUtil.installMultiDex(this);
    }

    @Override
    public void onStateChanged(boolean paused, int count) {
        // Only edges matter. A pause that leaves 0 means nothing is visible, and a resume that
        // reaches 1 means the first page appeared. Pausing with 2 left, or resuming to 3, does
        // nothing.
        if (paused) {
            if (count == 0) {
                onBackground();
            }
        } else if (count == 1) {
            onForeground();
        }
    }

    private void onBackground() {
        Logger.c("app on background", Logger.LEVEL_INFO);
        OauthHelper.next();
        StateReport.countBackground();
    }

    private void onForeground() {
        Logger.c("app on foreground", Logger.LEVEL_INFO);
        MqttUtil.check();
        RtcUtil.check();
        NetworkChecker.check();
        LockScreen.check();
        StateReport.countForeground();
    }

}
