/*
 * Runs an optional task, then counts a CountDownLatch down once, so a thread blocked in await
 * resumes only after the task has finished. A latch with a count of N needs N runs.
 */
package com.elleno.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * CountDownLatch(wait)
 */
public class TaskLatch implements Runnable {
    private Runnable task; //sub task
    private CountDownLatch latch;

    public TaskLatch(Runnable task, CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }
    public TaskLatch(Runnable task, int countdown) {
        this.task = task;
        this.latch = new CountDownLatch(countdown);
    }
    public TaskLatch(CountDownLatch latch) {
        this.latch = latch;
    }
    public TaskLatch(int countdown) {
        this.latch = new CountDownLatch(countdown);
    }
    public TaskLatch() {
        this.latch = new CountDownLatch(1);
    }

    @Override
    public void run() {
        onBefore();
        // Reached only when the task returns normally. If it throws, the latch is not counted
        // down, and await waits until its timeout, or forever for the no-argument form.
        latch.countDown();
    }
    public void onBefore() {
        if (task != null) task.run();
    }


    public boolean await() {
        try {
            latch.await(); return true;
        } catch (Exception e) {
            Logger.t("TaskLatch", "task await error", e);
        }
        return false;
    }
    public boolean await(long timeout, TimeUnit unit) {
        try {
            // Returns false when the timeout passes first or the wait is interrupted.
            return latch.await(timeout, unit);
        } catch (Exception e) {
            Logger.t("TaskLatch", "task await error", e);
        }
        return false;
    }

    public TaskLatch latch(CountDownLatch latch) {
        this.latch = latch;
        return this;
    }
    public TaskLatch latch(int count) {
        this.latch = new CountDownLatch(count);
        return this;
    }
    public TaskLatch target(Runnable task) {
        this.task = task;
        return this;
    }
}
