/*
 * Opens an auxiliary task page for a host port and handles the result the page posts back, chosen
 * by msg. For msg 7 and 8 the path string becomes file Uris handed to the callback object in extra
 * through reflective onReceiveValue or onReceiveValues calls. For 1002 to 1004 the tab-separated
 * paths are uploaded one at a time through CdnUploadTask, chained by TaskDispatcher with
 * TaskSafeRef pairs: onUploadStart uploads file i, and onUploadEnd records it and returns the
 * arguments for i + 1, or null after the last. With a target set the results go to it; otherwise
 * the page script gets the file list through _ot_upload_call.
 */
package com.elleno.onetalk.util;

import android.net.Uri;
import android.view.View;

import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxPost;
import com.elleno.util.AjwxTask;
import com.elleno.util.CallRef;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebScaledView;

import java.io.File;
import java.net.URLConnection;
import java.util.Arrays;

public class ThirdTask implements AjwxTask
{
    /**
     * Page type that run() passes back to open; open stores -3 as 3.
     */
    private int mode;
    /**
     * Selects how post(Object) treats the result: 7 and 8 feed the file callback, 1002 to 1004
     * start uploads, and any other value does nothing.
     */
    private int msg;
    /**
     * For msg 7 and 8, the callback object receiving the Uris; for uploads with a target, an
     * optional config read by upload. It is set to null once used, so it is consumed only once.
     */
    private Object extra;
    /**
     * Host set by open or post(AjwxPort, int). FixUtil.fixMain(core) gives the activity used for
     * uploads and finishing checks, and when the host is an AuxiPost it also receives the script
     * messages.
     */
    private AjwxPort core;
    /**
     * Optional receiver set through setTarget; when present, upload results are posted to it
     * instead of to the page script.
     */
    private AjwxPost target;

    public ThirdTask(int msg, Object extra) {
        this.msg = msg;
        this.extra = extra;
    }

    private void setFileResult(String val)
    {
        if(LangUtil.hasLength(val)) {
            CallRef ref;
            ref = new CallRef(this.extra);
            if(Boolean.TRUE.equals(ref.field("multiple").invoke())) {
                String[] arr = val.split("\t");
                Uri[] us = new Uri[arr.length];
                for(int i = 0; i < arr.length; i++) {
                    us[i] = Uri.parse("file://" + arr[i]);
                }
                ref = new CallRef(this.extra, "onReceiveValues"
                    , new Class<?>[]{Uri[].class}, new Object[]{us});
            } else {
                Uri u = LangUtil.isEmpty(val) ? null : Uri.parse("file://" + val);
                ref = new CallRef(this.extra, "onReceiveValue"
                        , new Class<?>[]{Uri.class}, new Object[]{u});
            }
            ref.invoke();
            // Dropping the callback makes a repeated post fall through to the msg check and return
            // instead of answering twice.
            this.extra = null;
            return;
        }
        // Without a value the single-value callback is still invoked, with a null Uri when
        // LangUtil.isEmpty(val) holds, so the waiting callback still gets an answer.
        Uri u = LangUtil.isEmpty(val) ? null : Uri.parse("file://" + val);
        CallRef ref = new CallRef(this.extra, "onReceiveValue"
                , new Class<?>[]{Uri.class}, new Object[]{u});
        ref.invoke();
        this.extra = null;
    }

    /**
     * Relies on core and mode having been stored by post(AjwxPort, int) before this task runs.
     */
    public void run() {
        this.open(this.core, this.mode);
    }

