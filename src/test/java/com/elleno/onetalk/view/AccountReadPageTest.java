/*
 * Binds a second phone through the web calls of the WebCoreView and reads the bound-phones page in
 * between. A random number is bound with the code Messaging.texted returns. The page opened by
 * FixUtil.openPage is read as text, and then two unbinds show that the first succeeds and the
 * second does not.
 */
package com.elleno.onetalk.view;

import static com.elleno.onetalk.Messaging.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.view.WebCoreView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The bound phones page (opened by the web UI): a second phone bound is listed beside the first; unbound, it is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class AccountReadPageTest {
    @Test
    public void aSecondPhoneBoundIsListedBesideTheFirst() throws Exception {
        MainActivity main = Messaging.login("13800000003", "Ww@123456");
        WebCoreView web = main.baseLayout.getWebParent();
        // The prefix 135 plus the last eight digits of nanoTime, zero-padded, so each run binds a
        // different number; a nanoTime ending in 12345678 gives 13512345678.
        String phone = String.format("135%08d", System.nanoTime() % 100000000L);
        Messaging.call(web, "user.authcode", json("address", phone));
        assertEquals("[0]", Messaging.call(web, "user.bind", json("idt", 2, "id", phone, "authCode", Messaging.texted(phone))));
        FixUtil.openPage(web, AuxiAccountReadPage.class, "手机账号", null);
        View page = Messaging.startNext(AuxiActivity.class).get().getWindow().getDecorView();
        // The page text joins views with newlines: the first phone, its unbind label, then the new
        // phone.
        assertTrue(MainRun.runUntil(() -> MainRun.texts(page).contains("13800000003\n解绑\n" + phone), 10000));
        assertEquals("[0]", Messaging.call(web, "user.unbind", json("idt", 2, "id", phone)));
        // A second unbind of the same phone answers [1] instead of [0], since the phone is no
        // longer bound.
        assertEquals("[1]", Messaging.call(web, "user.unbind", json("idt", 2, "id", phone)));
    }
}
