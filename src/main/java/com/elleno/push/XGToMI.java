/*
 * Receives Xiaomi push broadcasts and forwards register results, pass-through messages and
 * notification arrivals and clicks to logging methods tagged with channel "xiaomi". Only content
 * strings are forwarded, not the MiPushMessage objects, and the register token gets the "xiaomi@"
 * prefix used by checkMiPush.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XGToMI extends PushMessageReceiver {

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
     * 获取到注册token的返回值
     * @param context 上下文
     * @param message 推送消息
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
      // Only a "register" command with result code 0 is reported; other commands and nonzero codes
      // are logged here and then dropped. The token is the first command argument, or null for an
      // empty list, in which case the reported string is "xiaomi@null".
      long code = message.getResultCode();
      Log.i(XGPush.TAG, "MiPush register end: " + code);
      String command = message.getCommand();
      List<String> received = message.getCommandArguments();
      String token = null;
      if (received != null && received.size() > 0) {
        token = received.get(0);
      }
      if ("register".equals(command)) {
        if (code == 0) {
          toRegisterResult(context, 1, "xiaomi@" + token);
        }
      }
    }

    /**
     * 接收透传消息的回调
     * @param context 上下文
     * @param message 推送消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
      // Only the content is forwarded; the message's other fields are not passed on.
      toMessageArrived(context, message.getContent(), "xiaomi");
    }

    /**
     * 收到通知消息到达回调
     * @param context 上下文
     * @param message 推送消息
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
      toNotificationArrived(context, message.getContent(), "xiaomi");
    }

    /**
     * 收到通知消息点击回调
     * @param context 上下文
     * @param message 推送消息
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
      toNotificationClicked(context, message.getContent(), "xiaomi");
    }

}
