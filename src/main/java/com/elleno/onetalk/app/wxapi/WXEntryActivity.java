/*
 * Receives callback intents and passes them to an auth port when one has been set with
 * setWXAuthPort; with no port it closes itself about a second after creation. The static lastPage
 * carries the extra_data text from one instance to a later one that arrives without it. onRestart
 * schedules run one second later and sets cancelWait, and a response in onNewIntent removes that
 * pending run first. run then cancels a still-running port and drops it, or finishes the activity
 * when no port is set.
 */
package com.elleno.onetalk.app.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.elleno.app.QuickActivity;
import com.elleno.onetalk.util.WXAuthPort;
import com.elleno.stat.UMUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class WXEntryActivity extends QuickActivity implements Runnable {

    private WXAuthPort wxAuthPort;
    private boolean cancelWait;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.d("entry intent: " + (this.wxAuthPort != null), Logger.LEVEL_INFO);
        if (this.wxAuthPort != null) {
            // A delayed run from onRestart is still queued; removing it stops the port from being
            // cancelled right after it gets this response.
            if (this.cancelWait) {
                TaskDispatcher.removeCallbacks(this);
                this.cancelWait = false;
            }
            this.wxAuthPort.response(intent);
        }
        if (lastPage != null) {
            lastPage = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // The extra is rewritten before super.onCreate, so the intent already carries the new
        // extra_data when the superclass runs.
        Intent intent = getIntent();
        if (intent != null) {
            String tmp = intent.getStringExtra("extra_data");
            if (tmp != null) {
                lastPage = tmp;
            } else if (lastPage != null) {
                String data = lastPage;
                lastPage = null;
                // Drops the saved text's first character and puts an object opening with
                // handle:true in its place, e.g. {"a":1} becomes {"handle":true,"a":1}.
                intent.putExtra("extra_data", "{\"handle\":true," + data.substring(1));
                TRANSITION_FINISH_FADE = true;
            }
        }
        super.onCreate(savedState);
        log.d("entry create", Logger.LEVEL_INFO);
        // Without extra_data, run fires after 1000 ms and finishes the activity unless a port has
        // been set by then.
        if (intent == null || !intent.hasExtra("extra_data")) {
            TaskDispatcher.post(this, 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("entry destroy", Logger.LEVEL_INFO);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log.d("entry restart: " + (this.wxAuthPort != null), Logger.LEVEL_INFO);
        if (this.wxAuthPort != null) {
            this.cancelWait = true;
            TaskDispatcher.post(this, 1000L);
        }
    }

    public void setWXAuthPort(WXAuthPort wxAuthPort) {
        this.wxAuthPort = wxAuthPort;
    }

    @Override
    public void run() {
        log.d("entry cancel: " + (this.wxAuthPort != null), Logger.LEVEL_INFO);
        if (this.wxAuthPort != null) {
            // A port that has already stopped running is kept, and the activity stays open.
            if (this.wxAuthPort.isRunning()) {
                this.wxAuthPort.cancel();
                this.wxAuthPort = null;
            }
        } else {
            finish();
        }
    }

    /**
     * Shared by all instances; it holds the last extra_data until a later instance without one
     * uses it or onNewIntent clears it.
     */
    private static String lastPage;
}
