package com.elleno.onetalk.ajwx;

import static com.elleno.onetalk.MainRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elleno.map.LocateClient;
import com.elleno.map.MapView;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AuxiThird;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.view.AuxiWebInnerView;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.social.AccountUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5View;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The web UI's app settings and listeners (setting.*), called from a signed-in user's home page or a lite page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppSettingAjwxTest.PageWebView.class)
public class AppSettingAjwxTest {

    /** A loaded page that keeps the scripts the app runs in it, with the web view that ran each. */
    @Implements(WebView.class)
    public static class PageWebView extends MainRun.LoadedWebView {
        static final List<Object[]> SCRIPTS = new CopyOnWriteArrayList<>();
        @RealObject
        private WebView real;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(new Object[]{real, script});
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void noScripts() {
        PageWebView.SCRIPTS.clear();
    }

    @After
    public void engineOff() {
        X5WebView.useX5 = false;
        LocateClient.TYPE = LocateClient.TYPE_GD;
        RtcUtil.release();
    }

    /** The scripts run in the view (an X5 page's: in its system web view) that contain the text. */
    private static List<String> scripts(View view, String part) {
        List<String> found = new ArrayList<>();
        View web = view instanceof com.tencent.smtt.sdk.WebView
                ? ((com.tencent.smtt.sdk.WebView) view).getView() : view;
        for (Object[] s : PageWebView.SCRIPTS) {
            if (s[0] == web && ((String) s[1]).contains(part)) found.add((String) s[1]);
        }
        return found;
    }

    /** A call the page makes to run on the UI thread (CoreView.ajwx(…, true)); the answer the page gets back. */
    private static String onUiThread(WebCoreView page, String action, String data) throws Exception {
        String key = "k" + System.nanoTime(), head = "_webview_async_callback('" + key + "',";
        page.corePort.ajwx(key + "@" + action, data.replace('\'', '"'), true);
        assertTrue(MainRun.runUntil(() -> !scripts(page, head).isEmpty(), 20000));
        String script = scripts(page, head).get(0);
        return script.substring(script.indexOf(head) + head.length(), script.lastIndexOf(")}"));
    }

    /** The JSON a page sends, written with single quotes. */
    private static JsonModal json(String text) {
        return text == null ? null : new JsonModal(text.replace('\'', '"'));
    }

    /** A call a page makes (as in Messaging.call), its data written with single quotes; the answer. */
    private static Object call(AjwxPort page, String action, String data) throws Exception {
        return Messaging.call(page, action, json(data));
    }

    /** The lite page the home page opens (notice.hybridApp) in the X5 engine, loaded in its TaskActivity. */
    private static WebX5View litePage(MainActivity main) throws Exception {
        WebCoreView home = main.baseLayout.getWebParent();
        assertEquals("[1]", call(home, "setting.setAppEngine", "{'x5':true}"));
        TaskActivity task = Messaging.litePage(main).get();
        assertTrue(MainRun.runUntil(() -> task.baseLayout.getFrontPort() instanceof AuxiThird
                && ((WebX5View) task.baseLayout.getFrontPort()).isLoaded, 20000));
        return (WebX5View) task.baseLayout.getFrontPort();
    }

    /** 李四 signed in from a device of their own: the login's answer (uid, accessToken). */
    private static JsonModal other(MainActivity main) throws Exception {
        JsonModal token = new JsonModal(false);
        String device = ((CoreInfo) main.getSetting()).getAid();
        assertEquals(0, AccountUtil.login(main, "13800000002", "Ls@123456", device, token));
        return token;
    }

