/*
 * Puts a full-screen lock overlay, driven by the web page lock-screen.html, over the activity from
 * CoreActivity.getActivity(-1) once an idle deadline has passed. Static state holds the deadline
 * (expires), the idle period (timedelta) and the instance now showing (helper). start and check
 * compare the clock with expires and post a new LockScreen to TaskDispatcher when it has passed.
 * run works as a toggle: on a fresh instance it builds the overlay and becomes helper, and posting
 * helper again takes the overlay down, which is how close and show work. Static calls such as
 * forget, fingerprint and close act on the shown instance, and fingerprint results come back
 * through onMessage.
 */
package com.elleno.onetalk.util;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.MainRapidView;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.GrantPort;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCoreMock;

public class LockScreen implements Runnable, View.OnClickListener, View.OnTouchListener, View.OnKeyListener, OnShowEvent, CoreFree, AuxiPost {

    /**
     * The instance whose overlay is up, or null; isShowing also drops it when its activity is
     * finishing.
     */
    private static LockScreen helper;
    /**
     * Absolute lock deadline in epoch milliseconds; 0 turns checking off, so check returns at
     * once.
     */
    private static long expires;
    /**
     * Idle period in milliseconds from getExpiresIn, which resetExpires adds to the current time.
     */
    private static long timedelta;
    private CoreActivity main;
    private AuxiLayout mRoot;
    private MainRapidView mPage;
    private View mForget;
    private View mFinger;
    private EasyTouchEvent tap;
    /**
     * Stops the scan started by setFingerprint; null when no scan is running.
     */
    private CancellationSignal mCancel;
    private String launchApp;

