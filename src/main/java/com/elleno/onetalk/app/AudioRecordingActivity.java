/*
 * Keeps the screen on while this activity is shown and forwards lifecycle events to an optional
 * PageLifecycle set through setPage.
 */
package com.elleno.onetalk.app;

import android.os.Bundle;
import android.view.WindowManager;

import com.elleno.onetalk.util.PageLifecycle;

public class AudioRecordingActivity extends AuxiActivity {

    /**
     * A page set through setPage only receives onCreate if the call happens before the null check
     * in onCreate, for example during super.onCreate; a page set later gets only resume, pause and
     * destroy.
     */
    private PageLifecycle mPage;

    public void setPage(PageLifecycle page) {
        mPage = page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  /* 保持屏幕长亮 */

        if (mPage != null) {
            mPage.onCreate();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroy is forwarded before super.onDestroy, so the page runs its teardown while the
        // activity is still intact.
        if (mPage != null) {
            mPage.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mPage != null) {
            mPage.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPage != null) {
            mPage.onResume();
        }
    }
}
