/*
 * Runs once at startup, and again on each retry, to make sure the device has a device id, an aid
 * and a uid, registering the device with the server when aid or uid is missing. It then prepares
 * the start page. run() calls verifyData(), which sets okay once a uid is available; after that
 * either delayToShow() schedules the start page or askForOnUi() posts a dialog. The dialog
 * callbacks onAsk and onFeedback push this same instance back to TaskDispatcher, so tryCount,
 * fitServers and adsDuration carry over between attempts. With a uid known, verifyData also does
 * several follow-up jobs: it submits version changes, checks for updates, reports crash logs and
 * records the install time. It also loads start-page ad images from a bundled asset or from the
 * server into the StartPageView.
 */
package com.elleno.onetalk.task;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elleno.app.CoreActivity;
import com.elleno.data.DeviceInfo;
import com.elleno.data.ScreenInfo;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.NewsInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.NetReqLimitIntercept;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.UiAppUpdate;
import com.elleno.onetalk.view.StartPageView;
import com.elleno.social.TokenUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.DialogBuilder;
import com.elleno.view.DialogReflex;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 检出设备信息、用户信息 (获取aid、uid)
 */
public class MainVerifyTask implements Runnable {
    private Logger log = new Logger(MainVerifyTask.class);

    /**
     * 构造函数
     *
     * @param main 主窗口
     */
    public MainVerifyTask(MainActivity main) {
        this.main = main;
    }

    private MainActivity main;
    /**
     * Countdown of failed attempts, set to 4 on the first failure in verifyData and decremented on
     * each later one, so it runs 4, 3, 2, 1. At 1 the dialog offers closing instead of retrying,
     * and a uid found later resets it to 0.
     */
    private int tryCount;
    /**
     * Set once verifyData reaches a uid; run() uses it to choose between showing the start page
     * and asking the user.
     */
    private boolean okay;
    /**
     * Limits the second device request against freshly received servers to once per instance; a
     * later attempt that again receives servers applies them and returns early.
     */
    private boolean fitServers;
    /**
     * Passed to MainLoadTask.delay for ad images that still have to be downloaded.
     */
    private long minorTaskDelay = 60000;

    /**
     * 启动窗口展现延期
     */
    private long startDelay;

    /**
     * 启动页开始时间
     */
    private long startTime;

    /**
     * 广告时长
     */
    private long adsDuration;

    @Override
    public void run() {
        // Recorded before verification so delayToShow can subtract the time spent here from
        // startDelay.
        startTime = System.currentTimeMillis();
        startDelay = 100;

        // Any exception from verifyData is recorded on the timeline and swallowed, so the okay
        // check below still decides what happens next.
        try {
            log.d("verify task start");
            verifyData();
            log.d("verify task end");
        } catch (Exception e) {
            main.getTimeline().setErrorMsg(R.string.error_verify_task);
            log.d("verify task error", e);
        }
        if (okay) {
            delayToShow();
        } else {
            askForOnUi();
        }
    }

