// Stand-in for Xiaomi MiPush's MiPushCommandMessage: a command's name, result code and arguments.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    /**
     * Never set, so the getters give null and 0; MiPush fills them in.
     */
    private String command;
    private long resultCode;
    private List<String> arguments;

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public List<String> getCommandArguments() {
        return arguments;
    }
}
