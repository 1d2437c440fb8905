/*
 * Hosts a chat page whose front view carries its ChatAdapter as the view tag. The accessors read
 * the chat id and peer uid from that adapter. Activation posts a fetch of newer messages, and
 * finish asks the front view to update its draft. A chat opened from another chat replaces it
 * instead of stacking.
 */
package com.elleno.onetalk.app;

import android.os.Bundle;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

public class ChatActivity extends TaskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this chat was opened from another ChatActivity, it adopts that activity's parent
        // and finishes the old one. Example: Main → Chat A → Chat B leaves Main → Chat B.
        if (parent != null && parent instanceof ChatActivity) {
            CoreActivity better = parent;
            parent = parent.parent;
            better.finish();
        }
    }

    @Override
    protected void onActivate() {
        if (baseLayout != null) {
            View view = baseLayout.getFrontPort();
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof ChatAdapter) {
                    final ChatAdapter adapter = (ChatAdapter)tag;
                    // Runs fetchAfter and then nextReceipt as a task posted to TaskDispatcher, not
                    // inside onActivate. Nothing is posted when the front view's tag is not a
                    // ChatAdapter.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.fetchAfter();
                            adapter.nextReceipt();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void finish() {
        // The "updateDraft" message goes to the front view before super.finish, while the chat
        // page still exists to save its draft.
        if (baseLayout != null) {
            View view = baseLayout.getFrontPort();
            if (view != null) {
                ((AuxiPost)view).onMessage(view, null, "updateDraft");
            }
        }
        super.finish();
    }

    /**
     * Returns null when there is no base layout, no front view, or the front view's tag is not a
     * ChatAdapter. getChatId and getPeerUid pass that null through.
     */
    public ChatAdapter getChatAdapter() {
        if (baseLayout == null) return null;
        View view = baseLayout.getFrontPort();
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof ChatAdapter) {
                return (ChatAdapter) tag;
            }
        }
        return null;
    }

    public String getChatId() {
        ChatAdapter adapter = getChatAdapter();
        if (adapter != null) {
            return adapter.getChatId();
        }
        return null;
    }

    public String getPeerUid() {
        ChatAdapter adapter = getChatAdapter();
        if (adapter != null) {
            return adapter.getPeerUid();
        }
        return null;
    }
}
