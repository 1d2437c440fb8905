package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.chat.ChatIntercept;
import com.elleno.util.JsonModal;

/**
 * The guard of an urgent chat: as the user starts to write, it makes sure the message link is
 * up (or tells that it is not and retries it), and every message it sees asks for read receipts.
 */
public class ChatFilter implements ChatIntercept {
    private CoreActivity main;

    public ChatFilter(CoreActivity main) {
        this.main = main;
    }

    public void check() {
        if (main == null || MqttUtil.isConnected()) return;
        CommonUtil.toast("网络未连接，消息将在连接恢复后发送");
        MqttUtil.check();
    }

    @Override
    public void onIntercept(JsonModal chat) {
        if (chat.optInt("ctype") != 9) chat.put("ack", 1);
    }

    public void close() {
        main = null;
    }
}
