// Stand-in for the app's servers (backend stand-in, see README): the MQTT broker (Moquette) with the app's routing:
// chat payloads published to "group" or "user/<uid>,<chatId>" reach every member's "user/<uid>/<ts>" subscription
// (the sender's too, same cid), receipts reach the sender, and a new subscription gets what is newer than <ts>.
package backend;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

/**
 * Runs an in-process Moquette broker on the loopback address and acts as its authenticator, its
 * topic authorizer and its event interceptor at once. checkValid records which uid each client id
 * belongs to, and canRead and canWrite use that record. onSubscribe stores each client's topic and
 * then replays that user's kept payloads. onPublish reads the payload's framing and passes it to
 * route under the store lock. route picks the recipients, and deliver adds the payload to each
 * recipient's mailbox, which holds at most KEEP entries, and publishes it to every subscribed
 * client of that user. push builds the same framing for the servers' own messages. start must run
 * before restart, because restart reuses the port that start writes back into config.
 */
public class Broker extends AbstractInterceptHandler implements IAuthenticator, IAuthorizatorPolicy {
    private static final int KEEP = 1000;   // payloads kept per user for replay
    private final Store store;
    private volatile Server server = new Server();
    private final Properties config = new Properties();
    private final Map<String, String> clientUid = new ConcurrentHashMap<>();    // client id (device id) -> uid
    private final Map<String, String> clientTopic = new ConcurrentHashMap<>();  // client id -> "user/<uid>/<ts>"
    private final SecureRandom random = new SecureRandom();

    Broker(Store store) {
        this.store = store;
    }

    int start() throws Exception {
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "0");
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");   // a user name without password; checkValid still decides
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        config.setProperty("netty.epoll", "false");
        server.startServer(new MemoryConfig(config), List.of(this), null, this, this);
        // the free port is known once Netty has bound it, which may come after startServer returns
        long end = System.currentTimeMillis() + 10000;
        while (server.getPort() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        config.setProperty("port", String.valueOf(server.getPort()));
        return server.getPort();
    }

