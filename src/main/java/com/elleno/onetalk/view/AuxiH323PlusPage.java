/*
 * Runs a multi-party video-call page on top of TalkMultipl3Presenter. onLoad prepares the talk
 * list and creates a third-party call module; that module's readiness, call acks, stream callbacks
 * and status callbacks flow into the presenter's do* helpers and into the overrides here.
 * Participants are laid out as tiles in a paged grid driven by an H323SlideAuxi, where the first
 * cell of every page repeats the local user's tile, and renderer views are positioned over those
 * tiles through VideoRendererGui. A double tap locks one video full screen, where pinch and pan
 * gestures zoom and move it. A floating extra-video window can be dragged, or tapped to swap with
 * the main remote video; shared state lives in talkInfos, gridAuxi, mExtView and hasExt, and most
 * view updates are posted through TaskDispatcher.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AvatarLoader;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.GridSlideAuxi;
import com.elleno.onetalk.util.H323SlideAuxi;
import com.elleno.onetalk.util.H323Util;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.onetalk.util.VolumeAssistant;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.Setting;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreMock;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class AuxiH323PlusPage extends TalkMultipl3Presenter implements
        AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener, RtcLayout, GridSlideAuxi.Callback {
    /**
     * Message id registered with core.pushBack when the DTMF keypad opens; when it comes back to
     * onMessage, the top layer is closed.
     */
    private static final String TARGET_CLOSE = "close_top";
    /**
     * Paged grid controller. It stays null until showTalkUsers builds the grid, so every handler
     * that touches it depends on that having run first.
     */
    private H323SlideAuxi gridAuxi = null;
    /**
     * Frame of the floating extra-video window built by createExtView. Its tag holds the renderer
     * it was created with, which lets later code tell whether exchangeVideo has swapped the
     * videos.
     */
    private View mExtView;
    /**
     * Last output device passed to switchSpeaker other than -1.
     */
    private int speakerType;
    /**
     * True between the video-in-ext and video-close-ext status codes; it gates showing, tapping
     * and dragging the floating window.
     */
    private boolean hasExt = false; //扩展屏幕显示

    /**
     * Without a session in data, one TalkInfo is built from remoteParty, which also becomes
     * payload, the uid that later remote lookups use. A shrunk page returns right after that.
     * Otherwise the incoming or outgoing render runs, RtcUtil.RTC_FRONT is stored under "front",
     * and the third-party module is created.
     */
    @Override
    public View onLoad(Object main, int w, int h, JsonModal data) { //return core
        init(main, w, h, data);
        if (!withSession(data)) {
            String remoteParty = data.optString("remoteParty");
            if (remoteParty != null) {
                payload = remoteParty;
                TalkInfo info = new TalkInfo(remoteParty);
                info.name = remoteParty;
                info.subsid = remoteParty;
                // In this class, audio true means the participant has no video, so its avatar
                // placeholder stays visible; the video status codes and the camera button clear or
                // set it.
                info.audio = true;
                talkInfos.add(info);
            }
        }
        if (withShrink(data)) {
            return core;
        }
        renderSynOrCall(data);
        data.put("front", RtcUtil.RTC_FRONT);
        createThrid(data);
        return core;
    }

    @Override
    protected void createRender() {
        super.createRender();
    }

    @Override
    public void onCreate() {
        doCreate();
    }

    @Override
    public void onPause() {
        doPause();
    }

    @Override
    public void onResume() {
        doResume();
        // VolumeAssistant is hidden while the page is in front and shown again in onDestroy, so
        // these two calls must stay paired.
        VolumeAssistant.hide();
    }

    @Override
    public void onDestroy() {
        doDestroy();
        VolumeAssistant.show(main);
    }

    /**
     * Only the exact session id of this page is accepted; a null session never matches.
     */
    @Override
    public boolean onVerify(String session) {
        return session != null && session.equals(getSid());
    }

    @Override
    public void onUpdate(String session, int type, boolean audio) {
        doUpdate(session, type, audio);
    }

    @Override
    public boolean onCallSyn(String parties, String invt, int timeout) {
        return doCallSyn(parties, invt, true);
    }

    @Override
    public boolean onCallAck(String uid, String party, String trans) { //trans:sdp/status
        return doCallAck(uid, party, trans, true);
    }

    @Override
    public void onCallOut(String uid, String party) {
        doCallOut(uid, party);
    }

    /**
     * A null trans is an SDP answer. A non-null party is first added with doCallNew; the first
     * answer then stops the ringing and runs onAnsweredFirst, and later answers only run
     * onAnsweredAgain. A non-null trans is a status code mapped to the removal tip shown for that
     * uid. Any other code ends the page, unless the uid contains '@' and the code is not 14. SDP
     * paths return true and status paths return false; nothing runs once the activity is
     * finishing.
     */
    @Override
    protected boolean doCallAck(String uid, String party, String trans, boolean showToast) { //trans:sdp/status
        if (main.isFinishing()) return false;
        if (trans == null) { //SDP
            if (party != null) {
                doCallNew(uid, party, showToast);
            }
            if (isAnswered) { //会议场景下其他人先于本人接听
                onAnsweredAgain(uid, party, trans);
                return true;
            }
            // Setting isAnswered here also makes the 60-second runnable armed by startWaitAnswer
            // do nothing when it fires.
            isAnswered = true;
            stopCallAlert();
            onAnsweredFirst(uid, party, trans);
            return true;
        }
        // Tips shown per code: 21 hung up, 22 rejected, 23 busy, 12 offline, 16 answer timeout.
        // Only a uid containing '@' gets the cancelled tip.
        if (TextUtils.equals(trans, "21")) removeOldTalk(uid, "已挂断", false);
        else if (TextUtils.equals(trans, "22")) removeOldTalk(uid, "已拒绝", false);
        else if (TextUtils.equals(trans, "23")) removeOldTalk(uid, "繁忙中", false);
        else if (TextUtils.equals(trans, "12")) removeOldTalk(uid, "不在线", false);
        else if (TextUtils.equals(trans, "16")) removeOldTalk(uid, "应答超时", false);
        else if (uid.indexOf('@') != -1 && !TextUtils.equals(trans, "14")) {
            removeOldTalk(uid, "已取消", false);
        } else {
            main.finish();
        }
        return false;
    }

    /**
     * A party hang-up returns early when isCallOut says it does not apply. An '@' uid removes only
     * that participant and then runs onCallOutOfRemoved; any other uid sends chat code 0 and ends
     * the whole page.
     */
    @Override
    protected void doCallOut(String uid, String party) {
        if (main.isFinishing()) return;
        if (!isCallOut(uid, party)) {
            return;
        }
        if (uid.indexOf('@') != -1) {
            removeOldTalk(uid, "已挂断", true);
            onCallOutOfRemoved(uid);
        } else {
            sendToChat(0);
            main.finish();
        }
    }

    /**
     * With meeting at 0 and no one left but the local user, the page closes. exit true also calls
     * out the session and sends chat code 0; exit false sends code 3. Every other case goes to
     * onRemoveOldTalkNotEmpty. Example: a one-to-one call whose peer rejects with code 22 arrives
     * here with exit false and sends code 3.
     */
    @Override
    protected void removeOldTalk(String uid, String tip, boolean exit) { //对方退出
        if (meeting == 0 && isTalkEmpty(uid)) { //如果只剩我自己了，整个talk退出
            onRemoveOldTalkEmpty(uid, exit);
            if (exit) {
                RtcUtil.callOut(getSid(), null);
                sendToChat(0);
            } else {
                sendToChat(3);
            }
            main.finish();
            return;
        }
        onRemoveOldTalkNotEmpty(uid, exit);
    }

    /**
     * msgId is reset to -1 before this page is posted as a Runnable, so run() and handleMsg see
     * the reset value. onRemoveRemoteStream repeats the same steps.
     */
    @Override
    protected void doRemoveRemoteStream(String uid) {
        if (main.isFinishing()) return;
        if (!isRemoveRemoteStream(uid)) {
            return;
        }
        msgId = -1;
        TaskDispatcher.post(this);
    }

    /**
     * Arms a 60000 ms answer timer, which is skipped for outgoing calls inside a meeting. If it
     * fires while the talk is still unanswered, it stops ringing and sends chat code 2. For an
     * outgoing call with a session it also acks status 24, and then it finishes the page.
     * doCallAck and cancelTalk set isAnswered, so a late timer does nothing.
     */
    @Override
    protected void startWaitAnswer() {
        if (!isSyn && meeting > 0) return;
        waitMsg = new Runnable() {
            @Override
            public void run() { //等待应答超时
                waitMsg = null;
                if (main.baseLayout == null) return;
                if (!isAnswered) {
                    stopCallAlert();
                    sendToChat(2);
                    if (!isSyn && session != null) {
                        RtcUtil.callAck(getSid(), "24");
                    }
                    main.finish();
                }
            }
        };
        TaskDispatcher.post(waitMsg, 60000L);
    }

    @Override
    public void onCallStatus(int status, String statusDesc) {
        doCallStatus(status, statusDesc);
    }

    /**
     * Only status 1000 is handled. video-out marks the local user as sending video, hides its
     * placeholder and re-tags its renderer with its own tile. video-in and video-in-ext do the
     * same for the payload participant when it was audio-only, and video-in-ext also shows the
     * floating window. video-close-ext posts work that closes the window.
     */
    @Override
    protected void onStatusOfOthers(int status, String code) {
        if (status == 1000) {

            if ("video-out".equals(code)) {
                TalkInfo info = getLocalTalk();
                if (info != null) {
                    info.audio = false;
                    info.head(true, 1);
                    toggleHead(info.hd, false);
                    ((View) info.cb).setTag(info.hd);
                }
            } else if ("video-in".equals(code)) {
                TalkInfo info = getRemoteTalkByUid(payload);
                if(info != null && info.audio) {
                    info.audio = false;
                    info.head(true, 1);
                    toggleHead(info.hd,false);
                }
            } else if ("video-in-ext".equals(code)) {
                hasExt = true;
                if (mExtView != null) mExtView.setVisibility(View.VISIBLE);

                TalkInfo info = getRemoteTalkByUid(payload);
                if(info != null && info.audio) {
                    info.audio = false;
                    info.head(true, 1);
                    toggleHead(info.hd,false);
                }
            } else if ("video-close-ext".equals(code)) {

                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() { //关闭扩展屏幕
                        if (mExtView != null) {
                            FrameLayout view = (FrameLayout) mExtView;
                            View render = view.getChildAt(0);
                            // The ext frame's tag holds the renderer it was built with. A
                            // different child 0 means exchangeVideo swapped them, so the videos
                            // are swapped back before the window is hidden.
                            if(render != mExtView.getTag()) {
                                exchangeVideo();
                            }
                            mExtView.setVisibility(View.INVISIBLE);
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mExtView.getLayoutParams();
                            // Returns the window to its bottom-right default, so a window that was
                            // dragged reopens in its usual place.
                            resetFloatWindowLocation(params);
                            mExtView.setLayoutParams(params);
                        }
                        hasExt = false;
                    }
                });
            }

        }
    }


    @Override
    public void onLocalStream(MediaStream localStream) {
        doLocalStream();
    }

    public void onLocalStream() {
        doLocalStream();
    }

    /**
     * The lookup uses payload, not otherUid. The tile's inner frame ends with the waiting label
     * that createTalkView adds to remote tiles; that label is removed, and the centered avatar at
     * child 1 is set back to full opacity. The stream is then treated as an SDP answer through
     * doCallAck with a null trans and no toast, before doAddRemoteStream runs.
     */
    public void onAddRemoteStream(String otherUid) {
        TalkInfo info = getRemoteTalkByUid(payload);
        if (info != null) {
            info.head(true, 1);
            FrameLayout hd = (FrameLayout) ((ViewGroup) info.hd).getChildAt(0);
            View view = hd.getChildAt(hd.getChildCount() - 1);
            if (view instanceof TextView) {
                hd.removeView(view);
            }
            if(hd.getChildCount() > 1){
                hd.getChildAt(1).setAlpha(1);
            }
        }
        doCallAck(otherUid,null, null,false);
        doAddRemoteStream(otherUid);
    }

    @Override
    protected void onStartTimer() {
        // The landscape lock applies only when a renderer exists and RtcUtil.RTC_ROTATE is set.
        if (!hasRender || !RtcUtil.RTC_ROTATE) return;
        main.startOrientation();
        main.setRotateScreen(true);
        main.setLockLandscape(true);
    }

    /**
     * Same steps as doRemoveRemoteStream, for the uid-only callback.
     */
    public void onRemoveRemoteStream(String uid) {
        if (main.isFinishing()) return;
        if (!isRemoveRemoteStream(uid)) {
            return;
        }
        msgId = -1;
        TaskDispatcher.post(this);
    }

    @Override
    public void onCreateLocalVideo(ViewGroup container, View cb, String subsid) {
        doCreateLocalVideo(container, cb, subsid,false, true);
    }

    /**
     * Only the payload participant receives a remote renderer. A null subsid is the main stream:
     * on a shrunk page whose renderer is already attached, only the placeholder is refreshed;
     * otherwise the renderer is added at the tile geometry that addTalkView or adjustLayout stored
     * in TalkInfo. A subsid of "ext" builds the floating window instead.
     */
    @Override
    public void onCreateRemoteVideo(ViewGroup container, View cb, String subsid) {
        synchronized (payload) {
            TalkInfo info = getRemoteTalkByUid(payload);
            if (info != null) {
                FrameLayout.LayoutParams l;
                if (subsid == null) {
                    if (isShrink && cb.getParent() != null) {
                        if (info.audio) {
                            info.head(true, 1);
                            toggleHead(info.hd,true);
                        }
                    } else {
                        l = new FrameLayout.LayoutParams(info.wp, info.hp);
                        l.leftMargin = info.xp;
                        l.topMargin = info.yp;
                        container.addView(cb, l);
                    }
                    info.reset(cb, true);
                    // A participant that already has video (audio false) gets its placeholder
                    // hidden once the renderer is bound.
                    if(!info.audio){
                        info.head(true, 1);
                        toggleHead(info.hd,false);
                    }
                    hideDelayIfFull(cb);
                } else if (TextUtils.equals(subsid, "ext")) {
                    mExtView = createExtView(cb);
                }
            }
        }
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup view, View cb, String subsid) {

    }

    /**
     * Set by onThirdReady; answerTalk refuses to answer while it is false.
     */
    private boolean isReady;
    /**
     * A failed module start cancels the talk with an init-failure tip; success builds the
     * renderer.
     */
    public void onThirdReady(boolean ok){
        if(main.isFinishing()) return;
        isReady = ok;
        if(ok) initRender();
        else cancelTalk("模块初始失败");
    }

    @Override
    protected void onBindCallback() {
        // Only a page without a session places the call, through the third-party module.
        if (session == null) {
            rtcThird.callSyn(payload, null); // 初期赋值是remote
        }
    }

    /**
     * Runs when the stream-removal handlers post this page as a Runnable.
     */
    @Override
    public void run() {
        handleMsg();
    }

    @Override
    public void onClick(final View view) {
        handleClick(view);
    }

    @Override
    protected void answerTalk() {
        if(!isReady) {
            CommonUtil.toast("模块正在初始");
            return;
        }
        super.answerTalk();
    }

    /**
     * Dispatches by id. "loaded" binds this page to the module before starting it. "back" and
     * TARGET_CLOSE close layers. "speaker" reads the current output and posts it back as text.
     * "speaker_ctrl" either clears the pressed button (null msg) or selects device 0 or 1. "DTMF"
     * forwards the key string to the module. Unknown ids are ignored.
     */
    @Override
    public void onMessage(View view, String msg, String id) {
        if (TextUtils.equals(id, "loaded")) {
            rtcThird.bind(this);
            RtcUtil.startThird(main,rtcThird);
        } else if (TextUtils.equals(id, "back")) {
            handleBack(false);
        } else if (TextUtils.equals(id, TARGET_CLOSE)) {
            FixUtil.closeTop(core);
        } else if (TextUtils.equals(id, "speaker")) {
            int type = H323Util.getAudioStatus();
            switchSpeaker(type);
            main.baseLayout.post(String.valueOf(type),"$t."+id);
        }else if (TextUtils.equals(id, "speaker_ctrl")) {

            if(msg == null) {
                switchSpeakerCtrl(false);
            }else if (TextUtils.equals(msg,"0") || TextUtils.equals(msg,"1") ){
                H323Util.selectDevice(Integer.parseInt(msg));
            }

        } else if (TextUtils.equals(id, "DTMF")) {
            //DTMF 按键
            rtcThird.callAck(id, msg);
        }
    }

    @Override
    protected void initShrinkView() {
        View view;
        view = core.findViewById(R.id.ivPlaceAvatar);
        view.setOnClickListener(this);
        view = core.findViewById(R.id.iv_share_video);
        view.setOnClickListener(this);
    }

    /**
     * Builds the outgoing-call layout. ViewStub.inflate works only once, after which the stub
     * leaves the hierarchy, so the isAnswered guard keeps a later call from looking it up again.
     * The avatar and share buttons stay hidden until the talk view.
     */
    @Override
    protected void initCallView() {
        if (isAnswered) return;
        ((ViewStub) core.findViewById(R.id.biz_detail_stub)).inflate();
        core.findViewById(R.id.iv_cancel).setOnClickListener(this);
        onInitCallView();
        mTvTime = ((TextView) core.findViewById(R.id.video_meeting));
        mTvTime.setText(String.format("%s通话", "视频"));
        core.findViewById(R.id.ivPlaceAvatar).setVisibility(View.GONE);
        core.findViewById(R.id.iv_share_video).setVisibility(View.GONE);
    }

    /**
     * Builds the incoming-invite layout. The inviter is taken as talkInfos[1] and is used only
     * when there are at least two entries. Its avatar loads with notice_avatar as the placeholder
     * and lands in iv_syn_avatar unless the activity is finishing.
     */
    @Override
    protected void initSynView() { //点击按钮接听
        if (isAnswered) return;
        ((ViewStub) core.findViewById(R.id.biz_biz19_stub)).inflate();
        TextView tv = ((TextView) core.findViewById(R.id.tv_msg));
        tv.setText("收到一条新的通话邀请");

        if(talkInfos != null && talkInfos.size() > 1){
            final TalkInfo info = talkInfos.get(1);
            Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.notice_avatar);
            AvatarLoader.load(info.uid, bitmap, new AvatarLoader.Callback<Bitmap>() {
                @Override
                public Bitmap onLoadImage(String avatar) {
                    if(bitmapCache == null) bitmapCache = new BitmapCache();
                    return bitmapCache.getAvatar(avatar,true, 1);
                }

                @Override
                public void onAvailableImage(final Bitmap bitmap) {
                    if (main.isFinishing()) return;

                    ImageView ivCll = (ImageView) core.findViewById(R.id.iv_syn_avatar);
                    if (ivCll != null) ivCll.setImageBitmap(bitmap);
                }
            });

            TextView tvCaller = ((TextView) core.findViewById(R.id.tv_notice));
            tvCaller.setText(String.format("%s 邀请您进行%s通话...",info.name,"视频"));
        }
        core.findViewById(R.id.iv_refuse).setOnClickListener(this);
        core.findViewById(R.id.iv_answer).setOnClickListener(this);
        core.findViewById(R.id.iv_syn_close).setOnClickListener(this);
        core.findViewById(R.id.ivPlaceAvatar).setVisibility(View.GONE);
        core.findViewById(R.id.iv_share_video).setVisibility(View.GONE);
    }

    /**
     * Switches to the in-call layout: it drops the invite panel for incoming calls or the cancel
     * button for outgoing ones, inflates the bottom bar, wires its buttons, applies interMode and
     * starts the timer. The ProgressAnimation is kept in the progress bar's tag so it can be
     * looked up later.
     */
    @Override
    protected void initTalkView() {
        if(isSyn) {
            View synPanel = core.findViewById(R.id.ll_syn_panel);
            if (synPanel != null && synPanel.getParent() != null) {
                ((ViewGroup) synPanel.getParent()).removeView(synPanel);
            }
        } else {
            View ivCancel = core.findViewById(R.id.iv_cancel);
            if (ivCancel != null && ivCancel.getParent() != null) {
                ((ViewGroup) ivCancel.getParent()).removeView(ivCancel);
            }
        }
        if(mTvTime == null) mTvTime = ((TextView) core.findViewById(R.id.video_meeting));
        mTvTime.setTextColor(Color.WHITE);

        ((ViewStub) core.findViewById(R.id.rl_bottom)).inflate();
        ImageView ivCall = (ImageView) core.findViewById(R.id.iv_call);
        ImageView ivAcc = (ImageView) core.findViewById(R.id.iv_acc);
        final ProgressBar pb = (ProgressBar) core.findViewById(R.id.pb);
        final ProgressAnimation pa = new ProgressAnimation(pb);
        pa.setDuration(300);
        pb.setTag(pa);

        core.findViewById(R.id.iv_vd).setOnClickListener(this);
        core.findViewById(R.id.iv_hangup_talk).setOnClickListener(this);
        core.findViewById(R.id.iv_ac).setOnClickListener(this);
        core.findViewById(R.id.iv_talk_more).setOnClickListener(this);
        core.findViewById(R.id.iv_speaker_type).setOnClickListener(this);
        core.findViewById(R.id.iv_ext_dtmf).setOnClickListener(this);
        core.findViewById(R.id.iv_share_video).setOnClickListener(this);
        // 切换摄像头
        core.findViewById(R.id.iv_switch).setOnClickListener(this);
        onInitVideoBottom();

        // Only interMode 0..2 is applied. Bit 1 keeps the mic control and bit 2 keeps the camera
        // control. Example: interMode 2 hides iv_acc and the view right after it in its parent,
        // but keeps iv_call. interMode 0 hides both, and 3 or above changes nothing.
        if (0 <= interMode && interMode < 3) {
            if ((interMode & 1) == 0) {
                ivAcc.setVisibility(View.INVISIBLE);

                ViewGroup ll = (ViewGroup) ivAcc.getParent();
                int ix = ll.indexOfChild(ivAcc) + 1;
                if (ix < ll.getChildCount()) {
                    View view = ll.getChildAt(ix);
                    view.setVisibility(View.INVISIBLE);
                }
            }

            if ((interMode & 2) == 0) {
                ivCall.setVisibility(View.INVISIBLE);
            }
        }
        startTalkTimer();
    }

    /**
     * audio true on the local talk means its video is off, so the camera button starts disabled;
     * otherwise the camera-switch button is shown. Speaker state comes from H323Util, and a
     * disabled audio track makes the mic button start muted.
     */
    @Override
    protected void onInitVideoBottom() {

        if (getLocalTalk().audio) {
            ImageView ivCall = (ImageView) core.findViewById(R.id.iv_call);
            ivCall.setImageResource(R.drawable.live_camera_disable);
            TextView tv = ((TextView) core.findViewById(R.id.tv_call));
            tv.setText("视频已关闭");
        } else {
            core.findViewById(R.id.iv_switch).setVisibility(View.VISIBLE);
        }

        switchSpeaker(H323Util.getAudioStatus());
        if (!rtcThird.enableAudioTrack()) {
            ImageView ivAcc = (ImageView) core.findViewById(R.id.iv_acc);
            TextView tv = ((TextView) core.findViewById(R.id.tv_acc_tip));
            // 设置关闭麦克风按钮
            ivAcc.setImageResource(R.drawable.live_mic_off);
            tv.setText("麦克风已关闭");

            onUpdateMute(true);
        }
    }

    /**
     * Handles the talk buttons; ids not listed here go to the presenter.
     */
    @Override
    protected void handleClick(final View view) {
        final int id = view.getId();

        switch (id) {
            // All four buttons end the talk, and cancelTalk decides from the current state whether
            // that is a hang-up, a refusal or an exit.
            case R.id.iv_refuse:
            case R.id.iv_hangup_talk:
            case R.id.iv_cancel:
            case R.id.iv_syn_close:
                // 取消会议通话
                cancelTalk();
                break;
            case R.id.iv_answer:
                answerTalk();
                break;
            case R.id.iv_vd: {
                // The result of onEnableVideoTrack picks the branch. true sets audio on the local
                // talk and shows video as off; false clears audio and shows video as on.
                boolean show = onEnableVideoTrack();

                TalkInfo localTalk = getLocalTalk();
                // Without a local talk, nothing on screen is updated.
                if (localTalk == null) return;
                ImageView ivCall = (ImageView) core.findViewById(R.id.iv_call);
                TextView tv = ((TextView) core.findViewById(R.id.tv_call));

                ivCall.setImageResource(show ? R.drawable.live_camera_disable : R.drawable.live_camera_enable);
                tv.setText(String.format("视频已%s", show ? "关闭" : "开启"));

                FrameLayout root = (FrameLayout) core.findViewById(FrameLayoutId);
                // 当前全屏显示的是否为本人
                boolean isSelf = gridAuxi.getLockGrid() != -1 && talkInfos.get(gridAuxi.getLockGrid() - gridAuxi.getPageIndex()) == localTalk;

                if (show) {
                    localTalk.audio = true;
                    onSwitchVideoTrack(1);

                    if(isSelf) {
                        showFullAvatar(localTalk.uid);
                    }
                    // Stepping by 4 visits children 0, 4, 8 and so on, which are the first cell of
                    // each page when pages hold four cells, that is, the local user's tiles. They
                    // show their placeholder and lose any dimming.
                    for (int i = 0; i < root.getChildCount(); i += 4) {
                        FrameLayout fl = (FrameLayout) root.getChildAt(i);
                        toggleHead(fl, true);
                        FrameLayout parent = (FrameLayout) fl.getChildAt(0);
                        for (int j = 0; j < parent.getChildCount(); j++) {
                            parent.getChildAt(j).setAlpha(1);
                        }
                    }
                } else {
                    localTalk.audio = false;
                    onSwitchVideoTrack(0);

                    FrameLayout fl = (FrameLayout) ((View) localTalk.cb).getTag();
                    toggleHead(fl, false);
                    if(isSelf) {
                        hideFullAvatar();
                    }
                    // While local video is on, every local tile except the one its renderer is
                    // tagged with has its children dimmed to 0.2.
                    for (int i = 0; i < root.getChildCount(); i += 4) {
                        fl = (FrameLayout) root.getChildAt(i);
                        if (fl == ((View) localTalk.cb).getTag()) continue;

                        FrameLayout parent = (FrameLayout) fl.getChildAt(0);
                        for (int j = 0; j < parent.getChildCount(); j++) {
                            parent.getChildAt(j).setAlpha(0.2f);
                        }
                    }
                }
                break;
            }
            case R.id.iv_speaker_type: {
                // Opens the speaker popup anchored on the button. leftMargin is the button's
                // horizontal center in window coordinates, and bottomMargin puts the popup's
                // bottom 12 scaled units above the button top. Example: screen height 2000 and
                // button top 1800 give 200 plus 12 scaled units. The button stays drawn as pressed
                // until speaker_ctrl comes back without a msg.
                JsonModal data = new JsonModal(false);
                data.put("key", "tv.AuxiTalkAudioView");
                data.push("extras", false);
                data.put("entry", "speaker_ctrl");
                int[] location = new int[2];
                view.getLocationInWindow(location);
                data.put("leftMargin",location[0] + view.getMeasuredWidth() / 2);
                //根据屏幕高度算出bottom
                data.put("bottomMargin",main.getScreenHeight() - location[1] + core.getScaledSize(12));
                data.put("mute",RtcUtil.isSpeakerMute());
                data.pop();
                AjwxUtil.runAjwxTask(main,"layout",data,null);

                switchSpeakerCtrl(true);
                break;
            }
            case R.id.iv_ext_dtmf: { //DTMF 键盘
                // Opens the keypad layer and registers TARGET_CLOSE with pushBack, so that a back
                // action reaches onMessage, which closes the top layer.
                JsonModal data = new JsonModal(false);
                data.put("key", "AuxiH323KeyboardView");
                data.put("type", "$t");
                data.put("entry", "DTMF");
                AjwxUtil.runAjwxTask(core, "fix.layout", data, null);
                core.pushBack(this, null, TARGET_CLOSE);
                break;
            }
            case R.id.iv_ac: {
                // enbled is read before switchAudioTrack, so it holds the old state. true means
                // the mic was on and is now off, which selects the mic-off icon and hides the
                // level bars.
                boolean enbled = rtcThird.enableAudioTrack();
                rtcThird.switchAudioTrack();
                ImageView ivAcc = (ImageView) core.findViewById(R.id.iv_acc);
                ProgressBar pb = (ProgressBar) core.findViewById(R.id.pb);
                TextView tv = ((TextView) core.findViewById(R.id.tv_acc_tip));

                ivAcc.setImageResource(enbled ? R.drawable.live_mic_off : R.drawable.live_mic_on);
                tv.setText(String.format("麦克风已%s", enbled ? "关闭" : "开启"));
                pb.clearAnimation();
                pb.setVisibility(enbled ? View.INVISIBLE : View.VISIBLE);
                pb.setProgress(0);
                FrameLayout root = (FrameLayout) core.findViewById(FrameLayoutId);
                // Same stride of 4 over the grid. Each visited tile's ID_POTTOM_PANEL holds the
                // mic icon at child 0 and the level bar at child 1, in the order createTalkView
                // builds them.
                for (int i = 0; i < root.getChildCount(); i += 4) {
                    FrameLayout fl = (FrameLayout) root.getChildAt(i);
                    FrameLayout parent = (FrameLayout) fl.findViewById(ID_POTTOM_PANEL);
                    ImageView imgView = (ImageView) parent.getChildAt(0);
                    imgView.setImageResource(enbled ? R.drawable.live_mic_off : R.drawable.live_mic_on);
                    pb = (ProgressBar) parent.getChildAt(1);
                    pb.clearAnimation();
                    pb.setVisibility(enbled ? View.INVISIBLE : View.VISIBLE);
                }
                onUpdateMute(enbled);
                break;
            }
            case R.id.iv_switch:
                rtcThird.switchCamera();
                break;
            default:
                super.handleClick(view);
        }
    }

    /**
     * An answered talk hangs up with chat code 0. An unanswered incoming talk refuses with code 1,
     * and an unanswered outgoing one exits with code 3. Setting isAnswered in the last two makes a
     * pending answer timer do nothing, and ringing stops before the activity finishes.
     */
    @Override
    protected void cancelTalk() {
        if (isAnswered) {//挂断
            onCancelOfHangUp();
            sendToChat(0);
        }  else {
            if (isSyn) {//拒绝
                isAnswered = true;
                onCancelOfRefuse();
                sendToChat(1);
            } else {//呼出
                isAnswered = true;
                onCancelOfExit();
                sendToChat(3);
            }
        }
        stopCallAlert();
        main.finish();
    }

    @Override
    protected void showTalkUsers() {
        initTalkUsers();
    }

    /**
     * Builds the whole grid once. With no talkInfos it returns at once, leaving gridAuxi null.
     */
    private void initTalkUsers() {
        if(talkInfos == null || talkInfos.size() <= 0) return;

        if(bitmapCache == null) bitmapCache = new BitmapCache();
        final int size = talkInfos.size();

        FrameLayout viewRoot = new FrameLayout(main);
        viewRoot.setId(FrameLayoutId);
        // The grid controller pages over viewRoot with this page as its callback and 4 as its last
        // argument. Page size and orientation are taken from core's current width and height,
        // which are 0 if core has not been laid out yet.
        gridAuxi = new H323SlideAuxi(viewRoot,this,4);
        gridAuxi.setPageWidth(core.getWidth());
        gridAuxi.setPageHeight(core.getHeight());
        gridAuxi.setPageLandscape(core.getWidth() > core.getHeight());
        gridAuxi.setStartPage(0);
        gridAuxi.setH323Callback(new H323SlideAuxi.H323Callback() {
            private boolean flag;

            // setCanScroll is given true only when the touch starts inside the floating window
            // while that window is shown and the call is answered.
            @Override
            public void onDown(int mx, int my) {
                boolean touchExt = false;
                if (hasExt && isAnswered){
                    touchExt = isTouchExt(mx, my);
                }
                gridAuxi.setCanScroll(touchExt);

            }


            // A tap on the shown floating window swaps its video with the main remote one.
            @Override
            public void onTap(int x, int y) {
                if(hasExt && isTouchExt(x,y)){
                    exchangeVideo();
                }
            }

            // Moves the floating window by the scroll distance and clamps it inside the page minus
            // the top bar. Example: page width 1000 and window width 200 keep leftMargin within
            // 0..800.
            @Override
            public void onScroll(float distanceX, float distanceY) {
                FrameLayout.LayoutParams params = getExtLP();
                if(params == null) return;
                int widthMax = gridAuxi.getPageWidth() - params.width;
                int heightMax = gridAuxi.getPageHeight() - core.findViewById(R.id.layout_top).getMeasuredHeight() - params.height;

                params.leftMargin = (int) (params.leftMargin - distanceX);
                if(params.leftMargin < 0) params.leftMargin = 0;
                else if(params.leftMargin > widthMax) params.leftMargin = widthMax;

                params.topMargin = (int) (params.topMargin - distanceY);
                if(params.topMargin < 0) params.topMargin = 0;
                else if(params.topMargin > heightMax) params.topMargin = heightMax;
                mExtView.setLayoutParams(params);

            }


            @Override
            public void onScrollEnd(int gridCount) {
            }

            // A double tap outside the floating window toggles full screen, always passing page 0.
            @Override
            public void onDoubleClick(int x, int y) {
                if(!isTouchExt(x,y)) {
                    AuxiH323PlusPage.this.onClickGrid(0, x, y);
                }
            }

            @Override
            public void onScale(float scaleFactor, float focusX, float focusY) {

                AuxiH323PlusPage.this.onScale(scaleFactor,focusX,focusY);
            }


            private void scrollView(View view, int dx) {
                if(view == null) return;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                if(params == null) return;

                params.leftMargin -= dx;
                view.setLayoutParams(params);
            }




            private FrameLayout.LayoutParams getExtLP() {
                if(mExtView != null) {
                    return (FrameLayout.LayoutParams) mExtView.getLayoutParams();
                }
                return null;
            }

            // Hit test in page coordinates against the window's margins and size, with the edges
            // counted as inside; returns false when there is no window.
            private boolean isTouchExt(int mx, int my) {
                FrameLayout.LayoutParams params = getExtLP();
                if(params == null) return false;
                    //落在扩展区域
                    int width = params.width;
                    int height = params.height;
                    int leftMargin = params.leftMargin;
                    int topMargin = params.topMargin;
                    if (mx >= leftMargin && mx <= leftMargin + width &&
                            my >= topMargin && my <= topMargin + height) {
                        return true;
                    }
                return false;
            }

        });
        JsonModal layout = new JsonModal(false);
        // The pointer count is the ceiling of grid total over grid count, plus 2. Example: 7 cells
        // in pages of 4 give (7 + 3) / 4 + 2 = 4.
        layout.put("count",(gridAuxi.getGridTotal() + gridAuxi.getGridCount() - 1)/gridAuxi.getGridCount() + 2);
        layout.put("normalColor",Color.WHITE);
        layout.put("alpha", 1.0f);
        Integer height = core.getScaledSize(5);

        View pointer = new AuxiSlideView().onLoad(core, gridAuxi.getPageWidth(), height, layout);
        gridAuxi.setPointer(pointer);

        // A parallel background layer holds one grey view per tile with the same layout params. It
        // is added at index 0 of core, so it sits under everything else.
        FrameLayout bgRoot = new FrameLayout(core.getContext());
        FrameLayout bg = new FrameLayout(bgRoot.getContext());
        bg.setId(ID_VIDEO_BG); //为表格布局添加背景
        bgRoot.addView(bg);
        core.addView(bgRoot,0);
        gridAuxi.setViewBg(bg);

        // offset counts the extra local tiles inserted at the start of every page after the first,
        // so entry i lands in cell i + offset. Example with 4 cells per page and 6 entries:
        // entries 0-3 fill cells 0-3, cell 4 repeats the local tile, and entries 4 and 5 go to
        // cells 5 and 6.
        int offset = 0;
        for (int i = 0; i < size; i++) {
            final TalkInfo info = talkInfos.get(i);
            int gridTotal = i + offset;

            int mode = gridTotal % gridAuxi.getGridCount();

            // 每页第一格为本人
            if (i != 0 && mode == 0) {
                addTalkView(viewRoot,getLocalTalk(),gridTotal);
                offset++;
                gridTotal++;
            }
            addTalkView(viewRoot,info,gridTotal);

        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height,Gravity.BOTTOM);
        // Centers the pointer strip, which is 5 scaled units tall, inside a 58-unit band above the
        // plus bar.
        params1.bottomMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height) + (core.getScaledSize(58) - height)/2;

        FrameLayout videoFullRoot = new FrameLayout(main);
        videoFullRoot.setId(ID_FULL_AVATAR);
        videoFullRoot.setVisibility(View.INVISIBLE);
        // touchRoot stacks the full-screen avatar layer at the back, the grid above it and the
        // pointer on top, and sends every touch to gridAuxi.
        FrameLayout touchRoot = new FrameLayout(main);
        touchRoot.setClickable(true);
        touchRoot.setOnTouchListener(gridAuxi);
        FrameLayout.LayoutParams videoFullRootFL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        touchRoot.addView(videoFullRoot,videoFullRootFL);
        touchRoot.addView(viewRoot,params);
        touchRoot.addView(pointer,params1);
        // The pointer and sliding are enabled only when the entries overflow one page.
        gridAuxi.setPointerVisible(size > gridAuxi.getGridCount());
        gridAuxi.setLockSlide(size <= gridAuxi.getGridCount());

        gridAuxi.updateLayout();
        FrameLayout.LayoutParams coreLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Inserted at index 3 of core, above bgRoot, which sits at index 0.
        core.addView(touchRoot, 3,coreLP);
    }

    /**
     * First re-lays out the cells already on the target page for the new count, then places the
     * new cell. With margin m (58 scaled), gap g (8 scaled) and half sizes w and h, cells 0 and 1
     * of a page are full-height columns of width w + g. From cell 2 on, the page switches to two
     * rows, and a third cell is centered on the bottom row. A grey background view with the same
     * params is added, and the grid total moves past this cell.
     */
    private void addTalkView(FrameLayout viewRoot, TalkInfo info,int gridTotal) {
        adjustLayout(viewRoot,gridTotal);
        int margins = core.getScaledSize(58);
        int margins4 = core.getScaledSize(8);
        int w = (gridAuxi.getPageWidth() - margins * 2 - margins4) / 2;
        int h = (gridAuxi.getPageHeight() - main.getResDimensionPixelSize(R.dimen.plus_bar_height) - margins * 2 - margins4) / 2;

        // Example with 4 cells per page. Cell 2 becomes mode 0 after the shift; its odd mode1 of 3
        // adds w / 2 and sets colIndex 1, so it sits at x = m + w / 2 on the lower row. Cell 3
        // becomes mode 1 at x = m + w + g, also on the lower row. (4 - mode1) / 2 is 0 in both
        // cases.
        int pageIndex = gridTotal / gridAuxi.getGridCount(); //页码
        int mode = gridTotal % gridAuxi.getGridCount();
        int mode1 = mode + 1;
        int colIndex = 0;

        int xp = margins + pageIndex * gridAuxi.getPageWidth();
        int yp = margins;

        if(mode > 1){ //最后一行为居中
            if(mode > 3){
                colIndex = mode % 2;
                mode = mode/2;
            }else{
                mode = mode - 2;
                if(mode1%2 != 0){
                    xp += w / 2;
                }
                colIndex = 1;
            }
            xp += (gridAuxi.getGridCount() - mode1) / 2 * w / 2;
        }else{
            colIndex = 0;
            w += margins4;
            h = h * 2 + margins4;
        }
        xp += mode * (w + margins4);
        yp += colIndex * (h + margins4);

        FrameLayout child = createTalkView(info, WebCoreMock.getGlobalSize(108));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);

        params.leftMargin =  xp;
        params.topMargin = yp;

        viewRoot.addView(child,params);

        FrameLayout videoBg = (FrameLayout) core.findViewById(ID_VIDEO_BG);
        View view = new View(videoBg.getContext());
        view.setTag(child);
        view.setBackgroundColor(0xFF383838);
        videoBg.addView(view,params);

        // A repeated local tile on a later page leaves the local TalkInfo's hd and geometry
        // pointing at its first tile.
        if(!(gridTotal != 0 && info == getLocalTalk())){
            info.hd = child;
            info.wp = w;
            info.hp = h;
            info.xp = xp;
            info.yp = yp;
        }
        gridAuxi.setGridTotal(gridTotal + 1);
    }


    private void adjustLayout(FrameLayout viewRoot, final int index) {
        adjustLayout(viewRoot,index,false);
    }

    /**
     * Recomputes the page's cells from the page start up to index (exclusive, or inclusive when
     * isRemove is set), using the layout that index's position needs. Once a page reaches a third
     * cell, the earlier cells shrink to the two-row layout; for example, adding cell 2 turns cells
     * 0 and 1 into a top row of w × h cells. It also refreshes their renderers and stored
     * geometry.
     */
    private void adjustLayout(FrameLayout viewRoot,int index,boolean isRemove) {
        int margins = core.getScaledSize(58);
        int margins4 = core.getScaledSize(8);
        int w = (gridAuxi.getPageWidth() - margins * 2 - margins4) / 2;
        int h = (gridAuxi.getPageHeight() - main.getResDimensionPixelSize(R.dimen.plus_bar_height) - margins * 2 - margins4) / 2;

        int pageIndex = index / gridAuxi.getGridCount();
        int mode = index % gridAuxi.getGridCount();
        int mode1 = mode + 1;
        int xp = margins + pageIndex * gridAuxi.getPageWidth();

        int start = index - mode;
        int end = isRemove ? index + 1 : index;
        for (int i = start; i < end && i < viewRoot.getChildCount(); i++) {

            int j = i - start;
            int colIndex;
            int childX;
            int childW;
            int childH;
            if(mode > 1){
                if(j > 3) {
                    colIndex = j%2;
                    j = j/2;
                }else if(j > 1){ //最后一行居中
                    j = j - 2;
                    colIndex = 1;
                }else{
                    colIndex = 0;
                }

                childX = ((mode1%2 != 0 && colIndex == 1) ? w/2 + xp : xp) + (gridAuxi.getGridCount() - mode1) / 2 * w / 2;
                childW = w;
                childH = h;
            }else {
                childW = w + margins4;
                childX = xp;
                childH = h * 2 + margins4;
                colIndex = 0;
            }
            int left = childX + j * (childW + margins4);
            int top = colIndex * (childH + margins4) + margins;

            FrameLayout frameLayout = (FrameLayout) viewRoot.getChildAt(i);
            FrameLayout.LayoutParams childLP = (FrameLayout.LayoutParams) frameLayout.getLayoutParams();
            childLP.width = childW;
            childLP.height = childH;
            childLP.leftMargin = left;
            childLP.topMargin = top;
            frameLayout.setLayoutParams(childLP);

            TalkInfo info;
            // The first cell of each page is the local user. Its renderer is placed on the tile it
            // is tagged with, or on hd when there is no tag yet.
            if(i == start){
                info = getLocalTalk();

                FrameLayout view = null;
                if (info.cb != null) {
                    view = (FrameLayout) ((View) info.cb).getTag();
                }
                if(view == null){
                    view = (FrameLayout) info.hd;
                }
                updateVideoView(view, info);
            }else{
                info = talkInfos.get(i - start / gridAuxi.getGridCount());
                updateVideoView(info);
            }

            // Stored geometry is updated only when this cell is the participant's own hd, and for
            // the local user only on the first page.
            if((info != getLocalTalk() || start == 0) && info.hd == frameLayout){
                info.wp = childLP.width;
                info.hp = childLP.height;
                info.xp = childLP.leftMargin;
                info.yp = childLP.topMargin;
            }
            FrameLayout frame = (FrameLayout) frameLayout.getChildAt(0);
            // Shrinks the centered avatar when it no longer fits the measured frame; a frame that
            // has not been measured yet (size 0) is left alone.
            if (frame.getChildCount() > 1) {
                ImageView view = (ImageView) frame.getChildAt(1);
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
                int frameW = frame.getMeasuredWidth();
                int frameH = frame.getMeasuredHeight();
                if (frameW != 0 && frameH != 0 && (param.width > frameW || param.height > frameH)) {
                    param.width = frameW;
                    param.height = frameH;
                    view.setLayoutParams(param);
                }
            }
        }
    }

    /**
     * Builds one tile. Child 0 is an inner frame holding the background image (ID_IMG_VBG), plus,
     * for a participant, a centered avatar of size profile and, for non-local participants, a
     * waiting label placed last. Then come a gradient name/org bar at the bottom, a mic panel
     * (ID_POTTOM_PANEL: icon, then level bar) and an ID_TOP_PANEL image. Other methods index into
     * this order. A null info, used by the floating window, gives only the background image and an
     * empty name bar.
     */
    protected FrameLayout createTalkView(TalkInfo info, int profile) {

        FrameLayout child = new FrameLayout(main);
        // 设置背景
        child.setBackgroundColor(info == null ? Color.TRANSPARENT : Color.BLACK);

        // 视频窗口
        FrameLayout frameLayout = new FrameLayout(child.getContext());

        ImageView imgBg = new ImageView(frameLayout.getContext());
        imgBg.setId(ID_IMG_VBG);
        // A non-null subsid dims the background and the avatar to 0.2.
        if (info != null && info.subsid != null) {
            imgBg.setAlpha(0.2f);
        }
        frameLayout.addView(imgBg);
        child.addView(frameLayout);

        if (info != null) {
            final ImageView imgCtx = new ImageView(main);
            if (info.subsid != null) {
                imgCtx.setAlpha(0.2f);
            }
            FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(profile, profile, Gravity.CENTER);
            frameLayout.addView(imgCtx, l);

            final ImageView iv = imgBg;
            final Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.notice_avatar);
            AvatarLoader.load(info.uid, bitmap, new AvatarLoader.Callback<Bitmap>() {
                @Override
                public Bitmap onLoadImage(String avatar) {
                    if(bitmapCache == null) bitmapCache = new BitmapCache();
                    return bitmapCache.getAvatar(avatar,true, 1);
                }

                @Override
                public void onAvailableImage(final Bitmap scaledBitmap) {
                    if (main.isFinishing()) return;
                    if(iv != null){
                        // On API 24 exactly, the sharp avatar fills the background image. On other
                        // levels, the background gets a radius-10 blur and the centered avatar
                        // shows the sharp bitmap.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                            iv.setImageBitmap(scaledBitmap);
                        } else {
                            if (imgCtx != null) imgCtx.setImageBitmap(scaledBitmap);
                            iv.setBackground(new BitmapDrawable(rsBlur(main,scaledBitmap,10)));
                        }
                    }


                }
            });

            if (info != getLocalTalk()) {
                TextView tvMsg = new TextView(frameLayout.getContext());
                tvMsg.setBackgroundColor(0xFF162230);
                tvMsg.setGravity(Gravity.CENTER);
                tvMsg.setTextColor(0xFF8A9CAF);
                tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                tvMsg.setText("等待接听...");
                frameLayout.addView(tvMsg);
            }

        }
        // 底部条
        RelativeLayout info_panel = new RelativeLayout(child.getContext());
        GradientDrawable gd = new GradientDrawable();//创建drawable
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gd.setColors(new int[]{0xff000000, Color.TRANSPARENT});
        info_panel.setBackground(gd);
        int padding = core.getScaledSize(22);
        int padding1 = core.getScaledSize(12);
        info_panel.setPadding(padding, 0, padding1, 0);

        TextView textView = new TextView(child.getContext());
        textView.setId(ID_LB_NAME);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Color.WHITE);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        info_panel.addView(textView, param);
        // 机构显示
        TextView orgView = new TextView(child.getContext());
        orgView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        orgView.setTextColor(Color.WHITE);
        orgView.setSingleLine(true);
        orgView.setEllipsize(TextUtils.TruncateAt.END);
        param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.RIGHT_OF, ID_LB_NAME);
        param.addRule(RelativeLayout.ALIGN_BOTTOM, ID_LB_NAME);
        param.leftMargin = core.getScaledSize(6);
        info_panel.addView(orgView, param);

        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, core.getScaledSize(28));
        l.gravity = Gravity.BOTTOM;
        child.addView(info_panel, l);

        // 麦克风显示
        FrameLayout bottom_panel = new FrameLayout(child.getContext());
        bottom_panel.setId(ID_POTTOM_PANEL);
        ImageView ivAcc = new ImageView(bottom_panel.getContext());
        if (info != null && info.mute) {
            ivAcc.setImageResource(R.drawable.live_mic_off);
        } else {
            ivAcc.setImageResource(R.drawable.live_mic_on);
        }
        int iconSize = core.getScaledSize(16);
        l = new FrameLayout.LayoutParams(iconSize, iconSize);
        l.leftMargin = core.getScaledSize(4);
        l.rightMargin = core.getScaledSize(8);
        l.bottomMargin = core.getScaledSize(6);
        bottom_panel.addView(ivAcc, l);

        ProgressBar pbActs = new ProgressBar(bottom_panel.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        final ProgressAnimation pa = new ProgressAnimation(pbActs);
        pa.setDuration(300);
        pbActs.setTag(pa);
        pbActs.setMax(100);
        Drawable drawable = ContextCompat.getDrawable(main, R.drawable.seek_progress);
        pbActs.setProgressDrawable(drawable);

        // A muted participant starts with the mic-off icon and a hidden level bar.
        pbActs.setVisibility(info != null && info.mute ? View.INVISIBLE : View.VISIBLE);
        l = new FrameLayout.LayoutParams(iconSize, iconSize);
        l.leftMargin = core.getScaledSize(4);
        bottom_panel.addView(pbActs, l);


        FrameLayout.LayoutParams lPanel = new FrameLayout.LayoutParams(core.getScaledSize(22), core.getScaledSize(22));
        lPanel.gravity = Gravity.BOTTOM;
        child.addView(bottom_panel, lPanel);

        ImageView rlRoot = new ImageView(child.getContext());
        rlRoot.setId(ID_TOP_PANEL);
        child.addView(rlRoot);

        if (info != null) {
            textView.setText(info.name);
            showOrgInfo(orgView,info.uid);
        }
        return child;
    }

    protected void updateVideoView(TalkInfo info) {
        if (info == null || info.hd == null || info.cb == null) return;
        updateVideoView((FrameLayout) info.hd,info);
    }

    /**
     * Positions the participant's renderer over frameRoot through VideoRendererGui, and skips the
     * cell that is locked full screen. The local user uses aspect fill at the tile's exact
     * geometry. Remote users use aspect fit with one dimension wrapped, centered on that axis,
     * with the margin corrected by calVerticalOffset or calHorizontalOffset. Height wraps in
     * portrait, and in landscape when the tile is taller than wide; otherwise width wraps.
     */
    protected void updateVideoView(FrameLayout frameRoot, TalkInfo info) {
        if(frameRoot == null || info == null || info.cb == null) return;
        if(gridAuxi.getLockGrid() != -1 && ((ViewGroup)frameRoot.getParent()).indexOfChild(frameRoot) == gridAuxi.getLockGrid()){
            return;
        }
        View view = (View) info.cb;
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) frameRoot.getLayoutParams();
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(lParams.width, lParams.height);
        l.leftMargin = lParams.leftMargin;
        l.topMargin = lParams.topMargin;
        RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        if (info != getLocalTalk()) {
            ViewGroup parent = (ViewGroup) frameRoot.getParent();
            if (gridAuxi.isPageLandscape()) {
                // 横屏分别进行适配
                if ((l.height * 1) / 1 > l.width) {
                    l.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    l.topMargin -= calVerticalOffset(parent.indexOfChild(frameRoot));
                    l.gravity = Gravity.CENTER_VERTICAL;
                } else {
                    l.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    l.leftMargin -= calHorizontalOffset(parent.indexOfChild(frameRoot));
                    l.gravity = Gravity.CENTER_HORIZONTAL;
                }
            } else {
                l.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                l.topMargin -= calVerticalOffset(parent.indexOfChild(frameRoot));
                l.gravity = Gravity.CENTER_VERTICAL;
            }
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        }
        if (view instanceof VideoRenderer.Callbacks) {
            VideoRendererGui.update((VideoRenderer.Callbacks) view, l, scalingType, false);
        }
    }

    @Override
    protected TalkInfo addTalkUser(String name, String id,String code) { //动态增加呼叫
        return addNewTalkUser(name,id,code);
    }

    /**
     * Appends a participant and its cell, repeating the local tile first when the next cell starts
     * a new page. Example with 4 per page and a grid total of 4: the local tile goes to cell 4 and
     * the new entry to cell 5. The pointer and slide-lock checks compare the new entry's cell
     * index with the grid count, and then landscape renderers are refitted.
     */
    private TalkInfo addNewTalkUser(String name, String id,String code) {
        TalkInfo ti = new TalkInfo();
        ti.name = name;
        ti.uid = id;
        ti.subsid = code;

        talkInfos.add(ti);
        FrameLayout viewRoot = (FrameLayout) core.findViewById(FrameLayoutId);

        int gridTotal = gridAuxi.getGridTotal();
        if(gridTotal != 0 &&  gridTotal % gridAuxi.getGridCount() == 0) { //第一格永远为本人
            addTalkView(viewRoot,getLocalTalk(),gridTotal);
            gridTotal++;
        }
        addTalkView(viewRoot,ti,gridTotal);
        gridAuxi.setPointerVisible(gridTotal > gridAuxi.getGridCount());
        gridAuxi.setLockSlide(gridTotal <= gridAuxi.getGridCount());
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();
        adjustVideoIfWidthChange();
        return ti;
    }

    /**
     * pageRow is the ceiling of grid total over grid count, and the result is half of all pages'
     * combined width minus the cell's width. Example: page width 1000, 5 cells in pages of 4 and a
     * 400-wide cell give (2000 - 400) / 2 = 800.
     */
    private int calHorizontalOffset(int ix) {
        FrameLayout viewRoot = (FrameLayout) core.findViewById(FrameLayoutId);
        FrameLayout childAt = (FrameLayout) viewRoot.getChildAt(ix);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) childAt.getLayoutParams();
        int pageRow = (gridAuxi.getGridTotal() - 1) / gridAuxi.getGridCount() + 1;//计算页数
        int margin = gridAuxi.getPageWidth() * pageRow - layoutParams.width;
        return margin/2;
    }

    /**
     * Half of the page height that the cell leaves over. Example: page height 800 and cell height
     * 300 give 250.
     */
    private int calVerticalOffset(int ix) {
        FrameLayout viewRoot = (FrameLayout) core.findViewById(FrameLayoutId);
        FrameLayout childAt = (FrameLayout) viewRoot.getChildAt(ix);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) childAt.getLayoutParams();
        int margin = gridAuxi.getPageHeight() - layoutParams.height;
        return margin/2;
    }

    /**
     * Runs in landscape only, when the grid total is 0 or 2 modulo the grid count and the current
     * page index is below total / count. It then repositions the remote renderers on that page
     * whose width is still WRAP_CONTENT. The entry index is page * count - page + i; for example,
     * page 1 with 4 per page reads entries 4, 5 and 6.
     */
    private void adjustVideoIfWidthChange() {
        if(!gridAuxi.isPageLandscape()) return;
        int gridTotal = gridAuxi.getGridTotal();

        if( gridTotal % gridAuxi.getGridCount() != 2 &&  gridTotal % gridAuxi.getGridCount() != 0) return;
        int pageIndex = gridAuxi.getPageIndex();
        if(pageIndex >= gridTotal / gridAuxi.getGridCount()) return;

        int index = pageIndex * gridAuxi.getGridCount();

        for (int i = 1; i < Math.min(gridAuxi.getGridCount(), gridAuxi.getGridTotal()); i++) {
            TalkInfo info = talkInfos.get(index - pageIndex + i);
            if (info != null && info.cb != null) {
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) ((View) info.cb).getLayoutParams();
                if (param.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    updateVideoView(info);
                }
            }
        }
    }



    /**
     * Runs when the grid moves to page row. The local renderer moves from its current local tile
     * to the first cell of that page, and its tag is updated to match. The old tile shows the
     * placeholder, dimmed to 0.2 while local video is on; the new tile shows it only when local
     * video is off. start maps the page to entries: row 1 with 4 per page covers entries 4 to 6,
     * and any of those with audio set show their placeholders.
     */
    private void onShowVideo(int row) {
        FrameLayout viewRoot = (FrameLayout) core.findViewById(FrameLayoutId);
        FrameLayout we = (FrameLayout) ((View) getLocalTalk().cb).getTag();
        FrameLayout target = (FrameLayout) viewRoot.getChildAt(row * gridAuxi.getGridCount());
        if(we != target){
            toggleHead(we, true);
            if(!getLocalTalk().audio) {
                FrameLayout parent = (FrameLayout) we.getChildAt(0);
                for (int i = 0; i < parent.getChildCount(); i++) {
                    parent.getChildAt(i).setAlpha(0.2f);
                }
            }
            toggleHead(target, getLocalTalk().audio);
            updateVideoView(target, getLocalTalk());
            //本人视频移到当前页
            ((View) getLocalTalk().cb).setTag(target);
        }
        final List<String> speakers = new ArrayList<>();
        final List<String> cameras = new ArrayList<>();

        int start = row * gridAuxi.getGridCount() - row; //计算起始点
        for (int i = start + 1; i < start + gridAuxi.getGridCount() && i < talkInfos.size(); i++) {
            TalkInfo info = talkInfos.get(i);
            if (info == null) continue;
            String party = info.subsid;
            if (TextUtils.isEmpty(party)) continue;

            speakers.add(party);
            if(info.audio){
                info.head(true,1);
                toggleHead(info.hd,true);
            }
        }
    }

    /**
     * Swaps two participants' stored geometry and their positions in the parent. The higher child
     * index is removed first so the lower index stays valid, then each view is re-added at the
     * other's index, and both renderers are refitted last. Both participants must already have a
     * tile.
     */
    private void exchangeLayout(TalkInfo current,TalkInfo old) {
        if(current.hd == null || old.hd == null) return;

        int xp = current.xp;
        int yp = current.yp;
        int wp = current.wp;
        int hp = current.hp;

        current.xp = old.xp;
        current.yp = old.yp;
        current.wp = old.wp;
        current.hp = old.hp;

        old.xp = xp;
        old.yp = yp;
        old.wp = wp;
        old.hp = hp;

        FrameLayout frameLayout = (FrameLayout) current.hd.getParent();
        updateLayoutParams(current);
        updateLayoutParams(old);

        int oIx = frameLayout.indexOfChild(current.hd);
        int nIx = frameLayout.indexOfChild(old.hd);

        if(nIx < oIx){
            frameLayout.removeViewAt(oIx);
            frameLayout.removeViewAt(nIx);
            frameLayout.addView(current.hd,nIx);
            frameLayout.addView(old.hd,oIx);
        }else{
            frameLayout.removeViewAt(nIx);
            frameLayout.removeViewAt(oIx);
            frameLayout.addView(old.hd,oIx);
            frameLayout.addView(current.hd,nIx);
        }
        updateVideoView(current);
        updateVideoView(old);
    }

    /**
     * Edits the existing params object in place, without calling setLayoutParams.
     */
    private void updateLayoutParams(TalkInfo info) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) info.hd.getLayoutParams();
        layoutParams.width = info.wp;
        layoutParams.height = info.hp;
        layoutParams.leftMargin = info.xp;
        layoutParams.topMargin = info.yp;
    }

    /**
     * Toggles full screen for one cell. When nothing is locked, the tap x is shifted by the page
     * offset, because the cells of all pages lie on one horizontal strip. The matching cell's
     * renderer (index i - pageIndex in mGlsVideo) gets match-parent params, its old params are
     * kept in mGlsVideo's tag, and all other renderers, the floating window, the grid and its
     * background are hidden.
     */
    private void onDoubleClick(int pageIndex,int xCol, int yCol) {
        int index;
        FrameLayout viewRoot = (FrameLayout) core.findViewById(FrameLayoutId);

        if(gridAuxi.getLockGrid() == -1){


            index = pageIndex * gridAuxi.getGridCount();

            int xClick = xCol + pageIndex * gridAuxi.getPageWidth();
            for (int i = index; i < index + gridAuxi.getGridCount() && i < viewRoot.getChildCount(); i++) {
                FrameLayout frameLayout = (FrameLayout) viewRoot.getChildAt(i);

                if(frameLayout != null && xClick > frameLayout.getLeft() && xClick < frameLayout.getRight() && yCol > frameLayout.getTop() && yCol < frameLayout.getBottom()){
                    int targetIndex = i - pageIndex;
                    ViewGroup group = mGlsVideo;
                    View view = group.getChildAt(targetIndex);
                    group.setTag(view.getLayoutParams());
                    FrameLayout.LayoutParams child = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    view.setLayoutParams(child);
                    for (int j = 0; j < group.getChildCount(); j++) {
                        View v = group.getChildAt(j);
                        if (v != view) {
                            v.setVisibility(View.INVISIBLE);
                        }
                    }
                    if(hasExt && mExtView != null) {
                        mExtView.setVisibility(View.INVISIBLE);
                    }

                    GradientDrawable gd = new GradientDrawable();//创建drawable
                    gd.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                    gd.setColors(new int[]{Color.TRANSPARENT, 0xFF000000});
                    core.findViewById(R.id.layout_top).setBackground(gd);

                    View gridRoot = core.findViewById(FrameLayoutId);
                    if(gridRoot != null){
                        gridRoot.setVisibility(View.INVISIBLE);
                    }
                    View videoBg = core.findViewById(ID_VIDEO_BG);
                    if(videoBg != null){
                        videoBg.setVisibility(View.INVISIBLE);
                    }

                    // Locking pins paging at page 0 and hides the pointer.
                    gridAuxi.setPageIndex(0);
                    gridAuxi.setLockGrid(targetIndex);
                    gridAuxi.setLockSlide(true);
                    gridAuxi.setPointerVisible(false);

                    break;
                }
            }
        }else { //退出单独scale状态
            // While a cell is locked, a tap on a zoomed video (one with a recorded video size)
            // only resets its scale, translation and clip. The next double tap restores the grid
            // from the params saved in mGlsVideo's tag.
            TalkInfo info;
            int lockedIndex = gridAuxi.getLockGrid();
            if(lockedIndex % gridAuxi.getGridCount() == 0){
                info = getLocalTalk();
            }else{
                // Converts a cell index to an entry index by subtracting one local cell per page;
                // for example, cell 5 with 4 per page gives entry 4. An index past the end of
                // talkInfos ends the tap.
                int entryIndex = lockedIndex - lockedIndex / gridAuxi.getGridCount();
                if(entryIndex >= talkInfos.size()) return;
                info = talkInfos.get(entryIndex);
            }

            if(gridAuxi.getVideoWidth() > 0 || gridAuxi.getVideoHeight() > 0){
                View target = (View) info.cb;
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
                if(params.leftMargin < 0 && mExtView != null) target = mExtView;
                if(target != null){
                    target.setScaleX(1);
                    target.setScaleY(1);
                    target.setTranslationX(0);
                    target.setTranslationY(0);
                    //关闭裁剪
                    if(target.getClipBounds() != null) target.setClipBounds(null);
                }
                gridAuxi.setVideoSize(0,0);
                return;
            }else {
                FrameLayout.LayoutParams params;

                gridAuxi.setLockGrid(-1);

                ViewGroup group = mGlsVideo;
                View view = group.getChildAt(lockedIndex);
                params = (FrameLayout.LayoutParams) group.getTag();
                group.setTag(null);
                view.setLayoutParams(params);
                for (int j = 0; j < group.getChildCount(); j++) {
                    View v = group.getChildAt(j);
                    if (v != view) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
                if(hasExt && mExtView != null){
                    mExtView.setVisibility(View.VISIBLE);
                }

                // Running the page switch again puts the local renderer back on the current page's
                // first cell.
                onMoveColumn(gridAuxi.getColIndex());
                hideFullAvatar();
                core.findViewById(R.id.layout_top).setBackgroundColor(0xFF162230);

                View gridRoot = core.findViewById(FrameLayoutId);
                if(gridRoot != null){
                    gridRoot.setVisibility(View.VISIBLE);
                }
                View videoBg = core.findViewById(ID_VIDEO_BG);
                if(videoBg != null){
                    videoBg.setVisibility(View.VISIBLE);
                }

                gridAuxi.setPageIndex(lockedIndex / gridAuxi.getGridCount());
                gridAuxi.setLockSlide(gridAuxi.getGridTotal() <= gridAuxi.getGridCount());

                gridAuxi.setPointerVisible(gridAuxi.getGridTotal() > gridAuxi.getGridCount());

            }

        }
    }

    //原生视图全屏显示
    private void showFullVideoView(final TalkInfo info,int gridTotal) {
        final int pageIndex = gridTotal / gridAuxi.getGridCount(); // 寻找页码
        final View view = (View) info.cb;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(),gridAuxi.getPageHeight());
                l.leftMargin = pageIndex * gridAuxi.getPageWidth();
                RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                if (info != getLocalTalk()) {
                    gridAuxi.isPageLandscape();
                }
                if (view instanceof VideoRenderer.Callbacks) {
                    VideoRendererGui.update((VideoRenderer.Callbacks) view, l, scalingType, false);
                }
            }
        });

    }

    /**
     * Collects the uids of entries that excludeNewTalk accepts, shares them under select_user only
     * when there is at least one, and then opens the user picker with that key.
     */
    private void onOpenSelectNewTalk() {
        JsonModal users = new JsonModal(true);
        for (int i = 0; i < talkInfos.size(); i++) {
            if (excludeNewTalk(talkInfos.get(i))) {
                users.put(talkInfos.get(i).uid);
            }
        }
        users.pop();
        if (users.length() > 0) {
            main.setShared("select_user", users);
        }
        PlusUtil.selectUser(main, "select_user");
    }

    /**
     * type -1 shows the muted state, 0 the Bluetooth output, and any other value the speaker. A
     * real type is stored first; while the speaker is muted, the icon and label are left as they
     * are.
     */
    public void switchSpeaker(int type) {
        if(type != -1) {
            speakerType = type;
            if(RtcUtil.isSpeakerMute()) return;
        }
        ImageView icon = (ImageView) core.findViewById(R.id.icon_speaker);
        if(icon != null){
            icon.setImageResource(type == -1 ? R.drawable.live_speaker_off :
                    (type == 0 ? R.drawable.talk_ai_speaker : R.drawable.live_speaker_on));
        }
        TextView textView = (TextView) core.findViewById(R.id.tv_speaker);
        if(textView != null) textView.setText(type == -1 ? "已静音" : (type == 0 ? "蓝牙设备输出" : "扬声器输出"));
    }

    /**
     * Draws the speaker button as pressed, or clears its background.
     */
    public void switchSpeakerCtrl(boolean press) {
        FrameLayout view = (FrameLayout) core.findViewById(R.id.iv_speaker_type);
        if(view != null) {
            if(press) view.setBackgroundResource(R.drawable.round_stroke_unselect);
            else view.setBackground(null);
        }
    }

    /**
     * Posts an update that appends an auto-answer countdown line to the invite notice. Only the
     * text before the first CRLF is kept, so each call replaces the previous countdown; for
     * example, a call with 5 and then one with 4 leave a single line counting 4. Centering is set
     * only on the first call, when there is no CRLF yet, and empty text is left alone.
     */
    protected void handleAutoAccept(final int autoAccept) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                TextView textView = (TextView) core.findViewById(R.id.tv_notice);
                if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                    String msg = textView.getText().toString();
                    int ix = msg.indexOf("\r\n");
                    if (ix == -1) {
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        msg = msg.substring(0, ix);
                    }
                    textView.setText(msg + String.format("\r\n%d 秒后自动接听", autoAccept));
                }
            }
        });

    }

    /**
     * Posted. Shows the full-screen avatar layer, creating its 128-unit centered ImageView the
     * first time and reusing it afterwards. The blur choice by API level matches createTalkView.
     */
    private void showFullAvatar(final String uid) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout flFullAvatar = (FrameLayout) core.findViewById(ID_FULL_AVATAR);
                flFullAvatar.setVisibility(View.VISIBLE);
                final ImageView iv;
                if (flFullAvatar.getChildCount() > 0) {
                    iv = (ImageView) flFullAvatar.getChildAt(0);
                } else {
                    iv = new ImageView(main);
                    int profile = core.getScaledSize(128);
                    flFullAvatar.addView(iv, new FrameLayout.LayoutParams(profile, profile, Gravity.CENTER));
                }
                Bitmap bitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.notice_avatar);
                AvatarLoader.load(uid, bitmap, new AvatarLoader.Callback<Bitmap>() {
                    @Override
                    public Bitmap onLoadImage(String avatar) {
                        if(bitmapCache == null) bitmapCache = new BitmapCache();
                        return bitmapCache.getAvatar(avatar,true, 1);
                    }

                    @Override
                    public void onAvailableImage(final Bitmap scaledBitmap) {
                        if (main.isFinishing()) return;
                        if (flFullAvatar != null) {
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                                flFullAvatar.setBackground(new BitmapDrawable(scaledBitmap));
                            } else {
                                if (iv != null) iv.setImageBitmap(scaledBitmap);
                                flFullAvatar.setBackground(new BitmapDrawable(rsBlur(main, scaledBitmap, 10)));
                            }
                        }
                    }
                });
            }
        });
    }

    private void hideFullAvatar() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                ((FrameLayout) core.findViewById(ID_FULL_AVATAR)).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Ignored until the call is answered.
     */
    @Override
    public void onClickGrid(int index, int xp, int yp) {
        if(isAnswered) {
            onDoubleClick(index,xp, yp);
        }
    }

    @Override
    public void onMoveColumn(int row) {
        onShowVideo(row);
    }



    /**
     * View id of the grid root, set in initTalkUsers and looked up by most of the grid methods.
     */
    private static final int FrameLayoutId = 100;

    /**
     * Zoom for the locked cell, with scaleFactor doubling as a signal. 0 records the video's
     * measured size once at gesture start, -1 ends the gesture, and any other value multiplies the
     * scale around the focus. The target is the locked participant's renderer, or the floating
     * window when that renderer has a negative left margin.
     */
    @Override
    public void onScale(float scaleFactor,float focusX, float focusY) { //放大倍数

        if(gridAuxi.getLockGrid() == -1) return;

        View target = null;
        TalkInfo info = null;

        int lockedIndex = gridAuxi.getLockGrid();
        if(lockedIndex % gridAuxi.getGridCount() == 0){
            info = getLocalTalk();
        }else{
            int entryIndex = lockedIndex - lockedIndex / gridAuxi.getGridCount();
            info = talkInfos.get(entryIndex);
        }
        if(info != null && info.cb != null) target = (View) info.cb;

        if(target == null) return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) target.getLayoutParams();
        if(params.leftMargin < 0 && mExtView != null) target = mExtView;

        if(scaleFactor == 0){
            //初始化视频尺寸
            if(gridAuxi.getVideoWidth() == 0 || gridAuxi.getVideoHeight() == 0) {
                gridAuxi.setVideoSize(target.getMeasuredWidth(), target.getMeasuredHeight());
            }
            return;
        }else if(scaleFactor == -1){
            // At gesture end, a scale at or below 1 on either axis resets everything and clears
            // the recorded size, and a scale above 3 snaps to 3. Otherwise an enlarged video is
            // shifted so that no gap opens at its edges. Example: 1.5 × 720 = 1080 wide on a
            // 1000-wide screen, with left at 20, moves 20 to the left.
            if(target.getScaleX() <= 1 || target.getScaleY() <= 1){
                target.setScaleX(1);
                target.setScaleY(1);
                target.setTranslationX(0);
                target.setTranslationY(0);
                gridAuxi.setVideoSize(0,0);
                return;
            }
            if(target.getScaleX() > 3 || target.getScaleY() > 3){
                target.setScaleX(3);
                target.setScaleY(3);
                return;
            }

            float width = gridAuxi.getVideoWidth() * target.getScaleX();
            float height = gridAuxi.getVideoHeight() * target.getScaleY();
            int[] location = new int[2];
            target.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int right = (int) width + left;
            int bottom = (int) height + top;
            if( width > main.getScreenWidth()){
                if(left > 0) target.setTranslationX(target.getTranslationX() - left);
                if(right < main.getScreenWidth()) target.setTranslationX(target.getTranslationX() + (main.getScreenWidth() - right));
            }
            if (height > main.getScreenHeight()) {
                if(top > 0) target.setTranslationY(target.getTranslationY() - top);
                if(bottom < main.getScreenHeight()) target.setTranslationY(target.getTranslationY() + (main.getScreenHeight() - bottom));
            }
            return;
        }
        // 视频进行缩放处理
        if(gridAuxi.isPageLandscape()) {
            // 横屏焦点X方向为参考轴
            if(gridAuxi.getVideoWidth() < gridAuxi.getVideoHeight() && gridAuxi.getViewEx() != null) {
                focusX = (focusX * gridAuxi.getVideoWidth())/gridAuxi.getPageWidth();
            }

        }else{
            // 竖屏Y轴方向
            if(gridAuxi.getVideoWidth() > gridAuxi.getVideoHeight()) {
                focusY = (focusY * gridAuxi.getVideoHeight())/gridAuxi.getPageHeight();
            }
        }

        target.setPivotX(focusX);
        target.setPivotY(focusY);
        target.setScaleX(target.getScaleX() * scaleFactor);
        target.setScaleY(target.getScaleY() * scaleFactor);
    }

    /**
     * Pans the locked renderer, but only when it is scaled above 1 on some axis. Subtracting a
     * positive distanceX moves it left. When the scaled width is under the screen width, the step
     * stops where the edges meet; for example, left 30 and distanceX 50 clamp to 30. When it is
     * wider, the step is limited so no gap opens; for example, left -40 and distanceX -60 clamp to
     * -40. Y works the same way.
     */
    @Override
    public void onScroll(float distanceX, float distanceY) {
        if(gridAuxi.getLockGrid() == -1) return;

        View target = null;
        TalkInfo info = null;
        int lockedIndex = gridAuxi.getLockGrid();
        if(lockedIndex % gridAuxi.getGridCount() == 0){
            info = getLocalTalk();
        }else{
            int entryIndex = lockedIndex - lockedIndex / gridAuxi.getGridCount();
            info = talkInfos.get(entryIndex);
        }
        if(info != null && info.cb != null) target = (View) info.cb;

        if(target == null) return;
        if(target.getScaleX() <= 1 && target.getScaleY() <= 1){
            return;
        }

        float width = gridAuxi.getVideoWidth() * target.getScaleX();
        float height = gridAuxi.getVideoHeight() * target.getScaleY();

        int[] location = new int[2];
        target.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = (int) width + left;
        int bottom = (int) height + top;

        if( width < main.getScreenWidth()){
            float ms = left;
            float ma = main.getScreenWidth() - right;
            //向左滑动
            if(distanceX > 0) {
                distanceX = ms < 0 ? distanceX - Math.abs(ms) : distanceX;
                if(Math.abs(distanceX) > Math.abs(ms)){
                    distanceX = Math.abs(ms);
                }
            }else{
                //向右滑动
                distanceX = ma < 0 ? distanceX - Math.abs(ma) : distanceX;
                if(Math.abs(distanceX) > Math.abs(ma)){
                    distanceX = -Math.abs(ma);
                }
            }
        }else{
            float ms = -left;
            float ma = right - main.getScreenWidth();
            //向右滑动
            if(distanceX < 0) {
                distanceX = ms < 0 ? distanceX - Math.abs(ms) : distanceX;
                if(Math.abs(distanceX) > Math.abs(ms)){
                    distanceX = -Math.abs(ms);
                }
            }else{
                //向左滑动
                distanceX = ma < 0 ? distanceX - Math.abs(ma) : distanceX;
                if(Math.abs(distanceX) > Math.abs(ma)){
                    distanceX = Math.abs(ma);
                }
            }
        }
        if( height < main.getScreenHeight()){
            float ms = top;
            float ma = main.getScreenHeight() - bottom;
            if(distanceY > 0) {
                distanceY = ms < 0 ? distanceY - Math.abs(ms) : distanceY;
                if(Math.abs(distanceY) > Math.abs(ms)){
                    distanceY = Math.abs(ms);
                }
            }else{
                distanceY = ma < 0 ? distanceY - Math.abs(ma) : distanceY;
                if(Math.abs(distanceY) > Math.abs(ma)){
                    distanceY = -Math.abs(ma);
                }
            }
        }else{
            float ms = -top;
            float ma = bottom - main.getScreenHeight();
            if(distanceY < 0) {
                distanceY = ms < 0 ? distanceY - Math.abs(ms) : distanceY;
                if(Math.abs(distanceY) > Math.abs(ms)){
                    distanceY = -Math.abs(ms);
                }
            }else{
                distanceY = ma < 0 ? distanceY - Math.abs(ma) : distanceY;
                if(Math.abs(distanceY) > Math.abs(ma)){
                    distanceY = Math.abs(ma);
                }
            }

        }
        target.setTranslationX(target.getTranslationX() - distanceX);
        target.setTranslationY(target.getTranslationY() - distanceY);

    }

    //实现模糊效果
    private Bitmap rsBlur(Context context, Bitmap source, int radius) {

        // Blurs a mutable copy of source with RenderScript's intrinsic blur, which accepts radii
        // above 0 up to 25. The result is written back into the copy and the RenderScript context
        // is destroyed; source itself is returned unchanged.
        Bitmap inputBmp = source.copy(source.getConfig(),true);
        new Canvas(inputBmp).drawBitmap(source, 0.0f, 0.0f, null);

        RenderScript renderScript = RenderScript.create(context);

        Allocation input = Allocation.createFromBitmap(renderScript, inputBmp);
        Allocation output = Allocation.createTyped(renderScript, input.getType());

        ScriptIntrinsicBlur scriptIntrinsicBlur =ScriptIntrinsicBlur.create(renderScript,Element.U8_4(renderScript));
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(inputBmp);

        renderScript.destroy();

        return inputBmp;
    }


    /**
     * View ids given to views built in code, so that findViewById can find the grid background,
     * the full-screen avatar layer and the parts of each tile.
     */
    private static final int ID_VIDEO_BG = 0x00001001;
    private static final int ID_FULL_AVATAR = 0x00001002;
    private static final int ID_IMG_VBG = 101;
    private static final int ID_TOP_PANEL = 102;
    private static final int ID_LB_NAME = 103;
    private static final int ID_POTTOM_PANEL = 104;

    /**
     * Looks up the organization title on a background task and sets it on the UI side only when it
     * is non-empty.
     */
    private void showOrgInfo(final TextView textView,final String uid) {
        TaskDispatcher.push(new TaskSafeUi() {

            private String ctx;

            @Override
            public boolean onBackground() {
                //获取联系人
                ctx = getOrg(uid);
                return true;
            }

            @Override
            public boolean onForeground() {
                if(!TextUtils.isEmpty(ctx)) {
                    textView.setText(ctx);
                }
                return false;
            }

        });

    }

    /**
     * Returns null for an empty uid or for a contact without org_title.
     */
    private String getOrg(String uid) {
        if(!TextUtils.isEmpty(uid)){
            Setting setting = main.getSetting();
            JsonModal contact = ContactUtil.getContact(main, setting,0,uid,false);
            if(contact != null && contact.exist("org_title")){
               return contact.optString("org_title");
            }
        }
        return null;
    }

    protected void toggleHead(final View view,final boolean show){
        toggleHead(view,show,0L);
    }

    /**
     * Posted, with an optional delay. view may be a tile or an ImageView two levels inside one.
     * Showing gives the tile a black background, makes its inner frame visible, and copies the
     * background image's alpha to the avatar so any dimming stays in step. Hiding makes the tile
     * transparent and sets the inner frame to GONE.
     */
    protected void toggleHead(final View view,final boolean show,long delay){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if(view == null)return;
                FrameLayout viewRoot = null;
                if(view instanceof ImageView){
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if(parent != null) viewRoot = (FrameLayout) parent.getParent();
                }else{
                    viewRoot = (FrameLayout) view;
                }
                viewRoot.setBackgroundColor(show ? 0xFF000000 : Color.TRANSPARENT);
                FrameLayout child = (FrameLayout) viewRoot.getChildAt(0);
                child.setVisibility(show ? View.VISIBLE : View.GONE);
                if(child.getChildCount() > 1 && show){
                    View chmod = child.getChildAt(1);
                    if(chmod != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        chmod.setAlpha(viewRoot.findViewById(ID_IMG_VBG).getAlpha());
                    }
                }
            }
        },delay);
    }

    /**
     * Builds the floating window: an empty tile labelled as talkInfos[1]'s screen, a fifth of the
     * page width wide at 4:3. Example: page width 1000 gives 200 × 150. The renderer is inserted
     * as child 0 and kept in the tag, and the frame joins the grid root hidden unless hasExt is
     * set.
     */
    private View createExtView(View cb) {
        FrameLayout viewRoot = (FrameLayout) core.findViewById(FrameLayoutId);
        FrameLayout frameLayout = createTalkView(null,0); //视频图形布局
        TextView textView = (TextView) frameLayout.findViewById(ID_LB_NAME);
        if(textView != null){
            TalkInfo info = talkInfos.get(1);
            if(info != null) textView.setText(String.format("%s的屏幕",info.name));
        }

        int viewWidth = gridAuxi.getPageWidth()/5;
        int viewHeight = viewWidth * 3/4;

        frameLayout.addView(cb,0, new FrameLayout.LayoutParams(viewWidth,viewHeight));
        frameLayout.setTag(cb);

        FrameLayout.LayoutParams childLP = new FrameLayout.LayoutParams(viewWidth,viewHeight);
        resetFloatWindowLocation(childLP);
        viewRoot.addView(frameLayout,childLP);

        if(!hasExt) {
            frameLayout.setVisibility(View.INVISIBLE);
        }

        return frameLayout;
    }

    /**
     * Places the window at the bottom-right of the page, 25 scaled units from the edges, with the
     * top bar's height taken off the vertical space. Example: a 1000 × 800 page, a 200 × 150
     * window, margin 25 and a 100-tall bar give left 775 and top 525.
     */
    private void resetFloatWindowLocation(FrameLayout.LayoutParams childLP) {
        int margin = core.getScaledSize(25);
        childLP.leftMargin = gridAuxi.getPageWidth() - childLP.width - margin;
        childLP.topMargin = gridAuxi.getPageHeight() - core.findViewById(R.id.layout_top).getMeasuredHeight() - childLP.height - margin;

    }

    /**
     * Swaps the renderer at mGlsVideo index 1 with the floating window's child 0, each taking the
     * other's slot params. setZOrderMediaOverlay is flipped so the surface now in the small window
     * draws over the other one. The name labels of grid cell 1 and the window are swapped as well.
     * It needs at least two renderers and a shown window.
     */
    private void exchangeVideo() {
        if(mGlsVideo.getChildCount() >= 2 && hasExt && mExtView != null) {
            FrameLayout viewRoot = (FrameLayout) core.findViewById(FrameLayoutId);
            // 先换view 后换layoutParams
            View gridVideo = mGlsVideo.getChildAt(1);
            View extVideo = ((FrameLayout) mExtView).getChildAt(0);
            FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams) gridVideo.getLayoutParams();
            FrameLayout.LayoutParams extParams = (FrameLayout.LayoutParams) extVideo.getLayoutParams();

            mGlsVideo.removeView(gridVideo);
            ((FrameLayout) mExtView).removeView(extVideo);

            ((SurfaceViewRenderer) extVideo).setZOrderMediaOverlay(false);
            ((SurfaceViewRenderer) gridVideo).setZOrderMediaOverlay(true);

            mGlsVideo.addView(extVideo,1,gridParams);
            ((FrameLayout) mExtView).addView(gridVideo,0,extParams);

            // 姓名
            TextView gridName = (TextView) ((FrameLayout) viewRoot.getChildAt(1)).findViewById(ID_LB_NAME);
            TextView extName = (TextView) mExtView.findViewById(ID_LB_NAME);

            CharSequence tx = gridName.getText();
            gridName.setText(extName.getText());
            extName.setText(tx);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.auxi_h323_plus;
    }

    @Override
    protected String getThirdClass() {
        return "com.elleno.onetalk.util.H323Sdk";
    }

    /**
     * The MediaStream-based callbacks do nothing here; streams are handled through the uid-based
     * onAddRemoteStream and onRemoveRemoteStream.
     */
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String payload) {
    }

    @Override
    public void onClickVideo(View v) {
    }

    @Override
    protected void onInitTalkView() {
    }

    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String payload) {
    }

    @Override
    protected void onRenderCall() {
    }

    @Override
    protected void onRenderSyn() {
    }

    @Override
    public String onSession() {
        return null;
    }

    @Override
    public void onTap(MotionEvent event) {
    }
}
