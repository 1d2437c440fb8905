// Stand-in for libwebrtc's org.webrtc.PeerConnectionFactory (no native library): makes the stand-in streams,
// tracks, sources and connections; the connections of one factory share its signaling thread.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
    private static volatile InitializationOptions initialized;

    public static class Options {
    }

    public static class InitializationOptions {
        final Loggable loggable;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Loggable loggable, Logging.Severity loggableSeverity) {
            this.loggable = loggable;
            this.loggableSeverity = loggableSeverity;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private Loggable loggable;
            private Logging.Severity loggableSeverity;

            Builder(Context applicationContext) {
            }

            /**
             * Field trials are dropped here, unlike libwebrtc, which passes them to the native
             * library when it initializes.
             */
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loggable, loggableSeverity);
            }
        }
    }

    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        /**
         * The video encoder and decoder factories are ignored here, unlike libwebrtc, which hands
         * them to the native factory.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialized == null)
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory(this);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void initialize(InitializationOptions options) {
        if (options.loggable != null) {
            Logging.injectLoggable(options.loggable, options.loggableSeverity);
        }
        initialized = options;
    }

    private final AudioDeviceModule audioDeviceModule;
    private ExecutorService signaling;

    private PeerConnectionFactory(Builder builder) {
        this.audioDeviceModule = builder.audioDeviceModule;
        this.signaling = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "signaling_thread");
                t.setDaemon(true);
                return t;
            }
        });
    }

    private void checkFactoryExists() {
        if (signaling == null) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    public MediaStream createLocalMediaStream(String label) {
        checkFactoryExists();
        return new MediaStream(label);
    }

    /**
     * isScreencast is ignored here, while libwebrtc passes it on to the native video source.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        checkFactoryExists();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkFactoryExists();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkFactoryExists();
        return new AudioSource();
    }

    /**
     * The source is dropped, so the track is not tied to it, unlike libwebrtc.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkFactoryExists();
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return createPeerConnection(config, null, observer);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        checkFactoryExists();
        if (observer == null) return null;
        return new PeerConnection(config, constraints, observer, signaling);
    }

    public void dispose() {
        checkFactoryExists();
        signaling.shutdown();
        signaling = null;
        // Releases the audio device module, unlike libwebrtc's dispose, which leaves releasing it
        // to the caller.
        if (audioDeviceModule != null) audioDeviceModule.release();
    }
}
