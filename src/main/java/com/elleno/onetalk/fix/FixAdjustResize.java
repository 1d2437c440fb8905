/*
 * Makes adjustResize take effect by watching global layouts of the content view's first child and
 * measuring the window's visible frame. When that height changes by a keyboard-sized amount, it
 * sets the child's layout height to it and requests a layout. Keyboard state and height go to the
 * optional listener and are saved under KEYBOARD_HEIGHT in the activity's preferences.
 * isKeyBoardVisible reports the last detected state.
 */
package com.elleno.onetalk.fix;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.SystemBarTintManager;

/**
 * 解决软键盘弹出时adjustResize不起作用的问题
 *
 */
public class FixAdjustResize {

    public static final String KEYBOARD_HEIGHT = "keyboard_height";
    private View mChildOfContent;
    private int minHeight;
    private int maxHeight;
    private FrameLayout.LayoutParams mLayoutParams;

    private int statusBarHeight;

    private CoreActivity main;
    public interface KeyBoardStatusListener{
        void update(boolean visible, int height);
    }
    private KeyBoardStatusListener mListener;

    public FixAdjustResize(CoreActivity activity, KeyBoardStatusListener ls) {
        main = activity;
        mListener = ls;
        statusBarHeight = SystemBarTintManager.SystemBarConfig.getStatusBarHeight();

        FrameLayout content = (FrameLayout) main.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        // This height caps the usable height; if the child has not been laid out yet, it is 0 and
        // no cap applies.
        maxHeight = mChildOfContent.getHeight();
        minHeight = activity.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);
        mChildOfContent.getViewTreeObserver().
            addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        mLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private int lastHeight = -1;
    private void possiblyResizeChildOfContent(){
        int usableHeight = computeUsableHeight();
        // The first measurement only sets the baseline, so nothing is resized until a later layout
        // changes the height.
        if(lastHeight < 0){
            lastHeight = usableHeight;
            return;
        }
        if(usableHeight < 0)return;
        if(usableHeight == lastHeight)return;
        // A positive diff means the visible area shrank because the keyboard opened: going from
        // 1800 to 1000 gives 800 and visible true.
        int diff = lastHeight - usableHeight;
        // 忽略过小的高度变化（状态栏高度的变化除外）
        if(Math.abs(diff) < CoreActivity.DEVICE_DENSITY * 80f
                && Math.abs(diff) != statusBarHeight){
            return;
        }
        mLayoutParams.height = usableHeight;

        int height = Math.abs(diff);
        keyBoardVisible = (diff > 0);

        if(this.mListener != null){
            // A change equal to the status bar height is not reported and leaves lastHeight as it
            // was. Reported heights are raised to at least chat_min_keyboard_height.
            if(height != statusBarHeight){
                if(height < minHeight)height = minHeight;
                mListener.update(keyBoardVisible,height);
                lastHeight = usableHeight;
                if(main != null){
                    main.getMainEdit().
                        putInt(KEYBOARD_HEIGHT, height)
                        .commit();
                }
            }
        } else if(height != statusBarHeight){
            lastHeight = usableHeight;
        }

        mChildOfContent.requestLayout();
    }

    /**
     * 是否可见
     */
    private boolean keyBoardVisible;
    public boolean isKeyBoardVisible(){
        return this.keyBoardVisible;
    }
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeight = r.bottom - r.top;
        if(maxHeight == 0)return usableHeight;
        if(usableHeight < maxHeight)return usableHeight;
        return maxHeight;
    }

}
