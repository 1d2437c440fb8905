/*
 * Title bar for a file preview: the back button navigates away through postOrBack(entry), and the
 * save button copies the file at path into public storage. The file type comes from the MIME type
 * guessed from the file name. Two types are saved to the pictures directory under a timestamped
 * name and announced to the media scanner. All other types go to the downloads directory under the
 * title text, and the result is reported with a toast.
 */
package com.elleno.onetalk.view.tv;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.CommonUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;

import java.io.File;
import java.net.URLConnection;

public class AuxiFileTitleBar implements AuxiPort, View.OnClickListener {
    private AuxiModal modal;
    private CoreActivity main;
    private String entry;
    /**
     * Display name from the info modal; it is also the file name used when saving to downloads.
     */
    private String title;
    private String path;

    @Override
    public View onLoad(Object obj, int cnt, int sn, JsonModal info) {
        modal = new AuxiModal(obj);
        main = modal.getMain();
        entry = info.optString("entry");
        title = info.optString("text");
        path = info.optString("path");
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.tv_topbar_right_bottom);

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(title);
        ImageView iv = view.findViewById(R.id.iv_back);
        iv.setImageResource(R.drawable.navi_back_icon);

        view.findViewById(R.id.btn_back_home).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        // Changes the background of the activity's shared base layout, not just this bar.
        modal.getMain().baseLayout.setBackgroundResource(R.color.plus_page_bg);
        return view;
    }

    @Override
    public void onClick(View view) {
        int idx = view.getId();
        if (idx == R.id.btn_save) {
            // Stays false when path is null, the file does not exist or the copy fails; each of
            // these ends in the failure toast.
            boolean flag = false;
            if (null != path) {
                File src = new File(path);
                if (src.exists()) {
                    String mime = URLConnection.guessContentTypeFromName(src.getName());
                    int mType = AuxiPreviewFilePage.getFileType(mime);

                    String dPath, dFile;
                    boolean scanDone = false;
                    if (mType == 288) {
                        dPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        // Example: a currentTimeMillis of 1234 gives otexport1234.jpg, so saves
                        // made in different milliseconds get different names.
                        dFile = String.format("otexport%d.jpg", System.currentTimeMillis());
                        scanDone = true;
                    } else if (mType == 320) {
                        dPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        dFile = String.format("otexport%d.mp4", System.currentTimeMillis());
                        scanDone = true;
                    } else {
                        dPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                        dFile = title;
                    }

                    File dst = new File(String.format("%s/%s", dPath, dFile));
                    flag = DataUtil.copyFile(src, dst);
                    // Only files put in the pictures directory are broadcast to the media scanner,
                    // and only after a successful copy.
                    if (flag && scanDone) {
                        Uri uri = Uri.fromFile(dst);
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
                        main.sendBroadcast(intent);
                    }
                }
            }
            if (flag) {
                CommonUtil.toast("保存成功");
            } else {
                CommonUtil.toast("保存失败");
            }
            return;
        }

        // Any click other than save leaves through postOrBack with the stored entry.
        modal.postOrBack(entry);
    }
}
