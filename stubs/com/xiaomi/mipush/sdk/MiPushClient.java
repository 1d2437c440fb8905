// Stand-in for Xiaomi MiPush's MiPushClient: there is no MiPush service here, so registering gives no id.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static String getRegId(Context context) {
        return null;
    }
}
