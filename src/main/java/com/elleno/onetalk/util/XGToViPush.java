/*
 * Forwards each of the three push callbacks inherited from XGToVivo (registration result, message
 * arrival and notification click) unchanged to the matching static XGEvent handler, so all push
 * handling lives in XGEvent.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToVivo;

public class XGToViPush extends XGToVivo {
    @Override
    public void toRegisterResult(Context context, int errorCode, Object message) {
        XGEvent.handleRegisterResult(context, errorCode, message);
    }

    @Override
    public void toMessageArrived(Context context, Object message, Object custom) {
        XGEvent.handleMessageArrived(context, message, custom);
    }

    @Override
    public void toNotificationClicked(Context context, Object notification, Object custom) {
        XGEvent.handleNotificationClicked(context, notification, custom);
    }
}
