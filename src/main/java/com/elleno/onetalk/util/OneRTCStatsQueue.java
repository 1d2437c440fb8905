/*
 * Runs a background loop that, while RtcUtil reports the binding for `from`, hands peer setup,
 * camera and peer commands, and stats queries to RtcUtil about every 200 ms. createPeer queues
 * setup data by peer and addCommand queues commands. removePeer drops a peer from both and queues
 * a removal command. Each pass handles at most one peer creation or one command. Stats are queried
 * when nothing is pending, or once 5 s have passed since the last createPeer. load must supply
 * from and stats before start, and the loop clears them when it ends.
 */
package com.elleno.onetalk.util;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class OneRTCStatsQueue implements Runnable {
    private static final String TAG = OneRTCStatsQueue.class.getSimpleName();
    private Thread mThread;
    /**
     * Time of the latest createPeer; 0 disables the stats timeout.
     */
    private long lastMs;
    private String from;
    private RtcStats mStats;
    /**
     * Guarded by synchronizing on itself; holds peers not yet handed to RtcUtil.
     */
    private HashMap<String, JsonModal> createMap = new HashMap<>();
    /**
     * Peers handed to RtcUtil and not yet removed; while it is non-empty, idle stats queries are
     * skipped.
     */
    private List<String> connectingList = Collections.synchronizedList(new ArrayList<>());
    private List<JsonModal> commandList = Collections.synchronizedList(new ArrayList<>());

    public void load(String from, RtcStats stats) {
        this.from = from;
        this.mStats = stats;
    }

    public RtcStats getStats() {
        return mStats;
    }

    public OneRTCStatsQueue() {
    }

    /**
     * Does nothing while the previous loop thread is still alive.
     */
    public void start() {
        if (mThread != null && mThread.isAlive()) return;

        mThread = TaskDispatcher.start(this, "OneRTC-Queue");
    }


    /**
     * The loop sees the interrupt at its next check and exits.
     */
    public void close() {
        if (mThread == null || mThread.isInterrupted()) return;

        mThread.interrupt();
    }

    public void addCommand(JsonModal options) {
        commandList.add(options);
    }

    private boolean isWorking() {
        return RtcUtil.isBinding(from);
    }

    @Override
    public void run() {
        Logger.t(TAG, String.format("OneRTC stats queue start(%s)", from), Logger.LEVEL_INFO);
        // Covers run() being called without start(), so the interrupt check has a thread to read.
        if (mThread == null) mThread = Thread.currentThread();

        while (!mThread.isInterrupted() && isWorking()) {
            if (RtcUtil.isConnected()) {
                boolean addCreateTask = false;
                boolean addQueryStatsTask = false;
                //create peer connection
                if (!createMap.isEmpty()) {
                    // Takes only the first key, then breaks, so three pending peers need three
                    // passes of at least 200 ms each.
                    synchronized (createMap) {
                        Set<String> keys = createMap.keySet();
                        Iterator<String> iterator = keys.iterator();
                        while (iterator.hasNext()) {
                            String peer = iterator.next();
                            JsonModal data = createMap.get(peer);
                            connectingList.add(peer);
                            // The posted task captures peer and data, so it does not depend on the
                            // map entry removed just after.
                            RtcUtil.post(new Runnable() {
                                @Override
                                public void run() {
                                    String type = data.optString("type");
                                    Logger.t(TAG, String.format("[%s] peer: %s", type, peer), Logger.LEVEL_INFO);
                                    RtcUtil.runPeerMessage(data.toGeneric());
                                }
                            });
                            iterator.remove();
                            break;
                        }
                    }
                    // A creation pass skips commands and idle stats for this round.
                    addCreateTask = true;
                }
                if (!addCreateTask) {
                    //execute command
                    if (!commandList.isEmpty()) {
                        // Commands run in the order they were added.
                        JsonModal options = commandList.remove(0);
                        String method = options.optString("method");
                        if ("switchCamera".equals(method)) {
                            RtcUtil.switchVideoTrack();
                        } else if ("setupCamera".equals(method)) {
                            // asModal enters "params" and pop leaves it; a setupCamera without
                            // params is dropped.
                            if(options.asModal("params")!=null) {
                                boolean video = options.optBoolean("video");
                                int wd = options.optInt("videoWidth");
                                int hi = options.optInt("videoHeight");
                                int fs = options.optInt("videoFps");
                                RtcUtil.startCam(video, wd, hi, fs);
                                options.pop();
                            }
                        } else if ("stopCamera".equals(method)) {
                            RtcUtil.stopCam();
                        } else if ("removePeer".equals(method)) {
                            if(options.asModal("params")!=null) {
                                final String peer = options.optString("peer");
                                RtcUtil.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.t(TAG, "remove peer: " + peer, Logger.LEVEL_INFO);
                                        RtcUtil.removePeer(peer);
                                    }
                                });
                                options.pop();
                            }
                        }
                    } else if (connectingList.isEmpty()) {
                        addQueryStatsTask = true;
                    }
                }
                // Example: createPeer at t=1000 ms and a pass at t=6100 ms gives 5100 ≥ 5000, so
                // stats are queried on every pass until removePeer resets lastMs.
                boolean isTimeout = false;
                if (lastMs > 0) {
                    isTimeout = (System.currentTimeMillis() - lastMs) >= 5000;
                }
                if ((addQueryStatsTask || isTimeout) && mStats != null && mStats.isGatherInfo()) {
                    RtcUtil.getAllStats(mStats);
                }
            } else {
                // While not connected, the loop only asks RtcUtil to check, each pass.
                RtcUtil.check();
            }
            try {
                Thread.sleep(200);
            } catch (Exception error) {
                Logger.t(TAG, "thread run error", (error instanceof InterruptedException) ?
                        Logger.LEVEL_WARN : error);
                // sleep clears the interrupt flag; restore it so close() ends the loop
                if (error instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        Logger.t(TAG, String.format("OneRTC stats queue end(%s)", from), Logger.LEVEL_INFO);
        // Clears the thread and the loaded values, so load and start must be called again to reuse
        // the queue.
        mThread = null;
        from = null;
        mStats = null;
    }

    /**
     * A peer that is already pending is ignored, and lastMs is reset on each accepted peer.
     */
    public void createPeer(String peer, JsonModal data) {
        if (createMap.containsKey(peer)) {
            Logger.t(TAG, "create peer, but queue contain", Logger.LEVEL_INFO);
            return;
        }
        synchronized (createMap) {
            lastMs = System.currentTimeMillis();
            createMap.put(peer, data);
        }
    }

    /**
     * Always clears the peer from connectingList and zeroes lastMs once that list empties. With
     * needLock it also drops any pending creation and queues a removePeer command for the loop.
     */
    public void removePeer(final String peer, boolean needLock) {
        if (connectingList.contains(peer)) {
            connectingList.remove(peer);
        }
        if (connectingList.isEmpty()) {
            lastMs = 0;
        }
        if (needLock) {
            synchronized (createMap) {
                if (createMap.containsKey(peer)) {
                    createMap.remove(peer);
                }
                JsonModal data = new JsonModal(false);
                data.put("method", "removePeer");
                data.push("params", Boolean.valueOf(false));
                data.put("peer", peer);
                data.pop();
                addCommand(data);
            }
        }
    }
}
