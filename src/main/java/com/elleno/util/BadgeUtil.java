/*
 * Sets the count on the app's launcher icon badge using the mechanism chosen by the brand code
 * from AppUtil.getBrandCode. The mechanisms are a launcher content provider call, a vendor
 * broadcast, a badge table update or a generic badge broadcast. setBadge(Context,int) resolves the
 * app's launch component once and caches it in componentName, which every mechanism puts into its
 * request. A mechanism that reports failure or throws clears supported, and from then on every
 * call returns false at once. Badging through a Notification is a separate path that uses
 * reflection and keeps its own flag, supported_n.
 */
package com.elleno.util;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/** 小图标工具 */
public class BadgeUtil {
    /**
     * Once false it never becomes true again, because setBadge returns before any mechanism runs.
     */
    private static boolean supported = true;
    private static boolean supported_n = true;
    /**
     * Last count that was set successfully; -1 means none yet, so the first call always goes
     * ahead.
     */
    private static int badge = -1;
    /**
     * Launch component of this app, resolved lazily by setBadge and cleared when badging fails.
     */
    private static ComponentName componentName;

    /** 系统默认 */
    private static boolean setDefault(Context context, int badge) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The broadcast is sent only when AppUtil.getBroadcast returns a receiver for the action;
        // otherwise false is returned and nothing is sent.
        Object receiver = AppUtil.getBroadcast(context, intent);

