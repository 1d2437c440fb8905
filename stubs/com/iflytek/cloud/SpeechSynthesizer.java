// Stand-in for the iflytek speech SDK (com.iflytek.cloud.SpeechSynthesizer): it takes its parameters and answers
// as the unreachable speech service does - its start reports the no-network code, and a synthesis completes with
// that error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {
    private static SpeechSynthesizer synthesizer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean speaking;
    private boolean paused;

    private SpeechSynthesizer() {
    }

    /**
     * Here onInit always receives 20001, posted to the main looper. The iflytek SDK calls onInit
     * with 0 when the engine starts.
     */
    public static synchronized SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        if (synthesizer == null) synthesizer = new SpeechSynthesizer();
        if (listener != null) synthesizer.handler.post(new Runnable() {
            public void run() {
                listener.onInit(SpeechError.ERROR_NO_NETWORK);
            }
        });
        return synthesizer;
    }

    public static synchronized SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    /**
     * The key and value are ignored here, although true is returned. The iflytek SDK keeps them
     * for later synthesis.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * Nothing is spoken here. The listener gets only onCompleted with 20001 on the main looper,
     * and 20001 is returned. The iflytek SDK returns 0 once speech starts and reports onSpeakBegin
     * and progress before onCompleted(null).
     */
    public int startSpeaking(String text, final SynthesizerListener listener) {
        speaking = true;
        handler.post(new Runnable() {
            public void run() {
                speaking = false;
                if (listener != null) listener.onCompleted(new SpeechError(SpeechError.ERROR_NO_NETWORK));
            }
        });
        return SpeechError.ERROR_NO_NETWORK;
    }

    public void stopSpeaking() {
        speaking = false;
        paused = false;
    }

    public void pauseSpeaking() {
        if (speaking) paused = true;
    }

    public void resumeSpeaking() {
        paused = false;
    }

    public boolean isSpeaking() {
        return speaking && !paused;
    }

    public boolean destroy() {
        synchronized (SpeechSynthesizer.class) {
            if (synthesizer != this) return false;
            synthesizer = null;
        }
        speaking = false;
        return true;
    }
}
