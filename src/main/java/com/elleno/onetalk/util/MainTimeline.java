/*
 * Ties the main activity's startup steps to background work and error handling. It posts or pushes
 * the privacy, grant, check and verify tasks to TaskDispatcher. It picks the error layout, starts
 * a delayed auto update when the conditions allow, and shows a long toast from the stored error
 * resource id.
 */
package com.elleno.onetalk.util;

import android.widget.Toast;

import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.task.MainCheckTask;
import com.elleno.onetalk.task.MainGrantTask;
import com.elleno.onetalk.task.MainPrivacyTask;
import com.elleno.onetalk.task.MainUpdateTask;
import com.elleno.onetalk.task.MainVerifyTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.TaskDelayed;
import com.elleno.util.TaskDispatcher;

/**
 * 主页面时间线
 */
public class MainTimeline {
    protected MainActivity main;
    /**
     * String resource id of the current error. Zero or a negative value means none is set, so
     * onAbandon falls back to info_abandon.
     */
    protected int errorMsg;//错误提示资源ID
    public MainTimeline(MainActivity main){
        this.main = main;
    }
    public int getErrorMsg(){
        return errorMsg;
    }
    public void setErrorMsg(int errorMsg){
        this.errorMsg = errorMsg;
    }
    /**
     * 获取错误布局
     */
    public int getErrorLayout(){
        // Only the lost-uid error gets the second layout; every other value, zero included, gets
        // activity_main.
        if(this.errorMsg == R.string.error_lost_uid) return R.layout.activity_main2;
        return R.layout.activity_main;
    }
    public void onPrivacy(){
        TaskDispatcher.post(new MainPrivacyTask(main));
    }
    public void onGrant(){
        TaskDispatcher.post(new MainGrantTask(main));
    }
    public void onCheck(){
        TaskDispatcher.push(new MainCheckTask(main));
    }
    public void onVerify(){
        TaskDispatcher.push(new MainVerifyTask(main));
    }
    /**
     * 满足条件时延迟启动自动更新
     */
    public void onDisplay(){
        CoreInfo info = main.getSetting();
        // All four checks must pass, and the logout shared value must come back null. Otherwise no
        // update is started.
        if(info != null && info.isAutoUpdate()
                && null == main.getShared("logout", false)
                && AppUtil.hasActiveNetwork(main)
                && MainUpdateTask.canAutoUpdate(main)){
            // The update task is wrapped in TaskDelayed with 3000 rather than started at once.
            TaskDispatcher.start(new TaskDelayed(new MainUpdateTask(main), 3000));
        }
    }
    /**
     * 提示放弃信息
     */
    public void onAbandon(){
        int msgid = errorMsg;
        // For example, errorMsg 0 shows info_abandon, while error_lost_uid shows its own text.
        if(msgid <= 0) msgid = R.string.info_abandon;
        CommonUtil.toast(main.getString(msgid), Toast.LENGTH_LONG, 0);
    }
}
