/*
 * Downloads one chat image off the main thread and, on success, tells the content adapter's
 * Callbacks which message id is ready. execute takes the activity, the uri and, optionally, an
 * Integer rotation in degrees that is applied to the downloaded file.
 */
package com.elleno.onetalk.fix.chat;

import android.os.AsyncTask;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 *
 * 异步下载图片
 *
 */

public class ChatImageTask extends AsyncTask<Object, Integer, Boolean> {

    /**
     * Weak, so a pending download does not keep the callbacks target alive. If that target is gone
     * when the task finishes, the result is dropped.
     */
    private WeakReference<ChatContentAdapter.Callbacks> mReference;
    private long mId;

    public ChatImageTask(ChatContentAdapter.Callbacks callbacks, long id){
        mReference = new WeakReference<>(callbacks);
        mId = id;
    }

    @Override
    protected Boolean doInBackground(Object... objects) {
        boolean result = false;
        CoreActivity activity = (CoreActivity) objects[0];
        String uri = (String) objects[1];
        // A uri containing "://" is fetched as an absolute address and never rotated. Otherwise
        // the relative download is rotated in place when a third argument is given.
        if (uri.indexOf("://") != -1) {
            File downloadFile = CdnDownloadTask.downloadAbsolute(activity, uri);
            result = downloadFile != null;
        } else {
            File downloadFile = CdnDownloadTask.download(activity, uri);
            if (downloadFile != null) {
                if (objects.length > 2){
                    int degree = (Integer)objects[2];
                    AssistUtil.rotateBitmap(downloadFile.getAbsolutePath(), degree);
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (isCancelled()) {
            return;
        }
        ChatContentAdapter.Callbacks callbacks = mReference.get();
        if (result && callbacks != null){
            callbacks.onImageLoaded(mId);
        }
    }

}
