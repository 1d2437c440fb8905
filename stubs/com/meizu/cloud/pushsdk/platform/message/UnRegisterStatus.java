// Stand-in for Meizu push's UnRegisterStatus: a status code and message.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
    private String code, message;

    @Override
    public String toString() {
        return "UnRegisterStatus{code=" + code + ", message=" + message + "}";
    }
}
