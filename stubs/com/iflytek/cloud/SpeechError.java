// Stand-in for the iflytek speech SDK (com.iflytek.cloud.SpeechError): an error code and its description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** The code for a service that cannot be reached. */
    public static final int ERROR_NO_NETWORK = 20001;

    private final int errorCode;

    public SpeechError(int errorCode) {
        super("speech service unavailable (" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() : "speech service unavailable";
    }
}
