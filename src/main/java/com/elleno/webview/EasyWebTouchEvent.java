/*
 * Turns raw touches on the web view into quick-gesture codes through QuickGesture and routes each
 * nonzero code. A code equal to reqQuick goes to core.onReqQuick, and an odd code while a sublayer
 * is open goes to core.onSublayer. Any other code goes to core.onQuickGesture, which may consume
 * the touch. ACTION_CANCEL reports core.onBlurTouch before gesture handling, even when auxiliary
 * events are off.
 */
package com.elleno.webview;

import android.view.MotionEvent;
import android.view.View;

import com.elleno.view.QuickGesture;

public class EasyWebTouchEvent implements View.OnTouchListener {
    private WebX5View core;

    private boolean auxiEventFlag = true; // 是否响应辅助事件
    private int reqQuick; // 请求用户向上/下/左/右滑动的辅助事件
    private boolean blurTouchFlag = true; // 是否分发结束触摸事件
    private QuickGesture quickAuxi; // 触摸事件：快捷手势

    public EasyWebTouchEvent(WebX5View core) {
        this.core = core;
        quickAuxi = new QuickGesture();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if(blurTouchFlag) core.onBlurTouch();
        }
        if (!auxiEventFlag) return false;
        if (quickAuxi == null) return false;

        int e = quickAuxi.quickEvent(event);
        // A zero code exits here, so the default reqQuick of 0 never triggers onReqQuick.
        if(e == 0) return false;
        boolean finish = false; // 如果为TRUE，表示该事件已处理，不再交给onQuickGesture

        if (e == reqQuick) { // 主动请求的快捷手势
            core.onReqQuick();
            finish = true;
        } else if (core.hasSublayer && (e % 2 == 1)) { // 需要关闭子层
            core.onSublayer(e);
            finish = true;
        }

        // Even when the gesture was handled above, false is returned so the view still processes
        // the touch.
        if(finish) return false;

        if (core.onQuickGesture(e)) return true;

        return false; // 继续执行系统默认行为
    }

    public boolean isAuxiEventFlag() {
        return auxiEventFlag;
    }

    public void setAuxiEventFlag(boolean auxiEventFlag) {
        this.auxiEventFlag = auxiEventFlag;
    }

    public int getReqQuick() {
        return reqQuick;
    }

    public void setReqQuick(int reqQuick) {
        this.reqQuick = reqQuick;
    }

    public boolean isBlurTouchFlag() {
        return blurTouchFlag;
    }

    public void setBlurTouchFlag(boolean blurTouchFlag) {
        this.blurTouchFlag = blurTouchFlag;
    }

    public QuickGesture getQuickAuxi() {
        return quickAuxi;
    }

    public void setQuickAuxi(QuickGesture quickAuxi) {
        this.quickAuxi = quickAuxi;
    }
}
