/*
 * Runs one audio or video talk page on top of TalkSingl3Presenter, with a third-party module
 * carrying the media. onLoad either keeps the session from param or reads a number and call index
 * from it, then passes the options on through createThrid. Before rendering, a background task
 * looks the number up to get a uid (mapUid) or the uid up to get a number (mapNumber). These
 * lookups parse a '/'-separated text reply. When the view sends the "loaded" message, rtcThird is
 * bound and started, and onThirdReady then either starts rendering or cancels the talk. Lifecycle
 * and call callbacks forward to the presenter's do* methods.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.EcSdkHelper;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

/**
 * 实时音视频通话页面。
 */
public class AuxiTalkECPage extends TalkSingl3Presenter implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener {

	/** 对方的话务号码 */
	private String number;
	/** 来电的呼叫序号 */
	private int callIndex;
	/** 第三方模块是否已初始化完成 */
	private boolean isReady;
	/** 上一次的静音状态 */
	private boolean lastMute;
	/**
	 * Stays null until onInitTalkView runs, which is why onStatusOfOthers checks it first. It also
	 * handles clicks on the whiteboard icon.
	 */
	private EcSdkHelper ecSdkHelper;

	/**
	 * 解析后台号码对应的id
	 */
	public void mapUid() {
		// The first field of the reply becomes the display name, and pickMappedArg chooses which
		// field becomes the uid. A null or blank reply, or one with a single field, leaves uid
		// unchanged.
		String str = main.getMainHttp().reqText("http://www.map.example/cgi-bin/cache/map.txt?"+ number,null,null);
		if(str != null) {
			str = str.trim();
			if(str.length() > 0) {
				String[] args = str.split("/");
				if(args.length > 1) {
					String value = pickMappedArg(args);
					if(value != null) {
						uid = value;
						name = args[0] + "(" + number + ")";
					}
				}
			}
		}
		// name is set here only if it is still null, so a name set earlier is kept.
		if(name == null) name = uid;
	}

	/**
	 * 根据uid查询对方的号码和名称
	 */
	public void mapNumber() {
		// Same lookup in the reverse direction, keyed by "ec_" plus the uid.
		String str = main.getMainHttp().reqText("http://www.map.example/cgi-bin/cache/map.txt?ec_"+ uid,null,null);
		if(str != null) {
			str = str.trim();
			if(str.length() > 0) {
				String[] args = str.split("/");
				if(args.length > 1) {
					String value = pickMappedArg(args);
					if(value != null) {
						number = value;
						name = args[0] + "(" + number + ")";
						// If there are at least four fields and the third starts with '+' or '@',
						// that field replaces the number. The name keeps the value chosen by
						// pickMappedArg.
						if(args.length > 3 && args[2].length() > 0) {
							if(args[2].charAt(0) == '+' || args[2].charAt(0) == '@')
								number = args[2];
						}
					}
				}
			}
		}
	}
	
	/**
	 * 取映射结果中的目标字段，末段为负数时表示从末尾倒数的位置
	 */
	private static String pickMappedArg(String[] args) {
		// If the last field is not negative, it is returned as is. For "Ann/100/-2", index = 3 +
		// (-2) = 1, which gives "100". "-5" gives -2, which is out of range, and "-0" gives 3,
		// also out of range; both return null. A value such as "-x" that fails to parse also
		// returns null.
		String last = args[args.length - 1];
		if(last.length() == 0 || last.charAt(0) != '-') return last;
		int index;
		try {
			index = args.length + Integer.parseInt(last);
		} catch (NumberFormatException e) {
			return null;
		}
		return index >= 0 && index < args.length ? args[index] : null;
	}

