/*
 * Runs the screen for a one-to-one call. init reads the call parameters and builds the scaled
 * layout. renderSynOrCall then picks the incoming path (no uid) or the outgoing path, and each
 * path inflates ViewStubs for the header, the pre-call controls and later the talk controls.
 * Signaling and network events arrive through doCallAck, doCallOut, doCallStatus and the
 * remote-stream methods, which set msgId and post the presenter to TaskDispatcher, while handleMsg
 * dispatches on msgId. The shared state is the waitMsg and timerMsg runnables and the avatar
 * bitmap, all released in doDestroy, and most ways of ending a call record a status in the chat
 * through sendToChat before finishing the activity.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elleno.onetalk.app.ChatActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;

import java.util.Locale;

public class TalkSinglePresenter extends TalkBasePresenter {
    /**
     * Peer user id, taken from init params for outgoing calls or from "syn" for incoming ones, and
     * used to route chat records in sendToChat.
     */
    protected String uid;
    protected String name;
    /**
     * Avatar kept so doDestroy can recycle it.
     */
    protected Bitmap bitmap;
    /**
     * Registers this presenter as the TalkActivity's page and wires the core view's gestures back
     * to it; payload holds the call id later passed to every RtcUtil signaling call.
     */
    protected void init(Object handle, int dw, int dh, JsonModal param) {
        AuxiModal modal = new AuxiModal(handle);
        TalkActivity main = (TalkActivity) modal.getMain();
        this.main = main;
        main.setPage(this);
        main.baseLayout.setTintShadow(Color.BLACK);
        core = (FixCoreView) modal.getScaledLayout(getLayout());
        core.setAgency(this);
        core.setQuickGestureMode(0);
        uid = param.optString("uid");
        name = param.optString("name");
        payload = param.optString("payload");
        isAudio = param.optBoolean("isAudio");
        isShrink = param.optBoolean("isShrink");
    }
    protected int getLayout() {
        return R.layout.auxi_talk_page;
    }
    /**
     * Returns true only when param carries a "session" object; in that case the stored clone is
     * taken before pop, and payload switches to the "sid" value.
     */
    protected boolean withSession(JsonModal param) {
        if (param.asModal("session") != null) {
            session = param.clone();
            payload = param.optString("sid");
            param.pop();
            return true;
        }
        return false;
    }
    protected void renderSynOrCall(JsonModal param) {
        // An empty uid marks an incoming call; for example, uid "" gives isSyn true, and uid is
        // then filled from "syn".
        isSyn = TextUtils.isEmpty(uid);
        if (isSyn) {
            uid = param.optString("syn");
            onRenderSyn();
            renderSyn();
        } else {
            onRenderCall();
            renderCall();
        }
    }
    /**
     * Rebuilds a call shrunk into a floating window; msgId 4 later makes handleMsg call
     * restoreFromShrink.
     */
    protected boolean withShrink(JsonModal param) {
        if (! isShrink) {
            return false;
        }
        msgId = 4;
        // A missing key counts as answered, so the elapsed time is recomputed; openShrink stored
        // millis as now minus timeCount seconds, so shrinking at 90 s and restoring 5 s later
        // gives (95000)/1000 = 95.
        isAnswered = param.optBoolean("isAnswered", true);
        if (isAnswered) {
            long millis = param.optLong("millis");
            timeCount = (System.currentTimeMillis() - millis) / 1000;
        }
        onWithShrink(param);
        return true;
    }
    protected void onWithShrink(JsonModal param) {}
    protected void initShrinkView() {
        ImageView view = (ImageView) core.findViewById(R.id.iv_shrink);
        view.setOnClickListener(this);
        view.setVisibility(View.VISIBLE);
    }
    protected void initHeaderView() {
        // Only the audio header gets the mask background and the shrink button; video shows the
        // prepare header until the talk view replaces it.
        if (isAudio) {
            ((ViewStub)core.findViewById(R.id.vs_audio_header)).inflate();
            showMaskBackground();
            initShrinkView();
        } else {
            ((ViewStub)core.findViewById(R.id.vs_prepare_header)).inflate();
        }
        ImageView aView = (ImageView) core.findViewById(R.id.iv_avatar);
        // The avatar is loaded only when the activity has settings; otherwise the layout's default
        // image stays.
        bitmap = (null == main.getSetting() ? null : AccountUtil.loadAvatar(main, uid, 1, false));
        if (bitmap != null) {
            aView.setImageBitmap(bitmap);
        }
        TextView tName = (TextView) core.findViewById(R.id.tv_name);
        TextView tHint = (TextView) core.findViewById(R.id.tv_talk_hint);
        tName.setText(name);
        // Once answered the hint is hidden; before that its text depends on whether the call is
        // incoming or outgoing.
        if (isAnswered) {
            tHint.setVisibility(View.GONE);
        } else {
            tHint.setText(isSyn ? R.string.talk_hint_syn : R.string.talk_hint_call);
        }
    }
    /**
     * Outgoing pre-call controls: cancel always, and the audio switch only for video calls.
     */
    protected void initCallView() {
        ((ViewStub)core.findViewById(R.id.vs_prepare_call)).inflate();
        View pCall = core.findViewById(R.id.ll_prepare_call);
        View switch_ = core.findViewById(R.id.ll_switch);
        pCall.setVisibility(View.VISIBLE);
        ImageView cancel = (ImageView) core.findViewById(R.id.iv_cancel);
        cancel.setOnClickListener(this);
        if (! isAudio) {
            switch_.setVisibility(View.VISIBLE);
            switch_.setOnClickListener(this);
        }
        onInitCallView();
    }
    protected void onInitCallView() {}
    /**
     * Incoming pre-call controls with answer and hang-up, plus the audio switch for video calls.
     */
    protected void initSynView() {
        ((ViewStub)core.findViewById(R.id.vs_prepare_syn)).inflate();
        View pSyn = core.findViewById(R.id.fl_prepare_syn);
        View switch_ = core.findViewById(R.id.ll_switch);
        pSyn.setVisibility(View.VISIBLE);
        ImageView answer = (ImageView) core.findViewById(R.id.iv_answer);
        ImageView hangup = (ImageView) core.findViewById(R.id.iv_hangup);
        answer.setOnClickListener(this);
        hangup.setOnClickListener(this);
        if (! isAudio) {
            switch_.setVisibility(View.VISIBLE);
            switch_.setOnClickListener(this);
        }
        onInitSynView();
    }
    protected void onInitSynView() {}
    protected void initTalkView() {
        // Removes whichever prepare panel was inflated; this relies on isSyn matching the stub
        // inflated earlier, since the other id is not in the layout and getParent would fail on
        // null.
        if (isSyn) {
            View pSyn = core.findViewById(R.id.fl_prepare_syn);
            ((ViewGroup)pSyn.getParent()).removeView(pSyn);
        } else {
            View pCall = core.findViewById(R.id.ll_prepare_call);
            ((ViewGroup)pCall.getParent()).removeView(pCall);
        }
        // Audio keeps the header and adds the audio bottom bar; video hides the header and
        // inflates the video controls. Both branches set mTvTime, which switchAudioAfter uses as
        // its sign that the talk view exists.
        if (isAudio) {
            TextView tHint = (TextView) core.findViewById(R.id.tv_talk_hint);
            tHint.setVisibility(View.GONE);
            initAudioBottom();
        } else {
            core.findViewById(R.id.ll_header).setVisibility(View.GONE);
            ((ViewStub)core.findViewById(R.id.vs_video)).inflate();
            mTvTime = (TextView) core.findViewById(R.id.tv_time);
            ImageView mute = (ImageView) core.findViewById(R.id.iv_mute);
            View moreAudio = core.findViewById(R.id.ll_switch_audio);
            ImageView cancel = (ImageView) core.findViewById(R.id.iv_cancel);
            ImageView switch_ = (ImageView) core.findViewById(R.id.iv_switch_camera);
            mute.setOnClickListener(this);
            moreAudio.setOnClickListener(this);
            cancel.setOnClickListener(this);
            switch_.setOnClickListener(this);
            onInitVideoBottom();
        }
        initShrinkView();
        onInitTalkView();
        startTalkTimer();
    }
    protected void onInitTalkView() {}
    protected void onInitVideoBottom() {}
    protected void initAudioBottom() {
        ((ViewStub)core.findViewById(R.id.vs_audio)).inflate();
        mTvTime = (TextView) core.findViewById(R.id.tv_time);

        ImageView mute = (ImageView) core.findViewById(R.id.iv_mute);
        ImageView cancel = (ImageView) core.findViewById(R.id.iv_cancel);
        ImageView speaker = (ImageView) core.findViewById(R.id.iv_speaker);
        mute.setOnClickListener(this);
        cancel.setOnClickListener(this);
        speaker.setOnClickListener(this);
        onInitAudioBottom();
    }
    protected void onInitAudioBottom() {}
    /**
     * Switch to audio before the call is answered: removes the current ll_header so that
     * initHeaderView, now in audio mode, inflates the audio header in its place, and hides the
     * switch.
     */
    protected void switchAudioBefore() {
        isAudio = true;
        showMaskBackground();
        View header = core.findViewById(R.id.ll_header);
        ((ViewGroup)header.getParent()).removeView(header);
        initHeaderView();
        core.findViewById(R.id.ll_switch).setVisibility(View.GONE);
        switchRender();
    }
    protected void switchRender() {}
    protected void switchAudioAfter() {
        // With no timer view the talk view was never built, so there is nothing to swap.
        if (mTvTime == null) {return;} isAudio = true;
        showMaskBackground();
        View header = core.findViewById(R.id.ll_header);
        ((ViewGroup)header.getParent()).removeView(header);
        // Drops the video controls before inflating the audio bottom bar, which defines its own
        // tv_time.
        View video = core.findViewById(R.id.fl_video_bottom);
        ((ViewGroup)video.getParent()).removeView(video);
        initHeaderView();
        initAudioBottom();
        // Shows the elapsed time at once; for example, timeCount 125 gives "02:05".
        mTvTime.setText(String.format(Locale.US, "%02d:%02d", timeCount / 60, timeCount % 60));
        switchRender();
    }
    protected void onStartTimer() {}
    protected void startWaitAnswer() {
        // Runs 60000 ms after posting unless changeToTalk or doDestroy removes it; waitMsg is
        // cleared first so later cleanup does not remove a runnable that has already run.
        waitMsg = new Runnable() {
            @Override
            public void run() {
                waitMsg = null;
                if (main.baseLayout == null) {return;} // destroyed
                if (isAnswered) {return;}
                stopCallAlert();
                if (isSyn) {
                    CommonUtil.toast("应答超时");
                } else {
                    if (session != null) {
                        RtcUtil.callAck(payload, "24");
                    }
                    sendToChat(2);
                    CommonUtil.toast("呼叫超时");
                }
                main.finish();
            }
        };
        TaskDispatcher.post(waitMsg, 60000L);
    }
    protected void sendToChat(int mode) {
        // Builds a message of ctype 9 whose extras hold status and isAudio; mode 0 also carries
        // the duration from mTvTime, or "00:00" when there is no talk view. Callers here pass 0
        // after talking, 1 on refusal, 2 on timeout or offline, 3 on cancel and 4 on busy.
        JsonModal param = new JsonModal(false);
        param.put("ctype", 9);
        if (mode == 0) {
            param.put("content", "聊天时长 " + (mTvTime == null ? "00:00" : mTvTime.getText().toString()));
        }
        param.push("extras", false);
        param.put("status", mode);
        param.put("isAudio", isAudio);
        param.pop();
        // When the chat screen behind this activity is showing the same peer, the message is
        // handed to it through the shared "send_on_next" slot instead of being sent directly.
        if (main.parent instanceof ChatActivity && // 当前端于聊天会话页 且 正在与当前用户聊天
                uid.equals(((ChatActivity) main.parent).getPeerUid())) {
            main.setShared("send_on_next", param);
            main.setFreePost(true, null, "send_on_next");
        } else if (appsid != null) {
            // A prefixed appsid must start with "chat"; for example, "chat@abc" sends to "abc",
            // while any other prefix drops the record.
            int sh = appsid.indexOf('@');
            if (sh != -1) {
                if (! appsid.substring(0, sh).equals("chat")) {
                    return; // 非聊天类型会话
                }
                appsid = appsid.substring(sh + 1);
            }
            ChatHandler.sendToSelf(main, appsid, 1, param);
        } else if (uid.length() >= 36) {
            ChatHandler.sendToChat(main, uid, param);
        } else { // debug
            core.log.d(param);
        }
    }
    /**
     * Stops alerts and pending runnables before releasing render and other resources; the unbind
     * hook is skipped while shrunk.
     */
    protected void doDestroy() {
        stopCallAlert();
        if (timerMsg != null) {
            TaskDispatcher.removeCallbacks(timerMsg);
            timerMsg = null;
        }
        if (waitMsg != null) {
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }
        onRemoveRender();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        onRemoveOthers();
        if (!isShrink) {
            onUnbind();
        }
    }
    protected void doUpdate() {
        // Only a video call schedules the fallback; msgId 3 makes handleMsg call changeToAudio
        // after 5000 ms.
        if (isAudio) {return;}
        msgId = 3;
        TaskDispatcher.postLatch(this, 5000);
    }
    protected void onRemoveOthers() {}
    protected void onRemoveRender() {}
    /**
     * Returns true only for the first ack with a null sid, meaning the call was accepted. A
     * repeated ack goes to onAnsweredAgain, and a non-null sid ends the call with a toast matching
     * the code ("22" refused, "23" busy, "12" offline, "21" hung up) before finishing.
     */
    protected boolean doCallAck(String ip, String peerid, String sid) {
        if (main.isFinishing()) {return false;}
        if (isAnswered) {
            onAnsweredAgain(ip, peerid, sid);
            return false;
        }
        // Set before the sid checks, so a second ack of any kind takes the repeated-ack branch.
        isAnswered = true;
        stopCallAlert();
        if (sid == null) {
            onAnsweredFirst(ip, peerid, sid);
            return true;
        }
        if (TextUtils.equals(sid, "21")) {
            CommonUtil.toast(name + "已挂断");
        } else if (TextUtils.equals(sid, "22")) {
            sendToChat(1);
            CommonUtil.toast(name + "已拒绝");
        } else if (TextUtils.equals(sid, "23")) {
            sendToChat(4);
            CommonUtil.toast(name + "繁忙中");
        } else if (TextUtils.equals(sid, "12")) {
            sendToChat(2);
            CommonUtil.toast(name + "不在线");
        } else {
            CommonUtil.toast("通话已取消");
        }
        main.finish();
        return false;
    }
    protected void onAnsweredAgain(String ip, String peerid, String sid) {}
    protected void onAnsweredFirst(String ip, String peerid, String sid) {}
    /**
     * The hang-up toast and finish run only when isCallOut agrees; only outgoing calls record the
     * duration.
     */
    protected void doCallOut(String ip, String sid) {
        if (main.isFinishing()) {return;}
        if (! isCallOut(ip, sid)) {return;}
        CommonUtil.toast(name + "已挂断");
        if (! isSyn) {
            sendToChat(0);
        }
        main.finish();
    }
    protected boolean isCallOut(String ip, String sid) {return true;}
    /**
     * Non-negative states report connection progress; negative ones are notices or actions. -4
     * posts msgId 5 so handleMsg calls switchAudioForLost, and -9 needs param to be null or a
     * decimal integer, since parseInt throws otherwise.
     */
    protected void doCallStatus(int state, String param) {
        switch (state) {
            case 1: onStatusOfConnected();break;
            case 0: onStatusOfConnecting();break;
            case -1: break;
            case -2:
                CommonUtil.toast("通话连接失败");break;
            case -3:
                CommonUtil.toast("网络环境较差，建议切换到语音", Toast.LENGTH_LONG, Gravity.CENTER);break;
            case -4: msgId = 5;
                TaskDispatcher.post(this);break;
            case -5: onStatusOfReconnect(param);
                break;
            case -6: onStatusOfStream(param);
                break;
            case -7: onStatusOfReport(param);
                break;
            case -8: CommonUtil.toast("已呼叫转移", Toast.LENGTH_LONG, Gravity.CENTER);break;
            case -9: StateReport.countTalkMeeting(param == null ? 0 : Integer.parseInt(param));
                if (param != null) {
                    CommonUtil.toast("通话加入失败", Toast.LENGTH_LONG, Gravity.CENTER);
                }
                break;
            default: onStatusOfOthers(state, param);
                break;
        }
    }
    protected void onStatusOfOthers(int state, String param) {}
    protected void onStatusOfConnected() {CommonUtil.cancelToast();}
    protected void onStatusOfConnecting() {CommonUtil.toast("通话正在连接");}
    protected void onStatusOfReport(String param) {}
    protected void onStatusOfReconnect(String param) {}
    protected void onStatusOfStream(String param) {}
    protected void onUnbind() {}
    /**
     * Only the first remote stream starts the talk view; msgId 1 guards against posting twice
     * before timerMsg exists.
     */
    protected void doAddRemoteStream(String param) {
        if (timerMsg == null) {
            if (msgId == 1) {return;}
            msgId = 1;
            TaskDispatcher.post(this);
            onStartTimer();
        }
    }
    /**
     * msgId -1 makes handleMsg call finishTalk.
     */
    protected void doRemoveRemoteStream(String param) {
        if (main.isFinishing()) {return;}
        if (!isRemoveRemoteStream(param)) {return;}
        CommonUtil.toast("对方已挂断");
        msgId = -1;
        TaskDispatcher.post(this);
    }
    protected boolean isRemoveRemoteStream(String param) {return true;}
    protected void handleMsg() {
        // Maps the msgId set by the event methods to the step to run.
        switch (msgId) {
            case 0: bindCallback();break;
            case 1: changeToTalk();break;
            case 2: delayCalling();break;
            case 3: changeToAudio();break;
            case -1: finishTalk();break;
            case 4: restoreFromShrink();break;
            case 5: switchAudioForLost();break;
        }
    }
    protected void bindCallback() {}
    protected void changeToTalk() {
        // Once talking starts, the 60 s answer timeout must not fire.
        if (waitMsg != null) {
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }
        initTalkView();
    }
    protected void changeToAudio() {
        if (isAnswered) {
            switchAudioAfter();
        } else {
            switchAudioBefore();
        }
    }
    protected void switchAudioForLost() {
        // The audio switch exists only in the video talk view; clicking it runs the same listener
        // as a user tap, so nothing happens on audio calls or before talking.
        View audioMore = core.findViewById(R.id.ll_switch_audio);
        if (audioMore == null) {return;}
        CommonUtil.toast("网络环境不好，已帮您切换到语音", Toast.LENGTH_SHORT, Gravity.CENTER);
        audioMore.performClick();
    }
    protected void finishTalk() {
        // Records the duration only for answered outgoing calls.
        if (main.baseLayout == null) {return;} // is destroyed
        if (isAnswered && ! isSyn) {
            sendToChat(0);
        }
        main.finish();
    }
    protected void delayCalling() {}
    /**
     * Starts the ring, checks RtcUtil, and after 2000 ms handleMsg runs delayCalling through msgId
     * 2.
     */
    protected void startDelayCalling() {
        startCallAlert();
        RtcUtil.check();
        msgId = 2;
        TaskDispatcher.post(this, 2000);
    }
    protected void handleBack(boolean isShrink) {
        // Back with shrink requested clicks the visible shrink button; otherwise the call is
        // cancelled.
        if (isShrink) {
            ImageView view = (ImageView) core.findViewById(R.id.iv_shrink);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                view.performClick();
            }
        } else {
            cancelTalk();
        }
    }
    /**
     * A second tap while answered only repeats the connecting toast; otherwise the ack is sent,
     * the ack wait is started and ringing stops.
     */
    protected void answerTalk() {
        if (isAnswered) {
            CommonUtil.toast("通话正在连接");
            return;
        }
        showProgressBar();
        isAnswered = true;
        onAnswerTalk();
        startWaitAck();
        stopCallAlert();
    }
    protected void onAnswerTalk() {
        RtcUtil.callAck(payload, null);
    }
    protected void cancelTalk() {
        // Three cases: after answering it hangs up; if unanswered and incoming it refuses with
        // "22"; if unanswered and outgoing it cancels with "21" and records status 3. Setting
        // isAnswered in the last two stops the timeout runnable and later acks from ending the
        // call again.
        if (isAnswered) {
            onCancelOfHangUp();
            CommonUtil.toast("通话已挂断");
            if (! isSyn) {
                sendToChat(0);
            }
        } else if (isSyn) {
            isAnswered = true;
            onCancelOfRefuse();
            CommonUtil.toast("通话已拒绝");
        } else {
            isAnswered = true;
            onCancelOfExit();
            CommonUtil.toast("通话已取消");
            sendToChat(3);
        }
        stopCallAlert();
        main.finish();
    }
    protected void onCancelOfHangUp() {
        RtcUtil.callOut(payload, null);
    }
    protected void onCancelOfRefuse() {
        RtcUtil.callAck(payload, "22");
    }
    protected void onCancelOfExit() {
        RtcUtil.callAck(payload, "21");
    }
    /**
     * Same three cases as cancelTalk, with the caller's toast text.
     */
    protected void cancelTalk(String tips) {
        if (isAnswered) {
            onCancelOfHangUp();
            CommonUtil.toast(tips);
            if (! isSyn) {
                sendToChat(0);
            }
        } else if (isSyn) {
            isAnswered = true;
            onCancelOfRefuse();
            CommonUtil.toast(tips);
        } else {
            isAnswered = true;
            onCancelOfExit();
            CommonUtil.toast(tips);
            sendToChat(3);
        }
        stopCallAlert();
        main.finish();
    }
    protected void clickSwitchAudioBefore() {
        switchAudioBefore();
        // Switching an incoming call to audio also answers it; an outgoing call only signals the
        // switch.
        if (isSyn) {
            answerTalk();
        } else {
            onSwitchAudio();
        }
    }
    protected void clickSwitchAudioAfter() {
        switchAudioAfter();
        onSwitchAudio();
    }
    protected void onSwitchAudio() {
        RtcUtil.switchAudio(payload, 1);
    }
    protected void restoreFromShrink() {}
    protected void openShrink() {
        // Needs overlay permission; without it the overlay alert is shown and nothing is shrunk.
        boolean x = AssistUtil.checkOverlay(main);
        if (! x) {
            alertOverlay();
            return;
        }
        JsonModal param = new JsonModal(false);
        param.put("sid", payload);
        param.put("uid", uid);
        param.put("name", name);
        param.put("isSyn", isSyn);
        param.put("isAudio", isAudio);
        param.put("isAnswered", isAnswered);
        // Stores the call start time so withShrink can rebuild timeCount from it.
        param.put("millis", System.currentTimeMillis() - timeCount * 1000);
        param.put("appsid", appsid);
        param.put("session", session);onOpenShrink(param);
    }
    protected void onOpenShrink(JsonModal param) {}
}
