/*
 * Maps session ids to target ids. For a message whose "sid" is registered, it formats the stored
 * target id and the message with the given format string and passes the result to the CallRef.
 */
package com.elleno.onetalk.util;

import com.elleno.util.CallRef;
import com.elleno.util.JsonModal;

import java.util.HashMap;

public class RtcHolder {
    private CallRef call;
    /**
     * Each value is a one-element array holding the tid given to add.
     */
    private HashMap<String, Object[]> map = new HashMap<>();
    private String format;

    public RtcHolder(CallRef call, String format){
        this.call = call;
        this.format = format;
    }

    public void add(String sid, String tid){
        this.map.put(sid, new Object[]{ tid });
    }

    public void remove(String sid){
        this.map.remove(sid);
    }

    /**
     * Returns false for an unregistered sid so that the caller can route the message elsewhere; on
     * a match, the format receives the tid first and the message second.
     */
    public boolean onMessage(JsonModal message){
        String sid = message.optString("sid");
        Object[] obj = this.map.get(sid);
        if(obj == null)
            return false;
        this.call.copyAndInvoke(null, String.format(this.format,
                obj[0], message));
        return true;
    }

}
