package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TransparentActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebPagerWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * What the web UI opens over its page, used as a user would: the date and option pickers post the choice to the
 * page's function, the news editor saves what it shows again when reopened, and the quick meeting panel takes
 * the invitees picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class PageOverlaysTest {

    private static View layout(WebCoreView web, String key, String entry) throws Exception {
        JsonModal data = new JsonModal(false);
        data.put("key", key);
        data.put("type", "$t");
        data.put("entry", entry);
        data.put("date", "20240115");
        data.put("data", "甲,乙,丙");
        data.push("head", false);
        data.pop();
        Messaging.call(web, "layout", data);
        MainRun.runUntil(() -> false, 300);
        return web.main.baseLayout.getTopView(-1, false);
    }

    private static View text(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void pickersPostTheChoiceToThePage() throws Exception {
        WebCoreView web = Messaging.login("13800000001", "Zs@123456").baseLayout.getWebParent();
        layout(web, "AuxiCalendarView", "onDate").findViewById(R.id.ok).performClick();
        assertEquals("if(window.onDate){onDate('20240115')}", shadowOf(web).getLastEvaluatedJavascript());
        View selector = layout(web, "AuxiSelectorView", "onPick");
        text(selector, "乙").performClick();
        text(selector, "确认").performClick();
        assertEquals("if(window.onPick){onPick(1)}", shadowOf(web).getLastEvaluatedJavascript());
    }

    /** A page lays out a pager of two pages, then removes the one shown by its name "pager:active". */
    @Test
    public void thePageShownLeavesThePager() throws Exception {
        WebCoreView web = Messaging.login("13800000001", "Zs@123456").baseLayout.getWebParent();
        Messaging.call(web, "layout", new JsonModal("{\"type\":\"pager\",\"url\":\"tab.html\",\"pagerList\":[\"#a\",\"#b\"]}"));
        ViewGroup pages = ((WebPagerWrap) web.innerPager).getLinear();
        assertEquals(2, pages.getChildCount());
        assertEquals("[1]", Messaging.call(web, "layout", new JsonModal("{\"remove\":\"pager:active\"}")));
        assertEquals(1, pages.getChildCount());
    }

    private static Activity editor(MainActivity main) throws Exception {
        JsonModal id = new JsonModal(false);
        id.put("id", "n1");
        FixUtil.openPage(main.baseLayout.getWebParent(), AuxiEditNewsPage.class, "编辑", "save", null, id);
        Activity page = Messaging.startNext(AuxiActivity.class).get();
        assertTrue(MainRun.runUntil(() -> MainRun.texts(page.getWindow().getDecorView()).contains("行业动态"), 10000));
        return page;
    }

    @Test
    public void theNewsEditorSavesItsSummary() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        Activity page = editor(main);
        ((TextView) page.findViewById(R.id.et_summary)).setText("新版本发布会摘要");
        FixCoreView core = (FixCoreView) ((CoreActivity) page).baseLayout.getFrontPort();
        core.onMessage(core, null, "save"); // the title bar's button
        assertTrue(MainRun.runUntil(() -> "新闻修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("新版本发布会摘要", ((TextView) editor(main).findViewById(R.id.et_summary)).getText().toString());
    }

    @Test
    public void theQuickMeetingPanelTakesTheInviteesPicked() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        JsonModal open = new JsonModal(false);
        open.put("key", "AuxiRecentT2Page");
        open.put("intent", "TransparentActivity");
        Messaging.call(main.baseLayout.getWebParent(), "open", open);
        CoreActivity panel = Messaging.startNext(TransparentActivity.class).get();
        panel.baseLayout.postToFront("u2\t李四", "select_user"); // as the friend picker hands them back
        assertEquals("参与人：李四", ((TextView) panel.findViewById(R.id.tv_invitees)).getText().toString());
    }
}
