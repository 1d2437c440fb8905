/*
 * A single-method hook, called with each outgoing message object itself.
 */
package com.elleno.social.chat;

import com.elleno.util.JsonModal;

/**
 * Sees (and may change) a message before the ChatAdapter sends it.
 */
public interface ChatIntercept {
    void onIntercept(JsonModal chat);
}
