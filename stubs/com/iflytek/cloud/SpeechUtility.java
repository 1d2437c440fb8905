// Stand-in for the iflytek speech SDK (com.iflytek.cloud.SpeechUtility): the shared utility an application
// creates with its app id before using the engines. The speech service is not reachable from here.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private SpeechUtility() {
    }

    /**
     * The params string is ignored here. The iflytek SDK reads the app id from it.
     */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) utility = new SpeechUtility();
        return utility;
    }

    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    public boolean destroy() {
        synchronized (SpeechUtility.class) {
            if (utility != this) return false;
            utility = null;
        }
        return true;
    }
}
