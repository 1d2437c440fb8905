// Stand-in for libwebrtc's org.webrtc.DefaultVideoEncoderFactory: hardware encoders with the software ones as the
// fallback (the stand-ins of both make none).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        VideoEncoder encoder = hardwareVideoEncoderFactory.createEncoder(info);
        // Hardware wins outright here; libwebrtc wraps both in a VideoEncoderFallback when both
        // exist.
        return encoder != null ? encoder : softwareVideoEncoderFactory.createEncoder(info);
    }
}