    /** A broker started again on its port: the clients' links drop, and they connect again. */
    private synchronized void restart() {
        server.stopServer();
        for (int i = 0; i < 50; i++) {
            try {
                Server next = new Server();
                next.startServer(new MemoryConfig(config), List.of(this), null, this, this);
                long end = System.currentTimeMillis() + 2000;
                while (next.getPort() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
                if (next.getPort() > 0) {
                    server = next;
                    return;
                }
                next.stopServer();
                Thread.sleep(100);   // the port is still held by the broker that stopped
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getID() {
        return "backend-router";
    }

    /** The user name is "<accessToken>?features=..."; the client id is the device id. */
    @Override
    public boolean checkValid(String clientId, String username, byte[] password) {
        synchronized (store) {
            String uid = store.uidOf(username);
            if (uid == null) return false;
            clientUid.put(clientId, uid);
            return true;
        }
    }

    @Override
    public boolean canWrite(Topic topic, String user, String client) {
        String t = topic.toString();
        return clientUid.containsKey(client) && (t.equals("group") || (t.startsWith("user/") && t.indexOf('/', 5) == -1));
    }

    @Override
    public boolean canRead(Topic topic, String user, String client) {
        String uid = clientUid.get(client), t = topic.toString();
        return uid != null && (t.startsWith("user/" + uid + "/") || t.equals("topic/event"));
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        error.printStackTrace();
        // Moquette 0.17 ends a session loop on an error in one of its commands, and the clients mapped to that loop get
        // no answer after it: the broker starts again.
        new Thread(this::restart, "broker-restart").start();
    }

    @Override
    public void onDisconnect(InterceptDisconnectMessage msg) {
        clientTopic.remove(msg.getClientID());
    }

    @Override
    public void onConnectionLost(InterceptConnectionLostMessage msg) {
        clientTopic.remove(msg.getClientID());
    }

    /** A subscription to "user/<uid>/<ts>" gets the kept payloads whose time is at or after ts. */
    @Override
    public void onSubscribe(InterceptSubscribeMessage msg) {
        String topic = msg.getTopicFilter(), uid = clientUid.get(msg.getClientID());
        if (uid == null || !topic.startsWith("user/" + uid + "/")) return;
        clientTopic.put(msg.getClientID(), topic);
        long since;
        try {
            since = Long.parseLong(topic.substring(topic.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            since = Long.MAX_VALUE;
        }
        List<byte[]> replay = new ArrayList<>();
        synchronized (store) {
            for (Object[] m : store.mailbox.getOrDefault(uid, List.of())) {
                if ((Long) m[0] >= since) replay.add((byte[]) m[1]);
            }
        }
        for (byte[] b : replay) publish(topic, b);
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        String uid = clientUid.get(msg.getClientID());
        ByteBuf buf = msg.getPayload();
        byte[] data = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), data);
        if (uid == null || data.length < 25 || data[0] < 0 || data[0] >= 10) return;
        try {
            synchronized (store) {
                route(uid, msg.getTopicName(), data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The framing of ChatUtil.toPayload: kind, 16-byte cid, 8-byte time, [36-byte chat id,] JSON. */
    static JSONObject parse(byte[] data) {
        int off = data[0] == 1 ? 61 : 25;
        if (data.length <= off) return new JSONObject();
        try {
            return new JSONObject(new String(data, off, data.length - off, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    static String chatId(byte[] data) {
        if (data[0] != 1 || data.length < 25) return null;
        return new String(data, 25, Math.min(36, data.length - 25), StandardCharsets.UTF_8).trim();
    }

    static long time(byte[] data) {
        long t = 0;
        for (int i = 17; i < 25; i++) t = (t << 8) | (data[i] & 0xFF);
        return t;
    }

    static String cid(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < 17; i++) sb.append(String.format("%02x", data[i]));
        return sb.toString();
    }

    private void route(String uid, String topic, byte[] data) throws Exception {
        JSONObject body = parse(data);
        if (body == null || (body.has("from") && !uid.equals(body.optString("from")))) return;
        Set<String> to = new LinkedHashSet<>();
        JSONObject chat = null;
        if (topic.equals("group")) {
            chat = store.chats.get(chatId(data));
            JSONObject room = store.lives.get(chatId(data));   // a live room's chat (its eid): to everyone in the room
            if (chat == null && room != null && room.getJSONObject("audiences").has(uid)) to.addAll(Store.strings(room.getJSONObject("audiences").names()));
        } else if (topic.startsWith("user/")) {
            String[] parts = topic.substring(5).split(",");
            if (parts.length == 2 && parts[0].equals(uid)) {
                // "user/<me>,<chatId>" (service chats) or "user/<me>,<uid>" (receipts to a message's sender)
                if (data[0] == 1 && store.chats.containsKey(parts[1])) chat = store.chats.get(parts[1]);
                else if (store.user(parts[1]) != null) to.add(parts[1]);
            } else {
                // "user/<me>" (to oneself) or "user/<a>,<b>,..." (a record forwarded to new group members)
                for (String p : parts) if (store.user(p) != null) to.add(p);
            }
        }
        if (chat != null) {
            if (chat.optInt("status") != 1 || !store.members(chat).contains(uid)) return;
            to.addAll(store.members(chat));
            for (String m : to) {
                JSONObject s = store.memberOf(chat, m);
                if (s.optBoolean("removed")) s.put("removed", false).put("modified", Store.now());
            }
            if (body.optInt("ack") == 1) {
                List<String> others = new ArrayList<>(to);
                others.remove(uid);
                store.receipts.put(cid(data), others);
            }
        }
        deliver(to, time(data), data);
    }

    /** Keeps the payload for each user and publishes it to their clients' subscriptions. */
    void deliver(Iterable<String> uids, long time, byte[] data) {
        Set<String> topics = new LinkedHashSet<>();
        synchronized (store) {
            for (String u : uids) {
                List<Object[]> box = store.mailbox.computeIfAbsent(u, k -> new ArrayList<>());
                box.add(new Object[]{time, data});
                if (box.size() > KEEP) box.remove(0);
                for (Map.Entry<String, String> c : clientTopic.entrySet()) {
                    if (u.equals(clientUid.get(c.getKey()))) topics.add(c.getValue());
                }
            }
        }
        for (String t : topics) publish(t, data);
    }

    /** A message from the servers (kind 0 notice or 2 system) to a user's clients. */
    void push(String uid, int kind, JSONObject body) {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[25 + json.length];
        byte[] cid = new byte[16];
        random.nextBytes(cid);
        long t = Store.now();
        data[0] = (byte) kind;
        System.arraycopy(cid, 0, data, 1, 16);
        for (int i = 0; i < 8; i++) data[17 + i] = (byte) (t >>> (56 - 8 * i));
        System.arraycopy(json, 0, data, 25, json.length);
        deliver(List.of(uid), t, data);
    }

    /** Whether a device (its client id) is connected and subscribed now. */
    boolean connected(String clientId) {
        return clientId != null && clientTopic.containsKey(clientId);
    }

    private void publish(String topic, byte[] data) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(data)).build(), "backend");
    }
}
