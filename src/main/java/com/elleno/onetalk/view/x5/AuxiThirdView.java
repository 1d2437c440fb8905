/*
 * Hosts a web page in an X5 web view and bridges its requests to native pickers, camera, file
 * chooser, uploads, QR scanner, map, voice input, screen capture and sensor sampling. A request
 * enters through openTask or selectUser, which store a message code in msg, its options in extra
 * and the waiting AjwxTask in task, then post this Runnable so that run launches the matching
 * screen. Results come back either as onMessage calls whose flags name their source, or through
 * cancel, which reads a shared value stored under the same key that was sent as "entry". postTask
 * answers the task and clears it. Only one task can wait at a time, and msg and extra are shared
 * by every flow, so flows clear extra once they have used it.
 */
package com.elleno.onetalk.view.x5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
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
import com.elleno.onetalk.util.CaptureTask;
import com.elleno.onetalk.util.CdnUploadMulti;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ChatListener;
import com.elleno.onetalk.util.RtcHolder;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SensorSample;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.onetalk.util.ThirdTask;
import com.elleno.onetalk.view.AuxiAudioInputPage;
import com.elleno.onetalk.view.AuxiAudioInputView;
import com.elleno.onetalk.view.AuxiMenuView;
import com.elleno.onetalk.view.AuxiQRCodeScannerPage;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.CallRef;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebRootWrap;
import com.elleno.webview.EasyCustomView;
import com.elleno.webview.EasyFileChooser;
import com.elleno.webview.EasyGeoPermissions;
import com.elleno.webview.WebCoreData;
import com.elleno.webview.WebCorePort;
import com.elleno.webview.WebX5View;

import java.io.File;

/**
 * Besides the task requests, the view shows a full-screen custom view, sends the page title and a
 * long-click page menu to a title bar behind the web view, and keeps chat, RTC and sensor
 * listeners that destroy releases.
 */
@SuppressWarnings("unused")
public class AuxiThirdView extends WebX5View implements AuxiThird, Runnable, TaskPort, CdnUploadMulti.Callback {
    /**
     * The request waiting for an answer. While it is non-null, openTask and selectUser refuse new
     * requests; postTask posts the result and clears it.
     */
    private AjwxTask task;
    /**
     * Code of the latest request. run uses it to pick the action, and onMessage uses it to route
     * results: 6 means several tab-separated paths, 7 and 8 a web file chooser, 11 a screen
     * capture.
     */
    private int msg;
    /**
     * Per-request data whose type depends on msg: JSON options, an EasyFileChooser, an
     * EasyCustomView, a button title or a running CaptureTask.
     */
    private Object extra;
    /**
     * Created by the first sampling request and kept until a reset request or destroy stops it.
     */
    private SensorSample sensors;
    /**
     * useTitle comes from the load config and stops page titles from being sent to the title bar;
     * hasCover is true while a custom view covers the screen.
     */
    private boolean useTitle, hasCover;
    /**
     * Stays null when there is no config or when prog_bar is false, so every use checks for null.
     */
    private ProgressBar progBar;
    /**
     * Scripts evaluated when a page starts and when it finishes loading; a started_script message
     * sets them.
     */
    private String opScript, edScript;
    /**
     * Created by the first addRtcListener call and unregistered in destroy.
     */
    private RtcHolder rtcHolder;

    public AuxiThirdView(Context context) {
        super(context);
    }

    @Override
    public void onLoad(String url, boolean useTitle, boolean hasLoading, WebCorePort corePort, WebCoreData corePack, JsonModal config) {
        // Without a config, useTitle stays false and no bar is added. With a config, the bar is
        // added unless prog_bar is explicitly false.
        if(config != null) {
            this.useTitle = config.optBoolean("useTitle");
            if(config.optBoolean("prog_bar", true))
                progBar = com.elleno.onetalk.view.AuxiThirdView.addProgressBar(main);
        }
        // The useTitle parameter goes to the base class unchanged; only the field takes the config
        // value.
        super.onLoad(url, useTitle, hasLoading, corePort, corePack, config);
    }

    private void customize() {
        // The mask keeps the low 24 bits of the SDK value, and the result is logged in decimal to
        // the page console.
        loadUrl(String.format("javascript:console.warn('[onetalk] - webview engine: %d')",
                corePort.getSdk() & 0x00FFFFFF));
    }

