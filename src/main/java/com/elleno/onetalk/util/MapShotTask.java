/*
 * Handles a map screenshot: draws a marker at the bitmap's centre, saves it as JPEG, uploads it
 * through CdnUploadTask and moves the file to the cache path for the returned URL. onMapScreenShot
 * hands the bitmap to a TaskSafeRef on TaskDispatcher, which names onUploadStart as the work step
 * and onUploadEnd as the completion step. onUploadEnd then writes "url" into the shared result and
 * finishes the activity, with or without a URL.
 */
package com.elleno.onetalk.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.elleno.app.CoreActivity;
import com.elleno.map.MapApi;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;

/**
 * 地图截取图片上传任务
 */
public class MapShotTask implements MapApi.MapScreenShotListener {

    /**
     * Activity that supplies resources and file paths and is finished when the upload ends.
     */
    private CoreActivity main;
    /**
     * Receives the "url" key only when the upload returned a URL; otherwise it is left unchanged.
     */
    private JsonModal result;
    public MapShotTask(CoreActivity main, JsonModal result){
        this.main = main;
        this.result = result;
    }
    /**
     * MapScreenShotListener
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        // With no screenshot there is nothing to upload, so the activity is finished without a
        // URL.
        if(bitmap == null){
            onUploadEnd(null);
        }else{
            // The work method takes one Bitmap and the completion method one String, matching the
            // single-element array onUploadStart returns.
            TaskSafeRef task = new TaskSafeRef(this,
                    "onUploadStart", new Class[]{ Bitmap.class }, new Object[]{ bitmap },
                    "onUploadEnd", new Class[]{ String.class });
            TaskDispatcher.push(task);
        }
    }
    /**
     * 上传任务开始
     */
    public Object[] onUploadStart(Bitmap bitmap){
        File imgfile;
        FileOutputStream fos = null;
        // The JPEG is always written to the same file_map path, so each shot overwrites the last.
        String imgpath = AppUtil.getFilePath(main, main.getString(R.string.file_map));
        String cdnurl = null;
        try {
            Resources res = main.getResources();
            // If the marker cannot be decoded, the screenshot is saved without it.
            Bitmap mark = BitmapFactory.decodeResource(res, R.drawable.marker);
            if(mark != null) {
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                float iW = res.getDimension(R.dimen.map_mark_width);
                float iH = res.getDimension(R.dimen.map_mark_height);
                // The marker is centred on the shot; e.g. width 1080 and iW 60 give left 510 and
                // right edge 570.
                float left = (bitmap.getWidth() - iW) / 2;
                float top = (bitmap.getHeight() - iH) / 2;
                canvas.drawBitmap(mark, null, new RectF(left, top, left + iW, top + iH), paint);
            }
            imgfile = new File(imgpath);
            fos = new FileOutputStream(imgfile);
            // Quality 90; if compress returns false, nothing is uploaded and cdnurl stays null.
            if(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                // The stream is closed and nulled before the upload so the cleanup below does not
                // close it again.
                fos.close();
                fos = null;
                // The bitmap is recycled before the upload to free memory, so it must not be used
                // after this point.
                bitmap.recycle();//先回收，留出资源
                bitmap = null;
                cdnurl = (String)CdnUploadTask.upload(main, imgfile,
                        URLConnection.guessContentTypeFromName(imgfile.getName()), 0);
                // On success the local JPEG is moved to the URL's cache path, and missing parent
                // folders are created first.
                if(cdnurl != null){
                    String cdnpath = CdnUploadTask.getCachePath(main, cdnurl);
                    File cdnfile = new File(cdnpath);
                    File direct = cdnfile.getParentFile();
                    if(!direct.exists()) direct.mkdirs();
                    imgfile.renameTo(cdnfile);
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and whatever cdnurl holds by then is still returned.
            Logger.t("MapShotTask", "upload map error", e);
        }
        // Only reached with an open stream when an exception came before the normal close.
        if(fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                Logger.t("MapShotTask", "close error", e);
            }
        }
        // Single-element array matching the String parameter of onUploadEnd.
        return new Object[]{ cdnurl };
    }
    /**
     * 上传任务结束
     */
    public void onUploadEnd(String cdnurl){
        // A null baseLayout is taken as an already finished activity, so neither result nor finish
        // is touched.
        if(main.baseLayout == null) return;//Activity已结束
        if(cdnurl != null){
            result.put("url", cdnurl);
        }
        main.finish();
    }

}
