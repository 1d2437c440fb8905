/*
 * A subclass supplies the poll step. The timeout is fixed when the object is built and has no
 * setter, so every wait reads the same value.
 */
package com.elleno.push;

/**
 * Work a push worker does while its channel is idle: polling() runs after each empty select
 * (true polls again at once), otherwise the worker waits up to the timeout on this object.
 */
public abstract class PushPolling {
    private long timeout;

    public PushPolling(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public abstract boolean polling();
}
