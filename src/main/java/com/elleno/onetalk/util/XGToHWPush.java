/*
 * Routes the XGToHW base's register results and messages into XGEvent's static handlers, so this
 * channel uses the shared token upload and message flow.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToHW;

public class XGToHWPush extends XGToHW {
    @Override
    public void toRegisterResult(Context context, int code, Object token) {
        XGEvent.handleRegisterResult(context, code, token);
    }
    @Override
    public void toMessageArrived(Context context, Object message, Object ext) {
        XGEvent.handleMessageArrived(context, message, ext);
    }
}
