/*
 * Static holder for one Paho MqttClient, its cached options and the MqttEvent that configures it.
 * Assign MQTT_EVENT first, then call start or startAsyn. start creates the client if needed and
 * runs checkConn. checkConn connects with options from getOpts, handles the connect reason codes,
 * subscribes to the default topic and calls connectionOkay. publish, subscribe and unsubscribe
 * each run checkConn first, so they connect on demand. Teardown gets broader in steps: stop
 * disconnects and disables MqttRetry; close also closes and drops the client and options; release
 * also drops the event.
 */
package com.elleno.mqtt;

import android.os.Looper;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

@SuppressWarnings("unused")
public class MqttUtil {
    private static MqttClient MQTT_CLIENT;
    private static MqttConnectOptions MQTT_OPTS;
    /**
     * Volatile because it is reset at the end of start(), outside the synchronized block.
     */
    private static volatile boolean MQTT_LOCK;
    public static MqttEvent MQTT_EVENT;

    private static final int CONNECTION_TIMEOUT = 10; //连接超时(秒)
    private static final int KEEP_ALIVE = 30; //保活时间(秒)
    private static final boolean CLEAN_SESSION = true;

    private static MqttConnectOptions getOpts() {
        String username = MQTT_EVENT.getUserName();
        // A null user name makes checkConn return false without trying to connect.
        if(username == null) {
            return null;
        }
        // Later calls reuse the cached options with a different suffix. For user "u1", the first
        // call sets "u1?features=ack,bot" and later calls set "u1?features=ack". The password and
        // socket factory are read only when the options are first built, until close() clears the
        // cache.
        if(MQTT_OPTS != null) {
            MQTT_OPTS.setUserName(username+"?features=ack");
            return MQTT_OPTS;
        }
        MqttConnectOptions opt = new MqttConnectOptions();
        opt.setUserName(username+"?features=ack,bot");
        if (MQTT_EVENT.getPassword() != null) opt.setPassword(MQTT_EVENT.getPassword());
        // 清除duraSubscription非持久订阅
        opt.setCleanSession(CLEAN_SESSION);
        opt.setConnectionTimeout(CONNECTION_TIMEOUT);
        opt.setKeepAliveInterval(KEEP_ALIVE);
        opt.setSocketFactory(MQTT_EVENT.getSocketFactory());
        MQTT_OPTS = opt;
        return opt;
    }

