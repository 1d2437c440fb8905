// Stand-in for libwebrtc's org.webrtc.SurfaceViewRenderer (no GL drawing): a SurfaceView that takes frames as a
// VideoSink, keeps the size, rotation and count of what it was given, and reports the first frame and each
// resolution change to its RendererEvents.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingTypeMatchOrientation = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private RendererCommon.ScalingType scalingTypeMismatchOrientation = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean enableHardwareScaler;
    private float fpsReduction = Float.POSITIVE_INFINITY;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long lastFrameNs;
    private long framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        initialized = true;
        firstFrameRendered = false;
        frameWidth = frameHeight = frameRotation = 0;
    }

    public void release() {
        initialized = false;
        rendererEvents = null;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        scalingTypeMatchOrientation = scalingType;
        scalingTypeMismatchOrientation = scalingType;
        requestLayout();
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
        scalingTypeMatchOrientation = matchOrientation;
        scalingTypeMismatchOrientation = mismatchOrientation;
        requestLayout();
    }

    public void setFpsReduction(float fps) {
        fpsReduction = fps;
    }

    public void disableFpsReduction() {
        fpsReduction = Float.POSITIVE_INFINITY;
    }

    public void pauseVideo() {
        fpsReduction = 0;
    }

    public void clearImage() {
        firstFrameRendered = false;
    }

    public long getFramesRendered() {
        return framesRendered;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first = false, changed = false;
        synchronized (this) {
            if (!initialized || fpsReduction == 0) return;
            long now = frame.getTimestampNs();
            if (fpsReduction != Float.POSITIVE_INFINITY && lastFrameNs != 0 && now - lastFrameNs < 1e9 / fpsReduction) return;
            lastFrameNs = now;
            framesRendered++;
            if (!firstFrameRendered) {
                firstFrameRendered = true;
                first = true;
            }
            if (frame.getBuffer().getWidth() != frameWidth || frame.getBuffer().getHeight() != frameHeight
                    || frame.getRotation() != frameRotation) {
                frameWidth = frame.getBuffer().getWidth();
                frameHeight = frame.getBuffer().getHeight();
                frameRotation = frame.getRotation();
                changed = true;
            }
            events = rendererEvents;
        }
        if (events != null) {
            if (first) events.onFirstFrameRendered();
            if (changed) events.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
    }
}
