// Stand-in for Meizu push's RegisterStatus: a status code ("200" is success) and the push id.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private String code, pushId;

    public String getCode() {
        return code;
    }

    public String getPushId() {
        return pushId;
    }
}
