package com.elleno.onetalk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Static helpers over Android system services; each method fetches the service it needs from the
 * given context, so no state is kept between calls.
 */
public class SystemUtil {

    /**
     * return max screen brightness
     * 返回屏幕亮度最大值
     *
     * @return max screen brightness 屏幕亮度最大值
     */
    public static int getMaxScreenBrightness(Context context) {
        Resources resources = context.getResources();
        // The framework's maximum brightness is looked up by resource name in the "android"
        // package. If a build lacks that name, getIdentifier yields 0 and getInteger throws
        // Resources.NotFoundException.
        int id = resources.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        return resources.getInteger(id);
    }

    /**
     * return current screen brightness
     * 返回屏幕亮度当前值
     *
     * @return current screen brightness 屏幕亮度当前值
     */
    public static int getScreenBrightness(Context context) {
        int defVal = 0;
        try {
            // A missing brightness setting leaves the result at 0.
            defVal = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
        }
        return defVal;
    }

    /**
     * switch screen brightness to manual mode and set brightness
     * 将屏幕亮度设为手动模式并设置亮度
     */
    public static void setScreenBrightness(Context context, int brightness) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            int mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            // Only an automatic mode is switched to manual. When the mode setting is absent, the
            // exception is swallowed and the brightness is still written below.
            if (Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
            }
        } catch (Settings.SettingNotFoundException e) {
        }

        // Writing system settings needs the WRITE_SETTINGS grant; without it this call throws
        // SecurityException.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * request Write system settings permission
     * 请求写系统设置权限
     */
    public static void requestWriteSettings(Context context){
        // Below API 23 there is no runtime grant for writing settings, and
        // Settings.System.canWrite does not exist, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            }
        }
    }

    /**
     * judge whether write system settings permission
     * 判断是否有写系统设置的权限
     *
     * @return Write system settings permission or No permission 写系统设置权限 | 没有权限
     */
    public static boolean grantedWriteSetting(Context context){
        // Settings.System.canWrite exists only from API 23, so callers must be on M or later.
        return Settings.System.canWrite(context);
    }

    /**
     * 网络连接类型
     *
     * @param capabilities {@link NetworkCapabilities}
     * @return int
     */
    private static int getTransportType(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return -1;
        }
        // Wi-Fi is checked before cellular, so a network that reports both transports counts as
        // TYPE_WIFI (1).
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectivityManager.TYPE_WIFI;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return ConnectivityManager.TYPE_MOBILE;
        } else if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
            // 3 is this class's own code for ethernet, not ConnectivityManager.TYPE_ETHERNET (9);
            // the pre-M branch of getNetworkType maps 9 to 3 to agree with it.
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * 返回网络类型
     *
     * @param context context
     * @return Network type 网络类型，当前主要有：移动网络 0，无线网络 1，有线网络 3，无网络 -1
     */
    public static int getNetworkType(Context context) {
        //TYPE_MOBILE   TYPE_WIFI  TYPE_ETHERNET//移动网络/无线网络,有线网络
        //9 ethernet
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // From M on, only the Wi-Fi, cellular and ethernet transports are recognised; anything
            // else, or null capabilities, gives -1.
            return getTransportType(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()));
        }else{
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Pre-M, 9 becomes 3 and an absent or unavailable network gives -1. Any other legacy
            // type passes through unchanged, e.g. bluetooth as 7.
            return networkInfo != null && networkInfo.isAvailable() ?
                    //typeEthernet Compatible
                    networkInfo.getType() == 9 ? 3 : networkInfo.getType() : -1;
        }
    }

    /**
     * 返回网络类型名字
     *
     * @param context context
     * @return wifi || mobile || ethernet || none
     */
    public static String getNetworkName(Context context) {
        int type = getNetworkType(context);
        // Codes other than 0, 1 and 3, including raw legacy types passed through before M, end up
        // as "none".
        String name = "none";
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                name = "mobile";
                break;
            case ConnectivityManager.TYPE_WIFI:
                name = "wifi";
                break;
            case 3:
                name = "ethernet";
                break;
        }
        return name;
    }

    /**
     * judge whether mobile network able to use
     * 判断移动数据是否可用
     *
     * @param context context
     * @return Mobile data status 移动数据状态
     */
    public static boolean isMobileNetworkAvailable(Context context) {
        boolean result = false;
        // isDataEnabled is public only from O. Earlier versions reach getMobileDataEnabled by
        // reflection, and any failure there leaves the result false.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = telephonyManager.isDataEnabled();
        }else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true);
                result = (boolean) method.invoke(connectivityManager);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Set mobile network status
     * 设置移动数据状态
     *
     * @param context context
     * @param enabled status 状态
     */
    public static void setMobileNetwork(Context context, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.setDataEnabled(enabled);
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // Before O the setter is reached by reflection, and every exception is swallowed,
                // so a failed call returns with no sign of it.
                Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",boolean.class);
                method.setAccessible(true);
                method.invoke(connectivityManager,enabled);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get SIM status: * and SIM unavailable state
     * 获取Sim卡状态：Sim卡可用、Sim卡不可用状态
     *
     * @return Sim status Sim卡状态
     */
    public static int getSimState(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimState();
    }

    /**
     * judge whether SIM card is available
     * 判断是否有Sim卡
     *
     * @param context context
     * @return Sim card status Sim卡状态
     */
    public static boolean hasSim(Context context) {
        // Only ABSENT and UNKNOWN count as no SIM. Locked states such as PIN_REQUIRED count as a
        // SIM being present.
        switch (getSimState(context)) {
            case TelephonyManager.SIM_STATE_ABSENT:
            case TelephonyManager.SIM_STATE_UNKNOWN:
                return false;
        }
        return true;
    }

    /**
     * Get SIM card operator data
     * 获取Sim卡运营商名字
     *
     * @param context context
     * @return SIM card operator data Sim卡运营商名字
     */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    /**
     * 获取wifi信号强度
     *
     * @param context   context
     * @param quantities 信号强度等级数量
     * @return The  signal status 信号状态
     */
    public static int getWiFiStrength(Context context, int quantities) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The result lies in [0, quantities - 1]; for example, quantities = 5 gives 0..4.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), quantities);
    }

    /**
     * 检查某个应用程序是否已经安装
     *
     * @param context context
     * @param pkgName check package name 检测包名
     * @return App status 程序状态
     */
    public static boolean isAppInstalled(Context context, String pkgName) {
        // A null context or an empty package name gives false without any lookup.
        boolean installed = false;
        //判断所传过来的 上下文对象 和 包名是否为空
        if (context != null && !TextUtils.isEmpty(pkgName)) {
            PackageInfo packageInfo = null;
            try {
                //获取包信息： 参数1 ：包名 参数2 ：标志位， 传入 0 表示不需要额外信息
                packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            } catch (Exception e) {
                //没有找到该包的信息会抛出异常
            }
            //判断 packageInfo 是否为空 ,如果不为空则 包已经安装否则 没有安装
            if (packageInfo != null) {
                installed = true;
            } else {
                installed = false;
            }
        }
        return installed;
    }

    public static boolean ethernetEnable(Context context){
        return false;
    }

    public static void setEthernet(Context context, boolean enabled){

    }
}
