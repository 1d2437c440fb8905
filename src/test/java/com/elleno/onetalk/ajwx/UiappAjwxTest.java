/*
 * Drives the uiapp.* bridge the web pages use and checks both what each call answers and what it
 * does to the app: device info and theme, login-page handoffs, scripts passed to the home page,
 * meeting recordings on disk, native title-bar colours, dialogs, activity order, cached files,
 * cookies and uploads. Most calls go through Messaging.call on the web view of a signed-in
 * MainActivity. Answers the app delivers later are caught by waiting in MainRun for the evaluated
 * script and cutting the JSON argument out of its text. The helpers prepare each case: dialog
 * shows and answers a dialog, local maps a security address to a file, record writes a recording
 * with shadowed metadata, and nextTitle opens a native page to reach its title bar.
 */
package com.elleno.onetalk.ajwx;

import static com.elleno.onetalk.Messaging.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.FullScreenActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.MainApplication;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.app.TransparentTaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.MeetingRecordSession;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.onetalk.view.AuxiAccountReadPage;
import com.elleno.social.AppState;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The web UI's glue calls (uiapp.*) as its pages make them, one test per job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class UiappAjwxTest {

    /**
     * Shows uiapp.dialog as a page does (CoreView.ajwx("cb@uiapp.dialog", json, true): on the UI thread), lets the user
     * answer it, and returns the answer the app hands back to the page's _webview_async_callback.
     */
    private static JSONObject dialog(WebCoreView web, String json, Runnable user) throws Exception {
        // Clearing the recorded scripts first ensures that the callback found below belongs to
        // this dialog and not to an earlier one.
        MainRun.scripts(web).clear();
        // The callback id cb given here is the first argument that shows up in the callback script
        // searched for below.
        web.runAjwxTask("cb@uiapp.dialog", json, true);
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 10000));
        user.run();
        // The callback script is this prefix, then the answer JSON, then ")}". The substring drops
        // the prefix and those two closing characters, e.g. …('cb',{"whichButton":-2})} yields
        // {"whichButton":-2}.
        String prefix = "if(window._webview_async_callback){_webview_async_callback('cb',";
        String js = MainRun.script(web, prefix, "", 10000);
        assertNotNull(js);
        return new JSONObject(js.substring(prefix.length(), js.length() - 2));
    }

    /** The file named by an address the app hands to a page ('//host/security/path', quoted or not). */
    private static File local(String uri) {
        // The pattern removes an optional opening quote together with //host/security, and an
        // optional closing quote, e.g. '//any/security/a/b.txt' becomes /a/b.txt.
        return new File(uri.replaceAll("^'?//[^/]+/security|'$", ""));
    }

    /** The device and user, the app's version and addresses, and the title theme before and after the user picks another. */
    @Test
    public void configAppInfoAndThemeDescribeTheSignedInApp() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // user.info supplies the uid that the device config must repeat.
        JSONObject user = new JSONObject(String.valueOf(Messaging.call(web, "user.info", null)));
        JSONObject dev = new JSONObject(String.valueOf(Messaging.call(web, "uiapp.getDevConfig", null)));
        assertEquals("onetalk", dev.getString("appId"));
        assertEquals(user.getString("uid"), dev.getString("uid"));
        // The aid and did must match what the app's CoreInfo holds for this device.
        assertEquals(((CoreInfo) main.getSetting()).getAid(), dev.getString("aid"));
        assertEquals(((CoreInfo) main.getSetting()).getDid(), dev.getString("did"));

        JSONObject app = new JSONObject(String.valueOf(Messaging.call(web, "uiapp.getAppInfo", null)));
        assertEquals("OneTalk", app.getString("appName"));
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, app.getString("versionName"));
        // Pages get scheme-relative addresses: the check URL loses /check and its http: or https:
        // prefix, leaving //host plus any port, to which the icon paths are appended.
        String home = StandIn.checkUrl().replace("/check", "").replaceAll("^https*:", "");
        assertEquals(home + "/resources/img/android/logo.png", app.getString("appIcon"));
        assertEquals(home + "/uiapp/app-icons/", app.getString("webAppIcons"));

        // The default theme before any pick. setting.theme with 2 answers [1] and changes what
        // getTheme gives back, and the second answer is the bare style object without the outer
        // style key.
        assertEquals("{\"style\":{\"textStyle\":\"white\",\"backgroundColor\":\"#1c82d3\"}}",
                String.valueOf(Messaging.call(web, "uiapp.getTheme", null)));
        assertEquals("[1]", Messaging.call(web, "setting.theme", json("theme", 2)));
        assertEquals("{\"textStyle\":\"black\",\"backgroundColor\":\"#ffffff\"}",
                String.valueOf(Messaging.call(web, "uiapp.getTheme", null)));
    }

    /** The stand-in's answer to a login by the code texted to the phone, as uiapp.loginBySms hands it to the page. */
    private static JSONArray loginBySms(WebCoreView page, String phone) throws Exception {
        // Asks for a texted code; Messaging.texted then reads back the code sent to that phone.
        assertEquals("[0]", Messaging.call(page, "user.authcode", json("address", phone)));
        String code = Messaging.texted(phone);
        // A wrong code that always differs from the real one. It must be refused with 1 before the
        // real code is tried.
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals(1, new JSONArray(String.valueOf(Messaging.call(page, "uiapp.loginBySms", json("mobile", phone, "code", wrong)))).getInt(0));
        return new JSONArray(String.valueOf(Messaging.call(page, "uiapp.loginBySms", json("mobile", phone, "code", code))));
    }

    /** The login page signs in with a texted code and hands the result back; a blocked account gets its wait, a registration without a token -1. */
    @Test
    public void theLoginPageHandsOverItsSignIn() throws Exception {
        MainActivity main = Messaging.start();
        WebCoreView page = Messaging.loginPage(main);
        // The unblock time is one minute ahead. The page gets code 10 and the wait left in
        // milliseconds, which must be above 50000 to allow for time spent between here and the
        // call.
        long until = System.currentTimeMillis() + 60000;
        JSONArray blocked = new JSONArray(String.valueOf(Messaging.call(page, "uiapp.handleLoginResult",
                new JsonModal("{\"code\":10,\"data\":{\"unblockTime\":" + until + "}}"))));
        assertEquals(10, blocked.getInt(0));
        assertTrue(blocked.getLong(1) > 50000 && blocked.getLong(1) <= 60000);
        // With no registration held, handleRegisterSuccess answers -1.
        assertEquals("[-1]", Messaging.call(page, "uiapp.handleRegisterSuccess", json()));

        JSONArray answer = loginBySms(page, "13800000002");
        assertEquals(0, answer.getInt(0));
        // Handing the successful answer's data back as a code-0 result signs the app in; the
        // registration status 1 and the uid then come from that data.
        assertEquals("[0]", Messaging.call(page, "uiapp.handleLoginResult",
                new JsonModal("{\"code\":0,\"data\":" + answer.getJSONObject(1) + "}")));
        CoreInfo info = (CoreInfo) main.getSetting();
        assertEquals(1, info.getRegStatus());
        assertEquals(answer.getJSONObject(1).getString("uid"), info.getUid());
        assertEquals("13800000002", new JSONObject(String.valueOf(Messaging.call(page, "user.info", json("reload", true)))).getString("mobile"));

        answer = loginBySms(page, "13800000003");
        // saveLogin takes the data object itself and answers a plain true instead of an array;
        // user.info with reload then shows the new account.
        assertEquals(true, Messaging.call(page, "uiapp.saveLogin", new JsonModal(answer.getJSONObject(1).toString())));
        assertEquals("13800000003", new JSONObject(String.valueOf(Messaging.call(page, "user.info", json("reload", true)))).getString("mobile"));
    }

    /** Waits until the web view evaluates the script and says whether it did. */
    private static boolean evaluates(WebCoreView web, String script) throws Exception {
        // Polls the evaluated-script list for up to 5 seconds; the text must match exactly,
        // character for character.
        return MainRun.runUntil(() -> MainRun.scripts(web).contains(script), 5000);
    }

    /** A lite page's script for the home page (a function call, an MQTT message to two users) is evaluated there. */
    @Test
    public void aLitePageHandsScriptsToTheHomePage() throws Exception {
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        WebCoreView home = main.baseLayout.getWebParent();
        WebCoreView lite = Messaging.litePage(main).get().baseLayout.getWebParent();
        // callbackHome wraps the function text in a check that the function exists, then evaluates
        // it on the home page, not on the lite page.
        assertEquals(true, Messaging.call(lite, "uiapp.callbackHome", json("func", "onVoteDone({\"id\":7})")));
        assertTrue(evaluates(home, "if(window.onVoteDone){onVoteDone({\"id\":7})}"));
        // The uid string is split on commas into uids, and every other key becomes the message,
        // here vote 7.
        assertEquals(true, Messaging.call(lite, "uiapp.sendMqttMessage", json("uid", "u1,u2", "vote", 7)));
        assertTrue(evaluates(home, "if(window.Object){(window.otHybridWeb&&otHybridWeb.sendMqttMessage("
                + "{\"uids\":[\"u1\",\"u2\"],\"message\":{\"vote\":7}}))}"));
    }

    /** A recording as the meeting recorder publishes it: a named file the system reads as video of the given length. */
    private static File record(File dir, String name, long millis) throws Exception {
        File file = new File(dir, name);
        // The bytes only give the file content. The duration and the has-video flag come from the
        // shadow retriever's metadata, keyed by absolute path, so the app reads the length given.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        return file;
    }

    /** A meeting's two recordings listed newest first, one played (a name climbing out of the folder refused), one deleted. */
    @Test
    public void meetingRecordsAreListedPlayedAndDeleted() throws Exception {
        MainActivity main = Messaging.login("13800000003", "Ww@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // A per-run event id keeps each run's record folder new, so mkdirs returns true.
        String eid = "e" + System.nanoTime();
        // The folder is derived as the app derives it, from the VID work path, the event id and
        // the signed-in uid.
        File dir = MeetingRecordSession.getRecordDirectory(new File(AssistUtil.getWorkPath(main, "VID")), eid,
                ((CoreInfo) main.getSetting()).getUid());
        assertTrue(dir.mkdirs());
        File first = record(dir, "20240115_093000.mp4", 61000);
        File second = record(dir, "20240116_100500.mp4", 125000);

        JSONArray list = new JSONArray(String.valueOf(Messaging.call(web, "uiapp.getRecordList", json("eid", eid))));
        assertEquals(2, list.length());
        // The later-named recording comes first. Its date is formatted from the time in its name,
        // and its duration is the metadata value as text.
        assertEquals(second.getName(), list.getJSONObject(0).getString("source"));
        assertEquals("2024年01月16日 10:05", list.getJSONObject(0).getString("date"));
        assertEquals("125000", list.getJSONObject(0).getString("duration"));
        // The size in extras is the file's byte length on disk.
        assertEquals(first.length(), list.getJSONObject(1).getJSONObject("extras").getLong("size"));

        // A source that climbs out of the folder with ../ is refused with [1] and starts nothing;
        // the plain name answers [0] and opens the player.
        assertEquals("[1]", Messaging.call(web, "uiapp.playRecord", json("eid", eid, "source", "../" + first.getName())));
        assertEquals("[0]", Messaging.call(web, "uiapp.playRecord", json("eid", eid, "source", first.getName())));
        assertTrue(MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the recording's absolute path inside a JSON string in extra_data.
        assertEquals(first.getAbsolutePath(), new JSONObject(player.getStringExtra("extra_data")).getString("path"));

        // Deleting removes the file from disk, and the next listing holds only the remaining
        // recording.
        assertEquals("[0]", Messaging.call(web, "uiapp.deleteRecord", json("eid", eid, "source", second.getName())));
        assertFalse(second.exists());
        list = new JSONArray(String.valueOf(Messaging.call(web, "uiapp.getRecordList", json("eid", eid))));
        assertEquals(1, list.length());
        assertEquals(first.getName(), list.getJSONObject(0).getString("source"));
    }

    /** The title bar of the next native page the web UI opens (AuxiTitleBarT1). */
    private static TextView nextTitle(WebCoreView web) throws Exception {
        // Opens the account read page natively, so that the title bar of its AuxiActivity can be
        // inspected; the title must appear within 10 seconds.
        FixUtil.openPage(web, AuxiAccountReadPage.class, "手机账号", null);
        Activity page = Messaging.startNext(AuxiActivity.class).get();
        assertTrue(MainRun.runUntil(() -> page.findViewById(R.id.title_bar_t1_text) != null, 10000));
        return page.findViewById(R.id.title_bar_t1_text);
    }

    private static int background(View view) {
        // Works only while the background is a ColorDrawable; any other drawable throws
        // ClassCastException here.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The native pages' title bars take the colours the web UI sets, set without colours the default comes back; the status bar takes its colour. */
    @Test
    public void titleBarPropsColourTheNativePagesTitles() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        assertEquals(true, Messaging.call(web, "uiapp.setTitleBarProps", json("titleBarColor", "#336699", "titleBarTextColor", "#222222")));
        TextView title = nextTitle(web);
        // Colours given as #RRGGBB come back fully opaque, so #336699 reads as 0xff336699.
        assertEquals(0xff336699, background((View) title.getParent()));
        assertEquals(0xff222222, title.getCurrentTextColor());

        // Calling without colours brings back the title_wrap resource colour; the text colour is
        // only checked to no longer be the one set before.
        assertEquals(true, Messaging.call(web, "uiapp.setTitleBarProps", json()));
        title = nextTitle(web);
        assertEquals(main.getResColor(R.color.title_wrap), background((View) title.getParent()));
        assertNotEquals(0xff222222, title.getCurrentTextColor());

        // the status bar's tint, laid over the top of the window, takes the web UI's colour
        assertEquals(true, Messaging.call(web, "uiapp.setSysBarProp", json("statusBarColor", "#112233")));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The tint view is taken to be the decor view's last child.
        assertEquals(0xff112233, background(decor.getChildAt(decor.getChildCount() - 1)));
    }

    /** The page's buttons in their order; the one tapped is answered as whichButton, a cancelled dialog as -4. */
    @Test
    public void aDialogAnswersTheButtonTappedOrItsCancel() throws Exception {
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // The two buttons land on button1 and button2 in the order they are listed.
        JSONObject tapped = dialog(web, "{\"title\":\"新版本\",\"message\":\"现在更新吗？\","
                + "\"buttons\":[{\"text\":\"稍后\"},{\"text\":\"更新\"}]}", () -> {
            assertEquals("稍后", ((TextView) MainRun.dialog().findViewById(android.R.id.button1)).getText().toString());
            assertEquals("更新", ((TextView) MainRun.dialog().findViewById(android.R.id.button2)).getText().toString());
            MainRun.tap(android.R.id.button2);
        });
        // Tapping the second button answers -2, Android's DialogInterface.BUTTON_NEGATIVE.
        assertEquals(-2, tapped.getInt("whichButton"));
        // A dialog with only a message and positiveText still shows; cancelling it instead of
        // tapping a button answers -4.
        JSONObject cancelled = dialog(web, "{\"message\":\"现在更新吗？\",\"positiveText\":\"更新\"}",
                () -> MainRun.dialog().cancel());
        assertEquals(-4, cancelled.getInt("whichButton"));
    }

    /** Whether the app is in front, the home brought before or behind a lite page, and the home rendered anew with the user reloaded. */
    @Test
    public void windowStateFollowsTheAppsActivities() throws Exception {
        // Robolectric keeps AppState's static instance from an earlier test's application, which this application's
        // onCreate then leaves in place: it is made again for this application as MainApplication.onCreate makes it.
        Application app = RuntimeEnvironment.getApplication();
        AppState.unregister(app);
        // The third argument is true when XGEvent reports no arrival support.
        AppState.register(app, (MainApplication) app, !XGEvent.isSupportArrived());
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        ActivityController<TaskActivity> lite = Messaging.litePage(main);
        WebCoreView liteWeb = lite.get().baseLayout.getWebParent();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main); // covered by the lite page
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // With main stopped but the lite page still resumed, the app still counts as being in
        // front.
        assertEquals(true, Messaging.call(liteWeb, "uiapp.isAppForeground", null));
        lite.pause().stop(); // the user goes to the launcher
        // Once the lite page stops as well, no activity is visible and the answer turns false.
        assertEquals(false, Messaging.call(liteWeb, "uiapp.isAppForeground", null));

        // frontMain starts MainActivity from the lite page with only REORDER_TO_FRONT set, so the
        // existing instance moves up instead of a new one being created.
        assertEquals(true, Messaging.call(liteWeb, "uiapp.frontMain", null));
        Intent front = shadowOf(lite.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        WebCoreView home = main.baseLayout.getWebParent();
        // behindMain does the reverse from the home page, bringing the TaskActivity forward with
        // the same single flag.
        assertEquals(true, Messaging.call(home, "uiapp.behindMain", null));
        Intent behind = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), behind.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, behind.getFlags());

        // the profile changed at the server (another of the user's devices): refresh reloads it and renders the home anew
        String token = new JSONArray(String.valueOf(Messaging.call(home, "user.getAccessToken", null))).getString(0);
        String desc = "在外地出差 " + System.nanoTime();
        HttpURLConnection put = (HttpURLConnection) new URL(StandIn.checkUrl().replace("/check", "/svc/user.account")).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("x-access-token", token);
        put.setDoOutput(true);
        put.getOutputStream().write(new JSONObject().put("description", desc).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
        // The layout before the refresh is kept; the refresh counts as done once baseLayout is
        // replaced, and user.info then shows the description set on the server.
        Object layout = main.baseLayout;
        assertEquals(true, Messaging.call(home, "uiapp.refresh", null));
        assertTrue(MainRun.runUntil(() -> main.baseLayout != layout, 10000));
        assertEquals(desc, new JSONObject(String.valueOf(Messaging.call(home, "user.info", null))).getString("description"));
    }

    /** A page's files: a cache file written, appended, read and deleted; cookies cleared; a file picked in the system picker uploaded. */
    @Test
    public void filesAreCachedClearedAndUploaded() throws Exception {
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String name = "draft-" + System.nanoTime() + ".txt";
        // cacheFile answers the file's address in an array; local turns that into a path to read
        // the file directly.
        JSONArray written = new JSONArray(String.valueOf(Messaging.call(web, "uiapp.cacheFile", json("name", name, "content", "第一行\n"))));
        File file = local(written.getString(0));
        assertEquals("第一行\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // With append the content is added at the end instead of replacing it; a call with only
        // the name reads the whole content back.
        Messaging.call(web, "uiapp.cacheFile", json("name", name, "content", "第二行", "append", true));
        assertEquals("[\"第一行\\n第二行\"]", String.valueOf(Messaging.call(web, "uiapp.cacheFile", json("name", name))));
        assertEquals(true, Messaging.call(web, "uiapp.cacheFile", json("name", name, "delete", true)));
        assertFalse(file.exists());
        // After deletion, reading the name answers [null] rather than failing.
        assertEquals("[null]", String.valueOf(Messaging.call(web, "uiapp.cacheFile", json("name", name))));

        String site = StandIn.checkUrl().replace("/check", "/web/index.html");
        CookieManager.getInstance().setCookie(site, "session=abc");
        // clearCache with cookie set to true must leave no cookie for the site.
        assertEquals(true, Messaging.call(web, "uiapp.clearCache", json("cookie", true)));
        assertEquals(null, CookieManager.getInstance().getCookie(site));

        // the system picker answers with a document of the downloads provider
        byte[] data = ("会议纪要 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        // A per-run document id, so the stream registered with the shadow content resolver is the
        // one served for this uri.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/msf%3A" + System.nanoTime() % 100000);
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(data));
        // uploadFile with system set to true starts a TransparentTaskActivity, which asks for a
        // chooser result; the result carrying the picked uri is then fed back to that activity.
        assertEquals(true, Messaging.call(web, "uiapp.uploadFile", json("system", true)));
        assertTrue(MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        TransparentTaskActivity task = Messaging.startNext(TransparentTaskActivity.class).visible().get();
        assertTrue(MainRun.runUntil(() -> shadowOf(task).peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult chooser = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(task).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        String prefix = "if(window._ot_upload_call){_ot_upload_call(";
        // Waits up to 20 seconds for an upload callback whose text includes status 2, skipping
        // earlier calls; its argument is an array whose first element holds url and uri.
        String js = MainRun.script(web, prefix, "\"status\":2", 20000);
        assertNotNull(js);
        JSONObject uploaded = new JSONArray(js.substring(prefix.length(), js.length() - 2)).getJSONObject(0);
        // The uploaded url is relative to the /cdn/ path beside the check address, and its bytes
        // must equal the picked data.
        try (InputStream in = new URL(StandIn.checkUrl().replace("/check", "/cdn/") + uploaded.getString("url")).openStream()) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // The uri points at the app's local copy of the picked document, which must exist and is
        // removed here.
        assertTrue(local(uploaded.getString("uri")).delete()); // the picked document's copy
    }
}
