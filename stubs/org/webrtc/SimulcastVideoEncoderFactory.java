// Stand-in for libwebrtc's org.webrtc.SimulcastVideoEncoderFactory: the primary factory's encoder, or the
// fallback's.
package org.webrtc;

public class SimulcastVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory primary;
    private final VideoEncoderFactory fallback;

    public SimulcastVideoEncoderFactory(VideoEncoderFactory primary, VideoEncoderFactory fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // Hands back one factory's encoder, and the fallback's only when the primary gives null;
        // libwebrtc instead wraps both factories in one native simulcast encoder.
        VideoEncoder encoder = primary.createEncoder(info);
        return encoder != null || fallback == null ? encoder : fallback.createEncoder(info);
    }
}
