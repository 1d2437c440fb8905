/*
 * Downloads, installs and activates one specific input-method package through system shell calls,
 * then reports the outcome to the activity's layout. The work step first uses a package file at a
 * fixed path under the system root directory. If that is missing, it uses a copy already in the
 * app's download folder, and it downloads only when neither exists. install() runs pm install,
 * then on success makes the package the default secure input method and sets its
 * SYSTEM_ALERT_WINDOW app-op to ignore. The status field carries the result from that work into
 * onForeground, which closes the loading dialog and posts the status with the entry tag.
 */
package com.elleno.onetalk.util;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.view.tv.PlusAlertDialog;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;
import com.elleno.view.WebCoreMock;
import com.zhihu.matisse.R;

import java.io.File;

public class BDInputInstaller extends TaskSafeUi {
    /**
     * Fixed download location; the fetched file is renamed into the download folder so later runs
     * find it and skip downloading.
     */
    private static final String DOWNLOAD_URL = "https://downapp.baidu.com/baiduinput/AndroidPhone/12.1.2.13.3/1/1000e/20231221160440/baiduinput_AndroidPhone_12-1-2-13-3_1000e.apk";
    public static final String MSG_INSTALL_INPUT = "install_input";
    private CoreActivity main;
    private File file;
    private String entry;
    /**
     * Result posted by onForeground: -1 means nothing was confirmed, -2 means every download
     * attempt failed, and 1 means the install succeeded and the default input method was set.
     */
    private int status = -1;

    private PlusAlertDialog mLoadingDialog;

    /**
     * Failed download attempts so far, compared against MAX_COUNT.
     */
    private int count;

    private static final int MAX_COUNT = 3;

    public BDInputInstaller(CoreActivity main, String entry) {
        this.main = main;
        this.entry = entry;
        // Preinstalled copy under the system root; when it exists, the download branch is skipped
        // and this file is installed directly.
        file = new File(Environment.getRootDirectory().getAbsolutePath() + "/usr/onetalk/com.baidu.input.apk.1");
    }

    @Override
    public boolean onBackground() {
        if (!file.exists()) {
            File dest = new File(AppUtil.getFilePath(main, main.getString(R.string.file_download) + "/com.baidu.input.apk"));
            if (!dest.exists()) {
                File temp;
                showLoading(" 下载中...");
                // Retry loop: with MAX_COUNT 3, the first two failures leave count at 1 and 2 with
                // a 3 s sleep after each. The third failure sets status -2 and stops, so there are
                // at most three attempts and about 6 s of waiting.
                do {
                    temp = CdnDownloadTask.downloadAbsolute(main, DOWNLOAD_URL);
                    // file tracks the latest attempt, so after three failures it is null and the
                    // install check below is skipped.
                    file = temp;
                    if (temp != null) {
                        break;
                    }
                    count++;
                    if (count < MAX_COUNT) {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception ignored) {}
                    } else {
                        status = -2;
                        break;
                    }
                } while (true);
                // Moves the download to the persistent name; if the rename fails, file still
                // points at the downloaded path and that copy is installed instead.
                if (temp != null && temp.exists() && file.renameTo(dest)) {
                    file = dest;
                }
            } else {
                file = dest;
            }
        }
        if (file != null && file.exists()) {
            install();
        }
        return true;
    }

    @Override
    public boolean onForeground() {
        hideLoading();
        // Status is reported only when an entry tag was given; -1 is posted when a package was
        // found but installing or switching the input method was not confirmed.
        if (entry != null && main.baseLayout != null) {
            main.baseLayout.postToFront(
                    String.valueOf(status), entry
            );
        }
        return false;
    }

    /**
     * Each step needs the previous one: pm install must return code 0 with data containing Success
     * before the settings change runs. Status becomes 1 only when the settings command returns
     * code 0. The app-op command runs whatever that result was, and its outcome is not checked.
     */
    private void install() {
        showLoading("安装中...");
        Bundle result;
        try {
            JsonModal shell = new JsonModal(true);
            shell.put("pm");
            shell.put("install");
            shell.put("-r");
            shell.put(file.getAbsolutePath());
            result = PlusUtil.callSystemApi(main, "shell", shell.toString());
            if (result != null && result.getInt("code") == 0) {
                if (result.getString("data").contains("Success")) {
                    Thread.sleep(500);
                    shell = new JsonModal(true);
                    shell.put("settings");
                    shell.put("put");
                    shell.put("secure");
                    shell.put("default_input_method");
                    shell.put("com.baidu.input/.ImeService");
                    result = PlusUtil.callSystemApi(main, "shell", shell.toString());
                    if (result != null && result.getInt("code") == 0) {
                        status = 1;
                    }
                    shell = new JsonModal(true);
                    shell.put("appops");
                    shell.put("set");
                    shell.put("com.baidu.input");
                    shell.put("SYSTEM_ALERT_WINDOW");
                    shell.put("ignore");
                    PlusUtil.callSystemApi(main, "shell", shell.toString());
                }
            }
        } catch (Exception ignored) {}
    }

    private void showLoading(final String msg) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Closes any earlier dialog so the change from downloading to installing replaces
                // the message instead of stacking dialogs.
                hideLoading();
                LinearLayout down = new LinearLayout(main);
                down.setGravity(Gravity.CENTER);
                down.setOrientation(LinearLayout.HORIZONTAL);

                ProgressBar bar = new ProgressBar(main);
                bar.setIndeterminateDrawable(ContextCompat.getDrawable(main,
                        com.elleno.onetalk.app.R.drawable.loading_ring));
                bar.setIndeterminate(true);
                down.addView(bar);

                TextView tv = new TextView(main);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                tv.setText(msg);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ll.leftMargin = WebCoreMock.getGlobalSize(12);
                down.addView(tv, ll);

                // Kept so hideLoading can dismiss it from onForeground or from the next
                // showLoading.
                mLoadingDialog = AssistUtil.buildDialog(main).setView(down).show();
            }
        });
    }

    private void hideLoading() {
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mLoadingDialog = null;
        }
    }
}
