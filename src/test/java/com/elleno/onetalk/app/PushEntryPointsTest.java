/*
 * Checks two ways a push reaches the user through Android notifications instead of the web UI,
 * each test in a fresh process through the rule. pushAlert packs an alert into a binary notice
 * frame and publishes it from a throwaway MQTT client to the user's own topic, so the app's
 * existing link receives it as it would any notice. The first test reads the results through the
 * shadow NotificationManager and plays the user's tap by sending the content intent. The second
 * finds the RtcService start that sign-in queued, runs it through a ServiceController, tears down
 * the main page so the service attaches to signalling itself, then has a second party invite and
 * cancel while notification 0 is watched. Every check polls with MainRun.runUntil because delivery
 * is asynchronous.
 */
package com.elleno.onetalk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.RtcParty;
import com.elleno.onetalk.util.RtcService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Pushes that reach the user outside the web UI: an alert popped up from the chat link, a call kept by RtcService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class PushEntryPointsTest {

    /** Each test as a process of its own: no chat link or hold on notices an earlier test's app left. */
    @Rule
    public final MainRun.NewProcess process = new MainRun.NewProcess();

    /**
     * Looked up on each call, so it follows whatever application the current test's process holds.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The text of the notification with that id, or null when none is shown. */
    private static String shown(int id) {
        Notification n = notifications().getNotification(id);
        // String.valueOf turns a notification without EXTRA_TEXT into the text "null", so null
        // comes back only when no notification has that id.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * An alert (ctype 240) pushed to the user as the servers push notices: a notice frame (kind 0), published on a
     * second link of the user to its own topic, which the broker hands to the app's link.
     */
    private static void pushAlert(CoreInfo me, String msgId, String title, String content, long time) throws Exception {
        // The JSON is built by concatenation with no escaping, so msgId, title and content must
        // not contain quotes or backslashes; time under extras.alert is the field the first test
        // backdates by an hour.
        String alert = "{\"ctype\":240,\"msgId\":\"" + msgId + "\",\"title\":\"" + title + "\",\"content\":\"" + content
                + "\",\"extras\":{\"alert\":{\"mode\":1,\"time\":" + time + ",\"view\":{\"style\":1,\"btns\":["
                + "{\"type\":\"close\",\"title\":\"知道了\"}]}}}}";
        byte[] json = alert.getBytes(StandardCharsets.UTF_8);
        UUID cid = UUID.randomUUID();
        // Frame layout: the kind byte 0, the random UUID as two longs (16 bytes), an 8-byte send
        // time, then the JSON; 1 + 8 + 8 + 8 = 25, so a 100-byte JSON fills a 125-byte buffer
        // exactly.
        byte[] frame = ByteBuffer.allocate(25 + json.length).put((byte) 0).putLong(cid.getMostSignificantBits())
                .putLong(cid.getLeastSignificantBits()).putLong(System.currentTimeMillis()).put(json).array();
        // The client id is unique per call because an MQTT broker drops an existing session with
        // the same id, which could cut off the app's own link; memory persistence writes nothing
        // to disk.
        MqttClient link = new MqttClient(me.getMqttUrl(), "alerts-" + System.nanoTime(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // The user's access token as user name makes this connection the same user as the app,
        // which is what lets it publish to the user's topic.
        options.setUserName(me.getA2Token().getAccessToken());
        link.connect(options);
        // QoS 1, not retained: the broker acknowledges it before publish returns, and it is not
        // replayed to later subscribers such as the app's next connection.
        link.publish("user/" + me.getUid(), frame, 1, false);
        link.disconnect();
        link.close();
    }

    @Test
    public void anAlertPopsUpOnceAndAnHourOldOneIsAPlainNotice() throws Exception {
        MainActivity main = Messaging.newUser();
        CoreInfo me = main.getSetting();
        Application app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix keeps the id distinct across runs, so an alert already seen under
        // that id cannot make the first push look like a duplicate.
        String msgId = "pop" + System.nanoTime();
        pushAlert(me, msgId, "台风预警", "今晚全员居家办公", System.currentTimeMillis());
        // a notification (id 3) whose intent, as the user taps it, opens the popup with the alert
        assertTrue(MainRun.runUntil(() -> notifications().getNotification(3) != null, 20000));
        Notification alert = notifications().getNotification(3);
        // Sending the intent stands in for the tap; Robolectric only records the started activity,
        // so the popup is built below from the recorded intent.
        alert.contentIntent.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertPopActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume; visible attaches the window so the view lookups
        // below find laid-out views.
        ActivityController<AlertPopActivity> pop = Robolectric.buildActivity(AlertPopActivity.class, intent).setup().visible();
        assertEquals("台风预警", ((TextView) pop.get().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("今晚全员居家办公", ((TextView) pop.get().findViewById(R.id.tv_content)).getText().toString());
        assertEquals("知道了", MainRun.texts(pop.get().findViewById(R.id.rv_btn)).trim());
        // The popup is torn down before the next pushes so nothing it still holds affects the
        // checks that follow.
        pop.pause().stop().destroy();

        // the same alert again is dropped; one sent an hour ago comes after it, as a plain notice
        pushAlert(me, msgId, "台风预警", "今晚全员居家办公", System.currentTimeMillis());
        // Backdated by 3600000 ms, one hour, which is expected to arrive as a plain notice with id
        // 0 instead of a popup.
        pushAlert(me, "old" + System.nanoTime(), "暴雨预警", "昨晚的暴雨预警已解除", System.currentTimeMillis() - 3600000);
        // Only the second push is waited for; publish returned only after the broker acknowledged
        // the first push, so by the time the second shows, the repeat has had its turn too.
        assertTrue(MainRun.runUntil(() -> "昨晚的暴雨预警已解除".equals(shown(0)), 20000));
        // Notification 3 is gone after the popup, and the repeated alert has not posted it again.
        assertNull(notifications().getNotification(3));
        // The first popup's intent was already taken from the queue above, so any intent here
        // would come from the repeat or the old alert.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The system starts the service the sign-in asked for and, later, ends the main page the user left. */
    @Test
    public void rtcServiceTurnsAnInviteIntoANotificationUntilCancelled() throws Exception {
        MainActivity main = Messaging.newUser();
        CoreInfo me = main.getSetting();
        // A second user on the signalling, used to send the invite and the cancel; it is closed in
        // the finally block.
        RtcParty lisi = RtcParty.attach(main, "13800000002", "Ls@123456", "party-" + System.nanoTime());
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        // Sign-in may start other services first; the loop pops started intents until it finds
        // RtcService's, leaving null if the queue runs out.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !RtcService.class.getName().equals(start.getComponent().getClassName()));
        assertNotNull("the sign-in starts RtcService", start);
        // startCommand(0, 1) delivers the start with no flags and start id 1, as the first start
        // of the service would.
        ServiceController<RtcService> service = Robolectric.buildService(RtcService.class, start).create().startCommand(0, 1);
        try {
            // it waits while the app's page is up; once the page is gone it attaches to the signalling itself
            assertTrue(MainRun.runUntil(() -> ReflectionHelpers.getStaticField(RtcService.class, "waitLock") != null, 10000));
            Instrumentation system = InstrumentationRegistry.getInstrumentation();
            // Pause, stop and destroy in the order the system uses, so the service sees the page
            // leave exactly as it would on a device.
            system.callActivityOnPause(main);
            system.callActivityOnStop(main);
            system.callActivityOnDestroy(main);
            // (its log tells when the signalling took it)
            assertTrue(MainRun.runUntil(() -> ShadowLog.getLogsForTag("RtcService").stream()
                    .anyMatch(log -> "client attach".equals(log.msg)), 20000));

            String sid = "keep-" + System.nanoTime();
            // The invitee is addressed as "uid:" followed by the user's uid, the same form the
            // call tests use.
            lisi.emit(new JSONObject().put("type", "invite").put("sid", sid).put("invitee", "uid:" + me.getUid()));
            assertTrue(MainRun.runUntil(() -> "视频通话邀请：李四".equals(shown(0)), 20000));
            lisi.emit(new JSONObject().put("type", "cancel").put("sid", sid).put("reason", 21));
            // A cancel for the same sid removes notification 0.
            assertTrue(MainRun.runUntil(() -> shown(0) == null, 20000));
        } finally {
            // In finally, so a failed assertion still stops the service and closes the party's
            // connection before the next test's process starts.
            RtcService.check(false);
            service.destroy();
            lisi.closeBlocking();
        }
    }
}
