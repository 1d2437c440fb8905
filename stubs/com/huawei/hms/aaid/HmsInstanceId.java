// Stand-in for Huawei HMS's HmsInstanceId: there is no HMS core here, so no token is given.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /**
     * This always returns null here and never throws. The HMS method returns a token or throws
     * ApiException.
     */
    public String getToken(String appId, String scope) {
        return null;
    }
}
