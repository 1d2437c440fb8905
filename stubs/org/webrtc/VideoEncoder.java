// Stand-in for libwebrtc's org.webrtc.VideoEncoder: the encoder interface and its parameter types.
package org.webrtc;

public interface VideoEncoder {
    class Settings {
        public final int width;

        /**
         * Only width is kept; libwebrtc's Settings keeps every argument in a public final field.
         */
        public Settings(int numberOfCores, int width, int height, int startBitrate, int maxFramerate,
                        int numberOfSimulcastStreams, boolean automaticResizeOn) {
            this.width = width;
        }
    }

    class EncodeInfo {
        public EncodeInfo(EncodedImage.FrameType[] frameTypes) {
        }
    }

    class CodecSpecificInfo {
    }

    class BitrateAllocation {
    }

    class ScalingSettings {
    }

    class ResolutionBitrateLimits {
    }

    class RateControlParameters {
        public BitrateAllocation bitrate;
        public double framerateFps;
    }

    class EncoderInfo {
    }

    interface Callback {
        void onEncodedFrame(EncodedImage frame, CodecSpecificInfo info);
    }

    default long createNativeVideoEncoder() {
        return 0;
    }

    default boolean isHardwareEncoder() {
        return true;
    }

    VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);

    VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);

    default VideoCodecStatus setRates(RateControlParameters rcParameters) {
        int framerate = (int) Math.ceil(rcParameters.framerateFps);
        return setRateAllocation(rcParameters.bitrate, framerate);
    }

    ScalingSettings getScalingSettings();

    default ResolutionBitrateLimits[] getResolutionBitrateLimits() {
        return new ResolutionBitrateLimits[0];
    }

    String getImplementationName();

    default EncoderInfo getEncoderInfo() {
        return new EncoderInfo();
    }
}
