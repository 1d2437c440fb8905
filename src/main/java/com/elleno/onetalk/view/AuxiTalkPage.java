/*
 * Drives a one-to-one audio or video call page on top of the shared talk presenter: onLoad starts
 * audio routing and reads the session, onCreate keeps or drops the GL video surface, and the
 * "loaded" message builds the WebRTC renderers. Local and remote MediaStreams arrive through RTC
 * callbacks and are attached to VideoRendererGui regions, with the local preview shrinking to a
 * corner once the remote stream appears. Losing the remote stream starts a reconnect loop driven
 * by delayMsg and the reconnectMs timestamp. Shrinking to a floating window saves the audio state,
 * disposes the renderers and finishes the activity, and restoreFromShrink later reattaches the
 * live streams.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AudioHelper;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSinglePresenter;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.UUID;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class AuxiTalkPage extends TalkSinglePresenter
implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback,
PageLifecycle, View.OnClickListener {

    /**
     * Created in onLoad before withShrink runs, because onWithShrink and every later audio call
     * read it.
     */
    private AudioHelper mAudioHelper;
    /**
     * Starts as fill; the scale button switches the remote view to fit only for that one update.
     */
    private RendererCommon.ScalingType scalingType;
    private GLSurfaceMock mGlsVideo;
    private CameraCombiner cameraCombiner;

    /**
     * True when the local preview is drawn mirrored; it is seeded from RtcUtil.RTC_FRONT and
     * flipped on each camera switch.
     */
    private boolean isMirror;
    /**
     * Set only after createRender succeeds and cleared in removeRender; it gates stream attachment
     * and pause or resume of the GL surface.
     */
    private boolean hasRender;

    /**
     * Drawing regions from VideoRendererGui; the *RenderObj fields below are the renderers that
     * bind those regions to a stream's video track.
     */
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;

    private VideoRenderer localRenderObj;
    private VideoRenderer remoteRenderObj;

    /**
     * Zero while no reconnect is pending; otherwise the time the remote stream was lost, which
     * changes how the connecting status and reconnect offers are handled.
     */
    private long reconnectMs;

    private TextView mTvStats;
    private RtcStats mStats;

    /**
     * Percentages of the GL surface: full screen while connecting, then a 25% inset near the top
     * right once the remote stream is shown.
     */
    private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;

    private static final int LOCAL_X_CONNECTED = 72;
    private static final int LOCAL_Y_CONNECTED = 3;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;

    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    public AuxiTalkPage() {
        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    }

    @Override
    public View onLoad(Object driver, int width, int height, JsonModal data) {
        init(driver, width, height, data);

        mAudioHelper = AudioHelper.start(main, RtcUtil.isVoipTrack());
        withSession(data);

        renderSynOrCall(data);
        withShrink(data);

        if (!isShrink) mAudioHelper.useSpOrBt(true);

        if (! isAudio) mStats = new RtcStats(60);

        return core;
    }

    @Override
    protected void onWithShrink(JsonModal data) {
        // Values saved by onOpenShrink are restored; a missing key keeps the helper's current
        // value.
        AudioHelper helper = mAudioHelper;
        helper.preAudioMode = data.optInt("preAudioMode", helper.preAudioMode);
        helper.preAudioSpeaker = data.optBoolean("preAudioSpeaker", helper.preAudioSpeaker);
    }

    /**
     * For audio the scale button is removed. For video it is placed to the right of the shrink
     * button with the same gap: with leftMargin 10 and width 40 the new margin is 10*2+40=60.
     */
    private void toggleScaleView() {
        ImageView view;
        if (isAudio) {
            view = (ImageView) core.findViewById(R.id.iv_scale);
            if (view != null) {
                core.removeView(view);
            }
        } else {
            view = (ImageView) core.findViewById(R.id.iv_shrink);
            ImageView scale = new ImageView(main);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    view.getLayoutParams();
            params = AssistUtil.copyLayoutParams(params);
            params.leftMargin *= 2;
            params.leftMargin += params.width;

            scale.setId(R.id.iv_scale);
            scale.setImageResource(R.drawable.talk_scale_fit);
            scale.setOnClickListener(this);

            ViewGroup parent = (ViewGroup) view.getParent();
            parent.addView(scale, params);
        }
    }

    /**
     * Same layout as the scale button, one slot further: margin 10 and width 40 give
     * 10*3+40*2=110. Its clicks go to the CameraCombiner, which is created here and released in
     * disposeRender.
     */
    private void toggleShareView() {
        ImageView view;
        if (isAudio) {
            view = (ImageView) core.findViewById(R.id.iv_share);
            if (view != null) {
                core.removeView(view);
            }
        } else {
            cameraCombiner = new CameraCombiner(this);

            view = (ImageView) core.findViewById(R.id.iv_shrink);
            ImageView share = new ImageView(main);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    view.getLayoutParams();
            params = new FrameLayout.LayoutParams(params);
            params.leftMargin *= 3;
            params.leftMargin += params.width * 2;

            share.setId(R.id.iv_share);
            share.setImageResource(R.drawable.talk_whiteboard);
            share.setOnClickListener(cameraCombiner);

            ViewGroup parent = (ViewGroup) view.getParent();
            parent.addView(share, params);
        }
    }

    /**
     * Called with true only to make the time label clickable. The first tap creates the stats
     * label 40 scaled units below the top and turns gathering on; each later tap flips gathering
     * and the label's visibility together.
     */
    private void toggleDebugView(boolean event) {
        if (mTvTime == null) return;

        if (event) {
            mTvTime.setOnClickListener(this);
            return;
        }

        if (mTvStats == null) {
            mTvStats = new TextView(main);
            mTvStats.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    main.getResDimensionPixelSize(R.dimen.page_content_text_size_small));
            mTvStats.setTextColor(Color.WHITE);
            mTvStats.setText("...");

            LayoutParams params;
            params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            params.topMargin = core.getScaledSize(40);
            core.addView(mTvStats, params);

            if (mStats == null) {
                // An audio call may reach this point with no stats object, so one is made here,
                // with argument 0 for audio and 60 for video.
                mStats = new RtcStats(isAudio ? 0 : 60);
            }
            mStats.setGatherInfo(true);
        } else {
            mStats.setGatherInfo(! mStats.isGatherInfo());
            mTvStats.setVisibility(mStats.isGatherInfo() ?
                    View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onInitTalkView() {
        toggleScaleView();
        toggleShareView();
        toggleDebugView(true);
    }

    @Override
    protected void onInitVideoBottom() {
        if (!RtcUtil.enableAudioTrack()) {
            ImageView button = (ImageView) core.findViewById(R.id.iv_mute);
            button.setImageResource(R.drawable.talk_mute_active);
        }
    }

    @Override
    protected void onInitAudioBottom() {
        // Both buttons start in their default look, so only the muted and earpiece states need a
        // different icon.
        if (!RtcUtil.enableAudioTrack()) {
            ImageView button = (ImageView) core.findViewById(R.id.iv_mute);
            button.setImageResource(R.drawable.talk_mute_active);
        }

        if (! mAudioHelper.isSpeakerphoneOn()) {
            ImageView button = (ImageView) core.findViewById(R.id.iv_speaker);
            button.setImageResource(R.drawable.talk_speaker);
        }
    }

    @Override
    protected void onTalkTimerLoop() {
        // Stats are polled on every fifth tick (timeCount 0, 5, 10, and so on); audio calls
        // collect all stats, video calls use getStats.
        if (mStats != null && timeCount % 5 == 0) {
            if (isAudio) {
                RtcUtil.getAllStats(mStats);
            } else {
                RtcUtil.getStats(mStats);
            }
        }
    }

    public boolean isFrontCamera() {
        return isMirror;
    }

    /**
     * Audio calls have no surface, so the page posts itself and run() hands over to handleMsg;
     * video calls build the renderers first.
     */
    private void initRender() {
        if (isAudio) {
            TaskDispatcher.post(this);
        } else {
            createRender();
        }
    }

    private void createRender() {
        // Both regions begin full screen. The remote region is never mirrored, and the local
        // region is mirrored as RTC_FRONT says.
        VideoRendererGui.setView(mGlsVideo, this);
        isMirror = RtcUtil.RTC_FRONT;

        remoteRender = VideoRendererGui.create(
                REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT,
                scalingType, false);

        localRender = VideoRendererGui.create(
                LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
                LOCAL_WIDTH_CONNECTING,
                LOCAL_HEIGHT_CONNECTING,
                scalingType, isMirror);

        hasRender = true;

        // When rotation is enabled, orientation tracking starts here and is undone in
        // switchRender.
        if (RtcUtil.RTC_ROTATE) {
            main.startOrientation();
            main.setRotateScreen(true);
        }
    }

    private void removeGlsVideo() {
        // Keep-screen-on is cleared before the view is detached, and the field is nulled, which is
        // why later callers test mGlsVideo for null.
        mGlsVideo.setKeepScreenOn(false);
        ViewGroup parent = (ViewGroup) mGlsVideo.getParent();
        parent.removeView(mGlsVideo);
        mGlsVideo = null;
    }

    /**
     * A renderer is detached only if its stream still has a video track, but the reference is
     * dropped in every case.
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

    /**
     * Frames are detached before the renderer GUI is disposed, so no stream still feeds a disposed
     * region.
     */
    private void disposeRender() {
        removeFrames();
        localRender = null;
        remoteRender = null;
        RtcClient.disposeVideoRendererGui();

        if (cameraCombiner != null) {
            cameraCombiner.onDestroy();
            cameraCombiner = null;
        }
    }

    /**
     * While shrunk, onOpenShrink has already disposed the renderers, so only the surface view is
     * removed here.
     */
    private void removeRender() {
        hasRender = false;
        removeGlsVideo();
        if (! isShrink) disposeRender();
    }

    @Override
    protected void switchRender() {
        RtcUtil.setVideo(false);
        removeRender();

        toggleScaleView();
        toggleShareView();
        toggleDebugView(true);

        if (RtcUtil.RTC_ROTATE) {
            main.restoreOrientation();
        }
    }

    @Override
    public void onCreate() {
        // Audio calls drop the GL surface at once; video calls keep the screen on while it is
        // shown. The "back" name registered here is the one onMessage maps to handleBack.
        mGlsVideo = (GLSurfaceMock) core.findViewById(R.id.gls_video);

        if (isAudio) {
            removeGlsVideo();
        } else {
            mGlsVideo.setKeepScreenOn(true);
        }

        core.pushBack(this, null, "back");
    }

    @Override
    public void onDestroy() {
        doDestroy();
    }

    @Override
    protected void onRemoveRender() {
        // mGlsVideo is null once removeGlsVideo has run, so the surface is not removed twice.
        if (mGlsVideo != null) removeRender();
    }

    @Override
    protected void onRemoveOthers() {
        mAudioHelper.abandonAudioFocus();
        FixUtil.closeDrawpad();
    }

    @Override
    protected void onUnbind() {
        mAudioHelper.reset();
        RtcUtil.unbind();
        RtcUtil.setIceTemporary(null);
        PeerConnFactoryMock.releaseEGLBase();
    }

    @Override
    public void onPause() {
        // Only a built renderer has a GL surface and capture to pause or resume.
        if (hasRender) {
            mGlsVideo.onPause();
            RtcUtil.onPause();
        }
    }

    @Override
    public void onResume() {
        if (hasRender) {
            mGlsVideo.onResume();
            RtcUtil.onResume();
        }
    }

    @Override
    public String onSession() {
        return payload;
    }

    @Override
    public boolean onVerify(String discard) {
        // Only the current session id matches; null never matches.
        return (discard != null && discard.equals(payload));
    }

    @Override
    public void onUpdate(String discard1, int discard2, boolean discard3) {
        doUpdate();
    }

    @Override
    public boolean onCallAck(String sign, String ack, String session) {
        return doCallAck(sign, ack, session);
    }

    @Override
    protected void onAnsweredFirst(String sign, String ack, String session) {
        startWaitAck();
    }

    @Override
    public void onCallOut(String session, String sign) {
        doCallOut(session, sign);
    }

    @Override
    public void onCallStatus(int status, String payload) {
        doCallStatus(status, payload);
    }

    @Override
    protected void onStatusOfConnecting() {
        if (reconnectMs == 0) {
            CommonUtil.toast("通话正在连接");
        } else {
            Logger.t("RTC", "peer reconnect...", Logger.LEVEL_WARN);
        }
    }

    @Override
    protected void onStatusOfReconnect(String offer) {
        // Passes onReconnectOffer by name so it runs through TaskDispatcher rather than inside
        // this status callback.
        TaskReflex task = new TaskReflex(this,
                "onReconnectOffer",
                new Class[]{String.class},
                new Object[]{offer});
        TaskDispatcher.post(task);
    }

    @Override
    protected void onStatusOfReport(String n) {
        // Reports are shown only after the debug label exists; an empty or null report is shown as
        // "...".
        if (mTvStats == null) return;

        if (n == null || n.length() == 0) n = "...";

        TaskReflex task = new TaskReflex(mTvStats,
                "setText",
                new Class[]{CharSequence.class},
                new Object[]{n});
        TaskDispatcher.post(task);
    }

    @Override
    protected void onStatusOfOthers(int status, final String offer) {
        if (cameraCombiner != null) {
            if (cameraCombiner.onStatusOfOthers(status, offer)) {
                // do nothing
            }
        }
    }

    @Override
    public void onLocalStream(MediaStream stream) {
        if (hasRender) {
            if (stream.videoTracks.size() > 0) {
                localRenderObj = RtcClient.createVideoRenderer(
                        stream, localRender);
            }

            VideoRendererGui.update(localRender,
                    REMOTE_X, REMOTE_Y,
                    REMOTE_WIDTH, REMOTE_HEIGHT,
                    scalingType, isMirror);
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String addr) {
        // A returning remote stream cancels any pending reconnect attempt and zeroes reconnectMs,
        // so later connecting statuses show a toast again.
        if (timerMsg != null) {
            if (delayMsg != null) {
                TaskDispatcher.removeCallbacks(delayMsg);
                delayMsg = null;
            }
            reconnectMs = 0;
        }

        if (hasRender) {
            if (stream.videoTracks.size() > 0) {
                remoteRenderObj = RtcClient.createVideoRenderer(
                        stream, remoteRender);
            }

            // Once a peer is connected the remote view takes the full surface and the local
            // preview moves to the 25% inset.
            VideoRendererGui.update(remoteRender,
                    REMOTE_X, REMOTE_Y,
                    REMOTE_WIDTH, REMOTE_HEIGHT,
                    scalingType, false);
            VideoRendererGui.update(localRender,
                    LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                    LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                    scalingType, isMirror);
        }

        doAddRemoteStream(addr);
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String addr) {
        // A null stream or a closing activity skips the offline notice and the reconnect. The
        // toast blames this device when it has no active network, otherwise the peer.
        if (main.isFinishing()) return;
        if (stream == null) return;

        String peer = "对方";
        if (! AppUtil.hasActiveNetwork(main)) {
            peer  = "您";
        }
        CommonUtil.toast(peer +"已离线");

        if (remoteRenderObj != null) {
            if (stream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(stream, remoteRenderObj);
            }
            remoteRenderObj = null;
        }

        // Saves the loss time and schedules the first reconnect check after 2000 ms; delayMsg is
        // kept so onAddRemoteStream can cancel it.
        reconnectMs = System.currentTimeMillis();
        delayMsg = new TaskReflex(this, "onReconnectPeer");
        TaskDispatcher.post(delayMsg, 2000);
    }

    /**
     * If the ping succeeds and the peer is already known, nothing more is done; otherwise a call
     * ack is sent. If the ping fails, the check runs again and the same task is reposted every
     * 5000 ms until a stream returns or the page finishes.
     */
    public void onReconnectPeer() {
        if (main.isFinishing()) {
            RtcUtil.tryPing(false);
            return;
        }

        if (RtcUtil.tryPing(true)) {
            if (RtcUtil.containsPeer(payload)) return;
            RtcUtil.callAck(payload, null);
        } else {
            RtcUtil.check();
            TaskDispatcher.post(delayMsg, 5000);
        }
    }

    public void onReconnectOffer(String offer) {
        // An offer is accepted only during a reconnect and only for a peer that is still
        // registered; acceptance is queued through RtcUtil.post.
        if (reconnectMs > 0 && RtcUtil.containsPeer(payload)) {
            RtcUtil.post(new TaskReflex(this,
                    "onReconnectAccept",
                    new Class[]{String.class, JsonModal.class},
                    new Object[]{payload, new JsonModal(offer)}));
        }
    }

    public void onReconnectAccept(String addr, JsonModal mc) {
        // The old peer entry is removed first, so the offer message sets up a new connection
        // instead of reaching the stale one.
        RtcUtil.removePeer(addr);
        RtcUtil.procMessage(mc);
    }

    @Override
    protected void bindCallback() {
        RtcUtil.bind(this, isAudio ? false : true);

        // When the session has extras, servers inside them become the temporary ICE config. pop is
        // called once for servers and once for extras.
        if (session != null && session.asModal("extras") != null) {
            if (session.asModal("servers") != null) {
                RtcUtil.setIceTemporary(session);
                session.pop();
            }
            session.pop(); // extras
        }

        startWaitAnswer();

        // Incoming calls ring at once. Outgoing calls with a live connection send the syn now, and
        // without one they wait for delayCalling.
        if (isSyn) {
            mAudioHelper.requestAudioFocus();
            startCallAlert();
        } else if (RtcUtil.isConnected()) {
            if (session == null) {
                // The payload "2" selects the "appid:" prefix and any other value selects "uid:".
                // The payload is then replaced by a fresh UUID that serves as this call's session
                // id; with uid "u1" and payload "2" the target is "appid:u1".
                String dir = "2".equals(payload) ? "appid:" : "uid:";
                payload = UUID.randomUUID().toString();
                RtcUtil.callSyn(dir + uid, payload);
            }
            startDelayAlert();
        } else {
            mAudioHelper.requestAudioFocus();
            startDelayCalling();
        }
    }

    @Override
    protected void delayCalling() {
        // Runs after the delay set by startDelayCalling; with still no connection, the alert
        // stops, outgoing calls report to chat with code 2, and the page closes.
        if (main.baseLayout == null) return;

        if (RtcUtil.isConnected()) {
            if (session == null) {
                String dir = "2".equals(payload) ? "appid:" : "uid:";
                payload = UUID.randomUUID().toString();
                RtcUtil.callSyn(dir + uid, payload);
            }
        } else {
            stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            if (! isSyn) sendToChat(2);
            main.finish();
        }
    }

    @Override
    protected void restoreFromShrink() {
        // Rebinds callbacks without the session setup done in bindCallback. An unanswered call
        // goes back to ringing.
        RtcUtil.bindDirectly(this);

        isShrink = false;

        if (!isAnswered) {
            mAudioHelper.requestAudioFocus();
            startCallAlert();
            return;
        }

        if (isAudio) {
            initTalkView();
        } else {
            // Video streams kept alive during shrink are attached again by replaying the same
            // callbacks the RTC layer would send.
            MediaStream stream = RtcUtil.getLocalMediaStream();
            if (stream != null) {
                RtcUtil.onResume();
                onLocalStream(stream);
            }

            stream = RtcUtil.getRemoteMediaStream(payload);
            if (stream != null) onAddRemoteStream(stream, payload);
        }
    }

    @Override
    public void run() {
        handleMsg();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_answer:
                answerTalk();
                break;
            case R.id.iv_cancel:
                cancelTalk();
                break;
            case R.id.iv_hangup:
                cancelTalk();
                break;
            case R.id.iv_mute:
                // The state is read before it is switched, so muting an enabled track shows the
                // active mute icon.
                boolean isEnabled = RtcUtil.enableAudioTrack();
                RtcUtil.switchAudioTrack();

                int imageId = isEnabled?R.drawable.talk_mute_active:R.drawable.talk_mute;
                ImageView button = (ImageView) v;
                button.setImageResource(imageId);
                break;
            case R.id.iv_scale:
                // The tag holds the current mode: TRUE means fit. Clicking from FALSE or no tag
                // switches to fit, with wrap-content size centered; clicking again returns to fill
                // with the existing layout parameters.
                if (remoteRender == null) return;

                LayoutParams params = (LayoutParams)
                        ((View)remoteRender).getLayoutParams();
                if (v.getTag() == Boolean.TRUE) {
                    v.setTag(Boolean.FALSE);

                    ((ImageView)v).setImageResource(R.drawable.talk_scale_fit);
                    VideoRendererGui.update(remoteRender,
                            params, ScalingType.SCALE_ASPECT_FILL, false);
                } else {
                    v.setTag(Boolean.TRUE);

                    ((ImageView)v).setImageResource(R.drawable.talk_scale_full);
                    params.width = LayoutParams.WRAP_CONTENT;
                    params.height = LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.CENTER;
                    VideoRendererGui.update(remoteRender,
                            params, ScalingType.SCALE_ASPECT_FIT, false);
                }
                break;
            case R.id.iv_shrink:
                openShrink();
                break;
            case R.id.iv_speaker:
                mAudioHelper.selectDevice(main, (ImageView)v,
                        R.drawable.talk_speaker_active,
                        R.drawable.talk_speaker,
                        false);
                break;
            case R.id.iv_switch_camera:
                // The preview keeps its connected inset geometry, and only the mirror flag
                // changes.
                RtcUtil.switchCamera();
                isMirror = ! isMirror;
                VideoRendererGui.update(localRender,
                        LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
                        LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
                        scalingType, isMirror);
                break;
            case R.id.ll_switch:
                clickSwitchAudioBefore();
                break;
            case R.id.ll_switch_audio:
                clickSwitchAudioAfter();
                break;

            case R.id.tv_time:
                toggleDebugView(false);
                break;
        }
    }

    @Override
    protected void onOpenShrink(JsonModal shrink) {
        shrink.put("preAudioMode", mAudioHelper.preAudioMode);
        shrink.put("preAudioSpeaker", mAudioHelper.preAudioSpeaker);

        // Shrinking can fail when the floating window permission is missing; then the page stays
        // open and a toast is shown.
        if (RtcUtil.shrink(shrink)) {
            isShrink = true;
            // isShrink is set before the disposal, so the later removeRender on destroy does not
            // dispose again.
            if (mGlsVideo != null) disposeRender();

            main.finish();
        } else {
            CommonUtil.toast("您没有权限打开悬浮窗");
        }
    }

    private void rotateRender(View v) {
        // Swaps width and height for the new orientation and skips views with match or wrap sizes.
        // A view at the origin is full screen and is adjusted by the tint bar height. An inset
        // view is pinned to the right: its right margin is four times its height, minus the height
        // and the old left margin, so a height of 200 and left margin of 576 give 800-200-576=24,
        // and the top margin becomes the new left margin.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        if (lp.width <= 0 || lp.height <= 0) return;

        int width = lp.width; lp.width = lp.height; lp.height = width;
        if (lp.leftMargin == 0 && lp.topMargin == 0) {
            if (main.containTint()) {
                int height = main.getTintHeight();
                lp.height -= height;
                lp.width += height;
            }
        } else if (lp.rightMargin == 0) {
            lp.rightMargin = Math.round(lp.height / 0.25f - lp.height - lp.leftMargin);
            lp.gravity = Gravity.RIGHT;

            lp.leftMargin = lp.topMargin;
        }
        v.setLayoutParams(lp);
    }

    @Override
    public void onMessage(View v, String text, String name) {
        if (TextUtils.equals(name, "loaded")) {
            // "loaded" builds the renderers and "orientation" rotates both regions;
            // "close_drawpad" turns the video track back on for video calls only, and "speaker"
            // shows the active icon when the text is "1".
            initRender();
        } else if (TextUtils.equals(name, "back")) {
            handleBack(true);
        } else if (TextUtils.equals(name, "orientation")) {
            if (localRender != null) rotateRender((View)localRender);
            if (remoteRender != null) rotateRender((View)remoteRender);
        } else if (TextUtils.equals(name, "close_drawpad")) {
            if (isAudio) return;

            RtcUtil.switchVideoTrack(true);
        } else if (TextUtils.equals(name, "speaker")) {
            ImageView button;

            button = (ImageView) core.findViewById(R.id.iv_speaker);
            if (button == null) return;

            int imageId = "1".equals(text) ?
                    R.drawable.talk_speaker_active :
                    R.drawable.talk_speaker;
            button.setImageResource(imageId);
        }
    }

    @Override
    public boolean onCallSyn(String sign, String session, int status) {
        // Always returns false, so no incoming syn is taken by this page.
        return false;
    }

}
