/*
 * Reconnect policy for the MQTT event handler. connectionLost calls retry(), which raises the
 * counter and dispatches this object as a Runnable, while lock stops a second attempt from
 * queuing. run() calls MqttUtil.start, clears lock, and resets the counter once connected.
 * Otherwise it waits WAIT_INTERVAL and calls retry() again, until MAX_RETRY attempts have been
 * made. A retry value of -1, set by MqttUtil.stop, disables the loop. Retries also stop while
 * there is no active network or the app is not in front.
 */
package com.elleno.mqtt;

import android.content.Context;

import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

@SuppressWarnings("unused")
public abstract class MqttRetry extends MqttEvent implements Runnable {
    protected Context context;

    /**
     * Number of attempts since the last success. retry() ignores any negative value, and run()
     * returns early only on exactly -1.
     */
    private int retry;
    /**
     * Set just before dispatch and cleared in run() once start() returns, so only one retry is
     * queued or running.
     */
    private boolean lock;

    public MqttRetry(Context context) {
        this.context = context;
    }

    @Override
    public void connectionLost(Throwable cause) {
        super.connectionLost(cause);
        retry();
    }

    public void run() {
        MqttUtil.start();
        this.lock = false;
        if (this.retry == -1) {
            return;
        }
        if (MqttUtil.isConnected()) {
            this.retry = 0;
        } else if (isAvailable()) {
            // With MAX_RETRY 4 the counter goes 1 to 4. When it reaches 4 the sleep is skipped and
            // retry() only logs.
            if (this.retry < MqttUtil.MAX_RETRY) {
                try {
                    Thread.sleep(MqttUtil.WAIT_INTERVAL);
                } catch (Exception err) {
                    Logger.t("MqttUtil", "retry sleep error", err);
                }
                // Checks again after the wait, because another path may have connected or replaced
                // MQTT_EVENT in the meantime.
                if (!isAvailable() || MqttUtil.isConnected()) {
                    return;
                }
            }
            retry();
        }
    }

    private boolean isAvailable() {
        // Identity check: once a different handler is installed, this instance's loop stops.
        return MqttUtil.isCreated() && MqttUtil.MQTT_EVENT == this;
    }

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getRetry() {
        return this.retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void retry() {
        if (this.lock || this.retry < 0 || !AppUtil.hasActiveNetwork(this.context) || !AppState.isFront()) {
            return;
        }
        if (this.retry >= MqttUtil.MAX_RETRY) {
            Logger.t("MqttUtil", "connection fail to retry", Logger.LEVEL_WARN);
        } else {
            lock = true;
            this.retry++;
            Logger.t("MqttUtil", "connection retry again: " + this.retry, Logger.LEVEL_WARN);
            TaskDispatcher.start(this, "Mqtt-retry");
        }
    }

    /**
     * Ignores the counter and leaves it unchanged. run() still calls MqttUtil.start before reading
     * retry, so a forced attempt is made even when retry is -1.
     */
    public void retryForcibly() {
        if (this.lock || !AppUtil.hasActiveNetwork(this.context) || !AppState.isFront()) {
            return;
        }
        lock = true;
        Logger.t("MqttUtil", "connection retry forcibly", Logger.LEVEL_WARN);
        TaskDispatcher.start(this, "Mqtt-retry");
    }
}
