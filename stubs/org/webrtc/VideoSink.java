// Stand-in for libwebrtc's org.webrtc.VideoSink: receives video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
