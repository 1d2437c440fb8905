// Stand-in for Honor push's HonorPushClient: there is no Honor push service here, so push is not supported and asking
// for a token fails.
package com.hihonor.push.sdk;

import android.content.Context;

public class HonorPushClient {
    /** The stand-in's error code: this device has no Honor push. */
    public static final int ERROR_NOT_SUPPORTED = 8001000;

    private static final HonorPushClient INSTANCE = new HonorPushClient();

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        return false;
    }

    public void init(Context context, boolean autoInit) {
    }

    /**
     * This always fails here with the stub's own code. The Honor SDK hands the token to onSuccess
     * on supported devices.
     */
    public void getPushToken(HonorPushCallback<String> callback) {
        callback.onFailure(ERROR_NOT_SUPPORTED, "honor push not supported");
    }
}
