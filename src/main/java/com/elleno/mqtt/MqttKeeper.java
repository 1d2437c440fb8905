/*
 * Broadcast receiver, registered at runtime, that nudges the MQTT connection when screen, power,
 * connectivity or Bluetooth state changes. It keeps at most one instance in DYN_REC: register()
 * removes any earlier one first, and unregister() clears it. Each broadcast that passes the
 * CoreActivity gate ends in MqttUtil.check, which forces a retry if a client exists but is
 * disconnected.
 */
package com.elleno.mqtt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.elleno.app.CoreActivity;

@SuppressWarnings("unused")
public class MqttKeeper extends BroadcastReceiver {
    private static MqttKeeper DYN_REC;
    public static void register(Context context) {
        // Removing the old receiver first stops repeated register() calls from stacking receivers
        // that would each react to the same broadcast.
        unregister(context);
        IntentFilter flt = new IntentFilter();
        for (String act : getActions()) {
            flt.addAction(act);
        }
        DYN_REC = new MqttKeeper();
        context.registerReceiver(DYN_REC, flt);
    }
    public static void unregister(Context context) {
        if (DYN_REC != null) {
            context.unregisterReceiver(DYN_REC);
            DYN_REC = null;
        }
    }
    public static boolean isRegistered() {
        return DYN_REC != null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Continues only if isParked() is true or runLoader returns true. Because of
        // short-circuiting, runLoader is only called when not parked.
        if (!CoreActivity.isParked() && !CoreActivity.runLoader(context, intent)) {
            return;
        }
        // With no client there is nothing to reconnect.
        if(!MqttUtil.isCreated()) {
            return;
        }
        MqttUtil.check();
    }

    public static String[] getActions(){
        return new String[] {
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            ConnectivityManager.CONNECTIVITY_ACTION,
            BluetoothAdapter.ACTION_STATE_CHANGED,
        };
    }
}
