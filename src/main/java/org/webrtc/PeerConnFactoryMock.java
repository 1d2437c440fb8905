/*
 * Builds a WebRTC PeerConnectionFactory with a chosen encoder and decoder setup and a Java audio
 * device, and can run voice activity detection on recorded samples, reporting results to a
 * listener. The static initialize must run first: it sets field trials and stores the application
 * context that the audio device builder reads. Each instance owns the factory, the audio module, a
 * background "webrtc-post" handler thread for posted tasks and the VAD object, all freed by
 * dispose. The static release clears the context and the shared EGL base, and static setters
 * change process-wide defaults held in other WebRTC classes.
 */
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.elleno.rtc.vad.WebRtcVad;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.WebRtcAudioTrack;

/**
 * 此类是一个{@link PeerConnectionFactory}的实用类，支持WebRTC库
 * 以及VAD(语音活动检测)库。
 * <p>
 *     使用前请先调用{@link #initialize}方法，使用结束后，调用
 *     {@link #release()}方法释放资源，这一系列的方法不允许并行调用
 * </p>
 */
public class PeerConnFactoryMock implements JavaAudioDeviceModule.AudioRecordErrorCallback,
        JavaAudioDeviceModule.AudioTrackErrorCallback, JavaAudioDeviceModule.SamplesReadyCallback {
    public static final String TAG = "RTC";
    private static final String DISABLE_WEBRTC_AGC_FIELDTRIAL =
            "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
    /**
     * Trial strings are concatenated as they are by initialize, each already ending in a slash.
     */
    private static final String VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";

    /**
     * Thread and handler behind post(); dispose nulls both, after which post returns false.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private PeerConnectionFactory factory;
    private WebRtcVad mWebRtcVad;
    private AudioDeviceModule mAudioDeviceModule;
    private VadListener mVadListener;
    /**
     * Cached mute flags; the getters return these rather than asking the audio module.
     */
    private boolean mMuteMicrophone;
    private boolean mMuteSpeaker;
    /**
     * Reused sample buffer for VAD, reallocated only when the needed sample count changes.
     */
    private short[] mVadBuffer;

    /**
     * 公共部分
     */
    private static Context applicationContext;
    /**
     * Shared EGL base, created lazily by getEglBaseContext and handed to every instance and
     * capturer until releaseEGLBase.
     */
    private static EglBase eglBase;
    /**
     * When true, the non-simulcast hardware encoder factory gets no EGL context.
     */
    private static boolean noEglEncoder;

    /**
     * 此类用于创建一个包含了WebRTC和VAD库的{@link PeerConnectionFactory}。
     *
     * @param videoCodecHwAcceleration true = 使用硬编码；false = 使用软件编码；
     * @param disableBuiltInAEC true = 不使用硬件回音消除；false = 使用硬件回音消除；
     * @param disableBuiltInNS true = 不使用硬件降噪；false = 使用硬件降噪；
     * @param enableSimulcast true = 开启多播；false = 关闭多播；
     * @param vadListener vad回调
     */
    public PeerConnFactoryMock(boolean videoCodecHwAcceleration,
            boolean disableBuiltInAEC, boolean disableBuiltInNS, boolean enableSimulcast, VadListener vadListener) {
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;
        // Create peer connection factory.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        if (videoCodecHwAcceleration) {
            // The shared EGL context is fetched, and created if needed, in both hardware branches
            // because the decoder factory always gets it.
            EglBase.Context eglBaseContext = PeerConnFactoryMock.getEglBaseContext();
            // With simulcast, the wrapping hardware factory is built with a null context and
            // noEglEncoder is not read; without simulcast, DefaultVideoEncoderFactory gets the
            // shared context unless noEglEncoder is set.
            encoderFactory = enableSimulcast ? new SimulcastVideoEncoderFactory(
                    new HardwareVideoEncoderFactoryV2(null, true, false),
                    new SoftwareVideoEncoderFactory()) : new DefaultVideoEncoderFactory(noEglEncoder ? null : eglBaseContext, true, false);
            decoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        // The audio module must exist before the builder uses it; it also opens VAD when a
        // listener is given.
        mAudioDeviceModule = createJavaAudioDevice(disableBuiltInAEC, disableBuiltInNS, vadListener);
        factory = PeerConnectionFactory.builder().setOptions(options)
                .setAudioDeviceModule(mAudioDeviceModule)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory).createPeerConnectionFactory();
        // A dedicated looper thread so tasks passed to post() run one after another off the
        // caller's thread.
        mHandlerThread = new HandlerThread("webrtc-post");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    private static final String LOCAL_MEDIA_LABEL = "ARDAMS";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    @Override
    public void onWebRtcAudioRecordInitError(String s) {
        Log.e(TAG, "onWebRtcAudioRecordInitError: " + s);
    }

    @Override
    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String s) {
        Log.e(TAG, "onWebRtcAudioRecordStartError: " + audioRecordStartErrorCode + ". " + s);
    }

    @Override
    public void onWebRtcAudioRecordError(String s) {
        Log.e(TAG, "onWebRtcAudioRecordError: " + s);
    }

    @Override
    public void onWebRtcAudioTrackInitError(String s) {
        Log.e(TAG, "onWebRtcAudioTrackInitError: " + s);
    }

    @Override
    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode audioTrackStartErrorCode, String s) {
        Log.e(TAG, "onWebRtcAudioTrackStartError: " + audioTrackStartErrorCode + ". " + s);
    }

    @Override
    public void onWebRtcAudioTrackError(String s) {
        Log.e(TAG, "onWebRtcAudioTrackError: " + s);
    }


    /**
     * 采样率为44100Hz时，按32000Hz交给vad处理，buffer大小为320
     */
    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
        // No listener was given, so VAD was never opened and samples are ignored.
        if (mWebRtcVad == null) return;
        int sampleRate = audioSamples.getSampleRate();
        int len;
        // At 44100 Hz the rate given to VAD becomes 32000 and only the first 320 samples of the
        // chunk are read. Other rates use every 16-bit sample; for example, 960 bytes give 480
        // samples.
        if (sampleRate == 44100) {
            sampleRate = 32000;
            len = 320;
        } else {
            len = audioSamples.getData().length / 2;
        }
        try {
            if (mVadBuffer == null || mVadBuffer.length != len) {
                mVadBuffer = new short[len];
            }
            // Samples are read as little-endian 16-bit values; if the data holds fewer samples
            // than the buffer, get throws and the catch only logs it.
            ByteBuffer.wrap(audioSamples.getData())
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mVadBuffer);
            int vad = mWebRtcVad.process(sampleRate, mVadBuffer);
            // A result of -1 is not reported to the listener.
            if (vad != -1 && mVadListener != null) {
                mVadListener.onSpeak(vad);
            }
        } catch (Exception e) {
            Log.e(TAG, "onWebRtcAudioRecordSamplesReady: " + e);
        }
    }

    /**
     * 创建JavaAudioDevice。
     *
     * @param disableBuiltInAEC 关闭回音消除
     * @param disableBuiltInNS 关闭降噪
     * @param vadListener 打开VAD的回调
     * @return {@link AudioDeviceModule}对象
     */
    private AudioDeviceModule createJavaAudioDevice(boolean disableBuiltInAEC, boolean disableBuiltInNS, VadListener vadListener) {
        // Set audio record error callbacks.
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(PeerConnFactoryMock.getContext())
                .setAudioRecordErrorCallback(this)
                .setAudioTrackErrorCallback(this);

        if (disableBuiltInAEC) {
            builder.setUseHardwareAcousticEchoCanceler(false);
        }

        if (disableBuiltInNS) {
            builder.setUseHardwareNoiseSuppressor(false);
        }

        // VAD and the samples callback are wired only when a listener is given; open(1) passes
        // mode 1 to the library.
        if (vadListener != null) {
            builder.setSamplesReadyCallback(this);
            mWebRtcVad = new WebRtcVad();
            mWebRtcVad.open(1);
            mVadListener = vadListener;
        }

        return builder.createAudioDeviceModule();
    }

    // 麦克风声音开关

    public boolean isMuteMicrophone() {
        return mMuteMicrophone;
    }

    public void setMicrophoneMute(boolean mute) {
        mMuteMicrophone = mute;
        // Uses the module created in the constructor, which dispose sets to null.
        mAudioDeviceModule.setMicrophoneMute(mute);
    }

    // 扬声器声音开关

    public boolean isMuteSpeaker() {
        return mMuteSpeaker;
    }

    public void setSpeakerMute(boolean mute) {
        mMuteSpeaker = mute;
        mAudioDeviceModule.setSpeakerMute(mute);
    }

    // 通过反射获取属性值

    private static Object getValue(Object object, String[] names) {
        Object value;
        try {
            value = object;
            // Follows the names as a chain of fields, each looked up on the runtime class of the
            // previous value. getDeclaredField does not search superclasses, so a field declared
            // in a parent is not found; any exception, including a null step, makes the result
            // null.
            for (String name : names) {
                Field field = value.getClass().getDeclaredField(name);
                field.setAccessible(true);
                value = field.get(value);
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    public int getSampleRate() {
        Object o = getValue(mAudioDeviceModule, new String[]{"inputSampleRate"});
        // Falls back to 48000 when the field can't be read.
        return o == null ? 48000 : (int) o;
    }

    public int getChannelCount() {
        Object o = getValue(mAudioDeviceModule,
                new String[]{"useStereoInput"});
        // Stereo input maps to 2 channels; a missing field or false gives 1.
        return o == null ? 1 : (Boolean.TRUE.equals(o) ? 2 : 1);
    }

    public MediaStream createLocalMediaStream() {
        return factory.createLocalMediaStream(LOCAL_MEDIA_LABEL);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return factory.createVideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(VideoSource source) {
        return factory.createVideoTrack(VIDEO_TRACK_ID, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return factory.createAudioSource(constraints);
    }

    public AudioTrack createAudioTrack(AudioSource source) {
        return factory.createAudioTrack(AUDIO_TRACK_ID, source);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return factory.createPeerConnection(config, observer);
    }

    public boolean post(Runnable runnable) {
        // Returns false once dispose has cleared the handler.
        return mHandler == null ? false : mHandler.post(runnable);
    }


    public boolean post(Runnable runnable, long delayMillis) {
        return mHandler == null ? false : mHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 释放如下资源：
     * <ul>
     *     <li>二次开发的webrtc连接工厂</li>
     *     <li>二次开发的线程任务</li>
     *     <li>二次开发的VAD对象</li>
     * </ul>
     */
    public void dispose() {
        // The factory is disposed before the thread stops; HandlerThread.quit drops tasks still
        // queued.
        factory.dispose();
        factory = null;
        mAudioDeviceModule = null;
        mHandlerThread.quit();
        mHandlerThread = null;
        mHandler = null;
        // VAD state exists only when a listener was given.
        if (mWebRtcVad != null) {
            mWebRtcVad.close();
            mWebRtcVad = null;
            mVadListener = null;
            mVadBuffer = null;
        }
    }

    /**
     * 初始化{@link PeerConnectionFactory}。
     *
     * @param context 非空应用上下文
     * @param videoFlexfecEnabled true = 使用FlexFEC；
     * @param disableWebRtcAGCAndHPF 是否禁用WebRTC提供的自动增益和高通滤波器；
     * @param loggable 日志输出类
     */
    public static void initialize(
            Context context,
            boolean videoFlexfecEnabled, boolean disableWebRtcAGCAndHPF, Loggable loggable) {
        // Builds one field-trial string; the Intel VP8 trial is always added, the others only when
        // their flags are set.
        StringBuilder fieldTrials = new StringBuilder();
        if (videoFlexfecEnabled) {
            fieldTrials.append(VIDEO_FLEXFEC_FIELDTRIAL);
        }
        fieldTrials.append(VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL);

        if (disableWebRtcAGCAndHPF) {
            fieldTrials.append(DISABLE_WEBRTC_AGC_FIELDTRIAL);
        }

        PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(fieldTrials.toString())
                .setEnableInternalTracer(false)
                .setInjectableLogger(loggable, Logging.Severity.LS_VERBOSE)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(options);
        // getContext returns null before this line runs and after release.
        applicationContext = context;
    }

    /**
     * 释放应用上下文和EGL上下文。
     */
    public static void release() {
        applicationContext = null;
        // Also frees the shared EGL base; a later getEglBaseContext creates a new one.
        releaseEGLBase();
    }

    /**
     * 释放所有与EGL有关的资源。
     */
    public static void releaseEGLBase() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    public static Context getContext() {
        return applicationContext;
    }

    /**
     * 如果{@link #eglBase}变量为null，那么会创建一个对象给
     * {@link #eglBase}，反之，直接返回对象：<br>
     * 返回{@link #eglBase}中的对象。
     *
     * @return {@link EglBase#getEglBaseContext()}
     */
    public static EglBase.Context getEglBaseContext() {
        if (eglBase == null) {
            // Created on first use and shared until releaseEGLBase.
            eglBase = EglBaseDesugar.create();
        }
        return eglBase.getEglBaseContext();
    }

    public static PeerConnection.IceServer createIceServer(String url) {
        return PeerConnection.IceServer.builder(url).createIceServer();
    }

    public static PeerConnection.IceServer createIceServer(String url, String username, String password) {
        return PeerConnection.IceServer.builder(url).setUsername(username).setPassword(password).createIceServer();
    }

    public static boolean getStats(PeerConnection peerConnection, StatsObserver observer, MediaStreamTrack track) {
        return peerConnection.getStats(observer, track);
    }

    public static void getStats(PeerConnection peerConnection,
            RTCStatsCollectorCallback callback) {
        // A null callback skips the stats call.
        if (callback != null) {
            peerConnection.getStats(callback);
        }
    }

    /**
     * @return 使用EGL编码器
     */
    public static boolean isEglEncoder() {
        return !noEglEncoder;
    }

    /**
     * 设置编码器是否使用EGL
     *
     * @param eglEncoder true为使用，false为不使用
     */
    public static void setEglEncoder(boolean eglEncoder) {
        // Stored inverted, so the default false means EGL is used.
        PeerConnFactoryMock.noEglEncoder = !eglEncoder;
    }

    /**
     * 获取H264编码器名称
     *
     * @return 名称
     */
    public static String getH264Encoder() {
        return HardwareVideoEncoderFactory.H264_HW_NAME;
    }

    /**
     * 设置H264编码器名称
     *
     * @param name 名称
     */
    public static void setH264Encoder(String name) {
        // Writes a static field of the hardware encoder factory, so every factory in the process
        // that reads it sees the new name.
        HardwareVideoEncoderFactory.H264_HW_NAME = name;
    }

    /**
     * 获取H264解码器名称
     *
     * @return 名称
     */
    public static String getH264Decoder() {
        return MediaCodecVideoDecoderFactory.H264_HW_NAME;
    }

    /**
     * 设置H264解码器名称
     *
     * @param name 名称
     */
    public static void setH264Decoder(String name) {
        // Writes a static field of the decoder factory, shared across the process.
        MediaCodecVideoDecoderFactory.H264_HW_NAME = name;
    }

    /**
     * 获取音频用途
     *
     * @return 整型的音频用途
     */
    public static int getAudioUsage() {
        return WebRtcAudioTrack.DEFAULT_USAGE;
    }

    public static int getAudioContentType() {
        return WebRtcAudioTrack.DEFAULT_CONTENT_TYPE;
    }

    /**
     * 设置创建AudioTrack时使用的音频用途和内容类型。
     *
     * @param usage 用途
     * @param contentType 内容类型
     */
    public static void setAudioAttributes(int usage, int contentType) {
        // Both values are static defaults on WebRtcAudioTrack, shared process-wide.
        WebRtcAudioTrack.DEFAULT_USAGE = usage;
        WebRtcAudioTrack.DEFAULT_CONTENT_TYPE = contentType;
    }

    /**
     * 获取webrtc版本。
     *
     * @return 版本号信息
     */
    public static String getVersion() {
        return "org.webrtc:104.5112.01";
    }

    /**
     * VAD回调
     */
    public interface VadListener {
        /**
         * 有语音
         *
         * @param code VAD检测结果
         */
        void onSpeak(int code);
    }
}
