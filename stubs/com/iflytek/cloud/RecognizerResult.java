// Stand-in for the iflytek speech SDK (com.iflytek.cloud.RecognizerResult): the text of a recognition.
package com.iflytek.cloud;

public class RecognizerResult {
    private String text;

    public String getResultString() {
        return text;
    }
}
