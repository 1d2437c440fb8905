package com.elleno.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

/**
 * Colours the status bar of a page whose content is laid out under a translucent status bar: a
 * view of the status bar's height is put at the top of the window's decor view and takes the tint
 * colour. Also switches the status bar icons between light and dark.
 */
public class SystemBarTintManager {

    /** Colour of the status bar when a page sets none. */
    public static int DEFAULT_TINT_COLOR = 0x99000000;

    private final Activity activity;
    private View statusBarTintView;
    private boolean statusBarTintEnabled;

    public SystemBarTintManager(Activity activity) {
        this.activity = activity;
        if (!SystemBarConfig.isInitValue()) {
            SystemBarConfig.initialize(activity);
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SystemBarConfig.getStatusBarHeight());
        params.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(params);
        statusBarTintView.setBackgroundColor(DEFAULT_TINT_COLOR);
        statusBarTintView.setVisibility(View.GONE);
        decorView.addView(statusBarTintView);
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
        statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public boolean isStatusBarTintEnabled() {
        return statusBarTintEnabled;
    }

    public void setStatusBarTintColor(int color) {
        statusBarTintView.setBackgroundColor(color);
    }

    /**
     * The colour the system itself draws behind the status bar (its shadow), on API 21 and later.
     */
    public void setStatusBarShadow(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public SystemBarConfig getConfig() {
        return new SystemBarConfig();
    }

    /**
     * From API 21 a translucent status bar gets a grey shadow; the content is kept under the
     * status bar by the layout flags and the system colour is made transparent instead.
     */
    public static void removeStatusBarShadow(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Lays the content out below the status bar again (used in multi-window mode).
     */
    public static void removeTranslucentStatus(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Dark status bar icons (light mode) on API 23 and later; returns whether the mode could be set.
     */
    public static boolean setStatusBarLightMode(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (light) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
        return true;
    }

    /**
     * 1 when the status bar icons are dark (light mode), 0 when they are light, -1 when unknown.
     */
    public static int getStatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return -1;
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0 ? 1 : 0;
    }

    /**
     * Meizu's Flyme keeps its own dark-icon flag in the window attributes: it is cleared so the
     * standard flags decide.
     */
    public static void fixMeizuStatusBarLightMode(WindowManager.LayoutParams lps) {
        try {
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            meizuFlags.setInt(lps, meizuFlags.getInt(lps) & ~bit);
        } catch (Exception e) {
            Logger.t("SystemBarTintManager", "meizu flag not found", Logger.LEVEL_WARN);
        }
    }

    /**
     * Sizes of the system bars, read once from the system resources.
     */
    public static class SystemBarConfig {
        private static boolean initValue;
        private static int statusBarHeight;
        private static int navigationBarHeight;
        private static boolean hasNavigationBar;

        public static boolean isInitValue() {
            return initValue;
        }

        public static void initialize(Activity activity) {
            Resources res = activity.getResources();
            statusBarHeight = getInternalDimension(res, "status_bar_height");
            navigationBarHeight = getInternalDimension(res, "navigation_bar_height");
            int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            hasNavigationBar = id != 0 ? res.getBoolean(id) : hasSoftKeys(activity);
            if (!hasNavigationBar) navigationBarHeight = 0;
            initValue = true;
        }

        private static int getInternalDimension(Resources res, String name) {
            int id = res.getIdentifier(name, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        private static boolean hasSoftKeys(Activity activity) {
            DisplayMetrics real = new DisplayMetrics();
            DisplayMetrics shown = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
            activity.getWindowManager().getDefaultDisplay().getMetrics(shown);
            return real.heightPixels - shown.heightPixels > 0
                    || real.widthPixels - shown.widthPixels > 0;
        }

        public static int getStatusBarHeight() {
            return statusBarHeight;
        }

        public static boolean isInMultiWindowMode(Activity activity) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
        }

        /**
         * Whether the page is laid out under the status bar (translucent flag, or the layout flag
         * that removeStatusBarShadow leaves in its place).
         */
        public static boolean isTranslucentStatus(Activity activity) {
            Window window = activity.getWindow();
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
                return true;
            }
            return (window.getDecorView().getSystemUiVisibility()
                    & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        }

        public boolean hasNavigtionBar() {
            return hasNavigationBar;
        }

        public int getNavigationBarHeight() {
            return navigationBarHeight;
        }
    }
}
