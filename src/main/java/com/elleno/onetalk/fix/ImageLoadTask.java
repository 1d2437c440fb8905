/*
 * Downloads an image off the UI thread, then reloads it through ImageCacheManager and shows it in
 * an ImageView. The view is held only weakly, so a discarded view can still be collected. execute
 * expects the activity and the path, plus an optional Integer rotation that is applied to the
 * downloaded file.
 */
package com.elleno.onetalk.fix;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask<Object, Integer, Bitmap> {
    private boolean isHideHint;
    private WeakReference<ImageView> mReference;
    public ImageLoadTask(ImageView view) {
        this(view, false);
    }
    public ImageLoadTask(ImageView view, boolean hideHint) {
        mReference = new WeakReference<>(view);
        this.isHideHint = hideHint;
    }
    @Override
    protected Bitmap doInBackground(Object... params) {
        CoreActivity activity = (CoreActivity) params[0];
        String path = (String) params[1];
        // In hide-hint mode, paths containing "://" are fetched as absolute URLs. All other paths
        // go through the regular download, which may rotate the file first.
        if(isHideHint && path.indexOf("://") != -1) {
            if(CdnDownloadTask.downloadAbsolute(activity, path) != null) {
                return ImageCacheManager.addBitmapToCache(path); // 存储到缓存，并返回
            }
        } else {
            File file = CdnDownloadTask.download(activity, path);
            if(file != null) {
                if(params.length > 2) {
                    AssistUtil.rotateBitmap(file.getAbsolutePath(), (Integer)params[2]);
                }
                return ImageCacheManager.addBitmapToCache(path); // 存储到缓存，并返回
            }
        }
        return null;
    }
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(isCancelled()) return ; // 如果取消了，就不更新图片
        ImageView view = mReference.get();
        if(view != null && bitmap != null) {
            if(isHideHint) {
                // The hint is taken to be the sibling just before the image. It is hidden only
                // when the image sits at child index 2 or later.
                ViewGroup group = (ViewGroup) view.getParent();
                int index = group.indexOfChild(view);
                if(index > 1) {
                    View hintView = group.getChildAt(index - 1);
                    hintView.setVisibility(View.GONE);
                }
            }
            view.setImageBitmap(bitmap);
            view.setVisibility(View.VISIBLE);
        }
    }
}
