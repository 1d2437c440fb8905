/*
 * Launcher activity that boots the app, shows a start page while a web-backed root view loads,
 * then swaps in the main layout and tears down shared services when it is destroyed. onCreate
 * either handles a duplicate launch, when other core activities already exist, by marking itself
 * with a negative msgWhat, or does first-time setup and builds a MainTimeline. The activity is
 * itself the Runnable posted through TaskDispatcher, and msgWhat chooses what run does;
 * loadMainView switches it to 0 so the next post shows the main view. Push payloads, hybrid URLs
 * and share or deep-link intents are stored as shared "extra_push" or "oauth_uri" values at
 * launch, and later intents reach the page through onPushMessage. appSleep follows pause, stop and
 * restart so that onResume can tell a return from the background.
 */
package com.elleno.onetalk.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.mqtt.MqttKeeper;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.task.MainPrivacyTask;
import com.elleno.onetalk.util.AppLoader;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.BgLocService;
import com.elleno.onetalk.util.LocationReport;
import com.elleno.onetalk.util.LockScreen;
import com.elleno.onetalk.util.MainRtTimeline;
import com.elleno.onetalk.util.MainTimeline;
import com.elleno.onetalk.util.MeetingRecordSession;
import com.elleno.onetalk.util.NetworkChecker;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.RtcKeeper;
import com.elleno.onetalk.util.RtcService;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.SystemAnnouncement;
import com.elleno.onetalk.util.UiAppUpdate;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.MainRootView;
import com.elleno.onetalk.view.MainTabsClick;
import com.elleno.onetalk.view.StartPageView;
import com.elleno.social.CommonUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.chat.ChatMqtt;
import com.elleno.social.http.Net2A2Mapper;
import com.elleno.stat.UMUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.CrashLog;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

import java.io.File;

public class MainActivity extends CoreActivity implements Runnable {

    /**
     * appSleep moves 0 → 1 in onPause when the app is sleeping, → 2 in onStop, → 3 in onRestart;
     * onResume acts only at 3, and the next onPause sets it back to 0 or 1.
     */
    private int msgWhat, appSleep; /* -1: 空载任务, -2: 修复任务, 0: 载入及呈现UI, 1: 载入UI */
    /**
     * exitForce is set only by onBackPressed and makes onDestroy skip the heavy-flag reset and
     * call release(); testMode turns off the double-back exit confirmation.
     */
    private boolean exitForce, testMode;
    /**
     * Time of the last back press that showed the exit toast, compared against a 2000 ms window.
     */
    private long exitTime;

    /**
     * startView and timeline are dropped once showMainView runs, so getStartView and getTimeline
     * return null after that.
     */
    private StartPageView startView;
    private MainRootView rootView;
    private MainTimeline timeline;

    /**
     * Runs only when isCreated(true) reports no earlier creation, so these process-wide constants
     * are set once per process.
     */
    private void createApp() {
        /*-- Step: 基础常数设定 --*/
        Intent intent = getIntent();
        testMode = intent.getBooleanExtra("test_mode", false);
        // The "test" scheme is checked only when the extra did not already enable test mode.
        if (!testMode) testMode = "test".equals(intent.getScheme());
        if (testMode && Logger.FILE_LOG == null) {
            AssistUtil.openFileLog(this);
        }

        /*-- Step: 设置APP相关常数 --*/
        CrashLog.register(AppUtil.getFilePath(this, getString(R.string.file_log_crash)));
        // Must be set before VIEW_PREFIX and APP_LOADER, which are built from it.
        Logger.COMPANY = "com.elleno.onetalk";

        VIEW_PREFIX = Logger.COMPANY + ".view"; /* View类所在包名 */
        APP_LOADER = Logger.COMPANY + ".util.AppLoader"; /*嵌套应用加载器*/
        SystemBarTintManager.DEFAULT_TINT_COLOR = 0xFF1C82D3;

        MAIN_HTTP_AUXI = new Net2A2Mapper();

        AppUtil.NOTIFICATION_LARGE_ICOM = R.drawable.ic_launcher; /* 与手机上的应用图标相同 */
        AppUtil.NOTIFICATION_SMALL_ICOM = R.drawable.ic_launcher_s;

        // The guards keep the MQTT and RTC keepers from being registered twice with the
        // application context.
        if (!MqttKeeper.isRegistered()) {
            MqttKeeper.register(getApplicationContext());
        }
        if (!RtcKeeper.isRegistered()) {
            RtcKeeper.register(getApplicationContext());
        }
        log.d("app is created");
    }

