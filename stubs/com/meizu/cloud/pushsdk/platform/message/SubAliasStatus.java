// Stand-in for Meizu push's SubAliasStatus: a status code and message.
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
    private String code, message;

    @Override
    public String toString() {
        return "SubAliasStatus{code=" + code + ", message=" + message + "}";
    }
}
