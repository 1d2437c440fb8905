/*
 * Pushes alert messages (ctype 240) through XGToMiPush and follows them to AlertActivity. push
 * builds the alert JSON, waits until a new notification sits under id 3, and starts the activity
 * from that notification's saved intent, so each test gets the page a tap would open. The tests
 * check the title and content, that the back and open buttons finish the page, and that the open
 * button, or an alert with only a url, starts an activity whose extra_data carries the link under
 * x5. They also check that a calendar event created through AjwxUtil reminds as an alert.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.AlertActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.XGToMiPush;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Locale;

/**
 * A pushed alert opens the alert page (AuxiAlertPage under the title bar AuxiTitleBarT1): the bar shows the
 * alert's title and its back button closes the page; the "open" button opens the alert's link and closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class AlertPageTest {

    /**
     * The alert JSON is built by concatenation, so id, title and url must hold no quote or
     * backslash. Its time is now, and it has two buttons: open with the url, and close.
     */
    private static ActivityController<AlertActivity> push(String id, String title, String url) throws Exception {
        String alert = "{\"ctype\":240,\"msgId\":\"" + id + "\",\"title\":\"" + title + "\",\"content\":\"今晚十点机房停电检修\","
                + "\"extras\":{\"alert\":{\"mode\":1,\"time\":" + System.currentTimeMillis() + ",\"view\":{\"style\":0,\"btns\":["
                + "{\"type\":\"open\",\"title\":\"查看\",\"url\":\"" + url + "\"},{\"type\":\"close\",\"title\":\"知道了\"}]}}}}";
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Whatever already sits under id 3, so that a repeated push is accepted only once a
        // different notification object replaces it.
        Notification before = manager.getNotification(3);
        MiPushMessage message = new MiPushMessage();
        message.setContent(alert);
        new XGToMiPush().onReceivePassThroughMessage(app, message);
        // with the app in front the alert comes as a notification (id 3) whose intent opens the alert page
        assertTrue(MainRun.runUntil(() -> manager.getNotification(3) != null && manager.getNotification(3) != before, 20000));
        // getSavedIntent gives the intent the PendingIntent wraps; its component must be
        // AlertActivity.
        Intent intent = shadowOf(manager.getNotification(3).contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, and visible attaches the window so views can be
        // clicked and read.
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().visible();
    }

    @Test
    public void aCalendarReminderComesAsAnAlert() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // an event made as the new-event page makes it, starting in a minute, reminded a minute before
        JsonModal event = new JsonModal(false);
        event.put("title", "评审会");
        // Year, month, day, hour, minute and second digits with no separators, one minute from
        // now; with alertAdvance 1 the reminder falls due at about the present moment.
        event.put("begin", String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis() + 60000));
        event.put("alertAdvance", 1);
        Messaging.Answer created = new Messaging.Answer();
        // created.done is set when the task answers, and only then is the notification awaited.
        AjwxUtil.runAjwxTask(main, "cb@notice.createEvent", event, created);
        assertTrue(MainRun.runUntil(() -> created.done, 20000));

        // The reminder comes under the same notification id 3 that pushed alerts use.
        assertTrue(MainRun.runUntil(() -> manager.getNotification(3) != null, 20000));
        Intent intent = shadowOf(manager.getNotification(3).contentIntent).getSavedIntent();
        AlertActivity page = Robolectric.buildActivity(AlertActivity.class, intent).setup().visible().get();
        String shown = MainRun.texts(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains("日程提醒") && shown.contains("评审会"));
    }

    @Test
    public void aPushedAlertShowsItsPageWhoseButtonsAnswerIt() throws Exception {
        // a user of its own: a seed user's alert pushed in the last minute (the reminder above) is replayed at sign-in
        MainActivity main = Messaging.newUser();
        // The link is StandIn.checkUrl with its /check path replaced by /notice.html.
        String link = StandIn.checkUrl().replace("/check", "/notice.html");

        ActivityController<AlertActivity> first = push("a0000001", "停电通知", link);
        AlertActivity page = first.get();
        assertEquals("停电通知", ((TextView) page.findViewById(R.id.title_bar_t1_text)).getText().toString());
        assertEquals("今晚十点机房停电检修", ((TextView) page.findViewById(R.id.tv_content)).getText().toString());
        String shown = MainRun.texts(page.getWindow().getDecorView());
        assertTrue(shown, shown.contains("查看") && shown.contains("知道了"));
        // title_bar_t1_btn1 is the title bar's back button; a click must finish the page.
        page.findViewById(R.id.title_bar_t1_btn1).performClick();
        assertTrue(page.isFinishing());
        // The first page is taken through its lifecycle to destruction before the second push.
        first.pause().stop().destroy();

        page = push("a0000002", "会议通知", link).get();
        RecyclerView buttons = page.findViewById(R.id.rv_btn);
        // Position 0 is the first button in the alert JSON, the open one.
        buttons.findViewHolderForAdapterPosition(0).itemView.performClick(); // 查看
        assertTrue(page.isFinishing());
        AlertActivity second = page;
        // The link may be started from the main activity or from the alert page, so both are
        // polled; the array carries the found intent out of the lambda.
        Intent[] web = new Intent[1];
        assertTrue("the link did not open", MainRun.runUntil(() -> (web[0] = shadowOf(main).getNextStartedActivity()) != null
                || (web[0] = shadowOf(second).getNextStartedActivity()) != null, 10000));
        // extra_data is JSON whose x5 field holds the URL to load.
        assertEquals(link, new JsonModal(web[0].getStringExtra("extra_data")).optString("x5")); // the web page of the link
    }

    @Test
    public void aPushedAlertWithOnlyALinkOpensTheLink() throws Exception {
        MainActivity main = Messaging.newUser();
        String link = StandIn.checkUrl().replace("/check", "/notice.html");
        // This alert has no view or buttons, only a url under alert.
        String alert = "{\"ctype\":240,\"msgId\":\"a0000003\",\"title\":\"升级通知\",\"content\":\"详见链接\","
                + "\"extras\":{\"alert\":{\"mode\":1,\"time\":" + System.currentTimeMillis() + ",\"url\":\"" + link + "\"}}}";
        // Drains the activities started earlier, so the next one seen comes from this push.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        MiPushMessage message = new MiPushMessage();
        message.setContent(alert);
        new XGToMiPush().onReceivePassThroughMessage(RuntimeEnvironment.getApplication(), message);
        Intent[] web = new Intent[1];
        assertTrue("the link did not open", MainRun.runUntil(() -> (web[0] = shadowOf(main).getNextStartedActivity()) != null, 10000));
        assertEquals(link, new JsonModal(web[0].getStringExtra("extra_data")).optString("x5"));
    }
}
