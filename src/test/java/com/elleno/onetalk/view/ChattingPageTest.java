package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.ChatActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.social.AccountUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.JsonModal;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The chat page as the app opens it (FixUtil.openChatting): sending, receiving, a schedule from the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class ChattingPageTest {
    private static final String GROUP = "g1";

    private ActivityController<ChatActivity> openGroup(MainActivity main) throws Exception {
        FixUtil.openChatting(main.baseLayout.getWebParent(), null, GROUP, 1);
        ActivityController<ChatActivity> chat = Messaging.startNext(ChatActivity.class);
        assertTrue(MainRun.runUntil(() -> chat.get().getChatAdapter() != null, 30000));
        return chat;
    }

    /** The message row of the chat with that content, or null. */
    private static JsonModal row(String uid, String content) {
        return row(uid, GROUP, content);
    }

    private static JsonModal row(String uid, String chatId, String content) {
        JsonModal list = ChatUtil.list(uid, chatId, 0L, true, 0);
        for (int i = 0; i < list.length(); i++) {
            list.ofModal(i);
            if (content.equals(list.optString("content"))) return new JsonModal(list.toObject());
            list.pop();
        }
        return null;
    }

    /** Types the text and taps send; the stored row once the page took it. */
    private static JsonModal send(ChatActivity chat, String uid, String text) {
        ((EditText) chat.findViewById(R.id.et_input)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        return row(uid, chat.getChatId(), text);
    }

    private static int shown(ChatActivity chat) {
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        return rv.getAdapter().getItemCount();
    }

    @Test
    public void aTextSentIsStoredPublishedAndEchoedBack() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        String uid = ((CoreInfo) main.getSetting()).getUid();
        ChatActivity chat = openGroup(main).get();
        int before = shown(chat);

        // saved before it goes out (status 0); the send is refused while the chat's first request runs
        assertTrue(MainRun.runUntil(() -> send(chat, uid, "大家好") != null, 10000));
        // made read (2) when the broker echoes it back
        assertTrue(MainRun.runUntil(() -> row(uid, "大家好").optInt("status") == 2, 30000));
        JsonModal row = row(uid, "大家好");
        assertEquals(uid, row.optString("from_uid"));
        assertEquals(0, row.optInt("ctype"));
        assertTrue(shown(chat) > before);
    }

    @Test
    public void aTextFromAnotherMemberArrivesInTheOpenChat() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        CoreInfo setting = main.getSetting();
        ChatActivity chat = openGroup(main).get();
        int before = shown(chat);

        // 李四 signs in on the stand-in and publishes to the group as the app would
        JsonModal token = new JsonModal(false);
        assertEquals(0, AccountUtil.login(main, "13800000002", "Ls@123456", setting.getAid(), token));
        MqttClient other = new MqttClient(setting.getMqttUrl(), "test-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(token.getString("accessToken"));
        options.setPassword(new char[0]);
        other.connect(options);
        JsonModal data = new JsonModal(false);
        data.put("from", token.getString("uid"));
        data.put("ctype", 0);
        data.put("content", "收到请回复");
        other.publish("group", ChatUtil.toPayload(GROUP, data), 1, false);
        other.disconnect();

        assertTrue(MainRun.runUntil(() -> row(setting.getUid(), "收到请回复") != null, 30000));
        assertEquals(token.getString("uid"), row(setting.getUid(), "收到请回复").optString("from_uid"));
        assertTrue(MainRun.runUntil(() -> shown(chat) > before, 10000));
    }

    @Test
    public void aScheduleMadeFromTheChatIsCreatedAndPostedToIt() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        String uid = ((CoreInfo) main.getSetting()).getUid();
        ActivityController<ChatActivity> chatPage = openGroup(main);
        ChatActivity chat = chatPage.get();

        // the extension panel's "日程" opens the calendar page with entry create_calendar
        FixUtil.openPage(chat.baseLayout.getWebParent(), AuxiCalendarPage.class, TaskActivity.class, "新建日程",
                jsonOf("entry", "create_calendar"));
        ActivityController<TaskActivity> calendarPage = Messaging.startNext(TaskActivity.class);
        chatPage.pause().stop();
        TaskActivity calendar = calendarPage.get();
        ((EditText) calendar.findViewById(R.id.et_title)).setText("周会");
        ((EditText) calendar.findViewById(R.id.et_location)).setText("三楼会议室");
        calendar.findViewById(R.id.btn_new).performClick();
        assertTrue(MainRun.runUntil(calendar::isFinishing, 30000));
        calendarPage.pause().stop().destroy();
        chatPage.restart().start().resume();

        // the chat posts it as a schedule message (ctype 6) holding the new event's id
        assertTrue(MainRun.runUntil(() -> row(uid, "周会") != null, 30000));
        JsonModal row = row(uid, "周会");
        assertEquals(6, row.optInt("ctype"));
        JsonModal extras = row.asModal("extras");
        assertTrue(extras != null && extras.hasLength("eid"));
    }

    @Test
    public void aPrivateChatOpenedForAPersonIsCreatedAndTakesText() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        String uid = ((CoreInfo) main.getSetting()).getUid();
        // a person found by phone number, and their "message" button (AssistUtil.openChat "uid:<uid>")
        String lisi = ContactUtil.getContact(main, main.getSetting(), 2, "13800000002", true).getString("uid");
        FixUtil.openChatting(main.baseLayout.getWebParent(), lisi, null, 0, true);
        ChatActivity chat = Messaging.startNext(ChatActivity.class).get();
        assertTrue(MainRun.runUntil(() -> chat.getChatAdapter() != null, 30000));
        String chatId = chat.getChatAdapter().getChatId();
        assertEquals(chatId, ((CoreInfo) main.getSetting()).getChatIdForUid(lisi));

        assertTrue(MainRun.runUntil(() -> send(chat, uid, "你好") != null, 10000));
        // it went out on the chat link and came back from the broker (read, 2)
        assertTrue(MainRun.runUntil(() -> row(uid, chatId, "你好").optInt("status") == 2, 30000));
    }

    /** A folder made in the user's cloud, then the group chat's extension panel's cloud entry tapped: the cloud pick. */
    private AuxiActivity cloudPick(MainActivity main, String folder) throws Exception {
        Messaging.call(main, "storage.create", jsonOf("etype", 0).put("title", folder));
        ChatActivity chat = openGroup(main).get();
        chat.findViewById(R.id.btn_ext).performClick();
        MainRun.runUntil(() -> false, 500); // the panel lays its pages out
        View cloud = find(chat.findViewById(R.id.fl_extension), "云盘");
        assertTrue(MainRun.texts(chat.findViewById(R.id.fl_extension)), cloud != null);
        ((View) cloud.getParent()).performClick();
        return Messaging.startNext(AuxiActivity.class).get();
    }

    @Test
    public void theExtensionPanelsCloudEntryOpensTheCloudPick() throws Exception {
        AuxiActivity pick = cloudPick(Messaging.login("13800000001", "Zs@123456"), "周报");
        // the cloud pick: its two tabs, my files first and listed (a list answered after the test lays it out in the next)
        assertTrue(MainRun.runUntil(() -> MainRun.texts(pick.getWindow().getDecorView()).matches("(?s).*我的文件\n部门文件.*周报.*"), 10000));
    }

    @Test
    public void backWhileAFolderIsListingShowsItsParentAgain() throws Exception {
        AuxiActivity pick = cloudPick(Messaging.login("13800000001", "Zs@123456"), "月报");
        View decor = pick.getWindow().getDecorView();
        assertTrue(MainRun.runUntil(() -> find(decor, "月报") != null, 10000));
        // into the folder, and back before its listing answers: the root is listed again
        ((View) find(decor, "月报").getParent().getParent()).performClick();
        MainRun.find(decor, FixCoreView.class).onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(MainRun.runUntil(() -> find(decor, "月报") != null, 10000));
    }

    @Test
    public void aCloudShareSentToTheChatIsExtractedFromIt() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        JsonModal entry = (JsonModal) Messaging.call(main, "storage.create", jsonOf("etype", 0).put("title", "合同"));
        // a share for ever without a code (the share overlay's defaults), posted to the group as the cloud pages post it
        JsonModal share = (JsonModal) Messaging.call(main, "storage.createShare", jsonOf("entryId", entry.getString("id")));
        JsonModal message = jsonOf("ctype", 11).put("content", "合同");
        message.push("extras", share.toClass(StorageEntryShareInfo.class));
        ChatHandler.sendToChat(main, GROUP, 1, message.pop());
        ChatActivity chat = openGroup(main).get();
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        assertTrue(MainRun.texts(rv), MainRun.runUntil(() -> find(rv, "永久有效") != null, 10000));
        ((View) find(rv, "永久有效").getParent()).performClick();
        AuxiActivity page = Messaging.startNext(AuxiActivity.class).get();
        // 关闭 shows once the extract has answered
        assertEquals(View.GONE, page.findViewById(R.id.btn_close).getVisibility());
        page.findViewById(R.id.btn_extract).performClick();
        assertTrue(MainRun.runUntil(() -> page.findViewById(R.id.btn_close).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void theEmojiDeleteKeyTakesASelectionMadeBackwards() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        ChatActivity chat = openGroup(main).get();
        EditText input = chat.findViewById(R.id.et_input);
        input.setText("你好啊");
        input.setSelection(3, 1); // the anchor after the cursor
        chat.findViewById(R.id.btn_emoji).performClick();
        RecyclerView emoji = chat.findViewById(R.id.rv_emoji);
        emoji.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        emoji.layout(0, 0, 1080, 1920);
        // the panel's last key deletes the selection
        emoji.findViewHolderForAdapterPosition(emoji.getAdapter().getItemCount() - 1).itemView.performClick();
        assertEquals("你", input.getText().toString());
    }

    @Test
    public void aPullTheParentTakesOverPutsThePageBackAndFetchesNoHistory() throws Exception {
        ChatActivity chat = openGroup(Messaging.login("13800000001", "Zs@123456")).get();
        // a pull starts only with the list at its first row (a fuller chat opens at its last)
        RecyclerView rv = chat.findViewById(R.id.rv_chat);
        rv.scrollToPosition(0);
        assertTrue(MainRun.runUntil(() -> !rv.canScrollVertically(-1), 5000));
        FixCoreView core = MainRun.find(chat.getWindow().getDecorView(), FixCoreView.class);
        int top = core.getTop();
        // pulled down past the wait line, then the parent takes the gesture over (cancel instead of up)
        core.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        core.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 140, 0));
        core.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
        assertTrue(core.getTop() > top);
        core.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_CANCEL, 100, 900, 0));
        // back where it was, and the header never rests at the wait line (that is a release: history is fetched)
        PullDownView header = MainRun.find(chat.getWindow().getDecorView(), PullDownView.class);
        assertFalse(MainRun.runUntil(() -> header.getDistance() == header.getWaitDistance(), 1000));
        assertEquals(top, core.getTop());
    }

    /** The shown text view with that text under the view, or null. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static JsonModal jsonOf(String key, Object value) {
        JsonModal modal = new JsonModal(false);
        modal.put(key, value);
        return modal;
    }
}
