// Stand-in for Honor push's HonorPushDataMsg: its data string.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private String data;

    public String getData() {
        return data;
    }
}
