// Stand-in for libwebrtc's org.webrtc.VideoTrack (no native media): hands the frames of its source to its sinks.
// The sinks are kept in the private map "sinks", which the app reads by reflection.
package org.webrtc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final IdentityHashMap<VideoSink, Long> sinks = new IdentityHashMap<VideoSink, Long>();
    private final VideoSource source;

    public VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) source.addTrack(this);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        synchronized (sinks) {
            // The value is a time, not the native sink handle libwebrtc stores there.
            if (!sinks.containsKey(sink)) sinks.put(sink, System.nanoTime());
        }
    }

    public void removeSink(VideoSink sink) {
        synchronized (sinks) {
            sinks.remove(sink);
        }
    }

    /** Passes a frame to every sink while the track is enabled. */
    void deliver(VideoFrame frame) {
        if (!enabled() || isDisposed()) return;
        List<VideoSink> list;
        synchronized (sinks) {
            list = new ArrayList<VideoSink>(sinks.keySet());
        }
        for (VideoSink sink : list) sink.onFrame(frame);
    }

    @Override
    public void dispose() {
        synchronized (sinks) {
            sinks.clear();
        }
        if (source != null) source.removeTrack(this);
        super.dispose();
    }
}
