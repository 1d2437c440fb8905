/*
 * Logs in, opens the developer app list inner app, and polls the list adapter until two known app
 * titles appear. It then checks that the page's text begins with the developer account's name.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The developer's apps under test, as "app:dev-app-list" opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class DevAppPageTest {

    /**
     * Each title is followed by a newline, so contains("X\n") matches only a title that ends with
     * X, not a longer title that merely starts with it.
     */
    private static String titles(BaseQuickAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (Object app : adapter.getData()) sb.append(((AuxiDevAppPage.DevAppInfo) app).getTitle()).append('\n');
        return sb.toString();
    }

    @Test
    public void theOrganisationsDeveloperAccountListsItsApps() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        AssistUtil.openInnerApp(main.baseLayout.getWebParent(), "dev-app-list");
        AuxiActivity page = Messaging.startNext(AuxiActivity.class).get();
        BaseQuickAdapter apps = (BaseQuickAdapter) ((RecyclerView) page.findViewById(R.id.rv_list)).getAdapter();
        // The list loads from a request, so this polls for up to twenty seconds until both titles
        // are present.
        assertTrue(MainRun.runUntil(() -> titles(apps).contains("会议签到\n") && titles(apps).contains("投票\n"), 20000));
        // the title bar names the account they were listed for
        assertTrue(MainRun.texts(page.getWindow().getDecorView()).startsWith("示例科技开发者"));
    }
}
