/*
 * Takes data messages from the heytap push library's compatible callback service and logs each
 * message's content through toMessageArrived, labelled with the channel "oppo".
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

/**
 * oppo数据消息（兼容）
 */
public class XGToOppoData1 extends CompatibleDataMessageCallbackService {

    public void toMessageArrived(Context context, Object data, Object type) {
        Log.i("XG", "OnTextMessage : message is " + data + " pushChannel " + type);
    }

    @Override
    public void processMessage(android.content.Context context, DataMessage message) {
        toMessageArrived(context, message.getContent(), "oppo");
    }

}
