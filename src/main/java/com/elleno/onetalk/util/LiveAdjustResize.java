/*
 * Detects when the soft keyboard shows, hides or changes height by hosting a zero-width,
 * full-height PopupWindow in adjust-resize mode, whose visible frame shrinks when the keyboard
 * appears. A global layout listener on the popup content recomputes the usable height, compares it
 * with lastHeight and reports changes through KeyBoardStatusListener, handling orientation flips
 * separately. The constructor posts the popup's display onto the root view, and dismiss detaches
 * the listener.
 */
package com.elleno.onetalk.util;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;

public class LiveAdjustResize extends PopupWindow {
    private FrameLayout popupView;
    private View rootView;
    // 最大高度
    private int maxHeight;
    // 上一次可用高度
    private int lastHeight = -1;
    // 最小键盘高度
    private int minHeight;
    private KeyBoardStatusListener mListener;
    private CoreActivity main;

    // 键盘展示状态的变化通知
    public interface KeyBoardStatusListener {
        void update(boolean show, int keyBoardHeight);
    }
    /**
     * Set by the resize logic and by the setter, so a caller can override the last detected state.
     */
    private boolean keyBoardVisible;

    public void setKeyBoardVisible(boolean keyBoardVisible) {
        this.keyBoardVisible = keyBoardVisible;
    }

    public boolean isKeyBoardVisible() {
        return keyBoardVisible;
    }

    public LiveAdjustResize(CoreActivity activity, KeyBoardStatusListener keyBoardStatusListener) {
        super();
        this.main = activity;
        mListener = keyBoardStatusListener;
        rootView = activity.getWindow().getDecorView().getRootView();
        popupView = new FrameLayout(main);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        popupView.setLayoutParams(params);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        setContentView(popupView);
        // ADJUST_RESIZE makes this window shrink above the keyboard, while width 0 keeps it
        // invisible at full height.
        setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setInputMethodMode(INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(LayoutParams.MATCH_PARENT);
        // Read before any layout pass, so this is normally 0, and computeUsableHeight then returns
        // the raw frame height.
        maxHeight = popupView.getHeight();
        minHeight = activity.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);

        // Showing the popup is deferred to the root view's message queue instead of happening
        // inside the constructor.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            }
        });

    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            possiblyResizeChildOfContent();
        }

    };
    /**
     * 重新布局
     */
    private void possiblyResizeChildOfContent() {
        int usableHeight = computeUsableHeight();
        // The first measurement only records lastHeight (initially -1) and reports nothing.
        if (lastHeight < 0) {
            //没有获取
            lastHeight = usableHeight;
        } else if (usableHeight < 0) {
            return;
        }else {
            if (usableHeight == lastHeight) {
                //屏幕没有发生变动
                return;
            }
            //屏幕尺寸差值
            int value = lastHeight - usableHeight;
            int changeValue = Math.abs(value);
            // Small changes are checked for a rotation. Example: screen 1080x1920, lastHeight
            // 1200, usable 1080 equals the width, so screenHeight is 1920 and 1200-1920 gives
            // -720: hidden, 720 reported.
            if (changeValue < minHeight) {
                //小于最小校验值
                if (usableHeight == main.getScreenWidth() || usableHeight == main.getScreenHeight()) {
                    //横竖屏切换
                    int screenHeight = usableHeight == main.getScreenWidth() ? main.getScreenHeight() : main.getScreenWidth();
                    //通过和上次布局得出改变是的键盘高度
                    int keyboardHeight = lastHeight - screenHeight;
                    keyBoardVisible = keyboardHeight > 0;
                    mListener.update(false,Math.abs(keyboardHeight));
                    lastHeight = usableHeight;
                    //切换屏幕了
                    return;
                }
                if (lastHeight == main.getScreenWidth() || lastHeight == main.getScreenHeight()) {
                    //屏幕长宽的切换
                    int screenHeight = lastHeight == main.getScreenWidth() ? main.getScreenHeight() : main.getScreenWidth();
                    //通过和上次布局得出改变是的键盘高度
                    int keyboardHeight = screenHeight - usableHeight ;
                    keyBoardVisible = keyboardHeight > 0;
                    mListener.update(keyBoardVisible,Math.abs(keyboardHeight));
                    lastHeight = usableHeight;
                    //切换屏幕了
                    return;
                }
            }
            // A keyboard change must lie between 80 times the density and twice minHeight and
            // differ from the width-height gap a rotation makes. Example: 1080x1920 screen,
            // density 3, minHeight 600, lastHeight 1920, usable 1200: 720 is within 240..1200 and
            // not 840, so the keyboard is shown.
            if (changeValue >= CoreActivity.DEVICE_DENSITY * 80.0F && changeValue <= 2*minHeight && changeValue != Math.abs(main.getScreenWidth()-main.getScreenHeight())) {
                //键盘的高度改变了
                keyBoardVisible =  value > 0;
                if (mListener != null) {
                    // The reported height never falls below minHeight.
                    mListener.update(keyBoardVisible,changeValue>minHeight?changeValue:minHeight);
                    //仅仅设置布局改变时的状态
                    lastHeight = usableHeight;
                }
            }

        }
    }

    private int computeUsableHeight(){
        Rect r=new Rect();
        // The visible frame excludes the area the keyboard covers, so its height is the usable
        // height.
        popupView.getWindowVisibleDisplayFrame(r);
        int totalHeight = r.bottom - r.top;
        if (maxHeight == 0) {
            return totalHeight;
        }
        // Once maxHeight is non-zero, taller frames are capped to it.
        if (totalHeight>=maxHeight)
        {
            return maxHeight;
        }
        return totalHeight;
    }
    @Override
    public void dismiss() {
        super.dismiss();
        // Removing the layout listener stops a dismissed popup from triggering further resize
        // callbacks.
        if (popupView != null && mGlobalLayoutListener != null) {
            popupView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }
}
