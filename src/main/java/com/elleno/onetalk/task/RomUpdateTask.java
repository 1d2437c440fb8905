/*
 * Runs as a Runnable that opens the system update settings screen through the main activity and
 * reports the outcome as an int to the given AjwxTask.
 */
package com.elleno.onetalk.task;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.elleno.app.CoreActivity;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.Logger;

/**
 * 系统固件(ROM) OTA 升级: 交给设备的系统升级程序, isDev 选择开发通道; 结束后回调 task.post
 * (1 已打开系统升级, 0 设备不支持)
 */
public class RomUpdateTask implements Runnable {
    private final Logger log = new Logger(RomUpdateTask.class);
    private final boolean isDev;
    private final AjwxTask task;

    public RomUpdateTask(boolean isDev, AjwxTask task) {
        this.isDev = isDev;
        this.task = task;
    }

    @Override
    public void run() {
        int result = 0;
        CoreActivity main = CoreActivity.getActivity(-1);
        // When getActivity(-1) returns no activity, nothing is opened, no toast is shown and 0 is
        // posted.
        if (main != null) {
            Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
            intent.putExtra("dev", isDev);
            // NEW_TASK starts the settings screen in a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                main.startActivity(intent);
                result = 1;
            } catch (ActivityNotFoundException e) {
                log.d("no system updater", e);
                CommonUtil.toast("设备不支持系统升级");
            }
        }
        if (task != null) task.post(result);
    }
}
