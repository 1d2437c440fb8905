/*
 * Shows a floating Back button as a system overlay window above other apps. show() creates a
 * single static instance unless a pending hideDelayed or ignore() call uses up that show. It asks
 * for overlay permission if needed, then adds an AuxiLayout to the WindowManager with this helper
 * as its agency. A tap sends a Back key through the shell while the app is in the background, or
 * removes the overlay otherwise; a long press sends Home. hide() and hideDelayed() force removal
 * and clear INSTANCE so show() can add a new overlay.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.AppState;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiLayout;
import com.elleno.view.WebCoreMock;

public class NaviHelper implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "NaviHelper";

    /**
     * One-shot flag: the next show() call is skipped and the flag is reset.
     */
    private static boolean IGNORE;
    /**
     * Counts hideDelayed calls made while no overlay existed; any positive value cancels only the
     * next show() and resets to 0, so two early calls still cancel a single show.
     */
    private static int DELAY_LOCK;
    private static NaviHelper INSTANCE;

    private ViewGroup rootView;

    public NaviHelper(ViewGroup rootView) {
        this.rootView = rootView;
        initView();
    }

    /**
     * Builds a padded horizontal button with an icon and a label, centred in the root view; both
     * click and long click go to this helper.
     */
    private void initView() {
        Context activity = rootView.getContext();

        LinearLayout sw = new LinearLayout(activity);
        sw.setOrientation(LinearLayout.HORIZONTAL);
        sw.setBackgroundResource(R.drawable.navi_back_bg);
        sw.setGravity(Gravity.CENTER_VERTICAL);
        int padding = WebCoreMock.getGlobalSize(16);
        int paddingY = WebCoreMock.getGlobalSize(8);
        sw.setPadding(padding, paddingY, padding, paddingY);
        sw.setOnClickListener(this);
        sw.setOnLongClickListener(this);

        ImageView icon = new ImageView(sw.getContext());
        icon.setImageResource(R.drawable.navi_back_icon);
        int iconWidth = WebCoreMock.getGlobalSize(22);
        sw.addView(icon, new LinearLayout.LayoutParams(iconWidth, iconWidth));

        TextView tv = new TextView(sw.getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tv.setTextColor(Color.WHITE);
        tv.setText("返回");
        sw.addView(tv);

        rootView.addView(sw,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER)
        );
    }

    private void remove(boolean force) {
        // In the background, a tap injects a Back key and keeps the overlay; only a foreground tap
        // or a forced call removes it.
        if (!force && AppState.isBackground()) {
            JsonModal shell = new JsonModal(true);
            shell.put("input");
            shell.put("keyevent");
            shell.put("KEYCODE_BACK");
            PlusUtil.callSystemApi(rootView.getContext(), "shell", shell.toString());
        } else {
            // Cleared before removal so show() can create a new overlay even if removeView throws.
            INSTANCE = null;
            try {
                Context context = rootView.getContext();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(rootView);
            } catch (Exception e) {
                Logger.t(TAG, "remove navi error", e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        remove(false);
    }

    @Override
    public boolean onLongClick(View v) {
        JsonModal shell = new JsonModal(true);
        shell.put("input");
        shell.put("keyevent");
        shell.put("KEYCODE_HOME");
        PlusUtil.callSystemApi(rootView.getContext(), "shell", shell.toString());
        // Returning true consumes the long press, so onClick does not also fire.
        return true;
    }

    public static void ignore() {
        IGNORE = true;
    }
    public static void hide() {
        if (INSTANCE == null) return;
        INSTANCE.remove(true);
    }
    public static void hideDelayed() {
        if (INSTANCE == null) {
            DELAY_LOCK++;
        } else {
            INSTANCE.remove(true);
        }
    }
    public static void show() {
        // Check order matters: an existing overlay leaves both flags untouched, and a pending
        // delayed hide is consumed before the ignore flag, so each can cancel a separate show
        // call.
        if (INSTANCE != null) return;
        if (DELAY_LOCK > 0) {
            DELAY_LOCK = 0;
            return;
        }
        if (IGNORE) {
            IGNORE = false;
            return;
        }
        CoreActivity activity = CoreActivity.getActivity(-1);
        if (activity == null) return;
        if (!AssistUtil.checkOverlay(activity)) {
            PlusUtil.alertOverlay(activity);
            return;
        }

        Context context = activity.getApplicationContext();
        WindowManager.LayoutParams params = AssistUtil.newOverlay(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0, 0
        );
        // Pins the wrap-content overlay to the top centre of the screen.
        params.gravity = Gravity.TOP | Gravity.CENTER;

        AuxiLayout layout = new AuxiLayout(context);
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(layout, params);
            NaviHelper helper = new NaviHelper(layout);
            layout.setAgency(helper);
            // INSTANCE is set only after addView succeeds, so a failure leaves show() free to try
            // again on its next call.
            INSTANCE = helper;
        } catch (Exception e) {
            Logger.t(TAG, "shrink navi error", e);
        }
    }
}
