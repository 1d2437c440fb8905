/*
 * Records H.264 video and AAC audio into MP4 files with the platform MediaCodec and MediaMuxer
 * classes. Video arrives as RGBA frames, either pushed through writeVideoData or captured from a
 * MediaProjection virtual display, and is converted into the encoder's YUV 4:2:0 layout. Audio is
 * either pushed through writeAudioData or pulled by a mixer thread from ring buffers handed to
 * WebRtcAudioRecord and WebRtcAudioTrack, then gained and mixed. One drain thread per encoder
 * moves encoded samples to the muxer, which can only start once every encoder has reported its
 * output format, so earlier samples are held under the muxBefore lock. Pause, resume, roll and
 * stop are posted to one handler thread that also receives captured images, so they run one at a
 * time; with a SegmentListener set, output is split into files of about 30 seconds, cut at a video
 * key frame when video is recorded.
 */
package org.webrtc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.webrtc.audio.WebRtcAudioRecord;
import org.webrtc.audio.WebRtcAudioTrack;

public class MP4Muxer implements Handler.Callback, ImageReader.OnImageAvailableListener {
    private WebRtcLoggable log = new WebRtcLoggable("MP4Muxer", true);

    // for video encoder
    private MediaFormat videoFormat;
    private MediaCodec videoEncoder;
    private int videoWidth;
    private int videoHeight;
    private int videoRate;
    private int videoColor;
    /**
     * Loop flag of the video drain thread; cleared by stop and rollPath, or by the drain itself
     * once the encoder emits end-of-stream.
     */
    private volatile boolean videoRunning;
    private Thread videoThread;
    /**
     * Millisecond timestamp of the first video frame, used as the origin for elapsed time; 0 means
     * no frame has been seen yet.
     */
    private long firstPresentationTimestamp;
    /**
     * Presentation time in microseconds that the next video frame receives; starts at 0 and only
     * moves forward in whole frame durations.
     */
    private long nextPresentationTimestampUs;
    /**
     * Wall-clock milliseconds of the last screen image accepted, used to throttle capture to the
     * frame rate.
     */
    private long lastTime;
    /**
     * Wall-clock milliseconds of the last forced key frame; 0 means the key-frame timer has not
     * started.
     */
    private long lastKeyFrame;

    // for screen recorder
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private long keyFrameMs; // 强制关键帧间隔

    // for audio encoder
    private MediaFormat audioFormat;
    private MediaCodec audioEncoder;
    /**
     * Duration in milliseconds that one unit of numSamples adds to the audio presentation time in
     * writeAudioData.
     */
    private long audioFrameMs;
    private volatile boolean audioRunning;
    private Thread audioThread;
    /**
     * Presentation time in microseconds of the next audio chunk handed to the encoder.
     */
    private long audioNextPresentationTimestampUs;

    // for audio mixer
    private int audioInput = -1;
    /**
     * Read cursor into the output ring buffer, in bytes; -1 means this source is disabled.
     */
    private int audioOutput = -1;
    /**
     * Bytes in 10 ms of 16-bit PCM, the unit read from each ring; 48000 Hz stereo gives 48000 * 2
     * * 2 / 100 = 1920.
     */
    private int audioFrameSize;
    /**
     * Bytes per chunk given to the encoder, two mixer frames (20 ms).
     */
    private int audioEncodeFrameSize;
    private int audioRingSize;
    /**
     * Bytes accumulated so far per source in audioRawTracks, index 0 for input and 1 for output.
     */
    private int[] audioRawOffset;
    private byte[][] audioRawTracks;
    /**
     * Queue of mixed chunks waiting to be encoded by the mixer thread, one per tick; only created
     * when both sources are enabled, or by alignByEmptyAudio.
     */
    private ArrayList<ByteBuffer> audioEncodeFrames;
    private ByteBuffer audioMixedData;
    private ByteBuffer audioInputBuffer;
    private ByteBuffer audioOutputBuffer;
    private Thread mixedThread;
    /**
     * Linear factor applied to the input source before mixing; only applied when above 1.0.
     */
    private double audioGain;

    // for muxer
    private MediaMuxer muxer;
    private volatile File muxFile;
    private volatile boolean muxRunning;
    /**
     * Samples received before the muxer started, as {track, copied buffer, info} triples; the list
     * also serves as the lock for every muxer write and track add.
     */
    private ArrayList<Object[]> muxBefore;
    /**
     * Set once the muxer has started and the held samples are flushed; later samples go straight
     * to the muxer.
     */
    private boolean muxReady;
    /**
     * 0 until the first write error is reported, so the error callback fires at most once per run.
     */
    private int muxError;

    /**
     * Muxer track index of the audio stream, -1 until the audio encoder reports its output format.
     */
    private int audioTrack = -1;
    /**
     * Muxer track index of the video stream, -1 until the video encoder reports its output format.
     */
    private int videoTrack = -1;

    /**
     * Number of tracks still to be added before the muxer may start; raised per started encoder,
     * lowered per track-added message.
     */
    private int muxCount;
	/**
	 * Lag in microseconds of the audio clock behind real time beyond which the mixer pads with
	 * silence; 0 or less disables padding.
	 */
	private long alignInterval;
    /**
     * Set while the mixer is padding with silence; cleared by onAudioAvailable as soon as real
     * audio is read.
     */
    private boolean needAlign;

	/**
	 * Encoder presentation time at which the current segment begins; samples are written relative
	 * to it, so each file starts near 0.
	 */
	private long segmentStartUs;
	/**
	 * Running length of the current segment in microseconds: latest relative sample time plus one
	 * sample duration.
	 */
	private long segmentEndUs;
	/**
	 * Length reported to the listener when the previous segment is closed.
	 */
	private long previousDurationUs;
	/**
	 * Set once 30 seconds have passed in the current segment, and held until a sample arrives at
	 * which the cut may be made.
	 */
	private boolean segmentDue;
	/**
	 * Finished segment kept open after a cut, so audio samples still earlier than the cut time can
	 * be written to it.
	 */
	private MediaMuxer previousMuxer;
	private File previousFile;
	private long previousStartUs;
	private SegmentListener segmentListener;
	/**
	 * Track formats in the order they were added; each new segment muxer adds them in the same
	 * order, so the track indices of the first file stay valid.
	 */
	private final ArrayList<MediaFormat> segmentFormats = new ArrayList<>();
	private static final long SEGMENT_INTERVAL_US = 30_000_000L;

	public void setSegmentListener(SegmentListener listener) {
		this.segmentListener = listener;
	}

