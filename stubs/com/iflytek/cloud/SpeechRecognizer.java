// Stand-in for the iflytek speech SDK (com.iflytek.cloud.SpeechRecognizer): it takes its parameters and answers
// as the unreachable speech service does - its start reports the no-network code, and a recognition ends in that
// error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {
    private static SpeechRecognizer recognizer;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SpeechRecognizer() {
    }

    /**
     * Here onInit always receives 20001, posted to the main looper. The iflytek SDK calls onInit
     * with 0 when the engine starts.
     */
    public static synchronized SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (recognizer == null) recognizer = new SpeechRecognizer();
        if (listener != null) recognizer.handler.post(new Runnable() {
            public void run() {
                listener.onInit(SpeechError.ERROR_NO_NETWORK);
            }
        });
        return recognizer;
    }

    public static synchronized SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    /**
     * The key and value are ignored here, although true is returned. The iflytek SDK keeps them
     * for later sessions.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    /**
     * No recognition ever runs here. The listener gets only onError with 20001 on the main looper,
     * and 20001 is returned. The SDK returns 0 when listening starts and then sends results
     * through onResult.
     */
    public int startListening(final RecognizerListener listener) {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) listener.onError(new SpeechError(SpeechError.ERROR_NO_NETWORK));
            }
        });
        return SpeechError.ERROR_NO_NETWORK;
    }

    public void stopListening() {
    }

    public void cancel() {
    }

    public boolean destroy() {
        synchronized (SpeechRecognizer.class) {
            if (recognizer != this) return false;
            recognizer = null;
        }
        return true;
    }
}
