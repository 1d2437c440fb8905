/*
 * Keeps a screen-capture permission result alive inside a foreground service on Android 10 and
 * later. require stores the result code, data and callback in static fields and starts the
 * service. onStartCommand enters the foreground with a notification, then passes the stored result
 * to the callback once. Older versions, refused results and failed starts call the callback
 * directly instead. remove stops the service only while a started result is recorded.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class CaptureService extends Service {
    private static final String TAG = "CaptureService";
    private static final int NOTIFICATION_CODE = 4;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.t(TAG, "screencast service create", Logger.LEVEL_INFO);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(TAG, "screencast service start", Logger.LEVEL_INFO);
        // Enters the foreground before the callback runs, so the capture result is used while the
        // service is in the foreground.
        notifyForeground();

        Callback callback = CALLBACK;
        if(callback != null) {
            try {
                callback.onResult(CODE, DATA);
            } catch (Exception error) {
                Logger.t(TAG, "screencast service error", error);
            }
            // Data and callback are cleared so later start commands do not repeat the handoff;
            // CODE stays set so that remove can stop the service.
            DATA = null; CALLBACK = null;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.t(TAG, "screencast service destroy", Logger.LEVEL_INFO);
        // Removes the notification posted under the same code 4.
        AppUtil.cancelNotification(this, NOTIFICATION_CODE);
        super.onDestroy();
    }

    private void notifyForeground() {
        final String title = this.getString(R.string.app_name);
        final String[] texts = new String[] { title, "正在录制屏幕" };
        final Intent intent = AssistUtil.createIntent(this);
        Notification n = AppUtil.createNotification(this, NOTIFICATION_CODE,
                0, 0, intent, title, texts);
        this.startForeground(NOTIFICATION_CODE, n);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Static handoff from require to the service instance; a second require before the service
     * starts overwrites the first.
     */
    private static int CODE; private static Intent DATA; private static Callback CALLBACK;

    /**
     * On Android 10 and later, starts this foreground service before handing the capture result to the callback.
     */
    public static void require(Context context, int resultCode, Intent resultData, Callback callback) {
        // Below Android 10, for any non-OK result, or when there is no data, the callback receives
        // the result directly and no service starts.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q || resultCode != Activity.RESULT_OK || resultData == null) {
            callback.onResult(resultCode, resultData); return;
        }
        CODE = resultCode; DATA = resultData; CALLBACK = callback;
        try {
            context.startForegroundService(new Intent(context, CaptureService.class));
        } catch (Exception error) {
            Logger.t(TAG, "screencast service error", error);
            // If the start fails, the stored values are reset and the callback gets code 0 with
            // null data.
            CODE = 0; DATA = null; CALLBACK = null;
            callback.onResult(0, null);
        }
    }

    public static void remove(Context context) {
        // Resetting CODE first means later calls return at once until require records a new OK
        // result.
        if(CODE != Activity.RESULT_OK) return; CODE = 0;
        try {
            context.stopService(new Intent(context, CaptureService.class));
        } catch (Exception error) {
            Logger.t(TAG, "screencast service error", error);
        }
    }

    interface Callback { void onResult(int resultCode, Intent resultData); }

    /**
     * Turns an activity result delivered through TaskPort.response into require, with itself as
     * the callback; subclasses supply onResult, and cancel does nothing.
     */
    static abstract class TaskCallback implements TaskPort, Callback {
        private Context context;
        public TaskCallback(Context context){ this.context = context; }
        @Override public void cancel() { }
        @Override public void response(int requestCode, int resultCode, Intent data) {
            CaptureService.require(this.context, resultCode, data, this);
        }
    }
}
