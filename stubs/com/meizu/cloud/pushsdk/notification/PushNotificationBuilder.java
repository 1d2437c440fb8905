// Stand-in for Meizu push's PushNotificationBuilder: holds the status bar icon.
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
    private int statusBarIcon;

    public void setStatusBarIcon(int icon) {
        statusBarIcon = icon;
    }

    public int getStatusBarIcon() {
        return statusBarIcon;
    }
}
