/*
 * Provides the home login page view: a `FixCoreView` with this object as its agency, whose
 * long-press posts "onClickHead" with "100" to the modal. The destroy, show and message callbacks
 * do nothing.
 */
package com.elleno.onetalk.view.tv;

import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

/**
 * 首页登录
 */
public class AuxiLoginPage implements AuxiPort, AuxiPost, CoreFree, OnShowEvent, View.OnLongClickListener {

    private CoreActivity main;
    private CoreModal modal;

    private FixCoreView core;

    public View onLoad(Object handle, int width, int height, JsonModal param) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        core = new FixCoreView(main);
        core.setAgency(this);
        core.setOnLongClickListener(this);
        return core;
    }

    public void destroy() {
    }

    public void onShow(View view) {
    }

    public void onMessage(View view, String what, String detail) {
    }

    public boolean onLongClick(View v) {
        modal.post("100", "onClickHead");
        // Returning true consumes the long-press, so a normal click does not also fire.
        return true;
    }
}
