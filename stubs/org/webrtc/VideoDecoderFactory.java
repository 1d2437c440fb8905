// Stand-in for libwebrtc's org.webrtc.VideoDecoderFactory: makes decoders for the codecs it supports.
package org.webrtc;

public interface VideoDecoderFactory {
    VideoDecoder createDecoder(VideoCodecInfo info);
}
