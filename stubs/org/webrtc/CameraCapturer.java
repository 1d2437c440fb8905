// Stand-in for libwebrtc's org.webrtc.CameraCapturer (no camera device is opened, so no frames come): it keeps
// the state the app reads and writes by reflection - the private fields cameraName, currentSession (non-null
// while capturing), eventsHandler and capturerObserver - and reports opening, starting, switching and closing.
package org.webrtc;

import android.content.Context;

abstract class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator cameraEnumerator;
    private CameraEventsHandler eventsHandler;
    private CapturerObserver capturerObserver;
    private String cameraName;
    private Object currentSession;
    private int width;
    private int height;
    private int framerate;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator cameraEnumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.cameraEnumerator = cameraEnumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
        currentSession = cameraName + "@" + width + "x" + height + "/" + framerate;
        if (capturerObserver != null) capturerObserver.onCapturerStarted(true);
    }

    @Override
    public synchronized void stopCapture() {
        if (currentSession == null) return;
        currentSession = null;
        if (capturerObserver != null) capturerObserver.onCapturerStopped();
        if (eventsHandler != null) eventsHandler.onCameraClosed();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        // The switch is made and reported as done here even when nothing is capturing or the name
        // is unknown to the enumerator, whereas libwebrtc reports a switch error in both cases.
        boolean running = currentSession != null;
        if (running) stopCapture();
        this.cameraName = cameraName;
        if (running) startCapture(width, height, framerate);
        if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(cameraEnumerator.isFrontFacing(cameraName));
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
