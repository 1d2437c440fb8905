/*
 * Runs the screen for a multi-party WebRTC call. onLoad sets up audio routing and either reuses a
 * shrunk (floating) call or starts a new one. bindCallback then binds RtcUtil with a capture size
 * and rings, sends a call, joins a meeting or delays. Stream callbacks attach or detach video
 * renderers on the TalkInfo entries. When a remote stream drops, its sub-session is recorded in
 * reconnectPm and reconnectPc, and onReconnectPeer is scheduled to ping and re-ack until the
 * stream returns. Full-screen, scale and long-press menu actions rearrange the renderer views,
 * keeping each view's original LayoutParams in its tag.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AudioHelper;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcQueue;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultiplePresenter;
import com.elleno.rtc.client.PeerManager;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.HashMap;
import java.util.UUID;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRenderer.Callbacks;
import org.webrtc.VideoRendererGui;
import org.webrtc.YuvImageRenderer;

public class AuxiTalksPage extends TalkMultiplePresenter implements
		AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle,
		View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * -1 means no "hd" value was given, so bindCallback uses RtcUtil.RTC_VIDEO; 0 selects
	 * audio-only capture, 1 selects 640x480 and any other value 1024x768.
	 */
	protected int resolution = -1;
	private AudioHelper mAudioHelper;
	/**
	 * True only between createRender and removeRender; it guards GL pause/resume and whether
	 * incoming streams get renderers.
	 */
	private boolean hasRender;
	private GLSurfaceMock mGlsVideo;
	/**
	 * Taken from RtcUtil.RTC_FRONT in createRender and flipped on every camera switch; it is used
	 * as the local renderer's mirror flag and by isFrontCamera.
	 */
	private boolean isMirror;
	private CameraCombiner cameraCombiner;
	private TextView mTvStats;
	/**
	 * Created on the first debug toggle and sampled by onTalkTimerLoop.
	 */
	private RtcStats mStats;
	/** 重连等待池 key=subsid */
	private HashMap<String, Boolean> reconnectPm;
	/** 重连等待数量 */
	private int reconnectPc;

	/**
	 * init must run first because AudioHelper.start reads this.main. If withShrink reports a
	 * reused session, the page returns before speaker routing and render or sync setup.
	 */
	@Override
	public View onLoad(Object main, int w, int h, JsonModal ui) {
		init(main, w, h, ui);
		mAudioHelper = AudioHelper.start(this.main, RtcUtil.isVoipTrack());
		withSession(ui);
		// 重用
		if (withShrink(ui)) return core;
		mAudioHelper.useSpOrBt(true);
		renderSynOrCall(ui);
		// The key is checked first so that optInt's default never replaces the -1 marker.
		if(ui.exist("hd")) resolution = ui.optInt("hd");
		return core;
	}
	
	@Override
	protected void onWithShrink(JsonModal ui){
		// Restores the audio mode and speaker state that onOpenShrink saved into the shrink
		// parameters, keeping the current values when a key is absent.
		mAudioHelper.preAudioMode = ui.optInt("preAudioMode", mAudioHelper.preAudioMode);
		mAudioHelper.preAudioSpeaker = ui.optBoolean("preAudioSpeaker", mAudioHelper.preAudioSpeaker);
	}

	/** 设置自动调整窗口大小 */
	private void toggleScaleView() {
		// Audio calls lose the scale button. Video calls get a new one to the right of iv_shrink:
		// leftMargin 10 and width 40 give 10*2+40 = 60, one gap past the shrink button.
		if (isAudio) {
			/** iv_scale_full_fit */
			ImageView iv_scale = (ImageView) core.findViewById(R.id.iv_scale);
			if (iv_scale != null) {
				core.removeView(iv_scale);
			}
		} else {
			/** iv_shrink */
			ImageView iv_shrink = (ImageView) core.findViewById(R.id.iv_shrink);
			ImageView iv_scale = new ImageView(main);
			LayoutParams lp = (LayoutParams) iv_shrink.getLayoutParams();
			// The params are copied so the shrink button's own layout is not shifted.
			lp = AssistUtil.copyLayoutParams(lp);
			lp.leftMargin *= 2;
			lp.leftMargin += lp.width;
			iv_scale.setId(R.id.iv_scale);
			iv_scale.setImageResource(R.drawable.talk_scale_fit); // 全屏
			iv_scale.setOnClickListener(this);
			ViewGroup par = (ViewGroup) iv_shrink.getParent();
			par.addView(iv_scale, lp);
		}
	}

	/** 显示共享窗口 */
	private void toggleShareView() {
		if (isAudio) {
			ImageView iv_share = (ImageView) core.findViewById(R.id.iv_share);
			if (iv_share != null) {
				core.removeView(iv_share);
			}
		} else {
			// The combiner exists only in video calls, and it receives the share button's clicks.
			cameraCombiner = new CameraCombiner(this);
			ImageView iv_shrink = (ImageView) core.findViewById(R.id.iv_shrink);
			ImageView iv_share = new ImageView(main);
			LayoutParams lp = (LayoutParams) iv_shrink.getLayoutParams();
			lp = new LayoutParams(lp);
			// Places the button in the third slot: leftMargin 10 and width 40 give 10*3+40*2 =
			// 110.
			lp.leftMargin *= 3;
			lp.leftMargin += lp.width * 2;
			iv_share.setId(R.id.iv_share);
			iv_share.setImageResource(R.drawable.talk_whiteboard);
			iv_share.setOnClickListener(cameraCombiner);
			ViewGroup par = (ViewGroup) iv_shrink.getParent();
			par.addView(iv_share, lp);
		}
	}

	/** 切换调试视图 */
	private void toggleDebugView(boolean isCreate) {
		if (mTvTime == null) return;
		// With isCreate, only the click on the time label is registered. Each later click creates
		// the stats label and turns gathering on the first time, then toggles gathering and the
		// label's visibility together.
		if (isCreate) {
			mTvTime.setOnClickListener(this);
		} else {
			if (mTvStats == null) {
				mTvStats = new TextView(main);
				mTvStats.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						main.getResDimensionPixelSize(R.dimen.page_content_text_size_small));
				mTvStats.setTextColor(Color.WHITE);
				mTvStats.setText("...");
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = core.getScaledSize(40);
				core.addView(mTvStats, lp);
				if (mStats == null) mStats = new RtcStats(0);
				mStats.setGatherInfo(true);
			} else {
				mStats.setGatherInfo(!mStats.isGatherInfo());
				int vis = mStats.isGatherInfo() ? View.VISIBLE : View.INVISIBLE;
				mTvStats.setVisibility(vis);
			}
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
		/** iv_mute */
		if (!RtcUtil.enableAudioTrack()) {
			ImageView iv_mute = (ImageView) core.findViewById(R.id.iv_mute);
			iv_mute.setImageResource(R.drawable.talk_mute_active);
		}
		/** iv_speaker */
		if (!mAudioHelper.isSpeakerphoneOn()) {
			ImageView iv_speaker = ((ImageView) core.findViewById(R.id.iv_speaker));
			iv_speaker.setImageResource(R.drawable.talk_speaker);
		}
	}

	@Override
	protected void onTalkTimerLoop() {
		// Stats are fetched only after the debug view exists, and only when timeCount is 0, 5, 10
		// and so on.
		if (mStats == null || timeCount % 5 != 0) return;
		RtcUtil.getAllStats(mStats);
	}

	@Override
	public void onCreate() {
		mGlsVideo = (GLSurfaceMock) core.findViewById(R.id.gls_video);
		// Audio calls remove the GL surface entirely, which leaves mGlsVideo null for the rest of
		// the page.
		if (isAudio) {
			removeGlsVideo();
		} else {
			mGlsVideo.setKeepScreenOn(true);
		}
		// Registers the "back" message, which onMessage turns into handleBack(true).
		core.pushBack(this, null, "back");
	}

	@Override
	public void onPause() {
		// The guard is needed because mGlsVideo is null in audio calls and after removeRender.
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
	public void onDestroy() {
		doDestroy();
	}

	@Override
	protected void onRemoveRender() {
		// mGlsVideo is also null once onCreate has removed it in an audio call, so this check
		// keeps removeRender from running twice.
		if (mGlsVideo != null) { // 可能尚未初始化
			removeRender();
		}
	}

	@Override
	protected void onRemoveOthers() {
		mAudioHelper.abandonAudioFocus();
		FixUtil.closeDrawpad();
	}

	@Override
	protected void onUnbind() {
		mAudioHelper.reset();
		// The queue is cleared before unbinding because it is meant to run only while bound; the
		// temporary ICE servers and the EGL base are released afterwards.
		RtcUtil.setQueue(null);
		RtcUtil.unbind();
		RtcUtil.setIceTemporary(null);
		PeerConnFactoryMock.releaseEGLBase();
	}

	// ==========================================
	// AuxiPort

	@Override
	public String onSession() {
		return getSid();
	}

	@Override
	public boolean onVerify(String sessionid) {
		// A null session id never matches.
		return sessionid != null && sessionid.equals(getSid());
	}

	@Override
	public void onUpdate(String sessionid, int mode, boolean addOrDel) {
		doUpdate(sessionid, mode, addOrDel);
	}

	// ==========================================
	// AuxiPost

	@Override
	public boolean onCallSyn(String user, String device, int udp) {
		// The udp argument is not used; the sync is always handled with the flag true.
		return doCallSyn(user, device, true);
	}

	@Override
	protected boolean isCallSyn(String user) {
		// A sync is accepted when no peer exists for the user. If a peer exists but the user is
		// waiting for reconnection, the stale peer is dropped and the sync accepted; any other
		// existing peer refuses it.
		if (RtcUtil.containsPeer(user)) {
			if (reconnectPm != null && reconnectPm.containsKey(user)) {
				reconnectPm.remove(user);
				RtcUtil.removePeer(user);
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean onCallAck(String user, String device, String payload) {
		return doCallAck(user, device, payload, true);
	}

	@Override
	protected void onAnsweredFirst(String user, String device, String payload) {
		startWaitAck();
	}

	@Override
	public void onCallOut(String sessionid, String device) {
		doCallOut(sessionid, device);
		if (main.isFinishing()) {
			FixUtil.closeDrawpad();
		}
	}

	@Override
	protected void onCallOutOfRemoved(String user) {
		if (reconnectPm != null && reconnectPm.containsKey(user)) {
			reconnectPm.remove(user);
			RtcUtil.removePeer(user);
		}
	}

	@Override
	public void onCallStatus(int status, String user) {
		doCallStatus(status, user);
	}

	@Override
	protected void onStatusOfConnecting() {
		// reconnectPc is zero on the first connection, which shows the connecting toast; while
		// peers are reconnecting, only a warning is logged.
		if(reconnectPc == 0){
			CommonUtil.toast("通话正在连接");
		} else {
			Logger.t("RTC", "peer reconnect...", Logger.LEVEL_WARN);
		}
	}

	@Override
	protected void onStatusOfConnected() {
		super.onStatusOfConnected();
		if(RtcUtil.getQueue() != null){
			// Advances the call queue with step 1; onAddRemoteStream advances it with 0.
			RtcUtil.getQueue().next(1);
		}
	}
	
	@Override
	protected void onStatusOfReconnect(String subsid) {
		// The reflective task looks up onReconnectOffer by name and by a single String parameter,
		// so that method must stay public with this signature.
		TaskDispatcher.post(new TaskReflex(this, "onReconnectOffer", new Class<?>[]{ String.class }, new Object[]{ subsid }));
	}
	
	@Override
	protected void onStatusOfReport(String status) {
		if (mTvStats == null) return;
		// A null or empty report shows "...". setText is posted through TaskDispatcher rather than
		// called directly.
		String text = (status == null || status.length() == 0) ? "..." : status;
		TaskDispatcher.post(new TaskReflex(mTvStats, "setText", new Class<?>[]{ CharSequence.class }, new Object[]{ text }));
	}

	@Override
	protected void onStatusOfOthers(int code, String message) {
		// Code 1008 switches the local head to (true, 0.0f); every code is then offered to the
		// camera combiner when it exists.
		if (code == 1008) {
			TalkInfo ti = getLocalTalk();
			ti.head(true, 0.0f); // end-user
		}
		if (cameraCombiner != null && cameraCombiner.onStatusOfOthers(code, message))
			;
	}

	@Override
	public void onLocalStream(final MediaStream stream) {
		// Without a render surface, only doLocalStream runs. Otherwise the renderer is placed at
		// the local TalkInfo's rectangle and mirrored by isMirror, and an audio-only local talk
		// has its video track turned off.
		if (hasRender) {
			TalkInfo ti = getLocalTalk();
			LayoutParams lp = new LayoutParams(ti.wp, ti.hp);
			lp.leftMargin = ti.xp;
			lp.topMargin = ti.yp;
			YuvImageRenderer svr = VideoRendererGui.create(lp,
					ScalingType.SCALE_ASPECT_FILL, isMirror);
			VideoRenderer vr = PeerManager.createVideoRenderer(stream, svr);
			ti.reset(svr, vr);
			ti.head(ti.audio, 0.0f);
			if (ti.audio) {
				RtcUtil.switchVideoTrack(false);
			}
		}
		doLocalStream();
	}

	@Override
	public void onAddRemoteStream(final MediaStream stream, String sessionid) {
		String subsid = getSubSid(sessionid);
		TalkInfo ti = getRemoteTalk(subsid);
		// A stream for an unknown sub-session is ignored entirely, including the queue step.
		if (ti == null) return;
		// Any stream arriving while reconnects are pending counts as one reconnect finishing, and
		// its subsid leaves the waiting pool.
		if(reconnectPc > 0){
			reconnectPc --;
			reconnectPm.remove(ti.subsid);
		}
		if (hasRender) {
			LayoutParams lp = new LayoutParams(ti.wp, ti.hp);
			lp.leftMargin = ti.xp;
			lp.topMargin = ti.yp;
			YuvImageRenderer svr = VideoRendererGui.create(lp,
					ScalingType.SCALE_ASPECT_FILL, false);
			VideoRenderer vr = PeerManager.createVideoRenderer(stream, svr);
			ti.reset(svr, vr);
			// Only video talks switch head mode and may be enlarged automatically. Without
			// rendering, the head is set to (true, 1.0f).
			if (!ti.audio) {
				ti.head(false, 0.0f); // end-user
				autoFullTalk(ti);
			}
			hideDelayIfFull((View) svr);
		} else {
			ti.head(true, 1.0f);
		}
		doAddRemoteStream(sessionid);
		if(RtcUtil.getQueue() != null){
			RtcUtil.getQueue().next(0);
		}
	}

	@Override
	public void onRemoveRemoteStream(MediaStream stream, String sessionid) {
		if(main.isFinishing()){ // 未onDestroy方法
			return;
		}
		String subsid = getSubSid(sessionid);
		TalkInfo ti = getRemoteTalk(subsid);
		if (ti == null) return;
		// The renderer is detached from the remote stream and the callbacks are removed before
		// reset, and an enlarged view gets its layout restored first.
		if (hasRender) {
			if (ti.vr != null) {
				MediaStream mLocalStream = RtcUtil.getRemoteMediaStream(ti.subsid);
				if (mLocalStream != null && mLocalStream.videoTracks.size() > 0)
					RtcClient.removeVideoRenderer(mLocalStream, ti.vr);
			}
			if (ti.cb instanceof View) {
				restoreLayoutIfFull((View) ti.cb, null);
				RtcClient.removeRendererCallbacks((Callbacks) ti.cb);
			}
			ti.reset(null, null);
			ti.head(true, -0.2f); // user-offline
			ti.audio = false;
		} else {
			ti.head(true, 0.2f); // user-offline
		}
		// When the network is down the toast names the local user instead of the peer. The
		// TaskReflex passes itself as its Runnable argument so onReconnectPeer can re-post the
		// same task, and the first attempt runs 2000 ms after the drop.
		if (stream != null && !ti.close) { // 标记关闭的不再重新连接
			String hint = AppUtil.hasActiveNetwork(main) ? ti.name : "您";
			CommonUtil.toast(hint + "已离线");
			if (reconnectPm == null) reconnectPm = new HashMap<String, Boolean>();
			reconnectPm.put(ti.subsid, true);
			reconnectPc ++;
			String key = getSid() + '@' + ti.subsid;
			TaskReflex tr = new TaskReflex(this, "onReconnectPeer");
			tr.types(new Class<?>[]{ Runnable.class, String.class});
			tr.datas(new Object[]{ tr, key });
			TaskDispatcher.post(tr, 2000);
		}
	}
	
	/** 尝试重连 */
	public void onReconnectPeer(Runnable task, String key){
		if(main.isFinishing()){
			RtcUtil.tryPing(false);
			return;
		}
		TalkInfo ti = getRemoteTalk(getSubSid(key));
		if(ti == null || ti.close) return;
		// reconnectPm is non-null here because this task is only scheduled after an entry is put.
		if(!reconnectPm.containsKey(ti.subsid)) return;
		if(RtcUtil.tryPing(true)){
			// A peer that already exists means a reconnect is under way, so no second callAck is
			// sent.
			if (RtcUtil.containsPeer(key)) {
				Logger.t("RTC", "peer reconnect exist " + key, Logger.LEVEL_WARN);
				return ;
			}
			RtcUtil.callAck(key, null);
		} else {
			RtcUtil.check();
			TaskDispatcher.post(task, 5000);
		}
	}
	
	/** 重连回复 */
	public void onReconnectOffer(String text){
		JsonModal data = new JsonModal(text);
		String key = getSid() + '@' + data.optString("subsid");
		if (RtcUtil.containsPeer(key)) {
			Logger.t("RTC", "peer reconnect accept " + key, Logger.LEVEL_WARN);
			RtcUtil.post(new TaskReflex(this, "onReconnectAccept", new Class<?>[]{ String.class, JsonModal.class}, new Object[]{ key, data }));
		} else {
			Logger.t("RTC", "peer reconnect ignore: " + text, Logger.LEVEL_WARN);
		}
	}
	
	/** 重连接受 */
	public void onReconnectAccept(String key, JsonModal data){
		RtcUtil.removePeer(key);
		RtcUtil.procMessage(data);
	}

	/**
	 * Entry 0 of talkInfos is the local user, whose uid seeds genSub. Each other entry gets its
	 * subsid assigned here as a side effect and is written as a subsid plus a "uid:"-prefixed qn
	 * between push and pop.
	 */
	private Object getQns() {
		JsonModal qns = new JsonModal(true);
		int count = talkInfos.size();
		String uid = talkInfos.get(0).uid;
		for (int i = 1; i < count; i++) {
			TalkInfo ti = talkInfos.get(i);
			ti.subsid = genSub(uid, ti.uid);
			qns.push(false);
			qns.put("subsid", ti.subsid);
			qns.put("qn", "uid:" + ti.uid);
			qns.pop();
		}
		return qns.toGeneric();
	}

	@Override
	protected void bindCallback() {
		showTalkUsers();
		// 准备连接
		int res = resolution;
		// Maps resolution to a capture mode: 0 gives 0, 1 gives 3, other values give 4, and -1
		// falls back to RtcUtil.RTC_VIDEO. Sizes default to 320x240 at 15 fps; mode 2 lowers fps
		// to 5, and mode 1 keeps the defaults.
		int rtc = res != -1 ? (res == 0 ? 0 : (res == 1 ? 3 : 4)) : RtcUtil.RTC_VIDEO;
		int w = 320, h = 240, fps = 15;
		switch (rtc) {
		case 0: // audio
			break;
		case 4:
			w = 1024;
			h = 768;
			break;
		case 3: // hd
			w = 640;
			h = 480;
			break;
		case 2: // low
			fps = 5;
			break;
		case 1: // default
		}
		RtcUtil.bind(this, !isAudio, w, h, fps);
		// 创建队列(绑定之后: 队列只在绑定期间运行)
		if (session != null || isSyn) {
			RtcQueue queue = new RtcQueue(getSid());
			RtcUtil.setQueue(queue);
			queue.start();
		}
		// Temporary ICE servers are taken only when the session also carries extras; both are
		// popped after use.
		if (session != null && session.asModal("extras") != null) {
			if (session.asModal("servers") != null) {
				RtcUtil.setIceTemporary(session);
				session.pop(); // 删除servers
			}
			session.pop(); // 删除extras
		}
		startWaitAnswer();
		// An incoming sync rings locally. When connected, a new call gets a random payload and a
		// meeting of 2 joins; otherwise delayCalling retries once the server is reachable.
		if (isSyn) { // 创建同步通话
			mAudioHelper.requestAudioFocus();
			startCallAlert();
		} else if (RtcUtil.isConnected()) {
			if (session == null) { // 创建新通话
				payload = UUID.randomUUID().toString();
				RtcUtil.callSyn(getQns(), payload, appsid);
			} else if (meeting == 2) { // 加入会议
				RtcUtil.join(session);
			}
			startDelayAlert();
		} else { // 延迟连接
			mAudioHelper.requestAudioFocus();
			startDelayCalling();
		}
	}

	@Override
	protected void delayCalling() {
		// A null base layout means the page is gone, so nothing is sent.
		if (main.baseLayout == null) return;
		if (RtcUtil.isConnected()) {
			if (session == null) { // 创建新会话
				payload = UUID.randomUUID().toString();
				RtcUtil.callSyn(getQns(), payload, appsid);
			} else if (meeting == 2) { // 加入会议
				RtcUtil.join(session);
			}
		} else { // 连接服务器错误
			// If the server is still unreachable, the ringing stops, a result of 2 is sent to the
			// chat, and the page closes.
			stopCallAlert();
			CommonUtil.toast("服务器无法连接");
			sendToChat(2);
			main.finish();
		}
	}

	@Override
	protected void restoreFromShrink() {
		showTalkUsers();
		// Rebinding directly keeps the existing connection. The local stream is re-rendered only
		// in video calls with a live stream.
		RtcUtil.bindDirectly(this);
		isShrink = false;
		if (!isAudio) {
			MediaStream ms = RtcUtil.getLocalMediaStream();
			if (ms != null) {
				RtcUtil.onResume();
				onLocalStream(ms);
			}
		}
		if (!isAnswered) { // 继续等待
			mAudioHelper.requestAudioFocus();
			startCallAlert();
		} else { // 继续通话
			int count = talkInfos.size();
			String user = getSid();
			// Each remote stream still held under sid@subsid is reattached. Audio talks are then
			// forced back to head (true, 1.0f) after onAddRemoteStream changed them.
			for (int i = 1; i < count; i++) {
				TalkInfo ti = talkInfos.get(i);
				String key = user + '@' + ti.subsid;
				MediaStream ms = RtcUtil.getRemoteMediaStream(key);
				if (ms != null) {
					onAddRemoteStream(ms, key);
					if (ti.audio) {
						ti.head(true, 1.0f);
					}
				}
			}
		}
	}

	@Override
	public void run() {
		// Reached when initRender posts this page for audio calls, which have no render step.
		handleMsg();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_time: // 输出时间调试信息
			toggleDebugView(false);
			break;
		case R.id.iv_enable_camera:
			clickEnableCamera();
			break;
		case R.id.iv_switch_camera:
			RtcUtil.switchCamera();
			// The renderer is updated with its current layout so only the mirror flag changes.
			isMirror = !isMirror;
			TalkInfo lti = getLocalTalk();
			if (lti != null && lti.cb != null) {
				VideoRendererGui.update((Callbacks) lti.cb,
						(LayoutParams) ((View) lti.cb).getLayoutParams(),
						ScalingType.SCALE_ASPECT_FILL, isMirror);
			}
			break;

		case R.id.iv_add:
			openSelectNewTalk();
			break;
		case R.id.iv_hangup:
		case R.id.iv_cancel:
			cancelTalk();
			break;
		case R.id.iv_answer:
			answerTalk();
			break;
		case R.id.iv_shrink:
			openShrink();
			break;
		case R.id.iv_scale:
			scaleFullTalk(view);
			break;
		case R.id.iv_mute: {
			// The state is read before the toggle, so an enabled track shows the active mute icon
			// afterwards.
			boolean audioMuteOn = RtcUtil.enableAudioTrack();
			RtcUtil.switchAudioTrack();
			((ImageView) view).setImageResource(audioMuteOn ? R.drawable.talk_mute_active : R.drawable.talk_mute);
			break;
		}
		case R.id.iv_speaker:
			mAudioHelper.selectDevice(main, (ImageView) view,
					R.drawable.talk_speaker_active, R.drawable.talk_speaker, false);
			break;
		default:
			// Ids 1 to 9 are talk slots, and a click enlarges that slot.
			if(view.getId() > 0 && view.getId() < 10){
				showFullTalk(view.getId());
			}
			break;
		}
	}

	private void scaleFullTalk(View view) {
		View full = findFullTalk();
		if (full == null) {
			CommonUtil.toast("请先选择放大的窗口");
			return;
		}
		Callbacks svr = (Callbacks) full;
		LayoutParams lp = (LayoutParams) full.getLayoutParams();
		// Tag TRUE means fit mode. Setting the tag to FALSE before getFullLayout makes that method
		// return the parent's full size; fit mode instead uses wrap-content, centered, aspect-fit
		// params.
		if (view.getTag() == Boolean.TRUE) {
			view.setTag(Boolean.FALSE);
			((ImageView) view).setImageResource(R.drawable.talk_scale_fit);
			lp = getFullLayout((ViewGroup) full.getParent());
			full.setLayoutParams(lp);
			VideoRendererGui.update(svr, lp, ScalingType.SCALE_ASPECT_FILL,	false);
		} else {
			view.setTag(Boolean.TRUE);
			((ImageView) view).setImageResource(R.drawable.talk_scale_full);
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.CENTER;
			VideoRendererGui.update(svr, lp, ScalingType.SCALE_ASPECT_FIT, false);
		}
	}

	/**
	 * The enlarged view is the first child whose tag holds saved params; the local talk's renderer
	 * must exist to find the parent.
	 */
	private View findFullTalk() {
		View lcb = (View) getLocalTalk().cb; // 任何一个talk均可
		ViewGroup par = (ViewGroup) lcb.getParent();
		int count = par.getChildCount();
		for (int i = 0; i < count; i++) {
			View tmp = par.getChildAt(i);
			if (tmp.getTag() == null) continue; // 不是全屏
			return tmp;
		}
		return null;
	}

	@Override
	protected void showFullTalk(ViewGroup par, View view, boolean reAttach) {
		// The original params are kept in the tag while the view is enlarged and are restored from
		// it later. Siblings and the talk list are hidden or shown to match.
		if (view.getTag() == null) { // 放大
			LayoutParams lpf = getFullLayout(par);
			view.setTag(view.getLayoutParams());
			if (reAttach) {
				par.removeView(view); // 可选
				par.addView(view, lpf);
			} else {
				view.setLayoutParams(lpf);
			}
			int count = par.getChildCount();
			for (int i = 0; i < count; i++) {
				View tmp = par.getChildAt(i);
				if(tmp != view) tmp.setVisibility(View.INVISIBLE);
			}
			View view_num = core.findViewById(TalkInfo.ID_LIST);
			if(view_num != null) view_num.setVisibility(View.INVISIBLE);
		} else { // 恢复
			LayoutParams lpo = (LayoutParams) view.getTag();
			view.setTag(null);
			if (reAttach) {
				par.removeView(view); // 可选
				par.addView(view, lpo);
			} else {
				view.setLayoutParams(lpo);
			}
			int count = par.getChildCount();
			for (int i = 0; i < count; i++) {
				View tmp = par.getChildAt(i);
				if(tmp != view) tmp.setVisibility(View.VISIBLE);
			}
			View view_num = core.findViewById(TalkInfo.ID_LIST);
			if(view_num != null) view_num.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * In fit mode the enlarged view wraps its content, centered; otherwise it takes the parent's
	 * current size.
	 */
	private LayoutParams getFullLayout(ViewGroup par) {
		ImageView iv_scale = (ImageView) core.findViewById(R.id.iv_scale);
		if (iv_scale != null && iv_scale.getTag() == Boolean.TRUE) {
			LayoutParams lpf = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lpf.gravity = Gravity.CENTER;
			return lpf;
		} else {
			int w = par.getWidth();
			int h = par.getHeight();
			return new LayoutParams(w, h);
		}
	}

	private void showTalkMenu(View view, int idx) {
		TalkInfo ti = talkInfos.get(idx - 1);
		ContextThemeWrapper wrapper = new ContextThemeWrapper(main,
				R.style.AppTheme_AppCompat);
		View anchor = view;
		if (ti.cb != null) anchor = (View) ti.cb;
		PopupMenu popup = new PopupMenu(wrapper, anchor);
		Menu menu = popup.getMenu();
		// Item ids encode the 1-based slot in the high byte and the action in the low byte. Slot 1
		// gives base 0x100 and minimize 0x165; slot 3 gives base 0x300 and disconnect 0x301.
		int base = idx << 8;
		if(base == 0x100){
			menu.add(0, base + 101, 0, "最小化");
			if(!isAudio){
				boolean show_open = RtcUtil.enableVideoTrack();
				// 102 closes video when the track is enabled, and 103 opens it otherwise.
				menu.add(0, (show_open ? 102 : 103)+ base, 0, show_open ? "关闭视频" : "打开视频");
			}
			menu.add(0, base + 104, 0, "邀请好友");
		} else {
			String key = getSid() + '@' + ti.subsid;
			boolean contains = RtcUtil.containsPeer(key);
			menu.add(0, (contains ? 1 : 2) + base, 0, contains ? "断开连接" : "打开连接");
		}
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	@Override
	protected void onOpenShrink(JsonModal param) {
		// The audio settings are saved for onWithShrink. isShrink is set so the later removeRender
		// skips a second dispose.
		param.put("preAudioMode", mAudioHelper.preAudioMode);
		param.put("preAudioSpeaker", mAudioHelper.preAudioSpeaker);
		if (RtcUtil.shrinks(param)) {
			isShrink = true;
			if (mGlsVideo != null) disposeRender();
			main.finish();
		} else {
			CommonUtil.toast("您没有权限打开悬浮窗");
		}
	}

	@Override
	public boolean onLongClick(View view) {
		showTalkMenu(view, view.getId());
		return true;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Decodes the id built by showTalkMenu: 0x301 gives (3)-1 = 2 as the talkInfos index, and
		// 0x301 & 0xFF = 1 gives disconnect.
		int idx = (item.getItemId() >> 8) - 1;
		TalkInfo ti = talkInfos.get(idx);
		String key = getSid() + '@' + ti.subsid;
		switch (item.getItemId() & 0xFF) {
		case 101:
			openShrink();
			break;
		case 104:
			openSelectNewTalk();
			break;
		case 102: { // CLOSE
			ti.head(true, 0.0f); // end
			ti.audio = true;
			RtcUtil.switchVideoTrack();
			RtcUtil.switchAudio(getSid(), 1);
		} break;
		case 103: { // OPEN
			ti.head(false, 0.0f); // none
			ti.audio = false;
			RtcUtil.switchVideoTrack();
			RtcUtil.switchAudio(getSid(), 0);
		} break;
		case 1: // disconnect
			if (RtcUtil.containsPeer(key)) {
				// Marking the talk closed stops onRemoveRemoteStream from scheduling a reconnect.
				ti.close = true;
				RtcUtil.removePeer(key);
			} else {
				CommonUtil.toast("通话没连接");
			}
			break;
		case 2: // connect
			if (!RtcUtil.containsPeer(key)) {
				RtcUtil.callAck(key, null);
			} else {
				CommonUtil.toast("通话已存在");
			}
			break;
		}
		return true;
	}

	public boolean isFrontCamera() {
		return isMirror;
	}

	private void initRender() {
		if (isAudio) {
			TaskDispatcher.post(this); // not-render
		} else {
			createRender();
		}
	}

	private void createRender() {
		// Enables hasRender so that stream callbacks start creating renderers; rotation is turned
		// on only when RtcUtil.RTC_ROTATE is set.
		VideoRendererGui.setView(mGlsVideo, this);
		isMirror = RtcUtil.RTC_FRONT;
		hasRender = true;
		if (RtcUtil.RTC_ROTATE) { // 方向改变
			main.startOrientation();
			main.setRotateScreen(true);
		}
	}

	private void removeRender() {
		hasRender = false;
		removeGlsVideo();
		// A shrunk page already disposed its renderers in onOpenShrink.
		if (!isShrink) disposeRender();
	}

	private void removeGlsVideo() {
		// The field is nulled so onRemoveRender and later checks treat the surface as gone.
		mGlsVideo.setKeepScreenOn(false);
		ViewGroup par = (ViewGroup) mGlsVideo.getParent();
		par.removeView(mGlsVideo);
		mGlsVideo = null;
	}

	private void disposeRender() {
		// Frames are detached from their streams before the renderer GUI is disposed.
		removeFrames();
		RtcClient.disposeVideoRendererGui();
		if (cameraCombiner != null) {
			cameraCombiner.onDestroy();
			cameraCombiner = null;
		}
	}

	private void removeFrames() {
		if (talkInfos != null && talkInfos.size() > 0) {
			MediaStream mLocalStream;
			int count = talkInfos.size();
			for (int i = 0; i < count; i++) {
				TalkInfo ti = talkInfos.get(i);
				// A null subsid marks the local talk, whose renderer hangs on the local stream;
				// every entry is reset either way.
				if (ti.subsid == null) {
					if (ti.vr != null) {
						mLocalStream = RtcUtil.getLocalMediaStream();
						if (mLocalStream != null && mLocalStream.videoTracks.size() > 0)
							RtcClient.removeVideoRenderer(mLocalStream, ti.vr);
					}
				} else {
					if (ti.vr != null) {
						MediaStream mRemoteStream = RtcUtil.getRemoteMediaStream(ti.subsid);
						if (mRemoteStream != null && mRemoteStream.videoTracks.size() > 0)
							RtcClient.removeVideoRenderer(mRemoteStream, ti.vr);
					}
				}
				ti.reset();
			}
		}
	}

	@Override
	public void onMessage(View view, String text, String msg) {
		if (TextUtils.equals(msg, "loaded")) {
			// "loaded" starts rendering, or for audio calls posts this page to run handleMsg.
			initRender();
		} else if (TextUtils.equals(msg, "back")) {
			handleBack(true);
		} else if (TextUtils.equals(msg, "select_user")) {
			inviteNewTalkOnNext(text);
		} else if (TextUtils.equals(msg, "close_drawpad")) {
			if (!getLocalTalk().audio) {
				getLocalTalk().head(false, 0.0f); // end := camera
				onSwitchVideoTrack(0);
			}
		} else if (TextUtils.equals(msg, "open_drawpad")) {
			getLocalTalk().head(true, 0.0f); // end := draw-pad
		} else if (TextUtils.equals(msg, "speaker")) {
			ImageView iv_speaker = (ImageView) core.findViewById(R.id.iv_speaker);
			if (iv_speaker != null) {
				// The text "1" selects the active speaker icon, and anything else selects the
				// plain icon.
				iv_speaker.setImageResource("1".equals(text) ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
			}
		}
	}

}
