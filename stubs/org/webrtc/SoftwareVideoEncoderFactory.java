// Stand-in for libwebrtc's org.webrtc.SoftwareVideoEncoderFactory (no codec engine): it makes no encoder.
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // Always null here; libwebrtc returns a native software encoder for the codecs it
        // supports.
        return null;
    }
}
