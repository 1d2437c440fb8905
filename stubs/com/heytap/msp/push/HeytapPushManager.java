// Stand-in for OPPO (heytap) push's HeytapPushManager: there is no heytap push service here, so push is not supported
// and no registration id is given.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {
    public static void init(Context context, boolean debug) {
    }

    /**
     * This is fixed at false here. Heytap reports true on devices that run its push service.
     */
    public static boolean isSupportPush() {
        return false;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }

    public static String getRegisterID() {
        return null;
    }
}
