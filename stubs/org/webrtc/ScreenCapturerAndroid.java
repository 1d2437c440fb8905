// Stand-in for libwebrtc's org.webrtc.ScreenCapturerAndroid (no screen is recorded, so no frames come): it sizes
// its texture helper, and reports starting and stopping; stopping ends the projection callback.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
    private final MediaProjection.Callback mediaProjectionCallback;
    private CapturerObserver capturerObserver;
    private SurfaceTextureHelper surfaceTextureHelper;
    private boolean started;
    private boolean disposed;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    private void checkNotDisposed() {
        if (disposed) throw new RuntimeException("capturer is disposed.");
    }

    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        checkNotDisposed();
        if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
        this.capturerObserver = capturerObserver;
        this.surfaceTextureHelper = surfaceTextureHelper;
    }

    /**
     * Ignores the permission intent and makes no projection or virtual display, unlike libwebrtc,
     * so frames come only if something else draws into the helper's texture.
     */
    public synchronized void startCapture(int width, int height, int ignoredFramerate) {
        checkNotDisposed();
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.setTextureSize(width, height);
            surfaceTextureHelper.startListening(this);
        }
        started = true;
        capturerObserver.onCapturerStarted(true);
    }

    public synchronized void stopCapture() {
        checkNotDisposed();
        if (!started) return;
        started = false;
        if (surfaceTextureHelper != null) surfaceTextureHelper.stopListening();
        capturerObserver.onCapturerStopped();
        if (mediaProjectionCallback != null) mediaProjectionCallback.onStop();
    }

    public synchronized void dispose() {
        disposed = true;
    }

    /**
     * Only resizes the texture, while libwebrtc also rebuilds its virtual display.
     */
    public synchronized void changeCaptureFormat(int width, int height, int ignoredFramerate) {
        checkNotDisposed();
        if (surfaceTextureHelper != null) surfaceTextureHelper.setTextureSize(width, height);
    }

    public void onFrame(VideoFrame frame) {
        capturerObserver.onFrameCaptured(frame);
    }

    public boolean isScreencast() {
        return true;
    }
}
