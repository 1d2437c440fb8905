/*
 * Exercises the settings calls that a signed-in web page makes through Messaging.call.
 * setting.feedback is checked by finding its mailed report in the mail list served beside the
 * check address. setting.mapBoard and setting.delBoard are run on a board key made unique for each
 * run. BgLocService gets two watchers before it has started. The feedback and board tests sign in
 * with Messaging.login first; the location test drives the service straight from the Robolectric
 * application. key builds the one-entry JsonModal argument that the setting calls read.
 */
package com.elleno.onetalk.ajwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.BgLocService;
import com.elleno.util.AjwxPost;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The feedback service, called by the web UI of a signed-in user: a report mailed, a board mapped and dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class SettingAjwxTest {

    /**
     * Builds a one-entry JsonModal argument, e.g. key("key", "fb-123") for the board calls or
     * key("description", text) for feedback.
     */
    private static JsonModal key(String name, Object value) {
        JsonModal modal = new JsonModal(false);
        modal.put(name, value);
        return modal;
    }

    /** The one board address setting.mapBoard answers for the key. */
    private static String mapBoard(WebCoreView web, String board) throws Exception {
        // String.valueOf turns a null answer into the text "null", which the JSONArray constructor
        // rejects, so a missing answer fails here rather than at the length check.
        JSONArray answer = new JSONArray(String.valueOf(Messaging.call(web, "setting.mapBoard", key("key", board))));
        assertEquals(1, answer.length());
        return answer.getString(0);
    }

    @Test
    public void feedbackMailsAReportWithTheDescriptionAndTheUser() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        // System.nanoTime makes the description unique, so the mail search below cannot match a
        // report left by an earlier run.
        String desc = "会议中听不到声音 " + System.nanoTime();
        Object answer = Messaging.call(main.baseLayout.getWebParent(), "setting.feedback", key("description", desc));
        // The pattern accepts [true,'…'] with any non-empty quoted second element; what that
        // element holds is not checked.
        assertTrue(String.valueOf(answer), String.valueOf(answer).matches("\\[true,'.+'\\]"));

        JSONObject report = null;
        // The mail list is on the same host as the check address, with /check swapped for /mail.
        // Every mail is scanned, and the last one whose text holds the description is kept.
        try (InputStream in = new URL(StandIn.checkUrl().replace("/check", "/mail")).openStream()) {
            JSONArray mails = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < mails.length(); i++) {
                if (mails.getJSONObject(i).getString("text").contains(desc)) report = mails.getJSONObject(i);
            }
        }
        assertNotNull(report);
        // The report must name the signed-in user by the uid held in the app's CoreInfo setting.
        assertTrue(report.getString("text").contains(((CoreInfo) main.getSetting()).getUid()));
    }

    @Test
    public void aBoardKeepsItsAddressUntilDropped() throws Exception {
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // A fresh key each run, so the first mapBoard below creates the mapping rather than
        // finding an old one.
        String board = "fb-" + System.nanoTime();
        String first = mapBoard(web, board);
        assertTrue(first, first.contains("/board/"));
        // Mapping the same key a second time must give back the same address, not a new one.
        assertEquals(first, mapBoard(web, board));
        // The first drop answers [true]; dropping the now-unknown key again answers [false], so
        // delBoard reports whether a mapping existed.
        assertEquals("[true]", Messaging.call(web, "setting.delBoard", key("key", board)));
        assertEquals("[false]", Messaging.call(web, "setting.delBoard", key("key", board)));
    }

    /** Two pages watch the location in the background (setting.watchLoc) before the location service has started: both get it. */
    @Test
    public void twoBackgroundWatchersAskingBeforeTheServiceStartsBothGetTheLocation() {
        Application app = RuntimeEnvironment.getApplication();
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        // Casting the list's add method to AjwxPost makes each delivered answer an appended entry,
        // so deliveries can be counted per watcher.
        BgLocService.require(app, (AjwxPost) first::add, 1);
        BgLocService.require(app, (AjwxPost) second::add, 2);
        // The service is built from the start intent that require queued on the application, so it
        // runs with the intent it would get from the system; create and then startCommand go
        // through its normal start path.
        ServiceController<BgLocService> service = Robolectric.buildService(BgLocService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // A single fix is delivered straight to the service; each watcher must then hold exactly
        // one answer, so neither request made before the start was lost or answered twice.
        service.get().onLocationChanged(fix);
        // The service is torn down before the counts are read, so an extra answer sent while
        // stopping would also fail the checks.
        service.destroy();
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }
}
