/*
 * Runs one platform task picked by a mode (map picker, gallery, file chooser, camera, QR scanner,
 * contact chooser) from a transparent page, and hands its result to a waiting AjwxTask. open
 * stores the optional extra and task in the activity's shared data and opens this page. onLoad
 * reads them back, and onShow starts the action chosen by mode. Results come in through onMessage
 * or post and go through postTask, which delivers at most once. Each path then reaches cancel,
 * which queues run to finish the activity with a fade. screenCapture is a separate static helper
 * that needs no page.
 */
package com.elleno.onetalk.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.app.TransparentTaskActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.ContactChooser;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxPost;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.io.File;

public class AuxiTaskPage implements AuxiPort, AuxiPost, OnShowEvent, TaskPort, Runnable, AjwxPost {

    /**
     * The extra and task are passed through the activity's shared data under KEY_EXTRA and
     * KEY_RESP rather than in the page data; onLoad reads them back under the same keys. A null
     * argument writes nothing, so that key is not set by this call.
     */
    public static void open(AjwxPort context, int mode, Object extra, AjwxTask task) {
        CoreActivity main = FixUtil.fixMain(context);
        if (extra != null) main.setShared(KEY_EXTRA, extra);
        if (task != null) main.setShared(KEY_RESP, task);
        JsonModal modal = new JsonModal(false);
        modal.put("mode", mode);
        FixUtil.openFadePage(context, AuxiTaskPage.class, TransparentTaskActivity.class, null, modal);
    }

    public static final String KEY_RESP = "task_page_resp";
    public static final String KEY_EXTRA = "task_page_extra";
    /**
     * Selects the action in onShow: 1 map, 2 gallery, 3 file chooser, 4 camera, 5 QR scanner, 6
     * contacts; any other value starts nothing.
     */
    private int mode;
    /**
     * Set to null by postTask after the first post, so later results and cancel calls post nothing
     * more.
     */
    private AjwxTask task;
    private AuxiModal modal; private TaskActivity main;
    /**
     * Options read by the open* methods; openAmap, openGallery and openQRScanner clear it after
     * reading, the others leave it set.
     */
    private Object extra;

    @Override
    public View onLoad(Object agency, int width, int height, JsonModal data) {
        modal = new AuxiModal(agency); main = (TaskActivity) modal.getMain();
        AuxiLayout base = new AuxiLayout(main); base.setAgency(this);
        int black = main.getResColor(R.color.alert_shadow);
        modal.getBase().setBackgroundColor(black);
        modal.getBase().setTintShadow(black);
        MainRootRender.setTitleColor(main);
        mode = data.optInt("mode");
        // Either value may be null when open was given null for it.
        task = (AjwxTask) main.getShared(KEY_RESP, true);
        extra = main.getShared(KEY_EXTRA, true);
        return base;
    }

    private void openAmap() {
        main.setTaskPort(this);
        JsonModal extra;
        if(this.extra != null) {
            // The options are copied and the field cleared. The entry name "amap" matches the type
            // that onMessage treats as a plain return and the shared key that cancel reads the map
            // result from.
            extra = new JsonModal(this.extra); this.extra = null;
        } else {
            extra = new JsonModal(false);
        }
        extra.put("entry", "amap");
        FixUtil.openAmap(main.baseLayout.getWebParent(), "选择位置", extra);
    }

    private void openGallery() {
        main.setTaskPort(this);
        // Defaults when no extra is given: one item, no video, not original, exif mode 0.
        int mode = 1; boolean video = false; boolean original = false; int exif = 0;
        if(extra != null) {
            JsonModal modal = new JsonModal(extra);
            // "multi" raises the limit to 20, and "max" overrides either default. For example
            // {multi:true} gives 20, {multi:true,max:9} gives 9, and {} gives 1.
            mode = modal.optBoolean("multi") ? 20 : 1;
            mode = modal.optInt("max", mode);
            video = modal.optBoolean("video", false);
            original = modal.optBoolean("original", false);
            exif = modal.optInt("exifMode", 0);
            extra = null;
        }
        ChatGallery.matisse(main, mode, video, original, exif);
    }

    private void openFileChooser() {
        main.setTaskPort(this);
        // Default limit is 10. With "system" it drops to 1, and "max" overrides either value.
        int mode = 10; Uri uri = null; boolean system = false;
        if(extra != null) {
            JsonModal modal = new JsonModal(extra);
            uri = (Uri) modal.opt("uri");
            system = modal.optBoolean("system");
            mode = system ? 1 : 10;
            mode = modal.optInt("max", mode);
        }
        // The system chooser only receives a multi-select flag, true when the limit is above 1;
        // for example system with max 5 gives true. The other chooser gets the count and the start
        // uri.
        if(system) {
            ChatFileChooser.launch(main, mode > 1);
        } else {
            ChatFileChooser.charles(main, mode, uri);
        }
    }

