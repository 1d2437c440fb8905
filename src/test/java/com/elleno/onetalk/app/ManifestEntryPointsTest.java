/*
 * Drives system entry points of the app under Robolectric, with a seed user logged in through
 * Messaging.login. It covers broadcasts for the caller card, the video activity that
 * setting.openVideo starts and the audio recorder reached from the to-do sheet. Overlays are
 * counted through the shadow window manager. Media is faked by writing AMR bytes and registering
 * their duration with ShadowMediaPlayer, so the recorder and the player see the same length. The
 * recording test relies on the main looper's clock moving during runUntil, so the frames written
 * match the time recorded.
 */
package com.elleno.onetalk.app;

import static com.elleno.onetalk.MainRun.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/** The manifest's entry points as the system enters them: the caller card receiver, the X5 video player, the voice recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class ManifestEntryPointsTest {

    /**
     * Wraps JSON text in a JsonModal for bridge calls.
     */
    private static JsonModal json(String text) {
        return new JsonModal(text);
    }

    /** The system's broadcast of the phone's state (ringing with the caller's number, or idle). */
    private static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The idle broadcast carries no number, so the extra is only added when one is given.
        return number == null ? intent : intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** The views the app has added to the window manager (overlays). */
    private static List<View> overlays(Context context) {
        // The shadow window manager keeps every view added to it, so the count grows by one when
        // the card appears.
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** 97: with the caller card on, a ringing call from a known number shows its name and title until the line is idle; an unknown number shows none. */
    @Test
    public void theCallerCardShowsAKnownCallerUntilTheLineIsIdle() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        Application app = main.getApplication();
        // Turns the caller card on; "[1]" is the success answer.
        assertEquals("[1]", Messaging.call(main.baseLayout.getWebParent(), "setting.phoneAlert", json("{\"alert\":true}")));
        ShadowSettings.setCanDrawOverlays(true); // the user let the app draw over other apps
        // Counted before any broadcast, so later checks compare against views that were already
        // present.
        int before = overlays(app).size();

        // an outgoing call to a number nobody has: the lookup finds nothing, no card
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13900000009"));
        // A failed lookup leaves only this PhoneReceiver log line behind, so the test waits for it
        // and then checks that no overlay was added.
        assertTrue(MainRun.runUntil(() -> ShadowLog.getLogsForTag("PhoneReceiver").stream()
                .anyMatch(l -> l.msg.equals("calling 13900000009 not found")), 10000));
        assertEquals(before, overlays(app).size());

        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "13800000002"));
        assertTrue(MainRun.runUntil(() -> overlays(app).size() == before + 1, 10000));
        // The card is the first view added after the earlier ones, at index before.
        View card = overlays(app).get(before);
        assertEquals("李四", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("13800000002", ((TextView) card.findViewById(R.id.tv_hint)).getText().toString());
        assertEquals("工程师", ((TextView) card.findViewById(R.id.tv_desc)).getText().toString());
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        // The idle state removes the card, bringing the count back.
        assertTrue(MainRun.runUntil(() -> overlays(app).size() == before, 5000));
    }

    /** 101: setting.openVideo plays the URL in the X5 player, in landscape when the page asks for it. */
    @Test
    public void openVideoPlaysTheUrlInTheX5PlayerLandscapeOrNot() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // The nanoTime suffix makes each run's file names unique; tall is the same URL with wide
        // replaced.
        String wide = "http://127.0.0.1/cdn/wide-" + System.nanoTime() + ".mp4", tall = wide.replace("wide", "tall");
        for (String url : new String[]{wide, tall}) {
            boolean landscape = url.equals(wide);
            Messaging.call(web, "setting.openVideo", json("{\"url\":\"" + url + "\",\"landscape\":" + landscape + "}"));
            // Waits for the intent the bridge call sends before starting the next activity from
            // it.
            assertTrue(MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
            X5VideoActivity player = Messaging.startNext(X5VideoActivity.class).get();
            // Without landscape the requested orientation stays unspecified rather than portrait.
            assertEquals(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                    player.getRequestedOrientation());
            VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
            assertEquals(url, shadowOf(video).getVideoURIString());
        }
    }

    /**
     * As the microphone and encoder would: the recorder's file holds AMR-NB frames (20 ms each) for the time the main
     * looper's clock ran since start (each part's frames told apart by their filling), and the system's player reads
     * its length from them.
     */
    private static byte[] record(File file, long since, int fill) throws Exception {
        // Counts whole 20 ms steps since since: 3100 ms gives 155 frames, 450 ms gives 22.
        int frames = (int) ((SystemClock.uptimeMillis() - since) / 20);
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        // The six-byte header opens the file; the join check later skips it in the second part.
        amr.write("#!AMR\n".getBytes());
        for (int i = 0; i < frames; i++) {
            // Each frame is one 0x3C byte and 31 fill bytes, 32 in all, so a part is 6 + 32 ×
            // frames bytes and its fill byte shows which part it came from.
            amr.write(0x3C);
            for (int b = 0; b < 31; b++) amr.write(fill);
        }
        Files.write(file.toPath(), amr.toByteArray());
        // Registers frames × 20 ms as the duration for this path, so a MediaPlayer opened on the
        // file reports that length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(frames * 20, 0));
        return amr.toByteArray();
    }

    /** 103: the to-do sheet's 语音 opens the recorder; 0.4 s is refused as too short, 3.5 s with a title becomes an event with its file at the stand-in. */
    @Test
    public void aVoiceScheduleIsRecordedAndCreatedWithItsFile() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        // Granted before the recorder opens, so its microphone permission is already held.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebCoreView web = main.baseLayout.getWebParent();
        // the home page packs the to-do float beside it; its edit button opens the to-do sheet
        assertEquals("[1]", Messaging.call(web, "layout", json("{\"key\":\"AuxiRecentFloat\",\"type\":\"$p\"}")));
        ((ViewGroup) web.getParent()).findViewById(1).performClick();
        ActivityController<TransparentActivity> sheet = Messaging.startNext(TransparentActivity.class);
        sheet.get().findViewById(R.id.btn_audio).performClick();
        assertTrue(MainRun.runUntil(() -> sheet.get().isFinishing() && shadowOf(main).peekNextStartedActivity() != null, 10000));
        // The sheet finished itself after starting the recorder; driving it through pause, stop
        // and destroy ends its lifecycle before the next activity starts.
        sheet.pause().stop().destroy();
        AudioRecordingActivity recorder = Messaging.startNext(AudioRecordingActivity.class).get();
        File file = new File(recorder.getFilesDir(), recorder.getString(R.string.file_record));
        View status = recorder.findViewById(R.id.iv_status);

        // 0.4 s, paused, confirmed: too short, the page stays
        long start = SystemClock.uptimeMillis();
        // At least 400 ms gives at least 20 frames, well under the length that counts as enough.
        assertTrue(MainRun.runUntil(() -> SystemClock.uptimeMillis() - start >= 400, 10000));
        byte[] first = record(file, start, 1);
        // Tapping the status pauses the recording before it is confirmed.
        status.performClick();
        recorder.findViewById(R.id.iv_ok).performClick();
        // A too-short confirm only shows this toast and keeps the page open, so recording can
        // resume.
        assertTrue(MainRun.runUntil(() -> "录音时间过短".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // recording on to 3.5 s in all, the time shown as the main looper's clock runs
        status.performClick();
        long again = SystemClock.uptimeMillis();
        // 3.1 s on top of the first 0.4 s makes 3.5 s, which the timer shows in whole seconds as
        // 00:03.
        assertTrue(MainRun.runUntil(() -> SystemClock.uptimeMillis() - again >= 3100, 10000));
        assertEquals("00:03", ((TextView) recorder.findViewById(R.id.tv_time)).getText().toString());
        // Written over the same file with fill 2; first was kept because the file the app uploads
        // holds both parts.
        byte[] second = record(file, again, 2);
        status.performClick();
        recorder.findViewById(R.id.iv_ok).performClick();
        String title = "周报口述 " + System.nanoTime();
        ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class)).setText(title);
        MainRun.tap(android.R.id.button1);
        assertTrue(MainRun.runUntil(() -> "语音日程创建成功，请刷新".equals(ShadowToast.getTextOfLatestToast()), 20000));

        // the event at the stand-in, its file the two parts joined (the second without its AMR header)
        JsonModal found = main.getMainHttp().reqModal("notice.listEvent", null, new String[]{"keywords", title});
        JSONObject event = new JSONObject(found.toString()).getJSONArray("event").getJSONObject(0);
        JSONObject audio = event.getJSONObject("params").getJSONObject("extras").getJSONArray("files").getJSONObject(0);
        // The file's title is the recorded length in the timer's format.
        assertEquals("00:03", audio.getString("title"));
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(first);
        // The second part is appended from offset 6, past its header: the expected file is first
        // whole, then the frames of second.
        joined.write(second, 6, second.length - 6);
        try (InputStream in = new URL(((CoreInfo) main.getSetting()).getCdnUrl() + "/" + audio.getString("url")).openStream()) {
            assertArrayEquals(joined.toByteArray(), in.readAllBytes());
        }
    }
}
