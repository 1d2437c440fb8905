/*
 * Shows a logout or update notice and runs the server logout for a CoreActivity. While the static
 * alert flag is set, logout does nothing; without a base layout it stores the mode under the
 * shared key logout. Mode 2 logs out at once with report set and no dialog, and mode -1, or a
 * single activity in CORE_LIST, posts a task whose run shows the dialog. For modes other than -1,
 * run then calls onClick(null, 0) itself, so the logout does not wait for the button, and done
 * keeps the later button press from repeating it.
 */
package com.elleno.onetalk.util;

import android.content.DialogInterface;
import android.content.Intent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;

public class LogoutTask implements Runnable, DialogInterface.OnClickListener {

    private static boolean alert;
    private CoreActivity main;
    private boolean done;
    private int mode;
    private String reason;

    public LogoutTask(CoreActivity main, int mode, String resaon) {
        this.main = main;
        this.mode = mode;
        this.reason = resaon;
    }
    public void onClick(DialogInterface d, int c) {
        // The positive button passes BUTTON_POSITIVE, -1, so alert is cleared; the direct call
        // from run passes 0 and keeps it set. Mode -1 opens MainActivity with the repair extra on
        // each press.
        if (c != 0) {
            alert = false;
        }
        if (mode == -1) {
            try {
                Intent intent = new Intent(main, MainActivity.class);
                intent.putExtra("repair", true);
                main.startActivity(intent);
            } catch (Exception e) {
                main.log.d("open error", e);
            }
            return;
        }
        if (done) {
            return;
        }
        done = true;
        if (main.isFinishing()) {
            return;
        }
        if (main.baseLayout == null) {
            return;
        }
        CoreInfo core = main.getSetting();
        if (core == null) return;
        if (core.getRegStatus() == 0) return;
        WebCoreView page = main.getBaseLayout().getWebPort(0);
        if (page == null) return;
        JsonModal data = null;
        if (mode == 2) {
            data = new JsonModal(false);
            data.put("report", true);
        }
        AjwxUtil.runAjwxTask(page, "onLogout@user.logout", data, this);
    }
    public void run() {
        String reason = "您的登录信息已过期，请重新登录！";
        // Mode 1 always uses its own text; other modes use the given reason or else the expiry
        // text.
        if (mode == 1) {
            reason = "您的账号已在其它终端登录。如果这不是您的操作，您的密码已经泄露，请尽快重新登录，修改登录密码。";
        } else if (this.reason != null) {
            reason = this.reason;
        }
        AssistUtil.buildDialog(main)
                .setMessage(reason)
                .setCancelable(false)
                .setPositiveButton(mode == -1 ? "更新" : "确定", this)
                .show();
        if (mode == -1) {
            return;
        }
        CoreInfo inst = main.getSetting();
        if (inst == null) return;
        if (inst.getRegStatus() <= 0) return;
        onClick(null, 0);
    }
    public void onLogout(Object data) {
        // Finishes from getActivity(-1) up the parent chain until reaching getAppActivity's
        // activity, then shows home.
        CoreActivity last = main.getAppActivity();
        CoreActivity curr = CoreActivity.getActivity(-1);
        if (curr != last) {
            do {
                curr.finish();
                curr = curr.parent;
            } while (curr != last);
        }
        MainRootRender.showHome();
    }

    public static void logout(int mode, String msg) {
        if (alert) {
            return;
        }
        CoreActivity parent = CoreActivity.getActivity(0);
        if (parent == null || parent.isFinishing()) {
            return;
        }
        if (parent.baseLayout == null) {
            parent.setShared("logout", String.valueOf(mode));
            return;
        }
        if (mode == 2) {
            new LogoutTask(parent, mode, null).onClick(null, 0);
            return;
        }
        if (mode == -1 || CoreActivity.CORE_LIST.size() <= 1) {
            alert = true;
            TaskDispatcher.post(new LogoutTask(parent, mode, msg));
        }
    }
}
