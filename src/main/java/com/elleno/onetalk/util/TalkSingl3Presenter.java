/*
 * Runs a one-to-one call screen on top of TalkSinglePresenter, driving an RtcThird engine that is
 * either newly created by createThrid or reused from shared state by onWithShrink. bindCallback
 * binds the engine and an RtcUtil wrapper, then rings, prepares a meeting or aborts. When call
 * data carries a session, answering sends an "offer" acknowledgement and waits for an answered
 * callback or a 1500 ms timeout; waitMeet and meetMsg make sure makeMeeting runs only once. The
 * multiple flag decides whether the switch buttons toggle the local video track or fall back to
 * the superclass.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

public class TalkSingl3Presenter extends TalkSinglePresenter {
    protected FrameLayout mGlsVideo;
    /**
     * Must be assigned by createThrid or onWithShrink before any lifecycle or click method runs,
     * because they dereference it without a null check.
     */
    protected RtcThird rtcThird;
    /**
     * Cleared by withSession once a "session" object arrives, after which the switch buttons
     * delegate to the superclass.
     */
    protected boolean multiple = true;
    /**
     * Set by createRender and cleared by removeRender, so pause and resume reach the engine only
     * while a render exists.
     */
    protected boolean hasRender;
    /**
     * Pending timeout posted by onAnswerTalk, kept so postToMakeMeeting and doDestroy can cancel
     * it.
     */
    protected Runnable meetMsg;
    /**
     * True while a meeting start is pending; whichever path clears it first calls makeMeeting, so
     * it never runs twice.
     */
    protected boolean waitMeet;

    @Override
    protected boolean withSession(JsonModal data) {
        if (data.asModal("session") != null) {
            // The clone keeps the previous payload before payload is replaced by "sid", so the put
            // must come before the reassignment. The method returns false on both branches.
            this.session = data.clone();
            this.session.put("payload", this.payload);
            this.payload = data.optString("sid");
            this.multiple = false;
            data.pop();
        }

        return false;
    }

    protected void onWithShrink(JsonModal data) {
        this.rtcThird = (RtcThird) this.main.getShared("rtc_third", true);
    }
    protected void createThrid(JsonModal data) {
        // A null result from create falls back to a plain RtcThird, so later calls still have an
        // instance.
        this.rtcThird = RtcThird.create(getThirdClass(), this.main, data);
        if (this.rtcThird == null) {
            this.rtcThird = new RtcThird();
        }
    }
    protected String getThirdClass() {
        // Returning null here means RtcThird.create receives no class name.
        return null;
    }

    protected void onInitCallView() {
        // Audio calls and single mode keep the layout's default switch labels.
        if (!this.isAudio && this.multiple) {
            ViewGroup group = (ViewGroup) core.findViewById(R.id.ll_switch);
            ImageView view = (ImageView) group.getChildAt(0);
            view.setImageResource(R.drawable.talk_mute_video_off);
            TextView text = (TextView) group.getChildAt(1);
            text.setText(R.string.talk_mute_video);
        }
    }
    protected void onInitSynView() {
        if (!this.isAudio && this.multiple) {
            ViewGroup group = (ViewGroup) core.findViewById(R.id.ll_switch);
            ImageView view = (ImageView) group.getChildAt(0);
            view.setImageResource(R.drawable.talk_mute_video_off);
            TextView text = (TextView) group.getChildAt(1);
            text.setText(R.string.talk_mute_video);
        }
    }

    protected void onInitVideoBottom() {
        if (this.multiple) {
            View view = core.findViewById(R.id.ll_switch_audio);
            // Syncs the button with the engine's current video state; a disabled audio track is
            // shown as muted and reported through onUpdateMute(true).
            switchVideoTrack(view, this.rtcThird.enableVideoTrack());
        }
        if (!this.rtcThird.enableAudioTrack()) {
            ImageView iv_mute = (ImageView) core.findViewById(R.id.iv_mute);
            iv_mute.setImageResource(R.drawable.talk_mute_active);
            onUpdateMute(true);
        }
    }
    protected void onInitAudioBottom() {
        if (!this.rtcThird.enableAudioTrack()) {
            ImageView iv_mute = (ImageView) core.findViewById(R.id.iv_mute);
            iv_mute.setImageResource(R.drawable.talk_mute_active);
            onUpdateMute(true);
        }
        if (!this.rtcThird.enableSpeakOn()) {
            ImageView iv_mute = (ImageView) core.findViewById(R.id.iv_speaker);
            iv_mute.setImageResource(R.drawable.talk_speaker);
        }
    }
    /**
     * Expects a group whose child 0 is an ImageView and child 1 a TextView; enable true offers
     * "mute video", false offers "open video".
     */
    protected void switchVideoTrack(View view, boolean enable) {
        ViewGroup group = (ViewGroup) view;
        ImageView ve = (ImageView) group.getChildAt(0);
        ve.setImageResource(enable ? R.drawable.talk_mute_video_off : R.drawable.talk_mute_video_on);
        TextView te = (TextView) group.getChildAt(1);
        te.setText(enable ? R.string.talk_mute_video : R.string.talk_open_video);
    }
    protected void onUpdateMute(boolean mute) {
    }

    protected void switchRender() {
        // Video is turned off in the engine before the container is detached, then the subclass
        // hook runs.
        this.rtcThird.setVideo(false);
        removeRender();
        onSwitchRender();
    }

    protected void doCreate() {
        this.mGlsVideo = (FrameLayout) this.core.findViewById(R.id.gls_video);
        // Audio calls detach the video container at once, so mGlsVideo is null for the rest of an
        // audio call.
        if (this.isAudio) {
            removeGlsVideo();
        } else {
            this.mGlsVideo.setKeepScreenOn(true);
        }
        this.rtcThird.onCreate();
        this.core.pushBack((AuxiPost) this, null, "back");
    }
    protected void doPause() {
        if (this.hasRender) {
            this.rtcThird.onPause();
        }
    }
    protected void doResume() {
        if (this.hasRender) {
            this.rtcThird.onResume();
        }
    }
    /**
     * Only acts when onAnswerTalk or bindCallback has set waitMeet; otherwise the answer is
     * ignored here.
     */
    protected void onAnsweredFirst(String json, String callId, String msg) {
        if (this.waitMeet) {postToMakeMeeting();}
    }
    protected void onAnsweredAgain(String json, String callId, String msg) {
        if (this.waitMeet) {postToMakeMeeting();}
    }
    private void postToMakeMeeting() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Cancelling the timeout and clearing waitMeet before makeMeeting stops the
                // timeout from starting the meeting a second time.
                if (meetMsg != null) {
                    TaskDispatcher.removeCallbacks(meetMsg);
                    meetMsg = null;
                }
                if (waitMeet) {waitMeet = false;makeMeeting();}
            }
        });
    }
    protected void makeMeeting() {
    }
    protected boolean isCallOut(String callId, String msg) {
        // Only session calls forward the message to the engine; both this and isRemoveRemoteStream
        // always return true.
        if (this.session != null) {this.rtcThird.callOut(msg, null);}
        return true;
    }
    protected boolean isRemoveRemoteStream(String msg) {
        if (this.session != null) {this.rtcThird.callOut(msg, null);}
        return true;
    }

    protected void initRender() {
        if (this.isAudio) {
            // Audio calls have no container, so the presenter itself is posted to TaskDispatcher
            // instead of building a render.
            TaskDispatcher.post(this);
        } else {
            createRender();
        }
    }
    protected void createRender() {
        // Needs a non-null mGlsVideo; the remote view is created under the name "remote" before
        // the local one.
        this.rtcThird.onCreateRender(this.mGlsVideo, this, null);
        this.rtcThird.onCreateRemote("remote");
        this.rtcThird.onCreateLocal();
        this.hasRender = true;
    }
    protected void doDestroy() {
        // Cancels a pending timeout so makeMeeting cannot fire after the screen is destroyed.
        if (this.meetMsg != null) {
            TaskDispatcher.removeCallbacks(this.meetMsg);
            this.meetMsg = null;
        }
        super.doDestroy();
    }
    protected void removeGlsVideo() {
        // Precondition: mGlsVideo is non-null; onRemoveRender and onOpenShrink check this before
        // calling.
        this.mGlsVideo.setKeepScreenOn(false);
        ViewGroup group = (ViewGroup) this.mGlsVideo.getParent();
        group.removeView(this.mGlsVideo);
        this.mGlsVideo = null;
    }
    protected void disposeRender() {
        this.rtcThird.onDisposeRender();
    }
    protected void removeRender() {
        this.hasRender = false;
        removeGlsVideo();
        // Disposal is skipped while shrunk; onOpenShrink already disposes the render when entering
        // shrink mode.
        if (!this.isShrink) {
            disposeRender();
        }
    }
    protected void onSwitchRender() {
    }
    protected void onRemoveRender() {
        if (this.mGlsVideo != null) {
            removeRender();
        }
    }
    protected void onRemoveOthers() {
        this.rtcThird.onDestroy();
    }
    protected void onUnbind() {
        this.rtcThird.unbind();
        RtcUtil.unbindDirectly();
    }
    /**
     * Three outcomes: a synced call rings, a connected engine prepares the meeting for session
     * calls and starts the delayed alert, and otherwise the screen shows "cannot connect to
     * server", sends chat code 2 and finishes.
     */
    protected void bindCallback() {
        RtcUtil.bindDirectly(new RtcWrapper(this.rtcThird));
        this.rtcThird.bind(this, !isAudio);
        startWaitAnswer();
        if (this.isSyn) {
            startCallAlert();
        } else if (this.rtcThird.isConnected()) {
            if (this.session != null) {this.waitMeet = true;}
            onBindCallback();
            startDelayAlert();
        } else {
            stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            if (!this.isSyn) {sendToChat(2);}
            this.main.finish();
        }
    }
    protected void onBindCallback() {
    }

    protected void restoreFromShrink() {
        RtcUtil.bindDirectly(new RtcWrapper(this.rtcThird));
        // shrink(null) leaves floating mode, the same call onOpenShrink uses to undo a failed
        // shrink.
        this.rtcThird.shrink(null);
        this.rtcThird.bind(this);

        this.isShrink = false;
        // An unanswered call just resumes ringing; answered video calls resume the engine and
        // re-add the remote stream for payload.
        if (!this.isAnswered) {
            startCallAlert();
            return;
        }
        if (this.isAudio) {
            initTalkView();
        } else {
            this.rtcThird.onResume();
            doAddRemoteStream(this.payload);
        }
    }

    protected void onAnswerTalk() {
        // Calls without a session acknowledge directly through answerCall(true).
        if (this.session != null) {
            this.waitMeet = true;
            RtcUtil.callAck(this.payload, "offer", null);
            // Fall back to starting the meeting if no answer arrives in time
            TaskDispatcher.post(this.meetMsg = new Runnable() {
                @Override
                public void run() {
                    // Cleared first because the runnable has already run, so doDestroy will not
                    // try to remove it.
                    meetMsg = null;
                    if (waitMeet) {
                        core.log.d("wait answer timeout!!", Logger.LEVEL_WARN);
                        waitMeet = false;
                        makeMeeting();
                    }
                }
            }, 1500);
        } else {
            answerCall(true);
        }
    }
    protected void onCancelOfHangUp() {
        // Session calls also notify RtcUtil; the engine is told to hang up in every case.
        if (this.session != null) {RtcUtil.callOut(this.payload, null);}
        this.rtcThird.callOut(this.payload, null);
    }
    protected void onCancelOfRefuse() {
        // Refusing sends code "22" and exiting sends "21"; answerCall also uses "22" for refusal
        // and null for acceptance.
        if (this.session != null) {
            RtcUtil.callAck(this.payload, "22");
            this.rtcThird.callOut(this.payload, null);
        } else {
            answerCall(false);
        }
    }
    protected void onCancelOfExit() {
        if (this.session != null) {
            RtcUtil.callAck(this.payload, "21");
            this.rtcThird.callOut(this.payload, null);
        } else {
            this.rtcThird.callAck(this.payload, "21");
        }
    }
    protected void clickSwitchAudioBefore() {
        if (this.multiple) {
            // The new state is read before toggling: with video on, enable becomes false and the
            // button switches to "open video".
            boolean enable = !this.rtcThird.enableVideoTrack();
            this.rtcThird.switchVideoTrack();
            View view = core.findViewById(R.id.ll_switch);
            switchVideoTrack(view, enable);
        } else {
            super.clickSwitchAudioBefore();
        }
    }
    protected void clickSwitchAudioAfter() {
        if (this.multiple) {
            boolean enable = !this.rtcThird.enableVideoTrack();
            this.rtcThird.switchVideoTrack();
            View view = core.findViewById(R.id.ll_switch_audio);
            switchVideoTrack(view, enable);
        } else {
            super.clickSwitchAudioAfter();
        }
    }
    protected void onSwitchAudio() {
        RtcUtil.switchAudio(this.payload, 1);
        this.rtcThird.switchAudio(this.payload, 1);
    }
    protected void answerCall(boolean accept) {
        this.rtcThird.callAck(this.payload, accept ? null : "22");
    }

    protected void handleClick(View view) {
        switch (view.getId()) {
            case R.id.iv_shrink: openShrink();break;
            case R.id.iv_mute:
                // The value captured before toggling is the old state: audio that was enabled is
                // now muted, so the active-mute icon shows and onUpdateMute(true) runs.
                boolean enable = this.rtcThird.enableAudioTrack();
                this.rtcThird.switchAudioTrack();
                ImageView iv_mute = (ImageView) view;
                iv_mute.setImageResource(enable ? R.drawable.talk_mute_active : R.drawable.talk_mute);
                onUpdateMute(enable);
                break;
            case R.id.iv_switch_camera: this.rtcThird.switchCamera();break;
            case R.id.iv_hangup: cancelTalk();break;
            case R.id.iv_speaker:
                // Negated before toggling, so enable holds the speaker's new state.
                enable = !this.rtcThird.enableSpeakOn();
                this.rtcThird.switchSpeakOn();
                ImageView iv_speaker = (ImageView) view;
                iv_speaker.setImageResource(enable ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
                break;
            case R.id.iv_answer: answerTalk();break;
            case R.id.iv_cancel: cancelTalk();break;

            case R.id.ll_switch: clickSwitchAudioBefore();break;
            case R.id.ll_switch_audio: clickSwitchAudioAfter();break;
        }
    }
    protected void onOpenShrink(JsonModal options) {
        // The engine must accept the shrink first; if no floating window can be made, shrink(null)
        // undoes it and the screen reports missing overlay permission.
        if (!this.rtcThird.shrink(options)) {
            return;
        }
        if (newShrinkWindow(options)) {
            this.isShrink = true;
            if (this.mGlsVideo != null) {
                disposeRender();
            }
            this.main.finish();
        } else {
            this.rtcThird.shrink(null);
            CommonUtil.toast("您没有权限打开悬浮窗");
        }
    }
    protected boolean newShrinkWindow(JsonModal options) {
        // Always false as written, so onOpenShrink takes the rollback branch.
        return false;
    }

    protected int getLayout() {
        return R.layout.auxi_talk_third_page;
    }

}
