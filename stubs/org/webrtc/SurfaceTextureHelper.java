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
    private int textureWidth;
    private int textureHeight;
    private boolean disposed;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The shared context is ignored; libwebrtc builds its own EGL context that shares with it.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    /**
     * The listener is not kept, and a second call does not throw as libwebrtc's does when a
     * listener is already set.
     */
    public synchronized void startListening(VideoSink listener) {
        if (disposed) throw new IllegalStateException("SurfaceTextureHelper is disposed");
    }

    public synchronized void stopListening() {
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        if (textureWidth <= 0 || textureHeight <= 0) throw new IllegalArgumentException("Texture size must be positive");
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        SurfaceTexture st = surfaceTexture;
        if (st != null) st.setDefaultBufferSize(textureWidth, textureHeight);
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

    public synchronized void dispose() {
        if (disposed) return;
        disposed = true;
        if (surfaceTexture != null) surfaceTexture.release();
        thread.quitSafely();
    }
}
