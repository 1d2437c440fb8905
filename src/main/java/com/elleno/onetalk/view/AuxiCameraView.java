/*
 * Hosts a camera preview inside an embedded page view, and the page drives it with text commands.
 * onLoad builds the layout and works out the wanted capture size. The surface callbacks open and
 * release the camera, and control() handles restart, capture, upload, close and front/back
 * switching. A capture either saves the next preview frame as a JPEG, when the preview and picture
 * sizes match, or takes a full still picture. Both capture paths write one fixed output file, undo
 * any EXIF rotation and then release the camera. The stop flag and the take state are shared
 * across these paths; every result goes back to the page through submit().
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.branonex.biscuit.Biscuit;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.CameraShot;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.core.ViewFinderView;

/**
 * One object acts as the surface, picture, preview-frame and touch callback, and also as the
 * comparator that sorts camera sizes by height.
 */
@SuppressWarnings("deprecation")
public class AuxiCameraView implements AuxiPort, AuxiPost,
        View.OnTouchListener, SurfaceHolder.Callback,
        Camera.PictureCallback, Comparator<Camera.Size>,
        Camera.PreviewCallback {
    private WebModal core;
    /**
     * Upload settings: a map holding only raw=true when the page asked for the local file instead
     * of an upload, otherwise the cdn section, or null when neither was given.
     */
    private JsonModal cdnConfig;
    private CoreActivity main;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;

    private boolean front;
    /**
     * Preview layout mode: 2 stretches the surface over the whole view, and every other value
     * keeps the preview's aspect ratio through the two branches of getSurfacePosition.
     */
    private int scale;
    private String output;
    /**
     * cameraSize is the wanted capture size with x as the short side; displaySize is the same size
     * swapped to match the screen's orientation.
     */
    private Point cameraSize, displaySize;
    /**
     * stop is set by a close command and after each capture, so a recreated surface does not
     * reopen the camera until a restart command clears it.
     */
    private boolean isLandscape, stop;

    @Override
    public View onLoad(Object user, int cw, int ch, JsonModal cfg) {
        this.core = new WebModal(user);
        main = core.getMain();
        AuxiLayout pv = new AuxiLayout(main);
        pv.setBackgroundColor(Color.BLACK);
        pv.setAgency(this);
        pv.setOnTouchListener(this);
        // 用户参数项
        front = cfg.optBoolean("front", true);
        scale = cfg.optInt("scale");
        // 显示屏的方向
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = main.getWindowManager().getDefaultDisplay();
        // Real metrics include the system bars, so the orientation test uses the full physical
        // screen.
        display.getRealMetrics(metrics);
        isLandscape = metrics.widthPixels > metrics.heightPixels;
        // 优先使用用户指定分辨率
        int cw2 = 0, ch2 = 0;
        // width and height are read between asModal("camera") and pop(), and they override the
        // computed size only when both are nonzero.
        JsonModal cfgC = cfg.asModal("camera");
        if (cfgC != null) {
            cw2 = cfg.optInt("width");
            ch2 = cfg.optInt("height");
            cfg.pop();
        }
        // 计算一个最高的分辨率
        if (cw2 != 0 && ch2 != 0) {
            cameraSize = new Point(cw2, ch2);
        } else {
            // Example: a 1440x2560 portrait screen, or 2560x1440 in landscape, has a short side of
            // 1440, so 1080x1920 is requested. A 720-wide screen, or any short side below 1080,
            // gets 720x1280.
            cameraSize = new Point(isLandscape ? metrics.heightPixels : metrics.widthPixels
                    , isLandscape ? metrics.widthPixels : metrics.heightPixels);
            if (cameraSize.x < 1080) {// 至少720P的分辨率
                cameraSize.x = 720;
                cameraSize.y = 1280;
            } else {// 最高Full HD 1080P的分辨率
                cameraSize.x = 1080;
                cameraSize.y = 1920;
            }
        }
        // Example: in landscape a cameraSize of 1080x1920 gives a displaySize of 1920x1080. The
        // first surface layout uses that ratio until the real preview size is known.
        displaySize = new Point(isLandscape ? cameraSize.y : cameraSize.x
                , isLandscape ? cameraSize.x : cameraSize.y);
        // 拍摄的输出文件
        output = AppUtil.getFilePath(main, main.getString(R.string.file_camera_take));
        // 创建一个预览Surface视图
        mSurfaceView = new SurfaceView(main);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.setKeepScreenOn(true);
        // The camera is opened only from surfaceCreated, because the preview display needs a live
        // surface.
        mSurfaceHolder.addCallback(this);
        // cw and ch are the container size. The surface is first laid out for displaySize, then
        // corrected in fitSurfacePosition once a preview size has been chosen.
        FrameLayout.LayoutParams lp = getSurfacePosition(null, cw, ch, displaySize.x, displaySize.y);
        pv.addView(mSurfaceView, lp);
        // 创建一个矩形框
        JsonModal cfgF = cfg.asModal("finder");
        // The finder overlay covers the whole container. offset is converted to a scaled size,
        // square defaults to true, and pop() runs after both reads.
        if (cfgF != null) {
            int cfgF_offset = core.getScaledSize(cfg.optInt("offset"));
            boolean cfgF_square = cfg.optBoolean("square", true);
            cfg.pop();
            ViewFinderView vfv = new ViewFinderView(main);
            vfv.setViewFinderOffset(cfgF_offset);
            vfv.setSquareViewFinder(cfgF_square);
            pv.addView(vfv, cw, ch);
        }
        // 上传CDN的参数
        if (cfg.optBoolean("raw")) {
            cdnConfig = new JsonModal(false);
            cdnConfig.put("raw", true);
        } else if (cfg.exist("cdn")) {
            cdnConfig = cfg.optModal("cdn");
        }
        return pv;
    }

    /**
     * Builds, or resets, layout params that fill the vw x vh view. Unless scale is 2, it then
     * resizes one side to the pw:ph ratio and centres it, using half the difference as a margin.
     * Margins are reset on reuse so an earlier centring does not carry over. Example for the
     * branch other than 1: vw=1080, vh=1600, pw=1080, ph=1920 gives size=floor(1600*0.5625)=900.
     * That is not above 1080, so width becomes 900 and leftMargin becomes (1080-900)/2=90.
     */
    private FrameLayout.LayoutParams getSurfacePosition(FrameLayout.LayoutParams // 以lp重用镜头预览组件布局
            lp, int vw, int vh//并根据预览画面的宽高比，调整视图的位置及大小
            , int pw, int ph) {//play width & height: 预览画面的宽度及高度
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(vw, vh);
        } else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = vw;
            lp.height = vh;
        }
        if (scale == 2) {//使用裁剪整屏的方式
            return lp;
        }
        // 确保预览画面的缩放不拉伸变性
        float scale1 = (float) pw / ph, size;
        if (scale == 1) {//在视图范围内适应，可能有留白
            // 适应全屏宽度的大小
            size = (float) (Math.floor(vh * scale1));
            if (size < vw) {//高度不足
                scale1 = 1f / scale1;//宽高比反转
                lp.height = (int) (Math.floor(vw * scale1));
            } else {//宽度不足
                lp.width = (int) size;
            }
            if (lp.width > vw) {//居中显示
                // Here the width exceeds the view, so hd is negative and the surface shifts left
                // by half the overflow.
                int hd = vw - lp.width;
                lp.leftMargin = hd / 2;
            }
            if (lp.height > vh) {//居中显示
                int hd = vh - lp.height;
                lp.topMargin = hd / 2;
            }
        } else {//在视图范围内裁剪，不能完整显示
            // 适应全屏宽度的大小
            size = (float) (Math.floor(vh * scale1));
            if (size > vw) {//高度超出
                scale1 = 1f / scale1;//宽高比反转
                lp.height = (int) (Math.floor(vw * scale1));
            } else {//宽度超出
                lp.width = (int) size;
            }
            if (lp.width < vw) {//居中显示
                int hd = vw - lp.width;
                lp.leftMargin = hd / 2;
            }
            if (lp.height < vh) {//居中显示
                int hd = vh - lp.height;
                lp.topMargin = hd / 2;
            }
        }
        main.log.d(String.format(Locale.US, "surface: %d*%d", lp.width, lp.height), Logger.LEVEL_INFO);
        return lp;
    }

    /**
     * Re-lays the surface for the chosen preview ratio against the parent's current size. A ratio
     * already within 0.001 of the current one leaves the layout untouched.
     */
    private void fitSurfacePosition(int pw, int ph) {//修正镜头预览组件的位置
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        float scale1 = (float) lp.width / lp.height;//当前比例
        float scale2 = (float) pw / ph;//需要修改为的比例
        if (Math.abs(scale1 - scale2) < 0.001f) {//相差不超过千分之一，忽略
            return;
        }
        View parent = (View) mSurfaceView.getParent();
        lp = getSurfacePosition(lp, parent.getWidth(), parent.getHeight(), pw, ph);
        mSurfaceView.setLayoutParams(lp);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private int getCameraId() {
        int i_ = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (front) {//前置摄像头
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    i_ = i;
                    break;
                }
            } else {//后置摄像头
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    i_ = i;
                    break;
                }
            }
        }
        return i_;
    }

    /**
     * Decides whether the ratio difference vs1 beats the current best vs2. Values within 0.0001 of
     * each other win only when larger is true. Outside that band a smaller vs1 wins, and when
     * larger is true any vs1 under 0.005 also wins, so a higher resolution can replace a
     * near-exact match.
     */
    private boolean diffClose(float vs1, float vs2, boolean larger) {
        if (Math.abs(vs1 - vs2) < 0.0001f) {
            return larger;
        }
        return (vs1 < vs2 || (vs1 < 0.005f && larger));
    }

    /**
     * Picks a supported size for a wanted vw x vh (short by long) size. Camera sizes list the long
     * side first, so an exact match has width==vh and height==vw. Otherwise the list is sorted by
     * height in place and walked upward, skipping heights over 1090 and keeping the size whose
     * height/width ratio is closest to vw/vh. Returns null when the list is empty or every height
     * is over 1090.
     */
    private Camera.Size getCloselySize(int vw, int vh, List<Camera.Size> ls) {
        float ds = Float.MAX_VALUE, size;
        Camera.Size cs = null;
        //横竖屏都是横向距离相同，取分辨率更接近的
        for (Camera.Size size1 : ls) {
            if (size1.width == vh && size1.height == vw) {
                cs = size1;
                break;
            }
        }
        if (cs != null) return cs;
        // Example: the wanted size is 1080x1920 (ratio 0.5625) and the sizes are 640x480, 1280x720
        // and 1440x1080. There is no exact match. 640x480 starts with a difference of 0.1875,
        // 1280x720 has 0 and wins, and 1440x1080 has 0.1875 and loses, so 1280x720 is returned.
        Collections.sort(ls, this);//排序
        size = (float) vw / vh;//需要的宽高比
        for (Camera.Size size1 : ls) {
            if (cs == null) {//最小的分辨率
                if (size1.height > 1090) {//高于1080P
                    continue;
                }
            } else {
                // A taller size replaces the best one on a closer or near-exact ratio, while a
                // size of the same height needs a strictly closer ratio (diffClose with larger
                // false).
                if (size1.height > cs.height) {//分辨率更大
                    if (size1.height > 1090) {//高于1080P
                        continue;
                    }
                    float ds2 = Math.abs(size - (float) size1.height / size1.width);
                    if (diffClose(ds2, ds, true)) {//更接近
                        cs = size1;
                        ds = ds2;
                    }
                } else if (size1.height == cs.height) {//分辨率相同
                    float ds2 = Math.abs(size - (float) size1.height / size1.width);
                    if (diffClose(ds2, ds, false)) {//更接近
                        cs = size1;
                        ds = ds2;
                    }
                }
                continue;
            }
            cs = size1;
            ds = Math.abs(size - (float) size1.height / size1.width);
        }
        return cs;
    }

    private void setPreviewSize(Camera.Parameters mParams, int camId) {
        List<Camera.Size> sps = mParams.getSupportedPreviewSizes();
        if (sps != null && sps.size() > 0) {//寻找预览分辨率
            Camera.Size ps = getCloselySize(cameraSize.x, cameraSize.y, sps);
            if (ps != null) {
                mParams.setPreviewSize(ps.width, ps.height);
                main.log.d(String.format(Locale.US, "preview: %d*%d", ps.width, ps.height), Logger.LEVEL_INFO);
                // Preview sizes are landscape, so in portrait the surface ratio takes the height
                // as width.
                fitSurfacePosition(isLandscape ? ps.width : ps.height, isLandscape ? ps.height : ps.width);
            }
        }
        if (!isLandscape) {//竖屏
            // In portrait the preview is turned 90 degrees so it appears upright; landscape keeps
            // the default.
            mCamera.setDisplayOrientation(90);
        }
    }

    /**
     * Uses continuous video focus when it is listed; otherwise the camera's current focus mode
     * stays.
     */
    private void setFocusMode(Camera.Parameters mParams) {
        List<String> fps = mParams.getSupportedFocusModes();
        if (fps != null && fps.size() > 0) {
            for (String fm : fps) {
                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(fm)) {
                    mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    break;
                }
            }
        }
    }

    private void setPictureSize(Camera.Parameters mParams) {
        List<Camera.Size> sps = mParams.getSupportedPictureSizes();
        if (sps != null && sps.size() > 0) {//寻找最接近的分辨率
            // The target size is the same as the preview's, so the two often match and
            // takePicture(true) can save a preview frame instead.
            Camera.Size ps = getCloselySize(cameraSize.x, cameraSize.y, sps);
            if (ps != null) {
                mParams.setPictureSize(ps.width, ps.height);
                main.log.d(String.format(Locale.US, "picture: %d*%d", ps.width, ps.height), Logger.LEVEL_INFO);
            }
        }
        mParams.setPictureFormat(ImageFormat.JPEG);
        mParams.setJpegQuality(80);//照片的压缩比(0~100)
        if (!isLandscape) {//竖屏
            // setRotation makes the camera either rotate the JPEG or record the angle in EXIF (270
            // for the front camera, 90 for the back); onPictureTaken handles the EXIF case.
            mParams.setRotation(front ? 270 : 90);
        }
    }

    /**
     * All changes go onto one Parameters object and are applied by a single setParameters call.
     * Any failure is only logged, and startCamera still starts the preview with the earlier
     * settings.
     */
    private void configCamera(int camId) {
        try {
            Camera.Parameters mParams = mCamera.getParameters();
            setFocusMode(mParams);//对焦模式
            setPictureSize(mParams);//图片分辨率
            setPreviewSize(mParams, camId);//预览分辨率
            mParams.setRecordingHint(true);//设置高速模式
            if (mParams.isVideoStabilizationSupported()) {//自动操作图片已还原拍摄抖动
                mParams.setVideoStabilization(true);
            }
            mCamera.setParameters(mParams);
        } catch (Exception e) {
            main.log.d("config camera error", e);
        }
    }

    /**
     * Opens the camera chosen by front, binds it to the surface holder, configures it and starts
     * the preview. Any existing camera is released first. With no matching camera mCamera stays
     * null, and control() reports that as false.
     */
    private void startCamera() {
        if (mCamera != null) {
            stopCamera();//确保所有资源是释放的
        }
        try {
            int camId = getCameraId();
            if (camId == -1) {
                return;
            }
            mCamera = Camera.open(camId);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            configCamera(camId);
            mCamera.startPreview();
        } catch (Exception e) {
            main.log.d("start camera error", e);
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before stopping, so no pending frame callback runs
            // against a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private int take;//用于记录拍摄状态
    /**
     * Sets take to 1 and starts a capture. take becomes 2 in onPictureTaken or drops back to 0 on
     * an exception, and control() uploads only when take is 2. With usePreview and equal picture
     * and preview sizes, the next preview frame is used instead of a full still capture.
     */
    private void takePicture(boolean usePreview) {
        take = 1;//拍摄中
        try {//分辨率是否相似
            if (usePreview) {//预览的图像也能用于拍摄？
                Camera.Size cs = mCamera.getParameters().getPictureSize();
                Camera.Size ps = mCamera.getParameters().getPreviewSize();
                if (cs != null && ps != null && cs.equals(ps)) {
                    //直接将下一帧的原始预览数据存储为图片
                    mCamera.setOneShotPreviewCallback(this);
                    return;
                }
            }
            //拍摄图片
            mCamera.takePicture(null, null, null, this);
        } catch (Exception e) {
            main.log.d("take picture error", e);
            // The failure reaches the page as an unsuccessful capture: op 1 with false.
            take = 0;
            submit(1, false);
        }
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees. An unreadable file, a missing tag
     * or any other value, including flips, gives 0.
     */
    private int getExifOrientation(String path) {
        ExifInterface exifI = null;
        try {
            exifI = new ExifInterface(path);
        } catch (IOException e) {
            main.log.d("cannot read exif", e);
        }
        if (exifI != null) {
            int orientation = exifI.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        }
        return 0;
    }

    // 返回null表示已写入旋转后的图片，否则返回仍需写入的目标文件
    private File rotatePicture(byte[] data, int rotation, File output) {
        File rs = output;
        Bitmap bitmap = null, rotate = null;
        FileOutputStream fos = null;
        Matrix matrix = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                matrix = new Matrix();
                matrix.setRotate(rotation);
                rotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                fos = new FileOutputStream(output);
                rotate.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                rs = null;
            }
        } catch (Exception e) {
            main.log.d("rotate picture error", e);
        }
        if (bitmap != null) bitmap.recycle();
        if (rotate != null) rotate.recycle();
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                main.log.d("close error", e);
            }
        }
        return rs;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The bytes go to a temporary file first because ExifInterface is given a path here.
        File dst = new File(output + ".tmp");//临时文件名
        DataUtil.copyTo(data, dst, false);
        int rotation = getExifOrientation(dst.getAbsolutePath());
        main.log.d("exif orientation: " + rotation, Logger.LEVEL_INFO);
        // When no rotation is needed, or rotating fails, the unrotated temp file is renamed to the
        // output. After a successful rotation the temp file is left over and is deleted below.
        if (rotation == 0 || rotatePicture(data, rotation, new File(output)) != null) {
            dst.renameTo(new File(output));
        }
        if (dst.exists()) dst.delete();
        // Both capture paths end here, and onCaptureEnd is posted as a task rather than called
        // directly.
        take = 2;
        TaskDispatcher.post(new TaskReflex(this, "onCaptureEnd"));
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        main.log.d(String.format(Locale.US, "frame: %d", data.length), Logger.LEVEL_INFO);
        // Uses the same angles as setRotation in setPictureSize, so a picture made from a preview
        // frame is oriented like a full capture.
        int rotation = isLandscape ? 0 : (front ? 270 : 90);
        data = CameraShot.toJPEG(data, camera, rotation, 80);
        if (data != null) {
            onPictureTaken(data, camera);
        } else {
            main.log.d("preview taken fail", Logger.LEVEL_WARN);
            // When the frame cannot be converted, it falls back to a full still capture.
            takePicture(false);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Opens only when no camera is held and stop is not set. surfaceDestroyed releases the
        // camera without setting stop, so a recreated surface reopens it.
        if (mCamera == null && !stop) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // 暂无需要处理
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopCamera();
    }

    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        // Sorts ascending by height; heights are small pixel counts, so the subtraction cannot
        // overflow.
        return lhs.height - rhs.height;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;//避免穿透
    }
    ////////////////////////////////////////////////////////////////////////////////////////////

    private void submit(int op, Object param) {
        // Calls _ot_camera_control_call(param, op) in the page. param is inserted as its string
        // form without quoting, so booleans appear as true or false and null appears as null.
        core.evalJavascript(String.format("%s(%s,%d)"
                , "_ot_camera_control_call", param, op));
    }

    /**
     * Each op answers the page through submit with the same number. Restart and switch report
     * whether a camera is open. Capture reports a failure at once, or the result later from
     * onCaptureEnd. Upload answers either immediately or after a background task.
     */
    private void control(int op) {
        switch (op) {
            case 0: //重启摄像
                if (mCamera == null) {
                    // Clearing stop lets a later surface recreation reopen the camera.
                    stop = false;
                    startCamera();
                }
                submit(0, mCamera != null);
                break;
            case 1: //拍摄照片
                if (mCamera != null) {
                    takePicture(true);
                } else {
                    submit(1, false);
                }
                break;
            case 2: //上传照片
                if (take != 2) {//未拍摄
                    submit(2, null);
                } else if (cdnConfig != null && cdnConfig.optBoolean("raw")) {
                    submit(2, CdnUploadTask.readPath(main, output));
                } else {
                    // onUploadStart runs as a pushed task, and its returned array is handed to
                    // onUploadEnd, matching the single Object parameter type given here.
                    TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart", null, null,
                            "onUploadEnd", new Class[]{Object.class}));
                }
                break;
            case 3: //关闭返回
                if (mCamera != null) {
                    // stop keeps surfaceCreated from reopening the camera after the close.
                    stop = true;
                    stopCamera();
                }
                submit(3, true);
                break;
            case 4: //切换前后
                // startCamera releases the current camera before it opens the other one.
                front = !front;//当前生效
                startCamera();
                submit(4, mCamera != null);
                break;
            default:
                break;
        }
    }

    /**
     * Compresses the captured file with Biscuit synchronously and reads the compressed path from
     * the array that call fills. It then guesses the MIME type from the file name and uploads with
     * cdnConfig. The result is wrapped in a one-element array, which holds null when no capture
     * file exists.
     */
    public Object onUploadStart() {
        Object ba = null;
        File file = new File(output);
        if (file.exists()) {
            Biscuit bs = Biscuit.with(main).path(output).build();//设置图片路径
            String[] arrOutPaths = new String[1];
            bs.syncCompress(arrOutPaths);
            file = new File(arrOutPaths[0]);
            main.log.d("compress [" + file.length() + "]: " + file.getAbsolutePath(), Logger.LEVEL_INFO);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            ba = CdnUploadTask.upload(main, file, type, cdnConfig, 2);
        }
        return new Object[]{ba};
    }
    public void onUploadEnd(Object param) {
        submit(2, param);
    }
    /**
     * Runs after either capture path: the camera is released and kept closed, and the page learns
     * whether the output file exists.
     */
    public void onCaptureEnd() {
        stop = true;
        stopCamera();
        submit(1, new File(output).exists());
    }

    @Override
    public void onMessage(View context, String data, String port) {
        if ("control".equals(port)) {
            if (LangUtil.hasLength(data)) {
                // The first character is read as a digit. Only '0' to '4' select an action; any
                // other character gives a value that falls through to default.
                control(data.charAt(0) - '0');
            }
        }
    }
}
