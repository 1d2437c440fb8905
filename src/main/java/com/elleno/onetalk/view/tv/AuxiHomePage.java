/*
 * Creates an empty FixCoreView as the home page and registers itself as the view's agency and
 * long-click listener. A long press posts 100 tagged onClickHead through the modal, while
 * messages, show events and destroy are ignored.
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

public class AuxiHomePage implements AuxiPort, AuxiPost, View.OnLongClickListener, CoreFree, OnShowEvent {
    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;

    @Override
    public View onLoad(Object obj, int cnt, int sn, JsonModal info) {
        modal = new CoreModal(obj);
        main = modal.getMain();
        core = new FixCoreView(main);
        core.setAgency(this);
        core.setOnLongClickListener(this);
        return core;
    }

    @Override
    public void onMessage(View obj, String msg, String tag) { }

    @Override
    public boolean onLongClick(View view) {
        modal.post("100", "onClickHead");
        // Returning true consumes the long press, so no regular click is delivered after it.
        return true;
    }

    @Override
    public void destroy() { }

    @Override
    public void onShow(View obj) { }
}
