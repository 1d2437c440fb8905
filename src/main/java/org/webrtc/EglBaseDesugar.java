package org.webrtc;

/**
 * Static entry point so callers need not invoke the interface's static create() themselves.
 */
public class EglBaseDesugar {

    // Calls the static interface method EglBase.create().
    public static EglBase create() {
        return EglBase.create();
    }
}