	/**
	 * Writes one sample in segment mode and decides when to start a new file. Empty samples and
	 * codec-config samples are skipped because each muxer receives its config through the track
	 * format. After 30 seconds a cut is marked, but it is made only on a video key frame, or on
	 * any sample when there is no video. Example: with segmentStartUs at 0, an audio sample at
	 * 30_000_000 marks the cut and asks for a key frame; the next key frame at 30_066_666 opens a
	 * new file and becomes the new start.
	 */
	private void writeSegmentSample(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) throws Exception {
		if (info.size == 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			return;
		}
		boolean video = track == videoTrack;
		// Audio can still carry times before the cut after video has moved on; those samples go to
		// the old file, and the first audio sample at or after the cut closes it.
		if (previousMuxer != null && !video) {
			if (info.presentationTimeUs < segmentStartUs) {
				writeRelative(previousMuxer, track, buffer, info, previousStartUs);
				return;
			}
			closePrevious();
		}
		if (info.presentationTimeUs - segmentStartUs >= SEGMENT_INTERVAL_US) {
			segmentDue = true;
			// Each audio sample that arrives while the cut is pending asks the video encoder for a
			// key frame again, until the cut is made.
			if (videoEncoder != null && !video) {
				requestKeyFrame();
			}
		}
		if (segmentDue && previousMuxer == null
				&& (videoEncoder == null || video && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0)) {
			String nextPath = segmentListener.nextPath();
			MediaMuxer nextMuxer = new MediaMuxer(nextPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			// If the new muxer cannot take the tracks or start, it is released and the error goes
			// to writeSampleData, which reports it; the current file stays in use.
			try {
				for (MediaFormat format : segmentFormats) {
					nextMuxer.addTrack(format);
				}
				nextMuxer.start();
			} catch (Exception e) {
				nextMuxer.release();
				throw e;
			}
			previousMuxer = muxer;
			previousFile = muxFile;
			previousStartUs = segmentStartUs;
			previousDurationUs = info.presentationTimeUs - segmentStartUs;
			muxer = nextMuxer;
			muxFile = new File(nextPath);
			segmentStartUs = info.presentationTimeUs;
			segmentEndUs = 0;
			segmentDue = false;
			// Without both audio and video there are no late audio samples to wait for, so the old
			// file is closed at once.
			if (audioTrack == -1 || videoEncoder == null) {
				closePrevious();
			}
		}
		if (info.presentationTimeUs >= segmentStartUs) {
			writeRelative(muxer, track, buffer, info, segmentStartUs);
			// One sample duration: a video frame is 1000000 / rate (66666 us at 15 fps); an AAC
			// frame is 1024 samples, so 21333 us at 48000 Hz.
			long step = video ? 1000000L / videoRate : (1024L * 1000000L) / audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			segmentEndUs = Math.max(segmentEndUs, info.presentationTimeUs - segmentStartUs + step);
		}
	}

	/**
	 * A new BufferInfo is built so the caller's info, which may be one of the held samples, keeps
	 * its absolute time.
	 */
	private void writeRelative(MediaMuxer target, int track, ByteBuffer buffer, MediaCodec.BufferInfo info, long startUs) {
		MediaCodec.BufferInfo relative = new MediaCodec.BufferInfo();
		relative.set(info.offset, info.size, info.presentationTimeUs - startUs, info.flags);
		target.writeSampleData(track, buffer, relative);
	}

	/**
	 * The fields are cleared before stopping, so a second call finds nothing to close. The file
	 * counts as valid only if both stop and release succeed, and the listener is told in every
	 * case.
	 */
	private void closePrevious() {
		if (previousMuxer == null) {
			return;
		}
		MediaMuxer closing = previousMuxer;
		File closingFile = previousFile;
		previousMuxer = null;
		previousFile = null;
		boolean valid = false;
		try {
			closing.stop();
			valid = true;
		} catch (Exception e) {
			log.trace("segment stop failed", e);
		} finally {
			try {
				closing.release();
			} catch (Exception e) {
				valid = false;
				log.trace("segment release failed", e);
			}
			segmentListener.onClosed(closingFile, valid, previousDurationUs);
		}
	}

	/**
	 * Closes any previous segment and then the current one. The muxer is only stopped if it was
	 * started, so a file that never reached muxReady is reported as not valid, with the length
	 * gathered so far.
	 */
	private void closeSegment() {
		closePrevious();
		boolean valid = false;
		try {
			if (muxReady) {
				muxer.stop();
				valid = true;
			}
		} catch (Exception e) {
			log.trace("segment stop failed", e);
		} finally {
			try {
				muxer.release();
			} catch (Exception e) {
				valid = false;
				log.trace("segment release failed", e);
			}
			muxer = null;
			segmentListener.onClosed(muxFile, valid, segmentEndUs);
		}
	}
	

	/**
	 * Uses 700000 bits per second.
	 */
	public void setVideo(int width, int height, int rate) {
		setVideo(width, height, rate, 700000);
	}

	/**
	 * Sets up constant-bitrate H.264 at the given size and frame rate. The 3600-second I-frame
	 * interval leaves key-frame timing mostly to requestKeyFrame, driven by keyFrameMs; segment
	 * mode replaces it with 2 seconds in start.
	 */
	public void setVideo(int width, int height, int rate, int bps) {
		videoWidth = width;
		videoHeight = height;
        videoRate = rate;
        videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
		videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, videoRate);
		videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bps);
        videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
		videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3600);
	}

