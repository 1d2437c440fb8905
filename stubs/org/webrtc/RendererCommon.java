// Stand-in for libwebrtc's org.webrtc.RendererCommon: the scaling types and renderer events, with the layout size
// a scaling type gives a frame.
package org.webrtc;

import android.graphics.Point;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    private static final float BALANCED_VISIBLE_FRACTION = 0.5625f;

    private static float convertScalingTypeToVisibleFraction(ScalingType scalingType) {
        switch (scalingType) {
            case SCALE_ASPECT_FIT: return 1.0f;
            case SCALE_ASPECT_FILL: return 0.0f;
            default: return BALANCED_VISIBLE_FRACTION;
        }
    }

    public static Point getDisplaySize(ScalingType scalingType, float videoAspectRatio, int maxDisplayWidth, int maxDisplayHeight) {
        float minVisibleFraction = convertScalingTypeToVisibleFraction(scalingType);
        if (minVisibleFraction == 0 || videoAspectRatio == 0) return new Point(maxDisplayWidth, maxDisplayHeight);
        int width = Math.min(maxDisplayWidth, Math.round(maxDisplayHeight / minVisibleFraction * videoAspectRatio));
        int height = Math.min(maxDisplayHeight, Math.round(maxDisplayWidth / minVisibleFraction / videoAspectRatio));
        return new Point(width, height);
    }
}
