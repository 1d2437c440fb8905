/*
 * Runs an H.264 encode-then-decode round trip on its own handler thread and reports counts and
 * timings. start resets the counters and posts message 0. prepare then builds the codecs,
 * schedules message 1, which encodes one getFrame frame every 50 ms, and sets a timed message 3
 * that ends the run. Encoded output arrives in onEncodedFrame, goes to onOutput and is queued as
 * message 2 for the decoder, whose results land in onDecodedFrame. finish releases both codecs and
 * passes the totals to onResult.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class H264Test implements VideoEncoder.Callback, VideoDecoder.Callback, Handler.Callback {

    /**
     * Created by the first start and reused until release; every message handler, and so all codec
     * work and most counter updates, runs on its looper.
     */
    private HandlerThread task;
    private Handler handler;
    private VideoEncoder videoEncoder;
    private VideoDecoder videoDecoder;

    // 测试配置
    private int width;
    private int height;
    private int totalFrames;
    private boolean noEncode;
    // 测试计数
    private int encodeIndex;
    /**
     * Encoded frames reported back, counted in both onEncodedFrame and decodeEncodedImage;
     * encodeDuration sums their latency in ms.
     */
    private int encodeResult;
    private long encodeDuration;
    /**
     * decodeIndex counts images handed to the decoder, decodeResult counts frames it returned, and
     * decodeDuration sums their reported decode times in ms.
     */
    private int decodeIndex;
    private int decodeResult;
    private long decodeDuration;

    public abstract void log(String message);

    public abstract void log(String message, Throwable tr);

    /**
     * Called on the handler thread once per encode; the returned frame is released after encoding,
     * and its timestamp serves as the capture time for latency.
     */
    public abstract VideoFrame getFrame(int width, int height);

    public abstract void onResult(int encodeIndex, int encodeResult, long encodeDuration, int decodeIndex, int decodeResult, long decodeDuration);

    public abstract void onOutput(EncodedImage image);

    public abstract void onDeliver(EncodedImage image);

    private void prepare() {
        log("prepare with " + width + "*" + height + "/" + totalFrames);
        try {
            // Below API 21 the throw makes the catch post message 3, so the run ends at once with
            // zero counts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                VideoCodecInfo codecInfo = new VideoCodecInfo(VideoCodecMimeType.H264.name(), H264Utils.getDefaultH264Params(false));
                VideoEncoderFactory encoderFactory;
                VideoDecoderFactory decoderFactory;
                if (!noEncode) {
                    encoderFactory = new HardwareVideoEncoderFactory(false, false);
                    videoEncoder = encoderFactory.createEncoder(codecInfo);
                    if (videoEncoder == null) {
                        // If the factory finds no encoder and no hardware name is set, the first
                        // listed encoder that supports H.264 with a usable colour format is stored
                        // in the static name, and creation is retried; once that name is set,
                        // later runs skip the lookup.
                        if (HardwareVideoEncoderFactory.H264_HW_NAME == null) {
                            MediaCodecInfo encoderInfo = findEncoder();
                            if (encoderInfo != null) {
                                HardwareVideoEncoderFactory.H264_HW_NAME = encoderInfo.getName();
                                videoEncoder = encoderFactory.createEncoder(codecInfo);
                            }
                        }
                        if (videoEncoder == null) {
                            throw new RuntimeException("no h264 encoder");
                        }
                    }
                    log("encoder created " + videoEncoder.getImplementationName());
                }
                decoderFactory = new MediaCodecVideoDecoderFactory(null, null);
                videoDecoder = decoderFactory.createDecoder(codecInfo);
                if (videoDecoder == null) {
                    throw new RuntimeException("no h264 decoder");
                }
                log("decoder created " + videoDecoder.getImplementationName());
                if (videoEncoder != null) {
                    VideoEncoder.Settings settings = new VideoEncoder.Settings(0, width, height, 300, 60, 0, false);
                    videoEncoder.initEncode(settings, this);
                    log("encoder init");
                }
                VideoDecoder.Settings settings = new VideoDecoder.Settings(0, width, height);
                videoDecoder.initDecode(settings, this);
                log("decoder init");
                if (videoEncoder != null) {
                    handler.sendEmptyMessage(1);
                }
                // Timeout for finish in ms: one second plus 50 ms per frame, with integer division
                // rounding down. For example, 100 frames give 1000 + 5 * 1000 = 6000, and 30
                // frames give 2000.
                handler.sendEmptyMessageDelayed(3, 1000 + totalFrames / 20 * 1000);
            } else {
                throw new RuntimeException("SDK version is low for webrtc");
            }
        } catch (Exception e) {
            log("prepare error", e);
            // Any failure, a missing codec included, still ends the run, so onResult is still
            // called.
            handler.sendEmptyMessage(3);
        }
    }

    private void encode() {
        if (videoEncoder == null) {
            return;
        }
        // Every 20th frame, starting with index 0, is requested as a key frame; the rest are delta
        // frames.
        VideoEncoder.EncodeInfo info = new VideoEncoder.EncodeInfo(
                new EncodedImage.FrameType[]{encodeIndex % 20 == 0 ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta});
        VideoFrame frame = getFrame(width, height);
        log("encode " + encodeIndex + "/" + TimeUnit.NANOSECONDS.toMillis(frame.getTimestampNs()) +": " + videoEncoder.encode(frame, info));
        encodeIndex++;
        frame.release();
        if (encodeIndex < totalFrames) {
            handler.sendEmptyMessageDelayed(1, 50);
        }
    }

    private void decode(EncodedImage image) {
        if (videoDecoder == null) {
            image.release();
            return;
        }
        VideoDecoder.DecodeInfo info = new VideoDecoder.DecodeInfo(false, 0);
        log("decode " + decodeIndex + "/" + TimeUnit.NANOSECONDS.toMillis(image.captureTimeNs) + ": " + videoDecoder.decode(image, info));
        decodeIndex++;
        // Each queued image carries one reference owned by the message, so it is released after
        // decoding, and also when no decoder exists.
        image.release();
    }

    /**
     * Copies into a new direct buffer with the source's capacity. slice copies from the source's
     * position to its limit without moving the source, and rewind makes the copy readable from its
     * start. The release callback does nothing.
     */
    private EncodedImage copyImage(EncodedImage image) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(image.buffer.capacity());
        buffer.put(image.buffer.slice());
        ((Buffer) buffer).rewind();
        return EncodedImage.builder()
                .setCaptureTimeNs(image.captureTimeNs)
                .setEncodedWidth(image.encodedWidth)
                .setEncodedHeight(image.encodedHeight)
                .setRotation(image.rotation)
                .setFrameType(image.frameType)
                .setBuffer(buffer, new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .createEncodedImage();
    }

    /**
     * Queues a copy for onDeliver on the handler thread after delay ms, so the caller keeps the
     * original; the image is dropped when no test thread exists.
     */
    public void deliverEncodedImage(EncodedImage frame, long delay) {
        Handler h = handler;
        if (h == null) {
            return;
        }
        try {
            h.sendMessageDelayed(Message.obtain(h, 4, copyImage(frame)), delay);
        } catch (Exception e) {
            log("send error", e);
        }
    }

    /**
     * For images encoded outside this test: each is counted as encoder output with latency taken
     * from its capture time, then a copy is queued for decoding when both a decoder and a thread
     * exist.
     */
    public void decodeEncodedImage(EncodedImage frame) {
        encodeResult++;
        encodeDuration += (SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(frame.captureTimeNs));
        Handler h = handler;
        if (videoDecoder != null && h != null) {
            try {
                h.sendMessage(Message.obtain(h, 2, copyImage(frame)));
            } catch (Exception e) {
                log("send error", e);
            }
        }
    }

    private void finish() {
        // Nulling both codecs lets start accept the next run, since start refuses while either one
        // is set.
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (videoDecoder != null) {
            videoDecoder.release();
            videoDecoder = null;
        }
        // Averages are guarded against zero results; for example, 100 results totalling 1500 ms
        // average 15 ms.
        log("finish: encode/" + encodeIndex + "/" + encodeResult + "/" + (encodeResult > 0 ? encodeDuration/encodeResult : 0) + ", decode/" + decodeIndex + "/" + decodeResult + "/" + (decodeResult > 0 ? decodeDuration/decodeResult : 0));
        onResult(encodeIndex, encodeResult, encodeDuration, decodeIndex, decodeResult, decodeDuration);
    }

    @Override
    public void onEncodedFrame(final EncodedImage frame, final VideoEncoder.CodecSpecificInfo info) {
        log("encoded " + TimeUnit.NANOSECONDS.toMillis(frame.captureTimeNs) + "/" + (SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(frame.captureTimeNs)));
        encodeResult++;
        encodeDuration += (SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(frame.captureTimeNs));
        onOutput(frame);
        // retain keeps the image alive until decode releases it on the handler thread; if posting
        // fails, the extra reference is dropped here.
        if (videoDecoder != null && handler != null) {
            frame.retain();
            try {
                handler.sendMessage(Message.obtain(handler, 2, frame));
            } catch (Exception e) {
                log("send error", e);
                frame.release();
            }
        }
    }

    @Override
    public void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp) {
        log("decoded " + TimeUnit.NANOSECONDS.toMillis(frame.getTimestampNs()) + "/" + decodeTimeMs);
        decodeResult++;
        decodeDuration += decodeTimeMs;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes: 0 prepare, 1 encode one frame, 2 decode an image, 3 finish, 4 deliver; any other
        // code is reported as not handled.
        switch (msg.what) {
            case 0:
                prepare();
                break;
            case 1:
                encode();
                break;
            case 2:
                decode((EncodedImage) msg.obj);
                break;
            case 3:
                finish();
                break;
            case 4:
                onDeliver((EncodedImage) msg.obj);
                break;
            default:
                return false;
        }
        return true;
    }

    public void start(int width, int height, int totalFrames) {
        if (videoEncoder != null || videoDecoder != null) {
            return;
        }
        HandlerThread task = this.task;
        Handler handler = this.handler;
        this.width = width;
        this.height = height;
        this.totalFrames = totalFrames;
        this.encodeIndex = 0;
        this.encodeResult = 0;
        this.encodeDuration = 0;
        this.decodeIndex = 0;
        this.decodeResult = 0;
        this.decodeDuration = 0;
        if (task == null) {
            task = new HandlerThread("h264-test");
            task.start();
            handler = new Handler(task.getLooper(), this);
            this.task = task;
            this.handler = handler;
        }
        handler.sendEmptyMessage(0);
    }

    public void release() {
        if (videoEncoder != null || videoDecoder != null) {
            // finish is queued as due now, so quitSafely still runs it, while the pending delayed
            // timeout is dropped.
            handler.sendEmptyMessage(3);
        }
        task.quitSafely();
        task = null;
        handler = null;
    }

    public boolean isNoEncode() {
        return noEncode;
    }

    public void setNoEncode(boolean noEncode) {
        this.noEncode = noEncode;
    }

    private static boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type) {
        if (!MediaCodecUtils.codecSupportsType(info, type)) {
            return false;
        }
        // A codec qualifies only if it offers one of the colour formats in ENCODER_COLOR_FORMATS
        // for this type.
        return MediaCodecUtils.selectColorFormat(MediaCodecUtils.ENCODER_COLOR_FORMATS, info.getCapabilitiesForType(type.mimeType())) != null;
    }

    @Nullable
    public MediaCodecInfo findEncoder() {
        MediaCodecInfo result = null;
        VideoCodecMimeType type = VideoCodecMimeType.H264;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            result = null;
            // Codecs whose info cannot be read are logged and skipped, and so are decoders; the
            // first match in list order is returned.
            try {
                result = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException exception) {
                Logging.e("HardwareVideoEncoderFactory", "Cannot retrieve encoder codec info", exception);
            }
            if (result == null || !result.isEncoder()) {
                continue;
            }
            if (isSupportedCodec(result, type)) {
                return result;
            }
        }
        return null;
    }
}
