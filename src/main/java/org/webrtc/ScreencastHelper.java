/*
 * Chooses and drives one video capturer from an Intent: an external capturer, a camera, or screen
 * capture. Size and frame rate come from the extras or, for screen capture, from the display.
 * output() binds the capturer to a capture thread and a VideoSource and starts it. start, stop and
 * changeCapture act on that capturer, and release tears it down along with the source, texture
 * helper and any media stream set here. It needs PeerConnFactoryMock.initialize to have stored the
 * application context, and it uses the shared EGL context.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * 此类封装{@link VideoCapturer}的启动、停止和切换。其主要为两个功能：
 *
 * <p>
 *     1.录屏；
 *     2.切换相机；
 * </p>
 */
public class ScreencastHelper extends MediaProjection.Callback {
    private VideoCapturer videoCapturer;
    /**
     * Defaults of 720x1280 at 30 fps apply when the extras don't override them.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;
    private int videoFps = 30;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private MediaStream mediaStream;
    // 录屏时，自定义运行尺寸
    private boolean mCustomSizeFlag;

    /**
     * 根据意图对象创建第三方采集器、相机采集器或录屏采集器。
     *
     * @param intent intent 意图对象;
     * @param cameraEventsHandler 镜头的回调事件;
     * @see VideoCapturerMock#create(String, CameraVideoCapturer.CameraEventsHandler)
     * @see CameraVideoCapturer.CameraEventsHandler
     */
    public ScreencastHelper(Intent intent, CameraVideoCapturer.CameraEventsHandler cameraEventsHandler) {
        // Extras are checked in order, so "capturer" wins over "camera"; with neither, the intent
        // is treated as screen capture permission and this object gets the projection callbacks.
        if (intent.hasExtra("capturer")) {
            videoCapturer = new ThirdCapturer(intent);
            videoWidth = intent.getIntExtra("width", videoWidth);
            videoHeight = intent.getIntExtra("height", videoHeight);
        } else if (intent.hasExtra("camera")) {
            createCamera(intent, cameraEventsHandler);
        } else {
            videoCapturer = new ScreenCapturerAndroid(intent, this);
            // Without customSize, output() replaces the width and height with the real display
            // size.
            mCustomSizeFlag = intent.getBooleanExtra("customSize", false);
            if (mCustomSizeFlag) {
                videoWidth = intent.getIntExtra("width", videoWidth);
                videoHeight = intent.getIntExtra("height", videoHeight);
            }
        }
    }

    /**
     * 不带镜头回调事件的构造方法。
     *
     * @param intent intent 意图对象
     */
    public ScreencastHelper(Intent intent) {
        this(intent, null);
    }

    /**
     * 创建一个相机采集器。
     *
     * @param intent intent 意图对象
     * @param cameraEventsHandler 相机事件监听器
     */
    private void createCamera(Intent intent, CameraVideoCapturer.CameraEventsHandler cameraEventsHandler) {
        // Only the camera path reads "fps"; the other paths keep 30.
        VideoCapturerMock videoCapturerMock = VideoCapturerMock.create(intent.getStringExtra("deviceName"), cameraEventsHandler);
        videoCapturer = videoCapturerMock.getVideoCapturer();
        videoWidth = intent.getIntExtra("width", videoWidth);
        videoHeight = intent.getIntExtra("height", videoHeight);
        videoFps = intent.getIntExtra("fps", videoFps);
    }

    /**
     * 输出采集数据到某个视频数据源中。
     *
     * @param videoSource 接收采集数据的视频数据源
     */
    public void output(VideoSource videoSource) {
        // The texture helper runs on a thread named CaptureThread with the shared EGL context; the
        // capturer's initialize needs it, so it is created first.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", PeerConnFactoryMock.getEglBaseContext());
        videoCapturer.initialize(surfaceTextureHelper, PeerConnFactoryMock.getContext(), videoSource.getCapturerObserver());
        this.videoSource = videoSource;
        if (videoCapturer instanceof ScreenCapturerAndroid && !mCustomSizeFlag) {
            WindowManager windowManager = (WindowManager) PeerConnFactoryMock.getContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            // getRealMetrics gives the full display size, including system bars.
            videoWidth = displayMetrics.widthPixels;
            videoHeight = displayMetrics.heightPixels;
        }
        start();
    }

    /**
     * 启动采集器。
     */
    public void start() {
        if (videoCapturer != null) {
            try {
                // Start failures are silently ignored, so a capturer that fails to start gives no
                // signal here.
                videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
            } catch (Exception ignored) {/*ignored*/}
        }
    }

    /**
     * 交换采集的宽高
     */
    public void changeCapture() {
        // XOR swap of width and height, for example 720x1280 becomes 1280x720.
        videoWidth ^= videoHeight;
        videoHeight ^= videoWidth;
        videoWidth ^= videoHeight;
        if (videoCapturer != null) {
            videoCapturer.changeCaptureFormat(videoWidth, videoHeight, videoFps);
        }
    }

    /**
     * 停止采集器。
     */
    public void stop() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Exception ignored) {/*ignored*/}
        }
    }

    /**
     * 释放录屏有关的资源。
     */
    public void release() {
        // Capture stops before the capturer is disposed; the VideoSource passed to output is
        // disposed here as well, so this helper owns it.
        stop();
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (mediaStream != null) {
            mediaStream.dispose();
            mediaStream = null;
        }
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public void setMediaStream(MediaStream mediaStream) {
        this.mediaStream = mediaStream;
    }

    public void setCameraEvent(CameraVideoCapturer.CameraEventsHandler handler) {
        if (videoCapturer instanceof CameraCapturer) {
            try {
                // Sets the private "eventsHandler" field declared on CameraCapturer; for any other
                // capturer type, or if reflection fails, nothing changes.
                Field field = CameraCapturer.class.getDeclaredField("eventsHandler");
                field.setAccessible(true);
                field.set(videoCapturer, handler);
            } catch (Exception ignored) {/*ignored*/}
        }
    }
}
