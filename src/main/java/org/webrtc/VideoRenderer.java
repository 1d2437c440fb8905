/*
 * Adapts Callbacks to VideoSink: each frame the sink receives goes straight to the callbacks given
 * at construction, and nothing is kept between frames.
 */
package org.webrtc;

/**
 * A video sink that hands each frame of a track to its renderer callbacks (the old renderer API,
 * kept over VideoSink). SurfaceViewRenderer satisfies Callbacks.
 */
public class VideoRenderer implements VideoSink {

    public interface Callbacks {
        void onFrame(VideoFrame frame);

        void release();
    }

    private final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        callbacks.onFrame(frame);
    }
}
