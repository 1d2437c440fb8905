/*
 * Serves calls from web content running in a WebCoreView: each public method takes the view, a
 * JsonModal argument and an AjwxTask, and hands back a JsonModal, a Boolean, null, the task, or a
 * small array string such as "[0]". The class keeps no instance state; shared state lives in
 * core.main's CoreInfo settings and in static fields of other classes, such as
 * NoticeUtil.IM_UNREAD and SystemBarTintManager.DEFAULT_TINT_COLOR. The calls cover login and
 * registration results, notifications and badges, bar and title colors, file upload, download and
 * caching, dialogs, script callbacks into the home page, and meeting recordings. download reports
 * progress by posting _ot_download_call(...) scripts through core.onMessage. getRecordList,
 * playRecord and deleteRecord resolve files through getRecordDir and getRecordFile, and keep
 * thumbnails in a base64 cache keyed by getThumbCache.
 */
package com.elleno.onetalk.ajwx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebStorage;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.task.MainUpdateTask;
import com.elleno.onetalk.util.AppPending;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ExternalFileHelper;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.MeetingRecordSession;
import com.elleno.onetalk.util.ReorderToFront;
import com.elleno.onetalk.util.ThirdTask;
import com.elleno.onetalk.util.UiAppUpdate;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.onetalk.view.AuxiRegisterPage;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.AccountUtil;
import com.elleno.social.AppState;
import com.elleno.social.NoticeUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.UpdateUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.BadgeUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.view.DialogAuxi;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebScaledView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UiappAjwx {

    /**
     * Takes the app id from resources and the did, aid and uid from the current CoreInfo settings.
     */
    public Object getDevConfig(WebCoreView core, JsonModal data, AjwxTask task) {
        JsonModal out = new JsonModal(false);
        out.put("appId", core.main.getString(R.string.app_id));
        CoreInfo info = core.main.getSetting();
        out.put("did", info.getDid());
        out.put("aid", info.getAid());
        out.put("uid", info.getUid());
        return out;
    }

    public Object loginBySms(WebCoreView core, JsonModal data, AjwxTask task) {
        String mobile = data.getString("mobile");
        String code = data.getString("code");
        JsonModal out = new JsonModal(false);
        CoreInfo info = core.main.getSetting();
        // The reply is a two-element array: first the value AccountUtil.loginBySms returns, then
        // the out modal that was passed to it, serialized after the call, e.g. "[0,{...}]".
        return "[" + AccountUtil.loginBySms(core.main, mobile, code, info.getAid(), out) + "," + out + "]";
    }

    /**
     * Turns a server login response into a code for the page. Code 0 stays 0 only when the
     * password check passes, the user is saved and no showDialog is present; otherwise it becomes
     * -5, -2 or -3. Code 3 resets the token and logs out, and code 10 also returns the remaining
     * block time.
     */
    public Object handleLoginResult(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = core.main.getSetting();
        int code = data.optInt("code");
        JsonModal user = data.optModal("data");
        if (code == 0) {
            String oldPwd = data.optString("pwd");
            // When the password counts as unsafe, the user is not saved through saveLoginUser. The
            // password is kept in shared settings under "old_pwd", and only a new A2 token is
            // stored in CoreInfo.
            if (oldPwd != null && Logger.IGNORE_DEBUG_LOG && AuxiRegisterPage.isPwdUnsafe(oldPwd)) {
                code = -5; // 密码不安全
                core.main.setShared("old_pwd", oldPwd);
                NetA2Token token = TokenUtil.createToken(user, info.getA2Token(), false);
                info.setA2Token(token);
            } else if (!AccountUtil.saveLoginUser(core.main, user)) {
                code = -2; // 保存失败
            } else if (user.exist("showDialog")) {
                String msg = user.optString("showDialog");
                AssistUtil.openLoginNext(core, core.main, msg);
                code = -3; // 自定义提示
            }
        } else if (code == 3) {
            // Reset is requested with the value 3000 before the local logout with -1; both run
            // whatever the payload holds.
            TokenUtil.reset(core.main, 3000);
            info.logout(-1);
        } else if (code == 10) {
            // unblockTime is read as an absolute epoch-millisecond time and turned into a
            // remaining duration clamped at 0. With now=1000 and unblockTime=4000 the reply is
            // "[10,3000]"; a time already past gives "[10,0]"; zero or a negative value is
            // returned unchanged.
            long unblockTime = user.optLong("unblockTime");
            if (unblockTime > 0) {
                unblockTime -= System.currentTimeMillis();
                if (unblockTime < 0) {
                    unblockTime = 0;
                }
            }
            return "[10," + unblockTime + "]";
        }
        return "[" + code + "]";
    }

    public Object saveLogin(WebCoreView core, JsonModal data, AjwxTask task) {
        return AccountUtil.saveLoginUser(core.main, data);
    }

    /**
     * With no newAnonymousUid, the payload must carry a newToken object to be saved as the login
     * user; with one, registerAndLogin is used. The reply is "[0]" on success, "[-2]" when saving
     * or registering fails, and "[-1]" when neither field is present.
     */
    public Object handleRegisterSuccess(WebCoreView core, JsonModal data, AjwxTask task) {
        String anonymousUid = data.optString("newAnonymousUid");
        int code;
        if (anonymousUid == null) {
            if (data.asModal("newToken") != null) {
                code = AccountUtil.saveLoginUser(core.main, data) ? 0 : -2;
                // asModal moved the cursor into newToken, so saveLoginUser ran while data pointed
                // at that child; pop returns the cursor to the root.
                data.pop();
            } else {
                code = -1;
            }
        } else {
            code = AccountUtil.registerAndLogin(core.main, anonymousUid) ? 0 : -2;
        }
        return "[" + code + "]";
    }

    /**
     * Takes one of three paths: clearing everything, relaying a push payload, or building a local
     * notification from title, content and badge.
     */
    public Object notification(WebCoreView core, JsonModal data, AjwxTask task) {
        if (data.optBoolean("clear")) {
            AppUtil.cancelNotification(core.main);
            // Clearing also resets the launcher badge to 0, so both are cleared together.
            BadgeUtil.setBadge(core.main, 0); //同时取消角标
            return true;
        }
        // A payload with a push object is handed to XGEvent.handleMessage as a generic structure,
        // and no local notification is built.
        if (data.asModal("push") != null) {
            XGEvent.handleMessage(data.toGeneric(), false);
            data.pop();
            return true;
        } else if (!AppPending.isLockExpired()) {
            core.log.d("ignored by lock: " + data, Logger.LEVEL_INFO);
            return true;
        }
        String title = data.optString("title");
        String content = data.optString("content");
        String text;
        int badge = data.optInt("badge");
        // Picks title and body. With no title, the app name becomes the title and content the
        // body. With a title but empty content, the title moves into the body and the app name
        // becomes the title, so {title:"Hi"} shows the app name over "Hi".
        if (!LangUtil.hasLength(title)) {
            title = core.main.getString(R.string.app_name);
            text = content;
        } else if (LangUtil.isEmpty(content)) {
            text = title;
            title = core.main.getString(R.string.app_name);
        } else {
            text = content;
        }
        Intent intent = AssistUtil.createIntent(core.main);
        // Marks the payload with uiapp=true inside an extras object; the whole payload, marker
        // included, is then serialized into the intent's extra_push extra.
        data.push("extras", false);
        data.putNotCast("uiapp", true); //ui_app通道的推送
        data.pop();
        intent.putExtra("extra_push", data.toString());
        AppUtil.sendNotification(core.main, intent, text, new Object[]{title, text, badge});
        BadgeUtil.setBadge(core.main, badge);
        return true;
    }

    /**
     * A negative unreadNumber is a delta and a non-negative one is an absolute count. With
     * IM_UNREAD=5, -2 gives 3 and -9 clamps to 0; 7 simply sets 7.
     */
    public Object onUnreadNumber(WebCoreView core, JsonModal data, AjwxTask task) {
        int badge = data.optInt("unreadNumber");
        if (badge < 0) {
            NoticeUtil.IM_UNREAD += badge;
            if (NoticeUtil.IM_UNREAD < 0) {
                NoticeUtil.IM_UNREAD = 0;
            }
            badge = NoticeUtil.IM_UNREAD;
        } else {
            NoticeUtil.IM_UNREAD = badge;
        }
        BadgeUtil.setBadge(core.main, badge);
        // Runs only while ChatHandler has not synced a badge yet: it syncs now when "sync" is set,
        // or else passes the count to the current MQTT handler if that handler is a ChatHandler.
        if (!ChatHandler.hasSyncBadge()) {
            if (data.optBoolean("sync")) {
                ChatHandler.syncBadge(null);
            } else if (MqttUtil.MQTT_EVENT instanceof ChatHandler) {
                ((ChatHandler) MqttUtil.MQTT_EVENT).setSyncBadge(badge);
            }
        }
        return true;
    }

    public Object getAppInfo(WebCoreView core, JsonModal data, AjwxTask task) {
        JsonModal info = new JsonModal(false);
        info.put("versionCode", core.main.getPackageInfo().versionCode);
        info.put("versionName", core.main.getPackageInfo().versionName);
        info.put("appName", core.main.getString(R.string.app_name));
        String app_icon = AssistUtil.getAbsUrlWithHome("/resources/img/android/logo.png");
        // The regex strips a leading "http:" or "https:", leaving a scheme-relative URL such as
        // "//host/resources/img/android/logo.png".
        info.put("appIcon", app_icon.replaceAll("^https*:", "")); //支持https和http
        info.put("agreement", AssistUtil.getAgreeUrl(2)); //用户协议
        info.put("privacy", AssistUtil.getAgreeUrl(3)); //隐私政策
        info.put("copyright", "© 2017-2025 版权所有 粤ICP备16010388号-6A");
        info.put("product","default");
        String web_icons = AssistUtil.getAbsUrlWithHome("/uiapp/app-icons/");
        // The same scheme stripping is applied to the base path for web app icons.
        info.put("webAppIcons", web_icons.replaceAll("^https*:", "")); //获取应用商城icon的基地址
        return info;
    }

    public Object frontMain(WebCoreView core, JsonModal data, AjwxTask task) {
        ReorderToFront.moveFront(core.main);
        return true;
    }

    public Object behindMain(WebCoreView core, JsonModal data, AjwxTask task) {
        ReorderToFront.moveBehind(core.main);
        return true;
    }

    public Object isAppForeground(WebCoreView core, JsonModal data, AjwxTask task) {
        return !AppState.isBackground();
    }

    public Object uploadFile(WebCoreView core, JsonModal data, AjwxTask task) {
        // Returns false at once when storage permission is not granted; otherwise ThirdTask opens
        // with request 1004 and mode 3, and the call reports true without waiting for a result.
        if (!GrantPermission.checkStorage(core.main, true)) return false;

        new ThirdTask(1004, null).open(core, 3, data);
        return true;
    }

    public Object uploadImage(WebCoreView core, JsonModal data, AjwxTask task) {
        // Maps preserveExifMetadata to exifMode: "never" gives -1, "always" gives 1, and any other
        // value gives 0. The original key is removed, so only exifMode travels on.
        if (data.exist("preserveExifMetadata")) {
            int exifMode;
            String mode = data.optString("preserveExifMetadata");
            if (TextUtils.equals(mode, "never")) {
                exifMode = -1; //去除所有
            } else if (TextUtils.equals(mode, "always")) {
                exifMode = 1; //全部保留
            } else {
                exifMode = 0;
            }
            data.put("exifMode", exifMode);
            data.remove("preserveExifMetadata");
        }
        // Capturing with "take" needs camera permission, and capturing video also needs media
        // permission first. Without "take", storage permission is needed and ThirdTask opens with
        // 1002 and mode 2.
        if (data != null && data.optBoolean("take")) {
            if (data.optBoolean("video") &&
                    !GrantPermission.checkMedia(core.main, true)) {
                return false;
            }
            if (!GrantPermission.checkCamera(core.main, true)) return false;

            new ThirdTask(1003, null).open(core, 4, data);
        } else {
            if (!GrantPermission.checkStorage(core.main, true)) return false;

            new ThirdTask(1002, null).open(core, 2, data);
        }
        return true;
    }

    public Object download(WebCoreView core, JsonModal data, AjwxTask task) {
        String url = data.optString("url");
        // The local file path comes from the URL through the cache path. An existing file is
        // reused unless "force" is set.
        String path = CdnUploadTask.getCachePathSafe(core.main, url);
        File src = new File(path);
        // The MIME type is guessed only from the file name's extension and may be null.
        String mime = URLConnection.guessContentTypeFromName(src.getName());
        JsonModal out = new JsonModal(false);
        out.put("url", url);
        out.put("mime", mime);
        // Progress is reported as scripts: status 0 with progress 0 at the start, -1 on any
        // failure, and 2 with progress 100 once the file is ready.
        if (!src.exists() || data.optBoolean("force")) {
            out.put("status", 0);
            out.put("progress", 0);
            core.onMessage(core, String.format("_ot_download_call(%s)", out), null);

            // writeTo downloads into src. On failure the page gets status -1 and the call returns
            // false without trying to save or preview.
            if (!core.main.getMainHttp().writeTo(url, null, null, null, src)) {
                out.put("status", -1);
                core.onMessage(core, String.format("_ot_download_call(%s)", out), null);
                return false;
            }
        }
        if (data.optBoolean("save")) {
            if (!GrantPermission.checkStorage(core.main, true)) {
                out.put("status", -1);
                core.onMessage(core, String.format("_ot_download_call(%s)", out), null);
                return false;
            }
            // The file goes through ExternalFileHelper.createDocument only on Android 10 (API 29),
            // and only when AppUtil.externalPath and uriOfPublic are both set. Every other case
            // copies the file straight into the public Downloads directory under the same name.
            if (AppUtil.externalPath == null || AppUtil.uriOfPublic == null
                    || Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) {
                File path2 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                String fileName = src.getName();
                File file2 = new File(path2, fileName);
                DataUtil.copyFile(src, file2);
            } else {
                ExternalFileHelper.createDocument(core.main, src.getName(), src);
            }
        }
        out.put("status", 2);
        out.put("progress", 100);
        // uri is the absolute cache path prefixed with WebScaledView.SECURITY_PROTOCOL.
        out.put("uri", WebScaledView.SECURITY_PROTOCOL + src.getAbsolutePath());

        if (data.optBoolean("preview")) {
            try {
                String uri = Uri.fromFile(src).toString();
                AppUtil.openBrowser(core.main, uri, mime);
                out.put("open", true);
            } catch (Exception e) {
                out.put("open", false);
                core.onMessage(core, String.format("_ot_download_call(%s)", out), null);
                return false;
            }
        }
        core.onMessage(core, String.format("_ot_download_call(%s)", out), null);
        return true;
    }

    public Object clearCache(WebCoreView core, JsonModal data, AjwxTask task) {
        // Each flag works on its own: a missing flag leaves that store untouched, and an empty
        // payload clears nothing yet still returns true.
        if (data.optBoolean("cache")) {
            core.clearCache(true);
        }
        if (data.optBoolean("cookie")) {
            CookieManager.getInstance().removeAllCookie();
        }
        if (data.optBoolean("storage")) {
            WebStorage.getInstance().deleteAllData();
        }
        return true;
    }

    public Object setSysBarProp(WebCoreView core, JsonModal data, AjwxTask task) {
        // statusBarColor must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // parsing throws. Icon mode is passed as 1 for light icons and -1 otherwise.
        int color = Color.parseColor(data.optString("statusBarColor"));
        boolean lightMode = data.optBoolean("isStatusBarLightIcon");
        int foreColor = lightMode ? 1 : -1;
        if (core.main.getBaseLayout().isTintEnabled()) {
            core.main.getBaseLayout().setTintColor(color, foreColor);
        }
        return true;
    }

    public Object checkAppUpdate(WebCoreView core, JsonModal data, AjwxTask task) {
        // With "update" set, MainUpdateTask runs at once. Otherwise UpdateUtil.updateAS is queried
        // with the app id and version, and the result is returned only when it has both code and
        // url; in every other case the reply is null.
        if (data != null && data.optBoolean("update")) {
            new MainUpdateTask(core.main).run();
            return true;
        }
        int versionCode = core.main.getPackageInfo().versionCode; //检查是否需要更新
        JsonModal info = UpdateUtil.updateAS(core.main, core.main.getString(R.string.app_id),
                versionCode, core.main.getPackageInfo().versionName);
        if (info == null || !info.exist("code") || !info.exist("url")) {
            return null;
        }
        return info;
    }

    /**
     * Each color may be a string parsed by Color.parseColor or a number read as RGB with alpha
     * forced opaque, so 0x336699 becomes 0xFF336699.
     */
    public Object setTitleBarProps(WebCoreView core, JsonModal data, AjwxTask task) {
        int fgColor = 0;
        Object oColor = data.opt("titleBarTextColor");
        boolean darkRead;
        if (oColor != null) {
            if (oColor instanceof String) {
                fgColor = Color.parseColor((String) oColor);
            } else {
                int rgb = ((Number) oColor).intValue();
                fgColor = rgb | 0xFF000000;
            }
            // Opaque white is -1, so darkRead is false for white text and true for any other
            // color. With no text color, fg is -1 and darkRead is false, which makes keepTheme
            // receive 0 as the foreground.
            darkRead = fgColor != -1;
        } else {
            fgColor = -1;
            darkRead = false;
        }
        int bgColor;
        oColor = data.opt("titleBarColor");
        if (oColor != null) {
            if (oColor instanceof String) {
                bgColor = Color.parseColor((String) oColor);
            } else {
                int rgb = ((Number) oColor).intValue();
                bgColor = rgb | 0xFF000000;
            }
        } else {//无参数时,恢复默认色
            // With no titleBarColor, the title_wrap resource color is restored.
            bgColor = core.main.getResColor(R.color.title_wrap);
        }
        MainRootRender.keepTheme(core.main, bgColor, darkRead ? fgColor : 0);
        // The background is also stored in the static SystemBarTintManager.DEFAULT_TINT_COLOR,
        // shared with that class.
        SystemBarTintManager.DEFAULT_TINT_COLOR = bgColor;
        return true;
    }

    public Object cacheFile(WebCoreView core, JsonModal data, AjwxTask task) {
        String name = data.optString("name");
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        // The stored name is the MD5 hex of the given name plus an extension taken URL-style from
        // it, so "notes.json" maps to "<md5>.json" in the cache path.
        String hex = LangUtil.toMD5(name.getBytes());
        name = hex + "." + (!LangUtil.hasLength(ext) ? ".txt" : ext);
        File path = new File(AssistUtil.getCachePath(core.main, name));
        // "delete" returns only the deletion result and skips reading and writing.
        if (data.optBoolean("delete")) {
            return DataUtil.deleteFile(path, true);
        }
        JsonModal out = new JsonModal(true);
        // The reply array holds, when content is given, first the single-quoted secure URI or ""
        // if the write failed, and then the file's current text.
        if (data.exist("content")) {
            boolean append = data.optBoolean("append");
            String content = data.optString("content");
            boolean stat = DataUtil.copyTo(content, path, append);
            out.put(stat ? "'" + WebScaledView.SECURITY_PROTOCOL + path.getAbsolutePath() + "'" : "");
        }
        out.put(DataUtil.readText(path));
        return out;
    }

    /**
     * Builds the dialog argument from title, message and a buttons array, shows it through
     * DialogAuxi, and returns the task instead of an immediate value.
     */
    public Object dialog(WebCoreView core, JsonModal data, AjwxTask task) {
        JsonModal arg = new JsonModal(false);
        arg.putNotCast("title", data.opt("title"));
        arg.putNotCast("message", data.opt("message"));
        // With positiveText or negativeText, buttons are listed negative first and then positive;
        // a missing text is still added as an entry.
        if (data.exist("positiveText") || data.exist("negativeText")) {
            arg.push("buttons", true);
            arg.putNotCast(data.opt("negativeText"));
            arg.putNotCast(data.opt("positiveText"));
            arg.pop();
        } else if (data.asModal("buttons") != null) {
            arg.push("buttons", true);
            // asModal entered the buttons array, so data.length() counts buttons. ofModal(i)
            // enters each item and pop leaves it, and only the text of each item is copied, in
            // order.
            for (int i = 0; i < data.length(); i += 1) {
                data.ofModal(i);
                arg.putNotCast(data.opt("text"));
                data.pop();
                //buttons除了text,其它不传.只读按钮顺序
            }
            arg.pop();
            // After arg.pop closes the output array, this pop leaves the input buttons array.
            data.pop();
        }
        DialogAuxi.show(core.main, arg).block(task);
        return task;
    }

    public Object callbackHome(WebCoreView core, JsonModal data, AjwxTask task) {
        // Uses the activity at index 0. When it or its base layout is missing, the script is
        // skipped and true is still returned.
        CoreActivity act = CoreActivity.getActivity(0);
        if (act == null || act.baseLayout == null) {
            return true;
        }
        String function = data.optString("func");
        act.baseLayout.getWebPort(-1).postJavascript(function);
        return true;
    }

    public Object sendMqttMessage(WebCoreView core, JsonModal data, AjwxTask task) {
        // uid is removed from the payload and split on commas, so "a,b" becomes ["a","b"];
        // whatever remains in data becomes the message.
        String uid = (String) data.remove("uid");
        String[] uids = uid.split(",");
        JsonModal sent = new JsonModal(false);
        sent.put("uids", uids);
        sent.put("message", data);
        // The script calls otHybridWeb.sendMqttMessage only when window.otHybridWeb exists. It is
        // built before func is added to data, so the embedded message never contains func.
        String function = "(window.otHybridWeb&&otHybridWeb." +
                "sendMqttMessage(" + sent + "))";
        data.put("func", function);
        callbackHome(core, data, task);
        return true;
    }

    public Object getTheme(WebCoreView core, JsonModal data, AjwxTask task) {
        JsonModal theme = new JsonModal(false);
        CoreInfo info = core.main.getSetting();
        // Theme 2 gives black text on white and theme 1 gives white text on #1c82d3. Other themes
        // read the stored title colors and nest them under "style".
        if (info.getTheme() == 2) {
            theme.put("textStyle", "black");
            theme.put("backgroundColor", "#ffffff");
        } else if (info.getTheme() == 1) {
            theme.put("textStyle", "white");
            theme.put("backgroundColor", "#1c82d3");
        } else {
            int bgColor = info.getTitleBackground();
            if (bgColor == 0) {
                // A stored background of 0 means unset and falls back to the title_wrap resource
                // color.
                bgColor = core.main.getResColor(R.color.title_wrap);
            }
            theme.push("style", false);
            int fgColor = info.getTitleForeground();
            // textStyle is "black" only when the foreground equals that one value; any other
            // value, 0 included, gives "white".
            String tColor = fgColor != -14540254 ? "white" : "black";
            theme.put("textStyle", tColor);
            // toHexString of an opaque ARGB color gives eight hex digits, and substring(2) drops
            // the alpha: 0xFF1C82D3 gives "ff1c82d3" and then "#1c82d3".
            theme.put("backgroundColor", "#" + Integer.toHexString(bgColor).substring(2));
            theme.pop();
        }
        return theme;
    }

    public Object refresh(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = core.main.getSetting();
        // The user is reloaded with "4,5" only when regStatus is positive; the home view is shown
        // in every case.
        if (info.getRegStatus() > 0) {
            AccountUtil.loadUser(core.main, "4,5");
        }
        MainRootRender.showHome();
        return true;
    }

    public Object getChatMessages(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = core.main.getSetting();
        // A null payload, a missing value or 0 falls back to the current time and a limit of 20,
        // so {count:50} lists 50 messages before now.
        long startTime = data != null ? data.optLong("startTime") : 0;
        int limit = data != null ? data.optInt("count") : 0;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        if (limit == 0) {
            limit = 20;
        }
        return ChatUtil.list(info.getUid(), startTime, limit);
    }

    public Object vpnConfig(WebCoreView core, JsonModal data, AjwxTask task) {
        // Returns false whatever the input.
        return false;
    }

    public Object getUiConfig(WebCoreView core, JsonModal data, AjwxTask task) {
        // "force" closes the UiAppUpdate and starts a new update with true before the settings are
        // read. Without ui app info the reply is an empty object.
        if (data != null && data.optBoolean("force")) {
            UiAppUpdate.close();
            UiAppUpdate.update(true);
        }
        CoreInfo info = core.main.getSetting();
        JsonModal out = new JsonModal(false);
        if (info.getUiAppInfo() != null) {
            out.put("app", info.getUiAppInfo());
        }
        return out;
    }

    public Object getRecordList(WebCoreView core, JsonModal data, AjwxTask task) {
        // A null payload or an empty eid passes a null directory to recoverAndList.
        File dir = data == null ? null : getRecordDir(core, data.optString("eid"));
        List<MeetingRecordSession.Record> list = MeetingRecordSession.recoverAndList(dir, false);
        JsonModal out = new JsonModal(true);
        for (MeetingRecordSession.Record item : list) {
            File file = item.file;
            // Only files that pass isRecordFile with false become entries.
            if (!MeetingRecordSession.isRecordFile(file, false)) {
                continue;
            }
            String thumb = null;
            // Each file gets its own retriever, released in finally even when reading fails.
            // Errors are only logged, so the entry is still listed with a null thumb.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                thumb = getRecordThumb(core, file, retriever);
            } catch (Exception e) {
                core.log.d("record thumb error: " + file.getName(), e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    core.log.d("record release error", e);
                }
            }
            out.push(false);
            out.put("source", file.getName());
            out.put("date", getRecordDate(file));
            // durationMs is sent as a string, and size sits inside a nested extras object.
            out.put("duration", String.valueOf(item.durationMs));
            out.put("thumb", thumb);
            out.push("extras", false);
            out.put("size", file.length());
            out.pop();
            out.pop();
        }
        return out;
    }

    public Object playRecord(WebCoreView core, JsonModal data, AjwxTask task) {
        File file = getRecordFile(core, data);
        // The reply is "[1]" when the file cannot be resolved, is not a regular file, or is empty;
        // otherwise it is opened and "[0]" returned.
        if (file == null || !file.isFile() || file.length() <= 0) {
            return "[1]";
        }
        FixUtil.openVideo(core, file.getAbsolutePath());
        return "[0]";
    }

    public Object deleteRecord(WebCoreView core, JsonModal data, AjwxTask task) {
        File file = getRecordFile(core, data);
        // A missing or non-record file counts as already deleted.
        if (!MeetingRecordSession.isRecordFile(file, true)) {
            return "[0]"; //不存在,当作删除成功
        }
        // The thumbnail key includes the file's length and lastModified, which can no longer be
        // read once it is gone, so the cache path is computed before deleting.
        File cache = getThumbCache(core, file);
        if (!DataUtil.deleteFile(file, true)) {
            return "[1]"; //删除失败
        }
        // The result of the cache deletion is ignored; the reply only reflects the recording
        // itself.
        DataUtil.deleteFile(cache, true);
        return "[0]";
    }

    /**
     * Returns null for an empty eid; otherwise the directory comes from the "VID" work path, the
     * eid and the current uid.
     */
    private static File getRecordDir(WebCoreView core, String eid) {
        if (TextUtils.isEmpty(eid)) {
            return null;
        }
        CoreInfo info = core.main.getSetting();
        File videoBase = new File(AssistUtil.getWorkPath(core.main, "VID"));
        return MeetingRecordSession.getRecordDirectory(videoBase, eid, info.getUid());
    }

    private static File getRecordFile(WebCoreView core, JsonModal data) {
        if (data == null) {
            return null;
        }
        File dir = getRecordDir(core, data.optString("eid"));
        String source = data.optString("source");
        // source must be a bare file name: any '/', '\\' or ".." is rejected, so the result is a
        // direct child of dir.
        if (dir == null || TextUtils.isEmpty(source) || source.indexOf('/') >= 0
                || source.indexOf('\\') >= 0 || source.contains("..")) {
            return null;
        }
        return new File(dir, source);
    }

    private static String getRecordDate(File file) {
        String name = file.getName();
        // A name shaped as YYYYMMDD_HHmm... is formatted from its characters; only the first eight
        // are checked as digits. Any other name falls back to lastModified in the default locale.
        if (name.length() >= 13 && name.charAt(8) == '_'
                && TextUtils.isDigitsOnly(name.substring(0, 8))) {
            return String.format("%s年%s月%s日 %s:%s", name.substring(0, 4),
                    name.substring(4, 6), name.substring(6, 8),
                    name.substring(9, 11), name.substring(11, 13));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
        return format.format(new Date(file.lastModified()));
    }

    private static File getThumbCache(WebCoreView core, File file) {
        // The key combines path, size and modification time, hashed with MD5 into
        // record_<hash>.b64. A changed size or time gives a new name, so an old thumbnail is not
        // reused.
        String key = String.format("%s_%d_%d", file.getAbsolutePath(), file.length(), file.lastModified());
        String hash = LangUtil.toMD5(key.getBytes());
        return new File(AssistUtil.getCachePath(core.main, String.format("record_%s.b64", hash)));
    }

    private static String getRecordThumb(WebCoreView core, File file,
                                         MediaMetadataRetriever retriever) {
        File cache = getThumbCache(core, file);
        String cached = DataUtil.readText(cache);
        // A non-empty cached string is returned without decoding any frame.
        if (LangUtil.hasLength(cached)) {
            return cached;
        }
        String thumb = createRecordThumb(retriever);
        if (thumb == null) {
            return null;
        }
        // The write result is ignored, and the new thumbnail is returned even if caching failed.
        DataUtil.copyTo(thumb, cache, false);
        return thumb;
    }

    private static String createRecordThumb(MediaMetadataRetriever retriever) {
        Bitmap frame = null, thumb = null;
        try {
            // Takes a default frame. Widths above 320 are scaled to 320 keeping the aspect ratio,
            // with height at least 1: 1280x720 gives 320x180, and 400x1 gives 320x1.
            frame = retriever.getFrameAtTime();
            if (frame == null) {
                return null;
            }
            thumb = frame;
            if (frame.getWidth() > 320) {
                int height = Math.max(1, frame.getHeight() * 320 / frame.getWidth());
                thumb = Bitmap.createScaledBitmap(frame, 320, height, true);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Encoded as JPEG at quality 80 and then as single-line Base64 through NO_WRAP.
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, output);
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.t("UiappAjwx", "record thumb error", e);
            return null;
        } finally {
            // The scaled copy is recycled only when it differs from the frame; without scaling
            // both point to the same bitmap, which is recycled once.
            if (thumb != null && thumb != frame) {
                thumb.recycle();
            }
            if (frame != null) {
                frame.recycle();
            }
        }
    }

}
