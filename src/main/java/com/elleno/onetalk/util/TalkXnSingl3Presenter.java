/*
 * Single-call counterpart of the RtcThird-backed presenter. initRender creates the engine's render
 * views in the window's FrameLayout and resumes the engine once they exist. onClose removes the
 * window and shuts the engine down. onRestore stores the unbound engine in app-shared state under
 * "rtc_third". initRender and onRestore use rtcThird without a null check.
 */
package com.elleno.onetalk.util;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

//Template for virtual_define: rtc - third.
public class TalkXnSingl3Presenter extends TalkXnSinglePresenter {

    protected RtcThird rtcThird; //virtual_define: rtc - third.

    @Override
    protected void onClose() {
        if (view != null) removeWindow();
        if (rtcThird != null) { //virtual_define: rtc - third.
            // Same teardown order as the multi-party version, but it passes the full sid and calls
            // shrink instead of shrinks. Nulling the field makes a repeated close skip the block.
            if (isAnswered)
                RtcUtil.callOut(sid, null);
            rtcThird.callOut(sid, null);
            rtcThird.shrink(null);
            rtcThird.onDestroy();
            rtcThird.unbind();
            RtcUtil.unbindDirectly();
            rtcThird = null; //virtual_define: rtc - third.
        }
    }

    @Override
    protected void removeWindow() {
        window.removeView(view);
        if (!isAudio) { //rtc - third
            ViewGroup fr = (ViewGroup) view;
            // Only the first child, the engine's view, is removed, and only if it is present.
            if (fr.getChildAt(0) != null) fr.removeViewAt(0);
        }
        view = null;
        stopCallAlert();
    }

    //Template for virtual_define: rtc - third.
    @Override
    protected void initRender() {
        rtcThird.onCreateRender((FrameLayout) view, new Runnable() {
            @Override
            public void run() {
                rtcThird.onResume();
            }
        }, null);
    }

    //Template for virtual_define: rtc - third.
    @Override
    protected void onRestore(JsonModal modal) {
        // The page reopens with the engine taken from app-shared state. "talkView" is null unless
        // getThirdPage is overridden.
        modal.put("talkView", getThirdPage());
        rtcThird.unbind();
        CoreActivity.setAppShared("rtc_third", rtcThird);
    }
    protected String getThirdPage() {
        return null;
    }
}
