package com.elleno.onetalk.ajwx;

import static com.elleno.onetalk.Messaging.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.MainRootWrap;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/** The web UI's account calls (user.*) as its pages make them, one test per job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class UserAjwxTest {

    private static Object call(WebCoreView web, String action, Object... kv) throws Exception {
        return Messaging.call(web, action, json(kv));
    }

    private static String freshPhone(String prefix) {
        return String.format("%s%08d", prefix, System.nanoTime() % 100000000L);
    }

    /**
     * A request to the stand-in's API with the token given (as another device, or as the app to read what it holds): the
     * answer; a result code other than 0 fails.
     */
    private static String api(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.checkUrl().replace("/check", "/svc/" + path)).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("x-access-token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String code = c.getHeaderField("x-result-code");
            if (code != null && !code.equals("0")) throw new AssertionError(path + " answered " + code);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The app's access token. */
    private static String token(MainActivity main) {
        return ((CoreInfo) main.getSetting()).getA2Token().getAccessToken();
    }

    /** The account as the stand-in holds it for the app's token. */
    private static JSONObject account(MainActivity main) throws Exception {
        return new JSONObject(api("GET", "user.account", token(main), null));
    }

    /** Another device of the app, registered with the stand-in: its anonymous token answer (aid, accessToken). */
    private static JsonModal otherDevice(MainActivity main) {
        return main.getMainHttp().reqModal("device", new String[]{"app", "onetalk"},
                "{\"did\":\"other-" + System.nanoTime() + "\",\"platform\":\"android\"}");
    }

    /**
     * Signs in from the login page with a code texted to the phone (user.loginBySms: a new number is registered,
     * answer [-3]; a known one signs in, [0]), then goes on to the home page as Messaging.login does.
     */
    private static MainActivity smsSignIn(MainActivity main, String phone, String answer) throws Exception {
        WebCoreView page = Messaging.loginPage(main);
        assertEquals("[0]", call(page, "user.authcode", "address", phone));
        assertEquals(answer, call(page, "user.loginBySms", "mobile", phone, "code", Messaging.texted(phone)));
        call(page, "user.home");
        assertTrue(MainRun.runUntil(() -> !(main.baseLayout.getChildAt(0) instanceof MainRootWrap
                && ((MainRootWrap) main.baseLayout.getChildAt(0)).getRootView() == page), 30000));
        call(main.baseLayout.getWebParent(), "user.verify");
        assertTrue(MainRun.runUntil(MqttUtil::isConnected, 30000));
        return main;
    }

    /** Registers the phone with a password from the login page, as the register page does; the app stays anonymous. */
    private static void register(WebCoreView page, String phone, String pwd) throws Exception {
        assertEquals("[0]", call(page, "user.authcode", "address", phone));
        assertEquals("[0]", Messaging.call(page, "user.register", new JsonModal("{\"idt\":2,\"id\":\"" + phone
                + "\",\"authCode\":\"" + Messaging.texted(phone) + "\",\"pswd\":\"" + pwd + "\",\"extras\":{}}")));
    }

    /** Nickname, description, real name and department land at the stand-in; checkInfo hands a newer profile on. */
    @Test
    public void profileEditsReachTheStandInAndCheckInfoHandsThemOn() throws Exception {
        MainActivity main = Messaging.start();
        // the organisation's admin adds a new member by phone number from a device of the admin's own
        String phone = freshPhone("137");
        JsonModal admin = new JsonModal(false);
        assertEquals(0, AccountUtil.login(main, "13800000001", "Zs@123456", otherDevice(main).getString("aid"), admin));
        api("POST", "corp.member/o1d2/" + phone + "?jobTitle=designer", admin.getString("accessToken"), null);
        smsSignIn(main, phone, "[0]");
        WebCoreView web = main.baseLayout.getWebParent();
        long before = new JSONObject(String.valueOf(call(web, "user.info"))).getLong("modified");

        String nickname = "小赵" + System.nanoTime(), desc = "负责界面设计 " + System.nanoTime();
        assertEquals("[0]", call(web, "user.setInfo", "nickname", nickname));
        assertEquals("[0]", call(web, "user.setInfo", "desc", desc));
        assertEquals("[0]", call(web, "user.setReal", "realName", "赵六", "gender", 1));
        assertEquals("[0]", call(web, "user.setOrg", "orgId", "o1d2"));
        assertEquals("[2]", call(web, "user.setOrg", "orgId", "o404"));
        JSONObject held = account(main);
        assertEquals(nickname, held.getString("nickname"));
        assertEquals(desc, held.getString("description"));
        assertEquals("赵六", held.getString("realName"));
        assertEquals(1, held.getInt("gender"));
        assertEquals("o1d2", held.getString("orgId"));

        JSONArray newer = new JSONArray(String.valueOf(call(web, "user.checkInfo", "modified", before)));
        assertEquals(false, newer.get(0));
        assertEquals(nickname, newer.getJSONObject(1).getString("nickname"));
        assertEquals("o1d2", newer.getJSONObject(1).getString("orgId"));
        assertEquals("[false,null]", call(web, "user.checkInfo", "modified", newer.getJSONObject(1).getLong("modified")));
    }

    private static String md5(String pwd) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(pwd.getBytes(StandardCharsets.UTF_8)));
    }

    /** An account opened by a texted code has no password; one set by code, then changed by the old one, signs in. */
    @Test
    public void aPasswordIsSetByTextedCodeThenChangedByTheOldOne() throws Exception {
        String phone = freshPhone("138");
        MainActivity main = smsSignIn(Messaging.start(), phone, "[-3]");
        WebCoreView web = main.baseLayout.getWebParent();
        assertEquals("[1]", call(web, "user.hasPwd"));
        assertEquals("[0,\"" + md5("Pw@123456") + "\"]", call(web, "user.createPwd", "pwd", "Pw@123456"));

        assertEquals("[0]", call(web, "user.authcode", "address", phone));
        String code = Messaging.texted(phone), wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals("[1]", call(web, "user.setPwd", "authType", 1, "authCode", wrong, "newPswd", "Pw@123456"));
        assertEquals("[0]", call(web, "user.setPwd", "authType", 1, "authCode", code, "newPswd", "Pw@123456"));
        assertEquals("[0]", call(web, "user.hasPwd"));
        assertEquals("[1]", call(web, "user.setPwd", "authType", 0, "authCode", "Pw@000000", "newPswd", "Pw@654321"));
        assertEquals("[0]", call(web, "user.setPwd", "authType", 0, "authCode", "Pw@123456", "newPswd", "Pw@654321"));
        assertEquals("[1]", call(web, "user.verifyPwd", "pwd", "Pw@123456"));
        assertEquals("[0]", call(web, "user.verifyPwd", "pwd", "Pw@654321"));

        JSONObject first = new JSONObject(String.valueOf(call(web, "user.captcha")));
        JSONObject second = new JSONObject(String.valueOf(call(web, "user.captcha")));
        assertNotEquals(first.getString("id"), second.getString("id"));
        byte[] png = Base64.getDecoder().decode(first.getString("data"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    /** Tokens handed to pages and renewed; sign-in requests of another device approved. */
    @Test
    public void tokensAreHandedOnAndAnotherDevicesRequestsApproved() throws Exception {
        MainActivity main = Messaging.start();
        WebCoreView page = Messaging.loginPage(main);
        String anonymous = token(main);
        assertEquals("['" + anonymous + "']", call(page, "user.getAccessToken"));
        assertEquals("[1]", call(page, "user.resetToken"));
        String renewed = token(main);
        assertNotEquals(anonymous, renewed);
        assertEquals("['" + renewed + "']", call(page, "user.getAccessToken"));
        assertEquals(((CoreInfo) main.getSetting()).getUid(), account(main).getString("uid"));

        Messaging.login(main, "13800000002", "Ls@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String uid = ((CoreInfo) main.getSetting()).getUid();
        // a computer waiting to be signed in asks twice
        String device = otherDevice(main).getString("accessToken");
        String first = new JSONObject(api("POST", "auth.confirm?appId=onetalk", device, "{\"reason\":\"电脑登录\"}")).getString("id");
        String second = new JSONObject(api("POST", "auth.confirm?appId=onetalk", device, "{\"reason\":\"平板登录\"}")).getString("id");
        assertEquals("电脑登录", new JSONObject(String.valueOf(call(web, "user.getAuth", "authId", first))).getString("reason"));
        assertNull(call(web, "user.getAuth", "authId", "nope"));
        assertEquals(0, new JSONObject(String.valueOf(call(web, "user.setAuth", "authId", first))).getInt("code"));
        assertEquals(0, new JSONObject(String.valueOf(call(web, "user.setAuth2", "authId", second))).getInt("code"));
        assertEquals(2, new JSONObject(String.valueOf(call(web, "user.setAuth2", "authId", "nope"))).getInt("code"));
        for (String id : new String[]{first, second}) {
            JSONObject seen = new JSONObject(api("GET", "auth/" + id, device, null));
            assertEquals(1, seen.getInt("status"));
            assertEquals(uid, seen.getString("approver"));
        }
    }

    /** The user's organisations listed; switching to one's own team brings a new token and saves the member id. */
    @Test
    public void switchingToOnesTeamRenewsTheTokenAndKeepsTheMemberId() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        String uid = ((CoreInfo) main.getSetting()).getUid();
        JSONArray orgs = new JSONArray(String.valueOf(call(web, "user.myorgs")));
        assertEquals(1, orgs.length());
        assertEquals("o1", orgs.getJSONObject(0).getString("id"));
        assertEquals("示例科技", orgs.getJSONObject(0).getString("title"));
        String before = token(main);
        assertEquals("[2]", call(web, "user.setTeam", "teamId", "o404"));
        assertEquals("[0]", call(main.baseLayout.getWebParent(), "user.setTeam", "teamId", "o1"));
        assertNotEquals(before, token(main));
        assertEquals(uid, account(main).getString("uid"));
        assertEquals("o1-" + uid, main.getUserPref(uid).getString("member_id", null));
    }

    /** A forgotten password replaced with a texted code; the new one signs in, the old one no longer. */
    @Test
    public void aForgottenPasswordIsReplacedWithATextedCode() throws Exception {
        MainActivity main = Messaging.start();
        WebCoreView page = Messaging.loginPage(main);
        String phone = freshPhone("139");
        register(page, phone, "Old@123456");
        assertEquals("[0]", call(page, "user.authcode", "address", phone));
        String code = Messaging.texted(phone), wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals("[1]", call(page, "user.forget", "idt", 2, "id", phone, "authCode", wrong, "newPswd", "New@123456"));
        assertEquals("[2]", call(page, "user.forget", "idt", 2, "id", freshPhone("135"), "authCode", code, "newPswd", "New@123456"));
        assertEquals("[0]", call(page, "user.forget", "idt", 2, "id", phone, "authCode", code, "newPswd", "New@123456"));
        assertEquals("[1]", call(page, "user.login", "account", phone, "pwd", "Old@123456"));
        Messaging.login(main, phone, "New@123456");
        assertEquals(phone, account(main).getString("mobile"));
    }

    /** Registering from the login page a number that already has an account signs that account in. */
    @Test
    public void registeringAKnownNumberSignsItsAccountIn() throws Exception {
        MainActivity main = Messaging.start();
        register(Messaging.loginPage(main), "13800000003", "Ww@123456");
        JSONObject held = account(main);
        assertEquals("13800000003", held.getString("mobile"));
        assertEquals(held.getString("uid"), ((CoreInfo) main.getSetting()).getUid());
    }

    /** user.check tells registered mobiles and mails from new ones. */
    @Test
    public void checkTellsRegisteredAccountsFromNewOnes() throws Exception {
        WebCoreView page = Messaging.loginPage(Messaging.start());
        assertEquals("[1]", call(page, "user.check", "idt", 2, "id", "13800000002"));
        assertEquals("[1]", call(page, "user.check", "idt", 3, "id", "lisi@example.com"));
        assertEquals("[0]", call(page, "user.check", "idt", 2, "id", freshPhone("134")));
    }

    /** One of the user's bound phones made the work number; another user's number refused. */
    @Test
    public void aBoundPhoneIsMadeTheWorkNumber() throws Exception {
        String phone = freshPhone("133"), second = freshPhone("132");
        MainActivity main = smsSignIn(Messaging.start(), phone, "[-3]");
        WebCoreView web = main.baseLayout.getWebParent();
        assertEquals("[0]", call(web, "user.authcode", "address", second));
        assertEquals("[0]", call(web, "user.bind", "idt", 2, "id", second, "authCode", Messaging.texted(second)));
        assertEquals(0, call(web, "user.type", "idt", 2, "id", second, "flag", 1));
        assertEquals(2, call(web, "user.type", "idt", 2, "id", "13800000001", "flag", 1));
        JSONArray phones = new JSONObject(api("GET", "user.party", token(main), null)).getJSONArray("id");
        assertEquals(2, phones.length());
        assertEquals(phone, phones.getJSONObject(0).getString("id"));
        assertEquals(0, phones.getJSONObject(0).getInt("flag"));
        assertEquals(second, phones.getJSONObject(1).getString("id"));
        assertEquals(1, phones.getJSONObject(1).getInt("flag"));
    }
}
