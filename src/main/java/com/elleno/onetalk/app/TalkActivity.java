/*
 * Call screen that forwards activity lifecycle events to a pluggable page and task port and steers
 * rotation during a call. Lifecycle callbacks call the PageLifecycle given to setPage and log its
 * exceptions. The TaskPort given to setPort receives onActivityResult, or is cancelled at the next
 * onResume. startOrientation quantizes sensor angles into directions 0 to 3. It then rotates the
 * activity, messages the front page during a third-party call, or rotates the camera image, as
 * rotateScreen and lockLandscape select.
 */
package com.elleno.onetalk.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CameraInterceptor;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.LockScreen;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.onetalk.view.AuxiTalkPage;
import com.elleno.onetalk.view.AuxiTalksPage;
import com.elleno.stat.UMUtil;
import com.elleno.view.AuxiPost;

public class TalkActivity extends QuickActivity {

    private int lastDirection;
    private OrientationEventListener orientationEvent;

    /**
     * Both may be null, and each use checks before calling.
     */
    private PageLifecycle mPage;
    private TaskPort mPort;

    public void setPage(PageLifecycle page) {
        mPage = page;
    }

    public void setPort(TaskPort port) {
        mPort = port;
    }

    public TalkActivity() {
        lastDirection = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssistUtil.showAnyway(this);
        ChatHandler.cancelGhost(this);
        StateReport.countTalkRing();
        try {
            // If the page throws while starting, the layout is cleared and the screen finishes.
            if (mPage != null) mPage.onCreate();
        } catch (Exception e) {
            log.d("page create error", e);
            clearBaseLayout();
            finish();
        }
        if (baseLayout != null) {
            // 为前端页面授予摄像头权限
            FixGrantPort.forCamera(true).to(baseLayout.getFrontPort());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        OauthHelper.keep();
        LockScreen.show();
    }

    @Override
    protected void onDestroy() {
        RtcUtil.resetSetup(); // 重置RTC设置信息
        try {
            if (mPage != null) mPage.onDestroy();
        } catch (Exception e) {
            log.d("page destroy error", e);
        }
        stopOrientation();
        CoreActivity core = CoreActivity.getActivity(-1);
        // close_talk is posted only when CoreActivity.getActivity(-1) returns a TalkActivity.
        if (core instanceof TalkActivity)
            setFreePost(true, null, "close_talk");
        // This is the counterpart of OauthHelper.keep in onStart, skipped while RtcUtil still
        // reports a call.
        if (!RtcUtil.isTalking()) OauthHelper.back();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();
        super.onPause();
        try {
            if (mPage != null) mPage.onPause();
        } catch (Exception e) {
            log.d("page pause error", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (mPage != null) mPage.onResume();
        } catch (Exception e) {
            log.d("page resume error", e);
        }
        // Android delivers onActivityResult before onResume, and that method clears mPort, so a
        // port still set here got no result and is cancelled.
        if (mPort != null) {
            mPort.cancel();
            mPort = null;
        }
        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }

    @Override
    public void finish() {
        TRANSITION_FINISH_FADE = true;
        if (parent != null) parent.goForeground();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 将结果直接回传给当前Port
        if (mPort != null) {
            mPort.response(requestCode, resultCode, data);
            // Clearing the port stops onResume from cancelling one that already answered.
            mPort = null;
        }
    }

    /**
     * Returns true when the page is null or neither known page type.
     */
    private boolean isFrontCamera() {
        if (mPage instanceof AuxiTalksPage) {
            return ((AuxiTalksPage) mPage).isFrontCamera();
        } else if (mPage instanceof AuxiTalkPage) {
            return ((AuxiTalkPage) mPage).isFrontCamera();
        }
        return true;
    }

    public void startOrientation() {
        if (orientationEvent != null) return;
        orientationEvent = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation < 0) return;
                int direction = lastDirection;
                // Only angles within 5 degrees of 0, 90, 180 or 270 change the direction. For
                // example, 92 gives 3, 268 gives 1, and 45 keeps the last value.
                if (orientation < 5 || orientation > 355) {
                    direction = 0;
                } else if (orientation > 85 && orientation < 95) {
                    direction = 3;
                } else if (orientation > 175 && orientation < 185) {
                    direction = 2;
                } else if (orientation > 265 && orientation < 275) {
                    direction = 1;
                }
                if (direction == lastDirection) return;
                // The raw direction is stored before the landscape lock rewrites it, so a later
                // tilt back to portrait still counts as a change.
                lastDirection = direction;
                if (lockLandscape && direction%2 == 0) {
                    direction = 1; // 锁定横屏时, 纵向按横屏处理
                }
                log.d("orientation changed: " + direction);
                if (rotateScreen) { // 旋转Activity时
                    // 通知前端的方向, 倒置纵屏按0处理
                    int angle = 0;
                    // noinspection ResourceType
                    int mode = getRequestedOrientation();
                    // Odd directions are landscape: 1 requests LANDSCAPE and 3 requests
                    // REVERSE_LANDSCAPE. If the mode already matches, the method returns without
                    // messaging the page.
                    if (direction%2 == 1) {
                        if (direction == 1) {
                            if (mode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) return;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        } else {
                            if (mode == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) return;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                        angle = direction;
                    } else { // 设置为纵屏
                        // Both portrait directions request PORTRAIT, and only 0 assigns angle. An
                        // unchanged PORTRAIT mode returns early.
                        if (direction == 0) {
                            if (mode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) return;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            angle = direction;
                        } else {
                            if (mode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) return;
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }
                    // In a third-party call the page gets the angle itself (0, 1 or 3) as
                    // "direction". Otherwise angle%2 goes out as "orientation": 1 for landscape, 0
                    // for portrait.
                    if (RtcUtil.isTalkingAtThird()) { // 第三方通话时
                        View view = baseLayout.getFrontPort();
                        if (view != null) {
                            String text = String.valueOf(angle);
                            ((AuxiPost) view).onMessage(view, text, "direction");
                        }
                    } else { // 将横竖方向通知前端页面
                        View view = baseLayout.getFrontPort();
                        if (view != null) {
                            String text = String.valueOf(angle%2);
                            ((AuxiPost)view).onMessage(view, text, "orientation");
                        }
                    }
                } else if (RtcUtil.isTalkingAtThird()) { // 第三方通话时
                    // Without activity rotation, the page gets the direction after any
                    // landscape-lock remap. For example, with the lock on, raw 0 is sent as 1.
                    View view = baseLayout.getFrontPort();
                    if (view != null) {
                        String text = String.valueOf(direction);
                        ((AuxiPost) view).onMessage(view, text, "direction");
                    }
                } else { // 按方向矫正摄像头画面
                    // Otherwise the camera picture is corrected: odd directions count as
                    // landscape, paired with which camera faces.
                    boolean landscape = (direction%2 == 1);
                    CameraInterceptor.rotate(landscape, isFrontCamera());
                }
            }
        };
        orientationEvent.enable();
    }

    public void stopOrientation() {
        if (orientationEvent != null) {
            orientationEvent.disable();
            orientationEvent = null;
        }
    }

    /**
     * rotateScreen turns the activity itself with the device. lockLandscape makes portrait
     * readings count as direction 1.
     */
    private boolean rotateScreen = false;
    private boolean lockLandscape = false;

    public boolean isRotateScreen() {
        return rotateScreen;
    }

    public void setRotateScreen(boolean rotateScreen) {
        this.rotateScreen = rotateScreen;
    }

    public boolean isLockLandscape() {
        return lockLandscape;
    }

    public void setLockLandscape(boolean lockLandscape) {
        this.lockLandscape = lockLandscape;
        // When the last direction is portrait (0 or 2) and a listener exists, a 270-degree reading
        // is replayed. It maps to direction 1, which differs from lastDirection, so the landscape
        // path runs at once.
        if (lastDirection%2 == 0 && orientationEvent != null) {
            orientationEvent.onOrientationChanged(270);
        }
    }

    public void restoreOrientation() {
        // The listener is stopped first so no sensor event re-rotates the screen. The direction is
        // then reset and PORTRAIT requested unless already set.
        stopOrientation();
        lastDirection = 0;
        // noinspection ResourceType
        int mode = getRequestedOrientation();
        if (mode == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) return;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
