// Stand-in for Meizu push's PushSwitchStatus: a status code and message.
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
    private String code, message;

    @Override
    public String toString() {
        return "PushSwitchStatus{code=" + code + ", message=" + message + "}";
    }
}
