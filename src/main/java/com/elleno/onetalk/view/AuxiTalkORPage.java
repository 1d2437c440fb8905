/*
 * Runs a one-to-one WebRTC call page on top of the inherited talk presenter. It publishes the own
 * stream as a "p:" peer and pulls the other party's stream as separate "a:" and "v:" peers, keyed
 * by a stream URL that arrives in tab-separated status records. Most lifecycle and call callbacks
 * forward to the superclass's do* methods. This class adds renderer placement, track volume,
 * retrying after a stream drops, debug statistics and handing the remote URL through the shrink
 * window. The local preview fills the surface until remote video arrives and then moves to a small
 * top-right inset. Peer creation and removal are queued through RtcUtil.post rather than run on
 * the calling thread.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.RtcWrapper;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class AuxiTalkORPage extends TalkSingl3Presenter implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener {
    /**
     * Positions and sizes are in percent of the render surface, as VideoRendererGui.update(x, y,
     * w, h) takes them; while connecting the preview spans 0..100 on both axes, once connected it
     * is a 25x25 box starting at (72, 3), so its right edge sits at 97.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 3;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    /**
     * Prefixes put in front of a payload or stream URL to form a peer id for
     * createPeer/removePeer; callback uids are tested against TYPE_PUSH to tell the own publishing
     * peer from pulled ones.
     */
    private static final String TYPE_AUDIO = "a:";
    private static final String TYPE_PUSH = "p:";
    private static final String TYPE_VIDEO = "v:";

    /**
     * Set from stream status records or from shrink data, and reset to null when the matching
     * stream reports stop; remoteUid and remoteName are only written together with a new URL.
     */
    private String remoteStreamUrl;
    private String remoteUid;
    private String remoteName;
    private CameraCombiner cameraCombiner;

    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;

    private VideoRenderer localRenderObj;
    private VideoRenderer remoteRenderObj;
    private TextView mTvStats;
    private RtcStats mStats;

    /**
     * 初始化加载
     *
     * @param session 会话上下文
     */
    @Override
    public View onLoad(Object main, int width, int height, JsonModal session) {
        // The session is applied and rendered before withShrink is checked, so createThrid only
        // runs when withShrink returns false; both paths return the same core view.
        init(main, width, height, session);
        withSession(session);
        renderSynOrCall(session);
        if (withShrink(session)) {
            return core;
        }
        createThrid(session);
        return core;
    }

    @Override
    public void onCreate() {
        doCreate();
    }

    @Override
    public void onDestroy() {
        doDestroy();
    }

    @Override
    public void onPause() {
        doPause();
    }

    @Override
    public void onResume() {
        doResume();
    }

    @Override
    public String onSession() {
        return payload;
    }

    @Override
    public boolean onVerify(String id) {
        // Matches only the exact payload string; a null id gives false instead of throwing.
        return id != null && id.equals(payload);
    }

    @Override
    public void onUpdate(String id, int mode, boolean really) {
        doUpdate();
    }

    @Override
    public boolean onCallAck(String fromUid, String fromName, String sub) {
        return doCallAck(fromUid, fromName, sub);
    }

    @Override
    public boolean onCallSyn(String expect, String id, int mode) {
        // This page refuses every incoming sync request.
        return false;
    }

    @Override
    public void onCallOut(String id, String action) {
        doCallOut(id, action);
    }

    @Override
    public void onCallStatus(int code, String uid) {
        // Code 0 is forwarded only for uids with the push prefix, while any nonzero code is
        // forwarded for all uids; a null uid with code 0 would throw here.
        if (code == 0 && !uid.startsWith(TYPE_PUSH)) {
            return;
        }
        doCallStatus(code, uid);
    }

    @Override
    public void onLocalStream(MediaStream stream) {
        // A renderer is attached only when the stream has video, but the preview is reset to the
        // full connecting layout whenever hasRender is set, including for audio-only streams.
        if (hasRender) {
            if (stream.videoTracks.size() > 0) {
                localRenderObj = RtcClient.createVideoRenderer(stream, localRender);
            }
            VideoRendererGui.update(localRender,
                    LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                    LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
                    scalingType, false);
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String uid) {
        // Gain is applied only when RTC_GAIN is at least 0.01 and rtcThird.enableSpeakOn() returns
        // true, and then every audio track of the stream gets that same volume.
        if (RtcUtil.RTC_GAIN >= 0.01 && stream.audioTracks.size() > 0 && rtcThird.enableSpeakOn()) {
            for (AudioTrack audioTrack : stream.audioTracks) {
                audioTrack.setVolume(RtcUtil.RTC_GAIN);
            }
        }
        // Only a stream with video changes the layout: remote video fills the width centered and
        // the local preview shrinks to the connected inset; audio-only remote streams leave both
        // renderers where they are.
        if (hasRender && stream.videoTracks.size() > 0) {
            remoteRenderObj = RtcClient.createVideoRenderer(stream, remoteRender);
            VideoRendererGui.update(remoteRender,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
                    scalingType, false);
            VideoRendererGui.update(localRender,
                    LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                    LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                    scalingType, false);
        }
        doAddRemoteStream(uid);
    }

    /**
     * Called by reflection from the TaskReflex queued in onRemoveRemoteStream, with task being
     * that same TaskReflex so a failed attempt can post it again. Only URLs containing the payload
     * or the current remoteStreamUrl are handled. The retries stop when the activity finishes,
     * when the peer already exists, or when it has been recreated.
     */
    public void onReconnectPeer(final Runnable task, final String streamUrl) {
        // Once the activity is finishing, tryPing(false) is called and nothing is rescheduled,
        // which ends the retry chain.
        if (main.isFinishing()) {
            RtcUtil.tryPing(false);
            return;
        }
        if (streamUrl.contains(payload) || (remoteStreamUrl != null && streamUrl.contains(remoteStreamUrl))) {
            // When tryPing(true) fails, RtcUtil.check runs and the same task is retried after 5000
            // ms.
            if (RtcUtil.tryPing(true)) {
                if (RtcUtil.containsPeer(streamUrl)) {
                    return;
                }
                createPeer(streamUrl);//重构连接
            } else {
                RtcUtil.check();
                TaskDispatcher.post(task, 5000);
            }
        }
    }

    @Override
    public void onRemoveRemoteStream(final MediaStream stream, String uid) {
        if (main.isFinishing()) {
            return;
        }
        // The renderer is detached only for pulled peers, and a pulled peer with a null stream
        // returns without scheduling a retry; the push peer always reaches the retry below, even
        // with a null stream.
        if (!uid.startsWith(TYPE_PUSH)) {
            if (stream == null) {
                return;
            }
            if (remoteRenderObj != null) {
                if (stream.videoTracks.size() > 0) {
                    RtcClient.removeVideoRenderer(stream, remoteRenderObj);
                }
                remoteRenderObj = null;
            }
        }
        //重连修补
        final TaskReflex task = new TaskReflex(this, "onReconnectPeer");
        task.types(new Class[]{Runnable.class, String.class});
        task.datas(new Object[]{task, uid});
        TaskDispatcher.post(task, 2000);
    }

    @Override
    protected void makeMeeting() {
        // The extras values are read only for the log line; ofModal and pop stay paired so that
        // the reads happen between them.
        if (session != null) {
            session.ofModal("extras");
            String access = session.optString("otAccessCode");
            String pin = session.optString("otPinCode");
            session.pop();
            core.log.d("join call (" + access + "/" + pin + ")", Logger.LEVEL_INFO);
        }
        // The own push peer is always created; the remote URL is pulled only once it is known,
        // with video skipped on audio calls and audio always requested.
        createPeer(TYPE_PUSH + payload);
        if (!TextUtils.isEmpty(remoteStreamUrl)) {
            if (!isAudio) {
                createPeer(TYPE_VIDEO + remoteStreamUrl);
            }
            createPeer(TYPE_AUDIO + remoteStreamUrl);
        }
    }

    @Override
    public void run() {
        handleMsg();
    }

    @Override
    public void onClick(View view) {
        // tv_time has no action of its own here; unknown ids fall through to handleClick.
        switch (view.getId()) {
            case R.id.tv_time:
                break;
            case R.id.iv_speaker:
                ImageView button = (ImageView) view;
                OneRtc.selectDevice(rtcThird, main, button, R.drawable.talk_speaker_active, R.drawable.talk_speaker, true);
                break;
            case R.id.iv_scale:
                // Without a remote renderer the click returns before the tag is flipped, so the
                // button state stays unchanged.
                if (remoteRender == null) {
                    return;
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) remoteRender).getLayoutParams();
                // The tag holds Boolean.TRUE while the remote view is in wrap/fit mode; a click
                // switches to ASPECT_FILL with the current params, and the next click restores
                // WRAP_CONTENT, centered and ASPECT_FIT.
                if (view.getTag() == Boolean.TRUE) {
                    view.setTag(Boolean.FALSE);
                    ((ImageView) view).setImageResource(R.drawable.talk_scale_fit);
                    VideoRendererGui.update(remoteRender, params, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
                } else {
                    view.setTag(Boolean.TRUE);
                    ((ImageView) view).setImageResource(R.drawable.talk_scale_full);
                    //自适应100%
                    params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.CENTER;
                    VideoRendererGui.update(remoteRender, params, RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
                }
                break;
            default:
                handleClick(view);
                break;
        }
    }

    /**
     * Swaps width and height for a rotation, but only for positive pixel sizes, because
     * MATCH_PARENT and WRAP_CONTENT are negative and such views are left as they are.
     */
    private void rotateRender(View v) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (params.width > 0 && params.height > 0) {
            int p = params.width;
            params.width = params.height;
            params.height = p;
            // A view at the origin swaps its size and, when the window has a tint bar, trades the
            // tint height from height to width; an inset view with margins and no right margin is
            // anchored to the right instead.
            if (params.leftMargin == 0 && params.topMargin == 0) {
                if (main.containTint()) {
                    int th = main.getTintHeight();
                    params.height -= th;
                    params.width += th;
                }
            } else if (params.rightMargin == 0) {
                // Example: height 100 and leftMargin 20 give rightMargin = 100/0.25 - 100 - 20 =
                // 280; the old topMargin then becomes the leftMargin.
                params.rightMargin = Math.round(params.height / 0.25f - params.height - params.leftMargin);
                params.gravity = Gravity.RIGHT;
                params.leftMargin = params.topMargin;
            }
            v.setLayoutParams(params);
        }
    }

    @Override
    public void onMessage(View view, String data, final String command) {
        // Commands come in as strings: "loaded" creates the renderers once the layout exists,
        // "direction" rotates both renderers, and "close_drawpad" turns camera input back on for
        // video calls.
        if (TextUtils.equals(command, "loaded")) {
            //此时界面已经初始化
            initRender();
        } else if (TextUtils.equals(command, "back")) {
            //back 不做处理
        } else if (TextUtils.equals(command, "direction")) {
            if (localRender != null) {
                rotateRender((View) localRender);
            }
            if (remoteRender != null) {
                rotateRender((View) remoteRender);
            }
        } else if (TextUtils.equals(command, "close_drawpad")) {
            if (!isAudio) {
                RtcUtil.switchVideoTrack(true);//开启输入
            }
        } else if (TextUtils.equals(command, "rtc_statistics")) {
            // "open" creates the stats collector on first use with mode 1 and starts gathering;
            // "close" stops gathering and gives focus back to the top view.
            if (TextUtils.equals(data, "open")) {
                if (mStats == null) {
                    mStats = new RtcStats(0);
                    mStats.setMode(1);
                }
                mStats.setGatherInfo(true);
            } else if (TextUtils.equals(data, "close")) {
                if (mStats != null) {
                    mStats.setGatherInfo(false);
                }
                View current = main.baseLayout.getTopView(0, false);
                if (current != null) {
                    current.requestFocus();
                }
            }
        } else if (TextUtils.equals(command, "speaker")) {
            // Data "1" switches the speaker icon and the audio gain on, and any other value
            // switches both off.
            ImageView button = (ImageView) core.findViewById(R.id.iv_speaker);
            if (button != null) {
                button.setImageResource("1".equals(data) ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
            }
            boolean gain = "1".equals(data);
            RtcUtil.switchAudioGain(gain);
        }
    }

    @Override
    protected void createRender() {
        super.createRender();
        // The remote renderer starts full width and centered, and the local one starts at the full
        // 0,0,100,100 connecting layout that onLocalStream uses.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        remoteRender = VideoRendererGui.create(lp, scalingType, false);
        localRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, false);
        if (RtcUtil.RTC_ROTATE) {
            main.startOrientation();
            main.setRotateScreen(true);
        }
    }

    @Override
    protected void delayCalling() {
        // A null baseLayout means the page is no longer laid out, so nothing is done.
        if (main.baseLayout == null) {
            return;
        }
        // When connected this takes the same path as bindCallback; otherwise the alert stops, a
        // toast reports that the server can't be reached, sendToChat(2) runs and the page
        // finishes.
        if (rtcThird.isConnected()) {
            if (session != null) {
                waitMeet = true;
            }
            onBindCallback();
            startDelayAlert();
        } else {
            stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            sendToChat(2);
            main.finish();
        }
    }

    @Override
    protected void bindCallback() {
        // Video is requested only when the call is not audio-only.
        rtcThird.bind(this, !isAudio);
        RtcUtil.bind(new RtcWrapper(rtcThird), !isAudio);
        startWaitAnswer();
        // There are three paths: a sync call rings, a connected client goes straight to binding
        // with a delay alert, and otherwise audio focus is taken before startDelayCalling.
        if (isSyn) {
            OneRtc.requestAudioFocus(rtcThird);
            startCallAlert();
        } else if (rtcThird.isConnected()) {
            if (session != null) {
                waitMeet = true;
            }
            onBindCallback();
            startDelayAlert();
        } else {
            OneRtc.requestAudioFocus(rtcThird);
            startDelayCalling();
        }
    }

    @Override
    protected void onStartTimer() {
        if (RtcUtil.RTC_ROTATE) {
            main.startOrientation();
            main.setRotateScreen(true);
        }
    }

    @Override
    protected void onInitTalkView() {
        toggleScaleView();
        toggleShareView();
    }

    private void toggleScaleView() {
        // Audio calls drop the scale button; video calls add it beside iv_shrink, which must exist
        // here because its layout params are copied.
        if (isAudio) {
            ImageView button = (ImageView) core.findViewById(R.id.iv_scale);
            if (button != null) {
                core.removeView(button);
            }
        } else {
            ImageView f = (ImageView) core.findViewById(R.id.iv_shrink);
            ImageView scale = new ImageView(main);
            FrameLayout.LayoutParams sp = AssistUtil.copyLayoutParams((FrameLayout.LayoutParams) f.getLayoutParams());
            // Example: shrink leftMargin 10 and width 40 give 10*2 + 40 = 60, one button width
            // plus one gap to the right of the shrink button.
            sp.leftMargin = sp.leftMargin * 2 + sp.width;
            scale.setId(R.id.iv_scale);
            scale.setImageResource(R.drawable.talk_scale_fit);
            scale.setOnClickListener(this);
            ViewGroup parent = (ViewGroup) f.getParent();
            parent.addView(scale, sp);
            // The final image and the TRUE tag set the fit/wrap state that onClick expects on the
            // first press.
            scale.setImageResource(R.drawable.talk_scale_full);
            scale.setTag(Boolean.TRUE);
        }
    }

    private void toggleShareView() {
        if (isAudio) {
            ImageView button = (ImageView) core.findViewById(R.id.iv_share);
            if (button != null) {
                core.removeView(button);
            }
        } else {
            cameraCombiner = new CameraCombiner(this);
            ImageView f = (ImageView) core.findViewById(R.id.iv_shrink);
            ImageView share = new ImageView(main);
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) f.getLayoutParams());
            // The share button takes the third slot: with leftMargin 10 and width 40, 10*3 + 40*2
            // = 110; its clicks go to the CameraCombiner created just before.
            sp.leftMargin = sp.leftMargin * 3 + sp.width * 2;
            share.setId(R.id.iv_share);
            share.setImageResource(R.drawable.talk_whiteboard);
            share.setOnClickListener(cameraCombiner);
            ViewGroup parent = (ViewGroup) f.getParent();
            parent.addView(share, sp);
        }
    }

    /**
     * With dispose set, the only effect is attaching this page as the tv_time listener. Otherwise
     * the first call adds a white stats label 40 scaled px from the top and starts gathering, and
     * each later call toggles gathering and the label's visibility together.
     */
    private void toggleDebugView(boolean dispose) {
        if (mTvTime == null) {
            return;
        }
        if (dispose) {
            mTvTime.setOnClickListener(this);
        } else {
            if (mTvStats == null) {
                mTvStats = new TextView(main);
                mTvStats.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                        main.getResDimensionPixelSize(R.dimen.page_content_text_size_small));
                mTvStats.setTextColor(Color.WHITE);
                mTvStats.setText("...");
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                p.topMargin = core.getScaledSize(40);
                core.addView(mTvStats, p);
                if (mStats == null) {
                    mStats = new RtcStats(0);
                }
                mStats.setGatherInfo(true);
            } else {
                mStats.setGatherInfo(!mStats.isGatherInfo());
                mTvStats.setVisibility(mStats.isGatherInfo() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onStatusOfReport(final String data) {
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                // Records are 6 tab-separated fields aligned from the end of the list, and they
                // are walked backwards so that each insertion only shifts records already done.
                // Example: 12 fields give i = 11, then 5.
                List<String> list = new ArrayList<String>(Arrays.asList(data.split("\t")));
                for (int i = list.size() - 1; i >= 5; i -= 6) {
                    // Field i-4 flags the own side: field i-5 becomes that side's uid and the name
                    // is inserted at i-4, so each record grows to 7 fields, with a default name
                    // used when the name is empty.
                    boolean isMe = Boolean.parseBoolean(list.get(i - 4));
                    String fromUid = isMe ? uid : remoteUid;
                    String fromName = isMe ? name : remoteName;
                    list.set(i - 5, fromUid);
                    if (TextUtils.isEmpty(fromName)) {
                        fromName = "匿名"; //临时用户名默认为匿名
                    }
                    list.add(i - 4, fromName);
                }
                main.baseLayout.post(TextUtils.join("\t", list), "$t:-1.talk_report");
            }
        }, 5000);
    }

    @Override
    protected void onTalkTimerLoop() {
        if (mStats != null) {
            // Statistics are polled on each timer tick only after a stats collector has been
            // created.
            RtcUtil.getAllStats(mStats);
        }
    }

    @Override
    protected void onStatusOfOthers(int mode, final String data) {
        if (cameraCombiner != null) {
            // CameraCombiner handles the status first and stops further handling when it returns
            // true.
            if (cameraCombiner.onStatusOfOthers(mode, data)) {
                return;
            }
        }
        // Mode -10 stores the data, with sid set to the payload, as the shared "payload" value and
        // then sends the reqRemoteSdp command.
        if (mode == -10) {
            //请求远程连接sdp
            JsonModal option = new JsonModal(data);
            option.put("sid", payload);
            main.setShared("payload", option);
            rtcThird.callAck("cmd", "reqRemoteSdp");
        }
    }

    /**
     * 即时会议推流与拉流
     */
    @Override
    protected void onStatusOfStream(String data) {
        // A leading "@" marker is dropped before splitting.
        if (data.startsWith("@")) {
            data = data.substring(1);
        }
        String[] array = data.split("\t");
        // Records have 5 fields, and the loop reads fields i-3 to i: stop flag, uid, name and
        // stream URL; field i-4 is not read.
        for (int i = 4; i < array.length; i += 5) {
            boolean stop = Boolean.parseBoolean(array[i - 3]);
            String fromUid = array[i - 2];
            String fromName = array[i - 1];
            String streamUrl = array[i];
            // A record that arrives before answering ends the whole loop, so every record after it
            // is ignored. Records from any uid other than the peer's (uid) are skipped.
            if (!isAnswered) {
                break;
            }
            if (!TextUtils.equals(fromUid, uid)) {
                continue;
            }
            if (stop) {
                // A stop removes both pulled peers only when it names the current URL, so stops
                // for older URLs are ignored.
                if (TextUtils.equals(streamUrl, remoteStreamUrl)) {
                    removePeer(TYPE_AUDIO + streamUrl);
                    removePeer(TYPE_VIDEO + streamUrl);
                    remoteStreamUrl = null;
                }
            } else if (!TextUtils.equals(streamUrl, remoteStreamUrl)) {
                remoteStreamUrl = streamUrl;
                remoteUid = fromUid;
                remoteName = fromName;
                if (!isAudio) {
                    createPeer(TYPE_VIDEO + streamUrl);
                }
                createPeer(TYPE_AUDIO + streamUrl);
            }
        }
    }

    /**
     * Each renderer object is cleared even when its stream is already gone, so a later call does
     * nothing. The remote stream is looked up by payload.
     */
    private void removeFrames() {
        if (localRenderObj != null) {
            MediaStream stream = RtcUtil.getLocalMediaStream();
            if (stream != null && stream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(stream, localRenderObj);
            }
            localRenderObj = null;
        }
        if (remoteRenderObj != null) {
            MediaStream stream = RtcUtil.getRemoteMediaStream(payload);
            if (stream != null && stream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(stream, remoteRenderObj);
            }
            remoteRenderObj = null;
        }
    }

    @Override
    protected void disposeRender() {
        // The renderers are detached from their streams before the renderer GUI is disposed; the
        // camera combiner is released last and cleared so that it is destroyed only once.
        super.disposeRender();
        removeFrames();
        RtcClient.disposeVideoRendererGui();
        if (cameraCombiner != null) {
            cameraCombiner.onDestroy();
            cameraCombiner = null;
        }
    }

    @Override
    protected void onRemoveOthers() {
        super.onRemoveOthers();
        // Audio focus is given up and the draw pad closed after the superclass removal.
        OneRtc.abandonAudioFocus(rtcThird);
        FixUtil.closeDrawpad();
    }

    @Override
    protected void switchRender() {
        // Switching to voice turns video off and removes the renderers; the toggle methods then
        // act on isAudio as it stands at this point, and the stats label is not created.
        RtcUtil.setVideo(false);
        //语音通话

        removeRender();
        toggleScaleView();
        toggleShareView();
        toggleDebugView(true);
        if (RtcUtil.RTC_ROTATE) {
            main.restoreOrientation();
        }
    }

    @Override
    protected boolean newShrinkWindow(JsonModal data) {
        return RtcUtil.shrinkOR(rtcThird, data);
    }

    @Override
    protected void onOpenShrink(JsonModal shrink) {
        // The remote URL travels in the shrink data so onWithShrink can restore it for
        // restoreFromShrink.
        shrink.put("streamUrl", remoteStreamUrl);
        super.onOpenShrink(shrink);
    }

    @Override
    protected void onWithShrink(JsonModal shrink) {
        super.onWithShrink(shrink);
        // optString replaces any URL learned earlier on this page.
        remoteStreamUrl = shrink.optString("streamUrl");
    }

    @Override
    protected void restoreFromShrink() {
        // The wrapper is rebound and the shrink is cleared before this page binds again as
        // callback.
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.shrink(null);
        rtcThird.bind(this);
        isShrink = false; //无缩小窗口
        // An unanswered call rings again; an answered one rebuilds its view, and for video it
        // replays the stream callbacks for the streams RtcUtil still holds.
        if (!isAnswered) {
            OneRtc.requestAudioFocus(rtcThird);
            startCallAlert();
        } else {
            if (isAudio) {
                initTalkView();
            } else {
                final MediaStream localStream = RtcUtil.getLocalMediaStream();
                if (localStream != null) {
                    onLocalStream(localStream);
                }
                // This local uid shadows the field and names the pulled video peer, "v:" plus the
                // URL.
                String uid = TYPE_VIDEO + remoteStreamUrl;
                final MediaStream remoteStream = RtcUtil.getRemoteMediaStream(uid);
                if (remoteStream != null) {
                    onAddRemoteStream(remoteStream, uid);
                }
            }
        }
    }

    /**
     * Sends an "init" peer message whose "from" is the prefixed peer id; the Runnable is queued
     * with RtcUtil.post instead of running on the caller's thread.
     */
    private void createPeer(final String streamUrl) {
        RtcUtil.post(new Runnable() {
            @Override
            public void run() {
                JsonModal jModal = new JsonModal(false);
                jModal.put("from", streamUrl);
                jModal.put("type", "init");
                RtcUtil.runPeerMessage(jModal.toGeneric());
            }
        });
    }

    private void removePeer(final String streamUrl) {
        RtcUtil.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.removePeer(streamUrl);
            }
        });
    }

    @Override
    protected String getThirdClass() {
        // Returned as a plain class-name string, so it has to match OneRtc's fully qualified name.
        return "com.elleno.onetalk.util.OneRtc";
    }

}
