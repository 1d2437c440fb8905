/*
 * A WebView host that loads pages into a CoreActivity, drives a load progress bar and the title
 * bar, and answers native requests from pages: location, user, photo, file, voice, QR, screen
 * capture and sensor sampling. A request enters through openTask or selectUser, which store a code
 * in msg, an argument in extra and a pending AjwxTask in task, then post this Runnable to
 * TaskDispatcher so run() can start the matching screen. Results come back later, either as typed
 * messages to onMessage or through cancel(), which reads a shared value from the activity.
 * postTask answers and clears the pending task. openTask and selectUser refuse a new request while
 * one is pending. destroy() drops the sensor, chat, RTC, location, Bluetooth and hybrid-app hooks
 * that these requests set up.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateSlot;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.app.TransparentActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AuxiThird;
import com.elleno.onetalk.util.BluetoothHelper;
import com.elleno.onetalk.util.CaptureTask;
import com.elleno.onetalk.util.CdnUploadMulti;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ChatListener;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.RtcHolder;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SensorSample;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.onetalk.util.ThirdTask;
import com.elleno.onetalk.util.WebCallManager;
import com.elleno.social.AccountUtil;
import com.elleno.social.ContactUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPost;
import com.elleno.view.EasyCustomView;
import com.elleno.view.EasyFileChooser;
import com.elleno.view.EasyGeoPermissions;
import com.elleno.view.EasyPermissionRequest;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCorePort;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebQuickView;
import com.elleno.view.WebRootWrap;

import java.io.File;

/**
 * run() executes the request queued by openTask or selectUser. onStart and onEnd report multi-file
 * upload progress as toasts.
 */
public class AuxiThirdView extends WebQuickView implements AuxiThird, Runnable, TaskPort, CdnUploadMulti.Callback {

    /**
     * Null when addProgressBar declined or the load options turned it off, so every use checks for
     * null first.
     */
    private ProgressBar progBar;
    /**
     * Set from the "useTitle" load option. When true, page titles are not pushed to the title bar.
     */
    private boolean useTitle;
    /**
     * Created on the first sensor request. It is stopped and dropped on a reset request or in
     * destroy.
     */
    private SensorSample sensors;
    /**
     * opScript runs at every page start and edScript at every page finish; both are set by a
     * MSG_STARTED_SCRIPT message.
     */
    private String opScript, edScript;

    public AuxiThirdView(Context context) {
        super(context);
    }

