// Stand-in for libwebrtc's org.webrtc.VideoDecoder: the decoder interface and its parameter types.
package org.webrtc;

public interface VideoDecoder {
    class Settings {
        /**
         * The arguments are dropped; libwebrtc keeps them in public final fields.
         */
        public Settings(int numberOfCores, int width, int height) {
        }
    }

    class DecodeInfo {
        public DecodeInfo(boolean isMissingFrames, long renderTimeMs) {
        }
    }

    interface Callback {
        void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp);
    }

    VideoCodecStatus initDecode(Settings settings, Callback decodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus decode(EncodedImage frame, DecodeInfo info);

    String getImplementationName();
}
