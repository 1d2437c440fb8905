// Stand-in for OPPO (heytap) push's DataMessage: its content.
package com.heytap.msp.push.mode;

public class DataMessage {
    private String content;

    public String getContent() {
        return content;
    }
}
