/*
 * Routes all four XGToMI callbacks (register result, message, notification arrived and
 * notification clicked) into XGEvent's static handlers. Token upload and message handling
 * therefore match the other channels, and the two notification callbacks only log.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToMI;

public class XGToMiPush extends XGToMI {
    @Override
    public void toRegisterResult(Context context, int code, Object token) {
        XGEvent.handleRegisterResult(context, code, token);
    }
    @Override
    public void toMessageArrived(Context context, Object message, Object ext) {
        XGEvent.handleMessageArrived(context, message, ext);
    }
    @Override
    public void toNotificationArrived(Context context, Object notify, Object source) {
        XGEvent.handleNotificationArrived(context, notify, source);
    }
    @Override
    public void toNotificationClicked(Context context, Object notify, Object source) {
        XGEvent.handleNotificationClicked(context, notify, source);
    }
}
