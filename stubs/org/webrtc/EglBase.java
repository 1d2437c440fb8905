// Stand-in for libwebrtc's org.webrtc.EglBase (no GL): an EGL context that only has to exist and be released;
// its static create() makes one that holds no GL context.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        return new EglBase() {
            private boolean released;
            private final Context context = new Context() {
            };

            public Context getEglBaseContext() {
                if (released) throw new IllegalStateException("EglBase has been released");
                return context;
            }

            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
