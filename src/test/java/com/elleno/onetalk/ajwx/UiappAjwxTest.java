package com.elleno.onetalk.ajwx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.FullScreenActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.app.TransparentTaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.MeetingRecordSession;
import com.elleno.onetalk.view.AuxiAccountReadPage;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The web UI's glue calls (uiapp.*) as its pages make them, one test per job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class UiappAjwxTest {

    private static JsonModal json(Object... kv) {
        JsonModal modal = new JsonModal(false);
        for (int i = 0; i < kv.length; i += 2) modal.put((String) kv[i], kv[i + 1]);
        return modal;
    }

    private static String get(String path) throws Exception {
        try (InputStream in = new URL(StandIn.checkUrl().replace("/check", path)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The last code the stand-in texted to the phone. */
    private static String texted(String phone) throws Exception {
        JSONArray texts = new JSONArray(get("/sms/" + phone));
        return texts.getJSONObject(texts.length() - 1).getString("code");
    }

    /** Makes the call as a page does with CoreView.ajwx(name, json, true) and returns the callback it evaluates. */
    private static String callOnUi(WebCoreView web, String action, String json, Runnable user) throws Exception {
        web.runAjwxTask("cb@" + action, json, true);
        if (!MainRun.runUntil(() -> MainRun.dialog() != null, 10000)) throw new AssertionError("no dialog");
        user.run();
        String prefix = "if(window._webview_async_callback){_webview_async_callback('cb',";
        MainRun.runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix), 10000);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return js.substring(prefix.length(), js.length() - 2);
    }

    @Test
    public void configAppInfoAndThemeDescribeTheSignedInApp() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        JSONObject user = new JSONObject(String.valueOf(Messaging.call(web, "user.info", null)));
        JSONObject dev = new JSONObject(String.valueOf(Messaging.call(web, "uiapp.getDevConfig", null)));
        assertEquals("onetalk", dev.getString("appId"));
        assertEquals(user.getString("uid"), dev.getString("uid"));
        assertEquals(((CoreInfo) main.getSetting()).getAid(), dev.getString("aid"));
        assertEquals(((CoreInfo) main.getSetting()).getDid(), dev.getString("did"));

        JSONObject app = new JSONObject(String.valueOf(Messaging.call(web, "uiapp.getAppInfo", null)));
        assertEquals("OneTalk", app.getString("appName"));
        assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, app.getString("versionName"));
        String home = StandIn.checkUrl().replace("/check", "").replaceAll("^https*:", "");
        assertEquals(home + "/resources/img/android/logo.png", app.getString("appIcon"));
        assertEquals(home + "/uiapp/app-icons/", app.getString("webAppIcons"));

        assertEquals("{\"style\":{\"textStyle\":\"white\",\"backgroundColor\":\"#1c82d3\"}}",
                String.valueOf(Messaging.call(web, "uiapp.getTheme", null)));
        assertEquals("[1]", Messaging.call(web, "setting.theme", json("theme", 2)));
        assertEquals("{\"textStyle\":\"black\",\"backgroundColor\":\"#ffffff\"}",
                String.valueOf(Messaging.call(web, "uiapp.getTheme", null)));
    }
    /** The stand-in's answer to a login by the code texted to the phone, as uiapp.loginBySms hands it to the page. */
    private static JSONArray loginBySms(WebCoreView page, String phone) throws Exception {
        assertEquals("[0]", Messaging.call(page, "user.authcode", json("address", phone)));
        String code = texted(phone);
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals(1, new JSONArray(String.valueOf(Messaging.call(page, "uiapp.loginBySms", json("mobile", phone, "code", wrong)))).getInt(0));
        return new JSONArray(String.valueOf(Messaging.call(page, "uiapp.loginBySms", json("mobile", phone, "code", code))));
    }

    /** The login page signs in with a texted code and hands the result back; a blocked account gets its wait, a registration without a token -1. */
    @Test
    public void theLoginPageHandsOverItsSignIn() throws Exception {
        MainActivity main = Messaging.start();
        WebCoreView page = Messaging.loginPage(main);
        long until = System.currentTimeMillis() + 60000;
        JSONArray blocked = new JSONArray(String.valueOf(Messaging.call(page, "uiapp.handleLoginResult",
                new JsonModal("{\"code\":10,\"data\":{\"unblockTime\":" + until + "}}"))));
        assertEquals(10, blocked.getInt(0));
        assertTrue(blocked.getLong(1) > 50000 && blocked.getLong(1) <= 60000);
        assertEquals("[-1]", Messaging.call(page, "uiapp.handleRegisterSuccess", json()));

        JSONArray answer = loginBySms(page, "13800000002");
        assertEquals(0, answer.getInt(0));
        assertEquals("[0]", Messaging.call(page, "uiapp.handleLoginResult",
                new JsonModal("{\"code\":0,\"data\":" + answer.getJSONObject(1) + "}")));
        CoreInfo info = (CoreInfo) main.getSetting();
        assertEquals(1, info.getRegStatus());
        assertEquals(answer.getJSONObject(1).getString("uid"), info.getUid());
        assertEquals("13800000002", new JSONObject(String.valueOf(Messaging.call(page, "user.info", json("reload", true)))).getString("mobile"));

        answer = loginBySms(page, "13800000003");
        assertEquals(true, Messaging.call(page, "uiapp.saveLogin", new JsonModal(answer.getJSONObject(1).toString())));
        assertEquals("13800000003", new JSONObject(String.valueOf(Messaging.call(page, "user.info", json("reload", true)))).getString("mobile"));
    }
}