    public AuxiThirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiThirdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds a three-layer drawable for the bar. The secondary-progress and progress layers reuse
     * one foreground ClipDrawable, which clips from the left according to its level.
     */
    private static void setColors(ProgressBar progBar, int backColor, int foreColor) {
        ColorDrawable backDraw = new ColorDrawable(backColor);
        ClipDrawable endBar = new ClipDrawable(new ColorDrawable(foreColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ClipDrawable backBar = new ClipDrawable(backDraw, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // 10000 is the full ClipDrawable level, so the background layer always shows at full
        // width.
        backBar.setLevel(10000);
        int id1 = android.R.id.background;
        int id2 = android.R.id.secondaryProgress;
        int id3 = android.R.id.progress;
        Drawable[] bar = new Drawable[] { backBar, endBar, endBar };
        LayerDrawable backProg = new LayerDrawable(bar);
        backProg.setId(0, id1); // 背景区颜色
        backProg.setId(1, id2); // 双进度颜色
        backProg.setId(2, id3); // 进度条颜色
        progBar.setProgressDrawable(backProg);
    }

    /**
     * Returns null when there is no bar to add, and then only applies the title color.
     */
    public static ProgressBar addProgressBar(CoreActivity main) {
        ViewGroup frontParent = (ViewGroup) main.baseLayout.getChildAt(0);
        // A front parent that is itself an AuxiThird, or a MainActivity host, gets no bar.
        if(frontParent == null || frontParent instanceof AuxiThird || main instanceof MainActivity) {
            MainRootRender.setTitleColor(main);
            return null;
        }
        AppUtil.loadTrimLayout(main, R.layout.prog_horizontal, frontParent);
        ProgressBar progBar = (ProgressBar) frontParent.findViewById(com.zhihu.matisse.R.id.progress_horizontal);
        // A result of 0 gives a dark blue track with a white bar. Any other value gives a light
        // grey track with a blue bar.
        int barPart = MainRootRender.isTitleLight(main);
        if(barPart == 0) {
            setColors(progBar, 0xFF145B93, 0xFFFFFFFF);
        } else {
            setColors(progBar, 0xFFEEEEEE, 0xFF145B93);
        }
        // The maximum is 100, so values passed to onProgress go straight to setProgress without
        // scaling.
        progBar.setMax(100);
        return progBar;
    }

    /**
     * True only for a separate title view behind the page. That view must be an AuxiPost, because
     * callers cast it after this check.
     */
    private boolean isTitleBar(final View bar) {
        return bar != this && !(bar instanceof WebCoreView) && !(bar instanceof WebRootWrap) && !(main instanceof MainActivity);
    }

    /** 是否支持长按菜单事件 */
    private boolean isLongClickAvailable() {
        // Example: a cache dir of /data/data/pkg.app/cache has the parent /data/data/pkg.app,
        // which is checked as /data/data/pkg.apk. If that path exists, the result is true at once
        // and the org list is not read.
        String path = main.getCacheDir().getParent();
        path = path.replace(".app", ".apk");
        boolean res = new File(path).exists();
        JsonModal list;
        if(!res) {
            list = ((CoreInfo) main.getSetting()).getUserOrgs();
            if(list != null && list.length() > 0) {
                for(int i = 0; i < list.length(); i ++) {
                    // Each element entered with asModal is left with pop before the loop moves on.
                    // A null element is skipped, so there is nothing to pop for it.
                    if(list.asModal(i) == null) continue;
                    res = "linkcm".equals(list.optString("orgId"));
                    list.pop();
                    if(res) break;
                }
            }
        }
        return res;
    }

    /** 响应主界面消息 */
    public static boolean onHome(final View bp, final String s, final String type) {
        // The type must be non-null, and onMessage only calls this after its own null check. It
        // returns true only when a "$b" message reached an AuxiPost parent.
        if(type.startsWith("$b")) {
            View tp = (View) bp.getParent();
            if(tp != null && tp instanceof AuxiPost) {
                AuxiPost broker = (AuxiPost) tp;
                broker.onMessage(tp, s, type);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLoad(String url, boolean sn, boolean bg, boolean dn, WebCoreView root, WebCorePort port, WebCoreData data, JsonModal opt) {
        // Without load options, useTitle stays false and no progress bar is added.
        if(opt != null) {
            useTitle = opt.optBoolean("useTitle");
            // The "prog_bar" option defaults to true, so the bar is added unless the options turn
            // it off.
            if(opt.optBoolean("prog_bar", true)) {
                progBar = addProgressBar(this.main);
            }
        }
        // Runs before super.onLoad so the view is recorded as a hybrid app before any page loading
        // starts.
        AssistUtil.recordHybridApp(this, opt != null ? opt.optString("x5") : null);
        super.onLoad(url, sn, bg, dn, root, port, data, opt);
    }

    /** 在控制台输出WebView内核版本 */
    private void customize() {
        // corePort may be null, and then 0 is logged. Example: an SDK value of 44 logs "[onetalk]
        // - webview engine: 44" through a javascript: URL.
        int sdk = corePort != null ? corePort.getSdk() : 0;
        String js = String.format("javascript:console.warn('[onetalk] - webview engine: %d')", sdk);
        loadUrl(js);
    }

    @Override
    public void onStarted() {
        super.onStarted();
        // The bar is shown again at every page start, because onFinished hides it.
        if(progBar != null && progBar.getVisibility() != View.VISIBLE) {
            progBar.setVisibility(View.VISIBLE);
        }
        // The start script runs after super.onStarted for each new page.
        if(opScript != null) {
            evalJavascript(opScript);
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        if(progBar != null && progBar.getVisibility() == View.VISIBLE) {
            progBar.setVisibility(View.GONE);
        }
        if(edScript != null) {
            evalJavascript(edScript);
        }
    }

    @Override
    public void onProgress(int progress) {
        super.onProgress(progress);
        if(progBar != null) {
            progBar.setProgress(progress);
        }
    }

    /** 检查标题是否无效 */
    private boolean isIgnoredTitle(String title) {
        // The title must be non-null. onReceivedTitle checks for null, and onLoaded requires a
        // non-empty title.
        if("APP".equals(title)) return true;
        if(title.equals(this.homeUrl)) return true;
        int pos = this.homeUrl.indexOf("://");
        if(pos != -1) {
            return this.homeUrl.startsWith(title, pos + 3);
        }
        return false;
    }

    @Override
    public void onLoaded() {
        // Only a TaskActivity host gets the clipboard fit.
        if(main instanceof TaskActivity) {
            AdjustResize resize = new AdjustResize(main);
            resize.fitClipboard(true);
        }
        // These inherited flags are reset for every finished load, before the title and long-click
        // setup below.
        sizeChangedFlag = false;
        longClickFlag = 0;
        if(main.baseLayout != null) {
            View backParent = main.baseLayout.getBehindPort();
            // With useTitle set, the title is left as the load options gave it. A page title is
            // sent with a null type, which tells the title bar to show it.
            if(!this.useTitle) {
                String shortUrl = getTitle();
                if(this.isTitleBar(backParent) && LangUtil.hasLength(shortUrl) && !isIgnoredTitle(shortUrl)) {
                    ((AuxiPost) backParent).onMessage(backParent, shortUrl, null); // 显示标题
                }
            }
            // A "long_click" message enables the title bar menu. Tapping it comes back as
            // MSG_LONG_CLICK and opens showPageInfo.
            if(this.isTitleBar(backParent) && isLongClickAvailable()) {
                ((AuxiPost) backParent).onMessage(backParent, "long_click", "long");
            }
        }
        // super.onLoaded runs last, after the title and console setup.
        customize();
        super.onLoaded();
    }

    @Override
    public boolean onQuickGesture(int action) {
        // Gestures are disabled in MainActivity and passed to the base class elsewhere.
        if(main instanceof MainActivity) {
            return false;
        }
        return super.onQuickGesture(action);
    }

    @Override
    public void onMessage(final View caller, final String s, final String type) {
        // A null type goes straight to super. In MainActivity, "$b" messages are offered to the
        // parent AuxiPost first, and handled ones stop here.
        if(type == null) {
            super.onMessage(caller, s, type);
            return;
        } else if(main instanceof MainActivity) {
            if(onHome(this, s, type)) return;
        }
        boolean isGallery = "gallery".equals(type);
        if(isGallery || "camera".equals(type)) {
            // With a pending task, the picked file is uploaded and the task is answered later. An
            // empty result answers null at once. The upload options in extra are used up either
            // way.
            if(task != null) {
                if (LangUtil.isEmpty(s)) {
                    postTask(null);
                } else if (msg == 6) { // 多选
                    // msg 6 is the multi-select album, so "a.jpg\tb.jpg" becomes two paths for
                    // CdnUploadMulti.
                    upload(s.split("\t"));
                } else {
                    upload(s);
                }
                extra = null;
            } else {
                // With no task, msg 8 means a page file chooser is waiting for the picture.
                // MSG_CAPTURE_SCREEN means extra holds the CaptureTask waiting for the start
                // result.
                if(msg == 8 && extra != null) { // 直接传递到Web端
                    setFileResult(s);
                } else if(msg == MSG_CAPTURE_SCREEN && extra != null) { // 录屏开始成功/失败
                    Object ext = extra;
                    extra = null;
                    // extra is cleared before the post, so a failed cast leaves no stale capture
                    // task.
                    if(ext instanceof CaptureTask) {
                        CaptureTask task = (CaptureTask) ext;
                        task.post(s);
                    }
                }
            }
            return;
        } else if("file_chooser".equals(type)) {
            if(task != null) {
                if (LangUtil.isEmpty(s)) {
                    postTask(null);
                } else {
                    upload(s);
                }
                extra = null;
            } else {
                if(msg == 7 && extra != null) { // 直接传递到Web端
                    setFileResult(s);
                }
            }
            return;
        } else if("cdn".equals(type)) {
            // An empty upload result is answered as "{}" instead of null.
            if(task != null) postTask(LangUtil.isEmpty(s) ? "{}" : s);
            return;
        } else if(MSG_AMAP.equals(type) || MSG_QR_SCANNER.equals(type)) {
            // cancel() picks the shared result matching msg and answers the task.
            cancel(); // 将结果返回给Web
            return;
        } else if(MSG_SELECT_PIC.equals(type)) { // 完成选择照片(参数:索引)
            // s is the button index from the menu built by selectPic(). A non-numeric value throws
            // NumberFormatException.
            selectPic(Integer.parseInt(s));
            return;
        } else if(MSG_LONG_CLICK.equals(type)) { // 点击标题条弹出菜单
            showPageInfo(s);
            return;
        } else if(MSG_ROTATE_WINDOW.equals(type)) { // 旋转屏幕
            // Posted through the dispatcher by reflection, so the static rotateWindow runs later
            // with the host activity and the JSON token.
            TaskReflex task = new TaskReflex(this.getClass(),
                    "rotateWindow", new Class[] {CoreActivity.class, String.class},
                    new Object[] {main, s});
            TaskDispatcher.post(task);
            return;
        } else if(MSG_STARTED_SCRIPT.equals(type)) { // 启动时执行脚本
            // A given script replaces only the finish script. Without one, both console scripts
            // are loaded from AssistUtil.
            if(s != null) {
                edScript = s;
            } else {
                opScript = AssistUtil.getConsoleOpScript(main);
                edScript = AssistUtil.getConsoleEdScript(main);
            }
        }
        // MSG_STARTED_SCRIPT and every unmatched type also reach the base handler.
        super.onMessage(caller, s, type);
    }

    @Override
    public boolean onChooseFile(EasyFileChooser chooser) {
        // Capture requests skip the menu: msg 8 and the chooser are set here and the camera opens
        // at once. No AjwxTask is pending, so the result comes back through setFileResult.
        if(Boolean.TRUE.equals(chooser.capture)) { // 拍照录像
            this.msg = 8;
            extra = chooser;
            selectPic(1);
        } else if(LangUtil.hasLength(chooser.accept) && chooser.accept.startsWith("image")) {
            // Image types open the gallery/camera menu (run case 8). The chosen file returns as a
            // "gallery" or "camera" message with msg 8.
            openTask(8, chooser, null);
        } else {
            // Other types go to the file chooser (run case 7). The result returns as a
            // "file_chooser" message with msg 7.
            openTask(7, chooser, null);
        }
        return true;
    }

    /**
     * True while a full-screen custom view is attached.
     */
    private boolean hasCover;

    @Override
    public boolean onShowCustomView(EasyCustomView view) {
        // A second request while one is shown, or one with no base layout, is refused at once
        // through onCustomViewHidden.
        if(hasCover || main.baseLayout == null) {
            view.callback.onCustomViewHidden();
            return true;
        }
        // extra keeps the EasyCustomView after run() shows it, which is what onHideCustomView
        // needs to remove it.
        view.view.setBackgroundColor(0xFF000000);
        hasCover = true;
        openTask(SHOW_CUSTOM_VIEW, view, null);
        return true;
    }

    @Override
    public boolean onHideCustomView() { // 调用onCustomViewHidden
        // Clearing hasCover first means a repeated hide request does nothing.
        if(hasCover){
            hasCover = false;
            // extra must still be the EasyCustomView from the show request. run() then removes it,
            // restores tint and portrait, calls onCustomViewHidden and clears extra.
            if (main.baseLayout != null && extra != null) {
                openTask(HIDE_CUSTOM_VIEW, extra, null);
            }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a custom view is shown, Back closes it instead of going through the base key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasCover){
            return onHideCustomView();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onReceivedTitle(String t) {
        // Titles that arrive before onLoaded are dropped, because onLoaded sends the first title
        // itself.
        if(!isLoaded || useTitle || t == null || isIgnoredTitle(t)) {
            return;
        }
        if(main.baseLayout == null || !this.isTitleBar(main.baseLayout.getBehindPort())) {
            return;
        }
        // The "$b" type is the one onHome routes to an AuxiPost parent.
        this.postRecursive(t, "$b");
    }

    @Override
    public boolean onShowGeoPermission(EasyGeoPermissions permissions) {
        return askGeoPermission(main, permissions);
    }

    /** 页面请求位置时询问用户(对话框不可取消)，只有"允许"才授予位置 */
    static boolean askGeoPermission(CoreActivity main, final EasyGeoPermissions permissions) {
        // The dialog cannot be cancelled, so the callback is always invoked, with true only for
        // the positive button.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissions.callback.invoke(permissions.origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        AssistUtil.buildDialog(main).setTitle("位置信息")
                .setMessage(permissions.origin + " 请求获取您的位置")
                .setCancelable(false)
                .setNegativeButton("拒绝", listener)
                .setPositiveButton("允许", listener).show();
        return true;
    }

    @Override
    public boolean onPermissionRequest(EasyPermissionRequest req) { // 申请拍照 | 录音等权限
        // Answered asynchronously by GrantPermission. The true return reports the request as
        // handled.
        GrantPermission.grant(main, req);
        return true;
    }

    /**
     * extra must be the EasyFileChooser stored by onChooseFile. An empty result sends null, which
     * cancels the page's file input.
     */
    private void setFileResult(String data) { // 通过Callback回传Web
        EasyFileChooser chooser = (EasyFileChooser) extra;
        if (LangUtil.isEmpty(data)) {
            chooser.onReceiveValue(null);
        } else if (chooser.multiple) {
            String[] paths = data.split("\t");
            Uri[] uris = new Uri[paths.length];
            for (int i = 0; i < paths.length; i++) {
                uris[i] = Uri.parse("file://" + paths[i]);
            }
            chooser.onReceiveValues(uris);
        } else {
            chooser.onReceiveValue(Uri.parse("file://" + data));
        }
        // The chooser can only be answered once, so the reference is dropped.
        extra = null;
    }

    /**
     * The code of the current request. run() and cancel() switch on it, and onMessage uses it to
     * decide what a returned file means.
     */
    private int msg;
    /**
     * The request argument, or a CaptureTask or EasyCustomView. Most handlers copy it and then set
     * it to null so it is not reused.
     */
    private Object extra;
    /**
     * The pending callback. While set, openTask and selectUser refuse new requests; postTask
     * clears it.
     */
    private AjwxTask task;

    @Override
    public void response(int code, int type, Intent data) {
    }

    /** 按参数切换标题条和状态条，并在横竖屏之间切换 */
    public static void rotateWindow(CoreActivity main, String token) { // 旋转屏幕
        // token is JSON. Only the "titleBar" and "statusBar" keys it contains are applied, and
        // each change is made only when the current state differs.
        if(token != null) {
            JsonModal room = new JsonModal(token);
            if(room.exist("titleBar")) {
                View frontPort = main.baseLayout.getFrontPort();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frontPort.getLayoutParams();
                if(room.optBoolean("titleBar")) { // 为标题条留出位置
                    // Restoring the title bar space uses the behind view's current height as the
                    // top margin.
                    if(params.topMargin == 0) {
                        params.topMargin = main.baseLayout.getBehindPort().getHeight();
                        frontPort.setLayoutParams(params);
                    }
                } else { // 内容占满标题条位置
                    // A margin of 0 lets the content cover the title bar area.
                    if(params.topMargin > 0) {
                        params.topMargin = 0;
                        frontPort.setLayoutParams(params);
                    }
                }
            }
            if(room.exist("statusBar")) {
                WindowManager.LayoutParams attrs = main.getWindow().getAttributes();
                if(room.optBoolean("statusBar")) { // 显示状态条，退出全屏模式
                    if((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                        attrs.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        main.getWindow().setAttributes(attrs);
                        main.baseLayout.setTintEnabled(true);
                        main.getIntent().putExtra("extra_tint", true);
                        main.baseLayout.setLayoutParams(main.getFitsLayoutParams());
                    }
                } else { // 隐藏状态条，进入全屏模式
                    if((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        main.getWindow().setAttributes(attrs);
                        main.baseLayout.setTintEnabled(false);
                        main.getIntent().putExtra("extra_tint", false);
                        main.baseLayout.setLayoutParams(main.getFitsLayoutParams());
                    }
                }
            }
        }
        // Orientation flips every time. Landscape becomes portrait, and any other requested
        // orientation, unspecified included, becomes landscape.
        if(main.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Landscape always goes with FLAG_FULLSCREEN and portrait without it. Only the custom view
     * show and hide paths call this.
     */
    private void setFullScreen(boolean full) {
        main.setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams attrs = main.getWindow().getAttributes();
        if (full) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        main.getWindow().setAttributes(attrs);
    }

    private void toast(int resc) {
        String text = main.getString(resc);
        corePort.toast(text, Toast.LENGTH_SHORT, 0, 0, 0);
    }

    private void toast(int resc, Object... args) {
        String text = main.getString(resc, args);
        corePort.toast(text, Toast.LENGTH_SHORT, 0, 0, 0);
    }

    /**
     * The dialog title is the tapped title and the message is the page address. All three buttons
     * go by reflection to onPageInfoClick with the title.
     */
    private void showPageInfo(String title) { // 显示页面信息
        EventReflex event = new EventReflex(this, "onPageInfoClick", String.class, title);
        AssistUtil.buildDialog(main).setTitle(title).setMessage(LangUtil.shortCircuit(getUrl(), homeUrl))
                .setNeutralButton("刷新", event).setNegativeButton("取消", event)
                .setPositiveButton("分享", event).show();
    }

    /**
     * index is the DialogInterface button constant. Cancel has no branch and only closes the
     * dialog.
     */
    public void onPageInfoClick(String s, int index) {
        if (DialogInterface.BUTTON_NEUTRAL == index) {
            reload();
            // hasSublayer is cleared after the reload.
            hasSublayer = false;
        } else if(DialogInterface.BUTTON_POSITIVE == index) {
            // Example: title "News" shares "【News】 - " followed by the same address the dialog
            // showed.
            corePort.sendTo("【" + s + "】 - " + LangUtil.shortCircuit(getUrl(), homeUrl), 0, "分享到");
        }
    }

    private void openAmap() {
        // Registering as the task port is what lets this view receive the map page's result in a
        // TaskActivity.
        if (main instanceof TaskActivity) {
            TaskActivity act = (TaskActivity) main;
            act.setTaskPort(this);
        }
        JsonModal room;
        // Options from extra are copied and consumed. Without them an empty object is used.
        if (extra != null) {
            room = new JsonModal(extra);
            extra = null;
        } else {
            room = new JsonModal(false);
        }
        // MSG_AMAP is also the key cancel() uses for msg 1 to read the shared map result.
        room.put("entry", MSG_AMAP);
        FixUtil.openAmap(this, "选择位置", room);
    }

    private void selectUser() {
        if (main instanceof TaskActivity) {
            TaskActivity act = (TaskActivity) main;
            act.setTaskPort(this);
        }
        // Opens the select-user page relative to the configured home URL.
        CoreInfo info = main.getSetting();
        JsonModal room = new JsonModal(false);
        room.put("url", info.getAbsUrlWithHome("select-user-a.html"));
        room.put("intent", "AuxiActivity");
        // The nested "extra" and "head" objects hold the head title, entry and button, and the two
        // pops below return to the root before sending.
        room.push("extra", false);
        room.push("head", false);
        room.put("key", "AuxiTitleBarT2");
        // The title comes from extra, which selectUser(room, t) filled from the request's "title".
        // Without one a default title is used.
        if (extra != null) {
            room.put("text", extra);
            extra = null;
        } else {
            room.put("text", "选择好友");
        }
        room.put("entry", "onClickHead");
        room.put("button", "home_edit3");
        room.pop();
        room.pop();
        AjwxUtil.runAjwxTask(this, "open", room, null);
    }

    private void selectPic() {
        // Button order sets the index returned as MSG_SELECT_PIC: the album is 0 and the camera is
        // 1, matching the branches in selectPic(int).
        JsonModal room = new JsonModal(false);
        room.put("entry", MSG_SELECT_PIC);
        room.push("buttons", true);
        room.put("相册");
        room.put("拍照");
        room.pop();
        room.put("type", "$t");
        room.put("key", AuxiMenuView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", room, null);
    }

    private void selectPic(int idx) {
        // The menu layer is removed before the gallery or camera opens.
        closeTop();
        // With a TaskActivity, a built-in single-image picker is used. Other hosts use a ThirdTask
        // carrying msg and extra.
        if(idx == 0) { // Select from gallery
            if (main instanceof TaskActivity) {
                ChatGallery.matisse(main, 1);
            } else {
                ThirdTask task = new ThirdTask(msg, extra);
                task.open(this, 2);
            }
        } else if(idx == 1) { // Take a photograph
            if (main instanceof TaskActivity) {
                // A missing pictures folder is created. If mkdirs fails, the method returns and
                // the request is not answered.
                File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if(!pictureDir.exists()){
                    if(!pictureDir.mkdirs()) return; // 需要申请文件读写权限
                }
                long now = System.currentTimeMillis();
                // The file is named IMG_ followed by the year, month and day, an underscore, then
                // the hour, minute and second of the current time.
                File picFile = new File(String.format("%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg", pictureDir.getAbsolutePath(), now));
                ChatCamera.launch(main, picFile.getAbsolutePath());
            } else {
                ThirdTask task = new ThirdTask(msg, extra);
                task.open(this, 4);
            }
        } else {
            // Any other index cancels the page's file chooser, so extra must be an EasyFileChooser
            // here.
            setFileResult(null);
        }
    }

    private void closeTop() {
        // Targets the same "$t" layout type the picture menu was opened with.
        JsonModal room = new JsonModal(false);
        room.put("type", "$t");
        room.put("remove", -1);
        AjwxUtil.runAjwxTask(this, "layout", room, null);
    }

    private void openVoiceDict() {
        JsonModal room;
        // Options in extra are consumed. A begin, result or end call flag is handled in place and
        // answered with null without opening the page.
        if(extra != null) {
            room = new JsonModal(extra);
            extra = null;
            if(room.optBoolean("beginCall") || room.optBoolean("resultCall") || room.optBoolean("endCall")) {
                AuxiAudioInputView.layout(main, room);
                postTask(null);
                return;
            }
        } else {
            room = new JsonModal(false);
        }
        // The task port is set only on the page-opening path, because the page's result comes back
        // through cancel().
        if (main instanceof TaskActivity) {
            TaskActivity act = (TaskActivity) main;
            act.setTaskPort(this);
        }
        // cancel() reads this same MSG_VOICE_DICE key and wraps non-empty text as {"text": ...}.
        room.put("entry", MSG_VOICE_DICE);
        room.put("shared", true);
        FixUtil.openFadePage(this, AuxiAudioInputPage.class, TransparentActivity.class, null, room);
    }

    private void openQRScanner() {
        if (main instanceof TaskActivity) {
            TaskActivity act = (TaskActivity) main;
            act.setTaskPort(this);
        }
        // The "analyse" value starts at 2, drops to 1 when "open" is false, and adds four times
        // "mode". Example: open=false with mode=2 gives 1 + 8 = 9.
        int mode = 2;
        if(extra != null) {
            JsonModal loops = new JsonModal(extra);
            extra = null;
            mode = loops.optBoolean("open", true) ? mode : mode - 1;
            if (loops.exist("mode")) {
                mode += loops.optInt("mode") * 4;
            }
        }
        JsonModal room = new JsonModal(false);
        room.put("analyse", mode);
        room.put("entry", MSG_QR_SCANNER);
        FixUtil.openFadePage(this, AuxiQRCodeScannerPage.class, TaskActivity.class, null, room);
    }

    private void captureScreen() { // 录屏
        if (main instanceof TaskActivity) {
            // Only a TaskActivity can record. The pending task moves into the CaptureTask, which
            // frees this view for new requests.
            JsonModal room = new JsonModal(extra != null ? extra : false);
            CaptureTask task = new CaptureTask((TaskActivity) main, room, this.task);
            task.start();
            // onMessage later finds the CaptureTask here with msg MSG_CAPTURE_SCREEN and posts the
            // start result to it.
            extra = task;
            this.task = null;
        } else { // 非任务窗口无法录屏, 回复空结果
            extra = null;
            postTask(null);
        }
    }

    private void sampleSensor() {
        // The options are consumed at once. With no "sensors" list, the request only optionally
        // stops sampling and then answers "[1]".
        JsonModal room = new JsonModal(extra != null ? extra : false);
        extra = null;
        String list = room.optString("sensors");
        if(list == null) {
            if(room.optBoolean("reset")) {
                if(sensors != null) {
                    sensors.stopSample();
                    sensors = null;
                }
            }
            postTask("[1]");
            return;
        }
        // One sampler is kept per view and reused across requests.
        if(sensors == null) {
            sensors = new SensorSample(this);
        }
        String script = room.optString("script");
        // The async flag comes from the "reset" option and defaults to true.
        boolean async = room.optBoolean("reset", true);
        int error = room.optInt("error");
        // The returned flags are answered as a JSON array.
        boolean[] fires = sensors.startSample(list, script, async, error);
        postTask(new JsonModal(fires));
    }

    /** 登记任务并派发执行 */
    @Override
    public boolean openTask(int msg, Object x, AjwxTask t) {
        // If a task is pending, false is returned and msg, extra and task are left untouched.
        // run() executes later on the dispatcher, so these fields must not change in between.
        if(task != null) return false;
        this.msg = msg;
        task = t;
        extra = x;
        TaskDispatcher.post(this);
        return true;
    }

    /** 登记任务并派发执行 */
    @Override
    public boolean openTask(int msg, AjwxTask t) {
        return openTask(msg, null, t);
    }

    /**
     * Called with room already inside its "services" array of chat ids. Each user chat group that
     * survives filterChatGroup(serv, 2) and has a matching id becomes an entry with type 2, uid,
     * name and icon.
     */
    public static void joinService(CoreActivity main, JsonModal room) {
        int leng = room.length();
        CoreInfo info = main.getSetting();
        JsonModal serv = info.getUserChats();
        JsonModal list = null;
        if(serv != null && serv.length() > 0) {
            serv = ChatHandler.filterChatGroup(serv, 2);
            int size = serv.length();
            if(size > 0) {
                list = new JsonModal(true);
                for(int i = 0; i < size; i ++) {
                    serv.ofModal(i);
                    for(int j = 0; j < leng; j ++) {
                        // Every matching id adds an entry, so an id listed twice adds the chat
                        // twice.
                        if(room.opt(j).equals(serv.opt("chat_id"))) {
                            list.push(false);
                            list.putNotCast("type", 2);
                            list.putNotCast("uid", serv.opt("chat_id"));
                            list.putNotCast("name", serv.opt("bs_t"));
                            list.putNotCast("icon", serv.opt("bs_a"));
                            list.pop();
                        }
                    }
                    serv.pop();
                }
            }
        }
        // Leaves the services array, so the remove or replace below works on the request root.
        room.pop(); //services
        // With no matching chats, the key is removed rather than left as an empty list.
        if(list == null || list.length() == 0) {
            room.remove("services");
        } else {
            room.putNotCast("services", list.toGeneric()); // 转成普通
        }
    }

    public static void joinTops(CoreActivity main, JsonModal room) {
        // room is inside its "tops" array. Items with a nickname are copied with rel_uid and an
        // avatar check.
        JsonModal tops = new JsonModal(true);
        int leng = room.length();
        String nick, uid;
        CoreInfo info = main.getSetting();
        for(int i = 0; i < leng; i ++){
            room.ofModal(i);
            nick = room.optString("nickname");
            uid = room.optString("uid");
            if(nick != null) {
                tops.push(room.toGeneric());
                tops.putNotCast("rel_uid", uid);
                AccountUtil.checkAvatar(main, uid, tops, 0);
                tops.pop();
            } else if(room.optInt("type") == 2){
                JsonModal json = info.getChat(uid);
                if(json != null) {
                    json.ofModal("member");
                    tops.push(room.toGeneric());
                    tops.putNotCast("rel_uid", uid);
                    tops.putNotCast("nickname",json.opt("alias"));
                    AccountUtil.joinAvatar(tops, json);
                    tops.pop();
                    json.pop();
                }
            } else {
                // Other items are replaced by the stored contact. Items with no contact are
                // dropped.
                JsonModal contact = ContactUtil.getContact(main, info, 0, uid, false);
                if(contact != null) {
                    tops.putNotCast(contact.toGeneric());
                }
            }
            room.pop();
        }
        // Leaves the tops array. With no resolved items the key is removed.
        room.pop(); //tops
        if(tops.length() == 0) {
            room.remove("tops");
        } else {
            room.putNotCast("tops", tops.toGeneric());
        }
    }

    @Override
    public boolean selectUser(JsonModal room, AjwxTask t) {
        if (task != null) return false;
        this.msg = 5;
        this.task = t;
        if(room.asModal("services") != null) {
            joinService(main, room);
        }
        if(room.asModal("tops") != null) {
            joinTops(main, room);
        }
        // The title is moved into extra for selectUser() and no longer sent as part of the shared
        // room.
        extra = room.remove("title");
        room.putNotCast("entry", MSG_SELECT_USER);
        // The page reads the request under MSG_SELECT_USER, and cancel() reads its result back
        // under the same key.
        main.setShared(MSG_SELECT_USER, room);
        TaskDispatcher.post(this);
        return true;
    }

    /**
     * task must be non-null. Clearing it frees the view for the next request.
     */
    private void postTask(Object object) {
        task.post(object);
        task = null;
    }

    /**
     * The upload options in extra are consumed. With "raw" set, the file is answered as a local
     * path and nothing is uploaded.
     */
    private void upload(String path) {
        JsonModal room = null;
        if(extra != null) {
            room = new JsonModal(extra);
            extra = null;
            if (room.optBoolean("raw")) { // 返回文件路径
                postTask(CdnUploadTask.readPath(main, path));
                return;
            } else if (!room.exist("baseUrl")) {
                room = null;
            }
        }
        // The pending task is left set; the "cdn" branch of onMessage is the one that answers it.
        toast(R.string.uploading);
        TaskDispatcher.push(new CdnUploadTask(main, path, room, 2));
    }

    private void upload(String[] paths) {
        // Same option rules as the single-file upload. No toast here, because onStart shows one
        // for each file.
        JsonModal room = null;
        if(extra != null) {
            room = new JsonModal(extra);
            extra = null;
            if (room.optBoolean("raw")) {
                postTask(CdnUploadTask.readPaths(main, paths));
                return;
            } else if (!room.exist("baseUrl")) {
                room = null;
            }
        }
        TaskDispatcher.push(new CdnUploadMulti(main, paths, room, this));
    }

    @Override
    public void run() {
        // Runs on the dispatcher after openTask or selectUser has stored msg, extra and task.
        switch (msg) {
            case MSG_REC_VIDEO:
                // 103 - 100 = 3, so the recorded video returns like a single camera result in
                // onMessage.
                msg -= 100;
                ChatCamera.record(main, 3, extra != null ? new JsonModal(extra) : null);
                break;
            case MSG_SEL_VIDEO:
                // 106 - 100 = 6, so the picked videos return tab-separated and go to the
                // multi-file upload.
                msg -= 100;
                ChatGallery.matisse(main, 20, false, extra != null ? new JsonModal(extra) : null);
                break;
            // The custom view fills the top parent, tint is turned off, and the window goes
            // landscape and full screen.
            case SHOW_CUSTOM_VIEW:
                main.baseLayout.getTopParent().addView(((EasyCustomView) extra).view,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                main.baseLayout.setTintEnabled(false);
                setFullScreen(true);
                break;
            // Undoes each show step, then tells the page the view is hidden and drops the
            // reference.
            case HIDE_CUSTOM_VIEW:
                main.baseLayout.getTopParent().removeView(((EasyCustomView) extra).view);
                main.baseLayout.setTintEnabled(true);
                setFullScreen(false);
                ((EasyCustomView) extra).callback.onCustomViewHidden();
                extra = null;
                break;
            case 1: // 选择位置
                openAmap();
                break;
            case 2: // 相册
                ChatGallery.matisse(main, 1, extra != null ? new JsonModal(extra) : null);
                break;
            case 3: // 拍照
                ChatCamera.record(main, 2, extra != null ? new JsonModal(extra) : null);
                break;
            // Code 4 comes from a camera ThirdTask and 7 from onChooseFile. Both open a file
            // chooser, multi-select only when extra is a chooser that allows it.
            case 4:
            case 7: // 选择文件
                if (main instanceof TaskActivity) {
                    boolean me = false;
                    if (extra instanceof EasyFileChooser) {
                        me = ((EasyFileChooser) extra).multiple;
                    }
                    ChatFileChooser.launch(main, me);
                } else {
                    // Mode -3 asks the ThirdTask for multiple files and 3 for one file.
                    ThirdTask task = new ThirdTask(msg, extra);
                    int mode = 3;
                    if (extra instanceof EasyFileChooser) {
                        if (((EasyFileChooser) extra).multiple) {
                            mode = -3;
                        }
                    }
                    task.open(this, mode);
                }
                break;
            case 5: // 选择好友
                selectUser();
                break;
            case 6: // 相册多选
                ChatGallery.matisse(main, 20, extra != null ? new JsonModal(extra) : null);
                break;
            case 8: // 选择图片菜单
                selectPic();
                break;
            case 9: // 语音输入
                openVoiceDict();
                break;
            case 10: // 扫码
                openQRScanner();
                break;
            case MSG_CAPTURE_SCREEN:
                captureScreen();
                break;
            case MSG_SAMPLE_SENSOR:
                sampleSensor();
                break;
            default:
                break;
        }
    }

    /** 将页面返回的共享结果回传给任务 */
    @Override
    public void cancel() {
        // Does nothing without a pending task. Only codes 1, 5, 9 and 10 are answered here; other
        // codes leave the task pending.
        if(task == null) return;
        switch (msg) {
            case 9:
                Object shared = main.getShared(MSG_VOICE_DICE, true);
                if(LangUtil.isEmpty(shared)) {
                    postTask(null);
                } else {
                    JsonModal room = new JsonModal(false);
                    room.put("text", shared);
                    postTask(room);
                }
                break;
            case 5:
                shared = main.getShared(MSG_SELECT_USER, true);
                postTask(shared);
                break;
            case 10:
                shared = main.getShared(MSG_QR_SCANNER, true);
                postTask(shared);
                break;
            case 1:
                shared = main.getShared(MSG_AMAP, true);
                postTask(shared);
                break;
        }
    }

    @Override
    public void onStart(int index, int count) {
        // index is zero-based. Example: the first of three files shows 1 of 3.
        toast(R.string.uploading_multi, index + 1, count);
    }

    @Override
    public void onEnd(int ok, int count) {
        // Example: 2 of 3 uploads succeeding shows the error toast once, at the end.
        if(ok != count) {
            toast(R.string.uploading_error);
        }
    }

    @Override
    public boolean checkAllLink() {
        return true;
    }

    @Override
    public boolean justCountHit() {
        return false;
    }

    @Override
    public void addChatListener(String uid, String adder, boolean chat) {
        // One ChatListener is kept in the view tag and reused. On creation it calls back into
        // onMessage and formats calls as "%s(%s)".
        ChatListener lsn = (ChatListener) getTag();
        if(lsn == null) {
            CallRef origin = new CallRef(this, "onMessage",
                    new Class[] {View.class, String.class, String.class},
                    new Object[] {this, null, null});
            lsn = new ChatListener(main, origin, "%s(%s)");
            setTag(lsn);
            // Turned on only when the listener is first created. destroy turns it off when the tag
            // still holds a listener.
            ChatHandler.setWebListener(true); // 设置窗口挂接
        }
        lsn.add(uid, adder, chat);
    }

    @Override
    public void removeChatListener(String uid) {
        ChatListener lsn = (ChatListener) getTag();
        // Removing an id leaves the listener attached, even when it then has none left.
        if(lsn != null) lsn.remove(uid);
    }

    private RtcHolder rtcHolder;

    @Override
    public void addRtcListener(String userId, String templet) {
        // The holder is registered with RtcUtil once, on the first add, and unregistered in
        // destroy.
        if(rtcHolder == null) {
            CallRef origin = new CallRef(this, "onMessage",
                    new Class[] {View.class, String.class, String.class},
                    new Object[] {this, null, null});
            rtcHolder = new RtcHolder(origin, "%s(%s)");
            RtcUtil.addHolder(rtcHolder);
        }
        rtcHolder.add(userId, templet);
    }

    @Override
    public void removeRtcListener(String userId) {
        if(rtcHolder != null) {
            rtcHolder.remove(userId);
        }
    }

    @Override
    public void destroy() {
        // super.destroy runs first, then each hook set up by page requests is released.
        super.destroy();
        if((ChatListener) getTag() != null) {
            ChatHandler.setWebListener(false);
        }
        if(sensors != null) {
            sensors.stopSample();
            sensors = null;
        }
        LocateSlot.stop(main);
        if(rtcHolder != null) {
            RtcUtil.removeHolder(rtcHolder);
            rtcHolder = null;
        }
        BluetoothHelper.release(main);
        AssistUtil.closeHybridApp(this);
        WebCallManager.getInstance().detach(this);
    }

    /**
     * These two codes are 100 above 3 and 6, which run() subtracts so that results reuse the
     * camera and multi-select handling.
     */
    private static final int MSG_REC_VIDEO = 103;
    private static final int MSG_SEL_VIDEO = 106;
    public static final String MSG_AMAP = "amap";
    public static final String MSG_SELECT_USER = "select_user";
    private static final int MSG_CAPTURE_SCREEN = 11;
    private static final int MSG_SAMPLE_SENSOR = 12;
    /**
     * The custom view codes, 201 and 202, sit apart from the request codes that pages send.
     */
    private static final int SHOW_CUSTOM_VIEW = 201;
    private static final int HIDE_CUSTOM_VIEW = SHOW_CUSTOM_VIEW + 1;
    public static final String MSG_VOICE_DICE= "voice_dict";
    public static final String MSG_QR_SCANNER = "qr_scanner";
    public static final String MSG_LONG_CLICK = "long_click"; // 长标题点击
    public static final String MSG_ROTATE_WINDOW = "rotate_window"; // 旋转屏幕
    public static final String MSG_SELECT_PIC = "select_pic"; // 选择图片
    public static final String MSG_STARTED_SCRIPT = "started_script"; // 启动脚本
}
