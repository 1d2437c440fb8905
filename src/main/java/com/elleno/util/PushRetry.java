/*
 * Drives push connection health from the periodic polling callback using counters. Each poll
 * advances keepAlive until a heartbeat is due, and every KEEP_LOOP successful heartbeats trigger a
 * loop probe that must be answered with LOOP_TEXT through loop(). Failures escalate through retry
 * up to PushUtil.MAX_RETRY before the worker is stopped. A negative keepAlive, keepLoop or retry
 * disables that part, and start resets only positive counters.
 */
package com.elleno.util;

import android.content.Context;

public abstract class PushRetry extends PushEvent {

    private Context context;

    public Context getContext() { return context; }

    public void setContext(Context v) { context = v; }

    public PushRetry(Context context) {
        this.context = context;
    }


    private int fastAuth;

    public int getFastAuth() { return fastAuth; }
    public void setFastAuth(int v) { this.fastAuth = v; }


    private int keepAlive;

    public int getKeepAlive() { return keepAlive; }
    public void setKeepAlive(int v) { this.keepAlive = v; }

    private int keepLoop;

    public int getKeepLoop() { return keepLoop; }
    public void setKeepLoop(int v) { this.keepLoop = v; }


    private int retry;

    public int getRetry() { return retry; }
    public void setRetry(int v) { this.retry = v; }


    private boolean stop;

    @Override
    public boolean polling() {
        // Runs the bounded auth polling once per start, since start sets fastAuth back to 0.
        if (fastAuth == 0) {
            PushUtil.pollingForAuth();
            fastAuth = 1;
        }
        if (keepAlive < 0) return false;
        // At exactly KEEP_LOOP a probe is sent. If keepLoop is still above KEEP_LOOP on the next
        // poll, no LOOP_TEXT has reset it, so the link is treated as lost. When no probe can be
        // sent, keepLoop becomes -1, which disables probes.
        if (keepLoop >= PushUtil.KEEP_LOOP) { // TEST MSG
            if (keepLoop == PushUtil.KEEP_LOOP) {
                if (PushUtil.keepLoop()) {
                    keepLoop++;
                } else {
                    keepLoop = -1;
                }
            } else {
                retryLost();
            }
            return false;
        }
        // With KEEP_ALIVE at 20, twenty polls count up and the twenty-first sends a heartbeat. If
        // retry is not negative and the worker is not ready, the count restarts and a retry is
        // spent.
        if (keepAlive < PushUtil.KEEP_ALIVE) { // TEST BEAT
            keepAlive++;
            if (retry >= 0 && !PushUtil.isReady()) {
                keepAlive = 0;
                retryBeat();
            }
        } else {
            keepAlive = 0;
            if (PushUtil.keepAlive()) {
                // A delivered heartbeat clears earned retries but keeps a negative retry, which
                // disables them.
                if (retry > 0) retry = 0;
                if (keepLoop >= 0) {
                    keepLoop++;
                }
            } else {
                retryLost();
            }
        }
        return false;
    }

    private void retryBeat() {
        if (retry < PushUtil.MAX_RETRY) {
            retry++;
            Logger.t("PushRetry", "beat retry again: " + retry, Logger.LEVEL_WARN);
        } else {
            Logger.t("PushRetry", "beat fail to retry", Logger.LEVEL_WARN);
            PushUtil.stop();
        }
    }

    @Override
    public boolean loop() {
        if (keepLoop >= 0) {
            keepLoop = 0;
            return true;
        }
        return false;
    }

    private void retryConn() {
        if (retry < PushUtil.MAX_RETRY) {
            retry++;
            Logger.t("PushRetry", "connection retry again: " + retry, Logger.LEVEL_WARN);
            PushUtil.start();
        } else {
            Logger.t("PushRetry", "connection fail to retry", Logger.LEVEL_WARN);
        }
    }

    private void retryLost() {
        // While retries remain, rebuilds the worker from PUSH_SERVER and reconnects; otherwise
        // stops it.
        if (retry < 0 || retry >= PushUtil.MAX_RETRY) {
            PushUtil.stop();
            Logger.t("PushRetry", "connection stop for lost", Logger.LEVEL_WARN);
        } else {
            PushUtil.close();
            PushUtil.create();
            retryConn();
        }
    }

    @Override
    public void retry() {
        if (stop) return;
        if (retry >= 0 && AppUtil.hasActiveNetwork(context)) {
            retryConn();
        }
    }

    @Override
    public void start() {
        stop = false;
        if (fastAuth > 0) fastAuth = 0;
        if (keepAlive > 0) keepAlive = 0;
        if (keepLoop > 0) keepLoop = 0;
    }
    @Override
    public void stop() {
        stop = true;
    }
    @Override
    public void close() {
        stop = true;
    }
}
