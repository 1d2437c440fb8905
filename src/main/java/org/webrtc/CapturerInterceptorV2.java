package org.webrtc;

public class CapturerInterceptorV2 implements CapturerInterceptor {

    @Override
    @Deprecated
    public boolean onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {
        // Always false, so this path never intercepts; frames go through onVideoFrameCaptured
        // instead.
        return false;
    }

    /**
     * Image data interceptor.
     *
     * @param frame YUV 数据
     *
     * @return 如果为 null，则拦截数据
     * */
    public VideoFrame onVideoFrameCaptured(final VideoFrame frame) {
        // By default the frame passes through unchanged. Return another frame to replace it, or
        // null to drop it.
        return frame;
    }
}
