/*
 * Carries WebRTC call signalling between the peer layer it extends and a server reached over an
 * event socket. Outgoing methods build JsonModal payloads and emit them, mostly with the call
 * details nested under "extras". Listeners registered in startSocket unpack incoming events and
 * pass them on to the listener, the MessageHandler, the optional RtcQueue or RtcUtil status
 * callbacks. A signal for a session that is not yet bound, arriving while a talk is running, is
 * parked in a timed cache. It is replayed once a bound signal arrives or join schedules a drain.
 * Two background threads keep the link up: the checker retries the connection until an attach
 * succeeds or the app leaves the front, and the pulse thread then pings and reconnects.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.rtc.client.PeerManager;
import com.elleno.rtc.client.PeerParameters;
import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;
import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;
import org.webrtc.MediaStream;

public class RtcClient extends PeerManager {
    /**
     * Event socket created once in startSocket; every emit and every inbound listener goes through
     * it, so it must exist before any public call.
     */
    private Socket client;
    /**
     * Receives the messages this class builds or forwards (init, offers, answers, candidates) and
     * the id and disconnect notices; it is created in startSocket before the listeners that use it
     * are registered.
     */
    private MessageHandler handler;
    /**
     * Reconnect thread; its runnable sets this back to null on exit, which lets startChecker start
     * a fresh one.
     */
    private Thread checker;
    /**
     * Keep-alive thread; like checker, its runnable clears this field on exit so startPulse can
     * start it again.
     */
    private Thread pulse;
    /**
     * Number of pings the pulse thread has sent without a reply; the pong and attachresp listeners
     * reset it to 0, and on a mixed network the pulse reconnects once it reaches 10.
     */
    private int pong = 0;
    /**
     * Three-step state for tryPing: 0 idle, 1 after a probe ping was sent, 2 once the pong for
     * that probe came back.
     */
    private int ping = 0;
    /**
     * When set, incoming offers, candidates and living-page accepts go to this queue instead of
     * straight to the handler.
     */
    private RtcQueue queue;
    /**
     * Created on first addHolder and consulted in order for generic data events; the first holder
     * whose onMessage returns true marks the event handled.
     */
    private ArrayList<RtcHolder> holders;
    public static final int CHECKER_INTERVAL = 5000;
    /**
     * 25000 ms, five checker periods: the gap between pulse rounds.
     */
    public static final int PULSE_INTERVAL = CHECKER_INTERVAL * 5;

    /**
     * Most entries kept in the signal cache; at the limit the oldest is dropped before the new one
     * is added.
     */
    private static final int SIGNAL_CACHE_LIMIT = 512;
    /**
     * 300000 ms, five minutes; older cached signals are discarded both when caching and when
     * draining.
     */
    private static final long SIGNAL_CACHE_TTL = 5 * 60 * 1000;
    /**
     * Each entry is "millis@event@json", appended in arrival order so the oldest sits at the head;
     * every access holds this list's lock.
     */
    private final LinkedList<String> cachedSignals = new LinkedList<>();

    /**
     * Starts the socket, and with it the checker thread, during construction; connected decides
     * whether connecting begins right away.
     */
    public RtcClient(Context context, RtcListener listener, PeerParameters params, final String strUrl, boolean connected, boolean debug) {
        super(context, listener, params);
        startSocket(strUrl, connected, debug);
    }

    /**
     * Finds which session a signal belongs to. Non-data events and ordinary data events carry it
     * at the top level, while StreamEvent, LayoutEvent and SubtitleEvent data carry it inside
     * extras; a missing extras gives null.
     */
    private String getSignalSid(String evt, JsonModal data) {
        if (!"data".equals(evt)) {
            return data.optString("sid");
        }
        if ("StreamEvent".equals(data.optString("event")) ||
                "LayoutEvent".equals(data.optString("event")) ||
                "SubtitleEvent".equals(data.optString("event"))) {
            JsonModal mod = data.optModal("extras");
            return mod == null ? null : mod.optString("sid");
        }
        return data.optString("sid");
    }
    /**
     * Parks a signal for a session that is not bound yet. The binding test is repeated under the
     * lock, so a signal whose session became bound in the meantime is processed at once through
     * client.proc instead of being stored.
     */
    private void cacheSignal(String evt, JsonModal data) {
        synchronized (cachedSignals) {
            String sid = getSignalSid(evt, data);
            if (RtcUtil.isBinding(sid)) {
                client.proc(evt, data);
                return;
            }
            // Expired entries are trimmed from the head only; just the timestamp prefix is split
            // off, so an '@' inside the JSON does not matter here.
            long now = System.currentTimeMillis();
            while (!cachedSignals.isEmpty()) {
                String item = cachedSignals.getFirst();
                String[] parts = item.split("@", 2);
                if (now - Long.parseLong(parts[0]) < SIGNAL_CACHE_TTL)
                    break;
                cachedSignals.removeFirst();
            }
            // Example: with 512 live entries, the oldest is evicted so the list is back at 512
            // after the add.
            if (cachedSignals.size() >= SIGNAL_CACHE_LIMIT) {
                cachedSignals.removeFirst();
                Logger.t("RTC", "signal cache limit reached", Logger.LEVEL_WARN);
            }
            cachedSignals.addLast(now + "@" + evt + "@" + data.toString());
        }
    }
    private boolean hasCachedSignals() {
        synchronized (cachedSignals) {
            return !cachedSignals.isEmpty();
        }
    }
    /**
     * Replays parked signals. The list is copied and cleared under the lock and the entries are
     * processed outside it, so cacheSignal and other drains are not held up while handlers run.
     */
    private void drainCachedSignals() {
        final String[] args;
        synchronized (cachedSignals) {
            if (cachedSignals.isEmpty())
                return;
            args = cachedSignals.toArray(new String[cachedSignals.size()]);
            cachedSignals.clear();
        }
        for (String item : args) {
            String[] parts;
            try {
                // Limit 3 keeps any '@' inside the JSON in the third part; e.g. "1000@offer@{...}"
                // gives time, event and payload.
                parts = item.split("@", 3);
                long now = System.currentTimeMillis();
                if (now - Long.parseLong(parts[0]) >= SIGNAL_CACHE_TTL)
                    continue;
                JsonModal data = new JsonModal(parts[2]);
                String sid = getSignalSid(parts[1], data);
                // Entries whose session is still not bound are dropped, not cached again; an error
                // in one entry is logged and the rest still run.
                if (RtcUtil.isBinding(sid))
                    client.proc(parts[1], data);
            } catch (Exception ex) {
                Logger.t("RTC", "cached signal error", ex);
            }
        }
    }
    /**
     * Posts the drain to TaskDispatcher and skips it when RtcUtil has no session, so cached
     * signals are only replayed against a live session.
     */
    public void processCachedSignals() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (RtcUtil.getSession() == null)
                    return;
                drainCachedSignals();
            }
        });
    }
    /**
     * Called from closeSocket so a torn-down client keeps no parked signals.
     */
    public void clearCachedSignals() {
        synchronized (cachedSignals) {
            cachedSignals.clear();
        }
    }
    /**
     * Tears down the peer layer first, then the socket and both threads.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeSocket();
    }
    /**
     * Splits a composite "sid@subsid" key at its first '@' into the sid and subsid fields; e.g.
     * "abc@7" puts sid "abc" and subsid "7", while "abc" puts only sid.
     */
    static private void setSid(JsonModal data, String sid) {
        int pos = sid.indexOf('@');
        if (pos == -1) {
            data.put("sid", sid);
        } else {
            data.put("sid", sid.substring(0, pos));
            data.put("subsid", sid.substring(pos + 1));
        }
    }
    /**
     * Inverse of setSid: rebuilds "sid@subsid" when a subsid is present, so the init listener's
     * "*" subsid turns "abc" into "abc@*".
     */
    static private String getSid(JsonModal data) {
        String sid = data.optString("sid");
        String subsid = data.optString("subsid");
        if (subsid == null)
            return sid;
        return sid + "@" + subsid;
    }
    /**
     * Returns the part after the first '@', or null for a plain sid; the offer listener uses null
     * to tell a plain call from a sub-session.
     */
    static private String getSubSid(String sid) {
        int pos = sid.indexOf('@');
        if (pos == -1) {
            return null;
        }
        return sid.substring(pos + 1);
    }
    /**
     * Called by the peer layer with a local SDP or ICE candidate. Candidates go out as a
     * "candidate" event with the payload and type under extras; everything else goes out as
     * "offer" with the current mode and the SDP object. A null payload is sent as false.
     */
    @Override
    public void send(final String sid, final String type, JSONObject payload) {
        final JsonModal data;
        if ("candidate".equals(type)) {
            data = new JsonModal(false);
            setSid(data, sid);
            data.push("extras", false);
                data.push("candidate", payload == null ? false : payload);
                data.put("type", type);
                data.pop();
            data.pop();
            client.emit("candidate", data);
        } else {
            data = new JsonModal(false);
            setSid(data, sid);
            data.push("extras", false);
                // Mode 0 while the local video track is enabled, 1 otherwise.
                data.put("mode", containsVideoTrack() ? 0 : 1);
                data.push("sdp", payload == null ? false : payload);
                data.pop();
            data.pop();
            client.emit("offer", data);
        }
    }

    /**
     * Sends an SDP without going through the peer layer; extras.sdp holds the type and, when not
     * null, the SDP text. The offer listener calls it with a null sdp to answer an offer that
     * carried none. An outgoing offer is also counted as an answered talk with reason 0.
     */
    public void emitSdp(final String sid, final int mode, final String ty, final String sdp) {
        if ("offer".equals(ty)) {
            StateReport.countTalkAnswer(sid, 0);
        }
        JsonModal data = new JsonModal(false);
        setSid(data, sid);
        data.push("extras", false);
            data.put("mode", mode);
            data.push("sdp", false);
            data.put("type", ty);
            if (sdp != null) data.put("sdp", sdp);
            data.pop();
        data.pop();
        client.emit("offer", data);
    }

    /**
     * The peer layer's ready signal becomes an attach request under that name.
     */
    @Override
    public void emitReadyToStream(final String sid) {
        attach(sid);
    }

    public boolean connected() {
        return client.connected();
    }
    public void connect() {
        client.connect();
    }
    public void disconnect() {
        client.disconnect();
    }
    /**
     * Registers this client under name: qn is the name, ueid the peer id and ver is fixed at 2.
     * The current RtcUtil session, if any, goes inside extras.alive; the attachresp listener
     * reacts to the server's reply.
     */
    private void attach(String name) {
        setLocalName(name);
        JsonModal data = new JsonModal(false);
        data.put("qn", name);
        data.put("ueid", getId());
        data.put("ver", 2);
        data.push("extras", false);
        String session = RtcUtil.getSession();
            data.push("alive", true);
            if (session != null) data.put(session);
            data.pop();
        data.pop();
        client.emit("attach", data);
    }
    /**
     * True only when video is allowed, the local stream exists and has a video track, and the
     * first one is enabled; this decides between mode 0 and 1 elsewhere.
     */
    private boolean containsVideoTrack() {
        if (isAllowVideo()) {
            MediaStream stream = getLocalMediaStream();
            if (stream != null && stream.videoTracks.size() > 0)
                return stream.videoTracks.get(0).enabled();
        }
        return false;
    }
    /**
     * A String target is sent as invitee, any other object as invitations. Extras is added, with
     * mode 1, only when there is no enabled local video track, so a video invite carries no
     * extras.
     */
    public void invite(Object to, final String sid) {
        JsonModal data = new JsonModal(false);
        data.put("sid", sid);
        data.put(to instanceof String ? "invitee" : "invitations", to);
        if (!containsVideoTrack()) {
            data.push("extras", false);
                data.put("mode", 1);
                data.pop();
        }
        client.emit("invite", data);
    }

    /**
     * An appKey of the form "app@key" is split into app and appsid, e.g. "bc@42" gives app "bc"
     * and appsid "42"; one without '@' is sent whole as appsid with app "chat". Mode 0 is left
     * out. Unlike the two-argument form, extras is always added.
     */
    public void invite(Object to, final String sid, String appKey, int mode) {
        JsonModal data = new JsonModal(false);
        data.put("sid", sid);
        data.put(to instanceof String ? "invitee" : "invitations", to);
        data.push("extras", false);
            if (appKey != null) {
                int pos = appKey.indexOf('@');
                if (pos != -1) {
                    data.put("app", appKey.substring(0, pos));
                    appKey = appKey.substring(pos + 1);
                } else {
                    data.put("app", "chat");
                }
                data.put("appsid", appKey);
            }
            if (mode != 0) {
                data.put("mode", mode);
            }
            data.pop();
        client.emit("invite", data);
    }
    /**
     * Picks mode 0 with an enabled local video track and 1 otherwise, so the mode field is only
     * sent for audio.
     */
    public void invite(Object to, final String sid, String appKey) {
        invite(to, sid, appKey, containsVideoTrack() ? 0 : 1);
    }
    /**
     * After joining, any signals parked while the session was unbound are scheduled for replay.
     */
    public void join(JsonModal data) {
        client.emit("join", data);
        processCachedSignals();
    }
    public void emit(String evt, JsonModal data) {
        client.emit(evt, data);
    }
    /**
     * Wraps event and its data under a data object and emits it as a "data" event; a null data is
     * sent as false.
     */
    public void event(String sid, String event, JsonModal data) {
        JsonModal root = new JsonModal(false);
        root.put("sid", sid);
        root.push("data", data == null ? false : data);
        root.put("event", event);
        root.pop();
        client.emit("data", root);
    }
    public void update(final String sid, final int mode) {
        JsonModal data = new JsonModal(false);
        setSid(data, sid);
        data.push("extras", false);
            data.put("mode", mode);
            data.pop();
        client.emit("update", data);
    }
    /**
     * On a living page with a queue, the acceptance is only queued. Otherwise it counts the answer
     * and feeds the handler an init message from sid, built locally as if one had arrived.
     */
    public void accept(final String sid, boolean livingPage) {
        if (livingPage && queue != null) {
            queue.addAckReq(sid);
            return;
        }
        StateReport.countTalkAnswer(sid, 0);
        JsonModal resp = new JsonModal(false);
        resp.put("from", sid);
        resp.put("type", "init");
        resp.pop();
        handler.onMessage(resp.toGeneric());
    }
    /**
     * Counts the talk with the given reason before telling the server.
     */
    public void cancel(final String sid, int reason) {
        StateReport.countTalkAnswer(sid, reason);
        JsonModal data = new JsonModal(false);
        setSid(data, sid);
        data.put("reason", reason);
        client.emit("cancel", data);
    }
    public void release(final String sid) {
        JsonModal data = new JsonModal(false);
        setSid(data, sid);
        client.emit("release", data);
    }
    /**
     * The ping carries the current session inside alive, as attach does.
     */
    private void emitPing() {
        String session = RtcUtil.getSession();
        JsonModal data = new JsonModal(false);
        data.push("alive", true);
        if (session != null) data.put(session);
        data.pop();
        client.emit("ping", data);
    }
    /**
     * Probe handshake over two calls. With ignorePing true and no pong yet, it sets state 1, pings
     * if connected and returns false; after the pong listener moves the state to 2, the next call
     * resets it to 0 and returns the connection state. With ignorePing false it skips the probe
     * and just reports whether the socket is connected.
     */
    public boolean tryPing(boolean ignorePing) {
        if (ping == 2 || !ignorePing) {
            ping = 0;
            return client.connected();
        }
        ping = 1;
        if (client.connected())
            emitPing();
        return false;
    }
    /**
     * Starts the keep-alive thread unless one is running; the attachresp listener calls it after a
     * successful attach.
     */
    public void startPulse() {
        if (pulse != null) return;
        pulse = TaskDispatcher.start(new Runnable() {
            public void run() {
                Logger.t("RTC", "pulse start", Logger.LEVEL_WARN);
                try {
                    RtcClient that = RtcClient.this;
                    // Each round sleeps 25000 ms. A connected client with no unanswered ping just
                    // pings again; a disconnected client or one with an unanswered ping goes on to
                    // the network check and may reconnect.
                    while (!Thread.interrupted()) {
                        Thread.sleep(PULSE_INTERVAL);
                        if (that.client.connected() && that.pong == 0) {
                            // Connected again while an offline alert is showing: the alert is
                            // cleared, and the thread ends if there is no activity to show it on.
                            if (RtcUtil.hasAlertOffline()) {
                                CoreActivity activity = CoreActivity.getActivity(-1);
                                if (activity == null) break;
                                RtcUtil.alertOffline(activity, false);
                            }
                            that.pong ++;
                            that.emitPing();
                            continue;
                        }
                        // The thread ends when no activity exists or the app is not in front, so
                        // reconnecting only happens while the app is in front.
                        CoreActivity activity = CoreActivity.getActivity(-1);
                        if (activity == null || !AppState.isFront())
                            break;
                        int network = AppUtil.isNetworkAvailable(activity);
                        Logger.t("RTC", "network status: 0x" + Integer.toHexString(network) + " (" + that.pong + ")", Logger.LEVEL_WARN);
                        if (network != 0) {
                            // On a mixed network up to 10 unanswered pings are tolerated before
                            // reconnecting; e.g. with pong 9 it pings again, with pong 10 it
                            // reconnects.
                            if (that.client.connected() && RtcUtil.isMixedNetwrok() && that.pong < 10) {
                                that.pong ++;
                                that.emitPing();
                                continue;
                            }
                            if (RtcUtil.isWakeOffline())
                                RtcUtil.wakeUp(activity, -1L);
                            // Disconnect before connect forces a fresh connection attempt; the
                            // offline alert is raised only when RtcUtil.isAlertOffline(6) holds.
                            that.client.disconnect();
                            that.client.connect();
                            if (RtcUtil.isAlertOffline(6))
                                RtcUtil.alertOffline(activity, true);
                        }
                    }
                    Logger.t("RTC", "pulse close", Logger.LEVEL_WARN);
                } catch (Exception e) {
                    Logger.t("RTC", "pulse close", e instanceof InterruptedException ? Logger.LEVEL_WARN : e);
                }
                // Clearing the field lets startPulse start a new thread later, however the loop
                // ended.
                pulse = null;
            }
        }, "RTC-Pulse");
    }
    /**
     * Reads the field once, since the thread may clear it at any moment; the thread stops at its
     * next sleep or interrupt check.
     */
    public void closePulse() {
        Thread pulse = this.pulse;
        if (pulse != null)
            pulse.interrupt();
    }
    /**
     * Started from startSocket, so reconnect attempts run before the first attach; the attachresp
     * listener stops it.
     */
    public void startChecker() {
        if (checker != null) return;
        checker = TaskDispatcher.start(new Runnable() {
            public void run() {
                Logger.t("RTC", "checker start", Logger.LEVEL_WARN);
                try {
                    RtcClient that = RtcClient.this;
                    while (!Thread.interrupted()) {
                        Thread.sleep(CHECKER_INTERVAL);
                        // Every 5000 ms a connected socket needs nothing. Otherwise, while the app
                        // is in front and the network is available, it forces a disconnect and
                        // connect.
                        if (that.client.connected()) continue;
                        CoreActivity activity = CoreActivity.getActivity(-1);
                        if (activity == null || !AppState.isFront())
                            break;
                        int network = AppUtil.isNetworkAvailable(activity);
                        Logger.t("RTC", "network status: 0x" + Integer.toHexString(network), Logger.LEVEL_WARN);
                        if (network != 0 && !that.client.connected()) {
                            Logger.t("RTC", "client retry again", Logger.LEVEL_WARN);
                            that.client.disconnect();
                            that.client.connect();
                        }
                    }
                    Logger.t("RTC", "checker close", Logger.LEVEL_WARN);
                } catch (Exception e) {
                    Logger.t("RTC", "checker close", e instanceof InterruptedException ? Logger.LEVEL_WARN : e);
                }
                checker = null;
            }
        }, "RTC-Checker");
    }
    public void closeChecker() {
        Thread checker = this.checker;
        if (checker != null)
            checker.interrupt();
    }
    /**
     * Creates the socket and handler, starts the checker, then registers every listener before the
     * optional connect, so no early event arrives without a listener.
     */
    private void startSocket(final String url, boolean connected, boolean debug) {
        IO.Options opts = new IO.Options();
        opts.debug = debug;
        client = IO.socket(url, opts);
        handler = new MessageHandler();
        startChecker();
        client.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The setting outlives the activities, so a connect with none still sends the id.
                CoreInfo profile = (CoreInfo) CoreActivity.MAIN_SETTING;
                if (profile == null) return;
                handler.onId(profile.getAid());
            }
        });
        client.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                handler.onDisconnect(args);
            }
        });
        client.on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument, or null when there is none, is passed on as the error.
                mListener.onError(args == null || args.length <= 0
                        ? null : args[0]);
            }
        });
        // Server pings are answered straight away with pong.
        client.on("ping", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                client.emit("pong");
            }
        });
        // A pong completes a tryPing probe (state 1 becomes 2) and clears the pulse's unanswered
        // count.
        client.on("pong", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (ping == 1) ping = 2;
                pong = 0;
            }
        });
        // A result of 11 is logged as a refusal: the client is released and the pulse is not
        // started. Any other reply hands keep-alive from the checker to the pulse.
        client.on("attachresp", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (args != null && args.length > 0) {
                    JsonModal data = (JsonModal) args[0];
                    if (data.optInt("result") == 11) {
                        Logger.t("RTC", "client refused: " + getName(), Logger.LEVEL_WARN);
                        RtcUtil.release();
                        return;
                    }
                }
                Logger.t("RTC", "client attach: " + getName(), Logger.LEVEL_WARN);
                closeChecker();
                pong = 0;
                startPulse();
            }
        });
        // Incoming call setup. Modules other than webrtc go to RtcUtil.callThird. A plain sid
        // reports the inviter's name and id with the mode; a composite sid reports the joining
        // list and a JSON extras string.
        client.on("init", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonModal data = (JsonModal) args[0];
                // On API 29 and later the init payload is also stored as a pending cache with
                // XGEvent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    XGEvent.setPendingCache(data, 1);
                }
                StateReport.countTalkInit(data);
                // inviterType 1 forces a "*" subsid, so the sid becomes composite and takes the
                // second branch below.
                if (data.optInt("inviterType") == 1) {
                    data.put("subsid", "*");
                }
                String module = data.optString("module");
                if (module != null && !module.equals("webrtc")) {
                    RtcUtil.callThird(module, data);
                    return;
                }
                String sid = RtcClient.getSid(data);
                if (sid.indexOf('@') == -1) {
                    int mode = 0;
                    if (data.asModal("extras") != null) {
                        mode = data.optInt("mode");
                        data.pop();
                    }
                    mListener.onCallSyn(sid, data.optString("inviterName"),
                            data.optString("inviter"), mode);
                } else {
                    int mode = 0;
                    String extras = null;
                    if (data.asModal("extras") != null) {
                        mode = data.optInt("mode");
                        String appsid = data.optString("appsid");
                        if (appsid != null) {
                            String app = data.optString("app");
                            if (app != null) {
                                // Builds appsid as app@appsid; for app "bc" it also appends
                                // pushCtrl and interMode, each -1 when absent, e.g. "bc@42@0@-1",
                                // and a pushCtrl of 0 turns mode 0 into 1.
                                appsid = app + "@" + appsid;
                                if ("bc".equals(app)) {
                                    appsid = appsid + "@" + data.optInt("pushCtrl", -1) + "@" + data.optInt("interMode", -1);
                                    if (mode == 0 && data.optInt("pushCtrl", -1) == 0)
                                        mode = 1;
                                }
                            }
                        }
                        // The extras string holds appsid, meeting 1 and hd when positive, and a
                        // session object with the access and pin codes under extras plus the
                        // composite sid.
                        JsonModal info = new JsonModal(false);
                        info.put("appsid", appsid);
                        if (data.optInt("meeting") > 0)
                            info.put("meeting", 1);
                        if (data.optInt("hd") > 0)
                            info.putNotCast("hd", data.opt("hd"));
                        info.push("session", false);
                        info.push("extras", false);
                        info.putNotCast("otAccessCode", data.opt("otAccessCode"));
                        info.putNotCast("otPinCode", data.opt("otPinCode"));
                        info.pop();
                        info.putNotCast("sid", sid);
                        info.pop();
                        extras = info.toString();
                        data.pop();
                    }
                    String name = RtcUtil.getJoiningList(data);
                    mListener.onCallSyn(sid, name, extras, mode);
                }
            }
        });
        // Gating shared by the update, cancel, release, offer and candidate listeners: while
        // talking, a signal for an unbound session is cached; a bound one first drains the cache
        // so older parked signals run before it; an unbound one when not talking is logged and
        // dropped.
        client.on("update", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                int mode = 0;
                JsonModal data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid")) && RtcUtil.isTalking()) {
                    cacheSignal("update", data);
                    return;
                }
                if (hasCachedSignals() && RtcUtil.isBinding(data.optString("sid")))
                    drainCachedSignals();
                data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid"))) {
                    Logger.t("RTC", "update ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                    return;
                }
                Logger.t("RTC", "update event: " + data.toString(), Logger.LEVEL_INFO);
                String sid = getSid(data);
                // A reason inside extras is reported as status 1026, with the sid and reason as
                // JSON, before the mode change is passed on.
                if (data.asModal("extras") != null) {
                    mode = data.optInt("mode");
                    if (data.exist("reason")) {
                        JsonModal extras = new JsonModal(false);
                        extras.put("sid", sid);
                        extras.put("reason", data.optInt("reason"));
                        RtcUtil.callStatus(1026, extras.toString());
                    }
                    data.pop();
                }
                mListener.onCall(sid, null, mode);
            }
        });
        // Wrapped so the handler runs later on TaskDispatcher with only the first argument, and
        // its exceptions are logged instead of thrown back into the socket.
        client.on("cancel", new ListenerWrapper(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonModal data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid")) && RtcUtil.isTalking()) {
                    cacheSignal("cancel", data);
                    return;
                }
                if (hasCachedSignals() && RtcUtil.isBinding(data.optString("sid")))
                    drainCachedSignals();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    XGEvent.cancelPendingIntent();
                }
                // The setup reset and, on API 29 and later, the pending intent cancel run before
                // the second binding check, so they happen even for a cancel that is then dropped.
                RtcUtil.resetSetup();
                data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid"))) {
                    Logger.t("RTC", "cancel ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                    return;
                }
                mListener.onCallAck(getSid(data), null, data.optString("reason"));
            }
        }));
        client.on("release", new ListenerWrapper(new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonModal data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid")) && RtcUtil.isTalking()) {
                    cacheSignal("release", data);
                    return;
                }
                if (hasCachedSignals() && RtcUtil.isBinding(data.optString("sid")))
                    drainCachedSignals();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    XGEvent.cancelPendingIntent();
                }
                // As in the cancel listener, setup is reset even when the release is then dropped
                // as unbound.
                RtcUtil.resetSetup();
                data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid"))) {
                    Logger.t("RTC", "release ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                    return;
                }
                mListener.onCallOut(getSid(data), null, data.optString("reason"));
            }
        }));
        // An offer event needs both extras and the nested sdp object; the sdp object becomes the
        // payload of a type, from and payload message for the handler or queue.
        client.on("offer", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonModal data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid")) && RtcUtil.isTalking()) {
                    cacheSignal("offer", data);
                    return;
                }
                if (hasCachedSignals() && RtcUtil.isBinding(data.optString("sid")))
                    drainCachedSignals();
                data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid"))) {
                    Logger.t("RTC", "offer ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                    return;
                }
                String sid = getSid(data);
                if (data.asModal("extras") != null && data.asModal("sdp") != null) {
                    String type = data.optString("type");
                    String extras = data.optString("sdp");
                    JsonModal msg = new JsonModal(false);
                    msg.put("type", type);
                    msg.put("from", sid);
                    msg.putNotCast("payload", data.toGeneric());
                    data.pop();
                    // Reason 19 and mode 1 are reported before the offer or answer itself is
                    // handled.
                    if (data.optInt("reason") == 19) {
                        RtcUtil.callStatus(-8, "19");
                    }
                    if (data.optInt("mode") == 1) {
                        mListener.onCall(sid, "1", 1);
                    }
                    if ("offer".equals(type)) {
                        String subsid = getSubSid(sid);
                        // Without a subsid or a from object the ack carries no details; otherwise
                        // it carries "name\tid\tsubsid".
                        if (subsid == null || data.asModal("from") == null) {
                            mListener.onCallAck(sid, null, null);
                        } else {
                            String name = data.optString("name");
                            String id = data.optString("id");
                            data.pop();
                            mListener.onCallAck(sid, name + "\t" + id + "\t" + subsid, null);
                        }
                        // An offer without SDP text is answered at once with an empty answer, in
                        // mode 1 unless RtcUtil.enableVideoAtThird() holds.
                        if (extras == null) {
                            emitSdp(sid, !RtcUtil.enableVideoAtThird() ? 1 : 0, "answer", null);
                        } else {
                            // With a queue, an offer for a sid that already has a peer is reported
                            // as status -5 and dropped, and any other offer is queued. Without a
                            // queue a peer is created first and the message forwarded, or -5 is
                            // reported if creation fails.
                            if (queue != null) {
                                if (containsPeer(sid)) {
                                    RtcUtil.callStatus(-5, data.toString());
                                    return;
                                }
                                queue.addOfferReq(sid, msg.toGeneric());
                            } else
                            if (createPeer(sid)) {
                                handler.onMessage(msg.toGeneric());
                            } else {
                                RtcUtil.callStatus(-5, data.toString());
                            }
                        }
                    } else {
                        // Any other type, such as an answer, is acknowledged and forwarded only
                        // when it carries SDP text.
                        mListener.onCallAck(sid, null, null);
                        if (extras == null) {
                            return;
                        }
                        handler.onMessage(msg.toGeneric());
                    }
                }
            }
        });
        client.on("candidate", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonModal data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid")) && RtcUtil.isTalking()) {
                    cacheSignal("candidate", data);
                    return;
                }
                if (hasCachedSignals() && RtcUtil.isBinding(data.optString("sid")))
                    drainCachedSignals();
                data = (JsonModal) args[0];
                if (!RtcUtil.isBinding(data.optString("sid"))) {
                    Logger.t("RTC", "candidate ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                    return;
                }
                String sid = getSid(data);
                // Enters extras and then candidate; the type defaults to "candidate" and the
                // candidate object becomes the payload. The queue is offered it first, and the
                // handler takes it when there is no queue or addCandidate returns false.
                data.ofModal("extras");
                data.ofModal("candidate");
                    String type = data.optString("type", "candidate");
                    JsonModal msg = new JsonModal(false);
                    msg.put("type", type);
                    msg.put("from", sid);
                    msg.putNotCast("payload", data.toGeneric());
                    if (queue == null || !queue.addCandidate(sid, msg.toGeneric())) {
                        handler.onMessage(msg.toGeneric());
                    }
                data.pop();
                data.pop();
            }
        });
        // Dispatches data events by their event name: StreamEvent, LayoutEvent and SubtitleEvent
        // read their session from extras, while other events go to the holders and then to the
        // nested data object.
        client.on("data", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonModal data = (JsonModal) args[0];
                if ("StreamEvent".equals(data.opt("event"))) {
                    if (data.asModal("extras") == null)
                        return;
                    if (!RtcUtil.isBinding(data.optString("sid"))) {
                        // Unbound stream events are cached only while talking but are always
                        // logged; a bound one drains the cache without a second binding check.
                        if (RtcUtil.isTalking())
                            cacheSignal("data", new JsonModal(data.toString()));
                        Logger.t("RTC", "StreamEvent ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                        return;
                    }
                    if (hasCachedSignals())
                        drainCachedSignals();
                    boolean fullStreams = data.optBoolean("full");
                    if (data.asModal("streams") != null) {
                        int count = data.length();
                        if (count > 0) {
                            StringBuilder v = new StringBuilder();
                            // The first stream decides the format for all. With streamUrl, each
                            // entry gives five tab-separated fields and a full list gets a leading
                            // "@". Without it, each entry gives four fields, the first being
                            // deviceId@actorNum. Entries are joined by tabs too, e.g.
                            // "d1@1\tA\tu1\ts1\td2@2\tB\tu2\ts2".
                            boolean hasLayers = data.optModal(0).exist("streamUrl");
                            if (hasLayers && fullStreams) {
                                v.append("@");
                            }
                            for (int i = 0; i < count; i++) {
                                data.ofModal(i);
                                if (i > 0) v.append("\t");
                                if (hasLayers) {
                                    v.append(data.optInt("layerCount")).append("\t")
                                            .append(data.optString("closed")).append("\t")
                                            .append(data.optString("eid")).append("\t")
                                            .append(data.optString("name")).append("\t")
                                            .append(data.optString("streamUrl"));
                                } else {
                                    // id = deviceId + '@' + actorNum
                                    v.append(data.optString("deviceId")).append("@")
                                            .append(data.optString("actorNum")).append("\t")
                                            .append(data.optString("name")).append("\t")
                                            .append(data.optString("uid")).append("\t")
                                            .append(data.optString("streamId"));
                                }
                                data.pop();
                            }
                            data.pop();
                            RtcUtil.callStatus(-6, v.toString());
                        }
                        data.pop();
                    }
                } else if ("LayoutEvent".equals(data.opt("event"))) {
                    if (data.asModal("extras") == null)
                        return;
                    if (!RtcUtil.isBinding(data.optString("sid"))) {
                        if (RtcUtil.isTalking())
                            cacheSignal("data", new JsonModal(data.toString()));
                        Logger.t("RTC", "LayoutEvent ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                        return;
                    }
                    if (hasCachedSignals())
                        drainCachedSignals();
                    // Layout strings are joined with tabs and reported as status 2000; an empty
                    // array reports nothing.
                    if (data.asModal("layouts") != null) {
                        int count = data.length();
                        if (count > 0) {
                            StringBuilder v = new StringBuilder();
                            for (int i = 0; i < count; i++) {
                                if (i > 0) v.append("\t");
                                v.append(data.optString(i));
                            }
                            RtcUtil.callStatus(2000, v.toString());
                        }
                        data.pop();
                    }
                } else if ("SubtitleEvent".equals(data.opt("event"))) {
                    if (data.asModal("extras") == null)
                        return;
                    if (!RtcUtil.isBinding(data.optString("sid"))) {
                        if (RtcUtil.isTalking())
                            cacheSignal("data", new JsonModal(data.toString()));
                        Logger.t("RTC", "LayoutEvent ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                        return;
                    }
                    if (hasCachedSignals())
                        drainCachedSignals();
                    // A copy of the subtitle extras is sent as JSON text under status 1027.
                    RtcUtil.callStatus(1027, data.clone().toString());
                    data.pop();
                } else
                if (data.exist("data")) {
                    boolean handled = false;
                    // Holders are tried in order and the first one to accept stops the loop. A
                    // handled event for an unbound session ends here without caching or logging;
                    // for a bound session processing continues below.
                    if (holders != null && holders.size() > 0) {
                        for (int i = 0; i < holders.size(); i++) {
                            if (holders.get(i).onMessage(data)) {
                                handled = true;
                                break;
                            }
                        }
                    }
                    if (!RtcUtil.isBinding(data.optString("sid"))) {
                        if (handled) return;
                        if (RtcUtil.isTalking())
                            cacheSignal("data", new JsonModal(data.toString()));
                        Logger.t("RTC", "data ignore of not binding: " + args[0], Logger.LEVEL_WARN);
                        return;
                    }
                    if (hasCachedSignals())
                        drainCachedSignals();
                    Logger.t("RTC", "data event: " + data.toString(), Logger.LEVEL_INFO);
                    if (data.asModal("data") != null) {
                        // For init-app and stop-app, app:drawpad has its own status with no
                        // payload, and any other uri starting with "app" reports the whole data
                        // object as JSON.
                        if (TextUtils.equals("init-app", data.optString("event"))) {
                            String uri = data.optString("uri");
                            if (TextUtils.equals("app:drawpad", uri)) {
                                RtcUtil.callStatus(1008, null);
                            } else if (uri != null && uri.startsWith("app")) {
                                RtcUtil.callStatus(1024, data.toGeneric().toString());
                            }
                        } else if (TextUtils.equals("stop-app", data.optString("event"))) {
                            String uri = data.optString("uri");
                            if (TextUtils.equals("app:drawpad", uri)) {
                                RtcUtil.callStatus(1009, null);
                            } else if (uri != null && uri.startsWith("app")) {
                                RtcUtil.callStatus(1025, data.toGeneric().toString());
                            }
                        } else if (TextUtils.equals("mute-on", data.optString("event"))) {
                            // Mute changes report "id\tname\ttrue" or "id\tname\tfalse" from the
                            // from object; nothing is reported when from is absent.
                            if (data.asModal("from") != null) {
                                RtcUtil.callStatus(1023, data.optString("id") + "\t" + data.optString("name") + "\ttrue");
                                data.pop();
                            }
                        } else if (TextUtils.equals("mute-off", data.optString("event"))) {
                            if (data.asModal("from") != null) {
                                RtcUtil.callStatus(1023, data.optString("id") + "\t" + data.optString("name") + "\tfalse");
                                data.pop();
                            }
                        } else if (TextUtils.equals("mute-on-req", data.optString("event"))) {
                            // Unlike mute-on and mute-off, a request is reported even without a
                            // from object, as an empty string.
                            StringBuilder v = new StringBuilder();
                            if (data.asModal("from") != null) {
                                v.append(data.optString("id")).append("\t").append(data.optString("name"))
                                        .append("\t").append(false);
                                data.pop();
                            }
                            RtcUtil.callStatus(1028, v.toString());
                        }
                        data.pop();
                    }
                }
            }
        });
        if (connected) client.connect();
    }

    /**
     * Clears parked signals and removes all listeners before releasing the socket, then stops both
     * threads.
     */
    public void closeSocket() {
        clearCachedSignals();
        client.off();
        client.release();

        closeChecker();
        closePulse();
    }

    public Socket getSocket() {
        return client;
    }
    public MessageHandler getHandler() {
        return handler;
    }

    public RtcQueue getQueue() {
        return queue;
    }
    /**
     * Setting null sends offers, candidates and accepts straight to the handler again.
     */
    public void setQueue(RtcQueue val) {
        queue = val;
    }

    /**
     * The list is created on the first add; removing from a list that was never created does
     * nothing.
     */
    public void addHolder(RtcHolder holder) {
        if (holders == null) {
            holders = new ArrayList<>();
        }
        holders.add(holder);
    }
    public void removeHolder(RtcHolder holder) {
        if (holders != null) {
            holders.remove(holder);
        }
    }

    /**
     * Moves a socket callback onto TaskDispatcher: call posts a new wrapper holding args[0], and
     * run invokes the wrapped listener with that single argument, logging any exception.
     */
    public static class ListenerWrapper implements Emitter.Listener, Runnable {
        private Emitter.Listener listener;
        private Object arg;
        public ListenerWrapper(Emitter.Listener listener) {
            this.listener = listener;
        }
        private ListenerWrapper(Emitter.Listener listener, Object arg) {
            this.listener = listener;
            this.arg = arg;
        }
        @Override
        public void run() {
            try {
                listener.call(arg);
            } catch (Exception ex) {
                Logger.t("RTC", "listener error", ex);
            }
        }
        @Override
        public void call(Object... args) {
            // Only the first argument is kept; any further arguments are not delivered.
            TaskDispatcher.post(new ListenerWrapper(listener, args[0]));
        }
    }
}
