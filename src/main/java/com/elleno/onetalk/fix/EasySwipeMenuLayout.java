/*
 * Implements the swipe menu by scrolling the row's own content: a scrollX of 0 means closed and a
 * scrollX equal to the menu width means open. onMeasure and onLayout place the children side by
 * side, so the menu sits just past the right edge. onInterceptTouchEvent decides when a horizontal
 * drag starts, onTouchEvent follows the finger and snaps on release, and open and resetStatus
 * animate through the Scroller, which computeScroll advances each frame.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A list row whose first child is the content and whose second child is a menu hidden on its
 * right: a swipe to the left shows the menu (when left swipes are allowed). At most one row is
 * open; getViewCache() gives it (null when none is), and resetStatus() closes it.
 */
public class EasySwipeMenuLayout extends ViewGroup {
    /**
     * This field is static, so it is shared by every row. It is cleared when its row closes or is
     * detached, so a row that has left the window is not handed out by getViewCache.
     */
    private static EasySwipeMenuLayout sOpened;

    private final Scroller scroller;
    private final int touchSlop;
    private boolean canLeftSwipe = true;
    private float downX, downY, lastX;
    private boolean dragging;

    public EasySwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static EasySwipeMenuLayout getViewCache() {
        return sOpened;
    }

    public void setCanLeftSwipe(boolean canLeftSwipe) {
        this.canLeftSwipe = canLeftSwipe;
        // Turning left swipes off while the row is scrolled also closes it.
        if (!canLeftSwipe && getScrollX() != 0) resetStatus();
    }

    /** Closes the menu. */
    public void resetStatus() {
        // This only clears the shared field when this row is the one recorded. The Scroller
        // animates from the current scrollX back to 0 over 200 ms.
        if (sOpened == this) sOpened = null;
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0, 200);
        invalidate();
    }

    private void open() {
        // Any other open row is closed first, which keeps at most one row open.
        if (sOpened != null && sOpened != this) sOpened.resetStatus();
        sOpened = this;
        scroller.startScroll(getScrollX(), 0, menuWidth() - getScrollX(), 0, 200);
        invalidate();
    }

    private int menuWidth() {
        // The width of the second child. It is 0 when there is no menu, so open then scrolls
        // nowhere.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row takes the width from the spec as it is and the height of the content. Each menu
        // is measured at exactly that height. Its width is exact when the layout params give a
        // positive size; WRAP_CONTENT and MATCH_PARENT are both measured as at most the row width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            measureChild(content, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = content.getMeasuredHeight();
        }
        for (int i = 1; i < getChildCount(); i++) {
            View menu = getChildAt(i);
            LayoutParams lp = menu.getLayoutParams();
            int w = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            menu.measure(w, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed from left 0 one after another. Because the content fills the row
        // width, the menu starts at the right edge and shows only while scrollX is above 0.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because this row's own scrolling would shift
                // view-relative ones.
                downX = lastX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                // Touching any other row closes the row that is open.
                if (sOpened != null && sOpened != this) sOpened.resetStatus();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
                // A drag starts only when the movement is beyond the touch slop and more
                // horizontal than vertical. With left swipes off, a row that is already scrolled
                // can still be dragged shut. Asking the parent not to intercept stops the list
                // from scrolling during the drag.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (canLeftSwipe || getScrollX() != 0)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // a tap on the content of an open row closes it instead of clicking
                if (getScrollX() > 0 && ev.getX() + getScrollX() < getWidth()) {
                    resetStatus();
                    return true;
                }
                break;
        }
        // Returning true takes over the rest of the gesture from the children, so it reaches
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down keeps the later events coming here when no child takes the
                // touch.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return true;
                // Moving the finger left raises scrollX by the distance travelled since the last
                // event, clamped between 0 and the menu width. Example: scroll 50 with lastX 300
                // moved to 280 gives 70.
                int x = (int) (getScrollX() + lastX - ev.getRawX());
                scrollTo(Math.max(0, Math.min(menuWidth(), x)), 0);
                lastX = ev.getRawX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // On release the row snaps to whichever side is nearer. Example: with a
                    // 240-pixel menu, a scroll of 130 opens it and 100 closes it. A cancel is
                    // handled the same way as a release.
                    if (canLeftSwipe && getScrollX() > menuWidth() / 2) open();
                    else resetStatus();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // This runs each frame while an animation is in progress, and it stops redrawing once the
        // Scroller reports that it has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached row resets at once without animating, so it comes back closed if it is
        // attached again.
        if (sOpened == this) {
            sOpened = null;
            scrollTo(0, 0);
        }
        super.onDetachedFromWindow();
    }
}
