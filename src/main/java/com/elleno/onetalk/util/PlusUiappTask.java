/*
 * Turns a numeric msg request into a file picker page (AuxiTaskPage), uploads what the user picks,
 * and delivers one result string to the caller's AjwxTask. run chooses the page from msg, and the
 * AjwxTask from uploadTask receives the picked paths. It starts a CustomCdnUploadTask for a single
 * file, or a CustomCdnUploadMulti when the paths are tab-separated. Both upload classes end in
 * handleUploadResult, which may add file names for msg 4 and then calls postTask. The inner
 * classes share msg and extra with the outer object. task is cleared after its first post, so
 * later results are dropped. The onStart and onEnd callbacks show toasts during multi-file
 * uploads.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;

import java.io.File;
import java.net.URLConnection;

public class PlusUiappTask implements Runnable, CdnUploadMulti.Callback {
    private CoreActivity main;
    private AjwxTask task;
    /**
     * Selects both the page and the upload path; 106 is rewritten to 6 inside run.
     */
    private int msg;
    /**
     * For msg 4 this holds options ("multi", "max", "withName"), gains the picked paths under
     * "result", and is set to null once consumed.
     */
    private Object extra;

    public PlusUiappTask(CoreActivity main, int msg, Object extra, AjwxTask task) {
        this.main = main;
        this.msg = msg;
        this.extra = extra;
        this.task = task;
    }
    /**
     * Delivers at most once: after this, handleUploadResult sees task == null and ignores any
     * later result.
     */
    private void postTask(Object data) {
        task.post(data);
        task = null;
    }

    @Override
    public void run() {
        // msg 103 and msg 3 open the same page type 4 and differ only in quality, 3 versus 2; both
        // upload the single picked file.
        if (msg == 103) {
            JsonModal page3 = new JsonModal(false);
            page3.put("quality", 3);
            page3.put("meta", false);
            AuxiTaskPage.open(main.baseLayout.getWebParent(), 4, page3, uploadTask());
            return;
        }
        if (msg == 106) {
            // Rewriting 106 to 6 makes the post handler treat the selection as a multi-file
            // upload, just like msg 6. It differs from msg 6 only by max 10 and no "video" key.
            msg -= 100;

            JsonModal page1 = new JsonModal(false);
            page1.put("max", 10);
            page1.put("original", true);
            AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, page1, uploadTask());
            return;
        }

        if (msg == 2) {
            JsonModal page1 = new JsonModal(false);
            page1.put("launch", true);
            AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, page1, uploadTask());
            return;
        }
        if (msg == 3) {
            JsonModal page4 = new JsonModal(false);
            page4.put("quality", 2);
            page4.put("meta", false);
            AuxiTaskPage.open(main.baseLayout.getWebParent(), 4, page4, uploadTask());
            return;
        }
        if (msg == 4) {
            JsonModal page3 = new JsonModal(false);
            page3.put("launch", true);
            page3.put("text", "发送文件");
            // The page limit comes from extra only when "multi" is true, defaulting to 9 when
            // extra has no "max".
            if (extra != null && extra instanceof JsonModal) {
                JsonModal extraObj = (JsonModal) extra;
                if (extraObj.optBoolean("multi")) {
                    page3.put("max", extraObj.optInt("max", 9));
                }
            }
            AuxiTaskPage.open(main.baseLayout.getWebParent(), 3, page3, uploadTask());
            return;
        }
        if (msg == 6) {
            JsonModal page1 = new JsonModal(false);
            page1.put("max", 9);
            page1.put("video", true);
            page1.put("original", true);
            AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, page1, uploadTask());
        }
    }
    /**
     * The picker reports its choice through post, with several paths joined by tabs; run is
     * intentionally empty.
     */
    private AjwxTask uploadTask() {
        return new AjwxTask() {
            @Override
            public void run() {
            }

            @Override
            public void post(Object data) {
                String fileUrl = data != null
                        ? String.valueOf(data)
                        : null;
                // An empty or null selection drops msg 4's extra and reports null at once, without
                // any upload.
                if (LangUtil.isEmpty(fileUrl)) {
                    if (msg == 4 && extra != null) {
                        extra = null;
                    }
                    postTask(null);
                    return;
                }

                // Paths are split on tabs and uploaded one by one, e.g. "a.jpg\tb.mp4" becomes two
                // files, with this object receiving the progress callbacks.
                if (msg == 6) {
                    String[] files = fileUrl.split("\t");
                    TaskDispatcher.push(new CustomCdnUploadMulti(main, files, PlusUiappTask.this));
                    return;
                }
                // For msg 4, extra's "result" records what was picked, an array when multi and the
                // raw data otherwise, so handleUploadResult can derive file names from it.
                if (msg == 4 && extra != null && extra instanceof JsonModal) {
                    JsonModal page3 = (JsonModal) extra;
                    if (page3.optBoolean("multi")) {
                        String[] files = fileUrl.split("\t");
                        page3.put("result", files);
                        TaskDispatcher.push(new CustomCdnUploadMulti(main, files, PlusUiappTask.this));
                        return;
                    }
                    page3.put("result", data);
                }
                // Return type 2 makes onForeground pass the whole upload JSON as text.
                TaskDispatcher.push(new CustomCdnUploadTask(main, fileUrl, 2));
            }
        };
    }
    /**
     * An empty result becomes "{}". For msg 4 with "withName", each result gains a "name" equal to
     * the text after the last "/" of the matching picked path, e.g. "/sdcard/doc/report.pdf" gives
     * "report.pdf", and a path without "/" is used whole. For an array result, element i is paired
     * with path i, and null elements are skipped.
     */
    private void handleUploadResult(String result) {
        if (task == null)
            return;

        if (LangUtil.isEmpty(result)) {
            result = "{}";
        } else if (msg == 4 && extra != null && extra instanceof JsonModal) {
            JsonModal resultObj = new JsonModal(result);
            JsonModal extraObj = (JsonModal) extra;
            if (extraObj.optBoolean("withName")) {
                if (resultObj.isArray() && extraObj.asModal("result") != null) {
                    for (int i = 0; i < resultObj.length(); i++) {
                        if (resultObj.asModal(i) == null)
                            continue;

                        String items = extraObj.optString(i);
                        String name = items.substring(items.lastIndexOf("/") + 1);
                        resultObj.put("name", name);
                        resultObj.pop();
                    }
                    extraObj.pop();
                } else {
                    String items = extraObj.optString("result");
                    String name = items.substring(items.lastIndexOf("/") + 1);
                    resultObj.put("name", name);
                }
            }
            result = resultObj.toString();
            extra = null;
        }
        postTask(result);
    }


    /**
     * index is zero-based and is shown one-based, e.g. onStart(0, 3) gives the arguments 1 and 3.
     */
    @Override
    public void onStart(int index, int size) {
        toast(R.string.uploading_multi, index + 1, size);
    }
    /**
     * CustomCdnUploadMulti passes index == size only when every file succeeded; any other value is
     * a failure and shows the multi-file message when more than one file was sent.
     */
    @Override
    public void onEnd(int index, int size) {
        if (index == size)
            return;

        if (size > 1) {
            toast(R.string.uploading_error);
        } else {
            CommonUtil.toast("文件上传失败");
        }
    }
    private void toast(int res, Object... args) {
        CommonUtil.toast(main.getString(res, args));
    }


    /**
     * Uploads one file in the background. In the foreground the result is formatted by returnType:
     * 1 gives url, a tab and cid; 2 gives the whole JSON; anything else gives url. A failed upload
     * passes null, which handleUploadResult turns into "{}".
     */
    class CustomCdnUploadTask extends CdnUploadTask {
        private File src;
        private int returnType;
        private JsonModal cdnResult;

        public CustomCdnUploadTask(CoreActivity main, String path, int ret) {
            super(main, path, ret);

            src = new File(path);
            returnType = ret;
        }

        @Override
        public boolean onBackground() {
            String contentType = URLConnection.guessContentTypeFromName(src.getName());
            cdnResult = upload(PlusUiappTask.this.main, src, contentType, null);
            return true;
        }
        @Override
        public boolean onForeground() {
            String fileUrl = null;
            if (cdnResult != null) {
                switch (returnType) {
                    case 1:
                        fileUrl = cdnResult.getString("url") + "\t" + cdnResult.getString("cid");
                        break;

                    case 2:
                        fileUrl = cdnResult.toString();
                        break;

                    default:
                        fileUrl = cdnResult.getString("url");
                        break;
                }
            }
            handleUploadResult(fileUrl);
            return false;
        }
    }
    /**
     * Each background pass uploads list[index] and appends a non-null result to the cdnResult
     * array, and each foreground pass advances index.
     */
    class CustomCdnUploadMulti extends CdnUploadMulti {
        private String[] list;
        private Callback callback;
        private int index;
        private JsonModal cdnResult;

        public CustomCdnUploadMulti(CoreActivity field, String[] list, Callback callback) {
            super(field, list, callback);
            this.list = list;
            this.callback = callback;

            index = 0;
            cdnResult = new JsonModal(true);
        }

        @Override
        public boolean onBackground() {
            if (callback != null) {
                callback.onStart(index, list.length);
            }

            File file = new File(list[index]);
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            JsonModal cdnResult = CdnUploadTask.upload(PlusUiappTask.this.main, file, contentType, null);
            if (cdnResult != null) {
                this.cdnResult.put(cdnResult);
            }
            return true;
        }
        @Override
        public boolean onForeground() {
            // Without a baseLayout it stops without calling handleUploadResult, so task receives
            // nothing.
            if (PlusUiappTask.this.main.baseLayout == null) {
                return false;
            }

            boolean next = false;
            index += 1;
            // index equals cdnResult.length() only while every file so far has succeeded, and then
            // it continues while files remain. Any failure stops at once, e.g. with 3 files and
            // the second failing, index is 2 but the length is 1, so onEnd(1, 3) runs and one
            // result is posted.
            if (index == cdnResult.length()) {
                next = index < list.length;
                if (!next && callback != null) {
                    callback.onEnd(list.length, list.length);
                }
            } else {
                if (callback != null) {
                    callback.onEnd(cdnResult.length(), list.length);
                }
            }

            if (next) {
                return true;
            }

            // Full or partial results are posted as one JSON array string.
            handleUploadResult(cdnResult.toString());
            return false;
        }
    }
}