        if (receiver != null) {
            intent.putExtra("badge_count", badge);
            intent.putExtra("badge_count_package_name",
            componentName.getPackageName());
            intent.putExtra("badge_count_class_name",
            componentName.getClassName());

            context.sendBroadcast(intent);
            return true;
        }
        return false;
    }

    /** 中兴(系统自带) */
    private static boolean setZTE(Context context, int badge) {
        // ContentResolver.call exists only from API 11, so older systems go straight to the
        // default broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PackageManager manager = context.getPackageManager();

            // 这个内容提供者可以获取,不一定就真的支持,以调用结果为准
            String providerUri = "com.android.launcher3.cornermark.unreadbadge";
            ProviderInfo provider = manager.resolveContentProvider(providerUri, 0);
            if (provider != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("app_badge_count", badge);
                bundle.putString("app_badge_component_name", componentName.flattenToString());

                Uri content = Uri.parse("content://" + providerUri);
                ContentResolver resolver = context.getContentResolver();
                Bundle back = resolver.call(content, "setAppUnreadCount",
                        null, bundle);
                // Success means the provider returned a non-null Bundle; a null reply returns
                // false without trying the broadcast.
                return back != null;
            }
        }
        return setDefault(context, badge);
    }

    /** 荣耀(系统自带,附带第三方) */
    private static boolean setHonor(Context context, int badge) {
        // Unlike the other provider paths there is no API level check here; a missing provider
        // falls back to the default broadcast.
        PackageManager manager = context.getPackageManager();

        // 这个内容提供者可以获取,不一定就真的支持,以调用结果为准
        String providerUri = "com.hihonor.android.launcher.settings";
        ProviderInfo provider = manager.resolveContentProvider(providerUri, 0);
        if (provider != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("badgenumber", badge);
            bundle.putString("package", componentName.getPackageName());
            bundle.putString("class", componentName.getClassName());

            Uri content = Uri.parse("content://" + providerUri + "/badge/");
            ContentResolver resolver = context.getContentResolver();
            Bundle back = resolver.call(content, "change_badge",
                    null, bundle);
            return back != null;
        }
        return setDefault(context, badge);
    }

    /** 华为(系统自带) */
    private static boolean setHUAWEI(Context context, int badge) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PackageManager manager = context.getPackageManager();

            // 这个内容提供者可以获取,不一定就真的支持,以调用结果为准
            String providerUri = "com.huawei.android.launcher.settings";
            ProviderInfo provider = manager.resolveContentProvider(providerUri, 0);
            if (provider != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("badgenumber", badge);
                bundle.putString("package", componentName.getPackageName());
                bundle.putString("class", componentName.getClassName());
                Uri content = Uri.parse("content://" + providerUri + "/badge/");
                ContentResolver resolver = context.getContentResolver();
                Bundle back = resolver.call(content, "change_badge",
                        null, bundle);
                return back != null;
            }
            // With this provider missing, the one used by setHonor is tried next, and that in turn
            // falls back to the default broadcast, so up to three mechanisms run in order.
            return setHonor(context, badge);
        }
        return setDefault(context, badge);
    }

    /** 小米(通过通知设置) */
    private static boolean setXiaomi(Context context, Notification notification) throws Exception {
        Class<?> clazz = notification.getClass(); // extraNotification
        // Reads the extraNotification field reflectively and calls setMessageCount on its value
        // with notification.number; a missing field or method throws, and the caller then clears
        // supported_n.
        Field field = clazz.getDeclaredField("extraNotification");
        Object object = field.get(notification); // MIUINotification

        clazz = object.getClass();
        Method method2 = clazz.getDeclaredMethod("setMessageCount", int.class);
        method2.invoke(object, notification.number);
        return true;
    }

    /** 小米 */
    private static boolean setXiaomi(Context context, int badge) throws Exception {
        Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");

        Object receiver = AppUtil.getBroadcast(context, intent);
        if (receiver != null) {
            intent.putExtra("android.intent.extra.update_application_component_name", componentName.flattenToString());
            // A count of zero or less sends empty text instead of 0.
            intent.putExtra("android.intent.extra.update_application_message_text", badge > 0 ? String.valueOf(badge) : "");
            context.sendBroadcast(intent);
            return true;
        } return setDefault(context, badge);
    }

    /** 索尼 */
    private static boolean setSony(Context context, int badge) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");

        Object receiver = AppUtil.getBroadcast(context, intent);
        if (receiver != null) {
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", componentName.getPackageName());
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", componentName.getClassName());
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(badge));
            // The count is always sent as text, and display is switched off for counts of zero or
            // less.
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", badge > 0);
            context.sendBroadcast(intent);
            return true;
        } return setDefault(context, badge);
    }

    /** 三星(小于安卓5) */
    private static boolean setSamsung(Context context, int badge) {
        // From API 21 this path uses the default broadcast instead of the badge table.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return setDefault(context, badge);
        }
        Uri uri = Uri.parse("content://com.sec.badge/apps?notify=true");
        ContentResolver resolver = context.getContentResolver();

        String[] projection = {"_id", "class"}; // 此处只查询必要字段
        String condition = "package=?";
        String[] arguments = { componentName.getPackageName() };
        // Only this package's rows are read. Each row's badgecount is updated by _id, and got
        // records whether any row belongs to the launch class.
        Cursor cursor = resolver.query(uri, projection, condition, arguments, null);

        if (cursor != null) {
            boolean got = false; // 找到了
            String clsName = componentName.getClassName();

            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                ContentValues values = new ContentValues();
                values.put("badgecount", badge); // 设置新的角标数量
                condition = "_id=?";
                arguments = new String[]{ String.valueOf(id) };
                resolver.update(uri, values, condition, arguments);
                String clsInfo = cursor.getString(cursor.getColumnIndex("class"));
                if (clsName.equals(clsInfo)) got = true;
            }

            // With no row for the launch class a new row is inserted, so a package whose rows all
            // name other classes still gets its own badge.
            if (!got) {
                ContentValues values = new ContentValues();
                values.put("package", componentName.getPackageName());
                values.put("class", componentName.getClassName());
                values.put("badgecount", badge);
                resolver.insert(uri, values); // 新插入角标
            }
            cursor.close();
            // true is returned whenever the query gave a cursor, whatever the update and insert
            // calls did; a null cursor returns false with nothing written.
            return true;
        } return false;
    }

    /** 设置通知小图标 */
    public static boolean setBadge(Context context, int badge) {
        if (!supported) return false;
        // Asking for the last successful count again is skipped and reported as success.
        if (BadgeUtil.badge == badge) {
            return true;
        }

        if (componentName == null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            PackageManager manager = context.getPackageManager();
            ResolveInfo resolveInfo = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // A null result, or a home activity whose class name contains resolver in any letter
            // case, marks badging unsupported.
            if (resolveInfo == null || resolveInfo.activityInfo.name.toLowerCase(Locale.US).contains("resolver")) {
                // 没有检测到平台
                supported = false;
                return false;
            }

            // Every mechanism identifies the app by its launch component, so an app without a
            // launch intent cannot be badged.
            intent = manager.getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) { // 不能直接启动
                supported = false;
                return false;
            }
            componentName = intent.getComponent();
        }

        try {
            int brand = AppUtil.getBrandCode();
            // Brand codes not listed here use the default broadcast.
            switch (brand) {
                case 2: // 华为
                    supported = setHUAWEI(context, badge);
                    break;
                case 6: // 索尼
                    supported = setSony(context, badge);
                    break;
                case 3: // 小米
                    supported = setXiaomi(context, badge);
                    break;
                case 1: // 中兴
                    supported = setZTE(context, badge);
                    break;
                case 10: // 荣耀
                    supported = setHonor(context, badge);
                    break;
                case 7: // 三星
                    supported = setSamsung(context, badge);
                    break;
                default: // 用系统默认广播
                    supported = setDefault(context, badge);
                    break;
            }
        } catch (Exception e) {
            // An exception from any mechanism, including reflection or provider failures, disables
            // badging.
            supported = false;
            Logger.t("BadgeUtil", "set badge error", e);
        }

        // Only a successful count is cached; on failure the component is dropped so it is resolved
        // again, and a warning is logged.
        if (supported) {
            BadgeUtil.badge = badge;
        } else {
            componentName = null;
            Logger.t("BadgeUtil", "badge unsupported", Logger.LEVEL_WARN);
        } return supported;
    }

    /** 设置通知小图标(用于小米) */
    public static boolean setBadge(Context context, Notification notification) {
        if (!supported_n) return false;
        try {
            int brand = AppUtil.getBrandCode();
            // Only brand code 3 has a notification mechanism; any other brand clears supported_n
            // on the first call, so later calls return false at once.
            if (brand == 3) { // 小米
                supported_n = setXiaomi(context, notification);
            } else {
                supported_n = false;
            }
        } catch (Exception e) {
            supported_n = false;
            Logger.t("BadgeUtil", "set badge error", e);
        }
        return supported_n;
    }
}
