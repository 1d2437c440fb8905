/*
 * Creates X5-based web views and prepares the X5 engine. createX5 reads an optional view subclass
 * and data adapter class from the JSON config, loads them by reflection, falls back to plain
 * WebX5View and to no adapter when lookup fails, then hands everything to onLoad. initX5 returns
 * true only when the core is already initialised; otherwise the outcome arrives later through
 * X5Render.onRender. isX5Installed decides whether a core is available on the device.
 */
package com.elleno.webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class WebX5Render {
	public static final String TAG = "WebX5Render";
	/**
	 * Instantiates className through its no-arg constructor and invokes its
	 * createWebCoreData(WebX5View); any reflection failure is logged and yields null, which
	 * createX5 treats as no adapter.
	 */
	private static WebCoreData createX5Adapter(String className, WebX5View core) {
		try {
			Class<?> cls = Class.forName(className);
			Object obj = cls.newInstance();
			Class<?>[] types = new Class<?>[1];
			types[0] = WebX5View.class;
			Method mth = cls.getDeclaredMethod("createWebCoreData", types);
			return (WebCoreData)mth.invoke(obj, core);
		} catch (Exception e) {
			Logger.t(TAG, "X5 adapter error", e);
			return null;
		}
	}
	/**
	 * Returns null when the name cannot be loaded, so createX5 falls back to WebX5View.
	 */
	private static Class<WebX5View> createX5Class(String className) {
		try {
			Class<?> cls = Class.forName(className);
			return (Class<WebX5View>)cls;
		} catch (Exception e) {
			Logger.t(TAG, "X5 class error", e);
			return null;
		}
	}
	/**
	 * Requires a public constructor taking a single Context; on any failure result stays null.
	 */
	private static <T> T createX5View(Context parent, Class<T> cls) {
		T result = null;
		try {
			Class<?>[] types = new Class<?>[1];
			types[0] = Context.class;
			Constructor<T> con = cls.getConstructor(types);
			Object[] args = new Object[1];
			args[0] = parent;
			Object obj = con.newInstance(args);
			result = cls.cast(obj);
		} catch (Exception e) {
			Logger.t(TAG, "X5 webview error", e);
		}
		return result;
	}
	public static WebX5View createX5(CoreActivity main, JsonModal data, String url) {
		boolean has = data.exist("quickClass");
		boolean notQuick = !has;
		// For quickClass "Foo" the loaded name is VIEW_PREFIX + ".x5.Foo".
		Class<WebX5View> clsX5 = notQuick ? null : createX5Class(CoreActivity.VIEW_PREFIX
				+ ".x5." + data.getString("quickClass"));
		clsX5 = clsX5 == null ? WebX5View.class : clsX5;
		WebX5View wv = createX5View(main, clsX5);
		wv.setHomeUrl(url);
		WebCoreData adp = null;
		if (data.exist("dataClass")) {
			adp = createX5Adapter(data.getString("dataClass"), wv);
		}
		// A port is only requested from an existing adapter, so without one both reach onLoad as
		// null.
		WebCorePort au = adp == null ? null : adp.createWebCorePort(wv);
		// Scrolling defaults to true when the key is absent.
		boolean hasScroll = data.optBoolean("hasScroll", true);
		wv.onLoad(null, false, hasScroll, au, adp, data);
		return wv;
	}

	public static interface X5Render {
		public void onRender(int state);
	}

	public static boolean initX5(final CoreActivity main, final X5Render render, boolean isx5) {
		// With the core already up, render is never called.
		if (QbSdk.isTbsCoreInited())
			return true;
		// A missing core is only reported when isx5 is set; render receives 1 through
		// TaskDispatcher.post and the method returns without starting initialisation.
		if (isx5 && !isX5Installed(main)) {
			if (render != null) {
				TaskDispatcher.post(new Runnable() {
					@Override
					public void run() {
						render.onRender(1);
					}
				});
			}
			return false;
		}
		QbSdk.setTbsListener(new TbsListener() {
			@Override
			public void onDownloadFinish(int i) {
				Logger.t(TAG, "X5 download finish: " + i, Logger.LEVEL_INFO);
			}
			@Override
			public void onDownloadProgress(int i) {
				Logger.t(TAG, "X5 download progress: " + i, Logger.LEVEL_INFO);
			}
			@Override
			public void onInstallFinish(int i) {
				Logger.t(TAG, "X5 install finish: " + i, Logger.LEVEL_INFO);
			}
		});
		// Initialisation completes asynchronously: onRender gets 0 when the view init succeeded
		// and 2 otherwise, so the false returned below means pending.
		QbSdk.initX5Environment(main.getApplicationContext(), new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean inited) {
				Logger.t(TAG, "X5 view inited: " + inited, Logger.LEVEL_INFO);
				if (render != null) {
					render.onRender(inited ? 0 : 2);
				}
			}
			@Override
			public void onCoreInitFinished() {
				Logger.t(TAG, "X5 core inited", Logger.LEVEL_INFO);
			}
		});
		return false;
	}

	public static boolean isWXAppInstalled(Context context) {
		try {
			// An uninstalled package throws, which the catch turns into false.
			PackageInfo pkg = context.getPackageManager().getPackageInfo(
					"com.tencent.mm", PackageManager.GET_SIGNATURES);
			if (pkg != null) {
				// Two levels above the cache dir, e.g. /data/data/app/cache gives /data/data, the
				// parent of app data directories.
				String base = context.getCacheDir().getParentFile().getParent();
				File fl = new File(base + "/com.tencent.mm/app_tbs/core_share/res.apk");
				boolean has = fl.exists();
				Logger.t(TAG, "weixin has " + (has ? "X5" : "no X5"), Logger.LEVEL_WARN);
				return has;
			}
		} catch (Exception e) {
			Logger.t(TAG, "weixin not installed", Logger.LEVEL_WARN);
		}
		return false;
	}

	public static boolean isX5Installed(Context context) {
		// A shared core in the other app's directory, or an SDK-reported version above zero,
		// counts as installed.
		return isWXAppInstalled(context) || QbSdk.getTbsVersion(context) > 0;
	}
}
