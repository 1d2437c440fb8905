/*
 * Adds a WebLayerView to a BaseLayout as an absolutely positioned layer and animates it in and
 * out. align picks the mode: below -1 fades, -1 appears with no animation, 0 slides horizontally
 * and above 0 slides vertically. A direction of 0 enters from the right or bottom edge; any other
 * value enters from the left or top. After the show step the layer loads its homeUrl. backView
 * first deals with any view stacked above this layer, then animates this one out, removes it and
 * destroys it.
 */
package com.elleno.view;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elleno.util.TaskDispatcher;

public class LayerAnimation {
    private BaseLayout wrap;
    private WebLayerView view;
    private boolean isHidden, isBack, isWait;
    private int align, direction, minitrim;
    private long duration;
    private int interpolator;
    private int width, height;
    private int left, top;

    public LayerAnimation(BaseLayout wrap, WebLayerView view, boolean isWait, boolean isHidden,
                          int align, int direction,long duration, int interpolator, int minitrim,
                          int width, int height, int left, int top) {
        this.wrap = wrap;
        this.view = view;
        this.isWait = isWait;
        this.isHidden = isHidden;
        this.align = align;
        // Stored as a sign: 0 becomes +1 (enter from the right or bottom), and anything else
        // becomes -1.
        this.direction = (direction != 0) ? -1 : 1;
        // Non-positive durations fall back to 350 ms.
        this.duration = (duration <= 0) ? 350 : duration;
        this.interpolator = interpolator;
        this.minitrim = minitrim;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
    }

    public void startAnimation(){
        // When isWait is set, the layer is not added here; nothing appears until showView is
        // called.
        if(!this.isWait) this.showView(true);
    }