    /**
     * Adds the forget panel once, and a second call while it is open does nothing; n equal to 1
     * swaps in the logout title and description, and alert_ok leads to logoutInner in either case.
     */
    private void setForget(int n) {
        if (mForget == null && mRoot != null) {
            ViewGroup play = (ViewGroup) mPage.getScaledLayout(R.layout.content_lock_forget);
            mRoot.addView(play, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (n == 1) {
                TextView tv = (TextView) play.findViewById(R.id.alert_text);
                tv.setText("退出登录");
                tv = (TextView) play.findViewById(R.id.tv_desc);
                tv.setText("退出登录会关闭当前账号的指纹解锁");
            }
            play.findViewById(R.id.alert_ok).setOnClickListener(this);
            play.findViewById(R.id.alert_cancel).setOnClickListener(this);
            play.setOnTouchListener(this);
            // A clickable first child absorbs touches on the dialog body, so only touches on the
            // backdrop reach onTouch and dismiss the panel.
            play.getChildAt(0).setOnClickListener(this);
            tap = new EasyTouchEvent();
            mForget = play;
            // Tints the shadow behind the panel; each path that removes a panel resets the tint to
            // 0.
            if (main.baseLayout != null) {
                int c = main.getResColor(R.color.alert_shadow);
                main.baseLayout.setTintShadow(c);
            }
        }
    }

    /**
     * Authentication starts before any panel is added, so when authenticate returns false the page
     * gets onFingerprint(0) and nothing is shown. mCancel is kept only after a successful start.
     */
    private void setFingerprint() {
        if (mFinger == null && mRoot != null) {
            CancellationSignal cancel = new CancellationSignal();
            if (!authenticate(main, cancel, this)) {
                mPage.evalJavascript("onFingerprint(0)");
                return;
            }
            mCancel = cancel;
            ViewGroup play = (ViewGroup) mPage.getScaledLayout(R.layout.content_lock_finger);
            mRoot.addView(play, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            TextView tv = (TextView) play.findViewById(R.id.alert_text);
            tv.setText("请使用指纹验证解锁");
            play.findViewById(R.id.alert_cancel).setOnClickListener(this);
            play.setClickable(true);
            mFinger = play;
            if (main.baseLayout != null) {
                int c = main.getResColor(R.color.alert_shadow);
                main.baseLayout.setTintShadow(c);
            }
        }
    }
    /**
     * Reports b to the page: 1 on success, -1 on cancel or failure. It does not cancel the scan
     * itself, so callers that need to stop it call cancel first, before this method clears
     * mCancel.
     */
    private void closeFingerprint(int b) {
        if (mRoot != null && mFinger != null) {
            mRoot.removeView(mFinger);
            mFinger = null;
            mCancel = null;
            String cmd = "onFingerprint(" + b + ")";
            mPage.evalJavascript(cmd);
            if (main.baseLayout != null) {
                main.baseLayout.setTintShadow(0);
            }
        }
    }

    /**
     * Builds the overlay and adds it as the top view. The background is opaque white, so the
     * content below is hidden.
     */
    private void showWindow() {
        this.mRoot = new AuxiLayout(main);
        CoreInfo core = main.getSetting();
        this.mPage = WebCoreMock.trim(main, MainRapidView.class, 0);
        String url = core.getAbsUrlWithHome("lock-screen.html");
        this.mPage.onLoad(url);
        this.mRoot.addView(this.mPage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mRoot.setBackgroundColor(Color.WHITE);
        this.mRoot.setClickable(true);
        this.mRoot.setFocusable(true);
        this.mRoot.setFocusableInTouchMode(true);
        this.mRoot.setOnKeyListener(this);
        this.mRoot.setAgency(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        main.baseLayout.addTopView(this.mRoot, lp);
    }

    /**
     * Releases the page and any running scan but leaves mRoot in its parent; destroy calls it, and
     * run calls it when there is no base layout to remove the overlay from.
     */
    private void destroyWindow() {
        this.mRoot.removeView(this.mPage);

        this.mPage.destroy();
        this.mPage = null;
        this.mRoot = null;
        if (this.mCancel != null) {
            this.mCancel.cancel();
            this.mCancel = null;
        }
        if (mForget != null || mFinger != null) {
            if (main.baseLayout != null) {
                main.baseLayout.setTintShadow(0);
            }
        }
        if (mForget != null) {
            mForget = null;
        }
        if (mFinger != null) {
            mFinger = null;
        }
    }

    /**
     * Removes both lock preferences for the uid, then runs user.logout with report set; the action
     * string names onLogout and this object is passed along with it.
     */
    private void logoutInner() {
        CoreInfo core = main.getSetting();
        String hand = main.getUserPref(core.getUid()).getString("finger_lock", null);
        if (LangUtil.hasLength(hand)) {
            main.getUserEdit(core.getUid()).remove("finger_lock").commit();
        }
        hand = main.getUserPref(core.getUid()).getString("gesture_lock", null);
        if (LangUtil.hasLength(hand)) {
            main.getUserEdit(core.getUid()).remove("gesture_lock").commit();
        }
        JsonModal task = new JsonModal(false);
        task.put("report", true);
        AjwxUtil.runAjwxTask(mPage, "onLogout@user.logout", task, this);
    }
    /**
     * Finishes main and each parent in turn until reaching the activity getAppActivity returns,
     * which stays open, then shows home; that activity must be on main's parent chain.
     */
    public void onLogout(Object data) {
        CoreActivity last = main.getAppActivity();
        CoreActivity ctx = main;
        if (ctx != last) {
            do {
                ctx.finish();
                ctx = ctx.parent;
            } while (ctx != last);
        }
        MainRootRender.showHome();
    }

    /**
     * If an overlay is up, a post of helper takes it down and clears helper, while any other
     * instance just returns, so only one lock shows. Otherwise the overlay is shown only for a
     * live activity with a base layout and a registration status above 0.
     */
    public void run() {
        if (helper != null) {
            if (helper == this) {
                if (mRoot != null) {
                    if (main.baseLayout != null) {
                        main.baseLayout.removeTopView(mRoot);
                    } else {
                        destroyWindow();
                    }
                }
                helper = null;
            }
            return;
        }
        CoreActivity ctx = CoreActivity.getActivity(-1);
        this.main = ctx;
        if (ctx == null) {
            return;
        }
        if (ctx.baseLayout == null) {
            return;
        }
        if (ctx.isFinishing()) {
            return;
        }
        if (main.isDestroyed()) {
            return;
        }
        CoreInfo core = ctx.getSetting();
        if (core == null) {
            return;
        }
        if (core.getRegStatus() <= 0) {
            return;
        }
        showWindow();
        helper = this;
        // Drops any other queued post of this instance, which would otherwise hit the toggle
        // branch and take the fresh overlay straight down.
        TaskDispatcher.removeCallbacks(this);
    }

    /**
     * Consumes every key, back included, so keys cannot dismiss the overlay; showWindow makes
     * mRoot focusable, and onShow requests focus so keys arrive here.
     */
    public boolean onKey(View v, int code, KeyEvent ke) {
        return true;
    }

    /**
     * alert_cancel is shared: an open forget panel is closed first, and only otherwise is the
     * fingerprint scan cancelled and reported as -1.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alert_ok:
                logoutInner();
                break;
            case R.id.alert_cancel:
                if (mForget != null) {
                    mRoot.removeView(mForget);
                    mForget = null;
                    if (main.baseLayout != null) {
                        main.baseLayout.setTintShadow(0);
                    }
                    break;
                }
                if (mFinger != null) {
                    mCancel.cancel();
                    closeFingerprint(-1);
                }
                break;
        }
    }
    /**
     * Returns true so every touch on the backdrop is consumed. When tap.touchEvent returns true,
     * the listener is removed so it cannot fire twice, and the cancel button is clicked to close
     * the panel.
     */
    public boolean onTouch(View view, MotionEvent e) {
        if (tap != null && tap.touchEvent(e)) {
            view.setOnTouchListener(null);
            if (mForget != null) {
                View btn = mForget.findViewById(R.id.alert_cancel);
                btn.performClick();
            }
        }
        return true;
    }

    public void onShow(View view) {
        if (mRoot != null) {
            mRoot.requestFocus();
        }
    }

    /**
     * After teardown, this instance is posted again when getActivity(-1) is not main, or when main
     * is finishing and any activity remains, so run puts the lock on that activity. A registration
     * status of 0 or below stops the repost.
     */
    public void destroy() {
        if (mRoot != null) {
            destroyWindow();
        }
        if (helper == this) {
            helper = null;
        }
        boolean show;
        if (main.isFinishing()) {
            show = CoreActivity.getActivity(-1) != null;
        } else {
            show = CoreActivity.getActivity(-1) != main;
        }
        if (show) {
            CoreInfo core = main.getSetting();
            if (core == null) {
                return;
            }
            if (core.getRegStatus() <= 0) {
                return;
            }
            TaskDispatcher.post(this);
        }
    }
    /**
     * Only Succeeded and Failed are acted on: one failed match cancels the scan and reports -1, as
     * a refused permission does, while Error leaves the panel open.
     */
    public void onMessage(View v, String act, String ajx) {
        if ("Succeeded".equals(ajx)) {
            closeFingerprint(1);
        } else if ("Failed".equals(ajx)) {
            if (mCancel != null) {
                mCancel.cancel();
            }
            closeFingerprint(-1);
        }
    }

    /* ---------------------------------------------------------------------------------------------------- */

    public static int getFingerprintStatus(Context ctx) {
        // Returns -1 below Android M or with no sensor, 1 with no enrolled fingerprint, 2 when one
        // is enrolled but the keyguard is not secure, and 0 only when a scan can start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return -1;
        }
        FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fm == null || !fm.isHardwareDetected()) {
            return -1;
        }
        if (fm.hasEnrolledFingerprints()) {
            KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.isKeyguardSecure()) {
                return 0;
            }
            return 2;
        } else {
            return 1;
        }
    }
    /**
     * Scans with no crypto object, flags 0 and no handler; each callback goes to port.onMessage
     * with Succeeded, Failed or Error, and Error also passes its code as text.
     */
    private static void authenticateInner(Context ctx, CancellationSignal cancel, final AuxiPost port) {
        FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
        FingerprintManager.AuthenticationCallback cb = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.t("LockScrren", "onAuthenticationError: " + errorCode + ", " + errString, Logger.LEVEL_INFO);
                port.onMessage(null, String.valueOf(errorCode), "Error");
                // The framework reports FINGERPRINT_ERROR_CANCELED after the CancellationSignal is
                // cancelled, so cancels made through mCancel give no toast.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    if (!LangUtil.isEmpty(errString)) {
                        CommonUtil.toast(errString.toString());
                    }
                }
            }
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Logger.t("LockScrren", "onAuthenticationFailed", Logger.LEVEL_INFO);
                port.onMessage(null, null, "Failed");
            }
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Logger.t("LockScrren", "onAuthenticationSucceeded", Logger.LEVEL_INFO);
                port.onMessage(null, null, "Succeeded");
            }
        };
        fm.authenticate(null, cancel, 0, cb, null);
    }
    public static boolean authenticate(final Context ctx, final CancellationSignal cancel, final AuxiPost port) {
        // Returns false only when the status is not 0. True means either the scan has started or a
        // permission request is pending, and a refusal later reaches port as Failed.
        int s = getFingerprintStatus(ctx);
        if (s != 0) {
            Logger.t("LockScrren", "fingerprint status: " + s, Logger.LEVEL_WARN);
            return false;
        }
        CoreActivity act = CoreActivity.getActivity(-1);
        String[] ps = new String[]{Manifest.permission.USE_FINGERPRINT};
        int n = GrantPermission.isGranted(act, ps);
        if (n == 1) {
            authenticateInner(ctx, cancel, port);
        } else {
            GrantPort rp = new GrantPort() {
                public void onRequestPermissionsResult(int req, String[] perms, int[] codes) {
                    // Authenticate only when every requested permission was granted.
                    boolean granted = codes.length > 0;
                    for (int n = 0; n < codes.length; n++) {
                        if (codes[n] != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                    if (granted) {
                        authenticateInner(ctx, cancel, port);
                        return;
                    }
                    Logger.t("LockScrren", "fingerprint not granted", Logger.LEVEL_WARN);
                    port.onMessage(null, null, "Failed");
                }
            };
            GrantPermission.grant(act, ps, 0, null, rp);
        }
        return true;
    }

    /* ---------------------------------------------------------------------------------------------------- */

    private static long getExpiresIn(String value) {
        // Maps lockscreen_time to milliseconds: "0" gives 0, "1" 300000, "2" 600000, "3" 900000,
        // and any other value 1800000. With 0, resetExpires sets expires to the current time, so
        // the next check locks.
        if ("0".equals(value)) {
            return 0;
        }
        if ("1".equals(value)) {
            return 5 * 60 * 1000;
        }
        if ("2".equals(value)) {
            return 10 * 60 * 1000;
        }
        if ("3".equals(value)) {
            return 15 * 60 * 1000;
        }
        return 30 * 60 * 1000;
    }
    public static boolean isShowing() {
        // It also fixes stale state: a helper whose activity is finishing has its scan cancelled
        // and is dropped, giving false, and one bound to an activity other than getActivity(-1) is
        // posted down through close(0) while true is still returned.
        if (helper == null) { // is not showing.
            return false;
        }
        if (helper.main.isFinishing()) {
            if (helper.mCancel != null) {
                helper.mCancel.cancel();
            }
            helper = null;
            return false;
        } else {
            if (helper.main != CoreActivity.getActivity(-1)) {
                close(0);
            }
            return true;
        }
    }
    public static void start(boolean mustAsk) {
        // Unless mustAsk is set, an armed deadline is only checked. Either lock preference arms
        // it: the idle period is reloaded, a forced call or a missing stored deadline restarts it
        // from now, and a stored one is checked, so a deadline that passed while the app was
        // closed locks at once. With no lock, mustAsk only sets lockscreen_ask.
        if (isShowing()) {
            return;
        }
        CoreActivity ctx = CoreActivity.getActivity(-1);
        if (ctx == null) {
            return;
        }
        CoreInfo core = ctx.getSetting();
        if (core == null) {
            return;
        }
        if (core.getRegStatus() <= 0) {
            return;
        }
        if (expires != 0 && !mustAsk) {
            check();
            return;
        }
        int type = 0;
        String hand = ctx.getUserPref(core.getUid()).getString("finger_lock", null);
        if (LangUtil.hasLength(hand)) {
            type = 1;
        } else {
            hand = ctx.getUserPref(core.getUid()).getString("gesture_lock", null);
            if (LangUtil.hasLength(hand)) {
                type = 2;
            }
        }
        if (type != 0) {
            String value = ctx.getUserPref(core.getUid()).getString("lockscreen_time", "1");
            timedelta = getExpiresIn(value);
            expires = ctx.getUserPref(core.getUid()).getLong("lockscreen_expires", 0);
            if (mustAsk || expires == 0) {
                resetExpires(false);
            } else {
                check();
            }
        } else {
            if (mustAsk) {
                boolean asked = ctx.getUserPref(core.getUid()).getBoolean("lockscreen_ask", false);
                if (!asked) {
                    ctx.getUserEdit(core.getUid()).putBoolean("lockscreen_ask", true).commit();
                }
            }
        }
    }
    public static void confirm() {
        // Offers a fingerprint or gesture lock; the positive button opens setting-h.html in a web
        // page, and cancel only closes the dialog.
        final CoreActivity main = CoreActivity.getActivity(0);
        String text = "您可以开启指纹或手势密码锁屏，增强安全性";
        DialogInterface.OnClickListener lc = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int i) {
                String link = AssistUtil.getAbsUrlWithHome("setting-h.html");
                FixUtil.openWebPage(main.baseLayout.getWebParent(), link, "锁屏", null);
            }
        };
        AssistUtil.buildDialog(main).setMessage(text)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("启用", lc).show();
    }
    private static void resetExpires(boolean user) {
        // Stores now plus timedelta under lockscreen_expires for the uid, so the deadline survives
        // a restart. When user is true, lockscreen_time is read again first. Example: timedelta
        // 300000 at time 1000 gives 301000.
        CoreActivity ctx = CoreActivity.getActivity(-1);
        if (ctx == null) {
            return;
        }
        CoreInfo core = ctx.getSetting();
        if (core == null) {
            return;
        }
        if (core.getRegStatus() <= 0) {
            return;
        }
        if (user) {
            String value = ctx.getUserPref(core.getUid()).getString("lockscreen_time", "1");
            timedelta = getExpiresIn(value);
        }
        expires = System.currentTimeMillis() + timedelta;
        ctx.getUserEdit(core.getUid()).putLong("lockscreen_expires", expires).commit();
    }
    public static void expire() {
        // Re-arms the deadline from lockscreen_time when either lock is set; otherwise expires
        // becomes 0 and the stored value is left as it is.
        CoreActivity ctx = CoreActivity.getActivity(-1);
        if (ctx == null) {
            return;
        }
        CoreInfo core = ctx.getSetting();
        if (core == null) {
            return;
        }
        if (core.getRegStatus() <= 0) {
            return;
        }
        int type = 0;
        String hand = ctx.getUserPref(core.getUid()).getString("finger_lock", null);
        if (LangUtil.hasLength(hand)) {
            type = 1;
        } else {
            hand = ctx.getUserPref(core.getUid()).getString("gesture_lock", null);
            if (LangUtil.hasLength(hand)) {
                type = 2;
            }
        }
        if (type != 0) {
            resetExpires(true);
        } else {
            expires = 0;
        }
    }
    public static void check() {
        // Each call before the deadline pushes it forward, so the lock fires only after timedelta
        // without calls. Example: expires 301000, timedelta 300000, a call at 200000 moves it to
        // 500000, and a call at 600000 posts a new LockScreen unless one is showing.
        if (expires == 0) {
            return;
        }
        if (System.currentTimeMillis() < expires) {
            resetExpires(false);
            return;
        }
        if (isShowing()) {
            return;
        }
        TaskDispatcher.post(new LockScreen());
    }
    public static void show() {
        // Posting helper makes its run take the overlay off the activity it was built on.
        if (helper != null && helper.main != CoreActivity.getActivity(-1)) {
            TaskDispatcher.post(helper);
        }
    }
    public static void close(int k) {
        // k equal to 1 unlocks: it opens launchApp if set and restarts the deadline even with
        // nothing showing. k equal to 2 sets expires to 0 until start or expire arms it again, and
        // other values only remove the overlay.
        if (helper != null) {
            if (k == 1 && helper != null && helper.launchApp != null) {
                AssistUtil.openLaunchApp(helper.main, helper.launchApp);
            }
            TaskDispatcher.post(helper);
        }
        if (k == 1) {
            resetExpires(false);
        } else if (k == 2) {
            expires = 0; // Clear.
        }
    }
    public static void forget(int n) {
        // Does nothing when no overlay is showing, like fingerprint and setLaunchApp.
        if (helper != null) {
            helper.setForget(n);
        }
    }
    public static void fingerprint() {
        if (helper != null) {
            helper.setFingerprint();
        }
    }
    public static void setLaunchApp(String path) {
        if (helper != null) {
            helper.launchApp = path;
        }
    }
}
