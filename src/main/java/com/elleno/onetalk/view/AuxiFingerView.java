/*
 * Shows a fingerprint prompt panel and reports the outcome to the script callback named by the
 * "entry" attribute. onLoad builds the panel from the attribute values, and onShow starts system
 * authentication through LockScreen. If authentication cannot start, "0" is posted at once.
 * Results then arrive as onMessage calls: "Succeeded" posts "1" and "Failed" posts "-2", while a
 * click on the cancel button posts that button's tag. The CancellationSignal is kept in `cancel`
 * only while authentication is pending. The click, failure and destroy paths cancel it and clear
 * the field.
 */
package com.elleno.onetalk.view;

import android.os.CancellationSignal;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.LockScreen;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

/**
 * 指纹认证 (请求系统的指纹识别)。
 * 参数:
 * 	entry: 回调函数
 * 	message: 显示的消息
 * 	cancelButton: 取消按钮
 * 	cancelColor: 取消按钮颜色
 * 返回:
 *   entry: (状态)
 */
public class AuxiFingerView implements AuxiPort, AuxiPost, OnShowEvent, CoreFree, View.OnClickListener {
	/**
	 * Holds a CoreModal over the host; onShow, onClick, onMessage and destroy all dereference it,
	 * so onLoad must run first.
	 */
	private CoreModal core;
	private String entry;
	private CancellationSignal cancel;

	public View onLoad(Object host, int kind, int ui, JsonModal attr) {
		core = new CoreModal(host);
		entry = attr.optString("entry");

		View view = core.getScaledLayout(R.layout.content_lock_finger);
		// The backdrop is tinted only for an AuxiLayout root, but destroy resets the tint to 0 in
		// every case.
		if (view instanceof AuxiLayout) {
			((AuxiLayout)view).setAgency(this);
			core.getBase().setTintShadow(
					core.getMain().getResColor(R.color.alert_shadow));
		}
		// A clickable root consumes touches, so they do not fall through to views beneath the
		// panel.
		view.setClickable(true);

		String message = attr.optString("message");
		// A null message keeps the layout's default text; onMessage with a null type can replace
		// it later.
		if (message != null) {
			TextView text = view.findViewById(R.id.alert_text);
			text.setText(message);
		}

		TextView cancel = view.findViewById(R.id.alert_cancel);
		cancel.setOnClickListener(this);
		ButtonColor color = new ButtonColor();
		AppUtil.setBackgroundDrawable(cancel, color);

		// 0 means no color was given, so the button keeps its layout color.
		int cancelColor = attr.optInt("cancelColor");
		if (cancelColor != 0) { cancel.setTextColor(cancelColor); }
		String cancelButton = attr.optString("cancelButton");
		if (cancelButton != null) { cancel.setText(cancelButton); }

		return view;
	}

	@Override
	public void onShow(View agent) {
		CancellationSignal signal = new CancellationSignal();
		// The signal is stored only when authentication really started; otherwise nothing is
		// pending and the callback gets "0" immediately.
		if (LockScreen.authenticate(core.getMain(), signal, this)) {
			this.cancel = signal;
		}else{
			if (entry != null) { core.post("0", entry); }
		}
	}

	@Override
	public void onClick(View view) {
		// Only tagged views report, and the tag text is the status passed to the callback.
		if (view.getTag() == null) return;
		if (entry != null) { core.post(view.getTag().toString(), entry); }
		if (cancel != null) {
			cancel.cancel();
			cancel = null;
		}
	}

	@Override
	public void onMessage(View agent, String value, String type) {
		if ("Succeeded".equals(type)) {
			if (entry != null) { core.post("1", entry); }
			// Authentication has already finished on success, so the signal is just dropped rather
			// than cancelled.
			cancel = null;
		}else if ("Failed".equals(type)) {
			if (entry != null) { core.post("-2", entry); }
			if (cancel != null) {
				cancel.cancel();
				cancel = null;
			}
		}else if ("cancel".equals(type)) {
			TextView text = agent.findViewById(R.id.alert_cancel);
			text.setText(value);
		}else if (type == null) {
			TextView text = agent.findViewById(R.id.alert_text);
			text.setText(value);
		}
	}

	@Override
	public void destroy() {
		// Clears the tint set in onLoad and stops any authentication still waiting for a finger.
		core.getBase().setTintShadow(0);
		if (cancel != null) {
			cancel.cancel();
			cancel = null;
		}
	}
}
