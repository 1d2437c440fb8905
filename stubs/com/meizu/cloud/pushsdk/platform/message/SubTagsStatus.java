// Stand-in for Meizu push's SubTagsStatus: a status code and message.
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
    private String code, message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SubTagsStatus{code=" + code + ", message=" + message + "}";
    }
}
