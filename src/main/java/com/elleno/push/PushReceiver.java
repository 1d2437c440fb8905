/*
 * With a single method, an anonymous class or lambda can take each read.
 */
package com.elleno.push;

/**
 * Gets the data a push worker has read.
 */
public interface PushReceiver {
    void receive(PushAttaches attaches);
}
