/*
 * Holds the shared state and timers of a one-to-one call screen, and leaves view building and the
 * page lifecycle to subclasses. renderSyn and renderCall both build the header first, then the
 * caller or callee body, through empty template hooks. Three runnables run on TaskDispatcher
 * alongside the call: a talk timer that ticks every second, a 60-second acknowledgement timeout
 * and a ring delayed by 2 seconds. The delayed ring checks timerMsg and isAnswered, so it stays
 * silent once talking has begun. stopCallAlert cancels that pending ring and releases the ringtone
 * player and vibrator, so it is the single place where alerting ends.
 */
package com.elleno.onetalk.util;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.Locale;

/**
 * 单人通讯业务处理器
 */
public class TalkBasePresenter implements PageLifecycle, Runnable, View.OnClickListener {
    protected TalkActivity main;
    protected FixCoreView core;
    protected JsonModal session; // 当前会话
    protected TextView mTvTime; // 时间文本
    /**
     * Non-null once startTalkTimer has run; startDelayAlert reads it to tell that the call is
     * already in progress.
     */
    protected Runnable timerMsg;
    /**
     * Seconds elapsed in the call, shown and then incremented on each timer tick.
     */
    protected long timeCount;

    protected Runnable waitMsg; // 等待回执
    protected Runnable delayMsg; // 延时提示
    protected MediaPlayer mMediaPlayer;
    protected Vibrator mVibrator;

    protected int msgId;
    protected String appsid; // 应用标识
    protected String payload; // 协商信息
    protected boolean isAudio; // 是否语音通话
    protected boolean isAnswered; // 是否是接听
    protected boolean isSyn; // 是否是发起通话
    protected boolean isShrink; // 是否已经最小化

    /** 遮罩背景 */
    protected void showMaskBackground() {
        core.findViewById(R.id.mask).setVisibility(View.VISIBLE);
    }

    /** 显示进度圈 */
    protected void showProgressBar() {
        ViewGroup vgp = (ViewGroup) core.findViewById(R.id.fl_prepare_syn);
        if (vgp == null) {
            // Without the prepare container there is nowhere to put the spinner, so nothing is
            // shown.
            return;
        }

        int w = core.getScaledSize(36);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(w, w);
        lps.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Lifts the spinner above the text row: one content text size, plus one vertical content
        // margin, plus 18 scaled units.
        lps.bottomMargin = main.getResDimensionPixelSize(R.dimen.page_content_text_size) +
                main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical) +
                core.getScaledSize(18);
        ProgressBar waiting = new ProgressBar(AssistUtil.newCompactTheme(main));
        waiting.setIndeterminate(true);
        vgp.addView(waiting, lps); // 添加布局，之后就会显示
    }

    /** 初始发起内容显示 */
    protected void renderSyn() {
        initHeaderView();
        initSynView();
    }

    /**
     * 渲染接听或等待回执信息
     */
    protected void renderCall() {
        initHeaderView();
        initCallView();
    }

    /** 开始通话计时 */
    protected void startTalkTimer() {
        timerMsg = new Runnable() {
            @Override
            public void run() {
                // The loop ends for good once the activity's base layout is gone, because the
                // runnable is then not posted again.
                if (null == main.baseLayout) {
                    return;
                }
                // Formats before incrementing, so the first tick shows 00:00; 75 seconds gives
                // 01:15, and minutes are not capped, so 6000 gives 100:00.
                mTvTime.setText(String.format(Locale.US, "%02d:%02d", timeCount/60, timeCount%60));
                timeCount ++;
                onTalkTimerLoop();
                TaskDispatcher.post(timerMsg, 1000); // 每秒刷新
            }
        };
        TaskDispatcher.post(timerMsg);
    }

    /** 开始等待回执超时计时 */
    protected void startWaitAck() {
        // Cancels any earlier timeout so that only one 60-second wait is pending.
        if (null != waitMsg) {
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }
        waitMsg = new Runnable() {
            @Override
            public void run() {
                waitMsg = null;
                if (null == main.baseLayout) {
                    return;
                }
                CommonUtil.toast("等待超时");
            }
        };
        TaskDispatcher.post(waitMsg, 60 * 1000);
    }

    /**
     * 开始来电提醒
     */
    protected void startDelayAlert() {
        // An alert setting of zero turns the delayed ring off entirely.
        if (RtcUtil.RTC_ALERT == 0) {
            return;
        }
        delayMsg = new Runnable() {
            @Override
            public void run() {
                if (delayMsg == null) {
                    return;
                }
                // Locks on the same runnable that stopCallAlert locks on; the second null check
                // catches a stop that cleared the field before the lock was taken.
                synchronized (delayMsg) {
                    if (null != delayMsg) {
                        // Skips the ring when the activity is closing, the talk timer has started
                        // or the call was answered; delayMsg is cleared in every case, so the ring
                        // fires at most once.
                        if (main.isFinishing() || timerMsg != null || isAnswered) {
                            delayMsg = null;
                        }
                        else {
                            startCallAlert();
                            delayMsg = null;
                        }
                    }
                }
            }
        };
        TaskDispatcher.post(delayMsg, 2000);
    }

    /**
     * 客串来电提醒
     */
    protected void startCallAlert() {
        if (RtcUtil.isAlertRing()) {
            mMediaPlayer = AssistUtil.startCallRingtone(main);
        }
        if (RtcUtil.isAlertVibrator() && isSyn) { // 只有发起通话才会震动
            mVibrator = AssistUtil.startCallVibrator(main);
        }
    }

    /**
     * 结束通话提醒
     */
    protected void stopCallAlert() {
        // Copies the field to a local, so the object locked on stays the same even if delayMsg is
        // cleared meanwhile.
        Runnable lock = delayMsg;
        if (null != lock) {
            synchronized (lock) {
                if (null != delayMsg) {
                    TaskDispatcher.removeCallbacks(delayMsg);
                    delayMsg = null;
                }
            }
        }
        // Player and vibrator are set to null after release, so a second stop does nothing; any
        // exception here is only logged.
        try {
            if (null != mMediaPlayer) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (null != mVibrator) {
                mVibrator.cancel();
                mVibrator = null;
            }
        }
        catch (Exception ex) {
            core.log.d("stop call alert error", ex);
        }
    }

    /** 显示悬浮权限确认框 */
    protected void alertOverlay() {
        CommonUtil.alert("悬浮窗权限", "您的手机没有给应用授权悬浮窗权限，请在应用设置中打开", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the overlay permission settings; other buttons
                // just close the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AssistUtil.requestOverlay(main); // 跳转悬浮窗权限设置
                }
            }
        });
    }

    /*****************
     * TEMPLATE
     *****************/

    /** 初始化顶部视图 */
    protected void initHeaderView() {}

    /** 初始发起内容显示 */
    protected void initSynView() {}

    /**
     * 渲染接听或等待回执信息
     */
    protected void initCallView() {}

    /**
     * 当计时循环时的回调
     */
    protected void onTalkTimerLoop() {}

    /**
     * 发起通话时渲染
     */
    protected void onRenderSyn() {}

    /**
     * 拨打通话等待时渲染
     */
    protected void onRenderCall() {}

    /*****************
     * PAGE: 由具体页面实现
     *****************/

    public void onCreate() {}

    public void onPause() {}

    public void onResume() {}

    public void onDestroy() {}

    public void run() {}

    public void onClick(View v) {}
}
