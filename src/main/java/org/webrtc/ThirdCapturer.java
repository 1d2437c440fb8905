/*
 * Adapts a capturer class named by the Intent's "capturer" string extra to WebRTC's VideoCapturer,
 * and calls it only through reflection. In initialize the delegate is handed the helper's
 * SurfaceTexture and Handler, the context and the Intent. Frames the helper produces come back to
 * onFrame, which forwards them to the observer. initialize must run before startCapture,
 * stopCapture and changeCaptureFormat, because those use the helper and observer it stores. If
 * loading fails the delegate stays null and each reflective call is skipped, but the observer and
 * helper calls still run.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class ThirdCapturer implements VideoCapturer,VideoSink {
    private Intent intent;
    /**
     * Assigned last in the constructor, so a non-null delegate means all five Method fields were
     * found.
     */
    private Object capturer;
    private Method methodInitialize,methodStartCapture,methodStopCapture,methodChangeCaptureFormat,methodDispose;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;

    public ThirdCapturer(Intent intent){
        this.intent = intent;
        try {
            // A missing extra or an unknown class throws here and is caught below, which leaves
            // the delegate null.
            Class<?> clazz = Class.forName(intent.getStringExtra("capturer"));
            // getDeclaredMethod is used, so the delegate class must declare these exact signatures
            // itself; inherited methods are not found.
            methodInitialize = clazz.getDeclaredMethod("initialize",SurfaceTexture.class,Handler.class,Context.class,Intent.class);
            methodStartCapture = clazz.getDeclaredMethod("startCapture",int.class,int.class,int.class);
            methodStopCapture = clazz.getDeclaredMethod("stopCapture");
            methodChangeCaptureFormat = clazz.getDeclaredMethod("changeCaptureFormat",int.class,int.class,int.class);
            methodDispose = clazz.getDeclaredMethod("dispose");
            capturer = clazz.newInstance();
        }catch (Exception e){
            Log.e("RTC","capturer create error",e);
        }
    }
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
        if(capturer !=null)try {
            methodInitialize.invoke(capturer, surfaceTextureHelper.getSurfaceTexture(), surfaceTextureHelper.getHandler(),applicationContext,intent);
        }catch (Exception e){
            Log.e("RTC","capturer initialize error",e);
        }
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        surfaceTextureHelper.setTextureSize(width,height);
        if(capturer != null)try {
            methodStartCapture.invoke(capturer, width, height, framerate);
        }catch (Exception e){
            Log.e("RTC","capturer start error",e);
        }
        // Reports success even when the reflective start failed, then registers this object as the
        // helper's sink so frames reach onFrame.
        capturerObserver.onCapturerStarted(true);
        surfaceTextureHelper.startListening(this);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // Runs on the helper's handler thread ahead of queued work and blocks the caller until it
        // finishes. Listening stops before onCapturerStopped, so no frame reaches the observer
        // after that call.
        ThreadUtils.invokeAtFrontUninterruptibly(
                surfaceTextureHelper.getHandler(),
                new Runnable(){
                    @Override
                    public void run() {
                        surfaceTextureHelper.stopListening();
                        capturerObserver.onCapturerStopped();
                        if(capturer != null)try {
                            methodStopCapture.invoke(capturer);
                        }catch (Exception e){
                            Log.e("RTC","capturer stop error",e);
                        }
                    }
                }
        );
    }

    @Override
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        ThreadUtils.invokeAtFrontUninterruptibly(
                surfaceTextureHelper.getHandler(),
                new Runnable(){
                    @Override
                    public void run() {
                        if(capturer != null)try {
                            methodChangeCaptureFormat.invoke(capturer, width, height, framerate);
                        }catch (Exception e){
                            Log.e("RTC","capturer change error",e);
                        }
                    }
                }
        );
    }

    @Override
    public void dispose() {
        // Only the delegate is released here; the surface texture helper is not disposed.
        if(capturer != null)try {
            methodDispose.invoke(capturer);
        }catch (Exception e){
            Log.e("RTC","capturer dispose error",e);
        }
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        capturerObserver.onFrameCaptured(videoFrame);
    }

    public Object getCapturer(){
        return capturer;
    }
}
