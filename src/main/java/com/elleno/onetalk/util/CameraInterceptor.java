/*
 * Intercepts camera frames for WebRTC and writes a stored angle into each frame's private rotation
 * field through reflection. The static helpers install, update or remove the single interceptor
 * kept in RtcUtil. getRotation reads the angle back, or -1 when no CameraInterceptor is installed.
 */
package com.elleno.onetalk.util;

import com.elleno.util.Logger;

import java.lang.reflect.Field;

import org.webrtc.CapturerInterceptor;
import org.webrtc.CapturerInterceptorV2;
import org.webrtc.VideoFrame;

public class CameraInterceptor extends CapturerInterceptorV2 {
    private int rotation;
    public CameraInterceptor(boolean frontCamera) { this.switchCamera(frontCamera); }

    @Override public VideoFrame onVideoFrameCaptured(VideoFrame frame) {
        try {
            // The field is looked up by name on every frame; if reflection fails, the error is
            // logged and the interceptor is removed, so later frames pass through unchanged.
            Field rd = VideoFrame.class.getDeclaredField("rotation");
            rd.setAccessible(true);
            rd.setInt(frame, this.rotation);
        }catch (Exception ex) {
            Logger.t("RTC", "camera captured error", ex);
            RtcUtil.setInterceptor(null);
        }
        // The same frame object is returned, now carrying the overwritten rotation.
        return frame;
    }

    public void switchCamera(boolean frontCamera) {
        this.rotation = 0;
    }

    /**
     * Passing front=true installs a new interceptor or resets an installed one; false removes
     * whatever interceptor is set. An interceptor of another type is left untouched.
     */
    public static void rotate(boolean front, boolean frontCamera) {
        if(front) {
            CapturerInterceptor interceptor = RtcUtil.getInterceptor();
            if(interceptor == null) {
                RtcUtil.setInterceptor(new CameraInterceptor(frontCamera));
            }else if(interceptor instanceof CameraInterceptor){
                ((CameraInterceptor)interceptor).switchCamera(frontCamera);
            }
        }else{ RtcUtil.setInterceptor(null); }
    }

    /** 当前设定的旋转角度，未设定时为-1 */
    public static int getRotation() {
        CapturerInterceptor interceptor = RtcUtil.getInterceptor();
        // Returns -1 both when nothing is installed and when a different interceptor type is
        // installed.
        return interceptor instanceof CameraInterceptor ? ((CameraInterceptor) interceptor).rotation : -1;
    }

    /** start为true时按rotation角度旋转画面，否则取消旋转 */
    public static void rotate(boolean start, int rotation) {
        // When starting, an interceptor is created if none exists; if one of another type is
        // installed, it is kept and the rotation is not applied.
        if(start) {
            CapturerInterceptor interceptor = RtcUtil.getInterceptor();
            if(interceptor == null) {
                interceptor = new CameraInterceptor(false);
                RtcUtil.setInterceptor(interceptor);
            }
            if(interceptor instanceof CameraInterceptor) {
                ((CameraInterceptor)interceptor).rotation = rotation;
            }
        }else{ RtcUtil.setInterceptor(null); }
    }
}
