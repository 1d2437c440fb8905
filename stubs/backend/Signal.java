// Stand-in for the app's servers (backend stand-in, see README): the call signalling at rtcUrl over Java-WebSocket.
// Frames are JSON objects whose "type" names the event (attach/attachresp, ping/pong, invite, init, join, offer,
// candidate, update, cancel, release, data); the server relays them between the parties of a session.
package backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static backend.Store.o;

public class Signal extends WebSocketServer {
    private final Store store;
    private final Map<WebSocket, String> attached = new ConcurrentHashMap<>();   // connection -> uid
    private final CountDownLatch started = new CountDownLatch(1);

    Signal(Store store) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.store = store;
        setReuseAddr(true);
    }

    int begin() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        // Java-WebSocket's selector clears a connection's write interest after writing what it had queued; a frame
        // that another thread (a worker answering, a relay) queues just before that waits for the next write there
        // (an attachresp then came a minute later, with the ping). Frames left queued are handed to it again.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
            for (WebSocket c : getConnections()) {
                try {
                    if (c.hasBufferedData()) onWriteDemand(c);
                } catch (RuntimeException ignored) {
                }
            }
        }, 20, 20, TimeUnit.MILLISECONDS);
        return getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        attached.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) attached.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject f = new JSONObject(text);
            String type = f.optString("type");
            synchronized (store) {
                if (type.equals("attach")) {
                    // qn "a2:<accessToken>" names the user; anything else is refused (result 11).
                    String qn = f.optString("qn"), uid = qn.startsWith("a2:") ? store.uidOf(qn.substring(3)) : null;
                    if (uid == null) {
                        send(conn, o("type", "attachresp", "result", 11));
                    } else {
                        attached.put(conn, uid);
                        send(conn, o("type", "attachresp", "result", 0, "uid", uid));
                    }
                } else if (type.equals("ping")) {
                    send(conn, o("type", "pong"));
                } else if (attached.containsKey(conn) && !type.equals("pong")) {
                    relay(conn, attached.get(conn), type, f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send(WebSocket conn, JSONObject frame) {
        if (conn.isOpen()) conn.send(frame.toString());
    }

    /** Sends a frame to every attached connection of a user but one; returns how many got it. */
    int sendTo(String uid, JSONObject frame, WebSocket except) {
        int n = 0;
        for (Map.Entry<WebSocket, String> c : attached.entrySet()) {
            if (uid.equals(c.getValue()) && c.getKey() != except && c.getKey().isOpen()) {
                c.getKey().send(frame.toString());
                n++;
            }
        }
        return n;
    }

    boolean online(String uid) {
        return attached.containsValue(uid);
    }

    // ------------------------------------------------------------------ sessions (shared with RtcApi)

    /** A new call or meeting session. */
    JSONObject session(String sid, String inviter, String module, JSONObject extras) throws Exception {
        JSONObject ses = o("sid", sid, "module", module, "inviter", inviter, "inviterName", store.name(inviter),
                "created", Store.now(), "status", 1, "users", new JSONArray().put(inviter), "invitees", new JSONArray(),
                "subs", new JSONObject(), "extras", extras == null ? o("mode", 0) : extras,
                "joined", new JSONArray().put(inviter), "asked", new JSONArray());
        store.sessions.put(sid, ses);
        return ses;
    }

    static List<String> list(JSONObject ses, String key) {
        return Store.strings(ses.optJSONArray(key));
    }

    static void add(JSONObject ses, String key, String uid) throws Exception {
        if (!list(ses, key).contains(uid)) ses.getJSONArray(key).put(uid);
        // who was ever asked or in, and when another than the inviter first came in, for the call record
        if (key.equals("invitees")) add(ses, "asked", uid);
        if (key.equals("users")) {
            add(ses, "joined", uid);
            if (!ses.has("begin") && !uid.equals(ses.optString("inviter"))) ses.put("begin", Store.now());
        }
    }

    static void remove(JSONObject ses, String key, String uid) throws Exception {
        List<String> l = list(ses, key);
        l.remove(uid);
        ses.put(key, Store.a(l));
    }

    /** Whether a user takes part in another live session (a call nobody answered for a minute is over). */
    boolean busy(String uid, String sid) {
        for (JSONObject s : store.sessions.values()) {
            if (s.optInt("status") != 1 || s.optString("sid").equals(sid) || !list(s, "users").contains(uid)) continue;
            if (s.optInt("meeting") == 0 && list(s, "users").size() <= 1 && Store.now() - s.optLong("created") > 60000) continue;
            return true;
        }
        return false;
    }

    /** Invites a user ("uid:<uid>" or a bare uid): an init frame to their connections, else a call push by MQTT. */
    boolean invite(JSONObject ses, String qn, String subsid) throws Exception {
        String uid = qn.startsWith("uid:") ? qn.substring(4) : qn;
        if (store.user(uid) == null) return false;
        add(ses, "invitees", uid);
        if (subsid != null) ses.getJSONObject("subs").put(subsid, new JSONArray().put(ses.optString("inviter")).put(uid));
        JSONObject init = o("type", "init", "sid", ses.optString("sid"), "subsid", subsid,
                "module", ses.optString("module"), "inviter", ses.optString("inviter"),
                "inviterName", ses.optString("inviterName"), "inviterType", 0, "extras", ses.optJSONObject("extras"),
                "users", ses.optJSONArray("users"));
        if (sendTo(uid, init, null) == 0) {
            JSONObject extras = Store.merge(new JSONObject(), ses.optJSONObject("extras"));
            Store.merge(extras, o("sid", ses.optString("sid"), "subsid", subsid, "module", ses.optString("module"),
                    "inviter", ses.optString("inviter"), "inviterName", ses.optString("inviterName"), "inviterType", 0));
            Backend.broker.push(uid, 0, o("ctype", 2000, "content", "通话邀请", "extras", extras));
        }
        return true;
    }

    private void relay(WebSocket conn, String uid, String type, JSONObject f) throws Exception {
        String sid = f.optString("sid", null);
        if (sid == null && f.optJSONObject("extras") != null) sid = f.getJSONObject("extras").optString("sid", null);
        JSONObject ses = sid == null ? null : store.sessions.get(sid);
        if (type.equals("invite")) {
            if (ses == null) ses = session(sid, uid, "webrtc", f.optJSONObject("extras"));
            if (f.has("invitee")) invite(ses, f.optString("invitee"), null);
            JSONArray inv = f.optJSONArray("invitations");
            for (int i = 0; inv != null && i < inv.length(); i++) {
                JSONObject x = inv.getJSONObject(i);
                invite(ses, x.optString("qn"), x.optString("subsid", null));
            }
            return;
        }
        if (ses == null || ses.optInt("status") != 1) return;
        if (type.equals("join")) {
            add(ses, "users", uid);
            return;
        }
        Set<String> to = new LinkedHashSet<>();
        JSONArray pair = f.has("subsid") ? ses.getJSONObject("subs").optJSONArray(f.optString("subsid")) : null;
        if (pair != null) {
            to.addAll(Store.strings(pair));
        } else {
            to.add(ses.optString("inviter"));
            to.addAll(list(ses, "invitees"));
            to.addAll(list(ses, "users"));
        }
        to.remove(uid);
        // The sender, at the top and beside the payload in extras (where RtcClient reads a peer's name and id).
        JSONObject from = o("id", uid, "name", store.name(uid));
        f.put("from", from);
        if (f.optJSONObject("extras") != null) f.getJSONObject("extras").put("from", from);
        boolean inviter = uid.equals(ses.optString("inviter"));
        switch (type) {
            case "offer":
                add(ses, "users", uid);
                break;
            case "cancel":
                remove(ses, "invitees", uid);
                // a meeting's member leaves it by cancel too; the meeting ends when its last member has left
                if (ses.optInt("meeting") != 0) remove(ses, "users", uid);
                if (ses.optInt("meeting") != 0 ? list(ses, "users").isEmpty()
                        : inviter || (list(ses, "invitees").isEmpty() && list(ses, "users").size() <= 1)) ses.put("status", 0);
                break;
            case "release":
                remove(ses, "users", uid);
                // a call ends when one party is left, a meeting when its last member leaves
                if (list(ses, "users").size() <= (ses.optInt("meeting") == 0 ? 1 : 0)) ses.put("status", 0);
                break;
            default:
                break;
        }
        if (ses.optInt("status") == 0) RtcApi.record(store, ses);
        for (String u : to) sendTo(u, f, conn);
        // The invitee's other devices stop ringing once one of them has answered or declined.
        if (!inviter && (type.equals("offer") || type.equals("cancel"))) {
            sendTo(uid, o("type", "cancel", "sid", ses.optString("sid"), "reason", 24), conn);
        }
    }
}
