/*
 * Drives a pull-to-refresh header above a WebCoreView: onLoad builds a PullDownView and registers
 * this object with the core, which then calls the onPull* methods as the user drags. onPullWait
 * calls the page's entry function with 1, shifts the core down by the wait distance and starts a
 * 150 ms frame loop in run. The page answers through onMessage, which shows the result and passes
 * a status back to the core. Icon bitmaps are static, shared by all instances and
 * reference-counted.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnPullDownEvent;
import com.elleno.view.WebCoreView;

/**
 * 下拉刷新辅助视图
 */
public class AuxiPullDown implements AuxiPort, AuxiPost, OnPullDownEvent, CoreFree, Runnable {
	private static Bitmap[] ICONS;
	private static Bitmap[] GIF_ICONS;
	private static int ICONS_REF;
	/**
	 * Each call adds one reference, getIcons included, so each must be matched by one
	 * recycleIcons. Bitmaps are decoded only when none are loaded, and ICONS[1] reuses the first
	 * animation frame.
	 */
	private static void checkIcons(Context ctx) {
		ICONS_REF++;
		if (GIF_ICONS != null)
			return;
		Resources r = ctx.getResources();
		GIF_ICONS = new Bitmap[8];
		GIF_ICONS[0] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh01);
		GIF_ICONS[1] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh02);
		GIF_ICONS[2] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh03);
		GIF_ICONS[3] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh04);
		GIF_ICONS[4] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh05);
		GIF_ICONS[5] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh06);
		GIF_ICONS[6] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh07);
		GIF_ICONS[7] = BitmapFactory.decodeResource(r, R.drawable.pull_refresh08);
		ICONS = new Bitmap[4];
		ICONS[0] = BitmapFactory.decodeResource(r, R.drawable.pull_down);
		ICONS[1] = GIF_ICONS[0];
		ICONS[2] = BitmapFactory.decodeResource(r, R.drawable.pull_success);
		ICONS[3] = BitmapFactory.decodeResource(r, R.drawable.pull_failure);
	}

	/** 获取图标 [0]动画 [1]静止 */
	public static Bitmap[][] getIcons(Context ctx) {
		checkIcons(ctx);
		return new Bitmap[][] { GIF_ICONS, ICONS };
	}

	/** 销毁图标 */
	public static void recycleIcons() {
		// Frees nothing while references remain: with two views loaded, the first destroy takes
		// the count from 2 to 1 and returns. Resetting to 0 stops a surplus call from leaving it
		// negative.
		if (--ICONS_REF > 0)
			return;
		ICONS_REF = 0;
		if (ICONS != null) {
			for (int i = 0; i < ICONS.length; i++)
				if (ICONS[i] != null) {
					ICONS[i].recycle();
					ICONS[i] = null;
				}
			ICONS = null;
		}
		if (GIF_ICONS != null) {
			for (int i = 0; i < GIF_ICONS.length; i++)
				if (GIF_ICONS[i] != null) {
					GIF_ICONS[i].recycle();
					GIF_ICONS[i] = null;
				}
			GIF_ICONS = null;
		}
	}

	private WebCoreView core;
	private String entry;
	private PullDownView pull;
	/**
	 * -1 means the core is not shifted, -2 means its layout params have no margins, and any other
	 * value is the saved top margin.
	 */
	private int top_margin = -1;
	/**
	 * Returns null when core is not a WebCoreView; otherwise the view's wait distance is
	 * registered as the core's pull-down distance and h as its maximum.
	 */
	public View onLoad(Object core, int w, int h, JsonModal mete) {
		this.core = core instanceof WebCoreView ? (WebCoreView)core : null;
		if (this.core == null)
			return null;
		this.entry = mete.optString("entry");
		this.pull = new PullDownView(this.core.main);
		pull.setMeasure(this.core.getScaledSize(50),
				this.core.getScaledSize(5),
				this.core.getScaledSize(14),
				this.core.getScaledSize(18));
		pull.setAgency(this);
		AuxiPullDown.checkIcons(this.core.main);
		this.core.setPullDown(pull.getWaitDistance(), true, this);
		this.core.setPullDownMax(h);
		return this.pull;
	}

	//////// 事件代理 ////////
	public void onPullStart() {
		this.core.onBlurTouch();
		this.pull.setIconMode(1);
		this.pull.setDragIcon(ICONS[0]);
		this.pull.setDragText("下拉刷新");
		this.pull.invalidate();
	}

	public void onPullMove(int pd) {
		this.pull.setDistance(pd);
		this.pull.invalidate();
	}

	public void onPullOver(boolean over) {
		this.pull.setDragText(over ? " 松开刷新" : "下拉刷新");
	}

	/**
	 * Returns once the shared icons have been recycled, since the lookups below index the static
	 * array.
	 */
	public void onPullWait() {
		if (ICONS == null) {
			return;
		}
		this.pull.setDistance(pull.getWaitDistance());
		this.pull.setIconAngle(0);
		this.pull.setIconMode(2);
		this.pull.setDragIcon(ICONS[1]);
		this.pull.setDragText("请稍后");
		this.pull.invalidate();
		this.core.evalJavascript(String.format("%s(1)", entry));
		this.lockPosition();
		// Starts the loop in run, which reposts itself every 150 ms until nextIconFrame returns
		// false.
		this.pull.postDelayed(this, 150);
	}
	private int gif_idx;
	public void run() {
		if (!this.pull.nextIconFrame())
			return;
		this.gif_idx++;
		// Cycles through the eight frames, so index 7 wraps back to 0.
		this.gif_idx %= GIF_ICONS.length;
		this.pull.setDragIcon(GIF_ICONS[this.gif_idx]);
		this.pull.invalidate();
		this.pull.postDelayed(this, 150);
	}

	public void onPullLock() {
		this.core.onBlurTouch();
	}

	public void onPullEnd() {
		this.pull.setDistance(0);
		this.pull.invalidate();
		this.unlockPosition();
	}

	public void onMessage(View src, String msg, String sub) {
		// Results apply only while the header rests at the wait distance, and "wait" only while it
		// is fully closed.
		if ("end-ok".equals(msg)) {
			if (pull.getDistance() != pull.getWaitDistance())
				return;
			boolean suc = true;
			String txt = null;
			// "-1" shows the failure icon, null or "-2" a plain success, "0" no new items, and any
			// other value such as "5" is shown as the number of new items.
			if ("-1".equals(sub)) {
				suc = false;
				txt = "网络好像有问题喔！";
			}
			else if (sub == null || "-2".equals(sub))
				txt = "刷新成功";
			else {
				txt = "0".equals(sub) ? "暂时没有新的内容" : "已获取" + sub + "条新的内容";
			}
			this.pull.setIconMode(0);
			this.pull.setDragIcon(ICONS[suc ? 2 : 3]);
			this.pull.setDragText(txt);
			this.pull.invalidate();
			// The result stays visible for 500 ms before the core gets status -1.
			TaskDispatcher.post(new Runnable() {
				public void run() {
					AuxiPullDown.this.core.setPullDownStatus(-1);
				}
			}, 500);
		}
		else if ("end-cancel".equals(msg)) {
			if (pull.getDistance() != pull.getWaitDistance())
				return;
			this.core.setPullDownStatus(-1);
		}
		else if ("wait".equals(msg)) {
			if (this.pull.getDistance() != 0)
				return;
			this.core.setPullDownStatus(-2);
		}
	}

	public void destroy() {
		this.pull.setIconMode(0);
		this.core.setPullDownStatus(-3);
		AuxiPullDown.recycleIcons();
	}

	private void lockPosition() {
		if (this.top_margin != -1)
			return;
		ViewGroup.LayoutParams p = this.core.getLayoutParams();
		if (!(p instanceof ViewGroup.MarginLayoutParams)) {
			this.top_margin = -2;
			return;
		}
		ViewGroup.MarginLayoutParams p2 = (ViewGroup.MarginLayoutParams)p;
		this.top_margin = p2.topMargin;
		// With a wait distance of 50 and top margin 0 the margin becomes 50; a RelativeLayout's
		// bottom margin drops by 50 to offset it, other layouts pin the height to the current
		// height.
		p2.topMargin += this.pull.getWaitDistance();
		if (p2 instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams)p2;
			p3.bottomMargin -= this.pull.getWaitDistance();
		}
		else {
			p2.height = this.core.getHeight();
		}
		this.core.setSizeChangedFlag(false);
		this.core.setLayoutParams(p);
	}
	private void unlockPosition() {
		// Does nothing without a saved margin; a -2 state stays in place, so later locks are
		// skipped as well.
		if (this.top_margin < 0)
			return;
		ViewGroup.LayoutParams p = this.core.getLayoutParams();
		if (!(p instanceof ViewGroup.MarginLayoutParams)) {
			return;
		}
		ViewGroup.MarginLayoutParams p2 = (ViewGroup.MarginLayoutParams)p;
		p2.topMargin = this.top_margin;
		if (p2 instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams)p2;
			p3.bottomMargin += this.pull.getWaitDistance();
		}
		else {
			p2.height = this.core.getHeight();
		}
		this.top_margin = -1;
		this.core.setSizeChangedFlag(true);
		this.core.setLayoutParams(p);
	}
}
