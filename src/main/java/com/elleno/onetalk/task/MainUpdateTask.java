/*
 * Checks a server for a newer APK, asks the user, downloads it with resume support and offers to
 * install it, all driven by the step field. At step 0, run deletes old APKs, queries the update
 * service and sets step. It then posts itself through TaskDispatcher and blocks on the UpdateInfo
 * monitor until some path calls notifyAll. Later runs dispatch on step: 1 asks, 2 and 4 download,
 * 3 reports the result. In mode 2 no dialogs appear, and states reach task as JSON via sendCode.
 * Once the step-0 run unblocks, a final result code is posted to task.
 */
package com.elleno.onetalk.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.RemoteViews;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.UpdateInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.UpdateUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.DialogReflex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class MainUpdateTask implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private static final long MAX_UPDATE_INTERVAL = 86400000; //1D
    private static final String KEY_UPDATE_MODIFIED = "update_modified";

    public MainUpdateTask(CoreActivity main) {
        this.main = main;
    }

    public MainUpdateTask(CoreActivity main, AjwxTask task) {
        this.main = main;
        this.task = task;
    }

    /** mode 2 (TV): no dialogs, the states go to task as {code, info, percent} */
    public MainUpdateTask(CoreActivity main, AjwxTask task, int mode) {
        this.main = main;
        this.task = task;
        this.mode = mode;
    }

    private Logger log = new Logger(MainUpdateTask.class);
    private CoreActivity main;

    private AjwxTask task;
    private int mode;
    private UpdateInfo update;
    /**
     * -1 means the query failed. 0 means no update, 1 ask, 2 or 4 download (4 after a failed
     * attempt), and 3 means the file is finished or already present.
     */
    private int step;
    /**
     * Content length from the HEAD request. It is at or below 0 when unknown and is reset to -1
     * after a download, which stops the updateStatus loop.
     */
    private long size;
    /**
     * Whether the APK is complete on disk; step 3 with ok false yields result code -2.
     */
    private boolean ok;
    /**
     * Number of retry dialogs shown; once it exceeds 3, notifyFor gives up.
     */
    private int retryTimes;
    /**
     * Timeout saved by saveTimeout; run restores it and zeroes it after step 0 ends.
     */
    private int socketTimeout;

    @Override
    public void run() {
        switch (step) {
            case 0: {
                try {
                    log.d("update task start");
                    clear(); update();
                    log.d("update task end");
                } catch (Exception e) {
                    log.d("update task error", e);
                }
                if (socketTimeout > 0) {
                    Net2Client.updateNetwork(0, socketTimeout);
                    socketTimeout = 0;
                }
                if (task == null || main.baseLayout == null) return;
                // -1 means the query failed, -2 an incomplete download, and 1 that no update was
                // offered (step still 0); anything else is 2. Example: an existing APK sets step 3
                // with ok true, giving 2.
                int code = 2;
                if (step == -1) code = -1;
                else if (step == 3 && !ok) code = -2;
                else if (step == 0) code = 1;
                // In mode 2, code 1 goes out through sendCode(1, 0), -1 as an empty JSON object,
                // and 2 or -2 post nothing here.
                if (mode == 2) {
                    if (code == 1) sendCode(1, 0);
                    else if (code == -1) task.post("{}");
                    return;
                }
                task.post("["+ code +"]"); return;
            }
            case -1: break;
            // In mode 2 the ask step reports code 2 to task instead of showing a dialog.
            case 1: if (mode == 2) sendCode(2, 0); else askFor(); return;
            case 2: case 4: download(); return;
            case 3: notifyFor(); return;
        }
    }

    private void clear() {
        //清理30天前的旧安装包
        String work = AssistUtil.getWorkPath(main, "");
        File dir = new File(work);
        if ( !dir.exists()) return;
        // Only .apk files modified at or before this cut-off are deleted.
        long res = System.currentTimeMillis() - 2592000000L; //30*24*60*60*1000
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File one : list) {
            if ( !one.getName().endsWith(".apk")) continue;
            if (one.lastModified() > res) continue;
            boolean ok = one.delete();
            log.d("delete " + one.getName() + ": " + ok);
        }
    }

    private void saveTimeout() {
        // Keeps the current NetClient timeout so run can restore it, then raises it to 1800000 ms
        // (30 minutes) for the download.
        socketTimeout = NetClient.SOCKET_TIMEOUT;
        Net2Client.updateNetwork(0, 1800000);
    }

    private void update() throws Exception {
        CoreInfo core = main.getSetting();
        if (core == null) return;
        PackageInfo info = main.getPackageInfo();
        String app = main.getString(R.string.app_id);
        JsonModal data; Integer code = info.versionCode;
        // Channel "*" uses the generic query with a version type derived from versionName; any
        // other channel queries by app id and versionName.
        if ("*".equals(core.getUpdateChannel())) {
            String type = AppUtil.getVersionType(info.versionName);
            data = UpdateUtil.update(main, null, code, type);
        } else {
            data = UpdateUtil.updateAS(main, app, code, info.versionName);
        }
        // A null reply marks the check as failed; a reply without code or url leaves step 0,
        // meaning no update.
        if (data == null) {
            step = -1; return;
        }
        if ( !data.exist("code") || !data.exist("url")) return;
        if (Logger.IGNORE_DEBUG_LOG == false) log.d(data);
        update = data.toClass(UpdateInfo.class);
        // Without a file name, the last URL segment is used: a url ending in /dl/app-2.apk gives
        // app-2.apk.
        if (update.getFile() == null) {
            String url = update.getUrl();
            int pos = url.lastIndexOf('/') + 1;
            update.setFile(url.substring(pos));
            update.setFileName(update.getFile());
        } else {
            update.setFileName(update.getFile());
        }
        String file = AssistUtil.getWorkPath(main, update.getFile());
        File store = new File(file);
        // The canonical path must lie inside the work directory, so a name whose ../ parts leave
        // it is rejected and nothing is offered.
        if ( !isWorkFile(store)) {
            log.d("invalid update file: " + update.getFileName());
            return;
        }
        update.setFile(file);
        // An APK already on disk skips the download and goes straight to the install prompt.
        if (store.exists()) {
            step = 3; ok = true;
        } else {
            step = 1;
        }
        // With no foreground activity, no UI is shown and run reports the code for the step just
        // set.
        if (CoreActivity.getActivity(0) == null) return;
        TaskDispatcher.post(this);
        // Released when the user picks a dialog button or closes the dialog, after the retry
        // limit, or when a download finishes with no activity.
        synchronized (update) { update.wait(); }
    }

    private boolean isWorkFile(File file) throws IOException {
        // The appended separator stops a sibling directory sharing the prefix, such as work2
        // beside work, from matching.
        String base = new File(AssistUtil.getWorkPath(main, "")).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Positive at the ask or retry step starts the download through TaskDispatcher.push
            // and shows the downloading notification.
            if (step == 1 || step == 4) {
                step = 2; sendStatus(1);
                TaskDispatcher.push(this);
            } else if (step == 3) { //Exec installer.
                // If the installer can't be launched, the path is shown so the user can open it by
                // hand; either way the waiter is released.
                boolean ok = AssistUtil.installApk(main, new File(update.getFile()));
                if ( !ok) { //open by file browser
                    String file = update.getFile();
                    DialogReflex.build(getTop()).setTitle("安装失败")
                            .setMessage("应用无法打开系统安装器，请在文件管理内打开以下安装包：\n" + file)
                            .setNegativeButton("关闭", null).show();
                }
                synchronized (update) { update.notifyAll(); }
            }
        } else {
            // Declining the first prompt with no task attached records the time, so canAutoUpdate
            // stays false for a day.
            if (step == 1 && task == null) setAutoUpdate(main, System.currentTimeMillis());
            synchronized (update) { update.notifyAll(); }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling counts as declining.
        onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Tries getActivity(-1), then (-2) and so on until one has a baseLayout, falling back to
     * getActivity(0) when an index returns null.
     */
    private CoreActivity getTop() {
        int idx = -1;
        CoreActivity main = this.main;
        while (main.baseLayout == null) {
            main = CoreActivity.getActivity(idx--);
            if (main != null) continue;
            main = CoreActivity.getActivity(0);
            break;
        }
        return main;
    }

    private void showDialog(String head, String body, int pos, int neg) {
        // Forced updates show only the positive button and can't be cancelled.
        if (update.isForced()) {
            DialogReflex.build(getTop()).setTitle(head).setMessage(body)
                    .setPositiveButton(pos, this).setCancelable(false).show();
            return;
        }
        DialogReflex.build(getTop()).setTitle(head).setMessage(body)
                .setPositiveButton(pos, this)
                .setNegativeButton(neg, this)
                .setOnCancelListener(this).show();
    }

    private void askFor() {
        int pos = R.string.alert_update_positive;
        int neg = R.string.alert_update_negative;
        showDialog(update.getName(), update.getMsg(), pos, neg);
    }

    private void download() {
        saveTimeout();
        File store = new File(update.getFile());
        // A HEAD request fetches Content-Length. Without a usable length, size stays at or below 0
        // and nothing is fetched.
        NetBaseRes netRes = main.getMainHttp().newRequest("HEAD", update.getUrl()).sendBaseReq();
        String len = null;
        if (netRes.getStatus() == 1) {
            len = netRes.getHeaderValue("Content-Length");
            if (LangUtil.hasLength(len)) {
                size = Long.parseLong(len);
                log.d("content length: " + size);
                //目标文件大于1M时启动显示下载进度
                if (size > 1024 * 1024) updateStatus();
            }
        } else {
            size = -1;
        }
        netRes.consume();

        InputStream in = null; long pos = 0;
        // Data is written to the store path plus .tmp and renamed only when its length matches
        // size.
        File temp = new File(store.getAbsolutePath() + ".tmp");

        //临时文件不小于目标大小时视为无效，删除后重新下载
        if (size > 0 && size <= temp.length()) temp.delete();

        //重复下载->断点续传
        if (size <= 0) {
            in = null;
        } else if (temp.exists()) {
            // Resume: the request carries a Range starting at the current temp length, and writing
            // continues at that offset. For example, 2000000 bytes on disk gives pos 2000000.
            pos += temp.length();
            String[] headField = {"Range", "bytes=" + pos +"-"+ len};
            in = main.getMainHttp().request(update.getUrl(), null, null, headField)
                    .sendBaseReq().readInputStream();
        } else {
            in = main.getMainHttp().request(update.getUrl(), null, null, null)
                    .sendBaseReq().readInputStream();
        }
        RandomAccessFile out = null;
        if (in != null) {
            try {
                // rwd mode writes file content synchronously to the device on each write.
                out = new RandomAccessFile(temp, "rwd");
                out.seek(pos); //往文件指定位置写入
                byte[] buf = new byte[80 * 1024];
                while (true) {
                    int len2 = in.read(buf);
                    if (len2 == -1) break;
                    out.write(buf, 0, len2);
                }
            } catch (Exception e) {
                log.d("download apk error", e);
                // A read or write failure still falls through to the length checks, so a partial
                // temp file remains for the next resume.
                ok = false;
            }
        }
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (Exception e) {
            log.d("close error", e);
        }

        // An exact length match completes the APK, and a temp file longer than size is discarded.
        // A shorter one is kept, and ok keeps its earlier value.
        if (size == temp.length()) {
            temp.renameTo(store); ok = true;
        }
        if (size > 0 && size < temp.length()) {
            temp.delete(); ok = false;  //删除异常安装包
        }
        step = 3; size = -1;
        // With no activity to show the result, the waiting thread is released directly.
        if (CoreActivity.getActivity(0) == null) {
            synchronized (update) { update.notifyAll(); }
            return;
        }
        TaskDispatcher.post(this);
    }


    private void retryDownload() {
        String title = update.getFileName();
        int pos = R.string.alert_download_again;
        int neg = R.string.alert_download_cancel;
        String info = main.getString(R.string.info_download_error);
        showDialog(title, info, pos, neg);
        // -1 hits the default case and cancels the notification.
        sendStatus(-1);
    }

    private void notifyFor() {
        log.d("download " + update.getFileName() + ": " + ok);
        if (mode == 2) {
            // Mode 2 reports 4 on success or 3 on failure; a failure sets step 4 so a later run
            // downloads again.
            if (!ok) step = 4;
            sendCode(ok ? 4 : 3, 0);
            return;
        }
        if (ok) {
            int pos = R.string.alert_install_positive;
            int neg = R.string.alert_update_negative;
            String info = main.getString(R.string.info_install);
            showDialog(update.getName(), info, pos, neg);
            sendStatus(-1);
        } else if (retryTimes > 3) {
            sendStatus(0);
            synchronized (update) { update.notifyAll(); }
        } else {
            retryTimes++; step = 4;
            retryDownload();
        }
    }

    private RemoteViews remote;
    private static final int NOTIFICATION_CODE = 1;

    /**
     * State 1 shows the downloading notification and 0 hands the URL to a browser; any other value
     * cancels the notification.
     */
    private void sendStatus(int state) {
        CoreActivity top = getTop();
        switch (state) {
            default: AppUtil.cancelNotification(top, NOTIFICATION_CODE); break;
            case  1: {
                Intent intent = AssistUtil.createIntent(top);
                String title = update.getFileName();
                String text = top.getString(R.string.info_download_apk);
                AppUtil.sendNotification(top, NOTIFICATION_CODE, 0, 0, intent, title, new String[]{title, text});
                break;
            }
            case 0: {
                try {
                    AppUtil.cancelNotification(top, NOTIFICATION_CODE);
                    String open = top.getString(R.string.info_download_error2);
                    CommonUtil.toast(open);
                    String url = update.getUrl();
                    AppUtil.openBrowser(main, url);
                } catch (Exception e) {
                    log.d("open browser error", e);
                    //Notify to open browser
                    Intent intent = AssistUtil.createIntent(top);
                    String title = update.getFileName();
                    JsonModal data = new JsonModal(false);
                    data.put("title", title);
                    data.put("content", "是否使用外部下载器下载安装包？");
                    data.push("extras", false);
                    data.putNotCast("download", update.getUrl());
                    data.pop(); //back "extras"
                    intent.putExtra("extra_push", data.toString());

                    String text = top.getString(R.string.info_download_error);
                    AppUtil.sendNotification(top, NOTIFICATION_CODE, 0, 0, intent, title, new String[]{title, text});
                }
            }
        }
    }

    private void updateStatus() {
        final long start = System.currentTimeMillis();
        final File temp = new File(update.getFile() + ".tmp");
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Reposts itself every second until download() resets size.
                if (size <= 0) return; //Completed.
                CoreActivity top = getTop();
                if (top == null) return;
                double cur = temp.length();
                // Example: 3 MB of 12 MB gives rate 25.0, shown as "(25.0%)".
                double all = size, rate = cur / all * 100;
                if (mode == 2) {
                    sendCode(5, (int) rate);
                    TaskDispatcher.post(this, 1000);
                    return;
                }
                double sec = (System.currentTimeMillis() - start) / 1000.0;
                // Average speed since this loop was created, in bytes per second.
                double spd = cur / sec;
                Intent intent = AssistUtil.createIntent(top);
                String title = update.getFileName();
                String speed = top.getString(R.string.info_download_apk);
                String progress = speed + String.format(" (%.1f%%), ", rate) +
                        AssistUtil.toByteUnit(size) + ", " + AssistUtil.toByteUnit(spd) + "/S";

                if (remote == null) {
                    AppUtil.sendNotification(top, NOTIFICATION_CODE, 0, 0, intent, title, new String[]{title, progress});
                } else {
                    remote.setTextViewText(R.id.tv_text, progress);
                    remote.setInt(com.zhihu.matisse.R.id.progress_horizontal, "setProgress", (int) rate);
                    AppUtil.sendNotification(top, NOTIFICATION_CODE, 0, 0, intent, title, remote);
                }
                TaskDispatcher.post(this, 1000);
            }
        }, 1000);
    }

    private void sendCode(int code, int percent) {
        JsonModal data = new JsonModal(false);
        data.put("code", code);
        // Code 5 carries only the percentage; other codes attach the UpdateInfo when a query
        // produced one.
        if (code == 5) data.put("percent", percent);
        else if (update != null) data.put("info", update);
        task.post(data.toString());
    }

    public static boolean canAutoUpdate(CoreActivity main) {
        SharedPreferences prefs = main.getMainPref();
        long modified = prefs.getLong(KEY_UPDATE_MODIFIED, 0);
        // True once more than a day has passed since the stored time; with nothing stored (0) it
        // is true.
        return System.currentTimeMillis() - modified > MAX_UPDATE_INTERVAL;
    }

    public static void setAutoUpdate(CoreActivity main, long time) {
        // Passing 0 removes the record, so canAutoUpdate returns true at once.
        if (time == 0) {
            main.getMainEdit().remove(KEY_UPDATE_MODIFIED).commit();
        } else {
            main.getMainEdit().putLong(KEY_UPDATE_MODIFIED, time).commit();
        }
    }
}
