/*
 * Reports whether the SIP engine is available, and reads or switches the audio output through the
 * system AudioManager of the app's CoreActivity.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.media.AudioManager;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcThird;

/**
 * SIP终端的状态与音频输出: 引擎(SipSdk)是否已启用, 当前输出设备与其切换
 */
public class SipUtil {
    private static final String ENGINE = "com.elleno.onetalk.util.SipSdk";

    /** SIP引擎已通过检查 */
    public static boolean isStarted() {
        return RtcThird.isSupported(ENGINE);
    }

    private static AudioManager getAudioManager() {
        // Null when CoreActivity.getActivity(-1) returns nothing. Callers then skip switching, or
        // report the speaker as the output.
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return null;
        return (AudioManager) main.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** 当前输出: -1 静音, 0 蓝牙设备, 1 扬声器 */
    public static int getAudioStatus() {
        // Mute is checked first, so it wins even when a Bluetooth headset is connected.
        if (RtcUtil.isSpeakerMute()) return -1;
        AudioManager am = getAudioManager();
        // Either SCO or A2DP counts as Bluetooth.
        if (am != null && (am.isBluetoothScoOn() || am.isBluetoothA2dpOn())) return 0;
        return 1;
    }

    /** 选择输出: 0 蓝牙设备, 其它为扬声器 */
    public static void selectDevice(int type) {
        AudioManager am = getAudioManager();
        if (am == null) return;
        // Only 0 picks Bluetooth; 1, -1 or any other value turns SCO off and the speakerphone on.
        // SCO is started only when it is not already on.
        if (type == 0) {
            if (!am.isBluetoothScoOn()) am.startBluetoothSco();
            am.setBluetoothScoOn(true);
            am.setSpeakerphoneOn(false);
        } else {
            if (am.isBluetoothScoOn()) am.stopBluetoothSco();
            am.setBluetoothScoOn(false);
            am.setSpeakerphoneOn(true);
        }
    }
}
