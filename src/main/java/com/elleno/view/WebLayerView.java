/*
 * Shows a core web view as an animated layer over the activity's base layout. onLoad stores its
 * options and gives the URL to the superclass only when isWait is set. It then builds a
 * LayerAnimation and starts it. The show, loaded, visibility, gesture and back-key callbacks all
 * go through that animation, so it must exist before any of them run. On destroy, stored post data
 * can be sent back to the parent.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.elleno.util.JsonModal;

public class WebLayerView extends WebCoreView {
    private int smooth;
    private float switchRatio;

    private boolean isWait;
    private boolean isHidden;
    private String postData;
    private String postTarget;

    private LayerAnimation layerAnimation;

    public WebLayerView(Context context) {
        super(context);
    }

    public WebLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onLoad(String url, boolean clear, boolean hasScroll, boolean hasQuick, WebCoreView parent,
        WebCorePort corePort, WebCoreData coreData, JsonModal extra, boolean isWait, boolean isHidden,
        String postData, String postTarget, int smooth, float switchRatio, int align, int direct, long duration,
        int interpolator, int minitrim, int width, int height, int left, int top
    ) {
        // homeUrl is always set, even though the superclass receives the URL only when isWait is
        // true.
        this.homeUrl = url;
        this.isWait = isWait;
        this.isHidden = isHidden;
        this.postData = postData;
        this.postTarget = postTarget;
        this.smooth = smooth;
        this.switchRatio = switchRatio;
        // This runs before layerAnimation exists. It is safe only because the override reacts to
        // VISIBLE, not INVISIBLE.
        if (isHidden) {
            this.setVisibility(View.INVISIBLE);
        }
        super.onLoad(isWait ? url : null, clear, hasScroll, hasQuick, parent, corePort, coreData, extra);

        layerAnimation = new LayerAnimation(main.getBaseLayout(), this, isWait, isHidden, align, direct, duration,
            interpolator, minitrim, width, height, left, top);
        layerAnimation.startAnimation();
    }

    public void destroy() {
        // postData goes to the parent with postTarget as the tag before teardown, so the parent
        // receives it while this layer is still intact.
        if (postData != null) {
            parent.onMessage(parent, postData, postTarget);
        }
        super.destroy();
        log.d("layer view is destroyed: " + this.homeUrl);
    }

    @Override
    public void onShowed(int screenWidth, int screenHeight) {
        // Without isWait, showing is ignored here, and onLoaded performs the superclass show at
        // the view's current size instead.
        if (isWait) {
            super.onShowed(screenWidth, screenHeight);
        }
    }

    @Override
    public void onLoaded() {
        if (isWait) {
            layerAnimation.showView(false);
        } else {
            super.onShowed(this.getWidth(), this.getHeight());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The first change to VISIBLE after starting hidden clears isHidden, so the show animation
        // runs only once.
        if (isHidden && visibility == VISIBLE) {
            isHidden = false;
            layerAnimation.showAnimView(!isWait);
        }
    }

    @Override
    public boolean onQuickGesture(int direct) {
        return layerAnimation.quickGesture(direct);
    }

    @Override
    public SmoothGesture openSmoothGesture() {
        // A smooth value of 5 turns off the smooth gesture. Otherwise the sign is dropped, so -3
        // and 3 build the same SmoothGesture. A negative value also turns on the sub quick gesture
        // below.
        if (this.smooth == 5) {
            return null;
        }
        return new SmoothGesture(this, Math.abs(this.smooth), this.switchRatio);
    }

    @Override
    public QuickGesture openSubQuickGesture() {
        if (this.smooth < 0) {
            return new QuickGesture();
        }
        return null;
    }

    @Override
    public boolean onSmoothGesture() {
        return layerAnimation.smoothGesture();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is offered to the superclass first. If it is not consumed, the layer animation
        // backs the view out. Back is always reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (super.onKeyUp(keyCode, event)) {
                return true;
            }
            layerAnimation.backView();
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    public LayerAnimation getLayerAnimation() {
        return this.layerAnimation;
    }
}
