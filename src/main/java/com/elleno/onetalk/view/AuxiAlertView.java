/*
 * Shows a modal alert page built from a JSON parameter set: message text plus optional cancel and
 * OK buttons. The user's choice goes back to the "entry" target through the host's post call.
 * onLoad inflates the layout, wires the listeners and applies labels and colors. onTouch turns a
 * backdrop tap into "-1", onClick forwards a button's tag, and onMessage relabels parts later.
 * destroy clears the shadow tint that onLoad may have set.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

/**
 消息提示组件：
 */
public class AuxiAlertView implements AuxiPort, AuxiPost
	, CoreFree, View.OnTouchListener, View.OnClickListener {
	private CoreModal core;
	/**
	 * Backdrop tap detector; onLoad sets it to null when the cancel button is hidden, so the
	 * backdrop then stops producing a "-1" result.
	 */
	private EasyTouchEvent tap;
	public View onLoad(Object handle, int width, int height, JsonModal p) {
		core = new CoreModal(handle);
		// A null entry makes every touch and click handler post nothing.
		entry = p.optString("entry");

		View view = core.getScaledLayout(R.layout.view_alert_page);
		if(view instanceof AuxiLayout) {
			((AuxiLayout)view).setAgency(this);
			// The tint is only set when the root is an AuxiLayout, but destroy resets it to 0
			// either way.
			core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
		}

		tap = new EasyTouchEvent();
		// The root returns true from onTouch and consumes touches; the first child gets a click
		// listener so taps on the dialog body stay there instead of reaching the backdrop handler.
		view.setOnTouchListener(this);
		((ViewGroup)view).getChildAt(0).setOnClickListener(this);

		String text = p.optString("message");
		if (text != null) {
			((TextView)view.findViewById(R.id.alert_text)).setText(text);
		}
		TextView mc = (TextView)view.findViewById(R.id.alert_cancel);
		mc.setOnClickListener(this);
		AppUtil.setBackgroundDrawable(mc, new ButtonColor());
		TextView ok = (TextView)view.findViewById(R.id.alert_ok);
		ok.setOnClickListener(this);
		AppUtil.setBackgroundDrawable(ok, new ButtonColor());

		// A color of 0 counts as unset, so fully transparent black cannot be chosen as a text
		// color.
		int color = p.optInt("cancelColor");
		if (color != 0) {
			mc.setTextColor(color);
		}
		text = p.optString("cancelButton");
		if (text != null) {
			// An empty label hides the button and the divider line; for cancel it also drops the
			// backdrop detector.
			if (text.length() == 0) {
				mc.setVisibility(View.GONE);
				tap = null;
				view.findViewById(R.id.line).setVisibility(View.GONE);
			} else {
				mc.setText(text);
			}
		}
		color = p.optInt("okColor");
		if (color != 0) {
			ok.setTextColor(color);
		}
		text = p.optString("okButton");
		if (text != null) {
			if (text.length() == 0) {
				ok.setVisibility(View.GONE);
				view.findViewById(R.id.line).setVisibility(View.GONE);
			} else {
				ok.setText(text);
			}
		}
		return view;
	}
	public boolean onTouch(View view, MotionEvent event) {
		// tap.touchEvent decides when a touch sequence counts as a tap; onTouch still returns true
		// for every event.
		if (tap != null && tap.touchEvent(event) && entry != null) {
			core.post("-1", entry);
		}
		return true;
	}
	private String entry;
	public void onClick(View view) {
		// A button's result is its tag as a string; views without a tag post nothing.
		if (view.getTag() == null) return;
		if (entry != null) {
			core.post(view.getTag().toString(), entry);
		}
	}
	/**
	 * Path "ok" or "cancel" relabels that button; any other path, including null, replaces the
	 * message text.
	 */
	public void onMessage(View rootView, String message, String path) {
		if ("ok".equals(path)) {
			TextView mc = (TextView)rootView.findViewById(R.id.alert_ok);
			mc.setText(message);
			return;
		}
		if ("cancel".equals(path)) {
			TextView mc = (TextView)rootView.findViewById(R.id.alert_cancel);
			mc.setText(message);
			return;
		}
		TextView mc = (TextView)rootView.findViewById(R.id.alert_text);
		mc.setText(message);
	}

	public void destroy() {
		core.getBase().setTintShadow(0);
	}
}
