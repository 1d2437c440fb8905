/*
 * Prompts the user to exempt the app from battery optimization through a two-step dialog. run()
 * skips straight on when the exemption already holds. Otherwise the first dialog offers the
 * battery settings, "don't show again" (stored as false under "grant_doze_show"), or close. step
 * tells the first dialog from the follow-up, whose neutral button opens app details. checkDoze is
 * the entry point, but it first consults checkMdm and then canShow, which returns false, so the
 * task is never posted from there.
 */
package com.elleno.onetalk.task;

import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.HwMdm;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.XmMdm;
import com.elleno.util.TaskDispatcher;

public class GrantDozeTask implements Runnable, DialogInterface.OnClickListener {

	private CoreActivity main;
	public GrantDozeTask(CoreActivity main) { this.main = main; }
	@Override
	public void run() {
		if(isGranted(main)) { nextTask(); return; }
		AssistUtil.buildDialog(main)
				.setMessage("您的系统可能对应用启用了电池优化策略，这将影响应用后台消息的接收，建议您关闭应用的电池优化策略。")
				.setCancelable(false)
				.setNeutralButton("电池优化", this)
				.setNegativeButton("不再提示", this)
				.setPositiveButton("关闭", this)
				.show();
	}
	private int step = 0;
	public void onClick(DialogInterface dialog, int which) {
		// In step 0 the neutral button tries to open the battery settings, and nextStep then picks
		// its message by whether that worked. The other two buttons show a reminder of where to
		// find these settings later.
		if(step == 0) {
			nextTask();
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				nextStep(RtcUtil.setIgnoringBatteryOptimizations(main));
				return;
			}
			if(which == DialogInterface.BUTTON_NEGATIVE) setShow(main, false);
			step++; AssistUtil.buildDialog(main)
					.setMessage("您可以到“我的”->“在线保持设置”，重新打开配置界面。或者参考“我的”->“设置”->“视频通话”->“接收通知配置方法”里面的例子，在系统设置里面配置相关选项。")
					.setPositiveButton("好的", this).show();
		}
		else {
			if(which == DialogInterface.BUTTON_NEUTRAL) AssistUtil.showAppSettings(main);
		}
	}
	private void nextTask() {}

	/**
	 * result is whether the settings page opened. true leads to a suggestion to allow background
	 * running, and false says the page could not be opened.
	 */
	private void nextStep(boolean result) {
		step++; String msg;
		if(result) msg = "为了应用能够立即处理系统的后台消息，建议您打开“应用详情”，配置允许后台运行等选项。";
		else msg = "应用无法打开配置界面，可能系统不支持。您可以尝试打开“应用详情”，配置允许后台运行等选项。";
		AssistUtil.buildDialog(main).setMessage(msg)
				.setNeutralButton("应用详情", this).setPositiveButton("关闭", this).show();
	}

	public static void setShow(CoreActivity main, boolean asked) {
		main.getMainEdit().putBoolean("grant_doze_show", asked).commit();
	}
	public static boolean isGranted(CoreActivity main) {
		return RtcUtil.isIgnoringBatteryOptimizations(main);
	}
	public static boolean checkMdm(CoreActivity main) {
		if(HwMdm.canShow(main, 2)) return true;
		if(XmMdm.canShow(main)) return true;
		return false;
	}
	public static void checkDoze(CoreActivity main) {
		if(checkMdm(main)) return;
		if(!canShow(main)) return;
		TaskDispatcher.post(new GrantDozeTask(main));
	}

	public static boolean canShow(CoreActivity main) {
		return false; // 不启用该权限申请
	}

}
