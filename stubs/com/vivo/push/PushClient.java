// Stand-in for vivo push's PushClient: there is no vivo push service here, so turning push on fails (state 101,
// "not supported") and no registration id is given.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    /** vivo's state for a device or system without push support. */
    public static final int STATE_NOT_SUPPORTED = 101;

    private static PushClient instance;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        if (listener != null) listener.onStateChanged(STATE_NOT_SUPPORTED);
    }

    public String getRegId() {
        return null;
    }
}
