/*
 * Scrolls a view vertically to a target, clamped so the view's bottom stays within maxHeight. The
 * scroll happens at once, or through a 350 ms animation when smooth is set and the move is over 24
 * px. If the view implements AuxiPost, the callback string goes to its onMessage when the scroll
 * finishes, or at once when the view is already at the target.
 */
package com.elleno.view;

import android.animation.ValueAnimator;
import android.view.View;

public class ScrollToAuxi implements ValueAnimator.AnimatorUpdateListener {
    private View view;
    private boolean smooth;
    private String callback;
    private int cx;
    private int cy;
    private int dy;
    public ScrollToAuxi(View view, boolean smooth, String callback){
        this.view = view;
        this.smooth = smooth;
        this.callback = callback;
    }
    public ScrollToAuxi(View view, boolean smooth){
        this(view, smooth, null);
    }

    public void scrollTo(int maxHeight, int y) {
        cx = view.getScrollX();
        cy = view.getScrollY();
        if(y == cy) {
            if(callback != null && view instanceof AuxiPost) {
                ((AuxiPost)view).onMessage(view, callback, null);
            }
            return;
        }
        // For example, maxHeight 1000 and height 800 turn a target of 500 into 200.
        if (view.getHeight() + y > maxHeight) {
            y = maxHeight - view.getHeight();
        }
        if (y < 0) {
            // When the content is shorter than the view, nothing scrolls and no callback is sent.
            return;
        }
        dy = y - cy;
        if(smooth && Math.abs(dy) > 24) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1.0f); //值为0-1
            animator.setDuration(350);
            animator.addUpdateListener(this);
            animator.start();
        }else{
            view.scrollTo(cx, y);
            if(callback != null && view instanceof AuxiPost) {
                ((AuxiPost) view).onMessage(view, callback, null);
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // cx and cy are captured in scrollTo. The last frame has fraction 1, so dd equals dy,
        // which ends the animation and sends the callback.
        int dd = (int) (dy * animation.getAnimatedFraction());
        view.scrollTo(cx, cy + dd);
        if (dd == dy) {
            animation.cancel();
            if (callback != null && view instanceof AuxiPost) {
                ((AuxiPost)view).onMessage(view, callback, null);
            }
        }
    }
    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }
    public void setCallback(String callback) {
        this.callback = callback;
    }
}