    /** A text 李四 publishes to a chat on a chat link of their own, as the app sends one. */
    private static void say(MainActivity main, JsonModal other, String chatId, String text) throws Exception {
        MqttClient link = new MqttClient(((CoreInfo) main.getSetting()).getMqttUrl(), "other-" + System.nanoTime(),
                new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(other.getString("accessToken"));
        link.connect(options);
        JsonModal data = new JsonModal(false);
        data.put("from", other.getString("uid"));
        data.put("ctype", 0);
        data.put("content", text);
        link.publish("group", ChatUtil.toPayload(chatId, data), 1, false);
        link.disconnect();
    }

    /** The theme is kept and described to pages, the screen kept on, a widget removes itself from home. */
    @Test
    public void themeKeepScreenAndWidgetRemoval() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView home = main.baseLayout.getWebParent();
        assertEquals("[0]", call(home, "setting.theme", null));
        assertEquals("[1]", call(home, "setting.theme", "{'theme':2}"));
        assertEquals(2, main.getMainPref().getInt("theme", 0));
        assertEquals("{\"textStyle\":\"black\",\"backgroundColor\":\"#ffffff\"}",
                String.valueOf(call(home, "setting.getTheme", null)));

        assertEquals("[1]", onUiThread(home, "setting.keepScreen", "{'on':true}"));
        assertTrue(home.getKeepScreenOn());

        call(home, "layout", "{'type':'body','url':'widget.html','innerClass':'AuxiWebInnerView'}");
        AuxiWebInnerView widget = (AuxiWebInnerView) home.innerBody;
        // only a widget's own page removes it
        assertNull(call(home, "setting.removeWidget", null));
        assertEquals("[0]", call(widget, "setting.removeWidget", null));
        assertTrue(MainRun.runUntil(() -> widget.getParent() == null && home.innerBody == null, 5000));
        assertEquals(1, scripts(home, "onWidgetRemove('wdg0')").size());
    }

    /** The lock screen's setting page asks for the fingerprint status on a device without a fingerprint service. */
    @Test
    public void fingerprintStatusWithoutAFingerprintService() throws Exception {
        MainActivity main = Messaging.start();
        ShadowContextImpl context = Shadow.extract(main.getBaseContext());
        context.removeSystemService(Context.FINGERPRINT_SERVICE);
        assertEquals("[-1]", call(Messaging.loginPage(main), "setting.lockscreen", null));
    }

    /** A file of that many bytes, its folders made. */
    private static File file(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * The caches are measured, then the other users' caches (4) and the web cache (8) cleared; then the
     * messages (1) and the files (4).
     */
    @Test
    public void cachesAreMeasuredAndClearedByFlag() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView home = main.baseLayout.getWebParent();
        CoreInfo setting = main.getSetting();
        File others = file(new File(setting.getUserCacheDir(), "someone-else/a.bin"), 4000);
        File own = file(setting.getUserCacheDir(setting.getUid(), "b.bin"), 2000);
        File web = file(new File(setting.getWebCacheDir(), "c.bin"), 3000);
        String measured = String.valueOf(call(home, "setting.clearCache", null));
        assertTrue(measured, Long.parseLong(measured.replaceAll("\\D", "")) >= 9000);
        assertTrue(others.exists() && own.exists() && web.exists());
        call(home, "setting.clearCache", "{'clear':4}");
        assertTrue(!others.exists() && own.exists() && web.exists());
        call(home, "setting.clearCache", "{'clear':8}");
        assertTrue(!web.exists() && own.exists());

        String text = "清除前 " + System.nanoTime();
        say(main, other(main), "g1", text);
        assertTrue(MainRun.runUntil(() -> ChatUtil.list(setting.getUid(), "g1", 0L, true, 0).toString().contains(text),
                20000));
        call(home, "chat.list", null);  // the chats tab shows the chat list
        File cached = file(new File(AppUtil.getFilePath(main, main.getString(R.string.file_caches)), "d.bin"), 100);
        File photo = file(new File(AppUtil.getFilePath(main, main.getString(R.string.file_camera_take))), 100);
        assertEquals("[1]", call(home, "setting.clearData", "{'clear':1}"));
        assertEquals(0, ChatUtil.list(setting.getUid(), "g1", 0L, true, 0).length());
        assertTrue(cached.exists() && photo.exists());
        assertEquals("[1]", call(home, "setting.clearData", "{'clear':4}"));
        assertTrue(!cached.exists() && !photo.exists());
    }

    /** Whether notifications are on, how loud a channel is, and the system's settings page of a channel. */
    @Test
    public void notificationsAreReadAndTheirSettingsOpened() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView home = main.baseLayout.getWebParent();
        assertEquals("[true]", call(home, "setting.enableNotifications", null));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals("[false]", call(home, "setting.enableNotifications", null));
        assertEquals("[4]", call(home, "setting.enableNotifications", "{'channel':'onetalk_high'}"));
        assertEquals("[-1]", call(home, "setting.enableNotifications", "{'channel':'no_such'}"));
        assertEquals("[false,2]", call(home, "setting.enableNotifications2", "{'channel':'onetalk_low','brand':0}"));

