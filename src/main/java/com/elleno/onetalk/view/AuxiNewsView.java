/*
 * Moves a web page's full-screen custom view into the activity's top container and back, switching
 * orientation and the full-screen window flag. Show and hide requests store a step code and the
 * view in msg and extra and post this object to TaskDispatcher, and run then performs that step.
 * hasCover records whether full screen is on.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elleno.util.AjwxTask;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.EasyCustomView;
import com.elleno.view.WebQuickView;

public class AuxiNewsView extends WebQuickView implements Runnable {

	public AuxiNewsView(Context ctx) {
		super(ctx);
	}

	private int msg;
	private Object extra;
	private boolean hasCover;

	private void setFullScreen(boolean fullScreen) {
		main.setRequestedOrientation(fullScreen ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		WindowManager.LayoutParams attrs = main.getWindow().getAttributes();
		if (fullScreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		main.getWindow().setAttributes(attrs);
	}
	@Override
	public boolean onShowCustomView(EasyCustomView customView) {
		// A second show while covered, or one without a base layout, is refused by calling the
		// view's hidden callback at once.
		if (hasCover || main.baseLayout == null) {
			customView.callback.onCustomViewHidden();
			return true;
		}
		customView.view.setBackgroundColor(Color.BLACK);
		hasCover = true;
		return openTask(201, customView, null);
	}
	@Override
	public boolean onHideCustomView() {
		if (hasCover) {
			hasCover = false;
			// extra still holds the view from step 201, so step 202 removes that same view.
			if (main.baseLayout != null && extra != null)
				return openTask(202, extra, null);
		}
		return true;
	}

	@Override//Back键退出全屏
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && hasCover)
			return onHideCustomView();
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Only one step is pending at a time: a second call before run overwrites msg and extra.
	 */
	public boolean openTask(int w, Object body, AjwxTask back) {
		this.msg = w;
		this.extra = body;
		TaskDispatcher.post(this);
		return true;
	}

	@Override
	public void run() {
		switch (msg) {
		case 201://全屏
			ViewGroup container = main.baseLayout.getTopParent();
			container.addView(((EasyCustomView) extra).view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			main.baseLayout.setTintEnabled(false);
			setFullScreen(true);
			break;
		case 202://退出全屏
			container = main.baseLayout.getTopParent();
			container.removeView(((EasyCustomView) extra).view);
			main.baseLayout.setTintEnabled(true);
			setFullScreen(false);
			((EasyCustomView) extra).callback.onCustomViewHidden();
			extra = null;
			break;
		}
	}
}
