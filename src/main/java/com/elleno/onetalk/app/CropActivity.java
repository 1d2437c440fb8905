/*
 * Extends QuickActivity directly and repeats AuxiActivity's UMUtil page and session reporting. It
 * hands every activity result to the CropTaskPort set through setCropTaskPort. Android delivers
 * onActivityResult before onResume, so a port that got its result has already received it by the
 * time the running check runs. A port still running at resume is cancelled and dropped.
 */
package com.elleno.onetalk.app;

import android.content.Intent;

import com.elleno.app.QuickActivity;
import com.elleno.onetalk.util.CropTaskPort;
import com.elleno.stat.UMUtil;

public class CropActivity extends QuickActivity {

    private CropTaskPort cropTaskPort;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dropped when no port is set; super.onActivityResult is not called.
        if (cropTaskPort != null) {
            cropTaskPort.response(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (cropTaskPort != null && cropTaskPort.isRunning()) {
            cropTaskPort.cancel();
            cropTaskPort = null;
        }

        Intent intent = getIntent();
        UMUtil.startPage(intent);
        UMUtil.resumeSession();
    }

    @Override
    protected void onPause() {
        Intent intent = getIntent();
        UMUtil.closePage(intent);
        UMUtil.pauseSession();
        super.onPause();
    }

    public void setCropTaskPort(CropTaskPort cropTaskPort) {
        this.cropTaskPort = cropTaskPort;
    }
}
