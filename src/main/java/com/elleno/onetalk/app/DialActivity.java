/*
 * Lets other code mark the dial page for refresh through setRefresh. On the next resume, a single
 * "refresh" message is sent to the front view.
 */
package com.elleno.onetalk.app;

import android.view.View;

import com.elleno.view.AuxiPost;

public class DialActivity extends AuxiActivity {

    private boolean isRefresh;

    @Override
    protected void onResume() {
        super.onResume();
        if (isRefresh) {
            // The flag is cleared before the message is sent, so each setRefresh(true) causes at
            // most one refresh.
            isRefresh = false;
            View view = baseLayout.getFrontPort();
            if (view != null) {
                ((AuxiPost)view).onMessage(view, null, "refresh");
            }
        }
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }
}
