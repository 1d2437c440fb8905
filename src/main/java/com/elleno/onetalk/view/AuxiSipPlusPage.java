/*
 * Runs a SIP video call page. It seeds the member list from the load state and starts a
 * third-party call module, then turns the module's signalling results into member removal, chat
 * records and finishing the page. Members are laid out as tiles on horizontally paged grids of
 * four. onLoad builds the state and creates the module, the "loaded" message binds callbacks and
 * starts it, and onThirdReady renders; later stream and status callbacks attach video views to
 * tiles whose geometry is written back onto each member. Each page after the first opens with an
 * extra copy of the local tile, so every slot-to-member conversion subtracts the page index.
 * Gestures from H323SlideAuxi lock one tile to full screen, zoom and pan it, and drag or swap a
 * floating window for the secondary stream; these paths share gridAuxi, mVideoSize, mExtView and
 * hasExt.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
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
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.PlusUtil;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SipUtil;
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

/**
 * Most interface methods only forward to the do* and handle* methods of the presenter base. The
 * page itself is posted as a Runnable, so posting it later runs handleMsg on the dispatcher.
 */
public class AuxiSipPlusPage extends TalkMultipl3Presenter implements AuxiPort,
        AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle,
        View.OnClickListener, RtcLayout, GridSlideAuxi.Callback {


    /**
     * Created by initTalkUsers, which returns early on an empty member list. Paging, locking,
     * zooming and tile layout all read it afterwards without checking for null.
     */
    private H323SlideAuxi gridAuxi = null;
    /**
     * Set by onThirdReady. answerTalk refuses to answer until the module has reported a successful
     * start.
     */
    private boolean isReady;
    /**
     * Floating frame built by createExtView. Its tag keeps the secondary video view it was created
     * with, and its child 0 holds whichever video is currently inside it, so a mismatch between
     * the two means the videos have been swapped.
     */
    private View mExtView; //@MVP 扩展的视频
    /**
     * Last audio route passed to switchSpeaker, other than -1. It is kept even while the speaker
     * is muted.
     */
    private int speakerType;
    /**
     * Entry name registered through pushBack when the keypad opens. onMessage answers it by
     * closing the top layer.
     */
    private static final String TARGET_CLOSE = "close_top"; //关闭顶层
    private static final int ID_VIDEO_BG = 4097; //整个页面每一个播放器的背景View
    private static final int ID_FULL_AVATAR = 4098; //大头像占据屏幕的附加View ID
    /**
     * Created lazily by the first status 1001 event and keyed by stream index. onDoubleClick does
     * nothing while it is still null, so full screen cannot be entered before any size has
     * arrived.
     */
    private SparseArray<Point> mVideoSize; //@LC 视频宽高
    /**
     * True from the "video-in-ext" status until the posted task of "video-close-ext" runs. It
     * gates showing, dragging and swapping the floating window.
     */
    private boolean hasExt = false;

    /**
     * Order matters here: init must run before the member is seeded. A true withShrink returns the
     * existing view without rendering or creating the module again, and "front" is written only
     * after the call or invite view has been rendered.
     */
    @Override
    public View onLoad(Object main, int w, int h, JsonModal state) {
        this.init(main, w, h, state);
        // With no session, one member is built from the remote number. remoteName is used as its
        // display name when present, otherwise the number itself.
        if (!this.withSession(state)) { //尚无会话时，按对方号码建立通话成员
            String payload = state.optString("remoteParty");
            String talkName = (state.exist("remoteName")) ? state
                    .optString("remoteName") : payload;
            if (payload != null) {
                // The stored number is later the key for getRemoteTalkByUid and the callee that
                // onBindCallback dials.
                this.payload = payload;
                TalkInfo ti = new TalkInfo(payload);
                ti.name = talkName;
                ti.subsid = payload;
                // The member starts as audio. The video-in status events clear the flag and hide
                // the avatar head.
                ti.audio = true; //默认是打开状态
                this.talkInfos.add(ti);
            }
        }

        if (this.withShrink(state)) return this.core;
        this.renderSynOrCall(state);
        state.put("front", RtcUtil.RTC_FRONT);

        // The module is only created here. It is bound and started when the "loaded" message
        // reaches onMessage, and it becomes usable once onThirdReady reports completion.
        this.createThrid(state);
        return this.core;
    }

    @Override
    protected void createRender() {

        super.createRender();
    }

    /**
     * Class name returned to the presenter base for the third-party layer.
     */
    @Override
    protected String getThirdClass() {
        return "com.elleno.onetalk.util.SipSdk";
    }

    @Override
    public String onSession() {
        return null;
    }

    @Override
    protected int getLayout() {
        return R.layout.auxi_sip_plus;
    }

    @Override
    public void onCreate() {
        this.doCreate();
    }

    @Override
    public void onPause() {
        this.doPause();
    }

    @Override
    public void onResume() {
        // The volume helper stays hidden while this page is in the foreground and is shown again
        // in onDestroy.
        this.doResume();
        VolumeAssistant.hide();
    }

    @Override
    public void onDestroy() {
        this.doDestroy();
        VolumeAssistant.show(this.main);
    }

    /**
     * A null payload fails the check. Otherwise the payload must equal the current sid exactly.
     */
    @Override
    public boolean onVerify(String payload) {
        String sid = this.getSid();
        return payload != null && payload.equals(sid);
    }

    @Override
    public void onUpdate(String siteId, int payload, boolean audio) {
        this.doUpdate(siteId, payload, audio);
    }

    /**
     * chatType is ignored, and the call is handled as coming from IM.
     */
    @Override
    public boolean onCallSyn(String siteId, String payload, int chatType) {
        return this.doCallSyn(siteId, payload, true);
    }

    @Override
    public boolean onCallAck(String siteId, String syn, String payload) {
        return this.doCallAck(siteId, syn, payload, true);
    }

    @Override
    public void onCallOut(String siteId, String payload) {
        this.doCallOut(siteId, payload);
    }

    /**
     * The MediaStream callbacks are left empty; the String overloads further down carry the remote
     * stream handling for this module.
     */
    @Override
    public void onAddRemoteStream(MediaStream stream, String payload) {
    }

    /**
     * A null payload means success and returns true. Any other code removes a member or ends the
     * page and returns false. For example, payload "22" calls removeOldTalk with the refused tip
     * and ofPush false; if that member was the last one in a non-meeting call, sendToChat(3) is
     * called and the page finishes.
     */
    @Override
    protected boolean doCallAck(String siteId, String syn, String payload,
                                boolean fromIM) {
        // Callbacks that arrive while the activity is closing are dropped.
        if (this.main.isFinishing()) return false;

        if (payload == null) { //成功
            // A new member named by syn is registered before the answered check, so repeated acks
            // can still add members.
            if (syn != null) this.doCallNew(siteId, syn, fromIM);
            // Only the first success stops the ring alert and runs onAnsweredFirst. Later
            // successes go to onAnsweredAgain.
            if (this.isAnswered) {
                this.onAnsweredAgain(siteId, syn, payload); //已回答
                return true;
            }
            this.isAnswered = true; //停止呼号
            this.stopCallAlert();

            this.onAnsweredFirst(siteId, syn, payload); //首次接听
            return true;
        }
        if (TextUtils.equals(payload, "21")) {
            this.removeOldTalk(siteId, "已挂断", false);
        } else if (TextUtils.equals(payload, "22")) {
            this.removeOldTalk(siteId, "已拒绝", false);
        } else if (TextUtils.equals(payload, "23")) {
            this.removeOldTalk(siteId, "繁忙中", false);
        } else if (TextUtils.equals(payload, "12")) {
            this.removeOldTalk(siteId, "不在线", false);
        } else if (TextUtils.equals(payload, "16")) {
            this.removeOldTalk(siteId, "应答超时", false);
        } else if (siteId.indexOf('@') != -1 && !TextUtils.equals(payload, "14")) {
            this.removeOldTalk(siteId, "已取消", false);
        } else {
            this.main.finish();
        }
        return false;
    }

    /**
     * The '@' test splits the hang-up the same way as doCallAck. A matching site id removes one
     * member with ofPush true and then notifies onCallOutOfRemoved; any other id records chat code
     * 0 and finishes the page.
     */
    @Override
    protected void doCallOut(String siteId, String payload) {
        if (this.main.isFinishing()) return;
        if (!this.isCallOut(siteId, payload)) return;

        if (siteId.indexOf('@') != -1) {
            this.removeOldTalk(siteId, "已挂断", true);
            this.onCallOutOfRemoved(siteId); //已经挂断
        } else {
            this.sendToChat(0);
            this.main.finish();
        }
    }

    /**
     * The call ends only when meeting is 0 and isTalkEmpty reports no one left. A pushed removal
     * also reports callOut for the sid and records code 0, while a signalled one records code 3.
     * Meetings, or calls that still have members, go to onRemoveOldTalkNotEmpty instead.
     */
    @Override
    protected void removeOldTalk(String siteId, String tip, boolean ofPush) {
        if (this.meeting == 0 && this.isTalkEmpty(siteId)) {
            this.onRemoveOldTalkEmpty(siteId, ofPush);
            if (ofPush) {
                RtcUtil.callOut(this.getSid(), null);
                this.sendToChat(0);
            } else {
                this.sendToChat(3);
            }
            this.main.finish();
        } else this.onRemoveOldTalkNotEmpty(siteId, ofPush);
    }

    @Override
    protected void doRemoveRemoteStream(String payload) {
        if (this.main.isFinishing()) return;

        if (!this.isRemoveRemoteStream(payload)) return;
        // msgId is set before the page is posted, so handleMsg sees -1 when run executes on the
        // dispatcher.
        this.msgId = -1;
        TaskDispatcher.post(this);
    }

    /**
     * The caller in a meeting does not wait. Every other case arms a 60 second task that ends the
     * call if nobody has answered by then.
     */
    @Override
    protected void startWaitAnswer() {
        //组播的主叫方不等待应答
        if (!this.isSyn && this.meeting > 0) return;
        this.waitMsg = new Runnable() {
            @Override
            public void run() {
                // The field is cleared first so nothing keeps a reference to a task that has
                // already fired.
                AuxiSipPlusPage.this.waitMsg = null;
                // A null base layout means the page is gone, so the timeout does nothing.
                if (AuxiSipPlusPage.this.main.baseLayout == null) return;

                if (!AuxiSipPlusPage.this.isAnswered) { //无应答通话
                    AuxiSipPlusPage.this.stopCallAlert();
                    AuxiSipPlusPage.this.sendToChat(2);

					/*
					在应答超时时，通知服务器，以设法使多端停止铃响
					 */
                    if (!AuxiSipPlusPage.this.isSyn && AuxiSipPlusPage.this.session != null) {
                        // Only the caller with a live session sends code "24", so that other
                        // devices stop ringing.
                        RtcUtil.callAck(AuxiSipPlusPage.this.getSid(), "24");
                    }
                    AuxiSipPlusPage.this.main.finish();
                }
            }
        };
        // 60000 ms is the ring timeout. answerTalk and cancelTalk set isAnswered, which turns this
        // task into a no-op.
        TaskDispatcher.post(this.waitMsg, 60000);
    }

    @Override
    public void onCallStatus(int arg, String payload) {
        this.doCallStatus(arg, payload);
    }

    /**
     * Status 1000 carries video switch events, and status 1001 carries a stream size as
     * "index\twidth\theight". Other values are ignored.
     */
    @Override
    protected void onStatusOfOthers(int arg, final String payload) {
        switch (arg) {
            case 1000:
                if ("video-out".equals(payload)) {//视频倒换 音频-->视频
                    TalkInfo localTalk = getLocalTalk();
                    if (localTalk != null) {
                        localTalk.audio = false;
                        localTalk.head(true, 1.0f);
                        // The local video view's tag is pointed at its own tile. onShowVideo and
                        // the camera toggle read that tag to find which tile currently shows local
                        // video.
                        toggleHead(localTalk.hd, false);
                        ((View) localTalk.cb).setTag(localTalk.hd);
                    }
                } else if ("video-in".equals(payload)) {//视频倒换 音频<--视频
                    // Remote video is applied only while the remote member is still marked audio,
                    // so a repeated event does not toggle its head again.
                    TalkInfo ti = getRemoteTalkByUid(this.payload);
                    if (ti != null && ti.audio) {
                        ti.audio = false;
                        ti.head(true, 1.0f);
                        toggleHead(ti.hd, false);
                    }
                } else if ("video-in-ext".equals(payload)) {//开启辅流
                    // The flag is raised before the task is posted, so the drag, tap and swap
                    // handlers accept the floating window as soon as it appears.
                    hasExt = true;
                    TalkInfo ti = getRemoteTalkByUid(this.payload);
                    if (ti != null && ti.audio) {
                        ti.audio = false;
                        ti.head(true, 1.0f);
                        toggleHead(ti.hd, false);
                    }
                    // Runs on the dispatcher. The window is shown only when no tile is locked to
                    // full screen, because full screen keeps it hidden.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mExtView != null && gridAuxi != null && gridAuxi.getLockGrid() == -1) {
                                mExtView.setVisibility(View.VISIBLE);
                                View clickView = (View) mExtView.getTag();
                                if (clickView != null)
                                    clickView.setVisibility(View.VISIBLE);

                            }
                        }
                    });
                } else if ("video-close-ext".equals(payload)) {//关闭辅流
                    // If the floating window holds a swapped video, the swap is forced back even
                    // while a tile is locked. With tile 1 locked, the remote view is also laid out
                    // over the full page again.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mExtView != null) {
                                if (((FrameLayout) mExtView).getChildAt(0) != mExtView.getTag()) {
                                    exchangeVideo(true); //辅流 双击模式 倒换回来
                                    if (gridAuxi.getLockGrid() == 1) {
                                        TalkInfo talkInfo = talkInfos.get(1);
                                        View childAt = (View) talkInfo.cb;
                                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                        Point point = mVideoSize.get(1);
                                        if (point != null) {
                                            // A wider-than-tall stream, for example 1280x720,
                                            // wraps its height and is centred vertically. A taller
                                            // one wraps its width and is centred horizontally.
                                            if (point.x > point.y) {
                                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                            } else {
                                                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                                            }
                                        }
                                        childAt.setLayoutParams(layoutParams);
                                        childAt.setVisibility(View.VISIBLE);
                                    }
                                }
                                // Both the frame and its original video are hidden rather than
                                // removed, so a later "video-in-ext" can show them again.
                                mExtView.setVisibility(View.INVISIBLE);
                                ((View) mExtView.getTag()).setVisibility(View.INVISIBLE);

                                // The window is sent back to the bottom-right corner, so the next
                                // secondary stream does not appear where the last one was dragged.
                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mExtView.getLayoutParams();
                                resetFloatWindowLocation(layoutParams);
                                mExtView.setLayoutParams(layoutParams);

                            }
                            // Cleared only inside the posted task, after the window has been
                            // hidden.
                            hasExt = false;
                        }
                    });
                }
                break;
            case 1001:
                //视频尺寸：索引\t宽\t高
                String[] layout = payload.split("\t");
                // The payload is split right away, but the fields are parsed in the posted task. A
                // payload with fewer than three fields, or with non-numeric parts, throws when the
                // task runs.
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        int index = Integer.parseInt( layout[0]);
                        int videoWidth = Integer.parseInt( layout[1]);
                        int videoHeight = Integer.parseInt( layout[2]);
                        if(mVideoSize == null){
                            mVideoSize = new SparseArray<Point>();
                        }
                        mVideoSize.put(index, new Point(videoWidth, videoHeight));
                        // Only stream indexes 0 and 1 are mapped to members' views. Higher indexes
                        // are just recorded for exchangeVideo and onDoubleClick.
                        if(index < 2){
                            TalkInfo talkInfo = talkInfos.get(index);
                            View childAt = (View) talkInfo.cb;
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(talkInfo.wp,
                                    talkInfo.hp);
                            layoutParams.leftMargin = talkInfo.xp;
                            layoutParams.topMargin = talkInfo.yp;
                            if(videoWidth > videoHeight){ //横屏视频，调整位置
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                // With CENTER_VERTICAL, FrameLayout puts the child at the page
                                // centre plus topMargin. Subtracting (pageHeight - tileHeight)/2
                                // therefore centres the video inside the tile instead of the page.
                                // Example: page 1000, tile top 100, height 400 gives margin -200,
                                // and a 225 px video lands at 387.5 - 200 = 187.5, which is 100 +
                                // (400 - 225)/2.
                                layoutParams.topMargin -= (gridAuxi.getPageHeight() - talkInfo.hp) / 2;
                                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                            } else {//竖屏视频，调整位置
                                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                // Same correction on the horizontal axis, applied to a video that
                                // is taller than it is wide.
                                layoutParams.leftMargin -= (gridAuxi.getPageWidth() - talkInfo.wp) / 2;
                                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            childAt.setLayoutParams(layoutParams);
                        }
                    }
                });
                break;
        }

    }

    /**
     * Both local stream callbacks lead to the same doLocalStream.
     */
    @Override
    public void onLocalStream(MediaStream stream) {
        this.doLocalStream();
    }

    public void onLocalStream() {
        this.doLocalStream();
    }

    /**
     * The tile is looked up by the stored payload, not by the argument. The argument only reaches
     * doCallAck and doAddRemoteStream.
     */
    public void onAddRemoteStream(String payload) {
        TalkInfo remoteTalkByUid = getRemoteTalkByUid(this.payload);
        if (remoteTalkByUid != null) {
            remoteTalkByUid.head(true, 1.0f);
            ViewGroup audioHd = (ViewGroup) remoteTalkByUid.hd;
            FrameLayout alertAudioLayout = (FrameLayout) audioHd.getChildAt(0);
            // createTalkView adds a "waiting" TextView last, in remote head containers only.
            // Removing it lets the avatar show again.
            View maskLayout = alertAudioLayout.getChildAt(alertAudioLayout.getChildCount() - 1);
            if (maskLayout instanceof TextView) {
                alertAudioLayout.removeView(maskLayout);
            }
            // Child 1 of the head container is the avatar, which createTalkView dims to 0.2 for
            // members not yet connected.
            if (alertAudioLayout.getChildCount() > 1) {
                alertAudioLayout.getChildAt(1).setAlpha(1.0f);
            }
        }
        // The stream counts as an answer. doCallAck with a null payload stops the ring alert
        // first, and then the stream is attached.
        this.doCallAck(payload, null, null, false);
        this.doAddRemoteStream(payload);
    }

    /**
     * Rotation is enabled only when rendering is active and RTC_ROTATE is set, and the screen is
     * then locked to landscape.
     */
    @Override
    protected void onStartTimer() {
        //设置屏幕旋转
        if (!this.hasRender || !RtcUtil.RTC_ROTATE) return;

        this.main.startOrientation();
        this.main.setRotateScreen(true);
        this.main.setLockLandscape(true);
    }

    public void onRemoveRemoteStream(String payload) {
        if (this.main.isFinishing()) return;

        if (!this.isRemoveRemoteStream(payload)) return;
        this.msgId = -1;
        TaskDispatcher.post(this);
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String payload) {
    }

    @Override
    public void onCreateLocalVideo(ViewGroup wrap, View cb, String payload) {
        this.doCreateLocalVideo(wrap, cb, payload, false, true);
    }

    /**
     * A null payload is the main remote video and "ext" is the secondary stream. Nothing happens
     * when no remote member matches the stored number.
     */
    @Override
    public void onCreateRemoteVideo(ViewGroup wrap, View cb, String payload) {
        // The lock object is the payload String instance. Callers that synchronise on the same
        // instance are serialised with this method.
        synchronized (this.payload) {
            TalkInfo ti = this.getRemoteTalkByUid(this.payload);
            if (ti != null) {
                if (payload == null) {
                    // In shrink mode the view may already be attached. Adding a view that has a
                    // parent throws IllegalStateException, so only the head state is refreshed.
                    if (this.isShrink && cb.getParent() != null) {
                        if (ti.audio) {
                            ti.head(true, 1f);
                            this.toggleHead(ti.hd, true);
                        }
                    } else {
                        // A fresh view is placed at the member's stored tile position and size.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
                        lp.leftMargin = ti.xp;
                        lp.topMargin = ti.yp;
                        wrap.addView(cb, lp);
                    }
                    ti.reset(cb, true); //@MVP

                    // A member already on video has its avatar head hidden, so the video shows
                    // through.
                    if (!ti.audio) {
                        ti.head(true, 1f);
                        toggleHead(ti.hd, false);
                    }
                    this.hideDelayIfFull(cb);
                } else if (TextUtils.equals(payload, "ext")) {
                    mExtView = createExtView(cb);
                }
            }
        }
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup wrap, View cb, String payload) {
    }

    /**
     * Failure cancels the call with the module-start failure tip. Success triggers initRender, and
     * isReady then lets answerTalk proceed.
     */
    public void onThirdReady(boolean completed) {
        if (this.main.isFinishing()) return;

        this.isReady = completed;
        if (completed) {
            this.initRender();
        } else {
            this.cancelTalk("模块初始失败");
        }
    }

    @Override
    protected void onRenderSyn() {
    }

    @Override
    protected void onRenderCall() {
    }

    @Override
    protected void onInitTalkView() {
    }

    @Override
    protected void onBindCallback() {
        // Without a session this side dials out to the stored number itself.
        if (this.session == null) {
            //无会话时主动发起呼叫
            this.rtcThird.callSyn(this.payload, null);
        }
    }

    /**
     * Reached whenever the page is posted, as in doRemoveRemoteStream.
     */
    @Override
    public void run() {
        this.handleMsg();
    }

    @Override
    public void onClick(View view) {
        this.handleClick(view);
    }

    /**
     * Tapping accept before the module reports ready only shows a toast.
     */
    @Override
    protected void answerTalk() {
        if (!this.isReady) {
            CommonUtil.toast("模块正在初始");
            return;
        }
        super.answerTalk();
    }

    /**
     * "loaded" binds the callbacks before starting the module, so any event the start produces
     * already has a receiver. "speaker" reads the current route, updates the icon and posts the
     * route back to the base layout under "$t.speaker".
     */
    @Override
    public void onMessage(View root, String args, String entry) {
        if (TextUtils.equals(entry, "loaded")) {//加载完毕
            this.rtcThird.bind(this); //绑定回调函数
            RtcUtil.startThird(this.main, this.rtcThird); //初始Third

        } else if (TextUtils.equals(entry, "back")) {//返回
            this.handleBack(false);

        } else if (TextUtils.equals(entry, TARGET_CLOSE)) {//关闭层
            FixUtil.closeTop(this.core);

        } else if (TextUtils.equals(entry, "speaker")) {//蓝牙・扬声器
            int type = SipUtil.getAudioStatus();
            this.switchSpeaker(type);
            this.main.baseLayout.post(String.valueOf(type), "$t." + entry);

        } else if (TextUtils.equals(entry, "speaker_ctrl")) {//蓝牙・扬声器控制
            // A null argument clears the control's highlight. "0" and "1" select an audio device,
            // and any other value is ignored.
            if (args == null) {
                this.switchSpeakerCtrl(false);
            } else if (TextUtils.equals(args, "0") || TextUtils.equals(args, "1")) {
                SipUtil.selectDevice(Integer.parseInt(args));
            }
        } else if (TextUtils.equals(entry, "DTMF")) {//拨号盘
            // Keypad digits are forwarded to the module as a DTMF ack.
            this.rtcThird.callAck("DTMF", args);
        }
    }

    @Override
    protected void initShrinkView() {
        View view = this.core.findViewById(R.id.auxi_talk_shrink);
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_mute);
        view.setOnClickListener(this);
    }

    /**
     * Builds the outgoing-call view once. After the call is answered the stub is no longer
     * inflated.
     */
    @Override
    protected void initCallView() {
        if (this.isAnswered) return;

        // A ViewStub replaces itself when inflated, so this lookup succeeds only the first time.
        ViewStub stub = (ViewStub) this.core.findViewById(R.id.auxi_sip_stub);
        stub.inflate();
        View view = this.core.findViewById(R.id.auxi_sip_other_state);
        view.setOnClickListener(this);
        this.onInitCallView();

        this.mTvTime = (TextView) this.core.findViewById(R.id.auxi_talk_call_time);
        this.mTvTime.setText(String.format("%s通话", "视频"));

        // Mute and shrink stay hidden while ringing. initTalkView wires mute once the talk view
        // exists.
        view = this.core.findViewById(R.id.auxi_talk_mute);
        view.setVisibility(View.GONE);
        view = this.core.findViewById(R.id.auxi_talk_shrink);
        view.setVisibility(View.GONE);
    }

    /**
     * Builds the incoming-invite view. Member index 1 supplies the inviter's avatar and name when
     * there are at least two members.
     */
    @Override
    protected void initSynView() {
        if (this.isAnswered) return;

        ViewStub stub = (ViewStub) this.core.findViewById(R.id.auxi_sip_stub_accept);
        stub.inflate();
        TextView view = (TextView) this.core.findViewById(R.id.auxi_accept_title);
        view.setText("收到一条新的通话邀请");

        if (this.talkInfos != null && this.talkInfos.size() > 1) {
            TalkInfo ti = this.talkInfos.get(1);
            Bitmap icon = BitmapFactory.decodeResource(this.main.getResources(),
                    R.drawable.notice_avatar);
            // The default avatar is shown until the loader delivers the cached avatar.
            AvatarLoader.load(ti.uid, icon, new AvatarLoader.Callback<Bitmap>() {
                @Override
                public Bitmap onLoadImage(String uid) {
                    if (bitmapCache == null) {
                        bitmapCache = new BitmapCache();
                    }
                    return bitmapCache.getAvatar(uid, true, 1);
                }

                @Override
                public void onAvailableImage(final Bitmap bm) {
                    // Avatar results that arrive after the page has started finishing are dropped.
                    if (AuxiSipPlusPage.this.main.isFinishing()) return;
                    ImageView imageView = (ImageView) AuxiSipPlusPage.this.core.findViewById(R.id.auxi_accept_icon);
                    if (imageView != null)
                        imageView.setImageBitmap(bm);
                }
            });
            view = (TextView) this.core.findViewById(R.id.auxi_accept_text);
            view.setText(String.format("%s 邀请您进行%s通话...", ti.name, "视频"));
        }

        View button = this.core.findViewById(R.id.auxi_sip_accept_call);
        button.setOnClickListener(this);
        button = this.core.findViewById(R.id.auxi_sip_cancel_call);
        button.setOnClickListener(this);
        button = this.core.findViewById(R.id.auxi_accept_hangup);
        button.setOnClickListener(this);

        button = this.core.findViewById(R.id.auxi_talk_mute);
        button.setVisibility(View.GONE);
        button = this.core.findViewById(R.id.auxi_talk_shrink);
        button.setVisibility(View.GONE);
    }

    @Override
    protected void initTalkView() {
        // The receiver loses the shrink-to-full button and the caller loses the reject button.
        // These are both removed from their parents, so later lookups of them return null.
        if (this.isSyn) { //接收端
            View toFull = this.core.findViewById(R.id.auxi_talk_shrink_full);
            if (toFull != null && toFull.getParent() != null) {
                ((ViewGroup) toFull.getParent()).removeView(toFull);
            }

        } else { //发起端
            View toFull = this.core.findViewById(R.id.auxi_sip_other_state);
            if (toFull != null && toFull.getParent() != null) {
                ((ViewGroup) toFull.getParent()).removeView(toFull);
            }
        }

        if (this.mTvTime == null) {
            this.mTvTime = (TextView) this.core.findViewById(R.id.auxi_talk_call_time);
        }
        this.mTvTime.setTextColor(Color.WHITE);

        // The in-call controls come from a separate stub that is inflated here.
        ViewStub stub = (ViewStub) this.core.findViewById(R.id.auxi_sip_stub_talk);
        stub.inflate();

        ImageView ivVideo = (ImageView) this.core.findViewById(R.id.auxi_talk_video_img);
        ImageView ivMute = (ImageView) this.core.findViewById(R.id.auxi_talk_mute_img);
        ProgressBar progressBar = (ProgressBar) this.core.findViewById(R.id.auxi_talk_mute_progress);
        // A 300 ms progress animation is kept on the bar's tag.
        ProgressAnimation animation = new ProgressAnimation(progressBar);
        animation.setDuration(300);
        progressBar.setTag(animation);

        View view = this.core.findViewById(R.id.auxi_talk_video);
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_hangup);
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_audio);
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_exchange);
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_audio_ctrl);
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_key);  //拨号键盘
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_mute);
        view.setOnClickListener(this);
        view = this.core.findViewById(R.id.auxi_talk_switch);
        view.setOnClickListener(this);
        this.onInitVideoBottom();
        // Only interMode 0 to 2 restricts controls. Bit 1 allows the microphone and bit 2 the
        // camera. Example: mode 2 hides the mic image and its next sibling but keeps the camera;
        // mode 0 hides both. Other values leave everything visible.
        if (this.interMode >= 0 && this.interMode < 3) {
            if((this.interMode & 1) == 0){ //不允许话筒
                ivMute.setVisibility(View.INVISIBLE);
                ViewGroup vg = (ViewGroup) ivMute.getParent();
                // The sibling right after the mic image is hidden with it. A check on the child
                // count keeps the index in range.
                int index = vg.indexOfChild(ivMute) + 1;
                if(index < vg.getChildCount()){
                    vg.getChildAt(index).setVisibility(View.INVISIBLE);
                }
            }
            if((this.interMode & 2) == 0) ivVideo.setVisibility(View.INVISIBLE); //不允许摄像头
        }
        // The talk timer starts only after all in-call controls are wired.
        this.startTalkTimer(); //@LC 计时器

    }

    /**
     * An audio-only local member shows the camera-off state, while a video member gets the
     * switch-camera button. After that the speaker and microphone indicators are set from the
     * module's current state.
     */
    @Override
    protected void onInitVideoBottom() {

        TalkInfo talkInfo = this.getLocalTalk();
        if (talkInfo.audio) { //音频呼叫
            ImageView ivVideo = (ImageView) this.core.findViewById(R.id.auxi_talk_video_img);
            ivVideo.setImageResource(R.drawable.live_camera_disable);
            TextView tvVideo = (TextView) this.core.findViewById(R.id.auxi_talk_video_tip);
            tvVideo.setText("视频已关闭");
        } else { //视频呼叫@LC
            View viewSwitch = this.core.findViewById(R.id.auxi_talk_switch);
            viewSwitch.setVisibility(View.VISIBLE);
        }
        // 初始化扬声器状态
        this.switchSpeaker(SipUtil.getAudioStatus());
        // 初始化话筒
        boolean enable = this.rtcThird.enableAudioTrack();
        // A disabled audio track shows the mic-off icon and text and reports the mute through
        // onUpdateMute.
        if (!enable) {
            ImageView ivMute = (ImageView) this.core.findViewById(R.id.auxi_talk_mute_img);
            TextView tvMute = (TextView) this.core.findViewById(R.id.auxi_talk_mute_tip);
            ivMute.setImageResource(R.drawable.live_mic_off);
            tvMute.setText("麦克风已关闭");
            this.onUpdateMute(true);
        }
    }

    @Override
    protected void handleClick(View view) {
        FrameLayout layout;
        int id = view.getId();
        switch (id) {
            case R.id.auxi_sip_accept_call:
                this.answerTalk();
                break;
            case R.id.auxi_talk_switch: //切换摄像头
                this.rtcThird.switchCamera();
                break;
            case R.id.auxi_sip_other_state:   //通话中拒绝按钮
            case R.id.auxi_sip_cancel_call:
            case R.id.auxi_accept_hangup:   //点击挂断
            case R.id.auxi_talk_hangup:   //点击挂断
                this.cancelTalk();
                break;
            // volMute true means video is turning off. The toolbar icon and text follow it, and
            // then the grid tiles change.
            case R.id.auxi_talk_video: //视频开关
                boolean volMute = this.onEnableVideoTrack();
                TalkInfo localTalk = this.getLocalTalk();
                // Without a local member the toolbar is left as it was and the grid is not
                // touched.
                if (localTalk == null) return;

                ImageView ivVideo = (ImageView) this.core.findViewById(R.id.auxi_talk_video_img);
                TextView tvVideo = (TextView) this.core.findViewById(R.id.auxi_talk_video_tip);
                ivVideo.setImageResource(volMute ? R.drawable.live_camera_disable : R.drawable.live_camera_enable);
                tvVideo.setText(String.format("视频已%s", volMute ? "关闭" : "开启"));

                FrameLayout gridLayout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
                // A locked slot is converted to a member index by subtracting the page index. For
                // example, slot 5 on page 1 becomes member 4.
                int gridPosition = this.gridAuxi.getLockGrid();
                //当前锁定的是否为本地视频
                boolean showHead = false;
                if(gridPosition != -1){
                    TalkInfo currentTalkInfo = this.talkInfos.get(gridPosition - this.gridAuxi.getPageIndex());
                    showHead = currentTalkInfo == localTalk;
                }

                // With video off, the local member is marked audio. The full-screen avatar is
                // shown when the locked tile is local.
                if (volMute) { //关闭视频
                    localTalk.audio = true;
                    onSwitchVideoTrack(1);
                    if (showHead) {
                        showFullAvatar(localTalk.uid);
                    }
                    // The step of 4 matches the grid count given to H323SlideAuxi, so only the
                    // first tile of each page is touched. That tile holds a local copy, whose head
                    // is shown at full opacity.
                    for (int i = 0 ; i < gridLayout.getChildCount(); i+=4) { //显示头像
                        FrameLayout talkContainer = (FrameLayout) gridLayout.getChildAt(i);
                        toggleHead(talkContainer, true);
                        FrameLayout talkFl = (FrameLayout) talkContainer.getChildAt(0);
                        for (int j = 0; j < talkFl.getChildCount(); j++) {
                            talkFl.getChildAt(j).setAlpha(1f);
                        }
                    }

                } else { //开启视频
                    // With video on, only the tile that holds the local video (its view's tag)
                    // hides its head. The local copies on other pages are faded to 0.2.
                    localTalk.audio = false;
                    onSwitchVideoTrack(0);
                    FrameLayout frameLayout = (FrameLayout) ((View)localTalk.cb).getTag();
                    toggleHead(frameLayout, false);
                    if (showHead) {
                        hideFullAvatar();
                    }
                    for (int i = 0 ; i < gridLayout.getChildCount(); i+=4) {
                        FrameLayout talkContainer = (FrameLayout) gridLayout.getChildAt(i);
                        if (talkContainer == frameLayout) continue;
                        FrameLayout talkFl = (FrameLayout) talkContainer.getChildAt(0);
                        for (int j = 0; j < talkFl.getChildCount(); j++) {
                            talkFl.getChildAt(j).setAlpha(0.2f);
                        }
                    }
                }
                break;
            case R.id.auxi_talk_audio: //话筒开关
                // The enabled state is read before switchAudioTrack toggles it, so true leads to
                // the mic-off icon and the hidden level bar.
                boolean isMute = this.rtcThird.enableAudioTrack();
                this.rtcThird.switchAudioTrack();
                ImageView ivMute = (ImageView) this.core.findViewById(R.id.auxi_talk_mute_img);
                ProgressBar progressBar = (ProgressBar) this.core.findViewById(R.id.auxi_talk_mute_progress);
                TextView tvMute = (TextView) this.core.findViewById(R.id.auxi_talk_mute_tip);
                ivMute.setImageResource(isMute ? R.drawable.live_mic_off : R.drawable.live_mic_on);
                tvMute.setText(String.format("麦克风已%s", isMute ? "关闭" : "开启"));
                progressBar.clearAnimation();
                progressBar.setVisibility(isMute ? View.INVISIBLE : View.VISIBLE);
                progressBar.setProgress(0);
                layout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
                // Each page's first tile mirrors the local mic state. Its ID_MUTE frame holds the
                // icon at child 0 and the progress bar at child 1, in createTalkView order.
                for (int i = 0; i < layout.getChildCount(); i+=4) {
                    FrameLayout fl = (FrameLayout) layout.getChildAt(i);
                    FrameLayout butlerLayout = (FrameLayout) fl.findViewById(TalkInfo.ID_MUTE);
                    ImageView audioAlert = (ImageView) butlerLayout.getChildAt(0);
                    audioAlert.setImageResource(isMute ? R.drawable.live_mic_off : R.drawable.live_mic_on);
                    ProgressBar audioAlertProgress = (ProgressBar) butlerLayout.getChildAt(1);
                    audioAlertProgress.clearAnimation();
                    audioAlertProgress.setVisibility(isMute ? View.INVISIBLE : View.VISIBLE);
                }
                this.onUpdateMute(isMute);
                break;

            // Opens the audio-route popup above the button. The button stays highlighted until
            // onMessage receives "speaker_ctrl" with no argument.
            case R.id.auxi_talk_audio_ctrl:  //扬声器控制
                JsonModal tip = new JsonModal(false);
                tip.put("key", "tv.AuxiTalkAudioView");
                tip.push("extras", false);
                tip.put("entry", "speaker_ctrl");
                int[] location = new int[2];
                view.getLocationInWindow(location);
                // The popup anchor is the button's horizontal centre in window coordinates.
                tip.put("leftMargin", location[0] + view.getMeasuredWidth() / 2);// 弹窗左边位置
                // The bottom margin is the distance from the button's top to the screen bottom
                // plus 12 scaled units. For example, a 1920 screen with the button top at 1700
                // gives 220 plus 12 scaled.
                tip.put("bottomMargin", this.main.getScreenHeight() -  location[1] + core.getScaledSize(12));// 弹窗底部位置
                tip.put("mute", RtcUtil.isSpeakerMute());
                tip.pop();
                AjwxUtil.runAjwxTask(this.main, "layout", tip, null);
                this.switchSpeakerCtrl(true);
                break;

            // Opens the dial keypad as a layer and registers TARGET_CLOSE. onMessage closes that
            // layer when the entry comes back.
            case R.id.auxi_talk_key: //拨号盘
                tip = new JsonModal(false);
                tip.put("key", "AuxiH323KeyboardView");
                tip.put("type", "$t");
                tip.put("entry", "DTMF");
                AjwxUtil.runAjwxTask(this.core, "fix.layout", tip, null);
                this.core.pushBack(this, null, TARGET_CLOSE);
                break;

            default:
                super.handleClick(view);
                break;
        }

    }

    /**
     * Answered calls hang up with chat code 0, received invites are refused with 1, and the
     * caller's own cancel records 3. The latter two also set isAnswered, so a pending ring timeout
     * does nothing.
     */
    @Override
    protected void cancelTalk() {//取消
        if (this.isAnswered) { //挂断
            this.onCancelOfHangUp();
            this.sendToChat(0);

        } else if (this.isSyn) {//拒绝
            this.isAnswered = true;
            this.onCancelOfRefuse();
            this.sendToChat(1);

        } else { //取消
            this.isAnswered = true;
            this.onCancelOfExit();
            this.sendToChat(3);
        }
        // The ring alert is stopped before the page finishes in every branch.
        this.stopCallAlert();
        this.main.finish();
    }

    /**
     * Also reached through showTalkUsers.
     */
    @Override
    protected void showTalkUsers() {
        this.initTalkUsers();
    }

    /**
     * Builds the grid container, the page pointer, the grey tile backgrounds and a hidden
     * full-screen avatar layer. It then adds one tile per member, plus one local copy at the start
     * of each later page. An empty list returns before gridAuxi is created.
     */
    private void initTalkUsers() {
        //初始化视频列表，将布局加入到界面中
        if (this.talkInfos == null || this.talkInfos.size() <= 0) return;

        if (this.bitmapCache == null) this.bitmapCache = new BitmapCache();

        int count = this.talkInfos.size();
        FrameLayout gridLayout = new FrameLayout(this.main); //网格布局
        gridLayout.setId(TalkInfo.ID_LIST);
        // Four tiles per page. Every slot and page calculation in this class divides by this grid
        // count.
        this.gridAuxi = new H323SlideAuxi(gridLayout, this, 4);
        // The page size comes from core's current size, so the core must already be laid out for
        // the tiles to get a usable size.
        this.gridAuxi.setPageWidth(this.core.getWidth());
        this.gridAuxi.setPageHeight(this.core.getHeight());
        this.gridAuxi.setPageLandscape(this.core.getWidth() > this.core.getHeight());
        this.gridAuxi.setStartPage(0); //总是设置起始页为0

        // 辅流窗口的拖动、点击及缩放回调
        this.gridAuxi.setH323Callback(new H323SlideAuxi.H323Callback() {

            // 是否按下在辅流窗口上
            private boolean flag;
            // The hit test on the floating window is stored at touch-down. Scrolling through
            // gridAuxi is allowed only when the press started on the window during an answered
            // call with a live secondary stream.
            @Override
            public void onDown(int xi, int yi) {
                if (hasExt && isAnswered) {
                    flag =  isTouchExt(xi, yi);
                } else {
                    flag = false;
                }
                gridAuxi.setCanScroll(flag); //是否可以允许触摸滑动
            }

            /**
             * 拖动辅流窗口，限制在页面范围内
             */
            @Override
            public void onScroll(float distanceX, float distanceY) {
                // Drags the floating window and clamps it to the page, above the operation bar.
                // Example: page 1080 wide, window 216 gives a maximum left of 864, so a left of
                // 850 dragged 30 to the right stops at 864.
                FrameLayout.LayoutParams lp = getExtLP();
                if (lp == null) return;

                int maxWidth = gridAuxi.getPageWidth() - lp.width;
                int maxHeight = gridAuxi.getPageHeight() -
                        core.findViewById(R.id.auxi_talk_oper).getMeasuredHeight() - lp.height;
                // Subtracting a float from an int margin truncates the result, so sub-pixel drag
                // steps are dropped.
                lp.leftMargin -= distanceX;
                if (lp.leftMargin < 0) {
                    lp.leftMargin = 0;
                } else if (lp.leftMargin > maxWidth) {
                    lp.leftMargin = maxWidth;
                }
                lp.topMargin -= distanceY;
                if (lp.topMargin < 0) {
                    lp.topMargin = 0;
                } else if (lp.topMargin > maxHeight) {
                    lp.topMargin = maxHeight;
                }
                mExtView.setLayoutParams(lp);

            }

            @Override
            public void onScrollEnd(int scrollType) {

            }

            // A single tap inside the floating window swaps its video with the main remote video.
            @Override
            public void onTap(int xi, int yi) {
                if (hasExt && isTouchExt(xi, yi)) {
                    exchangeVideo(); //@LC 切换
                }
            }

            // Double taps on the floating window are ignored. Any other double tap is treated as a
            // page 0 grid click.
            @Override
            public void onDoubleClick(int xi, int yi) {
                if(isTouchExt(xi, yi)) return;
                onClickGrid(0, xi, yi);
            }

            @Override
            public void onScale(float scale, float xf, float yf) { //执行放大缩小操作
                AuxiSipPlusPage.this.onScale(scale, xf, yf);
            }

            private void scrollView(View view, int dx) {
                if (view == null) return;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                if (lp == null) return;
                lp.leftMargin -= dx;
                view.setLayoutParams(lp);

            }

            private FrameLayout.LayoutParams getExtLP() {
                FrameLayout.LayoutParams lp = null;
                if (mExtView != null) {
                    lp = (FrameLayout.LayoutParams) mExtView.getLayoutParams();
                }
                return lp;
            }

            // The hit test uses the window's layout margins and size, with inclusive edges, so the
            // touch coordinates must be in the grid container's frame.
            private boolean isTouchExt(int xi, int yi) {
                FrameLayout.LayoutParams lp = getExtLP();
                if (lp == null) return false;
                int width = lp.width;
                int height = lp.height;
                int leftMargin = lp.leftMargin;
                int topMargin = lp.topMargin;
                return xi >= leftMargin
                        && xi <= leftMargin + width
                        && yi >= topMargin
                        && yi <= topMargin + height;
            }

        });

        // The pointer dot count is the page count rounded up, plus 2. For example, a total of 5
        // with 4 per page gives (5 + 3) / 4 = 2 pages, so 4 dots.
        JsonModal option = new JsonModal(false);
        option.put("count", (this.gridAuxi.getGridTotal() + this.gridAuxi.getGridCount() - 1)
                / this.gridAuxi.getGridCount() + 2);
        option.put("normalColor", Color.WHITE);
        option.put("alpha", 1f);
        int offsetY = core.getScaledSize(5);
        AuxiSlideView build = new AuxiSlideView();
        View pointer = build.onLoad(this.core, this.gridAuxi.getPageWidth(), offsetY, option);
        this.gridAuxi.setPointer(pointer);

        // The background layer is inserted at index 0 of core, below everything else. addTalkView
        // puts one grey view per tile into it, with the same layout params as the tile.
        FrameLayout viewBg = new FrameLayout(core.getContext());
        FrameLayout bgChild = new FrameLayout(viewBg.getContext());
        bgChild.setId(ID_VIDEO_BG);
        viewBg.addView(bgChild);
        this.core.addView(viewBg, 0);
        this.gridAuxi.setViewBg(bgChild);
        // Whenever a later page begins, a local copy is inserted first and skip shifts the
        // remaining slots. Example with 6 members: slots 0 to 3 take members 0 to 3, slot 4 is the
        // local copy, and members 4 and 5 take slots 5 and 6, for a total of 7.
        int skip = 0;
        for (int i = 0; i < count; i++) {
            int curIndex = skip + i;
            int startIndex = curIndex % this.gridAuxi.getGridCount();
            if (i != 0 && startIndex == 0) {
                addTalkView(gridLayout, this.getLocalTalk(), curIndex);
                skip++;
                curIndex++;
            }
            addTalkView(gridLayout, this.talkInfos.get(i), curIndex);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams lpPointer = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                offsetY, Gravity.BOTTOM);
        // The 5-unit pointer sits above the bottom bar, centred in a band 58 scaled units high.
        // With scale 1 and a bar of 100 this is 100 + (58 - 5) / 2 = 126.
        lpPointer.bottomMargin =
                main.getResDimensionPixelSize(R.dimen.plus_bar_height) +
                        (core.getScaledSize(58) - offsetY) / 2;
        // Full-page avatar layer placed under the grid. It stays invisible until showFullAvatar
        // runs.
        FrameLayout fullAvatar = new FrameLayout(this.main);
        fullAvatar.setId(ID_FULL_AVATAR);
        fullAvatar.setVisibility(View.INVISIBLE);
        FrameLayout frameLayout = new FrameLayout(this.main);
        frameLayout.setClickable(true);
        // The container forwards all touches to gridAuxi, which turns them into the tap, scroll,
        // scale and grid callbacks.
        frameLayout.setOnTouchListener(this.gridAuxi);
        frameLayout.addView(fullAvatar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.addView(gridLayout, lp);
        frameLayout.addView(pointer, lpPointer);

        // The pointer and sliding are enabled only when the members do not fit on one page. With 4
        // members both stay off; with 5 they are on.
        this.gridAuxi.setPointerVisible(count > this.gridAuxi.getGridCount());
        this.gridAuxi.setLockSlide(!(count > this.gridAuxi.getGridCount()));
        this.gridAuxi.updateLayout();
        // Added at child index 3 of core. The background layer added above is at index 0.
        this.core.addView(frameLayout, 3, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Tiles already on the page of slot i are resized first, so the new tile and its neighbours
     * use the layout for the new count.
     */
    private void addTalkView(FrameLayout gridLayout, TalkInfo ti, int i) {
        adjustLayout(gridLayout, i);
        int offset = core.getScaledSize(58);
        int offsetGrid = core.getScaledSize(8);
        int pageWidth = this.gridAuxi.getPageWidth();
        // Two tiles side by side with 58-unit outer margins and an 8-unit gap. With a page of 1080
        // at scale 1, space is (1080 - 116 - 8) / 2 = 478.
        int space = (pageWidth - offset * 2 - offsetGrid) / 2;
        int spaceV = (this.gridAuxi.getPageHeight() -
                main.getResDimensionPixelSize(R.dimen.plus_bar_height) - offset * 2 - offsetGrid) / 2;
        int page = i / this.gridAuxi.getGridCount();
        int indexOfGrid = i % this.gridAuxi.getGridCount();
        int xi = page * this.gridAuxi.getPageWidth() + offset;
        int yi;
        // Slots 2 and 3 go on a second row. Slot 2 alone is shifted half a tile to centre it: x =
        // 58 + 239 = 297. Slot 3 lands at 58 + 1 × (478 + 8) = 544.
        if (indexOfGrid > 1) { //如果多于一个，每行最少有两个
            int np = indexOfGrid + 1;
            // This branch needs more than four slots per page. With the grid count of 4 used here,
            // slot indexes stay between 0 and 3.
            if (indexOfGrid > 3) {//多于3个需要计算行列
                int gi = indexOfGrid / 2;
                yi = indexOfGrid % 2;
                indexOfGrid = gi;

            } else { //计算同一列位置
                yi = 1;
                indexOfGrid -= 2;
                if (np % 2 != 0) {//不满一行，作相应偏移
                    xi += space / 2;
                }
            }
            //计算各种类型的总体偏移
            //偏移 ： page（页面索引确定绝对偏移） + 视频大小 + 空格 + Grid不满一行偏移 + 空白区域
            xi += (this.gridAuxi.getGridCount() - np) / 2 * space / 2;

        } else {//单个
            // Slots 0 and 1 are tall half-page tiles. With the numbers above they are 486 wide,
            // and slot 1 starts at 58 + 486 + 8 = 552.
            yi = 0;
            space += offsetGrid;
            spaceV = spaceV * 2 + offsetGrid;
        }
        //计算偏移量 ：  偏移 + 视频大小 + 空格
        xi += indexOfGrid * (space + offsetGrid);
        // Row 1 starts one tile height plus the gap below the 58-unit top margin.
        yi = offset + yi * (spaceV + offsetGrid);
        FrameLayout view = this.createTalkView(ti, WebCoreMock.getGlobalSize(108));
        FrameLayout.LayoutParams lpItem = new FrameLayout.LayoutParams(space, spaceV);
        lpItem.leftMargin = xi;
        lpItem.topMargin = yi;
        gridLayout.addView(view, lpItem);

        // Each grey background view records its tile in its tag.
        FrameLayout frameLayout = (FrameLayout) core.findViewById(ID_VIDEO_BG);
        View childAt = new View(frameLayout.getContext());
        childAt.setTag(view);
        childAt.setBackgroundColor(0xFF383838);
        frameLayout.addView(childAt, lpItem);

        //首页之后补位的本地视频不记录位置
        if (i == 0 || ti != this.getLocalTalk()) {
            // Geometry is stored on the member only for its own tile. Later-page local copies keep
            // the local member tied to its first-page tile.
            ti.hd = view;
            ti.wp = space;
            ti.hp = spaceV;
            ti.xp = xi;
            ti.yp = yi;
        }
        // The total follows the highest slot placed, including local copies.
        this.gridAuxi.setGridTotal(i + 1);
    }

    private void adjustLayout(FrameLayout gridLayout, int i) {
        adjustLayout(gridLayout, i, false);
    }
    /**
     * Re-lays the tiles from the page start up to, but not including, slot i, or including it when
     * removeArg is set. The layout depends on how many tiles the page will hold. Example: adding
     * slot 2 moves tiles 0 and 1 from tall half-page tiles to top-row quarter tiles at x 58 and
     * 544.
     */
    private void adjustLayout(FrameLayout gridLayout, int i, boolean removeArg) {
        //调整同一页已有视频窗口的大小及位置
        int offset = core.getScaledSize(58);
        int offsetGrid = core.getScaledSize(8);
        int pageWidth = this.gridAuxi.getPageWidth();
        int space = (pageWidth - offset * 2 - offsetGrid) / 2;
        int spaceV = (this.gridAuxi.getPageHeight() -
                main.getResDimensionPixelSize(R.dimen.plus_bar_height) - offset * 2 - offsetGrid) / 2;
        int page = i / this.gridAuxi.getGridCount();
        int indexOfGrid = i % this.gridAuxi.getGridCount();
        int iNext = indexOfGrid + 1;
        int xi = page * this.gridAuxi.getPageWidth() + offset;

        // Page start slot. For example, slot 6 has start 4.
        int start = i - indexOfGrid; //start为本页起始索引
        int pageSize = removeArg ? i + 1 : i; //pageSize为结束索引（不含）
        for (int cur = start; cur < pageSize; cur++) {
            // The loop stops once it passes the existing children, so slots not yet created are
            // skipped.
            if (cur >= gridLayout.getChildCount()) return;

            int pages = cur - start; //pages为页内索引
            int yi;
            int x;
            int width;
            int height;
            // The slot being added decides the mode. From the third tile on, each tile becomes a
            // quarter; below that, tiles are tall halves.
            if (indexOfGrid > 1) { //分三种情况

                if (pages > 3) {//多于3个需要计算两列
                    int gi = pages / 2;
                    yi = pages % 2;
                    pages = gi;

                } else if (pages > 1) { //不多于3个，两列
                    yi = 1;
                    pages -= 2;
                } else { //如果只有2个只需要一列
                    yi = 0;
                }
                //计算各种类型的总体偏移
                //偏移 ： page（页面索引确定绝对偏移） + 视频大小 + 空格 + Grid不满一行偏移 + 空白区域
                x = (iNext % 2 != 0 && yi == 1 ? xi + space / 2 : xi)
                        + (this.gridAuxi.getGridCount() - iNext) / 2 * space / 2;
                // In the second row, the x formula shifts by half a tile only when the new count
                // is odd, which centres a lone last tile.
                width = space;
                height = spaceV;

            } else {
                //如果是初始化只有一个，或只有两个
                yi = 0;
                x = xi;
                // In the two-tile mode, tiles widen by the gap and take the full height of both
                // rows plus the gap.
                width = space + offsetGrid;
                height = spaceV * 2 + offsetGrid;
            }
            //计算偏移量
            int xf = x + pages * (width + offsetGrid);
            int yf = offset + yi * (height + offsetGrid);
            FrameLayout talkView = (FrameLayout) gridLayout.getChildAt(cur);
            FrameLayout.LayoutParams lpItem = (FrameLayout.LayoutParams) talkView.getLayoutParams();
            lpItem.width = width;
            lpItem.height = height;
            lpItem.leftMargin = xf;
            lpItem.topMargin = yf;
            talkView.setLayoutParams(lpItem);

            TalkInfo ti;
            // The first slot of each page is the local copy. Local video may be rendered in
            // another page's tile, so the tile named by the view's tag is preferred, with the
            // member's own tile as fallback.
            if (cur == start) {
                ti = this.getLocalTalk();
                FrameLayout layout = ti.cb != null ? (FrameLayout) ((View)ti.cb).getTag() : null;
                if (layout == null) {
                    layout = (FrameLayout) ti.hd;
                }
                updateVideoView(layout, ti);

            } else {
                // Other slots map to members by subtracting the page number. For example, slot 5
                // on page 1 becomes member 4.
                ti = this.talkInfos.get(cur - (start / this.gridAuxi.getGridCount()));
                updateVideoView(ti);
            }
            //首页之后的本地视频不记录位置
            if ((ti != this.getLocalTalk() || start == 0) && ti.hd == talkView) {
                ti.wp = lpItem.width;
                ti.hp = lpItem.height;
                ti.xp = lpItem.leftMargin;
                ti.yp = lpItem.topMargin;
            }

            // Child 1 of the head container is the avatar. It is shrunk to the container's
            // measured size; before the first measure the size is 0 and the check is skipped.
            FrameLayout frameLayoutChild = (FrameLayout) talkView.getChildAt(0);
            //保证maskView的大小不超过TalkView的大小
            if (frameLayoutChild.getChildCount() > 1) {

                ImageView maskView = (ImageView) frameLayoutChild.getChildAt(1);
                FrameLayout.LayoutParams lpMask = (FrameLayout.LayoutParams) maskView.getLayoutParams();
                int frameLayoutMw = frameLayoutChild.getMeasuredWidth();
                int frameLayoutMh = frameLayoutChild.getMeasuredHeight();
                if (frameLayoutMw == 0 || frameLayoutMh == 0) continue;

                if (lpMask.width > frameLayoutMw ||
                        lpMask.height > frameLayoutMh) {
                    lpMask.width = frameLayoutMw;
                    lpMask.height = frameLayoutMh;
                    maskView.setLayoutParams(lpMask);
                }
            }
        }
    }

    /**
     * Child order is relied on elsewhere. Child 0 is the head container (blurred background, then
     * avatar, then the remote "waiting" text), followed by the name bar, the ID_MUTE frame (icon
     * at 0, level bar at 1) and the status image. A null member, as used by createExtView, gets a
     * transparent tile with no avatar.
     */
    protected FrameLayout createTalkView(TalkInfo ti, int siteSize) {
        FrameLayout view = new FrameLayout(this.main);
        view.setBackgroundColor(ti == null ? 0 : 0xFF000000);
        FrameLayout child = new FrameLayout(view.getContext()); //头像容器
        ImageView srcImage = new ImageView(child.getContext());
        srcImage.setId(TalkInfo.ID_HEAD);
        // A member with a subsid starts dimmed to 0.2. onAddRemoteStream raises the avatar back to
        // full opacity.
        if (ti!= null && ti.subsid != null) srcImage.setAlpha(0.2f); //未接通的用户半透明显示
        child.addView(srcImage);
        view.addView(child);
        if (ti != null) { //本地远程头像管理
            ImageView avatar = new ImageView(this.main);
            if (ti.subsid != null) avatar.setAlpha(0.2f); //未接通的用户半透明显示
            child.addView(avatar, new FrameLayout.LayoutParams(siteSize, siteSize, Gravity.CENTER));
            //加载用户头像
            Bitmap syn = BitmapFactory.decodeResource(this.main.getResources(),
                    R.drawable.notice_avatar);
            // The default avatar is shown until the cached avatar loads.
            AvatarLoader.load(ti.uid, syn, new AvatarLoader.Callback<Bitmap>() {
                @Override
                public Bitmap onLoadImage(String uid) {
                    if (bitmapCache == null) {
                        bitmapCache = new BitmapCache();
                    }
                    return bitmapCache.getAvatar(uid, true, 1);
                }

                @Override
                public void onAvailableImage(final Bitmap bm) {
                    if (!AuxiSipPlusPage.this.main.isFinishing()) {
                        if (srcImage != null) {
                            // On API 24 the raw bitmap fills the background image and no blur is
                            // made. On other levels the avatar gets the bitmap and the background
                            // gets a radius-10 blur.
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
                                if (avatar != null) {
                                    avatar.setImageBitmap(bm);
                                }
                                srcImage.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
                            } else {
                                srcImage.setImageBitmap(bm);
                            }
                        }
                    }
                }
            });

            //如果不是本地
            if (ti != getLocalTalk()) {
                // Only remote tiles get the "waiting" overlay. It is the last child of the head
                // container, which onAddRemoteStream relies on when it removes it.
                TextView tvAlert = new TextView(child.getContext());
                tvAlert.setBackgroundColor(0xFF162230);
                tvAlert.setGravity(Gravity.CENTER);
                tvAlert.setTextColor(0xFF8A9CAF);
                tvAlert.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tvAlert.setText("等待接听...");
                child.addView(tvAlert);
            }

        }
        // The name bar, 28 scaled units high at the bottom, has a black-to-transparent gradient
        // from left to right behind the name and organisation.
        RelativeLayout bottom = new RelativeLayout(view.getContext());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        gradientDrawable.setColors(new int[]{0xFF000000, 0x00000000});
        bottom.setBackground(gradientDrawable);
        bottom.setPadding(this.core.getScaledSize(22), 0, this.core.getScaledSize(12), 0);
        TextView nameView = new TextView(view.getContext());
        nameView.setId(TalkInfo.ID_NAME);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpName.addRule(RelativeLayout.CENTER_VERTICAL);
        bottom.addView(nameView, lpName);
        TextView orgView = new TextView(view.getContext());
        orgView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        orgView.setTextColor(0xFFFFFFFF);
        orgView.setSingleLine(true);
        orgView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams lpOrgName = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The organisation sits right of the name, aligned to its bottom. showOrgInfo fills it
        // asynchronously.
        lpOrgName.addRule(RelativeLayout.RIGHT_OF, TalkInfo.ID_NAME);
        lpOrgName.addRule(RelativeLayout.ALIGN_BOTTOM, TalkInfo.ID_NAME);
        lpOrgName.leftMargin = this.core.getScaledSize(6);
        bottom.addView(orgView, lpOrgName);
        view.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, this.core.getScaledSize(28), Gravity.BOTTOM));

        FrameLayout micVol = new FrameLayout(view.getContext());
        micVol.setId(TalkInfo.ID_MUTE);
        ImageView micVolView = new ImageView(micVol.getContext());
        // A muted member gets the mic-off icon and a hidden level bar. A null or unmuted member
        // gets the mic-on icon and a visible bar.
        if(ti != null && ti.mute){//显示静音图标
            micVolView.setImageResource(R.drawable.live_mic_off);
        } else {
            micVolView.setImageResource(R.drawable.live_mic_on);
        }
        int micVolWidth = this.core.getScaledSize(16);
        FrameLayout.LayoutParams volParams = new FrameLayout.LayoutParams(micVolWidth, micVolWidth);
        volParams.leftMargin = this.core.getScaledSize(4);
        volParams.rightMargin = this.core.getScaledSize(8);
        volParams.bottomMargin = this.core.getScaledSize(6);
        micVol.addView(micVolView, volParams);
        ProgressBar progressBar = new ProgressBar(micVol.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        ProgressAnimation animation = new ProgressAnimation(progressBar);
        animation.setDuration(300);
        progressBar.setTag(animation);
        // The level bar runs from 0 to 100 and uses the seek progress drawable.
        progressBar.setMax(100);
        progressBar.setProgressDrawable(
                ContextCompat.getDrawable(this.main, R.drawable.seek_progress));
        progressBar.setVisibility(ti != null && ti.mute ? View.INVISIBLE : View.VISIBLE);
        FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(
                micVolWidth, micVolWidth);
        progressLayout.leftMargin = this.core.getScaledSize(4);
        micVol.addView(progressBar, progressLayout);
        view.addView(micVol, new FrameLayout.LayoutParams(
                this.core.getScaledSize(22), this.core.getScaledSize(22), Gravity.BOTTOM));
        //id为102的占位视图
        ImageView imgView = new ImageView(view.getContext());
        // Empty image that carries ID_STATUS.
        imgView.setId(TalkInfo.ID_STATUS);
        view.addView(imgView);

        if (ti != null) {
            nameView.setText(ti.name); //PUT USER NAME
            this.showOrgInfo(orgView, ti.uid);
        }
        return view;
    }

    /**
     * Members without a tile or a video view are skipped.
     */
    protected void updateVideoView(TalkInfo talkInfo) {

        if (talkInfo == null || talkInfo.hd == null
                || talkInfo.cb == null) return;

        FrameLayout layout = (FrameLayout) talkInfo.hd;
        updateVideoView(layout, talkInfo);
    }

    /**
     * Repositions a GL video renderer over its tile. Other view types are skipped, and so is the
     * tile locked to full screen. Local video fills its tile, while remote video keeps its aspect
     * and is centred in the tile.
     */
    protected void updateVideoView(FrameLayout layout, TalkInfo talkInfo) {
        if (layout == null || talkInfo == null
                || talkInfo.cb == null) return;

        int grid = this.gridAuxi.getLockGrid();
        // The locked tile is found by its index in its parent matching the locked slot. Its
        // renderer keeps its full-screen placement.
        if(grid != -1 && ((ViewGroup) layout.getParent()).indexOfChild(layout) == grid) {
            return;
        }
        View cb = (View) talkInfo.cb;
        boolean isFullLayout = cb instanceof VideoRenderer.Callbacks;
        if (!isFullLayout) return;

        FrameLayout.LayoutParams lpItem = (FrameLayout.LayoutParams) layout.getLayoutParams();
        FrameLayout.LayoutParams lpVideo = new FrameLayout.LayoutParams(lpItem.width, lpItem.height);
        lpVideo.leftMargin = lpItem.leftMargin;
        lpVideo.topMargin = lpItem.topMargin;
        RendererCommon.ScalingType type = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        // Remote video uses SCALE_ASPECT_FIT and wraps one side. The local member keeps the exact
        // tile box with SCALE_ASPECT_FILL.
        if (talkInfo != this.getLocalTalk()) {
            ViewGroup vg = (ViewGroup) layout.getParent();
            if (this.gridAuxi.isPageLandscape()){ //横屏处理
                // In landscape, a tile taller than it is wide, such as 486x900, wraps its height
                // and is centred vertically. A wider tile wraps its width instead.
                if (lpVideo.height * 1 / 1 > lpVideo.width) {
                    lpVideo.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // Same centring correction as for status 1001. The margin is pulled back so
                    // that gravity centring lands inside the tile.
                    lpVideo.topMargin -= this.calVerticalOffset(vg.indexOfChild(layout));
                    lpVideo.gravity = Gravity.CENTER_VERTICAL;
                } else {
                    lpVideo.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lpVideo.leftMargin -= this.calHorizontalOffset(vg.indexOfChild(layout));
                    lpVideo.gravity = Gravity.CENTER_HORIZONTAL;
                }
            } else {
                // In portrait every remote video wraps its height and is centred vertically in its
                // tile.
                lpVideo.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lpVideo.topMargin -= calVerticalOffset(vg.indexOfChild(layout));
                lpVideo.gravity = Gravity.CENTER_VERTICAL;
            }
            type = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        }
        if (isFullLayout) {
            VideoRendererGui.update((VideoRenderer.Callbacks) cb, lpVideo, type, false);
        }
    }

    @Override
    protected TalkInfo addTalkUser(String name, String uid, String subsid) {
        return this.addNewTalkUser(name, uid, subsid);
    }

    /**
     * Appends the member, then places a local copy first if the next slot starts a new page.
     * Example: with a total of 4, the local copy takes slot 4 and the new member slot 5.
     */
    private TalkInfo addNewTalkUser(String name, String uid, String subsid) {
        TalkInfo ti = new TalkInfo();
        ti.name = name;
        ti.uid = uid;
        ti.subsid = subsid;
        this.talkInfos.add(ti);
        FrameLayout layout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
        int count = this.gridAuxi.getGridTotal();
        if (count != 0 && count % this.gridAuxi.getGridCount() == 0) {//如果落在下一页索引，补位
            this.addTalkView(layout, this.getLocalTalk(), count);
            count++;
        }
        this.addTalkView(layout, ti, count);
        // count is the new member's slot here. Slot 3 keeps sliding locked, while slot 5 shows the
        // pointer and unlocks sliding.
        this.gridAuxi.setPointerVisible(count > this.gridAuxi.getGridCount());
        this.gridAuxi.setLockSlide(!(count > this.gridAuxi.getGridCount()));
        this.gridAuxi.updateLayout();
        this.gridAuxi.updatePointerCount();
        // A new tile can change the tile widths on the current landscape page, so wrapped remote
        // videos are repositioned.
        this.adjustVideoIfWidthChange();
        return ti;
    }

    //计算水平方向调整数值
    private int calHorizontalOffset(int index) {
        // The offset is half of the total grid width across all pages minus the tile width.
        // Example: a total of 5 gives 2 pages, so with a page of 1920 and a tile of 900 the offset
        // is (3840 - 900) / 2 = 1470.
        FrameLayout layout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
        View childAt = layout.getChildAt(index);
        FrameLayout.LayoutParams lpItem = (FrameLayout.LayoutParams) childAt.getLayoutParams();
        int allPageNums = (this.gridAuxi.getGridTotal() - 1) / this.gridAuxi.getGridCount() + 1;
        return (gridAuxi.getPageWidth() * allPageNums - lpItem.width) / 2;
    }

    //计算上下方向调整数值
    private int calVerticalOffset(int index) {
        // Half of the page height minus the tile height. This pairs with CENTER_VERTICAL so that
        // the renderer centres within the tile.
        FrameLayout layout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
        View childAt = layout.getChildAt(index);
        FrameLayout.LayoutParams lpItem = (FrameLayout.LayoutParams) childAt.getLayoutParams();
        return (gridAuxi.getPageHeight() - lpItem.height) / 2;
    }

    /**
     * 横屏时，网格数量变化后重新调整当前页宽度自适应的视频布局
     */
    private void adjustVideoIfWidthChange() {
        // Runs only in landscape. Only totals that leave 0 or 2 slots on the last page get this
        // pass.
        if(!this.gridAuxi.isPageLandscape()) return; //竖屏不需要调整
        int gridTotal = this.gridAuxi.getGridTotal();
        if (gridTotal % this.gridAuxi.getGridCount() != 2 &&
                gridTotal % this.gridAuxi.getGridCount() != 0) return;

        int pageIndex = this.gridAuxi.getPageIndex();
        // Only the current page is refreshed, and only while it lies below the page count given by
        // the total divided by 4.
        if (pageIndex < gridTotal / this.gridAuxi.getGridCount()) {
            int start = this.gridAuxi.getGridCount() * pageIndex;
            for (int index = 1;
                 index < Math.min(this.gridAuxi.getGridCount(), this.gridAuxi.getGridTotal());
                 index++) {
                // Slot index is converted to a member by subtracting the page number, matching
                // adjustLayout. Index 0, the local copy, is skipped.
                TalkInfo talkInfo = this.talkInfos.get(start - pageIndex + index);
                if (talkInfo == null || talkInfo.cb == null) continue;
                FrameLayout.LayoutParams lpVideo = (FrameLayout.LayoutParams)
                        ((View) talkInfo.cb).getLayoutParams();
                // Only videos laid out with a wrapped width are repositioned.
                if (lpVideo.width != ViewGroup.LayoutParams.WRAP_CONTENT) continue;

                this.updateVideoView(talkInfo);
            }
        }
    }

    /**
     * Moves the local video into the first tile of the new page. The previous tile shows its head
     * again, faded to 0.2 if local video is on. The members on the new page then get their audio
     * heads shown.
     */
    private void onShowVideo(int nextPage) { // 翻页时，将本地视频移到当前页首格
        FrameLayout layout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
        View cb = ((View)this.getLocalTalk().cb);
        FrameLayout preLayout = (FrameLayout) cb.getTag();
        FrameLayout currLayout = (FrameLayout) layout.getChildAt(this.gridAuxi.getGridCount() * nextPage);
        // Nothing moves when the page's local copy already holds the video.
        if (preLayout != currLayout) { // 本地视频所在格变化
            toggleHead(preLayout, true);
            if (!this.getLocalTalk().audio) { //本地视频已开启时，原格头像半透明
                FrameLayout frameLayout = (FrameLayout)preLayout.getChildAt(0);
                for (int i = 0; i < frameLayout.getChildCount(); i++) {
                    frameLayout.getChildAt(i).setAlpha(0.2f);
                }
            }
            toggleHead(currLayout, this.getLocalTalk().audio);
            updateVideoView(currLayout, this.getLocalTalk());
            // The tag now names the new tile. adjustLayout and the camera toggle look it up there.
            cb.setTag(currLayout);
        }
        int grid = this.gridAuxi.getGridCount();
        List<String> prePlayerList = new ArrayList<>();
        List<String> preLoadList = new ArrayList<>();
        // The member range for a page skips its local copy. Page 1 gives start 3, so members 4 to
        // 6 fill slots 5 to 7.
        int start = nextPage * grid - nextPage;
        for (int i = start + 1; i < grid + start && i < this.talkInfos.size(); i++) {
            TalkInfo talkInfo = this.talkInfos.get(i);
            if (talkInfo == null) continue;
            String payload = talkInfo.subsid;
            // Members without a subsid are skipped.
            if (TextUtils.isEmpty(payload)) continue;
            prePlayerList.add(payload);
            if (talkInfo.audio) {
                talkInfo.head(true, 1f);
                toggleHead(talkInfo.hd, true);
            }
        }
    }

    private void exchangeLayout(TalkInfo fromTi, TalkInfo toTi) {
        if (fromTi.hd == null || toTi.hd == null) return;

        int xp = fromTi.xp;
        int yp = fromTi.yp;
        int wp = fromTi.wp;
        int hp = fromTi.hp;
        fromTi.xp = toTi.xp;
        fromTi.yp = toTi.yp;
        fromTi.wp = toTi.wp;
        fromTi.hp = toTi.hp;
        toTi.xp = xp;
        toTi.yp = yp;
        toTi.wp = wp;
        toTi.hp = hp;
        ViewGroup vg = (ViewGroup) fromTi.hd.getParent();

        this.updateLayoutParams(fromTi);
        this.updateLayoutParams(toTi);

        int idx1 = vg.indexOfChild(fromTi.hd);
        int idx2 = vg.indexOfChild(toTi.hd);
        if (idx2 < idx1) {
            vg.removeViewAt(idx1);
            vg.removeViewAt(idx2);
            vg.addView(fromTi.hd, idx2);
            vg.addView(toTi.hd, idx1);
        } else {
            vg.removeViewAt(idx2);
            vg.removeViewAt(idx1);
            vg.addView(toTi.hd, idx1);
            vg.addView(fromTi.hd, idx2);
        }

        this.updateVideoView(fromTi);
        this.updateVideoView(toTi);
    }

    private void updateLayoutParams(TalkInfo fromTi) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fromTi.hd.getLayoutParams();
        lp.width = fromTi.wp;
        lp.height = fromTi.hp;
        lp.leftMargin = fromTi.xp;
        lp.topMargin = fromTi.yp;
    }

    /**
     * Toggles full screen for a tile. With nothing locked, a hit tile's video fills the page and
     * everything else is hidden. With a tile locked, the first double tap resets any zoom and the
     * next one restores the grid.
     */
    private void onDoubleClick(final int grid, final int xi, final int yi) { //双击切换全屏
        // Full screen needs at least one reported stream size. Until then a double tap does
        // nothing.
        if(this.mVideoSize == null) return;

        final FrameLayout layout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
        if(this.gridAuxi.getLockGrid() == -1){ //处理未锁定的情况
            int start = this.gridAuxi.getGridCount() * grid;
            // The tap x is shifted by whole pages so it can be compared with tile bounds across
            // the grid container.
            int x = xi +  this.gridAuxi.getPageWidth() * grid;
            for (int cur = start; cur < this.gridAuxi.getGridCount() + start
                    && cur < layout.getChildCount(); cur++) {
                FrameLayout view = (FrameLayout) layout.getChildAt(cur);
                if (view == null) continue;
                if (x > view.getLeft() && x < view.getRight()
                        && yi > view.getTop() && yi < view.getBottom()) {
                    // pageIndex is both the index of the video child and of the member. The tile's
                    // original params are kept in the video container's tag so the exit branch can
                    // restore them.
                    int pageIndex = cur - grid;
                    final ViewGroup mGlsVideo = this.mGlsVideo;
                    final View childAt = mGlsVideo.getChildAt(pageIndex);
                    mGlsVideo.setTag(childAt.getLayoutParams()); //@MVP
                    final TalkInfo talkInfo = this.talkInfos.get(pageIndex);
                    final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    // The size key shifts by one when the child is not the member's own view, as
                    // happens after exchangeVideo has swapped the secondary stream in.
                    Point point = this.mVideoSize.get((talkInfo.cb == childAt ? 0 : 1) + pageIndex);
                    // Without a size for that stream the tap is ignored before anything changes.
                    if(point == null){
                        return;
                    }
                    if(point.x > point.y){
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    } else{
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    }
                    childAt.setLayoutParams(layoutParams);

                    //全屏播放时隐藏其它surfaceview
                    for (int i = 0; i < mGlsVideo.getChildCount(); i++) {
                        // Only the chosen video stays visible. Other surfaces and the floating
                        // window are hidden while locked.
                        View item = mGlsVideo.getChildAt(i);
                        if (item != childAt) item.setVisibility(View.INVISIBLE);
                    }

                    if (hasExt && mExtView != null) { //@MVP
                        mExtView.setVisibility(View.INVISIBLE);
                    }
                    // The operation bar gets a transparent-to-black gradient over the full-screen
                    // video. The exit branch restores the solid colour.
                    GradientDrawable gdOper = new GradientDrawable();
                    gdOper.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                    gdOper.setColors(new int[]{0x0, 0xFF000000});
                    this.core.findViewById(R.id.auxi_talk_oper).setBackground(gdOper);
                    View layout1 = this.core.findViewById(TalkInfo.ID_LIST);
                    if (layout1 != null) layout1.setVisibility(View.INVISIBLE);
                    layout1 = this.core.findViewById(ID_VIDEO_BG);
                    if (layout1 != null) layout1.setVisibility(View.INVISIBLE);
                    this.gridAuxi.setPageIndex(0); //页面切换到第一页
                    // Locking jumps to page 0, disables sliding and hides the pointer until full
                    // screen is left.
                    this.gridAuxi.setLockGrid(pageIndex);
                    this.gridAuxi.setLockSlide(true); //锁定滑动
                    this.gridAuxi.setPointerVisible(false); //隐藏指示点
                    break;
                }
            }
            //处理锁定后的情况
        }else {
            int pageIndex = this.gridAuxi.getLockGrid();
            final TalkInfo talkInfo;
            // The locked slot maps back to a member as elsewhere. A multiple of 4 is the local
            // member, and slot 5 becomes member 4. Indexes past the list end return.
            if (pageIndex % this.gridAuxi.getGridCount() == 0) {//处理本地索引
                talkInfo = this.getLocalTalk();
            } else {
                int index = pageIndex - pageIndex / this.gridAuxi.getGridCount();//处理本地之外
                if (index >= this.talkInfos.size()) return;
                talkInfo = this.talkInfos.get(index);

            }
            //处于缩放状态时，先恢复原始大小
            if(this.gridAuxi.getVideoWidth() > 0 || this.gridAuxi.getVideoHeight() > 0){
                // A recorded video size means the tile is zoomed, so this tap only undoes scale,
                // translation and clipping and clears the size.
                View cb = (View) talkInfo.cb;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cb.getLayoutParams();
                // A negative left margin on the member's view makes the floating window the
                // target, the same rule onScale uses.
                if(layoutParams.leftMargin < 0 && mExtView != null){
                    cb = mExtView;
                }
                if(cb != null){
                    cb.setScaleX(1.0f);
                    cb.setScaleY(1.0f);
                    cb.setTranslationX(0.0f);
                    cb.setTranslationY(0.0f);
                    if(cb.getClipBounds() != null){
                        cb.setClipBounds(null);
                    }
                }
                this.gridAuxi.setVideoSize(0,0);

            } else { //退出全屏状态
                // The lock is cleared first, and the tile params saved on entry are restored from
                // the tag, which is then emptied.
                this.gridAuxi.setLockGrid(-1);
                final ViewGroup mGlsVideo = this.mGlsVideo;
                final View childAt = mGlsVideo.getChildAt(pageIndex);
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mGlsVideo.getTag(); //@MVP getTag
                mGlsVideo.setTag(null); //@MVP
                childAt.setLayoutParams(layoutParams);

                for (int i = 0; i < mGlsVideo.getChildCount(); i++) { //显示所有控件
                    View item = mGlsVideo.getChildAt(i);
                    if (item != childAt) item.setVisibility(View.VISIBLE);
                }

                // The floating window returns only while a secondary stream is live.
                if (hasExt && mExtView != null) {
                    mExtView.setVisibility(View.VISIBLE);
                    ((View) mExtView.getTag()).setVisibility(View.VISIBLE);
                }
                // The local video is moved back to the first tile of the current column.
                this.onMoveColumn(this.gridAuxi.getColIndex());
                this.hideFullAvatar();
                this.core.findViewById(R.id.auxi_talk_oper).setBackgroundColor(0xFF162230);
                View layout2 = this.core.findViewById(TalkInfo.ID_LIST);
                if (layout2 != null) layout2.setVisibility(View.VISIBLE);
                layout2 = this.core.findViewById(ID_VIDEO_BG);
                if (layout2 != null) layout2.setVisibility(View.VISIBLE);
                // The grid returns to the page that holds the locked slot. For example, slot 5
                // returns to page 1, and sliding follows the total again.
                this.gridAuxi.setPageIndex(pageIndex / this.gridAuxi.getGridCount()); //切换到当前Grid所在页
                this.gridAuxi.setLockSlide(!(this.gridAuxi.getGridTotal() > this.gridAuxi.getGridCount()));
                this.gridAuxi.setPointerVisible(this.gridAuxi.getGridTotal() > this.gridAuxi.getGridCount());

            }
        }
    }

    //将视频放大到整页
    private void showFullVideoView(final TalkInfo ti, final int indexOfGrid) {
        int page = indexOfGrid / this.gridAuxi.getGridCount();
        final View view = (View) ti.cb;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lpVideo = new FrameLayout.LayoutParams(gridAuxi.getPageWidth(), gridAuxi.getPageHeight());
                lpVideo.leftMargin = page * gridAuxi.getPageWidth();
                RendererCommon.ScalingType scale = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                if (view instanceof VideoRenderer.Callbacks) {
                    VideoRendererGui.update((VideoRenderer.Callbacks) view, lpVideo, scale, false);
                }

            }
        });

    }

    /**
     * Runs on the dispatcher, after the delay in the three-argument form. true shows the avatar
     * head on black, and false hides it over a transparent tile so the video shows through. An
     * ImageView argument is resolved to its tile, two levels up.
     */
    protected void toggleHead(final View head, final boolean audio) {
        this.toggleHead(head, audio, 0);
    }

    protected void toggleHead(final View head, final boolean audio, long delay) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (head == null) return;
                FrameLayout layout = null;
                if (head instanceof ImageView) {
                    ViewGroup vg = (ViewGroup) head.getParent();
                    if (vg != null) {
                        layout = (FrameLayout) vg.getParent();
                    }
                } else {
                    layout = (FrameLayout) head;
                }
                layout.setBackgroundColor(audio ? 0xFF000000 : 0);

                FrameLayout childLayout = (FrameLayout) layout.getChildAt(0);
                childLayout.setVisibility(!audio ? View.GONE : View.VISIBLE);
                // When the head is shown, the avatar's alpha is copied from the ID_HEAD image, so
                // a dimmed member stays dimmed.
                if (childLayout.getChildCount() > 1 && audio) {
                    View maskView = childLayout.getChildAt(1);
                    if (maskView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        maskView.setAlpha(layout.findViewById(TalkInfo.ID_HEAD).getAlpha());
                    }
                }
            }
        }, delay);
    }


    /**
     * 打开选择新通话成员
     */
    private void onOpenSelectNewTalk() {
        JsonModal jsonModal = new JsonModal(true);
        for (int cur = 0; cur < this.talkInfos.size(); cur++) {
            TalkInfo ti = this.talkInfos.get(cur);
            if (!this.excludeNewTalk(ti)) continue;

            jsonModal.put(ti.uid);
        }
        jsonModal.pop();
        if (jsonModal.length() > 0) {
            this.main.setShared("select_user", jsonModal);
        }
        PlusUtil.selectUser(this.main, "select_user");
    }


    /**
     * 切换扬声器状态显示：-1 静音，0 蓝牙设备，其它为扬声器
     */
    public void switchSpeaker(int type) {
        // -1 shows the muted state and is not stored. Any other route is stored, but while the
        // speaker is muted the icon is left as it is. Route 0 is Bluetooth, and anything else is
        // the loudspeaker.
        if (type != -1) {
            this.speakerType = type;

            if(RtcUtil.isSpeakerMute())
                return;
        }
        ImageView imageView = (ImageView) this.core.findViewById(R.id.auxi_talk_audio_ctrl_img);
        if (imageView != null) {
            imageView.setImageResource(type == -1 ? R.drawable.live_speaker_off :
                    type == 0 ? R.drawable.talk_ai_speaker : R.drawable.live_speaker_on);
        }
        TextView textView = (TextView) this.core.findViewById(R.id.auxi_talk_audio_ctrl_tip);
        if (textView != null) {
            textView.setText(type == -1 ? "已静音" :
                    type == 0 ? "蓝牙设备输出" : "扬声器输出");

        }
    }


    /**
     * 扬声器控制
     */
    public void switchSpeakerCtrl(boolean show) {
        // Highlights the route button with a stroke while its popup is open, and clears the
        // highlight otherwise.
        FrameLayout audioCtrl = (FrameLayout) this.core.findViewById(R.id.auxi_talk_audio_ctrl);
        if (audioCtrl == null) return;

        if (show) {
            audioCtrl.setBackgroundResource(R.drawable.round_stroke_unselect);
        } else {
            audioCtrl.setBackground(null);
        }
    }


    /**
     * 显示自动接听倒计时提示
     *
     * @param time 剩余秒数
     */
    protected void handleAutoAccept(final int time) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                TextView autoTv = (TextView) AuxiSipPlusPage.this.core.findViewById(R.id.auxi_accept_text);
                if (autoTv != null && !TextUtils.isEmpty(autoTv.getText())) {
                    String text = autoTv.getText().toString();
                    int end = text.indexOf("\r\n");
                    if (end == -1) {
                        autoTv.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        text = text.substring(0, end);
                    }
                    autoTv.setText(text + String.format("\r\n%d 秒后自动接听", time));
                }
            }
        });
    }
    /**
     * Shows the full-page avatar layer and creates its 128-unit image once, reusing it afterwards.
     * The background is blurred except on API 24, as in the tiles.
     */
    private void showFullAvatar(final String uid){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout flFullAvatar = (FrameLayout) core.findViewById(ID_FULL_AVATAR);
                flFullAvatar.setVisibility(View.VISIBLE);
                ImageView imageView;
                if(flFullAvatar.getChildCount() > 0) {
                    imageView = (ImageView) flFullAvatar.getChildAt(0);
                }else{
                    imageView = new ImageView(main);
                    int avatarWidth = core.getScaledSize(128);
                    FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(avatarWidth, avatarWidth, Gravity.CENTER);
                    flFullAvatar.addView(imageView, ivParams);
                }
                //加载用户头像
                Bitmap syn = BitmapFactory.decodeResource(main.getResources(),
                        R.drawable.notice_avatar);
                final ImageView iv = imageView;
                AvatarLoader.load(uid, syn, new AvatarLoader.Callback<Bitmap>() {
                    @Override
                    public Bitmap onLoadImage(String uid) {
                        if (bitmapCache == null) {
                            bitmapCache = new BitmapCache();
                        }
                        return bitmapCache.getAvatar(uid, true, 1);
                    }

                    @Override
                    public void onAvailableImage(final Bitmap bm) {
                        if (main.isFinishing()) return;

                        if (flFullAvatar != null) {
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
                                if (iv != null) {
                                    iv.setImageBitmap(bm);
                                }
                                flFullAvatar.setBackground(new BitmapDrawable(rsBlur(main, bm, 10)));
                            } else {
                                flFullAvatar.setBackground(new BitmapDrawable(bm));
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the layer through the dispatcher, the same way showFullAvatar shows it.
     */
    private void hideFullAvatar(){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                ((FrameLayout) core.findViewById(ID_FULL_AVATAR)).setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onClickVideo(View v) {
    }

    /**
     * Grid double taps are ignored until the call is answered.
     */
    @Override
    public void onClickGrid(int page, final int xi, final int yi) {
        if (!this.isAnswered) return;

        this.onDoubleClick(page, xi, yi);
    }

    /**
     * Page changes move the local video to the new page's first tile.
     */
    @Override
    public void onMoveColumn(int nextPage) {
        this.onShowVideo(nextPage);
    }

    /**
     * scale 0 marks a gesture start and records the measured size once. -1 marks the end and
     * settles the view. Any other value multiplies the current scale around the pivot. The target
     * is the locked member's view, or the floating window when that view's left margin is
     * negative.
     */
    @Override
    public void onScale(float scale, float xf, float yf) {
        //放大或缩小
        if (this.gridAuxi.getLockGrid() == -1) return;
        int pageIndex = this.gridAuxi.getLockGrid();
        TalkInfo localTalk;
        // Slot-to-member mapping as in onDoubleClick. A multiple of 4 is local, and other slots
        // drop one per page.
        if (pageIndex % this.gridAuxi.getGridCount() == 0) {//处理本地索引
            localTalk = this.getLocalTalk();
        } else {
            pageIndex = pageIndex - pageIndex / this.gridAuxi.getGridCount();//处理本地之外
            localTalk = this.talkInfos.get(pageIndex);
        }
        if(localTalk == null || localTalk.cb == null) return;

        View cb = (View) localTalk.cb;
        FrameLayout.LayoutParams lpFloat = (FrameLayout.LayoutParams)cb.getLayoutParams();
        if(lpFloat.leftMargin < 0 && mExtView != null){
            cb = mExtView;
        }
        if(scale == 0.0f){
            if(this.gridAuxi.getVideoWidth() == 0 || this.gridAuxi.getVideoHeight() == 0){
                this.gridAuxi.setVideoSize(cb.getMeasuredWidth(), cb.getMeasuredHeight());
            }
        } else if(scale == -1.0f){
            // At the end of a gesture, scale at or below 1 on either axis resets fully and clears
            // the recorded size. Scale above 3 is held at 3.
            if(cb.getScaleX() <= 1.0f || cb.getScaleY() <= 1.0f){//缩小到原始大小
                cb.setScaleX(1.0f);
                cb.setScaleY(1.0f);
                cb.setTranslationX(0.0f);
                cb.setTranslationY(0.0f);
                this.gridAuxi.setVideoSize(0,0);

            }else if(cb.getScaleX() > 3.0f || cb.getScaleY() > 3.0f){
                //把缩放比例控制在3倍以内
                cb.setScaleX(3.0f);
                cb.setScaleY(3.0f);

            } else{ //位置超过屏幕调整逻辑
                // Otherwise a zoomed view larger than the screen is pulled back so it covers the
                // screen. Example: screen 1080, zoomed width 2160, left edge at 100 gives a
                // translation of -100, so the left edge lands at 0.
                float realWidth = this.gridAuxi.getVideoWidth() * cb.getScaleX();
                float realHeight = this.gridAuxi.getVideoHeight() * cb.getScaleY();
                int[] outLocation = new int[2];
                cb.getLocationOnScreen(outLocation);
                int realLeft = outLocation[0];
                int realTop = outLocation[1];
                int realRight = (int) realWidth + realLeft;
                int realBottom = (int) realHeight + realTop;
                if(realWidth > main.getScreenWidth()){//横向移动
                    if(realLeft > 0){
                        cb.setTranslationX(cb.getTranslationX() - realLeft);
                    }
                    if(realRight < main.getScreenWidth()){
                        cb.setTranslationX(cb.getTranslationX() + (main.getScreenWidth() - realRight));
                    }
                }
                if(realHeight > main.getScreenHeight()){//纵向移动
                    if(realTop > 0){
                        cb.setTranslationY(cb.getTranslationY() - realTop);
                    }
                    if(realBottom < main.getScreenHeight()){
                        cb.setTranslationY(cb.getTranslationY() + (main.getScreenHeight() - realBottom));
                    }
                }
            }

        } else{
            // In landscape, a portrait video with a view from getViewEx has its pivot x scaled
            // from page to video width. In portrait, a landscape video has its pivot y scaled.
            // Example: video height 608, page 1920, touch at 960 gives 304.
            if(this.gridAuxi.isPageLandscape()){//横屏
                if(this.gridAuxi.getVideoWidth() < this.gridAuxi.getVideoHeight()  &&
                        this.gridAuxi.getViewEx() != null){
                    xf = this.gridAuxi.getVideoWidth() * xf / this.gridAuxi.getPageWidth();

                }
            } else if(this.gridAuxi.getVideoWidth() > this.gridAuxi.getVideoHeight()){//竖屏
                yf = this.gridAuxi.getVideoHeight() * yf / this.gridAuxi.getPageHeight();
            }
            cb.setPivotX(xf);
            cb.setPivotY(yf);
            cb.setScaleX(cb.getScaleX() * scale);
            cb.setScaleY(cb.getScaleY() * scale);
        }
    }

    /**
     * Pans a zoomed view by subtracting dx and dy. Each step is clamped so a view smaller than the
     * screen stays inside it and a larger one keeps covering it. Views at scale 1 or below do not
     * move.
     */
    @Override
    public void onScroll(float dx, float dy) {
        //移动放大后的视频
        if (this.gridAuxi.getLockGrid() == -1) return;
        int pageIndex = this.gridAuxi.getLockGrid();
        TalkInfo localTalk;
        if (pageIndex % this.gridAuxi.getGridCount() == 0) {//处理本地索引
            localTalk = this.getLocalTalk();
        } else {
            pageIndex = pageIndex - pageIndex / this.gridAuxi.getGridCount();//处理本地之外
            localTalk = this.talkInfos.get(pageIndex);
        }
        if(localTalk == null || localTalk.cb == null) return;

        View cb = (View) localTalk.cb;

        if (cb.getScaleX() <= 1.0f && cb.getScaleY() <= 1.0f) return;

        // Real size is the size recorded at gesture start times the current scale, and the
        // position comes from the screen location.
        float realWidth = this.gridAuxi.getVideoWidth() * cb.getScaleX();
        float realHeight = this.gridAuxi.getVideoHeight() * cb.getScaleY();
        int[] outLocation = new int[2];
        cb.getLocationOnScreen(outLocation);
        int realLeft = outLocation[0];
        int realTop = outLocation[1];
        int realRight = (int) realWidth + realLeft;
        int realBottom = (int) realHeight + realTop;
        if(realWidth < main.getScreenWidth()){
            float offsetFront = realLeft;
            float offsetBack = main.getScreenWidth() - realRight;
            if(dx > 0){
                float offsetFrontAbs = Math.abs(offsetFront);
                if(offsetFront < 0){
                    dx -= offsetFrontAbs;
                }
                if(Math.abs(dx) > offsetFrontAbs){
                    dx = offsetFrontAbs;
                }
            } else{
                float offsetBackAbs = Math.abs(offsetBack);
                if(offsetBack < 0){
                    dx -= offsetBackAbs;
                }
                if(Math.abs(dx) > offsetBackAbs){
                    dx = -offsetBackAbs;
                }
            }
        } else{
            // Wider than the screen: with left at -200 and right at 1960 on a 1080 screen, dx -300
            // is cut to -200, so the left edge stops at 0.
            float offsetFront = -realLeft;
            float offsetBack = realRight - main.getScreenWidth();
            if(dx < 0){
                float offsetFrontAbs = Math.abs(offsetFront);
                if(offsetFront < 0){
                    dx -= offsetFrontAbs;
                }
                if(Math.abs(dx) > offsetFrontAbs){
                    dx = -offsetFrontAbs;
                }
            } else{
                float offsetBackAbs = Math.abs(offsetBack);
                if(offsetBack < 0){
                    dx -= offsetBackAbs;
                }
                if(Math.abs(dx) > offsetBackAbs){
                    dx = offsetBackAbs;
                }
            }
        }
        // The vertical clamp repeats the horizontal rules with the screen height.
        if(realHeight < main.getScreenHeight()){
            float offsetFront = realTop;
            float offsetBack = main.getScreenHeight() - realBottom;
            if(dy > 0){
                float offsetFrontAbs = Math.abs(offsetFront);
                if(offsetFront < 0){
                    dy -= offsetFrontAbs;
                }
                if(Math.abs(dy) > offsetFrontAbs){
                    dy = offsetFrontAbs;
                }
            } else{
                float offsetBackAbs = Math.abs(offsetBack);
                if(offsetBack < 0){
                    dy -= offsetBackAbs;
                }
                if(Math.abs(dy) > offsetBackAbs){
                    dy = -offsetBackAbs;
                }
            }
        } else{
            float offsetFront = -realTop;
            float offsetBack = realBottom - main.getScreenHeight();
            if(dy < 0){
                float offsetFrontAbs = Math.abs(offsetFront);
                if(offsetFront < 0){
                    dy -= offsetFrontAbs;
                }
                if(Math.abs(dy) > offsetFrontAbs){
                    dy = -offsetFrontAbs;
                }
            } else{
                float offsetBackAbs = Math.abs(offsetBack);
                if(offsetBack < 0){
                    dy -= offsetBackAbs;
                }
                if(Math.abs(dy) > offsetBackAbs){
                    dy = offsetBackAbs;
                }
            }
        }
        cb.setTranslationX(cb.getTranslationX() - dx);
        cb.setTranslationY(cb.getTranslationY() - dy);

    }

    /**
     * Returns a blurred copy; the source bitmap is not modified. ScriptIntrinsicBlur with U8_4
     * works on 4-byte pixels, and the RenderScript context is destroyed before returning.
     */
    private Bitmap rsBlur(Context context, Bitmap source, int radius) {
        Bitmap inputBmp = source.copy(source.getConfig(), true);
        Canvas canvas = new Canvas(inputBmp);
        canvas.drawBitmap(source, 0, 0, null);
        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, inputBmp);
        Allocation output = Allocation.createTyped(rs, input.getType());

        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        scriptIntrinsicBlur.setInput(input);
        // The radius is 10 for every caller here, within the 0 to 25 range the intrinsic accepts.
        scriptIntrinsicBlur.setRadius(radius);
        scriptIntrinsicBlur.forEach(output);
        output.copyTo(inputBmp);
        rs.destroy();
        return inputBmp;
    }

    /**
     * The contact lookup runs in the background, and the text is set only when an organisation
     * title is found.
     */
    private void showOrgInfo(final TextView tv, final String uid) {
        TaskDispatcher.push(new TaskSafeUi() {
            private String orgTitle;

            @Override
            public boolean onBackground() {
                this.orgTitle = getOrg(uid);
                return true;
            }

            @Override
            public boolean onForeground() {
                if (!TextUtils.isEmpty(this.orgTitle)) {
                    tv.setText(this.orgTitle);
                }
                return false;
            }
        });
    }
    /**
     * Returns the contact's "org_title", or null for an empty id or a contact without one.
     */
    private String getOrg(String siteId) {
        if (!TextUtils.isEmpty(siteId)) {
            Setting user = this.main.getSetting();
            JsonModal data = ContactUtil.getContact(this.main, user, 0, siteId, false);
            if (data != null && data.exist("org_title")) {
                return data.optString("org_title");
            }
        }
        return null;
    }

    /**
     * 创建辅流悬浮窗口，承载辅流视图
     * @param cb 辅流视图
     * @return 悬浮窗口
     */
    private View createExtView(View cb) {
        // Builds the secondary stream window from an empty tile, at one fifth of the page width
        // with a 4:3 box. Example: page 1080 gives 216x162. It is added to the grid container and
        // stays hidden while no secondary stream is live.
        FrameLayout gridLayout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
        FrameLayout frameLayout = createTalkView(null, 0);
        TextView txt = (TextView) frameLayout.findViewById(TalkInfo.ID_NAME);
        if(txt != null){
            // The window label uses member 1's name.
            TalkInfo talkInfo = this.talkInfos.get(1);
            if(talkInfo != null){
                txt.setText(String.format("%s的屏幕",talkInfo.name));
            }
        }
        int width = this.gridAuxi.getPageWidth() / 5;
        int height = width * 3 / 4;
        frameLayout.addView(cb, 0, new FrameLayout.LayoutParams(width, height));
        // The tag keeps the original video, so later code can tell whether child 0 has been
        // swapped away.
        frameLayout.setTag(cb);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);

        this.resetFloatWindowLocation(layoutParams);
        gridLayout.addView(frameLayout, layoutParams);
        if (!hasExt) {
            frameLayout.setVisibility(View.INVISIBLE);
            cb.setVisibility(View.INVISIBLE);
        }
        return frameLayout;
    }

    /**
     * Puts the window 25 scaled units from the right and from the top of the operation bar.
     * Example: page 1080x1920, bar 200, window 216x162 gives left 839 and top 1533.
     */
    private void resetFloatWindowLocation(FrameLayout.LayoutParams layoutParams) {
        int margin = this.core.getScaledSize(25);// 悬浮窗距离右侧及底部的位置
        layoutParams.leftMargin = this.gridAuxi.getPageWidth() - layoutParams.width - margin;
        // The bar's measured height is 0 before the first layout pass, which places the window
        // lower.
        layoutParams.topMargin = this.gridAuxi.getPageHeight() - core.findViewById(R.id.auxi_talk_oper).getMeasuredHeight()
                 - layoutParams.height - margin;
    }

    /**
     * 交换主视频与辅流窗口中的视频
     */
    private void exchangeVideo() {
        exchangeVideo(false);
    }
    /**
     * Swaps the main remote video (video child 1) with the video in the floating window. This
     * needs at least two video children, a live secondary stream and the window; unless forced, it
     * also needs no locked tile.
     */
    private void exchangeVideo(boolean force) {
        if (this.mGlsVideo.getChildCount() < 2) return;
        if (!hasExt) return;
        if (this.mExtView == null) return;
        if (!force && (this.gridAuxi == null || this.gridAuxi.getLockGrid() != -1)) return;

        FrameLayout gridLayout = (FrameLayout) this.core.findViewById(TalkInfo.ID_LIST);
        View first = this.mGlsVideo.getChildAt(1);
        View second = ((FrameLayout)mExtView).getChildAt(0);
        // 将第一个设置为第二个surfaceview的参数
        TalkInfo talkInfo = this.talkInfos.get(1);
        // The view moving into the grid takes member 1's tile geometry, corrected by the size of
        // the stream it carries. Key 2 applies when the member's own view is leaving.
        FrameLayout.LayoutParams lpItem = new FrameLayout.LayoutParams(talkInfo.wp, talkInfo.hp);
        lpItem.leftMargin = talkInfo.xp;
        lpItem.topMargin = talkInfo.yp;
        Point point;
        if(talkInfo.cb == first){
            point = mVideoSize.get(2);
        } else{
            point = mVideoSize.get(1);
        }
        if(point != null){
            if(point.x > point.y) { //横屏视频，调整位置
                lpItem.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Same in-tile centring as for status 1001: a wide stream wraps its height and the
                // margin is pulled back by half the spare page height.
                lpItem.topMargin -= (this.gridAuxi.getPageHeight() - talkInfo.hp) / 2;
                lpItem.gravity = Gravity.CENTER_VERTICAL;
            }else{ //竖屏视频，调整位置
                lpItem.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                lpItem.leftMargin -= (this.gridAuxi.getPageWidth() - talkInfo.wp) / 2;
                lpItem.gravity = Gravity.CENTER_HORIZONTAL;
            }
        }
        //交换视图
        FrameLayout.LayoutParams lpFront = (FrameLayout.LayoutParams)second.getLayoutParams();
        // Both views are detached before they are re-added. A view that still has a parent cannot
        // be added elsewhere.
        mGlsVideo.removeView(first);
        ((FrameLayout) mExtView).removeView(second);
        ((SurfaceViewRenderer) second).setZOrderMediaOverlay(false);
        ((SurfaceViewRenderer) first).setZOrderMediaOverlay(true);
        // The view now in the floating window gets the media overlay Z order so it draws above the
        // main surface, and the main view drops back to normal order.
        mGlsVideo.addView(second, 1, lpItem);
        ((FrameLayout) mExtView).addView(first, 0, lpFront);
        //交换视频名字
        TextView nameView = (TextView) ((FrameLayout)(gridLayout.getChildAt(1))).findViewById(TalkInfo.ID_NAME);
        // Name labels are swapped too, between the grid's child 1 tile and the window.
        TextView nameViewEx = (TextView) mExtView.findViewById(TalkInfo.ID_NAME);
        CharSequence tmp = nameView.getText();
        nameView.setText(nameViewEx.getText());
        nameViewEx.setText(tmp);
    }

    @Override
    public void onTap(MotionEvent event) {
    }

}
