/*
 * Decides at startup whether the app may use shared external storage or must fall back to its own
 * sandbox directory, and records the choice in the main preferences. run asks for phone-state and
 * storage permissions on older systems through a dialog, and the dialog button or the permission
 * callback leads to nextTask. nextTask writes grant_main and sand_main and notifies the timeline.
 * isSafe later applies the recorded choice again, so the static external path is set before files
 * are used.
 */
package com.elleno.onetalk.task;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.AppUtil;
import com.elleno.util.CrashLog;
import com.elleno.util.DataUtil;
import com.elleno.util.GrantPort;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.io.File;

public class MainGrantTask implements Runnable, DialogInterface.OnClickListener, GrantPort {
    private MainActivity main;
    private int requestCode;

    public MainGrantTask(MainActivity ui) {
        main = ui;
    }

    @Override
    public void run() {
        // When all permissions are already held, no dialog is shown.
        if (isGranted(main)) {
            nextTask(false);
            return;
        }

        // On Android 10 and later, or on strict vendors, nothing is requested and the sandbox is
        // used directly.
        if (GrantPermission.isVendorStrict() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            nextTask(true);
            return;
        }

        String dialogMsg = "为了应用能够正确运行，部分权限需要您的授权：手机信息、手机存储。若您拒绝" +
                "部分权限，后期可以到设置重新授权。";
        AssistUtil.buildDialog(main).setMessage(dialogMsg).setCancelable(false)
                .setNegativeButton("关闭", this).setPositiveButton("授权", this).show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens app settings and queues onWaitGrant to check again later.
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            AssistUtil.showAppSettings(main);
            TaskDispatcher.post(new TaskReflex(this, "onWaitGrant"));
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            main.finish();
        } else {
            // A request code of 0 passes a denial message to GrantPermission. A true result means
            // the permissions are already granted, so the task goes on at once. Otherwise the
            // answer arrives in onRequestPermissionsResult through this GrantPort.
            int code = requestCode;
            String err = code == 0 ? "您拒绝了部分权限" : null;
            if (GrantPermission.grant(main, getGrants(), code, err, this)) {
                nextTask(false);
            }
        }
    }

    /**
     * A denied READ_PHONE_STATE is tolerated, but any other denial fails. An empty result array
     * is refused before this check.
     */
    private boolean isGranted(String[] permissions, int[] grantResults) {
        int i = 0;
        // i reaches the array length only if no entry broke the loop. For example, results DENIED
        // and GRANTED for READ_PHONE_STATE and READ_EXTERNAL_STORAGE give i = 2 and true.
        while (i < grantResults.length) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && !Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                break;
            }
            i += 1;
        }
        return i == grantResults.length;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // A null, empty or partly denied result falls back to the sandbox instead of failing.
        if (grantResults == null || grantResults.length == 0 || !isGranted(permissions, grantResults)) {
            nextTask(true);
            return;
        }

        nextTask(false);
    }

    private void nextTask(boolean sand) {
        if (sand) {
            useSand(main);
        } else if (!canWrite(main)) {
            sand = true;
            useSand(main);
        }
        main.getMainEdit().putBoolean("grant_main", true).putBoolean("sand_main", sand).commit();
        if (main.getTimeline() != null) {
            main.getTimeline().onCheck();
        }
    }

    /**
     * Tests shared storage by writing the current time to a ".write" file under the work path. The
     * copy's success is the result.
     */
    private static boolean canWrite(Context context) {
        File file = new File(AssistUtil.getWorkPath(context, ".write"));
        return DataUtil.copyTo(System.currentTimeMillis() + "", file, false);
    }

    /**
     * Redirects the static external path and the crash log into the app's own external files
     * directory.
     */
    private static void useSand(Context context) {
        AppUtil.externalPath = context.getExternalFilesDir(null).getAbsolutePath();
        Logger.c("external path: " + AppUtil.externalPath, Logger.LEVEL_INFO);
        CrashLog.setCrashLog(AppUtil.getFilePath(context, context.getString(R.string.file_log_crash)));
    }

    /**
     * Returns true only after nextTask has stored grant_main. It then sets the sandbox path again
     * for a recorded sandbox, or switches to the sandbox and saves that choice if a test write now
     * fails.
     */
    public static boolean isSafe(Context context) {
        SharedPreferences pref = CoreActivity.getAppMainPref(context);
        if (pref.getBoolean("grant_main", false)) {
            if (CoreActivity.getAppMainPref(context).getBoolean("sand_main", false)) {
                AppUtil.externalPath = context.getExternalFilesDir(null).getAbsolutePath();
                CrashLog.setCrashLog(AppUtil.getFilePath(context, context.getString(R.string.file_log_crash)));
            } else if (!canWrite(context)) {
                useSand(context);
                CoreActivity.getAppMainEdit(context).putBoolean("sand_main", true).commit();
            }
            return true;
        }
        return false;
    }

    /**
     * True only if every permission from getGrants is held. A denied READ_PHONE_STATE counts as
     * missing here, although the result callback tolerates it.
     */
    public static boolean isGranted(MainActivity context) {
        String[] grants = getGrants();
        return GrantPermission.isGranted(context, grants) == grants.length;
    }

    public static String[] getGrants() {
        return new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

}
