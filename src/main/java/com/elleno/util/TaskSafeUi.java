/*
 * A Runnable that alternates between threads. On the main thread, run calls onForeground and, if
 * it returns true, pushes itself to TaskDispatcher's pool. Elsewhere, run sleeps delay
 * milliseconds when delay is positive, calls onBackground and, if it returns true, posts itself to
 * the main thread.
 */
package com.elleno.util;

import android.os.Looper;

/**
 * safe ui thread task [delayed]
 */
public class TaskSafeUi implements Runnable {
    private long delay;

    public TaskSafeUi(long delay) {
        this.delay = delay;
    }

    public TaskSafeUi() {
    }

    @Override
    public void run() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (onForeground()) TaskDispatcher.push(this);
        } else {
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    Logger.t("TaskSafeUi", "task sleep error", e);
                }
            }
            // Posting needs the handler made by TaskDispatcher.createUiHandler, and the delay
            // applies before every background step.
            if (onBackground()) TaskDispatcher.post(this);
        }
    }

    public TaskSafeUi delay(long delay) {
        this.delay = delay;
        return this;
    }

    // 注意栈修改, 返回 true 继续, 否则中断
    public boolean onBackground() {
        return false;
    }
    public boolean onForeground()  {
        return false;
    }
}
