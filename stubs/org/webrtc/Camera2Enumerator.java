// Stand-in for libwebrtc's org.webrtc.Camera2Enumerator: the cameras the Camera2 API reports, by id, with the
// output sizes and frame rates of their characteristics.
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator implements CameraEnumerator {
    private final Context context;
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            Logging.e("Camera2Enumerator", "Camera access exception", e);
            return new String[0];
        }
    }

    private CameraCharacteristics getCameraCharacteristics(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName);
        } catch (Exception e) {
            Logging.e("Camera2Enumerator", "Camera access exception", e);
            return null;
        }
    }

    public boolean isFrontFacing(String deviceName) {
        CameraCharacteristics c = getCameraCharacteristics(deviceName);
        Integer facing = c == null ? null : c.get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        CameraCharacteristics c = getCameraCharacteristics(deviceName);
        Integer facing = c == null ? null : c.get(CameraCharacteristics.LENS_FACING);
        return facing != null && facing == CameraMetadata.LENS_FACING_BACK;
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<CameraEnumerationAndroid.CaptureFormat>();
        CameraCharacteristics c = getCameraCharacteristics(deviceName);
        if (c == null) return formats;
        int min = 0, max = 0;
        Range<Integer>[] ranges = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null && ranges.length > 0) {
            int factor = ranges[0].getUpper() < 1000 ? 1000 : 1;
            // Every size gets the last range here, whereas libwebrtc caps each size's maximum by
            // that size's minimum frame duration.
            min = ranges[ranges.length - 1].getLower() * factor;
            max = ranges[ranges.length - 1].getUpper() * factor;
        }
        StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        if (sizes != null) for (Size size : sizes) {
            formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight(), min, max));
        }
        return formats;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(context, deviceName, eventsHandler);
    }

    /** Camera2 is used only where no camera is a legacy one. */
    public static boolean isSupported(Context context) {
        // There is no API level check here, whereas libwebrtc returns false below the level that
        // brought Camera2 before it asks the camera service.
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
            }
        } catch (Exception e) {
            Logging.e("Camera2Enumerator", "Camera access exception", e);
            return false;
        }
        return true;
    }
}
