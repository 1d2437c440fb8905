// Stand-in for libwebrtc's org.webrtc.AudioTrack (no native media): nothing plays, so its volume is not kept.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    /**
     * This does nothing here, whereas libwebrtc sets the volume of the native track.
     */
    public void setVolume(double volume) {
    }
}
