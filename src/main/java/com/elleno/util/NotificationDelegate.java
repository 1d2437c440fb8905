/*
 * Single callback that receives the mutable builder together with the effect level.
 */
package com.elleno.util;

import android.app.Notification;

/**
 * Last say on every notification AppUtil builds (channel, category...); level is the effect of
 * the notification, 0 for a quiet one.
 */
public interface NotificationDelegate {
    void onDelegate(Notification.Builder builder, int level);
}
