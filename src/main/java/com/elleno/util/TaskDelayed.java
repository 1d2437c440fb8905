/*
 * A Runnable that sleeps for delay milliseconds when delay is positive, then calls onAfter. By
 * default onAfter runs the wrapped task; subclasses override it to do their own work after the
 * wait.
 */
package com.elleno.util;

public class TaskDelayed implements Runnable {
    private long delay;
    private Runnable task;

    public TaskDelayed(Runnable task, long delay) {
        this.task = task;
        this.delay = delay;
    }

    public TaskDelayed(long delay) {
        this.delay = delay;
    }

    public TaskDelayed() {
    }

    @Override
    public void run() {
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                Logger.t("TaskDelayed", "task sleep error", e);
            }
        }
        onAfter();
    }

    public void onAfter() {
        if (task != null) task.run();
    }

    public TaskDelayed delay(long delay) {
        this.delay = delay;
        return this;
    }
    public TaskDelayed target(Runnable task) {
        this.task = task;
        return this;
    }
}
