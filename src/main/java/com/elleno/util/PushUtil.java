/*
 * Holds the single static push worker and its settings, and offers the start, stop, send and
 * keep-alive calls that PushRetry and PushKeeper drive. create parses PUSH_SERVER and builds the
 * worker with PUSH_EVENT as both receiver and poller, adding a certificate authorizer when a key
 * is given. stop closes the worker but keeps it, while close and release drop it so a later create
 * can build a new one.
 */
package com.elleno.util;

import com.elleno.push.PushAttaches;
import com.elleno.push.PushCertificate;
import com.elleno.push.PushManager;

public class PushUtil {
    private static final String CLIENT_CERTIFICATE = "YOUR_CLIENT_CERTIFICATE";
    private static final String SERVER_CERTIFICATE = "YOUR_SERVER_CERTIFICATE";

    public static final int MAX_AUTH = 5;
    public static final int MAX_RETRY = 5;

    /**
     * In PushRetry, a heartbeat is sent after this many counted polls, and a loop probe after this
     * many successful heartbeats.
     */
    public static final int KEEP_ALIVE = 20;
    public static final int KEEP_LOOP = 3;

    public static final String STOP_TEXT = "!";
    public static final String LOOP_TEXT = "~";

    public static String PUSH_SERVER;
    public static PushEvent PUSH_EVENT;
    public static boolean PUSH_ALLOW = true;

    private static PushWorker PUSH_WORKER;

    private static void create(String host, int port, String CDN, boolean guest) {
        PUSH_WORKER = new PushWorker("client@" + port, host, port);
        PUSH_WORKER.setReceiver(PUSH_EVENT);
        PUSH_WORKER.setPolling(PUSH_EVENT);

        // The # form selects SERVER_CERTIFICATE and the @ form CLIENT_CERTIFICATE; without a key
        // no authorizer is set.
        if (CDN != null) {
            String google = guest ? SERVER_CERTIFICATE : CLIENT_CERTIFICATE;
            PUSH_WORKER.setAuthorizer(new PushCertificate(CDN, google));
        }
    }

    public static final int POLLING_WAIT = 3000;
    public static final int POLLING_AUTH = 100;    // 认证轮询的间隔毫秒数

    // PUSH_SERVER 格式：host:port、host:port#key 或 host:port@key
    public static void create() {
        // Does nothing while a worker exists. For example, host:9000#k gives host "host", port
        // 9000, key "k" and guest true. A non-numeric port throws NumberFormatException to the
        // caller.
        if (PUSH_WORKER != null || PUSH_SERVER == null) return;
        int i = PUSH_SERVER.indexOf(':');
        if (i <= 0) return;
        String host = PUSH_SERVER.substring(0, i);
        int j, port; String gcid; boolean guest;
        String address = PUSH_SERVER.substring(i + 1);
        j = address.indexOf('#');
        if (j != -1) {
            guest = true;
            port = Integer.parseInt(address.substring(0, j));
            gcid = address.substring(j + 1);
        } else {
            j = address.indexOf('@');
            if (j != -1) {
                guest = false;
                port = Integer.parseInt(address.substring(0, j));
                gcid = address.substring(j + 1);
            } else {
                guest = false;
                port = Integer.parseInt(address);
                gcid = null;
            }
        }
        create(host, port, gcid, guest);
    }

    public static void start() {
        if (PUSH_WORKER == null || PUSH_WORKER.isLoaded()) return;
        // Event counters are reset before the worker starts; a worker that is already loaded is
        // left alone.
        if (PUSH_EVENT != null) PUSH_EVENT.start();
        PUSH_WORKER.start();
    }

    public static void stop() {
        if (PUSH_WORKER == null) return;
        if (PUSH_EVENT != null) PUSH_EVENT.stop();
        // The worker stays in PUSH_WORKER, so create is skipped and start can reuse it.
        PUSH_WORKER.close();
    }

    public static void close() {
        if (PUSH_WORKER == null) return;
        if (PUSH_EVENT != null) PUSH_EVENT.close();

        PushWorker worker = PUSH_WORKER;
        // Cleared before closing, so isAvailable and create treat this worker as gone at once.
        PUSH_WORKER = null;
        worker.close();
    }

