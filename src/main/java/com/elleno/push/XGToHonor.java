/*
 * Receives Honor push service events, forwarding message data with channel "honor" and turning
 * each new token into code 1 with an "honor@" prefix, or code 0 with "empty" when it is null or
 * empty. Results only reach this service's logging methods.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class XGToHonor extends HonorMessageService {
  //注册结果
  public void toRegisterResult(Context context, int code, Object data) {
    Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + data);
  }

    //接收透传消息，自定义消息
  public void toMessageArrived(Context context, Object message, Object channel) {
    Log.i(XGPush.TAG, "OnTextMessage : message is " + message + " pushChannel " + channel);
  }

  @Override
  public void onMessageReceived(HonorPushDataMsg message) {
    toMessageArrived(this, message.getData(), "honor");
  }

  @Override
  public void onNewToken(String token) {
      if(token != null && token.length() > 0) {
        toRegisterResult(this, 1, "honor@" + token);
      } else {
        toRegisterResult(this, 0, "empty");
        Log.w(XGPush.TAG, "onNewToken : token is empty");
      }
  }

}
