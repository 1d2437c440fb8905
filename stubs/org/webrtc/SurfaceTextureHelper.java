// Stand-in for libwebrtc's org.webrtc.SurfaceTextureHelper (no GL): owns the capture thread and a
// SurfaceTexture; frames drawn into that texture are not read back, so listeners get none.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private SurfaceTexture surfaceTexture;
    private VideoSink listener;
    private int textureWidth;
    private int textureHeight;
    private int frameRotation;
    private boolean disposed;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext, boolean alignTimestamps) {
        return new SurfaceTextureHelper(threadName);
    }

    public synchronized void startListening(VideoSink listener) {
        if (disposed) throw new IllegalStateException("SurfaceTextureHelper is disposed");
        this.listener = listener;
    }

    public synchronized void stopListening() {
        listener = null;
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) throw new IllegalArgumentException("Texture size must be positive");
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        SurfaceTexture st = surfaceTexture;
        if (st != null) st.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public void setFrameRotation(int rotation) {
        frameRotation = rotation;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
            if (textureWidth > 0) surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
        }
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isTextureInUse() {
        return false;
    }

    public synchronized void dispose() {
        if (disposed) return;
        disposed = true;
        listener = null;
        if (surfaceTexture != null) surfaceTexture.release();
        thread.quitSafely();
    }
}
