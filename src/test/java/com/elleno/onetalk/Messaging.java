package com.elleno.onetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.view.MainRootWrap;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays the web pages' part for the messaging tests: starts the app against the stand-in, logs a
 * seed user in through the bridge calls the login page makes (user.login, then user.home), and
 * opens the activities the app asks for.
 */
public final class Messaging {
    private Messaging() {
    }

    /** What a bridge call answered (AjwxUtil hands it to receiver.cb). */
    public static class Answer {
        /**
         * Volatile because the answer can be set on another thread while runUntil polls from the
         * test thread. value is written before done, so a reader that sees done also sees the
         * value.
         */
        public volatile Object value;
        public volatile boolean done;

        public void cb(Object value) {
            this.value = value;
            this.done = true;
        }
    }

    /** A call's data from keys and values: json("appid", "OneTalkWeb"). */
    public static JsonModal json(Object... keysAndValues) {
        JsonModal modal = new JsonModal(false);
        // Keys sit at even positions and values at odd ones. An odd-length array throws on its
        // last key, and a key that is not a String throws a ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) modal.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return modal;
    }

    /** Runs module.action as a web page (or a native page, given its activity) does and waits for its answer. */
    public static Object call(AjwxPort view, String action, JsonModal data) throws Exception {
        Answer answer = new Answer();
        // The cb before the @ matches the method name on Answer that receives the result.
        AjwxUtil.runAjwxTask(view, "cb@" + action, data, answer);
        // A timeout fails with the action's name; a null value that did arrive is returned as it
        // is.
        if (!MainRun.runUntil(() -> answer.done, 30000)) throw new AssertionError(action + " did not answer");
        return answer.value;
    }

    /** The app started, its consent given, and the seed user account logged in, on its home tabs, its chat link up. */
    public static MainActivity login(String account, String password) throws Exception {
        MainActivity main = start();
        return login(main, account, password);
    }

    /** The app started and its consent given, on its login page. */
    public static MainActivity start() throws Exception {
        MainRun.prepare(StandIn.checkUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!MainRun.runUntil(() -> MainRun.dialog() != null, 20000)) throw new AssertionError("no consent dialog");
        MainRun.tap(android.R.id.button1);
        if (!MainRun.runUntil(() -> main.baseLayout != null && main.baseLayout.getChildAt(0) instanceof MainRootWrap, 60000)) {
            throw new AssertionError("no login page");
        }
        return main;
    }

    /** The login page the app shows. */
    public static WebCoreView loginPage(MainActivity main) {
        return ((MainRootWrap) main.baseLayout.getChildAt(0)).getRootView();
    }

    /** The account logged in from the login page, as in login(account, password). */
    public static MainActivity login(MainActivity main, String account, String password) throws Exception {
        WebCoreView loginPage = loginPage(main);
        JsonModal data = new JsonModal(false);
        data.put("account", account);
        data.put("pwd", password);
        Object status = call(loginPage, "user.login", data);
        // Only the exact text [0] counts as success; any other answer fails.
        if (!"[0]".equals(status)) throw new AssertionError("login answered " + status);
        call(loginPage, "user.home", new JsonModal(false));
        // Done once the first child is no longer a MainRootWrap holding the login page, whether
        // the wrapper itself or its root view was replaced.
        if (!MainRun.runUntil(() -> main.baseLayout != null && !(main.baseLayout.getChildAt(0) instanceof MainRootWrap
                && ((MainRootWrap) main.baseLayout.getChildAt(0)).getRootView() == loginPage), 30000)) {
            throw new AssertionError("no home page");
        }
        // the home page verifies the user on load: user, notice cache, the chat link (MQTT). A chat link retry an
        // earlier test left running in this JVM (its process would have ended) can take the link's start; the page
        // is then verified again, as a reload would.
        for (int i = 0; i < 3 && !MqttUtil.isConnected(); i++) {
            call(main.baseLayout.getWebParent(), "user.verify", new JsonModal(false));
            MainRun.runUntil(MqttUtil::isConnected, 10000);
        }
        if (!MqttUtil.isConnected()) throw new AssertionError("no chat link");
        return main;
    }

    /** The last code the stand-in texted to the phone. */
    public static String texted(String phone) throws Exception {
        try (InputStream in = new URL(StandIn.checkUrl().replace("/check", "/sms/" + phone)).openStream()) {
            JSONArray texts = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return texts.getJSONObject(texts.length() - 1).getString("code");
        }
    }

    /**
     * A new account registered from the login page as the register page does: a code texted to the phone
     * (user.authcode), then user.register with it and the password; the app is then signed in as the new user.
     */
    public static void register(MainActivity main, String phone, String password) throws Exception {
        Object sent = call(loginPage(main), "user.authcode", json("address", phone));
        if (!"[0]".equals(String.valueOf(sent))) throw new AssertionError("user.authcode answered " + sent);
        // user.register is called on the activity itself, not on a page, and succeeds only with
        // the integer 0, whereas user.authcode's answer is compared as text.
        Object status = call(main, "user.register", json("idt", 2, "id", phone, "authCode", texted(phone), "pswd", password));
        if (!Integer.valueOf(0).equals(status)) throw new AssertionError("user.register answered " + status);
    }

    /** The OneTalkWeb lite app, opened from the home page as notice.hybridApp opens it, its TaskActivity on screen. */
    public static ActivityController<TaskActivity> litePage(MainActivity main) throws Exception {
        call(main.baseLayout.getWebParent(), "notice.hybridApp", json("appid", "OneTalkWeb"));
        // peek leaves the intent in place for startNext to take.
        if (!MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000)) {
            throw new AssertionError("no lite app started");
        }
        return startNext(TaskActivity.class).visible();
    }

    /** Starts the activity the app asked for last (as the system would) and lets it show its page. */
    public static <T extends Activity> ActivityController<T> startNext(Class<T> type) throws Exception {
        // getNextStartedActivity removes the intent it returns, so a second startNext gets the
        // following request or none.
        Intent intent = shadowOf(CoreActivity.getActivity(-1)).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * A user registered from the login page with a fresh number, signed in: no alert another test pushed to a seed
     * user in the last minute is replayed at its sign-in, where it would hold notices back for a minute (AppPending).
     */
    public static MainActivity newUser() throws Exception {
        MainActivity main = start();
        // 137 followed by the last eight digits of nanoTime, zero-padded: a nanoTime of
        // 123456789012 gives 13756789012.
        String phone = String.format("137%08d", System.nanoTime() % 100000000L);
        register(main, phone, "Nu@123456");
        return login(main, phone, "Nu@123456");
    }
}
