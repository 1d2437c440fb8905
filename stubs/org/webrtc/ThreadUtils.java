// Stand-in for libwebrtc's org.webrtc.ThreadUtils: runs work on a handler's thread and waits for it, and joins
// threads without being interrupted.
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    public static boolean joinUninterruptibly(final Thread thread, long timeoutMs) {
        long start = System.currentTimeMillis();
        long left = timeoutMs;
        boolean interrupted = false;
        while (left > 0) {
            try {
                thread.join(left);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                left = timeoutMs - (System.currentTimeMillis() - start);
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return !thread.isAlive();
    }

    public static void awaitUninterruptibly(final CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static <V> V invokeAtFrontUninterruptibly(final Handler handler, final Callable<V> callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        final CountDownLatch barrier = new CountDownLatch(1);
        // Posts to the back of the queue, so work already queued runs first; libwebrtc posts at
        // the front of the handler's queue.
        handler.post(new Runnable() {
            public void run() {
                try {
                    result[0] = callable.call();
                } catch (Exception e) {
                    error[0] = e;
                }
                barrier.countDown();
            }
        });
        awaitUninterruptibly(barrier);
        if (error[0] != null) throw new RuntimeException(error[0]);
        @SuppressWarnings("unchecked") V v = (V) result[0];
        return v;
    }

    public static void invokeAtFrontUninterruptibly(final Handler handler, final Runnable runner) {
        invokeAtFrontUninterruptibly(handler, new Callable<Void>() {
            public Void call() {
                runner.run();
                return null;
            }
        });
    }
}
