/*
 * Extends a grid slide helper with its own tap, double-tap, drag and pinch handling, reported
 * through H323Callback. Both constructors build a GestureDetector and a ScaleGestureDetector from
 * the layout's context and store them in the parent's mGesture and mScaleGesture fields. onTouch
 * runs the parent's onTouch first and then checks for the end of a drag. Drags are reported only
 * while canScroll is set and after a move passes 24 pixels; when the finger lifts or the gesture
 * is cancelled, the drag's horizontal offset is reported. Pinch events are forwarded only while
 * getLockGrid() is not -1.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 手势处理: 支持滑动、滚动、双指捏合
 */
public class H323SlideAuxi extends GridSlideAuxi {
    public interface H323Callback {
        /**按下时获取位置*/
        public void onDown(int x, int y);
        /**移动，dx>0 向左移动， dy>0 向上移动*/
        public void onScroll(float dx, float dy);
        /**滚动结束*/
        public void onScrollEnd(int mx);

        /**点击*/
        public void onTap(int x, int y);
        /**双击*/
        public void onDoubleClick(int x, int y);
        /**放大缩小, scale==0 开始放大缩小，scale<0 结束放大缩小，scale>0 缩放系数*/
        public void onScale(float scale, float cx, float cy);
    }
    private H323Callback mCallback;

    private boolean canScroll;              // 是否允许滚动
    private boolean isMoving;               // 已开始滚动
    /**
     * This is e2.x minus e1.x, the horizontal offset since the press, so it is positive when the
     * finger has moved right.
     */
    private int mx;                         // 移动的距离
    public H323SlideAuxi(View layout, Callback calz, int grid) {
        super(layout, calz, grid);

        setGesture(registerGestureDetector(layout.getContext()));
        setScaleGesture(registerScaleGestureDetector(layout.getContext()));
    }

    public H323SlideAuxi(View layout, Callback calz, int col, int grid) {
        super(layout, calz, col, grid);

        setGesture(registerGestureDetector(layout.getContext()));
        setScaleGesture(registerScaleGestureDetector(layout.getContext()));
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        boolean ret = super.onTouch(view, e);

        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // isMoving becomes true only after a drag passes the threshold, so a plain tap never
            // sends onScrollEnd; clearing it here makes each drag report its end once.
            if (isMoving) {
                if (mCallback != null) mCallback.onScrollEnd(mx);
                isMoving = false;
            }
        }

        return ret;
    }

    public void setH323Callback(H323Callback calz) {
        this.mCallback = calz;
    }

    /** 设置起始页 */
    public void setStartPage(int page) {
        setPageIndex(page);
    }

    public void setCanScroll(boolean ok) {
        canScroll = ok;
    }

    private void setGesture(GestureDetector gesture) {
        mGesture = gesture;
    }

    private void setScaleGesture(ScaleGestureDetector scaleGesture) {
        mScaleGesture = scaleGesture;
    }

    private GestureDetector registerGestureDetector(Context context) {
        if (context == null) return null;
        GestureDetector gesture = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent e) {
                // mGridLock == -1 可以滚动
                if (getLockGrid() == -1) {
                    // Position reporting and the drag state reset happen on each press only while
                    // no grid is locked.
                    if (mCallback != null) mCallback.onDown((int)e.getX(), (int)e.getY());
                    isMoving = false;
                    mx = 0;
                }
                return false;
            }
            public void onShowPress(MotionEvent e) {
            }

            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // 已在滚动中
                if (isMoving) {
                    // For example, a press at x=100 that is now at x=40 gives mx=-60, while dx and
                    // dy passed on are the step since the previous scroll event, positive dx
                    // meaning a move left.
                    mx = (int) (e2.getX() - e1.getX());
                    if (mCallback != null) mCallback.onScroll(dx, dy);
                }
                else if (canScroll) {
                    // 滑动距离超过24像素
                    if (Math.abs(dx) > 24 || Math.abs(dy) > 24) {
                        // The move that crosses the threshold only starts the drag and is not
                        // forwarded itself; the first onScroll is sent on the next move.
                        isMoving = true;
                    }
                }

                return false;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float v1, float v2) {
                return false;
            }

            public void onLongPress(MotionEvent e) {
            }
        });
        gesture.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The detector confirms a single tap only after ruling out a second tap, so a
                // double tap gives onDoubleClick with no onTap before it.
                if (mCallback != null) mCallback.onTap((int)e.getX(), (int)e.getY());
                return false;
            }
            public boolean onDoubleTap(MotionEvent e) {
                if (mCallback != null) mCallback.onDoubleClick((int)e.getX(), (int)e.getY());
                return false;
            }
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        return gesture;
    }

    /*双指 捏合*/
    private ScaleGestureDetector registerScaleGestureDetector(Context context) {
        // Without a context no detector is built and the parent field is set to null.
        if (context == null) return null;
        // 放大缩小, 仅在锁定格子时生效
        return new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector s) {
                // With no locked grid (-1) the event is still accepted by returning true, but
                // nothing is reported.
                if (getLockGrid() == -1) return true;

                // Because onScale returns true, each factor is relative to the previous scale
                // event rather than to the start of the pinch, e.g. 1.05 means 5% larger than the
                // last report.
                if (mCallback != null)
                    mCallback.onScale(s.getScaleFactor(), s.getFocusX(), s.getFocusY());
                return true;
            }
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                if (getLockGrid() == -1) return true;

                if (mCallback != null)
                    mCallback.onScale(0, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
                return true;
            }
            public void onScaleEnd(ScaleGestureDetector s) {
                if (getLockGrid() == -1) return;

                if (mCallback != null)
                    mCallback.onScale(-1, s.getFocusX(), s.getFocusY());
            }
        });
    }
}