	@Override
	protected void onRenderSyn() {
		// Runs only for a no-session call that has a number. mapUid is looked up by its name
		// string, so renaming that method breaks this call. payload defaults to the number so that
		// onSession and onVerify have something to compare against.
		if(session == null && number != null) {
			TaskReflex task = new TaskReflex(this, "mapUid");
			TaskDispatcher.pushLatch(task, 5000);
			if(payload == null) payload = number;
		}
	}
	@Override
	protected void onRenderCall() {
		// For a no-session call, mapNumber is looked up by its name string in the same way.
		if(session == null) {
			TaskReflex task = new TaskReflex(this, "mapNumber");
			TaskDispatcher.pushLatch(task, 5000);
		}
	}

	/**
	 * For audio, any whiteboard icon is removed. For video, a new icon copies the shrink icon's
	 * layout and moves right. For example, width 40 and leftMargin 10 give a new leftMargin of 40
	 * + 20 = 60.
	 */
	private void toggleWhiteboardView() {
		if(isAudio) {
			View view = core.findViewById(R.id.iv_scale);
			if(view != null) core.removeView(view);
		}else{
			ImageView ref = core.findViewById(R.id.iv_shrink);
			ImageView img = new ImageView(main);
			FrameLayout.LayoutParams def = (FrameLayout.LayoutParams) ref.getLayoutParams();
			FrameLayout.LayoutParams lps = AssistUtil.copyLayoutParams(def);
			lps.leftMargin =  lps.width + lps.leftMargin * 2;
			img.setId(R.id.iv_scale);
			img.setImageResource(R.drawable.talk_whiteboard);
			img.setOnClickListener(ecSdkHelper);
			((ViewGroup)ref.getParent()).addView(img, lps);
		}
	}

	@Override
	protected void onInitTalkView() {
		// Must run before toggleWhiteboardView, which attaches the helper as the icon's click
		// listener.
		ecSdkHelper = new EcSdkHelper(this);
		toggleWhiteboardView();
	}

	@Override
	protected void onSwitchRender() {
		if (RtcUtil.RTC_ROTATE) {
			main.restoreOrientation();
		}
	}

	@Override
	protected void onStartTimer() {
		// Rotation is unlocked and landscape is locked only for rendered calls with RTC_ROTATE
		// set. onSwitchRender restores the orientation.
		if(hasRender && RtcUtil.RTC_ROTATE) {
			main.startOrientation();
			main.setRotateScreen(true);
			main.setLockLandscape(true);
		}
	}

	@Override
	public void onCreate() { doCreate(); }
	@Override
	public void onDestroy() {
		doDestroy();
	}
	@Override
	public void onPause() { doPause(); }
	@Override
	public void onResume() { doResume(); }
	@Override
	public String onSession() {
		return payload;
	}
	@Override
	public boolean onVerify(String session) {
		// A null session never matches.
		return session != null && session.equals(payload);
	}
	@Override
	public void onUpdate(String from, int mode, boolean force) { doUpdate(); }
	@Override
	public boolean onCallAck(String cmd, String arg, String num) {
		// cmd "*" together with num "21" cancels the talk and returns false without reaching
		// doCallAck.
		if("*".equals(cmd) && "21".equals(num)){
			this.cancelTalk("通话加入失败");
			return false;
		}
		return doCallAck(cmd, arg, num);
	}
	@Override
	public void onCallOut(String cmd, String arg) {
		doCallOut(cmd, arg);
	}
	@Override
	public void onCallStatus(int error, String message) {
		doCallStatus(error, message);
	}
	@Override
	protected void onStatusOfOthers(int status, String message) {
		if(ecSdkHelper != null) ecSdkHelper.onStatusOfOthers(status, message);
	}
	public void onAddRemoteStream(String streamId) { doAddRemoteStream(streamId); }
	public void onRemoveRemoteStream(String streamId) { doRemoveRemoteStream(streamId); }
	public void onLocalStream() { }

