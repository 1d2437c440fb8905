/*
 * Logs in, opens the search overlay, types 李四 into its edit field and waits until the text of the
 * result view contains 李四 under the heading 通讯录. Each wait goes through MainRun.runUntil with a
 * time limit, so a view that never appears fails the assertion instead of hanging the test.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The global search overlay (AuxiSearchMessage) lists the contacts the server finds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class SearchMessageTest {

    @Test
    public void typingANameShowsTheContactTheServerFinds() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        FixUtil.openSearch(main, 0, null, "搜索");
        // The edit field can only be filled once it exists, so the test waits for it before
        // calling setText.
        assertTrue(MainRun.runUntil(() -> main.findViewById(R.id.search_edit) != null, 10000));
        ((EditText) main.findViewById(R.id.search_edit)).setText("李四");
        assertTrue(MainRun.runUntil(() -> MainRun.texts(main.findViewById(R.id.search_result)).contains("通讯录\n李四"), 20000));
    }
}
