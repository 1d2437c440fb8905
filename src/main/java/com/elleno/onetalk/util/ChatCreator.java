/*
 * Polls chat.face with the entered code every POLL_INTERVAL milliseconds, and each reply goes to
 * onFace. onFace records the chatId, reports onStart once and onJoin with the member list, then
 * schedules the next poll. create hands the last chatId to the page, and close ends polling by
 * dropping the callback and removing the pending post.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

/**
 * Makes a face-to-face group: everyone who enters the same code joins it (chat.face). It tells
 * the page when the code is taken, who is in (again every few seconds, as others join), and
 * gives the group's chat_id on create (null when there is none).
 */
public class ChatCreator implements Runnable {
    private static final long POLL_INTERVAL = 3000L;

    public interface Callback {
        void onStart(JsonModal data);

        void onJoin(JsonModal data);

        void onLeave(JsonModal data);

        void onBroadcast(JsonModal data);

        void onCreate(JsonModal data);
    }

    private final CoreActivity main;
    private Callback callback;
    private String code;
    private String chatId;
    private boolean started;

    public ChatCreator(CoreActivity main, Callback callback) {
        this.main = main;
        this.callback = callback;
    }

    public void start(String code) {
        this.code = code;
        run();
    }

    /** Asks for the group of the code again. */
    @Override
    public void run() {
        // Nothing is sent before start or after close.
        if (callback == null || code == null) return;
        JsonModal param = new JsonModal(false);
        param.put("code", code);
        AjwxUtil.runAjwxTask(main, "onFace@chat.face", param, this);
    }

    public void onFace(Object result) {
        // A reply that arrives after close is dropped and does not reschedule, so polling ends
        // even while a request is in flight.
        if (callback == null) return;
        if (result instanceof JsonModal) {
            JsonModal data = (JsonModal) result;
            String id = data.optString("chatId");
            // A reply without a chatId still reschedules but reports nothing.
            if (id != null) {
                chatId = id;
                if (!started) {
                    started = true;
                    callback.onStart(new JsonModal(false));
                }
                JsonModal actors = new JsonModal(false);
                // The list uses eid and title, the keys ChannelActorInfo reads, taken from each
                // member's uid and nickname. With no member array, onJoin receives an empty list.
                actors.push("actors", true);
                if (data.asModal("member") != null) {
                    for (int i = 0; i < data.length(); i++) {
                        data.ofModal(i);
                        actors.push(false);
                        actors.put("eid", data.optString("uid"));
                        actors.put("title", data.optString("nickname"));
                        actors.pop();
                        data.pop();
                    }
                    data.pop();
                }
                actors.pop();
                callback.onJoin(actors);
            }
        }
        // Rescheduled after every reply, including failed ones, every 3 seconds.
        TaskDispatcher.post(this, POLL_INTERVAL);
    }

    public void create() {
        if (callback == null) return;
        JsonModal data = null;
        // Before the first chatId arrives, the page gets null.
        if (chatId != null) {
            data = new JsonModal(false);
            data.put("chat_id", chatId);
        }
        callback.onCreate(data);
    }

    public void close() {
        callback = null;
        TaskDispatcher.removeCallbacks(this);
    }
}
