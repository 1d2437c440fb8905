/*
 * Both tests log in, switch the page engine to X5 by calling setting.setAppEngine on the home web
 * view, open a lite page and wait for an AuxiThirdView in that page's window. The first test
 * checks the page's homeUrl. It then checks that a download offered through the web view's
 * listener reaches the clipboard once the dialog's 拷贝 button is clicked. The second test hands a
 * camera result to a pending file chooser. X5WebView.useX5 is static, so the @After method turns
 * it off again and the switch cannot leak into later tests.
 */
package com.elleno.onetalk.view;

import static com.elleno.onetalk.MainRun.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.view.x5.AuxiThirdView;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;
import com.elleno.webview.EasyFileChooser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * With the X5 engine switched on, a page opens a lite app by its id: the app asks the server for the app's address
 * and shows it in its X5 page (AuxiThirdView); a download that page offers is copied from the dialog that asks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class X5WebViewTest {

    @After
    public void engineOff() {
        X5WebView.useX5 = false;
    }

    @Test
    public void aLiteAppOpensInTheX5Page() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        WebCoreView home = main.baseLayout.getWebParent();
        // The call answers "[1]" here, and asserting it makes the engine switch a precondition of
        // everything that follows.
        assertEquals("[1]", Messaging.call(home, "setting.setAppEngine", new JsonModal("{\"x5\":true}")));
        TaskActivity task = Messaging.litePage(main).get();
        View window = task.getWindow().getDecorView();
        // The view is looked up inside the condition because it may not exist yet. isLoaded must
        // also be true before homeUrl is read below.
        assertTrue(MainRun.runUntil(() -> find(window, AuxiThirdView.class) != null
                && find(window, AuxiThirdView.class).isLoaded, 20000));
        // the page reported finished: its address (the home of the release in release.json) becomes the page's home
        assertEquals(StandIn.checkUrl().replace("/check", "/web/1.1.0/index.html"), find(window, AuxiThirdView.class).homeUrl);
        // a download the page offers is copied from the dialog that asks (拷贝)
        String url = StandIn.checkUrl().replace("/check", "/files/手册.pdf");
        // The Robolectric shadow returns the listener the page set on its WebView, so calling
        // onDownloadStart directly plays the page offering the file. The user agent, disposition
        // and length arguments are not checked.
        shadowOf(find(window, android.webkit.WebView.class)).getDownloadListener().onDownloadStart(url, null, null, "application/pdf", 1);
        java.util.ArrayList<View> copy = new java.util.ArrayList<>();
        // This collects the views whose text matches 拷贝 in the most recent dialog. get(0) throws
        // if there is none, which fails the test.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(copy, "拷贝", View.FIND_VIEWS_WITH_TEXT);
        copy.get(0).performClick();
        ClipboardManager clips = (ClipboardManager) task.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy may land after performClick returns, so the clipboard is polled for up to 5
        // seconds before its text is compared.
        assertTrue(MainRun.runUntil(() -> clips.getPrimaryClip() != null, 5000));
        assertEquals(url, String.valueOf(clips.getPrimaryClip().getItemAt(0).getText()));
    }

    /** A page's file input that asks for capture gets the photo the camera took. */
    @Test
    public void aCaptureFileInputGetsThePhoto() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        Messaging.call(main.baseLayout.getWebParent(), "setting.setAppEngine", new JsonModal("{\"x5\":true}"));
        View window = Messaging.litePage(main).get().getWindow().getDecorView();
        // Unlike the first test, only the view's presence is awaited here, not isLoaded.
        assertTrue(MainRun.runUntil(() -> find(window, AuxiThirdView.class) != null, 20000));
        AuxiThirdView page = find(window, AuxiThirdView.class);
        Object[] got = new Object[1];
        // The chooser's callback stores whatever value it receives in got[0]. The one-element
        // array lets the lambda write to a local variable.
        page.onChooseFile(new EasyFileChooser(value -> got[0] = value, "image/*", "true"));
        page.onMessage(page, "/sdcard/DCIM/a.jpg", "camera");
        assertEquals("file:///sdcard/DCIM/a.jpg", String.valueOf(got[0]));
    }
}
