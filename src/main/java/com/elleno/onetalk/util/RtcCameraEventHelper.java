/*
 * Handles WebRTC camera events by logging each one and tracking whether the camera dropped out.
 * When a camera that errored or disconnected is then closed, it starts a single retry thread. That
 * thread waits RECONNECT_INTERVAL and then calls Callback.onReconnect once per interval while the
 * camera stays disconnected and RtcUtil.isBinding(from) holds. onCameraOpening clears the flag,
 * which ends the loop, and close interrupts the thread.
 */
package com.elleno.onetalk.util;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import org.webrtc.CameraVideoCapturer;

public class RtcCameraEventHelper implements CameraVideoCapturer.CameraEventsHandler {
    public interface Callback {
        void onFirstFrame();    // 已正常工作
        void onReconnect();     // 需要重新连接
    }
    /**
     * The interval is in milliseconds: the first retry comes 5 s after the close, then one every 5
     * s.
     */
    private final static long RECONNECT_INTERVAL = 5000;

    private String from;
    private Callback callback;
    private Thread mThread;
    /**
     * Set by an error or disconnect and cleared when the camera opens again; the retry loop keeps
     * running only while it is true.
     */
    private boolean isDisconnected;

    public RtcCameraEventHelper(String from, Callback callback){
        this.from = from;
        this.callback = callback;
    }

    public void close() {
        if (mThread != null && !mThread.isInterrupted()) {
            // The interrupt either wakes the thread from sleep through InterruptedException or
            // makes the loop condition fail.
            mThread.interrupt();
        }
    }

    /**Invoked called when camera error occurs.*/
    public void onCameraError(String s) {
        Logger.t("RTC", "onCameraError s="+s, Logger.LEVEL_ERROR);
        isDisconnected = true;
    }

    /**Invoked called when camera is disconnected.*/
    public void onCameraDisconnected() {
        Logger.t("RTC", "onCameraDisconnected", Logger.LEVEL_WARN);
        isDisconnected = true;
    }

    /**Invoked called when camera stops receiving frames or resumes receiving frames.*/
    public void onCameraFreezed(String s) {
        Logger.t("RTC", "onCameraFreezed s="+s, Logger.LEVEL_INFO);
    }

    /**Invoked when camera is opening.*/
    public void onCameraOpening(String s) {
        Logger.t("RTC", "onCameraOpening s="+s, Logger.LEVEL_INFO);
        isDisconnected = false;
    }

    /**Invoked called when first camera frame is available after camera is started.*/
    public void onFirstFrameAvailable() {
        Logger.t("RTC", "onFirstFrameAvailable", Logger.LEVEL_INFO);
        if (callback != null) callback.onFirstFrame();
    }

    /**Invoked called when camera is closed.*/
    public void onCameraClosed() {
        Logger.t("RTC", "onCameraClosed: "+isDisconnected, Logger.LEVEL_WARN);
        // A normal close with no error or disconnect before it never starts reconnection.
        if (!isDisconnected) return;
        if (callback == null) return;

        // Only one retry thread runs at a time; while it exists, further closes start no other.
        if (mThread == null) {
            mThread = TaskDispatcher.start(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(RECONNECT_INTERVAL);
                        while (
                                mThread != null && !mThread.isInterrupted() &&
                                isDisconnected && RtcUtil.isBinding(from)
                        ) {
                            if (callback != null) callback.onReconnect();
                            Thread.sleep(RECONNECT_INTERVAL);
                        }
                    }
                    catch (InterruptedException c) {
                        /* close by client */
                    }
                    catch (Exception err) {
                        Logger.t("RTC", "camera event reconnect error, ", err);
                    }

                    // The field is cleared on every exit path so that a later close can start a
                    // new retry thread.
                    mThread = null;
                }
            });
        }
    }
}
