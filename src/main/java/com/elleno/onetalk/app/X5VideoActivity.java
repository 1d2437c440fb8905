/*
 * Video player activity that forces landscape when the intent's extraData bundle has landscape set
 * to true. Otherwise the parent class decides the orientation.
 */
package com.elleno.onetalk.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.smtt.sdk.VideoActivity;

public class X5VideoActivity extends VideoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle data = null;
        if (intent != null) {
            data = intent.getBundleExtra("extraData");
        }
        if (data != null && data.getBoolean("landscape")) { // 宽视频全屏时横屏播放
            // This is requested before super.onCreate, so the activity starts in landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.onCreate(savedInstanceState);
    }

}