    private void openCamera() {
        if(extra != null) {
            JsonModal modal = new JsonModal(extra);
            // "system" defaults to true. When it is false the custom recorder opens in mode 2 for
            // video or 3 for photo.
            if(!modal.optBoolean("system", true)) {
                int mode = modal.optBoolean("video") ? 2 : 3;
                ChatCamera.record(main, mode, true, modal); //open customed camera
                return;
            }
            // open system camera
            if(modal.optBoolean("video")) {
                // A system-camera video request goes through record with mode 4 instead of the
                // photo path below.
                ChatCamera.record(main, 4, true, modal); //视频模式
                return;
            }
        }
        //1.生产下个保存路径
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // If the pictures directory is missing and cannot be created, nothing is launched and no
        // result is posted.
        if (!picDir.exists() && !picDir.mkdirs()) { //创建目录不成功
            return;
        }
        // The file name is IMG_ followed by year, month and day, an underscore, and hour, minute
        // and second of the current time, all taken from one timestamp by the %< back-references.
        File picFile = new File(String.format("%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg", picDir.getAbsolutePath(), System.currentTimeMillis()));
        //2.打开系统摄像
        ChatCamera.launch(main, picFile.getAbsolutePath());
    }

    private void  openQRScanner() {
        main.setTaskPort(this);
        int mode = 2;
        if(extra != null) {
            JsonModal extra = new JsonModal(this.extra); this.extra = null;
            // Base value 2 when "open" is true (its default) or 1 when false, plus 4 times "mode".
            // For example open false with mode 1 gives 1 + 4 = 5.
            mode = extra.optBoolean("open", true) ? 2 : 1;
            if (extra.exist("mode")) {
                mode += extra.optInt("mode") * 4;
            }
        }
        JsonModal data = new JsonModal(false);
        data.put("analyse", mode);
        data.put("entry", "qr_scanner");
        FixUtil.openFadePage(main.baseLayout.getWebParent(), AuxiQRCodeScannerPage.class, TaskActivity.class, null, data);
    }

    private void openContactChooser() {
        boolean pick;
        // "all" becomes the pick flag, false without extra. This page is handed over as the
        // callback.
        if(this.extra != null) pick = new JsonModal(this.extra).optBoolean("all");
        else pick = false;
        ContactChooser.launch(main, this, pick);
    }

    /**
     * Clearing task right after posting is what makes delivery one-shot.
     */
    private void postTask(Object result) {
        if(task == null) return;
        task.post(result); task = null; //发送任务结果
    }

    @Override
    public void response(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onShow(View port) {
        if (this.mode == 1) {
            openAmap(); //打开地图页面
        } else if(mode == 2) {
            openGallery(); //打开相册
        } else if(mode == 3) {
            openFileChooser(); //选择文件
        } else if(mode == 4) {
            openCamera(); //打开摄像
        } else if(mode == 5) {
            openQRScanner(); //打开扫描页面
        } else if(mode == 6) {
            openContactChooser(); //打开联系人选择页面
        }
    }

    @Override
    public void onMessage(View port, String data, String type) {
        if(type == null) return;
        // Map and scanner messages carry no data here; cancel fetches their results from shared
        // data instead.
        if("amap".equals(type) || "qr_scanner".equals(type)) {
            cancel(); //正常返回
        } else if("gallery".equals(type)) {
            postTask(data); cancel(); //返回结果
        } else if("file_charles".equals(type)) {
            postTask(data); cancel(); //返回结果
        } else if("camera".equals(type)) {
            postTask(data); cancel(); //返回结果
        } else if("file_chooser".equals(type)) {
            postTask(data); cancel(); //返回结果
        }
    }

    @Override
    public void cancel() {
        // Only a still-pending task gets a result here. Modes 1 and 5 read it under the entry name
        // the page was opened with; other modes post nothing from cancel.
        if(task != null) {
            if(this.mode == 1) {
                Object result = main.getShared("amap", true);
                postTask(result); //返回选择结果
            } else if(mode == 5) {
                Object result = main.getShared("qr_scanner", true);
                postTask(result); //返回扫描结果
            }
        }
        // Finishing is queued through TaskDispatcher instead of calling finish directly inside the
        // callback.
        TaskDispatcher.post(this);
    }

    @Override
    public void run() {
        // The static flag is set before finish so the closing transition fades.
        CoreActivity.TRANSITION_FINISH_FADE = true; this.main.finish();
    }

    @Override
    public void post(Object result) {
        // Callback entry (for example from the contact chooser): deliver the result, then close
        // like any other return.
        postTask(result); cancel();
    }

    /**
     * 截取当前窗口：图片存入共享数据，其键名发给 task（没有窗口时发 null）
     */
    public static void screenCapture(AjwxPort context, final AjwxTask task) {
        final CoreActivity main = FixUtil.fixMain(context);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                View root = main.getWindow() != null ? main.getWindow().getDecorView() : null;
                // Zero-sized views are rejected first, since Bitmap.createBitmap throws for a
                // width or height of 0.
                if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
                    task.post(null);
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // The time-based key lets several captures coexist in shared data; the caller
                // reads the bitmap back with the posted key.
                String key = "screen_capture_" + System.currentTimeMillis();
                main.setShared(key, bitmap);
                task.post(key);
            }
        });
    }

}
