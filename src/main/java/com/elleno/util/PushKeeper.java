/*
 * Reacts to screen on and off broadcasts to keep the push connection in line with network state.
 * register keeps at most one dynamically registered instance in DYN_REC. onReceive stops the
 * worker when no network is active; otherwise it starts the worker if push is allowed and makes
 * the next poll send a heartbeat.
 */
package com.elleno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elleno.app.CoreActivity;

/**
 * 保持长连接的广播接收器，屏幕开关时触发。
 */
public class PushKeeper extends BroadcastReceiver
{
    private static PushKeeper DYN_REC = null;
    public static void register(Context app) {
        unregister(app);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        app.registerReceiver(DYN_REC = new PushKeeper(), filter);
    }
    public static void unregister(Context app) {
        if (DYN_REC == null) return;
        app.unregisterReceiver(DYN_REC);
        DYN_REC = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Continues only when CoreActivity reports it is parked or runLoader accepts this intent.
        if (!CoreActivity.isParked() && !CoreActivity.runLoader(context, intent)) return;
        if (!PushUtil.isCreated()) return;

        if (!AppUtil.hasActiveNetwork(context)) {
            PushUtil.stop();
        } else if (PushUtil.allow()) {
            PushUtil.keepAliveAtNext();
        }
    }
}
