// Stand-in for libwebrtc's org.webrtc.SurfaceViewRenderer (no GL drawing): a SurfaceView that takes frames as a
// VideoSink, keeps the size and rotation of what it was given, and reports the first frame and each
// resolution change to its RendererEvents.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private float fpsReduction = Float.POSITIVE_INFINITY;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long lastFrameNs;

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

    /**
     * This and the next two setters ignore their argument, since nothing is drawn; in libwebrtc
     * they change how frames are scaled and mirrored.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setFpsReduction(float fps) {
        fpsReduction = fps;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first = false, changed = false;
        synchronized (this) {
            if (!initialized || fpsReduction == 0) return;
            long now = frame.getTimestampNs();
            // Throttles by the frames' own timestamps, where libwebrtc's renderer throttles by the
            // clock at the time it renders.
            if (fpsReduction != Float.POSITIVE_INFINITY && lastFrameNs != 0 && now - lastFrameNs < 1e9 / fpsReduction) return;
            lastFrameNs = now;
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
