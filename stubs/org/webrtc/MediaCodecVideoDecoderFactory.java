// Stand-in for libwebrtc's org.webrtc.MediaCodecVideoDecoderFactory (no codec engine): it makes no decoder. The
// static H264_HW_NAME names the H264 decoder to use, as the app's modified library has it.
package org.webrtc;

import android.media.MediaCodecInfo;

public class MediaCodecVideoDecoderFactory implements VideoDecoderFactory {
    public static String H264_HW_NAME;

    /**
     * Both arguments are ignored, unlike in libwebrtc.
     */
    public MediaCodecVideoDecoderFactory(EglBase.Context sharedContext, Predicate<MediaCodecInfo> codecAllowedPredicate) {
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        return null;
    }
}
