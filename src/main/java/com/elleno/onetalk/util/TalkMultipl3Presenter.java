/*
 * Runs a multi-party video or voice call through an RtcThird engine, passing page lifecycle, track
 * switches, hang-up codes and menu actions to it and to RtcUtil. The engine comes from createThrid
 * or, when a minimized call is restored, from the shared value read in onWithShrink. bindCallback
 * is the step taken after binding: a caller rings, a connected callee with a session waits to
 * build a meeting, and an unconnected callee reports failure and closes. A meeting is built at
 * most once per arming of waitMeet, either when the first answer arrives or 1.5 seconds after
 * answering, whichever comes first. Minimizing hands the engine to a floating window, and
 * hasRender and isShrink decide whether render views are paused, resumed or disposed.
 */
package com.elleno.onetalk.util;

import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

/**
 * 多人视频通话业务处理器
 */
public class TalkMultipl3Presenter extends TalkMultiplePresenter {
    protected Runnable meetMsg;
    protected FrameLayout mGlsVideo;
    protected RtcThird rtcThird;
    /**
     * Set by createRender and cleared by removeRender; doPause and doResume reach the engine only
     * while it is true.
     */
    protected boolean hasRender; // 是否已经创建了渲染视图
    /**
     * True while a meeting still has to be made; whichever path clears it first calls makeMeeting,
     * so the meeting is made at most once per arming.
     */
    protected boolean waitMeet; // 等待回执就组会

    @Override
    protected void onWithShrink(JsonModal session) {
        rtcThird = (RtcThird)main.getShared("rtc_third", true);
    }

    /**
     * 创建第三方对象
     */
    protected void createThrid(JsonModal session) {
        rtcThird = RtcThird.create(getThirdClass(), main, session);
        // Falls back to a plain RtcThird when none could be created, so later calls always have an
        // object; getThirdClass returns null in this class.
        if (null == rtcThird) {
            rtcThird = new RtcThird();
        }
    }

    protected String getThirdClass() {
        return null;
    }

    // 根据音轨和免提状态更新底部按钮
    @Override
    protected void onInitVideoBottom() {
        // A disabled audio track at setup shows the mute button as active and reports the muted
        // state, so the buttons match the engine.
        if (!rtcThird.enableAudioTrack()) {
            ImageView button = (ImageView) core.findViewById(R.id.iv_mute);
            button.setImageResource(R.drawable.talk_mute_active);
            onUpdateMute(true);
        }
        // 设置免提
        if (!rtcThird.enableSpeakOn()) {
            ImageView button = (ImageView) core.findViewById(R.id.iv_speaker);
            button.setImageResource(R.drawable.talk_speaker);
        }
    }

    /**
     * 发起其它人对话
     * @param subsid 包含子系统的用户标识
     */
    @Override
    protected void onInviteNewTalk(Object subsid, String name, String avtor) {
        RtcUtil.callSyn2(subsid, name, avtor);
    }

    protected void doCreate() {
        mGlsVideo = (FrameLayout) core.findViewById(R.id.gls_video);
        // Voice calls detach the video container entirely; video calls keep the screen awake
        // instead.
        if (isAudio) {
            removeGlsVideo();
        } else {
            mGlsVideo.setKeepScreenOn(true);
        }
        rtcThird.onCreate();
        core.pushBack((AuxiPost) this, null, "back");
    }

    protected void doPause() {
        if (hasRender) {
            rtcThird.onPause();
        }
    }

    protected void doResume() {
        if (hasRender) {
            rtcThird.onResume();
        }
    }


    /** 发送接听回执 */
    @Override
    protected void onSendAck(String payload) {
        RtcUtil.callAck(payload, "offer", null);
    }

