// Stand-in for Meizu push's SubTagsStatus: a status code and message.
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
    private String code, message;

    @Override
    public String toString() {
        return "SubTagsStatus{code=" + code + ", message=" + message + "}";
    }
}
