/*
 * Groups location listeners by a second-of-minute slot and runs one background thread per slot,
 * which asks for a location fix about once a minute. start works out the slot from the interval
 * and adds the listener to that slot's list. Only the first listener in a slot starts a thread;
 * later listeners share it. Each cycle opens a LocateClient, hands the result to every listener in
 * the list under LOCK, then closes the client. stop removes listeners by id or by activity and
 * interrupts the thread once its list is empty; a thread also ends and drops its slot when no
 * usable activity remains.
 */
package com.elleno.map;

import android.content.Context;
import android.util.SparseArray;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

/** 定位管理
 */

public class LocateSlot {

    /**
     * Guards slots and every per-slot list; start, both stop methods, exists, the dead-activity
     * cleanup and the location callback all synchronize on it.
     */
    private static final Object LOCK = new Object();
    /**
     * Key is the slot second (0..59); the value lists the listeners that share that slot's thread.
     * Created lazily by start.
     */
    private static SparseArray<ArrayList<LocateSlot>> slots;

    private CoreActivity main;
    private LocateApi.LocationListener listener;
    private long id;
    /**
     * Second of the minute, 0..59, at which this listener's shared thread asks for a fix.
     */
    private int slot;
    /**
     * Thread shared by every listener in the same slot; a listener joining an existing slot copies
     * it from the first list entry.
     */
    private Thread thread;

