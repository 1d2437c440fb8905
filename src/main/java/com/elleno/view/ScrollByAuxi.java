/*
 * Hands an ongoing touch gesture over to a parent view after startScroll marks its start point.
 * With a child, scrollBy rewrites the first move as a down at that point and forwards each event
 * to parent.onTouchEvent, shifted into the parent's coordinates. Without a child, it scrolls the
 * parent vertically itself. The takeover ends on any event other than move or up, on an up with no
 * move before it, or when the parent stops consuming events.
 */
package com.elleno.view;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class ScrollByAuxi {
    private boolean usedAction;
    private boolean actionDown;
    private float startX;
    private float startY;
    private View parent;
    private View child;
    private View wrapper;
    public ScrollByAuxi(View parent){
        this.parent = parent;
    }
    public ScrollByAuxi(View parent, View child, View wrapper){
        this.parent = parent;
        this.child = child;
        this.wrapper = wrapper;
    }
    public ScrollByAuxi(View parent, View child){
        this(parent, child, null);
    }

    /**
     * Must be called before scrollBy has any effect; x and y should be in the same coordinate
     * space as the following events.
     */
    public void startScroll(float x, float y) {
        startX = x;
        startY = y;
        actionDown = true;
        usedAction = true;
    }
    public boolean scrollBy(MotionEvent event) {
        if (usedAction) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    if (actionDown) {
                        actionDown = false;
                        if (child != null) {
                            // turn the first move into a down event at the start point
                            event.setAction(event.getAction() & ~MotionEvent.ACTION_MASK | MotionEvent.ACTION_DOWN);
                            event.setLocation(startX, startY);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    break;
                }
                default: {
                    usedAction = false;
                    return usedAction;
                }
            }
            // This flag is still set here only for an up with no move before it, which ends the
            // takeover.
            if (actionDown) {
                usedAction = false;
            } else {
                if (child != null) {
                    // Gives the child's position inside the parent's content. A WebView parent
                    // uses getX/getY, which include translation, while other parents use layout
                    // edges; a wrapper adds its own offset.
                    float left = (wrapper == null)
                            ? (parent instanceof WebView
                            ? child.getX() : child.getLeft()) :
                            (parent instanceof WebView
                                    ? wrapper.getX() + child.getLeft()
                                    : wrapper.getLeft() + child.getLeft());
                    left -= parent.getScrollX();
                    float top = (wrapper == null)
                            ? (parent instanceof WebView
                            ? child.getY() : child.getTop()) :
                            (parent instanceof WebView
                                    ? wrapper.getY() + child.getTop()
                                    : wrapper.getTop() + child.getTop());
                    top -= parent.getScrollY();
                    event.offsetLocation(left, top);
                    usedAction = parent.onTouchEvent(event);
                    // The offset is undone so the caller sees the event unchanged.
                    event.offsetLocation(-left, -top);
                } else {
                    // For example, startY 500, an event at 450 and a parent scrolled by 100 give
                    // scrollTo(0, 150); negative totals clamp to 0.
                    int dy = Math.round(startY - event.getY());
                    if (dy != 0) {
                        dy += parent.getScrollY();
                        if (dy > 0) {
                            parent.scrollTo(0, dy);
                        } else {
                            parent.scrollTo(0, 0);
                        }
                    }
                }
            }
        }
        return usedAction;
    }
}
