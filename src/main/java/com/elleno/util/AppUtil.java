/*
 * Gathers static Android helpers that other code calls without creating instances: device identity
 * strings, notification building and posting, intents for dialing, mail, browsing, camera, crop,
 * gallery, sharing and downloads, network state, temporary display-density overrides around layout
 * inflation, resource lookup by name, bitmap compression, and turning content URIs into file
 * paths. Several lookups cache their first non-null result in private static fields, so later
 * calls reuse it for the life of the process. Public static hooks (notification icons, effect and
 * delegate, fileAsContent, uriOfPublic, externalPath, errorTracer) change how notifications, file
 * URIs and error reports are produced, so callers set them before calling the methods that read
 * them. When a content URI yields no direct path, or when externalPath is set, the path resolvers
 * copy the content into a local file and return that file's path.
 */
package com.elleno.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsoluteLayout;
import android.widget.RemoteViews;

import com.elleno.app.CoreActivity;
import com.elleno.data.DeviceInfo;
import com.elleno.data.ScreenInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unchecked")
public class AppUtil {

    /**
     * Shared logger. Many failure branches below log through it and return a fallback value such
     * as null, 0 or false instead of rethrowing.
     */
    public static final Logger log = new Logger(AppUtil.class);

    // 品牌检测

    private static final String[] BRAND_NAME = {
            "unknown","ZTE","HUAWEI","Xiaomi","Meizu", "OnePlus","Sony","samsung","vivo", "OPPO", "RONOH"
    };