    // 创建会议
    private void postToMakeMeeting() {
        // Runs on a later dispatcher turn. It first cancels the 1.5-second fallback from
        // onAnswerTalk, then checks waitMeet again, because that fallback may already have made
        // the meeting.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (null != meetMsg) {
                    TaskDispatcher.removeCallbacks(meetMsg);
                    meetMsg = null;
                }
                if (waitMeet) {
                    waitMeet = false;
                    makeMeeting();
                }
            }
        });
    }
    @Override
    protected void onAnsweredFirst(String user, String avtor, String appsid) {
        if (waitMeet) {
            postToMakeMeeting();
        }
    }

    @Override
    protected void onAnsweredAgain(String user, String avtor, String appsid) {
        if (waitMeet) {
            postToMakeMeeting();
        }
    }

    /*** 开关声音轨道 */
    @Override
    protected void onSwitchAudioTrack(boolean enable) {
        rtcThird.setAudio(enable); // 开启关闭语音
    }

    protected void doCreateLocalVideo(ViewGroup par, View vgp, String sid, boolean named, boolean event) {
        TalkInfo tu = getLocalTalk();
        if (null == tu) {
            return;
        }
        // While minimized, the local view is not attached, but the TalkInfo state below is still
        // updated.
        if (!isShrink) {
            if (named) {
                addUserName((FrameLayout)vgp, tu);
            }
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(tu.wp, tu.hp);
            flp.leftMargin = tu.xp;
            flp.topMargin = tu.yp;
            par.addView(vgp, flp);
        }
        tu.reset(vgp, event); // 保存视窗口
        tu.head(tu.audio, 0); // 重置状态

        // switchVideoTrack is a toggle; it runs here only for an audio participant outside the
        // minimized state.
        if (tu.audio && !isShrink) { // 如果是音频通话则关闭视频轨道
            rtcThird.switchVideoTrack(); // 开启关闭视频
        }
    }

    protected void doCreateRemoteVideo(ViewGroup par, View vgp, TalkInfo tu, boolean named, boolean event) {
        // While minimized, a remote view that is already attached stays where it is, and only an
        // audio user's head state is refreshed; in every other case the view is attached at the
        // TalkInfo position and size.
        if (isShrink && vgp.getParent() != null) {
            if (tu.audio)
                tu.head(true, 1);
        }
        else {
            if (named) {
                addUserName((FrameLayout)vgp, tu);
            }
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(tu.wp, tu.hp);
            flp.leftMargin = tu.xp;
            flp.topMargin = tu.yp;
            par.addView(vgp, flp);
        }
        tu.reset(vgp, event); // 保存视窗口
        if (!tu.audio) { // 音频时不处理视频剪切
            tu.head(false, 0);

            autoFullTalk(tu); // 自动显示单窗口
        }
        hideDelayIfFull(vgp);
    }

    protected void doRemoveRemoteVideo(ViewGroup par, View vgp, String sid, boolean autom, boolean muted) {
        TalkInfo tu = getRemoteTalk(vgp);
        if (null == tu) {
            return;
        }
        // Leaves full-screen first, so the siblings hidden by showFullTalk are visible again
        // before this view is dropped.
        restoreLayoutIfFull(vgp, par);
        tu.reset(null, autom); // 停用视窗口
        tu.head(true, (tu.close || !muted) ? -0.2f : 1f);
        tu.audio = false;
    }

    @Override
    protected void showFullTalk(ViewGroup par, View vgp, boolean animal) {
        // The view tag stores the saved layout: null means normal size, so this call enlarges the
        // view and hides its siblings and the list view; a stored LayoutParams means full size, so
        // this call restores it. Each call flips the state.
        Object tag = vgp.getTag();
        int count = par.getChildCount();
        if (null == tag) {
            vgp.setTag(vgp.getLayoutParams());
            vgp.setLayoutParams(getFullLayout(par));
            for (int idx=0; idx<count; idx++) {
                View view = par.getChildAt(idx);
                if (view != vgp) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
            View back = core.findViewById(TalkInfo.ID_LIST);
            if (null != back) {
                back.setVisibility(View.INVISIBLE);
            }
        }
        else {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)tag;
            vgp.setTag(null);
            vgp.setLayoutParams(flp);
            for (int idx=0; idx<count; idx++) {
                View view = par.getChildAt(idx);
                if (view != vgp) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            View back = core.findViewById(TalkInfo.ID_LIST);
            if (null != back) {
                back.setVisibility(View.VISIBLE);
            }
        }
    }

    protected FrameLayout.LayoutParams getFullLayout(ViewGroup par) {
        // Uses the parent's current width and height, so the enlarged view covers the whole
        // parent.
        int sw = par.getWidth();
        int sh = par.getHeight();
        return new FrameLayout.LayoutParams(sw, sh);
    }

    protected void showTalkMenu(View btn, int idx) {
        // idx counts from 1, while talkInfos counts from 0.
        TalkInfo tu = talkInfos.get(idx - 1);
        ContextThemeWrapper ctw = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        // Anchors the menu to the participant's own view when it has one, and to the tapped button
        // otherwise.
        View host = (tu.cb != null ? (View)tu.cb : btn);
        PopupMenu popup = new PopupMenu(ctw, host);
        final Menu menu = popup.getMenu();
        // Packs the participant index above the low 8 bits. With idx 1 the base is 0x100, and
        // actions 101 to 104 become ids 357 to 360. With idx 3 the base is 0x300, giving ids 769
        // or 770.
        int bs = idx << 8;
        if (bs == 0x100) { // 总是添加第一个
            menu.add(Menu.NONE, bs+101, Menu.NONE, "最小化");
            if (!isAudio) {
                boolean enable = rtcThird.enableVideoTrack();
                menu.add(Menu.NONE, bs+ (enable ?102 :103), Menu.NONE, enable ?"关闭视频" :"打开视频");
            }
            menu.add(Menu.NONE, bs+104, Menu.NONE, "邀请好友");
        }
        else {
            boolean enable;
            // Peers are keyed as the session id, then "@", then the participant's subsid.
            String p3id = getSid()+"@"+tu.subsid;
            enable = rtcThird.containsPeer(p3id);
            menu.add(Menu.NONE, bs + (enable ?1 :2), Menu.NONE, enable ?"断开连接" :"打开连接");
        }
        popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) this);
        popup.show();
    }

    protected boolean doMenuItemClick(MenuItem item) {
        // Reverses the packing from showTalkMenu: for 769, 769 >> 8 is 3, minus 1 gives list index
        // 2, and 769 & 0xFF gives action 1.
        final int p1 = (item.getItemId() >> 8) - 1;
        TalkInfo tu = talkInfos.get(p1);
        String p3id = getSid()+"@"+tu.subsid;
        switch (item.getItemId() & 0xFF) {
            case 1:
                if (rtcThird.containsPeer(p3id))
                    CommonUtil.toast("不支持断开连接");
                else
                    CommonUtil.toast("通话没连接");
                break;
            case 2:
                if (rtcThird.containsPeer(p3id))
                    CommonUtil.toast("通话已存在");
                else
                    CommonUtil.toast("不支持打开连接");
                break;
            case 101:
                openShrink();
                break;
            // Turning video off marks the participant as audio, toggles the track and reports
            // state 1 to the engine and, with a session, to RtcUtil; case 103 does the reverse
            // with state 0.
            case 102:
                tu.head(true, 0);
                tu.audio = true;
                rtcThird.switchVideoTrack();
                rtcThird.switchAudio(getSid(), 1);
                if (null != session) {
                    RtcUtil.switchAudio(getSid(), 1);
                }
                break;
            case 103:
                tu.head(false, 0);
                tu.audio = false;
                rtcThird.switchVideoTrack();
                rtcThird.switchAudio(getSid(), 0);
                if (null != session) {
                    RtcUtil.switchAudio(getSid(), 0);
                }
                break;
            case 104:
                openSelectNewTalk();
                break;
        }
        return true;
    }

    protected void initRender() {
        // Voice calls create no render view and post this presenter's run instead.
        if (isAudio) {
            TaskDispatcher.post(this);
        } else {
            createRender();
        }
    }
    protected void createRender() {
        if (isShrink) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    showTalkUsers(); // 置换视图后需要更新布局
                }
            });
        }
        rtcThird.onCreateRender(mGlsVideo, this, (RtcLayout) this);
        hasRender = true;
    }


    @Override
    protected void doDestroy() {
        // Cancels the meeting fallback so it cannot fire after the page is destroyed.
        if (null != meetMsg) {
            TaskDispatcher.removeCallbacks(meetMsg);
            meetMsg = null;
        }
        super.doDestroy();
    }
    // 从dom树种移出，这个没有销毁应为可以移动到别的dom树种呈现
    protected void removeGlsVideo() {
        mGlsVideo.setKeepScreenOn(false);
        ((ViewGroup)mGlsVideo.getParent()).removeView(mGlsVideo);
        mGlsVideo = null;
    }

    protected void disposeRender() {
        rtcThird.onDisposeRender();
    }
    /** 移除渲染视图，不是最小化时同时销毁 */
    protected void removeRender() {
        hasRender = false; // 已经销毁Render不能调用生命周期方法
        removeGlsVideo();
        // While minimized, the render is only detached here, not disposed.
        if (!isShrink) {
            disposeRender();
        }
    }

    @Override
    protected void onRemoveRender() {
        if (null != mGlsVideo) {
            removeRender();
        }
    }

    @Override
    protected void onRemoveOthers() {
        rtcThird.onDestroy();
    }

    @Override
    protected void onUnbind() {
        rtcThird.unbind();
        RtcUtil.unbindDirectly();
    }

    @Override
    protected void bindCallback() {
        showTalkUsers();
        rtcThird.onCreateLocal();
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        // Binds with video on unless the local participant is audio only.
        rtcThird.bind(this, !getLocalTalk().audio);
        startWaitAnswer(); // 等待回执计时
        // A caller rings at once. A connected callee arms waitMeet when there is a session,
        // joining directly when meeting is 2, then starts the delayed ring. In any other case
        // alerts stop, status 2 goes to chat and the page closes.
        if (isSyn) { // 发起通话
            startCallAlert(); // 会议发起时铃声提醒
        }
        else if (rtcThird.isConnected()) { // 接听通话
            if (null != session) { // 向其它用户发起会议
                waitMeet = true;
                if (meeting == 2) {
                    RtcUtil.join(session);
                }
            }
            onBindCallback();
            startDelayAlert();
        }
        else { // 不是发起请求并且未连接
            stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            if (!isSyn) { // 被邀请者
                sendToChat(2);
            }
            main.finish();
        }
    }


    /** 从最小化中恢复 **/
    @Override
    protected void restoreFromShrink() {
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.shrinks(null); // 取消shared值并且关闭浮窗
        rtcThird.bind(this);
        isShrink = false;
        if (!isAudio) {
            rtcThird.onResume();
        }
        // An unanswered call rings again; an answered one re-adds the remote stream for the
        // session id.
        if (!isAnswered) // 如果未接听，需要再次通话提醒
            startCallAlert();
        else {
            doAddRemoteStream(getSid());
        }
    }

    /**
     * 通话接听
     */
    @Override
    protected void onAnswerTalk() {
        if (null != session) {
            // Arms waitMeet before sending the acknowledgement, so an answer that arrives quickly
            // still finds it set.
            waitMeet = true;
            RtcUtil.callAck(payload, "offer", null);
            // 确认回执未回的时候长时间没有回执，就以本地状态创建会议
            meetMsg = new Runnable() {
                @Override
                public void run() {
                    meetMsg = null;
                    if (waitMeet) {
                        core.log.d("wait answer timeout!!", Logger.LEVEL_WARN);
                        waitMeet = false; makeMeeting();
                    }
                }
            };
            TaskDispatcher.post(meetMsg, 1500); // 1.5秒后再检测
        }
        else {
            answerCall(true);
        }
    }

    @Override
    protected void onCancelOfHangUp() {
        if (null != session) { // 挂机告知其它用户挂机
            RtcUtil.callOut(getSid(), null);
        }
        rtcThird.callOut(getSid(), null);
    }

    @Override
    protected void onCancelOfRefuse() {
        // With a session, refusal code 22 goes through RtcUtil and the engine call is ended;
        // without one, answerCall(false) sends the same code through the engine.
        if (null != session) {
            RtcUtil.callAck(getSid(), "22");
            rtcThird.callOut(getSid(), null);
        }
        else {
            answerCall(false);
        }
    }

    @Override
    protected void onCancelOfExit() {
        // Exit works like refusal but uses code 21, and it is sent through the engine directly
        // when there is no session.
        if (null != session) {
            RtcUtil.callAck(getSid(), "21");
            rtcThird.callOut(getSid(), null);
        }
        else {
            rtcThird.callAck(getSid(), "21");
        }
    }

    @Override
    protected boolean onEnableVideoTrack() {
        return rtcThird.enableVideoTrack();
    }

    @Override
    protected void onSwitchVideoTrack(int state) { // 开关视频轨道
        rtcThird.switchVideoTrack(); // 开启关闭视频
        rtcThird.switchAudio(getSid(), state);
        if (null != session) {
            RtcUtil.switchAudio(getSid(), state);
        }
    }

    /* 控制界面操作 */

    /** 回应通话 */
    protected void answerCall(boolean accept) {
        // 向服务器发送通道连接回执，无论成功与否
        rtcThird.callAck(getSid(), accept ? null : "22");
    }

    /* 创建会议 */
    protected void makeMeeting() {
    }

    protected void handleClick(View v) {
        switch (v.getId()) {
            case R.id.iv_enable_camera: clickEnableCamera(); break;
            case R.id.iv_switch_camera: rtcThird.switchCamera();  break;
            case R.id.iv_answer: answerTalk(); break;
            case R.id.iv_hangup: cancelTalk(); break;
            case R.id.iv_cancel: cancelTalk(); break;
            case R.id.iv_speaker: // 视频或者语音播放开关
                // Reads the speaker state before toggling, so enable holds the new state and picks
                // the icon.
                boolean enable = !rtcThird.enableSpeakOn();
                rtcThird.switchSpeakOn();
                ((ImageView)v).setImageResource(enable ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
                break;
            case R.id.iv_mute: // 更换图标
                // stoped is true when audio was on before the toggle, so afterwards the microphone
                // is muted and the active mute icon shows.
                boolean stoped = rtcThird.enableAudioTrack();
                rtcThird.switchAudioTrack();
                ((ImageView)v).setImageResource(stoped ? R.drawable.talk_mute_active : R.drawable.talk_mute); // 麦克风开关
                onUpdateMute(stoped);
                break;
            case R.id.iv_add: openSelectNewTalk(); break;
            case R.id.iv_shrink: openShrink(); break;
            default:
                // Views with ids 1 to 9 are passed by id to showFullTalk.
                if (v.getId() > 0 && v.getId() < 10) {
                    showFullTalk(v.getId());
                }
                break;
        }
    }

    /**
     * 更新开关音轨后界面显示
     */
    protected void onUpdateMute(boolean isMuted) {
    }

    /* 窗口最小化 */
    @Override
    protected void openShrink() {
        if (!isAnswered) {
            CommonUtil.toast("请通话时再最小化");
            return;
        }
        super.openShrink();
    }

    /**
     * 激活剪切功能时
     */
    @Override
    protected void onOpenShrink(JsonModal theme) {
        // The engine must accept the shrink theme first; if the window then fails to open,
        // shrinks(null) undoes it.
        if (!rtcThird.shrinks(theme)) {
            return;
        }
        // newShrinkWindow returns false in this class, which leads to the undo branch; an override
        // that returns true disposes the render and closes the activity.
        boolean good = newShrinkWindow(theme);
        if (good) {
            isShrink = true;
            if (null != mGlsVideo) {
                disposeRender();
            }
            main.finish();
        }
        else {
            rtcThird.shrinks(null);
            CommonUtil.toast("您没有权限打开悬浮窗");
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.auxi_talks_third_page;
    }

    protected boolean newShrinkWindow(JsonModal theme) {
        return false;
    }

    protected void onBindCallback() {
    }
}
