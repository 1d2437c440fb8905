package com.elleno.onetalk.view;

import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.RtcWrapper;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.YuvImageRenderer;

import java.util.Map;

/**
 * 直播间/会议室页面的基类: 加入房间的会话, 推拉流, 底部输入栏, 面板和房间推送的处理。
 * 成员画面的布局由子类完成(initTalkUsers, addNewTalkUser, removeTalkUser, onShowVideo, showNormalView)。
 */
public abstract class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort,
        View.OnClickListener, View.OnTouchListener, AuxiLiveInputView.OnInputListener {

    /** 评论区最多保留的条数 */
    private static final int MAX_COMMENTS = 50;

    protected LiveUtil mLive;
    protected AuxiLiveInputView mInputView;
    /** 连线申请通过后的确认框 */
    protected Dialog autoLinkDialog;
    /** 主动结束连线的确认框 */
    protected Dialog positiveLinkDialog;
    /** 字幕栏 */
    protected View llSubtitles;
    protected boolean hideSubtitles;
    protected boolean isOpeningDrawpad;
    /** 控件最近一次显示或操作时的计时 */
    protected long onViewShowTime;

    private LinearLayout llComments;
    private boolean hideComments;
    private boolean viewShown = true;
    private boolean joining;
    private boolean joined;
    private boolean destroyed;
    private boolean speakOn = true;
    /** 清晰度: 0高清, 1标清 */
    private int layer;

    //region Names
    /** 成员名称: 房间内的名称, 否则为通讯录中的名称 */
    public static String getValidName(String uid) {
        String name = LiveUtil.getTalkName(uid);
        if (!TextUtils.isEmpty(name)) return name;
        return TeamUtil.getUserName(uid);
    }

    public String findTalkName(String uid) {
        if (talkInfos == null) return null;
        for (TalkInfo ti : talkInfos) {
            if (ti != null && TextUtils.equals(uid, ti.uid)) return ti.name;
        }
        return null;
    }
    //endregion

    //region Page
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        mLive = LiveUtil.getCurrent();
        if (mLive == null) throw new IllegalStateException("live room is not set up");
        init(handle, width, height, data);
        core.setTag(mLive);
        mLive.attach(this);
        withSession(data);
        // 房间的通话以活动id为sid
        if (payload == null) payload = LiveUtil.getEid();
        resolution = data.optInt("hd", -1);
        layer = data.optInt("layer", 0);
        if (!isShrink) {
            talkInfos.clear();
            CoreInfo coreInfo = main.getSetting();
            me = new TalkInfo(coreInfo.getUid());
            JsonModal myInfo = coreInfo.getUserInfo();
            me.name = myInfo != null ? myInfo.optString("nickname", "") : "";
            initAudio = isAudio;
            me.audio = isAudio;
            me.mute = data.optInt("mute") == 1;
            isAudio = false;
            talkInfos.add(me);
            createThrid(data);
        } else {
            withShrink(data);
            me = getLocalTalk();
            joined = isAnswered;
        }
        initShrinkView();
        core.findViewById(R.id.iv_close).setOnClickListener(this);
        TextView tvTitle = (TextView) core.findViewById(R.id.tv_title);
        tvTitle.setText(mLive.getSession().optString("title", ""));
        mTvTime = (TextView) core.findViewById(R.id.tv_time);
        llSubtitles = core.findViewById(R.id.ll_subtitles);
        llComments = (LinearLayout) core.findViewById(R.id.ll_comments);

        mInputView = new AuxiLiveInputView();
        mInputView.onLoad(core);
        mInputView.setOnInputListener(this);
        mInputView.setMute();
        mInputView.updateInputView();
        return core;
    }

    @Override
    protected int getLayout() {
        return R.layout.auxi_live_page;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (cameraCombiner == null && canPush()) {
            cameraCombiner = new CameraCombiner(this);
            cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(rtcThird));
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        if (autoLinkDialog != null && autoLinkDialog.isShowing()) autoLinkDialog.dismiss();
        if (positiveLinkDialog != null && positiveLinkDialog.isShowing()) positiveLinkDialog.dismiss();
        if (mInputView != null) mInputView.onDestroy();
        if (!isShrink) {
            if (joined) RtcUtil.callOut(getSid(), null);
            LiveUtil.close(mLive);
        }
        super.onDestroy();
    }

    public void onShow(View pageView) {
        onViewShowTime = timeCount;
    }

    @Override
    protected void bindCallback() {
        showTalkUsers();
        rtcThird.onCreateLocal();
        rtcThird.bind(this, !getLocalTalk().audio);
        int w = 640, h = 480, fps = 15;
        if (resolution == 0) {
            w = 320;
            h = 240;
        } else if (resolution > 1) {
            w = 1280;
            h = 720;
        }
        RtcUtil.bind(new RtcWrapper(rtcThird), canPush() && !getLocalTalk().audio, w, h, fps, true, RtcUtil.RTC_SFU);
        if (OneRtc.getPlayLayer(rtcThird) == 0) OneRtc.setPlayLayer(rtcThird, layer == 0 ? 1 : 2);
        if (rtcThird.isConnected()) {
            joinMeeting();
        } else {
            RtcUtil.check();
        }
    }

    @Override
    protected void onStatusOfConnected() {
        joinMeeting();
    }

    /** 加入房间的通话: 会话以活动id为sid */
    private void joinMeeting() {
        if (destroyed || joining || joined || !rtcThird.isConnected()) return;
        joining = true;
        JsonModal option = new JsonModal(false);
        option.put("app", "live");
        option.put("appsid", LiveUtil.getEid());
        option.put("mode", getLocalTalk().audio ? 1 : 0);
        option.put("title", mLive.getSession().optString("title"));
        // a plain task: TaskSafeRef finds only methods the page's own class declares
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                final Object[] data = (Object[]) onMeetingStart(option);
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        onMeeting(data[0]);
                    }
                });
            }
        });
    }

    public Object onMeetingStart(JsonModal option) {
        String path = LiveUtil.getEid() + "?preferModule=onertc";
        JsonModal data = main.getMainHttp().reqModal("rtc.meeting", new String[]{path}, new NetReqBody("PUT", option));
        return new Object[]{data};
    }

    /** 加入房间通话的结果(会话信息, 失败时为null) */
    public void onMeeting(Object sessionId) {
        joining = false;
        if (destroyed) return;
        if (!(sessionId instanceof JsonModal)) {
            CommonUtil.toast("加入会议失败");
            main.finish();
            return;
        }
        JsonModal data = (JsonModal) sessionId;
        session = data.clone(true);
        payload = data.optString("sid");
        joined = isAnswered = true;
        RtcUtil.join(data);
        msgId = 1;
        OneRtc.requestAudioFocus(rtcThird);
        OneRtc.startStats(rtcThird, getSid(), mStats);
        startStats();
        startTalkTimer();
        RtcUtil.switchAudioTrack(!getLocalTalk().mute);
        if (getLocalTalk().mute) mInputView.updateMicAudioLevel(0);
        publish();
        onMoveColumn(gridAuxi != null ? gridAuxi.getPageIndex() : 0);
        for (Map.Entry<String, String> f : streams.entrySet()) {
            if (audioPeers.size() >= MAX_AUDIO) break;
            if (f.getKey().startsWith("share_")) continue;
            audioPeers.put(f.getKey(), f.getValue());
            createPeer(getPeerId(TYPE_AUDIO, f.getValue(), f.getKey()));
        }
    }

    /** 会议的成员, 直播的主持人和连线中的观众可以推流 */
    protected boolean canPush() {
        return mLive.isMeeting() || mLive.isModerator() || mLive.isLinking(mLive.getUid());
    }

    private void publish() {
        if (!joined || !canPush() || RtcUtil.getLocalMediaStream() == null) return;
        String peerId = getPeerId(TYPE_PUSH, getSid(), null);
        if (!RtcUtil.containsPeer(peerId)) createPeer(peerId);
    }

    @Override
    protected void restoreFromShrink() {
        super.restoreFromShrink();
        if (isAnswered) startTalkTimer();
    }
    //endregion

    //region Layout hooks
    @Override
    protected void showTalkUsers() {
        initTalkUsers();
    }

    @Override
    protected TalkInfo addTalkUser(String name, String uid, String subsid) {
        TalkInfo ti = addNewTalkUser(name, uid, subsid);
        if (!mLive.isMeeting() && subsid != null && !uid.startsWith("share_")) mLive.setLinking(uid, true);
        return ti;
    }

    @Override
    protected void removeRoster(TalkInfo model) {
        if (!mLive.isMeeting()) mLive.setLinking(model.uid, false);
        removeTalkUser(model);
    }

    @Override
    protected void updateRoster(MediaStream stream, TalkInfo model) {
        showNormalView(stream, model);
    }

    @Override
    public void onSwitchVideo(int page) {
        onShowVideo(page);
    }

    @Override
    public void onClickGrid(int pageIndex, int clickX, int clickY) {
        onDoubleClick(pageIndex, clickX, clickY);
    }

    @Override
    public void onTap(MotionEvent event) {
        if (mInputView != null && mInputView.isInputting()) {
            mInputView.hideExtOrKeyboard();
            return;
        }
        toggleView(!viewShown);
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        onScrollSpeaker(distanceX, distanceY);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        onScaleSpeaker(scaleFactor, focusX, focusY);
    }

    /** 在格子中显示成员的视频 */
    protected void showNormalView(MediaStream stream, TalkInfo info) {
        if (info.cb != null) RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) info.cb);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(info.wp, info.hp);
        params.leftMargin = info.xp;
        params.topMargin = info.yp;
        YuvImageRenderer view = VideoRendererGui.create(params, RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                isMirror(info), setRendererEvents(info));
        info.reset(view, RtcClient.createVideoRenderer(stream, view));
        toggleHead(info.hd, info.audio);
        setAudioMode(false);
    }

    /** 本地画面按前置摄像头镜像 */
    protected boolean isMirror(TalkInfo info) {
        return isMirror && info == getLocalTalk();
    }

    /** 语音模式时隐藏视频层 */
    protected void setAudioMode(boolean audio) {
        if (mGlsVideo != null) mGlsVideo.setVisibility(audio ? View.INVISIBLE : View.VISIBLE);
    }

    /** 显示或隐藏页面上的控件(清屏) */
    protected void toggleView(boolean show) {
        viewShown = show;
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        core.findViewById(R.id.fl_meeting).setVisibility(visibility);
        if (llComments != null) llComments.setVisibility(show && !hideComments ? View.VISIBLE : View.INVISIBLE);
        if (mInputView != null && mInputView.isShown() != show) mInputView.toggleView();
        if (show) onViewShowTime = timeCount;
        onToggleView(show);
    }

    /** 坐标是否在视图内(页面坐标) */
    protected boolean containView(View view, float x, float y) {
        if (view == null || !view.isShown()) return false;
        int[] page = new int[2];
        int[] self = new int[2];
        core.getLocationOnScreen(page);
        view.getLocationOnScreen(self);
        float left = self[0] - page[0];
        float top = self[1] - page[1];
        return x >= left && x <= left + view.getWidth() && y >= top && y <= top + view.getHeight();
    }

    protected void onToggleView(boolean isShow) {
    }

    protected void onScrollSpeaker(float distanceX, float distanceY) {
    }

    protected void onScaleSpeaker(float scaleFactor, float scaleX, float scaleY) {
    }

    protected void onDoubleClick(int pageIdx, int x, int y) {
    }

    protected RendererCommon.RendererEvents setRendererEvents(TalkInfo talkInfo) {
        return null;
    }

    /** 成员的麦克风状态变化 */
    protected void setSpeakerMic(TalkInfo ti) {
    }

    /** 服务端的布局顺序(流地址) */
    protected void adjustUserTalkLayout(String[] raw) {
    }

    /** 成员的音量 */
    protected void onUpdateAudioLevel(TalkInfo ti, int level) {
        if (ti == null || ti.hd == null || ti.mute) return;
        View mic = ti.hd.findViewById(TalkInfo.ID_MUTE);
        if (!(mic instanceof ViewGroup) || ((ViewGroup) mic).getChildCount() < 2) return;
        ProgressBar bar = (ProgressBar) ((ViewGroup) mic).getChildAt(1);
        if (bar.getTag() instanceof ProgressAnimation) {
            ProgressAnimation animation = (ProgressAnimation) bar.getTag();
            animation.setProgress(level);
            bar.startAnimation(animation);
        } else {
            bar.setProgress(level);
        }
    }

    /** 打开白板等时停止全部视频 */
    protected void removeAllVideoStreams(boolean isBack) {
    }

    protected void initComponent() {
    }

    protected void addMoreLayoutBtn() {
    }

    protected abstract void initTalkUsers();

    protected abstract TalkInfo addNewTalkUser(String name, String uid, String subsid);

    protected abstract void removeTalkUser(TalkInfo talkInfo);

    protected abstract void onShowVideo(int pageIndex);
    //endregion

    //region Subtitles
    protected void updateSubtitles() {
        if (llSubtitles == null) return;
        boolean show = mLive.getSession().optInt("subtitleFlag") == 1 && !hideSubtitles
                && llSubtitles.getTag() != null;
        llSubtitles.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (!show) adjustSubtitleElement(0);
    }

    protected void adjustSubtitleElement(int height) {
        if (mInputView != null) mInputView.adjustSubtitleElement(height);
    }

    private void showSubtitle(String payload) {
        JsonModal extras = new JsonModal(payload);
        String text = extras.optString("text", extras.optString("content"));
        if (text == null || llSubtitles == null) return;
        String name = null;
        if (extras.asModal("from") != null) {
            name = extras.optString("name");
            extras.pop();
        }
        TextView tv = (TextView) llSubtitles.findViewById(R.id.tv_subtitles);
        tv.setText(name == null ? text : name + "：" + text);
        llSubtitles.setTag(timeCount);
        updateSubtitles();
        if (llSubtitles.getVisibility() == View.VISIBLE) {
            llSubtitles.post(new Runnable() {
                @Override
                public void run() {
                    adjustSubtitleElement(llSubtitles.getMeasuredHeight());
                }
            });
        }
    }
    //endregion

    //region RTC
    @Override
    public String onSession() {
        return getSid();
    }

    @Override
    public boolean onVerify(String who) {
        return who != null && getSid().equals(getSid(who));
    }

    @Override
    public void onUpdate(String sid, int type, boolean add) {
        doUpdate(sid, type, add);
    }

    @Override
    public boolean onCallSyn(String cmd, String who, int calls) {
        // 房间内不接受其它呼叫
        return false;
    }

    @Override
    public boolean onCallAck(String cmd, String who, String mode) {
        return false;
    }

    @Override
    public void onCallOut(String cmd, String who) {
        if (TextUtils.equals(getSid(), getSid(cmd))) {
            CommonUtil.toast("会议已结束");
            main.finish();
        }
    }

    @Override
    public void onCallStatus(int stateCode, String cmd) {
        doCallStatus(stateCode, cmd);
    }

    @Override
    public void onLocalStream(MediaStream stream) {
        if (destroyed || !hasRender) return;
        TalkInfo local = getLocalTalk();
        if (local.cb != null) RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) local.cb);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(local.wp, local.hp);
        params.leftMargin = local.xp;
        params.topMargin = local.yp;
        YuvImageRenderer render = VideoRendererGui.create(params, RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                isMirror, setRendererEvents(local));
        local.reset(render, RtcClient.createVideoRenderer(stream, render));
        local.head(local.audio, 0);
        toggleHead(local.hd, local.audio);
        RtcUtil.switchVideoTrack(canPush() && !local.audio);
        RtcUtil.switchAudioTrack(canPush() && !local.mute);
        publish();
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String cmd) {
        if (destroyed) return;
        String type = getPeerType(cmd);
        if (!TYPE_AUDIO.equals(type) && !TYPE_VIDEO.equals(type)) return;
        TalkInfo info = getRemoteTalk(getSubSid(cmd, true));
        if (info == null) return;
        if (TYPE_VIDEO.equals(type)) {
            if (isOpeningDrawpad) {
                videoPeers.remove(info.subsid);
                removePeer(cmd);
                return;
            }
            info.audio = false;
            updateRosterOnUi(stream, info);
        }
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String cmd) {
        if (destroyed || !joined) return;
        if (TYPE_PUSH.equals(getPeerType(cmd))) {
            if (canPush() && RtcUtil.isConnected()) createPeer(cmd);
            return;
        }
        final TalkInfo info = getRemoteTalk(getSubSid(cmd, true));
        if (info != null && TYPE_VIDEO.equals(getPeerType(cmd))) {
            if (info.cb != null) RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) info.cb);
            info.reset(null, null);
            info.head(true, info.audio ? 1f : 0.2f);
            toggleHead(info.hd, true);
        }
        String subsid = getSubSid(cmd, true);
        boolean wanted = TYPE_VIDEO.equals(getPeerType(cmd)) ? videoPeers.containsKey(subsid) : audioPeers.containsKey(subsid);
        if (wanted && TextUtils.equals(streams.get(subsid), getStreamUrl(cmd))) {
            if (RtcUtil.isConnected()) {
                createPeer(cmd);
            } else {
                final String peerId = cmd;
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        onReconnectPeer(this, peerId);
                    }
                }, 2000);
            }
        }
    }

    /** 连接断开的成员流, 网络恢复后重新建立 */
    public void onReconnectPeer(Runnable task, String subsid) {
        if (destroyed) return;
        if (RtcUtil.tryPing(true)) {
            if (!RtcUtil.containsPeer(subsid)) createPeer(subsid);
        } else {
            RtcUtil.check();
            TaskDispatcher.post(task, 5000);
        }
    }

    @Override
    protected void onStatusOfReport(final String report) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                String[] items = report.split("\t");
                for (int i = 0; i + 6 < items.length; i += 7) {
                    if (!"audio".equals(items[i + 2])) continue;
                    int level;
                    try {
                        level = Integer.parseInt(items[i + 6]);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (Boolean.parseBoolean(items[i + 1])) {
                        mInputView.updateMicAudioLevel(level);
                        onUpdateAudioLevel(getLocalTalk(), level);
                    } else {
                        onUpdateAudioLevel(getRemoteTalk(getSubSid(items[i], true)), level);
                    }
                }
            }
        });
    }

    @Override
    protected void onStatusOfOthers(int state, final String param) {
        if (state == 1008 && cameraCombiner != null && cameraCombiner.isNeedDrawpad()) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    removeAllVideoStreams(true);
                }
            });
        }
        super.onStatusOfOthers(state, param);
        switch (state) {
            case 2000:
                adjustUserTalkLayout(param.split("\t"));
                break;
            case 1023: // 成员的麦克风状态
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        String[] split = param.split("\t");
                        if (split.length < 3) return;
                        TalkInfo ti = getRemoteTalkByUid(split[0]);
                        if (ti == null) {
                            muteMap.put(split[0], Boolean.parseBoolean(split[2]));
                            return;
                        }
                        ti.mute = Boolean.parseBoolean(split[2]);
                        setSpeakerMic(ti);
                    }
                });
                break;
            case 1028: // 全员静音
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mLive.isModerator() || mLive.isAdmin() || !RtcUtil.enableAudioTrack()) return;
                        switchMute(true);
                        String[] split = param == null ? new String[0] : param.split("\t");
                        if (split.length > 1) {
                            CommonUtil.toast(String.format("%s开启全员静音，如需发言请点击麦克风按钮", split[1]));
                        }
                    }
                });
                break;
            case 1027: // 字幕
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        showSubtitle(param);
                    }
                });
                break;
        }
    }

    @Override
    public void switchCamera() {
        super.switchCamera();
        rtcThird.switchCamera();
    }
    //endregion

    //region Input listener
    @Override
    public void send(String message, JsonModal options) {
        if (TextUtils.isEmpty(message)) return;
        JsonModal data = new JsonModal(false);
        data.put("ctype", 0);
        data.put("content", message);
        if (options != null) data.putNotCast("extras", options.toGeneric());
        ChatUtil.send(mLive.getUid(), LiveUtil.getEid(), data);
        addComment(getLocalTalk().name, message);
    }

    @Override
    public void onKeyboard(boolean show, int height) {
        if (llComments == null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) llComments.getLayoutParams();
        Object base = llComments.getTag();
        if (base == null) {
            base = params.bottomMargin;
            llComments.setTag(base);
        }
        params.bottomMargin = (Integer) base + (show ? height : 0);
        llComments.setLayoutParams(params);
    }

    @Override
    public void onAudiences() {
        onViewShowTime = timeCount;
        mInputView.showRedDot(false);
        JsonModal head = new JsonModal(false);
        head.put("text", mLive.isMeeting() ? "参会人员" : "观众");
        head.push(AuxiLiveBottomView.HEAD_CLOSE, false);
        head.pop();
        String view = mLive.isMeeting() ? AuxiLiveMeetingAudienceView.class.getSimpleName()
                : AuxiLiveAudienceView.class.getSimpleName();
        mLive.openMenu(core, view, head, true);
    }

    @Override
    public void onTalkSetting() {
        onViewShowTime = timeCount;
        mInputView.showRedDot(false);
        mLive.openMenu(core, AuxiLiveAudienceTalkSettingView.class.getSimpleName(), "连线设置", false);
    }

    @Override
    public void onTalk() {
        onViewShowTime = timeCount;
        int mode = mInputView.getTalkMode();
        if (mode == -1) {
            CommonUtil.toast("主播未开启连线");
            return;
        }
        if (mLive.isLinking(mLive.getUid())) {
            positiveLinkDialog = AssistUtil.buildDialog(main).setMessage("确定结束连线吗？")
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onStopLinkStart", null,
                                    null, "onStopLinkEnd", new Class[]{int.class}));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).create();
            positiveLinkDialog.show();
            return;
        }
        JsonModal args = new JsonModal(false);
        args.put("mode", mode == 0 ? 0 : 1);
        args.put("audio", getLocalTalk().audio);
        args.put("entry", "link");
        mLive.openMenu(core, AuxiLiveLinkView.class.getSimpleName(), null, false, false, args);
    }

    @Override
    public void onMore() {
        onViewShowTime = timeCount;
        JsonModal args = new JsonModal(false);
        args.put("entry", "more_event");
        args.put("enableCam", RtcUtil.enableVideoTrack());
        args.put("self_mute", !RtcUtil.enableAudioTrack());
        args.put("speakOn", speakOn);
        args.put("layer", layer);
        args.put("shareScreen", cameraCombiner != null && cameraCombiner.getMode() == 2);
        args.put("camOnly", false);
        args.put("isRecording", cameraCombiner != null && cameraCombiner.isRecording());
        args.put("isLinking", mLive.isLinking(mLive.getUid()));
        mLive.openMenu(core, AuxiLiveMoreView.class.getSimpleName(), null, false, false, args);
    }

    /** 更多菜单和底部按钮的操作 */
    private void onMoreEvent(int type) {
        switch (type) {
            case 0: // 摄像头
                if (cameraCombiner != null && cameraCombiner.getMode() == 2) return;
                clickEnableCamera();
                mInputView.setSwitchCamStatus(RtcUtil.enableVideoTrack());
                break;
            case 1: // 镜头反转
                switchCamera();
                break;
            case 2: // 静音
                switchMute(RtcUtil.enableAudioTrack());
                break;
            case 3: // 白板
                if (cameraCombiner != null) {
                    removeAllVideoStreams(true);
                    cameraCombiner.openDrawpad();
                }
                break;
            case 5: // 清屏
                toggleView(false);
                break;
            case 10: // 结束直播/挂断
                leave();
                break;
            case 11: // 开始/停止直播
                TaskDispatcher.push(new TaskSafeRef(this, "onLiveStart", new Class[]{String.class},
                        new Object[]{mLive.isLiving() ? "stop" : "start"}, "onLiveEnd", new Class[]{int.class, String.class}));
                break;
            case 12: // 扬声器
                speakOn = !speakOn;
                RtcUtil.setSpeakerMute(!speakOn);
                break;
            case 14: // 共享屏幕
                if (cameraCombiner == null) return;
                if (cameraCombiner.getMode() == 2) cameraCombiner.stopSharing();
                else cameraCombiner.startCapture(true);
                break;
            case 15: // 录制
                if (cameraCombiner != null) cameraCombiner.rollRecord();
                break;
        }
    }

    /** 摄像头开关: 按钮在底部栏(AuxiLiveInputView), 页面中没有通话页的按钮 */
    @Override
    protected void clickEnableCamera() {
        boolean disabled = onEnableVideoTrack();
        TalkInfo ti = getLocalTalk();
        if (ti == null) return;
        if (disabled) ti.head(true, 0);
        toggleHead(ti.hd, disabled);
        ti.audio = disabled;
        onSwitchVideoTrack(disabled ? 1 : 0);
    }

    private void switchMute(boolean mute) {
        RtcUtil.switchAudioTrack(!mute);
        getLocalTalk().mute = mute;
        if (joined) RtcUtil.switchMute(getSid(), mute);
        setSpeakerMic(getLocalTalk());
    }

    @Override
    protected void onSwitchVideoTrack(int state) {
        super.onSwitchVideoTrack(state);
        if (joined) RtcUtil.switchAudio(getSid(), getLocalTalk().audio ? 1 : 0);
    }
    //endregion

    //region Messages
    @Override
    public void onMessage(View cxtView, String data, String cmd) {
        if (TextUtils.equals(cmd, "loaded")) {
            initRender();
        } else if (TextUtils.equals(cmd, "back")) {
            if (main.baseLayout.getTopList().size() > 0) {
                main.baseLayout.removeTopView(-1);
            } else {
                handleBack(true);
            }
        } else if (TextUtils.equals(cmd, "liveBack")) {
            if (main.baseLayout.getTopList().size() > 0) main.baseLayout.removeTopView(-1);
        } else if (TextUtils.equals(cmd, "direction")) {
            updateDirection(data);
        } else if (TextUtils.equals(cmd, "more_event")) {
            if (data != null) onMoreEvent(Integer.parseInt(data));
        } else if (TextUtils.equals(cmd, "switch_chat")) {
            hideComments = Boolean.parseBoolean(data);
            if (llComments != null) llComments.setVisibility(hideComments || !viewShown ? View.INVISIBLE : View.VISIBLE);
        } else if (TextUtils.equals(cmd, "adjust_keyboard")) {
            main.baseLayout.post(data, "$t:-1.adjust_keyboard");
        } else if (TextUtils.equals(cmd, "select_layer")) {
            if (data == null) return;
            layer = Integer.parseInt(data);
            changeResolution(layer == 0 ? 1 : 2);
        } else if (TextUtils.equals(cmd, "select_share")) {
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    final Object[] link = (Object[]) onShareStart();
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            onShareEnd((JsonModal) link[0]);
                        }
                    });
                }
            });
        } else if (TextUtils.equals(cmd, "link")) {
            if (data != null) mInputView.setTalk(Integer.parseInt(data));
        } else if (TextUtils.equals(cmd, "adjust_camera")) {
            isMirror = !Boolean.parseBoolean(data) && RtcUtil.RTC_FRONT;
        } else if (TextUtils.equals(cmd, "open_lite_app")) {
            if (data != null) FixUtil.openDrawpad(core, getSid());
        } else if (TextUtils.equals(cmd, "close_drawpad") || TextUtils.equals(cmd, "close_lite_app")) {
            isOpeningDrawpad = false;
            if (!getLocalTalk().audio) onSwitchVideoTrack(0);
            onMoveColumn(gridAuxi != null ? gridAuxi.getPageIndex() : 0);
        } else if (TextUtils.equals(cmd, "open_drawpad")) {
            removeAllVideoStreams(true);
        } else if (TextUtils.equals(cmd, "remove_audience")) {
            TalkInfo ti = getRemoteTalkByUid(data);
            if (ti != null) removeRosterOnUi(ti);
        } else if (cmd != null && !cmd.startsWith("$")) {
            // 面板中选择的结果交给下层面板
            main.baseLayout.post(data, "$t:-1." + cmd);
        }
    }

    @Override
    public void onClick(View view) {
        onViewShowTime = timeCount;
        switch (view.getId()) {
            case R.id.iv_shrink:
                openShrink();
                break;
            case R.id.iv_close:
                leave();
                break;
            default:
                handleClick(view);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /** 离开房间 */
    private void leave() {
        if (mLive.isModerator() && mLive.isLiving()) {
            TaskDispatcher.push(new TaskSafeRef(this, "onLiveStart", new Class[]{String.class},
                    new Object[]{"stop"}, "onLiveEnd", new Class[]{int.class, String.class}));
        }
        if (!mLive.isMeeting() && mLive.isLinking(mLive.getUid())) {
            TaskDispatcher.push(new TaskSafeRef(this, "onStopLinkStart", null,
                    null, "onStopLinkEnd", new Class[]{int.class}));
        }
        main.finish();
    }

    /** 房间的推送动作 */
    public void receiveData(String str, String method) {
        final JsonModal extras = new JsonModal(str);
        if ("link".equals(method)) {
            String who = extras.optString("uid");
            boolean mine = TextUtils.equals(who, mLive.getUid());
            if (!mine) {
                if (mLive.isModerator() || mLive.isAdmin()) mInputView.showRedDot(true);
                main.baseLayout.post(str, "$t:-1.update-link");
                return;
            }
            String verb = extras.optString("method");
            if ("DELETE".equals(verb)) {
                stopLink(false);
            } else if ("PUT".equals(verb) || "POST".equals(verb)) {
                if (mInputView.getTalkMode() == 1) {
                    // 申请已通过
                    autoLinkDialog = AssistUtil.buildDialog(main).setMessage("连线申请已通过，是否开始连线？")
                            .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(android.content.DialogInterface dialog, int which) {
                                    TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onCreateLinkStart",
                                            new Class[]{String.class, boolean.class}, new Object[]{LiveUtil.getEid(), true},
                                            "onCreateLinkEnd", new Class[]{int.class, JsonModal.class, boolean.class}));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).create();
                    autoLinkDialog.show();
                } else {
                    // 主持人的邀请
                    JsonModal args = new JsonModal(false);
                    args.put("mode", 2);
                    args.put("audio", extras.optInt("mode") == 1);
                    args.put("entry", "link");
                    mLive.openMenu(core, AuxiLiveLinkView.class.getSimpleName(), null, false, false, args);
                }
            }
        } else if ("block".equals(method)) {
            if (!TextUtils.equals(extras.optString("uid"), mLive.getUid())) return;
            boolean blocked = !"0".equals(extras.optString("flag"));
            mLive.setSession("muteChat", blocked);
            mInputView.setMute();
            main.baseLayout.post("muteChat", "$t:-1.update-block");
        } else if ("control".equals(method)) {
            for (java.util.Iterator<?> it = extras.keys(); it.hasNext(); ) {
                String key = String.valueOf(it.next());
                if ("action".equals(key)) continue;
                Object value = extras.opt(key);
                if (value instanceof String && ((String) value).matches("-?\\d+")) value = Integer.parseInt((String) value);
                mLive.setSession(key, value);
                main.baseLayout.post(key, "$t:-1.update-live");
            }
            if (extras.exist("living")) {
                main.baseLayout.post(null, mLive.isLiving() ? "$t:-1.start-live" : "$t:-1.stop-live");
            }
            if ("1".equals(extras.optString("close"))) {
                CommonUtil.toast(mLive.isMeeting() ? "会议已结束" : "直播已结束");
                main.finish();
                return;
            }
            if (extras.exist("linkFlag") && mInputView.getTalkMode() != 1) {
                mInputView.setTalk(mLive.getSession().optInt("linkFlag") == 0 ? -1 : 0);
            }
            mInputView.setMute();
            mInputView.updateInputView();
            updateSubtitles();
            if (mLive.getSession().optBoolean("avc")) addMoreLayoutBtn();
        }
    }

    /** 房间内的聊天消息 */
    public void receiveMsg(JsonModal room) {
        String from = room.optString("from_uid");
        if (TextUtils.equals(from, mLive.getUid())) return;
        String content = room.optString("content");
        if (content == null) return;
        addComment(getValidName(from), content);
    }

    private void addComment(final String name, final String content) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (llComments == null || destroyed) return;
                TextView tv = new TextView(llComments.getContext());
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setText(String.format("%s：%s", name == null ? "" : name, content));
                llComments.addView(tv);
                while (llComments.getChildCount() > MAX_COMMENTS) llComments.removeViewAt(0);
            }
        });
    }

    /** 推送通道重连后刷新房间状态 */
    public void reconnected() {
        if (destroyed) return;
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                final JsonModal live = main.getMainHttp().reqModal("live", new String[]{LiveUtil.getEid()}, null);
                if (live == null) return;
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed) return;
                        if (live.optInt("status") != 1) {
                            CommonUtil.toast(mLive.isMeeting() ? "会议已结束" : "直播已结束");
                            main.finish();
                            return;
                        }
                        if (live.asModal("control") != null) {
                            String control = live.toString();
                            live.pop();
                            receiveData(new JsonModal(control).optModal("control").toString(), "control");
                        }
                    }
                });
            }
        });
    }
    //endregion

    //region Tasks
    /** 开始或停止直播 */
    public Object onLiveStart(String mode) {
        String path = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/control?",
                new String[]{"action", mode});
        int code = main.getMainHttp().reqCode("live", new String[]{path}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        return new Object[]{code, mode};
    }

    public void onLiveEnd(int code, String mode) {
        if (code != 0 && code != 2) {
            CommonUtil.toast("操作失败");
            return;
        }
        boolean living = "start".equals(mode);
        mLive.setSession("living", living);
        main.baseLayout.post(null, living ? "$t:-1.start-live" : "$t:-1.stop-live");
        CommonUtil.toast(living ? "直播已开始" : "直播已停止");
    }

    /** 结束自己的连线 */
    public Object onStopLinkStart() {
        int code = main.getMainHttp().reqCode("live", new String[]{LiveUtil.getEid() + "/link"},
                new NetReqParam("DELETE", null), 2);
        return new Object[]{code};
    }

    public void onStopLinkEnd(int code) {
        if (code == 0 || code == 2) stopLink(true);
        else CommonUtil.toast("网络好像有问题，请稍后再试");
    }

    /** 停止推流, 回到观众状态 */
    protected void stopLink(boolean reopenWhenExit) {
        mLive.setLinking(mLive.getUid(), false);
        removePeer(getPeerId(TYPE_PUSH, getSid(), null));
        RtcUtil.switchVideoTrack(false);
        RtcUtil.switchAudioTrack(false);
        if (mInputView != null) {
            mInputView.setTalk(mLive.getSession().optInt("linkFlag") == 0 ? -1 : 0);
            if (reopenWhenExit) mInputView.updateInputView();
        }
    }

    /** 举报评论 */
    public Object onAdviceStart(String cmd) {
        JsonModal send = new JsonModal(false);
        send.put("type", "live");
        send.put("eid", LiveUtil.getEid());
        send.put("content", cmd);
        int code = main.getMainHttp().reqCode("cust.advice", LangUtil.toParams(send.toGeneric()),
                new NetReqParam("POST", null), 2);
        return new Object[]{code};
    }

    public void onAdviceEnd(int code) {
        CommonUtil.toast(code == 0 ? "举报成功" : "举报失败");
    }

    /** 接受连线, next时开始推流 */
    public Object onCreateLinkStart(String eid, boolean next) {
        JsonModal result = new JsonModal(false);
        int code = main.getMainHttp().reqCode("live", new String[]{eid + "/link"}, new NetReqBody("PUT", null), NetClient.AUXI_TEXT);
        result.put("eid", eid);
        return new Object[]{code, result, next};
    }

    public void onCreateLinkEnd(int code, JsonModal result, boolean next) {
        if (code != 0 && code != 2) {
            CommonUtil.toast("连线失败");
            mInputView.setTalk(0);
            return;
        }
        mLive.setLinking(mLive.getUid(), true);
        mInputView.setTalk(2);
        if (next) {
            RtcUtil.switchVideoTrack(!getLocalTalk().audio);
            RtcUtil.switchAudioTrack(!getLocalTalk().mute);
            if (RtcUtil.getLocalMediaStream() != null) publish();
        }
    }

    /** 主持人断开成员的连线 */
    public Object onCutLinkStart(String sid) {
        int code = main.getMainHttp().reqCode("live", new String[]{LiveUtil.getEid() + "/link/" + sid},
                new NetReqParam("DELETE", null), 2);
        return new Object[]{code};
    }

    public void onCutLinkEnd(int code) {
        if (code != 0 && code != 2) CommonUtil.toast("操作失败");
    }

    /** 修改活动设置的结果 */
    public void onModifyEvent(Object avc) {
        if (avc == null) {
            CommonUtil.toast("修改失败");
            return;
        }
        if (mLive.getSession().optBoolean("avc")) addMoreLayoutBtn();
        updateSubtitles();
        mInputView.setMute();
    }

    /** 生成分享链接 */
    public Object onShareStart() {
        JsonModal param = new JsonModal(false);
        String eid = LiveUtil.getEid();
        String url = String.format("%s?eid=%s%s", FixUtil.getLiveUrl(), eid, mLive.isMeeting() ? "&attend=1" : "");
        int state = main.getMainHttp().reqData("link", new String[]{NetA2Mapper.encodeUrl(url)},
                new NetReqParam("POST", null), param);
        return new Object[]{state == 0 ? param : null};
    }

    public void onShareEnd(JsonModal link) {
        if (link == null) {
            CommonUtil.toast("生成分享链接失败，请稍后再试");
            return;
        }
        JsonModal session = mLive.getSession();
        JsonModal card = new JsonModal(false);
        card.put("name", session.optString("initiatorName"));
        card.put("title", session.optString("title"));
        if (mLive.isMeeting()) card.put("code", session.optString("accessCode"));
        card.put("datetime", session.optString("begin", ""));
        card.put("surl", link.optString("surl"));
        card.put("eid", LiveUtil.getEid());
        card.put("liveFlag", session.optInt("liveFlag") == 2);
        if (mLive.isMeeting()) {
            mLive.openMenu(core, AuxiLiveMeetingShareCardView.class.getSimpleName(), null, false, false, card);
        } else {
            FixUtil.openPage(core, AuxiLiveShareCardPage.class, "直播二维码", card);
        }
    }
    //endregion
}
