/*
 * Serves calls from embedded web pages that reach native features. Each public method takes the
 * calling web view or activity, a JsonModal of arguments (which may be null) and an AjwxTask. Most
 * methods answer at once, usually with a JSON-array string such as "[1]", a JsonModal or a generic
 * value, or they return the task itself when the answer comes later through it; null generally
 * means the call could not go ahead, for example when a permission was refused or the front view
 * is not an AuxiThird. Many features have three overloads, and the WebCoreView and WebX5View ones
 * forward to the CoreActivity version through v.main. JsonModal is read as a cursor: asModal,
 * ofModal and push move into a child and pop moves back, so every descent is paired with a pop
 * before parent keys are read again.
 */
package com.elleno.onetalk.ajwx;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.tencent.smtt.sdk.QbSdk;
import com.elleno.app.CoreActivity;
import com.elleno.map.LocatePort;
import com.elleno.map.LocateSlot;
import com.elleno.map.MapClient;
import com.elleno.map.MapView;
import com.elleno.map.WebLocate;
import com.elleno.onetalk.app.AudioRecordingActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.task.GrantCheckTask;
import com.elleno.onetalk.task.MainLoadTask;
import com.elleno.onetalk.task.MainUpdateTask;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AuxiThird;
import com.elleno.onetalk.util.BgLocService;
import com.elleno.onetalk.util.BluetoothHelper;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ContactReset;
import com.elleno.onetalk.util.ExternalFileHelper;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.H264Checker;
import com.elleno.onetalk.util.LocationReport;
import com.elleno.onetalk.util.LocationWatch;
import com.elleno.onetalk.util.LockScreen;
import com.elleno.onetalk.util.MediaStoreHelper;
import com.elleno.onetalk.util.NetworkChecker;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.onetalk.util.PhoneReceiver;
import com.elleno.onetalk.util.ProgressBuilder;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SQLite;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.ThirdTask;
import com.elleno.onetalk.util.UserAuthRequest;
import com.elleno.onetalk.util.WebNavigation;
import com.elleno.onetalk.view.AuxiAudioRecordPage;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.onetalk.view.AuxiWebInnerView;
import com.elleno.onetalk.view.AuxiZoomPage;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.onetalk.view.x5.AuxiOfficePage;
import com.elleno.social.AccountUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.UpdateUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.stat.UMUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5Render;
import com.elleno.webview.WebX5View;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

public class SettingAjwx {

