// Stand-in for libwebrtc's org.webrtc.Camera2Capturer: the stand-in camera capturer for the Camera2 API.
package org.webrtc;

import android.content.Context;

public class Camera2Capturer extends CameraCapturer {
    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, new Camera2Enumerator(context));
    }
}
