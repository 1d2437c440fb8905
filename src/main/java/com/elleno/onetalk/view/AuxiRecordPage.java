/*
 * Runs a full-screen camera page that shows a live preview, takes a JPEG photo or records an MP4
 * clip to the path given in the launch data, and hands that path back to the host activity as its
 * result. onLoad reads the options, sizes the target and wires listeners. The surface callbacks
 * open and release the camera. onClick moves the fields start, stop, take, mode and ext through
 * the capture, review and switch steps. A photo may be rotated by the device turn reported through
 * onMessage, stamped with a watermark and tagged with EXIF time and location, while a clip gets an
 * orientation hint and returns a progress,rotation string.
 */
package com.elleno.onetalk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.map.LocateClient;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.RecordActivity;
import com.elleno.onetalk.gallery.ImageEditor;
import com.elleno.onetalk.util.CameraShot;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One instance acts as every listener, surface callback, camera callback, posted Runnable and size
 * Comparator, so all of them read and change the same fields below.
 */
public class AuxiRecordPage implements AuxiPort, AuxiPost, View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, SurfaceHolder.Callback,
        Camera.PictureCallback, Camera.AutoFocusCallback, MediaRecorder.OnErrorListener, CircleView.Callback,
        Runnable, Comparator<Camera.Size>, Camera.PreviewCallback, LocateApi.LocationListener {
    /**
     * A src ending in this suffix opens the page in video mode; the suffix is also appended when
     * src has none and the user switches to video.
     */
    public static final String EXT_MP4 = ".mp4";
    public static final String EXT_JPG = ".jpg";
    /**
     * Host activity taken from the AuxiModal; used for the window metrics, logging, string lookup,
     * setting the result and finishing.
     */
    private CoreActivity main;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private MediaRecorder mediaRecorder;
    private CircleView mCircle;
    private WatermarkView mWatermark;

    /**
     * Output path from the launch data; every writer appends ext when ext is not null.
     */
    private String src;
    /**
     * Selects the front-facing camera in getCameraId and flips the sign of every rotation worked
     * out from captureRotation.
     */
    private boolean front;
    /**
     * Portrait-shaped target, short side in x, that is snapped in onLoad to 720x1280 or 1080x1920
     * and fed to the size chooser.
     */
    private Point cameraSize;
    private boolean isLandscape;
    private boolean isExif;
    /**
     * While started, true once recording has been stopped or a taken photo is on review; run and
     * onTouch do nothing while it is set.
     */
    private boolean stop;
    /**
     * Set on the first start press that has a camera; the second start press then returns or
     * finishes instead of capturing again.
     */
    private boolean start;
    private int take; // 1: on take, 2: take back
    private int mode; // 1: take, 2: record
    /**
     * Stays null when src already ends in .mp4 or .jpg, and then src is written as is; only a src
     * with no suffix gets an ext and the long-press switch.
     */
    private String ext; // .jpg or .mp4

    /**
     * Quarter turns 0 to 3 from the orientation message, shifted by one in landscape; multiplied
     * by 90 for front or -90 for back in every rotation sum.
     */
    private int captureRotation;

    //region capture
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal auxiModal = new AuxiModal(handle);
        main = auxiModal.getMain();
        AuxiLayout container = (AuxiLayout) auxiModal.getScaledLayout(R.layout.auxi_record_page);

        container.findViewById(R.id.cam_cancel).setOnClickListener(this);
        container.findViewById(R.id.cam_start).setOnClickListener(this);
        container.findViewById(R.id.cam_stop).setOnClickListener(this);
        container.findViewById(R.id.cam_edit).setOnClickListener(this);
        // The layout passes its messages back to this page; onMessage handles the activate and
        // orientation keys.
        container.setAgency(this);
        mCircle = (CircleView) container.findViewById(R.id.cam_time);
        mCircle.setCallback(this);

        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = main.getWindowManager();
        // Real metrics include the system bars, so the short side is the full panel size.
        wm.getDefaultDisplay().getRealMetrics(metric);
        isLandscape = metric.widthPixels > metric.heightPixels;
        cameraSize = new Point();
        // x always gets the shorter side and y the longer one, whatever way the screen is held.
        cameraSize.x = isLandscape ? metric.heightPixels : metric.widthPixels;
        cameraSize.y = isLandscape ? metric.widthPixels : metric.heightPixels;
        // Snaps the target to two fixed sizes: a 1080x2340 panel gives 1080x1920, and a 720x1520
        // panel gives 720x1280.
        if (cameraSize.x < 1080) {
            cameraSize.x = 720; cameraSize.y = 1280;
        }else {
            cameraSize.x = 1080; cameraSize.y = 1920;
        }

        src = data.optString("src");
        front = data.optBoolean("front");
        // The suffix of src fixes the mode. .mp4 records with ext null, .jpg takes a photo with
        // ext null, and any other src takes a photo as src plus .jpg.
        if (src.endsWith(EXT_MP4)) {
            mode = 2;
        }else if (src.endsWith(EXT_JPG)) {
            mode = 1;
            ImageView imageView = (ImageView) container.findViewById(R.id.cam_start);
            imageView.setImageResource(R.drawable.cam_take_off);
        }else {
            mode = 1;
            ext = EXT_JPG;
            ImageView imageView = (ImageView) container.findViewById(R.id.cam_start);
            imageView.setImageResource(R.drawable.cam_take_off);
            // Long press and touch are wired only in this branch, so only a suffix-free src can
            // hold the button to record a clip instead of a photo.
            View startView = container.findViewById(R.id.cam_start);
            startView.setOnLongClickListener(this);
            startView.setOnTouchListener(this);

            TextView tipView = (TextView) container.findViewById(R.id.cam_tip);
            tipView.setVisibility(View.VISIBLE);
            tipView.setText(R.string.camera_switch);
        }

        // The local shadows the field and is copied into it just after, so later code sees the
        // same view.
        SurfaceView mSurfaceView = (SurfaceView) container.findViewById(R.id.cam_surface);
        mSurfaceView.setOnClickListener(this);
        this.mSurfaceView = mSurfaceView;
        SurfaceHolder mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.setKeepScreenOn(true);
        // The camera opens in surfaceCreated, so no camera exists until this surface is first
        // created.
        mSurfaceHolder.addCallback(this);
        this.mSurfaceHolder = mSurfaceHolder;

        if (main instanceof RecordActivity) {
            ((RecordActivity) main).startOrientation();
        }

        // The overlay is inserted one index above the preview so it draws over it; it gets the
        // whole data object, not only the watermark part.
        JsonModal watermark = data.asModal("watermark");
        if (watermark != null) {
            mWatermark = new WatermarkView(main);
            mWatermark.setOptions(data);
            int childId = container.indexOfChild(mSurfaceView);
            container.addView(mWatermark, childId + 1);
            data.pop();
        }

        // With a default of 0, EXIF tags are written unless exifMode is negative, and only then is
        // a location client started to feed onLocationChanged.
        int exifMode = data.optInt("exifMode", 0);
        main.log.d("exif mode: " + exifMode, Logger.LEVEL_INFO);
        isExif = exifMode >= 0;
        if (isExif) {
            LocateClient client = new LocateClient();
            client.start(main, this, false);
        }
        return container;
    }

    /**
     * Same path that configRecord and onPictureTaken write to; the edit button hands it to the
     * image editor.
     */
    private String getResult() {
        String result;
        if (ext != null) {
            result = src + ext;
        }else {
            result = src;
        }
        return result;
    }

    /**
     * Builds "progress,rotation", where progress is 0 when there is no circle view.
     */
    private String getVideoMeta() {
        StringBuilder meta = new StringBuilder();
        if (mCircle != null) {
            meta.append(mCircle.getProgress());
        }else {
            meta.append(0);
        }
        // Same sum as the orientation hint in configRecord. For the back camera in portrait with
        // captureRotation 1: -90 + 90 = 0. For the front camera in landscape with captureRotation
        // 3: 270. The lowest sum is -270, so one +360 brings every case into 0 to 270.
        int rotation = 0;
        if (captureRotation != 0) {
            rotation = captureRotation * (front ? 90 : -90);
        }
        if (!isLandscape) {
            rotation += (front ? -90 : 90);
        }
        if (rotation < 0) rotation += 360;
        meta.append(",").append(rotation);
        return meta.toString();
    }

    /**
     * Puts the output path, plus the video meta in video mode, into a RESULT_OK intent and closes
     * the page; the two branches differ only in whether ext is appended.
     */
    private void setResult() {
        if (ext != null) {
            Intent data = new Intent();
            data.putExtra("src", src + ext);
            if (mode == 2) data.putExtra("ext", getVideoMeta());

            main.setResult(Activity.RESULT_OK, data);
        }else {
            Intent data = new Intent();
            data.putExtra("src", src);
            if (mode == 2) data.putExtra("ext", getVideoMeta());

            main.setResult(Activity.RESULT_OK, data);
        }
        main.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Finishing without setResult leaves the default canceled result for the caller.
            case R.id.cam_cancel: {
                main.finish();
                break;
            }
            // A tap on the preview starts one autofocus pass; autoFocus throws if the preview is
            // not running, which is caught and logged, and the outcome is only logged in
            // onAutoFocus.
            case R.id.cam_surface: {
                if (mCamera != null) {
                    try {
                        mCamera.autoFocus(this);
                    } catch (Exception e) {
                        main.log.d("auto focus error", e);
                    }
                }
                break;
            }
            case R.id.cam_edit: {
                // The edit button is shown only while a taken photo is on review, so this file
                // exists when it is pressed.
                String file = getResult();
                ImageEditor.launch(main, file);
                break;
            }
            case R.id.cam_start: {
                // Second press: video mode stops and returns the clip, a photo already on disk
                // (take 2) is returned, and a photo still in progress finishes without a result.
                if (start) {
                    if (mode == 2) {
                        mCircle.stop();
                        stopRecord();
                        setResult();
                    }else if (take == 2) {
                        setResult();
                    }else {
                        main.finish();
                    }
                    break;
                }
                // Without an open camera the press is ignored and start stays false, so the next
                // press tries again.
                if (mCamera == null) {
                    break;
                }
                start = true;
                ViewGroup container = (ViewGroup) v.getParent();
                ImageView stopView = (ImageView) container.findViewById(R.id.cam_stop);
                // After a device turn the stop button is replaced by a fresh view with the same id
                // and layout params; the new view starts at zero rotation, unlike the old one that
                // setViewRotation had turned.
                if (captureRotation != 0) {
                    int index = container.indexOfChild(stopView);
                    container.removeViewAt(index);

                    ImageView newView = new ImageView(main);
                    newView.setId(R.id.cam_stop);
                    newView.setImageResource(R.drawable.cam_switch);
                    newView.setOnClickListener(this);
                    container.addView(newView, index, stopView.getLayoutParams());

                    stopView = newView;
                }
                // Video: the start icon is cleared, the stop icon shows, and recording starts
                // before the circle is started with MAX_DURATION.
                if (mode == 2) {
                    ((ImageView)v).setImageDrawable(null);
                    stopView.setImageResource(R.drawable.cam_stop_off);
                    startRecord();
                    mCircle.start(MAX_DURATION);
                }else {
                    // Photo: a preview frame is tried first when picture and preview sizes match;
                    // the result arrives later in onPictureTaken.
                    takePicture(true);
                }
                break;
            }
            case R.id.cam_stop: {
                if (start) {
                    if (mode == 2) {
                        // Fixed .mp4 src: each press toggles between stopping the recorder with an
                        // OK message and recording again into the same file.
                        if (ext == null) {
                            stop = !stop;
                            ((ImageView)v).setImageResource(stop ? R.drawable.cam_stop_on : R.drawable.cam_stop_off);
                            if (stop) {
                                mCircle.setMessage(main.getString(android.R.string.ok));
                                mCircle.stop();
                                stopRecord();
                            }else {
                                startRecord();
                                mCircle.start(MAX_DURATION);
                                mCircle.setMessage(null);
                            }
                        }else {
                            // Switched video: the first press stops the clip, the second drops
                            // back to photo mode with start cleared, so the next start press takes
                            // a photo.
                            stop = !stop;
                            ImageView stopView = (ImageView) v;
                            stopView.setImageResource(stop ? R.drawable.cam_stop_on : R.drawable.cam_switch);
                            if (stop) {
                                mCircle.setMessage(main.getString(android.R.string.ok));
                                mCircle.stop();
                                stopRecord();
                            } else {
                                mCircle.setMessage(null);
                                if (captureRotation != 0) setViewRotation(stopView, captureRotation);
                                ViewGroup container = (ViewGroup) v.getParent();
                                ImageView startView = (ImageView) container.findViewById(R.id.cam_start);
                                startView.setImageResource(R.drawable.cam_take_off);
                                start = false;
                                mode = 1;
                                ext = EXT_JPG;
                            }
                        }
                    } else if (take == 2){
                        stop = !stop;
                        ImageView stopView = (ImageView) v;
                        stopView.setImageResource(stop ? R.drawable.cam_stop_re : R.drawable.cam_switch);

                        ViewGroup container = (ViewGroup) v.getParent();
                        ImageView startView = (ImageView) container.findViewById(R.id.cam_start);
                        startView.setImageResource(stop ? R.drawable.cam_take_on : R.drawable.cam_take_off);
                        ImageView editView = (ImageView) container.findViewById(R.id.cam_edit);
                        editView.setVisibility(stop ? View.VISIBLE : View.INVISIBLE);
                        if (stop) {
                            stopCamera();
                        }else {
                            if (captureRotation != 0) setViewRotation(stopView, captureRotation);
                            start = false;
                            startCamera();
                        }
                    }
                    break;
                }
                // Before any capture the stop button switches between the front and back cameras
                // and reopens the camera.
                front = !front;
                startCamera();
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (start) return true;
        if (mode == 2) {
            mode = 1;
            ext = EXT_JPG;
        }else {
            mode = 2;
            ext = EXT_MP4;
        }
        ((ImageView)v).setImageResource(mode == 2 ? R.drawable.cam_start : R.drawable.cam_take_off);
        if (mode == 2) onClick(v);
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (start && mode == 2 && !stop) {
                onStop();
            }
        }
        return false;
    }
    //endregion

    //region camera
    private FrameLayout.LayoutParams getSurfacePosition(final int policy, FrameLayout.LayoutParams lp,
            int maxWidth, int maxHeight, int prevWidth, int prevHeight) {
        // Margins are reset first so a fresh fit does not keep offsets from an earlier one.
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(maxWidth, maxHeight);
        } else {
            lp.leftMargin = lp.topMargin = 0;
            lp.width = maxWidth; lp.height = maxHeight;
        }
        // Policy 2 stretches to the whole area, policy 1 fills the area and crops, and any other
        // value fits inside with bars.
        if (policy == 2) { // ignore ratio
            return lp;
        }
        float prevRatio = ((float) prevWidth) / prevHeight;
        // Cover example: area 1080x1920 and preview 1440x1920 (ratio 0.75): newWidth = 1440, which
        // is not below 1080, so width becomes 1440 and leftMargin = (1080 - 1440) / 2 = -180,
        // centring the crop.
        if (policy == 1) { // keep ratio, cover the max area
            int newWidth = (int) Math.floor(maxHeight * prevRatio);
            if (newWidth < maxWidth) {
                float reRatio = 1.0f / prevRatio;
                lp.height = (int) Math.floor(maxWidth * reRatio);
            }else {
                lp.width = newWidth; // keep height
            }
            if (lp.width > maxWidth) {
                lp.leftMargin = (maxWidth - lp.width) / 2;
            }
            if (lp.height > maxHeight) {
                lp.topMargin = (maxHeight - lp.height) / 2;
            }
        }else { // keep ratio, fit inside the max area
            int newWidth = (int) Math.floor(maxHeight * prevRatio);
            if (newWidth > maxWidth) {
                float reRatio = 1.0f / prevRatio;
                lp.height = (int) Math.floor(maxWidth * reRatio);
            } else {
                lp.width = newWidth; // keep height
            }
            if (lp.width < maxWidth) {
                lp.leftMargin = (maxWidth - lp.width) / 2;
            }
            if (lp.height < maxHeight) {
                lp.topMargin = (maxHeight - lp.height) / 2;
            }
        }
        main.log.d(String.format(Locale.US, "surface: %d*%d", lp.width, lp.height), Logger.LEVEL_INFO);
        return lp;
    }

    /**
     * Always uses the fit policy and the parent's current size, so it needs a laid-out parent. It
     * is reached only from the camera setup after the surface exists.
     */
    private void fitSurfacePosition(int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        // A width of 0 or below, as with match or wrap params, gives ratio 0, which never matches
        // and forces a first fit.
        float ratio = lp.width > 0 ? (float) lp.width / lp.height : 0F;
        // Skips the relayout when the ratio already agrees within 0.001.
        if (Math.abs(ratio - (float) width / height) < 0.001F) return;

        View container = (View) mSurfaceView.getParent();
        lp = getSurfacePosition(0, lp, container.getWidth(), container.getHeight(), width, height);
        mSurfaceView.setLayoutParams(lp);
    }

    /** @noinspection deprecation*/
    private int getCameraId() {
        // Returns the first camera whose facing matches front, or -1 when none does, and then
        // startCamera opens nothing.
        int ccnt = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < ccnt; i++) {
            Camera.getCameraInfo(i, info);
            if (front) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    return i;
            } else {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Decides whether a candidate with ratio error v1 replaces the current best with error v2.
     * Equal errors replace only when e is true (a taller size), a smaller error always replaces,
     * and an error under 0.005 still lets a taller size replace a closer one.
     */
    private boolean diffClose(float v1, float v2, boolean e) {
        if (Math.abs(v1 - v2) < 0.0001F) {
            return e;
        }
        if (v1 < v2) { // 大尺寸可接受！
            return true;
        }
        if (v1 < 0.005F && e) { // 接近计算精度！
            return true;
        }
        return false;
    }

    /**
     * Picks the size whose height/width ratio is closest to width/height of the portrait target,
     * preferring taller sizes up to 1090. Example with target 1080x1920 (0.5625) and sizes
     * 1280x720, 1440x1080, 1920x1080: 1280x720 starts with error 0, 1440x1080 (error 0.1875) is
     * rejected, and 1920x1080 (error 0) wins as the taller size. Returns null only if every size
     * is above 1090.
     */
    private Camera.Size getCloselySize(int width, int height, List<Camera.Size> sizes) {
        float rate = ((float) width)/height;
        // Sorts the caller's list in place, ascending by height through compare, so taller sizes
        // are seen last.
        Collections.sort(sizes, this);
        Camera.Size closely = null;
        float diff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (closely == null) {
                if (size.height > 1090) continue; // ignore sizes above full HD: 1080
                closely = size;
                diff = Math.abs(rate - ((float) size.height) / size.width);
            }else {
                float dff; boolean mod;
                if (size.height > closely.height) {
                    if (size.height > 1090) continue;
                    dff = Math.abs(rate - ((float) size.height) / size.width);
                    mod = diffClose(dff, diff, true);
                }else if (size.height == closely.height) {
                    dff = Math.abs(rate - ((float) size.height) / size.width);
                    mod = diffClose(dff, diff, false);
                }else {
                    continue;
                }
                if (mod) {
                    closely = size;
                    diff = dff;
                }
            }
        }
        return closely;
    }

    private void setPreviewSize(Camera.Parameters params, int cameraId) {
        List<Camera.Size> sviewSizes = params.getSupportedPreviewSizes();
        if (sviewSizes != null && sviewSizes.size() > 0) {
            // In portrait the chosen preview is laid out with width and height swapped, because
            // the display is turned 90 degrees below.
            Camera.Size previewSize = getCloselySize(cameraSize.x, cameraSize.y, sviewSizes);
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height);
                main.log.d(String.format(Locale.US, "preview: %d*%d",
                        previewSize.width, previewSize.height), Logger.LEVEL_INFO);
                if (isLandscape) {
                    fitSurfacePosition(previewSize.width, previewSize.height);
                }else {
                    fitSurfacePosition(previewSize.height, previewSize.width);
                }
            }
        }
        if (!isLandscape) {
            mCamera.setDisplayOrientation(90);
        }
    }

    private void setFocusMode(Camera.Parameters params) {
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.size() > 0) {
            for (String fm : focusModes) {
                // Continuous video focus is used only when listed; otherwise the camera's default
                // focus mode stays.
                if (fm.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    break;
                }
            }
        }
    }

    private void setPictureSize(Camera.Parameters params) {
        List<Camera.Size> pictrueSizes = params.getSupportedPictureSizes();
        if (pictrueSizes != null && pictrueSizes.size() > 0) {
            Camera.Size pictrueSize = getCloselySize(cameraSize.x, cameraSize.y, pictrueSizes);
            if (pictrueSize != null) {
                params.setPictureSize(pictrueSize.width, pictrueSize.height);
                main.log.d(String.format(Locale.US, "picture: %d*%d",
                        pictrueSize.width, pictrueSize.height), Logger.LEVEL_INFO);
            }
        }

        // JPEG at quality 80; in portrait, setRotation asks for 270 front or 90 back.
        // onPictureTaken checks the decoded size to see whether the pixels were really turned.
        params.setPictureFormat(ImageFormat.JPEG);
        params.setJpegQuality(80);
        if (!isLandscape) {
            params.setRotation(front ? 270 : 90);
        }
    }

    /**
     * All settings go into one Parameters object that is applied once; if any step throws, the
     * whole set is skipped and the camera keeps its defaults.
     */
    private void configCamera(int cameraId) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            setFocusMode(params);
            setPictureSize(params);
            setPreviewSize(params, cameraId);
            // The recording hint is set because the same camera also feeds MediaRecorder.
            params.setRecordingHint(true);
            if (params.isVideoStabilizationSupported()) {
                params.setVideoStabilization(true);
            }
            mCamera.setParameters(params);
        }catch (Exception e) {
            main.log.d("config camera error", e);
        }
    }

    //region camera lifecycle
    /** @noinspection deprecation*/
    private void startCamera() {
        // An open camera is released first, because one camera id cannot be opened twice.
        if (mCamera != null) stopCamera();
        try {
            int cameraId = getCameraId();
            if (cameraId == -1) return;
            mCamera = Camera.open(cameraId);
            // The preview surface must be set before startPreview, and the parameters are applied
            // in between.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            configCamera(cameraId);
            mCamera.startPreview();
        }catch (Exception e) {
            main.log.d("start camera error", e);
        }
    }

    private void stopCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before release so no frame arrives after release. A
            // null mCamera then marks the camera as closed for onClick, surfaceCreated and reset.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    //endregion

    //region camcorder profile
    private static final int MAX_DURATION = 10000;
    /**
     * Null here means the parameters failed or the camera has no separate video sizes.
     */
    private List<Camera.Size> getSupportedVideoSizes() {
        List<Camera.Size> list;
        try {
            Camera.Parameters params = mCamera.getParameters();
            list = params.getSupportedVideoSizes();
        }catch (Exception e) {
            list = null;
        }
        return list;
    }
    /**
     * A null list counts as supporting every height, and an empty list as supporting none.
     */
    private boolean hasQuality(List<Camera.Size> list, int height) {
        if (list == null) return true;
        boolean has = false;
        if (list.size() > 0) {
            for (Camera.Size size : list) {
                if (size.height == height) {
                    has = true;
                    break;
                }
            }
        }
        return has;
    }
    /**
     * Next lower step in the 720P to 480P to QVGA chain; 0 ends the chain in getProfile.
     */
    private int getQuality(int quality) {
        if (quality == CamcorderProfile.QUALITY_480P) {
            return CamcorderProfile.QUALITY_QVGA;
        }
        if (quality == CamcorderProfile.QUALITY_720P) {
            return CamcorderProfile.QUALITY_480P;
        }
        return 0;
    }
    /**
     * Picks the starting quality from the short side of the target; the lower branches try 720 or
     * 480 heights only when the video sizes list them.
     */
    private int getQuality() {
        if (cameraSize.x < 480) {
            List<Camera.Size> list = getSupportedVideoSizes();
            if (hasQuality(list, 720))
                return CamcorderProfile.QUALITY_720P;
            if (hasQuality(list, 480))
                return CamcorderProfile.QUALITY_480P;
            return CamcorderProfile.QUALITY_QVGA;
        }
        if (cameraSize.x < 720) {
            List<Camera.Size> list = getSupportedVideoSizes();
            if (hasQuality(list, 720))
                return CamcorderProfile.QUALITY_720P;
            return CamcorderProfile.QUALITY_480P;
        }
        return CamcorderProfile.QUALITY_720P;
    }
    /**
     * CamcorderProfile.get throws for a quality the camera lacks, which is turned into null.
     */
    private CamcorderProfile getProfile(int cameraId, int quality) {
        CamcorderProfile profile;
        try {
            profile = CamcorderProfile.get(cameraId, quality);
        }catch (Exception e) {
            profile = null;
        }
        return profile;
    }
    private CamcorderProfile getProfile() {
        // 720 -> 480 -> QVGA
        int cameraId = getCameraId();
        // Steps down until a profile exists. If 720P, 480P and QVGA all fail, getQuality(QVGA)
        // gives 0 and null is returned.
        int quality = getQuality(), rate;
        while (true) {
            CamcorderProfile profile = getProfile(cameraId, quality);
            if (profile != null) return profile;
            rate = getQuality(quality);
            if (rate == 0) break;
            quality = rate;
        }
        main.log.d("camcorder profile not found", Logger.LEVEL_WARN);
        return null;
    }
    //endregion

    private void configRecord() {
        // The setters follow MediaRecorder's required order: camera and sources, then output
        // format, then encoders, sizes and rates, then output file. prepare comes later in
        // startRecord.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setCamera(mCamera);
        mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        CamcorderProfile profile = getProfile();
        if (profile != null) {
            main.log.d(String.format(Locale.US, "profile: %d*%d, video: %d/%d, audio: %d/%d",
                    profile.videoFrameWidth, profile.videoFrameHeight,
                    profile.videoBitRate, profile.videoFrameRate,
                    profile.audioBitRate, profile.audioChannels), Logger.LEVEL_INFO);
            // Without a profile these steps are skipped and the encoders use their own sizes and
            // rates.
            mediaRecorder.setAudioChannels(profile.audioChannels);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            // Audio bit rate is capped at 44100 and video at 2000000; lower profile values are
            // kept.
            if (profile.audioBitRate > 44100) {
                mediaRecorder.setAudioEncodingBitRate(44100);
            }else {
                mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            }
            if (profile.videoBitRate > 2000000) {
                mediaRecorder.setVideoEncodingBitRate(2000000);
            }else {
                mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            }
        }
        // Same rotation sum as getVideoMeta: the back camera in portrait with no device turn gives
        // +90, so players show the clip upright.
        int rotation = 0;
        if (captureRotation != 0) {
            rotation = captureRotation * (front ? 90 : -90);
        }
        if (!isLandscape) {
            rotation += (front ? -90 : 90);
        }
        if (rotation < 0) rotation += 360;
        mediaRecorder.setOrientationHint(rotation);
        String outputFile;
        if (ext != null) {
            outputFile = src + ext;
        }else {
            outputFile = src;
        }
        mediaRecorder.setOutputFile(outputFile);
    }

    private void startRecord() {
        try {
            // The camera is unlocked so MediaRecorder can take it over in setCamera. Any failure
            // in setup, prepare or start is only logged.
            mCamera.unlock();
            configRecord();
            mediaRecorder.prepare();
            mediaRecorder.start();
        }catch (Exception e) {
            main.log.d("start recorder error", e);
        }
    }

    private void stopRecord() {
        if (mediaRecorder != null) {
            try {
                // stop throws when almost nothing was recorded; the circle is then reset to 0, and
                // the recorder is still reset and released.
                mediaRecorder.stop();
            } catch (Exception e) {
                if (mCircle != null) {
                    mCircle.setAngle(0);
                }
                main.log.d("stop recorder error", e);
            }
            mediaRecorder.reset();
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaRecorder.release();
            // Null marks no active recorder, so surfaceDestroyed and the stop paths can call this
            // again without effect.
            mediaRecorder = null;
        }
    }
    //endregion

    //region photo
    private void takePicture(boolean previewFirst) {
        // 1 marks a capture in progress until onPictureTaken sets 2.
        take = 1;
        try {
            if (previewFirst) {
                Camera.Size picSize = mCamera.getParameters().getPictureSize();
                Camera.Size preSize = mCamera.getParameters().getPreviewSize();
                // When picture and preview sizes match, the next preview frame is grabbed instead
                // of a full capture; Camera.Size equality compares width and height.
                if (picSize != null && preSize != null && picSize.equals(preSize)) {
                    mCamera.setOneShotPreviewCallback(this);
                }else {
                    // Only the JPEG callback is passed, so onPictureTaken receives the encoded
                    // image.
                    mCamera.takePicture(null, null, null, this);
                }
            }else {
                mCamera.takePicture(null, null, null, this);
            }
        }catch (Exception e) {
            main.log.d("take picture error", e);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        main.log.d("camera auto focus: " + success, Logger.LEVEL_INFO);
    }

    /**
     * Decodes, rotates with a Matrix, re-encodes at quality 95 into file, and returns null when
     * written so the caller skips the raw copy. If decoding gives nothing or a step throws, the
     * file is returned and the caller writes the original bytes. Both bitmaps are recycled and the
     * stream is closed on every path.
     */
    private File rotatePicture(byte[] data, int rotation, File file) {
        Bitmap bitmap = null, newBitmap = null; FileOutputStream fos = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                fos = new FileOutputStream(file);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                file = null; // rotated, skip copy
            }
        } catch (Exception e) {
            main.log.d("rotate picture error", e);
        }
        if (bitmap != null) bitmap.recycle();
        if (newBitmap != null) newBitmap.recycle();
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                main.log.d("close error", e);
            }
        }
        return file;
    }

    /**
     * Formats a coordinate as EXIF rationals, dropping the sign, which the REF tags carry. 22.5
     * gives "22/1,30/1,0/1000", and -118.25 gives "118/1,15/1,0/1000".
     */
    private String convertToDegreeMinuteSecond(double latOrLon) {
        double abs = Math.abs(latOrLon);
        int degree = (int) abs;
        double minute = (abs - degree) * 60;
        int minuteI = (int) minute;
        double second = (minute - minuteI) * 60;
        return degree + "/1," + minuteI + "/1," +
                (int)(second * 1000) + "/1000";
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        String outputFile;
        if (ext != null) {
            outputFile = src + ext;
        }else {
            outputFile = src;
        }
        File file = new File(outputFile);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode reads the width and height without building a bitmap.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        main.log.d(String.format(Locale.US, "taken: %d*%d", options.outWidth, options.outHeight), Logger.LEVEL_INFO);
        Camera.Size pictueSize = camera.getParameters().getPictureSize();
        // In portrait, a decoded size equal to the configured picture size means setRotation did
        // not turn the pixels, so the portrait offset and the device turn are applied here. For
        // the back camera with captureRotation 1: -90 + 90 = 0.
        if (pictueSize.width == options.outWidth && pictueSize.height == options.outHeight && !isLandscape) {
            // front: 0, -90; back: 0, 90
            int rotation = 0;
            if (captureRotation != 0) {
                rotation = captureRotation * (front ? 90 : -90);
            }
            rotation += (front ? -90 : 90);
            file = rotatePicture(data, rotation, file);
        }else if (captureRotation != 0) {
            file = rotatePicture(data, captureRotation * (front ? 90 : -90), file);
        }
        // A non-null file means no rotated copy was written, so the JPEG bytes go to disk
        // unchanged.
        if (file != null) { // no rotate data
            DataUtil.copyTo(data, file, false);
        }
        if (mWatermark != null) {
            // The watermark step gets the output path after the image is on disk.
            mWatermark.drawToBitmap(outputFile);
        }
        // The EXIF tags are written after the watermark step, so they apply to whatever that step
        // left in the file.
        if (isExif) {
            try {
                if (sdf == null) {
                    // Created once, in the EXIF date layout.
                    sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                }
                ExifInterface ei = new ExifInterface(outputFile);
                String dateTime = sdf.format(System.currentTimeMillis());
                ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTime);
                ei.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, dateTime);
                ei.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
                // GPS tags are added only after a successful location update has arrived.
                if (mLocation != null) {
                    double lat = mLocation.first, lon = mLocation.second;
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, convertToDegreeMinuteSecond(lat));
                    ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0.0 ? "N" : "S");
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, convertToDegreeMinuteSecond(lon));
                    ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon >= 0.0 ? "E" : "W");
                }
                ei.saveAttributes();
            }catch (Exception e) {
                main.log.d("set exif attrs error", e);
            }
        }
        take = 2;
        // The posted run presses stop, which with take 2 moves the page into photo review and
        // closes the camera.
        TaskDispatcher.post(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A one-shot frame from takePicture(true): it is encoded to JPEG with the same rotation
        // setRotation asks for, or a full capture is taken when encoding gives nothing.
        main.log.d(String.format(Locale.US, "frame: %d", data.length), Logger.LEVEL_INFO);
        final int rotate;
        if (isLandscape) {
            rotate = 0;
        }else if (front) {
            rotate = 270;
        }else {
            rotate = 90;
        }
        byte[] image = CameraShot.toJPEG(data, camera, rotate, 80);
        if (image != null) {
            onPictureTaken(image, camera);
        }else {
            main.log.d("preview taken fail", Logger.LEVEL_WARN);
            takePicture(false);
        }
    }
    //endregion

    //region logic
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera reopens only if none is open, so a live camera is not restarted.
        if (mCamera == null) startCamera();
        if (mWatermark != null) {
            mWatermark.updateContent();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Everything is released when the surface goes; surfaceCreated reopens the camera only if
        // none is open. The recorder stops before the camera it records from is released.
        stopRecord();
        stopCamera();
        mCircle.stop();
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Only logged; the recording state and buttons stay as they are.
        main.log.d("recorder error: " + what + ", " + extra, Logger.LEVEL_ERROR);
    }

    @Override
    public void onStop() {
        // Posts run to press stop, unless already stopped or the host has no base layout. onTouch
        // calls this on release, and the host can call it too.
        if (main.baseLayout != null && !stop)
            TaskDispatcher.post(this);
    }

    @Override
    public void run() {
        // stop is checked again when the posted task runs, so an earlier post does nothing once
        // stop is set.
        if (stop) return;
        ViewGroup container = (ViewGroup) mCircle.getParent();
        View stopView = container.findViewById(R.id.cam_stop);
        onClick(stopView);
    }

    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        // Ascending by height, for the size chooser.
        return lhs.height - rhs.height;
    }
    //endregion

    //region reset
    private void reset() {
        // Acts only when started with the camera closed, as in photo review or after the surface
        // went away during a capture. It clears the flags, turns a switched video session back to
        // photo, and restores the button icons and rotation.
        if (mCamera == null && start) {
            stop = false;
            start = false;
            if (ext != null && mode != 1) { // reset long click action
                mode = 1;
                ext = EXT_JPG;
            }
            ViewGroup container = (ViewGroup) mCircle.getParent();
            ImageView stopView = (ImageView) container.findViewById(R.id.cam_stop);
            stopView.setImageResource(R.drawable.cam_switch);
            if (captureRotation != 0) setViewRotation(stopView, captureRotation);

            ImageView startView = (ImageView) container.findViewById(R.id.cam_start);
            int resId;
            // Only a fixed .mp4 src shows the record icon again; every other case shows the photo
            // icon.
            if (ext == null && mode == 2) {
                resId = R.drawable.cam_start;
            }else {
                resId = R.drawable.cam_take_off;
            }
            startView.setImageResource(resId);
        }
    }

    private void setViewRotation(ImageView iv, int rotation) {
        // A turn of 3 is drawn as -1, so the icon animates 90 degrees the other way instead of 270
        // for the same final angle.
        if (rotation == 3) rotation = -1;
        iv.animate().rotation(rotation * 90);
    }

    @Override
    public void onMessage(View view, String value, String key) {
        if ("activate".equals(key)) {
            reset();
        }else if ("orientation".equals(key) && !start) {
            int rotation = Integer.parseInt(value);
            // In landscape the value is shifted back one quarter, with 0 wrapping to 3, so a value
            // of 1 gives 0.
            if (isLandscape) {
                if (rotation == 0) rotation = 3;
                else rotation -= 1;
            }
            // captureRotation and the stop icon change only when the turn really changes.
            if (rotation != captureRotation) {
                captureRotation = rotation;
                ViewGroup container = (ViewGroup) mCircle.getParent();
                ImageView stopView = (ImageView) container.findViewById(R.id.cam_stop);
                setViewRotation(stopView, rotation);
            }
        }
    }
    //endregion

    //region exif
    private SimpleDateFormat sdf;

    /**
     * Latitude and longitude from the last successful update; null until then.
     */
    private Pair<Double, Double> mLocation;
    @Override
    public void onLocationChanged(JsonModal json, int errCode, String info, long gpsTime) {
        // A non-zero error code keeps the previous location.
        if (errCode == 0) {
            mLocation = new Pair<>(json.optDouble("latitude"),json.optDouble("longitude"));
        }
    }
    //endregion
}
