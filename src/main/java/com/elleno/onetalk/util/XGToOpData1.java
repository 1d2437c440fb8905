/*
 * Passes messages from the XGToOppoData1 base to XGEvent.handleMessageArrived; no other callback
 * is overridden.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToOppoData1;

public class XGToOpData1 extends XGToOppoData1 {

    @Override
    public void toMessageArrived(Context context, Object message, Object ext) {
        XGEvent.handleMessageArrived(context, message, ext);
    }
}
