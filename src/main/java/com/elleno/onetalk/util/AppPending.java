/*
 * Replays the tap action of the app's push notification (id 3) when the app resumes, and reads
 * that notification's "extra_push" payload on request. register() raises the static lock and hands
 * a new instance to the inherited register. run() clears the lock and, when the top activity is
 * neither AlertActivity nor TalkActivity and the notification has a content intent, reposts itself
 * once after 500 ms with the lock raised, then on that second pass sends the intent and cancels
 * the notification.
 */
package com.elleno.onetalk.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.AlertActivity;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class AppPending extends AppResumer {
    /**
     * Static so register() and run() share it; it is true from register() until run() starts and
     * again during the 500 ms wait, so repeated register() calls in that time are ignored.
     */
    private static boolean lock;
    public static boolean isLock() {
        return lock;
    }

    private boolean pending = false;

    public static final int NOTIFICATION_CODE = 3;
    public static String getPushData(CoreActivity main) {
        StatusBarNotification[] bars = AppNotification.listNotifications(main);
        if (bars == null || bars.length == 0) return null;
        // Only the first notification with id 3 is read, and its value is returned even when the
        // extras lack the key, giving null.
        for (StatusBarNotification bar : bars) {
            if (bar.getId() != NOTIFICATION_CODE)
                continue;
            Notification notification = bar.getNotification();
            String pushData = null;
            if (notification != null && notification.extras != null)
                pushData = notification.extras.getString("extra_push");
            return pushData;
        }
        return null;
    }

    private static long lockMillis;
    public static boolean isLockExpired() {
        // Example: needLockExpired() at 1000 ms sets 66000; a check at 50000 gives false, one at
        // 66000 or later gives true and zeroes the deadline, so later checks return true at once.
        if (lockMillis <= 0) return true;
        if (System.currentTimeMillis() - lockMillis >= 0) {
            lockMillis = 0; return true;
        }
        return false;
    }
    public static void needLockExpired() {
        lockMillis = System.currentTimeMillis() + 65000L; // 65s
    }
    public static void resetLockExpired() {
        lockMillis = 0;
    }

    @Override
    public void run() {
        lock = false;
        AppPending.resetLockExpired();
        if (pending) Logger.t("AppResumer", "pending done", Logger.LEVEL_INFO);
        else Logger.t("AppResumer", "app resume", Logger.LEVEL_INFO);
        // 在推送未消息处理前，不执行其它操作
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null || main instanceof AlertActivity || main instanceof TalkActivity)
            return;
        StatusBarNotification[] bars = AppNotification.listNotifications(main);
        if (bars == null || bars.length == 0) return;
        PendingIntent pending = null;
        for (StatusBarNotification bar : bars) {
            if (bar.getId() != NOTIFICATION_CODE)
                continue;

            Notification notification = bar.getNotification();
            if (notification != null && notification.contentIntent != null)
                pending = notification.contentIntent;
            break;
        }
        if (pending == null) return;
        // The local pending holds the intent, while this.pending records that the 500 ms wait has
        // already run, so only the second pass sends.
        if (!this.pending) {
            Logger.t("AppResumer", "pending wait", Logger.LEVEL_INFO);
            lock = true;
            this.pending = true;
            TaskDispatcher.post(this, 500);
            return;
        }
        try {
            Logger.t("AppResumer", "pending send", Logger.LEVEL_INFO);
            pending.send();
            AppUtil.cancelNotification(main, NOTIFICATION_CODE);
        } catch (Exception err) {
            Logger.t("AppResumer", "pending error", err);
        }
    }

    public static void register() {
        if (lock) {
            Logger.t("AppResumer", "pending has locked", Logger.LEVEL_INFO);
            return;
        }
        lock = true;
        register(new AppPending());
    }
}
