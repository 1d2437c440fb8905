/*
 * Shows the app's version and runs an update check in place. onLoad builds the view and calls
 * updateState, and any state other than 1 pushes a cached MainUpdateTask. That task's result
 * callback wraps the data in a JsonModal and routes it through TaskDispatcher.post to
 * updateResult, which picks the status, button or progress layout by code. isLock blocks a second
 * check until a result arrives. In developer mode, toggled by a "right" message, quick taps on the
 * iv_nn view open system settings and a long press opens a settings page.
 */
package com.elleno.onetalk.view.tv;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.UpdateInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.task.MainUpdateTask;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressTextView;

import java.util.Calendar;
import java.util.Date;

/// 关于页面，显示版本号及更新状态
public class AuxiAboutPage implements AuxiPort, AuxiPost, View.OnClickListener, View.OnLongClickListener {
	private CoreModal modal;
	private CoreActivity main;
	private FixCoreView core;
	private ProgressBar pbUpdate;
	private ImageView ivUpdate;
	private PressTextView tvBtn;
	private TextView tvUpdate, tvVersion;
	private MainUpdateTask updateTask;
	private AjwxTask resultTask;
	private boolean isLock;

	@Override public View onLoad(Object handle, int width, int height, JsonModal data) {
		modal = new CoreModal(handle);
		main = modal.getMain();
		core = (FixCoreView)modal.getScaledLayout(R.layout.title_bar_layout);
		initView();
		// A state of 1 shows "up to date" at once; any other value, including an absent one,
		// begins a check.
		updateState(data.optInt("state"));
		core.setAgency(this);
		return core;
	}

	private void initView() {
		tvUpdate = core.findViewById(R.id.tv_tt);
		pbUpdate = core.findViewById(R.id.pb_mm);
		ivUpdate = core.findViewById(R.id.iv_member_arrow);
		tvVersion = core.findViewById(R.id.tv_vv);
		tvBtn = core.findViewById(R.id.tv_jj);
		tvBtn.setOnClickListener(this);
		core.findViewById(R.id.iv_nn).setOnClickListener(this);
		core.findViewById(R.id.iv_nn).setOnLongClickListener(this);

		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		TextView tvTip =  core.findViewById(R.id.tv_tip);
		// The notice year is read from the current clock, so it follows the device date.
		tvTip.setText(String.format("© %d EXAMPLECO 保留所有权利", calendar.get(Calendar.YEAR)));
	}

	private void updateVersion(String fullVer, int code) {
		TextView ver = core.findViewById(R.id.tv_vv);
		// For example, versionName "1.2.0" with versionCode 45 shows "1.2.0 (Build 45)".
		ver.setText(String.format("%s (Build %d)", fullVer, code));
	}

	private void updateState(int state) {
		// Every call first recenters both text lines and hides the button, undoing the
		// left-shifted layout that updateStateWithBtn uses for code 4.
		tvBtn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rLay = (RelativeLayout.LayoutParams)tvUpdate.getLayoutParams();
		rLay.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rLay.leftMargin = 0;
		tvUpdate.setLayoutParams(rLay);
		rLay = (RelativeLayout.LayoutParams)tvVersion.getLayoutParams();
		rLay.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rLay.leftMargin = 0;
		tvVersion.setLayoutParams(rLay);

		if (state != 1) {
			// While a check is pending the call returns here, so neither the status text nor the
			// version line is touched.
			if (isLock) return;
			isLock = true;
			ivUpdate.setVisibility(View.GONE);
			pbUpdate.setVisibility(View.VISIBLE);
			tvUpdate.setText("正在检测新版本...");
			// This must run before the push, which reads the updateTask field it fills.
			createUpdateTask();  // 检测版本
			TaskDispatcher.push(updateTask);
		} else {
			ivUpdate.setVisibility(View.VISIBLE);
			pbUpdate.setVisibility(View.GONE);
			tvUpdate.setText("系统已是最新版本");
			rLay =(RelativeLayout.LayoutParams) ivUpdate.getLayoutParams();
			rLay.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tv_tt);
			rLay.addRule(RelativeLayout.LEFT_OF, R.id.tv_tt);
			ivUpdate.setLayoutParams(rLay);
		}