    public void post(Object res) {
        if(this.msg == 7 || this.msg == 8) {
            if(extra != null) {
                setFileResult((String) res);
                return;
            }
        }

        if(this.msg <= 1000) return;

        switch (this.msg) {
            case 1002:
            case 1003: {
                // With a target, a null result is forwarded as null; otherwise the paths are
                // uploaded with multi false, which the config in extra can still switch on.
                if(this.target != null) {
                    if(res == null) {
                        target.post(null);
                        return;
                    }
                    String[] arr = ((String) res).split("\t");
                    upload(false, arr);
                    return;
                }
                if(res == null) return;
                String[] files = ((String) res).split("\t");
                JsonModal arr = new JsonModal(true);
                for(int i = 0; i < files.length; i++) {
                    arr.push(false);
                    arr.put("status", 0);
                    arr.put("progress", 0);
                    // Only .mp4 entries get uri, name, duration and rotate; other files keep just
                    // status 0 and progress 0.
                    if(files[i].endsWith(".mp4")) {
                        // An absolute path is probed with ChatCamera.getVideoMeta. Otherwise the
                        // metadata is a prefix, so "1200,90/v/a.mp4" gives duration 1200, rotate
                        // 90 and the path "/v/a.mp4", which replaces files[i] so the upload reads
                        // the real file.
                        if(files[i].charAt(0) == '/') {
                            int[] meta = ChatCamera.getVideoMeta(files[i]);
                            arr.put("duration", meta[0]);
                            arr.put("rotate", meta[1]);
                        } else {
                            // "duration,rotate" precedes the path
                            int idx = files[i].indexOf('/');
                            String[] val = files[i].substring(0, idx).split(",");
                            arr.put("duration", Integer.parseInt(val[0]));
                            arr.put("rotate", Integer.parseInt(val[1]));
                            files[i] = files[i].substring(idx);
                        }
                        arr.put("uri", WebScaledView.SECURITY_PROTOCOL + files[i]);
                        arr.put("name", files[i].substring(files[i].lastIndexOf('/') + 1));
                    }
                    arr.pop();
                }
                // The page receives the list before any upload starts, with every entry at status
                // 0.
                if(this.core instanceof AuxiPost) {
                    ((AuxiPost)this.core).onMessage((View) this.core
                            , String.format("_ot_upload_call(%s)", arr), null);
                }
                // The parameter type arrays pick the three-argument onUploadStart and
                // four-argument onUploadEnd overloads, starting at index 0.
                TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart"
                        , new Class<?>[]{JsonModal.class, String[].class, int.class}
                        , new Object[]{arr, files, 0}
                        , "onUploadEnd"
                        , new Class<?>[]{JsonModal.class, String[].class, int.class, Object.class}
                ));
                break;
            }
            case 1004: {
                if(this.target != null) {
                    if(res == null) {
                        target.post(null);
                        return;
                    }
                    String[] arr = ((String) res).split("\t");
                    // a leading "/" or URL entry precedes the file paths
                    boolean isURL = false;
                    if(arr[0].equals("/") || arr[0].contains("://")) {
                        isURL = true;
                    }
                    int pos = isURL ? 1 : 0;
                    // If the marker entry is all there is, as in a result of just "/", pos equals
                    // the length and the target gets null.
                    if(pos >= arr.length) {
                        this.target.post(null);
                        return;
                    }
                    if(isURL) {
                        arr = Arrays.copyOfRange(arr, 1, arr.length);
                    }
                    // Several paths force multi mode, so "/\t/a.jpg\t/b.jpg" uploads two files and
                    // posts the whole result list.
                    upload(arr.length > 1, arr);
                    return;
                }
                if(res == null) return;
                String[] arr2 = ((String) res).split("\t");
                boolean isURL = false;
                if(arr2[0].equals("/") || arr2[0].contains("://")) {
                    isURL = true;
                }
                int pos = isURL ? 1 : 0;
                if(pos >= arr2.length) return;
                if(isURL) {
                    arr2 = Arrays.copyOfRange(arr2, 1, arr2.length);
                }
                // Unlike 1002 and 1003, every entry here gets uri and name, whatever its
                // extension.
                JsonModal arr3 = new JsonModal(true);
                for(int i = 0; i < arr2.length; i++) {
                    arr3.push(false);
                    arr3.put("status", 0);
                    arr3.put("uri", WebScaledView.SECURITY_PROTOCOL + arr2[i]);
                    arr3.put("name", arr2[i].substring(arr2[i].lastIndexOf('/') + 1));
                    arr3.put("progress", 0);
                    arr3.pop();
                }
                if(this.core instanceof AuxiPost) {
                    ((AuxiPost)this.core).onMessage((View) this.core
                            , String.format("_ot_upload_call(%s)", arr3), null);
                }
                TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart"
                        , new Class<?>[]{JsonModal.class, String[].class, int.class}
                        , new Object[]{arr3, arr2, 0}
                        , "onUploadEnd"
                        , new Class<?>[]{JsonModal.class, String[].class, int.class, Object.class}
                ));
                break;
            }
        }
    }
    /**
     * Reads the config in extra once. multi forces list mode; raw skips uploading and posts what
     * CdnUploadTask.readPaths or readPath return; baseUrl makes the whole config the arg passed to
     * CdnUploadTask.upload, and without it arg stays null.
     */
    private void upload(boolean multi, String[] arr)
    {
        JsonModal arg = null;
        if(this.extra != null) {
            JsonModal cfg = new JsonModal(this.extra);
            this.extra = null;
            if(cfg.optBoolean("multi")) {
                multi = true;
            }
            if(cfg.optBoolean("raw")) {
                if(multi) {
                    target.post(CdnUploadTask.readPaths(FixUtil.fixMain(core), arr));
                } else {
                    target.post(CdnUploadTask.readPath(FixUtil.fixMain(core), arr[0]));
                }
                return;
            }
            if(cfg.exist("baseUrl")) {
                arg = cfg;
            }
        }
        JsonModal rel = new JsonModal(true);
        TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart"
                , new Class<?>[]{boolean.class, JsonModal.class, JsonModal.class, String[].class, int.class}
                , new Object[]{multi, arg, rel, arr, 0}
                , "onUploadEnd"
                , new Class<?>[]{boolean.class, JsonModal.class, JsonModal.class, String[].class, int.class, Object.class}
        ));
    }
    /**
     * Uploads file i with a MIME type guessed from its name, such as image/jpeg for photo.jpg, or
     * null for an unknown extension. It returns its arguments with the upload result appended,
     * matching onUploadEnd's parameters.
     */
    public Object onUploadStart(boolean multi, JsonModal arg, final JsonModal rel
                , final String[] arr, int i)
    {
        File file = new File(arr[i]);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new Object[]{multi, arg, rel, arr, i
                , CdnUploadTask.upload(FixUtil.fixMain(core), file, type, arg)};
    }
    public Object onUploadEnd(boolean multi, JsonModal arg, final JsonModal rel
                            , final String[] arr, int i, Object res)
    {
        // Stops the chain without posting to the target once the host activity is finishing.
        if(FixUtil.fixMain(this.core).isFinishing()) return null;
        // A failed upload, with a null result, is left out of rel instead of failing the batch.
        if(res != null) rel.put(res);
        i = i + 1;
        if(i < arr.length) {
            return new Object[]{multi, arg, rel, arr, i};
        }
        // For three files where the second fails, rel holds two results: multi mode posts both,
        // single mode posts only the first, and "{}" is posted when none succeeded.
        if(multi) {
            target.post(rel);
        } else {
            if(rel.length() == 0) {
                target.post("{}");
            } else {
                Object val = rel.opt(0);
                target.post(val);
            }
        }
        return null;
    }

    /**
     * Same as the five-argument overload, but with no upload config.
     */
    public Object onUploadStart(final JsonModal arr, final String[] files, int i)
    {
        File file = new File(files[i]);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new Object[]{arr, files, i
                , CdnUploadTask.upload(FixUtil.fixMain(core), file, type, null)};
    }
    public Object onUploadEnd(final JsonModal arr, final String[] files, int i, Object res)
    {
        if(FixUtil.fixMain(this.core).isFinishing()) return null;
        // Selects element i of the list so the status writes land on that file's entry, and pop
        // steps back out.
        arr.asModal(i);
        if(res != null) {
            // Status 2 and progress 100 mark success, and the response fields are merged into the
            // entry through LangUtil.join; -1 marks a failure.
            arr.put("status", 2);
            arr.put("progress", 100);
            JsonModal data = (JsonModal) res;
            LangUtil.join(arr.toGeneric(), data.toGeneric());
        } else {
            arr.put("status", -1);
        }
        arr.pop();
        // The full list is re-sent after every file so the page can update each entry as it
        // finishes.
        if(this.core instanceof AuxiPost) {
            ((AuxiPost)this.core).onMessage((View) this.core
                    , String.format("_ot_upload_call(%s)", arr), null);
        }
        i = i + 1;
        // Returning the next arguments continues the chain; null ends it after the last file.
        if(i < files.length) {
            return new Object[]{arr, files, i};
        }
        return null;
    }

    /**
     * 打开界面，mode 为 -3 时按 3 打开并限制最多 10 个
     */
    public void open(AjwxPort core, int type) {
        this.core = core;
        this.mode = type;

        JsonModal cfg = new JsonModal(false);
        // Types 3 and -3 request the system option; every other type gets a fresh JsonModal(false)
        // with nothing put in it.
        if(type == 3 || type == -3) {
            cfg = new JsonModal(false);
            cfg.put("system", true);

            if(type == -3) {
                this.mode = 3;
                cfg.put("max", 10);
                type = 3;
            }
        }
        AuxiTaskPage.open(core, type, cfg, this);
    }
    /**
     * 打开界面
     */
    public void open(AjwxPort core, int type, Object cfg) {
        // Passes the caller's config unchanged, so -3 gets no special handling here.
        this.core = core;
        this.mode = type;
        AuxiTaskPage.open(core, type, cfg, this);
    }

    /**
     * 投递到任务调度执行
     */
    public void post(AjwxPort core, int type) {
        // Stores core and type for run(), which opens the page with them.
        this.core = core;
        this.mode = type;
        TaskDispatcher.post(this);
    }

    /**
     * Returns this for chaining, as in new ThirdTask(1004, cfg).setTarget(post).open(core, type).
     */
    public ThirdTask setTarget(AjwxPost post) {
        this.target = post;
        return this;
    }
}
