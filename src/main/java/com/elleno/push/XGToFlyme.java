/*
 * Receives Meizu push SDK events and forwards them to this class's own logging methods with the
 * channel "flyme". Registration results become a code of 1 or 0 plus a "flyme@"-prefixed push ID,
 * the same format checkFlyme builds in XGPush. Switch, alias, tag and unregister statuses are only
 * logged, and the notification builder is given a fixed status-bar icon.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

/**
 * Events received here reach only this class's to... methods, which log; nothing here calls the
 * XGPush instance stored by startXG.
 */
public class XGToFlyme extends MzPushMessageReceiver {

  //注册结果
  public void toRegisterResult(Context context, int code, Object data) {
    Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + data);
  }

  //接收透传消息，自定义消息
  public void toMessageArrived(Context context, Object message, Object channel) {
    Log.i(XGPush.TAG, "OnTextMessage : message is " + message + " pushChannel " + channel);
  }

  //消息到达
  public void toNotificationArrived(Context context, Object notification, Object channel) {
    Log.i(XGPush.TAG, "onNotificationArrived : notification is " + notification + " pushChannel " + channel);
  }

  //消息点击
  public void toNotificationClicked(Context context, Object notification, Object channel) {
    Log.i(XGPush.TAG, "onNotificationClicked : notification is " + notification + " pushChannel " + channel);
  }

  /**
   * 通知状态回调接口
   *
   * @param context
   * @param pushSwitchStatus 通知状态
   */
  @Override
  public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
    Log.i(XGPush.TAG, "onPushStatus : " + pushSwitchStatus);
  }

  /**
   * 注册状态回调接口
   *
   * @param context
   * @param registerStatus 注册状态码(里面包含pushId)
   */
  @Override
  public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
    // The status code is a string and only "200" maps to 1, any other value to 0; the "flyme@"
    // prefix is added in both cases.
    toRegisterResult(context, "200".equals(registerStatus.getCode()) ? 1 : 0, "flyme@" + registerStatus.getPushId());
  }

  /**
   * @param context
   * @param subAliasStatus 状态码
   */
  @Override
  public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
    Log.i(XGPush.TAG, "onSubAliasStatus : " + subAliasStatus);
  }

  /**
   * 订阅标签状态回调
   *
   * @param context
   * @param subTagsStatus 状态码
   */
  @Override
  public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
    Log.i(XGPush.TAG, "onSubTagsStatus : " + subTagsStatus);
  }

  /**
   * 反注册回调接口
   *
   * @param context
   * @param unRegisterStatus 状态码
   */
  @Override
  public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
    Log.i(XGPush.TAG, "onUnRegisterStatus : " + unRegisterStatus);
  }

  /**
   * 接收透传消息的回调方法
   *
   * @param context
   * @param message
   */
  @Override
  public void onMessage(Context context, String message) {
    toMessageArrived(context, message, "flyme");
  }

  /**
   * 通知栏消息到达回调
   *
   * @param context
   * @param mzPushMessage
   */
  @Override
  public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
    // The whole MzPushMessage object is forwarded here, whereas the Xiaomi receiver passes only
    // content strings.
    toNotificationArrived(context, mzPushMessage, "flyme");
  }

  /**
   * 通知栏消息点击回调
   *
   * @param context
   * @param message
   */
  @Override
  public void onNotificationClicked(Context context, MzPushMessage message) {
    toNotificationClicked(context, message, "flyme");
  }

  /**
   * 设置通知栏图标
   *
   * @param builder
   */
  @Override
  public void onUpdateNotificationBuilder(PushNotificationBuilder builder) {
    // Sets the small status-bar icon on the builder the SDK passes in, using the
    // stat_sys_third_app_notify drawable.
    builder.setStatusBarIcon(R.drawable.stat_sys_third_app_notify);
  }
}
