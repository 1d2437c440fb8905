// Stand-in for the desugared companion class of libwebrtc's org.webrtc.EglBase (its static create()), which
// EglBaseDesugar calls by this name: makes a stand-in EGL base that holds no GL context.
package org.webrtc;

public final class EglBase$$CC {
    private EglBase$$CC() {
    }

    public static EglBase create$$STATIC$$() {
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
}