@SuppressLint("WrongConstant")
	public void setScreencast(Context context, Intent intent) {
        mediaProjection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, intent);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        setVideo(dm.widthPixels, dm.heightPixels, 15);
        keyFrameMs = 15000;
    }

    private String videoCodecName;
    
    public void setVideoCodec(String name) {
        videoCodecName = name;
    }

	public void setKeyFrameMs(long ms) {
		keyFrameMs = ms;
	}

	/**
	 * Sets up AAC-LC at 96 kbit/s; frameMs is the duration of one numSamples unit passed to
	 * writeAudioData.
	 */
	public void setAudio(int rate, int channel, long frameMs) {
		audioFrameMs = frameMs;
		audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channel);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
	}

	/**
	 * Enables the mixer for the input source, the output source, or both, then sets up the encoder
	 * with 10 ms units, 12 dB of gain and a 3-second alignment threshold. At 48000 Hz stereo a
	 * frame is 1920 bytes, the rings hold 19200 bytes (100 ms) and an encode chunk is 3840 bytes.
	 * With both sources the mix buffer holds 100 frames (one second); with one source it holds a
	 * single 20 ms chunk.
	 */
	public void setAudio(int rate, int channel, boolean input, boolean output) {
        // audio mixer
        if (input) {
            audioInput = 0;
        }
        if (output) {
            audioOutput = 0;
        }
		audioFrameSize = rate * channel * 2 / 100;
        audioRingSize = audioFrameSize * 10;
        audioEncodeFrameSize = audioFrameSize * 2;
        audioEncodeFrames = input && output ? new ArrayList<>() : null;
        int capacity = input && output ? audioFrameSize * 100 : audioEncodeFrameSize;
		audioMixedData = ByteBuffer.wrap(new byte[capacity]);
        audioRawTracks = new byte[][] {new byte[input ? capacity : 0], new byte[output ? capacity : 0]};
        audioRawOffset = new int[2];
		// encoder
		setAudio(rate, channel, 10);
		// The int literal selects the decibel overload, so the gain is about 3.98.
		setAudioGain(12);
		setAlignInterval(3_000_000);
    }

    private String audioCodecName;

    public void setAudioCodec(String name) {
        audioCodecName = name;
    }

	public void setAudioGain(double gain) {
        audioGain = gain;
    }

    public void setAudioGain(int dB) {
        // Converts decibels to a linear amplitude factor: 10^(dB/20), so 6 dB gives about 2.0 and
        // 12 dB about 3.98.
        audioGain = Math.pow(10, dB / 20D);
	}

	public void setAlignInterval(long interval) {
		alignInterval = interval;
	}

	public File getMuxFile() {
		return muxFile;
	}

	/**
	 * Returns the larger of the next video and audio presentation times, truncated to whole
	 * seconds.
	 */
	public long getPresentationSecond() {
		if (nextPresentationTimestampUs > audioNextPresentationTimestampUs) {
			return TimeUnit.MICROSECONDS.toSeconds(nextPresentationTimestampUs);
		}
		return TimeUnit.MICROSECONDS.toSeconds(audioNextPresentationTimestampUs);
	}
	
	/**
	 * nextPath and onClosed are called from whichever thread writes the sample or closes the file,
	 * often an encoder drain thread; onStopped is called after stop has run, including a failed
	 * start.
	 */
	public static interface SegmentListener {
		String nextPath();
		void onClosed(File file, boolean valid, long durationUs);
		void onStopped();
	}

	/**
	 * Callbacks run on the handler thread. A write failure is only posted as an error message when
	 * a callback is set.
	 */
	public static interface Callback {
		void onMuxStart();
		void onMuxStop();
		void onMuxError();
	}

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@SuppressLint("WrongConstant")
	public void start(String path) {
			try {
				if (videoFormat != null) {
					videoEncoder = videoCodecName != null ? MediaCodec.createByCodecName(videoCodecName)
						: createH264Encoder();
					log.trace("video encoder: " + videoEncoder.getName());
					MediaCodecInfo.CodecCapabilities cap = videoEncoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
					videoColor = selectSupportColorFormat(cap);
					// 0 means the encoder supports neither planar nor semi-planar YUV 4:2:0, and
					// writeVideoData can only fill those two layouts.
					if (videoColor == 0) {
						throw new RuntimeException("no supported color format");
					}
					videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColor);
					if (segmentListener == null) {
						setSupportHighProfile(cap, videoFormat);
					} else {
						videoFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
					}
					if (segmentListener != null) {
						videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
						keyFrameMs = 2000;
					}
					videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					// Only logged; the track is added when the drain thread sees
					// INFO_OUTPUT_FORMAT_CHANGED.
					MediaFormat format = videoEncoder.getOutputFormat();
					log.trace("video format: " + format);
					videoEncoder.start();
					++muxCount;
				}
				if (audioFormat != null) {
					audioEncoder = audioCodecName != null ? MediaCodec.createByCodecName(audioCodecName)
						: MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
					log.trace("audio encoder: " + audioEncoder.getName());
					audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					MediaFormat format = audioEncoder.getOutputFormat();
					log.trace("audio format: " + format);
					audioEncoder.start();
					++muxCount;
				}
				File target = new File(path);
				File parent = target.getParentFile();
				if (!parent.exists() && !parent.mkdirs()) {
					throw new RuntimeException("parent cannot create");
				}
				muxFile = target;
				muxRunning = true;
				muxError = 0;
				muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				muxBefore = new ArrayList<>();
                // The handler thread is created once and kept across rolls, because rollPath calls
                // start on that thread.
                if (handler == null) {
                    handlerThread = new HandlerThread("mp4-muxer");
                    handlerThread.start();
					handler = new Handler(handlerThread.getLooper(), this);
                }
				if (videoEncoder != null) {
					videoRunning = true;
					(videoThread = createVideoThread()).start();
				}
                if (mediaProjection != null) {
                    startCapture();
                }
				if (audioEncoder != null) {
					audioRunning = true;
					(audioThread = createAudioThread()).start();
				}
                if (audioMixedData != null) {
                    startAudioMix();
				}
				log.trace("muxer start");
			} catch (Exception e) {
				log.trace("muxer start error", e);
				stop();
				if (segmentListener != null) {
					segmentListener.onStopped();
				}
		}
	}

	private HandlerThread handlerThread;
	private Handler handler;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				stop();
				if (segmentListener != null) {
					segmentListener.onStopped();
				}
				if (callback != null) {
					callback.onMuxStop();
				}
				return true;
			case -1:
				if (muxError == 0) {
					muxError = -1;
					callback.onMuxError();
				}
				return true;
			case 1:
				startMuxer();
				if (callback != null) {
					callback.onMuxStart();
				}
				return true;
			case 2:
				pauseMuxer();
				return true;
			case 3:
				resumeMuxer();
				return true;
			case 4:
				stopCapture();
				alignByEmptyAudio();
				return true;
			case 5:
				alignVideoAndAudio();
				resumeCapture();
				return true;
			case 6:
				rollPath((String) msg.obj);
				return true;
		}
		return false;
	}

	/**
	 * Adds the track under the muxer lock, because both drain threads can get here at once. In
	 * segment mode the format is also kept for later segment muxers. Counting is done on the
	 * handler thread through message 1, so startMuxer never runs on a drain thread.
	 */
	private int addTrack(MediaFormat format) {
		int track;
		synchronized (muxBefore) {
			track = muxer.addTrack(format);
			if (segmentListener != null) {
				segmentFormats.add(format);
			}
		}
		handler.sendEmptyMessageDelayed(1, 10);
		return track;
	}

	/**
	 * Only the message for the last expected track starts the muxer; with video and audio,
	 * muxCount goes from 2 to 1 to 0. Held samples are written in arrival order under the lock
	 * before muxReady is set, so no direct write can come ahead of them.
	 */
	private void startMuxer() {
		if (--muxCount == 0) {
			muxer.start();
			synchronized (muxBefore) {
				log.trace("muxer ready with " + muxBefore.size() + " frames");
				if (muxBefore.size() > 0) {
					for (int i = 0; i < muxBefore.size(); ++i) {
						Object[] param = muxBefore.get(i);
						writeSampleData((Integer)param[0], (ByteBuffer)param[1], (MediaCodec.BufferInfo)param[2]);
					}
					muxBefore.clear();
				}
				muxReady = true;
			}
		}
	}

	/**
	 * All muxer writes are serialized on muxBefore. A failure is logged and posted as error
	 * message -1; the sample is lost and recording goes on.
	 */
	private void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo mbi) {
		synchronized (muxBefore) {
			try {
				if (segmentListener != null) {
					writeSegmentSample(track, buffer, mbi);
				} else {
					muxer.writeSampleData(track, buffer, mbi);
				}
			} catch (Exception e) {
				log.trace("write sample failed", e);
				if (callback != null && handler != null) {
					handler.sendEmptyMessage(-1);
				}
			}
		}
	}

	/**
	 * muxReady is checked again under the lock, since the muxer may have started after the
	 * caller's check. The encoder output buffer is reused once released, so the sample is copied
	 * and its offset reset to 0 to match the copy. Once 100 samples are waiting without the muxer
	 * starting, a stop is posted.
	 */
	private void writeSampleBefore(int track, ByteBuffer buffer, MediaCodec.BufferInfo mbi) {
		synchronized (muxBefore) {
			if (muxReady) {
				writeSampleData(track, buffer, mbi);
			} else {
				ByteBuffer writeBuffer = ByteBuffer.allocate(mbi.size);
				buffer.position(mbi.offset);
				buffer.limit(mbi.offset + mbi.size);
				writeBuffer.put(buffer);
				mbi.offset = 0;
				muxBefore.add(new Object[] {track, writeBuffer, mbi});
				log.trace("muxer waiting with " + muxBefore.size() + " frames");
				if (muxBefore.size() >= 100) {
					handler.sendEmptyMessage(0);
				}
			}
		}
	}

    @SuppressLint("WrongConstant")
	public void requestKeyFrame() {
		if (videoEncoder == null) {
			return;
		}
        try {
            Bundle params = new Bundle();
			params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            videoEncoder.setParameters(params);
        } catch (IllegalStateException e) {
			log.trace("requestKeyFrame failed", e);
        }
	}

	/**
	 * Converts one RGBA frame into the encoder's input layout and queues it. stride is the source
	 * row stride in bytes, and timestamp is in milliseconds. A frame is dropped when no input
	 * buffer is free right away.
	 */
	public void writeVideoData(ByteBuffer buffer, int stride, long timestamp) {
		if (videoEncoder == null) {
			return;
		}
		// Input
		int index;
		try {
			index = videoEncoder.dequeueInputBuffer(0);
		} catch (Exception e) {
			log.trace("dequeueInputBuffer failed", e);
			if (callback != null) {
				handler.sendEmptyMessage(-1);
			}
			return;
		}
		if (index == -1) {
			log.trace("Dropped frame, no input buffers available");
			return;
		}
		ByteBuffer planeBuffer = null;
		try {
			planeBuffer = videoEncoder.getInputBuffers()[index];
		} catch (Exception e) {
			log.trace("getInputBuffers failed", e);
			if (callback != null) {
				handler.sendEmptyMessage(-1);
			}
			return;
		}

        // Chroma planes round up for odd sizes: 1081 pixels wide gives 541 chroma columns.
        final int UV_WIDTH = (videoWidth + 1) / 2;
        final int UV_HEIGHT = (videoHeight + 1) / 2;
        final int UV_PLANE_SIZE = UV_WIDTH * UV_HEIGHT;
        if (videoColor == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
			// ENCODE
			int ySize = videoWidth * videoHeight;
			planeBuffer.position(0);
			planeBuffer.limit(ySize);
			ByteBuffer dstY = planeBuffer.slice(); // Y plane sliced shared the same backing byte array as ByteBuffer planeBuffer
			planeBuffer.position(ySize);
			planeBuffer.limit(ySize + UV_PLANE_SIZE);
			ByteBuffer dstU = planeBuffer.slice(); // U plane sliced shared the same backing byte array as ByteBuffer planeBuffer
			planeBuffer.position(ySize + UV_PLANE_SIZE);
			planeBuffer.limit(ySize + UV_PLANE_SIZE * 2);
			ByteBuffer dstV = planeBuffer.slice(); // V plane sliced shared the same backing byte array as ByteBuffer planeBuffer
			encodeYUV420P(buffer, stride, dstY, dstU, dstV, videoWidth, videoHeight);
		} else {
            encodeYUV420SP(buffer, stride, planeBuffer, videoWidth, videoHeight);
        }

		// Output PTS
		final long DURATION_USECS = TimeUnit.SECONDS.toMicros(1) / videoRate;
		long presentationTimeUs = nextPresentationTimestampUs;
		nextPresentationTimestampUs += DURATION_USECS;
		if (firstPresentationTimestamp == 0) {
			firstPresentationTimestamp = timestamp;
		}
		long elapsedUs = TimeUnit.MILLISECONDS.toMicros(timestamp - firstPresentationTimestamp);
        while (elapsedUs > presentationTimeUs) {
			presentationTimeUs += DURATION_USECS;
			nextPresentationTimestampUs += DURATION_USECS;
		}

		// Y plane plus two quarter-size chroma planes: 1080 x 1920 gives 2073600 + 540 * 960 * 2 =
		// 3110400 bytes.
		int size = videoWidth * videoHeight + ((videoWidth + 1) / 2) * ((videoHeight + 1) / 2) * 2;
		try {
			videoEncoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
		} catch (Exception e) {
			log.trace("queueInputBuffer failed", e);
			if (callback != null) {
				handler.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * Waits up to 100 ms for one encoded video output. A format change adds the track. Output that
	 * arrives before a track exists is released without being written. The buffer is released
	 * whenever an index was obtained, even if writing threw, and end-of-stream stops the drain
	 * loop.
	 */
	private void deliverEncodedImage() {
		boolean eos = false;
		int index = -1;
		try {
			MediaCodec.BufferInfo mbi = new MediaCodec.BufferInfo();
			index = videoEncoder.dequeueOutputBuffer(mbi, 100000);
			if (index < 0) {
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat format = videoEncoder.getOutputFormat();
					videoTrack = addTrack(format);
					log.trace("video track: " + videoTrack + ", " + format);
				}
				return;
			}
			eos = (mbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			if ((mbi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				log.trace("Config frame generated");
			}
			if ((mbi.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
				log.trace("Sync frame generated");
			}
			if (videoTrack != -1) {
				ByteBuffer buffer = videoEncoder.getOutputBuffers()[index];
				if (muxReady) {
					writeSampleData(videoTrack, buffer, mbi);
				} else {
					writeSampleBefore(videoTrack, buffer, mbi);
				}
			}
		} catch (Exception e) {
			log.trace("deliverOutput failed", e);
		}
		if (index < 0) {
			return;
		}
		try {
			videoEncoder.releaseOutputBuffer(index, false);
		} catch (Exception e) {
			log.trace("releaseOutputBuffer failed", e);
		}
		if (eos) {
			videoRunning = false;
		}
	}

	/**
	 * Each pass blocks at most 100 ms, so clearing videoRunning ends the thread within about that
	 * time.
	 */
	private Thread createVideoThread() {
		return new Thread() {
			@Override
			public void run() {
				while (videoRunning) {
					deliverEncodedImage();
				}
			}
		};
	}

    private void startCapture() {
        // Keeps up to 3 RGBA images in the reader. The virtual display is created at 400 dpi, and
        // its callbacks and image notifications run on the handler thread, so captured frames are
        // processed one at a time with the posted commands.
        imageReader = ImageReader.newInstance(videoWidth, videoHeight, PixelFormat.RGBA_8888, 3);
        Surface surface = imageReader.getSurface();
        imageReader.setOnImageAvailableListener(this, handler);
        virtualDisplay = mediaProjection.createVirtualDisplay("MP4Muxer",
            videoWidth, videoHeight, 400,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
            surface, new VirtualDisplay.Callback() {
                @Override
                public void onPaused() {
                    super.onPaused();
                    log.trace("virtual display paused");
                }

                @Override
                public void onResumed() {
                    super.onResumed();
                    log.trace("virtual display resumed");
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    log.trace("virtual display stopped");
                }
            }, handler);
    }

    /**
     * The display is released before the reader is closed, so nothing is drawn into the reader's
     * surface once it is gone.
     */
    private void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void resumeCapture() {
        if (mediaProjection != null) {
            startCapture();
        }
    }

	@Override
	public void onImageAvailable(ImageReader reader) {
        try {
            Image image = imageReader.acquireLatestImage();
            if (image == null || image.getPlanes() == null || image.getPlanes()[0].getBuffer() == null) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastTime < 1000 / videoRate) {
                image.close();
                return;
            }
            if (keyFrameMs > 0 && now - lastKeyFrame >= keyFrameMs) {
				if (lastKeyFrame != 0) {
					requestKeyFrame();
				}
				lastKeyFrame = now;
            }
            lastTime = now;
            Image.Plane[] planes = image.getPlanes();
            writeVideoData(planes[0].getBuffer(), planes[0].getRowStride(), now);
            image.close();
        } catch (Exception e) {
            log.trace("image reader error", e);
        }
	}

	/**
	 * Queues one PCM chunk covering numSamples units of audioFrameMs. The presentation time
	 * advances before an input buffer is sought, so a chunk dropped after waiting 10 ms still
	 * moves the audio clock: three 10 ms units always add 30000 us.
	 */
	public void writeAudioData(ByteBuffer buffer, int numSamples) {
		if (audioEncoder == null) {
			return;
		}
		// Output PTS
		final long DURATION_USECS = TimeUnit.MILLISECONDS.toMicros(audioFrameMs);
		long presentationTimeUs = audioNextPresentationTimestampUs;
		audioNextPresentationTimestampUs += DURATION_USECS * numSamples;
		// Input
		int index;
		try {
			index = audioEncoder.dequeueInputBuffer(10000);
		} catch (Exception e) {
			log.trace("dequeueInputBuffer failed", e);
			if (callback != null) {
				handler.sendEmptyMessage(-1);
			}
			return;
		}
		if (index == -1) {
			log.trace("Dropped frame, no input buffers available");
			return;
		}
		ByteBuffer planeBuffer;
		try {
			planeBuffer = audioEncoder.getInputBuffers()[index];
		} catch (Exception e) {
			log.trace("getInputBuffers failed", e);
			if (callback != null) {
				handler.sendEmptyMessage(-1);
			}
			return;
		}
		int size = buffer.remaining();
		planeBuffer.put(buffer);
		try {
			audioEncoder.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
		} catch (Exception e) {
			log.trace("queueInputBuffer failed", e);
			if (callback != null) {
				handler.sendEmptyMessage(-1);
			}
		}
	}

	/**
	 * Same pattern as deliverEncodedImage for the audio encoder.
	 */
	private void deliverEncodedFrame() {
		boolean eos = false;
		int index = -1;
		try {
			MediaCodec.BufferInfo mbi = new MediaCodec.BufferInfo();
			index = audioEncoder.dequeueOutputBuffer(mbi, 100000);
			if (index < 0) {
				if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat format = audioEncoder.getOutputFormat();
					audioTrack = addTrack(format);
					log.trace("audio track: " + audioTrack + ", " + format);
				}
				return;
			}
			eos = (mbi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			if ((mbi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				log.trace("Config frame generated");
			}
			if (audioTrack != -1) {
				ByteBuffer buffer = audioEncoder.getOutputBuffers()[index];
				if (muxReady) {
					writeSampleData(audioTrack, buffer, mbi);
				} else {
					writeSampleBefore(audioTrack, buffer, mbi);
				}
			}
		} catch (Exception e) {
			log.trace("deliverOutput failed", e);
		}
		if (index < 0) {
			return;
		}
		try {
			audioEncoder.releaseOutputBuffer(index, false);
		} catch (Exception e) {
			log.trace("releaseOutputBuffer failed", e);
		}
		if (eos) {
			audioRunning = false;
		}
	}

	private Thread createAudioThread() {
		return new Thread() {
			@Override
			public void run() {
				while (audioRunning) {
					deliverEncodedFrame();
				}
			}
		};
	}

	private void startAudioMix() {
        // The thread creates fresh 100 ms rings and publishes them through COPY_BUFFER, then on
        // every tick of audioFrameMs reads all available frames and encodes one queued chunk. When
        // nothing is queued it compares the audio clock with real time since the thread began.
        // Once the lag passes alignInterval, it flushes partial data and pads with silent 20 ms
        // chunks, at most 10 per tick, until the audio is within two units of real time. After 5 s
        // with no audio, each tick adds up to 200 ms of silence.
        mixedThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (audioInput != -1) {
                        audioInputBuffer = ByteBuffer.wrap(new byte[audioRingSize]);
                        WebRtcAudioRecord.COPY_BUFFER = audioInputBuffer;
                    }
                    if (audioOutput != -1) {
                        audioOutputBuffer = ByteBuffer.wrap(new byte[audioRingSize]);
                        WebRtcAudioTrack.COPY_BUFFER = audioOutputBuffer;
                    }
					long audioAssumeTsn = SystemClock.elapsedRealtime();
					long audioPreviousTsn = audioNextPresentationTimestampUs;
                    while (audioRunning && muxRunning) {
                        while (onAudioAvailable());
                        if (audioEncodeFrames != null && audioEncodeFrames.size() > 0) {
                            ByteBuffer buffer = audioEncodeFrames.remove(0);
                            buffer.rewind();
                            writeAudioData(buffer, buffer.remaining() / audioFrameSize);
                        } else if (alignInterval > 0) {
                            // align timestamp, pad with silence if necessary
                            long now = TimeUnit.MILLISECONDS.toMicros(SystemClock.elapsedRealtime() - audioAssumeTsn) + audioPreviousTsn;
                            if (now - audioNextPresentationTimestampUs > alignInterval) {
								while (onAudioAvailable(true));
                                needAlign = true;
                            }
                            if (needAlign) {
                                ByteBuffer buffer = ByteBuffer.allocate(audioEncodeFrameSize);
                                for (int i = 0; i < 10; ++i) {
                                    if (!audioRunning || !muxRunning) {
                                        break;
                                    }
                                    if (audioNextPresentationTimestampUs + TimeUnit.MILLISECONDS.toMicros(audioFrameMs * 2) > now) {
                                        break;
                                    }
                                    buffer.clear();
                                    writeAudioData(buffer, buffer.remaining() / audioFrameSize);
                                }
                            }
                        }
                        Thread.sleep(audioFrameMs);
                    }
                } catch (Exception e) {
                    log.trace("audio mix failed", e);
                }
            }
        };
        mixedThread.start();
    }

    /**
     * Scales 16-bit little-endian samples and clamps to the short range: 10000 * 3.98 = 39800
     * becomes 32767.
     */
    private void gainAudio(byte[] data, int length, double gain) {
        for (int i = 0; i < length; i += 2) {
            short sh = (short) ((data[i] & 0xFF) | (((data[i + 1] & 0xFF)) << 8));
            double val = sh * gain;
            if (val < -32768) {
                sh = -32768;
            } else if (val > 32767) {
                sh = 32767;
            } else {
                sh = (short) val;
            }
            data[i] = (byte) (sh & 0xFF);
            data[i + 1] = (byte) ((sh & 0xff00) >> 8);
        }
    }

    /**
     * Mixes two 16-bit little-endian streams by weighting each sample with its own magnitude:
     * (s1*|s1| + s2*|s2|) / (|s1| + |s2|). Samples 1000 and 3000 give 2500, and 1000 and -3000
     * give -2000, so the result never exceeds the larger magnitude; two zeros give 0.
     */
    private void mixAudio(byte[] data1, byte[] data2, byte[] output, int length) {
        for (int i = 0; i < length; i += 2) {
            short sh1 = (short) ((data1[i] & 0xFF) | (((data1[i + 1] & 0xFF)) << 8));
            short sh2 = (short) ((data2[i] & 0xFF) | (((data2[i + 1] & 0xFF)) << 8));
            double val1 = Math.pow(sh1, 2) * Math.signum(sh1);
            double val2 = Math.pow(sh2, 2) * Math.signum(sh2);
            double val = val1 + val2;
            double abs = Math.abs(sh1) + Math.abs(sh2);
            if (abs == 0) {
                sh1 = 0;
            } else {
                sh1 = (short) (val / abs);
            }
            output[i] = (byte) (sh1 & 0xff);
            output[i + 1] = (byte) ((sh1 & 0xff00) >> 8);
        }
    }

	private boolean onAudioAvailable() {
		return onAudioAvailable(false);
	}

	/**
	 * Reads at most one 10 ms frame from each enabled ring whose write position differs from the
	 * read cursor, wrapping the cursor when it reaches capacity, and appends the frame to that
	 * source's raw track. Data is mixed once the larger track fills the mix buffer, or at once
	 * when draining. The result is cut into 20 ms chunks, which are queued when both sources are
	 * in use and encoded directly otherwise. It returns true while a ring still has unread frames,
	 * or while a drain leaves raw data behind, so callers loop until no more is ready.
	 */
	private boolean onAudioAvailable(boolean drain) {
        boolean more = false;
        int len1 = 0;
        if (audioInput != -1) {
			// The ring buffer object is locked while its position and contents are read.
			synchronized (audioInputBuffer) {
				if (audioInputBuffer.position() != audioInput) {
					len1 = audioFrameSize;
				}
				if (len1 > 0) {
					if (audioInput == audioInputBuffer.capacity()) {
						audioInput = 0;
					}
					System.arraycopy(audioInputBuffer.array(), audioInput, audioRawTracks[0], audioRawOffset[0], audioFrameSize);
					audioInput += len1;
					if (audioInputBuffer.position() != audioInput) {
						more = true;
					}
					audioRawOffset[0] += audioFrameSize;
				}
			}
        }
        int len2 = 0;
        if (audioOutput != -1) {
			synchronized (audioOutputBuffer) {
				if (audioOutputBuffer.position() != audioOutput) {
					len2 = audioFrameSize;
				}
				if (len2 > 0) {
					if (audioOutput == audioOutputBuffer.capacity()) {
						audioOutput = 0;
					}
					System.arraycopy(audioOutputBuffer.array(), audioOutput, audioRawTracks[1], audioRawOffset[1], audioFrameSize);
					audioOutput += len2;
					if (!more && audioOutputBuffer.position() != audioOutput) {
						more = true;
					}
					audioRawOffset[1] += audioFrameSize;
				}
			}
        }
        if (len1 > 0 || len2 > 0 || drain) {
            if (len1 > 0 || len2 > 0) {
                needAlign = false;
            }
            // If only one source has data, the other offset is 0 and this is the length of the
            // data to pass on alone.
            int mix = Math.max(audioRawOffset[0], audioRawOffset[1]);
            if (mix != 0 && (drain || mix >= audioMixedData.capacity())) {
                // Only the output source has data; it is passed on without gain.
                if (audioRawOffset[0] == 0) {
                    System.arraycopy(audioRawTracks[1], 0, audioMixedData.array(), 0, mix);
                    audioRawOffset[1] = 0;
                } else if (audioRawOffset[1] == 0) {
                    System.arraycopy(audioRawTracks[0], 0, audioMixedData.array(), 0, mix);
                    audioRawOffset[0] = 0;
                    if (audioGain > 1.0) {
                        gainAudio(audioMixedData.array(), mix, audioGain);
                    }
                } else {
                    // two stream mixing (WebRTC: (-32768 — +32767))
                    mix = Math.min(audioRawOffset[0], audioRawOffset[1]);
                    // gain audio one
                    if (audioGain > 1.0) {
                        gainAudio(audioRawTracks[0], mix, audioGain);
                    }
                    // mix audio one and two
                    mixAudio(audioRawTracks[0], audioRawTracks[1], audioMixedData.array(), mix);
                    // copy remain data
                    audioRawOffset[0] -= mix;
					audioRawOffset[1] -= mix;
					if (audioRawOffset[0] > 0) {
						System.arraycopy(audioRawTracks[0], mix, audioRawTracks[0], 0, audioRawOffset[0]);
					}
                    if (audioRawOffset[1] > 0) {
                        System.arraycopy(audioRawTracks[1], mix, audioRawTracks[1], 0, audioRawOffset[1]);
                    }
                }
                // Chunks are at most one encode frame long; a 30 ms remainder becomes 20 ms and 10
                // ms chunks, passed to writeAudioData as 2 and 1 units.
                for (int offset = 0; offset < mix; ) {
                    int len = Math.min(audioEncodeFrameSize, mix - offset);
                    audioMixedData.position(offset);
                    audioMixedData.limit(offset += len);
                    if (audioEncodeFrames != null && !drain) {
                        ByteBuffer buffer = ByteBuffer.allocate(len);
                        buffer.put(audioMixedData);
                        audioEncodeFrames.add(buffer);
                    } else {
                        writeAudioData(audioMixedData, len / audioFrameSize);
                    }
                }
				if (!more) {
					return drain && (audioRawOffset[0] > 0 || audioRawOffset[1] > 0);
				}
            }
            return more;
        }
        return false;
    }

	/**
	 * Ends the mixer loop by clearing muxRunning, stops capture and waits up to 5 s for the mixer.
	 * Queued chunks are dropped, and each COPY_BUFFER is detached only if it still points at this
	 * object's ring. The encoders stay running, and the video clock stops where it was.
	 */
	private void pauseMuxer() {
        try {
			muxRunning = false;
            stopCapture();
            if (mixedThread != null) {
                if (!ThreadUtils.joinUninterruptibly(mixedThread, 5000)) {
					log.trace("Audio mixer release timeout");
                }
				mixedThread = null;
            }
            if (audioEncodeFrames != null) {
                audioEncodeFrames.clear();
			}
            if (audioInput != -1 && WebRtcAudioRecord.COPY_BUFFER == audioInputBuffer) {
                WebRtcAudioRecord.COPY_BUFFER = null;
			}
            if (audioOutput != -1 && WebRtcAudioTrack.COPY_BUFFER == audioOutputBuffer) {
                WebRtcAudioTrack.COPY_BUFFER = null;
			}
			log.trace("muxer pause");
        } catch (Exception e) {
			log.trace("muxer pause error", e);
        }
	}

	/**
	 * No effect before start or after release, when no handler exists.
	 */
	public void pause() {
        if (handler == null) {
            return;
        }
		handler.sendEmptyMessage(2);
	}

	/**
	 * Realigns the clocks so the pause leaves no gap in presentation time, restarts capture, and
	 * resets the ring cursors and raw offsets to match the fresh rings the new mixer thread
	 * creates.
	 */
	private void resumeMuxer() {
        try {
			muxRunning = true;
			alignVideoAndAudio();
            resumeCapture();
            if (audioInput != -1) {
                audioInput = 0;
            }
            if (audioOutput != -1) {
				audioOutput = 0;
			}
            if (audioRawOffset != null) {
                audioRawOffset[0] = 0;
				audioRawOffset[1] = 0;
			}
            if (audioMixedData != null) {
				startAudioMix();
			}
			log.trace("muxer resume");
        } catch (Exception e) {
			log.trace("muxer resume error", e);
        }
	}

	public void resume() {
        if (handler == null) {
            return;
        }
		handler.sendEmptyMessage(3);
	}

	public boolean isPaused() {
		return !muxRunning;
	}

	/**
	 * Positive when video presentation time is ahead of audio.
	 */
	public long diffVideoAndAudio() {
		return nextPresentationTimestampUs - audioNextPresentationTimestampUs;
	}
	
	/**
	 * Moves the video origin so the next frame continues from the current video time; at
	 * 10_000_000 us the origin becomes now minus 10000 ms. Audio is then stepped forward to at
	 * least the video time: from 9_985_000 in 10 ms units it becomes 10_005_000. Nothing changes
	 * until video has had a frame.
	 */
	public void alignVideoAndAudio() {
		if (firstPresentationTimestamp != 0) {
            firstPresentationTimestamp = System.currentTimeMillis() - TimeUnit.MICROSECONDS.toMillis(nextPresentationTimestampUs);
            if (audioNextPresentationTimestampUs != 0) {
                long duration = TimeUnit.MILLISECONDS.toMicros(audioFrameMs);
                while (audioNextPresentationTimestampUs < nextPresentationTimestampUs) {
                    audioNextPresentationTimestampUs += duration;
                }
            }
        }
	}

    /**
     * Queues zeroed 10 ms frames for the mixer thread to encode, enough to cover how far audio
     * trails video; a 50 ms gap queues 5 frames. The audio clock itself advances only as those
     * frames are encoded.
     */
    public void alignByEmptyAudio() {
        if (audioNextPresentationTimestampUs != 0 && audioNextPresentationTimestampUs < nextPresentationTimestampUs) {
            if (audioEncodeFrames == null) {
                audioEncodeFrames = new ArrayList<>();
            }
            long alignedAudioNextPresentationTimestampUs = audioNextPresentationTimestampUs;
            long duration = TimeUnit.MILLISECONDS.toMicros(audioFrameMs);
            while (alignedAudioNextPresentationTimestampUs < nextPresentationTimestampUs) {
                alignedAudioNextPresentationTimestampUs += duration;
                ByteBuffer buffer = ByteBuffer.allocate(audioFrameSize);
				audioEncodeFrames.add(buffer);
            }
            log.trace("audio has been aligned in " + TimeUnit.MICROSECONDS.toMillis(alignedAudioNextPresentationTimestampUs - audioNextPresentationTimestampUs) + "ms");
        }
    }

    @SuppressLint("WrongConstant")
	private void rollPath(String path) {
        try {
			// input & encode
			if (videoThread != null) {
				videoRunning = false;
				if (!ThreadUtils.joinUninterruptibly(videoThread, 5000)) {
					log.trace("Media encoder release timeout");
				}
				videoThread = null;
			}
			if (videoEncoder != null) {
				videoEncoder.release();
				videoEncoder = null;
			}
			if (virtualDisplay != null) {
				virtualDisplay.release();
				virtualDisplay = null;
			}
			if (imageReader != null) {
				imageReader.close();
				imageReader = null;
			}
			if (audioThread != null) {
				audioRunning = false;
				if (!ThreadUtils.joinUninterruptibly(audioThread, 5000)) {
					log.trace("Media encoder release timeout");
				}
				audioThread = null;
			}
            // The mixer loop also checks audioRunning, which was cleared above, so this join ends
            // promptly.
            if (mixedThread != null) {
                if (!ThreadUtils.joinUninterruptibly(mixedThread, 5000)) {
					log.trace("Audio mixer release timeout");
                }
				mixedThread = null;
            }

			// audio mixer
            if (audioRawOffset != null) {
                audioRawOffset[0] = 0;
                audioRawOffset[1] = 0;
            }
            if (audioEncodeFrames != null) {
                audioEncodeFrames.clear();
            }
            if (audioInput != -1) {
                audioInput = 0;
                if (WebRtcAudioRecord.COPY_BUFFER == audioInputBuffer) {
                    WebRtcAudioRecord.COPY_BUFFER = null;
                }
            }
            if (audioOutput != -1) {
                audioOutput = 0;
                if (WebRtcAudioTrack.COPY_BUFFER == audioOutputBuffer) {
                    WebRtcAudioTrack.COPY_BUFFER = null;
                }
            }
			if (audioEncoder != null) {
				audioEncoder.release();
                audioEncoder = null;
            }
			if (muxer != null) {
				if (segmentListener != null) {
					closeSegment();
				} else {
					muxer.release();
					muxer = null;
				}
			}

            // remove event messages
            handler.removeCallbacksAndMessages(null);

			log.trace("muxer roll");

			firstPresentationTimestamp = 0;
			nextPresentationTimestampUs = 0;
			lastTime = 0;
			lastKeyFrame = 0;
			audioNextPresentationTimestampUs = 0;
			audioTrack = -1;
			videoTrack = -1;
			muxCount = 0;
			muxReady = false;
			segmentStartUs = 0;
			segmentEndUs = 0;
			segmentDue = false;
			synchronized (segmentFormats) {
				segmentFormats.clear();
			}

            start(path);
        } catch (Exception e) {
			log.trace("muxer roll error", e);
        }
    }

    /**
     * Posted so the roll runs on the handler thread, in order with the other commands.
     */
    public void roll(String path) {
        if (handler == null) {
            return;
        }
        handler.sendMessage(Message.obtain(handler, 6, path));
    }

	/**
	 * Lets the last segment end cleanly. muxRunning is already false, so the mixer thread exits;
	 * if it has not ended within 5 s, no end-of-stream is sent. Queued chunks and up to 10 rounds
	 * of ring data are encoded, end-of-stream is queued on both encoders, and the drain threads
	 * are given time to write the final samples before the file is closed.
	 */
	private void finishSegmentInput() {
		stopCapture();
		if (mixedThread != null && !ThreadUtils.joinUninterruptibly(mixedThread, 5000)) {
			log.trace("Audio mixer drain timeout");
			return;
		}
		if (audioEncoder != null) {
			if (audioEncodeFrames != null) {
				while (!audioEncodeFrames.isEmpty()) {
					ByteBuffer buffer = audioEncodeFrames.remove(0);
					buffer.rewind();
					writeAudioData(buffer, buffer.remaining() / audioFrameSize);
				}
			}
			for (int i = 0; i < 10 && onAudioAvailable(true); ++i) {
			}
		}
		queueEndOfStream(videoEncoder, nextPresentationTimestampUs);
		queueEndOfStream(audioEncoder, audioNextPresentationTimestampUs);
		if (videoThread != null) {
			ThreadUtils.joinUninterruptibly(videoThread, 5000);
		}
		if (audioThread != null) {
			ThreadUtils.joinUninterruptibly(audioThread, 5000);
		}
	}

	/**
	 * An empty input buffer flagged end-of-stream at the stream's next time. If no input buffer
	 * frees up within 100 ms, nothing is queued and the drain thread is later stopped by its flag.
	 */
	private void queueEndOfStream(MediaCodec encoder, long presentationTimeUs) {
		if (encoder == null) {
			return;
		}
		try {
			int index = encoder.dequeueInputBuffer(100000);
			if (index >= 0) {
				encoder.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
		} catch (Exception e) {
			log.trace("Encoder end-of-stream failed", e);
		}
	}

	/**
	 * Clears muxRunning first so the mixer loop exits, and in segment mode drains the encoders if
	 * the muxer had started. Each drain thread is joined before its encoder is released because
	 * the thread still calls into it. Only this method stops the media projection and drops the
	 * mixer buffers, so the next start mixes nothing unless setAudio is called again.
	 */
	private void stop() {
		muxRunning = false;
        try {
			if (segmentListener != null && muxReady) {
				try {
					finishSegmentInput();
				} catch (Exception e) {
					log.trace("Segment input drain failed", e);
				}
			}

			// input & encode
			if (videoThread != null) {
				videoRunning = false;
				if (!ThreadUtils.joinUninterruptibly(videoThread, 5000)) {
					log.trace("Media encoder release timeout");
				}
				videoThread = null;
			}
			if (videoEncoder != null) {
				videoEncoder.release();
				videoEncoder = null;
			}
			if (virtualDisplay != null) {
				virtualDisplay.release();
				virtualDisplay = null;
			}
			if (imageReader != null) {
				imageReader.close();
				imageReader = null;
			}
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
			if (audioThread != null) {
				audioRunning = false;
				if (!ThreadUtils.joinUninterruptibly(audioThread, 5000)) {
					log.trace("Media encoder release timeout");
				}
				audioThread = null;
			}
            if (mixedThread != null) {
                if (!ThreadUtils.joinUninterruptibly(mixedThread, 5000)) {
					log.trace("Audio mixer release timeout");
                }
				mixedThread = null;
            }

			// audio mixer
            if (audioMixedData != null) {
                audioMixedData = null;
                audioRawTracks = null;
                audioEncodeFrames = null;
            }
            if (audioInput != -1 && WebRtcAudioRecord.COPY_BUFFER == audioInputBuffer) {
                WebRtcAudioRecord.COPY_BUFFER = null;
			}
            if (audioOutput != -1 && WebRtcAudioTrack.COPY_BUFFER == audioOutputBuffer) {
                WebRtcAudioTrack.COPY_BUFFER = null;
			}
			if (audioEncoder != null) {
				audioEncoder.release();
                audioEncoder = null;
            }
			if (muxer != null) {
				if (segmentListener != null) {
					closeSegment();
				} else {
					muxer.release();
					muxer = null;
				}
			}

			log.trace("muxer stop");
        } catch (Exception e) {
			log.trace("muxer stop error", e);
        }
	}

	/**
	 * quitSafely still runs the queued stop before the looper exits. The fields are cleared at
	 * once, so later pause, resume, roll and release calls do nothing.
	 */
	public void release() {
        if (handler == null) {
            return;
        }
		handler.sendEmptyMessage(0);
		handlerThread.quitSafely();
        handlerThread = null;
		handler = null;
	}

	/**
	 * Picks the first AVC encoder in the codec list whose name does not start with "OMX.hisi"; if
	 * none qualifies, the platform default AVC encoder is created.
	 */
	public static MediaCodec createH264Encoder() throws Exception {
		for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (!info.isEncoder()) {
				continue;
			}
			String[] types = info.getSupportedTypes();
			for (String type : types) {
				if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)
					&& !info.getName().startsWith("OMX.hisi")) {
					return MediaCodec.createByCodecName(info.getName());
				}
			}
		}
		// Find encoder failed, use default.
		return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
	}

	/**
	 * Prefers planar I420 over semi-planar NV12, matching the two layouts writeVideoData can fill;
	 * 0 means neither is supported.
	 */
	public static int selectSupportColorFormat(MediaCodecInfo.CodecCapabilities capabilities) {
		HashSet<Integer> set = new HashSet<>();
		for (int fmt : capabilities.colorFormats) {
			set.add(fmt);
		}
		if (set.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
			return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		} else if (set.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
			return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		}
		return 0;
	}

	/**
	 * Every entry with High profile at level 3 or above overwrites profile and level, so the last
	 * such entry in the list wins; a null format is left unset.
	 */
	public static void setSupportHighProfile(MediaCodecInfo.CodecCapabilities capabilities,
											 MediaFormat format) {
		@SuppressLint("WrongConstant") MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
		for (MediaCodecInfo.CodecProfileLevel level : profileLevels) {
			if (level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
					&& level.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel3
					&& format != null) {
				format.setInteger(MediaFormat.KEY_PROFILE, level.profile);
				format.setInteger(MediaFormat.KEY_LEVEL, level.level);
			}
		}
	}

	/**
	 * RGBA_8888 -> YUV 4:2:0 planar (I420)
	 * step is the row stride of src
	 * @param src RGBA_8888
	 */
	public static void encodeYUV420P(ByteBuffer src, int step, ByteBuffer dst_y, ByteBuffer dst_u, ByteBuffer dst_v, int width, int height) {
		// A stride of 0 means tightly packed rows of 4 bytes per pixel.
		if (step == 0) {
			step = width * 4;
		}
		int p = 0;
		int row = 0;
		int src_end = 0;
		// Height rounded down to even; for an odd height the last row is not converted.
		int limit = height & ~1;
		for (int i = 0; i < limit; ++i) {
			p = row;
			src_end = p + width * 4;
			while (p < src_end) {
				// Integer luma from percent weights 30, 59 and 11 of R, G and B; white gives (7650
				// + 15045 + 2805) / 100 = 255.
				int Y = ((src.get(p++) & 0xff) * 30 + (src.get(p++) & 0xff) * 59 + (src.get(p++) & 0xff) * 11) / 100;
				dst_y.put((byte) Y);
				++p;
			}
			row += step;
		}
		row = 0;
		// Chroma is taken from the top-left pixel of each 2x2 block: every second row, and every
		// second pixel within it.
		for (int y = 0; y < limit; y += 2) {
			p = row;
			src_end = p + width * 4;
			while (p < src_end) {
				int R = src.get(p++) & 0xff;
				int G = src.get(p++) & 0xff;
				int B = src.get(p++) & 0xff;
				// The 12800 term adds the 128 chroma offset before dividing by 100; mid-grey
				// 128,128,128 gives U = V = 128.
				int U = (-17 * R - 33 * G + 50 * B + 12800) / 100;
				int V = (50 * R - 42 * G - 8 * B + 12800) / 100;
				// Each put advances that plane slice's own position, so U and V fill their planes
				// in step.
				dst_v.put((byte) V);
				dst_u.put((byte) U);
				// skip alpha and the next pixel
				p += 1 + 4;
			}
			row += step + step;
		}
	}

	/**
	 * RGBA_8888 -> NV12 (YUV 4:2:0 semi-planar)
	 * step is the row stride of src
	 * @param dst NV12
	 * @param src RGBA_8888
	 */
	public static void encodeYUV420SP(ByteBuffer src, int step, ByteBuffer dst, int width, int height) {
		if (step == 0) {
			step = width * 4;
		}
		int p = 0;
		int row = 0;
		int src_end = 0;
		// Height rounded down to even, as in the planar version.
		int limit = height & ~1;
		for (int i = 0; i < limit; ++i) {
			p = row;
			src_end = p + width * 4;
			while (p < src_end) {
				// Same luma weights as the planar version, written to the start of dst.
				int Y = ((src.get(p++) & 0xff) * 30 + (src.get(p++) & 0xff) * 59 + (src.get(p++) & 0xff) * 11) / 100;
				dst.put((byte) Y);
				++p;
			}
			row += step;
		}
		row = 0;
		// After all luma rows, chroma for each 2x2 block follows as interleaved U then V bytes.
		for (int y = 0; y < limit; y += 2) {
			p = row;
			src_end = p + width * 4;
			while (p < src_end) {
				int R = src.get(p++) & 0xff;
				int G = src.get(p++) & 0xff;
				int B = src.get(p++) & 0xff;
				int U = (-17 * R - 33 * G + 50 * B + 12800) / 100;
				int V = (50 * R - 42 * G - 8 * B + 12800) / 100;
				dst.put((byte) U);
				dst.put((byte) V);
				// skip alpha and the next pixel
				p += 1 + 4;
			}
			row += step + step;
		}
	}
}
