package com.elleno.onetalk.view.tv;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.TaskDispatcher;

import java.io.File;

/**
 * 文件预览: 已下载的文件交给系统打开, 否则先下载; 按MIME类型给出文件的分类和图标。
 */
public class AuxiPreviewFilePage {
    /** 图片 */
    public static final int TYPE_IMAGE = 288;
    /** 视频 */
    public static final int TYPE_VIDEO = 320;

    public static void openFile(String url, String mime, String title) {
        CoreActivity main = CoreActivity.getActivity(-1);
        // With no activity or no URL, nothing happens and no toast is shown.
        if (main == null || url == null) return;
        File file = new File(CdnUploadTask.getCachePath(main, url));
        if (file.exists()) {
            // Any exception from openBrowser, such as no app for the type, ends in the toast
            // rather than leaving this method.
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), mime);
            } catch (Exception e) {
                CommonUtil.toast("找不到打开此文件的应用");
            }
        } else {
            TaskDispatcher.push(new CdnDownloadTask(main, url));
            CommonUtil.toast("文件正在下载");
        }
    }

    /** 图片、视频, 其它为0 */
    public static int getFileType(String mime) {
        // A null type, as guessContentTypeFromName gives for an unknown extension, returns 0, the
        // same as any type that is not an image or a video.
        if (mime == null) return 0;
        if (mime.startsWith("image/")) return TYPE_IMAGE;
        if (mime.startsWith("video/")) return TYPE_VIDEO;
        return 0;
    }

    public static int getIconResId(String mime) {
        if (mime == null) return R.drawable.cloud_file;
        if (mime.startsWith("image/")) return R.drawable.cloud_file_image;
        if (mime.startsWith("video/")) return R.drawable.cloud_file_video;
        if (mime.startsWith("audio/")) return R.drawable.cloud_file_audio;
        // The checks run in order, so image, video and audio win before the document test. The
        // openxmlformats prefix covers the newer Office formats: "text/plain" gets the document
        // icon, and "application/zip" falls through to cloud_file.
        if (mime.startsWith("text/") || mime.equals("application/pdf") || mime.equals("application/msword")
                || mime.equals("application/vnd.ms-powerpoint") || mime.equals("application/vnd.ms-excel")
                || mime.startsWith("application/vnd.openxmlformats")) {
            return R.drawable.cloud_file_doc;
        }
        return R.drawable.cloud_file;
    }
}
