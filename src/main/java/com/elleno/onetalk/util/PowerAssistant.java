/*
 * Turns raw power-key down and up events into actions, and drives the screen panel and system
 * sleep. handleKeyEvent first passes each event through isIgnore, which filters by a global
 * switch, a sleep/wake window and a counter of events still to swallow. A release after a plain
 * press runs shortDownEvent, which closes the power menu or unwinds the activity stack to the home
 * page. A long press captures the screen, darkens and blurs it, and shows a full-screen overlay
 * menu tracked in the static menuView. Panel state is read and written through GPIO 11 via shell
 * calls, and switching the panel off arms a delayed system-sleep task.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateClient;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.onetalk.view.tv.AuxiNetCheckerView;
import com.elleno.push.R;
import com.elleno.social.AppState;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDelayed;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreMock;

import java.util.ArrayList;
import java.util.List;

/// 电源助手
public class PowerAssistant
{
    //region ====按下事件====

    private static final String TAG = "PowerAssistant";

    /**
     * The state in mActionEvent goes from 0 (idle) to 1 on the first down, and to 2 once a long
     * press is reported, so the release runs the short-press action only when no long press was
     * seen. Example: down then up gives 0→1 and then shortDownEvent; down, long down, up gives
     * 0→1→2, and the up only resets state.
     */
    public static void handleKeyEvent(final CoreActivity main, boolean isDown, boolean isLong)
    {
        if (isIgnore(isDown)){ return; }
        if (isDown){
            if (mActionEvent == 0){
                mActionEvent = 1;
            }
            if (isLong){
                mActionEvent = 2;
                // Without overlay permission the menu window cannot be added, so the user is
                // prompted instead; mActionEvent is already 2, so this press does not fall back to
                // a short press.
                if (!AssistUtil.checkOverlay(main)){
                    PlusUtil.alertOverlay(main);
                } else {
                    longDownEvent(main);
                }
            }
            return; // 按下事件
        }
        if (mActionEvent == 1){ // 短按
            shortDownEvent(main);
        }
        // 松开事件
        mActionEvent = 0;
        // A release that gets this far clears the swallow counter and any sleep window, so the
        // next press starts from a clean state.
        mIgnore = 0;
        clearSleepEvent();
    }

    /**
     * Ends the sleep/wake window that isIgnore uses to drop key events.
     */
    public static void clearSleepEvent()
    {
        if (mSleepMillis != 0){ mSleepMillis = 0; }
        if (mWakeMillis != 0){ mWakeMillis = 0; }
    }

    /**
     * 0 idle, 1 a press awaiting release, 2 a press already handled as long.
     */
    private static int mActionEvent;

    /**
     * A nonzero mSleepMillis opens a window in which isIgnore drops key events; once mWakeMillis
     * is set, that window expires 500 ms later. Only zero versus nonzero is checked for the sleep
     * value, which is never compared with the clock.
     */
    private static long mSleepMillis;
    private static long mWakeMillis;
    /**
     * Opening a new sleep window forgets any earlier wake time, so the window lasts until a key
     * release or a later setWakeTime.
     */
    public static void setSleepTime(long value)
    {
        mSleepMillis = value;
        mWakeMillis = 0;
    }
    public static void setWakeTime(long value)
    {
        mWakeMillis = value;
    }

    //endregion

    //region ====指定忽略====

    public static void addActivity(Activity activity)
    {
        if (mActivities == null){
            mActivities = new ArrayList<>();
        }
        // Duplicates are skipped, so each activity is finished once by shortDownEvent.
        if (!mActivities.contains(activity)){
            mActivities.add(activity);
        }
    }

    public static void removeActivity(Activity activity)
    {
        if (mActivities != null){
            mActivities.remove(activity);
        }
    }

    /**
     * Extra activities outside CoreActivity.CORE_LIST that a short press finishes, last added
     * first.
     */
    private static List<Activity> mActivities;
    /**
     * When true, every key event is dropped before any other check.
     */
    private static boolean sIsIgnore;
    public static void setIgnore(boolean isIgnore){
        sIsIgnore = isIgnore;
    }
    /**
     * Number of key events still to swallow; it is set to 3 when a long press starts the capture,
     * and only releases decrement it.
     */
    private static int mIgnore;
    private static long mDownMillis;
    /**
     * Returns true when the event must be dropped, and updates shared state as it goes, so it must
     * run once per event before handleKeyEvent touches mActionEvent.
     */
    private static boolean isIgnore(boolean isDown)
    {
        if (sIsIgnore){
            return true;
        }
        // Inside a sleep window, a wake time older than 500 ms closes the window and the event is
        // processed; otherwise the event is dropped, and a release also closes the window.
        // Example: wake set at t, a key at t+300 is dropped, a key at t+700 passes.
        if (mSleepMillis != 0){
            if (mWakeMillis != 0 && (System.currentTimeMillis() - mWakeMillis) > 500){
                mSleepMillis = 0;
                mWakeMillis = 0;
            } else {
                if (!isDown){
                    mSleepMillis = 0;
                    mWakeMillis = 0;
                }
                return true;
            }
        }
        if (isDown){
            long now = System.currentTimeMillis();
            // A press more than 500 ms after the previous press discards any stale long-press
            // state and leftover swallow count; closer presses keep the counter.
            if ((now - mDownMillis) > 500){
                mActionEvent = 0;
                mIgnore = 0;
            }
            mDownMillis = now;
        }
        // Downs are dropped without touching the count, so a count of 3 swallows up to three
        // releases, with their presses, unless the reset above clears it first.
        if (mIgnore > 0){
            if (!isDown){
                mIgnore--;
            }
            return true;
        }
        return false;
    }

    //endregion

    //region ====短按事件====

    private static void shortDownEvent(final CoreActivity main)
    {
        // A short press while the power menu is open only closes it.
        if (menuView != null){
            removeMenu();
            return;
        }
        // In the background the press brings the app forward instead, queued through
        // TaskDispatcher.push.
        if (AppState.isBackground()) {
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    PlusUtil.moveToFront(main);
                }
            });
            return;
        }
        if (!PlusUtil.isScreenOn(main)) { return; }
        if (CoreActivity.CORE_LIST == null){
            return;
        }
        VoiceAssitant.close(2);
        // Scans from the top of CORE_LIST down to index 1, never checking index 0, for the first
        // TalkActivity; other activities are skipped.
        for (int i = CoreActivity.CORE_LIST.size() - 1; i > 0; i--){
            CoreActivity activity = CoreActivity.getActivity(i);
            if (activity == null){
                continue;
            }
            if (activity instanceof TalkActivity){
                if (activity.baseLayout != null){
                    View backView = activity.baseLayout.getBehindPort();
                    if (backView != null){
                        // A visible overlay is dismissed by simulating its click and the unwind
                        // continues; a hidden one ends the whole short press here and leaves the
                        // stack untouched. A TalkActivity without this view just ends the scan.
                        View overlay = backView.findViewById(R.id.TalkView_overlay);
                        if (overlay != null){
                            if (overlay.getVisibility() == View.VISIBLE){
                                overlay.performClick();
                                break;
                            }
                            return;
                        }
                    }
                }
                break;
            }
        }
        if (mActivities != null && !mActivities.isEmpty()){
            for (int i = mActivities.size(), j = i - 1; j >= 0; j--){
                mActivities.get(j).finish();
            }
        }
        // Finishes core activities through getActivity(-1) until one remains, then passes the
        // _ot_returnHomepage() call to PlusUtil.callbackHome.
        while (CoreActivity.CORE_LIST.size() > 1){
            CoreActivity.getActivity(-1).finish();
        }
        PlusUtil.callbackHome("_ot_returnHomepage()");
    }

    //endregion

    //region ====长按事件====

    private static void longDownEvent(final CoreActivity main)
    {
        // Only one menu at a time; long presses while it is open do nothing.
        if (menuView != null){ return; }
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                // Set inside the queued task, so a release arriving after this point is dropped by
                // isIgnore and never reaches handleKeyEvent's reset.
                mIgnore = 3;
                // Captures the web parent when present, else the activity; post receives a key
                // under which the bitmap is stored in the activity's shared store.
                AuxiTaskPage.screenCapture(main.baseLayout != null && main.baseLayout.getWebParent() != null
                        ? main.baseLayout.getWebParent() : main, new AjwxTask() {
                    @Override
                    public void run() { }

                    @Override
                    public void post(Object callResult) {
                        if (callResult == null){ return; }
                        Bitmap bitmap = (Bitmap) main.getShared(String.valueOf(callResult), true);
                        // With no stored bitmap, a blank screen-sized bitmap is used so the menu
                        // is still shown.
                        if (bitmap == null) {
                            bitmap = Bitmap.createBitmap(main.getScreenWidth(), main.getScreenHeight(), Bitmap.Config.ARGB_8888);
                        }
                        // Darkening first also shrinks each side to a quarter, so the radius-25
                        // blur runs on far fewer pixels and spreads wider once the background is
                        // stretched over the full screen.
                        bitmap = darkBitmap(bitmap, 4);
                        bitmap = rsBlur(main, bitmap, 25);
                        Drawable drawable = new BitmapDrawable(bitmap);
                        showMenuOnUi(main, drawable);
                    }
                });
            }
        });
    }

    private static void showMenuOnUi(final CoreActivity main, final Drawable drawable)
    {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                showMenu(main, drawable);
            }
        });
    }

    /**
     * Builds a full-screen frame with the blurred capture as background, a centred row of three
     * items and a hidden corner target, then adds it as an overlay window.
     */
    private static void showMenu(final CoreActivity main, Drawable drawable)
    {
        WindowManager.LayoutParams layoutParams = AssistUtil.newOverlay(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0, 0);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Views and the window manager come from the application context; removeMenu later gets
        // the manager through menuView's context.
        Context context = main.getApplicationContext();
        menuView = new FrameLayout(context);
        menuView.setBackground(drawable);
        // Tapping anywhere outside an item closes the menu.
        menuView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                removeMenu();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemLayoutParams.leftMargin = WebCoreMock.getGlobalSize(50);
        // Equal side margins leave a gap of 100 scaled units between neighbouring items.
        itemLayoutParams.rightMargin = itemLayoutParams.leftMargin;

        View item = itemOfMenu(context, R.drawable.power_item_bg, com.elleno.onetalk.app.R.drawable.power_off_icon, "关机");
        item.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Splitting on commas gives the argument list reboot, -p, which JsonModal
                // serialises for the shell call; the restart item passes the single argument
                // reboot.
                String cmd = "reboot,-p";
                PlusUtil.callSystemApi(main, "shell", new JsonModal(cmd.split(",")).toString());
                removeMenu();
            }
        });
        layout.addView(item, itemLayoutParams);

        item = itemOfMenu(context, com.elleno.onetalk.app.R.drawable.power_item_bg, com.elleno.onetalk.app.R.drawable.power_restart_icon, "重启");
        item.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String cmd = "reboot";
                PlusUtil.callSystemApi(main, "shell", new JsonModal(cmd.split(",")).toString());
                removeMenu();
            }
        });
        layout.addView(item, itemLayoutParams);

        item = itemOfMenu(context, com.elleno.onetalk.app.R.drawable.power_item_bg, com.elleno.onetalk.app.R.drawable.power_sleep_icon, "息屏");
        item.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Before sleeping, the network locator's cached GPS is disabled when it is a
                // LocationTest.
                if (LocateClient.NETWORK instanceof LocationTest){
                    ((LocationTest) LocateClient.NETWORK).disableCachedGps();
                }
                PlusUtil.sleepSystem();
                removeMenu();
            }
        });
        layout.addView(item, itemLayoutParams);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        menuView.addView(layout, frameLayoutParams);

        // 右上角隐藏区域，长按打开开发菜单
        item = new View(context);
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Two children means only the item row and this corner target exist; showDevMenu
                // adds a third, so later long presses add no second panel. Returning false leaves
                // the long click unconsumed.
                if (menuView != null && menuView.getChildCount() <= 2) {
                    showDevMenu(main);
                }
                return false;
            }
        });
        // A 16-unit square at the top-right corner with no background, so it cannot be seen.
        int size = WebCoreMock.getGlobalSize(16);
        frameLayoutParams = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT);
        menuView.addView(item, frameLayoutParams);

        // If adding the window fails, the error is only logged and menuView stays set, so the next
        // short press goes to removeMenu.
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(menuView, layoutParams);
        } catch (Exception e){
            Logger.t(TAG, "shrink power error", e);
        }
    }

    /**
     * Builds one entry: a 90-unit square with background bg and a centred 40-unit icon, above a
     * white 18 sp label 12 units below.
     */
    private static View itemOfMenu(Context context, int bg, int icon, String text)
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundResource(bg);
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(icon);
        int size = WebCoreMock.getGlobalSize(40);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(size, size, Gravity.CENTER);
        frameLayout.addView(imageView, frameLayoutParams);
        size = WebCoreMock.getGlobalSize(90);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(size, size);
        layout.addView(frameLayout, linearLayoutParams);

        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setText(text);
        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = WebCoreMock.getGlobalSize(12);
        layout.addView(textView, linearLayoutParams);

        return layout;
    }

    /**
     * Adds a centred panel of two 300 by 64-unit text rows, split by a 1-unit white line, over the
     * open menu; each action also closes the menu.
     */
    private static void showDevMenu(final CoreActivity main)
    {
        if (menuView == null){ return; }
        Context context = menuView.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.power_menu_bg);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                WebCoreMock.getGlobalSize(300), WebCoreMock.getGlobalSize(64));

        View item = itemOfDevMenu(context, "重启应用", new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Runs plus.restart as an Ajwx task on the given activity, with no arguments and
                // no callback.
                AjwxUtil.runAjwxTask(main, "plus.restart", null, null);
                removeMenu();
            }
        });
        layout.addView(item, linearLayoutParams);

        item = new View(context);
        item.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, WebCoreMock.getGlobalSize(1));
        layout.addView(item, lineLayoutParams);

        item = itemOfDevMenu(context, "打开设置", new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                AuxiNetCheckerView.openSetting(main, "tv.AuxiSettingPage", "设置", null);
                removeMenu();
            }
        });
        layout.addView(item, linearLayoutParams);

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        menuView.addView(layout, frameLayoutParams);
    }

    private static View itemOfDevMenu(Context context, String text, View.OnClickListener listener)
    {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setOnClickListener(listener);
        return textView;
    }

    private static void removeMenu()
    {
        // menuView is cleared even when removal throws, so later presses do not treat a failed
        // window as still open.
        if (menuView == null){ return; }
        try {
            WindowManager windowManager = (WindowManager) menuView.getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(menuView);
        }catch (Exception e){
            Logger.t(TAG, "remove menu error", e);
        }
        menuView = null;
    }

    private static FrameLayout menuView;

    //endregion

    //region ====亮屏 息屏====

    public static boolean isScreenOn()
    {
        // Index 0 supplies the context for system services and shell calls; without it the screen
        // counts as off.
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null){ return false; }
        PowerManager powerManager = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null || !powerManager.isScreenOn()){
            return false;
        }
        // Both checks must pass: PowerManager reports on and GPIO 11 reads 1. The shell Bundle
        // holds code 0 on success and the output in data; newlines are stripped, so "1\n" counts
        // as on.
        JsonModal json = new JsonModal(true);
        json.put("cat");
        json.put("/sys/class/gpio/gpio11/value");
        Bundle out = PlusUtil.callSystemApi(main, "shell", json.toString());
        if (out == null || out.getInt("code") != 0){
            return false;
        }
        String value = out.getString("data");
        return "1".equals(value.replace("\n", ""));
    }
    public static void screenOff()
    {
        // Writes 0 to GPIO 11 through sh -c so the shell handles the redirection; only exit code 0
        // arms the sleep task, which a non-forced start skips while charging.
        if (!isScreenOn()){ return; }
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null){ return; }
        JsonModal json = new JsonModal(true);
        json.put("sh");
        json.put("-c");
        json.put("echo '0' > /sys/class/gpio/gpio11/value");
        Bundle out = PlusUtil.callSystemApi(main, "shell", json.toString());
        if (out != null && out.getInt("code") == 0){
            startSleepTask();
        }
    }
    public static void screenOn()
    {
        // Writing 1 to the same pin turns the panel on and, on success, cancels any pending sleep.
        if (isScreenOn()){ return; }
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null){ return; }
        JsonModal json = new JsonModal(true);
        json.put("sh");
        json.put("-c");
        json.put("echo '1' > /sys/class/gpio/gpio11/value");
        Bundle out = PlusUtil.callSystemApi(main, "shell", json.toString());
        if (out != null && out.getInt("code") == 0){
            stopSleepTask();
        }
    }

    //endregion

    //region ====锁屏任务====

    public static void startSleepTask()
    {
        startSleepTask(false);
    }
    public static void startSleepTask(boolean isForce)
    {
        startSleepTask(DEFAULT_SLEEP_MILLIS, isForce);
    }

    /**
     * At most one pending task; a call while one exists is ignored, even with a different delay.
     * Unless isForce, nothing is scheduled while charging or full.
     */
    public static void startSleepTask(long delay, boolean isForce)
    {
        if (!isForce && isCharging()){ return; }
        if (mSleepThread != null){ return; }
        Logger.t(TAG, "start sys sleep task", Logger.LEVEL_INFO);
        mSleepThread = TaskDispatcher.start(new TaskDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    // stopSleepTask clears and interrupts mSleepThread, which skips the sleep
                    // here; the system sleeps only if the panel is still off when the delay ends.
                    if (mSleepThread != null && !mSleepThread.isInterrupted()){
                        if (!isScreenOn()) {
                            Logger.t(TAG, "sys prepare sleep", Logger.LEVEL_INFO);
                            PlusUtil.sleepSystem();
                        }
                    }
                }catch (Exception e){
                    Logger.t(TAG, "sys sleep task error: ", e);
                }finally {
                    // Clearing the field lets a later startSleepTask schedule again.
                    mSleepThread = null;
                }
            }
        }, delay));
    }

    /**
     * 1000 × 60 × 10 = 600000 ms.
     */
    private static final long DEFAULT_SLEEP_MILLIS = 1000 * 60 * 10; // 十分钟
    private static Thread mSleepThread;
    public static void stopSleepTask()
    {
        if (mSleepThread == null){ return; }
        Logger.t(TAG, "close sys sleep task", Logger.LEVEL_INFO);
        mSleepThread.interrupt();
        mSleepThread = null;
    }
    private static boolean isCharging()
    {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null) {
            return false;
        }
        // A null receiver returns the sticky battery broadcast without registering; both charging
        // and full count, so a non-forced sleep task is not scheduled on the charger.
        Intent intent = main.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        return false;
    }

    //endregion

    //region ====截屏暗化====

    private static Bitmap getScreenShot(CoreActivity main)
    {
        // Reads the content view's drawing cache and darkens it into a new bitmap, so the result
        // outlives the destroyed cache.
        Window window = main.getWindow();
        View target = window.getDecorView().findViewById(Window.ID_ANDROID_CONTENT);
        target.setDrawingCacheEnabled(true);
        target.buildDrawingCache();
        Bitmap bmp = target.getDrawingCache();
        Bitmap dark = darkBitmap(bmp, 4);
        target.destroyDrawingCache();
        return dark;
    }
    private static Bitmap darkBitmap(Bitmap bitmap, float multiple)
    {
        // The target is width/multiple by height/multiple, truncated, and the canvas is scaled by
        // 1/multiple so the whole source fits. Example: 1920x1080 with 4 gives 480x270.
        Bitmap dark = Bitmap.createBitmap((int) (bitmap.getWidth()/multiple), (int) (bitmap.getHeight()/multiple), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dark);
        multiple = 1f/multiple;
        canvas.scale(multiple,multiple);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Subtracts 100 from red, green and blue, clamped at 0, and keeps alpha: pixel
        // (180,120,60) becomes (80,20,0).
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                1,0,0,0,-100,
                0,1,0,0,-100,
                0,0,1,0,-100,
                0,0,0,1,0
        });
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return dark;
    }

    private static Bitmap rsBlur(Context context, Bitmap source, int radius) {

        // Blurs a mutable copy, so the source bitmap is left unchanged.
        Bitmap inputBmp = source.copy(source.getConfig(),true);
        Canvas canvas = new Canvas(inputBmp);
        canvas.drawBitmap(source, 0, 0, null);
        final RenderScript rs = RenderScript.create(context);
        final Allocation input = Allocation.createFromBitmap(rs, inputBmp);
        final Allocation output = Allocation.createTyped(rs, input.getType());
        // U8_4 matches ARGB_8888's four 8-bit channels; ScriptIntrinsicBlur accepts radii up to
        // 25, the strongest single pass.
        final ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(inputBmp);
        // The RenderScript context is destroyed after each call, so every blur creates a new one.
        rs.destroy();
        return inputBmp;
    }

    //endregion
}
