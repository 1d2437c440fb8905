// Stand-in for the recording side of the app's modified libwebrtc audio (org.webrtc.audio.WebRtcAudioRecord; no
// microphone is opened): initRecording hands a 10 ms buffer to javaCacheDirectBufferAddress, and while recording,
// a thread passes it (silence) to javaDataIsRecorded every 10 ms and copies it into COPY_BUFFER when that tap is
// set. Subclasses replace the two java* hooks.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioManager;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class WebRtcAudioRecord {
    /** A ring the recorded samples are copied into (position = write offset), or null. */
    public static ByteBuffer COPY_BUFFER;

    private static final int BUFFERS_PER_SECOND = 100;

    private ByteBuffer byteBuffer;
    private volatile Thread recordThread;
    private volatile boolean microphoneMute;

    public static ScheduledExecutorService newDefaultScheduler() {
        return Executors.newScheduledThreadPool(0);
    }

    public WebRtcAudioRecord(Context context, ScheduledExecutorService scheduler, AudioManager audioManager,
                             int audioSource, int audioFormat,
                             JavaAudioDeviceModule.AudioRecordErrorCallback errorCallback,
                             JavaAudioDeviceModule.AudioRecordStateCallback stateCallback,
                             JavaAudioDeviceModule.SamplesReadyCallback audioSamplesReadyCallback,
                             boolean isAcousticEchoCancelerSupported, boolean isNoiseSuppressorSupported) {
    }

    public void setNativeApi(boolean nativeApi) {
    }

    /**
     * Always true here, without touching any audio effect; libwebrtc reports whether the built-in
     * effect could be set.
     */
    public boolean enableBuiltInAEC(boolean enable) {
        return true;
    }

    public boolean enableBuiltInNS(boolean enable) {
        return true;
    }

    public void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public boolean isMicrophoneMute() {
        return microphoneMute;
    }

    public int initRecording(int sampleRate, int channels) {
        int bytesPerFrame = channels * 2;
        // A heap buffer here, where libwebrtc allocates a direct buffer for native code to read.
        byteBuffer = ByteBuffer.allocate(bytesPerFrame * (sampleRate / BUFFERS_PER_SECOND));
        javaCacheDirectBufferAddress(0, byteBuffer);
        return byteBuffer.capacity() / bytesPerFrame;
    }

    public boolean startRecording() {
        if (byteBuffer == null || recordThread != null) return false;
        Thread t = new Thread("AudioRecordJavaThread") {
            public void run() {
                int size = byteBuffer.capacity();
                while (recordThread == this) {
                    for (int i = 0; i < size; i++) byteBuffer.put(i, (byte) 0);
                    copy(byteBuffer, size);
                    javaDataIsRecorded(0, size, System.nanoTime());
                    try {
                        Thread.sleep(1000 / BUFFERS_PER_SECOND);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        recordThread = t;
        t.start();
        return true;
    }

    public boolean stopRecording() {
        Thread t = recordThread;
        recordThread = null;
        // Does not wait for the thread to end; libwebrtc's stopRecording joins it before
        // returning.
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

    /** Receives the buffer javaDataIsRecorded reads. */
    public void javaCacheDirectBufferAddress(long nativeAudioRecord, ByteBuffer byteBuffer) {
    }

    /** Told that the next bytes of the recording are in the buffer. */
    public void javaDataIsRecorded(long nativeAudioRecord, int bytes, long captureTimestampNs) {
    }
}
