// Stand-in for Huawei HMS Push's RemoteMessage (a data message): its data string.
package com.huawei.hms.push;

public class RemoteMessage {
    private String data;

    public String getData() {
        return data;
    }
}