    //执行动画前被调用，返回true表示不再执行动画（隐藏时）
    private boolean onShowStart(){ return this.isHidden; }
    private void onShowEnd(){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                LayerAnimation.this.view.loadUrl(LayerAnimation.this.view.homeUrl);
            }
        });
    }

    public void showView(boolean hasEnd) {
        // The layer is pinned by margins to the wrap's top-left corner, so left and top are
        // offsets in the wrap's coordinates, and the layer is added as the last, topmost child.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(this.width, this.height);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        param.leftMargin = this.left;
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        param.topMargin = this.top;
        this.wrap.addView(this.view, param);

        // Hidden layers are still added, but they skip both the animation and the homeUrl load.
        if(this.onShowStart()) return;

        // With align -1 the layer appears at once; below -1 it fades in. In both cases the home
        // load starts immediately rather than after the fade.
        if(this.align < 0){
            if(this.align < -1){
                AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(this.duration); anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation arg0) { LayerAnimation.this.view.clearAnimation(); }
                });
                this.view.startAnimation(anim);
            }
            if(hasEnd) this.onShowEnd();
            return;
        }
        this.showAnimView(hasEnd);
    }

    public void showAnimView(final boolean hasEnd) {
        float fromXDelta = 0, toXDelta = 0;
        // Example: wrap width 1080, left 0, width 1080. With direction +1 the slide starts at
        // +1080, just off the right edge, and ends at 0. With -1 it starts at -1080, off the left
        // edge.
        if(this.align == 0) fromXDelta = this.direction * ((this.direction > 0) ? this.wrap.getWidth() - this.left : this.width + this.left);
        float fromYDelta = 0, toYDelta = 0;
        if(this.align != 0) fromYDelta = this.direction * ((this.direction > 0) ? this.wrap.getHeight() - this.top : this.height + this.top);

        TranslateAnimation anim = new TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta);
        // minitrim delays the slide's start in milliseconds. A positive interpolator accelerates,
        // a negative one decelerates, and 0 keeps the default.
        anim.setStartOffset(this.minitrim);
        anim.setDuration(this.duration);
        if(this.interpolator != 0) anim.setInterpolator((this.interpolator > 0) ?
                new AccelerateInterpolator() : new DecelerateInterpolator());
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation arg0) {
                // Clearing drops the fill-after transform; the layer already sits at its laid-out
                // position, so it does not jump.
                LayerAnimation.this.view.clearAnimation();
                if(hasEnd) LayerAnimation.this.onShowEnd();
            }
        });
        this.view.startAnimation(anim);
    }

    //执行动画前被调用
    //返回true，表示已经完成，不再执行动画
    //返回false，仍旧执行动画
    private boolean onBackStart(){
        // Only the topmost child is examined. If it is this layer, the exit proceeds. If it is
        // another WebLayerView, that layer's backView runs instead. Other WebViews and CoreFree
        // views are removed and destroyed, plain views are only removed, and the new top child
        // gets focus. Each call therefore peels off at most one view.
        View last = this.wrap.getChildAt(this.wrap.getChildCount() - 1);
        if(last == this.view) return false;
        if(last instanceof WebLayerView){
            LayerAnimation front = ((WebLayerView)last).getLayerAnimation();
            front.backView();
            return true;
        } else if(last instanceof WebView){
            this.wrap.removeView(last);
            ((WebView)last).destroy();
        } else if(last instanceof CoreFree){
            this.wrap.removeView(last);
            ((CoreFree)last).destroy();
        } else {
            this.wrap.removeView(last);
        }
        this.wrap.getChildAt(this.wrap.getChildCount() - 1).requestFocus();
        return true;
    }
    private void onBackEnd(){
        this.view.destroy();
    }

    private void remove() {
        this.wrap.removeView(this.view);
        // After this layer is removed, focus moves to whatever child is now on top.
        this.wrap.getChildAt(this.wrap.getChildCount() - 1).requestFocus();
    }

    public boolean backView() {
        // isBack lets the exit start at most once. The method returns false when the layer is
        // already leaving or when onBackStart handled a view above it.
        if (this.isBack || this.onBackStart()) return false;
        this.isBack = true;

        // With align -1 the layer is removed and destroyed at once; below -1 it fades out first.
        if (this.align < 0) {
            if (this.align < -1) {
                AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setDuration(this.duration);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) { }
                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        LayerAnimation.this.view.clearAnimation();
                        LayerAnimation.this.remove(); LayerAnimation.this.onBackEnd();
                    }
                });
                this.view.startAnimation(anim);
            } else {
                this.remove(); this.onBackEnd();
            }
            return true;
        }
        float fromXDelta = 0, toXDelta = 0;
        // The exit uses the view's current getLeft/getTop rather than the stored margins. It
        // slides from 0 toward the side it entered from, e.g. +1080 for a full-width layer that
        // entered from the right.
        if (this.align == 0)
            fromXDelta = this.direction * ((this.direction > 0) ? this.wrap.getWidth() - this.view.getLeft() : this.width + this.view.getLeft());
        float fromYDelta = 0, toYDelta = 0;
        if (this.align != 0)
            fromYDelta = this.direction * ((this.direction > 0) ? this.wrap.getHeight() - this.view.getTop() : this.height + this.view.getTop());

        TranslateAnimation anim = new TranslateAnimation(0, fromXDelta, 0, fromYDelta);
        anim.setDuration(this.duration);

        if (this.interpolator != 0) anim.setInterpolator((this.interpolator > 0) ?
                new AccelerateInterpolator() : new DecelerateInterpolator());

        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation arg0) {
                LayerAnimation.this.view.clearAnimation();
                // The view is removed before it is destroyed, so it is detached when destroy runs.
                LayerAnimation.this.remove(); LayerAnimation.this.onBackEnd();
            }
        });
        this.view.startAnimation(anim);
        return true;
    }

    //滑动方向与层的对齐方向、进入方向相符时执行返回
    public boolean quickGesture(int dr) {
        // dr 3 closes horizontal layers with direction +1, dr 1 horizontal with -1, dr 4 vertical
        // with +1, and dr 2 vertical with -1. Any other dr never closes.
        boolean flag = (dr == 3) ? (this.align == 0 && this.direction > 0) :
                      (dr == 1) ? (this.align == 0 && this.direction < 0) :
                      (dr == 4) ? (this.align != 0 && this.direction > 0) :
                      (dr == 2 && this.align != 0 && this.direction < 0);
        return flag && this.backView();
    }

    public boolean smoothGesture() {
        // Unlike quickGesture, no direction check is made.
        return this.backView();
    }
}
