// Stand-in for Meizu push's PushManager: there is no Flyme push service here, so registering gives no push id.
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
    }

    /**
     * This always returns null here. Meizu returns the stored push id once registered.
     */
    public static String getPushId(Context context) {
        return null;
    }
}