    /**
     * Called just before System.exit in onDestroy, so the log commit here is what flushes the
     * remaining log lines.
     */
    private void closeApp() {
        MqttUtil.release();
        log.d("app is destroyed");

        Logger.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // More than one core activity means the app is already running: the intent goes to the
        // live MainActivity if there is one, otherwise every other core activity is finished so
        // the app restarts, and this instance only runs a short negative msgWhat task.
        if (CORE_LIST.size() > 1) {
            setContentView(R.layout.view_start_page);
            Intent intent = getIntent();
            CoreActivity prev = getAppActivity();
            if (prev instanceof MainActivity) {
                ((MainActivity)prev).onNewIntent(intent);
            } else {
                log.d("app need restart!");
                CoreActivity[] a = CORE_LIST.toArray(new CoreActivity[CORE_LIST.size()]);
                for (CoreActivity core : a) {
                    if (core != this) {
                        core.finish();
                    }
                }
            }
            /*-- Step: 中断任务做出不可见 --*/
            removeFromQueue();
            if (parent != null) {
                parent.goForeground();
            }
            // A repair launch keeps the start page and a MainRtTimeline for closeRepairTask; any
            // other duplicate finishes itself after 500 ms.
            boolean repair = intent.getBooleanExtra("repair", false);
            if (repair) {
                msgWhat = -2;
                startView = (StartPageView) findViewById(R.id.startPageView);
                timeline = new MainRtTimeline(this);
            } else {
                msgWhat = -1;
                postDelayed(500);
            }
            return;
        }
        // Marks the main activity as alive; onDestroy sets it back to 0 on full teardown.
        QuickActivity.MAIN_DEP_STATUS = 1;
        AppUtil.ignoreApiWarning(this, false);
        if (isCreated(true)) {
            log.d("app is recreated");
        } else {
            createApp();
        }
        // Recovers meeting recordings left in the "VID" work folder.
        File path = new File(AssistUtil.getWorkPath(this, "VID"));
        MeetingRecordSession.recover(path);

        /*-- Step: 默认设置初始化 --*/
        MAIN_PREF_NAME = getString(R.string.file_main_prefs);
        // Three enter/exit animation pairs: slide in, slide out, and fade.
        TRANSITION_ANIMATION = new int[] {
                R.anim.slide_right_in, R.anim.slide_keep,
                R.anim.slide_keep, R.anim.slide_right_out,
                R.anim.fade_in, R.anim.fade_out
        };
        /*-- Step: 获取 extra_push 数据 --*/
        Intent intent = getIntent();
        // Sources are tried in order: explicit extra, stored notification push, push custom
        // content; only when all are null are the hybrid-app URL and then share or deep-link data
        // used.
        String extra = intent.getStringExtra("extra_push");
        if (extra == null) {
            extra = XGEvent.getNotificationPush(this);
        }
        if (extra == null) {
            extra = XGEvent.getCustomContent(intent);
        }
        if (extra != null) {
            setShared("extra_push", extra);
        } else {
            String url = AssistUtil.checkHybridApp(intent);
            if (url != null) {
                setShared("extra_push", url);
            } else {
                checkShare(intent, true);
            }
        }
        /*-- Step: 创建 CoreInfo --*/
        MAIN_SETTING = new CoreInfo();

        /*-- Step: 获取 View 对象 --*/
        setContentView(R.layout.view_start_page);
        startView = (StartPageView)findViewById(R.id.startPageView);
        timeline = new MainTimeline(this);

        // Analytics start only when allowed and the privacy terms were accepted.
        if (MainPrivacyTask.isAllowUM(this)) {
            if (MainPrivacyTask.hasPrivacy(this)) {
                MainPrivacyTask.startUM(this);
            }
        }
    }

