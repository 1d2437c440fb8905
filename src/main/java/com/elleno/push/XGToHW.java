/*
 * Receives HMS push service events: pass-through data is forwarded with channel "huawei", and
 * token updates become a registration result of 1 with a "huawei@" prefix, matching checkHMS, or 0
 * on error or an empty token. All results reach this service's logging methods, with the service
 * itself as context.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class XGToHW extends HmsMessageService {

    //注册结果
  public void toRegisterResult(Context context, int code, Object data) {
    Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + data);
  }

    //接收透传消息，自定义消息
  public void toMessageArrived(Context context, Object message, Object channel) {
    Log.i(XGPush.TAG, "OnTextMessage : message is " + message + " pushChannel " + channel);
  }

    /**
     * 收到透传消息的回调
     *
     * @param message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
      toMessageArrived(this, message.getData(), "huawei");
    }


    /**
     * 获取token失败时的回调
     *
     * @param e
     */
    @Override
    public void onTokenError(Exception e) {
      // Errors become code 0 with the exception's string form; String.valueOf also turns a null
      // exception into "null".
      toRegisterResult(this, 0, String.valueOf(e));
      Log.w(XGPush.TAG, "onTokenError : token is error");
    }

    /**
     * 用户获取到token时的回调
     *
     * @param token
     */
    @Override
    public void onNewToken(String token) {
      if(token != null && token.length() > 0) {
        toRegisterResult(this, 1, "huawei@" + token);
      } else {
        toRegisterResult(this, 0, "empty");
        Log.w(XGPush.TAG, "onNewToken : token is empty");
      }
    }

}
