package com.elleno.onetalk.util;

import com.elleno.social.chat.ChatIntercept;
import com.elleno.util.JsonModal;

/**
 * Counts each message the user sends, by chat, for the usage statistics.
 */
public class ChatReport implements ChatIntercept {
    @Override
    public void onIntercept(JsonModal chat) {
        StateReport.countClick("s_event", "im-send", "s_chat", chat.optString("chat_id"));
    }
}
