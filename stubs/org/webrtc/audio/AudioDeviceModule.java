// Stand-in for libwebrtc's org.webrtc.audio.AudioDeviceModule: the audio device a factory plays and records with.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();

    void setSpeakerMute(boolean mute);

    void setMicrophoneMute(boolean mute);
}
