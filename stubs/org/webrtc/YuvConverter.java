// Stand-in for libwebrtc's org.webrtc.YuvConverter (no GL): a texture has no pixels here, so the I420 image is
// black (Y 16, U and V 128).
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvConverter {
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        JavaI420Buffer b = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
        fill(b.getDataY(), (byte) 16);
        fill(b.getDataU(), (byte) 128);
        fill(b.getDataV(), (byte) 128);
        return b;
    }

    private static void fill(ByteBuffer plane, byte value) {
        while (plane.hasRemaining()) plane.put(value);
    }
}
