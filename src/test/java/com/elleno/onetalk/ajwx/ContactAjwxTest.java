package com.elleno.onetalk.ajwx;

import static com.elleno.onetalk.Messaging.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TransparentTaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.MainRootWrap;
import com.elleno.social.AccountUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The web UI's contact jobs: address book, editing contacts, phone book, invitations, handing over an organisation's admin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class ContactAjwxTest {
    private static final String PWD = "Xm@123456";

    private static String call(WebCoreView web, String action, JsonModal data) throws Exception {
        return String.valueOf(Messaging.call(web, action, data));
    }

    /**
     * A new account, registered from the login page with the code texted to a fresh number, then signed out (the app
     * anonymous again): {phone, uid, access token}.
     */
    private static String[] register(MainActivity main) throws Exception {
        String phone = String.format("137%08d", System.nanoTime() % 100000000L);
        Messaging.register(main, phone, PWD);
        CoreInfo setting = (CoreInfo) main.getSetting();
        String[] account = {phone, setting.getUid(), setting.getA2Token().getAccessToken()};
        assertEquals("[0]", call(Messaging.loginPage(main), "user.logout", null));
        return account;
    }

    /** A seed user signed in on a device of its own (the other party): {account, uid, access token}. */
    private static String[] party(MainActivity main, String account, String password) throws Exception {
        JsonModal device = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)},
                "{\"did\":\"party-" + System.nanoTime() + "\",\"platform\":\"android\"}");
        JsonModal token = new JsonModal(false);
        assertEquals(0, AccountUtil.login(main, account, password, device.getString("aid"), token));
        return new String[]{account, token.getString("uid"), token.getString("accessToken")};
    }

    /** A request of another device to the stand-in's API; it must succeed (x-result-code 0). */
    private static String svc(String token, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.checkUrl().replace("/check", "/svc/") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-access-token", token);
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(path, 200, c.getResponseCode());
        assertNull(path, c.getHeaderField("x-result-code"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> values(JSONArray list, String key) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) values.add(list.getJSONObject(i).getString(key));
        return values;
    }

    /** The contact with the uid that contact.list{check} answers after syncing with the stand-in, or null. */
    private static JSONObject listed(WebCoreView web, String uid) throws Exception {
        JSONArray list = new JSONArray(call(web, "contact.list", json("check", true)));
        for (int i = 0; i < list.length(); i++) {
            if (uid.equals(list.getJSONObject(i).getString("rel_uid"))) return list.getJSONObject(i);
        }
        return null;
    }

    /** The system's contacts provider: 王小明 with two numbers, 李雷 with one. */
    public static class PhoneBook extends ContentProvider {
        private static final String[][] ROWS = {{"7", "王小明", "13912345678"}, {"7", "王小明", "010-62345678"},
                {"8", "李雷", "13698765432"}};

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            boolean person = uri.getPathSegments().get(0).equals("contacts");   // a contact's own uri, else phone rows
            MatrixCursor cursor = new MatrixCursor(columns);
            String last = null;
            for (String[] row : ROWS) {
                boolean match = person ? row[0].equals(uri.getLastPathSegment()) && !row[0].equals(last)
                        : selection == null || selection.equals(Phone.CONTACT_ID + "=" + row[0]);
                if (!match) continue;
                last = row[0];
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = columns[i].equals(Phone.NUMBER) ? row[2] : columns[i].equals(Phone.DISPLAY_NAME) ? row[1] : row[0];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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

    /** contact.phone{pick} from the home page: the system's contacts picker opens and hands back its result. */
    private static Object pick(MainActivity main, int result, Intent data) throws Exception {
        Messaging.Answer answer = new Messaging.Answer();
        AjwxUtil.runAjwxTask(main.baseLayout.getWebParent(), "cb@contact.phone", json("pick", true, "all", true), answer);
        assertTrue(MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        ActivityController<TransparentTaskActivity> controller = Messaging.startNext(TransparentTaskActivity.class);
        TransparentTaskActivity page = controller.get();
        assertTrue(MainRun.runUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(picker.intent, shadowOf(page).getNextStartedActivity());   // the system opens its picker
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        shadowOf(page).receiveResult(picker.intent, result, data);
        assertTrue(MainRun.runUntil(() -> answer.done && page.isFinishing(), 10000));
        controller.pause().stop().destroy();   // the page closes itself, as the system then destroys it
        return answer.value;
    }

    /** contact.join with departments; contact.org2 pages a department by count and cursor, an unknown one is {}. */
    @Test
    public void addressBookJoinsContactsAndDepartmentsAndPagesADepartment() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        JSONArray joined = new JSONArray(call(web, "contact.join", json("flags", 3, "dir", true)));
        assertEquals(3, joined.length());
        assertTrue(values(joined.getJSONArray(0), "nickname").containsAll(List.of("李四", "王五")));
        JSONObject org = joined.getJSONArray(1).getJSONObject(0);
        assertEquals("示例科技", org.getString("org_title"));
        assertTrue(values(org.getJSONObject("next").getJSONArray("org"), "org_title").containsAll(List.of("研发部", "市场部")));

        JSONObject first = new JSONObject(call(web, "contact.org2", json("id", "o1d1", "count", 1)));
        assertEquals(List.of("张三"), values(first.getJSONArray("per"), "nickname"));
        JSONObject next = new JSONObject(call(web, "contact.org2", json("id", "o1d1", "count", 1, "cursor", first.getString("cursor"))));
        assertEquals(List.of("李四"), values(next.getJSONArray("per"), "nickname"));
        assertEquals("{}", call(web, "contact.org2", json("id", "o9", "count", 1)));
    }

    /** contact.modify sets an alias, contact.delete drops the contact; contact.list{check} agrees. */
    @Test
    public void contactsAreRenamedAndDeletedAtTheStandIn() throws Exception {
        MainActivity main = Messaging.start();
        String[] friend = register(main);
        String[] me = register(main);
        // the friend accepts the user's invitation on a device of their own
        svc(me[2], "POST", "contact.invite?idt=2&id=" + friend[0], null);
        svc(friend[2], "PUT", "contact.confirm/" + me[1] + "/1", null);
        Messaging.login(main, me[0], PWD);
        WebCoreView web = main.baseLayout.getWebParent();

        String alias = "老同学" + System.nanoTime();
        assertEquals("[0]", call(web, "contact.modify", json("uid", friend[1], "alias", alias)));
        assertEquals("[2]", call(web, "contact.modify", json("uid", UUID.randomUUID().toString(), "alias", alias)));
        assertEquals(alias, listed(web, friend[1]).getString("alias"));
        assertEquals("[0]", call(web, "contact.delete", json("uid", friend[1])));
        assertEquals("[2]", call(web, "contact.delete", json("uid", friend[1])));
        assertNull(listed(web, friend[1]));
    }

    /** contact.phone answers the phone book's rows, and a contact picked in the system's picker (cancelled: null). */
    @Test
    public void phoneBookRowsAndThePickersAnswer() throws Exception {
        MainActivity main = Messaging.login("13800000002", "Ls@123456");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        assertEquals("[{\"name\":\"王小明\",\"number\":\"13912345678\"},{\"name\":\"王小明\",\"number\":\"010-62345678\"},"
                + "{\"name\":\"李雷\",\"number\":\"13698765432\"}]", call(main.baseLayout.getWebParent(), "contact.phone", null));
        Intent picked = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7));
        assertEquals("{\"name\":\"王小明\",\"numbers\":[\"13912345678\",\"010-62345678\"]}",
                String.valueOf(pick(main, Activity.RESULT_OK, picked)));
        assertNull(pick(main, Activity.RESULT_CANCELED, null));
    }

    /** contact.invite, the invitee's contact.invites, contact.confirm accepting one and refusing another. */
    @Test
    public void invitationsAreSentListedAndAnswered() throws Exception {
        MainActivity main = Messaging.start();
        String[] friend = register(main);
        String[] lisi = party(main, "13800000002", "Ls@123456");
        String[] me = register(main);
        Messaging.login(main, me[0], PWD);
        WebCoreView web = main.baseLayout.getWebParent();
        assertEquals("[0]", call(web, "contact.invite", json("idt", 2, "id", friend[0], "message", "我是" + me[0])));
        assertEquals("[2]", call(web, "contact.invite", json("idt", 2, "id", "10000000000")));
        svc(lisi[2], "POST", "contact.invite?idt=2&id=" + friend[0], null);

        // the friend signs in and answers both invitations (李四's was sent from 李四's own device)
        assertEquals("[0]", call(web, "user.logout", null));
        call(web, "user.showHome", null);
        assertTrue(MainRun.runUntil(() -> main.baseLayout.getChildAt(0) instanceof MainRootWrap, 30000));
        Messaging.login(main, friend[0], PWD);
        web = main.baseLayout.getWebParent();
        JSONArray invites = new JSONObject(call(web, "contact.invites", json())).getJSONArray("invitation");
        assertEquals(List.of(me[1], lisi[1]), values(invites, "uid"));
        assertEquals("我是" + me[0], invites.getJSONObject(0).getString("message"));
        assertTrue(call(web, "contact.confirm", json("inviter", me[1], "action", "1")).matches("\\[0,\"\\w+\"\\]"));
        assertEquals("[0]", call(web, "contact.confirm", json("inviter", lisi[1], "action", "2")));
        assertEquals("[2]", call(web, "contact.confirm", json("inviter", me[1], "action", "1")));
        invites = new JSONObject(call(web, "contact.invites", json())).getJSONArray("invitation");
        assertEquals(List.of("1", "2"), values(invites, "status"));
        assertEquals("[3]", call(web, "contact.invite", json("idt", 2, "id", me[0])));
        // the stand-in made them contacts of each other
        assertEquals(friend[1], new JSONObject(svc(me[2], "GET", "contact.list", null)).getJSONArray("contact").getJSONObject(0).getString("uid"));
    }

    /** contact.transferMgr hands the organisation's admin to a member, once. */
    @Test
    public void adminIsHandedOverToAMemberOnce() throws Exception {
        MainActivity main = Messaging.start();
        String[] me = register(main);
        Messaging.login(main, me[0], PWD);
        WebCoreView web = main.baseLayout.getWebParent();
        String admin = party(main, "13800000001", "Zs@123456")[2];
        // the admin makes the user an admin in 市场部 and adds a colleague there by phone number
        svc(admin, "POST", "corp.member/o1d2/" + me[1], null);
        svc(admin, "PUT", "corp.member/o1d2/" + me[1], "{\"adminFlag\":1}");
        String phone = String.format("135%08d", System.nanoTime() % 100000000L);
        svc(admin, "POST", "corp.member/o1d2/" + phone, null);
        String colleague = new JSONObject(svc(admin, "GET", "contact.public?idt=2&id=" + phone, null)).getString("uid");

        assertEquals("[2]", call(web, "contact.transferMgr", json("orgId", "o1", "grantUid", UUID.randomUUID().toString())));
        assertEquals("[0]", call(web, "contact.transferMgr", json("orgId", "o1", "grantUid", colleague)));
        assertEquals("[1]", call(web, "contact.transferMgr", json("orgId", "o1", "grantUid", colleague)));
        JSONArray members = new JSONObject(svc(admin, "GET", "corp.uri/o1d2?count=0", null)).getJSONArray("persons");
        List<String> uids = values(members, "uid"), flags = values(members, "adminFlag");
        assertEquals("0", flags.get(uids.indexOf(me[1])));
        assertEquals("1", flags.get(uids.indexOf(colleague)));
        // both leave 市场部 again
        svc(admin, "DELETE", "corp.member/o1d2/" + me[1], null);
        svc(admin, "DELETE", "corp.member/o1d2/" + colleague, null);
    }
}
