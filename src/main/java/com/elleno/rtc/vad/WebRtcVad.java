/*
 * Wraps a native voice-activity detector from the webrtc_vad library. open and close call native
 * code only according to whether the handle field is zero, and no Java code here assigns that
 * field. process hands 16-bit samples to the native side and returns its int result.
 */
package com.elleno.rtc.vad;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class WebRtcVad {

    private long nativeVadPointer;

    public void open(int mode) {
        if (nativeVadPointer == 0) {
            nativeOpen(mode);
            Log.i("webrtc_vad", "vad open at " + nativeVadPointer);
        }
    }

    public void close() {
        if (nativeVadPointer != 0) {
            Log.i("webrtc_vad", "vad close at " + nativeVadPointer);
            nativeClose();
        }
    }

    public int process(int protocol, short[] audio) {
        return nativeProcess(protocol, audio);
    }

    public int process(int protocol, byte[] data) {
        // Two bytes make one sample, rounded down, so a 321-byte array gives 160 samples and the
        // last byte is ignored.
        short[] audio = new short[data.length / 2];
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Bytes are read as little-endian PCM whatever the platform's byte order is.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer s = bb.asShortBuffer();
        s.get(audio);
        return nativeProcess(protocol, audio);
    }

    private native void nativeOpen(int mode);

    private native void nativeClose();

    private native int nativeProcess(int protocol, short[] audio);

    static {
        System.loadLibrary("webrtc_vad");
    }

}
