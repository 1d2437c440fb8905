/*
 * Shows a zoomable image over a WebCoreView, loading it from a local cache file or downloading it
 * first. onLoad picks the source URL and cache file, either an avatar chosen by head or a plain
 * src, then decodes the file or starts download; both paths end in showBitmap, which swaps the
 * placeholder text for an ImageZoomView. destroy cancels a pending download and recycles the
 * bitmap.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.ImageZoomView;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.util.concurrent.Future;

public class AuxiZoomView implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
    private WebCoreView core;
    private Bitmap img;
    private TextView info;
    private ImageZoomView zoom;
    private String head, src, entry;
    private File dst;
    private Future<?> load;

    @Override
    public View onLoad(Object scope, int ox, int ow, JsonModal ext) {
        // Any other scope yields no view and leaves the other fields unset.
        core = scope instanceof WebCoreView ? (WebCoreView) scope : null;
        if (core == null) return null;
        entry = ext.optString("entry");

        View layout = core.getScaledLayout(R.layout.auxi_zoom_view_l);
        if (layout instanceof AuxiLayout) {
            ((AuxiLayout) layout).setAgency(this);
            core.setTintShadow(core.main.getResColor(android.R.color.black));
        }
        // onTouch returns true, so the layout consumes every touch and none reaches the views
        // beneath it.
        layout.setOnTouchListener(this);

        layout.findViewById(R.id.zoom_back).setOnClickListener(this);
        layout.findViewById(R.id.zoom_save).setOnClickListener(this);
        info = (TextView) layout.findViewById(R.id.zoom_text);

        head = ext.optString("head");
        if (head != null) { //优先原图
            CoreInfo setting = core.main.getSetting();
            this.src = String.format("%s/imgs/avatar/o/%s.png", setting.getCdnUrl(), head);
            this.dst = setting.getUserCacheDir(head, "head/o.png");
            // A cached original older than the cached h.png is deleted so it is downloaded again.
            if (dst.exists()) {
                File hc = setting.getUserCacheDir(head, "head/h.png");
                if (hc.exists() && hc.lastModified() > dst.lastModified()) {
                    dst.delete(); //文件是旧的
                }
            }
        } else {
            this.src = ext.getString("src");
            this.dst = new File(CdnUploadTask.getCachePathSafe(core.main, src));
        }
        if (dst.isFile()) {
            img = AssistUtil.decodeBigBitmap(dst.getAbsolutePath());
            this.showBitmap();
        } else {
            this.download();
        }
        return layout;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.zoom_back:
                // entry names a JS function, so "back" runs "back()".
                if (entry != null) core.evalJavascript(entry + "()");
                break;
            case R.id.zoom_save:
                // Saving needs a decoded image; dst is the file it was decoded from.
                if (img != null) AuxiZoomPage.copy(core.main, dst, 0);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    @Override
    public void destroy() {
        // cancel(false) does not interrupt a running download; the task checks isCancelled before
        // decoding or showing instead.
        core.setTintShadow(0);
        if (load != null) load.cancel(false);
        if (img != null) {
            if (zoom != null) {
                ((ViewGroup) zoom.getParent()).removeView(zoom);
                zoom = null;
            }
            img.recycle();
            img = null;
        }
    }

    private void download() {
        load = TaskDispatcher.push(new Runnable() {
            public void run() {
                // Avatars get a timestamp query and a no-cache header so a cached copy is not
                // served.
                if (core.main.getMainHttp().writeTo(head != null ? src + "?_=" +
                    System.currentTimeMillis() : src, null, null,
                    head != null ? new String[]{"Cache-Control", "no-cache"} : null, dst)) {
                    if (!load.isCancelled()) {
                        img = AssistUtil.decodeBigBitmap(dst.getAbsolutePath());
                    }
                } else if (head != null && !load.isCancelled()) {
                    CoreInfo setting = core.main.getSetting();
                    dst = setting.getUserCacheDir(head, "head/h.png");
                    img = AssistUtil.decodeBigBitmap(dst.getAbsolutePath());
                }
                if (!load.isCancelled()) showBitmap();
                load = null;
            }
        });
    }

    private void showBitmap() {
        // With a bitmap, the zoom view takes index 0 in the text view's parent after the text is
        // removed; without one, only the text changes.
        TaskDispatcher.postIfNot(new Runnable() {
            public void run() {
                if (img != null) {
                    ViewGroup layout = (ViewGroup) info.getParent();
                    layout.removeView(info);
                    zoom = new ImageZoomView(core.main);
                    zoom.setImage(img);
                    layout.addView(zoom, 0);
                } else {
                    info.setText("加载失败");
                }
            }
        });
    }
}
