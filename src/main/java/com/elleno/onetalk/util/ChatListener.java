package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.util.CallRef;
import com.elleno.util.JsonModal;

import java.util.HashMap;

/**
 * Hands the chat messages of the chats a web page listens to on to that page: a message whose
 * chat_id was added is passed to the call, on the UI thread, with format filled as
 * (page callback, message).
 */
public class ChatListener {
    private final CoreActivity main;
    private final CallRef call;
    private final String format;
    private final HashMap<String, String> map = new HashMap<>();

    public ChatListener(CoreActivity main, CallRef call, String format) {
        this.main = main;
        this.call = call;
        this.format = format;
    }

    /** Listens to a chat; reset drops the chats listened to before. */
    public void add(String chatId, String callback, boolean reset) {
        synchronized (map) {
            if (reset) map.clear();
            map.put(chatId, callback);
        }
    }

    public void remove(String chatId) {
        synchronized (map) {
            map.remove(chatId);
        }
    }

    /** True when the message belongs to a chat listened to (it is then handed on). */
    public boolean onMessage(JsonModal message) {
        final String callback;
        synchronized (map) {
            callback = map.get(message.optString("chat_id"));
        }
        if (callback == null) return false;
        final String text = String.format(format, callback, message);
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                call.copyAndInvoke(null, text);
            }
        });
        return true;
    }
}
