/*
 * Passes messages from the XGToOppoData2 base to XGEvent.handleMessageArrived; no other callback
 * is overridden.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToOppoData2;

public class XGToOpData2 extends XGToOppoData2 {

    @Override
    public void toMessageArrived(Context context, Object message, Object ext) {
        XGEvent.handleMessageArrived(context, message, ext);
    }

}
