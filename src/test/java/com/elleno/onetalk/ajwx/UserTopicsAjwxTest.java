package com.elleno.onetalk.ajwx;

import static com.elleno.onetalk.Messaging.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiTopicPage;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The web UI's account jobs on users it registers itself: closing the account, news topics, organisations to switch to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class UserTopicsAjwxTest {
    private static final String PWD = "Xm@123456";

    private static String call(WebCoreView web, String action, JsonModal data) throws Exception {
        return String.valueOf(Messaging.call(web, action, data));
    }

    /** A new account, registered from the login page with the code texted to a fresh number, then signed out: {phone, uid}. */
    private static String[] register(MainActivity main) throws Exception {
        String phone = String.format("133%08d", System.nanoTime() % 100000000L);
        Messaging.register(main, phone, PWD);
        String uid = ((CoreInfo) main.getSetting()).getUid();
        assertEquals("[0]", call(Messaging.loginPage(main), "user.logout", null));
        return new String[]{phone, uid};
    }

    /** The access token of a seed user signed in on a device of its own (the other party). */
    private static String party(MainActivity main, String account, String password) throws Exception {
        JsonModal device = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)},
                "{\"did\":\"party-" + System.nanoTime() + "\",\"platform\":\"android\"}");
        JsonModal token = new JsonModal(false);
        assertEquals(0, AccountUtil.login(main, account, password, device.getString("aid"), token));
        return token.getString("accessToken");
    }

    private static String token(MainActivity main) {
        return ((CoreInfo) main.getSetting()).getA2Token().getAccessToken();
    }

    /** A request of another device to the stand-in's API (HTTP status and x-a2-code checked by the caller). */
    private static HttpURLConnection request(String token, String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.checkUrl().replace("/check", "/svc/") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-access-token", token);
        return c;
    }

    /** The stand-in's answer to a request that must succeed (x-result-code 0). */
    private static String svc(String token, String method, String path) throws Exception {
        HttpURLConnection c = request(token, method, path);
        assertEquals(path, 200, c.getResponseCode());
        assertNull(path, c.getHeaderField("x-result-code"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> ids(Object answer, String key) throws Exception {
        JSONArray list = new JSONArray(String.valueOf(answer));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getString(key));
        return ids;
    }

    /** user.closeAccount, then the login page's user.clear and user.showHome. */
    @Test
    public void closingTheAccountRevokesItsTokensAndReturnsToAnonymousLogin() throws Exception {
        MainActivity main = Messaging.start();
        String[] me = register(main);
        Messaging.login(main, me[0], PWD);
        String old = token(main);
        assertEquals("[1]", call(main.baseLayout.getWebParent(), "user.closeAccount", null));

        HttpURLConnection refused = request(old, "GET", "user.account");
        assertEquals(412, refused.getResponseCode());
        assertEquals("2", refused.getHeaderField("x-a2-code"));
        CoreInfo setting = (CoreInfo) main.getSetting();
        assertEquals(0, setting.getRegStatus());
        JSONObject anonymous = new JSONObject(svc(token(main), "GET", "user.account"));
        assertEquals(setting.getUid(), anonymous.getString("uid"));
        assertNotEquals(me[1], anonymous.getString("uid"));
        assertEquals(0, anonymous.getInt("regStatus"));
        assertTrue(MainRun.runUntil(() -> main.baseLayout.getChildAt(0) instanceof MainRootWrap, 30000));

        // the login page clears what the session left (its chat link) and shows home: a new login page
        WebCoreView login = Messaging.loginPage(main);
        assertNotNull(MqttUtil.MQTT_EVENT);
        assertEquals("null", call(login, "user.clear", null));
        assertNull(MqttUtil.MQTT_EVENT);
        assertFalse(MqttUtil.isCreated());
        assertEquals("null", call(login, "user.showHome", null));
        assertTrue(MainRun.runUntil(() -> main.baseLayout.getChildAt(0) instanceof MainRootWrap
                && Messaging.loginPage(main) != login, 30000));
    }

    /** user.topics and user.getTopic answer the user's topics as the stand-in holds them. */
    @Test
    public void topicsFollowTheStandIn() throws Exception {
        MainActivity main = Messaging.start();
        Messaging.login(main, register(main)[0], PWD);
        WebCoreView web = main.baseLayout.getWebParent();
        assertEquals(List.of("t1"), ids(call(web, "user.topics", null), "id"));
        assertEquals(List.of("t1"), ids(call(web, "user.getTopic", null), "id"));
        // the user's topics change at the stand-in: 行业动态 is followed
        svc(token(main), "PUT", "user.topic?topicIds=t2");
        assertEquals(List.of("t1", "t2"), ids(call(web, "user.topics", null), "id"));
        assertEquals(List.of("t1", "t2"), ids(call(web, "user.getTopic", null), "id"));
    }

    /** user.initTopics after user.setTopic (an unknown topic dropped), and the news tab's pager user.verify fills. */
    @Test
    public void initTopicsAnswersTheTopicsSetAndVerifyFillsThePager() throws Exception {
        MainActivity main = Messaging.start();
        Messaging.login(main, register(main)[0], PWD);
        WebCoreView web = main.baseLayout.getWebParent();
        CoreInfo setting = (CoreInfo) main.getSetting();
        assertTrue(MainRun.runUntil(() -> String.valueOf(setting.getPager()).contains("t1"), 10000));
        assertEquals(List.of("t1"), ids(setting.getPager(), "id"));
        assertEquals("0", call(web, "user.setTopic", json("topicIds", "t2,t9")));
        assertEquals(List.of("t1", "t2"), ids(call(web, "user.initTopics", null), "id"));
        // the home page verifies the user again (a reload): the news tab's pager follows
        call(web, "user.verify", json());
        assertTrue(MainRun.runUntil(() -> String.valueOf(setting.getPager()).contains("t2"), 10000));
        assertEquals(List.of("t1", "t2"), ids(setting.getPager(), "id"));
    }

    /** The topics page: topics dragged into a new order in edit mode are saved when its button, now 保存, is tapped. */
    @Test
    public void topicsReorderedOnTheTopicsPageAreSavedOnSave() throws Exception {
        MainActivity main = Messaging.start();
        Messaging.login(main, register(main)[0], PWD);
        WebCoreView web = main.baseLayout.getWebParent();
        CoreInfo setting = (CoreInfo) main.getSetting();
        assertEquals("0", call(web, "user.setTopic", json("topicIds", "t2")));
        call(web, "user.verify", json());
        assertTrue(MainRun.runUntil(() -> String.valueOf(setting.getPager()).contains("t2"), 10000));
        FixUtil.openPage(web, AuxiTopicPage.class, "栏目", null);
        AuxiActivity page = Messaging.startNext(AuxiActivity.class).get();
        BaseQuickAdapter<?, ?> rows = (BaseQuickAdapter<?, ?>) ((RecyclerView) page.findViewById(R.id.rv_selected)).getAdapter();
        assertTrue(MainRun.runUntil(() -> rows.getData().size() == 2, 10000));
        page.findViewById(R.id.tv_edit).performClick();
        Collections.swap(rows.getData(), 0, 1); // 行业动态 dragged before 公司新闻
        page.findViewById(R.id.tv_edit).performClick();
        MainRun.runUntil(() -> String.valueOf(setting.getPager()).indexOf("t2") < String.valueOf(setting.getPager()).indexOf("t1"), 10000);
        assertEquals(List.of("t2", "t1"), ids(setting.getPager(), "id"));
    }

    /** user.teams lists the organisations the user is a member of. */
    @Test
    public void teamsFollowMembership() throws Exception {
        MainActivity main = Messaging.start();
        String[] me = register(main);
        String admin = party(main, "13800000001", "Zs@123456");
        Messaging.login(main, me[0], PWD);
        WebCoreView web = main.baseLayout.getWebParent();
        assertEquals("[]", call(web, "user.teams", null));
        svc(admin, "POST", "corp.member/o1d2/" + me[1]);
        assertEquals(List.of("o1"), ids(call(web, "user.teams", null), "teamId"));
        svc(admin, "DELETE", "corp.member/o1d2/" + me[1]);
        assertEquals("[]", call(web, "user.teams", null));
    }
}
