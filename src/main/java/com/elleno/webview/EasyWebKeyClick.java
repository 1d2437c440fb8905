/*
 * Handles the back key on release. An open sublayer is closed first through onSublayer(0);
 * otherwise history goes back one page. When neither applies, false lets the system handle the
 * key.
 */
package com.elleno.webview;

import android.view.KeyEvent;
import android.view.View;

public class EasyWebKeyClick implements View.OnKeyListener {
    private WebX5View core;

    public EasyWebKeyClick(WebX5View core) {
        this.core = core;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Once core is closed, every key event is consumed before the action and key code are
        // checked.
        if(core.isClosed) return true;
        if(event.getAction() != KeyEvent.ACTION_UP) return false;
        if(keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (core.hasSublayer) {
            core.onSublayer(0);
            return true;
        }
        if(core.canGoBack()) {
            core.goBack();
            return true;
        }
        return false;
    }
}
