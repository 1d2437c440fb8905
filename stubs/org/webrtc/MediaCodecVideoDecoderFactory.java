// Stand-in for libwebrtc's org.webrtc.MediaCodecVideoDecoderFactory (no codec engine): it makes no decoder. The
// static H264_HW_NAME names the H264 decoder to use, as the app's modified library has it.
package org.webrtc;

import android.media.MediaCodecInfo;

public class MediaCodecVideoDecoderFactory implements VideoDecoderFactory {
    public static String H264_HW_NAME;

    private final EglBase.Context sharedContext;
    private final Predicate<MediaCodecInfo> codecAllowedPredicate;

    public MediaCodecVideoDecoderFactory(EglBase.Context sharedContext, Predicate<MediaCodecInfo> codecAllowedPredicate) {
        this.sharedContext = sharedContext;
        this.codecAllowedPredicate = codecAllowedPredicate;
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        return null;
    }
}
