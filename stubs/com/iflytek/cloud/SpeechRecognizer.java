// Stand-in for the iflytek speech SDK (com.iflytek.cloud.SpeechRecognizer): it keeps its parameters and answers
// as the unreachable speech service does - its start reports the no-network code, and a recognition ends in that
// error.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private static SpeechRecognizer recognizer;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;

    private SpeechRecognizer() {
    }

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

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) parameters.clear();
        else if (value == null) parameters.remove(key);
        else parameters.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public int startListening(final RecognizerListener listener) {
        listening = true;
        handler.post(new Runnable() {
            public void run() {
                listening = false;
                if (listener != null) listener.onError(new SpeechError(SpeechError.ERROR_NO_NETWORK));
            }
        });
        return SpeechError.ERROR_NO_NETWORK;
    }

    public boolean isListening() {
        return listening;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        listening = false;
    }

    public boolean destroy() {
        synchronized (SpeechRecognizer.class) {
            if (recognizer != this) return false;
            recognizer = null;
        }
        listening = false;
        return true;
    }
}
