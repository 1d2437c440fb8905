/*
 * Shows a low-battery warning and a shutdown countdown when the battery is at or below fixed
 * thresholds and no charger is attached. All state lives in one lazily created static instance,
 * fed by handleBatteryPower, which ignores repeated readings of the same level. At 10% or less, a
 * warning dialog appears on the first reading or exactly at 10%. At 5% or less, a 30-second
 * countdown dialog is shown and, unless it is dismissed, ends by running reboot -p through the
 * system shell API. disconnectPower re-evaluates the last level as a first reading, and dismissing
 * the countdown dialog also stops the countdown.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.view.tv.PlusAlertDialog;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

public class BatteryAssistant {
    private static final int LOW_BATTERY_POWER = 10;
    // 电量过低关机
    private static final int SHUTDOWN_POWER = 5;

    /**
     * Created on the first handleBatteryPower call; every other static method returns early until
     * then.
     */
    private static BatteryAssistant INSTANCE;
    private TextView textView;
    private PlusAlertDialog mBatteryDialog;

    private PlusAlertDialog mShutdownDialog;
    /**
     * Seconds left in the shutdown countdown, decremented once per second by the posted runnable.
     */
    private int mCounter;
    private int lastPower;

    public static void handleBatteryPower(int powerLevel) {
        boolean isFirst = false;
        if (INSTANCE == null) {
            INSTANCE = new BatteryAssistant();
            isFirst = true;
        }
        // Repeated levels are ignored, so dialogs are reconsidered only when the level changes;
        // instance creation happens first, so the first reading is still flagged isFirst.
        if (powerLevel == INSTANCE.lastPower) return;
        INSTANCE.lastPower = powerLevel;
        INSTANCE.show(powerLevel, isFirst);
    }

    public static void dismissLowBatteryTips() {
        if (INSTANCE == null ||
                INSTANCE.mBatteryDialog == null ||
                !INSTANCE.mBatteryDialog.isShowing()) {
            return;
        }
        INSTANCE.mBatteryDialog.dismiss();
    }

    public static void dismissShutdownTips() {
        if (INSTANCE == null ||
                INSTANCE.mShutdownDialog == null ||
                !INSTANCE.mShutdownDialog.isShowing()) {
            return;
        }
        INSTANCE.mShutdownDialog.dismiss();
    }

    public static void disconnectPower() {
        if (INSTANCE == null) return;
        // Treats the last level as a first reading, so the warning can reappear for any level from
        // 6 to 10, not only at exactly 10.
        INSTANCE.show(INSTANCE.lastPower, true);
    }

    private synchronized void show(int power, boolean first) {
        if (power > LOW_BATTERY_POWER) return;
        CoreActivity app = CoreActivity.getActivity(-1);
        if (app == null) return;
        // Registering a null receiver for the sticky battery broadcast just returns the latest
        // battery intent, giving the current plug state without adding a listener.
        Intent batteryIntent = app.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );
        int chargePlug = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Any charger type suppresses all dialogs; a plug value of -1 (extra absent) or 0 counts
        // as unplugged.
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC ||
                chargePlug == BatteryManager.BATTERY_PLUGGED_USB ||
                chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            return;
        }
        // 电量过低且未充电时
        if (power <= SHUTDOWN_POWER) {
            showShutdownTips(app, 30);
        } else if (power <= LOW_BATTERY_POWER) {
            // Example: a drop from 12 to 10 shows the warning at 10, but a later drop from 10 to 9
            // with first false shows nothing, so the warning appears once per descent unless the
            // reading is a first one.
            if (first || power == LOW_BATTERY_POWER) {
                showLowBatteryTips(app, String.format("电池电量不足%d%%，请及时充电", power));
            }
        }
    }

    private void showLowBatteryTips(Context context, String content) {
        if (INSTANCE == null) return;
        // Only one warning dialog at a time; the dismiss listener clears the field so a later call
        // can show a new one.
        if (INSTANCE.mBatteryDialog != null && INSTANCE.mBatteryDialog.isShowing()) return;
        INSTANCE.mBatteryDialog = AssistUtil.buildDialog(context)
                .setTitle("提示")
                .setMessage(content)
                .setPositiveButton("确定", null)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        INSTANCE.mBatteryDialog = null;
                    }
                }).show();
    }

    // 电量低关机提示
    private void showShutdownTips(final Context context, int counter) {
        if (INSTANCE == null) return;
        // While the countdown dialog is open, further readings at or below 5 do not restart the
        // counter.
        if (INSTANCE.mShutdownDialog != null && INSTANCE.mShutdownDialog.isShowing()) return;

        INSTANCE.mCounter = counter;
        String content = String.format("设备电量过低，请连接电源线！\r\n设备即将关机，倒计时%d秒", counter);
        INSTANCE.textView = createShutdownView(context, content);
        INSTANCE.mShutdownDialog = AssistUtil.buildDialog(context)
                .setTitle("提示").setView(INSTANCE.textView).setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        INSTANCE.mShutdownDialog = null;
                        INSTANCE.textView = null;
                    }
                }).show();
        // Ticks every 1000 ms: starting from 30, the text shows 29 down to 1 over 29 s, and the
        // 30th tick issues the power-off command. Dismissing the dialog nulls the dialog and text
        // fields, and the check at the top of run then ends the chain.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (INSTANCE.mShutdownDialog == null || INSTANCE.textView == null) return;
                INSTANCE.mCounter--;
                if (INSTANCE.mCounter > 0) {
                    setShutdownText(String.format("设备电量过低，请连接电源线！\n设备即将关机，倒计时%d秒", INSTANCE.mCounter));
                    TaskDispatcher.post(this, 1000);
                } else {
                    setShutdownText("正在关机...");
                    // The command is split on spaces into the word array the shell call is given.
                    JsonModal json = new JsonModal("reboot -p".split(" "));
                    PlusUtil.callSystemApi(context, "shell", json.toString());
                }
            }
        }, 1000);
    }

    private TextView createShutdownView(Context context, String content) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText(content);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        return textView;
    }

    private void setShutdownText(String content) {
        if (INSTANCE.textView != null) INSTANCE.textView.setText(content);
    }
}
