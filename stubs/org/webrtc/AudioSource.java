// Stand-in for libwebrtc's org.webrtc.AudioSource (no native media): the microphone source with its constraints.
package org.webrtc;

public class AudioSource extends MediaSource {
    private final MediaConstraints constraints;

    public AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    MediaConstraints getConstraints() {
        return constraints;
    }
}
