/*
 * Runs work on a shared thread pool, on new daemon threads or on the Android main thread. The pool
 * is created lazily from executorSize and rebuilt after resetThreadPool. The main-thread Handler
 * must be made by createUiHandler on the main thread before any post call. Latch variants let the
 * caller wait for a task with a timeout, and the Reflex and SafeRef variants wrap reflective
 * calls.
 */
package com.elleno.util;

import android.os.Handler;
import android.os.Looper;

import com.elleno.app.CoreActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TaskDispatcher {
    private static Handler mainHandler;
    public static Handler getUiHandler() {return mainHandler;}
    public static void createUiHandler() {
        // new Handler() binds to the calling thread's Looper, so the handler is only created on
        // the main thread. Called elsewhere, this does nothing and mainHandler stays null.
        if (mainHandler == null && Looper.myLooper() == Looper.getMainLooper())
            mainHandler = new Handler();
    } //创建新的Handler
    public static void removeUiHandler() {
        mainHandler = null;
    }

    private static ExecutorService executorService;
    private static int executorSize = -1;//线程池配置
    private static Object doubleCheckLocking = new Object();
    public static ExecutorService createThreadPool(int size) {
        // Negative sizes come from the core count: with 4 processors, -1 gives 8 threads and any
        // other negative, such as -2, gives 5. A size of 0 gives a single-thread executor, and a
        // positive size gives a fixed pool of that size.
        if (size < 0) {
            if (size == -1) size = Runtime.getRuntime().availableProcessors() * 2; //-1: 2n
            else size = Runtime.getRuntime().availableProcessors() + 1; //other negative: n+1
        }
        if (size == 0) return Executors.newSingleThreadExecutor();
        else return Executors.newFixedThreadPool(size);
    }
    //创建新的线程池(需要手动调用shutdown)
    public static ExecutorService getThreadPool() {
        if (executorService == null) {
            synchronized (doubleCheckLocking) {
                // Checked again inside the lock so that two threads racing past the first check
                // build only one pool.
                if (executorService == null) {
                    executorService = createThreadPool(executorSize);
                }
            }
        }
        return executorService;
    }
    public static void shutdownThreadPool() {
        if (executorService != null) {
            synchronized (doubleCheckLocking) {
                if (executorService != null) {
                    // shutdown lets queued tasks finish but rejects new ones. Clearing the field
                    // makes the next getThreadPool build a fresh pool.
                    executorService.shutdown();
                    executorService = null;
                }
            }
        }
    }
    public static void resetThreadPool(int poolTask) {
        // The new size only takes effect when a pool is next created, so an existing pool is shut
        // down here.
        executorSize = poolTask;
        if (executorService ==null) return;
        shutdownThreadPool();
    }
    public static Future<?> push(Runnable task) {
        return getThreadPool().submit(task);
    }
    public static Future<?> pushReflex(Object receiver, String method) {
        return push(new TaskReflex(receiver, method));
    }
    public static Future<?> pushReflex(Object receiver, String method, Class<?>[] types, Object[] datas) {
        return push(new TaskReflex(receiver, method, types, datas));
    }
    public static Future<?> pushSafeRef(Object receiver, String bgMethod, Class<?>[] bgTypes, Object[] bgDatas, String fgMethod, Class<?>[] fgTypes) {
        return push(new TaskSafeRef(receiver, bgMethod, bgTypes, bgDatas, fgMethod, fgTypes));
    }

    private static int threadCounter = 1;
    public static Thread start(Runnable task, String name) {
        Thread thread = new Thread(task, name == null ? "task-" + (threadCounter++) : name);
        thread.setDaemon(true); //后台线程会被忽略掉, 即在程序结束时无需等待后台线程
        thread.start(); return thread;
    }
    public static Thread start(Runnable task) {
        return start(task, null);
    }
    public static void startReflex(Object receiver, String method) {
        start(new TaskReflex(receiver, method));
    }
    public static void startReflex(Object receiver, String method, Class<?>[] types, Object[] datas) {
        start(new TaskReflex(receiver, method, types, datas));
    }
    public static void startSafeRef(Object receiver, String bgMethod, Class<?>[] bgTypes, Object[] bgDatas, String fgMethod, Class<?>[] fgTypes) {
        start(new TaskSafeRef(receiver, bgMethod, bgTypes, bgDatas, fgMethod, fgTypes));
    }

    public static void post(Runnable task) {
        // Throws NullPointerException unless createUiHandler has first run on the main thread.
        mainHandler.post(task);
    }
    public static void post(Runnable task, long delay) {
        mainHandler.postDelayed(task, delay);
    }
    public static void postIfNot(Runnable task) {
        // Runs inline when already on the main thread, so the task finishes before this method
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else mainHandler.post(task);
    }
    public static void postIfNot(Runnable task, long delay) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else mainHandler.postDelayed(task, delay);
    }
    public static void postReflex(Object receiver, String method) {
        post(new TaskReflex(receiver, method));
    }
    public static void postReflex(Object receiver, String method, Class<?>[] types, Object[] datas) {
        post(new TaskReflex(receiver, method, types, datas));
    }
    public static void postReflexRecursive(Object receiver, String method, Class<?>[] types, Object[] datas) {
        post(new TaskReflex(receiver, method, types, datas).recursive(true));
    }
    public static void removeCallbacks(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    public static boolean isBackground(Object condition, boolean ui) {
        if (condition instanceof CoreActivity) {
            return ((CoreActivity) condition).isBackground(ui);
        }
        // Without a CoreActivity argument, the answer comes from CoreActivity.getActivity(-1); if
        // that returns null, the app is treated as not in the background.
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main != null) return main.isBackground(ui);
        return false;
    }
    public static boolean isBackground(boolean ui) {
        return isBackground(null, ui);
    }
    public static boolean isMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
    public static boolean delay(long time) {
        try {
            Thread.sleep(time); return true;
        } catch (Exception e) {
            Logger.t("TaskDispatcher", "delay error", e);
        }
        return false;
    }
    /**
     * A Thread is joined as it is; anything else is started as a Runnable on a new daemon thread
     * first. The method returns true whenever the wait was not interrupted, even if the timeout
     * passed while the task was still running. A delay of 0 waits without limit.
     */
    public static boolean join(Object task, long delay) {
        try {
            ((task instanceof Thread) ? (Thread) task : start((Runnable) task))
                    .join(delay); return true;
        } catch (Exception e) {
            Logger.t("TaskDispatcher", "join error", e);
        }
        return false;
    }
    public static boolean startLatch(Runnable task, long delay) {
        TaskLatch latch = new TaskLatch(task, 1);
        // await returns false if the task has not finished within delay milliseconds; the task
        // keeps running either way.
        start(latch); return latch.await(delay, TimeUnit.MILLISECONDS);
    }
    public static boolean pushLatch(Runnable task, long delay) {
        TaskLatch latch = new TaskLatch(task, 1);
        push(latch); return latch.await(delay, TimeUnit.MILLISECONDS);
    }
    public static boolean postLatch(Runnable task, long delay) {
        // On the main thread the task runs inline, because waiting on the latch here would block
        // the looper that has to run the posted task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run(); //已在ui线程中
            return true;
        }
        TaskLatch latch = new TaskLatch(task, 1);
        post(latch); return latch.await(delay, TimeUnit.MILLISECONDS);
    }

}