    private static class RetryTask implements Runnable {
        private String result;
        public void run() {
            result = MQTT_EVENT.authorize();
        }
    }
    private static String retryIfFailed(){
        // On the main looper thread, authorize runs as a RetryTask passed to TaskDispatcher.join
        // and its result is read afterwards. Any other thread calls authorize directly.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            RetryTask task = new RetryTask();
            TaskDispatcher.join(task, 0);
            return task.result;
        } else {
            return MQTT_EVENT.authorize();
        }
    }

    private static boolean checkConn() throws Exception {
        if(MQTT_CLIENT.isConnected()) {
            return true;
        }
        MqttConnectOptions opt = getOpts();
        if(opt == null) {
            return false;
        }
        try {
            MQTT_CLIENT.connect(opt);
        } catch (MqttException err) {
            int code = err.getReasonCode();
            switch(code) {
                case MqttException.REASON_CODE_NOT_AUTHORIZED: { // 未授权
                    Logger.t("MqttUtil", "client retry to authorize", Logger.LEVEL_WARN);
                    // opt and MQTT_OPTS are the same object here, so the new user name, used as
                    // returned without a suffix, applies to the second connect. That connect is
                    // tried once, and its exception propagates.
                    String username = retryIfFailed();
                    if(username != null) {
                        MQTT_OPTS.setUserName(username);
                        MQTT_CLIENT.connect(opt);
                    } else {
                        throw err;
                    }
                    break;
                }
                case MqttException.REASON_CODE_INVALID_PROTOCOL_VERSION: // 拒绝连接
                case MqttException.REASON_CODE_INVALID_CLIENT_ID: // 拒绝连接
                {
                    Logger.t("MqttUtil", "client connect refused", Logger.LEVEL_WARN);
                    // release() also clears MQTT_EVENT and sets the retry counter to -1, so
                    // start() does nothing until a new event is assigned.
                    MqttUtil.release();
                    throw err;
                }
                case MqttException.REASON_CODE_CLIENT_CONNECTED: {
                    // Returns before the subscribe and connectionOkay steps below.
                    return true; // 已连接
                }
                case MqttException.REASON_CODE_CLIENT_CLOSED: {
                    // Dropping the closed client makes the next start() go through create().
                    MQTT_CLIENT = null;
                    throw err;
                }
                case MqttException.REASON_CODE_CONNECT_IN_PROGRESS: {
                    // Forces the pending connect down (15 s quiesce, 15 s timeout) so a later
                    // attempt starts from scratch.
                    MQTT_CLIENT.disconnectForcibly(15000, 15000);
                    throw err; // 连接处理中
                }
                case MqttException.REASON_CODE_CLIENT_NOT_CONNECTED:
                case MqttException.REASON_CODE_CLIENT_EXCEPTION:
                    // 进入下面catch记录错误信息
                default: {
                    throw err;
                }
            }
        }
        String topic = MQTT_EVENT.getTopic();
        // Subscribes to the no-argument topic only after a fresh connect; the publish and
        // subscribe helpers use getTopic(null).
        if (topic != null) {
            MQTT_CLIENT.subscribe(topic);
        }
        MQTT_EVENT.connectionOkay();
        return true;
    }

    public static boolean create(){
        try {
            // Requires MQTT_EVENT to be set. MemoryPersistence keeps in-flight message state in
            // memory only.
            MQTT_CLIENT = new MqttClient(MQTT_EVENT.getServerUri(), MQTT_EVENT.getClientId(), new MemoryPersistence());
            MQTT_CLIENT.setTimeToWait(WAIT_INTERVAL);
            MQTT_CLIENT.setCallback(MQTT_EVENT);
            return true;
        } catch (Exception e) {
            // A failed create also clears the event, so start() does nothing until one is assigned
            // again.
            MQTT_CLIENT = null;
            MQTT_EVENT = null;
            Logger.t("MqttUtil", "client create error: "+e, Logger.LEVEL_WARN);
            return false;
        }
    }
    public static void start(){
        // The test and set of MQTT_LOCK happen under the class lock, so one thread connects at a
        // time. Concurrent callers return at once instead of waiting.
        synchronized (MqttUtil.class) {
            if(MQTT_EVENT == null || MQTT_LOCK) {
                return;
            }
            MQTT_LOCK = true;
        }
        if(MQTT_CLIENT != null) {
            try {
                MqttUtil.checkConn();
            } catch (Exception err) {
                Logger.t("MqttUtil", "client reconnect error: "+err, Logger.LEVEL_WARN);
            }
        } else if (create()) {
            try {
                MqttUtil.checkConn();
            } catch (Exception err) {
                Logger.t("MqttUtil", "client start error: "+err, Logger.LEVEL_WARN);
            }
        }
        // Both checkConn calls catch Exception, so this reset runs after exceptions from
        // checkConn.
        MQTT_LOCK = false;
    }
    public static void startAsyn() {
        TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                MqttUtil.start();
                if (MqttUtil.isConnected()) {
                    Logger.t("MqttUtil", "client connect okay", Logger.LEVEL_WARN);
                }
            }
        }, "Mqtt-Conn");
    }
    public static void stop() {
        // A retry value of -1 stops MqttRetry from scheduling further attempts. The client object
        // is kept.
        if(MQTT_EVENT instanceof MqttRetry){
            ((MqttRetry) MQTT_EVENT).setRetry(-1);
        }
        if (MQTT_CLIENT != null) {
            try {
                if (MQTT_CLIENT.isConnected()) {
                    MQTT_CLIENT.disconnect();
                }
            } catch (Exception err){
                Logger.t("MqttUtil", "client stop error: "+err, Logger.LEVEL_WARN);
            }
        }
    }
    public static void close() {
        if (MQTT_CLIENT != null) {
            stop();
            try {
                MQTT_CLIENT.close();
            } catch (Exception err) {
                Logger.t("MqttUtil", "client close error: "+err, Logger.LEVEL_WARN);
            }
            MQTT_CLIENT = null;
            MQTT_OPTS = null;
        }
    }
    public static void check(){
        // Acts only when a client exists but is disconnected and the event is an MqttRetry.
        if (MQTT_CLIENT != null && !MQTT_CLIENT.isConnected()) {
            if (MQTT_EVENT instanceof MqttRetry) {
                ((MqttRetry) MQTT_EVENT).retryForcibly();
            }
        }
    }
    public static boolean isCreated() {
        return MqttUtil.MQTT_CLIENT != null;
    }
    public static boolean isConnected() {
        return MqttUtil.MQTT_CLIENT != null && MqttUtil.MQTT_CLIENT.isConnected();
    }
    public static void release(){
        MqttUtil.close();
        MQTT_EVENT = null;
    }

    public static void publish(String topic, Object content){
        if(MqttUtil.MQTT_CLIENT == null) {
            return;
        }
        try {
            if(MqttUtil.checkConn()) {
                String msg;
                byte[] bts;
                // byte[] payloads are sent as they are; anything else is converted with toString
                // and encoded as UTF-8. Null content throws and ends up logged. QoS is 1 and the
                // message is not retained.
                if(content instanceof byte[]) {
                    bts = (byte[])content;
                } else {
                    msg = content.toString();
                    bts = msg.getBytes("UTF-8");
                }
                MqttUtil.MQTT_CLIENT.publish(topic, bts, 1, false);
            }
        } catch (Exception err) {
            Logger.t("MqttUtil", "client publish error: "+err, Logger.LEVEL_WARN);
        }
    }
    public static void publish(Object content) {
        if(MQTT_EVENT != null) {
            String topic = MQTT_EVENT.getTopic(null);
            publish(topic, content);
        }
    }

    public static void subscribe(String topic) {
        if(MqttUtil.MQTT_CLIENT == null) {
            return;
        }
        try {
            if(MqttUtil.checkConn()) {
                MqttUtil.MQTT_CLIENT.subscribe(topic);
            }
        } catch (Exception err) {
            Logger.t("MqttUtil", "client subscribe error: "+err, Logger.LEVEL_WARN);
        }
    }
    public static void subscribe() {
        if(MqttUtil.MQTT_EVENT != null) {
            String topic = MQTT_EVENT.getTopic(null);
            subscribe(topic);
        }
    }

    public static void unsubscribe(String topic) {
        if(MqttUtil.MQTT_CLIENT == null) {
            return;
        }
        try {
            if(MqttUtil.checkConn()) {
                MqttUtil.MQTT_CLIENT.unsubscribe(topic);
            }
        } catch (Exception err) {
            Logger.t("MqttUtil", "client unsubscribe error: "+err, Logger.LEVEL_WARN);
        }
    }
    public static void unsubscribe() {
        if(MqttUtil.MQTT_EVENT != null) {
            String topic = MQTT_EVENT.getTopic(null);
            unsubscribe(topic);
        }
    }

    private static final int WAIT_MILLIS = 15000;
    /**
     * Used both as the client's time to wait and as MqttRetry's pause between attempts, in
     * milliseconds.
     */
    public static final int WAIT_INTERVAL = 5000;
    public static final int MAX_RETRY = 4;
}