    /**
     * Cached brand index: -1 means not yet computed, 0 means no match, and any other value is an
     * index into BRAND_NAME.
     */
    private static int brandCode = -1;
    /**
     * Computes the code once and then returns the cached value. Build.BRAND and Build.MANUFACTURER
     * are compared case-insensitively with each table entry, and the index of the first match
     * wins.
     */
    public static int getBrandCode() {
        if (brandCode < 0) {
            int len = BRAND_NAME.length;
            // Starts at 1 so the fallback label at index 0 is never compared with the build
            // fields.
            for (int i = 1; i < len; i++) {
                if (Build.BRAND.equalsIgnoreCase(BRAND_NAME[i]) || Build.MANUFACTURER.equalsIgnoreCase(BRAND_NAME[i])) { brandCode = i; break; }
            }
            // If no table entry matched, a few extra brand strings are mapped onto existing codes.
            // Anything else becomes 0, so the method never returns a negative value once the first
            // call has finished.
            if (brandCode < 0) {
                // 特殊处理
                if (Build.BRAND.equalsIgnoreCase("honor") || Build.MANUFACTURER.equalsIgnoreCase("honor")) {
                    // From API 33 on, this brand gets code 10 and the table text at index 10 is
                    // replaced. Because BRAND_NAME is shared, getBrandName reports the new text
                    // for code 10 for the rest of the process. On older APIs the same brand shares
                    // code 2.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        brandCode = 10; BRAND_NAME[10] =  "HONOR";
                    } else {
                        brandCode = 2;
                    }
                }
                else if (Build.BRAND.equalsIgnoreCase("hinova") || Build.MANUFACTURER.equalsIgnoreCase("hinova")) {
                    brandCode = 2;
                }
                else if (Build.BRAND.equalsIgnoreCase("wiko") || Build.MANUFACTURER.equalsIgnoreCase("wiko")) {
                    brandCode = 2;
                }
                else if (Build.BRAND.equalsIgnoreCase("realme") || Build.MANUFACTURER.equalsIgnoreCase("realme")) {
                    brandCode = 9;
                }
                else {
                    // Code 0 makes getBrandName return the "unknown" label.
                    brandCode = 0;
                }
            }
        }
        return brandCode;
    }
    /**
     * The index is always in range: codes come either from the loop bounds or from the constants
     * 0, 2, 9 and 10, and the table has 11 entries.
     */
    public static String getBrandName() { return BRAND_NAME[getBrandCode()]; }

    // 唯一编码

    private static String androidId = null;
    /**
     * A null result from Settings is not cached, so the next call queries again.
     */
    private static String getAndroidId(Context context) {
        if (androidId == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    private static String deviceId = null;
    /**
     * The telephony device ID is read once and cached when non-null. No exception is caught here:
     * getDeviceInfo wraps its call in a try, while both getPseudoInfo overloads let anything
     * thrown here reach their callers.
     */
    private static String getDeviceId(Context context) {
        if (deviceId == null) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        }
        return deviceId;
    }

    private static String macAddress = null;
    /**
     * From API 23 on, scans the network interfaces for the one named wlan0 and formats its
     * hardware address. Below API 23 it asks WifiManager for the address. A non-null result is
     * cached.
     */
    public static String getMacAddress(Context context) {
        if (macAddress == null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface ni = interfaces.nextElement();
                        if (ni.getName().equals("wlan0")) {
                            byte[] addressBytes = ni.getHardwareAddress();
                            // Only a 6-byte address is formatted. Any other length leaves
                            // macAddress null, and the break still ends the scan at the first
                            // wlan0 interface.
                            if(addressBytes != null && addressBytes.length == 6) {
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < addressBytes.length; i++) {
                                    builder.append(LangUtil.toHex(addressBytes[i]));
                                    builder.append(":");
                                }
                                // Every byte is followed by a colon, so the colon after the last
                                // byte is removed. The text is upper-cased with Locale.US so the
                                // result does not change with the device locale.
                                macAddress = builder.deleteCharAt(builder.length() - 1).toString().toUpperCase(Locale.US);
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    log.d("get mac address error", e);
                }
            } else {
                WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    macAddress = wifi.getConnectionInfo().getMacAddress();
                }
            }
        }
        return macAddress;
    }

    private static String buildPrint = null;
    /**
     * Joins twenty Build fields with '&' in a fixed order and caches the string. getPseudoInfo
     * hashes this string, so adding, removing or reordering a field changes every identifier
     * derived from it.
     */
    private static String getBuildPrint() {
        if (buildPrint == null) {
            StringBuilder builder = new StringBuilder();
            builder.append(Build.ID).append("&");
            builder.append(Build.DISPLAY).append("&");
            builder.append(Build.PRODUCT).append("&");
            builder.append(Build.DEVICE).append("&");
            builder.append(Build.BOARD).append("&");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only the first supported ABI is used on API 21 and later.
                builder.append(Build.SUPPORTED_ABIS[0]).append("&");
            } else {
                builder.append(Build.CPU_ABI).append("&");
            }
            builder.append(Build.MANUFACTURER).append("&");
            builder.append(Build.BRAND).append("&");
            builder.append(Build.MODEL).append("&");
            builder.append(Build.BOOTLOADER).append("&");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder.append(Build.getRadioVersion()).append("&");
            } else {
                // Older APIs get fixed placeholder text here and in the serial branch, so the
                // number and positions of the fields stay the same on every API level.
                builder.append("radio").append("&");
            }
            builder.append(Build.HARDWARE).append("&");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                builder.append(Build.SERIAL).append("&");
            } else {
                builder.append("serial").append("&");
            }
            builder.append(Build.VERSION.RELEASE).append("&");
            builder.append(Build.VERSION.SDK_INT).append("&");
            builder.append(Build.TYPE).append("&");
            builder.append(Build.TAGS).append("&");
            builder.append(Build.TIME).append("&");
            builder.append(Build.USER).append("&");
            builder.append(Build.HOST);
            buildPrint = builder.toString();
        }
        return buildPrint;
    }

    /**
     * Joins the build print, Android ID, MAC address and device ID with '&'. StringBuilder.append
     * writes a null part as the text "null", so a missing value still produces a stable string.
     * When sign is true, the platform-default bytes of that string are passed to LangUtil.toMD5
     * and its result is returned instead of the raw text.
     */
    public static String getPseudoInfo(Context context, boolean sign) {
        StringBuilder builder = new StringBuilder();
        builder.append(getBuildPrint()).append("&");
        builder.append(getAndroidId(context)).append("&");
        builder.append(getMacAddress(context)).append("&");
        builder.append(getDeviceId(context));
        if (sign) {
            return LangUtil.toMD5(builder.toString().getBytes());
        } else {
            return builder.toString();
        }
    }

    /**
     * Uses the MAC address alone. When that is empty, it falls back to device ID + brand + "&" +
     * model + "&", with no separator between device ID and brand: device ID "123", brand "abc" and
     * model "X1" give "123abc&X1&". The result differs from the two-argument overload for the same
     * device, so a caller must always use the same overload.
     */
    public static String getPseudoInfo(Context context) {
        String pseudo = getMacAddress(context);
        if (LangUtil.isEmpty(pseudo)) {
            pseudo = getDeviceId(context) + Build.BRAND + "&" + Build.MODEL + "&";
        }
        return LangUtil.toMD5(pseudo.getBytes());
    }

    /**
     * A failure to read the device ID is logged as a warning and leaves the IMEI field unset. The
     * remaining fields are copied directly from Build.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        try {
            info.setImei(getDeviceId(context));
        } catch (Exception e) {
            log.d("device id cannot read. " + e.toString(), Logger.LEVEL_WARN);
        }
        info.setBrand(Build.BRAND);
        info.setModel(Build.MODEL);
        info.setVersionName(Build.VERSION.RELEASE);
        info.setVersionCode(Build.VERSION.SDK_INT);
        return info;
    }

    /**
     * Copies the metrics of the activity's default display. An Activity is required because the
     * display comes from its window manager.
     */
    public static ScreenInfo getScreenInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ScreenInfo screen = new ScreenInfo();
        screen.setDensity(metrics.density);
        screen.setWidthPixels(metrics.widthPixels);
        screen.setHeightPixels(metrics.heightPixels);
        screen.setScaledDensity(metrics.scaledDensity);
        screen.setXdpi(metrics.xdpi);
        screen.setYdpi(metrics.ydpi);
        screen.setDensityDpi(metrics.densityDpi);
        return screen;
    }

    // 发送通知与广播接收器

    public static final int DEFAULTL_NOTIFICATION_CODE = 0;
    /**
     * Used when a caller passes flag 0. FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with
     * the same request code, so the newest intent and its extras are delivered.
     */
    private static final int DEFAULTL_NOTIFICATION_FLAG = PendingIntent.FLAG_CANCEL_CURRENT;

    /**
     * -1 equals Notification.DEFAULT_ALL, so by default the short sendNotification overloads ask
     * for sound, vibration and lights and set high priority. Setting 0 turns both off.
     */
    public static int NOTIFICATION_EFFECT = -1;
    /**
     * Drawable resource IDs for the notification icons. A value of 0 skips setting that icon.
     */
    public static int NOTIFICATION_LARGE_ICOM = 0;
    public static int NOTIFICATION_SMALL_ICOM = 0;
    /**
     * Global builder hook. It runs after every other builder setting, just before the notification
     * is built, so whatever it sets wins.
     */
    public static NotificationDelegate NOTIFICATION_DELEGATE = null;

    /**
     * Returns the first receiver that matches the intent, or null when there is none.
     */
    public static ResolveInfo getBroadcast(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Builds a notification whose tap opens the given intent as an activity. The content argument
     * has three accepted forms: a String sets only the title; a RemoteViews sets a custom layout;
     * an Object[] holds title, text, then the optional badge number, full-screen flag, effect
     * override, copy-extras flag and per-call delegate at indices 2 to 6. A flag of 0 is replaced
     * by DEFAULTL_NOTIFICATION_FLAG.
     */
    public static Notification createNotification(Context context, int code, int flag, int effect, Intent intent, String ticker, Object content) {
        if (flag == 0) {
            flag = DEFAULTL_NOTIFICATION_FLAG;
        }
        PendingIntent pending = PendingIntent.getActivity(context, code, intent, flag);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            // From API 21 the small and large icons are set separately. On older builders the
            // large-icon resource is used as the small icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (NOTIFICATION_SMALL_ICOM > 0) {
                    builder.setSmallIcon(NOTIFICATION_SMALL_ICOM);
                }
                if (NOTIFICATION_LARGE_ICOM > 0) {
                    Bitmap logo = BitmapFactory.decodeResource(context.getResources(), NOTIFICATION_LARGE_ICOM);
                    builder.setLargeIcon(logo);
                }
            } else {
                if (NOTIFICATION_LARGE_ICOM > 0) {
                    builder.setSmallIcon(NOTIFICATION_LARGE_ICOM);
                }
            }
            builder.setTicker(ticker);
            builder.setAutoCancel(true);
            // 传给代理的效果值, 可由参数覆盖
            int delegateEffect = effect;
            if (content instanceof Object[]) {
                Object[] parameters = (Object[])content;
                // Indices 0 and 1 must exist and hold Strings. A shorter array fails here with an
                // index or cast exception.
                builder.setContentTitle((String)parameters[0]);
                builder.setContentText((String)parameters[1]);
                if (parameters.length > 2 && parameters[2] != null) {
                    // Any Number is accepted. A positive count also triggers the badge update
                    // before the method returns.
                    builder.setNumber(((Number)parameters[2]).intValue());
                }
                if (parameters.length > 3 && Boolean.TRUE.equals(parameters[3])) {
                    // The same PendingIntent is used for both the full-screen launch and the
                    // content tap.
                    builder.setFullScreenIntent(pending, true);
                }
                if (parameters.length > 4 && parameters[4] != null) {
                    delegateEffect = ((Number)parameters[4]).intValue();
                }
                if (parameters.length > 5 && Boolean.TRUE.equals(parameters[5])) {
                    // Copies the extras of the launched intent onto the notification itself.
                    builder.setExtras(intent.getExtras());
                }
                // The per-call delegate runs before the defaults, priority, content intent and
                // global delegate are applied, so those later steps can override what it sets.
                if (parameters.length > 6 && parameters[6] != null) {
                    ((NotificationDelegate)parameters[6]).onDelegate(builder, delegateEffect);
                }
            } else if (content instanceof String) {
                builder.setContentTitle((String)content);
            } else if (content instanceof RemoteViews) {
                builder.setContent((RemoteViews)content);
            }
            // A non-zero effect sets the default sound, vibration and light bits and raises
            // priority. An effect of 0 leaves both unset.
            if (effect != 0) {
                builder.setDefaults(effect);
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            builder.setContentIntent(pending);
            if (NOTIFICATION_DELEGATE != null) {
                NOTIFICATION_DELEGATE.onDelegate(builder, delegateEffect);
            }
            // build() is used from API 16. Older builders only offer getNotification.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
        } else {
            // Before API 11 the notification fields are filled directly. The effect override,
            // full-screen intent, extras and both delegates are not applied on this path.
            notification = new Notification();
            if (NOTIFICATION_LARGE_ICOM > 0) {
                notification.icon = NOTIFICATION_LARGE_ICOM;
            }
            notification.tickerText = ticker;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            if (effect != 0) {
                notification.defaults = effect;
                notification.priority = 1;
            }
            if (content instanceof Object[]) {
                Object[] parameters = (Object[])content;
                if (parameters.length > 2 && parameters[2] != null) {
                    notification.number = ((Number)parameters[2]).intValue();
                }
                notification.setLatestEventInfo(context,
                        (String)parameters[0], (String)parameters[1], pending);
            } else if (content instanceof String) {
                notification.setLatestEventInfo(context, (String)content, null, pending);
            } else if (content instanceof RemoteViews) {
                notification.contentView = (RemoteViews)content;
            }
        }
        // The badge is updated only for a positive count, whichever API path built the
        // notification.
        if (notification.number > 0) BadgeUtil.setBadge(context, notification);

        return notification;
    }

    /**
     * The id is used both as the NotificationManager id and as createNotification's PendingIntent
     * request code, and the code argument is passed on as the PendingIntent flag. Posting again
     * with the same id replaces the earlier notification.
     */
    public static void sendNotification(Context context, int id, int code, int effect, Intent intent, String ticker, Object content) {
        Notification notification = createNotification(context, id, code, effect, intent, ticker, content);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
    public static void sendNotification(Context context, int id, Intent intent, String ticker, Object content) {
        // DEFAULTL_NOTIFICATION_FLAG fills the code slot, so it reaches createNotification as the
        // PendingIntent flag.
        sendNotification(context, id, DEFAULTL_NOTIFICATION_FLAG, NOTIFICATION_EFFECT, intent, ticker, content);
    }
    public static void sendNotification(Context context, Intent intent, String ticker, Object content) {
        // Uses id 0, which cancelNotification(context) also targets.
        sendNotification(context, DEFAULTL_NOTIFICATION_CODE, DEFAULTL_NOTIFICATION_FLAG, NOTIFICATION_EFFECT, intent, ticker, content);
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    public static void cancelNotification(Context context) {
        // Cancels id 0, the id used by the shortest sendNotification overload.
        cancelNotification(context, 0);
    }

    // 安装、升级应用程序

    public static void installApk(Context context, File file) {
        // Does nothing when the file is missing. FLAG_ACTIVITY_NEW_TASK lets the installer start
        // from a non-Activity context.
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * Looks up MultiDex by name so this class loads even without that library. If the class or
     * method is absent, the call is skipped and only logged.
     */
    public static void installMultiDex(Context context) {
        try {
            Class multiDexClass = Class.forName("android.support.multidex.MultiDex");
            Method install = multiDexClass.getDeclaredMethod("install", Context.class);
            install.invoke(null, context);
        } catch (Exception e) {
            log.d("no multi dex");
        }
    }

    // 网络打开情况查询

    /**
     * @return 0:无网; 15:mobile; 240:wifi或以太网; 255:两者都有
     */
    public static int isNetworkAvailable(Context context) {
        // Builds a bit mask: the upper nibble 0xF0 means Wi-Fi or Ethernet, the lower nibble 0xF
        // means mobile. Ethernet is checked only when Wi-Fi is not connected, because both set the
        // same bits. Wi-Fi plus mobile gives 0xF0 | 0x0F = 255.
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return 0;
        }
        int value = 0;
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            value = value | 0xF0;
        } else {
            info = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (info != null && info.isConnected()) {
                value = value | 0xF0;
            }
        }
        info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.isConnected()) {
            value = value | 0xF;
        }
        return value;
    }

    /**
     * Reports only whether the network the system currently routes through is connected, without
     * telling which type it is.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the access-point state through reflection, because this method and constant are looked
     * up by name on the WifiManager runtime class. getDeclaredMethod and getDeclaredField only see
     * members declared in that exact class, and any lookup or invoke failure is logged and returns
     * false.
     */
    public static boolean isWifiApOpen(Context context) {
        try {
            WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getDeclaredMethod("getWifiApState");
            int state = ((Number)method.invoke(manager)).intValue();
            Field field = manager.getClass().getDeclaredField("WIFI_AP_STATE_ENABLED");
            int value = ((Number)field.get(manager)).intValue();
            return state == value;
        } catch (Exception e) {
            log.d("check wifi error", e);
        }
        return false;
    }

    /**
     * getPackageInfo throws for a package that is not installed. That exception is swallowed and
     * the result stays false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if(packageInfo != null){
                installed = true;
            }
        } catch (Exception ignored) {

        }
        return installed;
    }

    /**
     * Returns null when the asset cannot be opened. Otherwise the caller owns the stream and must
     * close it.
     */
    public static InputStream getResource(AssetManager asset, String path) {
        InputStream stream = null;
        try {
            stream = asset.open(path);
        } catch (Exception ignored) {

        }
        return stream;
    }

    /**
     * With inJustDecodeBounds set, decodeFile reads only the image header and fills outWidth and
     * outHeight without allocating pixels. Both are left at -1 when the file cannot be decoded.
     */
    public static BitmapFactory.Options decodeBitmapOptionsFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 只解码尺寸, 不加载像素
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Returns {width, height}, which is {-1, -1} when the file cannot be decoded.
     */
    public static int[] decodeBitmapSizeFromFile(String path) {
        BitmapFactory.Options options = decodeBitmapOptionsFromFile(path);
        return new int[] {options.outWidth, options.outHeight};
    }

    // URI的打开与操作

    /** 用于文件打开时的自定义处理. 参数: context, path */
    public static CallRef fileAsContent = null;

    /**
     * When non-null, getFilePath roots absolute paths here, openCamera and openCrop convert files
     * through fileAsContent and uriOfPublic, and getAbsolutePath and getMediaPath copy content
     * URIs into local files.
     */
    public static String externalPath = null;

    public static CallRef openDelegate = null;

    /**
     * The URL scheme picks the intent, and the mime argument changes meaning with it. For tel it
     * chooses call or dial; for mailto it carries the subject and body; otherwise it is the data
     * type. pkgName and clzName, when both are given, then target a component or an action.
     */
    public static void openBrowser(Context context, String url, String mime, String pkgName, String clzName) {
        Uri uri = Uri.parse(url);
        Intent intent;
        String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase("tel")) {
            intent = new Intent();
            // Only the mime value "call" gives ACTION_CALL, which places the call at once.
            // Anything else opens the dialer. mime is then cleared so no data type is set.
            if ("call".equalsIgnoreCase(mime)) {
                intent.setAction(Intent.ACTION_CALL);
            } else {
                intent.setAction(Intent.ACTION_DIAL);
            }
            mime = null;
        } else if (scheme.equalsIgnoreCase("mailto")) {
            intent = new Intent(Intent.ACTION_SENDTO);
            if (mime != null) {
                // Subject and body are separated by a tab: "Hi\tSee you" gives subject "Hi" and
                // text "See you". When mime is null, no extras are added.
                String[] values = mime.split("\t");
                if (values.length > 0) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, values[0]);
                }
                if (values.length > 1) {
                    intent.putExtra(Intent.EXTRA_TEXT, values[1]);
                }
                mime = null;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // For file URIs, fileAsContent's copyAndInvoke is called with the URI, the context and
            // the file path, and its return value is cast to Uri. If that result is a content URI,
            // the receiver is granted read access to it.
            if (fileAsContent != null && scheme.equals("file")) {
                uri = (Uri)fileAsContent.copyAndInvoke(uri, context, uri.getPath());
                if (uri.getScheme().equals("content")) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }
        if (mime != null) {
            intent.setDataAndType(uri, mime);
        } else {
            intent.setData(uri);
        }
        if (pkgName != null && clzName != null) {
            int idx = clzName.indexOf('@');
            if (idx != -1) {
                if (pkgName.indexOf('.') != -1) {
                    intent.setPackage(pkgName);
                }
                intent.addCategory(clzName.substring(0, idx));
                intent.setAction(clzName.substring(idx+1));
            } else {
                intent.setClassName(pkgName, clzName);
            }
        }
        context.startActivity(intent);
    }

    public static void openBrowser(Context context, String url, String mime) {
        openBrowser(context, url, mime, null, null);
    }
    public static void openBrowser(Context context, String url) {
        openBrowser(context, url, null, null, null);
    }

    /**
     * 通过系统下载管理器下载文件
     */
    @SuppressLint("InlinedApi")
    public static long openDownload(Context context, String url, String title, String desc, String subType, String dstName) {
        // Queues the download with the system download manager and returns the id from enqueue,
        // which identifies the download in later queries. The notification stays visible while
        // downloading and after completion.
        DownloadManager manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        if (title != null) request.setTitle(title);
        if (desc != null) request.setDescription(desc);
        // Defaults: the public Downloads directory, and the URL text after its last '/', so
        // "path/a.apk?v=2" is saved as "a.apk?v=2".
        if (subType == null) subType = Environment.DIRECTORY_DOWNLOADS;
        if (dstName == null) dstName = url.substring(url.lastIndexOf('/') + 1);
        request.setDestinationInExternalPublicDir(subType, dstName);
        return manager.enqueue(request);
    }
    public static long openDownload(Context context, String url, String subType, String dstName) {
        return openDownload(context, url, null, null, subType, dstName);
    }
    public static long openDownload(Context context, String url) {
        return openDownload(context, url, null, null, null, null);
    }

    // 桌面快捷方式

    public static boolean hasShortcut(Context context, String title) {
        // Queries the launcher favorites provider for a row with this exact title. A null cursor,
        // meaning the provider is not available, counts as no shortcut.
        Uri uri = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[] {"title"}, "title=?", new String[] {title}, null);
        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * Skips work when a shortcut with the resolved title already exists. Otherwise it broadcasts
     * an install-shortcut request with "duplicate" set to false. The target intent's fields are
     * applied in order, so a non-null component replaces the one set from clazz. name and logo are
     * resource IDs for the label and icon.
     */
    public static void createShortcut(Context context, Class<?> clazz, String action, String category,
            ComponentName component, int name, int logo) {
        if (hasShortcut(context, context.getString(name))) {
            return;
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(name));
        shortcut.putExtra("duplicate", false);
        Intent target = new Intent();
        if (clazz != null) {
            target.setClass(context, clazz);
        }
        if (action != null) {
            target.setAction(action);
        }
        if (category != null) {
            target.addCategory(category);
        }
        if (component != null) {
            target.setComponent(component);
        }
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, logo));
        context.sendBroadcast(shortcut);
    }

    /** 用于裁剪输出时的自定义处理. 参数: context, path */
    public static CallRef uriOfPublic = null;

    /**
     * Lets the user pick one image from the external media store. The chosen URI comes back in the
     * activity result under requestCode.
     */
    public static void openGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        //注意Uri.Media.EXTERNAL_CONTENT_URI和Uri.Media.INTERNAL_CONTENT_URI对应不同的图片库
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openCamera(Activity activity, int requestCode, String tmpFile) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (externalPath != null && fileAsContent != null) {
            Uri uri = (Uri)fileAsContent.copyAndInvoke(null, activity, tmpFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tmpFile)));
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Crops with aspect ratio xc:yc and an output size scaled by qf: xc=1, yc=1, qf=300 gives a
     * 300x300 result. The source goes through fileAsContent and the destination through
     * uriOfPublic when externalPath is set.
     */
    public static void openCrop(Activity activity, int requestCode, int xc, int yc, int qf, String srcFile, String dstFile) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (externalPath != null && fileAsContent != null) {
            Uri uri = (Uri)fileAsContent.copyAndInvoke(null, activity, srcFile);
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(new File(srcFile)), "image/*");
        }
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", xc);
        intent.putExtra("aspectY", yc);
        intent.putExtra("outputX", xc*qf);
        intent.putExtra("outputY", yc*qf);
        // With no dstFile, the cropped bitmap comes back inside the result intent. Otherwise it is
        // written to EXTRA_OUTPUT.
        intent.putExtra("return-data", dstFile == null);
        if (dstFile != null) {
            if (externalPath != null && uriOfPublic != null) {
                Uri uri = (Uri)uriOfPublic.copyAndInvoke(null, activity, dstFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dstFile)));
            }
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Accepts any MIME type, limited to openable documents. multiple=true lets the picker return
     * several items in one result.
     */
    public static void openFileChooser(Activity activity, int requestCode, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openFileChooser(Activity activity, int requestCode) {
        openFileChooser(activity, requestCode, false);
    }

    /**
     * 按给定宽度对文本自动换行
     */
    public static String autoSplitText(String rawText, Paint paint, int width) {
        String[] lines = rawText.split("\n");
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            float limit = width;
            if (paint.measureText(line) <= limit) {
                builder.append(line);
            } else {
                float lineWidth = 0F;
                for (int i = 0; i != line.length(); i++) {
                    char c = line.charAt(i);
                    lineWidth += paint.measureText(String.valueOf(c));
                    if (lineWidth <= limit) {
                        builder.append(c);
                    } else {
                        // 超出宽度则换行, 当前字符放到下一行
                        builder.append("\n");
                        // Stepping i back makes the loop reprocess the character that overflowed,
                        // so it starts the new line with its width counted from 0.
                        i--;
                        lineWidth = 0F;
                    }
                }
            }
            builder.append("\n");
        }
        // A newline is appended after every line. It is removed again unless the input ended with
        // one, because split drops trailing empty pieces: "a" gives "a", while "a\n" keeps its
        // newline.
        if (!rawText.endsWith("\n")) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Saturation is raised by 10%, capped at 1, and brightness is lowered by 10%, so a value of
     * 0.5 becomes 0.45.
     */
    private static final float DARKEN_SATURATION = 1.1F;
    private static final float DARKEN_INTENSITY = 0.9F;

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        int alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * DARKEN_SATURATION, 1);
        hsv[2] *= DARKEN_INTENSITY;
        // HSVToColor returns an opaque color, so the original alpha is reattached on the next
        // line.
        color = Color.HSVToColor(hsv);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * From API 11 the view is positioned with setX and setY and added with a size of w by h.
     * Earlier versions carry the position in AbsoluteLayout parameters instead.
     */
    public static void addView(ViewGroup vg, View view, int x, int y, int w, int h) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setX(x);
            view.setY(y);
            vg.addView(view, w, h);
        } else {
            ViewGroup.LayoutParams lp = new AbsoluteLayout.LayoutParams(w, h, x, y);
            vg.addView(view, lp);
        }
    }

    /**
     * setBackground exists from API 16. Earlier versions only have setBackgroundDrawable.
     */
    public static void setBackgroundDrawable(View view, Drawable dr) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(dr);
        } else {
            view.setBackgroundDrawable(dr);
        }
    }

    /**
     * These wrappers call the single-argument Resources getters directly, so colors and drawables
     * are resolved without a theme.
     */
    public static int getResColor(Context context, int resId) {
        return context.getResources().getColor(resId);
    }
    public static int getResColor(Resources res, int resId) {
        return res.getColor(resId);
    }
    public static Drawable getResDrawable(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }
    public static Drawable getResDrawable(Resources res, int resId) {
        return res.getDrawable(resId);
    }

    public static float getResDimension(Context context, int resId) {
        return context.getResources().getDimension(resId);
    }
    public static float getResDimension(Resources res, int resId) {
        return res.getDimension(resId);
    }
    public static int getResDimensionPixelSize(Context context, int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }
    public static int getResDimensionPixelSize(Resources res, int resId) {
        return res.getDimensionPixelSize(resId);
    }

    /**
     * Overwrites the density in the context's DisplayMetrics so that layouts inflated next are
     * scaled as if the device had appDensity; with 2.0, a 10dp size becomes 20px. Nothing changes
     * when appDensity equals DEVICE_DENSITY. A non-positive density becomes 1, and a non-positive
     * scaledDensity copies the density. The change lasts until stopTrimSystemDensity restores it.
     */
    public static void startTrimSystemDensity(Context context, float appDensity, float scaledDensity) {
        if (appDensity == CoreActivity.DEVICE_DENSITY) return;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        displayMetrics.density = appDensity > 0F ? appDensity : 1F;
        displayMetrics.scaledDensity = scaledDensity > 0F ? scaledDensity : displayMetrics.density;
        // From API 19 the application context's metrics are changed too, so resources resolved
        // through either context use the same values.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
            metrics.density = displayMetrics.density;
            metrics.scaledDensity = displayMetrics.scaledDensity;
        }
    }

    /**
     * Resets density to DEVICE_DENSITY and scaledDensity to DEVICE_DENSITY times the font scale.
     * It does nothing when the density is already there.
     */
    public static void stopTrimSystemDensity(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics.density == CoreActivity.DEVICE_DENSITY) return;
        // Rebuilds the font scale from the configuration: DEVICE_DENSITY 3.0 with fontScale 1.15
        // gives a scaledDensity of 3.45.
        float deviceScaledDensity = CoreActivity.DEVICE_DENSITY * context.getResources().getConfiguration().fontScale;
        displayMetrics.density = CoreActivity.DEVICE_DENSITY;
        displayMetrics.scaledDensity = deviceScaledDensity;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
            metrics.density = CoreActivity.DEVICE_DENSITY;
            metrics.scaledDensity = deviceScaledDensity;
        }
    }

    /**
     * Brackets the inflation with start and stop of the density override when appDensity is
     * positive and differs from the device density. With no root, the view is inflated detached;
     * with a root, it is attached and LayoutInflater returns the root instead of the new view.
     */
    public static View loadTrimLayout(Context context, int resId, float appDensity, float scaledDensity, ViewGroup root) {
        if (appDensity > 0F && appDensity != CoreActivity.DEVICE_DENSITY) {
            startTrimSystemDensity(context, appDensity, scaledDensity);
        }
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        if (root == null) {
            layout = factory.inflate(resId, null);
        } else {
            layout = factory.inflate(resId, root, true);
        }
        if (appDensity > 0F && appDensity != CoreActivity.DEVICE_DENSITY) {
            stopTrimSystemDensity(context);
        }
        return layout;
    }
    /**
     * An appDensity of 0 in these overloads means inflate at the device density without any
     * override.
     */
    public static View loadTrimLayout(Context context, int resId, float appDensity) {
        return loadTrimLayout(context, resId, appDensity, 0F, null);
    }
    public static View loadTrimLayout(Context context, int resId) {
        return loadTrimLayout(context, resId, 0F, 0F, null);
    }
    public static View loadTrimLayout(Context context, int resId, float appDensity, ViewGroup root) {
        return loadTrimLayout(context, resId, appDensity, 0F, root);
    }
    public static View loadTrimLayout(Context context, int resId, ViewGroup root) {
        return loadTrimLayout(context, resId, 0F, 0F, root);
    }

    /**
     * Converts a dimension back to dp by dividing by the current density: 30px at density 3 gives
     * 10. During an override it divides by the overridden density.
     */
    public static float getRawDimension(Context context, int resId) {
        Resources res = context.getResources();
        return res.getDimension(resId) / res.getDisplayMetrics().density;
    }

    /**
     * Scales the dp value to the target density: 10dp with appDensity 2 gives 20px. At the device
     * density the resource value is returned unchanged.
     */
    public static float getTrimDimension(Context context, int resId, float appDensity) {
        if (appDensity == CoreActivity.DEVICE_DENSITY) {
            return context.getResources().getDimension(resId);
        }
        return getRawDimension(context, resId) * appDensity;
    }

    // 通过名称(如 "layout.main")获取资源ID

    public static int getResource(String pkg, String resId) {
        // Splits at the first dot: "layout.main" reads the static int field main of the class pkg
        // + ".R$layout" by reflection. A name without a dot, a missing class or a missing field
        // all return 0.
        int idx = resId.indexOf('.');
        if (idx == -1) {
            return 0;
        }
        String clz = pkg + ".R$" + resId.substring(0, idx);
        try {
            Class<?> cls = Class.forName(clz);
            return cls.getDeclaredField(resId.substring(idx + 1)).getInt(null);
        } catch (ClassNotFoundException e) {
            log.d("resource class not found");
        } catch (NoSuchFieldException e) {
            log.d("resource field not found");
        } catch (Exception e) {
            log.d("resource error", e);
        }
        return 0;
    }

    public static int getResource(Context context, String resId) {
        // Uses the context's package name as the package of the R class.
        return getResource(context.getPackageName(), resId);
    }

    /**
     * Returns IDs in the same order as the names, with 0 for each name that cannot be resolved.
     */
    public static int[] getResource(Context context, String[] resId) {
        int sz = resId.length;
        int[] ids = new int[sz];
        for (int i = 0; i < sz; i++) {
            ids[i] = getResource(context, resId[i]);
        }
        return ids;
    }

    /**
     * Looks at the character after the last dot. A lowercase letter there returns the rest of the
     * string: "1.2.beta" gives "beta", "1.2.r1" gives "r1", and "1.2.3" gives null. With no dot,
     * the first character is checked.
     */
    public static String getVersionType(String version) {
        int idx = version.lastIndexOf('.') + 1;
        char c = version.charAt(idx);
        if (c >= 'a' && c <= 'z') {
            return version.substring(idx);
        }
        return null;
    }

    /**
     * Any non-empty type that does not start with 'r' counts as beta, so "r1" does not but "beta"
     * and "alpha" do.
     */
    public static boolean isVersionBeta(String versionType) {
        if (LangUtil.hasLength(versionType) && (versionType.charAt(0) != 'r')) {
            return true;
        }
        return false;
    }

    /**
     * Released means no letter suffix after the last dot, or a suffix starting with 'r'.
     */
    public static boolean isAppReleased(String versionName) {
        return !isVersionBeta(getVersionType(versionName));
    }

    /**
     * Runs only from API 24 and only when isDebug is true. It clears FLAG_DEBUGGABLE in the
     * ApplicationInfo returned by the context.
     */
    public static void ignoreApiWarning(Context context, boolean isDebug) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isDebug) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                appInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
            }
        }
    }

    /**
     * From API 24, replaces the process-wide StrictMode VM policy with LAX, which detects and
     * penalizes nothing.
     */
    public static void ignoreStrictVmPolicy(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }
    /**
     * From API 24, replaces the calling thread's StrictMode policy with LAX.
     */
    public static void ignoreStrictThreadPolicy(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        }
    }

    /**
     * Encodes as lossless PNG first and returns it when limit is 0 or less, or when the PNG fits.
     * Otherwise it tries JPEG at quality 90, 80 and so on down to 10 and returns the first result
     * within the limit, or null if none fits. Example with limit 50000: PNG 120000, JPEG 90 gives
     * 70000, JPEG 80 gives 48000 and is returned. The bitmap is recycled in every case, so the
     * caller must not use it afterwards.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int limit) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] array = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            byte[] lossless = output.toByteArray();
            if (limit > 0 && lossless.length > limit) {
                int quality = 90;
                do {
                    if (quality <= 0) {
                        break;
                    }
                    output.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                    byte[] lossy = output.toByteArray();
                    if (lossy.length > limit) {
                        quality -= 10;
                        continue;
                    }
                    array = lossy;
                    break;
                } while (true);
            } else {
                array = lossless;
            }
        } catch (Exception e) {
            log.d("compress error", e);
        }
        try {
            bitmap.recycle();
            output.close();
        } catch (Exception e) {
            log.d("close error", e);
        }
        return array;
    }

    /**
     * Returns null when the stream cannot be decoded into a bitmap. The stream is not closed here.
     */
    public static byte[] compressBitmap(InputStream input, int limit) {
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        if (bitmap != null) {
            return compressBitmap(bitmap, limit);
        }
        return null;
    }

    public static void shareText(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // 设置分享列表的标题，并且每次都显示分享列表
        activity.startActivity(title != null ? Intent.createChooser(intent, title) : intent);
    }

    /**
     * Sends one URI as an image stream. The link string is parsed as-is into the Uri.
     */
    public static void shareLink(Activity activity, String title, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(link));
        intent.setType("image/*");
        activity.startActivity(title != null ? Intent.createChooser(intent, title) : intent);
    }

    /**
     * Sends every string as a URI in a single multiple-item share, in array order.
     */
    public static void shareLink(Activity activity, String title, String[] files) {
        ArrayList<Uri> pictures = new ArrayList<Uri>();
        for (String file : files) {
            Uri picture = Uri.parse(file);
            pictures.add(picture);
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures);
        intent.setType("image/*");
        activity.startActivity(title != null ? Intent.createChooser(intent, title) : intent);
    }

    // 文件路径获取

    public static String getFilePath(Context context, String path) {
        // A leading "/" puts the path under external storage: with externalPath "/x", "/a/b.jpg"
        // becomes "/x/a/b.jpg". Without it, the path goes under the app's internal files
        // directory: "b.jpg" becomes filesDir + "/b.jpg".
        if (path.startsWith("/")) {
            if (externalPath != null)
                return externalPath + path;
            else
                return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
        }
        return context.getFilesDir().getAbsolutePath() + "/" + path;
    }

    /**
     * Returns the display name from the first row, or null when the query fails or returns no
     * rows.
     */
    private static String getDocumentColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {"_display_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the _data column of the first row, or null when there is no row. Only when the query
     * throws does it guess a path from the URI text: ".../external_files/DCIM/a.jpg" becomes
     * "/sdcard/DCIM/a.jpg", and a path containing "/storage/" or "/sdcard/" is cut to start there.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {"_data"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception e) {
            // 查询失败时从URI路径中推测文件路径
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            int idx = path.indexOf("/storage/");
            if (idx != -1) {
                return path.substring(idx);
            }
            idx = path.indexOf("/sdcard/");
            if (idx != -1) {
                return path.substring(idx);
            }
            idx = path.indexOf("/external_files/");
            if (idx != -1) {
                return "/sdcard/" + path.substring(idx + "/external_files/".length());
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * These checks match the URI authority exactly. They decide which branch of getContentPath
     * handles a document URI.
     */
    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * Tries to turn a URI into a file path without copying. For a document URI from API 19, it
     * sets doc and decodes the document ID by provider. For any other content URI, it reads the
     * _data column. A document from an unrecognized provider, or a non-content URI, returns null.
     */
    private static String getContentPath(Context context, Uri uri, AtomicBoolean doc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (doc != null) {
                doc.set(true);
            }
            if (isExternalStorageDocument(uri)) {
                // Document IDs look like "volume:relative": "primary:DCIM/a.jpg" maps under the
                // external storage directory, and "VOL:x" maps to "/storage/VOL/x".
                String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                String volume = parts[0];
                if ("primary".equalsIgnoreCase(volume)) {
                    return Environment.getExternalStorageDirectory() + "/" + parts[1];
                }
                return "/storage/" + (parts.length > 1 ? volume + "/" + parts[1] : volume);
            }
            if (isDownloadsDocument(uri)) {
                String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                // IDs with a prefix such as "raw:/full/path" return the part after the colon. A
                // bare numeric ID is instead looked up in the public downloads table.
                if (parts.length > 1) {
                    // msf类型的文档无法直接得到路径
                    if ("msf".equals(parts[0])) {
                        return null;
                    }
                    return parts[1];
                }
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(parts[0]));
                return getDataColumn(context, contentUri, null, null);
            }
            if (isMediaDocument(uri)) {
                // IDs such as "image:42" choose the media table by type and look up row _id 42.
                // Types other than image, video and audio return null.
                String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                String type = parts[0];
                Uri contentUri;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[] {parts[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // For this photos provider, the last path segment is returned as the path.
            if (isGooglePhotosUri(uri)) {
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * 将URI内容复制到本地缓存文件, 返回文件路径
     */
    public static String copyUriData(Context context, Uri uri, String name) {
        // With a name, only its final file name is kept and the content is copied to that name in
        // the cache directory, overwriting any file already there.
        try {
            if (name != null) {
                File src = new File(name);
                File dst = new File(context.getCacheDir(), src.getName());
                if (DataUtil.copyTo(context.getContentResolver().openInputStream(uri), dst)) {
                    log.d(src + " -> " + dst, Logger.LEVEL_INFO);
                    return dst.getAbsolutePath();
                }
                return null;
            }
            // Without a name, a temp-file prefix is built from the last path segment, dropping any
            // directory part and extension: "document/IMG_01.jpg" gives "IMG_01". An empty segment
            // uses the current time in milliseconds instead.
            String prefix = uri.getLastPathSegment();
            if (LangUtil.isEmpty(prefix)) {
                prefix = String.valueOf(System.currentTimeMillis());
            } else {
                int idx = prefix.lastIndexOf('/');
                if (idx != -1) {
                    prefix = prefix.substring(idx + 1);
                }
                idx = prefix.lastIndexOf('.');
                if (idx != -1) {
                    prefix = prefix.substring(0, idx);
                }
                // 临时文件前缀至少需要3个字符
                if (prefix.length() < 3) {
                    // File.createTempFile rejects prefixes shorter than three characters, so short
                    // names are padded: "ab" becomes "FILE_ab".
                    prefix = "FILE_" + prefix;
                }
            }
            String type = context.getContentResolver().getType(uri);
            String ext = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
            // The suffix comes from the MIME type, so image/jpeg gives ".jpg". With no known type,
            // the suffix is null and createTempFile uses ".tmp". The file is created in the
            // default temp directory.
            File file = File.createTempFile(prefix, ext != null ? "." + ext : null);
            if (DataUtil.copyTo(context.getContentResolver().openInputStream(uri), file)) {
                log.d(uri + " -> " + file, Logger.LEVEL_INFO);
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            // Any failure while creating the file or copying is logged and returns null.
            log.d("open content error", e);
        }
        return null;
    }

    public static String getAbsolutePath(Context context, Uri uri) {
        // File URIs return their path directly, with no copy.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        AtomicBoolean document = new AtomicBoolean();
        String path = getContentPath(context, uri, document);
        // Content URIs are copied when no path was found, or whenever externalPath is set; in that
        // case a resolved path is only used for its file name. A document with no path uses its
        // display name, so "a.pdf" is copied to cacheDir/a.pdf.
        if ((path == null || externalPath != null) && "content".equalsIgnoreCase(uri.getScheme())) {
            if (path == null && document.get()) {
                path = getDocumentColumn(context, uri);
            }
            path = copyUriData(context, uri, path);
        }
        return path;
    }

    public static String getMediaPath(Context context, Uri uri) {
        // With externalPath set, every URI goes through the copy path used by getAbsolutePath,
        // regardless of its scheme.
        if (externalPath != null) {
            AtomicBoolean document = new AtomicBoolean();
            String path = getContentPath(context, uri, document);
            if (path == null && document.get()) {
                path = getDocumentColumn(context, uri);
            }
            return copyUriData(context, uri, path);
        }
        // Without externalPath, the _data column is read directly. Only a failure while reading
        // the column falls back to a copy; an exception from the query itself reaches the caller.
        // A cursor with no rows gives null.
        Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    path = cursor.getString(0);
                } catch (Exception e) {
                    log.d("query media error", e);
                    path = copyUriData(context, uri, null);
                }
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Removes cached SharedPreferences entries by reflection into the base context's static cache,
     * which is keyed by package name. The field is sSharedPrefsCache from API 24 and sSharedPrefs
     * earlier. getBaseContext is looked up by name, so the context must expose that method. Every
     * failure is only logged.
     */
    public static void freeSharedPreferences(Context context, String prefName) {
        try {
            Object mContextImpl = context.getClass().getMethod("getBaseContext").invoke(context);
            Object sSharedPrefsCache;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Field sSharedPrefsCacheField = mContextImpl.getClass().getDeclaredField("sSharedPrefsCache");
                sSharedPrefsCacheField.setAccessible(true);
                sSharedPrefsCache = sSharedPrefsCacheField.get(mContextImpl);
            } else {
                Field sSharedPrefsField = mContextImpl.getClass().getDeclaredField("sSharedPrefs");
                sSharedPrefsField.setAccessible(true);
                sSharedPrefsCache = sSharedPrefsField.get(mContextImpl);
            }

            // A null name drops the whole package entry and, from API 24, also clears the map from
            // preference names to files.
            if (prefName == null) {
                sSharedPrefsCache.getClass().getMethod("remove", Object.class).invoke(sSharedPrefsCache, context.getPackageName());

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Field sSharedPrefsField = mContextImpl.getClass().getDeclaredField("mSharedPrefsPaths");
                    sSharedPrefsField.setAccessible(true);
                    Object sharedPrefs = sSharedPrefsField.get(mContextImpl);

                    if (sharedPrefs == null) return;
                    sharedPrefs.getClass().getMethod("clear").invoke(sharedPrefs);
                }
            } else {
                Object sharedPrefs = sSharedPrefsCache.getClass().getMethod("get", Object.class).invoke(sSharedPrefsCache, context.getPackageName());
                if (sharedPrefs == null) return;

                // From API 24 the package map is keyed by file, so the name is first removed from
                // mSharedPrefsPaths and the File it returns is then removed from the package map.
                // Earlier versions key directly by name.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Field sSharedPrefsField = mContextImpl.getClass().getDeclaredField("mSharedPrefsPaths");
                    sSharedPrefsField.setAccessible(true);
                    Object prefsPathMap = sSharedPrefsField.get(mContextImpl);

                    if (prefsPathMap == null) return;
                    Object prefsPath = prefsPathMap.getClass().getMethod("remove", Object.class).invoke(prefsPathMap, prefName);
                    if (prefsPath != null) {
                        sharedPrefs.getClass().getMethod("remove", Object.class).invoke(sharedPrefs, prefsPath);
                    }
                } else {
                    sharedPrefs.getClass().getMethod("remove", Object.class).invoke(sharedPrefs, prefName);
                }
            }
        } catch (Exception e) {
            log.d("free preferences error", e);
        }
    }

    /** 用于系统出错时的统一处理. 参数: message, exception */
    public static CallRef errorTracer = null;

    /**
     * Always logs the message and exception. When errorTracer is set, the arguments {message,
     * exception} are applied to a clone, so they are set on that copy rather than on the shared
     * field. The clone's invoke result is returned, or null when no tracer is set.
     */
    public static Object callErrorTracer(String message, Exception exception) {
        log.d(message, exception);
        if (errorTracer != null) {
            return errorTracer.clone().datas(new Object[] {message, exception}).invoke();
        }
        return null;
    }
}
