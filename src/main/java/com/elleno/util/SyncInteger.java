/*
 * Int holder whose writes are synchronized and whose field is volatile, so get reads without
 * locking and still sees the latest written value.
 */
package com.elleno.util;

/**
 * A mutable int that is also used as a monitor (wait/notifyAll) by the page status checks.
 */
public class SyncInteger {
    private volatile int value;

    public SyncInteger() {
    }

    public SyncInteger(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public synchronized void set(int value) {
        this.value = value;
    }

    /**
     * Adds one and returns the new value.
     */
    public synchronized int increase() {
        return ++value;
    }
}
