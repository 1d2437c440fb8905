/*
 * Registers extra TV devices for the signed-in user through the app's own HTTP client and signs
 * each one in. It then opens the signed-in devices page and finds each device's exit button by its
 * text prefix. The tests cover an exit tapped and confirmed, a device signed out elsewhere while
 * the page is open, and a list that changes while the confirmation dialog is up. Results are read
 * from toasts and from the notice.listDevice call.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The signed-in devices page (opened by the web UI): the user's other devices, each with its 退出. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class MultiDevicesPageTest {

    /**
     * Depth-first search for the first TextView whose text starts with the given prefix. The loop
     * condition also guards non-groups, so a plain view just falls through to null.
     */
    private static TextView button(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void anotherDeviceIsListedByNameAndItsExitSignsItOut() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        // the same user signs in on a TV of its own, through the app's requests
        String model = "TV-" + System.nanoTime();
        // Registering a device returns its aid. The login below then signs the same user in on
        // that aid and must return 0.
        JsonModal tv = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)},
                "{\"did\":\"" + model + "\",\"platform\":\"android\",\"brand\":\"Elleno\",\"model\":\"" + model + "\"}");
        assertEquals(0, AccountUtil.login(main, "13800000001", "Zs@123456", tv.getString("aid"), new JsonModal(false)));

        FixUtil.openPage(main.baseLayout.getWebParent(), AuxiMultiDevicesPage.class, "登录设备", null);
        AuxiActivity page = Messaging.startNext(AuxiActivity.class).get();
        View window = page.getWindow().getDecorView();
        assertTrue(MainRun.runUntil(() -> button(window, "退出 Elleno " + model) != null, 20000));
        button(window, "退出 Elleno " + model).performClick();
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 10000));
        // button1 is the dialog's positive button, which confirms the exit.
        MainRun.tap(android.R.id.button1);
        assertTrue(MainRun.runUntil(() -> ("退出 Elleno " + model + " 成功").equals(ShadowToast.getTextOfLatestToast()), 20000));
        // After the exit, the device's aid must be gone from the user's device list.
        assertFalse(String.valueOf(Messaging.call(main, "notice.listDevice", null)).contains(tv.getString("aid")));
    }

    /** The user signed in on two TVs of its own (aids, models filled), on the open devices page that lists them. */
    private static View pageWithTwoTvs(MainActivity main, String prefix, String[] aids, String[] models) throws Exception {
        // Fills the caller's arrays in place. The prefix keeps each test's models apart.
        for (int i = 0; i < 2; i++) {
            models[i] = prefix + i + "-" + System.nanoTime();
            aids[i] = main.getMainHttp().reqModal("device", new String[]{"app", main.getString(R.string.app_id)},
                    "{\"did\":\"" + models[i] + "\",\"platform\":\"android\",\"brand\":\"Elleno\",\"model\":\"" + models[i] + "\"}").getString("aid");
            assertEquals(0, AccountUtil.login(main, "13800000001", "Zs@123456", aids[i], new JsonModal(false)));
        }
        FixUtil.openPage(main.baseLayout.getWebParent(), AuxiMultiDevicesPage.class, "登录设备", null);
        View window = Messaging.startNext(AuxiActivity.class).get().getWindow().getDecorView();
        // The devices are added in order, so once the second button shows, both are listed.
        assertTrue(MainRun.runUntil(() -> button(window, "退出 Elleno " + models[1]) != null, 20000));
        return window;
    }

    @Test
    public void aDeviceSignedOutElsewhereIsNamedOnTheOpenPage() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        String[] aids = new String[2], models = new String[2];
        View window = pageWithTwoTvs(main, "TV", aids, models);
        // the second TV is signed out elsewhere: its logout push refreshes the open page, which names it
        Messaging.call(main, "notice.exitDevice", Messaging.json("aid", aids[1]));
        assertTrue(MainRun.runUntil(() -> ("Elleno " + models[1] + " 已退出登录").equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void anExitConfirmedAfterTheListChangedSignsOutTheTappedDevice() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        String[] aids = new String[2], models = new String[2];
        View window = pageWithTwoTvs(main, "TVE", aids, models);
        // the user taps the second TV's exit; while the question is up the first TV is signed out elsewhere
        button(window, "退出 Elleno " + models[1]).performClick();
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 10000));
        Messaging.call(main, "notice.exitDevice", Messaging.json("aid", aids[0]));
        // Wait until the refresh has dropped the first device's button, so the confirmation below
        // happens on the changed list.
        assertTrue(MainRun.runUntil(() -> button(window, "退出 Elleno " + models[0]) == null, 20000));
        MainRun.tap(android.R.id.button1);
        // The success toast must name the second device, so the confirmation stays bound to the
        // device tapped, not to its old position in the list.
        assertTrue(MainRun.runUntil(() -> ("退出 Elleno " + models[1] + " 成功").equals(ShadowToast.getTextOfLatestToast()), 20000));
    }
}
