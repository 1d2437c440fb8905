/*
 * Wraps each encoder made by the hardware factory so that frames wider than the encoder's current
 * size are scaled down before encoding. The wrapper reads the wrapped encoder's private width and
 * height by reflection on every frame. It remembers the width given to initEncode and forwards
 * every other call unchanged.
 */
package org.webrtc;

import java.lang.reflect.Field;

/**
 * 此类扩展了{@link HardwareVideoEncoderFactory}，将创建的编码器包装起来，
 * 当输入帧大于编码器当前尺寸时，先缩放到编码器的宽高再编码。
 */
public class HardwareVideoEncoderFactoryV2 extends HardwareVideoEncoderFactory {

    public HardwareVideoEncoderFactoryV2(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        super(sharedContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo input) {
        VideoEncoder encoder = super.createEncoder(input);
        // A null from the parent, meaning no encoder for this codec, stays null instead of being
        // wrapped.
        if (encoder == null) return null;
        return new HardwareVideoEncoderV2(encoder);
    }

    public static class HardwareVideoEncoderV2 implements VideoEncoder {

        private VideoEncoder videoEncoder;
        /**
         * Reflective handles to the fields "width" and "height" declared on the wrapped encoder's
         * own class; they stay null when that class lacks them.
         */
        private Field widthFi;
        private Field heightFi;
        /**
         * Width passed to initEncode; frames no wider than this are never scaled.
         */
        private int baseWidth;

        public HardwareVideoEncoderV2(VideoEncoder videoEncoder) {
            this.videoEncoder = videoEncoder;
            // A failed lookup is swallowed; encode then reads through a null field, catches the
            // exception and passes frames through unscaled.
            try {
                widthFi = videoEncoder.getClass().getDeclaredField("width");
                widthFi.setAccessible(true);
                heightFi = videoEncoder.getClass().getDeclaredField("height");
                heightFi.setAccessible(true);
            } catch (Exception e) {
            }
        }

        @Override
        public VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
            baseWidth = settings.width;
            return videoEncoder.initEncode(settings, encodeCallback);
        }

        @Override
        public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
            int width, height;
            // If the current size can't be read, the frame is encoded as is.
            try {
                width = widthFi.getInt(videoEncoder);
                height = heightFi.getInt(videoEncoder);
            } catch (Exception e) {
                return videoEncoder.encode(frame, info);
            }
            int w = frame.getBuffer().getWidth();
            int h = frame.getBuffer().getHeight();
            // Frames no wider than the encoder's current width or the initEncode width go straight
            // through. For example, with baseWidth 1280 and encoder width 640, a 1280x720 frame
            // passes unchanged, while a 1920x1080 frame fails every test and is scaled.
            if (w == width || h == width || w <= width || w <= baseWidth) {
                return videoEncoder.encode(frame, info);
            }
            // 输入帧大于编码器当前尺寸，缩放到编码器的宽高
            VideoFrame.Buffer buff = frame.getBuffer().cropAndScale(0, 0, w, h, width, height);
            // The whole source area (0,0,w,h) is scaled to width x height, which can change the
            // aspect ratio; rotation and timestamp are kept so only the pixel size differs.
            VideoFrame videoFrame = new VideoFrame(buff, frame.getRotation(), frame.getTimestampNs());
            VideoCodecStatus codecStatus = videoEncoder.encode(videoFrame, info);
            // Drops this method's reference to the scaled buffer once encode returns; the incoming
            // frame stays with the caller.
            buff.release();
            return codecStatus;
        }

        @Override
        public VideoCodecStatus release() {
            return videoEncoder.release();
        }


        @Override
        public long createNativeVideoEncoder() {
            return videoEncoder.createNativeVideoEncoder();
        }

        @Override
        public EncoderInfo getEncoderInfo() {
            return videoEncoder.getEncoderInfo();
        }

        @Override
        public String getImplementationName() {
            return videoEncoder.getImplementationName();
        }

        @Override
        public ResolutionBitrateLimits[] getResolutionBitrateLimits() {
            return videoEncoder.getResolutionBitrateLimits();
        }

        @Override
        public ScalingSettings getScalingSettings() {
            return videoEncoder.getScalingSettings();
        }

        @Override
        public boolean isHardwareEncoder() {
            return videoEncoder.isHardwareEncoder();
        }


        @Override
        public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
            return videoEncoder.setRateAllocation(allocation, framerate);
        }

        @Override
        public VideoCodecStatus setRates(RateControlParameters rc) {
            return videoEncoder.setRates(rc);
        }
    }

}
