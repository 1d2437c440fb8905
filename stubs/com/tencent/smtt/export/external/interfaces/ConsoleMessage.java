// Stand-in for the Tencent X5 (TBS) SDK's ConsoleMessage: carries android.webkit's console message.
package com.tencent.smtt.export.external.interfaces;

public class ConsoleMessage {
    public enum MessageLevel { TIP, LOG, WARNING, ERROR, DEBUG }

    private final android.webkit.ConsoleMessage sys;

    public ConsoleMessage(android.webkit.ConsoleMessage sys) {
        this.sys = sys;
    }

    public String message() {
        return sys.message();
    }

    public String sourceId() {
        return sys.sourceId();
    }

    public int lineNumber() {
        return sys.lineNumber();
    }

    public MessageLevel messageLevel() {
        return MessageLevel.valueOf(sys.messageLevel().name());
    }
}
