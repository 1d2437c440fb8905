/*
 * Routes call or playback audio between earpiece, speaker and Bluetooth through AudioManager, with
 * voip choosing call behavior (MODE_IN_COMMUNICATION, voice-call stream) or music behavior.
 * start() records the current mode and speaker state and publishes the instance in WORKER; reset()
 * restores them, stops Bluetooth SCO for calls and clears WORKER, which makes the delayed
 * runnables here quit. onStateChanged() reacts to state codes with delayed switches tracked in
 * mEvent, while selectDevice() toggles the speaker or offers a three-way chooser when Bluetooth is
 * on. Speaker changes are reported to the front component of TalkActivity.
 */
package com.elleno.onetalk.util;

import android.support.v7.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

/**
 * 是否VOIP通话效果
 *  VOIP = false，音乐播放效果
 *  VOIP = true，通话接听效果
 */
@SuppressWarnings("deprecation")
public class AudioHelper {
	/**
	 * Latest started helper, null after reset; delayed tasks check it so they stop once the
	 * original audio settings are restored.
	 */
	public static AudioHelper WORKER;

	private AudioManager mAudioManager;
	public int preAudioMode;//原始声音设置
	public boolean preAudioSpeaker;
	private boolean voip;

	public static final String MSG_SPEAKER = "speaker";
	public static AudioHelper start(Context context, boolean voip) {
		AudioHelper worker = new AudioHelper();
		worker.voip = voip;
		worker.mAudioManager = (AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		worker.preAudioMode = worker.mAudioManager.getMode();
		worker.preAudioSpeaker = worker.mAudioManager.isSpeakerphoneOn();
		return WORKER = worker;
	}
	/**
	 * Static variant for callers that kept preMode and preSpeaker from an earlier start(); it uses
	 * the given context rather than the application context.
	 */
	public static void reset(Context context, boolean voip, int preMode, boolean preSpeaker) {
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(preMode);
		audioManager.setSpeakerphoneOn(preSpeaker);
		if (voip && audioManager.isBluetoothScoOn())
			audioManager.stopBluetoothSco();
		if (WORKER != null) WORKER = null;
	}
	public AudioHelper useSpOrBt(boolean speaker) {
		if (voip) { // 通话效果（有蓝牙使用蓝牙）
			if (mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn()) {
				// Remembers the requested speaker setting so a later state 10 or 0 can turn the
				// speaker back on.
				mLastSp = speaker;
				setSpeakerphoneOn(false); // 蓝牙模式，停止扬声器
				if (!mAudioManager.isBluetoothScoOn())
					mAudioManager.startBluetoothSco();
				return this;
			}
			if (mAudioManager.isWiredHeadsetOn()) { // 耳机模式，停止扬声器
				mLastSp = speaker;
				setSpeakerphoneOn(false);
				return this;
			}
		} // 机身或音乐效果
		setSpeakerphoneOn(speaker);
		return this;
	}

	/**
	 * mLastSp says whether the speaker should come back when the headset or Bluetooth route goes
	 * away; mTries counts the remaining SCO start attempts.
	 */
	private boolean mLastSp;
	private int mTries;
	private void updateSpeakerUi(boolean speaker) {
		CoreActivity main = CoreActivity.getActivity(-1);
		if (!(main instanceof TalkActivity) || main.baseLayout == null) return;

		View comp = main.baseLayout.getFrontPort();
		if (comp != null) { // 向前台组件发送消息
			Object msg = speaker ? "1" : "0";
			((AuxiPost)comp).onMessage(comp, String.valueOf(msg), MSG_SPEAKER);
		}
	}
	private void changeSpeaker(final boolean speaker) {
		// mEvent stays set during the 100 ms delay so onStateChanged ignores further states until
		// this switch has been applied.
		TaskDispatcher.post(mEvent = new Runnable() {
			@Override
			public void run() {
				if (WORKER == null) return; // 已停止、直接退出
				AudioHelper.this.setSpeakerphoneOn(speaker);
				AudioHelper.this.mEvent = null;

				AudioHelper.this.updateSpeakerUi(speaker);
			}
		}, 100);
	}

	private Runnable mEvent;
	public void onStateChanged(int state, int previousState) {
		if (!voip) return; // 仅在通话时影响
		// Only one delayed switch exists at a time; states arriving while one is pending are
		// dropped, not queued.
		if (mEvent != null) return; // 正在操作
		if (state == 12) { // 默认转换成蓝牙
			mLastSp = isSpeakerphoneOn();
			mEvent = new Runnable() {
				@Override
				public void run() {
					if (WORKER == null) return; // 已停止、直接退出
					mTries--;
					if (mAudioManager.isBluetoothScoOn()) { // 已使用蓝牙
						AudioHelper.this.updateSpeakerUi(false);
					} else {
						AudioHelper.this.setSpeakerphoneOn(false);
						mAudioManager.startBluetoothSco(); // mEvent放着便于稍后重试(如不用检查是否打开)
						if (mTries > 0) {
							TaskDispatcher.post(mEvent, 1000);
							return;
						}
					}
					mEvent = null;
				}
			};
			// With 6 tries the task runs at most six times, one second apart: each pass decrements
			// first, so after the sixth SCO start attempt mTries is 0 and mEvent is cleared.
			mTries = 6;
			TaskDispatcher.post(mEvent, 1000);

		} else if (state == 10) { // 恢复成扬声器
			if (!mLastSp) return;
			mLastSp = false;
			changeSpeaker(true); // 稍后再切换外放（避免咯噔声）
		} else if (state == 1) {
			// 如果一直在用扬声器(也包含上次用过的)，则什么也不用做，退出
			if (!(mLastSp = isSpeakerphoneOn())) return;
			// 使用了蓝、扬切换成机身
			changeSpeaker(false);
		} else if (state == 0) {
			if (!mLastSp) return;
			mLastSp = false;
			changeSpeaker(true); // 稍后再切换外放（避免咯噔声）
		}
	}

	public boolean isSpeakerphoneOn() {
		return mAudioManager.isSpeakerphoneOn();
	}
	public AudioHelper setSpeakerphoneOn(boolean on) {
		// Calls always stay in MODE_IN_COMMUNICATION; outside calls the speaker plays in
		// MODE_NORMAL and the earpiece needs MODE_IN_COMMUNICATION.
		if (voip) {
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			mAudioManager.setSpeakerphoneOn(on);
		} else {
			if (on) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				mAudioManager.setSpeakerphoneOn(on);
			} else { // 使用机身模式
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				mAudioManager.setSpeakerphoneOn(false);
			}
		}
		return this;
	}
	private AudioManager.OnAudioFocusChangeListener mAudioFocus;
	public AudioHelper requestAudioFocus() {
		mAudioFocus = AssistUtil.getAudioFocusListener(null);
		int stream = getStreamType(voip);
		AssistUtil.requestAudioFocus(mAudioManager, mAudioFocus, stream);
		return this;
	}
	public AudioHelper abandonAudioFocus() {
		if (mAudioFocus == null) return this;
		AssistUtil.abandonAudioFocus(mAudioManager, mAudioFocus);
		mAudioFocus = null;
		return this;
	}
	/**
	 * Same restore as the static reset, but with the values captured in start().
	 */
	public void reset() {
		mAudioManager.setMode(preAudioMode);
		mAudioManager.setSpeakerphoneOn(preAudioSpeaker);
		if (voip && mAudioManager.isBluetoothScoOn())
			mAudioManager.stopBluetoothSco();
		if (WORKER != null) WORKER = null;
	}
	public static int getStreamType(boolean voip) {
		if (voip) return AudioManager.STREAM_VOICE_CALL;
		return AudioManager.STREAM_MUSIC;
	}

