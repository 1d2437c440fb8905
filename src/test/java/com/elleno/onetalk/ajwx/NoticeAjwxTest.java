/*
 * Drives the web layer's notice actions through Messaging.call under Robolectric, in a signed-in
 * or newly created user's session, and checks their effects. Effects are read from the shadowed
 * NotificationManager, the launcher badge broadcasts, the user's cache file and preferences, or
 * the JSON each action returns. Notices shown by notice.* actions appear later, so they are polled
 * with MainRun.runUntil up to a timeout instead of being asserted at once. Several tests build
 * keywords, session ids or types from System.nanoTime, so rows left on the same accounts by
 * earlier runs cannot match.
 */
package com.elleno.onetalk.ajwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.XGToMiPush;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.BadgeUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The web UI's notice calls (notice.*, uiapp.notification, uiapp.onUnreadNumber) for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class NoticeAjwxTest {

    /** Each test as a process of its own: no chat link or hold on notices an earlier test's app left. */
    @Rule
    public final MainRun.NewProcess process = new MainRun.NewProcess();

    /**
     * A null json is passed on as null so an action can be called with no arguments, as
     * notice.config is when listing the stored settings; any other text is parsed into a JsonModal
     * first.
     */
    private static Object call(WebCoreView web, String action, String json) throws Exception {
        return Messaging.call(web, action, json == null ? null : new JsonModal(json));
    }

    private static ShadowNotificationManager notifications() {
        // Fetched on every call rather than kept, so each read sees the manager of the current
        // test's application.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The text of the notification with that id, or null when none is shown. */
    private static String shown(int id) {
        Notification n = notifications().getNotification(id);
        // String.valueOf keeps a notification with no text from throwing; it yields the word null
        // instead of a null reference.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The count the app last gave the launcher's badge. */
    private static int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the newest broadcast backwards so the last update wins; -1 means no badge
        // update was sent, so a test expecting 0 tells a cleared badge from a missing one.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    @Test
    public void notificationsAreShownHiddenPushedAndCarded() throws Exception {
        MainActivity main = Messaging.newUser();
        WebCoreView web = main.baseLayout.getWebParent();
        // uiapp.notification shows one with its title and badge number; clear takes it away
        assertEquals(true, call(web, "uiapp.notification", "{\"title\":\"会议提醒\",\"content\":\"三点开会\",\"badge\":2}"));
        // uiapp.notification posts at once, so unlike the notice.* calls below this is asserted
        // without polling; its notification takes id 0.
        assertEquals("三点开会", shown(0));
        assertEquals("会议提醒", notifications().getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The badge value of the call lands in the notification's number field.
        assertEquals(2, notifications().getNotification(0).number);
        assertEquals(true, call(web, "uiapp.notification", "{\"clear\":true}"));
        assertNull(shown(0));
        // notice.show of type 1; notice.hide takes it away
        assertEquals("[1]", call(web, "notice.show", "{\"title\":\"审批\",\"content\":\"请假单待审批\",\"type\":1}"));
        assertTrue(MainRun.runUntil(() -> "请假单待审批".equals(shown(0)), 10000));
        assertEquals("[1]", call(web, "notice.hide", "{\"type\":1}"));
        assertTrue(MainRun.runUntil(() -> shown(0) == null, 10000));
        // notice.push of a plain text
        assertEquals("[1]", call(web, "notice.push", "{\"text\":\"明早八点集合\"}"));
        assertTrue(MainRun.runUntil(() -> "明早八点集合".equals(shown(0)), 10000));
        // notice.setCard: a card (id 6) titled by its title; one without a title is not sent; clear takes it away
        assertEquals("[6]", call(web, "notice.setCard", "{\"activityData\":{\"title\":{\"text\":\"外卖\"},\"content\":{\"text\":\"骑手已取餐\"}}}"));
        assertTrue(MainRun.runUntil(() -> notifications().getNotification(6) != null, 10000));
        assertEquals("外卖", String.valueOf(notifications().getNotification(6).tickerText));
        // A card with no title answers [0] and posts nothing, while a titled one answers with its
        // id, 6.
        assertEquals("[0]", call(web, "notice.setCard", "{\"activityData\":{\"content\":{\"text\":\"骑手已送达\"}}}"));
        // clear names the card id to remove and the reply echoes it.
        assertEquals("[6]", call(web, "notice.setCard", "{\"clear\":6}"));
        assertTrue(MainRun.runUntil(() -> notifications().getNotification(6) == null, 10000));
    }

    /** The launcher (one that takes the badge broadcast) is the system's part; BadgeUtil starts as in a new process. */
    @Test
    public void unreadCountsSetTheLaunchersBadge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each pair is an action and a name suffix; both get a resolve entry under the same
        // launcher package, and only the Home one gets CATEGORY_HOME.
        for (String[] filter : new String[][]{{Intent.ACTION_MAIN, "Home"}, {"android.intent.action.BADGE_COUNT_UPDATE", "Badge"}}) {
            Intent intent = new Intent(filter[0]);
            if (filter[1].equals("Home")) intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.launcher";
            info.activityInfo.name = "com.example.launcher." + filter[1];
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
        // Static fields outlive a test in the same JVM, so they are reset by reflection; the names
        // must match BadgeUtil's fields or setStaticField throws.
        ReflectionHelpers.setStaticField(BadgeUtil.class, "supported", true);
        ReflectionHelpers.setStaticField(BadgeUtil.class, "badge", -1);
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();

        assertEquals(true, call(web, "uiapp.onUnreadNumber", "{\"unreadNumber\":5}"));
        assertEquals(5, badge());
        // more read than were unread: none left
        assertEquals(true, call(web, "uiapp.onUnreadNumber", "{\"unreadNumber\":-7}"));
        // A negative count is clamped, so -7 leaves a badge of 0 and not a negative one.
        assertEquals(0, badge());
        // two lite apps' counts are kept in the user's file and added up
        assertEquals("[1]", call(web, "notice.hybridAppUpdateUnread", "{\"appId\":\"todo\",\"unreadNumber\":2}"));
        assertEquals(2, badge());
        assertEquals("[1]", call(web, "notice.hybridAppUpdateUnread", "{\"appId\":\"mail\",\"unreadNumber\":4}"));
        assertEquals(6, badge());
        CoreInfo info = main.getSetting();
        // The file sits under the signed-in uid's cache directory, one key per appId holding its
        // last count.
        File file = info.getUserCacheDir(info.getUid(), "hybrid_app_unread.json");
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(2, kept.getInt("todo"));
        assertEquals(4, kept.getInt("mail"));
    }

    @Test
    public void workBenchListsEventsAndSetsTheUsersStatus() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // A tag unique to this run, so keyword searches return only the two events made here.
        String tag = "周会" + System.nanoTime();
        String[] eids = new String[2];
        for (int i = 0; i < 2; i++) {
            JsonModal event = new JsonModal(false);
            event.put("title", tag + "-" + i);
            // Concatenation yields 20991230100000 for i = 0 and 20991231100000 for i = 1.
            event.put("begin", "2099123" + i + "100000");
            // Events are created through the activity rather than the page; each reply carries the
            // new event's eid.
            eids[i] = ((JsonModal) Messaging.call(main, "notice.createEvent", event)).optString("eid");
        }
        JSONObject recent = (JSONObject) call(web, "notice.recent", "{\"keyword\":\"" + tag + "\"}");
        assertEquals(2, recent.getJSONArray("event").length());
        // the bench: the events from begin on, and the apps
        JSONObject working = new JSONObject(call(web, "notice.working", "{\"begin\":\"20991231000000\",\"keyword\":\"" + tag + "\"}").toString());
        assertEquals(1, working.getJSONArray("event").length());
        assertEquals(eids[1], working.getJSONArray("event").getJSONObject(0).getString("eid"));
        assertTrue(working.getJSONObject("apps").getJSONArray("app").toString().contains("\"id\":\"OneTalkWeb\""));
        // the user declines the first (status 2); an unknown event answers 2
        assertEquals("[0]", call(web, "notice.setStatus", "{\"eid\":\"" + eids[0] + "\",\"status\":2}"));
        assertEquals("[2]", call(web, "notice.setStatus", "{\"eid\":\"e-" + System.nanoTime() + "\",\"status\":2}"));
        JSONArray events = ((JSONObject) call(web, "notice.recent", "{\"keyword\":\"" + tag + "\"}")).getJSONArray("event");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Only the declined event has myStatus 2; the other keeps 1.
            assertEquals(event.getString("eid").equals(eids[0]) ? 2 : 1, event.getInt("myStatus"));
        }
    }

    @Test
    public void aLiteAppReadsTheCallItsVendorPushBrought() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        // A fresh sid, so the check below cannot match a call left by an earlier run.
        String sid = "s" + System.nanoTime();
        MiPushMessage message = new MiPushMessage();
        // The inner extras carry dstAppId, the lite app the call is for and the appId asked for
        // below.
        message.setContent("{\"ctype\":2000,\"content\":\"通话邀请\",\"extras\":{\"type\":\"init\",\"sid\":\"" + sid
                + "\",\"inviterName\":\"李四\",\"extras\":{\"dstAppId\":\"OneTalkWeb\"}}}");
        // Hands the message straight to the push receiver, as if it had arrived from the vendor
        // service.
        new XGToMiPush().onReceivePassThroughMessage(RuntimeEnvironment.getApplication(), message);
        // the app opens the lite app the call is for; its page asks for the call, once
        assertTrue(MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000));
        TaskActivity lite = Messaging.startNext(TaskActivity.class).get();
        WebCoreView page = lite.baseLayout.getWebParent();
        JSONObject rtc = new JSONObject(call(page, "notice.hybridAppExtrasPushMessage", "{\"appId\":\"OneTalkWeb\"}").toString()).getJSONObject("rtc");
        assertEquals(sid, rtc.getString("sid"));
        assertEquals("李四", rtc.getString("inviterName"));
        // The second read answers {}: the call's extras are handed out once and then gone.
        assertEquals("{}", call(page, "notice.hybridAppExtrasPushMessage", "{\"appId\":\"OneTalkWeb\"}").toString());
    }

    @Test
    public void noticeTypesAreSetAtTheServerAndChatNoticesLocally() throws Exception {
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // Varies per run so these types are unlikely to carry settings from earlier runs; type and
        // type + 1 get different flags.
        int type = (int) (System.nanoTime() % 100000) + 1000;
        assertEquals("[0]", call(web, "notice.config", "{\"mtype\":" + type + ",\"pushFlag\":2}"));
        assertEquals("[0]", call(web, "notice.config", "{\"mtype\":" + (type + 1) + ",\"pushFlag\":1}"));
        // Without mtype the call is refused with [1].
        assertEquals("[1]", call(web, "notice.config", "{\"pushFlag\":2}"));
        String configs = call(web, "notice.config", null).toString();
        // The listing gives mtype back as a string even though it was sent as a number.
        assertTrue(configs, configs.contains("{\"mtype\":\"" + type + "\",\"pushFlag\":2}"));
        assertTrue(configs, configs.contains("{\"mtype\":\"" + (type + 1) + "\",\"pushFlag\":1}"));
        // chat notices are switched off on the device, for this user
        assertEquals("[0]", call(web, "notice.config", "{\"mtype\":\"notice_chat\",\"pushFlag\":2}"));
        CoreInfo info = main.getSetting();
        // Flag 2 for notice_chat is kept in this uid's preferences as the string 0.
        assertEquals("0", main.getUserPref(info.getUid()).getString("notice_chat", null));
    }

    @Test
    public void aGroupMessagesReceiptsAreTheOtherMembers() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // contact.find with detail answers a JsonModal holding the contact's uid.
        String lisi = ((JsonModal) call(web, "contact.find", "{\"idt\":2,\"id\":\"13800000002\",\"detail\":true}")).optString("uid");
        String wangwu = ((JsonModal) call(web, "contact.find", "{\"idt\":2,\"id\":\"13800000003\",\"detail\":true}")).optString("uid");
        String chatId = ((JsonModal) call(web, "chat.create", "{\"chatType\":1,\"members\":\"" + lisi + "," + wangwu
                + "\",\"title\":\"周报群\"}")).optString("chat_id");
        String text = "明天交周报 " + System.nanoTime();
        call(web, "chat.send", "{\"uid\":\"" + chatId + "\",\"mode\":2,\"chat\":\"1\",\"ctype\":0,\"content\":\"" + text + "\"}");
        String uid = ((CoreInfo) main.getSetting()).getUid();
        // the broker has it (it echoes it back: status 2)
        assertTrue(MainRun.runUntil(() -> ChatUtil.list(uid, chatId, 0L, true, 0).toString().contains("\"status\":2"), 30000));
        JsonModal rows = ChatUtil.list(uid, chatId, 0L, true, 0);
        // Moves rows to its first entry so optString reads that row's cid.
        rows.ofModal(0);
        String cid = rows.optString("cid");
        JSONObject receipts = new JSONObject(Messaging.call(main, "notice.receipts", new JsonModal("{\"id\":\"" + cid + "\"}")).toString());
        JSONArray members = receipts.getJSONArray("list");
        // The group has three members; receipts list only the two others, not the sender.
        assertEquals(2, members.length());
        assertTrue(members.toString(), members.toString().contains(lisi) && members.toString().contains(wangwu));
        // An id that matches no message gives a reply without a list.
        assertFalse(new JSONObject(Messaging.call(main, "notice.receipts", new JsonModal("{\"id\":\"00000000000000000000000000000000\"}"))
                .toString()).has("list"));
    }
}
