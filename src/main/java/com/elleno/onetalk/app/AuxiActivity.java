/*
 * Base for the auxiliary activities: on resume it reports the page start and resumes the session
 * through UMUtil, keyed by the launching intent; on pause it closes the page and pauses the
 * session.
 */
package com.elleno.onetalk.app;

import android.content.Intent;

import com.elleno.app.QuickActivity;
import com.elleno.stat.UMUtil;

public class AuxiActivity extends QuickActivity {

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        UMUtil.startPage(intent);
        UMUtil.resumeSession();
    }

    @Override
    protected void onPause() {
        // The report runs before super.onPause, the reverse of onResume, so each page close is
        // sent ahead of the framework's pause.
        Intent intent = getIntent();
        UMUtil.closePage(intent);
        UMUtil.pauseSession();
        super.onPause();
    }
}
