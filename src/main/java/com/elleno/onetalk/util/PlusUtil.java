package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.tv.AuxiYealinkSettingPage;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 一体机（Plus）设备功能
 * System calls answer a Bundle with code (0 on success) and data (the output text).
 */
public class PlusUtil {
    private static final String TAG = "PlusUtil";

    private static Bundle result(int code, String data) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        bundle.putString("data", data);
        return bundle;
    }

    /**
     * method "shell": args is the command's argument array, run by the device's shell (/system/bin/sh;
     * where there is none, as on a build machine, the call answers code -1); data is its output.
     * method "": args is [table, method, values...], a call of android.provider.Settings.<table>,
     * e.g. ["System", "putInt", "screen_brightness", 120].
     */
    public static Bundle callSystemApi(Context context, String method, String args) {
        try {
            JSONArray array = new JSONArray(args);
            if ("shell".equals(method)) return shell(array);
            if (method == null || method.isEmpty()) return settings(context, array);
            return result(-1, "unknown method: " + method);
        } catch (Exception e) {
            Logger.t(TAG, "system api error", e);
            return result(-1, String.valueOf(e));
        }
    }

    private static Bundle shell(JSONArray array) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("/system/bin/sh", "-c", "exec \"$0\" \"$@\""));
        for (int i = 0; i < array.length(); i++) cmd.add(array.getString(i));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = readAll(process.getInputStream());
        int code = process.waitFor();
        return result(code, out);
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    private static Bundle settings(Context context, JSONArray array) throws Exception {
        Class<?> table = Class.forName("android.provider.Settings$" + array.getString(0));
        String name = array.getString(1);
        int count = array.length() - 2;
        for (Method m : table.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != count + 1 || types[0] != ContentResolver.class)
                continue;
            Object[] values = new Object[types.length];
            values[0] = context.getContentResolver();
            for (int i = 0; i < count; i++) {
                Object v = array.get(i + 2);
                Class<?> t = types[i + 1];
                if (t == int.class) v = ((Number) v).intValue();
                else if (t == long.class) v = ((Number) v).longValue();
                else if (t == float.class) v = ((Number) v).floatValue();
                else if (t == String.class) v = String.valueOf(v);
                values[i + 1] = v;
            }
            return result(0, String.valueOf(m.invoke(null, values)));
        }
        return result(-1, "no such setting call: " + name);
    }

    /**
     * Ethernet and Wi-Fi addresses: getAvailableInterfaces (a JSON array of names), isAvailable,
     * getConfiguration, getIpAddress, getNetmask, getGateway, getDns ("dns1,dns2"), each with
     * args [name]. Changing the addresses (static, dhcp, wlan_static, wlan_dhcp) needs the
     * device's system service, which an app does not have: those answer code -1.
     */
    public static Bundle callEthApi(Context context, String method, String args) {
        try {
            String name = null;
            if (args != null) {
                JSONArray array = new JSONArray(args);
                if (array.length() > 0) name = array.getString(0);
            }
            switch (method) {
                case "getAvailableInterfaces": {
                    JSONArray names = new JSONArray();
                    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                        if (ni.getName().startsWith("eth")) names.put(ni.getName());
                    }
                    return result(0, names.toString());
                }
                case "isAvailable": {
                    NetworkInterface ni = NetworkInterface.getByName(name);
                    return result(0, String.valueOf(ni != null && ni.isUp()));
                }
                case "getIpAddress": {
                    InterfaceAddress ia = ipv4(name);
                    return ia == null ? result(-1, null) : result(0, ia.getAddress().getHostAddress());
                }
                case "getNetmask": {
                    InterfaceAddress ia = ipv4(name);
                    if (ia == null) return result(-1, null);
                    int mask = ia.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - ia.getNetworkPrefixLength());
                    return result(0, ((mask >>> 24) & 255) + "." + ((mask >>> 16) & 255) + "."
                            + ((mask >>> 8) & 255) + "." + (mask & 255));
                }
                case "getGateway": {
                    LinkProperties lp = linkOf(context, name);
                    if (lp == null) return result(-1, null);
                    for (android.net.RouteInfo route : lp.getRoutes()) {
                        if (route.isDefaultRoute() && route.getGateway() != null)
                            return result(0, route.getGateway().getHostAddress());
                    }
                    return result(-1, null);
                }
                case "getDns": {
                    LinkProperties lp = linkOf(context, name);
                    if (lp == null) return result(-1, null);
                    StringBuilder sb = new StringBuilder();
                    for (InetAddress dns : lp.getDnsServers()) {
                        if (sb.length() > 0) sb.append(',');
                        sb.append(dns.getHostAddress());
                    }
                    return result(0, sb.toString());
                }
                case "getConfiguration": {
                    LinkProperties lp = linkOf(context, name);
                    String mode = lp == null ? "UNASSIGNED" :
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && lp.getDhcpServerAddress() != null) ? "DHCP" : "STATIC";
                    return result(0, "interface: " + name + "\nipAssignment: " + mode);
                }
                default:
                    return result(-1, "not supported: " + method);
            }
        } catch (Exception e) {
            Logger.t(TAG, "eth api error", e);
            return result(-1, String.valueOf(e));
        }
    }

    private static InterfaceAddress ipv4(String name) throws Exception {
        NetworkInterface ni = name == null ? null : NetworkInterface.getByName(name);
        if (ni == null) return null;
        for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
            if (ia.getAddress() instanceof Inet4Address) return ia;
        }
        return null;
    }

    private static LinkProperties linkOf(Context context, String name) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        for (Network network : cm.getAllNetworks()) {
            LinkProperties lp = cm.getLinkProperties(network);
            if (lp != null && name != null && name.equals(lp.getInterfaceName())) return lp;
        }
        return null;
    }

    /** 在主页执行脚本 */
    public static void callbackHome(String script) {
        WebCoreView home = CoreActivity.getWebRoot();
        if (home != null) home.postJavascript(script);
    }

    /** 在主页执行函数: func(arg) */
    public static void callbackHome(String func, String arg) {
        callbackHome(func + "(" + (arg == null ? "" : arg) + ")");
    }

    /** 回到主页面 */
    public static void frontMain() {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top == null) return;
        if (CoreActivity.CORE_LIST.size() > 1) ReorderToFront.moveFront(top);
        else moveToFront(top);
    }

    /** 把应用移到前台 */
    public static void moveToFront(CoreActivity main) {
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) am.moveTaskToFront(main.getTaskId(), 0);
    }

    /** 提示开启悬浮窗权限 */
    public static void alertOverlay(final CoreActivity main) {
        AssistUtil.buildDialog(main).setTitle("提示")
                .setMessage("该功能需要悬浮窗权限，请在设置中允许显示在其他应用的上层。")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AssistUtil.requestOverlay(main);
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /** 系统休眠（按下休眠键） */
    public static void sleepSystem() {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) return;
        JsonModal shell = new JsonModal(true);
        shell.put("input");
        shell.put("keyevent");
        shell.put(String.valueOf(KeyEvent.KEYCODE_SLEEP));
        callSystemApi(main, "shell", shell.toString());
    }

    /** 下载并安装百度输入法，结果以 entry 发往前台页面 */
    public static void showBDInstaller(CoreActivity main, String entry) {
        TaskDispatcher.push(new BDInputInstaller(main, entry));
    }

    /** 在 cls 中打开本地页面 key，custom 为标题栏，extra 为页面参数 */
    public static void open(CoreActivity main, String key, Class<? extends Activity> cls, JsonModal custom, JsonModal extra) {
        JsonModal args = extra != null ? new JsonModal(extra.toString()) : new JsonModal(false);
        args.put("key", key);
        if (custom != null) args.putNotCast("head", custom.toGeneric());
        Intent intent = new Intent(main, cls);
        CoreActivity.TRANSITION_START_FLAG = true;
        CoreActivity.TRANSITION_START_FADE = true;
        CoreActivity.TRANSITION_FINISH_FADE = true;
        intent.putExtra("extra_data", args.toGeneric().toString());
        main.startActivity(intent);
    }

    /** 选择用户，选中结果在共享数据 select_user 中，以 entry 返回 */
    public static void selectUser(CoreActivity main, String entry) {
        CoreInfo setup = main.getSetting();
        JsonModal args = new JsonModal(false);
        args.put("url", setup.getAbsUrlWithHome("select-user-a.html"));
        args.put("intent", "AuxiActivity");
        args.push("extra", false);
        args.push("head", false);
        args.put("key", "AuxiTitleBarT2");
        args.put("text", "选择好友");
        args.put("entry", entry);
        args.pop();
        args.pop();
        AjwxUtil.runAjwxTask(main, "open", args, null);
    }

    /** 一体机功能键：F1 语音助手，F2 电源键（长按弹出菜单） */
    public static boolean handleFcKeyEvent(CoreActivity main, KeyEvent event) {
        if (main == null) return false;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_F1:
                VoiceAssitant.show(main, down, false);
                return true;
            case KeyEvent.KEYCODE_F2:
                PowerAssistant.handleKeyEvent(main, down, down && event.isLongPress());
                return true;
            default:
                return false;
        }
    }

    /** 没有应用能打开的 Intent 返回 null */
    public static Intent filterIntent(Activity activity, Intent intent) {
        if (intent.getComponent() != null) return intent;
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Logger.t(TAG, "no activity for " + intent, Logger.LEVEL_WARN);
            return null;
        }
        return intent;
    }

    public static boolean getYealinkStatus(CoreActivity main) {
        return CoreActivity.getAppMainPref(main).getBoolean(AuxiYealinkSettingPage.KEY_STATUS, false);
    }

    /** M6 型号一体机 */
    public static boolean isM6() {
        return Build.MODEL != null && Build.MODEL.toUpperCase().contains("M6");
    }

    /** 读取系统属性，没有时为null */
    public static Object getSysProp(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            String value = (String) cls.getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getRomVersion() {
        Object o = getSysProp("ro.build.display.id");
        return o != null ? o.toString() : Build.DISPLAY;
    }

    /** 界面资源地址: 界面首页（不含参数）+ path */
    public static String getResUrl(CoreActivity main, String path) {
        CoreInfo setup = main.getSetting();
        String home = setup.getUiAppHome("");
        int p = home.indexOf('?');
        if (p != -1) home = home.substring(0, p);
        p = home.indexOf('#');
        if (p != -1) home = home.substring(0, p);
        if (home.endsWith("/") && path.startsWith("/")) return home + path.substring(1);
        int slash = home.lastIndexOf('/');
        // a home that is a page (a/b/index.html) takes the route on the page itself
        if (path.startsWith("/#") && slash > home.indexOf("//") + 1 && home.indexOf('.', slash) != -1) return home + path.substring(1);
        return home + path;
    }

    public static String getMacAddress() {
        CoreActivity main = CoreActivity.getActivity(0);
        return main == null ? null : AppUtil.getMacAddress(main);
    }

    /** 已挂载的外部存储（U盘等）的根目录 */
    public static List<String> getAllExternalPath(Context context) {
        List<String> paths = new ArrayList<>();
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return paths;
        for (StorageVolume volume : sm.getStorageVolumes()) {
            File dir = volume.getDirectory();
            if (volume.isRemovable() && dir != null && "mounted".equals(volume.getState()))
                paths.add(dir.getAbsolutePath());
        }
        return paths;
    }

    public static String getExternalPath(Context context) {
        List<String> paths = getAllExternalPath(context);
        return paths.isEmpty() ? null : paths.get(0);
    }

    /** 复制文件，move 时复制后删除源文件 */
    public static boolean copyFile(File src, File dst, boolean move) {
        File dir = dst.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        boolean ok = DataUtil.copyFile(src, dst);
        if (ok && move) src.delete();
        return ok;
    }
}
