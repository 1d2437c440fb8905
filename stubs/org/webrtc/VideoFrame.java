// Stand-in for libwebrtc's org.webrtc.VideoFrame: a reference-counted buffer with its rotation (the private
// field "rotation", which the app rewrites by reflection) and capture time.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame implements RefCounted {
    public interface Buffer extends RefCounted {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        @Override
        void retain();

        @Override
        void release();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        /**
         * No constants here; libwebrtc's Type has OES and RGB.
         */
        enum Type {}

        Type getType();

        int getTextureId();

        android.graphics.Matrix getTransformMatrix();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        if (buffer == null) throw new IllegalArgumentException("buffer not allowed to be null");
        if (rotation % 90 != 0) throw new IllegalArgumentException("rotation must be a multiple of 90");
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    @Override
    public void retain() {
        buffer.retain();
    }

    @Override
    public void release() {
        buffer.release();
    }
}
