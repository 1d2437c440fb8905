package org.webrtc;

/**
 * CapturerObserverWrapper forwards frames only to CapturerInterceptorV2 instances and never calls
 * this byte-array method.
 */
public interface CapturerInterceptor {

    /**
     * Image data interceptor.
     *
     * @param data YUV 数据
     * @param width 输入宽度
     * @param height 输入高度
     * @param rotation 顺时逆旋转角度
     * @param timeStamp 播放时间
     *
     * @return 是否拦截数据
     * */
    boolean onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp);

}
