// Stand-in for libwebrtc's org.webrtc.AudioSource (no native media): the microphone source.
package org.webrtc;

public class AudioSource extends MediaSource {
}