    @Override public void onStarted() {
        super.onStarted();
        if(progBar != null) {
            if(progBar.getVisibility() != View.VISIBLE)
                progBar.setVisibility(View.VISIBLE);
        }
        // The open script runs at every page start, after the bar is made visible.
        if(opScript != null)
            evalJavascript(opScript);
    }

    @Override public void onFinished() {
        super.onFinished();
        if(progBar != null) {
            if(progBar.getVisibility() == View.VISIBLE)
                progBar.setVisibility(View.GONE);
        }
        // The end script runs after every finished load, once the bar is hidden.
        if(edScript != null)
            evalJavascript(edScript);
    }

    @Override public void onProgress(int value) {
        super.onProgress(value);
        if(progBar != null) progBar.setProgress(value);
    }

    private boolean isIgnoredTitle(String title) {
        if("APP".equals(title)) return true;
        if(title.equals(homeUrl)) return true;
        // the title may be the home url without its scheme
        int pos = homeUrl.indexOf("://");
        // A home URL with no scheme has no scheme-less form to compare against.
        if(pos != -1) pos += 3;
        else return false;
        return homeUrl.startsWith(title, pos);
    }

    /**
     * A title bar is any view behind the web view other than this view or a web wrapper, and there
     * is never one inside MainActivity.
     */
    private boolean isTitleBar(View view) {
        return view != this && !(view instanceof WebCoreView) && !(view instanceof WebRootWrap)
                && !(main instanceof MainActivity);
    }

    @Override
    public void onLoaded() {
        if(main instanceof TaskActivity) new AdjustResize(main);
        if(main.baseLayout != null) {
            View behindPort = main.baseLayout.getBehindPort();
            // The page title goes to the bar only when the config did not ask to keep the bar's
            // own title.
            if(!useTitle) {
                String webTitle = getTitle();
                if(isTitleBar(behindPort) && LangUtil.hasLength(webTitle) && !isIgnoredTitle(webTitle))
                    ((AuxiPost)behindPort).onMessage(behindPort, webTitle, null);
            }
            // Sends the bar a long_click message; onMessage handles the long_click flag by opening
            // the page info dialog.
            if(isTitleBar(behindPort))
                ((AuxiPost)behindPort).onMessage(behindPort, "long_click", "long");
        }
        // The engine log is written before the base class finishes its loaded handling.
        customize();
        super.onLoaded();
    }

    @Override
    public boolean onQuickGesture(int newIndex) {
        // Quick gestures are turned off inside MainActivity.
        if(main instanceof MainActivity)
            return false;
        return super.onQuickGesture(newIndex);
    }

    @Override
    public void onMessage(View port, String content, String flags) {
        // Flagged messages carry results or commands; unflagged ones go straight to the base
        // class.
        if(flags != null) {
            if(main instanceof MainActivity) {
                // In MainActivity the home handler gets the message first and may consume it.
                if (com.elleno.onetalk.view.AuxiThirdView.onHome(this, content, flags)) return;
            }
            if("gallery".equals(flags) || "camera".equals(flags)) {
                // With a task waiting, the picked file is uploaded: one path, or several
                // tab-separated paths when msg is 6. An empty result answers the task with null.
                if(task != null) {
                    if(LangUtil.isEmpty(content)) postTask(null);
                    else {
                        if (msg == 6) upload(content.split("\t"));
                        else upload(content);
                    }
                    // upload already clears extra when it reads options; this clear also covers
                    // the empty-result case.
                    extra = null;
                }
                else if(msg == 8 && extra != null) {
                    setFileResult(content);
                }
                else if(msg == 11 && extra != null) {
                    // The capture task held in extra is taken out and extra is cleared before the
                    // path is passed to it.
                    Object data = extra;
                    extra = null;
                    if(data instanceof CaptureTask)
                        ((CaptureTask)data).post(content);
                }
                return;
            }
            // Handled like the gallery branch, with msg 7 as the waiting web file chooser.
            if("file_chooser".equals(flags)) {
                if(task != null) {
                    if(LangUtil.isEmpty(content)) postTask(null);
                    else upload(content);
                    extra = null;
                }
                else if(msg == 7 && extra != null)
                    setFileResult(content);
                return;
            }
            if("cdn".equals(flags)) {
                // An empty upload answer is replaced with "{}".
                if(task != null) postTask(LangUtil.isEmpty(content) ? "{}" : content);
                return;
            }
            if("amap".equals(flags) || "qr_scanner".equals(flags)) {
                // The map and scanner pages leave their result in shared storage, and cancel reads
                // it and answers the task.
                cancel();
                return;
            }
            if("select_pic".equals(flags)) {
                // The content is the menu index: 0 opens the gallery, 1 the camera, and any other
                // value answers the chooser with null.
                selectPic(Integer.parseInt(content));
                return;
            }
            if("long_click".equals(flags)) {
                showPageInfo(content);
                return;
            }
            if("rotate_window".equals(flags)) {
                // The rotation is posted to the dispatcher as a reflective call to the static
                // rotateWindow, with the activity and the content.
                TaskDispatcher.post(new TaskReflex(
                        com.elleno.onetalk.view.AuxiThirdView.class, "rotateWindow",
                        new Class[] { CoreActivity.class, String.class },
                        new Object[] { main, content }
                ));
                return;
            }
            // Content replaces only the end script, while null content loads both console scripts.
            // Either way, the message still reaches the base class below.
            if("started_script".equals(flags)) {
                if(content != null) {
                    edScript = content;
                }
                else {
                    opScript = AssistUtil.getConsoleOpScript(main);
                    edScript = AssistUtil.getConsoleEdScript(main);
                }
            }
            else if("_ot_title_back_call".equals(flags) || "_ot_title_right_call".equals(flags)) {
                content = flags + "()";
                flags = null;
            }
        }
        super.onMessage(port, content, flags);
    }

