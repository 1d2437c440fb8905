// Stand-in for libwebrtc's org.webrtc.VideoSource (no native media): the observer it hands to a capturer passes
// the captured frames on to the source's tracks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            // Frames go straight to the tracks; libwebrtc passes them to the native source, which
            // may adapt their size and rate first.
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() {
        return observer;
    }

    void addTrack(VideoTrack track) {
        tracks.addIfAbsent(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    @Override
    public void dispose() {
        tracks.clear();
        super.dispose();
    }
}
