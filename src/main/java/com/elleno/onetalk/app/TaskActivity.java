/*
 * Base activity that reports page sessions to UMUtil and hands activity results to an optional
 * TaskPort. appSleep steps through the callbacks: a pause while sleeping sets 1, stop sets 2 and
 * restart sets 3. A resume at 3 calls the onActivate hook that subclasses override.
 */
package com.elleno.onetalk.app;

import android.content.Intent;

import com.elleno.app.QuickActivity;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.stat.UMUtil;

public class TaskActivity extends QuickActivity {

    /**
     * Starts at 0, so isAppSleeping stays true until setAppSleeping(false) stores -1.
     */
    private int appSleep;

    @Override
    public boolean isAppSleeping() {
        return appSleep >= 0;
    }

    public void setAppSleeping(boolean sw) {
        appSleep = sw ? 0 : -1;
    }

    private TaskPort taskPort;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (taskPort != null) {
            taskPort.response(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();
        if (isAppSleeping()) appSleep = 1;
        else appSleep = 0;
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (appSleep == 1) appSleep = 2;
        super.onStop();
    }

    @Override
    protected void onResume() {
        // onActivate runs before super.onResume and before the port is cancelled.
        if (appSleep == 3) this.onActivate();
        if (taskPort != null) {
            taskPort.cancel();
            taskPort = null;
        }
        super.onResume();
        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }

    protected void onActivate() { }

    @Override
    protected void onRestart() {
        if (appSleep == 2) appSleep = 3;
        super.onRestart();
    }

    public TaskPort getTaskPort() {
        return taskPort;
    }

    public void setTaskPort(TaskPort taskPort) {
        this.taskPort = taskPort;
    }
}
