/*
 * Starts photo capture or video recording for the current TaskActivity and reports the resulting
 * file path to the front with the "camera" message. launch and record first delete the target file
 * and register a ChatCamera as the activity's task port. They then start either a system camera
 * intent or the in-app record page, all under request code 0xf2. response later receives the
 * activity result and posts the path, or null if no file exists, while a failure to start clears
 * the port and posts null at once. getDuration and getVideoMeta read timing and rotation from a
 * finished video.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.RecordActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.view.AuxiRecordPage;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.File;

public class ChatCamera implements TaskPort {
    /**
     * meta decides whether an "ext" value returned with the result is joined to the front of the
     * path.
     */
    private TaskActivity main; private String src; private boolean meta;
    public static final String MSG_CAMERA = "camera";

    private ChatCamera(TaskActivity main, String src, boolean meta){
        this.main = main; this.src = src; this.meta = meta;
    }
    private ChatCamera(TaskActivity main, String src){ this(main, src, true); }
    //--------------------------------------------------------------------------------
    public static void launch(CoreActivity main, String src){
        if(!(main instanceof TaskActivity)) return;
        TaskActivity _main = (TaskActivity)main;
        // The old file is removed first because response accepts any file that exists at src, so a
        // leftover would pass for a fresh photo.
        DataUtil.deleteFile(new File(src), false);
        _main.setTaskPort(new ChatCamera(_main, src));
        try {
            AppUtil.openCamera(main, 0xf2, src);
        } catch(Exception e) {
            CommonUtil.toast(R.string.error_opening);
            _main.setTaskPort(null); main.baseLayout.postToFront(null, "camera");
        }
    }
    public static void launch(CoreActivity main) {
        String src = AppUtil.getFilePath(main, main.getString(R.string.file_camera_take));
        launch(main, src);
    }
    //--------------------------------------------------------------------------------
    private static void openRecord(Activity main, String src, int quality) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri uri = Uri.fromFile(new File(src));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // With the system recorder the quality goes straight through: 0 asks for low quality and 1
        // for high.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
        main.startActivityForResult(intent, 0xf2);
    }
    private static String openRecord(int quality, AjwxPort main, String src, JsonModal extra){
        switch(quality){
            // For the in-app page, quality 0 turns ".../rec.mp4" into ".../rec" and deletes
            // ".../rec.jpg". Quality 1 targets ".../rec.jpg" instead and clears it.
            case 0: // 去掉扩展名并删除预生成文件
                src = src.substring(0, src.lastIndexOf('.'));
                DataUtil.deleteFile(new File(src + ".jpg"), false);
                break;
            case 1:
                src = src.substring(0, src.lastIndexOf('.')) + ".jpg";
                DataUtil.deleteFile(new File(src), false);
                break;
        }
        JsonModal value = new JsonModal(false);
        value.put("key", AuxiRecordPage.class.getSimpleName());
        value.put("intent", RecordActivity.class.getSimpleName());
        value.put("fadeIn", true); value.put("fadeOut", true);
        value.put("post_code", 0xf2);
        // extra, or an empty object when it is null, is nested under "extra", and src is written
        // inside it before pop.
        value.push("extra", (extra == null) ? false : extra);
        value.put("src", src);
        value.pop();
        // Opens the record page through the web parent's script bridge, asking for a result with
        // code 0xf2.
        AjwxUtil.runAjwxTask(main, "open", value, null);
        return src;
    }
    public static void record(CoreActivity main, int quality, JsonModal extra){
        record(main, quality, false, extra);
    }
    public static void record(CoreActivity main, int quality, boolean meta){
        record(main, quality, meta, null);
    }
    public static void record(CoreActivity main, int quality){
        record(main, quality, true, null);
    }
    public static void record(CoreActivity main, int quality, boolean meta, JsonModal extra){
        // Only a TaskActivity takes the result; elsewhere the front hears at once that nothing was taken.
        if(!(main instanceof TaskActivity)) { main.baseLayout.postToFront(null, "camera"); return; }
        TaskActivity _main = (TaskActivity)main;
        String src = AppUtil.getFilePath(main, main.getString(R.string.file_camera_record));
        DataUtil.deleteFile(new File(src), false);
        ChatCamera _camera = new ChatCamera(_main, src, meta);
        _main.setTaskPort(_camera);
        try {
            // Qualities 2 and up open the in-app page with quality - 2; 0 and 1 use the system
            // recorder.
            if(quality > 1) {
                String result = openRecord(quality - 2, main.baseLayout.getWebParent(), src, extra);
                // When the page is told to write elsewhere, the port keeps that path so that
                // response checks the right file.
                if(result != src) _camera.src = result;
            } else {
                openRecord(main, src, quality);
            }
        } catch(Exception e) {
            CommonUtil.toast(R.string.error_opening);
            _main.setTaskPort(null); main.baseLayout.postToFront(null, "camera");
        }
    }
    //--------------------------------------------------------------------------------
    public static int getDuration(String src){
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        String meta = null;
        try {
            retr.setDataSource(src);
            meta = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch(Exception e) {
            Logger.t("ChatCamera", "get duration error", e);
        }
        try { retr.release(); } catch (java.io.IOException e) { Logger.t("ChatCamera", "release error", e); }
        if(LangUtil.isEmpty(meta)) return 0;
        return Integer.parseInt(meta);
    }
    public static int[] getVideoMeta(String src){
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        String duration = null, rotation = null;
        try {
            retr.setDataSource(src);
            duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Rotation is read only on API 17 and above; older devices report 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API级别17及以上的设备
                rotation = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            }
        } catch(Exception e) {
            Logger.t("ChatCamera", "get video meta error", e);
        }
        try { retr.release(); } catch (java.io.IOException e) { Logger.t("ChatCamera", "release error", e); }
        // Index 0 holds the duration in ms and index 1 the rotation in degrees; each stays 0 when
        // unknown.
        int[] result = new int[]{ 0, 0 };
        if(LangUtil.hasLength(duration)) result[0] = Integer.parseInt(duration);
        if(LangUtil.hasLength(rotation)) result[1] = Integer.parseInt(rotation);
        return result;
    }
    //--------------------------------------------------------------------------------
    @Override
    public void cancel() { main.baseLayout.postToFront(null, "camera"); }
    @Override
    public void response(int code, int result, Intent data) {
        // The port is cleared first, so this instance handles exactly one result.
        main.setTaskPort(null);
        String value = null;
        if(result == Activity.RESULT_OK){
            if(data != null){
                // A returned "src" replaces the planned path, as happens when the record page
                // saved to another file.
                String _src = data.getStringExtra("src");
                if(_src != null){
                    src = _src;
                    if(meta){
                        String ext = data.getStringExtra("ext");
                        if(ext != null){ // 附加元数据
                            // With meta on, ext is joined directly before the path, and this early
                            // post is the only one sent.
                            value = new File(src).isFile() ? ext + src : null;
                            main.baseLayout.postToFront(value, "camera");
                            return;
                        }
                    }
                }
            }
            // Only an existing file counts, so a cancelled or failed capture posts null.
            if(new File(src).isFile()) value = src;
        }
        main.baseLayout.postToFront(value, "camera");
    }
}
