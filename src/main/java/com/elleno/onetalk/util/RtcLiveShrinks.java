/*
 * A variant of RtcORShrinks for live sessions. It names its own third-party page, ignores the
 * connecting status, refuses talk call-outs, and ignores touch-downs for the first second after it
 * is built.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

public class RtcLiveShrinks extends RtcORShrinks {

    public RtcLiveShrinks(WindowManager wm, View decorView, RtcThird rtcView, JsonModal live) {
        super(wm, decorView, rtcView, live);

        // prevent a single click
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // canClick turns true one second after construction; until then onDown drops
                // touches.
                RtcLiveShrinks.this.canClick = true;
            }
        }, 1000);
    }

    @Override
    protected String getThirdPage() {
        return "AuxiLiveGridLayoutPage";
    }

    /**
     * Left empty so the connecting status causes no action in this variant.
     */
    @Override
    protected void onStatusOfConnecting() { }

    // prevent single click
    private boolean canClick;

    @Override
    public void onDown(final float x, final float y) {
        if(this.canClick)
            super.onDown(x, y);
    }

    @Override
    protected boolean callOutTalk(String uid) {
        // Always false, so no talk call-out is started from a live view.
        return false;
    }
}
