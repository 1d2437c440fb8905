// Stand-in for libwebrtc's org.webrtc.EncodedImage: an encoded frame and its metadata, reference counted.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class EncodedImage implements RefCounted {
    public enum FrameType { EmptyFrame, VideoFrameKey, VideoFrameDelta }

    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable releaseCallback;
    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    public final FrameType frameType;
    public final int rotation;

    private EncodedImage(ByteBuffer buffer, Runnable releaseCallback, int encodedWidth, int encodedHeight,
                         long captureTimeNs, FrameType frameType, int rotation) {
        this.buffer = buffer;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
        this.captureTimeNs = captureTimeNs;
        this.frameType = frameType;
        this.rotation = rotation;
        this.releaseCallback = releaseCallback;
    }

    @Override
    public void retain() {
        // Retaining after the count has reached zero simply revives it here, whereas libwebrtc's
        // RefCountDelegate throws IllegalStateException.
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        // An extra release drives the count below zero without error, and the callback runs only
        // on the step to zero; libwebrtc throws IllegalStateException there.
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ByteBuffer buffer;
        private Runnable releaseCallback;
        private int encodedWidth;
        private int encodedHeight;
        private long captureTimeNs;
        private FrameType frameType;
        private int rotation;

        private Builder() {
        }

        public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) {
            this.buffer = buffer;
            this.releaseCallback = releaseCallback;
            return this;
        }

        public Builder setEncodedWidth(int encodedWidth) {
            this.encodedWidth = encodedWidth;
            return this;
        }

        public Builder setEncodedHeight(int encodedHeight) {
            this.encodedHeight = encodedHeight;
            return this;
        }

        public Builder setCaptureTimeNs(long captureTimeNs) {
            this.captureTimeNs = captureTimeNs;
            return this;
        }

        public Builder setFrameType(FrameType frameType) {
            this.frameType = frameType;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public EncodedImage createEncodedImage() {
            return new EncodedImage(buffer, releaseCallback, encodedWidth, encodedHeight, captureTimeNs, frameType, rotation);
        }
    }
}