    @Override
    public void run() {
        switch (msgWhat) {
            case -2: /* 修复任务 */
                closeRepairTask();
                break;
            case -1: /* 空载任务 */
                finish();
                // After this duplicate finishes, the main action is launched again only if no core
                // activity is left.
                if (CORE_LIST == null || CORE_LIST.isEmpty()) {
                    Intent intent = new Intent(getString(R.string.intent_action_main));
                    startActivity(intent);
                }
                break;
            case 0: /* 载入UI任务 */
                this.showMainView();
                break;
            case 1: /* 载入HTML任务 */
                this.loadMainView();
                break;
        }
    }

    public void post() {
        TaskDispatcher.post(this);
    }

    public void postDelayed(long millis) {
        TaskDispatcher.post(this, millis);
    }

    /**
     * Unlike post(), this replaces msgWhat first, so it picks which branch run takes.
     */
    public void postMsg(int what) {
        msgWhat = what;
        TaskDispatcher.post(this);
    }

    /**
     * msgWhat is set to 0 before any early return, so every later post() leads to showMainView.
     */
    private void loadMainView() {
        msgWhat = 0;
        CoreInfo cs = getSetting();
        if (cs == null || isFinishing()) {
            return;
        }
        String url = cs.getHomeUrl();
        // Without a home URL rootView stays null, so the immediate post makes showMainView show
        // the error layout.
        if (url == null) {
            if (startView != null) {
                startView.setAllowedShowing(true);
                this.post();
            }
            return;
        }
        /* 尚未登录时先打开登录页 */
        if (cs.getLoginUrl() != null && cs.getRegStatus() == 0) {
            url = cs.getLoginUrl();
        }
        // If no root view can be made, the method returns with msgWhat already 0 and nothing
        // posted here.
        rootView = WebCoreMock.trim(this, MainRootView.class, 0);
        if (rootView == null) {
            return;
        }
        /* 是否首次打开或更新 */
        boolean reload = !cs.isRelease() || cs.getAppVersion() != cs.getOldVersion();
        rootView.onLoad(url, reload);
    }

