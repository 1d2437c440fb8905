/*
 * Receives the vivo push receiver's callbacks and funnels them into three logging hooks, tagging
 * each value with the channel "vivo". Registration, notification clicks and pass-through messages
 * each map to one to* method.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * vivo推送回调接口
 */
public class XGToVivo extends OpenClientPushMessageReceiver {

    public void toRegisterResult(Context context, int code, Object token) {
        Log.i("XG", "OnRegisterResult : code is " + code + ", token is " + token);
    }

    public void toNotificationClicked(Context context, Object notification, Object channel) {
        Log.i("XG", "onNotificationClicked : notification is " + notification + " pushChannel " + channel);
    }

    public void toMessageArrived(Context context, Object message, Object channel) {
        Log.i("XG", "OnTextMessage : message is " + message + " pushChannel " + channel);
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // The receiver supplies no result code here, so success code 1 is always passed. For
        // example, regId "r1" is logged as token "vivo@r1".
        toRegisterResult(context, 1, "vivo@" + regId);
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        // The whole message object is passed, so the log shows its toString(). Pass-through
        // messages below send only their text.
        toNotificationClicked(context, message, "vivo");
    }

    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        toMessageArrived(context, message.getMessage(), "vivo");
    }
}
