// Stand-in for the Tencent X5 (TBS) SDK's QbSdk. The stand-in's core is the system WebView: it is installed with the
// system (its version is the WebView package's, or the platform's when that is unknown), needs no download, and
// initialising it loads android.webkit on the main thread.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.io.File;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    private static volatile boolean inited;

    public static boolean isTbsCoreInited() {
        return inited;
    }

    /**
     * The listener is dropped, and setDownloadWithoutWifi ignores its flag; the X5 SDK keeps both
     * for its core download.
     */
    public static void setTbsListener(TbsListener listener) {
    }

    public static void setDownloadWithoutWifi(boolean allow) {
    }

    public static void initX5Environment(final Context context, final PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    CookieManager.getInstance();
                    ok = getTbsVersion(context) > 0;
                } catch (RuntimeException e) {
                    ok = false;
                }
                inited = ok;
                if (callback != null) {
                    callback.onCoreInitFinished();
                    // Passes true when the system WebView loaded; the X5 SDK passes true only when
                    // its X5 core loaded.
                    callback.onViewInitFinished(ok);
                }
            }
        });
    }

    public static int getTbsVersion(Context context) {
        PackageInfo pkg = android.webkit.WebView.getCurrentWebViewPackage();
        if (pkg != null) return pkg.versionCode;
        return Build.VERSION.SDK_INT;
    }

    public static File getTbsFolderDir(Context context) {
        return context.getDir("tbs", Context.MODE_PRIVATE);
    }

    public static void clearAllWebViewCache(Context context, boolean clearCookie) {
        WebStorage.getInstance().deleteAllData();
        if (clearCookie) CookieManager.getInstance().removeAllCookies(null);
        android.webkit.WebView view = new android.webkit.WebView(context);
        view.clearCache(true);
        view.destroy();
    }
}
