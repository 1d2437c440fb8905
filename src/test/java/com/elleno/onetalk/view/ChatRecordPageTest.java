/*
 * Opens a chat record page with two messages through FixUtil.openPage. It long-presses each
 * message text with synthetic touch events and taps the floating copy button each time. The
 * clipboard must end up with the second text, so the second long press has to act on its own text
 * rather than leave the first copy in place.
 */
package com.elleno.onetalk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.MainRun;
import com.elleno.onetalk.Messaging;
import com.elleno.onetalk.app.AuxiActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A forwarded chat record opened as the chat page opens it (onRecordClick): a long press on a text copies that text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainRun.LoadedWebView.class)
public class ChatRecordPageTest {

    @Test
    public void aSecondLongPressCopiesTheSecondText() throws Exception {
        MainActivity main = Messaging.login("13800000001", "Zs@123456");
        JsonModal data = new JsonModal("{\"list\":[{\"from_uid\":\"u1\",\"ctype\":0,\"content\":\"第一句\"},"
                + "{\"from_uid\":\"u2\",\"ctype\":0,\"content\":\"第二句\"}]}");
        FixUtil.openPage(main.baseLayout.getWebParent(), AuxiChatRecordPage.class, "聊天记录", data);
        AuxiActivity page = Messaging.startNext(AuxiActivity.class).get();
        View decor = page.getWindow().getDecorView();
        RecyclerView list = MainRun.find(decor, RecyclerView.class);
        // The list fills asynchronously, so the test waits until both rows are children.
        assertTrue(MainRun.runUntil(() -> list.getChildCount() == 2, 10000));

        for (int i = 0; i < 2; i++) {
            int[] at = new int[2];
            // The row text's position on screen; the touch lands 5 px inside its top-left corner.
            list.getChildAt(i).findViewById(R.id.tv_content).getLocationOnScreen(at);
            longPress(decor, at[0] + 5, at[1] + 5);
            // A condition that is never true just runs the app's loop for 200 ms, so the copy
            // button can show.
            MainRun.runUntil(() -> false, 200);
            // The search covers the whole decor, since the button floats outside the list.
            copy(decor).performClick();
        }
        ClipboardManager cm = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("第二句", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static void longPress(View decor, float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share one down time, and the 1000 ms held between them is long enough for a
        // long press to fire.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        MainRun.runUntil(() -> false, 1000);
        decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The page's floating 复制 button. */
    private static View copy(View view) {
        // contentEquals compares the view's CharSequence directly, and the search is depth-first,
        // so the first match wins.
        if (view instanceof TextView && "复制".contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = copy(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
