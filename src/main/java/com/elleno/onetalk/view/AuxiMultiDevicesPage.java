/*
 * Lists the devices the user is logged in on, each with an exit button, and keeps the page in step
 * with fetched device lists. onMessage requests a list when it gets the "loaded" or refresh
 * message. onDeviceList builds the page from the first list and rebuilds the button column from
 * later ones. onClick confirms an exit and sends it, and onExit handles the answer. deviceData
 * holds a copy of the last accepted list, and each button is tagged with its index in it; isLock,
 * position and exitAid carry one exit from the confirm tap to the next list.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.List;

public class AuxiMultiDevicesPage implements AuxiPort,AuxiPost,View.OnClickListener {
	private FixCoreView core;
	private CoreActivity main;
	private JsonModal deviceData;

	private int position;//退出的设备
	/**
	 * Aid of the last device sent for exit. It stays set after a success so that lists requested
	 * before the exit can be spotted. It is cleared on failure or when a list without it arrives.
	 */
	private String exitAid;
	/**
	 * Set from a confirmed exit until onExit runs, so a second confirm is turned away.
	 */
	private boolean isLock;
	private TextView tvDesc;

	@Override
	public View onLoad(Object a, int w, int h, JsonModal param) {
		CoreModal cm = new CoreModal(a);
		main = cm.getMain();

		this.core = new FixCoreView(cm.getMain());
		this.core.setTag("onUpdateAssit()");
		this.core.setAgency(this);
		return this.core;
	}
	private void updateView(JsonModal data) {
		// Child 1 of core is the bottom-aligned button column, the second view initView adds; the
		// icon and tvDesc sit in child 0.
		LinearLayout llContainer = (LinearLayout) this.core.getChildAt(1);
		llContainer.removeAllViews();

		View.OnClickListener listener = this;
		StringBuilder names = new StringBuilder();

		LinearLayout.LayoutParams paType = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height));
		paType.topMargin = main.getResDimensionPixelSize(R.dimen.activity_horizontal_margin);

		// A button's tag is its index i in data, which matches deviceData because onDeviceList
		// clones data into deviceData right before this call.
		for (int i = 0; i < data.length(); i++) {
			JsonModal device = data.asModal(i);
			if (device == null) continue;

			if (i > 0)
				names.append("/");
			// The description prefers aliases, while button labels prefer titles.
			names.append(getDeviceName(i, false));

			PressTextView btn = new PressTextView(llContainer.getContext());
			btn.setTag(i);
			btn.setBackgroundResource(R.drawable.round_button_bg);
			btn.setGravity(Gravity.CENTER);

			btn.setText(String.format("退出 %s ", getDeviceName(i)));
			btn.setTextColor(0xFFFFFFFF);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			btn.setOnClickListener(listener);
			llContainer.addView(btn, paType);

			data.pop();
		}

		tvDesc.setText(String.format("您已在 %s 设备登录", names.toString()));
	}

	private void initView(){
		LinearLayout llContainer = new LinearLayout(core.getContext());
		llContainer.setOrientation(LinearLayout.VERTICAL);
		llContainer.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams paMain = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paMain.topMargin = main.getResDimensionPixelSize(R.dimen.title_height);
		this.core.addView(llContainer, paMain);

		ImageView icon = new ImageView(llContainer.getContext());
		icon.setImageResource(R.drawable.multi_devices);
		int size = this.core.getScaledSize(200);

		LinearLayout.LayoutParams paImage = new LinearLayout.LayoutParams(size, size);
		llContainer.addView(icon, paImage);

		tvDesc = new TextView(llContainer.getContext());
		tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		LinearLayout.LayoutParams paDesc = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		paDesc.topMargin = main.getResDimensionPixelSize(R.dimen.activity_horizontal_margin);
		llContainer.addView(tvDesc, paDesc);

		LinearLayout llPage = new LinearLayout(core.getContext());
		llPage.setOrientation(LinearLayout.VERTICAL);
		int margin = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
		llPage.setPadding(margin,0,margin,0);
		FrameLayout.LayoutParams paPage = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		paPage.bottomMargin = core.getScaledSize(60);
		this.core.addView(llPage, paPage);
	}

	/**
	 * 设置设备业务列表
	 * @param d json对象
	 */
	public void onDeviceList(Object d) {
		if (d == null)return;
		JsonModal data = (JsonModal) d;
		// Only a list with a "devices" entry is handled, though the entries are then read by index
		// from data itself.
		if (data.asModal("devices") == null) return;

		// Core has children only once initView has run, so this branch updates a page already
		// shown and the else branch builds it.
		if (this.core.getChildCount() > 0) {
			// While an exit is pending, its answer updates the list: it finds the device by its index in the list shown.
			if (isLock) {
				data.pop();
				return;
			}
			LinearLayout llContainer = (LinearLayout) core.getChildAt(1);
			if(data.length() > 0) {
				List<String> ids = new ArrayList<>();
				for (int i = 0; i < data.length(); i++) {
					JsonModal entry = data.optModal(i);
					if (entry != null) ids.add(entry.optString("aid"));
				}
				// A list that still holds the device just exited was asked for before the exit: a later one follows.
				if (exitAid != null) {
					// For example, after exiting B from A, B and C, a list of A, B and C is
					// dropped, while a list of A and C clears exitAid and is shown.
					if (ids.contains(exitAid)) {
						data.pop();
						return;
					}
					exitAid = null;
				}

				//通过页面上设备id是否有推送过来的列表中判断是否需要提示哪台设备已退出登录
				for (int i = 0; i < llContainer.getChildCount(); i++) {
					// Tags index the previous deviceData; only the first device missing from the
					// new list gets a toast.
					Object tag = llContainer.getChildAt(i).getTag();
					JsonModal notice = deviceData.optModal(Integer.parseInt(String.valueOf(tag)));
					if (!ids.contains(notice.optString("aid"))) {
						CommonUtil.toast(String.format("%s 已退出登录", getDeviceName(Integer.parseInt(String.valueOf(tag)))));
						break;
					}
				}

				// deviceData is replaced before updateView because getDeviceName reads it with the
				// new indexes.
				this.deviceData = data.clone();
				updateView(data);
			}else {//列表为空表示页面上的设备已退出登录,需提醒并关闭页面
				// The name comes from the first button's entry in the old deviceData, as the new
				// list has none.
				Object tag = llContainer.getChildAt(0).getTag();
				CommonUtil.toast(String.format("%s 已退出登录", getDeviceName(Integer.parseInt(String.valueOf(tag)))));
				this.main.finish();
			}

		} else {
			this.deviceData = data.clone();

			initView();
			updateView(data);
		}

		data.pop();
	}

	private String getDeviceName(int position){//获取指定位置设备名称
		return getDeviceName(position,true);
	}
	/**
	 * With reverse true "title" is read first and "alias" is the fallback; false swaps the order.
	 */
	private String getDeviceName(int position,boolean reverse){//获取指定位置设备名称
		JsonModal notice = deviceData.optModal(position);
		String name = notice.optString(reverse?"title":"alias");
		if(TextUtils.isEmpty(name)){
			name = notice.optString(reverse?"alias":"title");
		}
		return name;
	}

	@Override
	public void onMessage(View m, String cmd, String param) {
		//页面加载或刷新时请求设备列表
		if(TextUtils.equals(param,"loaded") || TextUtils.equals(param,"onUpdateAssit()")) {
			// The task string names onDeviceList, where the list is handled with this page as
			// target.
			AjwxUtil.runAjwxTask(this.main, "onDeviceList@notice.listDevice", null, this);
		}
	}

	/**
	 * 移除指定设备回调
	 */
	public void onExit(Object r) {
		this.isLock = false;
		// Only an Integer 0 counts as success; null, other codes and other types take the failure
		// branch.
		if(r != null && r instanceof Integer && (Integer)r == 0) {
			List<String> names = new ArrayList<>();
			boolean removed = false;
			int removedIndex = -1;
			LinearLayout llContainer = (LinearLayout) core.getChildAt(1);
			// Clears the exited button's tag and gathers title-first names of the other tagged
			// buttons. With tags 0, 1 and 2 and position 1, the button at index 1 is removed and
			// the text lists devices 0 and 2.
			for (int i = 0; i < llContainer.getChildCount(); i++) {
				View child = llContainer.getChildAt(i);
				Object tag = child.getTag();
				if(tag != null) {
					if(Integer.parseInt(String.valueOf(tag)) == position) {
						child.setTag(null);
						removed = true;
						removedIndex = i;
					}else {
						names.add(getDeviceName(Integer.parseInt(String.valueOf(tag))));
					}
				}
			}

			CommonUtil.toast(String.format("退出 %s 成功", getDeviceName(this.position)));
			if(names.isEmpty()) {
				this.main.finish();
			}else {
				if(removed)
					llContainer.removeViewAt(removedIndex);

				tvDesc.setText(String.format("您已在 %s 设备登录", TextUtils.join("/", names)));
			}

		} else {
			// Clearing exitAid lets the next list be shown even when it still holds that device.
			exitAid = null;
			CommonUtil.toast("退出失败，请稍后再试");
		}
	}

	@Override
	public void onClick(final View v) {
		if(this.deviceData == null)
			return;

		final int pos = Integer.parseInt(String.valueOf(String.valueOf(v.getTag())));
		final JsonModal notice = this.deviceData.optModal(pos);
		final String name = getDeviceName(pos);

		AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
								  .setMessage(String.format("确认退出 %s ？", name))
								  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  if(isLock)
										  	return;

										  isLock = true;
										  // Stored before the request, because onExit only
										  // receives a status code. The list may have been
										  // refreshed since the tap: the device is found by its id.
										  position = -1;
										  for (int i = 0; i < deviceData.length(); i++) {
											  if (TextUtils.equals(deviceData.optModal(i).optString("aid"), notice.optString("aid"))) position = i;
										  }
										  // The device is no longer in the current list, so
										  // nothing is sent and the lock is released.
										  if (position < 0) {
											  isLock = false;
											  return;
										  }
										  exitAid = notice.optString("aid");

										  JsonModal mt = new JsonModal(false);
										  mt.put("aid",notice.optString("aid"));
										  AjwxUtil.runAjwxTask(main,"onExit@notice.exitDevice",mt, AuxiMultiDevicesPage.this);
									  }
								  }).setNegativeButton(android.R.string.cancel, null).show();
	}
}