    /** 启动任务 */
    private static Thread newTask(final int slot, final ArrayList<LocateSlot> list) {

        // One-element holder so the runnable and the listener callback share the current client;
        // non-null means a request is still waiting for its answer.
        final LocateClient[] clientRef = new LocateClient[1];
        return TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    // Current second within the wall-clock minute.
                    int second = (int) (System.currentTimeMillis() / 1000 % 60);
                    if(second != slot) {
                        // Waits until the slot second comes round. For example, slot 10 at second
                        // 50 gives 60 + 10 - 50 = 20s, and slot 10 at second 4 gives 6s.
                        int seconds = slot > second ? slot - second : (60 + slot - second);
                        Logger.c("locate after "+ seconds +"s", Logger.LEVEL_WARN);
                        Thread.sleep(seconds * 1000);
                    }
                    // The loop ends when the thread is interrupted, either by stop emptying the
                    // list or by newPosition finding no activity. An interrupt during sleep throws
                    // instead and lands in the catch below.
                    while ( !Thread.interrupted()) {
                        if(newPosition(clientRef, list)) {
                            Logger.c("locate start", Logger.LEVEL_WARN);
                        }
                        Thread.sleep(60 * 1000);    //60s
                    }
                    Logger.c("locate close", Logger.LEVEL_WARN);
                }
                catch (Exception e) {
                    // An interrupt is logged only as a warning; any other exception is logged with
                    // the exception itself.
                    Logger.c("locate close", e instanceof  InterruptedException ? Logger.LEVEL_WARN : e);
                }
                // Closes a client whose callback never arrived before the thread ended.
                if(clientRef[0] != null)
                    clientRef[0].close();
            }
        }, "Lx-"+ slot);
    }

    /**
     * Returns the application context of activity 0, or null when that activity is missing or
     * finishing.
     */
    private static Context getContext() {
        CoreActivity main = CoreActivity.getActivity(0);
        return main == null || main.isFinishing() ? null : main.getApplicationContext();
    }

    /** 获取新位置 */
    private static boolean newPosition(final LocateClient[] clientRef, final ArrayList<LocateSlot> list) {

        // Skips this cycle while the previous request is still pending; newTask then just waits
        // another 60s.
        if(clientRef[0] != null) {
            //原来的位置服务还没有响应
            return false;
        }
        Context context = getContext();
        if(context == null) {
            //没有可用的 Activity，结束任务
            synchronized (LOCK) {
                // Finds the slot by list identity, because the thread holds only its list, not the
                // key.
                int index = slots == null ? -1 : slots.indexOfValue(list);
                if(index >= 0)
                    slots.removeAt(index);
            }
            // Sets the interrupt flag so the while loop in newTask exits on its next check.
            Thread.currentThread().interrupt();
            return false;
        }
        clientRef[0] = new LocateClient();
        clientRef[0].start(context, new LocateApi.LocationListener() {
            @Override
            public void onLocationChanged(JsonModal poi, int status, String logMsg, long timeMs) {
                // Delivers under LOCK so start and stop cannot change the list during the loop.
                synchronized (LOCK) {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).listener.onLocationChanged(poi, status, logMsg, timeMs);
                    }
                }
                // Clearing the holder after close lets the next cycle start a fresh request.
                clientRef[0].close();
                clientRef[0] = null;
            }
        }, false);
        return true;
    }
    /** 是否存在监听 */
    public static boolean exists(long id) {
        // Scans every slot's list for a listener with this id and returns true on the first match.
        synchronized (LOCK) {
            if(slots == null)
                return false;
            for (int i = 0; i < slots.size(); i++) {
                ArrayList<LocateSlot> list = slots.valueAt(i);
                if(list == null)
                    continue;
                for (int n = list.size() - 1; n >= 0; n--) {
                    if (list.get(n).id == id)
                        return true;
                }
            }
            return false;
        }
    }
    /** 启动监听 */
    public static void start(CoreActivity main, LocateApi.LocationListener listener, int interval, long id) {

        LocateSlot newSlot = new LocateSlot();
        newSlot.main = main;
        newSlot.listener = listener;
        newSlot.id = id;

        // Turns milliseconds into seconds with a 1s floor, minus one, then wraps into a slot. For
        // example, 30000 gives 29, anything up to 1000 gives 0, and 90000 gives 89 % 60 = 29, so
        // different intervals can share a slot.
        interval = Math.max(interval, 1000) / 1000 - 1;
        newSlot.slot = interval % 60;

        synchronized (LOCK) {
            if(slots == null)
                slots = new SparseArray<>();
            // Listeners with the same slot share one list and one thread, so only the first one
            // creates a task.
            ArrayList<LocateSlot> list = slots.get(newSlot.slot);
            if(list == null) {
                list = new ArrayList<>();
                slots.put(newSlot.slot, list);
                newSlot.thread = newTask(newSlot.slot, list);
            } else {
                // The list is never empty here, because every emptied list is taken out of slots.
                newSlot.thread = list.get(0).thread;
            }
            list.add(newSlot);
            Logger.c("Lx slot ["+ newSlot.slot +"] add one, size: "+ list.size(), Logger.LEVEL_INFO);
        }
    }

    /** 根据 id 删除监听 */
    public static boolean stop(CoreActivity main, long id) {
        // Removes at most one listener, the first match found; other entries with the same id stay
        // registered.
        synchronized (LOCK) {
            if(slots == null)
                return false;
            for (int i = 0; i < slots.size(); i++) {
                ArrayList<LocateSlot> list = slots.valueAt(i);
                if(list == null)
                    continue;
                for (int n = list.size() - 1; n >= 0; n--) {
                    if (list.get(n).id == id) {
                        Thread thread = list.remove(n).thread;
                        Logger.c("Lx slot ["+ slots.keyAt(i) +"] remove one, size: "+ list.size(), Logger.LEVEL_INFO);
                        // The shared thread is interrupted only when its slot has no listeners
                        // left. Removing inside the loop is fine because the method returns right
                        // after.
                        if(list.isEmpty()) {
                            slots.removeAt(i);
                            thread.interrupt();
                        }
                        return true;
                    }
                }
            }
            return false;
        }
    }
    /** 删除和 Activity 相关的监听
     * @return 删除的个数
     */
    public static int stop(CoreActivity main) {
        // Removes every listener registered with this activity, compared by reference, across all
        // slots.
        synchronized (LOCK) {
            if(slots == null)
                return 0;
            // Emptied slot keys are collected and deleted after the scan, so valueAt and keyAt
            // indexes don't shift during the loop.
            ArrayList<Integer> removes = new ArrayList<>();
            int count = 0;

            for (int i = 0; i < slots.size(); i++) {
                ArrayList<LocateSlot> list = slots.valueAt(i);
                if(list == null)
                    continue;
                for (int n = list.size() - 1; n >= 0; n--) {
                    if (list.get(n).main == main) {
                        ++count;
                        Thread thread = list.remove(n).thread;
                        Logger.c("Lx slot ["+ slots.keyAt(i) +"] remove one, size: "+ list.size(), Logger.LEVEL_INFO);
                        if(list.isEmpty()) {
                            removes.add(slots.keyAt(i));
                            thread.interrupt();
                        }
                    }
                }
            }
            if(removes.size() > 0) {
                for (int i = 0; i < removes.size(); i++) {
                    slots.delete(removes.get(i));
                }
            }
            // Number of listeners removed; threads stopped are not counted.
            return count;
        }
    }
}
