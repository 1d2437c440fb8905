// Stand-in for vivo push's UPSNotificationMessage: a notification's title and content.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private String title, content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
