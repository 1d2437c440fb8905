/*
 * Robolectric tests that sign a user in through Messaging, drive the home page's WebCoreView with
 * Messaging.call, and check each chat action's bracketed answer. They check it against the local
 * message store in ChatUtil and against what other accounts receive. Each other account is a
 * Party: it logs in through the app's HTTP client, opens its own MQTT link and records every
 * payload delivered to it, so a test can send as that account and check delivery to it. Waits go
 * through MainRun.runUntil, so the main looper keeps running while MQTT and WebSocket threads
 * deliver. Each test disconnects its parties at the end.
 */
package com.elleno.onetalk.ajwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.AccountUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The web UI's chat calls (chat.*, uiapp.getChatMessages) from a signed-in user's home page, against other users of the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class ChatAjwxTest {

    /** Another user signed in on a device of its own: its requests to the stand-in and what reaches its chat link. */
    private static final class Party implements MqttCallback {
        final String uid;
        /**
         * The access token serves both as the MQTT user name and as the x-access-token header of
         * request; ajaxUrl is the API base that request appends its paths to.
         */
        private final String token, ajaxUrl;
        /**
         * The party's own MQTT client, separate from the app's MqttUtil connection; its client id
         * is the device id registered in the constructor.
         */
        private final MqttClient link;
        /**
         * Every parsed payload delivered to the link, in arrival order; the MQTT callback thread
         * writes it and the test thread reads it, so both accessors synchronize on the Party.
         */
        private final List<JsonModal> got = new ArrayList<>();

        Party(MainActivity main, String account, String password) throws Exception {
            CoreInfo setting = main.getSetting();
            // nanoTime keeps the device id, and so the MQTT client id, distinct per party, so two
            // parties in one test never share a client id on the broker.
            String did = "party-" + System.nanoTime();
            // Registers that device with the server through the app's HTTP client to obtain the
            // aid that the login needs.
            JsonModal dev = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)},
                    "{\"did\":\"" + did + "\",\"platform\":\"android\"}");
            JsonModal login = new JsonModal(false);
            // A nonzero login result fails here, before a half-built party exists; on success the
            // modal holds uid and accessToken.
            assertEquals(0, AccountUtil.login(main, account, password, dev.getString("aid"), login));
            uid = login.getString("uid");
            token = login.getString("accessToken");
            ajaxUrl = setting.getAjaxUrl();
            // MemoryPersistence keeps in-flight QoS 1 state in memory only.
            link = new MqttClient(setting.getMqttUrl(), did, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(token);
            // The callback is set before connecting, so every message the session delivers is
            // routed to messageArrived.
            link.setCallback(this);
            link.connect(options);
            // Moquette 0.17 takes the connection up in a listener of its CONNACK, which may run after a SUBSCRIBE sent at
            // once has been read: the broker then closes the link (EOFException). Its answer to a QoS 1 publish (an empty
            // one, which the stand-in ignores) comes after that listener.
            link.publish("group", new byte[0], 1, false);
            // The time suffix makes the topic new on each run.
            link.subscribe("user/" + uid + "/" + System.currentTimeMillis());
        }

        /** A request of the party's device to the API (a POST without body); the answer's text. */
        String request(String method, String path) throws Exception {
            // path is appended as it stands, so callers pass any query already encoded.
            HttpURLConnection c = (HttpURLConnection) new URL(ajaxUrl + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("x-access-token", token);
            // getInputStream throws for an error status, so a refused request fails the test with
            // an IOException instead of returning a body.
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** A new group of the party with these members; its id. */
        String newGroup(String title, String members) throws Exception {
            // Only the title is URL-encoded; members goes in as given, so callers pass plain ids
            // separated by commas.
            String query = "chat.create?chatType=1&title=" + URLEncoder.encode(title, "UTF-8") + "&members=" + members;
            return new JSONObject(request("POST", query)).getString("chatId");
        }

        /** A text of the party to a chat on its chat link, as ChatUtil.send sends it. */
        void say(String chatId, String text) throws Exception {
            JsonModal data = new JsonModal(false);
            data.put("from", uid);
            data.put("ctype", 0);
            data.put("content", text);
            // QoS 1 makes the broker acknowledge the publish; ChatUtil.toPayload frames the chat
            // id together with the fields.
            link.publish("group", ChatUtil.toPayload(chatId, data), 1, false);
        }

        /** The chat ids of the messages with that text that reached the party. */
        synchronized List<String> received(String text) {
            List<String> chats = new ArrayList<>();
            // Matching is on content only, so tests make each text unique with nanoTime; the same
            // text arriving through two chats yields two entries, which is how the mode 2 send is
            // counted.
            for (JsonModal m : got) if (text.equals(m.optString("content"))) chats.add(m.optString("chat_id"));
            return chats;
        }

        @Override
        public synchronized void messageArrived(String topic, MqttMessage message) {
            // Parsing runs on the MQTT callback thread; the lock shared with received keeps the
            // list from being read mid-add.
            got.add(ChatUtil.parsePayload(message.getPayload()));
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }

        void leave() throws Exception {
            link.disconnect();
        }
    }

    private static JsonModal json(String text) {
        return new JsonModal(text);
    }

    /** A fresh {chat_id} (the calls take the id out of what they are given). */
    private static JsonModal chat(String chatId) {
        // Built by concatenation, so chatId must contain no quote.
        return json("{\"chat_id\":\"" + chatId + "\"}");
    }

    private static String uid(MainActivity main) {
        // The cast reaches CoreInfo's getUid, the signed-in user's uid that ChatUtil's store is
        // keyed by.
        return ((CoreInfo) main.getSetting()).getUid();
    }

    /** The socket the signalling client (RtcUtil's) is connected over. */
    private static WebSocketClient rtcSocket() {
        // Reads RtcUtil's private static client, then the socket's worker and its WebSocketClient,
        // all by reflection; renaming any of those fields breaks this only at run time.
        RtcClient client = ReflectionHelpers.getStaticField(RtcUtil.class, "client");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(client.getSocket(), "worker"), "client");
    }

    /** Whether the chat link's client is handing a payload to the app (its callback thread runs the app's code). */
    private static boolean chatHandling() {
        // Looks for the thread named after the app's MQTT client id; the client counts as busy
        // only while one of that thread's frames is in com.elleno code. A thread parked in the
        // library's own wait has no such frame and counts as idle.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (!t.getKey().getName().equals("MQTT Call: " + MqttUtil.MQTT_EVENT.getClientId())) continue;
            for (StackTraceElement frame : t.getValue()) if (frame.getClassName().startsWith("com.elleno.")) return true;
        }
        return false;
    }

    /** The rows of the user's messages with that text. */
    private static int rows(String uid, String text) {
        // Long.MAX_VALUE as the bound leaves no message out by age; each row is then counted by
        // its content, so a test sees both arrival and deletion.
        JsonModal all = ChatUtil.list(uid, Long.MAX_VALUE, 0);
        int n = 0;
        for (int i = 0; i < all.length(); i++) if (text.equals(all.getModal(i).optString("content"))) n++;
        return n;
    }

    /** 80: uiapp.getChatMessages pages back from the newest message; chat.setRead reads a chat; chat.clear empties it. */
    @Test
    public void chatMessagesArePagedReadAndCleared() throws Exception {
        // The page calls below go through this signed-in user's home page.
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String uid = uid(main);
        // The other account posts as a group member, so the texts reach the app over the broker.
        Party lisi = new Party(main, "13800000002", "Ls@123456");
        String chatId = lisi.newGroup("周会群", uid);
        // nanoTime makes the texts unique, so rows and the page checks ignore messages left by
        // earlier runs.
        String first = "早上好 " + System.nanoTime(), second = "十点开会 " + System.nanoTime();
        lisi.say(chatId, first);
        // The second text is sent only after the first is stored, so it is the newer one that the
        // paging below expects first.
        assertTrue(MainRun.runUntil(() -> rows(uid, first) == 1, 30000));
        lisi.say(chatId, second);
        // Two unread means both texts have arrived and neither has been read yet.
        assertTrue(MainRun.runUntil(() -> ChatUtil.getUnread(uid, chatId) == 2, 30000));

        // count 1 without startTime answers just the newest message: the second text.
        JSONArray page = new JSONArray(String.valueOf(Messaging.call(web, "uiapp.getChatMessages", json("{\"count\":1}"))));
        assertEquals(1, page.length());
        assertEquals(second, page.getJSONObject(0).getString("content"));
        // This message's modified time, passed as startTime, pages back to the next older message:
        // the first text.
        long before = page.getJSONObject(0).getLong("modified");
        page = new JSONArray(String.valueOf(Messaging.call(web, "uiapp.getChatMessages",
                json("{\"count\":1,\"startTime\":" + before + "}"))));
        assertEquals(first, page.getJSONObject(0).getString("content"));

        // setRead takes the id as chatId, while the other calls take chat_id through chat().
        assertEquals("[1]", Messaging.call(web, "chat.setRead", json("{\"chatId\":\"" + chatId + "\"}")));
        assertEquals(0, ChatUtil.getUnread(uid, chatId));
        // The answer is the number of rows deleted, here both texts.
        assertEquals("[2]", Messaging.call(web, "chat.clear", chat(chatId)));
        assertEquals(0, rows(uid, first) + rows(uid, second));
        // a chat already empty: nothing deleted
        assertEquals("[0]", Messaging.call(web, "chat.clear", chat(chatId)));
        lisi.leave();
    }

    /** 81: chat.members fetches a chat joined since sign-in, which chat.findLocal then knows; chat.delete leaves it at the stand-in. */
    @Test
    public void aChatsMembersAreFetchedFoundLocallyAndTheChatLeft() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String uid = uid(main);
        Party lisi = new Party(main, "13800000002", "Ls@123456");
        String title = "项目组 " + System.nanoTime();
        // The party creates the group after sign-in, so the app has not fetched it yet.
        String chatId = lisi.newGroup(title, uid);

        // the list holds only the chats fetched since sign-in
        assertNull(Messaging.call(web, "chat.findLocal", chat(chatId)));
        // The set comparison below ignores the order of the members answered.
        JSONArray members = new JSONArray(String.valueOf(Messaging.call(web, "chat.members", chat(chatId))));
        Set<String> uids = new HashSet<>();
        for (int i = 0; i < members.length(); i++) uids.add(members.getJSONObject(i).getString("uid"));
        assertEquals(Set.of(lisi.uid, uid), uids);
        // After chat.members, findLocal answers the record with the title given at creation.
        JsonModal local = (JsonModal) Messaging.call(web, "chat.findLocal", chat(chatId));
        assertEquals(title, local.optString("title"));

        assertEquals("[0]", Messaging.call(web, "chat.delete", chat(chatId)));
        // Read with the party's token: the party is still a member, so it may fetch the chat and
        // its member list.
        JSONObject held = new JSONObject(lisi.request("GET", "chat.find/" + chatId + "?withMemberExtras=true"));
        assertEquals(1, held.getJSONArray("member").length());
        assertEquals(lisi.uid, held.getJSONArray("member").getJSONObject(0).getString("uid"));
        // no longer a member: the stand-in refuses a second delete
        assertEquals("[1]", Messaging.call(web, "chat.delete", chat(chatId)));
        lisi.leave();
    }

    /** 82: chat.send to people (mode 0; an unknown uid sends nothing), to a person's chat (1), to chats of given types (2). */
    @Test
    public void sendReachesPeopleAndChatsByModeAndSkipsAnUnknownUid() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String uid = uid(main);
        Party lisi = new Party(main, "13800000002", "Ls@123456");
        // A second party lets mode 2 be checked reaching one chat of each type listed.
        Party wangwu = new Party(main, "13800000003", "Ww@123456");
        // the page makes sure of the private chats first
        String withLisi = new JSONArray(String.valueOf(Messaging.call(web, "chat.createIfNotExist",
                json("{\"uid\":\"" + lisi.uid + "\"}")))).getString(0);
        String withWangwu = new JSONArray(String.valueOf(Messaging.call(web, "chat.createIfNotExist",
                json("{\"uid\":\"" + wangwu.uid + "\"}")))).getString(0);

        String toPeople = "你好 " + System.nanoTime(), toChat = "在吗 " + System.nanoTime(), toChats = "通知 " + System.nanoTime();
        // Mode 0 takes people's uids separated by commas; the second uid belongs to no one, yet
        // the answer is still [1] and only lisi's private chat gets the text.
        assertEquals("[1]", Messaging.call(web, "chat.send", json("{\"uid\":\"" + lisi.uid + ",nobody-" + System.nanoTime()
                + "\",\"mode\":0,\"ctype\":0,\"content\":\"" + toPeople + "\"}")));
        assertEquals("[1]", Messaging.call(web, "chat.send", json("{\"uid\":\"" + wangwu.uid
                + "\",\"mode\":1,\"ctype\":0,\"content\":\"" + toChat + "\"}")));
        // Mode 2 takes chat ids in uid and types in chat: g1 reaches both parties and wangwu's
        // private chat reaches wangwu, so lisi gets the text once and wangwu twice.
        assertEquals("[1]", Messaging.call(web, "chat.send", json("{\"uid\":\"g1," + wangwu.uid
                + "\",\"chat\":\"1,0\",\"mode\":2,\"ctype\":0,\"content\":\"" + toChats + "\"}")));

        // Waits on the mode 2 counts, then checks the chat ids each party got every text through.
        assertTrue(MainRun.runUntil(() -> lisi.received(toChats).size() == 1 && wangwu.received(toChats).size() == 2, 30000));
        assertEquals(List.of(withLisi), lisi.received(toPeople));
        assertEquals(List.of(withWangwu), wangwu.received(toChat));
        assertEquals(List.of("g1"), lisi.received(toChats));
        assertEquals(Set.of("g1", withWangwu), new HashSet<>(wangwu.received(toChats)));
        assertTrue(wangwu.received(toPeople).isEmpty());
        // one row for the one known person
        assertEquals(1, rows(uid, toPeople));
        lisi.leave();
        wangwu.leave();
    }

    /** 83: call settings saved per user (chat.setRtc), the links retried (chat.retry), battery optimisation (getDoze/setDoze), autostart (setAuto). */
    @Test
    public void callSettingsAreSavedTheLinksRetriedAndTheSystemAsked() throws Exception {
        // Taken before sign-in, so the sync time check below can tell when this sign-in's replay
        // has been handled.
        long signIn = System.currentTimeMillis();
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String uid = uid(main);

        // setRtc without data reads the settings; flipping whatever front is makes the save
        // visible either way.
        boolean front = ((JsonModal) Messaging.call(web, "chat.setRtc", null)).optBoolean("front");
        assertEquals("[1]", Messaging.call(web, "chat.setRtc", json("{\"front\":" + !front + "}")));
        assertEquals("[1]", Messaging.call(web, "chat.setRtc", json("{\"ring\":false}")));
        JsonModal rtc = (JsonModal) Messaging.call(web, "chat.setRtc", null);
        assertEquals(!front, rtc.optBoolean("front"));
        assertFalse(rtc.optBoolean("ring"));
        // The user preference stores front as "1" or "0"; if front was true it is now false and
        // stored as "0".
        assertEquals(front ? "0" : "1", main.getUserPref(uid).getString("_rtc_front", null));

        // both links dropped, then retried (sooner than the signalling link's own 25 s pulse would)
        assertTrue(MainRun.runUntil(RtcUtil::isConnected, 30000));
        // the chat link is dropped once the payloads the broker replays at sign-in (this sign-in's login notice last)
        // are handled: one still in the app's hands when it drops is acked onto the stopped client, whose next
        // connect (the retry's) then never sends its CONNECT
        assertTrue(MainRun.runUntil(() -> ChatUtil.getSyncTime(uid) > signIn && !chatHandling(), 30000));
        // Both links are dropped by hand, so chat.retry has to reconnect both.
        MqttUtil.stop();
        RtcUtil.disconnect();
        // the signalling socket has closed (the app's "client disconnect" is logged from within its close, before that)
        assertTrue(MainRun.runUntil(() -> rtcSocket().isClosed(), 10000));
        assertFalse(MqttUtil.isConnected() || RtcUtil.isConnected());
        assertEquals("[1]", Messaging.call(web, "chat.retry", null));
        // The retry brings both links up within 10 s.
        assertTrue(MainRun.runUntil(() -> MqttUtil.isConnected() && RtcUtil.isConnected(), 10000));

        // battery optimisation: the system is asked, the user allows it
        assertNull(Messaging.call(web, "chat.getDoze", null));
        assertEquals("[1]", Messaging.call(web, "chat.setDoze", json("{\"fit\":false}")));
        // setDoze with fit false starts the system's request to ignore battery optimisations for
        // this package.
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + main.getPackageName(), String.valueOf(asked.getData()));
        PowerManager power = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        // Acts as the user allowing it; getDoze then answers [1].
        shadowOf(power).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        assertEquals("[1]", Messaging.call(web, "chat.getDoze", null));
        // not a Huawei device: no keep-alive statement to show
        assertEquals("[false]", Messaging.call(web, "chat.getDoze", json("{\"fit\":true}")));

        // autostart: a maker without a settings page gets the solution page's address, Xiaomi's page is opened
        String solution = String.valueOf(Messaging.call(web, "chat.setAuto", null));
        assertTrue(solution, solution.startsWith("[1,'http://app.cdn.example/cdn/apps/app/solution.html?"));
        // The manufacturer set through ShadowBuild holds for the rest of this test; setAuto then
        // answers [2] and starts that maker's security app.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals("[2]", Messaging.call(web, "chat.setAuto", null));
        assertEquals("com.miui.securitycenter", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }
}
