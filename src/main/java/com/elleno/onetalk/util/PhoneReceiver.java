/*
 * Watches phone-call broadcasts and, while the static alert flag is on, looks up the number of an
 * outgoing or ringing call with a "contact.public" request. It then shows a caller card as a
 * system overlay window and removes it when the phone goes idle. Static mNumber and mRoot hold the
 * single card's state: mNumber marks a lookup or card in progress, and mRoot is the attached
 * overlay view. find runs the lookup in a background TaskSafeUi, and its foreground step calls
 * show. hide clears mNumber first, so a lookup still running is abandoned. The alert flag is
 * stored per user by setAlert and loaded by check.
 */
package com.elleno.onetalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;

public class PhoneReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneReceiver";
    /**
     * False until check or setAlert runs, and find does nothing while it is false.
     */
    public static boolean alert;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {//拨出
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (LangUtil.hasLength(number)) {
                Logger.t(TAG, "outgoing: " + number, Logger.LEVEL_INFO);
                find(context.getApplicationContext(), number);
            }
        } else {//通话状态
            // States other than ringing and idle, such as off-hook, change nothing, so a shown
            // card stays up during the call.
            String status = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(status)) {//电话响铃
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (LangUtil.hasLength(number)) {
                    Logger.t(TAG, "incoming: " + number, Logger.LEVEL_INFO);
                    find(context.getApplicationContext(), number);
                }
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(status)) {//挂断
                hide(context.getApplicationContext());
            }
        }
    }
    private static String mNumber;
    private static View mRoot;
    public static void find(final Context context, final String number) {
        if (!alert) {
            return;
        }
        // Only one card at a time: a new number is ignored while a lookup or card is active.
        if (mNumber != null || mRoot != null) {
            return;
        }
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) {
            return;
        }
        if (!AssistUtil.checkOverlay(main)) {
            Logger.t(TAG, "overlay cannot show", Logger.LEVEL_WARN);
            return;
        }
        // Set before the background task starts, so a hang-up during the lookup can cancel it
        // through hide.
        mNumber = number;
        TaskDispatcher.push(new TaskSafeUi() {
            private String name;
            private String desc;
            private Bitmap icon;
            @Override
            public boolean onBackground() {
                CoreActivity main = CoreActivity.getActivity(0);
                String[] args = new String[] { "idt", "2", "id", number };
                JsonModal rtcC = main.getMainHttp().reqModal("contact.public", null, args);
                if (rtcC == null) {
                    Logger.t(TAG, "calling " + number + " not found", Logger.LEVEL_INFO);
                    // Clearing mNumber when nothing is found lets the next call start a new
                    // lookup.
                    mNumber = null;
                    return false;
                }
                Logger.t(TAG, "calling " + number + ": " + rtcC, Logger.LEVEL_INFO);
                // hide may have cleared mNumber while the request was running.
                if (mNumber == null) {
                    return false;
                }
                name = rtcC.optString("nickname");
                if (LangUtil.isEmpty(name)) {
                    name = "-";
                }
                // The description falls back from jobTitle to orgTitle, then to "-".
                desc = rtcC.optString("jobTitle");
                if (LangUtil.isEmpty(desc)) {
                    desc = rtcC.optString("orgTitle");
                }
                if (LangUtil.isEmpty(desc)) {
                    desc = "-";
                }
                icon = AccountUtil.loadAvatar(main, rtcC.optString("uid"), 1, true);
                // Rechecked after the avatar load, so a hang-up during that load yields false.
                return mNumber != null;
            }
            @Override
            public boolean onForeground() {
                show(context, name, desc, icon);
                return false;
            }
        });
    }
    public static void show(Context context, String name, String desc, Bitmap icon) {
        // The check is repeated here because the call may have ended between the lookup and this
        // foreground step.
        if (mNumber == null || mRoot != null) {
            return;
        }
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) {
            return;
        }
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // applyDimension scales dp by display density. At density 2.0 the card is 172 px tall
            // and sits 60 px down.
            int cardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, dm);
            int cardY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
            WindowManager.LayoutParams mParams = AssistUtil.newOverlay(ViewGroup.LayoutParams.MATCH_PARENT, cardHeight, 0, cardY);
            mParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            View root = LayoutInflater.from(context).inflate(R.layout.view_calling_card, null);
            root.findViewById(R.id.tv_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide(v.getContext());
                }
            });
            TextView tvTitle = (TextView) root.findViewById(R.id.tv_name);
            TextView tvNumber = (TextView) root.findViewById(R.id.tv_hint);
            TextView tvDesc = (TextView) root.findViewById(R.id.tv_desc);
            tvTitle.setText(name);
            tvNumber.setText(mNumber);
            tvDesc.setText(desc);
            if (icon != null) {
                ImageView ivAvatar = (ImageView) root.findViewById(R.id.iv_avatar);
                ivAvatar.setImageBitmap(icon);
            }
            WindowManager mMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // mRoot is set only after addView succeeds. Any failure clears mNumber so a later call
            // can try again.
            mMgr.addView(root, mParams);
            mRoot = root;
        } catch (Exception e) {
            Logger.t(TAG, "view show error", e);
            mNumber = null;
        }
    }
    public static void hide(Context context) {
        // mNumber is cleared before mRoot is checked, so hide also cancels a lookup that has not
        // shown a card yet.
        if (mNumber == null) {
            return;
        }
        mNumber = null;
        if (mRoot == null) {
            return;
        }
        try {
            WindowManager mMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            mMgr.removeView(mRoot);
        } catch (Exception e) {
            Logger.t(TAG, "view hide error", e);
        }
        // Cleared even when removeView threw, so the next call is not blocked by a stale view.
        mRoot = null;
    }
    /**
     * Saves the flag under "_phone_alert" in the current user's preferences, then updates the
     * static flag used by find.
     */
    public static void setAlert(CoreActivity main, boolean alert) {
        CoreInfo coreS = main.getSetting();
        main.getUserEdit(coreS.getUid()).putBoolean("_phone_alert", alert).commit();
        PhoneReceiver.alert = alert;
    }
    public static void check(CoreActivity main) {
        CoreInfo coreS = main.getSetting();
        // Defaults to false when the user has never stored a value.
        alert = main.getUserPref(coreS.getUid()).getBoolean("_phone_alert", false);
    }
}
