// Stand-in for libwebrtc's org.webrtc.HardwareVideoEncoderFactory (no codec engine): it makes no encoder. The
// static H264_HW_NAME names the H264 encoder to use, as the app's modified library has it.
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    public static String H264_HW_NAME;

    /**
     * Ignores all three arguments; libwebrtc uses them when choosing encoders.
     */
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }

    public HardwareVideoEncoderFactory(boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this(null, enableIntelVp8Encoder, enableH264HighProfile);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo input) {
        return null;
    }
}
