// Stand-in for libwebrtc's org.webrtc.JavaI420Buffer: an I420 image in three Java byte buffers, with
// cropping and nearest-neighbour scaling done in Java.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        // Only null buffers are rejected; libwebrtc's wrap also requires direct buffers whose
        // capacities fit the strides and height.
        if (dataY == null || dataU == null || dataV == null) throw new IllegalArgumentException("Data buffers cannot be null.");
        return new JavaI420Buffer(width, height, dataY.slice(), strideY, dataU.slice(), strideU, dataV.slice(), strideV,
                releaseCallback);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaHeight = (height + 1) / 2;
        int strideUV = (width + 1) / 2;
        int yPos = 0;
        int uPos = yPos + width * height;
        int vPos = uPos + strideUV * chromaHeight;
        // Plain allocateDirect with no release callback, whereas libwebrtc allocates through
        // JniCommon and frees the memory in the release callback.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height + 2 * strideUV * chromaHeight);
        buffer.position(yPos);
        buffer.limit(uPos);
        ByteBuffer dataY = buffer.slice();
        buffer.position(uPos);
        buffer.limit(vPos);
        ByteBuffer dataU = buffer.slice();
        buffer.position(vPos);
        buffer.limit(vPos + strideUV * chromaHeight);
        ByteBuffer dataV = buffer.slice();
        return new JavaI420Buffer(width, height, dataY, width, dataU, strideUV, dataV, strideUV, null);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    public int getStrideY() {
        return strideY;
    }

    public int getStrideU() {
        return strideU;
    }

    public int getStrideV() {
        return strideV;
    }

    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    public void retain() {
        refCount.incrementAndGet();
    }

    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }

    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // Always copies, even when the crop size equals the scale size, where libwebrtc returns a
        // retained view of the cropped planes.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
        scalePlane(dataU, strideU, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataU, out.strideU, cw, ch);
        scalePlane(dataV, strideV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataV, out.strideV, cw, ch);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
                                   ByteBuffer dst, int dstStride, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int sy = y0 + (int) ((long) y * h / dh);
            for (int x = 0; x < dw; x++) {
                int sx = x0 + (int) ((long) x * w / dw);
                dst.put(y * dstStride + x, src.get(sy * srcStride + sx));
            }
        }
    }
}
