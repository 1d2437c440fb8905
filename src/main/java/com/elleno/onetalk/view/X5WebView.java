/*
 * Builds the web view for a mini-app page, choosing between an X5 renderer from the Tencent TBS
 * SDK and a quick default renderer. onLoad resolves the page URL into its own copy of extra and
 * returns the quick view unless the page is forced or the static useX5 flag is on. Otherwise it
 * asks WebX5Render to init X5: on immediate success it returns the X5 view, else it returns an
 * icon placeholder. onRender later gets the init code and swaps the placeholder, or shows the
 * install dialog first on code 1. Static helpers store the per-user "_use_x5" choice, clear the X5
 * cache and open videos in the TBS player.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsVideo;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebQuickRender;
import com.elleno.webview.WebX5Render;

import java.io.File;

public class X5WebView implements AuxiPort, WebX5Render.X5Render {
	/**
	 * Shared by all instances and static helpers: onRender overwrites it for unforced pages, and
	 * useX5(main, use) sets and saves it.
	 */
	public static boolean useX5 = false;
	private JsonModal extra;
	private boolean force;  //是否强制
	private AuxiModal modal;
	private View placeholder; //渲染之前显示的临时视图
	@Override
	public View onLoad(Object obj, int width, int height, final JsonModal extra) {
		modal = new AuxiModal(obj);
		if(!extra.exist("head")){
			MainRootRender.setTitleColor(modal.getMain());
		}
		this.extra = extra.clone();
		String x5 = this.extra.optString("x5");
		WebCoreView webp = modal.getParent();
		// Any x5 value ending in feedback.html, such as "a/b/feedback.html", is resolved as plain
		// "feedback.html", dropping its directory.
		if(!x5.endsWith("feedback.html")){
			this.extra.put("x5", webp.getAbsoluteUrl(x5));
		}else{ //客服
			this.extra.put("x5", webp.getAbsoluteUrl("feedback.html"));
		}
		force = this.extra.optBoolean("force");
		// With force false and useX5 false the quick view is returned and X5 is never initialised.
		if(!force && !useX5){
			return useQuick();
		}
		//设置X5的存取模块
		this.extra.put("dataClass", X5CoreData.class.getName());
		final CoreActivity main = modal.getMain();
		// True means X5 is ready now; otherwise this object is the callback whose onRender gets
		// the result and swaps the placeholder built below.
		if(WebX5Render.initX5(main, this, true)){
			return WebX5Render.createX5(main, this.extra, this.extra.optString("x5"));
		}
		File folder = QbSdk.getTbsFolderDir(main);
		File flags = new File(folder, "core_share");
		// Logs the modification date and time of the TBS folder and its core_share file; %<tF
		// reuses the previous argument.
		Logger.t("WebX5Render", String.format("X5 folder %tF %<tT | %tF %<tT | %s",
				folder.lastModified(), flags.lastModified(), folder), Logger.LEVEL_INFO);
		FrameLayout page = new FrameLayout(main);
		page.setId(1);
		ImageView iconWeb = new ImageView(main);
		iconWeb.setImageResource(R.drawable.webapp);
		int len = main.getResources().getDimensionPixelSize(R.dimen.head_size);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(len, len);
		// In MainActivity the icon sits one head_size down and is centred horizontally; elsewhere
		// it is centred both ways.
		if(main instanceof MainActivity){
			lp.topMargin = len;
			lp.gravity = Gravity.CENTER_HORIZONTAL;
		}else{
			lp.gravity = Gravity.CENTER;
		}
		page.addView(iconWeb, lp);
		placeholder = page;
		return page;
	}

	@Override
	public void onRender(int code) {
		boolean isX5 = code == 0;
		// Only unforced pages update the global flag, so a forced page's result does not change
		// the default for others.
		if(!force){
			useX5 = isX5;
		}
		BaseLayout baseLy = modal.getBase();
		if(baseLy == null){
			return;
		}
		// Null when onLoad returned a view directly or render has already run.
		if(placeholder == null){
			Logger.t("WebX5Render", "X5 layout incorrect", Logger.LEVEL_WARN);
			return;
		}
		if(code == 1){
			alert(baseLy, placeholder);
		}else{
			render(baseLy, placeholder, isX5);
		}
	}
	/**
	 * Both buttons share listener O, which tells them apart by the which argument.
	 */
	public static void alert(CoreActivity main, DialogInterface.OnClickListener O, DialogInterface.OnCancelListener C){
		AssistUtil.buildDialog(main)
			.setMessage("您系统没有安装增强内核，若继续运行小程序，则系统将使用默认内核。若您无法运行小程序，可以到设置的小程序里面开启增强引擎。")
			.setPositiveButton("安装", O)
			.setNegativeButton("继续", O)
			.setOnCancelListener(C)
			.create().show();
	}
	private void alert(final BaseLayout baseLy, final View placeholder){
		DialogInterface.OnClickListener O = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "Continue" saves X5 as off and renders the quick view; "Install" allows
				// downloads without Wi-Fi and re-runs init, so onRender is called again.
				if(which == DialogInterface.BUTTON_NEGATIVE){
					useX5(baseLy.main, false);
					render(baseLy, placeholder, false);
					return;
				}
				QbSdk.setDownloadWithoutWifi(true);
				WebX5Render.initX5(baseLy.main, X5WebView.this, false);
			}
		};
		DialogInterface.OnCancelListener C = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				useX5(baseLy.main, false);
				render(baseLy, placeholder, false);
			}
		};
		alert(baseLy.main, O, C);
	}
	private void render(BaseLayout baseLy, View placeholder, boolean isX5){
		// Cleared first so a repeated onRender hits the null-placeholder check.
		this.placeholder = null;
		ViewGroup parent = (ViewGroup)placeholder.getParent();
		if(parent == null){
			return;
		}
		ViewGroup.LayoutParams lp = placeholder.getLayoutParams();
		// Removes the parent's last child rather than the placeholder itself, so the placeholder
		// must be that last child; its layout params are reused for the new view.
		parent.removeViewAt(parent.getChildCount() - 1);
		View view;
		if(isX5){
			String x5 = extra.optString("x5");
			view = WebX5Render.createX5(modal.getMain(), extra, x5);
		}else{
			view = useQuick();
		}
		parent.addView(view, lp);
	}
	private View useQuick(){
		String x5 = extra.optString("x5");
		CoreActivity main = modal.getMain();
		WebCoreView wpParent = main.getBaseLayout().getWebParent();
		if(wpParent != null){
			// Records the class name of the parent's coreData in the activity intent before the
			// quick view is built.
			Intent it = main.getIntent();
			it.putExtra("web_data_type", wpParent.coreData.getClass().getName());
		}
		return WebQuickRender.createQuick(modal.getMain(), extra, x5);
	}

	//是否启动X5内核
	public static boolean canUseX5(CoreActivity main){
		String value;
		CoreInfo setting = main.getSetting();
		// With no saved value the default is "2" on KitKat and older, else "0"; only "2" counts as
		// enabled.
		String have = isSuggestedX5() ? "2" : "0";
		value = main.getUserPref(setting.getUid()).getString("_use_x5", have);
		return "2".equals(value);
	}
	public static void useX5(CoreActivity main, boolean use){
		useX5 = use;
		CoreInfo setting = main.getSetting();
		String useV = useX5 ? "2" : "0";
		main.getUserEdit(setting.getUid()).putString("_use_x5", useV).commit();
	}
	public static boolean isSuggestedX5(){
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
	}


	public static void clearCache(Context context){
		// Does nothing while X5 is off or the TBS core is not initialised.
		if(!useX5 || !QbSdk.isTbsCoreInited()){
			return;
		}
		QbSdk.clearAllWebViewCache(context, true);
	}
	private static void openVideo(final CoreActivity main, final String url, final boolean landscape, final WebX5Render.X5Render render){
		DialogInterface.OnClickListener O = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "Continue" or cancel falls back to FixUtil.openVideo; "Install" retries init
				// with the same callback.
				if(which == DialogInterface.BUTTON_NEGATIVE){
					FixUtil.openVideo(main.baseLayout.getWebParent(), url, landscape);
					return;
				}
				QbSdk.setDownloadWithoutWifi(true);
				WebX5Render.initX5(main, render, false);
			}
		};
		DialogInterface.OnCancelListener C = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				FixUtil.openVideo(main.baseLayout.getWebParent(), url, landscape);
			}
		};
		alert(main, O, C);
	}
	public static void openVideo(final CoreActivity main, final String url, final boolean landscape){
		WebX5Render.X5Render render = new WebX5Render.X5Render() {
			@Override
			public void onRender(int code) {
				// Ignores results that arrive after the activity has begun finishing.
				if(main.isFinishing()){
					return;
				}
				if(code == 1){
					openVideo(main, url, landscape, this);
				}else if(code == 0 && TbsVideo.canUseTbsPlayer(main)){
					Bundle extra = null;
					if(landscape){
						extra = new Bundle();
						extra.putBoolean("landscape", true);
					}
					TbsVideo.openVideo(main, url, extra);
				}else{
					CommonUtil.toast("视频组件初始失败");
				}
			}
		};
		// On immediate success the callback is invoked directly with code 0.
		if(WebX5Render.initX5(main, render, true)){
			render.onRender(0);
		}
	}
}