        assertEquals("[true]", call(home, "setting.enableNotifications", "{'open':true,'channel':'onetalk_high'}"));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("onetalk_high", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    /** A phone maker's launcher's badge provider: keeps the count a call sets and answers it. */
    public static class LauncherBadges extends ContentProvider {
        static final Bundle SET = new Bundle();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"change_badge".equals(method)) return null;
            SET.putAll(extras);
            Bundle shown = new Bundle();
            shown.putInt("badgenumber", extras.getInt("badgenumber"));
            return shown;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts a call as a page does and hands back its answer holder. */
    private static Messaging.Answer start(WebCoreView page, String action, String data) {
        Messaging.Answer answer = new Messaging.Answer();
        AjwxUtil.runAjwxTask(page, "cb@" + action, json(data), answer);
        return answer;
    }

    /**
     * A permission asked for and granted, a sign-in approval the user allows (kept at the stand-in), the app's
     * system settings, the caller card switch, and a call to another app's provider.
     */
    @Test
    public void permissionsApprovalAndSystemCalls() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView home = main.baseLayout.getWebParent();
        Messaging.Answer grant = start(home, "setting.checkGrant", "{'request':true,'type':1}");
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 10000));
        MainRun.tap(android.R.id.button1);  // 授权, then the system asks
        assertTrue(MainRun.runUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 10000));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(MainRun.runUntil(() -> grant.done, 10000));
        assertEquals("[1]", grant.value);

        assertEquals("{\"code\":-1,\"message\":\"appId必须是非空字符串\"}",
                String.valueOf(call(home, "setting.requestAuthorization", "{}")));
        Messaging.Answer approval = start(home, "setting.requestAuthorization", "{'appId':'signin','scope':'user'}");
        ArrayList<View> allow = new ArrayList<>();
        assertTrue(MainRun.runUntil(() -> {
            if (MainRun.dialog() != null) {
                MainRun.dialog().getWindow().getDecorView().findViewsWithText(allow, "允许", View.FIND_VIEWS_WITH_TEXT);
            }
            return !allow.isEmpty();
        }, 10000));
        allow.get(0).performClick();
        assertTrue(MainRun.runUntil(() -> approval.done, 10000));
        JsonModal allowed = new JsonModal(String.valueOf(approval.value));
        assertEquals(0, allowed.optInt("code"));
        String id = allowed.optModal("data").optString("id");
        JsonModal kept = main.getMainHttp().reqModal("auth", new String[]{id}, null);
        assertEquals("signin", kept.optString("appId"));
        assertEquals(((CoreInfo) main.getSetting()).getUid(), kept.optString("uid"));

        assertEquals("[1]", call(home, "setting.appSetting", null));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + main.getPackageName(), details.getDataString());

        assertFalse(((JsonModal) call(home, "setting.phoneAlert", null)).optBoolean("alert"));
        assertEquals("[1]", call(home, "setting.phoneAlert", "{'alert':true}"));
        assertTrue(((JsonModal) call(home, "setting.phoneAlert", null)).optBoolean("alert"));

        Robolectric.setupContentProvider(LauncherBadges.class, "com.huawei.android.launcher.settings");
        Object shown = call(home, "setting.callProvider",
                "{'uri':'content://com.huawei.android.launcher.settings/badge/',"
                + "'method':'change_badge','extras':{'package':'com.elleno.onetalk.app','badgenumber':3}}");
        assertEquals("{\"badgenumber\":3}", String.valueOf(shown));
        assertEquals("com.elleno.onetalk.app", LauncherBadges.SET.getString("package"));
    }

    /** The lines the stand-in's log collector holds, one a line. */
    private static String collected() throws Exception {
        try (InputStream in = new URL(StandIn.checkUrl().replace("/check", "/log")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The app's log lines go to the collector while the net log is open; a page's network listeners hear of a
     * change until cleared; the H.264 codecs are listed and tested; the camera is checked by taking a photo.
     */
    @Test
    public void logsNetworkListenersCodecsAndCamera() throws Exception {
        // the device decodes H.264 and has no H.264 encoder
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build()).build());
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView home = main.baseLayout.getWebParent();
        String collector = StandIn.checkUrl().replace("/check", "/log");
        int before = collected().split("net log", -1).length;
        assertEquals("[1]", call(home, "setting.setNetLog", "{'url':'" + collector + "'}"));
        assertEquals("[true]", call(home, "setting.setNetLog", null));
        assertTrue(MainRun.runUntil(() -> {
            try {
                return collected().split("net log", -1).length > before;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertEquals("[1]", call(home, "setting.setNetLog", "{'url':''}"));
        assertEquals("[false]", call(home, "setting.setNetLog", null));

        assertEquals("[5]", call(home, "setting.networkStatus", "{'id':5}"));
        assertEquals("[6]", call(home, "setting.networkStatus", "{'id':6}"));
        assertEquals("[0]", call(home, "setting.networkStatus", "{'clear':5}"));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(MainRun.runUntil(() -> !scripts(home, "_ot_network_status_6(").isEmpty(), 5000));
        assertTrue(scripts(home, "_ot_network_status_6(").get(0).contains("\"isConnected\":true"));
        assertTrue(scripts(home, "_ot_network_status_5(").isEmpty());

        // without an encoder both checkers report the encode test failed
        JsonModal tested = (JsonModal) call(home, "setting.testH264", "{'count':2,'seconds':1}");
        assertEquals(2, tested.length());
        assertEquals(2, tested.optModal(0).optInt("h264EncoderTest"));
        JsonModal codecs = (JsonModal) call(home, "setting.dumpH264", null);
        assertEquals("c2.test.avc.decoder", codecs.optModal("decoder").optModal(0).optString("name"));
        assertEquals(2, codecs.optInt("h264EncoderTest"));

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("[true]", call(home, "setting.checkCam", null));
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    }

    /** A lite page listening to a chat gets its messages in onChat, not other chats', until it stops. */
    @Test
    public void chatMessagesReachALitePageThatListens() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        String uid = ((CoreInfo) main.getSetting()).getUid();
        JsonModal other = other(main);
        String chat = main.getMainHttp().reqModal("chat.create", null,
                new String[]{"chatType", "0", "members", other.getString("uid")}).optString("chatId");
        WebX5View lite = litePage(main);
        assertEquals("[1]", call(lite, "setting.addChatListener", "{'chatId':'g1','entry':'onChat'}"));
        String alone = "私聊 " + System.nanoTime(), group = "群聊 " + System.nanoTime();
        say(main, other, chat, alone);
        say(main, other, "g1", group);
        assertTrue(MainRun.runUntil(() -> !scripts(lite, group).isEmpty(), 20000));
        assertTrue(scripts(lite, group).get(0).contains("onChat({"));
        assertTrue(ChatUtil.list(uid, chat, 0L, true, 0).toString().contains(alone));
        assertTrue(scripts(lite, alone).isEmpty());

        assertEquals("[1]", call(lite, "setting.removeChatListener", "{'chatId':'g1'}"));
        String later = "之后 " + System.nanoTime();
        say(main, other, "g1", later);
        assertTrue(MainRun.runUntil(() -> ChatUtil.list(uid, "g1", 0L, true, 0).toString().contains(later), 20000));
        assertTrue(scripts(lite, later).isEmpty());
    }

    /** The other user's device on the signalling relay, attached as the app's RtcClient attaches; the frames it got. */
    private static final class Party extends WebSocketClient {
        final List<String> frames = new CopyOnWriteArrayList<>();

        Party(String url) {
            super(URI.create(url));
        }

        /** Sends a frame written with single quotes. */
        void frame(String json) {
            send(json.replace('\'', '"'));
        }

        /** Whether a frame holding all the parts came. */
        boolean got(String... parts) {
            for (String f : frames) {
                boolean all = true;
                for (String part : parts) all &= f.contains(part);
                if (all) return true;
            }
            return false;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            frames.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** A lite page hears the data frames of the meeting it listens to and sends its own, until it stops. */
    @Test
    public void meetingDataReachesALitePageThatListens() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        assertTrue(MainRun.runUntil(RtcUtil::isConnected, 20000));
        WebCoreView home = main.baseLayout.getWebParent();
        String first = "m1-" + System.nanoTime(), second = "m2-" + System.nanoTime();
        call(home, "notice.meeting", "{'sid':'" + first + "','title':'周会'}");
        call(home, "notice.meeting", "{'sid':'" + second + "','title':'例会'}");
        // 李四 joins the first meeting from a device of their own and attaches to the relay
        JsonModal token = other(main);
        URL meeting = new URL(((CoreInfo) main.getSetting()).getAjaxUrl() + "rtc.meeting/" + first);
        HttpURLConnection join = (HttpURLConnection) meeting.openConnection();
        join.setRequestMethod("PUT");
        join.setRequestProperty("x-access-token", token.getString("accessToken"));
        join.setDoOutput(true);
        join.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, join.getResponseCode());
        Party other = new Party(RtcUtil.RTC_URL);
        assertTrue(other.connectBlocking());
        other.frame("{'type':'attach','qn':'a2:" + token.getString("accessToken") + "','ver':2}");
        assertTrue(MainRun.runUntil(() -> other.got("attachresp"), 10000));

        WebX5View lite = litePage(main);
        assertEquals("[1]", call(lite, "setting.addRtcListener", "{'sid':'" + first + "','entry':'onRtc'}"));
        other.frame("{'type':'data','sid':'" + first + "','data':{'vote':'开始投票'}}");
        assertTrue(MainRun.runUntil(() -> !scripts(lite, "onRtc({").isEmpty(), 10000));
        assertTrue(scripts(lite, "onRtc({").get(0).contains("开始投票"));
        assertEquals("[1]", call(lite, "setting.sendRtcMessage", "{'sid':'" + first + "','data':{'vote':'赞成'}}"));
        assertTrue(MainRun.runUntil(() -> other.got("\"type\":\"data\"", "\"sid\":\"" + first, "赞成"), 10000));

        // after it stops listening to the first meeting, only the second one's frames reach it
        assertEquals("[1]", call(lite, "setting.removeRtcListener", "{'sid':'" + first + "'}"));
        assertEquals("[1]", call(lite, "setting.addRtcListener", "{'sid':'" + second + "','entry':'onRtc2'}"));
        other.frame("{'type':'data','sid':'" + first + "','data':{'vote':'结束投票'}}");
        other.frame("{'type':'data','sid':'" + second + "','data':{'vote':'下一项'}}");
        assertTrue(MainRun.runUntil(() -> !scripts(lite, "onRtc2({").isEmpty(), 10000));
        assertTrue(scripts(lite, "结束投票").isEmpty());
        other.closeBlocking();
    }

    /** Starts the activities the app asked for, as the system would; the last one. */
    private static Activity startAll() throws Exception {
        Activity last = null;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            last = Robolectric.buildActivity(type, next).setup().get();
        }
        return last;
    }

    /**
     * In TD mode a page's position request (locateAt) is answered with the device's fix and its address,
     * offline maps are not managed, and the map picker lists the places where its map page reports the map now is.
     */
    @Test
    public void locateAtAnswersTheFixAndThePickerFollowsItsMap() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocateClient.TYPE = LocateClient.TYPE_TD;
        WebCoreView home = main.baseLayout.getWebParent();
        ShadowLocationManager location = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Messaging.Answer position = start(home, "setting.locateAt", "[10000,true,true]");
        assertTrue(MainRun.runUntil(() -> !location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(),
                20000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9834);
        fix.setLongitude(116.3162);
        fix.setTime(System.currentTimeMillis());
        location.simulateLocation(fix);
        assertTrue(MainRun.runUntil(() -> position.done, 20000));
        assertTrue(String.valueOf(position.value).contains("中关村广场"));
        assertNull(call(home, "setting.manageOfflineMap", null));

        start(home, "setting.locate", "{'pick':true}");
        assertTrue(MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        Activity picker = startAll();  // the task page, which opens the picker at once
        MapView map = find(picker.getWindow().getDecorView(), MapView.class);
        // only the map page reports where the map is
        assertNull(call(home, "setting.onMapUpdate", "{'latitude':39.9834,'longitude':116.3162,'zoom':16}"));
        assertEquals("[1]", onUiThread(map, "setting.onMapUpdate", "{'latitude':39.9087,'longitude':116.3975,'zoom':16}"));
        View window = picker.getWindow().getDecorView();
        assertTrue(MainRun.runUntil(() -> MainRun.texts(window).contains("天安门"), 20000));
    }
}
