// Stand-in for libwebrtc's org.webrtc.SoftwareVideoDecoderFactory (no codec engine): it makes no decoder.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        // Always null here; libwebrtc returns a native software decoder for the codecs it
        // supports.
        return null;
    }
}
