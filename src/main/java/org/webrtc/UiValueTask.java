/*
 * Carries one reflective call across threads. The thread that runs run() makes the call, stores
 * its value or exception, and then opens a one-count latch. get() blocks on that latch, so it
 * reads the fields only after they are written. A get() whose task is never run waits forever.
 */
package org.webrtc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a method on the thread that runs this task (the UI thread, when posted to a view) and lets
 * another thread wait for its result with get(). The method's own exception is rethrown by get().
 */
public class UiValueTask implements Runnable {
    private final Method method;
    private final Object[] args;
    private final Object target;
    private final CountDownLatch done = new CountDownLatch(1);
    private Object value;
    private Exception error;

    public UiValueTask(Method method, Object[] args, Object target) {
        this.method = method;
        this.args = args;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            method.setAccessible(true);
            value = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so get() throws what the method itself threw; a cause
            // that is an Error stays wrapped.
            error = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } catch (Exception e) {
            error = e;
        } finally {
            // Counted down in finally so a waiting get() is released even when the call fails.
            done.countDown();
        }
    }

    public Object get() throws Exception {
        done.await();
        if (error != null) throw error;
        return value;
    }
}