		PackageInfo pInfo = main.getPackageInfo();
		updateVersion(String.format("%s", pInfo.versionName), pInfo.versionCode);
	}

	private void updateStateWithBtn(int state, UpdateInfo info) {
		pbUpdate.setVisibility(View.GONE);
		tvBtn.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams txtP = (RelativeLayout.LayoutParams) tvUpdate.getLayoutParams();
		// Centering is removed so each case can set its own left margin; the params take effect
		// only when they are applied after the switch.
		txtP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams verP = (RelativeLayout.LayoutParams) tvVersion.getLayoutParams();
		verP.removeRule(RelativeLayout.CENTER_HORIZONTAL);
		switch (state) {
			case 2: {
				ivUpdate.setVisibility(View.GONE);
				tvBtn.setText("下载");
				tvUpdate.setText("发现新版本");
				txtP.leftMargin = 0;
				verP.leftMargin = 0;
				break;
			}
			case 3: {
				ivUpdate.setVisibility(View.GONE);
				tvBtn.setText("重新下载");
				tvUpdate.setText("下载失败");
				txtP.leftMargin = 0;
				verP.leftMargin = 0;
				break;
			}
			case 4: {
				ivUpdate.setVisibility(View.VISIBLE);
				tvBtn.setText("重新启动");
				tvUpdate.setText("重新启动即可完成更新");
				// For code 4 both lines shift right by the scaled 38 to leave room for the icon,
				// which is re-anchored to the bottom of the version line and no longer placed left
				// of the status text.
				verP.leftMargin = txtP.leftMargin = modal.getScaledSize(38);
				RelativeLayout.LayoutParams rLay = (RelativeLayout.LayoutParams) ivUpdate.getLayoutParams();
				rLay.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.tv_vv);
				rLay.removeRule(RelativeLayout.LEFT_OF);
				ivUpdate.setLayoutParams(rLay);
				break;
			}
			default: {
				break;
			}
		}
		tvUpdate.setLayoutParams(txtP);
		tvVersion.setLayoutParams(verP);
	}

	private void updateStateWithProgress(int percent) {
		ivUpdate.setVisibility(View.GONE);
		pbUpdate.setVisibility(View.VISIBLE);
		tvBtn.setVisibility(View.GONE);
		RelativeLayout.LayoutParams rLay = (RelativeLayout.LayoutParams)tvUpdate.getLayoutParams();
		rLay.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rLay.leftMargin = 0;
		tvUpdate.setLayoutParams(rLay);
		rLay = (RelativeLayout.LayoutParams)tvVersion.getLayoutParams();
		rLay.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tvVersion.setLayoutParams(rLay);
		// A negative percent shows the label without a number; 42 gives "(42%)", since %% prints a
		// literal percent sign.
		if (percent >= 0) {
			tvUpdate.setText(String.format("正在更新系统版本(%d%%)", percent));
		} else {
			tvUpdate.setText("正在更新系统版本");
		}
	}

	// code: -1 正在检测更新, 1 已是最新版本, 2 发现新版本,
	// 3 下载失败, 4 新版本已下载完毕, 5 更新进度(percent)
	private void updateResult(JsonModal md) {
		int code = md.optInt("code");
		switch (code) {
			case -1:
			case 1: {
				updateState(code);
				break;
			}
			case 2:
			case 4:
			case 3: {
				UpdateInfo info = null;
				// For codes 2, 3 and 4 an UpdateInfo is built only when an info object exists;
				// otherwise null is passed on.
				if (md.asModal("info") != null) {
					info = md.toClass(UpdateInfo.class);
					md.pop();
				}
				updateStateWithBtn(code, info);
				break;
			}
			case 5: {
				updateStateWithProgress(md.optInt("percent"));
				break;
			}
		}
	}

	private void updateResultOnUi(final JsonModal md) {
		// The task callback does no view work itself; the layout changes run from the Runnable
		// handed to TaskDispatcher.post.
		TaskDispatcher.post(new Runnable() {
			@Override public void run() {
				updateResult(md);
			}
		});
	}

	private AjwxTask createResultTask() {
		// One result callback is created and reused for every check.
		if (resultTask != null) {
			return resultTask;
		}
		resultTask = new AjwxTask() {
			@Override public void run() {
			}
			@Override public void post(Object data) {
				// The lock is released on any result, even one without a code that is then
				// ignored, so a later updateState call can start a new check.
				isLock = false;
				JsonModal md = new JsonModal(data);
				if (md.exist("code") == false) {
					return;
				}
				updateResultOnUi(md);
			}
		};
		return resultTask;
	}

	private MainUpdateTask createUpdateTask() {
		// The same task is reused on repeated checks, and its results go to the callback from
		// createResultTask.
		if (updateTask != null) {
			return updateTask;
		}
		updateTask = new MainUpdateTask(main, createResultTask(), 2);
		return updateTask;
	}

	private boolean isDev;
	private long mClickMs;
	private int mClickCount;

	private void openSettings() {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		main.startActivity(intent);
		// Clearing the tap timer and count after launching lets the next tap series start fresh.
		mClickMs = 0;
		mClickCount = 0;
	}

	@Override
	public void onMessage(View view, String msg, String type) {
		if ("right".equals(type)) {
			isDev = !isDev;
		}
	}

	@Override public void onClick(View v) {
		if (v == tvBtn) {
			// tvBtn becomes visible only through updateStateWithBtn, which runs only after
			// updateTask has produced a result, so the field is set here.
			updateTask.onClick(null, -1);
			return;
		}

		// 连续3次点击打开系统设置
		if (v.getId() == R.id.iv_nn) {
			if (!isDev) return;  // 仅开发模式有
			if (mClickCount == -1) {
				return;
			}
			long nowMs = System.currentTimeMillis();
			// A gap of 300 ms or more since the previous tap restarts the count, and performClick
			// re-enters this method with mClickMs cleared, so this tap counts as the first. Taps
			// at 0, 120 and 250 ms reach three and open settings; taps at 0 and 400 ms leave the
			// count at one.
			if ((mClickMs != 0) && ((nowMs - mClickMs) >= 300)) {
				mClickMs = 0;
				mClickCount = 0;
				v.performClick();
			} else {
				mClickMs = nowMs;
				if (++mClickCount >= 3) {
					mClickCount = -1;
					openSettings();
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int vid = v.getId();
		if (vid == R.id.iv_nn && isDev) {
			JsonModal modal = new JsonModal(Boolean.FALSE);
			modal.put("url", "setting.html");
			modal.put("intent", "PlusFullScreenActivity");
			modal.push("extra", Boolean.FALSE);
			modal.push("head", Boolean.FALSE);
			modal.put("key", "tv.AuxiTitleBar");
			modal.put("text", "设置");
			modal.put("height", Integer.valueOf(64));
			// The two pops match the two pushes, returning to the top level before the modal is
			// handed to the "open" request.
			modal.pop();
			modal.pop();
			AjwxUtil.runAjwxTask(this.modal.getWeb(), "open", modal, null);
			// Returning false leaves the long press unconsumed, so Android may still deliver a
			// click for the same touch.
			return false;
		}
		return false;
	}
}