	public AudioHelper selectDevice(
			final Context context,
			final ImageView btn,
			final int onRes,
			final int offRes,
			final boolean gain
	) {
		// Bluetooth counts as present when either A2DP or SCO is on; without it the speaker is
		// simply flipped and the icon and gain are updated at once.
		boolean bt = mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn();
		if (!bt) {
			boolean on = !isSpeakerphoneOn();
			setSpeakerphoneOn(on);
			if (btn != null) btn.setImageResource(on ? onRes : offRes);
			if (gain) RtcUtil.switchAudioGain(on);
			return this;
		}
		String[] items = new String[] { "蓝牙设备", "手机听筒", "扬声器" };
		int curPos;
		// For calls an active SCO link marks the Bluetooth row; for playback MODE_NORMAL does,
		// matching what the Bluetooth choice below sets. E.g. playback in MODE_IN_COMMUNICATION
		// with speaker on marks row 2.
		if (voip) {
			if (mAudioManager.isBluetoothScoOn()) curPos = 0;
			else if (!mAudioManager.isSpeakerphoneOn()) curPos = 1;
			else curPos = 2;
		} else {
			if (mAudioManager.getMode() == AudioManager.MODE_NORMAL) curPos = 0;
			else if (!mAudioManager.isSpeakerphoneOn()) curPos = 1;
			else curPos = 2;
		}
		items[curPos] = "✔ " + items[curPos];
		Builder builder = AssistUtil.buildDialog(context);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the list rows 0 to 2 change the route.
				if (which == DialogInterface.BUTTON_NEGATIVE) return;
				if (voip) {
					if (which == 0) { // 蓝牙
						if (!mAudioManager.isBluetoothScoOn())
							mAudioManager.startBluetoothSco();
						mAudioManager.setSpeakerphoneOn(false);
					} else if (which == 1) { // 机身
						if (mAudioManager.isBluetoothScoOn())
							mAudioManager.stopBluetoothSco();
						mAudioManager.setSpeakerphoneOn(false);
					} else if (which == 2) { // 外放
						if (mAudioManager.isBluetoothScoOn())
							mAudioManager.stopBluetoothSco();
						mAudioManager.setSpeakerphoneOn(true);
					}
				} else {
					if (which == 0) { // 蓝牙
						mAudioManager.setMode(AudioManager.MODE_NORMAL);
						mAudioManager.setSpeakerphoneOn(true);
					} else if (which == 1) { // 机身
						mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						mAudioManager.setSpeakerphoneOn(false);
					} else if (which == 2) { // 外放
						mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
						mAudioManager.setSpeakerphoneOn(true);
					}
				}
				// Waits 300 ms before reading the speaker state back, so the icon and gain follow
				// what AudioManager reports after the change.
				TaskDispatcher.post(new Runnable() {
					@Override
					public void run() {
						if (btn != null) btn.setImageResource(isSpeakerphoneOn() ? onRes : offRes);
						if (gain) RtcUtil.switchAudioGain(isSpeakerphoneOn());
					}
				}, 300);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
		return this;
	}
}
