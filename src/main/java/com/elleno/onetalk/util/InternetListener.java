/*
 * Tracks the connected network type and a signal strength level so that getNetwork can report them
 * as a JSON modal with "type" and "strength" keys. start lazily creates the telephony manager, a
 * signal-strength listener and an intent filter, then registers both. stop unregisters them and
 * clears the shared instance. Connectivity broadcasts update netType and netName, a SIM state
 * change resets the mobile level, and signal callbacks set mobileLevel. The filter also takes RSSI
 * and power-key actions, which the receiver ignores. getInstance keeps one instance built on the
 * application context.
 */
package com.elleno.onetalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.elleno.util.JsonModal;

/**
 * 监听 网络改变
 */
public class InternetListener {
    private static final String ACTION_KEY_POWER = "com.elleno.onetalk.ACTION_KEY_POWER";
    private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";        // 0 unknown, 1 absent, 5 ready
    private static InternetListener instance;

    private Context context;
    public InternetListener(Context context) {
        this.context = context;
    }
    public static InternetListener getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the shared instance does not hold on to the
            // activity or service that first asked for it.
            instance = new InternetListener(context.getApplicationContext());
        }
        return instance;
    }

    private TelephonyManager manager;
    private PhoneListener listener;
    private IntentFilter filter;
    private void init() {
        // Each of the three objects is created only once per instance and then reused by later
        // calls to start.
        if (manager == null) manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (listener == null) listener = new PhoneListener();
        if (filter == null) {
            filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            filter.addAction(ACTION_SIM_STATE_CHANGED);
            filter.addAction(ACTION_KEY_POWER);
        }
    }

    private Runnable mLongTask;

    public void start() {
        init();

        // 移动网络监听
        manager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // 网络监听
        context.registerReceiver(receiver, filter);
    }

    public void stop() {
        if (manager != null && listener != null)
            manager.listen(listener, PhoneStateListener.LISTEN_NONE);
        if (receiver != null) context.unregisterReceiver(receiver);
        // Clearing the shared instance makes the next getInstance build a fresh listener with
        // default state: type -1, name "none" and level -1.
        instance = null;
    }

    private int netType = -1;  // -1 未知, 0 移动网(2G 3G 4G), 1 wifi
    private String netName = "none";
    /**
     * mobileLevel is -1 until a signal report arrives or after a SIM change; otherwise it is
     * getLevel() minus 1, clamped at 0.
     */
    private int mobileLevel = -1;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 判断网络是否可用
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // 获取系统服务，用于连接性查询。
                ConnectivityManager systemService = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // 网络详细信息
                NetworkInfo activeNetworkInfo = systemService.getActiveNetworkInfo();
                // These defaults mean no network, and they are kept when there is no active
                // network or it is not connected.
                int currient = -1;
                String curStr = "none";

                // 如果网络连接
                if (null != activeNetworkInfo && activeNetworkInfo.isConnected()) {
                    // getType returns a ConnectivityManager type constant, where TYPE_MOBILE is 0
                    // and TYPE_WIFI is 1, matching the codes that getNetwork checks.
                    currient = activeNetworkInfo.getType();
                    curStr = activeNetworkInfo.getTypeName();
                }

                netType = currient;
                netName = curStr;
            }
            else if (ACTION_SIM_STATE_CHANGED.equals(action)) {
                // The level is reset so no stale mobile level is reported before the next signal
                // strength report.
                mobileLevel = -1;
            }
        }
    };

    public JsonModal getNetwork() {
        JsonModal modal = new JsonModal(false);
        modal.put("type", this.netName);

        // Any other network type, including -1 for none, reports strength -1.
        int strength = -1;
        if (this.netType == 1) {        // wifi
            strength = SystemUtil.getWiFiStrength(this.context, 4);
        }
        else if (this.netType == 0) {   // mobile
            strength = this.mobileLevel;
        }
        modal.put("strength", strength);

        return modal;
    }

    class PhoneListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // getLevel ranges from 0 to 4, so the result runs from 0 to 3: level 4 becomes 3, and
            // levels 1 and 0 both become 0.
            int level = signalStrength.getLevel() - 1;
            if (level < 0) level = 0;
            mobileLevel = level;
        }
    }
}
