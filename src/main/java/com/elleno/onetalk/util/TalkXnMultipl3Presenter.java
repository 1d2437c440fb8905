/*
 * Extends the multi-party talk presenter so that it drives an RtcThird engine kept in a field.
 * initRender builds the engine's render views inside the floating FrameLayout. onClose removes the
 * window and shuts the engine down. onRestore hands the unbound engine to app-shared state under
 * "rtc_third" before the call page reopens. initRender and onRestore use rtcThird without a null
 * check, so it must be set before either runs.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

//Template for virtual_define: rtc - third.
public class TalkXnMultipl3Presenter extends TalkXnMultiplePresenter {

    protected RtcThird rtcThird; //virtual_define: rtc - third.

    @Override
    protected void onClose() {
        if (view != null) removeWindow();
        // The hang-up order is fixed: if the call was answered, RtcUtil.callOut signals first,
        // then the engine ends its call, shrinks, is destroyed and unbound, and RtcUtil drops its
        // binding. The field is nulled last, so a repeated onClose skips this whole block.
        if (rtcThird != null) { //virtual_define: rtc - third.
            if (isAnswered)
                RtcUtil.callOut(getSid(), null);
            rtcThird.callOut(getSid(), null);
            rtcThird.shrinks(null);
            rtcThird.onDestroy();
            rtcThird.unbind();
            RtcUtil.unbindDirectly();
            rtcThird = null; //virtual_define: rtc - third.
        }
    }

    @Override
    protected void removeWindow() {
        window.removeView(view);
        // For video calls the view is a ViewGroup that holds the engine's render views, so its
        // children are cleared after it is detached. Audio calls skip this step.
        if (!isAudio) //rtc - third
        ((ViewGroup) view).removeAllViews();
        view = null;
        stopCallAlert();
    }

    //Template for virtual_define: rtc - third.
    @Override
    protected void initRender() {
        // The Runnable runs once the render views exist. It sets the last child's left margin to
        // the screen width, which pushes that view past the visible edge. It then resumes the
        // engine and calls onInitRender. The RtcLayout callbacks do nothing here.
        rtcThird.onCreateRender((FrameLayout) view, new Runnable() {
            @Override
            public void run() {
                //virtual_define: rtc - third
                FrameLayout view = (FrameLayout) TalkXnMultipl3Presenter.this.view;
                View childAt = view.getChildAt(view.getChildCount() - 1);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) childAt.getLayoutParams();
                layoutParams.leftMargin = CoreActivity.SCREEN_WIDTH;
                childAt.setLayoutParams(layoutParams);
                rtcThird.onResume();
                TalkXnMultipl3Presenter.this.onInitRender();
            }
        }, new RtcLayout() {
            @Override
            public void onClickVideo(View video) {
            }

            @Override
            public void onCreateLocalVideo(ViewGroup wrap, View local, String peer) {
            }

            @Override
            public void onCreateRemoteVideo(ViewGroup wrap, View remote, String peer) {
            }

            @Override
            public void onRemoveRemoteVideo(ViewGroup wrap, View remote, String peer) {
            }
        });
    }
    /**
     * Hook called at the end of render setup; it is empty here.
     */
    protected void onInitRender() {
    }

    @Override
    protected void onSendAck(String sid) {
        // Unlike the base version, this sends "offer" as an extra ack argument.
        RtcUtil.callAck(sid, "offer", null);
    }

    //Template for virtual_define: rtc - third.
    @Override
    protected void onRestore(JsonModal modal) {
        // The engine is unbound but kept alive in app-shared state for the reopened page.
        // "talkView" stays null unless getThirdPage is overridden.
        modal.put("talkView", getThirdPage());
        rtcThird.unbind();
        CoreActivity.setAppShared("rtc_third", rtcThird);
    }
    protected String getThirdPage() {
        return null;
    }
}
