// Stand-in for vivo push's UnvarnishedMessage (pass-through message): its text.
package com.vivo.push.model;

public class UnvarnishedMessage {
    /**
     * Never set, so getMessage gives null; vivo fills it with the message text.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
