// Stand-in for Meizu push's SubAliasStatus: a status code and message.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
    private String code, message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SubAliasStatus{code=" + code + ", message=" + message + "}";
    }
}
