// Stand-in for Meizu push's PushSwitchStatus: a status code and message.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
    private String code, message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "PushSwitchStatus{code=" + code + ", message=" + message + "}";
    }
}
