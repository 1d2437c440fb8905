/*
 * Wraps the system AudioManager to read and set the volume of the music, system, voice call,
 * Bluetooth SCO and notification streams. It also reports Bluetooth audio state and checks or
 * requests notification policy access. Every setter passes flags 0, so volume changes show no
 * system UI. The Bluetooth stream id is read from a hidden AudioManager field by reflection each
 * time it is needed.
 */
package com.elleno.onetalk.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import java.lang.reflect.Field;

public class AudioUtil {
    private Context context;
    private AudioManager mAudioManager;

    public AudioUtil(Context context) {
        this.context = context;
        this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public AudioManager getManager() {
        return mAudioManager;
    }

    /* 音乐 */
    public int getMaxMediaVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    public int getMediaVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    public void setMediaVolume(int volume) {
        // Flags 0 means no volume panel and no sound on change; the volume range is 0 to
        // getMaxMediaVolume().
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
    }

    /* 系统提示音 */
    public int getMaxSystemVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }
    public int getSystemVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }
    public void setSystemVolume(int volume) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,volume, 0);
    }

    /* 电话通话 */
    public int getMaxCallVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }
    public int getCallVolume() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }
    public void setCallVolume(int volume) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,volume, 0);
    }

    /* 蓝牙 */
    public int getMaxBleCallVolume() {
        // If the reflected lookup fails, getBleStreamCode returns 0, so these calls then act on
        // stream 0, which is STREAM_VOICE_CALL.
        return mAudioManager.getStreamMaxVolume(getBleStreamCode());
    }
    public int getBleCallVolume() {
        return mAudioManager.getStreamVolume(getBleStreamCode());
    }
    public void setBleCallVolume(int volume) {
        mAudioManager.setStreamVolume(getBleStreamCode(),volume, 0);
    }

    /* 通知 */
    public int getNotificationVolume(){
        return mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }
    public void setNotificationVolume(int volume){
        // Any exception from the system is swallowed, so a refused change leaves the volume as it
        // was and the caller gets no signal of it.
        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,volume,0);
        }
        catch (Exception err) {

        }
    }

    /* 蓝牙通话音频流, 通过反射读取隐藏常量 */
    public int getBleStreamCode() {
        try {
            // The constant exists on AudioManager but is not part of the public SDK, so it is
            // looked up by name; setAccessible lets a non-public field be read.
            Field field = mAudioManager.getClass().getDeclaredField("STREAM_BLUETOOTH_SCO");
            field.setAccessible(true);
            return field.getInt(mAudioManager);
        } catch (Exception e) {
            // Any failure, such as the field being absent on this platform build, yields 0.
            return 0;
        }
    }

    /* 蓝牙状态 */
    public boolean isBleConn() {
        return mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn();
    }
    public boolean isUsingBle() {
        // Bluetooth counts as in use when a Bluetooth audio link is on and either the phone is in
        // normal mode or SCO, the call audio link, is active.
        return isBleConn() && (mAudioManager.getMode() == AudioManager.MODE_NORMAL || mAudioManager.isBluetoothScoOn());
    }

    /* 通知权限 */
    public void requestPolicy() {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before Android N nothing is launched; when access is missing, the user is sent to the
        // settings screen and no result comes back, so grantedPolicy must be checked later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !mNotificationManager.isNotificationPolicyAccessGranted()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            context.startActivity(intent);
        }
    }

    public boolean grantedPolicy() {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return mNotificationManager.isNotificationPolicyAccessGranted();
    }
}
