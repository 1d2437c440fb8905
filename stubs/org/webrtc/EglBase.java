// Stand-in for libwebrtc's org.webrtc.EglBase (no GL): an EGL context that only has to exist and be released.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    Context getEglBaseContext();

    void release();
}