	@Override
	public View onLoad(Object env, int width, int height, JsonModal param) {
		init(env, width, height, param);
		if(!withSession(param)) {
			number = param.optString("number");
			callIndex = param.optInt("call");
		}
		param.put("multiple", multiple);
		renderSynOrCall(param);
		// When withShrink is true, the view is returned before the module is created.
		if(withShrink(param)) return core;

		param.put("front", RtcUtil.RTC_FRONT);
		// "logout" is true when no number was supplied.
		param.put("logout", number == null);
		param.put("virtualLocal", R.drawable.talk_camera_enable);
		if(session != null) {
			EcSdkHelper.joinLoginData(session, param);
		}
		createThrid(param);
		return core;
	}
	public void onThirdReady(boolean ready) {
		// A result that arrives after the activity has started finishing is ignored. A failed
		// initialization cancels the talk.
		if(main.isFinishing()) return;
		isReady = ready;
		if(ready) initRender();
		else cancelTalk("模块初始失败");
	}

	@Override
	protected void onBindCallback() {
		if(session == null) {
			// When no number is known, the outgoing call uses a fixed default. payload is set to
			// the number so that session checks can match it.
			if(number == null) number = "01234567";
			payload = number;
			Object data = EcSdkHelper.getCallData(number, false);
			rtcThird.callSyn(data, null);
		}
	}
	@Override
	protected void makeMeeting() {
		Object data = EcSdkHelper.getCallData(session);
		rtcThird.callSyn(data, null);
	}
	@Override
	public void run() {
		handleMsg();
	}

	@Override
	protected void answerCall(boolean agree) {
		// Acknowledges with the callIndex read in onLoad. Refusing passes "22" and accepting
		// passes null.
		rtcThird.callAck(String.valueOf(callIndex), agree?null:"22");
	}
	public void onClick(View v) { handleClick(v); }
	@Override
	protected void answerTalk() {
		// Answering is blocked until onThirdReady(true) has set isReady.
		if(!isReady) {
			CommonUtil.toast("模块正在初始");
			return;
		}
		super.answerTalk();
	}
	@Override
	protected void onUpdateMute(boolean mute) {
		// Keeps lastMute in step so that "mute_changed" only redraws the icon on a real change.
		lastMute = mute;
	}
	@Override
	public void onMessage(View from, String value, String type) {
		if(TextUtils.equals(type, "loaded")) {//页面视图加载好后再启动第三方服务
			rtcThird.bind(this);
			RtcUtil.startThird(main, rtcThird);
		}else if(TextUtils.equals(type, "back")) {
			handleBack(false);
		}else if(TextUtils.equals(type, "mute_changed")) {
			// mTvTime being non-null marks a talk that has started. Before that, mute messages are
			// ignored.
			if (mTvTime != null) {//已经开始通话
				boolean mute = "1".equals(value);
				if (mute != lastMute) {//仅在静音状态变化时更新图标
					lastMute = mute;
					((ImageView)core.findViewById(R.id.iv_mute)).setImageResource(mute ? R.drawable.talk_mute_active : R.drawable.talk_mute);
				}
			}
		}else if(TextUtils.equals(type, "direction")) {
			// "0" gives portrait, "1" gives landscape, and any other value, including null, gives
			// reverse landscape. The second ack keeps the local view in portrait only for "0".
			if("0".equals(value)) {
				rtcThird.callAck("cmd", "portrait");//竖屏
			}else if("1".equals(value)){
				rtcThird.callAck("cmd", "landscape");//横屏
			}else{
				rtcThird.callAck("cmd", "reverse_landscape");//反向横屏
			}
			rtcThird.callAck("cmd", "0".equals(value)?"keep_local_portrait":"keep_local_landscape");
		}
	}

	@Override
	protected String getThirdClass() {
		// Class name of the third-party module that this page hands to the presenter.
		return "com.elleno.ecsdk.EcSdk";
	}
	@Override
	public void onLocalStream(MediaStream stream) { }
	@Override
	public void onAddRemoteStream(MediaStream stream, String streamId) { }
	@Override
	public void onRemoveRemoteStream(MediaStream stream, String streamId) { }

	@Override
	public boolean onCallSyn(String cmd, String arg, int num) {
		// Always returns false.
		return false;
	}
}
