// Stand-in for Meizu push's MzPushMessage: a notification's title and content.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private String title, content;

    @Override
    public String toString() {
        return "MzPushMessage{title=" + title + ", content=" + content + "}";
    }
}
