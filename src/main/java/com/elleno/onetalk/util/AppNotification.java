/*
 * Sets up notification channels on Android O and later and tags each built notification with a
 * channel and category according to its level. setDefaultChannel installs an instance as the
 * app-wide notification delegate and creates the high and low channels from string resources. It
 * then creates one or three call-alert channels with bundled sounds, depending on the device brand
 * code. The channel ids and the sound URI are static fields that onDelegate and isVendorLimit read
 * later, so they are set only once setDefaultChannel has run.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.huawei.hms.android.HwBuildEx;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.NotificationDelegate;

import java.util.List;

/**
 * Introduce: 应用发送通知。
 */
public class AppNotification implements NotificationDelegate {

  private static final String TAG = "AppNotification";

  /**
   * Filled by setDefaultChannel; they stay null below Android O because that method returns first.
   */
  public static String NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL_LOW;
  /**
   * Set only in setPushChannels, for brand code 2 with an EMUI_SDK_INT of 29 or more; read by
   * isVendorLimit.
   */
  public static Uri NOTIFICATION_SOUND_URI;

  @Override
  public void onDelegate(Notification.Builder builder, int level) {
    String channelId, category;
    // Level 255 goes to the first call channel with the call category, any other nonzero level to
    // the high channel as a message, and 0 to the low channel as progress. Example: level 1 gives
    // NOTIFICATION_CHANNEL and CATEGORY_MESSAGE.
    if (level == 255) {
      channelId = "rtc_0";
      category = Notification.CATEGORY_CALL;
    }else if (level != 0) {
      channelId = NOTIFICATION_CHANNEL;
      category = Notification.CATEGORY_MESSAGE;
    }else {
      channelId = NOTIFICATION_CHANNEL_LOW;
      category = Notification.CATEGORY_PROGRESS;
    }
    builder.setCategory(category);
    builder.setChannelId(channelId);
  }

  /**
   * fun: 设置通知通道。
   */
  @TargetApi(Build.VERSION_CODES.O)
  public static NotificationChannel setChannel(Context context, String id, String name, int level) {
    NotificationChannel channel = null;
    try {
      NotificationManager manager = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);
      // An existing channel with this id is returned as it is, so the given name and level then
      // have no effect.
      channel = manager.getNotificationChannel(id);
      if (channel == null) {
        channel = new NotificationChannel(id, name, level);
        // Only channels at default importance or above get the default notification sound set
        // here; the low channel gets none.
        if (level >= NotificationManager.IMPORTANCE_DEFAULT) {
          channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        manager.createNotificationChannel(channel);
      }
    } catch (Exception e) {
      // On failure the error is logged, and whatever channel was obtained so far, possibly null,
      // is returned.
      Logger.t(TAG, "set channel error", e);
    }
    return channel;
  }

  @TargetApi(Build.VERSION_CODES.O)
  private static void setPushChannels(Context context) {
    try {
      String[] channelIds = {"rtc_0", "rtc_1", "rtc_2"};
      String[] channelNames = {"来电提醒(默认)", "来电提醒", "来电补充提醒"};
      String[] sounds = {"/raw/voip_0", "/raw/voip_1", "/raw/voip_2"};
      // m is how many of the three call channels are created, in array order: 1 by default, so
      // only rtc_0, and 3 for brand codes 3, 4, 8 and 9.
      int m = 1;
      int brand = AppUtil.getBrandCode();
      if (brand == 2) {
        if (HwBuildEx.VERSION.EMUI_SDK_INT >= 29) {
          NOTIFICATION_SOUND_URI = Settings.System.DEFAULT_NOTIFICATION_URI;
        }
      }else if (brand == 3) {
        m = 3;
      }else if (brand == 4) {
        m = 3;
      }else if (brand == 8) {
        m = 3;
      }else if (brand == 9) {
        m = 3;
      }
      // 按配置顺序创建 Channel
      NotificationManager notificationManager = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);
      for (int i = 0; i < m; i++) {
        NotificationChannel channel = notificationManager.getNotificationChannel(channelIds[i]);
        // Existing channels are left unchanged, so sound and vibration apply only to channels
        // created here.
        if (channel == null) {
          channel = new NotificationChannel(channelIds[i], channelNames[i], NotificationManager.IMPORTANCE_HIGH);
          String path = "android.resource://" + context.getPackageName() + sounds[i];
          channel.setSound(Uri.parse(path), Notification.AUDIO_ATTRIBUTES_DEFAULT);
          channel.enableVibration(true);
          notificationManager.createNotificationChannel(channel);
        }
      }
    }catch (Exception e){
      Logger.t(TAG, "set channel error", e);
    }
  }

  public static void setDefaultChannel(Context context) {//初始化通知通道
    // Does nothing below Android O, leaving the delegate unset and the channel id fields null.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    AppUtil.NOTIFICATION_DELEGATE = new AppNotification();
    NOTIFICATION_CHANNEL = context.getString(R.string.channel_high_id);
    setChannel(
        context, NOTIFICATION_CHANNEL,
        context.getString(R.string.channel_high), NotificationManager.IMPORTANCE_HIGH);
    NOTIFICATION_CHANNEL_LOW = context.getString(R.string.channel_low_id);
    // Brand code 8 gets a fixed low channel name instead of the string resource.
    String name = AppUtil.getBrandCode() == 8 ?
        "行程提醒" : context.getString(R.string.channel_low);
    setChannel(
        context, NOTIFICATION_CHANNEL_LOW,
        name, NotificationManager.IMPORTANCE_LOW);
    // The call channels are created last, after the two app channels.
    setPushChannels(context);
  }

  @TargetApi(Build.VERSION_CODES.O)
  public static List<NotificationChannel> listChannels(Context context) {
    List<NotificationChannel> channels;
    try {
      // Returns null below Android O or on any error, so callers must handle null as well as an
      // empty list.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      channels = manager.getNotificationChannels();
    } catch (Exception e) {
      Logger.t(TAG, "list channels error", e);
      return null;
    }
    return channels;
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static StatusBarNotification[] listNotifications(Context context) {
    StatusBarNotification[] result;
    try {
      // Follows the same null convention as listChannels, with Android M as the minimum.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      result = manager.getActiveNotifications();
    } catch (Exception e) {
      Logger.t(TAG, "list notifications error", e);
      return null;
    }
    return result;
  }

  /**
   * Returns false only for brand code 2 when setPushChannels has not set NOTIFICATION_SOUND_URI;
   * every other brand, and brand 2 with the URI set, gives true.
   */
  public static boolean isVendorLimit() {//是否有厂商限制
    int brand = AppUtil.getBrandCode();
    if (brand == 2){
      if (NOTIFICATION_SOUND_URI == null) {
        return false;
      }
    }
    return true;
  }

}
