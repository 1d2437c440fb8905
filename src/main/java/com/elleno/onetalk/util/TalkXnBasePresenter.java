/*
 * Base for the floating, shrunk call window: it holds the call flags and the overlay view with its
 * WindowManager. Drag gestures move the overlay, a tap removes it and restores the call, and ring
 * and vibration alerts are started and released here.
 */
package com.elleno.onetalk.util;

import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.EasyScrollEvent;
import com.elleno.view.OnSizeEvent;

public class TalkXnBasePresenter implements EasyScrollEvent.Callback, OnSizeEvent {
    protected boolean isAudio;
    protected boolean isSyn;
    protected boolean isAnswered;
    protected String appsid;
    protected String sid;
    protected JsonModal session;
    protected long millis;
    protected View view;
    protected WindowManager window;
    protected Vibrator mVibrator;
    protected MediaPlayer mMediaPlayer;
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A change from 0x0 marks the first layout, so initRender runs once.
        if (oldw == 0 && oldh == 0) {
            initRender();
        }
    }
    protected void initRender() {}
    protected EasyScrollEvent event;
    @Override
    public void onStart(float x, float y) {
        if (view == null) {return;}
        // Saves the window position at gesture start, so onScroll offsets from it instead of
        // accumulating.
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) view.getLayoutParams();
        vx = layout.x;
        vy = layout.y;
    }
    protected int vx;
    protected int vy;
    @Override
    public void onDown(float x, float y) {
        try {
            removeWindow();
            restore();
        } catch (Exception err) {
            Logger.c("shrink click error", err);
        }
    }
    protected void removeWindow() {}
    protected void restore() {}
    @Override
    public void onScroll(float x, float y, float sx, float sy) {
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) view.getLayoutParams();
        // x moves opposite to the difference and y follows it; for example, vx 100 with sx - x =
        // 30 gives 70.
        layout.x = vx - (int)(sx - x);
        layout.y = vy + (int)(sy - y);
        window.updateViewLayout(view, layout);
    }
    protected void startCallAlert() {
        if (RtcUtil.isAlertRing()) {
            mMediaPlayer = AssistUtil.startCallRingtone(view.getContext());
        }
        // Vibration is used only for incoming calls, and only when RtcUtil enables it.
        if (RtcUtil.isAlertVibrator() && isSyn) {
            mVibrator = AssistUtil.startCallVibrator(view.getContext());
        }
    }
    protected void stopCallAlert() {
        try {
            // Fields are nulled after release, so repeated calls do nothing; errors are logged
            // rather than thrown so teardown can go on.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {mMediaPlayer.stop();}
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mVibrator != null) {
                mVibrator.cancel();
                mVibrator = null;
            }
        } catch (Exception err) {
            Logger.c("stop call alert error", err);
        }
    }
}
