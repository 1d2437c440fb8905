// Stand-in for the iflytek speech SDK (com.iflytek.cloud.SpeechError): an error whose message gives its code.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** The code for a service that cannot be reached. */
    public static final int ERROR_NO_NETWORK = 20001;

    public SpeechError(int errorCode) {
        super("speech service unavailable (" + errorCode + ")");
    }
}
