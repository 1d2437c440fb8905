// Stand-in for Meizu push's PushNotificationBuilder: takes the status bar icon (the stand-in shows no notification).
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
    public void setStatusBarIcon(int icon) {
    }
}
