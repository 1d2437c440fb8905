// Stand-in for the playout side of the app's modified libwebrtc audio (org.webrtc.audio.WebRtcAudioTrack; no
// audio device is opened): initPlayout hands a 10 ms buffer to javaCacheDirectBufferAddress, and while playing,
// a thread asks javaGetPlayoutData to fill it every 10 ms and copies what it plays into COPY_BUFFER when that tap
// is set. Subclasses replace the two java* hooks.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;

import java.nio.ByteBuffer;

public class WebRtcAudioTrack {
    public static int DEFAULT_USAGE = AudioAttributes.USAGE_VOICE_COMMUNICATION;
    public static int DEFAULT_CONTENT_TYPE = AudioAttributes.CONTENT_TYPE_SPEECH;
    /** A ring the played samples are copied into (position = write offset), or null. */
    public static ByteBuffer COPY_BUFFER;

    private static final int BUFFERS_PER_SECOND = 100;

    private ByteBuffer byteBuffer;
    private volatile Thread playoutThread;
    private volatile boolean speakerMute;

    /**
     * This stub ignores every argument, unlike libwebrtc, which keeps the context, audio manager,
     * attributes and callbacks to build its AudioTrack and report on it.
     */
    public WebRtcAudioTrack(Context context, AudioManager audioManager, AudioAttributes audioAttributes,
                            JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback,
                            JavaAudioDeviceModule.AudioTrackStateCallback stateCallback, boolean useLowLatency) {
    }

    public void setNativeApi(boolean nativeApi) {
    }

    /**
     * This stub only stores the flag, and its playout thread never reads it, unlike libwebrtc,
     * which writes silence in place of the fetched data while muted.
     */
    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public boolean isSpeakerMute() {
        return speakerMute;
    }

    public int initPlayout(int sampleRate, int channels, double bufferSizeFactor) {
        int bytesPerFrame = channels * 2;
        byteBuffer = ByteBuffer.allocate(bytesPerFrame * (sampleRate / BUFFERS_PER_SECOND));
        javaCacheDirectBufferAddress(0, byteBuffer);
        return byteBuffer.capacity();
    }

    public boolean startPlayout() {
        if (byteBuffer == null || playoutThread != null) return false;
        Thread t = new Thread("AudioTrackJavaThread") {
            public void run() {
                int size = byteBuffer.capacity();
                while (playoutThread == this) {
                    javaGetPlayoutData(0, size);
                    copy(byteBuffer, size);
                    try {
                        Thread.sleep(1000 / BUFFERS_PER_SECOND);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        playoutThread = t;
        t.start();
        return true;
    }

    public boolean stopPlayout() {
        Thread t = playoutThread;
        playoutThread = null;
        if (t != null) t.interrupt();
        return true;
    }

    private static void copy(ByteBuffer data, int size) {
        ByteBuffer ring = COPY_BUFFER;
        if (ring == null) return;
        synchronized (ring) {
            for (int i = 0; i < size; i++) {
                if (!ring.hasRemaining()) ring.position(0);
                ring.put(data.get(i));
            }
        }
    }

    /** Receives the buffer javaGetPlayoutData fills. */
    public void javaCacheDirectBufferAddress(long nativeAudioTrack, ByteBuffer byteBuffer) {
    }

    /** Fills the playout buffer with the next sizeInBytes; the stand-in's own source is silence. */
    public void javaGetPlayoutData(long nativeAudioTrack, int sizeInBytes) {
        for (int i = 0; i < sizeInBytes; i++) byteBuffer.put(i, (byte) 0);
    }
}
