package com.elleno.onetalk.view.tv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreMock;

import java.io.File;
import java.net.URLConnection;

/**
 * Data cleanup (Settings → 数据清理). Deletes the kinds of file ticked in AuxiManageDataFileView (images, videos,
 * documents) that were last changed before the chosen age, from the app's download cache and the public Pictures,
 * Movies and Download folders its pages save to. Each cleanup is reported to entry, so the settings page recounts
 * its storage when this page closes.
 */
public class AuxiManageDataPage implements AuxiPort {

    private CoreActivity main;
    private String entry;
    private AuxiManageDataFileView mFileView;

    @Override
    public View onLoad(Object object, int width, int height, JsonModal extra) {
        CoreModal modal = new CoreModal(object);
        this.main = modal.getMain();
        this.entry = extra.optString("entry");

        mFileView = new AuxiManageDataFileView();
        LinearLayout ll = new LinearLayout(main);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(mFileView.onLoad(main), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvClear = new TextView(main);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(6);
        gd.setColor(Color.parseColor("#3093FF"));
        tvClear.setBackground(gd);
        tvClear.setGravity(Gravity.CENTER);
        tvClear.setText("清理");
        tvClear.setTextColor(Color.WHITE);
        tvClear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WebCoreMock.getGlobalSize(48));
        pl.topMargin = WebCoreMock.getGlobalSize(20);
        ll.addView(tvClear, pl);

        AuxiLayout root = new AuxiLayout(main);
        // The content is 60% of screen width, centred, as on the other settings pages.
        root.addView(ll, new FrameLayout.LayoutParams((int) (0.6 * main.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        root.setAgency(this);
        return root;
    }

    private void clear() {
        JsonModal data = mFileView.getData();
        // An empty modal: no kind is ticked.
        if (data.length() == 0) {
            CommonUtil.toast("请选择要清理的文件类型");
            return;
        }
        final boolean image = data.optBoolean("image");
        final boolean video = data.optBoolean("video");
        final boolean file = data.optBoolean("file");
        // "全部" gives minus one day, so the limit lies ahead and every file is older.
        final long limit = System.currentTimeMillis() - data.optLong("time");
        final File[] dirs = {
                new File(AppUtil.getFilePath(main, main.getString(R.string.file_caches))),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)};
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (File dir : dirs) {
                    count += delete(dir, image, video, file, limit);
                }
                final int deleted = count;
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtil.toast(String.format("已清理%d个文件", deleted));
                        mFileView.reset();
                        main.setFreePost(true, null, entry);
                    }
                });
            }
        });
    }

    /** Deletes, under dir, the files of the chosen kinds last changed before limit; returns how many. */
    private static int delete(File dir, boolean image, boolean video, boolean file, long limit) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return 0;
        int count = 0;
        for (File f : list) {
            if (f.isDirectory()) {
                count += delete(f, image, video, file, limit);
                continue;
            }
            int type = AuxiPreviewFilePage.getFileType(URLConnection.guessContentTypeFromName(f.getName()));
            boolean chosen = type == AuxiPreviewFilePage.TYPE_IMAGE ? image
                    : type == AuxiPreviewFilePage.TYPE_VIDEO ? video : file;
            if (chosen && f.lastModified() < limit && f.delete()) {
                count++;
            }
        }
        return count;
    }
}
