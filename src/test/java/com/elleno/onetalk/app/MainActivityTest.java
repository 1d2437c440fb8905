/*
 * Starts MainActivity under Robolectric against the StandIn server and walks the first run: the
 * consent dialog, device registration and the anonymous login page, then the tab bar after a
 * login. Each test builds its own activity after pointAtStandIn has set the check URL.
 * MainRun.runUntil is used for the waits, because the start continues over the main looper and
 * network calls.
 */
package com.elleno.onetalk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.onetalk.view.MainRootWrap;
import com.elleno.view.WebCorePort;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: consent, permissions, the config check and the device registration, to the login page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class MainActivityTest {

    @Before
    public void pointAtStandIn() {
        // Runs before each test builds its activity, so the start's config check goes to the
        // StandIn server.
        MainRun.prepare(StandIn.checkUrl());
    }

    @Test
    public void startRegistersTheDeviceAndShowsTheLoginPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The consent dialog comes first; button1 is its positive button.
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 20000));
        MainRun.tap(android.R.id.button1);
        // baseLayout is only set once the config check and device registration finish, hence the
        // long wait.
        assertTrue(MainRun.runUntil(() -> main.baseLayout != null, 60000));

        SharedPreferences pref = main.getMainPref();
        // The accepted consent, the device's aid and the anonymous uid are stored in preferences;
        // the setting's uid matches the stored one, and regStatus 0 marks it unregistered.
        assertTrue(pref.getBoolean("privacy_show", false));
        assertNotNull(pref.getString("aid", null));
        assertNotNull(pref.getString("uid", null));
        CoreInfo setting = (CoreInfo) main.getSetting();
        assertEquals(pref.getString("uid", null), setting.getUid());
        assertEquals(0, setting.getRegStatus());

        MainRootWrap login = (MainRootWrap) main.baseLayout.getChildAt(0);
        assertEquals(1, main.baseLayout.getChildCount());
        assertEquals(main.getString(R.string.app_name),
                ((TextView) login.findViewById(R.id.root_title_t1_text)).getText().toString());
        assertEquals(setting.getLoginUrl(), login.getRootView().getUrl());
        assertTrue(setting.getLoginUrl().startsWith(setting.getBaseUrl()));
        // The start page view has been removed once the login page shows.
        assertNull(main.findViewById(R.id.startPageView));
    }

    @Test
    public void afterLoginTheTabsSwitchPages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 20000));
        MainRun.tap(android.R.id.button1);
        assertTrue(MainRun.runUntil(() -> main.baseLayout != null, 60000));

        // the login page logs in and shows the home, through its bridge object
        WebCorePort page = (WebCorePort) shadowOf(main.baseLayout.getWebPort(0)).getJavascriptInterface("CoreView");
        String[] login = new String[1];
        // The bridge calls run on their own thread so the test thread stays free to turn the main
        // looper in runUntil while they wait.
        Thread bridge = new Thread(() -> {
            login[0] = page.ajwx("user.login", "{\"account\":\"13800000001\",\"pwd\":\"Zs@123456\"}", true);
            page.ajwx("user.home", null, true);
        });
        bridge.start();
        CoreInfo setting = (CoreInfo) main.getSetting();
        // Done once the thread has ended and the third tag has a wrap, which means the home tabs
        // are built.
        assertTrue(MainRun.runUntil(() -> !bridge.isAlive() && setting.getTagInfo()[1].getWrap() != null, 30000));
        assertEquals("[0]", login[0]);

        TagInfo[] tags = setting.getTagInfo();
        LinearLayout bar = (LinearLayout) ((ViewGroup) main.baseLayout.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, tags[0].getWrap().getVisibility());
        // Only the first tab shows; the third tab has no root view until its tab is chosen.
        assertEquals(View.INVISIBLE, tags[2].getWrap().getVisibility());
        assertNull(tags[2].getWrap().getRootView());

        // The bar's third child is the third tab's button; tapping it swaps visibility and loads
        // the tag's URL resolved against home.
        bar.getChildAt(2).performClick(); // 通讯录
        assertEquals(View.INVISIBLE, tags[0].getWrap().getVisibility());
        assertEquals(View.VISIBLE, tags[2].getWrap().getVisibility());
        assertEquals(setting.getAbsUrlWithHome(tags[2].getUrl()), tags[2].getWrap().getRootView().getUrl());
    }

    @Test
    public void refusingTheConsentEndsTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 20000));
        // button2 is the negative button: refusing finishes the activity and leaves privacy_show
        // unset.
        MainRun.tap(android.R.id.button2);
        assertTrue(main.isFinishing());
        assertFalse(main.getMainPref().getBoolean("privacy_show", false));
    }
}
