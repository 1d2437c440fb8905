/*
 * Uploads a list of local files one at a time through CdnUploadTask.upload, one file per
 * background/foreground round. When the rounds end it posts the collected results to the front as
 * "cdn". index is the shared cursor: onBackground uploads list[index], and onForeground advances
 * it and decides whether another round runs. The optional Callback receives progress as (done,
 * total) counts.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskSafeUi;

import java.io.File;
import java.net.URLConnection;

public class CdnUploadMulti extends TaskSafeUi {
    public static interface Callback {
        public void onStart(int done, int total);
        public void onEnd(int done, int total);
    }
    private CoreActivity main;
    private String[] list;
    private JsonModal cdnConfig;
    private Callback callback;

    private JsonModal cdnResult;
    private int index;

    public CdnUploadMulti(CoreActivity main, String[] list,
                          Callback callback) {
        this(main, list, null, callback);
    }
    public CdnUploadMulti(CoreActivity main, String[] list, JsonModal cdnConfig,
                          Callback callback) {
        this.main = main; this.list = list;
        this.cdnConfig = cdnConfig;
        this.callback = callback;

        this.cdnResult = new JsonModal(true);
    }

    @Override public boolean onBackground() {
        if (callback != null) callback.onStart(index, list.length);

        // list must hold at least one path, since the first round reads list[0].
        File src = new File(list[index]);
        String mime = URLConnection.guessContentTypeFromName(src.getName());
        JsonModal cdnJson = CdnUploadTask.upload(main, src, mime, cdnConfig);
        // A failed upload adds nothing, so the result count falls behind index.
        if (cdnJson != null) cdnResult.put(cdnJson);
        return true;
    }
    @Override public boolean onForeground() {
        // Without a base layout nothing is posted and no further rounds run.
        if (main.baseLayout == null) return false;

        boolean next = false;
        // Three files where the second fails: after round one, index and count are both 1, so it
        // continues. After round two, index is 2 but count is 1, so onEnd(1, 3) fires and only the
        // first result is posted.
        if (++index != cdnResult.length()) {
            if (callback != null) callback.onEnd(cdnResult.length(), list.length);
        } else if (index < list.length) {
            next = true; // 继续处理列表
        } else if (callback != null) {
            callback.onEnd(list.length, list.length);
        }

        if (next) return true;
        main.baseLayout.postToFront(cdnResult.toString(), "cdn");
        return false;
    }
}
