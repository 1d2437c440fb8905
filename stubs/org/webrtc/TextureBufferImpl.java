// Stand-in for libwebrtc's org.webrtc.TextureBufferImpl (no GL): the description of a texture frame; converting
// it to I420 gives a black image of its size.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
                             YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
    }

    public Type getType() {
        return type;
    }

    public int getTextureId() {
        return id;
    }

    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public VideoFrame.I420Buffer toI420() {
        // Converts on the calling thread; libwebrtc runs the conversion on toI420Handler's thread.
        return yuvConverter == null ? JavaI420Buffer.allocate(width, height) : yuvConverter.convert(this);
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }

    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        retain();
        // The crop offsets and size are dropped and the matrix is copied unchanged, whereas
        // libwebrtc folds the crop into the new buffer's transform matrix.
        return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, new Matrix(transformMatrix), toI420Handler,
                yuvConverter, new Runnable() {
            public void run() {
                release();
            }
        });
    }

    Handler getToI420Handler() {
        return toI420Handler;
    }

    YuvConverter getYuvConverter() {
        return yuvConverter;
    }
}
