// Stand-in for libwebrtc's org.webrtc.CameraVideoCapturer: a camera capturer that can switch cameras.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    /**
     * This lacks libwebrtc's onCameraSwitchError, so no switch failure can be reported.
     */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
