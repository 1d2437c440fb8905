/*
 * proc is passed on to Emitter, and it also decides whether connect reports an error and whether
 * release clears listeners. With proc false, connect does nothing and release only calls
 * disconnect. The uri constructor always uses true.
 */
package com.elleno.sio;

import java.io.IOException;

/**
 * A socket of listeners (see Emitter) that a transport subclass such as WS drives: connect,
 * disconnect, emit and emitRaw. This base has no transport: IO.socket falls back to it when no
 * class serves the URI's scheme, and connecting it reports "connect_error".
 */
public class Socket extends Emitter {

    private final boolean proc;
    private String uri;

    public Socket(boolean proc) {
        super(proc);
        this.proc = proc;
    }

    public Socket(String uri, IO.Options opts) {
        this(true);
        this.uri = uri;
    }

    public void connect() {
        if (proc) proc("connect_error", new IOException("no transport for " + uri));
    }

    public void disconnect() {
    }

    /**
     * This base never connects, so it always answers false.
     */
    public boolean connected() {
        return false;
    }

    /**
     * Disconnects and drops every listener.
     */
    public void release() {
        disconnect();
        if (proc) off();
    }
}
