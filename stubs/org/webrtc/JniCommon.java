// Stand-in for libwebrtc's org.webrtc.JniCommon (no native library): direct byte buffers are allocated by Java
// and freed by the garbage collector.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
    public static ByteBuffer nativeAllocateByteBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static void nativeFreeByteBuffer(ByteBuffer buffer) {
    }
}
