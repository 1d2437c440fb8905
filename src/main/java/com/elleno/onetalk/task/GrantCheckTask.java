/*
 * Asks for the app's full permission set and reports the outcome to an AjwxTask, posting "[1]"
 * when everything is granted and null or "[0]" otherwise. On non-strict vendors run() stores
 * itself under "grant_port" and issues a system request. onRequestPermissionsResult posts the
 * outcome and, on refusal, shows a dialog with an app-settings shortcut. On strict vendors a
 * dialog appears instead, and its positive button runs onShowRationale through TaskDispatcher,
 * which checks each permission group. task is nulled after its one post.
 */
package com.elleno.onetalk.task;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.AjwxTask;
import com.elleno.util.GrantPort;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

public class GrantCheckTask implements Runnable, DialogInterface.OnClickListener, GrantPort {

	private CoreActivity main;

	private AjwxTask task;
	public GrantCheckTask(CoreActivity main, AjwxTask task) {
		this.main = main; this.task = task;
	}

	@Override
	public void run() {
		if(!GrantPermission.isVendorStrict()) {
			main.setShared("grant_port", this);
			ActivityCompat.requestPermissions(main, getGrants(), 0);
			return;
		}
		// asked marks the strict-vendor dialog, so onClick can tell it from the refusal dialog,
		// whose buttons only open settings.
		asked = true;
		AssistUtil.buildDialog(main)
				.setMessage("您若拒绝了部分权限导致功能无法正常使用，需到应用详情手动设置。")
				.setCancelable(false)
				.setNeutralButton("应用详情", this)
				.setPositiveButton("自动检查", this)
				.show();
	}

	private boolean asked;
	public void onClick(DialogInterface dialog, int which) {
		if(asked) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				TaskDispatcher.startReflex(this, "onShowRationale");
				return;
			} else { task.post(null); task = null; }
		}
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			AssistUtil.showAppSettings(main);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int count = 0;
		// GRANTED is 0 and DENIED is -1, so a sum of 0 means all were granted. An empty result
		// array (an interrupted request) counts as refused.
		for (int one : grantResults) count += one;
		if(count == 0 && grantResults.length > 0) { task.post("[1]"); }
		else {
			task.post(null);
			AssistUtil.buildDialog(main).setMessage("您拒绝了部分权限，后期可重新授权。")
				.setNeutralButton("应用详情", this).setPositiveButton("确定", this).show();
		}
		task = null;
	}

	// 逐项检查权限, 全部通过时回传[1], 否则回传[0]
	public void onShowRationale() {
		int count = 0;
		// Each failed group adds one, so any single failure yields "[0]".
		if(!GrantPermission.checkCamera(main, true))     count++;
		if(!GrantPermission.checkAudio(main, true))      count++;
		if(!GrantPermission.checkStorage(main, true))    count++;
		if(!GrantPermission.checkLocation(main, true))   count++;
		if(count == 0) task.post("[1]");
		else task.post("[0]");
		task = null;
	}

	/**
	 * The union of the MainGrantTask and GrantSomeTask lists plus contacts access. Duplicates are
	 * not removed.
	 */
	public static String[] getGrants() {
		ArrayList<String> grants = new ArrayList<>();
		for(String one : MainGrantTask.getGrants()) grants.add(one);
		for(String one : GrantSomeTask.getGrants()) grants.add(one);
		grants.add("android.permission.READ_CONTACTS");
		return grants.toArray(new String[grants.size()]);
	}
	public static boolean isGranted(CoreActivity main) {
		String[] grants = getGrants();
		return GrantPermission.isGranted(main, grants) == grants.length;
	}

}
