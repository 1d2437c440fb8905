// Stand-in for the iflytek speech SDK (com.iflytek.cloud.RecognizerResult): the text of a recognition.
package com.iflytek.cloud;

public class RecognizerResult {
    private final String text;

    public RecognizerResult(String text) {
        this.text = text;
    }

    public String getResultString() {
        return text;
    }
}
