/*
 * Runs a MainTimeline pass that registers the device again: onCheck clears the stored aid and uid
 * before verifying, and onDisplay finishes the activity. onAbandon shows a dialog that cannot be
 * cancelled, and its button closes the app.
 */
package com.elleno.onetalk.util;

import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.CommonUtil;

public class MainRtTimeline extends MainTimeline implements DialogInterface.OnClickListener {

    private int step;

    public MainRtTimeline(MainActivity main) {
        super(main);
    }

    public void onAbandon() {
        // An errorMsg of 0 means no string resource, so the text is empty.
        String text = errorMsg != 0 ? main.getString(errorMsg) : "";
        AssistUtil.buildDialog(main).setMessage("更新设备信息出现问题：" + text + "，请关闭重试！")
                .setCancelable(false)
                .setPositiveButton("关闭应用", this)
                .show();
    }

    public void onCheck() {
        CoreInfo core = main.getSetting();
        core.setAid(null);
        core.setUid(null);
        onVerify();
        step = 1;
    }
    public void onPrivacy() {
    }
    public void onVerify() {
        super.onVerify();
    }
    public void onGrant() {
    }
    public void onDisplay() {
        // The toast shows only after onCheck set step to 1 and both ids are set again.
        if (step == 1) {
            CoreInfo core = main.getSetting();
            if (core.getAid() != null && core.getUid() != null) {
                CommonUtil.toast("设备信息已更新，请重新登录。");
            }
        }
        main.finish();
    }
    public void onClick(DialogInterface v, int c) {
        CoreActivity.setAppFlag(true);
        main.finish();
        main.getAppActivity().finish();
    }
}
