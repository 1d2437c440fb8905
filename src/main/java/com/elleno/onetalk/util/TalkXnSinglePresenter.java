/*
 * Presenter for a floating one-to-one talk window. init reads the call state and the peer's uid
 * and name from a JsonModal. The doCall* methods react to the peer's ack, hang-up, status and
 * stream loss. restore reopens the call page with the saved state. A video window is an AuxiLayout
 * and an audio window is a bare ImageView; updateAudioWindow replaces the first with the second.
 * close sets isClosed at once and runs onClose 100 ms later, so hang-up and stream-loss messages
 * that arrive in between show nothing.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.EasyScrollEvent;
import com.elleno.view.WebCoreView;

/**
 * talk xn presenter - single
 *   single talk window - presenter - param: JsonModal
 */
public class TalkXnSinglePresenter extends TalkXnBasePresenter {

    protected String uid;
    protected String name;
    /**
     * Set by close before onClose runs; checked by doCallOut and doRemoveRemoteStream.
     */
    protected boolean isClosed;

    protected void init(WindowManager window, View view, JsonModal plist) {
        this.window = window;
        this.view = view;
        event = new EasyScrollEvent(this, true);
        view.setOnTouchListener(event);

        sid = plist.optString("sid");
        uid = plist.optString("uid");
        name = plist.optString("name");
        isSyn = plist.optBoolean("isSyn");
        isAudio = plist.optBoolean("isAudio");
        // Defaults to true. The call alert starts only for a non-AuxiLayout audio window when
        // false is passed.
        isAnswered = plist.optBoolean("isAnswered", true);
        millis = plist.optLong("millis");
        appsid = plist.optString("appsid");
        session = plist.optModal("session");
        onInit(plist);

        if (view instanceof AuxiLayout) {
            ((AuxiLayout) view).setAgency(this);
        } else if (isAudio) {
            ((ImageView) view).setImageResource(isAnswered ? R.drawable.talk_shrink_on :
                (isSyn ? R.drawable.talk_shrink_in : R.drawable.talk_shrink_out));
            if (!isAnswered) startCallAlert();
        }
    }
    protected void onInit(JsonModal plist) {
    }

    protected void updateAudioWindow() { //replaces the video window with the audio icon
        // isAudio is checked again inside the posted task, so two queued calls swap the window
        // only once.
        if (isAudio) return;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (isAudio) return;
                Context context = view.getContext();
                ImageView image = new ImageView(context);
                image.setImageResource(R.drawable.talk_shrink_on);
                image.setOnTouchListener(event);
                WindowManager.LayoutParams params;
                // The params are read before removeWindow, which can null view. They are then
                // reused for the icon, resized to a square of title_height.
                params = (WindowManager.LayoutParams) view.getLayoutParams();
                removeWindow();
                int size = (int) context.getResources().getDimension(R.dimen.title_height);
                params.height = params.width = size;
                window.addView(image, params);
                view = image;
                isAudio = true;
            }
        });
    }
    protected void updateStartedWindow() {
        if (view == null) return;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The cast expects view to be the audio ImageView by the time the task runs.
                if (view == null) return;
                ((ImageView) view).setImageResource(R.drawable.talk_shrink_on);
                millis = System.currentTimeMillis();
            }
        });
    }

    //Restore Or Close -----------------------------------------------------
    protected void close() {
        isClosed = true;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                onClose();
            }
        }, 100);
    }
    protected void onClose() {
    }
    @Override
    protected void restore() {
        CoreActivity activity = CoreActivity.getActivity(-1);
        if (activity == null) {
            close();
            return;
        }
        WebCoreView webView = activity.baseLayout.getWebParent();
        if (webView == null) return;
        JsonModal params = new JsonModal(false);
        // The peer uid is stored under "syn" for a synced call and under "uid" otherwise.
        params.put(isSyn ? "syn" : "uid", uid);
        params.put("name", name);
        params.put("payload", sid);
        params.put("isAudio", isAudio);
        params.put("isAnswered", isAnswered);
        params.put("millis", millis);
        params.put("appsid", appsid);
        params.put("session", session);
        params.put("isShrink", true);
        onRestore(params);
        RtcUtil.open(webView, params);
    }
    protected void onRestore(JsonModal params) {
    }

    //-- peer callers ----------------------------------------------------------
    protected boolean doCallAck(String sid, String uid, String reason) {
        // Only the first ack counts. It returns true only for a first accept; a first ack with a
        // reason shows a toast by code, closes the window and returns false.
        if (isAnswered) return false; //no notify
        isAnswered = true;
        stopCallAlert();
        if (reason == null) return true;
        if (TextUtils.equals(reason, "21")) { //e: callOut
            CommonUtil.toast(name + "已挂断");
        } else if (TextUtils.equals(reason, "22")) { //e: reject
            CommonUtil.toast(name + "已拒绝");
        } else if (TextUtils.equals(reason, "23")) { //e: busy
            CommonUtil.toast(name + "繁忙中");
        } else {
            CommonUtil.toast(name + "不在线");
        }
        close();
        return false;
    }

    protected void doCallOut(String sid, String reason) {
        if (isClosed) return;
        CommonUtil.toast(name + "已挂断");
        close();
    }

    protected void doCallStatus(int callStatus, String streamId) {
        // Codes other than -2, 0 and 1 are ignored.
        switch (callStatus) {
            case -2:
                CommonUtil.toast("通话连接失败");
                break;
            case 0:
                CommonUtil.toast("通话正在连接");
                break;
            case 1:
                CommonUtil.cancelToast();
                break;
        }
    }

    protected void doRemoveRemoteStream(String streamId) {
        // Stays silent once close has started.
        if (isClosed) return;
        CommonUtil.toast("对方已掉线");
    }
}
