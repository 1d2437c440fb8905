/*
 * Exercises the media-related bridge calls of the app's web pages under Robolectric, against the
 * server whose address StandIn.checkUrl gives. Tests sign in with Messaging.login and reach a page
 * either through the home activity's web parent or through openLite, which opens a lite app. They
 * then call actions directly, or start them and poll the answer's done flag. Pickers and the
 * recorder are answered by delivering results to the shadow activity that started them, found
 * through started. Uploads are checked by fetching the bytes back with cdn, and downloads by first
 * putting files there with upload or send. MediaRows stands in for the media store as an in-memory
 * table, so selectMedia reads rows the test inserted.
 */
package com.elleno.onetalk.ajwx;

import static com.elleno.onetalk.MainRun.find;
import static com.elleno.onetalk.Messaging.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.AudioRecordingActivity;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.view.AuxiThirdView;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The web UI's media jobs: the user picker and the pickers that upload (from a lite app's page), the media store
 * listed, files saved to the public folders, progress dialogs, and the CDN's files downloaded and opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class MediaAjwxTest {

    /** Starts a bridge call as a page does, without waiting for its answer. */
    private static Messaging.Answer start(WebCoreView web, String action, JsonModal data) {
        Messaging.Answer answer = new Messaging.Answer();
        // The cb@ prefix makes the call answer later into answer, whose done flag the tests poll.
        AjwxUtil.runAjwxTask(web, "cb@" + action, data, answer);
        return answer;
    }

    /**
     * The activity's web page, shown. Robolectric's WebView takes no frame (its provider's setFrame does nothing), so
     * the page is told its first size as the provider tells it; a page that waits for it loads its address then.
     */
    private static <T extends WebCoreView> T shown(Activity activity, Class<T> type) throws Exception {
        View window = activity.getWindow().getDecorView();
        assertTrue(MainRun.runUntil(() -> find(window, type) != null, 20000));
        T page = find(window, type);
        // The parent's size is used because the page has none of its own yet; the old size of 0 by
        // 0 marks this as the first layout.
        View base = (View) page.getParent();
        // onSizeChanged is protected on View, so it is reached by reflection and made accessible.
        Method sized = View.class.getDeclaredMethod("onSizeChanged", int.class, int.class, int.class, int.class);
        sized.setAccessible(true);
        sized.invoke(page, base.getWidth(), base.getHeight(), 0, 0);
        // isLoaded turns true only once the page has loaded its address, which the size change
        // allows; the wait lasts up to 20 s.
        assertTrue(MainRun.runUntil(() -> page.isLoaded, 20000));
        return page;
    }

    /** The activity started from this one next (Robolectric lists each start twice: as it is, and with its request code). */
    private static ShadowActivity.IntentForResult started(Activity from) throws Exception {
        assertTrue(MainRun.runUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null, 20000));
        // The plain entry of the pair is dropped first, so the next read gives the matching entry
        // with its request code.
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** The lite app the home page opens (notice.hybridApp): its front view in a TaskActivity. */
    private static ActivityController<TaskActivity> openLite(MainActivity main) throws Exception {
        // The home page's web parent opens the lite app with appid OneTalkWeb. The intent it
        // starts is then built into a TaskActivity and run through setup, which creates, starts
        // and resumes it.
        Messaging.call(main.baseLayout.getWebParent(), "notice.hybridApp", json("appid", "OneTalkWeb"));
        return Robolectric.buildActivity(TaskActivity.class, started(main).intent).setup();
    }

    /** From a lite app's page: the users picked on the user page come back; the picker takes one call at a time. */
    @Test
    public void selectUserAnswersTheUsersPickedOnTheUserPage() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        ActivityController<TaskActivity> lite = openLite(main);
        AuxiThirdView page = shown(lite.get(), AuxiThirdView.class);
        // The title is passed on to the picker, and the answer stays pending until the picker
        // closes.
        Messaging.Answer picked = start(page, "setting.selectUser", json("title", "选择参会人"));
        Intent next = started(lite.get()).intent;
        // a second call while the picker is open
        assertNull(Messaging.call(page, "setting.selectUser", json()));

        // the user page (select-user-a.html) lists the contacts, two are picked, and it closes
        lite.pause();
        // The picker is built from the intent the lite app started, so the user page opens with
        // whatever the app put into it.
        ActivityController<AuxiActivity> picker = Robolectric.buildActivity(AuxiActivity.class, next).setup();
        WebCoreView users = shown(picker.get(), WebCoreView.class);
        assertTrue(users.getUrl(), users.getUrl().endsWith("/select-user-a.html"));
        // Two contacts are picked, so this waits until at least two are listed.
        JSONArray contacts = contacts(users, 2);
        JSONArray two = new JSONArray();
        for (int i = 0; i < 2; i++) {
            // Each pick keeps only uid and nickname, the uid taken from the contact's rel_uid.
            two.put(new JSONObject().put("uid", contacts.getJSONObject(i).getString("rel_uid"))
                    .put("nickname", contacts.getJSONObject(i).getString("nickname")));
        }
        // The picks are left in the page's shared store under select_user, and back then closes
        // the page; the answer below must equal exactly these picks.
        users.corePort.setShared("select_user", two.toString());
        Messaging.call(users, "back", null);
        // The picker is taken down fully before the lite app resumes, and the answer is then
        // delivered.
        picker.pause().stop().destroy();
        lite.resume();
        assertTrue(MainRun.runUntil(() -> picked.done, 10000));
        // Both sides go through JSONArray.toString, so differences in spacing don't matter.
        assertEquals(two.toString(), new JSONArray(String.valueOf(picked.value)).toString());
    }

    /**
     * What contact.list answers, once it holds at least that many contacts: a "contacts changed" push (ctype 230) that
     * an organisation change of another test made in the last minute is replayed at sign-in, and the app drops its
     * contacts and loads them again on its worker pool; a list read in between comes back short.
     */
    private static JSONArray contacts(WebCoreView web, int atLeast) throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // keep the latest list.
        JSONArray[] listed = {new JSONArray()};
        assertTrue(MainRun.runUntil(() -> {
            try {
                listed[0] = new JSONArray(String.valueOf(Messaging.call(web, "contact.list", null)));
            } catch (Exception e) {
                // The lambda's interface cannot throw checked exceptions, so a failure is rethrown
                // unchecked and fails the test.
                throw new IllegalStateException(e);
            }
            // A short list, such as an empty one read during a reload, keeps the polling going for
            // up to 10 s.
            return listed[0].length() >= atLeast;
        }, 10000));
        return listed[0];
    }

    /** What the stand-in's CDN serves at the path. */
    private static byte[] cdn(String path) throws Exception {
        // The check URL's "/check" is replaced by "/cdn/" plus the path, so a path like f/a.jpg is
        // fetched from the same server root under /cdn/f/a.jpg.
        try (InputStream in = new URL(StandIn.checkUrl().replace("/check", "/cdn/" + path)).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A file as a picker hands it back. */
    private static File file(String name, byte[] data) throws Exception {
        // Callers add nanoTime to the name, so files of earlier runs in the app's external cache
        // are not overwritten.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** A photo as the camera wrote it. */
    private static File photo(String name, int color) throws Exception {
        // A 64 by 48 bitmap of one color, compressed as JPEG at quality 90, gives a small real
        // photo whose bytes can be compared after upload.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return file(name, out.toByteArray());
    }

    /** The in-app album's answer: the paths picked. */
    private static Intent picked(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getPath());
        // The album returns a list of file paths under Matisse's selection key, not Uris.
        return new Intent().putStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH, paths);
    }

    /** The picker the page started, answered as it answers: RESULT_OK with data, or cancelled with none. */
    private static void pickerAnswers(Activity activity, int result, Intent data) throws Exception {
        // started both waits for and consumes the picker's start, so each answer must follow its
        // own start call in order.
        shadowOf(activity).receiveResult(started(activity).intent, result, data);
    }

    /** From a lite app's page: what the pickers hand back reaches the CDN; a cancelled pick, a too short voice: null. */
    @Test
    public void uploadsWhatThePickersHandBack() throws Exception {
        // RECORD_AUDIO is granted before anything opens, so the voice step can run without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        ActivityController<TaskActivity> lite = openLite(main);
        AuxiThirdView page = shown(lite.get(), AuxiThirdView.class);

        // one image from the album, its EXIF kept (sent as it is), then two (compressed)
        File one = photo("one-" + System.nanoTime() + ".jpg", Color.RED);
        // With preserveExifMetadata set to always, the file is sent as it is, so the CDN's bytes
        // must equal the file's bytes exactly.
        Messaging.Answer image = start(page, "setting.uploadImage", json("preserveExifMetadata", "always"));
        pickerAnswers(lite.get(), Activity.RESULT_OK, picked(one));
        assertTrue(MainRun.runUntil(() -> image.done, 20000));
        // The answer is a JSON object whose url is a CDN path, which cdn then fetches.
        assertArrayEquals(Files.readAllBytes(one.toPath()), cdn(new JSONObject(String.valueOf(image.value)).getString("url")));
        File[] two = {photo("a-" + System.nanoTime() + ".jpg", Color.GREEN), photo("b-" + System.nanoTime() + ".jpg", Color.BLUE)};
        // With multi, the answer is an array with one entry per picked file, in order. The images
        // are compressed, so only non-empty content is checked.
        Messaging.Answer images = start(page, "setting.uploadImage", json("multi", true));
        pickerAnswers(lite.get(), Activity.RESULT_OK, picked(two));
        assertTrue(MainRun.runUntil(() -> images.done, 20000));
        JSONArray sent = new JSONArray(String.valueOf(images.value));
        assertEquals(2, sent.length());
        for (int i = 0; i < 2; i++) {
            // Each entry's title is the name of the picked file.
            assertEquals(two[i].getName(), sent.getJSONObject(i).getString("title"));
            assertTrue(cdn(sent.getJSONObject(i).getString("url")).length > 0);
        }

        // a file from the system's picker, then the picker cancelled
        byte[] data = ("报告 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        File doc = file("report-" + System.nanoTime() + ".txt", data);
        Messaging.Answer uploaded = start(page, "setting.uploadFile", json());
        // The system picker answers with a file Uri in the data, unlike the album's list of paths.
        pickerAnswers(lite.get(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        assertTrue(MainRun.runUntil(() -> uploaded.done, 20000));
        assertArrayEquals(data, cdn(new JSONObject(String.valueOf(uploaded.value)).getString("url")));
        Messaging.Answer cancelled = start(page, "setting.uploadFile", json());
        // A cancelled pick with no data answers the call with null.
        pickerAnswers(lite.get(), Activity.RESULT_CANCELED, null);
        assertTrue(MainRun.runUntil(() -> cancelled.done, 20000));
        assertNull(cancelled.value);

        // a voice recorded for 0.4 s (the recorder's file as the media player measures it), then the recorder closed
        Messaging.Answer voice = start(page, "setting.uploadVoice", json());
        ActivityController<AudioRecordingActivity> recorder = Robolectric.buildActivity(AudioRecordingActivity.class,
                started(lite.get()).intent).setup();
        // The recorder's views appear only after setup, so the test waits for the ok button.
        assertTrue(MainRun.runUntil(() -> recorder.get().findViewById(R.id.iv_ok) != null, 10000));
        // The recording is written to the file path built from the file_record string, which is
        // the source the media player is told about next.
        String recorded = AppUtil.getFilePath(main, main.getString(R.string.file_record));
        // Registering a 400 ms length for that path gives the recording its duration when the app
        // measures it. That is short enough for the 录音时间过短 toast.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), new ShadowMediaPlayer.MediaInfo(400, 0));
        recorder.get().findViewById(R.id.iv_ok).performClick();
        assertTrue(MainRun.runUntil(() -> "录音时间过短".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The recorder stays open after the toast, and the call is still pending.
        assertFalse(recorder.get().isFinishing());
        // Closing the recorder without a long enough recording answers uploadVoice with null.
        recorder.get().findViewById(R.id.iv_close).performClick();
        recorder.pause().stop().destroy();
        assertTrue(MainRun.runUntil(() -> voice.done, 20000));
        assertNull(voice.value);
    }

    /** The system's media store as the media provider keeps it: rows of files, read back by id. */
    public static class MediaRows extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider starts empty.
            db = SQLiteDatabase.create(null);
            // The columns carry MediaStore's names, so the app's projections and selections match
            // them.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, title TEXT, mime_type TEXT, _size INTEGER,"
                    + " date_added INTEGER, media_type INTEGER, _data TEXT)");
            return true;
        }

        private static String[] byId(Uri uri) {
            // parseId reads the URI's last path segment as the row id.
            return new String[] {String.valueOf(ContentUris.parseId(uri))};
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A numeric last segment, as in a URI ending in /3, selects that row and ignores the
            // caller's selection and order. Otherwise the caller's selection, arguments and sort
            // order run as given.
            if (uri.getLastPathSegment().matches("\\d+")) return db.query("files", projection, "_id=?", byId(uri), null, null, null);
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override public String getType(Uri uri) {
            try (Cursor row = db.query("files", new String[] {"mime_type"}, "_id=?", byId(uri), null, null, null)) {
                // A missing row gives a null type.
                return row.moveToFirst() ? row.getString(0) : null;
            }
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the URI the caller inserted at, and addMedia parses it
            // back.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try (Cursor row = db.query("files", new String[] {"_data"}, "_id=?", byId(uri), null, null, null)) {
                // An unknown id throws FileNotFoundException, the failure the resolver reports for
                // a missing file.
                if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
                // The file at the row's _data path is opened read-only.
                return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A file the camera or a download wrote, as the media scanner adds it to the store; its id. */
    private static long addMedia(String title, String mime, int type, String added, byte[] data) throws Exception {
        File file = file(title, data);
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("mime_type", mime);
        row.put("_size", data.length);
        // date_added holds seconds since the epoch, with the local time taken in the default time
        // zone; for example, 2024-06-10T15:00:00 is stored as that local moment.
        row.put("date_added", LocalDateTime.parse(added).atZone(ZoneId.systemDefault()).toEpochSecond());
        row.put("media_type", type);
        row.put("_data", file.getPath());
        // The files URI for "external" lands in MediaRows' table, and the returned URI ends with
        // the new id.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Files.getContentUri("external"), row));
    }

    /** The titles selectMedia lists for the filter, newest first. */
    private static List<String> titles(WebCoreView web, String filter) throws Exception {
        // Each answer is a JSON array of rows, and only their titles are kept, in the order given.
        JSONArray rows = new JSONArray(String.valueOf(Messaging.call(web, "setting.selectMedia", new JsonModal(filter))));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) titles.add(rows.getJSONObject(i).getString("title"));
        return titles;
    }

    /** The media store's rows, inserted through the ContentResolver, listed by filter and paged, and one read by id. */
    @Test
    public void selectMediaListsTheMediaStoreByTypeMimeKeywordAndDate() throws Exception {
        // The provider is registered before any row is added, so the inserts and the app's queries
        // share one table.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        MainActivity main = Messaging.login("13800000003", "Ww@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        addMedia("海边.jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "2024-05-01T09:30:00", new byte[] {1, 2});
        byte[] board = "白板".getBytes(StandardCharsets.UTF_8);
        long boardId = addMedia("会议白板.png", "image/png", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "2024-06-10T15:00:00", board);
        addMedia("会议录像.mp4", "video/mp4", MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, "2024-06-11T10:00:00", new byte[] {3});
        addMedia("会议纪要.pdf", "application/pdf", MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, "2024-06-12T10:00:00", new byte[] {4});

        // Type 1 is MEDIA_TYPE_IMAGE: the two images come newest first, the June 10 whiteboard
        // before the May 1 beach photo.
        assertEquals(Arrays.asList("会议白板.png", "海边.jpg"), titles(web, "{\"type\":[1]}"));
        // The filter asks for types 1 and 2 (image and video), both MIME types and the keyword 会议.
        // The PDF drops out by its type 0 and the beach photo by keyword and MIME type; the June
        // 11 video comes before the June 10 image.
        assertEquals(Arrays.asList("会议录像.mp4", "会议白板.png"),
                titles(web, "{\"type\":[1,2],\"mime\":[\"image/png\",\"video/mp4\"],\"keyword\":[\"会议\"]}"));
        // The bounds run from June 1 00:00:00 to June 10 23:59:59 in yyyyMMddHHmmss form. Only the
        // whiteboard, at June 10 15:00, falls inside: the June 11 video and the May 1 photo lie
        // outside.
        assertEquals(Arrays.asList("会议白板.png"), titles(web, "{\"date\":[\"20240601000000\",\"20240610235959\"]}"));
        // Types 1 and 2, newest first, list the video, the whiteboard and the beach photo. from 1
        // skips one row and count 1 keeps one, which leaves the whiteboard.
        assertEquals(Arrays.asList("会议白板.png"), titles(web, "{\"type\":[1,2],\"from\":1,\"count\":1}"));

        // With an id, the answer is a single object holding the row's MIME type and its file
        // content in base64.
        JsonModal read = (JsonModal) Messaging.call(web, "setting.selectMedia", json("id", boardId));
        assertEquals("image/png", read.optString("mime"));
        assertArrayEquals(board, Base64.decode(read.optString("data"), Base64.DEFAULT));
        // an id the store does not hold
        JsonModal unknown = (JsonModal) Messaging.call(web, "setting.selectMedia", json("id", 9999L));
        assertFalse(unknown.exist("data"));
    }

    /** Data sent to the stand-in as another client sends it; the connection, answered. */
    private static HttpURLConnection send(String method, String url, String token, byte[] data) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        // The token header is sent only when one is given; the PUT in the download test sends
        // none.
        if (token != null) http.setRequestProperty("x-access-token", token);
        http.setRequestProperty("Content-Type", "application/octet-stream");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(data);
        }
        // getResponseCode sends the request and waits for the reply, so the returned connection's
        // status and body are ready.
        http.getResponseCode();
        return http;
    }

    /** A file uploaded to the stand-in's CDN by the signed-in user (POST cdn); its path there. */
    private static String upload(MainActivity main, String title, byte[] data) throws Exception {
        // The signed-in user's access token goes in the x-access-token header of the upload.
        String token = ((CoreInfo) main.getSetting()).getA2Token().getAccessToken();
        // The title travels in the query and the bytes as the body.
        HttpURLConnection http = send("POST", StandIn.checkUrl().replace("/check", "/svc/cdn?title=" + title), token, data);
        try (InputStream in = http.getInputStream()) {
            // The reply's url field is a path relative to the CDN root, which callers join to
            // getCdnUrl.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("url");
        }
    }

    /** An image of the CDN saved to Pictures (and scanned), base64 data to Movies and Download. */
    @Test
    public void savesImagesAndBase64DataToThePublicFolders() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        byte[] jpeg = Files.readAllBytes(photo("album-" + System.nanoTime() + ".jpg", Color.YELLOW).toPath());
        // The page passes a full URL: the CDN root, a slash and the uploaded path.
        String url = ((CoreInfo) main.getSetting()).getCdnUrl() + "/" + upload(main, "album.jpg", jpeg);
        assertEquals("[1]", Messaging.call(web, "setting.saveImageToPhotosAlbum", json("url", url, "type", 0)));
        // The latest broadcast must be the media-scan request for the saved file, and its data Uri
        // gives the saved file's path.
        List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = scans.get(scans.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));

        byte[] clip = ("clip " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        String name = "clip-" + System.nanoTime() + ".mp4";
        assertEquals("[1]", Messaging.call(web, "setting.saveBase64", json("text", "data:video/mp4;base64,"
                + Base64.encodeToString(clip, Base64.NO_WRAP), "dirType", Environment.DIRECTORY_MOVIES, "subPath", name)));
        assertArrayEquals(clip, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name).toPath()));
        byte[] note = ("note " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        // Without dirType or subPath, the data goes to Download under a generated name.
        assertEquals("[1]", Messaging.call(web, "setting.saveBase64", json("text", "data:text/plain;base64,"
                + Base64.encodeToString(note, Base64.NO_WRAP))));
        List<String> kept = new ArrayList<>();
        // Download may hold files of earlier runs, so the note is found by its content and must be
        // there exactly once.
        for (File one : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()) {
            if (Arrays.equals(note, Files.readAllBytes(one.toPath()))) kept.add(one.getName());
        }
        assertEquals(1, kept.size());
        // For this text/plain data, the generated name must be fourteen digits followed by .txt.
        assertTrue(kept.get(0), kept.get(0).matches("\\d{14}\\.txt"));
        // text that is not base64 data, and a name that leaves the folder
        assertNull(Messaging.call(web, "setting.saveBase64", json("text", "data:text/plain,note")));
        assertNull(Messaging.call(web, "setting.saveBase64", json("text", "data:text/plain;base64,"
                + Base64.encodeToString(note, Base64.NO_WRAP), "subPath", "../note.txt")));
    }

    /** The text of the progress dialog on screen. */
    private static String progressText() {
        // tv_text of the dialog on screen holds the progress text shown.
        return String.valueOf(((TextView) MainRun.dialog().findViewById(R.id.tv_text)).getText());
    }

    /** One progress dialog per key: a new text replaces the waiting call ([-2]); the user cancelling answers [-1]. */
    @Test
    public void progressUpdatesOneDialogPerKeyUntilCancelled() throws Exception {
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // A key unique to this run keeps other tests' progress calls from matching it.
        String key = "upload-" + System.nanoTime();
        // The first call stays pending while its dialog shows.
        Messaging.Answer first = start(web, "setting.progress", json("key", key, "text", "上传中 1/2"));
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 10000));
        Dialog dialog = MainRun.dialog();
        assertEquals("上传中 1/2", progressText());
        // With the same key, the waiting call is answered [-2] and the shown dialog gets the new
        // text; no second dialog opens.
        Messaging.Answer second = start(web, "setting.progress", json("key", key, "text", "上传中 2/2"));
        assertTrue(MainRun.runUntil(() -> first.done, 10000));
        assertEquals("[-2]", first.value);
        assertTrue(MainRun.runUntil(() -> "上传中 2/2".equals(progressText()), 10000));
        // assertSame proves it is the very same Dialog object.
        assertSame(dialog, MainRun.dialog());
        // another key hides nothing
        assertEquals("[1]", Messaging.call(web, "setting.progress", json("key", "other-" + System.nanoTime())));
        assertTrue(dialog.isShowing());
        // the user backs out of the dialog
        dialog.cancel();
        assertTrue(MainRun.runUntil(() -> second.done, 10000));
        assertEquals("[-1]", second.value);
    }

    /** setting.download, openCdn, checkCdn and viewDownloads over the stand-in's CDN. */
    @Test
    public void downloadsAndOpensFilesOfTheCdn() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String cdnUrl = ((CoreInfo) main.getSetting()).getCdnUrl();
        byte[] sheet = ("表格 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        byte[] manual = ("手册 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        // Both files are uploaded first so the download has known contents; each path is relative
        // to cdnUrl.
        String sheetPath = upload(main, "sheet.csv", sheet), manualPath = upload(main, "manual.pdf", manual);

        // download takes full URLs and answers local file paths in the same order.
        JSONArray files = new JSONArray(String.valueOf(Messaging.call(web, "setting.download",
                new JsonModal("{\"files\":[\"" + cdnUrl + "/" + sheetPath + "\",\"" + cdnUrl + "/" + manualPath + "\"]}"))));
        assertArrayEquals(sheet, Files.readAllBytes(new File(files.getString(0)).toPath()));
        assertArrayEquals(manual, Files.readAllBytes(new File(files.getString(1)).toPath()));
        // a file the CDN does not hold
        assertNull(Messaging.call(web, "setting.download", new JsonModal("{\"files\":[\"" + cdnUrl + "/f/missing-" + System.nanoTime() + ".bin\"]}")));

        // openCdn takes the path without the CDN root, plus a MIME type, and starts an ACTION_VIEW
        // of that type.
        assertEquals("[1]", Messaging.call(web, "setting.openCdn", json("url", manualPath, "type", "application/pdf")));
        Intent view = started(main).intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer's Uri is read through the resolver, and its bytes must be those of the
        // uploaded manual.
        try (InputStream in = main.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(manual, in.readAllBytes());
        }

        // a text file kept at the path of a contact's id (AssistUtil.getPathByCid)
        String uid = contacts(web, 1).getJSONObject(0).getString("rel_uid");
        byte[] text = ("名片 " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        // The PUT goes straight to the CDN path getPathByCid gives for the id and "txt", without a
        // token. Status 201 means the file was created there.
        assertEquals(201, send("PUT", cdnUrl + "/" + AssistUtil.getPathByCid(uid, "txt"), null, text).getResponseCode());
        // checkCdn answers a local path and a flag: false the first time, when the file is fetched
        // from the CDN.
        JSONArray fetched = new JSONArray(String.valueOf(Messaging.call(web, "setting.checkCdn", json("description", uid))));
        assertFalse(fetched.getBoolean(1));
        assertArrayEquals(text, Files.readAllBytes(new File(fetched.getString(0)).toPath()));
        // The second call answers the same path with true, serving the copy kept locally.
        JSONArray cached = new JSONArray(String.valueOf(Messaging.call(web, "setting.checkCdn", json("description", uid))));
        assertEquals(fetched.getString(0), cached.getString(0));
        assertTrue(cached.getBoolean(1));
        // the user's own id, with no file kept for it
        assertEquals("[null]", Messaging.call(web, "setting.checkCdn", null));

        // viewDownloads starts the system's downloads list, whose intent is checked next.
        assertEquals("[1]", Messaging.call(web, "setting.viewDownloads", null));
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started(main).intent.getAction());
    }
}
