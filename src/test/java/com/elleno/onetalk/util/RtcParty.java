/*
 * Drives a second user for the calling tests from plain Java. attach signs that user in through
 * the app's own device and login requests, opens this WebSocket to RtcUtil.RTC_URL and waits for
 * the attach reply. Server frames pile up in frames through onMessage, and await pulls out the
 * first match while RtcCallTest.runUntil keeps the app's loop turning. answer and accept reply to
 * a frame with an SDP description and record its sid in sessions; leave releases those sids before
 * closing. request and say reuse the token and Setting that attach sets, so they need a party
 * returned by attach.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.AccountUtil;
import com.elleno.social.Setting;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.JsonModal;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The other party of a call: a user signed in on a device of its own, attached to the signalling
 * server as the app's RtcClient does, answering with SDP text and a candidate.
 */
public final class RtcParty extends WebSocketClient {
    /**
     * Every frame parsed so far, in arrival order. onMessage writes it on the socket's thread and
     * take reads it; both are synchronized on this party.
     */
    private final List<JSONObject> frames = new ArrayList<>();
    /**
     * Session ids this party answered or accepted; leave sends a release for each one, so a sid
     * recorded twice is released twice.
     */
    private final List<String> sessions = new ArrayList<>();
    /**
     * User id from the login; it goes into the msid lines of the SDP and into the from field of
     * chat messages.
     */
    final String uid;
    /**
     * Access token from the login. It is sent as the x-access-token header, as the MQTT user name,
     * and with the a2: prefix in the attach frame.
     */
    private String token;
    private Setting setting;

    /**
     * Only attach constructs a party, so token and setting are always set before request or say
     * can run.
     */
    private RtcParty(String url, String uid) {
        super(URI.create(url));
        this.uid = uid;
    }

    /** Signs the user in on a new device through the app's own requests and attaches it. */
    public static RtcParty attach(CoreActivity main, String account, String password, String device) throws Exception {
        // Registers the device under the app id first; the aid in its answer is what the login
        // below is bound to.
        JsonModal dev = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)},
                "{\"did\":\"" + device + "\",\"platform\":\"android\"}");
        JsonModal token = new JsonModal(false);
        // A nonzero result from AccountUtil.login means the sign-in failed; on 0 the token modal
        // holds uid and accessToken.
        if (AccountUtil.login(main, account, password, dev.getString("aid"), token) != 0) {
            throw new IllegalStateException("party login failed: " + account);
        }
        RtcParty party = new RtcParty(RtcUtil.RTC_URL, token.getString("uid"));
        party.token = token.getString("accessToken");
        party.setting = main.getSetting();
        // connectBlocking waits for the WebSocket handshake; false leaves no socket to send the
        // attach frame on.
        if (!party.connectBlocking()) throw new IllegalStateException("party not connected");
        party.emit(new JSONObject().put("type", "attach").put("qn", "a2:" + token.getString("accessToken")).put("ver", 2));
        // Waits for an attachresp frame of any session; a result other than 0 rejects the party.
        JSONObject resp = party.await("attachresp", null);
        if (resp.optInt("result") != 0) throw new IllegalStateException("party refused: " + resp);
        return party;
    }

    /** A request of the party's device to the API, as its app makes it (JSON body or none); the answer. */
    String request(String method, String path, String body) throws Exception {
        // Uses a plain HttpURLConnection on the Setting's ajax base URL; for a 4xx or 5xx status
        // getInputStream throws, so an error reaches the caller as an exception rather than as a
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(setting.getAjaxUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-access-token", token);
        // With a null body no output stream is opened and nothing is written.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A text message of the party to a chat (or a live room's eid) on its own chat link, as ChatUtil.send sends it. */
    void say(String chatId, String text) throws Exception {
        // Opens a fresh MQTT connection per message, with a client id made unique by nanoTime so
        // two sends never share an id; MemoryPersistence keeps nothing on disk.
        MqttClient link = new MqttClient(setting.getMqttUrl(), "party-mq-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(token);
        link.connect(options);
        JsonModal data = new JsonModal(false);
        data.put("from", uid);
        data.put("ctype", 0);
        data.put("content", text);
        // Publishes at QoS 1, not retained, to the one group topic; the payload names the chat, so
        // this topic carries every chat.
        link.publish("group", ChatUtil.toPayload(chatId, data), 1, false);
        link.disconnect();
    }

    /**
     * Sends the frame as JSON text on this socket.
     */
    public void emit(JSONObject frame) {
        send(frame.toString());
    }

    /** The next frame of the type (and session, if given), while the app runs; it is consumed. */
    JSONObject await(final String type, final String sid) throws InterruptedException {
        // A one-slot array, so the lambda can hand the taken frame back out.
        final JSONObject[] found = new JSONObject[1];
        // runUntil stops as soon as take returns a frame; if it times out, found[0] stays null.
        RtcCallTest.runUntil(() -> (found[0] = take(type, sid)) != null);
        // The failure lists the frames still queued, to show what arrived instead.
        if (found[0] == null) throw new AssertionError("no " + type + " frame for " + uid + ", got " + frames);
        return found[0];
    }

    /**
     * Removing inside the for-each is harmless only because the loop returns right after. The
     * first match in arrival order wins, and a null sid matches any session.
     */
    private synchronized JSONObject take(String type, String sid) {
        for (JSONObject f : frames) {
            if (type.equals(f.optString("type")) && (sid == null || sid.equals(f.optString("sid")))) {
                frames.remove(f);
                return f;
            }
        }
        return null;
    }

    /** Answers an invitation with an offer whose SDP carries an audio and a video track and a host candidate. */
    void answer(JSONObject init) throws Exception {
        // An invitation is answered with an offer; its sid is recorded only after the send.
        emit(description("offer", init));
        sessions.add(init.getString("sid"));
    }

    /** Takes the app's offer (it answered the party's invitation) with an answer of the same tracks. */
    void accept(JSONObject offer) throws Exception {
        emit(description("answer", offer));
        sessions.add(offer.getString("sid"));
    }

    /**
     * Builds the frame both replies share. The outer type is always offer, and only the inner sdp
     * type tells an offer from an answer. With uid u1, the audio line reads a=msid:u1 u1a and the
     * video line a=msid:u1 u1v.
     */
    private JSONObject description(String type, JSONObject frame) throws Exception {
        String sdp = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:" + uid + " " + uid + "a\r\n"
                + "a=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\na=msid:" + uid + " " + uid + "v\r\n";
        JSONObject offer = new JSONObject().put("type", "offer").put("sid", frame.getString("sid"))
                .put("extras", new JSONObject().put("mode", 0)
                        .put("sdp", new JSONObject().put("type", type).put("sdp", sdp)));
        // subsid is copied only when the incoming frame has one.
        if (frame.has("subsid")) offer.put("subsid", frame.getString("subsid"));
        return offer;
    }

    /** Hangs up the calls it answered and disconnects. */
    void leave() throws Exception {
        // Sends a release for each recorded session, then closes the socket; invitations the party
        // never answered get no release.
        for (String sid : sessions) emit(new JSONObject().put("type", "release").put("sid", sid));
        closeBlocking();
    }

    /**
     * Open, close and error events are not acted on. attach checks the connection through
     * connectBlocking's result, and a lost socket shows up as an await timing out.
     */
    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(String message) {
        try {
            // Runs on the socket's thread; text that is not a JSON object is dropped silently.
            frames.add(new JSONObject(message));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
