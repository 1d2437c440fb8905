// Stand-in for libwebrtc's org.webrtc.MediaStream (no native media): a labelled set of audio and video tracks.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
    public final List<VideoTrack> videoTracks = new ArrayList<VideoTrack>();
    private final String id;

    public MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        if (audioTracks.contains(track)) return false;
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        if (videoTracks.contains(track)) return false;
        return videoTracks.add(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    public void dispose() {
        for (AudioTrack track : new ArrayList<AudioTrack>(audioTracks)) track.dispose();
        for (VideoTrack track : new ArrayList<VideoTrack>(videoTracks)) track.dispose();
        audioTracks.clear();
        videoTracks.clear();
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
