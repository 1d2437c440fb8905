/*
 * A single worker and a group share these calls, so either can be started, sent to and closed the
 * same way; send reports success.
 */
package com.elleno.push;

/**
 * One end of the push channel kept by PushManager under its key: a worker (server or client) or
 * a group of them.
 */
public interface PushService {
    String getParentKey();

    String getKey();

    void receive(PushAttaches attaches);

    void start();

    boolean send(byte[] data);

    void close();
}
