package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.StandIn;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebCorePort;
import com.elleno.webview.WebX5View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** With the X5 engine switched on, a page opens a lite app in X5WebView, which runs on the system WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class X5WebViewTest {

    @After
    public void engineOff() {
        X5WebView.useX5 = false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The user switches the X5 engine on, then the page opens a lite app at url in a task activity. */
    private static TaskActivity open(String url) throws Exception {
        MainRun.prepare(StandIn.checkUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainRun.runUntil(() -> MainRun.dialog() != null, 20000));
        MainRun.tap(android.R.id.button1);
        assertTrue(MainRun.runUntil(() -> main.baseLayout != null && main.baseLayout.getChildAt(0) instanceof MainRootWrap, 60000));
        WebCoreView page = ((MainRootWrap) main.baseLayout.getChildAt(0)).getRootView();

        assertEquals("[1]", page.corePort.ajwx("setting.setAppEngine", "{\"x5\":true}", false));
        page.corePort.ajwx("open", "{\"key\":\"X5WebView\",\"intent\":\"TaskActivity\",\"extra\":"
                + "{\"quickClass\":\"AuxiThirdView\",\"x5\":\"" + url + "\"}}", false);
        assertTrue(MainRun.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TaskActivity.class, intent).setup().visible().get();
    }

    @Test
    public void aPageOpensInTheX5ViewOnTheSystemWebView() throws Exception {
        String url = StandIn.checkUrl().replace("/check", "/lite/index.html");
        TaskActivity task = open(url);
        assertTrue(MainRun.runUntil(() -> find(task.getWindow().getDecorView(), WebX5View.class) != null, 20000));
        WebX5View x5 = find(task.getWindow().getDecorView(), WebX5View.class);
        android.webkit.WebView system = (android.webkit.WebView) x5.getView();
        // the system WebView reports the page finished: its url becomes the X5 view's home
        assertTrue(MainRun.runUntil(() -> x5.isLoaded, 20000));
        assertEquals(url, x5.homeUrl);
        assertTrue(shadowOf(system).getJavascriptInterface("CoreView") instanceof WebCorePort);
    }
}