    public static boolean send(String msg, int flag) {
        if (PUSH_WORKER == null) return false;
        // FLAG_DATA is the default. Only failed FLAG_DATA sends are cached, under the worker key.
        if (flag <= 0) flag = PushManager.FLAG_DATA;
        boolean ok = PUSH_WORKER.send(msg, flag);
        if (!ok && flag == PushManager.FLAG_DATA) { // WRITE CACHE
            String key = PUSH_WORKER.getKey();
            PushManager.writeCache(key, msg, flag);
        }
        return ok;
    }

    public static boolean keepAlive() {
        if (PUSH_WORKER == null) return false;
        // A heartbeat is a null message with FLAG_LIVE.
        return PUSH_WORKER.send(null, PushManager.FLAG_LIVE);
    }
    public static void keepAliveAtNext() {
        if (!(PUSH_EVENT instanceof PushRetry)) return;
        PushRetry retry = (PushRetry)PUSH_EVENT;
        // Setting the counter to KEEP_ALIVE makes the next polling call send a heartbeat; a
        // negative counter means heartbeats are off and is left as it is.
        if (retry.getKeepAlive() < 0) return;
        retry.setKeepAlive(KEEP_ALIVE);
    }

    public static boolean keepLoop() {
        if (PUSH_WORKER == null) return false;
        PushAttaches att = PUSH_WORKER.getAttaches();
        if (att == null || PUSH_WORKER.getAuthorizer() == null) return false;
        if (!att.isAuthorize()) return false;
        // The probe carries the attaches key. The method returns true once the probe is sent,
        // whatever send reports, and false when there is no authorizer or authorization is still
        // pending.
        String msg = "~@" + att.getKey();
        PUSH_WORKER.send(msg, PushManager.FLAG_SEND);
        return true;
    }
    public static void keepLoopAtNext() {
        if (!(PUSH_EVENT instanceof PushRetry)) return;
        PushRetry retry = (PushRetry)PUSH_EVENT;
        if (retry.getKeepLoop() < 0) return;
        retry.setKeepLoop(KEEP_LOOP);
    }

    public static boolean allow() {
        if (PUSH_WORKER == null || !PUSH_ALLOW) return false;
        PushUtil.start();
        return true;
    }

    public static void pollingForAuth() {
        if (PUSH_WORKER == null) return;
        PushAttaches att = PUSH_WORKER.getAttaches();
        if (att == null || PUSH_WORKER.getAuthorizer() == null) return;
        if (att.isAuthorize()) return;
        // Runs at most MAX_AUTH non-blocking selects, 100 ms apart (five selects, four sleeps). It
        // stops early when handle returns true, authorization completes or the worker is gone.
        int avail = MAX_AUTH;
        try {
            while (true) {
                PushWorker wrk = PUSH_WORKER;
                if (wrk == null) return;
                if (wrk.getSelector().selectNow() > 0) {
                    if(wrk.handle()) return;
                }
                if (--avail == 0) return;
                if (att.isAuthorize()) return;
                Thread.sleep(POLLING_AUTH);
            }
        } catch(Exception e) {
            if (PUSH_WORKER != null) PUSH_WORKER.close();
            // An interrupt is logged without a Throwable, so it goes out at debug level.
            Logger.t("PushUtil", "auth polling is lost", (e instanceof InterruptedException) ? null : e);
        }
    }

    public static boolean isCreated() {
        return (PUSH_WORKER != null);
    }

    public static boolean isReady() {
        return (PUSH_WORKER != null && PUSH_WORKER.isReady()); // 准备好了可以发送
    }

    public static boolean isAvailable(Object worker) {
        // Lets a worker check that it is still the current one and that push is enabled.
        return (PUSH_WORKER == worker && PUSH_EVENT != null && PUSH_ALLOW);
    }

    /**
     * Returns all statics to their initial values after closing the worker.
     */
    public static void release() {
        close();
        PUSH_EVENT = null;
        PUSH_SERVER = null;
        PUSH_ALLOW = true;
    }
}