    private void showMainView() {
        if (startView == null || isFinishing()) {
            return;
        }
        Window win = getWindow();
        WindowManager.LayoutParams lps = win.getAttributes();
        lps.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        /* 魅族手机在 API 19 至 22 上需修正状态栏深色模式 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int code = AppUtil.getBrandCode();
            if (code == 4) {
                SystemBarTintManager.fixMeizuStatusBarLightMode(lps);
            }
        }
        // The error path runs when loading produced no root view or the timeline reports a nonzero
        // error message, and it also drops the translucent status bar.
        if (rootView == null || timeline.getErrorMsg() != 0) {
            timeline.onAbandon();
            lps.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            win.setAttributes(lps);
            setContentView(timeline.getErrorLayout());
        } else {
            timeline.onDisplay();
            win.setAttributes(lps);

            baseLayout = new BaseLayout(this);
            baseLayout.useRender(new MainRootRender(rootView));

            ViewGroup.LayoutParams params = getFitsLayoutParams();
            setContentView(baseLayout, params);
            /* Step: 增加Oauth的跳转 */
            String str = (String) getShared("oauth_uri", true);
            if (str != null) {
                OauthHelper.open(str);
            }
            /* Step: 开启屏幕锁 */
            LockScreen.start(false);
            /* Step: 预加载WEB层Javascript函数 */
            rootView.evalJavascript("preload()");
            rootView = null; /* 已复用到主页中 */
        }
        // Reached only on the error path, where the unused root view must be freed.
        if (rootView != null) {
            rootView.destroy();
            rootView = null;
        }
        // Both paths release the start page and timeline.
        startView.destroy();
        startView = null;
        timeline = null;
        log.d("main view is showed");
    }

    /**
     * A non-null rootView means the main layout was never built, so only the preview is destroyed;
     * otherwise the base layout is cleared.
     */
    private void closeMainView() {
        if (startView != null) {
            ViewGroup pv = (ViewGroup)startView.getParent();
            if (pv != null) {
                pv.removeView(startView);
            }
            startView.destroy();
            startView = null;
        }
        if (rootView != null) {
            rootView.destroy();
            rootView = null;
        } else {
            clearBaseLayout();
        }
    }

    /**
     * Does nothing once the activity is finishing or showMainView has already cleared the fields.
     */
    private void closeRepairTask() {
        if (isFinishing() || timeline == null || startView == null) {
            return;
        }
        if (timeline.getErrorMsg() == 0) {
            timeline.onDisplay();
        } else {
            timeline.onAbandon();
        }
    }

    /**
     * True when CORE_LIST is null or another MainActivity instance is alive, so onDestroy keeps
     * shared services for it; iterates over an array snapshot of the list.
     */
    private boolean needKeep() {
        if (CORE_LIST == null) {
            return true;
        }
        CoreActivity[] a = CORE_LIST.toArray(new CoreActivity[CORE_LIST.size()]);
        for (CoreActivity core : a) {
            if (core == this) {
                continue;
            }
            if (core instanceof MainActivity) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        if (isAppSleeping()) {
            appSleep = 1;
        } else {
            appSleep = 0;
        }
        // Paired with startCurrentPage in onResume.
        MainTabsClick.closeCurrentPage();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (appSleep == 1) { /* goHome 时出现 */
            appSleep = 2;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Only a full background round trip (pause while sleeping, stop, restart) reaches 3 and
        // wakes the home page, tabs, announcements and state report.
        if (appSleep == 3) { /* 后台恢复时出现 */
            MainRootRender.wakenHome(this);
            MainTabsClick.wakenRootWrap(this);
            SystemAnnouncement.check();
            StateReport.check();
        }
        super.onResume();
        MainTabsClick.startCurrentPage();
    }

    @Override
    protected void onRestart() {
        if (appSleep == 2) {
            appSleep = 3;
        }
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Negative msgWhat marks a duplicate-launch instance; its destruction must not release
        // services owned by the live main activity.
        if (msgWhat < 0) {
            super.onDestroy();
            return;
        }
        closeMainView();
        if (needKeep()) {
            log.d("app is kept for new main", Logger.LEVEL_WARN);
            super.onDestroy();
            return;
        }
        QuickActivity.MAIN_DEP_STATUS = 0;
        // On a non-forced destroy, a heavy flag of 1 is set back to 0.
        if (!exitForce) {
            log.d("app is kept, but no main", Logger.LEVEL_WARN);
            CoreInfo cs = getSetting();
            if (cs != null && cs.getHeavyFlag() != null) {
                if (cs.getHeavyFlag().get() == 1) {
                    cs.getHeavyFlag().set(0);
                }
            }
        }
        LockScreen.close(0);
        NetworkChecker.close();
        RtcUtil.release();
        RtcUtil.releaseThird(this);
        NoticeUtil.release();
        UiAppUpdate.close();
        LocationReport.closeBg(false);
        BgLocService.remove(this, null, 0);
        NetworkChecker.removeNetworkStatus(this, null, 0);
        ImageCacheManager.release();
        UMUtil.close(this);
        MainTabsClick.setCurrentPage(null);
        if (exitForce) {
            release();
        }
        // A parked app keeps its process: MQTT stays up in stateless mode if the connection is
        // valid, otherwise MQTT and state reporting are released; a non-parked app closes and
        // exits the process.
        if (isParked()) {
            if (MqttUtil.isCreated()) {
                // Assumes the MQTT event object is a ChatMqtt.
                ChatMqtt mqtt = (ChatMqtt)MqttUtil.MQTT_EVENT;
                if (!mqtt.isInvalid() && AppLoader.useStateless(getApplicationContext())) {
                    RtcService.check(true);
                    log.d("app is stateless");
                } else {
                    MqttUtil.release();
                    StateReport.close(this);
                }
            }
            log.d("app is slept");
        } else {
            closeApp();
            System.exit(0);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (msgWhat < 0) {
            super.onBackPressed();
            return;
        }
        // First press at t=10000 stores the time and shows a toast; a second press at t=11500 is
        // within 2000 ms and exits. Test mode or no base layout exits at once.
        if (!testMode && baseLayout != null) {
            long time = System.currentTimeMillis();
            if (time - exitTime > 2000) {
                exitTime = time;
                CommonUtil.toast(R.string.info_exit);
                return;
            }
        }
        exitForce = true;
        finish();
        setAppFlag(false);
    }

    public MainTimeline getTimeline() {
        return timeline;
    }

    public StartPageView getStartView() {
        return startView;
    }

    /**
     * Returns a JSON payload for shared text or a onetalk deep link, or null; with root true the
     * payload is also stored as "extra_push" for the start-up path.
     */
    private String checkShare(Intent intent, boolean root) {
        JsonModal mode;
        String str;
        str = intent.getStringExtra("android.intent.extra.TEXT");
        if (str != null) {
            mode = new JsonModal(false);
            mode.put("content", str);
            mode.push("extras", false);
            mode.put("share", true);
            mode.pop();
            str = mode.toString();
            if (root) {
                setShared("extra_push", str);
            }
            return str;
        }
        str = intent.getDataString();
        if (str == null) {
            str = intent.getStringExtra("raw_data");
        }
        if (str != null && (str.startsWith("onetalk:") || str.startsWith("http://onetalk.com/"))) {
            if (str.startsWith("onetalk:")) {
                if (str.startsWith("//", 8)) {
                    str = str.substring(10);
                } else {
                    str = str.substring(8);
                }
            } else {
                str = str.substring(19);
            }
            // OAuth links are stored as "oauth_uri" at launch so that showMainView opens them, or
            // are opened at once otherwise; in both cases null is returned.
            if (str.indexOf("oauthAppId=") != -1 || str.startsWith("oauth")) {
                if (root) {
                    setShared("oauth_uri", str);
                } else {
                    OauthHelper.open(str);
                }
                return null;
            }
            // A bare link or "app" only brings the app forward and yields no payload.
            if (str.length() == 0 || str.equals("app")) {
                return null;
            }
            // The payload keeps the full data string as content and the stripped path as
            // extras.url.
            mode = new JsonModal(false);
            mode.put("ctype", 240);
            mode.put("content", intent.getDataString());
            mode.push("extras", false);
            mode.put("url", str);
            mode.pop();
            str = mode.toString();
            if (root) {
                setShared("extra_push", str);
            }
            return str;
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Unlike onCreate, the stored notification push is not consulted here.
        String extra = intent.getStringExtra("extra_push");
        if (extra == null) {
            extra = XGEvent.getCustomContent(intent);
            if (extra == null) {
                extra = AssistUtil.checkHybridApp(intent);
            }
            if (extra == null) {
                extra = checkShare(intent, false);
            }
        }
        if (extra != null) {
            // With a live web page the payload is delivered at once; otherwise it is stored for
            // the start-up path.
            WebCoreView page = baseLayout != null ? baseLayout.getWebPort(0) : null;
            if (page != null) {
                String arg;
                // Non-JSON text becomes a quoted JS string, e.g. it's → 'it\'s'; JSON is passed as
                // an object literal.
                if (!LangUtil.hasJson(extra)) {
                    /* 转义为单引号内的 JS 字符串 */
                    arg = "'" + extra.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r") + "'";
                } else {
                    arg = extra;
                }
                page.evalJavascript("onPushMessage(" + arg + ")");
            } else {
                setShared("extra_push", extra);
            }
        }
    }
}
