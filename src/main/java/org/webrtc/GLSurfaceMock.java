/*
 * A FrameLayout that provides the surface-view calls the renderer code uses. It gets a black
 * background when none is set, tells VideoRendererGui once it first gets a size, and forwards
 * z-order settings to YuvImageRenderer callbacks.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GLSurfaceMock extends FrameLayout {

    public GLSurfaceMock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GLSurfaceMock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLSurfaceMock(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Runs after the super constructor has applied the attributes, so a background from XML or
        // the style is kept; only a view without one is painted black.
        if (getBackground() == null) {
            setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An old size of 0×0 marks the first layout; post runs onSurfaceCreated later on the UI
        // thread rather than inside the size change.
        if (oldw == 0 && oldh == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    VideoRendererGui.onSurfaceCreated();
                }
            });
        }
    }

    public void setZOrderMediaOverlay(VideoRenderer.Callbacks callback, boolean option) {
        // Callbacks of any other type are ignored without error.
        if (callback instanceof YuvImageRenderer) {
            ((YuvImageRenderer) callback).setZOrderMediaOverlay(option);
        }
    }

    /**
     * Same as passing true.
     */
    public void setZOrderMediaOverlay(VideoRenderer.Callbacks callback) {
        if (callback instanceof YuvImageRenderer) {
            ((YuvImageRenderer) callback).setZOrderMediaOverlay(true);
        }
    }

    public void setZOrderOnTop(VideoRenderer.Callbacks callback, boolean option) {
        if (callback instanceof YuvImageRenderer) {
            ((YuvImageRenderer) callback).setZOrderOnTop(option);
        }
    }

    public void setZOrderOnTop(VideoRenderer.Callbacks callback) {
        if (callback instanceof YuvImageRenderer) {
            ((YuvImageRenderer) callback).setZOrderOnTop(true);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