    /**
     * Receives every dialog button through EventReflex. Positive either finishes the activity on
     * the last attempt or requeues this task. Neutral sends a feedback report whose result arrives
     * in onFeedback. Any other value continues to the start page without a uid.
     */
    public void onAsk(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {//重试
            if (tryCount == 1) {
                main.finish();
            } else {
                TaskDispatcher.push(this);
            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {//访问反馈
            // The callback name before '@' matches onFeedback on this object, in the same way that
            // reportIfCrashExists names onReportCrash.
            JsonModal task = new JsonModal(false);
            task.put("description", main.getString(R.string.error_lost_uid));
            AjwxUtil.runAjwxTask(main, "onFeedback@setting.feedback", task, this);
        } else {//继续
            delayToShow();
        }
    }

    /**
     * Called after feedback is sent: on the last attempt it continues to the start page instead of
     * retrying again.
     */
    public void onFeedback(Object obj) {
        main.log.d("feedback result: " + obj, Logger.LEVEL_INFO);
        if (tryCount == 1) {
            delayToShow();
        } else {
            TaskDispatcher.push(this);
        }
    }

    /**
     * Builds the failure dialog, so it must run on the UI thread; askForOnUi gets it there. All
     * three buttons share one handler that routes to onAsk, and the positive label depends on
     * tryCount.
     */
    public void askFor() {
        EventReflex eHandle = new EventReflex(this, "onAsk");
        DialogBuilder builder = DialogReflex.build(main)
                .setTitle(R.string.error_lost_uid)
                .setMessage("您的网络好像有问题，请检查后再试！")
                .setPositiveButton(tryCount == 1 ? "关闭" : "重试", eHandle)
                .setNegativeButton("继续", eHandle)
                .setNeutralButton("反馈", eHandle)
                .setOnCancelListener(eHandle);
        builder.show();
    }

    public void askForOnUi() {
        // run() is executed through TaskDispatcher, so the dialog is posted by method name rather
        // than shown directly.
        TaskDispatcher.postReflex(this, "askFor");
    }

    /**
     * Sends a feedback report only when the crash log file exists and is non-empty. verifyData
     * calls this only while debug logging is ignored.
     */
    public void reportIfCrashExists() {
        String crashName = main.getString(R.string.file_log_crash);
        File crashFile = new File(AppUtil.getFilePath(main, crashName));
        if (!crashFile.exists() || crashFile.length() <= 0) {
            return;
        }
        JsonModal task = new JsonModal(false);
        task.put("description", "应用自动提交的奔溃日志，包括视频通话日志");
        AjwxUtil.runAjwxTask(main, "onReportCrash@setting.feedback", task, this);
    }

    public void onReportCrash(Object obj) {
        main.log.d("report crash: " + obj, Logger.LEVEL_INFO);
    }

    private SharedPreferences.Editor review(SharedPreferences.Editor edit) {
        // Each save of aid, uid or version goes through this, so these two keys are dropped on
        // those commits.
        return edit.remove("_xg_token").remove("_xylink_number");
    }


    /**
     * Derives the device id as the MD5 of the MAC address, falling back to AssistUtil.getUniqueId
     * when the MAC is judged wrong.
     */
    private String getPseudoInfo() {
        String mac = AppUtil.getMacAddress(main);
        if (AssistUtil.isWrongMac(mac)) {
            mac = AssistUtil.getUniqueId(main);
        }
        return LangUtil.toMD5(mac.getBytes());
    }

    private void verifyData() throws Exception {

        // Performs the work in a fixed order: debug setup, device id, registration when aid or uid
        // is missing, then the follow-up jobs that need a uid. A missing uid only updates the
        // error message and tryCount.
        SharedPreferences sharedPref = main.getMainPref();

        //是否配置开启调试模式
        if (!Logger.IGNORE_DEBUG_LOG || sharedPref.getInt("webview_debugging", 0) == 1) {
            if (Logger.IGNORE_DEBUG_LOG) {
                Logger.IGNORE_DEBUG_LOG = false;//关闭预设
            }
            AssistUtil.enableWebviewDebugging();
        }

        //工作目录禁止媒体文件扫描
        AssistUtil.setNoMedia(main, AssistUtil.getWorkPath(main, ""));

        //核实基础信息
        CoreInfo setting = main.getSetting();
        // The device id is generated once and persisted, so later launches reuse the stored value.
        if (setting.getDid() == null) {//准备设备标识
            setting.setDid(getPseudoInfo());
            sharedPref.edit().putString("did", setting.getDid()).commit();
            if (!Logger.IGNORE_DEBUG_LOG) {
                log.d("did: " + setting.getDid());
            }
        }

        if (setting.getAid() == null || setting.getUid() == null) {//缺授权号
            JsonModal task = new JsonModal(false);
            DeviceInfo deviceInfo = AppUtil.getDeviceInfo(main);
            ScreenInfo screenInfo = AppUtil.getScreenInfo(main);

            task.put("did", setting.getDid());
            task.put("platform", "android");
            task.put("pushService", "mqtt");
            task.put("syncBadge", 1);
            task.put("version", setting.getAppVersion());//config the application real version
            task.put("rtcVersion", 2);
            task.put("rtcModules", RtcUtil.getAllModules(main));
            task.put("brand", deviceInfo.getBrand());
            task.put("model", deviceInfo.getModel());
            task.put("imei", deviceInfo.getImei());
            task.put("os", deviceInfo.getVersionName());
            task.put("pixelsWidth", screenInfo.getWidthPixels());
            task.put("pixelsHeight", screenInfo.getHeightPixels());
            task.put("density", screenInfo.getDensityDpi());

            Logger.c("mac address: " + AppUtil.getMacAddress(main), Logger.LEVEL_INFO);
            Logger.c("device: " + task, Logger.LEVEL_INFO);

            // The response carries either aid and uid, or a "servers" block telling the app to
            // switch servers first.
            JsonModal result = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)}, task.toString());
            if (result != null) {
                JsonModal divMdl = result.asModal("servers");
                // The server configuration is applied and popped, then the same request is sent
                // again against the new servers.
                if (divMdl != null) {//更新服务器配置
                    Logger.c("servers: " + result, Logger.LEVEL_INFO);
                    AssistUtil.updateCheckData(main, result, setting);
                    result.pop();//丢弃服务器配置
                    if (fitServers) {//只允许执行一次
                        // This return and the one below leave before the uid check, so okay keeps
                        // its value and tryCount is not changed.
                        return;
                    }
                    fitServers = true;

                    /**
                     * 使用新服务器再取验证信息
                     */
                    result = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)}, task.toString());
                    if (result == null) {
                        return;
                    }
                }
                setting.setAid(result.getString("aid"));
                setting.setUid(result.getString("uid"));
                //保存a2Token
                setting.setA2Token(TokenUtil.saveToken(main, setting.getUid(), result, null, true));

                // The version already went up with the registration, so marking it as sent here
                // skips the version PUT further down.
                setting.setOldVersion(setting.getAppVersion());//版本已随设备信息提交

                review(sharedPref.edit())
                        .putString("aid", setting.getAid())
                        .putString("uid", setting.getUid())
                        .putInt("version", setting.getAppVersion()).commit();//保存到本地
                if (!Logger.IGNORE_DEBUG_LOG) {
                    log.d("aid: " + setting.getAid());
                }
            }
        }


        String uid = setting.getUid();
        if (uid != null) {//有授权号
            JsonModal task;
            // Reloads a token that is missing although aid and uid are known, for example from
            // storage.
            if (setting.getA2Token() == null) {//找回失效的token
                setting.setA2Token(TokenUtil.loadToken(main, setting.getAid(), uid, setting.getRegStatus(), null, false));
            }

            NetReqLimitIntercept.checkLimitMethod(main, setting.getAjaxUrl());

            // Clears a previous failure so the timeline no longer shows the error once a retry
            // succeeds.
            okay = true;
            if (tryCount != 0) {
                tryCount = 0;
                main.getTimeline().setErrorMsg(0);
            }
            if (!Logger.IGNORE_DEBUG_LOG) {
                log.d("uid: " + uid);
            }

            // Resubmits the app version when it differs from the last one sent. Only code 0 saves
            // it, so a failed PUT is tried again on the next verification.
            if (setting.getOldVersion() != setting.getAppVersion()) {
                task = new JsonModal(false);
                task.put("syncBadge", 1);
                task.put("version", setting.getAppVersion());//config the application real version
                task.put("rtcVersion", 2);
                task.put("rtcModules", RtcUtil.getAllModules(main));

                NetReqBody req = new NetReqBody("PUT", task);
                int code = main.getMainHttp().reqCode("dev.update", new Object[]{setting.getAid()}, req, NetClient.AUXI_TEXT);
                if (code == 0) {
                    setting.setOldVersion(setting.getAppVersion());
                    review(sharedPref.edit())
                            .putInt("version", setting.getAppVersion()).commit();
                }
                main.log.d("version submit [" + code + "]: " + setting.getAppVersion(), Logger.LEVEL_WARN);
            }
            UiAppUpdate.update(true);//升级检测
            if (Logger.IGNORE_DEBUG_LOG) {
                reportIfCrashExists();//上报奔溃日志
            }

            // Install time is stored only when non-zero, so a zero count is retried on the next
            // launch.
            if (sharedPref.getLong("install_time", 0) == 0) {
                StateReport.start(main);
                long installTime = StateReport.countInstall();
                StateReport.close(main);
                if (installTime != 0) {
                    sharedPref.edit().putLong("install_time", installTime).commit();
                }
            }

            // In a release build whose stored guide edition differs, the bundled default JSON,
            // adapted to the screen, replaces the server ad. Storing the edition means the next
            // start asks the server through ad.start instead.
            int guideVersion = Integer.parseInt(main.getString(R.string.num_guide_version));
            if (guideVersion != sharedPref.getInt("guide_edition", 0)
                    && setting.isRelease()) {//更新过引导则使用默认设置，否则都按最新设置
                AssetManager manager = main.getAssets();
                InputStream is = manager.open(main.getString(R.string.asset_default_verify));
                String jStr = DataUtil.readText(is);
                if (jStr != null) {
                    jStr = AssistUtil.adaptScreen(jStr);
                    task = new JsonModal(jStr);
                } else {
                    task = null;
                }
                sharedPref.edit().putInt("guide_edition", guideVersion).commit();
            } else if (setting.existA2Req("ad.start")) {
                String width = String.valueOf(CoreActivity.SCREEN_WIDTH);
                task = main.getMainHttp().reqModal("ad.start", null, new String[]{"screen", width});
            } else {
                task = null;
            }

            if (task != null) {//可能是错误
                if (!Logger.IGNORE_DEBUG_LOG) {
                    log.d(task);
                }
                String[] files = null, alts = null;
                NewsInfo newsInfo[] = null;

                // asModal enters the "ads" array, ofModal(i) and pop step into and out of each
                // element, and the final pop returns to the top level. The later optBoolean reads
                // therefore see top-level keys. For two entries, files becomes {src0, src1} and
                // alts becomes {alt0, alt1}.
                if (task.asModal("ads") != null) {//解析广告
                    int size = task.length();
                    if (size > 0) {
                        files = new String[size];
                        alts = new String[size];
                        for (int i = 0; i < size; i++) {
                            task.ofModal(i);
                            files[i] = task.getString("src");
                            alts[i] = task.optString("alt");
                            task.pop();
                        }
                    }
                    task.pop();
                }
                if (files != null) {
                    if (task.optBoolean("local")) {//本地图片
                        String asset;
                        // A web root starting with '/' is a filesystem path prefixed to each file,
                        // with a null asset prefix; otherwise the web root is passed as the asset
                        // prefix.
                        if (setting.getWebRoot().charAt(0) == '/') {
                            asset = null;
                            for (int i = 0; i < files.length; i++) {
                                files[i] = setting.getWebRoot() + files[i];
                            }
                        } else {
                            asset = setting.getWebRoot();
                        }
                        newsInfo = createNewsInfo(asset, files, alts);
                    } else if (!task.optBoolean("waitFor")) {
                        // Without waitFor, files already present are shown now and the rest are
                        // queued for a delayed download.
                        MainLoadTask itask = new MainLoadTask(main, files, task.optBoolean("overlay"));
                        String locs[] = itask.resolveFiles();//分析本地文件
                        newsInfo = createNewsInfo(null, locs, alts);
                        if (itask.length() > 0) {//需要延期下载
                            TaskDispatcher.push(itask.delay(minorTaskDelay));
                        }
                    } else {
                        // With waitFor, onAfter runs inside this task before startup continues,
                        // and images are used only if getFiles is non-null afterwards.
                        MainLoadTask itask = new MainLoadTask(main, files, task.optBoolean("overlay"));
                        String locs[] = itask.resolveFiles();
                        itask.onAfter();
                        if (itask.getFiles() != null) {
                            newsInfo = createNewsInfo(null, locs, alts);
                        }
                    }
                }

                if (newsInfo != null) {
                    // Without a duration, startTime becomes 0, so delayToShow only allows showing
                    // and posts nothing.
                    if (task.exist("adsDuration")) {//广告时长
                        adsDuration = task.getLong("adsDuration");
                    } else {
                        startTime = 0;
                    }

                    final StartPageView startView = main.getStartView();
                    // The task and array are captured as finals, and the view is updated through
                    // post so that it changes on its own thread.
                    final JsonModal copy = task.clone();
                    final NewsInfo[] copyInfo = newsInfo;

                    startView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (copy.exist("hiddenLogo")) {//隐藏标识
                                startView.setHiddenLogo(copy.getBoolean("hiddenLogo"));
                            }
                            if (copy.exist("background")) {//背景颜色
                                startView.setBackgroundColor(copy.getInt("background"));
                            }
                            if (copy.exist("foreground")) {//文字颜色
                                startView.setFooterColor(copy.getInt("foreground"));
                            }
                            if (copy.exist("centerCrop")) {//广告图延展
                                startView.setCenterCrop(copy.getBoolean("centerCrop"));
                            }
                            startView.setNewsInfo(copyInfo);
                            startView.invalidate();
                        }
                    });

                }
            }
        } else {//没取得uid
            main.getTimeline().setErrorMsg(R.string.error_lost_uid);
            if (tryCount == 0) {
                tryCount = 4;
            } else {
                tryCount--;
            }
        }
    }

    /**
     * 创建广告对象
     *
     * @param pref  相对路径
     * @param files 图片路径
     * @param alts  链接地址
     * @return 广告列表
     */
    private NewsInfo[] createNewsInfo(String pref, String[] files, String[] alts) {
        // With a null prefix, entries are filesystem paths and missing files are skipped;
        // otherwise they are read as pref + file through the AssetManager. alts is indexed with
        // the same i, so it must be at least as long as files. Images that cannot be decoded are
        // dropped, and an empty result returns null, which leaves newsInfo unset.
        ArrayList<NewsInfo> list = new ArrayList<>();
        AssetManager manager = (pref == null ? null : main.getAssets());
        for (int i = 0; i < files.length; i++) {
            Bitmap bitmap;
            if (manager == null) {
                if (!new File(files[i]).exists()) {
                    continue;
                }
                bitmap = BitmapFactory.decodeFile(files[i]);
            } else {
                InputStream is = AppUtil.getResource(manager, pref + files[i]);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                } else {
                    bitmap = null;
                }
            }
            if (bitmap != null) {
                list.add(new NewsInfo(bitmap, alts[i]));
            }
        }

        if (!list.isEmpty()) {
            return list.toArray(new NewsInfo[list.size()]);
        }
        return null;
    }

    /**
     * 延期显示启动窗口
     */
    private void delayToShow() {
        // With startTime set and no ad duration, the wait is what remains of startDelay:
        // verification taking 40 ms leaves 100 - 40 = 60 ms for postDelayed, while 150 ms gives
        // -50 and post() runs at once without setAllowedShowing. An ad duration replaces that
        // value, and startTime 0 only allows showing.
        long ms;
        if (startTime > 0) {
            if (adsDuration > 0) {
                ms = adsDuration;
            } else {
                ms = startDelay - (System.currentTimeMillis() - startTime);
            }
            if (!Logger.IGNORE_DEBUG_LOG) {
                log.d("show delayed: " + ms);
            }
            if (ms > 0) {
                main.getStartView().setAllowedShowing(true);
                main.postDelayed(ms);
            } else {
                main.post();
            }
        } else {
            main.getStartView().setAllowedShowing(true);
        }
    }

}
