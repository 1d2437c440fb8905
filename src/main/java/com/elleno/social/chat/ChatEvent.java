/*
 * Contract between a chat adapter and its display: messages arrive one at a time, an end call
 * closes each batch, and a handle returned by append or prepend can come back as prev in update.
 */
package com.elleno.social.chat;

import com.elleno.util.JsonModal;

/**
 * Receives the messages a ChatAdapter loads or receives: append adds a newer one and prepend an
 * older one (each returns the handle kept for a pending message), update changes a shown one,
 * and the end calls close a batch with its size.
 */
public interface ChatEvent {
    Object append(JsonModal msg);

    Object prepend(JsonModal msg);

    void update(JsonModal msg, Object prev);

    void appendEnd(int appendTotal);

    void prependEnd(int prependTotal);
}
