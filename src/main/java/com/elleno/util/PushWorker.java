/*
 * Thin subclass that adds nothing: every argument goes straight to the base worker's constructor.
 */
package com.elleno.util;

import com.elleno.push.PushNioWorker;

/**
 * The app's push client: a worker linked to the push server at host:port.
 */
public class PushWorker extends PushNioWorker {
    public PushWorker(String key, String host, int port) {
        super(key, host, port);
    }
}
