/*
 * Shows a full-screen image page: onLoad reads options from ext, puts the local image at path into
 * an ImageZoomView, and wires the back, save, original and more buttons. Tapping the original
 * label downloads the full-size image on a TaskSafeRef job and swaps it in, after which save
 * copies the new file. The static copy is also used by other views to write an image or video into
 * the public Pictures or Movies folder. destroy recycles the bitmap and detaches the zoom view.
 */
package com.elleno.onetalk.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.ExternalFileHelper;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.ImageZoomView;

import java.io.File;
import java.util.Locale;

public class AuxiZoomPage implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
    private CoreActivity main;
    private TextView tipView;
    private ImageZoomView zoomView;
    private TextView orgView;
    private String path;
    private Bitmap bitmap;
    private String original;
    private String entry;

    @Override
    public View onLoad(Object core, int ox, int ow, JsonModal ext) {
        CoreModal modal = new CoreModal(core);
        main = modal.getMain();
        AuxiLayout layout = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_zoom_view);
        layout.setAgency(this);
        layout.setOnTouchListener(this);

        layout.findViewById(R.id.zoom_back).setOnClickListener(this);
        View saveBtn = layout.findViewById(R.id.zoom_save);
        saveBtn.setOnClickListener(this);

        tipView = (TextView) layout.findViewById(R.id.zoom_text);
        orgView = (TextView) layout.findViewById(R.id.zoom_original);
        // With an original URL, the label is shown with its byte size appended when size is
        // positive; without one, notSaved hides the save button.
        original = ext.optString("original");
        if (original != null) {
            long size = ext.optLong("size");
            if (size > 0) {
                String title = String.format(Locale.US, "%s(%s)",
                        orgView.getText(), AssistUtil.toByteUnit(size));
                orgView.setText(title);
            }
            orgView.setOnClickListener(this);
            orgView.setVisibility(View.VISIBLE);
        } else if (ext.optBoolean("notSaved")) {
            saveBtn.setOnClickListener(null);
            saveBtn.setVisibility(View.GONE);
        }

        path = ext.optString("path");
        if (path != null) this.show();

        entry = ext.optString("entry");
        if (entry != null) {
            // An entry containing "matisse" gets a watermark, and since that word has 7 letters,
            // an entry of exactly "matisse" returns without the more button.
            if (entry.contains("matisse")) {
                WatermarkDrawable.setView(layout, 1);
                if (entry.length() == 7) return layout;
            }
            View more = layout.findViewById(R.id.zoom_more);
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(this);
        }
        return layout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.zoom_back:
                main.finish();
                break;
            case R.id.zoom_save:
                if (path != null) this.copy();
                break;
            case R.id.zoom_original:
                this.download();
                break;
            case R.id.zoom_more:
                main.setFreePost(true, null, entry);
                main.finish();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes every touch that reaches the layout itself.
        return true;
    }

    @Override
    public void destroy() {
        main = null;
        if (zoomView != null) {
            ((ViewGroup) zoomView.getParent()).removeView(zoomView);
            zoomView = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Decodes the file at path; on failure only the tip text (load failed) is shown. The zoom view
     * goes in at index 0, so the layout's other controls stay drawn above it.
     */
    private void show() {
        Bitmap bitmap = AssistUtil.decodeBigBitmap(path);
        if (bitmap == null) {
            tipView.setText("加载失败");
            tipView.setVisibility(View.VISIBLE);
        } else {
            ViewGroup layout = (ViewGroup) tipView.getParent();
            this.bitmap = bitmap;
            zoomView = new ImageZoomView(main);
            zoomView.setImage(this.bitmap);
            layout.addView(zoomView, 0);
        }
    }

    /**
     * Saves file to the public Movies folder when type is 1 and to Pictures otherwise, naming it
     * VID or IMG, the current local time as yyyyMMdd_HHmmss, and the source extension. So "a.png"
     * with type 0 becomes IMG_<yyyyMMdd>_<HHmmss>.png, and a name without a dot gets .jpg, or .mp4
     * for videos.
     */
    public static void copy(CoreActivity main, File file, int type) {
        File movies = Environment.getExternalStoragePublicDirectory(type == 1
                ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);
        String name = file.getName();
        int ndx = name.lastIndexOf('.');
        String ext = ndx != -1 ? name.substring(ndx) : type == 1 ? ".mp4" : ".jpg";
        String path = String.format("%s/%s_%tY%<tm%<td_%<tH%<tM%<tS%s", movies.getAbsolutePath(),
                type == 1 ? "VID" : "IMG", System.currentTimeMillis(), ext);
        File last = new File(path);
        boolean okay;
        // A plain file copy is used unless the device runs exactly API 29 and both AppUtil values
        // are set; in that case ExternalFileHelper writes under the same name, and a non-null
        // result counts as success.
        if (AppUtil.externalPath == null || AppUtil.uriOfPublic == null ||
                Build.VERSION.SDK_INT != Build.VERSION_CODES.Q) { //Q必须用MediaStore
            okay = DataUtil.copyFile(file, last);
        } else if (type == 1) {
            okay = null != ExternalFileHelper.createMovie(main, last.getName(), file);
        } else {
            okay = null != ExternalFileHelper.createPicture(main, last.getName(), file);
        }
        if (okay) {
            // On success, the media scanner is asked to index the new path and a toast shows where
            // the file went.
            Uri uri = Uri.fromFile(last);
            //通知系统重新索引文件
            main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            CommonUtil.toast((type == 1 ? "视频" : "图片") +
                "已保存到：" + last.getAbsolutePath());
        } else {
            CommonUtil.toast((type == 1 ? "视频" : "图片") + "保存失败");
        }
    }

    private void copy() {
        File file = new File(path);
        if (!file.exists()) {
            CommonUtil.toast("图片无法找到");
            return;
        }
        AuxiZoomPage.copy(main, file, 0);
    }

    private void download() {
        orgView.setText("下载中");
        // The listener is removed first, so a second tap cannot start a parallel download.
        orgView.setOnClickListener(null);
        // TaskSafeRef names onStartDownload and onCompleteDownload by string, so both must keep
        // these names and parameter types.
        TaskDispatcher.push(new TaskSafeRef(this,
            "onStartDownload", new Class[]{String.class}, new Object[]{original},
            "onCompleteDownload", new Class[]{File.class}));
    }

    public Object[] onStartDownload(String origin) {
        File file = CdnDownloadTask.download(main, origin);
        // Returns null instead of a result once destroy has cleared main.
        return main != null ? new Object[]{file} : null;
    }

    public void onCompleteDownload(File file) {
        if (file == null) {
            orgView.setText("下载失败");
        } else {
            Bitmap bitmap = AssistUtil.decodeBigBitmap(file.getAbsolutePath());
            if (bitmap == null) {
                orgView.setText("加载失败");
            } else {
                orgView.setVisibility(View.GONE);
                ViewGroup layout = (ViewGroup) orgView.getParent();
                // The old zoom view is removed and its bitmap recycled before the new one is
                // added, and path then points at the original, so save copies it.
                if (zoomView != null) {
                    layout.removeView(zoomView);
                    zoomView = null;
                    this.bitmap.recycle();
                    this.bitmap = null;
                }
                this.path = file.getAbsolutePath();
                this.bitmap = bitmap;
                zoomView = new ImageZoomView(main);
                zoomView.setImage(this.bitmap);
                layout.addView(zoomView, 0);
            }
        }
    }
}
