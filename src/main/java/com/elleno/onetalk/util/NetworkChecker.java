/*
 * Watches the app's messaging clients, reports the device's connection type, and forwards
 * connectivity changes to registered views. check() starts one background retry thread while the
 * app is in front and a created MQTT or RTC client is disconnected. That thread polls every five
 * seconds, asks each disconnected client to check itself, and clears the shared thread field on
 * exit so a later check() can start it again. getNetworkType builds a JSON summary of the active
 * connection; NetworkStatus receivers reuse it to push status scripts into views. Receivers are
 * tracked in one static list that addNetworkStatus and removeNetworkStatus keep in step with
 * register and unregister calls.
 */
package com.elleno.onetalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkChecker implements Runnable {
    private static final String TAG = "network";

    /**
     * Holds the running retry thread, or null; check() starts a new thread only while it is null,
     * and run() sets it back to null when the loop ends.
     */
    private static Thread thread = null;
    /**
     * A client counts as available when it was never created or is connected, and both clients
     * must pass. Example: MQTT created but disconnected and RTC never created gives false.
     */
    public static boolean isClientAvailable() {
        return (!MqttUtil.isCreated() || MqttUtil.isConnected()) &&
                (!RtcUtil.isCreated() || RtcUtil.isConnected());
    }
    /**
     * Does nothing without an activity at index 0. It starts a retry thread only when none is
     * running, the app is in front, and some created client is down.
     */
    public static void check() {
        CoreActivity act = CoreActivity.getActivity(0);
        if(act == null) return;
        if(thread == null && AppState.isFront() && !isClientAvailable()) {
            thread = TaskDispatcher.start(new NetworkChecker(), "Net-Retry");
        }
    }
    /**
     * Reads the field once so a concurrent reset to null cannot cause a null dereference. The
     * interrupt ends the loop either at its while test or inside sleep.
     */
    public static void close() {
        Thread current = thread;
        if(current != null) current.interrupt();
    }
    /**
     * Runs on the retry thread: sleeps, then either stops or retries the disconnected clients,
     * until interrupted or no longer needed.
     */
    @Override
    public void run() {
        boolean interrupted = false;
        Logger.t(TAG, "checker start", Logger.LEVEL_WARN);
        try {
            while(!Thread.interrupted()) {
                // Sleeping before the first check gives the clients time to reconnect themselves
                // before any retry.
                Thread.sleep(5000);
                boolean isConnected = MqttUtil.isConnected();
                // The top tip is hidden as soon as either client is connected, even if the other
                // is still down.
                if(isConnected || RtcUtil.isConnected()) {
                    MainRootRender.setTopTip(false);
                }
                CoreActivity act = CoreActivity.getActivity(0);
                // Stops the loop when the activity is gone, the app has left the front, or every
                // created client is available; the thread then ends and check() can start a new
                // one.
                if(act == null || !AppState.isFront() || isClientAvailable()) break;
                // Without an active network a retry would fail, so this round is skipped and the
                // loop sleeps again.
                if(!AppUtil.hasActiveNetwork(act)) continue;

                // Bit flags for the log: 1 for MQTT, 2 for RTC, so 3 means both clients were asked
                // to check.
                int retryNum = 0;
                if(!MqttUtil.isConnected()) {
                    MqttUtil.check();
                    retryNum += 1;
                }
                if(!RtcUtil.isConnected()) {
                    RtcUtil.check();
                    retryNum += 2;
                }
                if(retryNum != 0) {
                    Logger.t(TAG, "client("+retryNum+") retry again", Logger.LEVEL_WARN);
                }
            }
            Logger.t(TAG, "checker close", Logger.LEVEL_WARN);
        } catch (Exception err) {
            // An interrupt from close() ends the thread normally and is logged as a warning; any
            // other exception is logged with its details.
            if(err instanceof InterruptedException) interrupted = true;
            Logger.t(TAG, "checker close", interrupted ? Logger.LEVEL_WARN : err);
        }
        // Cleared on every exit path so a later check() can start a fresh thread.
        thread = null;
    }

    /**
     * Returns networkType as none, wifi, 2g, 3g, 4g, 5g or unknown. With withDetail it also adds
     * signalStrength when available, and hasSystemProxy for Wi-Fi or weakNet for mobile.
     */
    public static JsonModal getNetworkType(Context ctx, boolean showPermissionRequest, boolean withDetail) {
        JsonModal result = new JsonModal(false);
        ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
        // A null or disconnected active network yields only networkType none; NetworkStatus uses
        // that value to set isConnected false.
        if(activeNetInfo == null || !activeNetInfo.isConnected()) {
            result.put("networkType", "none");
            return result;
        }
        String networkType = "unknown";
        switch (activeNetInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI: {
                networkType = "wifi";
                result.put("networkType", networkType);
                if(!withDetail) break;
                WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if(wifiInfo != null) {
                    int rssi = wifiInfo.getRssi();
                    // Integer.MAX_VALUE is the platform's marker for an unavailable reading, so
                    // the key is left out instead of reporting a bogus value.
                    if(rssi != Integer.MAX_VALUE) result.put("signalStrength", rssi);
                }
                String host = System.getProperty("http.proxyHost");
                // Only the JVM proxy host property is checked; an empty or missing value reports
                // false.
                result.put("hasSystemProxy", !TextUtils.isEmpty(host));
                break;
            }
            case ConnectivityManager.TYPE_MOBILE:
                TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    // The permission check runs only when the caller asks for it and the context
                    // is a CoreActivity, before the telephony network type is read.
                    if(showPermissionRequest && ctx instanceof CoreActivity) {
                        GrantPermission.checkPhoneState((CoreActivity)ctx);
                    }
                    // Network types not listed here, or any exception from the telephony call,
                    // leave networkType as unknown.
                    switch (tm.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            networkType = "2g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            networkType = "3g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            networkType = "4g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            networkType = "5g";
                            break;
                    }
                } catch (Exception err) {
                }
                result.put("networkType", networkType);
                if(!withDetail) break;
                // Signal strength is read only from API 28 up. Any failure, including a reflection
                // failure, is swallowed so the type result still returns.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        SignalStrength ss = tm.getSignalStrength();
                        if(ss != null) {
                            // Above API 28 the first entry of the per-cell strength list is used;
                            // on API 28 itself getDbm is called through reflection.
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                List<?> items = (List<?>)SignalStrength.class.
                                        getDeclaredMethod("getCellSignalStrengths").invoke(ss);
                                if(items.size() > 0) {
                                    CellSignalStrength cs = (CellSignalStrength) items.get(0);
                                    int dbm = cs.getDbm();
                                    if(dbm != Integer.MAX_VALUE) result.put("signalStrength", dbm);
                                }
                            } else {
                                Number ret = (Number) SignalStrength.class.
                                        getDeclaredMethod("getDbm").invoke(ss);
                                int dbm = ret.intValue();
                                if(dbm != Integer.MAX_VALUE) result.put("signalStrength", dbm);
                            }
                        }
                    } catch (Exception err) {
                    }
                }
                // weakNet is true only for 2g and 3g; unknown, 4g and 5g report false.
                result.put("weakNet", "2g".equals(networkType) || "3g".equals(networkType));
                break;
            // Ethernet, Bluetooth and other transports report networkType unknown with no further
            // keys.
            default:
                result.put("networkType", networkType);
                break;
        }
        return result;
    }
    /**
     * @return {localIP:String, netMask:String} or {}
     */
    public static JsonModal getLocalIPAddress() {
        JsonModal result = new JsonModal(false);
        try {
            // Each IPv4 address on an interface that is up and not loopback overwrites the
            // previous one, so the last one found wins. Any exception returns whatever was
            // collected so far.
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    List<InterfaceAddress> ipList = ni.getInterfaceAddresses();
                    for (InterfaceAddress itf : ipList) {
                        InetAddress ia = itf.getAddress();
                        if (ia instanceof Inet4Address) {
                            result.put("localIP", ia.getHostAddress());

                            // 得到子网掩码
                            int prefix = itf.getNetworkPrefixLength();
                            // Builds the mask from the prefix length. Example: prefix 20 fills two
                            // bytes with 0xff, leaves 4, and the third byte becomes 0xff shifted
                            // left by 4, which is 0xf0, giving 255.255.240.0.
                            byte[] buffer = new byte[4];
                            int idx = 0;
                            while (prefix >= 8) {
                                buffer[idx] = (byte) 0xff;
                                prefix -= 8;
                                idx += 1;
                            }
                            if (prefix != 0) {
                                buffer[idx] = (byte) 0xff;
                                buffer[idx] = (byte) (buffer[idx] << (8 - prefix));
                            }
                            // Formats the four mask bytes as a dotted IPv4 string through
                            // InetAddress.
                            ia = InetAddress.getByAddress(buffer);
                            result.put("netMask", ia.getHostAddress());
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Keeps one receiver per view: a view already in the list just gets the request id appended,
     * including a duplicate id. A new view gets a receiver that is registered for connectivity
     * changes.
     */
    public static void addNetworkStatus(Context ctx, AuxiPost view, long requestId) {
        if(NetworkStatus.reqs != null) {
            NetworkStatus[] arr = NetworkStatus.reqs.toArray(new NetworkStatus[]{});
            for (int i = 0; i < arr.length; i++) {
                // Views are compared by identity, not equals. The copied array is only read.
                if(arr[i].view == view) {
                    arr[i].ids.add(requestId);
                    return;
                }
            }
        } else {
            NetworkStatus.reqs = new ArrayList<>();
        }
        NetworkStatus status = new NetworkStatus(view, requestId);
        NetworkStatus.reqs.add(status);
        // The receiver is added to the list before registering, so removeNetworkStatus can find
        // and unregister it later.
        ctx.registerReceiver(status, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    /**
     * With a known view and a positive requestId, only that id is removed, and the receiver stays
     * while other ids remain. A requestId of zero or less drops the view's receiver at once.
     */
    public static void removeNetworkStatus(Context ctx, AuxiPost view, long requestId) {
        if(NetworkStatus.reqs == null) return;
        if(view != null) {
            NetworkStatus[] arr = NetworkStatus.reqs.toArray(new NetworkStatus[]{});
            for (int i = 0; i < arr.length; i++) {
                if(arr[i].view == view) {
                    // requestId is boxed to Long, so this removes by value, not by index.
                    if(requestId > 0) {
                        arr[i].ids.remove(requestId);
                        if(arr[i].ids.size() > 0) return;
                    }
                    NetworkStatus.reqs.remove(arr[i]);
                    ctx.unregisterReceiver(arr[i]);
                    return;
                }
            }
        }
        // Reached when view is null or no entry matches it; every receiver is then unregistered
        // and the list cleared. Unregistering one that is already gone throws
        // IllegalArgumentException, which is ignored.
        if(NetworkStatus.reqs.size() > 0) {
            for (NetworkStatus status : NetworkStatus.reqs) {
                try {
                    ctx.unregisterReceiver(status);
                } catch (IllegalArgumentException err) {
                }
            }
            NetworkStatus.reqs.clear();
        }
    }
    /**
     * One broadcast receiver per view, holding the request ids that view wants connectivity
     * updates for.
     */
    static class NetworkStatus extends BroadcastReceiver {
        /**
         * Shared by all instances and created on first use by addNetworkStatus; null until then.
         */
        static ArrayList<NetworkStatus> reqs = null;
        AuxiPost view;
        ArrayList<Long> ids; //requestID

        public NetworkStatus(AuxiPost view, long requestId) {
            this.view = view;
            ids = new ArrayList<>();
            ids.add(requestId);
        }

        /**
         * On each connectivity change, first prunes receivers whose web view is closed or whose
         * activity is finishing. It then sends the current status to this receiver's view once per
         * request id.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Iterates a copy so entries can be removed from reqs during the loop without a
            // ConcurrentModificationException.
            NetworkStatus[] arr = reqs.toArray(new NetworkStatus[]{});
            for (int i = 0; i < arr.length; i++) {
                if(arr[i].view instanceof WebCoreView) {
                    WebCoreView core = (WebCoreView) arr[i].view;
                    if(core.isClosed || core.main.isFinishing()) {
                        reqs.remove(arr[i]);
                        try {
                            context.unregisterReceiver(arr[i]);
                        } catch (IllegalArgumentException err) {
                        }
                        continue;
                    }
                }
            }
            // Uses the cheap form: no permission prompt and no signal or proxy details.
            JsonModal json = NetworkChecker.getNetworkType(context, false, false);
            boolean isConnected = !"none".equals(json.opt("networkType"));
            json.put("isConnected", isConnected);
            Long[] id_arr = ids.toArray(new Long[]{});
            for (int i = 0; i < id_arr.length; i++) {
                // For id 7 and no network the script is
                // _ot_network_status_7({"networkType":"none","isConnected":false}).
                view.onMessage((View) view, String.format("_ot_network_status_%d(%s)",
                        id_arr[i], json), null);
            }
        }
    }
}
