package com.elleno.onetalk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.ChatActivity;
import com.elleno.onetalk.app.DialActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiChattingPage;
import com.elleno.onetalk.view.AuxiLiveAudienceTalkView;
import com.elleno.onetalk.view.AuxiLiveGridLayoutPage;
import com.elleno.onetalk.view.AuxiTalkECPage;
import com.elleno.onetalk.view.AuxiTalkPage;
import com.elleno.onetalk.view.AuxiTalkXYPage;
import com.elleno.onetalk.view.AuxiTalksORPage;
import com.elleno.onetalk.view.AuxiTalksPage;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Calls and meetings of the signed-in user against parties on the stand-in's signalling relay. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, shadows = MainRun.LoadedWebView.class)
public class RtcCallTest {
    /** The activities started so far, in order. */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();
    private MainActivity main;
    private final List<RtcParty> parties = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // the user allows the camera and the microphone when a call page asks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        main = Messaging.login("13800000001", "Zs@123456");
        assertTrue("signalling attached", MainRun.runUntil(RtcUtil::isConnected, 20000));
    }

    @After
    public void close() throws Exception {
        // the pages are closed, topmost first (a call page hangs up), then the parties leave
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            if (!STARTED.get(i).get().isDestroyed()) STARTED.get(i).pause().stop().destroy();
        }
        STARTED.clear();
        MainRun.runUntil(() -> false, 500);
        for (RtcParty party : parties) party.leave();
        RtcUtil.release();
    }

    /** The SFU switch of the settings page (on unless the user's apps disable it). */
    private void sfu(boolean on) throws Exception {
        JsonModal option = new JsonModal(false);
        option.put("sfu", on);
        Messaging.call(main.baseLayout.getWebParent(), "setting.fixH264", option);
    }

    private RtcParty party(String account, String password) throws Exception {
        RtcParty party = RtcParty.attach(main, account, password, "party-" + account + "-" + System.nanoTime());
        parties.add(party);
        return party;
    }

    /** Starts the activities the app asked for, as the system would. */
    private static boolean started() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return false;
        try {
            STARTED.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static boolean runUntil(BooleanSupplier cond) throws InterruptedException {
        return MainRun.runUntil(() -> {
            while (started()) { /* each one */ }
            return cond.getAsBoolean();
        }, 20000);
    }

    /** The page of the chat with the user (a private chat) or of the chat id (a group), once it is ready. */
    private FixCoreView chat(String uid, String chatId, int chatType) throws InterruptedException {
        FixUtil.openChatting(main.baseLayout.getWebParent(), uid, chatId, chatType, true);
        assertTrue(runUntil(() -> CoreActivity.getActivity(-1) instanceof ChatActivity
                && CoreActivity.getActivity(-1).baseLayout != null
                && CoreActivity.getActivity(-1).baseLayout.getFrontPort() instanceof FixCoreView));
        return (FixCoreView) CoreActivity.getActivity(-1).baseLayout.getFrontPort();
    }

    /** A private call started from the chat with the user by its call button. */
    private void call(String uid, boolean audio) throws InterruptedException {
        final AuxiChattingPage page = ReflectionHelpers.getField(chat(uid, null, 0), "agency");
        assertTrue(runUntil(() -> ReflectionHelpers.getField(page, "mChatAdapter") != null));
        page.onTalkClick(audio);
    }

    private static Object talkPage() {
        CoreActivity top = CoreActivity.getActivity(-1);
        return top instanceof TalkActivity ? ReflectionHelpers.getField(top, "mPage") : null;
    }

    private static String screen() {
        return MainRun.texts(CoreActivity.getActivity(-1).getWindow().getDecorView());
    }

    @Test
    public void callFromChatConnects() throws Exception {
        sfu(false); // a call between the two devices, without the media server
        RtcParty lisi = party("13800000002", "Ls@123456");
        call(lisi.uid, false);
        JSONObject init = lisi.await("init", null);
        assertEquals(((CoreInfo) main.getSetting()).getUid(), init.getString("inviter"));
        // a private call from a chat is a session with one sub-session, on the page of sub-sessions
        assertTrue(runUntil(() -> talkPage() instanceof AuxiTalksPage));

        lisi.answer(init);
        JSONObject answer = lisi.await("offer", init.getString("sid"));
        assertEquals("answer", answer.getJSONObject("extras").getJSONObject("sdp").getString("type"));
        // connected: the remote stream arrived and the call timer runs
        assertTrue(screen(), runUntil(() -> screen().contains("00:0")));
    }

    @Test
    public void callWhileTalkingIsAnsweredBusy() throws Exception {
        RtcParty lisi = party("13800000002", "Ls@123456");
        RtcParty wangwu = party("13800000003", "Ww@123456");
        call(lisi.uid, true);
        lisi.await("init", null);
        assertTrue(runUntil(RtcUtil::isTalking));

        wangwu.emit(new JSONObject().put("type", "invite").put("sid", "busy-test").put("invitee", "uid:" + ((CoreInfo) main.getSetting()).getUid()));
        JSONObject cancel = wangwu.await("cancel", "busy-test");
        assertEquals(23, cancel.getInt("reason"));
    }

    /**
     * A reconnect asked while the signalling socket is still closing (the pulse's disconnect then connect when a ping
     * went unanswered, a user's retry meanwhile) opens a new socket and registers again.
     */
    @Test
    public void aReconnectWhileTheSocketClosesComesBack() throws Exception {
        RtcUtil.disconnect();
        RtcUtil.check();
        assertTrue(MainRun.runUntil(RtcUtil::isConnected, 10000));
    }

    @Test
    public void groupCallJoinsEveryMember() throws Exception {
        sfu(false);
        RtcParty lisi = party("13800000002", "Ls@123456");
        RtcParty wangwu = party("13800000003", "Ww@123456");
        // the member picker hands the chosen members back to the group's chat page
        FixCoreView group = chat(null, "g1", 1);
        final AuxiChattingPage page = ReflectionHelpers.getField(group, "agency");
        assertTrue(runUntil(() -> ReflectionHelpers.getField(page, "mChatAdapter") != null));
        page.onMessage(null, "[{\"uid\":\"" + lisi.uid + "\",\"name\":\"李四\"},{\"uid\":\"" + wangwu.uid + "\",\"name\":\"王五\"}]",
                "select_talk_video");
        JSONObject init2 = lisi.await("init", null);
        JSONObject init3 = wangwu.await("init", null);
        assertEquals(init2.getString("sid"), init3.getString("sid"));
        assertTrue(runUntil(() -> talkPage() instanceof AuxiTalksPage));

        // the members answer one after the other
        lisi.answer(init2);
        assertEquals("answer", lisi.await("offer", init2.getString("sid")).getJSONObject("extras")
                .getJSONObject("sdp").getString("type"));
        wangwu.answer(init3);
        assertEquals("answer", wangwu.await("offer", init3.getString("sid")).getJSONObject("extras")
                .getJSONObject("sdp").getString("type"));
        final String peer2 = init2.getString("sid") + "@" + init2.getString("subsid");
        final String peer3 = init3.getString("sid") + "@" + init3.getString("subsid");
        assertTrue(screen(), runUntil(() -> RtcUtil.containsPeer(peer2) && RtcUtil.containsPeer(peer3)
                && screen().contains("00:0")));
    }

    @Test
    public void aMinimisedCallComesBackOnATapOfItsWindow() throws Exception {
        ShadowSettings.setCanDrawOverlays(true); // the user allowed the floating window
        RtcParty lisi = party("13800000002", "Ls@123456");
        lisi.emit(new JSONObject().put("type", "invite").put("sid", "shrink-test")
                .put("invitee", "uid:" + ((CoreInfo) main.getSetting()).getUid()).put("extras", new JSONObject().put("mode", 0)));
        assertTrue(runUntil(() -> talkPage() instanceof AuxiTalkPage));
        Activity first = CoreActivity.getActivity(-1);
        first.findViewById(R.id.iv_answer).performClick();
        lisi.accept(lisi.await("offer", "shrink-test"));
        assertTrue(screen(), runUntil(() -> screen().contains("00:0")));
        first.findViewById(R.id.iv_shrink).performClick();
        assertTrue(runUntil(first::isFinishing));
        STARTED.get(STARTED.size() - 1).pause().stop().destroy();

        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
        View floating = windows.get(windows.size() - 1);
        assertTrue(runUntil(() -> ((ViewGroup) floating).getChildCount() > 0)); // the video in it
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // the call's page again, still connected
        assertTrue(runUntil(() -> talkPage() instanceof AuxiTalkPage && CoreActivity.getActivity(-1) != first
                && screen().contains("00:0")));
    }

    @Test
    public void aVendorEnginesPageClosesItselfWhenTheEngineIsNotThere() throws Exception {
        RtcParty lisi = party("13800000002", "Ls@123456");
        for (String module : new String[]{"xylink", "huaweivc"}) {
            // a call of that module, handed to the app as the web page hands it (chat.talk)
            JsonModal call = new JsonModal(false);
            call.put("module", module);
            call.put("sid", "vendor-" + module);
            call.put("inviter", lisi.uid);
            call.put("inviterName", "李四");
            call.push("extras", false);
            call.put("mode", 0);
            call.pop();
            int before = STARTED.size();
            Messaging.call(main.baseLayout.getWebParent(), "chat.talk", call);
            assertTrue(runUntil(() -> STARTED.size() > before));
            Activity page = STARTED.get(before).get();
            Object engine = ReflectionHelpers.getField(page, "mPage");
            assertTrue(engine instanceof AuxiTalkXYPage || engine instanceof AuxiTalkECPage);
            assertTrue(module, runUntil(page::isFinishing));
            assertEquals("模块初始失败", ShadowToast.getTextOfLatestToast());
            STARTED.get(before).pause().stop().destroy();
        }
    }

    @Test
    public void aMissedCallIsInTheHistoryAndRedialedFromIt() throws Exception {
        sfu(false);
        RtcParty lisi = party("13800000002", "Ls@123456");
        // 李四 calls and hangs up before it is answered
        String sid = "missed-" + System.nanoTime();
        lisi.emit(new JSONObject().put("type", "invite").put("sid", sid)
                .put("invitee", "uid:" + ((CoreInfo) main.getSetting()).getUid()));
        assertTrue(runUntil(() -> CoreActivity.getActivity(-1) instanceof TalkActivity));
        Activity ringing = CoreActivity.getActivity(-1);
        lisi.emit(new JSONObject().put("type", "cancel").put("sid", sid).put("reason", 21));
        assertTrue(runUntil(ringing::isFinishing));

        // 通话记录 (app:callHistory) lists it; its page calls 李四 back
        AssistUtil.openExtUrl(main.baseLayout.getWebParent(), main, "app:callHistory");
        assertTrue(runUntil(() -> CoreActivity.getActivity(-1) instanceof DialActivity && screen().contains("未接听")));
        assertTrue(screen(), screen().contains("李四"));
        RecyclerView records = CoreActivity.getActivity(-1).findViewById(R.id.rv_list);
        records.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(runUntil(() -> CoreActivity.getActivity(-1).findViewById(R.id.iv_dial_single) != null));
        CoreActivity.getActivity(-1).findViewById(R.id.iv_dial_single).performClick();
        assertTrue(runUntil(() -> CoreActivity.getActivity(-1).findViewById(R.id.ll_audio) != null));
        CoreActivity.getActivity(-1).findViewById(R.id.ll_audio).performClick();
        assertEquals(((CoreInfo) main.getSetting()).getUid(), lisi.await("init", null).getString("inviter"));
    }

    @Test
    public void aWebCallToOnePersonIsWrittenIntoTheirChat() throws Exception {
        RtcParty lisi = party("13800000002", "Ls@123456");
        // the web page has the chat with 李四 and calls him (WebCallManager); he declines
        JsonModal peer = new JsonModal(false);
        peer.put("uid", lisi.uid);
        Messaging.call(main.baseLayout.getWebParent(), "chat.createIfNotExist", peer);
        long since = System.currentTimeMillis();
        JsonModal call = new JsonModal(false);
        call.put("method", "create");
        call.put("invitees", lisi.uid);
        call.put("chatType", 0);
        call.put("mode", 1);
        Messaging.call(main.baseLayout.getWebParent(), "chat.callOnWeb", call);
        JSONObject init = lisi.await("init", null);
        lisi.emit(new JSONObject().put("type", "cancel").put("sid", init.getString("sid"))
                .put("subsid", init.optString("subsid")).put("reason", 22));
        // the outcome is written into their chat (ctype 9)
        CoreInfo me = main.getSetting();
        assertTrue(runUntil(() -> me.getChatIdForUid(lisi.uid) != null
                && ChatUtil.list(me.getUid(), me.getChatIdForUid(lisi.uid), since, true, 0)
                .toString().contains("\"ctype\":9")));
    }

    @Test
    public void aMeetingEndsWhenItsLastMemberLeaves() throws Exception {
        sfu(false);
        RtcParty lisi = party("13800000002", "Ls@123456");
        // a meeting opened as the call history opens one (notice.meeting, RtcSession.open); 李四 joins
        String sid = "conf-" + System.nanoTime();
        JsonModal param = new JsonModal(false);
        param.put("sid", sid);
        param.put("app", "conf");
        param.put("appsid", sid);
        Messaging.Answer meeting = new Messaging.Answer();
        AjwxUtil.runAjwxTask(main, "cb@notice.meeting", param, meeting);
        assertTrue(MainRun.runUntil(() -> meeting.done, 20000));
        JsonModal audio = new JsonModal(false);
        audio.put("mode", 1); // the settings page's 语音会议 switch is on: the user joins audio-only
        RtcSession.open(main, (JsonModal) meeting.value, true, audio);
        assertTrue(runUntil(() -> talkPage() != null));
        assertTrue((Boolean) ReflectionHelpers.getField(talkPage(), "initialAudio"));
        lisi.emit(new JSONObject().put("type", "join").put("sid", sid));
        // his join and the user's leaving come on two connections: the server has him in the meeting first
        assertTrue(runUntil(() -> String.valueOf(main.getMainHttp().reqModal("rtc.meeting", new String[]{sid}, null))
                .contains(lisi.uid)));

        // the user leaves from the page: the meeting goes on for 李四 until he leaves too
        CoreActivity.getActivity(-1).findViewById(R.id.iv_cancel).performClick();
        lisi.await("cancel", sid);
        assertNotNull(main.getMainHttp().reqModal("rtc.meeting", new String[]{sid}, null));
        lisi.emit(new JSONObject().put("type", "release").put("sid", sid));
        assertTrue(runUntil(() -> main.getMainHttp().reqModal("rtc.meeting", new String[]{sid}, null) == null));
    }

    @Test
    public void serverModuleChoosesThePage() throws Exception {
        sfu(true); // the switch on, not left to the sign-in to reset
        RtcParty lisi = party("13800000002", "Ls@123456");
        // the app prefers the SFU module, and the server grants it
        call(lisi.uid, false);
        assertEquals("onertc", lisi.await("init", null).getString("module"));
        assertTrue(runUntil(() -> talkPage() instanceof AuxiTalksORPage));
    }

    @Test
    public void liveMeetingOpensAndJoins() throws Exception {
        // a meeting made as the new-meeting page makes it: flag and settings in the event's params
        JsonModal param = new JsonModal(false);
        param.put("title", "周会");
        param.put("category", "conf");
        param.push("params", false);
        param.put("liveFlag", 0);
        param.push("liveConfig", false);
        param.put("chatFlag", 1);
        param.put("linkFlag", 0);
        param.put("maskFlag", 1);
        param.pop();
        param.pop();
        Messaging.Answer created = new Messaging.Answer();
        AjwxUtil.runAjwxTask(main, "cb@notice.createEvent", param, created);
        assertTrue(MainRun.runUntil(() -> created.done, 20000));
        String eid = ((JsonModal) created.value).optString("eid");

        LiveUtil.open(main, main.baseLayout.getWebParent(), eid, true, true);
        assertTrue(runUntil(() -> talkPage() instanceof AuxiLiveGridLayoutPage
                && (Boolean) ReflectionHelpers.getField(talkPage(), "joined")));
        // the room's settings are those the meeting was made with
        LiveUtil live = ReflectionHelpers.getStaticField(LiveUtil.class, "current");
        assertEquals(1, live.getSession().optInt("chatFlag"));
        // the user turns the camera off from the bar, then sets the notice (AuxiLiveNoticeView): chat stays allowed
        CoreActivity.getActivity(-1).findViewById(R.id.fl_enable_camera).performClick();
        JsonModal notice = new JsonModal(false);
        notice.put("eid", eid);
        notice.push("liveConfig", false);
        notice.put("notice", "明天放假");
        notice.pop();
        assertEquals(0, Messaging.call(main, "notice.modifyEvent", notice));
        assertEquals(1, main.getMainHttp().reqModal("live", new String[]{eid}, null).optInt("chatFlag"));
    }

    @Test
    public void aLiveRoomsAudienceFollowsItsHost() throws Exception {
        RtcParty lisi = party("13800000002", "Ls@123456");
        // 李四's live room, he in it; the user comes in as its audience
        String eid = new JSONObject(lisi.request("POST", "notice.createEvent?title=live&category=conf",
                "{\"liveFlag\":1,\"liveConfig\":{\"chatFlag\":1,\"linkFlag\":1}}")).getString("eid");
        lisi.request("GET", "live/" + eid, null);
        LiveUtil.open(main, main.baseLayout.getWebParent(), eid);
        assertTrue(runUntil(() -> talkPage() instanceof AuxiLiveGridLayoutPage && (Boolean) ReflectionHelpers.getField(talkPage(), "joined")));
        // he starts the live, forbids the user to chat, says hello and invites the user to link: the room shows each
        lisi.request("PUT", "live/" + eid + "/control?action=start", null);
        lisi.request("PUT", "live/" + eid + "/block/" + ((CoreInfo) main.getSetting()).getUid() + "?flag=1", null);
        lisi.say(eid, "大家好");
        lisi.request("PUT", "live/" + eid + "/link/" + ((CoreInfo) main.getSetting()).getUid(), null);
        assertTrue(screen(), runUntil(() -> LiveUtil.getCurrent().isLiving() && screen().contains("您已被禁言")
                && screen().contains("李四：大家好") && screen().contains("李四邀请你视频连线")));
    }

    /** The media server's list of the streams in a call (full: every stream there is), as the relay hands it on. */
    private static JSONObject streams(String sid, String... uidNameUrl) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < uidNameUrl.length; i += 3) {
            list.put(new JSONObject().put("layerCount", 1).put("closed", false).put("eid", uidNameUrl[i])
                    .put("name", uidNameUrl[i + 1]).put("streamUrl", uidNameUrl[i + 2]));
        }
        return new JSONObject().put("type", "data").put("sid", sid).put("event", "StreamEvent")
                .put("extras", new JSONObject().put("sid", sid).put("full", true).put("streams", list));
    }

    /** A member whom the full stream list no longer names is no longer heard, on the call's page and in its floating window. */
    @Test
    public void aMemberLeftOutOfTheStreamListIsNoLongerHeard() throws Exception {
        sfu(true);
        RtcParty lisi = party("13800000002", "Ls@123456");
        call(lisi.uid, false);
        JSONObject init = lisi.await("init", null);
        assertTrue(runUntil(() -> talkPage() instanceof AuxiTalksORPage));
        // 李四 takes the call on the media server, which then lists his stream beside the user's
        String sid = init.getString("sid");
        lisi.emit(new JSONObject().put("type", "offer").put("sid", sid)
                .put("extras", new JSONObject().put("mode", 0).put("sdp", new JSONObject().put("type", "offer"))));
        String me = ((CoreInfo) main.getSetting()).getUid();
        String audio = "a:lisi-cam-0@" + init.getString("subsid");
        lisi.emit(streams(sid, me, "张三", "zs-cam-0", lisi.uid, "李四", "lisi-cam-0"));
        assertTrue(runUntil(() -> RtcUtil.containsPeer(audio)));
        // his stream stops: the page drops his audio
        lisi.emit(streams(sid, me, "张三", "zs-cam-0"));
        assertTrue(runUntil(() -> !RtcUtil.containsPeer(audio)));

        // his stream is back; the user minimises the call, and it stops again: the window drops his audio
        lisi.emit(streams(sid, me, "张三", "zs-cam-0", lisi.uid, "李四", "lisi-cam-0"));
        assertTrue(runUntil(() -> RtcUtil.containsPeer(audio)));
        ShadowSettings.setCanDrawOverlays(true);
        Activity page = CoreActivity.getActivity(-1);
        page.findViewById(R.id.iv_shrink).performClick();
        assertTrue(runUntil(page::isFinishing));
        STARTED.get(STARTED.size() - 1).pause().stop().destroy();
        lisi.emit(streams(sid, me, "张三", "zs-cam-0"));
        assertTrue(runUntil(() -> !RtcUtil.containsPeer(audio)));
        // a tap on the window brings the call's page back, which the test's end then hangs up
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
        View floating = windows.get(windows.size() - 1);
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(runUntil(() -> talkPage() instanceof AuxiTalksORPage && CoreActivity.getActivity(-1) != page));
    }

    /** The id of a new meeting of the user's, with video on and the meeting setting of the name (chatFlag, linkFlag) on. */
    private String meeting(String setting) throws InterruptedException {
        JsonModal param = Messaging.json("title", "周会", "category", "conf");
        param.push("params", false);
        param.put("liveFlag", 2);
        param.push("liveConfig", false);
        param.put(setting, 1);
        param.pop();
        param.pop();
        Messaging.Answer created = new Messaging.Answer();
        AjwxUtil.runAjwxTask(main, "cb@notice.createEvent", param, created);
        assertTrue(MainRun.runUntil(() -> created.done, 20000));
        return ((JsonModal) created.value).optString("eid");
    }

    /** On a live meeting's TV settings panel, the video switch turned while another change is being sent springs back. */
    @Test
    public void aMeetingSwitchTurnedWhileAChangeIsSentSpringsBack() throws Exception {
        // the user's meeting, with video and chat on
        LiveUtil.open(main, main.baseLayout.getWebParent(), meeting("chatFlag"), true, true);
        assertTrue(runUntil(() -> talkPage() instanceof AuxiLiveGridLayoutPage
                && (Boolean) ReflectionHelpers.getField(talkPage(), "joined")));
        JsonModal settings = Messaging.json("key", "tv.AuxiMeetingSettingView", "type", "$t");
        settings.push("extras", false);
        settings.put("layer", 0);
        settings.pop();
        AjwxUtil.runAjwxTask((FixCoreView) CoreActivity.getActivity(-1).baseLayout.getFrontPort(), "fix.layout", settings, null);
        assertTrue(runUntil(() -> CoreActivity.getActivity(-1).findViewById(R.id.video) != null));
        CompoundButton chat = CoreActivity.getActivity(-1).findViewById(R.id.allMsg);
        CompoundButton video = CoreActivity.getActivity(-1).findViewById(R.id.video);
        assertTrue(video.isChecked());

        // the user turns chat off, and video off before the first change is answered
        for (CompoundButton turned : new CompoundButton[] {chat, video}) {
            turned.setPressed(true);
            turned.performClick();
            turned.setPressed(false);
        }
        assertTrue(runUntil(() -> LiveUtil.getCurrent().getSession().optInt("chatFlag") == 0));
        assertTrue(video.isChecked());
        assertEquals(2, LiveUtil.getCurrent().getSession().optInt("liveFlag"));
    }

    /** The list of link applications in the view's tree, or null. */
    private static AuxiLiveAudienceTalkView agency(View view) {
        if (view instanceof AuxiLayout && ((AuxiLayout) view).getAgency() instanceof AuxiLiveAudienceTalkView) {
            return (AuxiLiveAudienceTalkView) ((AuxiLayout) view).getAgency();
        }
        AuxiLiveAudienceTalkView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = agency(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** The view of the id whose texts hold the text, in the view's tree, or null. */
    private static View labelled(View view, int id, String text) {
        if (view.getId() == id && MainRun.texts(view).contains(text)) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = labelled(((ViewGroup) view).getChildAt(i), id, text);
        }
        return found;
    }

    /**
     * On the host's list of link applications, the one accepted while the user pulls the list, or while another row
     * leaves it, is marked accepted; a pull once all are withdrawn empties the list.
     */
    @Test
    public void linkApplicationsAcceptedWhileTheListChanges() throws Exception {
        RtcParty lisi = party("13800000002", "Ls@123456");
        RtcParty wangwu = party("13800000003", "Ww@123456");
        String eid = meeting("linkFlag");
        // 李四 and 王五 ask to link; the user opens the meeting and its participants panel
        for (RtcParty asker : parties) asker.request("POST", "live/" + eid + "/link", null);
        LiveUtil.open(main, main.baseLayout.getWebParent(), eid, true, true);
        assertTrue(runUntil(() -> talkPage() instanceof AuxiLiveGridLayoutPage
                && (Boolean) ReflectionHelpers.getField(talkPage(), "joined")));
        CoreActivity.getActivity(-1).findViewById(R.id.fl_audiences).performClick();
        assertTrue(runUntil(() -> agency(CoreActivity.getActivity(-1).getWindow().getDecorView()) != null));
        AuxiLiveAudienceTalkView list = agency(CoreActivity.getActivity(-1).getWindow().getDecorView());
        SwipeRefreshLayout pull = ReflectionHelpers.getField(list, "mRefresh");
        RecyclerView rows = MainRun.find(pull, RecyclerView.class);
        assertTrue(runUntil(() -> rows.getChildCount() == 2));

        // 接受 on the first row, then a pull before the answer; then 接受 on the second, and the first leaves the list
        rows.getChildAt(0).findViewById(R.id.tv_operator).performClick();
        pull.setRefreshing(true);
        list.onRefresh();
        assertTrue(runUntil(() -> !pull.isRefreshing() && MainRun.texts(rows.getChildAt(0)).contains("已接受")));
        String first = MainRun.texts(rows.getChildAt(0)).contains("李四") ? lisi.uid : wangwu.uid;
        String second = MainRun.texts(rows.getChildAt(1));
        rows.getChildAt(1).findViewById(R.id.tv_operator).performClick();
        list.onMessage(null, first, "call_out");
        assertTrue(runUntil(() -> MainRun.texts(rows).equals(second.replace("接受", "已接受"))));

        // both withdraw, and the user pulls the list
        View redDot = ReflectionHelpers.getField(ReflectionHelpers.getField(talkPage(), "mInputView"), "mRedDot");
        for (RtcParty asker : parties) asker.request("DELETE", "live/" + eid + "/link", null);
        pull.setRefreshing(true);
        list.onRefresh();
        assertTrue(runUntil(() -> !pull.isRefreshing() && rows.getChildCount() == 0));
        // the withdrawals reach the open page as pushes too (the red dot on its participants button)
        assertTrue(runUntil(() -> redDot.getVisibility() == View.VISIBLE));
    }

    /**
     * An admin of a meeting whose chat the host blocks while the admin's participants panel is open stays in the meeting,
     * and so does one whose block is lifted while the block lists are open.
     */
    @Test
    public void anAdminBlockedWithTheParticipantsOpenStays() throws Exception {
        RtcParty lisi = party("13800000002", "Ls@123456");
        String me = ((CoreInfo) main.getSetting()).getUid();
        String eid = new JSONObject(lisi.request("POST", "notice.createEvent?title=meeting&category=conf&invitees=" + me,
                "{\"liveFlag\":2,\"liveConfig\":{\"linkFlag\":1}}")).getString("eid");
        lisi.request("PUT", "notice.findEvent/" + eid + "/actor/" + me + "?role=1", null);
        LiveUtil.open(main, main.baseLayout.getWebParent(), eid, true, true);
        assertTrue(runUntil(() -> talkPage() instanceof AuxiLiveGridLayoutPage
                && (Boolean) ReflectionHelpers.getField(talkPage(), "joined")));
        CoreActivity.getActivity(-1).findViewById(R.id.fl_audiences).performClick();
        assertTrue(runUntil(() -> agency(CoreActivity.getActivity(-1).getWindow().getDecorView()) != null));
        lisi.request("PUT", "live/" + eid + "/block/" + me + "?flag=1", null);
        assertTrue(runUntil(() -> LiveUtil.getCurrent().getSession().optBoolean("muteChat")));
        assertNotNull(agency(CoreActivity.getActivity(-1).getWindow().getDecorView()));

        // the block lifted while the meeting's block lists are open (更多, 设置, 黑名单)
        ((AuxiLiveGridLayoutPage) talkPage()).onMore();
        View decor = CoreActivity.getActivity(-1).getWindow().getDecorView();
        assertTrue(runUntil(() -> labelled(decor, R.id.ll_live_more, "设置") != null));
        labelled(decor, R.id.ll_live_more, "设置").performClick();
        assertTrue(runUntil(() -> decor.findViewById(R.id.fl_block) != null));
        decor.findViewById(R.id.fl_block).performClick();
        assertTrue(runUntil(() -> screen().contains("禁言")));
        lisi.request("PUT", "live/" + eid + "/block/" + me + "?flag=0", null);
        assertTrue(runUntil(() -> !LiveUtil.getCurrent().getSession().optBoolean("muteChat")));
        assertTrue(screen().contains("禁言"));
    }
}