    @Override
    public boolean onChooseFile(EasyFileChooser easyFile) {
        // A capture request skips the menu and opens the camera at once. msg and extra are set
        // directly, without a task, so the busy check in openTask does not apply.
        if(Boolean.TRUE.equals(easyFile.capture)) {
            msg = 8;
            extra = easyFile;
            selectPic(1);
            return true;
        }
        // Image types get the gallery/camera menu (msg 8), and everything else gets the plain file
        // chooser (msg 7). Returning true tells the web view the choice is handled here.
        if(LangUtil.hasLength(easyFile.accept) && easyFile.accept.startsWith("image")) {
            openTask(8, easyFile, null);
            return true;
        }
        openTask(7, easyFile, null);
        return true;
    }

    @Override
    public boolean onShowCustomView(EasyCustomView easyCustom) {
        // Only one custom view can be shown at a time; a second one is hidden at once through its
        // callback.
        if(!hasCover && main.baseLayout != null) {
            hasCover = true;
            // run case 201 adds the view over the whole layout and turns on full screen.
            openTask(201, easyCustom, null);
            return true;
        }
        easyCustom.callback.onCustomViewHidden();
        return true;
    }

    @Override
    public boolean onHideCustomView() {
        if(!hasCover) return true;
        hasCover = false;
        // extra still holds the EasyCustomView from the show request; run case 202 removes it and
        // restores the screen.
        if(main.baseLayout != null) {
            if(extra != null)
                openTask(202, extra, null);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back closes a shown custom view before any normal back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && hasCover)
            return onHideCustomView();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onReceivedTitle(String webTitle) {
        // Before the first load completes, onLoaded handles the title, so only later title changes
        // are sent here.
        if(!isLoaded || useTitle) return;
        if(webTitle != null && !isIgnoredTitle(webTitle) && main.baseLayout != null
                && isTitleBar(main.baseLayout.getBehindPort()))
            postRecursive(webTitle, "$b");
    }

    @Override
    public boolean onShowGeoPermission(EasyGeoPermissions easyGeo) {
        // A final copy lets the anonymous listener reach the request.
        final EasyGeoPermissions geo = easyGeo;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button grants access; the last argument false means the choice
                // is not remembered.
                geo.callback.invoke(geo.origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        // Dialog titled location information, saying the origin asks for the user's position, with
        // deny and allow buttons; it cannot be dismissed without a choice.
        AssistUtil.buildDialog(main).setTitle("位置信息")
        .setMessage(geo.origin + " 请求获取您的位置")
        .setCancelable(false)
        .setNegativeButton("拒绝", listener)
        .setPositiveButton("允许", listener).show();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        // The status bar tint follows the full-screen flag that setFullScreen toggles: off while
        // full screen, on otherwise. It is checked on every resize.
        if((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            if(main.baseLayout.isTintEnabled())
                main.baseLayout.setTintEnabled(false);
        }
        else {
            if(!main.baseLayout.isTintEnabled())
                main.baseLayout.setTintEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void response(int request, int result, Intent data) {
    }

    private void setFileResult(String result) {
        // Precondition: extra holds the EasyFileChooser of the waiting web request.
        EasyFileChooser easyFile = (EasyFileChooser)extra;
        // A null value tells the web view that nothing was chosen.
        if(LangUtil.isEmpty(result)) easyFile.onReceiveValue(null);
        else if(easyFile.multiple) {
            String[] files = result.split("\t");
            Uri[] uris = new Uri[files.length];
            for (int i = 0; i < files.length; i++)
                uris[i] = Uri.parse("file://" + files[i]);
            easyFile.onReceiveValues(uris);
        }
        else {
            Uri uri = Uri.parse("file://" + result);
            easyFile.onReceiveValue(uri);
        }
        // The chooser is answered only once, so extra is cleared.
        extra = null;
    }

    private void setFullScreen(boolean fullScreen) {
        // Full screen forces landscape, and leaving it restores portrait.
        main.setRequestedOrientation(fullScreen ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams attrs = main.getWindow().getAttributes();
        if(fullScreen)
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
            attrs.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The changed attributes take effect only once they are set back on the window.
        main.getWindow().setAttributes(attrs);
    }

    private void toast(int stringId) {
        // Both helpers show a short toast of a string resource, the second one formatted with the
        // given arguments.
        corePort.toast(main.getString(stringId), Toast.LENGTH_SHORT, 0, 0, 0);
    }

    private void toast(int stringId, Object... params) {
        corePort.toast(main.getString(stringId, params), Toast.LENGTH_SHORT, 0, 0, 0);
    }

    private void showPageInfo(String webTitle) {
        // Each dialog button calls onPageInfoClick with the title and the id of the button
        // pressed.
        EventReflex reflex = new EventReflex(this,
                "onPageInfoClick", String.class, webTitle);
        CharSequence text = LangUtil.shortCircuit(getUrl(), homeUrl);
        AssistUtil.buildDialog(main).setTitle(webTitle).setMessage(text)
        .setNeutralButton("刷新", reflex).setNegativeButton("取消", reflex)
        .setPositiveButton("分享", reflex).show();
    }

    /**
     * Share sends "【title】 - url" to a share target, cancel does nothing, and refresh reloads the
     * page and clears hasSublayer.
     */
    public void onPageInfoClick(String webTitle, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String text = "【" + webTitle + "】 - " + LangUtil.shortCircuit(getUrl(), homeUrl);
                corePort.sendTo(text, 0, "分享到");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                reload();
                hasSublayer = false;
                break;
        }
    }

    private void openAmap() {
        // The "entry" value matches both the returning message flag and the shared key: an amap
        // message calls cancel, which reads shared "amap".
        if(main instanceof TaskActivity) ((TaskActivity)main).setTaskPort(this);
        JsonModal extra;
        if(this.extra != null) {
            // Caller options are copied and consumed, so they do not leak into the next request.
            extra = new JsonModal(this.extra);
            this.extra = null;
        }
        else extra = new JsonModal(false);
        extra.put("entry", "amap");
        FixUtil.openAmap(this, "选择位置", extra);
    }

    private void selectUser() {
        if(main instanceof TaskActivity) ((TaskActivity)main).setTaskPort(this);
        CoreInfo setup = main.getSetting();
        JsonModal extra = new JsonModal(false);
        extra.put("url", setup.getAbsUrlWithHome("select-user-a.html"));
        extra.put("x5", false);
        extra.put("intent", "AuxiActivity");
        // Each push opens a nested object, so key, text, entry and button land in extra.head; the
        // two pop calls close them.
        extra.push("extra", false);
        extra.push("head", false);
        extra.put("key", "AuxiTitleBarT2");
        // The button title removed in selectUser(JsonModal, AjwxTask) is used here, or a default
        // "select friends" text is used.
        if(this.extra != null) {
            extra.put("text", this.extra);
            this.extra = null;
        }
        else {
            extra.put("text", "选择好友");
        }
        extra.put("entry", "onClickHead");
        extra.put("button", "home_edit3");
        extra.pop();
        extra.pop();
        AjwxUtil.runAjwxTask(this, "open", extra, null);
    }

    /**
     * Shows a two-button menu, album and photo. The picked index comes back as a select_pic
     * message and goes to selectPic(int).
     */
    private void selectPic() {
        JsonModal data = new JsonModal(false);
        data.put("entry", "select_pic");
        data.push("buttons", true);
        data.put("相册");
        data.put("拍照");
        data.pop();
        data.put("type", "$t");
        data.put("key", AuxiMenuView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }

    private void selectPic(int which) {
        // The menu overlay is removed before the chosen source opens.
        closeTop();
        switch(which) {
            case 0:
                // Inside a TaskActivity the built-in gallery picks one image; elsewhere a
                // ThirdTask carries the current msg and extra.
                if(main instanceof TaskActivity) ChatGallery.matisse(main, 1);
                else new ThirdTask(msg, extra).open(this, 2);
                break;
            case 1:
                if(main instanceof TaskActivity) {
                    File saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // If the Pictures folder is missing and cannot be created, it returns without
                    // answering the request.
                    if(!saved.exists() && !saved.mkdirs()) return;
                    // The name is IMG_ followed by yyyyMMdd_HHmmss of the current time; each %<
                    // reuses the same time argument.
                    saved = new File(String.format("%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg", saved.getAbsolutePath(), System.currentTimeMillis()));
                    ChatCamera.launch(main, saved.getAbsolutePath());
                }
                else new ThirdTask(msg, extra).open(this, 4);
                break;
            default:
                // Any other index cancels the web chooser, which needs extra to be an
                // EasyFileChooser.
                setFileResult(null);
                break;
        }
    }

    private void closeTop() {
        JsonModal overlay = new JsonModal(false);
        overlay.put("type", "$t");
        // Removes the overlay of type "$t", the type the menu was laid out with.
        overlay.put("remove", -1);
        AjwxUtil.runAjwxTask(this, "layout", overlay, null);
    }

    private void openVoiceDict() {
        JsonModal extra;
        if(this.extra != null) {
            extra = new JsonModal(this.extra);
            this.extra = null;
            boolean beginCall = extra.optBoolean("beginCall");
            boolean resultCall = extra.optBoolean("resultCall");
            boolean endCall = extra.optBoolean("endCall");
            // Any of these callbacks selects inline input: the audio view is laid out on the
            // current screen and the task is answered with null at once.
            if(beginCall || resultCall || endCall) {
                AuxiAudioInputView.layout(main, extra);
                postTask(null);
                return;
            }
        }
        else extra = new JsonModal(false);
        // Otherwise a full voice page opens; cancel case 9 later reads its text from shared
        // "voice_dict".
        if(main instanceof TaskActivity) ((TaskActivity)main).setTaskPort(this);
        extra.put("entry", "voice_dict");
        extra.put("shared", true);
        FixUtil.openFadePage(this, AuxiAudioInputPage.class, TransparentActivity.class, null, extra);
    }

    private void openQRScanner() {
        if(main instanceof TaskActivity) ((TaskActivity)main).setTaskPort(this);
        // The mode starts at 2 or at 1 when "open" is false, plus 4 times "mode". For example,
        // open false and mode 3 give 1+12=13.
        int mode = 2;
        if(extra != null) {
            JsonModal conf = new JsonModal(extra);
            extra = null;
            if(!conf.optBoolean("open", true))
                mode = 1;
            if(conf.exist("mode"))
                mode += 4 * conf.optInt("mode");
        }
        JsonModal extra = new JsonModal(false);
        extra.put("analyse", mode);
        extra.put("entry", "qr_scanner");
        FixUtil.openFadePage(this, AuxiQRCodeScannerPage.class, TaskActivity.class, null, extra);
    }

    private void captureScreen() {
        // Outside a TaskActivity the screen cannot be recorded; the task is answered with null.
        if(!(main instanceof TaskActivity)) { extra = null; postTask(null); return; }
        // The capture owns the task from here, and this.task is cleared so other requests can open
        // meanwhile. extra keeps the CaptureTask so a later gallery or camera message with msg 11
        // reaches it.
        CaptureTask task = new CaptureTask(
            (TaskActivity)main, new JsonModal(extra != null ? extra : false), this.task
        );
        task.start();
        this.extra = task;
        this.task = null;
    }

    private void sampleSensor() {
        // Options are copied, and extra is cleared before any reply.
        JsonModal extra = new JsonModal(this.extra != null ? this.extra : false);
        this.extra = null;
        String type = extra.optString("sensors");
        // A request without a sensor type only controls sampling: it stops it on reset and replies
        // "[1]".
        if(type == null) {
            if(extra.optBoolean("reset") && sensors != null) {
                sensors.stopSample();
                sensors = null;
            }
            postTask("[1]");
            return;
        }
        // One sampler is reused across requests.
        if(sensors == null) sensors = new SensorSample(this);
        String callback = extra.optString("script");
        // When starting, reset defaults to true, unlike the control path, where it defaults to
        // false.
        boolean clean = extra.optBoolean("reset", true);
        int methods = extra.optInt("error");
        boolean[] supported = sensors.startSample(type, callback, clean, methods);
        // Replies with the array of flags that startSample returned.
        postTask(new JsonModal(supported));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean openTask(int msgId, Object call, AjwxTask task) {
        // Refuses while another task waits, and leaves its msg and extra untouched.
        if(this.task != null) return false;
        msg = msgId;
        extra = call;
        this.task = task;
        // The actual work happens later in run, driven by the stored msg.
        TaskDispatcher.post(this);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean openTask(int msgId, AjwxTask task) {
        return openTask(msgId, null, task);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean selectUser(JsonModal extra, AjwxTask task) {
        // Same busy rule as openTask; msg 5 routes run to selectUser and cancel to shared
        // "select_user".
        if(this.task != null) return false;
        msg = 5;
        this.task = task;

        if(extra.asModal("services") != null) //添加的服务
            com.elleno.onetalk.view.AuxiThirdView.joinService(main, extra);
        if(extra.asModal("tops") != null) //添加顶部按钮
            com.elleno.onetalk.view.AuxiThirdView.joinTops(main, extra);

        // The title is kept in extra for the page button. The remaining options are shared under
        // the key that cancel later reads.
        this.extra = extra.remove("title"); //Button标题文字
        extra.putNotCast("entry", "select_user");
        main.setShared("select_user", extra);
        TaskDispatcher.post(this);
        return true;
    }

    /**
     * Precondition: a task is waiting. Clearing it frees the view for the next request.
     */
    private void postTask(Object result) {
        task.post(result);
        task = null;
    }

    private void upload(String path) {
        JsonModal cdn = null;
        if(extra != null) {
            cdn = new JsonModal(extra);
            extra = null;
            // The raw option reads the file through readPath and answers without uploading.
            if(cdn.optBoolean("raw")) {
                postTask(CdnUploadTask.readPath(main, path));
                return;
            }
            else if(!cdn.exist("baseUrl"))
                cdn = null;
        }
        toast(R.string.uploading);
        // The task stays pending until a message flagged cdn answers it.
        TaskDispatcher.push(new CdnUploadTask(main, path, cdn, 2));
    }

    private void upload(String[] paths) {
        JsonModal cdn = null;
        if(extra != null) {
            cdn = new JsonModal(extra);
            extra = null;
            if(cdn.optBoolean("raw")) {
                postTask(CdnUploadTask.readPaths(main, paths));
                return;
            }
            else if(!cdn.exist("baseUrl"))
                cdn = null;
        }
        // Progress is reported through onStart and onEnd, since this view is the callback.
        TaskDispatcher.push(new CdnUploadMulti(main, paths, cdn, this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Runs the request stored by openTask or selectUser; codes not listed here do nothing.
        switch (msg) {
            case 5:
                selectUser();
                break;
            case 201:
                // The custom view fills the top parent, and the screen switches to landscape full
                // screen.
                main.baseLayout.getTopParent().addView(((EasyCustomView)extra).view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                setFullScreen(true);
                break;
            case 202:
                main.baseLayout.getTopParent().removeView(((EasyCustomView)extra).view);
                setFullScreen(false);
                ((EasyCustomView)extra).callback.onCustomViewHidden();
                extra = null;
                break;
            // Code 4 shares the file chooser with 7; in onMessage, 4 is answered through the
            // waiting task and 7 through the web chooser.
            case 4:
            case 7:
                if(main instanceof TaskActivity) {
                    ChatFileChooser.launch(main, extra instanceof EasyFileChooser ? ((EasyFileChooser)extra).multiple : false);
                }
                else {
                    ThirdTask thirdTask = new ThirdTask(msg, extra);
                    int type = 3;
                    if(extra instanceof EasyFileChooser && ((EasyFileChooser) extra).multiple)
                        type = -3;
                    thirdTask.open(this, type);
                }
                break;
            case 8:
                selectPic();
                break;
            case 106:
                // continue as the plain request once the picker is open
                msg -= 100;
                ChatGallery.matisse(main, 20, false);
                break;
            case 6:
                ChatGallery.matisse(main, 20);
                break;
            case 9:
                openVoiceDict();
                break;
            case 103:
                // The code is reduced by 100 to its plain form, and the recording is started with
                // mode 3 instead of 2.
                msg -= 100;
                JsonModal param = extra != null ? new JsonModal(extra) : null;
                ChatCamera.record(main, 3, param);
                break;
            case 3:
                param = extra != null ? new JsonModal(extra) : null;
                ChatCamera.record(main, 2, param);
                break;
            case 2:
                ChatGallery.matisse(main, 1);
                break;
            case 1:
                openAmap();
                break;
            case 10:
                openQRScanner();
                break;
            case 11:
                captureScreen();
                break;
            case 12:
                sampleSensor();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override public void cancel() {
        // Only requests whose page leaves a shared result are answered here; other codes keep
        // their task waiting.
        if(task != null) {
            switch (msg) {
                case 5:
                    postTask(main.getShared("select_user", true));
                    break;
                case 9:
                    Object textPack = main.getShared("voice_dict", true);
                    // An empty voice result answers null; otherwise the text is wrapped as
                    // {"text": ...}.
                    if(LangUtil.isEmpty(textPack))
                        postTask(null);
                    else {
                        JsonModal state = new JsonModal(false);
                        state.put("text", textPack);
                        postTask(state);
                    }
                    break;
                case 1:
                    postTask(main.getShared("amap", true));
                    break;
                case 10:
                    postTask(main.getShared("qr_scanner", true));
                    break;
            }
        }
    }

    @Override
    public void onStart(int boundIdx, int maxSize) {
        // Shows a 1-based position; for example, boundIdx 0 of 3 shows 1 and 3.
        toast(R.string.uploading_multi, boundIdx + 1, maxSize);
    }

    @Override
    public void onEnd(int boundIdx, int maxSize) {
        // Shows an error toast whenever the final index is not equal to the total.
        if(boundIdx != maxSize) toast(R.string.uploading_error);
    }

    @Override
    public void addChatListener(String hid, String charset, boolean reset) {
        // The listener lives in the view tag, so only one is created per view.
        ChatListener listener = (ChatListener) getTag();
        if(listener == null) {
            // Chat events are routed back to onMessage on this view; the two null entries are the
            // content and flag slots.
            listener = new ChatListener(main, new CallRef(this, "onMessage",
                    new Class[] { View.class, String.class, String.class },
                    new Object[] { this, null, null }), "%s(%s)");
            setTag(listener);
            // Turned off again in destroy when a listener exists.
            ChatHandler.setWebListener(true);
        }
        listener.add(hid, charset, reset);
    }

    @Override
    public void removeChatListener(String hid) {
        ChatListener listener = (ChatListener) getTag();
        if(listener != null) listener.remove(hid);
    }

    @Override
    public void addRtcListener(String sid, String charset) {
        // A single holder is created lazily and registered with RtcUtil; later calls only add ids.
        if(rtcHolder == null) {
            rtcHolder = new RtcHolder(new CallRef(this, "onMessage",
                    new Class[] { View.class, String.class, String.class },
                    new Object[] { this, null, null }), "%s(%s)");
            RtcUtil.addHolder(rtcHolder);
        }
        rtcHolder.add(sid, charset);
    }

    @Override
    public void removeRtcListener(String sid) {
        if(rtcHolder != null) rtcHolder.remove(sid);
    }

    @Override
    public void destroy() {
        // Releases what the listeners and samplers hold: the chat web listener flag, sensor
        // sampling, location updates and the RTC holder.
        super.destroy();
        ChatListener listener = (ChatListener) getTag();
        if(listener != null) ChatHandler.setWebListener(false);
        if(sensors != null) {
            sensors.stopSample();
            sensors = null;
        }
        LocateSlot.stop(main);
        if(rtcHolder != null) {
            RtcUtil.removeHolder(rtcHolder);
            rtcHolder = null;
        }
    }

}
