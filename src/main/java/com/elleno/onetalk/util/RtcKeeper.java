/*
 * Broadcast receiver registered at runtime for the MqttKeeper actions and for headset plug events.
 * Bluetooth state changes and headset plug events are passed to AudioHelper.WORKER when it exists.
 * After that, every broadcast checks the network: with a network up it asks RtcUtil or RtcService
 * to check the connection, runs NetworkChecker in either case, and shows MainRootRender's top tip
 * only while offline. One static instance is kept, so register replaces any earlier registration.
 */
package com.elleno.onetalk.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.elleno.mqtt.MqttKeeper;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class RtcKeeper extends BroadcastReceiver {
    /**
     * The currently registered receiver, or null when none is registered.
     */
    private static RtcKeeper DYN_REC;

    public static void register(Context context) {
        // Unregistering first keeps only one registration alive.
        unregister(context);
        IntentFilter intentFilter = new IntentFilter();
        for (String action : MqttKeeper.getActions()) {
            intentFilter.addAction(action);
        }
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);

        DYN_REC = new RtcKeeper();
        context.registerReceiver(DYN_REC, intentFilter);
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
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            if (AudioHelper.WORKER != null) {
                int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, 0);
                int stateOld = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                AudioHelper.WORKER.onStateChanged(state, stateOld);
            }
        }else if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            if (AudioHelper.WORKER != null) {
                int state = intent.getIntExtra("state", 0);
                // The plug "state" extra is passed as the new state, with 0 as the previous state.
                AudioHelper.WORKER.onStateChanged(state, 0);
            }
        }

        boolean hasNetwork = false;
        // If the network check throws, handling stops before the reconnect checks and the tip
        // update.
        try { hasNetwork = AppUtil.hasActiveNetwork(context);
        }catch (Exception e){
            Logger.c("rtc keeper error", e);
            return;
        }

        //检测网络恢复重连接
        if (hasNetwork) {
            // An existing RTC client is checked directly; otherwise RtcService.check runs instead.
            if (RtcUtil.isCreated()) {
                RtcUtil.check();
            } else {
                RtcService.check();
            }
        }
        NetworkChecker.check();

        //提示消息：断网显示，连上网取消显示
        MainRootRender.setTopTip(!hasNetwork);
    }

}
