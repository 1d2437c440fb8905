/*
 * Requests camera, audio and location permissions, then sets "grant_some" in preferences and can
 * chain to the battery-optimization check. run() skips the dialog when all four are already
 * granted or the vendor is strict. Otherwise the dialog's single button calls
 * GrantPermission.grant with this object as the result port. nextTask runs whether the user grants
 * or refuses, so isSafe only says the step was passed, not that the permissions were given.
 */
package com.elleno.onetalk.task;

import android.Manifest;
import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.GrantPort;

public class GrantSomeTask implements Runnable, DialogInterface.OnClickListener, GrantPort {

	private CoreActivity main;
	/**
	 * This constructor leaves doze false, so the chained battery check never runs.
	 */
	public GrantSomeTask(CoreActivity main) { this.main = main; }
	private boolean doze;
	public GrantSomeTask(CoreActivity main, boolean doze) {
		this.main = main; this.doze = doze;
	}

	@Override
	public void run() {
		if(isGranted(main) || GrantPermission.isVendorStrict()) {
			nextTask(); return;
		}
		try {
			AssistUtil.buildDialog(main)
					.setMessage("为了完整使用聊天和视频通话功能，部分权限需要您的授权：相机、录音、定位。若您拒绝部分权限，后期可以到设置重新授权。")
					.setCancelable(false)
					.setPositiveButton("授权", this)
					.show();
		} catch (Exception err) { main.log.d("show error", err); }
	}

	public void onClick(DialogInterface dialog, int which) {
		// When grant returns true, nextTask runs at once. Otherwise it runs later from
		// onRequestPermissionsResult.
		if(GrantPermission.grant(main, getGrants(), 0, null, this)) nextTask();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		nextTask();
	}

	private void nextTask() {
		main.getMainEdit().putBoolean("grant_some", true).commit();
		if(doze) GrantDozeTask.checkDoze(main);
	}

	public static boolean isSafe(CoreActivity main) {
		return main.getMainPref().getBoolean("grant_some", false);
	}

	public static boolean isGranted(CoreActivity main) {
		String[] grants = getGrants();
		return GrantPermission.isGranted(main, grants) == grants.length;
	}
	/**
	 * The two location entries are requested together, and isGranted needs all four.
	 */
	public static String[] getGrants() {
		return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	}

}
