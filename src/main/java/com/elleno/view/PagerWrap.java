/*
 * Turns a horizontal scroll view into a pager over the children of its LinearLayout; page offsets
 * are the index times the view's width. Each gesture is classified once as horizontal or vertical
 * after 24 px of travel, and vertical or locked gestures are left to the children. On release the
 * view snaps back or moves one page, then reports index changes through OnPagerEvent. For 350 ms
 * after a switch, newIdx is treated as the current page while scrollX is still animating.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.elleno.util.Logger;

import java.lang.reflect.Field;

public class PagerWrap extends HorizontalScrollView {
    public PagerWrap(Context context) {
        super(context); this.init(context, null, 0);
    }

    public PagerWrap(Context context, AttributeSet attrs) {
        super(context, attrs); this.init(context, attrs, 0);
    }

    public PagerWrap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); this.init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        try{
            // Replaces HorizontalScrollView's private mScroller by reflection. On failure the
            // error is logged and the stock scroller stays in use.
            Field field = HorizontalScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new PagerOverScroller(this.getContext()));
        }catch (Exception e){ Logger.t("PagerWrap", "change smooth duration error", e); }
    }

    private int dr;
    public OnPagerEvent pagerEvent;
    /**
     * lt is when the last page switch began (a release or scrollToPager); qt is when the current
     * press went down. Both are in milliseconds.
     */
    private long lt, qt; private int pagerWidth;
    /**
     * oldIdx and newIdx are the previous and current page. A nonzero lockScroll disables paging. A
     * negative lockScroll is cleared by the next ACTION_UP that passes through
     * onInterceptTouchEvent, while a positive one lasts until it is reset.
     */
    private int oldIdx, newIdx, lockScroll;
    private float switchRatio, x, y, sx;
    private boolean isLock;
    public LinearLayout linear;

    public void onLoad(float horizontalScrollRatio, boolean isHidden, boolean hasHorizontalScrollBar) {
        // Ratios of 0.1 or less fall back to 0.3, so a slow drag must cover 30% of a page to
        // switch.
        this.switchRatio = horizontalScrollRatio > 0.1 ? horizontalScrollRatio : 0.3f;
        // linear is created only here; the index and scroll methods below read its child count, so
        // onLoad must run first.
        this.addView(this.linear = new LinearLayout(this.getContext()));
        if(isHidden) this.setVisibility(View.INVISIBLE);
        this.setHorizontalScrollBarEnabled(hasHorizontalScrollBar);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.pagerWidth = w;
    }

    //dr: 0-无，1-横，-1-竖
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float ax, ay;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(this.lockScroll != 0) return false;
                this.x = ev.getX(); this.y = ev.getY();
                // A press during the 350 ms settle takes the target page's offset as the drag
                // origin, not a mid-animation scrollX.
                this.sx = this.getRightScrollX(); this.dr = 0;
                this.qt = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                if(this.lockScroll != 0) return false;
                if(this.dr == 0){
                    ax = Math.abs(ev.getX() - this.x);
                    ay = Math.abs(ev.getY() - this.y);
                    // The axis locks once either delta exceeds 24 px; a tie counts as vertical.
                    if(ax > 24 || ay > 24) this.dr = (ax > ay) ? 1 : -1;
                }
                // A vertical gesture is never intercepted, so the child keeps it; undecided or
                // horizontal moves go to the superclass's own interception.
                if(this.dr == -1) return false;
                break;
            case MotionEvent.ACTION_UP:
                if(this.lockScroll < 0) this.lockScroll = 0;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(this.lockScroll != 0 || this.dr == -1 || this.isLock)
            return false;
        int cur, idx;
        float dx, ax;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                this.lt = System.currentTimeMillis();
                dx = this.getScrollX();

                // Example: pagerWidth 1000, sx 2000 (page 2). A release at 2360 after 500 ms gives
                // ax 360 > 300 and switches to page 3. A 50 px flick within 350 ms also switches,
                // because ax > 44.
                ax = Math.abs(dx - this.sx);
                cur = (int)(this.sx / this.pagerWidth);
                idx = cur;
                long dt = this.lt - this.qt;
                if((dt < 350 && ax > 44) || ax > this.switchRatio * this.pagerWidth){
                    if(dx > this.sx) idx++; else if(dx < this.sx) idx--;
                }
                // The index is clamped only at 0.
                if(idx < 0) idx = 0;
                this.smoothScrollTo(idx * this.pagerWidth, 0);
                // Nothing is reported if the pair matches the last reported change.
                if(idx == this.newIdx && cur == this.oldIdx) return true;
                if(idx != cur || idx != this.newIdx) {
                    // If the drag lands on the page it started from while newIdx names another
                    // page, that newIdx is reported as the old page.
                    if(idx == cur) cur = this.newIdx;
                    this.oldIdx = cur; this.newIdx = idx;
                    if(this.pagerEvent != null)
                        this.pagerEvent.onPagerChanged(idx, cur);
                }
                // ACTION_UP is consumed here, so the superclass's fling handling does not run.
                return true;
        }
        return super.onTouchEvent(ev);
    }

    public ViewGroup getLinear(){
        return this.linear;
    }

    public int getRightScrollX(){
        // Within 350 ms of a switch, the target page's offset is returned instead of the
        // still-moving scrollX.
        if(System.currentTimeMillis() - this.lt < 350 && this.newIdx < this.linear.getChildCount())
            return this.newIdx * this.pagerWidth;
        return this.getScrollX();
    }

    public void scrollToPager(int idx){
        if(idx < 0 || idx >= this.linear.getChildCount()) return;
        int cur = this.pagerWidth * idx;
        int scr = this.getScrollX();
        if(cur == scr) return;
        this.newIdx = idx;
        // The old index is floored from the current scroll; no pager event is fired for
        // programmatic switches.
        this.oldIdx = scr / this.pagerWidth;
        this.lt = System.currentTimeMillis();
        // Example: at 0 with width 1000, going to page 3 is 3000 > 2000, so it jumps; pages 1 and
        // 2 animate.
        if(Math.abs(cur - scr) > this.pagerWidth * 2) this.scrollTo(cur, 0);
        else this.smoothScrollTo(cur, 0);
    }

    public View getActivePager(){
        if(System.currentTimeMillis() - this.lt < 350 && this.newIdx < this.linear.getChildCount())
            return this.linear.getChildAt(this.newIdx);
        // Outside the settle window the index rounds up: scrollX 1001 with width 1000 gives page
        // 2. The method returns null past the last child.
        int idx = (int)Math.ceil(1.0f * this.getScrollX() / this.pagerWidth);
        if(idx < this.linear.getChildCount()) return this.linear.getChildAt(idx);
        return null;
    }

    public int getActiveIndex(){
        if(System.currentTimeMillis() - this.lt < 350 && this.newIdx < this.linear.getChildCount())
            return this.newIdx;
        // Same rounding as getActivePager, returning -1 past the last child.
        int idx = (int)Math.ceil(1.0f * this.getScrollX() / this.pagerWidth);
        if(idx < this.linear.getChildCount()) return idx;
        return -1;
    }

    public void restoreActiveIndex(){
        int cur = this.getScrollX();
        // Snaps back to newIdx without animation, e.g. after a layout change moved scrollX.
        int scr = this.newIdx * this.pagerWidth;
        if(cur != scr) this.scrollTo(scr, 0);
    }

    public void restoreActiveIndex(int idx){
        // A negative idx means newIdx; an idx past the last child does nothing.
        if(idx < 0) idx = this.newIdx;
        if(idx < this.linear.getChildCount())
            this.scrollTo(idx * this.pagerWidth, 0);
    }

    public int getPagerWidth(){
        return this.pagerWidth;
    }

    public void setPagerEvent(OnPagerEvent event){
        this.pagerEvent = event;
    }

    public void setLockScroll(int flag) {
        this.lockScroll = flag;
    }

    public class PagerOverScroller extends OverScroller {

        public PagerOverScroller(Context context) {
            super(context);
        }

        public PagerOverScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public PagerOverScroller(Context context, Interpolator interpolator, float bounceCoefficientX, float bounceCoefficientY) {
            super(context, interpolator, bounceCoefficientX, bounceCoefficientY);
        }

        public PagerOverScroller(Context context, Interpolator interpolator, float bounceCoefficientX, float bounceCoefficientY, boolean flywheel) {
            super(context, interpolator, bounceCoefficientX, bounceCoefficientY, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Every startScroll, including the ones smoothScrollTo issues, lasts 350 ms, which
            // matches the settle window used above.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
