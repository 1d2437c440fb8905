/*
 * Keeps a Socket.IO connection to a configured server so that incoming call invitations can open
 * the main screen and busy calls can be cancelled. onStartCommand launches one worker thread, held
 * statically. The worker waits while an activity exists, runs the app loader if needed, and then
 * connects and checks the client every 25 seconds with ping and pong. The static client, thread
 * and waitLock are shared with the static check and callBusy methods, which wake, stop or reuse
 * the worker. Busy extras from the start intent are kept until the server answers the attach.
 */
package com.elleno.onetalk.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDelayed;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskLatch;

import java.util.concurrent.TimeUnit;

public class RtcService extends Service {

    private static final String TAG = "RtcService";
    public static final String KEY_RTC_SERVER = "_rtc_server";
    private Handler handler;

    /**
     * Static so that check and callBusy reach the connection without an instance. When it is null,
     * callBusy starts the service instead of sending.
     */
    private static Socket client;
    private static Thread thread;
    /**
     * Non-null only while the worker is blocked waiting for check(true).
     */
    private static Object waitLock;

    public RtcService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.t(TAG, "rtc service create", Logger.LEVEL_INFO);
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private long busyTime;
    private String busyPush;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one worker runs at a time. A start request while the worker is alive just logs, and
        // that intent's extras are ignored.
        if (thread == null || !thread.isAlive()) {
            Logger.t(TAG, "rtc service start", Logger.LEVEL_INFO);
            if (intent != null) {
                busyTime = intent.getLongExtra("busyTime", 0);
                busyPush = intent.getStringExtra("busyPush");
            }
            startWait();
        }
        else {
            Logger.t(TAG, "rtc service awake", Logger.LEVEL_INFO);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.t(TAG, "rtc service destroy", Logger.LEVEL_INFO);
        // The field is cleared before release so that the worker loop ends. The interrupt breaks
        // the worker out of its sleep or wait.
        Socket c = client;
        if (c != null) {
            client = null;
            c.release();
        }
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    private void startLoad() { //runs the loader on the main thread and waits for it
        TaskLatch latch = new TaskLatch(new Runnable() {
            @Override
            public void run() {
                CoreActivity.APP_LOADER = "com.elleno.onetalk.util.AppLoader";
                CoreActivity.runLoader(getApplicationContext(), null);
            }
        }, 1);
        handler.post(latch);
        // After 10 seconds the worker goes on regardless, and startWait judges the load by
        // MqttUtil.isCreated().
        latch.await(10, TimeUnit.SECONDS);
    }

    private void startMain(final String push, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.t(TAG, "start main ...", Logger.LEVEL_INFO);
                AssistUtil.startMain(RtcService.this, push);
            }
        }, delay);
    }

    /**
     * Counts pings sent since the last pong or attach. onLoop treats a value above 10 as a dead
     * link.
     */
    private int pong;
    private boolean startClient() {
        String surl = CoreActivity.MAIN_PREF_OBJ.getString(KEY_RTC_SERVER, null);
        if (surl == null) {
            return false;
        }
        IO.Options ioo = new IO.Options();
        ioo.debug = CoreActivity.MAIN_PREF_OBJ.getInt("rtc_debugging", 0) == 1;
        client = IO.socket(surl, ioo);
        client.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Logger.t(TAG, "client connect", Logger.LEVEL_INFO);
                String aid = CoreActivity.MAIN_PREF_OBJ.getString("aid", null);
                String token = ChatHandler.checkToken();
                // Without a token, the socket stays connected but never attaches.
                if (token != null) {
                    JsonModal ack = new JsonModal(false);
                    ack.put("qn", "a2:" + token);
                    ack.put("ueid", aid);
                    ack.put("ver", 2);
                    client.emit("attach", ack);
                }
            }
        });
        client.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Logger.t(TAG, "client disconnect: " + objects[0], Logger.LEVEL_INFO);
            }
        });
        client.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Object error = objects != null && objects.length > 0 ? objects[0] : null;
                Logger.t(TAG, "client error: " + error, Logger.LEVEL_INFO);
            }
        });
        client.on("ping", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                client.emit("pong");
            }
        });
        client.on("pong", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                pong = 0;
            }
        });
        client.on("attachresp", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                if (objects != null && objects.length > 0) {
                    JsonModal ack = (JsonModal) objects[0];
                    switch (ack.optInt("result")) {
                        // Result 11 is logged as a refusal. The socket is dropped and the worker
                        // interrupted, which ends the service loop.
                        case 11:
                            Logger.t(TAG, "client refused", Logger.LEVEL_INFO);
                            client.release();
                            client = null;
                            if (thread != null) {
                                thread.interrupt();
                            }
                            return;
                    }
                }
                Logger.t(TAG, "client attach", Logger.LEVEL_INFO);
                pong = 0;
                if (busyTime != 0) {
                    // Example: busyTime 5000 and now 20000 gives 15000, under 30000, so callBusy
                    // runs and, since a client now exists, sends the cancel. Both fields are
                    // cleared either way, so this fires at most once.
                    if (System.currentTimeMillis() - busyTime < 30000L) {
                        if (busyPush != null && CoreActivity.getActivity(0) == null) {
                            callBusy(RtcService.this, busyPush);
                        }
                    }
                    busyTime = 0;
                    busyPush = null;
                }
            }
        });
        client.on("init", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Logger.t(TAG, objects[0], Logger.LEVEL_INFO);
                JsonModal bms = new JsonModal(false);
                // Wraps the invitation as a type-2000 message carrying the payload under extras,
                // so XGEvent.handleMessage processes it like a push.
                bms.put("ctype", 2000);
                bms.put("content", "通话邀请");
                bms.push("extras", objects[0]);
                bms.pop();
                JsonModal pcam = XGEvent.handleMessage(bms, true);
                // Only a result flagged talk opens the main screen, one second later. The internal
                // keys are stripped before the result is passed on.
                if (pcam == null || !pcam.optBoolean("talk")) {
                    return;
                }
                pcam.remove("_xg_");
                pcam.remove("talk");
                startMain(pcam.toString(), 1000);
            }
        });
        client.on("cancel", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                ChatHandler.cancelGhost();
            }
        });
        client.on("release", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                ChatHandler.cancelGhost();
            }
        });
        client.connect();
        return true;
    }

    private boolean onLoop() throws Exception {
        // The interrupt from onDestroy or check(false) surfaces here as an exception and ends the
        // worker through the catch in startWait.
        Thread.sleep(25000);
        if (client == null) {
            return false;
        }
        // Example: with no pong replies, pong reaches 11 after eleven pings, and the twelfth pass,
        // about 300 seconds in, reconnects. pong is not reset by the reconnect, only by a pong
        // reply or an attach response, so while no reply arrives, each later pass with a network
        // reconnects again. When the network status is 0, the reconnect is skipped.
        if (!client.connected() || pong > 10) {
            int net = AppUtil.isNetworkAvailable(this);
            Logger.t(TAG, "network status: 0x" + Integer.toHexString(net) + " (" + pong + ")", Logger.LEVEL_INFO);
            if (net != 0) {
                Logger.t(TAG, "client fail: " + pong, Logger.LEVEL_INFO);
                client.disconnect();
                client.connect();
            }
            return true;
        }
        pong++;
        client.emit("ping");
        return true;
    }

    private void startWait() {
        thread = new Thread() {
            @Override
            public void run() {
                try {
                    // While an activity exists, the worker blocks here until check(true) notifies
                    // waitLock.
                    if (CoreActivity.getActivity(0) != null) {
                        Logger.t(TAG, "rtc service wait", Logger.LEVEL_INFO);
                        waitLock = new Object();
                        synchronized (waitLock) {
                            waitLock.wait();
                        }
                        waitLock = null;
                    }
                    // When not parked, the loader runs first. A missing MQTT client afterwards
                    // means loading failed, and the service stops.
                    if (!CoreActivity.isParked()) {
                        startLoad();
                        if (!MqttUtil.isCreated()) { //load fail
                            stopSelf();
                            return;
                        }
                        MqttUtil.check();
                    }
                    if (!startClient()) {
                        stopSelf();
                        return;
                    }
                    while (client != null && onLoop()) {}
                    Logger.t(TAG, "rtc service stop", Logger.LEVEL_INFO);
                }
                catch (Exception err) {
                    Logger.t(TAG, "rtc service stop", err instanceof InterruptedException ? Logger.LEVEL_INFO : err);
                }
            }
        };
        thread.start();
    }

    public static void check(boolean start) {
        if (start) {
            // waitLock is read into a local because the worker nulls it after waking. The notify
            // happens only while no client exists, that is, during the worker's initial wait.
            Object lock = waitLock;
            if (client == null && lock != null) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        } else {
            if (client != null) {
                client.release();
                client = null;
                Logger.t(TAG, "client disconnect", Logger.LEVEL_INFO);
            }
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    public static void check() {
        if (client != null && !client.connected()) {
            client.connect();
        }
    }

    public static void callBusy(Context context, String push) {
        // Without a client, the service is started with the push and a timestamp. The attach
        // response then calls this method again if it arrives within 30 seconds.
        if (client == null) {
            try {
                Intent intent = new Intent(context, RtcService.class);
                intent.putExtra("busyTime", System.currentTimeMillis());
                intent.putExtra("busyPush", push);
                context.startService(intent);
            }
            catch (Exception err) {
                Logger.t(TAG, "start rtc service error", err);
            }
            return;
        }
        JsonModal pn = new JsonModal(push);
        JsonModal bms = pn.asModal("extras");
        if (bms == null) {
            return;
        }
        final String sid = pn.optString("sid");
        final String subsid = pn.optString("subsid");
        pn.pop();
        // A push without extras or without a sid cannot be answered and is dropped.
        if (sid == null || sid.length() == 0) {
            return;
        }
        Logger.t(TAG, "cancel of busy: " + sid, Logger.LEVEL_WARN);
        final int reason = 23;
        // The cancel is sent after 1500 ms on a background task, with reason 23, and includes
        // subsid only when it is present.
        TaskDispatcher.start(new TaskDelayed(1500) {
            @Override
            public void onAfter() {
                StateReport.countTalkAnswer(sid, reason);
                JsonModal evt = new JsonModal(false);
                if (subsid == null) {
                    evt.put("sid", sid);
                } else {
                    evt.put("sid", sid);
                    evt.put("subsid", subsid);
                }
                evt.put("reason", reason);
                client.emit("cancel", evt);
            }
        });
    }
}
