// Stand-in for libwebrtc's org.webrtc.DefaultVideoDecoderFactory: hardware decoders with the software ones as the
// fallback (the stand-ins of both make none).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final VideoDecoderFactory hardwareVideoDecoderFactory;
    private final VideoDecoderFactory softwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        hardwareVideoDecoderFactory = new MediaCodecVideoDecoderFactory(eglContext, null);
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        VideoDecoder decoder = hardwareVideoDecoderFactory.createDecoder(codecType);
        // The hardware decoder is taken alone when there is one, whereas libwebrtc wraps both in a
        // fallback decoder.
        return decoder != null ? decoder : softwareVideoDecoderFactory.createDecoder(codecType);
    }
}
