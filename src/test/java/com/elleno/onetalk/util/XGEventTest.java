/*
 * Checks that a pass-through push, handed straight to XGToMiPush, is posted as a notification
 * carrying the pushed title and text. The notification is posted asynchronously, so the shadow
 * NotificationManager is polled through MainRun.runUntil.
 */
package com.elleno.onetalk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** A message from the phone maker's push service, for a signed-in user, becomes a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class XGEventTest {

    /**
     * Scans the active notifications for one whose EXTRA_TEXT contains the text. It returns null
     * while there is none, and runUntil polls on that.
     */
    private static Notification find(ShadowNotificationManager manager, String text) {
        for (StatusBarNotification bar : manager.getActiveNotifications()) {
            CharSequence body = bar.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (body != null && body.toString().contains(text)) return bar.getNotification();
        }
        return null;
    }

    @Test
    public void aPushMessageBecomesANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user signs in before the push arrives.
        Messaging.login("13800000001", "Zs@123456");

        MiPushMessage message = new MiPushMessage();
        message.setContent("{\"title\":\"会议提醒\",\"content\":\"下午三点在三楼开会\"}");
        new XGToMiPush().onReceivePassThroughMessage(app, message);

        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits up to 20 seconds for the notification, then looks it up again to read its title.
        assertTrue(MainRun.runUntil(() -> find(manager, "下午三点在三楼开会") != null, 20000));
        assertEquals("会议提醒", find(manager, "下午三点在三楼开会").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