    /**
     * Starts a file download job from the "files" list. With waitFor set, onAfter runs at once and
     * no files are resolved. Otherwise resolveFiles runs first. If any file remains, the job is
     * delayed by "delay" and is either started at once (speedup, the default) or pushed onto the
     * dispatcher queue. If none remain, onAfter runs immediately. Returns null when no non-empty
     * list was given, else the task.
     */
    public Object download(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String[] files = null;
        // asModal steps into the "files" child so that length and toArray read that list; pop
        // returns to the top level so the later optBoolean calls see the outer keys. An empty list
        // leaves files null.
        if (ajwx.asModal("files") != null) {
            if (ajwx.length() > 0) {
                files = (String[]) ajwx.toArray(String.class);
            }
            ajwx.pop();
        }
        if (files == null) return null;
        MainLoadTask loadTask = new MainLoadTask(v.main, files, ajwx.optBoolean("overlay"), task);
        if (ajwx.optBoolean("waitFor")) {
            loadTask.onAfter();
        } else {
            loadTask.resolveFiles();
            if (loadTask.length() > 0) {
                loadTask.delay(ajwx.optLong("delay"));
                if (ajwx.optBoolean("speedup", true)) {
                    TaskDispatcher.start(loadTask);
                } else {
                    TaskDispatcher.push(loadTask);
                }
            } else {
                loadTask.onAfter();
            }
        }
        return task;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended to
     * the base so that a sibling sharing the prefix does not match: with dir "/sd/Download",
     * "/sd/Download/a.png" passes, while "/sd/Downloads/a.png" and "/sd/Download/../a.png" fail.
     * Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException err) {
            return false;
        }
    }

    /**
     * Counts, and when doAction is true removes, every preference whose key's first character has
     * code 95. Each matching key adds 10 to the result, so three such keys give 30 whether or not
     * they are removed. commit runs only when something matched and an editor was created.
     */
    private int clearPref(SharedPreferences pref, boolean doAction) {
        SharedPreferences.Editor editor = null;
        if (doAction) {
            editor = pref.edit();
        }
        int count = 0;
        Set<String> keys = pref.getAll().keySet();
        for (String key : keys) {
            if (key.charAt(0) == 95) {
                count += 10;
                if (editor != null) {
                    editor.remove(key);
                }
            }
        }
        if (count > 0 && editor != null) {
            editor.commit();
        }
        return count;
    }

    /**
     * Clears groups of user data chosen by the bits of "clear": 1 chats, 2 notices, 4 the web
     * cache and the cache, camera and recording directories, 8 web view storage, cookies, saved
     * credentials, form data and icons, 16 a contact reset, 32 the preferences matched by
     * clearPref. For example, clear 6 clears notices and files only. The answer is always "[1]".
     */
    public Object clearData(final WebCoreView v, JsonModal ajwx, AjwxTask task) {
        final int clear = ajwx.getInt("clear");
        CoreInfo setting = v.main.getSetting();
        if ((clear & 1) != 0) {
            ChatHandler.clearAllChats(setting);
        }
        if ((clear & 2) != 0) {
            NoticeUtil.clearAll();
        }
        if ((clear & 4) != 0) {
            DataUtil.deleteFile(setting.getWebCacheDir(), false);
            // Each directory is resolved from a resource string through AppUtil.getFilePath, so
            // the actual locations are set by resources.
            String path = AppUtil.getFilePath(v.main, v.main.getString(R.string.file_caches));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(v.main, v.main.getString(R.string.file_camera_take));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(v.main, v.main.getString(R.string.file_camera_crop));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(v.main, v.main.getString(R.string.file_camera_record));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(v.main, v.main.getString(R.string.file_record));
            DataUtil.deleteFile(new File(path), false);
        }
        if ((clear & 8) != 0) {
            // The web cleanup is posted to the dispatcher rather than run inline. Any exception
            // from the platform web storage classes is only logged, so X5WebView.clearCache still
            // runs afterwards.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // WebCoreView
                        v.clearCache(true);
                        // WebView
                        WebStorage.getInstance().deleteAllData();
                        CookieManager.getInstance().removeAllCookie();
                        WebViewDatabase.getInstance(v.main).clearUsernamePassword();
                        WebViewDatabase.getInstance(v.main).clearHttpAuthUsernamePassword();
                        WebViewDatabase.getInstance(v.main).clearFormData();
                        WebIconDatabase.getInstance().removeAllIcons();
                    } catch (Exception err) {
                        v.log.d("clear data error", err);
                    }
                    X5WebView.clearCache(v.main);
                }
            });
        }
        if ((clear & 16) != 0) {
            ContactReset.reset(v.main, setting, false);
        }
        if ((clear & 32) != 0) {
            // Both the main preferences and the current user's preferences, selected by uid, pass
            // through clearPref with removal turned on.
            clearPref(v.main.getMainPref(), true);
            clearPref(v.main.getUserPref(setting.getUid()), true);
        }
        return "[1]";
    }

    /**
     * Measures local storage and clears the parts chosen by the bits of "clear", returning the
     * summed figure as "[n]". Bit 1 main prefs, 2 user prefs, 4 the user cache directory, 8 the
     * web cache directory, 16 deleting the database, 32 clearing the logged-in user, 64 and 128
     * the SQLite and chat entries in the user's preference editor. With clear 0, which is also the
     * value when ajwx is null, nothing is removed and the answer is just the measured total.
     */
    public Object clearCache(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        int clear = 0;
        if (ajwx != null) {
            clear = ajwx.optInt("clear");
        }
        long length = clearPref(v.main.getMainPref(), (clear & 1) != 0);
        CoreInfo setting = v.main.getSetting();
        length += CoreActivity.listUserPref(v.main, (clear & 2) != 0, setting.getUid());
        File file = setting.getUserCacheDir();
        // With bit 32 set, the uid filter passed to listFile is null; otherwise the current uid is
        // passed.
        length += AssistUtil.listFile(file, (clear & 4) != 0, (clear & 32) != 0 ? null : setting.getUid());
        length += AssistUtil.listFile(setting.getWebCacheDir(), (clear & 8) != 0, null);
        //缓存数据库
        long size;
        // The database is either deleted, adding what SQLite.delete returns, or only measured by
        // the length of the main database file.
        if ((clear & 16) != 0) {
            size = SQLite.delete(v.main, setting.getUid());
        } else {
            String name = v.main.getString(R.string.file_main_database);
            size = v.main.getDatabasePath(name).length();
        }
        length += size;
        //已登录用户
        if ((clear & 32) != 0) {
            AccountUtil.clearUser(v.main.getUserEdit(setting.getUid())).commit();
        }
        if ((clear & 64) != 0) {
            SQLite.clear(v.main.getUserEdit(setting.getUid())).commit();
        }
        if ((clear & 128) != 0) {
            ChatUtil.clear(v.main.getUserEdit(setting.getUid())).commit();
        }
        return "[" + length + "]";
    }

    /**
     * With no arguments, queues a MainUpdateTask and returns the task when auto update is on, else
     * "[0]". With arguments, the call goes to UpdateUtil.update and its result is returned
     * directly.
     */
    public Object appUpdate(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx == null) {
            if (((CoreInfo) v.main.getSetting()).isAutoUpdate()) {
                TaskDispatcher.push(new MainUpdateTask(v.main, task));
                return task;
            } else {
                return "[0]";
            }
        }
        return UpdateUtil.update(v.main, ajwx);
    }

    /**
     * Sends an "app.reviseAS" request, with the app id from resources as the positional argument
     * and the JSON fields converted to a parameter list.
     */
    public Object appRevise(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String aid = v.main.getString(R.string.app_id);
        return v.main.getMainHttp().reqObject("app.reviseAS", new Object[]{aid}, LangUtil.toParams(ajwx.toGeneric()));
    }

    /**
     * Gets the device location or opens a location picker. With "pick", an AuxiThird front view
     * runs task 1, or else an AuxiTaskPage opens page 1. Otherwise a cached answer from
     * LocatePort.getCache is returned unless "force" is set. When there is no cached answer, a
     * LocatePort is started and it answers through the task.
     */
    public Object locate(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        // A refused location permission returns null before any branch opens anything.
        if (!GrantPermission.checkLocation(c, true)) return null;
        if (ajwx != null && ajwx.optBoolean("pick")) {
            View front = c.baseLayout.getFrontPort();
            if (front instanceof AuxiThird) {
                Object args = null;
                // Picker arguments are forwarded only when latitude, shot or searchRegion is
                // present; otherwise the picker receives null.
                if (ajwx.exist("latitude") || ajwx.exist("shot") || ajwx.exist("searchRegion")) {
                    args = ajwx.toGeneric();
                }
                if (((AuxiThird) front).openTask(1, args, task)) {
                    return task;
                } else {
                    return null;
                }
            } else {
                Object args = null;
                if (ajwx.exist("latitude") || ajwx.exist("shot") || ajwx.exist("searchRegion")) {
                    args = ajwx.toGeneric();
                }
                AuxiTaskPage.open(c.baseLayout.getWebParent(), 1, args, task);
                return task;
            }
        } else {
            if (ajwx == null || !ajwx.optBoolean("force")) {
                // expires and timeout arrive in seconds and are multiplied by 1000, so expires 30
                // becomes 30000 ms. With ajwx null, the cache is queried with 0.
                String buf = LocatePort.getCache(c, ajwx != null ? ajwx.optLong("expires") * 1000 : 0);
                if (buf != null) return buf;
            }
            // needAddress defaults to true, including when ajwx is null; gps defaults to false.
            boolean needAddress = ajwx == null || ajwx.optBoolean("needAddress", true);
            long timeout = ajwx != null ? ajwx.optLong("timeout") * 1000 : 0;
            boolean useGPS = ajwx != null && ajwx.optBoolean("gps");
            LocatePort lp = new LocatePort(c, task, true, needAddress, timeout, useGPS);
            lp.start();
            return task;
        }
    }

    public Object locate(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return locate(v.main, ajwx, task);
    }

    public Object locate(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return locate(v.main, ajwx, task);
    }

    /**
     * Starts or stops location watching for the page. interval is in seconds with a default of 60,
     * so it becomes 60000 ms. A positive callback id starts a LocateSlot with a LocationWatch
     * under that id, and "report" starts the background report. The callback id is echoed back,
     * "[0]" when none was given. ajwx is dereferenced without a null check.
     */
    public Object watchLoc(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkLocation(c, true)) return null;
        int interval = ajwx.optInt("interval", 60) * 1000;
        long callback = ajwx.optLong("callback");
        if (callback > 0) {
            LocationWatch watch = new LocationWatch(c, callback);
            LocateSlot.start(c, watch, interval, callback);
        }
        if (ajwx.optBoolean("report")) {
            LocationReport.startBg(interval, false);
        }
        long clear = ajwx.optLong("clear");
        if (clear > 0) {
            // 1 stops the background report, other ids stop a watch slot
            if (clear == 1) {
                LocationReport.closeBg(false);
            } else {
                LocateSlot.stop(c, clear);
            }
        }
        return "[" + callback + "]";
    }

    /**
     * When "background" is set, both the location and background-location permissions must be
     * granted. Watches are then registered with BgLocService, keyed by this view and the callback
     * id, instead of LocateSlot. Any positive clear id goes to BgLocService.remove, and 1 has no
     * special meaning on this path. Other calls go to the activity version.
     */
    public Object watchLoc(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx.optBoolean("background")) {
            if (!GrantPermission.checkLocation(v.main, true)) return null;
            if (!GrantPermission.checkBgLoc(v.main, true)) return null;
            long callback = ajwx.optLong("callback");
            if (callback > 0) {
                BgLocService.require(v.main, v, callback);
            }
            long clear = ajwx.optLong("clear");
            if (clear > 0) {
                BgLocService.remove(v.main, v, clear);
            }
            return "[" + callback + "]";
        } else {
            return watchLoc(v.main, ajwx, task);
        }
    }

    public Object watchLoc(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return watchLoc(v.main, ajwx, task);
    }

    /**
     * Reads positional arguments. Index 0 is the timeout, passed as given, whereas locate
     * multiplies seconds by 1000. Indexes 1 (needAddress) and 2 (poiRequired) default to false.
     * Index 3 (includePoi) defaults to true, including when ajwx is null.
     */
    public Object locateAt(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkLocation(c, true)) return null;
        long timeout = ajwx != null ? ajwx.optLong(0) : 0;
        boolean needAddress = ajwx != null && ajwx.optBoolean(1);
        boolean poiRequired = ajwx != null && ajwx.optBoolean(2);
        boolean includePoi = ajwx == null || ajwx.optBoolean(3, true);
        WebLocate locate = new WebLocate(c, task, timeout, needAddress, poiRequired, includePoi);
        locate.start();
        return task;
    }

    public Object locateAt(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return locateAt(v.main, ajwx, task);
    }

    public Object locateAt(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return locateAt(v.main, ajwx, task);
    }

    /**
     * Hands the arguments to WebNavigation.openApp and always answers "[1]".
     */
    public Object navigate(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        WebNavigation.openApp(v.main, ajwx);
        return "[1]";
    }

    /**
     * Picks or takes images and video for upload. usage starts at 2. "take" gives 3, or 103 when
     * "video" is false; "multi" gives 6, or 106 when "video" is false. The required permissions
     * follow the mode: camera, plus media when video is allowed, for taking, and storage
     * otherwise.
     */
    public Object uploadImage(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        int usage = 2;
        boolean takePhoto = false;
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            // The "cdn" object, if present, is the base of the options given to the front view.
            // Other settings are copied into it, and it is created only when needed, so null is
            // passed when nothing was set.
            JsonModal param = ajwx != null ? ajwx.optModal("cdn") : null;
            if (ajwx != null) {
                if (ajwx.exist("preserveExifMetadata")) {
                    if (param == null) param = new JsonModal(false);
                    String text = ajwx.optString("preserveExifMetadata");
                    // preserveExifMetadata maps to exifMode: "never" gives -1, "always" gives 1,
                    // and any other text gives 0.
                    param.put("exifMode", TextUtils.equals(text, "never") ? -1 :
                            TextUtils.equals(text, "always") ? 1 : 0);
                }
                if (ajwx.optBoolean("raw")) {
                    if (param == null) param = new JsonModal(false);
                    param.put("raw", true);
                }
                if (ajwx.optBoolean("take")) {
                    usage = ajwx.optBoolean("video", true) ? 3 : 103;
                    takePhoto = true;
                    if (ajwx.optBoolean("front")) {
                        if (param == null) param = new JsonModal(false);
                        param.put("front", true);
                    }
                    if (ajwx.exist("watermark")) {
                        if (param == null) param = new JsonModal(false);
                        param.putNotCast("watermark", ajwx.opt("watermark"));
                    }
                } else if (ajwx.optBoolean("multi")) {
                    usage = ajwx.optBoolean("video", true) ? 6 : 106;
                }
            }
            // takePhoto is set only inside the ajwx != null block, so ajwx is non-null when its
            // "video" flag is read here.
            if (takePhoto) {
                if (ajwx.optBoolean("video", true)) {
                    if (!GrantPermission.checkMedia(c, true)) return null;
                }
                if (!GrantPermission.checkCamera(c, true)) return null;
            } else {
                if (!GrantPermission.checkStorage(c, true)) return null;
            }
            if (((AuxiThird) front).openTask(usage, param != null ? param.toGeneric() : null, task)) {
                return task;
            }
            return null;
        } else {
            // Without an AuxiThird front, the options go to a ThirdTask page instead. Missing keys
            // get defaults first: take mode sets system false and video true, and pick mode sets
            // video and original true.
            if (ajwx == null) ajwx = new JsonModal(false);
            if (ajwx.exist("preserveExifMetadata")) {
                String text = ajwx.optString("preserveExifMetadata");
                ajwx.put("exifMode", TextUtils.equals(text, "never") ? -1 :
                        TextUtils.equals(text, "always") ? 1 : 0);
            }
            if (ajwx.optBoolean("take")) {
                if (ajwx.optBoolean("video", true)) {
                    if (!GrantPermission.checkMedia(c, true)) return null;
                }
                if (!GrantPermission.checkCamera(c, true)) return null;
                if (!ajwx.exist("system")) ajwx.put("system", false);
                if (!ajwx.exist("video")) ajwx.put("video", true);
                // "cdn" is removed before toGeneric so it is not nested inside the options. When
                // present, the remaining options are joined into it and that object is passed;
                // otherwise the plain options are passed.
                Object args = ajwx.remove("cdn");
                if (args != null) {
                    LangUtil.join(args, ajwx.toGeneric());
                } else {
                    args = ajwx.toGeneric();
                }
                // Taking a photo uses ThirdTask 1003, opened as page 4.
                new ThirdTask(1003, args).setTarget(task).open(c.baseLayout.getWebParent(), 4, args);
            } else {
                if (!GrantPermission.checkStorage(c, true)) return null;
                if (!ajwx.exist("video")) ajwx.put("video", true);
                if (!ajwx.exist("original")) ajwx.put("original", true);
                Object args = ajwx.remove("cdn");
                if (args != null) {
                    LangUtil.join(args, ajwx.toGeneric());
                } else {
                    args = ajwx.toGeneric();
                }
                // Picking uses ThirdTask 1002, opened as page 2.
                new ThirdTask(1002, args).setTarget(task).open(c.baseLayout.getWebParent(), 2, args);
            }
            return task;
        }
    }

    public Object uploadImage(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return uploadImage(v.main, ajwx, task);
    }

    public Object uploadImage(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return uploadImage(v.main, ajwx, task);
    }

    /**
     * Picks a file for upload after a storage check. Through an AuxiThird front it runs task 4
     * with the cdn options, adding raw when asked. Otherwise it opens ThirdTask 1004 as page 3,
     * with system defaulting to true and the cdn object merged as in uploadImage.
     */
    public Object uploadFile(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkStorage(c, true)) return null;
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            JsonModal param = ajwx != null ? ajwx.optModal("cdn") : null;
            if (ajwx != null && ajwx.optBoolean("raw")) {
                if (param == null) param = new JsonModal(false);
                param.put("raw", true);
            }
            if (((AuxiThird) front).openTask(4, param != null ? param.toGeneric() : null, task)) {
                return task;
            }
            return null;
        } else {
            if (ajwx == null) ajwx = new JsonModal(false);
            if (!ajwx.exist("system")) ajwx.put("system", true);
            Object args = ajwx.remove("cdn");
            if (args != null) {
                LangUtil.join(args, ajwx.toGeneric());
            } else {
                args = ajwx.toGeneric();
            }
            new ThirdTask(1004, args).setTarget(task).open(c.baseLayout.getWebParent(), 3, args);
            return task;
        }
    }

    public Object uploadFile(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return uploadFile(v.main, ajwx, task);
    }

    public Object uploadFile(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return uploadFile(v.main, ajwx, task);
    }

    /**
     * Records voice after the audio permission check. The task is stored on the activity under
     * "audio_record", and the same string is passed to the page as "entry". The page opens as
     * AuxiAudioRecordPage or AudioRecordingActivity through FixUtil.openFadePage. A null ajwx is
     * replaced by an empty object so that entry can be set.
     */
    public Object uploadVoice(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkAudio(c, true)) return null;
        if (ajwx == null) ajwx = new JsonModal(false);
        ajwx.put("entry", "audio_record");
        c.setShared("audio_record", task);
        FixUtil.openFadePage(c.baseLayout.getWebParent(),
                AuxiAudioRecordPage.class, AudioRecordingActivity.class, null, ajwx);
        return task;
    }

    public Object uploadVoice(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return uploadVoice(v.main, ajwx, task);
    }

    public Object uploadVoice(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return uploadVoice(v.main, ajwx, task);
    }

    /**
     * Opens user selection only through an AuxiThird front, passing an empty object when no
     * options came. Returns null when there is no such front or when it declines.
     */
    public Object selectUser(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            if (ajwx == null) ajwx = new JsonModal(false);
            if (((AuxiThird) front).selectUser(ajwx, task)) {
                return task;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Object selectUser(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return selectUser(v.main, ajwx, task);
    }

    public Object selectUser(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return selectUser(v.main, ajwx, task);
    }

    /**
     * Dictation needs the audio permission and an AuxiThird front, which runs task 9; there is no
     * fallback page.
     */
    public Object dictateVoice(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkAudio(c, true)) return null;
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            if (((AuxiThird) front).openTask(9, ajwx, task)) {
                return task;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Object dictateVoice(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return dictateVoice(v.main, ajwx, task);
    }

    public Object dictateVoice(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return dictateVoice(v.main, ajwx, task);
    }

    /**
     * QR scanning needs the camera permission. An AuxiThird front runs task 10; otherwise an
     * AuxiTaskPage opens page 5 with the same arguments.
     */
    public Object scanQRCode(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkCamera(c, true)) return null;
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            if (((AuxiThird) front).openTask(10, ajwx, task)) {
                return task;
            } else {
                return null;
            }
        } else {
            AuxiTaskPage.open(c.baseLayout.getWebParent(), 5, ajwx, task);
            return task;
        }
    }

    public Object scanQRCode(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return scanQRCode(v.main, ajwx, task);
    }

    public Object scanQRCode(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return scanQRCode(v.main, ajwx, task);
    }

    /**
     * Registers a chat listener on the AuxiThird front for chatId, with the page entry and the
     * unread flag; ajwx is dereferenced without a null check.
     */
    public Object addChatListener(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            ((AuxiThird) front).addChatListener(
                    ajwx.getString("chatId"), ajwx.getString("entry"),
                    ajwx.optBoolean("unread"));
            return "[1]";
        } else {
            return null;
        }
    }

    public Object addChatListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return addChatListener(v.main, ajwx, task);
    }

    public Object addChatListener(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return addChatListener(v.main, ajwx, task);
    }

    /**
     * Removes the chat listener for chatId; returns null when there is no AuxiThird front.
     */
    public Object removeChatListener(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            ((AuxiThird) front).removeChatListener(ajwx.getString("chatId"));
            return "[1]";
        } else {
            return null;
        }
    }

    public Object removeChatListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return removeChatListener(v.main, ajwx, task);
    }

    public Object removeChatListener(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return removeChatListener(v.main, ajwx, task);
    }

    /**
     * Registers an RTC listener keyed by sid with the page entry, under the same front view rule
     * as the chat listeners.
     */
    public Object addRtcListener(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            ((AuxiThird) front).addRtcListener(ajwx.getString("sid"), ajwx.getString("entry"));
            return "[1]";
        } else {
            return null;
        }
    }

    public Object addRtcListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return addRtcListener(v.main, ajwx, task);
    }

    public Object addRtcListener(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return addRtcListener(v.main, ajwx, task);
    }

    public Object removeRtcListener(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            ((AuxiThird) front).removeRtcListener(ajwx.getString("sid"));
            return "[1]";
        } else {
            return null;
        }
    }

    public Object removeRtcListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return removeRtcListener(v.main, ajwx, task);
    }

    public Object removeRtcListener(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return removeRtcListener(v.main, ajwx, task);
    }

    /**
     * Emits the arguments as an RTC "data" event and always answers "[1]"; the front view is not
     * checked.
     */
    public Object sendRtcMessage(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        RtcUtil.emit("data", ajwx);
        return "[1]";
    }

    public Object sendRtcMessage(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return sendRtcMessage(v.main, ajwx, task);
    }

    public Object sendRtcMessage(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return sendRtcMessage(v.main, ajwx, task);
    }

    /**
     * The result of openTask(11) is not checked, so the task is returned whenever the front view
     * is an AuxiThird.
     */
    public Object captureScreen(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            ((AuxiThird) front).openTask(11, ajwx, task);
            return task;
        } else {
            return null;
        }
    }

    public Object captureScreen(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return captureScreen(v.main, ajwx, task);
    }

    public Object captureScreen(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return captureScreen(v.main, ajwx, task);
    }

    /**
     * As with captureScreen, the result of openTask(12) is not checked, and only a non-AuxiThird
     * front gives null.
     */
    public Object sampleSensor(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        View front = c.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            ((AuxiThird) front).openTask(12, ajwx, task);
            return task;
        } else {
            return null;
        }
    }

    public Object sampleSensor(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return sampleSensor(v.main, ajwx, task);
    }

    public Object sampleSensor(WebX5View v, JsonModal ajwx, AjwxTask task) {
        return sampleSensor(v.main, ajwx, task);
    }

    /**
     * Counts an analytics event named by "event", passing the full arguments along; returns null.
     */
    public Object count(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String event = ajwx.getString("event");
        UMUtil.count(event, ajwx);
        return null;
    }

    public Object report(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        StateReport.count(ajwx);
        return null;
    }

    /**
     * Does both counts: UMUtil.count gets the event and the whole object, and StateReport.count
     * gets only the "state" child.
     */
    public Object countAndReport(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String event = ajwx.getString("event");
        UMUtil.count(event, ajwx);
        JsonModal state = ajwx.optModal("state");
        StateReport.count(state);
        return null;
    }

    /**
     * Without arguments, reports the X5 engine status. x5 says whether it can be used. x5Error is
     * 0 while X5WebView.useX5 is set. Otherwise x5Error is 3 or 4 when the TBS core is initialised
     * (4 when x5 is true), 2 when X5 is installed and 1 when it is not. x5Office is added as well.
     * With arguments, only the keys that are present are applied.
     */
    public Object setAppEngine(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx == null) {
            JsonModal result = new JsonModal(false);
            boolean x5 = X5WebView.canUseX5(v.main);
            result.put("x5", x5);
            int err = 0;
            if (!X5WebView.useX5) {
                if (QbSdk.isTbsCoreInited()) {
                    err = x5 ? 4 : 3;
                } else {
                    err = WebX5Render.isX5Installed(v.main) ? 2 : 1;
                }
            }
            result.put("x5Error", err);
            result.put("x5Office", AuxiOfficePage.canUseX5(v.main));
            return result;
        }
        if (ajwx.exist("x5")) {
            X5WebView.useX5(v.main, ajwx.optBoolean("x5"));
        }
        if (ajwx.exist("x5Office")) {
            AuxiOfficePage.useX5(v.main, ajwx.optBoolean("x5Office"));
        }
        return "[1]";
    }

    /**
     * Checks the camera: the previous capture file is deleted, then the camera is launched on the
     * dispatcher with request code 242. The task receives "[true]" when the launch did not throw
     * and "[false]" when it did. Without camera permission, "[false]" is returned at once.
     */
    public Object checkCam(final WebCoreView v, JsonModal ajwx, final AjwxTask task) {
        if (!GrantPermission.checkCamera(v.main, true)) return "[false]";
        final String path = AppUtil.getFilePath(v.main, v.main.getString(R.string.file_camera_take));
        DataUtil.deleteFile(new File(path), false);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                try {
                    AppUtil.openCamera(v.main, 242, path);
                    result = true;
                } catch (Exception err) {
                    v.log.d("check camera error", err);
                }
                task.post("[" + result + "]");
            }
        });
        return task;
    }

    public Object feedback(final WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return feedback(v.main, ajwx, task);
    }

    /**
     * Builds a feedback report and mails it. StateReport.submit runs first and old report files
     * are pruned. A text file named fb_ plus a timestamp is then written with version, ids, user
     * info, the description, an uploaded WebRTC log link, the release log and the crash log, and
     * AssistUtil.sendMail sends it. Returns "[result,'mail']", where mail is the trimmed value
     * from sendMail, or null.
     */
    public Object feedback(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        StateReport.submit();
        //清理过期的反馈数据
        final File root = new File(AssistUtil.getWorkPath(c, ""));
        if (root.exists()) {
            // files older than seven days
            long time = System.currentTimeMillis() - 604800000L;
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("fb_") || name.startsWith("fm_")) {
                        // Only names starting with fb_ or fm_ are deleted, and only when
                        // lastModified is at or before the cutoff; each outcome is logged.
                        if (file.lastModified() <= time) {
                            c.log.d("delete " + file.getName() + ": " + file.delete());
                        }
                    }
                }
            }
        }
        //生成反馈数据
        CoreInfo setting = c.getSetting();
        // %< reuses the single argument, giving year, month, day, hour, minute and second as
        // fourteen digits with no separators. The same string starts the report and names the
        // file.
        String time = String.format("%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis());
        File file = new File(AssistUtil.getWorkPath(c, String.format("fb_%s.txt", time)));
        StringBuilder build = new StringBuilder();
        build.append(time);
        build.append(" / ");
        build.append(c.getPackageInfo().versionName);
        build.append("(");
        build.append(c.getPackageInfo().versionCode);
        build.append(")");
        build.append("\r\n");
        build.append(setting.getDid());
        build.append("\r\n");
        build.append(setting.getAid());
        build.append("\r\n");
        build.append(setting.getUid());
        build.append("\r\n\r\n");
        //用户信息
        if (setting.getUserInfo() != null) {
            build.append("------ user ------\r\n");
            build.append(setting.getUserInfo());
            build.append("\r\n\r\n");
        }
        //说明信息
        String desc = ajwx != null ? ajwx.optString("description") : null;
        if (LangUtil.hasLength(desc)) {
            build.append("------ description ------\r\n");
            build.append(desc);
            build.append("\r\n\r\n");
        }
        //上传日志
        if (RtcUtil.hasWebrtcLog(c)) {
            // The zip takes the report's path with .txt swapped for .zip, so both share the
            // timestamp. Only webrtc.txt from the work directory is zipped. The upload happens
            // only when zipFiles reports at least one file, and cdnUrl + "/" + the returned value
            // is written only when that value is non-null.
            File fzip = new File(file.getAbsolutePath().replace(".txt", ".zip"));
            String[] logs = {"webrtc.txt"};
            String path = root + File.separator;
            if (AssistUtil.zipFiles(fzip, path, logs, "") > 0) {
                Object bgRegist = CdnUploadTask.upload(c, fzip, "application/zip", 0);
                if (bgRegist != null) {
                    build.append("------ webrtc ------\r\n");
                    build.append(setting.getCdnUrl());
                    build.append("/");
                    build.append(bgRegist);
                    build.append("\r\n\r\n");
                }
            }
        }
        //发布日志
        String path = AppUtil.getFilePath(c, c.getString(R.string.file_log_release));
        File release = new File(path);
        path = DataUtil.readText(release);
        if (LangUtil.hasLength(path)) {
            build.append("------ ");
            build.append(release.getName());
            build.append(" ------\r\n");
            build.append(path);
            build.append("\r\n\r\n");
        }
        //闪退日志
        path = AppUtil.getFilePath(c, c.getString(R.string.file_log_crash));
        File crash = new File(path);
        path = DataUtil.readText(crash);
        if (LangUtil.hasLength(path)) {
            build.append("------ ");
            build.append(crash.getName());
            build.append(" ------\r\n");
            build.append(path);
            build.append("\r\n\r\n");
            // The crash log is deleted once its text has been copied into the report, so later
            // reports no longer include it.
            crash.delete();
        }
        //生成数据文件
        boolean result = DataUtil.copyTo(build.toString(), file, true);
        String mail = null;
        if (result) {
            time = c.getString(R.string.app_name) + " - 意见反馈";
            mail = AssistUtil.sendMail(c, time, file);
            if (mail == null) {
                result = false;
            } else {
                mail = mail.trim();
            }
            c.log.d(file.getName() + " -> " + (result ? mail : false));
        }
        return "[" + result + ",'" + mail + "']";
    }

    /**
     * Finds a per-user file on the CDN. The id comes from "description" and falls back to the
     * current uid. An id in the 8-4-4-4-12 word-character form is used as a uid directly.
     * Otherwise the contacts are searched, by "mobile" when the id has 11 characters starting with
     * '1' and by "nickname" otherwise, and the first match's rel_uid is taken. Answers
     * ['path',true] on an upload cache hit, ['path',false] after a successful download, else
     * [null].
     */
    public Object checkCdn(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String cid = ajwx != null ? ajwx.optString("description") : null;
        if (LangUtil.isEmpty(cid)) {
            cid = ((CoreInfo) v.main.getSetting()).getUid();
        }
        String uid = null;
        if (cid.matches("\\w{8}(-\\w{4}){3}-\\w{12}")) {
            uid = cid;
        } else {
            CoreInfo setting = v.main.getSetting();
            JsonModal contacts = OrgUtil.getContacts(v.main, setting);
            if (contacts != null) {
                //找出用户
                String key = "nickname";
                if (cid.length() == 11 && cid.charAt(0) == '1') {
                    key = "mobile";
                }
                int len = contacts.length();
                // Every ofModal is followed by pop, both on a match before break and after a miss,
                // so the cursor is back on the contacts list when the loop ends.
                for (int i = 0; i < len; i++) {
                    contacts.ofModal(i);
                    if (cid.equals(contacts.opt(key))) {
                        uid = contacts.optString("rel_uid");
                        contacts.pop();
                        break;
                    }
                    contacts.pop();
                }
            }
        }
        if (uid != null) {
            // AssistUtil.getPathByCid builds the file path from the uid and "extension", which
            // defaults to "txt".
            String ext = ajwx != null ? ajwx.optString("extension", "txt") : "txt";
            String path = AssistUtil.getPathByCid(uid, ext);
            v.log.d(path);
            if (CdnUploadTask.hasCachePath(v.main, path)) {
                path = CdnUploadTask.getCachePath(v.main, path);
                return "['" + path + "',true]";
            }
            File file = CdnDownloadTask.download(v.main, path);
            if (file != null) {
                path = file.getAbsolutePath();
                return "['" + path + "',false]";
            }
        }
        return "[null]";
    }

    /**
     * Maps a board key to a URL, defaulting the key to "fb-" plus the current uid; "remove" is
     * passed as the force flag. The URL is trimmed and wrapped in a one-element JsonModal array,
     * or the answer is "[null]".
     */
    public Object mapBoard(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String bid = ajwx != null ? ajwx.optString("key") : null;
        if (bid == null) {
            bid = "fb-" + ((CoreInfo) v.main.getSetting()).getUid();
        }
        boolean force = ajwx != null ? ajwx.optBoolean("remove") : false;
        String url = AssistUtil.mapBoard(v.main, bid, force);
        return url != null ? new JsonModal(new String[]{url.trim()}) : "[null]";
    }

    /**
     * Deletes the board, with the same default key, and reports true only when the response text
     * contains "done".
     */
    public Object delBoard(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String bid = ajwx != null ? ajwx.optString("key") : null;
        if (bid == null) {
            bid = "fb-" + ((CoreInfo) v.main.getSetting()).getUid();
        }
        String text = AssistUtil.delBoard(v.main, bid);
        return "[" + (text != null && text.contains("done")) + "]";
    }

    /**
     * Shows or hides a progress indicator. Without text, any builder stored under key is fetched
     * with getShared(key, true) and hidden after delay, and "[1]" is returned. With text, a keyed
     * builder is reused after its earlier task is cancelled, or created and stored under the key;
     * without a key a new builder is used each time. The task is attached and returned.
     */
    public Object progress(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String key = ajwx != null ? ajwx.optString("key") : null;
        String text = ajwx != null ? ajwx.optString("text") : null;
        long delay = ajwx != null ? ajwx.optLong("delay") : 0;
        if (text == null) {
            if (key != null) {
                ProgressBuilder pb = (ProgressBuilder) v.main.getShared(key, true);
                if (pb != null) {
                    pb.hide(delay);
                }
            }
            return "[1]";
        } else {
            ProgressBuilder pb;
            if (key != null) {
                pb = (ProgressBuilder) v.main.getShared(key, false);
                if (pb == null) {
                    pb = new ProgressBuilder(v.main);
                    v.main.setShared(key, pb);
                } else {
                    pb.cancelTask();
                }
            } else {
                pb = new ProgressBuilder(v.main);
            }
            pb.task(task).show(text, delay);
            return task;
        }
    }

    public Object openCdn(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String url = ajwx.optString("url");
        String title = ajwx.optString("type");
        File f1 = new File(CdnUploadTask.getCachePath(v.main, url));
        if (!f1.exists()) {
            v.corePort.toast("文件正在下载", Toast.LENGTH_SHORT, 0, 0, 0);
            f1 = CdnDownloadTask.download(v.main, url);
            if (v.main.isFinishing()) return null;
            v.corePort.toast(null, 0, 0, 0, 0);
            if (f1 == null) return "[-1]";
        }
        try {
            AppUtil.openBrowser(v.main, "file://" + f1.getAbsolutePath(), title);
            return "[1]";
        } catch (Exception err) {
            v.log.d("open file error", err);
            return "[0]";
        }
    }

    /**
     * With no arguments, answers whether a net log exists and accepts an offered line. An empty
     * url closes the net log. Otherwise the url is stored with setLogUrl, debug logging is turned
     * back on and the chosen log is opened.
     */
    public Object setNetLog(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx == null) {
            return "[" + (Logger.NET_LOG != null && Logger.NET_LOG.offer("net log")) + "]";
        }
        String url = ajwx.optString("url");
        if (LangUtil.isEmpty(url)) {
            Logger.closeNetLog();
            return "[1]";
        }
        // a '#' in the url selects the file log
        int port = url.indexOf(35);
        if (port != -1) {
            ((CoreInfo) v.main.getSetting()).setLogUrl(url);
            Logger.IGNORE_DEBUG_LOG = false;
            Logger.closeFileLog();
            AssistUtil.openFileLog(url, port);
            return "[1]";
        }
        // A net log that accepts this marker line counts as already running, so no second one is
        // opened and the stored url is left as it was.
        if (Logger.NET_LOG != null && Logger.NET_LOG.offer("... net log ...")) {
            return "[1]";
        }
        ((CoreInfo) v.main.getSetting()).setLogUrl(url);
        Logger.IGNORE_DEBUG_LOG = false;
        Logger.openNetLog(url, 10240, false);
        return "[1]";
    }

    /**
     * The request runs as a posted UserAuthRequest, which answers through the task.
     */
    public Object requestAuthorization(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        TaskDispatcher.post(new UserAuthRequest(v.main, v, ajwx, task));
        return task;
    }

    /**
     * On API 23 and later, "request" asks for one permission by "type" (1 camera, 2 audio, 3
     * storage, anything else location) and answers "[1]" or "[0]". Otherwise, when
     * GrantCheckTask.isGranted is false, a GrantCheckTask is posted and the task returned. Older
     * versions and the granted case answer "[1]".
     */
    public Object checkGrant(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ajwx != null && ajwx.optBoolean("request")) {
                // The current thread's name is stored under "strict_except" while the permission
                // check runs and is cleared right after it.
                v.main.setShared("strict_except", Thread.currentThread().getName());
                boolean result;
                switch (ajwx.optInt("type")) {
                    case 1:
                        result = GrantPermission.checkCamera(v.main, true);
                        break;
                    case 2:
                        result = GrantPermission.checkAudio(v.main, true);
                        break;
                    case 3:
                        result = GrantPermission.checkStorage(v.main, true);
                        break;
                    default:
                        result = GrantPermission.checkLocation(v.main, true);
                        break;
                }
                v.main.setShared("strict_except", null);
                return !result ? "[0]" : "[1]";
            } else if (!GrantCheckTask.isGranted(v.main)) {
                TaskDispatcher.post(new GrantCheckTask(v.main, task));
                return task;
            }
        }
        return "[1]";
    }

    public Object appSetting(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        AssistUtil.showAppSettings(v.main);
        return "[1]";
    }

    /**
     * Handles four cases. open with a channel sets that channel's importance, and open alone shows
     * the notification settings. A channel alone reads its importance, and neither reads whether
     * notifications are enabled. The value is wrapped as "[value]".
     */
    public Object enableNotifications(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String channel = ajwx != null ? ajwx.optString("channel") : null;
        boolean open = ajwx != null && ajwx.optBoolean("open");
        Object result;
        if (open) {
            if (channel != null) {
                result = AssistUtil.setNotificationImportance(v.main, channel);
            } else {
                result = AssistUtil.showNotificationsEnabled(v.main);
            }
        } else if (channel != null) {
            result = AssistUtil.getNotificationImportance(v.main, channel);
        } else {
            result = AssistUtil.areNotificationsEnabled(v.main);
        }
        return "[" + result + "]";
    }

    /**
     * Reads the channel importance only when brand is 0, equals AppUtil.getBrandCode(), or is 2
     * while that code is 10; otherwise the importance stays -1. Answers "[enabled,importance]".
     */
    public Object enableNotifications2(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String channel = ajwx.optString("channel");
        int brand = ajwx.optInt("brand");
        int result = -1;
        if (brand == 0) {
            result = AssistUtil.getNotificationImportance(v.main, channel);
        } else if (brand == AppUtil.getBrandCode()) {
            result = AssistUtil.getNotificationImportance(v.main, channel);
        } else if (brand == 2 && 10 == AppUtil.getBrandCode()) {
            result = AssistUtil.getNotificationImportance(v.main, channel);
        }
        return "[" + AssistUtil.areNotificationsEnabled(v.main) + "," + result + "]";
    }

    /**
     * With no arguments, returns the current theme as "[n]", and asking for the same theme returns
     * null with nothing changed. Otherwise the new theme is set, both title colours are reset to 0
     * and "theme" is saved to the main preferences. The answer is null when the new theme is 1 and
     * the old background was 0, or when it is 0, the background was 0 and
     * MainRootRender.hasUserTheme finds none; otherwise "[1]".
     */
    public Object theme(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        CoreInfo setting = v.main.getSetting();
        if (ajwx == null) {
            return "[" + setting.getTheme() + "]";
        }
        int theme = ajwx.optInt("theme");
        if (theme == setting.getTheme()) return null;
        // The background is read before setTitleBackground(0) so the final checks see the old
        // value.
        int background = setting.getTitleBackground();
        setting.setTheme(theme);
        setting.setTitleBackground(0);
        setting.setTitleForeground(0);
        v.main.getMainEdit().putInt("theme", theme).commit();
        if (theme == 1 && background == 0) return null;
        if (theme == 0 && background == 0 && !MainRootRender.hasUserTheme(setting.getUserApps())) return null;
        return "[1]";
    }

    public Object manageOfflineMap(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return MapClient.manageOffline(v.main) ? "[1]" : null;
    }

    /**
     * Tries the standard view-downloads intent first, then the downloads provider's
     * DownloadActivity by class name. Each failure is logged, and null is returned when both
     * throw.
     */
    public Object viewDownloads(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        try {
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            v.main.startActivity(intent);
            return "[1]";
        } catch (Exception err) {
            v.log.d("open error", err);
        }
        try {
            Intent intent = new Intent();
            String name = "com.android.providers.downloads";
            intent.setClassName(name, name + ".ui.DownloadActivity");
            v.main.startActivity(intent);
            return "[1]";
        } catch (Exception err) {
            v.log.d("open error", err);
        }
        return null;
    }

    /**
     * Saves a base64 data URL as a public file. The text must contain ";base64,". The MIME type
     * runs from index 5 up to that marker, so "data:image/png;base64,..." gives "image/png", and
     * the rest is decoded to bytes.
     */
    public Object saveBase64(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkStorage(v.main, true)) return null;
        String url = ajwx.optString("text");
        byte[] buf;
        int p = url.indexOf(";base64,");
        if (p == -1) return null;
        String mime = url.substring(5, p);
        buf = Base64.decode(url.substring(p + 8), Base64.DEFAULT);

        String title = ajwx.optString("title"); //显示的文件名称
        String desc = ajwx.optString("desc"); //描述信息
        String type = ajwx.optString("dirType"); //Environment.DIRECTORY_DOWNLOADS
        String path = ajwx.optString("subPath"); //yyyyMMddHHmmss.ext
        // Without subPath, the name is a fourteen-digit timestamp plus the extension MimeTypeMap
        // gives for the MIME type, or no extension when it knows none.
        if (path == null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            ext = ext == null ? "" : "." + ext;
            path = String.format("%tY%<tm%<td%<tH%<tM%<tS%s", System.currentTimeMillis(), ext);
        }

        String abs;
        // Only on API 29, and only when AppUtil.externalPath and uriOfPublic are set, do the bytes
        // go through ExternalFileHelper.createDocument; otherwise they are written straight into
        // the public directory.
        if (AppUtil.externalPath != null && AppUtil.uriOfPublic != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            if (ExternalFileHelper.createDocument(v.main, path, buf) != null) {
                return "[1]";
            }
            return null;
        } else {
            // The defaults are the Downloads directory, the file name as title and the size in
            // byte units as description.
            if (type == null) {
                type = Environment.DIRECTORY_DOWNLOADS;
            }
            if (title == null) {
                title = path;
            }
            if (desc == null) {
                desc = AssistUtil.toByteUnit(buf.length);
            }
            // The directory must exist as a directory or be creatable; otherwise an
            // IllegalStateException reaches the caller instead of a null answer.
            File dir = Environment.getExternalStoragePublicDirectory(type);
            if (dir == null) {
                throw new IllegalStateException("Failed to get external storage public directory");
            } else {
                if (dir.exists()) {
                    if (!dir.isDirectory()) {
                        throw new IllegalStateException(dir.getAbsolutePath()
                                + " already exists and is not a directory");
                    }
                } else if (!dir.mkdirs()) {
                    throw new IllegalStateException("Unable to create directory: "
                            + dir.getAbsolutePath());
                }
            }
            abs = dir.getAbsolutePath() + File.separatorChar + path;
            File file = new File(abs);
            // subPath comes from the page, so the resolved file must stay inside dir; a value such
            // as "../x" fails here and null is returned before anything is written.
            if (!isInsideDir(dir, file)) {
                return null;
            }
            if (!DataUtil.copyTo(buf, file, false)) {
                return null;
            }
            DownloadManager manager = (DownloadManager) v.main.getSystemService(Context.DOWNLOAD_SERVICE);
            // The written file is registered with DownloadManager as a completed download, marked
            // scannable by the media scanner and shown with a notification.
            manager.addCompletedDownload(title, desc, true, mime, abs, buf.length, true);
            return "[1]";
        }
    }

    /**
     * Plays the url through X5WebView.openVideo, with "landscape" as the full flag; nothing is
     * returned to the page.
     */
    public void openVideo(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String url = ajwx.optString("url");
        boolean full = ajwx.optBoolean("landscape");
        X5WebView.openVideo(v.main, url, full);
    }

    /**
     * Reverse-geocodes latitude and longitude with a "regeo" request, adding the stored
     * "gis_token" as x-access-token when present. On failure (no response, status other than 0, or
     * no "result") the title is "longitude,latitude", for example "120.1,30.2". Otherwise fields
     * are copied from the response, and a non-empty "poi" replaces the formatted address as title.
     */
    public Object regeo(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        SharedPreferences preferences = c.getMainPref();
        String token = preferences.getString("gis_token", null);
        String[] headers = null;
        if (token != null) {
            headers = new String[]{"x-access-token", token};
        }
        JsonModal result = c.getMainHttp().reqModal("regeo", null,
                new String[]{"lat", ajwx.optString("latitude"),
                        "lon", ajwx.optString("longitude")}, headers);
        JsonModal data = new JsonModal(false);
        if (result == null || result.optInt("status") != 0 || result.asModal("result") == null) {
            StringBuilder text = new StringBuilder().append(ajwx.opt("longitude")).append(",").append(ajwx.opt("latitude"));
            data.put("title", text);
        } else {
            data.put("title", result.opt("formatted_address"));
            // asModal steps into result and then addressComponent, so road, county and the rest
            // are read from addressComponent; the two pops climb back out.
            if (result.asModal("addressComponent") != null) {
                String title = result.optString("poi");
                if (LangUtil.hasText(title)) {
                    data.put("title", title);
                }
                data.put("street", result.opt("road"));
                data.put("ad", result.opt("county"));
                data.put("adCode", result.opt("county_code"));
                data.put("city", result.opt("city"));
                data.put("cityCode", result.opt("city_code"));
                data.put("province", result.opt("province"));
                result.pop();
            }
            result.pop();
        }
        return data.toGeneric();
    }

    /**
     * Searches places: "poi.around" when "location" is given, else "poi.keyword", with all
     * arguments as parameters and the same optional token. Success needs status 1, unlike regeo's
     * 0, and a "pois" list. Each entry's "location" is split as "lng,lat", so "120.1,30.2" gives
     * longitude 120.1 and latitude 30.2. Returns a JsonModal array of places, or null.
     */
    public Object poi(CoreActivity c, JsonModal ajwx, AjwxTask task) {
        SharedPreferences preferences = c.getMainPref();
        String token = preferences.getString("gis_token", null);
        String[] headers = null;
        if (token != null) {
            headers = new String[]{"x-access-token", token};
        }
        String[] params = LangUtil.toParams(ajwx.toGeneric());
        JsonModal result = c.getMainHttp().reqModal(ajwx.exist("location") ? "poi.around" : "poi.keyword",
                null, params, headers);
        if (result == null || result.optInt("status") != 1 || result.asModal("pois") == null) {
            return null;
        }
        JsonModal data = new JsonModal(true);
        int len = result.length();
        for (int i = 0; i < len; i++) {
            result.ofModal(i);
            String text = result.optString("location");
            String[] parts = text.split(",");
            double lng = Double.parseDouble(parts[0]);
            double lat = Double.parseDouble(parts[1]);

            // push(false) opens a new object in the output array; data.pop closes it before the
            // next entry, and result.pop leaves the current place.
            data.push(false);
            data.put("title", result.opt("name"));
            data.put("street", result.opt("address"));
            data.put("ad", result.opt("adname"));
            data.put("adCode", result.opt("adcode"));
            data.put("city", result.opt("cityname"));
            data.put("cityCode", result.opt("citycode"));
            data.put("province", result.opt("pname"));
            data.put("provinceCode", result.opt("pcode"));
            data.put("latitude", lat);
            data.put("longitude", lng);
            data.pop();
            result.pop();
        }
        return data;
    }

    /**
     * Only a MapView handles the move, given latitude, longitude and zoom; other views get null.
     */
    public Object onMapMove(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (v instanceof MapView) {
            double lat = ajwx.optDouble("latitude");
            double lng = ajwx.optDouble("longitude");
            int level = ajwx.optInt("zoom");
            ((MapView) v).onMove(lat, lng, level);
            return "[1]";
        }
        return null;
    }

    public Object onMapUpdate(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (v instanceof MapView) {
            // The front view receives the text "lat,lng,zoom" under "onMapUpdate", for example
            // "30.2,120.1,15".
            String text = ajwx.optDouble("latitude") + "," + ajwx.optDouble("longitude") + "," + ajwx.optInt("zoom");
            v.main.baseLayout.postToFront(text, "onMapUpdate");
            return "[1]";
        }
        return null;
    }

    public Object keepScreen(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        // The screen is kept on only when "on" is true; a missing flag or null arguments turn it
        // off.
        boolean keep = ajwx != null && ajwx.optBoolean("on");
        v.setKeepScreenOn(keep);
        return "[1]";
    }

    /**
     * Removes an inner web widget from its parent page. The index comes from the view's string tag
     * with leading non-digits stripped, so "widget3" gives 3, or it is 0 when the view is the
     * parent's innerBody. The parent runs script that deletes element "wdg" plus the index and
     * calls onWidgetRemove if that is defined. The view is then detached and "[index]" returned;
     * null is returned when no index applies.
     */
    public Object removeWidget(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (v instanceof AuxiWebInnerView) {
            WebCoreView web = v;
            int idx = -1;
            if (web.getTag() instanceof String) {
                idx = Integer.parseInt(web.getTag().toString().replaceAll("^\\D+", ""));
            } else if (web.parent.innerBody == web) {
                idx = 0;
            }
            if (idx != -1) {
                String buf = "console.warn('remove widget: " + idx + "');";
                buf += "!function(){";
                buf += "var e=document.getElementById('wdg" + idx + "');";
                buf += "if(e)e.remove();";
                buf += "if(window.onWidgetRemove)onWidgetRemove('wdg" + idx + "');";//移除时响应
                buf += "}();";
                web.parent.postJavascript(buf);
                ((AuxiWebInnerView) web).removeFromParent();
                return "[" + idx + "]";
            }
        }
        return null;
    }

    /**
     * Gathers H.264 codec details. Each codec supporting "video/avc" becomes an encoder or decoder
     * entry with its name, its instance limit on API 23 and later, its colour formats, and its
     * profile/level pairs as hex "profile+level". For example, profile 8 with level 0x200 gives
     * "8+200". Device brand, model, OS and the current RTC settings are added.
     */
    public Object dumpH264(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        JsonModal data = new JsonModal(false);
        JsonModal encoder = new JsonModal(true);
        JsonModal decoder = new JsonModal(true);
        data.put("encoder", encoder);
        data.put("decoder", decoder);
        data.put("brand", Build.BRAND + "(" + Build.MANUFACTURER + ")");
        data.put("model", Build.MODEL);
        data.put("os", Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
        int n = MediaCodecList.getCodecCount();
        for (int i = 0; i < n; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            for (String ts : info.getSupportedTypes()) {
                if (ts.equals("video/avc")) {
                    JsonModal node;
                    if (info.isEncoder()) {
                        node = encoder.push(false);
                    } else {
                        node = decoder.push(false);
                    }
                    node.put("name", info.getName());
                    MediaCodecInfo.CodecCapabilities codec = info.getCapabilitiesForType(ts);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        node.put("max", codec.getMaxSupportedInstances());
                    }
                    node.put("colorFormats", codec.colorFormats);
                    int m = codec.profileLevels.length;
                    // push("profileLevels", true) opens an array child; the first pop closes the
                    // array and the second closes the codec entry.
                    node.push("profileLevels", true);
                    for (int j = 0; j < m; j++) {
                        MediaCodecInfo.CodecProfileLevel level = codec.profileLevels[j];
                        String text = Integer.toHexString(level.profile) + "+" + Integer.toHexString(level.level);
                        node.put(text);
                    }
                    node.pop();
                    node.pop();
                }
            }
        }
        data.put("log", RtcUtil.hasWebrtcLog(v.main));
        data.put("eglEncoder", RtcUtil.isEglEncoder());
        data.put("h264Encoder", RtcUtil.getH264Encoder());
        data.put("h264Decoder", RtcUtil.getH264Decoder());
        data.put("sfu", RtcUtil.RTC_SFU);
        data.put("h264EncoderTest", v.main.getMainPref().getInt("h264_enc_abi", 0));
        data.put("h264DecoderTest", v.main.getMainPref().getInt("h264_dec_abi", 0));
        data.put("voip", RtcUtil.isVoipTrack());
        // mp4_mux defaults to -1, which has every bit set, so with nothing saved all four flags
        // read true. Bits 1, 2, 4 and 8 are muxToOne, muxOfVideo, muxOfRecord and muxOfTrack.
        int mux = v.main.getMainPref().getInt("mp4_mux", -1);
        data.put("muxToOne", (mux & 1) != 0);
        data.put("muxOfVideo", (mux & 2) != 0);
        data.put("muxOfRecord", (mux & 4) != 0);
        data.put("muxOfTrack", (mux & 8) != 0);
        return data;
    }

    /**
     * Changes one RTC or H.264 setting per call. Only the first key found is applied, checked in
     * the order log, eglEncoder, h264Encoder, h264Decoder, sfu, voip, then the mux flags. Always
     * answers "[1]".
     */
    public Object fixH264(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx.exist("log")) {
            RtcUtil.setWebrtcLog(v.main, ajwx.optBoolean("log"));
        } else if (ajwx.exist("eglEncoder")) {
            RtcUtil.setEglEncoder(v.main, ajwx.optBoolean("eglEncoder"));
        } else if (ajwx.exist("h264Encoder")) {
            String text = ajwx.optString("h264Encoder");
            // An empty codec name is turned into null before it is stored.
            if (text.length() == 0) text = null;
            RtcUtil.setH264Encoder(v.main, text);
        } else if (ajwx.exist("h264Decoder")) {
            String text = ajwx.optString("h264Decoder");
            if (text.length() == 0) text = null;
            RtcUtil.setH264Decoder(v.main, text);
        } else if (ajwx.exist("sfu")) {
            RtcUtil.RTC_SFU = ajwx.optBoolean("sfu");
            v.main.getMainEdit().putBoolean("rtc_sfu", RtcUtil.RTC_SFU).commit();
        } else if (ajwx.exist("voip")) {
            RtcUtil.setVoipTrack(v.main, ajwx.optBoolean("voip"));
        } else if (ajwx.exist("muxToOne")) {
            // Each mux flag sets or clears one bit of mp4_mux, starting from -1 when nothing is
            // saved; clearing muxToOne from the default gives -2, with the other bits still set.
            int mux = v.main.getMainPref().getInt("mp4_mux", -1);
            mux = ajwx.optBoolean("muxToOne") ? mux | 1 : mux & ~1;
            v.main.getMainEdit().putInt("mp4_mux", mux).commit();
        } else if (ajwx.exist("muxOfVideo")) {
            int mux = v.main.getMainPref().getInt("mp4_mux", -1);
            mux = ajwx.optBoolean("muxOfVideo") ? mux | 2 : mux & ~2;
            v.main.getMainEdit().putInt("mp4_mux", mux).commit();
        } else if (ajwx.exist("muxOfRecord")) {
            int mux = v.main.getMainPref().getInt("mp4_mux", -1);
            mux = ajwx.optBoolean("muxOfRecord") ? mux | 4 : mux & ~4;
            v.main.getMainEdit().putInt("mp4_mux", mux).commit();
        } else if (ajwx.exist("muxOfTrack")) {
            int mux = v.main.getMainPref().getInt("mp4_mux", -1);
            mux = ajwx.optBoolean("muxOfTrack") ? mux | 8 : mux & ~8;
            v.main.getMainEdit().putInt("mp4_mux", mux).commit();
        }
        return "[1]";
    }

    /**
     * Runs H.264 checks at several sizes, all answering through the task via one Callbacks built
     * for count checkers. count becomes 1 when ajwx is null or when it is zero or negative. Up to
     * 3, checker i uses pair i: 240x320, 480x640, 720x1280. Above 3, pairs 0 to 2 stay the same
     * and each extra checker uses 480x640, so count 5 gives 240x320, 480x640, 720x1280, 480x640,
     * 480x640.
     */
    public Object testH264(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        int[] sizes = {240, 320, 480, 640, 720, 1280};
        int count = ajwx != null ? ajwx.optInt("count") : 1;
        if (count <= 0) {
            count = 1;
        } else if (count > 3) {
            int[] array = new int[count * 2];
            for (int i = 0; i < count; i++) {
                array[i * 2] = sizes[i > 2 ? 2 : i * 2];
                array[i * 2 + 1] = sizes[i > 2 ? 3 : i * 2 + 1];
            }
            sizes = array;
        }
        int seconds = ajwx != null ? ajwx.optInt("seconds", 2) : 2;
        H264Checker.Callbacks callback = new H264Checker.Callbacks(task, count);
        H264Checker[] checkers = new H264Checker[count];
        H264Checker[] encoders = null;
        // Checkers past index 2 are set to skip encoding and are collected in encoders, which only
        // checker 1 receives.
        if (count > 3) {
            encoders = new H264Checker[count - 3];
        }
        for (int i = 0; i < count; i++) {
            checkers[i] = new H264Checker(v.main, callback, i, sizes[i * 2],
                    sizes[i * 2 + 1], seconds, i == 1 ? encoders : null);
            if (i > 2) {
                encoders[i - 3] = checkers[i];
                checkers[i].setNoEncode(true);
            }
        }
        TaskDispatcher.start(checkers[0]);
        int sn = 1;
        if (count > 3) {
            for (int i = 3; i < count; i++) {
                TaskDispatcher.start(checkers[i]);
            }
            sn = 3;
        }
        for (; sn < count; sn++) {
            TaskDispatcher.start(checkers[sn]);
        }
        return task;
    }

    /**
     * Without arguments, returns the call alert switch, the overlay permission, the outgoing and
     * incoming call permissions and the battery optimisation exemption. Otherwise it acts on the
     * first key present, in the order alert, shrink, outgoing, incoming, autoStart, battery; other
     * keys give "[1]".
     */
    public Object phoneAlert(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx == null) {
            JsonModal data = new JsonModal(false);
            boolean sw = PhoneReceiver.alert;
            data.put("alert", sw);
            sw = AssistUtil.checkOverlay(v.main);
            data.put("shrink", sw);
            sw = GrantPermission.isGrantedOutgoing(v.main);
            data.put("outgoing", sw);
            sw = GrantPermission.isGrantedIncoming(v.main);
            data.put("incoming", sw);
            sw = RtcUtil.isIgnoringBatteryOptimizations(v.main);
            data.put("battery", sw);
            return data;
        } else if (ajwx.exist("alert")) {
            boolean sw = ajwx.optBoolean("alert");
            PhoneReceiver.setAlert(v.main, sw);
            return "[1]";
        } else if (ajwx.exist("shrink")) {
            AssistUtil.requestOverlay(v.main);
            return "[1]";
        } else if (ajwx.exist("outgoing")) {
            boolean sw = GrantPermission.checkOutgoing(v.main);
            return "[" + sw + "]";
        } else if (ajwx.exist("incoming")) {
            boolean sw = GrantPermission.checkIncoming(v.main);
            return "[" + sw + "]";
        } else if (ajwx.exist("autoStart")) {
            boolean sw = AssistUtil.showAutostart(v.main);
            return "[" + sw + "]";
        } else if (ajwx.exist("battery")) {
            boolean sw = RtcUtil.setIgnoringBatteryOptimizations(v.main);
            return "[" + sw + "]";
        } else {
            return "[1]";
        }
    }

    /**
     * Calls a content provider method with uri, method and arg. When "extras" is present, asModal
     * steps into it so that keys() and get() walk its entries; each value is cast to Serializable
     * for the Bundle, and pop returns to the top level. The result bundle's entries are copied
     * into a new JsonModal.
     */
    public Object callProvider(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        Uri uri = Uri.parse(ajwx.optString("uri"));
        String method = ajwx.optString("method");
        String arg = ajwx.optString("arg");
        JsonModal extras = ajwx.asModal("extras");
        Bundle bundle = null;
        if (extras != null) {
            bundle = new Bundle();
            Iterator<?> keys = ajwx.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                bundle.putSerializable(key, (Serializable) ajwx.get(key));
            }
            ajwx.pop();
        }
        ContentResolver resolver = v.main.getContentResolver();
        Bundle result = resolver.call(uri, method, arg, bundle);
        // extras is reset so that a null provider answer returns null rather than the input's
        // extras.
        extras = null;
        if (result != null) {
            extras = new JsonModal(false);
            for (Object key : result.keySet()) {
                String name = key.toString();
                extras.put(name, result.get(name));
            }
        }
        return extras;
    }

    /**
     * Switches servers by rewriting the four URLs in the saved check file, returning null when the
     * file cannot be read or written. After a successful write, the settings take the new URLs.
     * The answer is "[2]" when ajaxUrl changed, after the request map is re-parsed from the file's
     * reqMap, and "[1]" when it did not.
     */
    public Object changeServer(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        CoreInfo setting = v.main.getSetting();
        String path = AppUtil.getFilePath(v.main, v.main.getString(R.string.file_main_check));
        String text = DataUtil.readText(path);
        if (text != null) {
            JsonModal json = new JsonModal(text);
            json.putNotCast("ajaxUrl", ajwx.opt("ajaxUrl"));
            json.putNotCast("mqttUrl", ajwx.opt("mqttUrl"));
            json.putNotCast("rtcUrl", ajwx.opt("rtcUrl"));
            json.putNotCast("cdnUrl", ajwx.opt("cdnUrl"));
            boolean same = DataUtil.copyTo(json.toString(), new File(path), false);
            if (same) {
                // The old ajaxUrl is captured before setAjaxUrl so that the two can be compared.
                String value = setting.getAjaxUrl();
                String target = ajwx.optString("ajaxUrl");
                setting.setAjaxUrl(ajwx.optString("ajaxUrl"));
                setting.setMqttUrl(ajwx.optString("mqttUrl"));
                setting.setRtcUrl(ajwx.optString("rtcUrl"));
                setting.setCdnUrl(ajwx.optString("cdnUrl"));
                if (!value.equals(target)) {
                    setting.parseA2Map(json.optModal("reqMap"));
                    return ("[" + 2) + "]";
                } else {
                    return ("[" + 1) + "]";
                }
            }
        }
        return null;
    }

    /**
     * Saves an image or video. A data URL is decoded into a cache file named "data" plus an
     * extension; when the MIME type has no known extension, .mp4 is used for type 1 and .jpg
     * otherwise. Any other url is taken from the CDN cache or downloaded into it.
     */
    public Object saveImageToPhotosAlbum(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkStorage(v.main, true)) return null;
        int usage = ajwx.optInt("type"); //0-图片 1-视频
        String url = ajwx.optString("url");
        boolean success = false;
        File file;
        if (url.startsWith("data:")) {
            int p = url.indexOf(";base64,");
            if (p == -1) return null;
            String mime = url.substring(5, p);
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            ext = ext != null ? "." + ext : usage == 1 ? ".mp4" : ".jpg";
            byte[] buf = Base64.decode(url.substring(p + 8), Base64.DEFAULT);
            file = new File(AssistUtil.getCachePath(v.main, "data" + ext));
            if (!DataUtil.copyTo(buf, file, false)) {
                return null;
            }
        } else {
            file = new File(CdnUploadTask.getCachePathSafe(v.main, url));
            if (!file.exists()) {
                if (!v.main.getMainHttp().writeTo(url, null, null, null, file)) {
                    return null;
                }
            }
        }
        // A missing dirType hands the file and type to AuxiZoomPage.copy and answers "[1]"; an
        // empty dirType means Downloads.
        String type = ajwx.optString("dirType"); //Environment.DIRECTORY_PICTURES
        if (type != null) {
            if (LangUtil.isEmpty(type)) {
                type = Environment.DIRECTORY_DOWNLOADS;
            }
            String path = ajwx.optString("subPath");
            if (path == null) {
                // The default name is a fourteen-digit timestamp plus the cached file's extension,
                // if it has one.
                path = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                if (LangUtil.hasLength(path)) {
                    path = "." + path;
                }
                path = String.format("%tY%<tm%<td%<tH%<tM%<tS%s", System.currentTimeMillis(), path);
            }
            // On API 29 with the external paths set, Pictures and Movies use the matching
            // ExternalFileHelper methods and any other directory becomes a document. Elsewhere the
            // file is copied into the public directory, but only when the target stays inside it.
            if (AppUtil.externalPath != null && AppUtil.uriOfPublic != null && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                if (Environment.DIRECTORY_PICTURES.equals(type)) {
                    Uri uri = ExternalFileHelper.createPicture(v.main, path, file);
                    success = uri != null;
                } else if (Environment.DIRECTORY_MOVIES.equals(type)) {
                    Uri uri = ExternalFileHelper.createMovie(v.main, path, file);
                    success = uri != null;
                } else {
                    Uri uri = ExternalFileHelper.createDocument(v.main, path, file);
                    success = uri != null;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(type);
                File target = new File(dir, path);
                success = isInsideDir(dir, target) && DataUtil.copyFile(file, target);
            }
            return "[" + success + "]";
        } else {
            AuxiZoomPage.copy(v.main, file, usage);
            return "[1]";
        }
    }

    /**
     * Handles lock screen calls. No arguments returns the fingerprint status, and "gesture"
     * returns the MD5 of the gesture text's bytes. Otherwise the first of close, forget,
     * fingerprint and expire that is present is run, and "[1]" returned.
     */
    public Object lockscreen(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx == null) {
            int status = LockScreen.getFingerprintStatus(v.main);
            return "[" + status + "]";
        } else if (ajwx.exist("gesture")) {
            String gesture = LangUtil.toMD5(ajwx.optString("gesture").getBytes());
            return "['" + gesture + "']";
        } else if (ajwx.exist("close")) {
            LockScreen.close(1);
        } else if (ajwx.exist("forget")) {
            LockScreen.forget(ajwx.optInt("forget"));
        } else if (ajwx.exist("fingerprint")) {
            LockScreen.fingerprint();
        } else if (ajwx.exist("expire")) {
            LockScreen.expire();
        }
        return "[1]";
    }

    /**
     * With storage permission granted, reads one media item when id is non-zero; otherwise it runs
     * a MediaStore query with the arguments.
     */
    public Object selectMedia(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (!GrantPermission.checkStorage(v.main, true)) {
            return null;
        }
        long id = ajwx.optLong("id");
        if (id != 0) {
            return MediaStoreHelper.read(id);
        }
        return MediaStoreHelper.query(ajwx);
    }

    /**
     * "type" returns the network type and "local" the local IP address. Otherwise a positive id
     * registers a status listener for this view, and the id is echoed back.
     */
    public Object networkStatus(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        if (ajwx.optBoolean("type")) {
            return NetworkChecker.getNetworkType(v.main, true, true);
        }
        if (ajwx.optBoolean("local")) {
            return NetworkChecker.getLocalIPAddress();
        }
        long id = ajwx.optLong("id");
        if (id > 0) {
            NetworkChecker.addNetworkStatus(v.main, v, id);
        }
        long el = 0;
        // clear defaults to -1 rather than 0, so an explicit "clear": 0 still removes listener 0
        // while an absent key removes nothing.
        el = ajwx.optLong("clear", el - 1);
        if (el != -1) {
            NetworkChecker.removeNetworkStatus(v.main, v, el);
        }
        return "[" + id + "]";
    }

    public Object bleInit(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        // Initialises the Bluetooth helper; the other ble calls reach it through getInstance.
        BluetoothHelper.init(v.main);
        return "[1]";
    }

    public Object bleEnable(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        boolean enable = ajwx.optBoolean("enable");
        boolean result = BluetoothHelper.getInstance(v.main).setEnable(enable);
        return result ? "[1]" : "[0]";
    }

    public Object bleState(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        JsonModal data = new JsonModal(false);
        data.put("available", BluetoothHelper.getInstance(v.main).isEnabled());
        data.put("discovering", BluetoothHelper.getInstance(v.main).isDiscovering());
        return data;
    }

    /**
     * "remove" comes first: when it is set, the listener for entry is removed whatever the front
     * view is. Adding a listener needs an AuxiThird front, which becomes the listener's target.
     */
    public Object bleStateListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        boolean clear = ajwx.optBoolean("remove");
        String entry = ajwx.optString("entry");
        if (clear) {
            BluetoothHelper.getInstance(v.main).removeBleStateListener(entry);
            return "[1]";
        }
        View front = v.main.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            BluetoothHelper.getInstance(v.main).addBleStateListener(front, entry);
            return "[1]";
        } else {
            return null;
        }
    }

    /**
     * Starts discovery, filtered by the optional "services" list (null when absent or empty), with
     * allowDuplicatesKey defaulting to false and interval to 0; or stops it. "[1]" and "[0]"
     * mirror the helper's result.
     */
    public Object bleDiscovery(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        boolean on = ajwx.optBoolean("discovery");
        boolean result;
        if (on) {
            String[] services = null;
            if (ajwx.asModal("services") != null) {
                if (ajwx.length() > 0) {
                    services = (String[]) ajwx.toArray(String.class);
                }
                ajwx.pop();
            }
            boolean allowDuplicatesKey = ajwx.optBoolean("allowDuplicatesKey", false);
            int interval = ajwx.optInt("interval", 0);
            result = BluetoothHelper.getInstance(v.main).startDiscovery(services, allowDuplicatesKey, interval);
        } else {
            result = BluetoothHelper.getInstance(v.main).stopDiscovery();
        }
        return result ? "[1]" : "[0]";
    }

    public Object bleDeviceFoundListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        boolean clear = ajwx.optBoolean("remove");
        String entry = ajwx.optString("entry");
        if (clear) {
            BluetoothHelper.getInstance(v.main).removeBleDeviceFoundListener(entry);
            return "[1]";
        }
        View front = v.main.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            BluetoothHelper.getInstance(v.main).addBleDeviceFoundListener(front, entry);
            return "[1]";
        } else {
            return null;
        }
    }

    /**
     * Lists connected devices, reading the "services" filter the same way as bleDiscovery.
     */
    public Object bleConnectedDevices(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String[] services = null;
        if (ajwx.asModal("services") != null) {
            if (ajwx.length() > 0) {
                services = (String[]) ajwx.toArray(String.class);
            }
            ajwx.pop();
        }
        return BluetoothHelper.getInstance(v.main).getConnectedDevices(services);
    }

    public Object bleDevices(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        return BluetoothHelper.getInstance(v.main).getDevices();
    }

    /**
     * Connects to deviceId within the given timeout and answers "[1]" or "[0]" from the helper's
     * result.
     */
    public Object bleConnect(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        int timeout = ajwx.optInt("timeout");
        boolean result = BluetoothHelper.getInstance(v.main).connectDevice(v.main, deviceId, timeout);
        return result ? "[1]" : "[0]";
    }

    public Object bleDisconnect(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        boolean result = BluetoothHelper.getInstance(v.main).disconnectDevice(deviceId);
        return result ? "[1]" : "[0]";
    }

    public Object bleRssi(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        return BluetoothHelper.getInstance(v.main).getRssi(deviceId);
    }

    public Object bleServices(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        return BluetoothHelper.getInstance(v.main).getServices(deviceId);
    }

    public Object bleCharacters(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        String serviceId = ajwx.optString("serviceId");
        return BluetoothHelper.getInstance(v.main).getCharacters(deviceId, serviceId);
    }

    public Object bleReadCharacters(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        String serviceId = ajwx.optString("serviceId");
        String characteristicId = ajwx.optString("characteristicId");
        return BluetoothHelper.getInstance(v.main).readCharacters(deviceId, serviceId, characteristicId);
    }

    /**
     * The value arrives as base64 and is decoded to bytes before writing; writeType is passed as
     * given.
     */
    public Object bleWriteCharacters(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        String serviceId = ajwx.optString("serviceId");
        String characteristicId = ajwx.optString("characteristicId");
        String base64Value = ajwx.optString("value");
        byte[] value = Base64.decode(base64Value, Base64.DEFAULT);
        String writeType = ajwx.optString("writeType");
        return BluetoothHelper.getInstance(v.main).writeCharacters(deviceId, serviceId, characteristicId, value, writeType);
    }

    /**
     * Uses the same remove-first and AuxiThird rules as bleStateListener.
     */
    public Object bleConnectionStateListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        boolean clear = ajwx.optBoolean("remove");
        String entry = ajwx.optString("entry");
        if (clear) {
            BluetoothHelper.getInstance(v.main).removeBleConnectionStateListener(entry);
            return "[1]";
        }
        View front = v.main.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            BluetoothHelper.getInstance(v.main).addBleConnectionStateListener(front, entry);
            return "[1]";
        } else {
            return null;
        }
    }

    public Object bleCharactersListener(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        boolean clear = ajwx.optBoolean("remove");
        String entry = ajwx.optString("entry");
        if (clear) {
            BluetoothHelper.getInstance(v.main).removeBleCharactersListener(entry);
            return "[1]";
        }
        View front = v.main.baseLayout.getFrontPort();
        if (front instanceof AuxiThird) {
            BluetoothHelper.getInstance(v.main).addBleCharactersListener(front, entry);
            return "[1]";
        } else {
            return null;
        }
    }

    /**
     * Switches characteristic notifications on or off through the helper, passing the state flag
     * and type, and returns its result.
     */
    public Object notifyCharacters(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        String deviceId = ajwx.optString("deviceId");
        String serviceId = ajwx.optString("serviceId");
        String characteristicId = ajwx.optString("characteristicId");
        boolean state = ajwx.optBoolean("state");
        String type = ajwx.optString("type");
        return BluetoothHelper.getInstance(v.main).notifyCharacters(deviceId, serviceId, characteristicId, state, type);
    }

    /**
     * Describes the title bar style: theme 2 gives black text on #ffffff and theme 1 white text on
     * #1c82d3. Otherwise the values go into a nested "style" object. The background comes from the
     * settings, or from the title_wrap colour resource when it is 0. The text is black only when
     * the foreground is exactly 0xff222222 and white otherwise.
     */
    public Object getTheme(WebCoreView v, JsonModal ajwx, AjwxTask task) {
        JsonModal data = new JsonModal(false);
        CoreInfo setting = v.main.getSetting();
        if (setting.getTheme() == 2) {
            data.put("textStyle", "black");
            data.put("backgroundColor", "#ffffff");
        } else if (setting.getTheme() == 1) {
            data.put("textStyle", "white");
            data.put("backgroundColor", "#1c82d3");
        } else {
            int color = setting.getTitleBackground();
            if (color == 0) {
                color = v.main.getResColor(R.color.title_wrap);
            }
            data.push("style", false);
            int fore = setting.getTitleForeground();
            String mode = fore != 0xff222222 ? "white" : "black";
            data.put("textStyle", mode);
            // toHexString of an opaque ARGB colour gives eight digits, and substring(2) drops the
            // alpha pair, so 0xff1c82d3 becomes "#1c82d3".
            data.put("backgroundColor", "#" + Integer.toHexString(color).substring(2));
            data.pop();
        }
        return data;
    }

}
