package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.branonex.biscuit.Biscuit;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.gallery.MatisseEditor;
import com.elleno.onetalk.gallery.PlusAlbumFactory;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.List;

/**
 * Picks images (and videos) from the device and posts their paths, joined by tabs, to the front
 * as "gallery" (null when nothing was picked). matisse opens the in-app album (with editing);
 * launch the system's image picker. Images are sent compressed unless originals are asked for,
 * or the EXIF data must stay (exif 1; -1 strips it); with meta, a video's path gets its
 * "duration,rotation" in front.
 */
public class ChatGallery implements TaskPort {
    public static final int REQUEST_GALLERY = 247;
    public static final int REQUEST_PICK = 248;
    public static final String MSG_GALLERY = "gallery";

    private final TaskActivity main;
    private final boolean meta;
    private final boolean compress;

    private ChatGallery(TaskActivity main, boolean meta, boolean compress) {
        this.main = main;
        this.meta = meta;
        this.compress = compress;
    }

    public static void matisse(CoreActivity main, int max) {
        open(main, max, true, true, false, 0);
    }

    public static void matisse(CoreActivity main, int max, boolean meta) {
        open(main, max, meta, true, false, 0);
    }

    public static void matisse(CoreActivity main, int max, JsonModal extra) {
        matisse(main, max, true, extra);
    }

    /** extra may ask for "video" (default true), "original" and "exifMode". */
    public static void matisse(CoreActivity main, int max, boolean meta, JsonModal extra) {
        boolean video = extra == null || extra.optBoolean("video", true);
        boolean original = extra != null && extra.optBoolean("original", false);
        int exif = extra != null ? extra.optInt("exifMode", 0) : 0;
        open(main, max, meta, video, original, exif);
    }

    public static void matisse(CoreActivity main, int max, boolean video, boolean original, int exif) {
        open(main, max, false, video, original, exif);
    }

    private static void open(CoreActivity main, int max, boolean meta, boolean video, boolean original, int exif) {
        // Only a TaskActivity takes the result; elsewhere the front hears at once that nothing was picked.
        if (!(main instanceof TaskActivity)) {
            main.baseLayout.postToFront(null, MSG_GALLERY);
            return;
        }
        TaskActivity aTask = (TaskActivity) main;
        boolean compress = exif == -1 || (!original && exif != 1);
        aTask.setTaskPort(new ChatGallery(aTask, meta, compress));
        try {
            Matisse.from(main)
                    .choose(video ? MimeType.ofAll() : MimeType.ofImage(), false)
                    .theme(com.zhihu.matisse.R.style.Matisse_Dracula)
                    .countable(max > 1)
                    .maxSelectable(max)
                    .gridExpectedSize(main.getResources().getDimensionPixelSize(com.zhihu.matisse.R.dimen.grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .originalEnable(original)
                    .albumFactory(new PlusAlbumFactory())
                    .albumEditor(new MatisseEditor())
                    .justPreview(false)
                    .forResult(REQUEST_GALLERY);
        } catch (Exception err) {
            CommonUtil.toast(R.string.error_opening);
            aTask.setTaskPort(null);
            main.baseLayout.postToFront(null, MSG_GALLERY);
        }
    }

    /** The system's image picker, for one image. */
    public static void launch(CoreActivity main) {
        if (!(main instanceof TaskActivity)) return;
        TaskActivity aTask = (TaskActivity) main;
        aTask.setTaskPort(new ChatGallery(aTask, false, false));
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            main.startActivityForResult(intent, REQUEST_PICK);
        } catch (Exception err) {
            CommonUtil.toast(R.string.error_opening);
            aTask.setTaskPort(null);
            main.baseLayout.postToFront(null, MSG_GALLERY);
        }
    }

    @Override
    public void cancel() {
        Matisse.reset();
        main.baseLayout.postToFront(null, MSG_GALLERY);
    }

    @Override
    public void response(int requestCode, int resultCode, Intent data) {
        main.setTaskPort(null);
        String result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_PICK) {
                Uri uri = data.getData();
                if (uri != null) result = AppUtil.getAbsolutePath(main, uri);
            } else {
                List<String> paths = Matisse.obtainPathResult(data);
                if (paths != null && !paths.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String path : paths) {
                        if (path == null) continue;
                        if (sb.length() > 0) sb.append('\t');
                        sb.append(prepare(path));
                    }
                    if (sb.length() > 0) result = sb.toString();
                }
            }
        }
        Matisse.reset();
        main.baseLayout.postToFront(result, MSG_GALLERY);
    }

    private String prepare(String path) {
        String mime = java.net.URLConnection.guessContentTypeFromName(path);
        if (mime != null && mime.startsWith("video")) {
            if (!meta) return path;
            int[] videoMeta = ChatCamera.getVideoMeta(path);
            return videoMeta[0] + "," + videoMeta[1] + path;
        }
        if (!compress || "image/gif".equals(mime)) return path;
        String[] out = new String[1];
        Biscuit.with(main).path(path).originalName(true).build().syncCompress(out);
        return out[0] != null ? out[0] : path;
    }
}
