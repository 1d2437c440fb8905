/*
 * Pages a grid view horizontally by touch, moving the main view together with an optional extend
 * view and background view. It works in one of two modes chosen by the constructor: meeting mode
 * pages by whole screens (pageIndex), and column mode steps by columns of colWidth (colIndex).
 * onTouch feeds the gesture detectors. onDown snapshots the view bounds, and onScroll shifts the
 * views by the raw finger delta once a drag is judged horizontal. On release, back() picks the
 * snapped target and onAnimationUpdate eases the leftover offset to zero, then reports the new
 * index and updates the page pointer. isLock holds off touch handling while that animation runs.
 */
package com.elleno.onetalk.util;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

/**
 * 网格布局水平滑动辅助
 */
public class GridSlideAuxi implements ValueAnimator.AnimatorUpdateListener, View.OnTouchListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private final static String TAG = "GridSlideAuxi";

    /**
     * Receives page changes, taps, forwarded scroll deltas, double-tap hits and pinch events.
     * onScale is called with 0 when a pinch begins, -1 when it ends, and the detector's
     * incremental factors in between.
     */
    public static interface Callback {

        /**
         * 滑动到指定列/页
         *
         * @param index 列/页索引
         */
        public void onMoveColumn(int index);

        /**
         * 点击事件
         */
        public void onTap(MotionEvent e);

        /**
         * 滚动事件
         */
        public void onScroll(float dx, float dy);

        /**
         * 双击事件
         */
        public void onClickGrid(int index, int x, int y);

        /**
         * 缩放手势
         * @param factor 缩放倍数<0为关闭
         * @param x 缩放焦点X
         * @param y 缩放焦点Y
         */
        public void onScale(float factor, float x, float y);
    }

    /**
     * Also the divisor for both x and y in onDoubleTap, so column-mode cells are treated as
     * square.
     */
    private int colWidth; // 列宽度
    private int pageCols; // 页展示列数
    private int pageWidth; // 页宽度
    private int pageHeight; // 页高度
    private boolean pageLandscape; // 界面是否为横屏
    /**
     * Only advanced in meeting mode; updateLayout clamps it so that at least one page stays on
     * screen.
     */
    private int pageIndex; // 当前显示页
    private int colIndex; // 左起第一列索引，从0开始

    private int colCount; // 列总数
    private View view; // 可滑动视图
    private View viewEx; // 可滑动视图(extend)
    private FrameLayout viewBg; // 可滑动视图(background)
    private View pointer; // 页定位指示器

    /**
     * Bounds of the main view taken at onDown, which serve as the base for the drag offset; back()
     * and moveToIndex move them to the snapped target.
     */
    private int ol, ot, or, ob; // 布局位置
    private int olex, otex, orex, obex; // 布局位置(extend)
    private int olbg, otbg, orbg, obbg; // 布局位置(background)
    private Callback callback; // 回调接口

    /**
     * Raw screen x, so that the drag offset is not disturbed by the view itself moving under the
     * finger.
     */
    private float rx; // 触摸点x坐标
    /**
     * Local x and y at down, used only for the 24-pixel test of drag direction.
     */
    private float fx; // 触摸点x坐标
    private float fy; // 触摸点y坐标
    private boolean lockSlide = false; // 是否锁定滑动
    private int lockGrid = -1; // 锁定的列
    /**
     * Set by back() for the length of the snap animation, during which onTouch returns early.
     */
    private boolean isLock; // 是否锁定操作
    /**
     * Stays true after release until the next onDown resets it, so onScale in meeting mode still
     * sees it.
     */
    private boolean isMv; // 是否水平滑动
    /**
     * Armed at each onDown and cleared the first time either axis passes 24 pixels, so the drag
     * direction is decided once per gesture.
     */
    private boolean isSf; // 可否水平滑动
    /**
     * Set by back() when the target index changes and consumed by the last animation frame, which
     * then fires onMoveColumn.
     */
    private boolean isChange; // 是否已经切换页
    /**
     * While dragging, this is the finger offset from the snapshot. After back() it is the
     * remaining distance from the new target to where the views are now drawn, and that distance
     * is animated to 0.
     */
    private int dx; // 移动距离

    /**
     * Set only by the three-argument constructor; it picks the branch in nearly every method.
     */
    private boolean isMeeting; // 是否会议
    protected GestureDetector mGesture; // 手势检测器
    protected ScaleGestureDetector mScaleGesture; // 缩放检测
    /**
     * When both sizes are positive, meeting mode forwards single-finger scrolls to the callback
     * instead of paging. Column mode does the same only while a grid is locked.
     */
    private int videoWidth; // 视频宽度
    private int videoHeight; // 视频高度
    private int gridCount; // 每页单元格数(会议)
    private int gridTotal; // 网格总数(会议)

    /**
     * 初始化
     *
     * @param view 可滑动视图
     * @param callback 回调接口
     * @param colWidth 列宽度
     * @param pageCols 页列数(非会议)
     */
    public GridSlideAuxi(View view, Callback callback, int colWidth, int pageCols) {
        // Column-mode constructor: isMeeting stays false and gridCount stays 0.
        this.view = view;
        this.callback = callback;
        this.colWidth = colWidth;
        this.pageCols = pageCols;
        // Registering the double-tap listener makes single taps arrive through
        // onSingleTapConfirmed, after the double-tap timeout.
        this.mGesture = new GestureDetector(view.getContext(), this); // 手势检测器
        this.mGesture.setOnDoubleTapListener(this); // 设置监听 - 双击检测
        this.mScaleGesture = new ScaleGestureDetector(view.getContext(), this);
    }

    /**
     * 初始化会议
     *
     * @param view 可滑动视图
     * @param callback 回调接口
     * @param gridCount 每页网格数
     */
    public GridSlideAuxi(View view, Callback callback, int gridCount) {
        // Meeting-mode constructor: colWidth and pageCols stay 0 until their setters are called.
        this.view = view;
        this.callback = callback;
        this.gridCount = gridCount;
        this.isMeeting = true;
        this.mGesture = new GestureDetector(view.getContext(), this); // 手势检测器
        this.mGesture.setOnDoubleTapListener(this); // 设置监听 - 双击检测
        this.mScaleGesture = new ScaleGestureDetector(view.getContext(), this);
    }

    /**
     * 获取列宽度
     *
     * @return 列宽度
     */
    public int getColWidth() {
        return colWidth;
    }

    /**
     * 设置列宽度
     *
     * @param colWidth 列宽度
     */
    public void setColWidth(int colWidth) {
        this.colWidth = colWidth;
    }

    /**
     * 获取页面展示列数
     *
     * @return 页面展示列数
     */
    public int getPageCols() {
        return pageCols;
    }

    /**
     * 设置页面展示列数
     *
     * @param pageCols 页面展示列数
     */
    public void setPageCols(int pageCols) {
        this.pageCols = pageCols;
    }

    /**
     * 获取页宽度
     *
     * @return 页宽度
     */
    public int getPageWidth() {
        return pageWidth;
    }

    /**
     * 设置页宽度
     *
     * @param pageWidth 页宽度
     */
    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }

    /**
     * 获取页高度
     *
     * @return 页高度
     */
    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * 设置页高度
     *
     * @param pageHeight 页高度
     */
    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * 获取页横屏
     *
     * @return true:横屏
     */
    public boolean isPageLandscape() {
        return pageLandscape;
    }

    /**
     * 设置页横屏
     *
     * @param pageLandscape true:横屏
     */
    public void setPageLandscape(boolean pageLandscape) {
        this.pageLandscape = pageLandscape;
    }

    /**
     * 获取可滑动视图
     *
     * @return 可滑动视图
     */
    public View getView() {
        return view;
    }

    /**
     * 设置可滑动视图
     *
     * @param view 可滑动视图
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * 获取可滑动视图(extend)
     *
     * @return 可滑动视图(extend)
     */
    public View getViewEx() {
        return viewEx;
    }

    /**
     * 设置可滑动视图(extend)
     *
     * @param viewEx 可滑动视图(extend)
     */
    public void setViewEx(View viewEx) {
        this.viewEx = viewEx;
    }

    /**
     * 页面是否锁定滑动
     *
     * @return true:已锁定，不可切换页
     */
    public boolean isLockSlide() {
        return lockSlide;
    }

    /**
     * 锁定页滑动
     *
     * @param lockSlide true:锁定
     */
    public void setLockSlide(boolean lockSlide) {
        this.lockSlide = lockSlide;
    }

    /**
     * 获取锁定的网格
     *
     * @return 锁定的网格 -1未锁定
     */
    public int getLockGrid() {
        return lockGrid;
    }

    /**
     * 设置锁定网格
     *
     * @param lockGrid 锁定的网格
     */
    public void setLockGrid(int lockGrid) {
        this.lockGrid = lockGrid;
    }

    /**
     * 获取列索引，从0开始
     *
     * @return 首列
     */
    public int getColIndex() {
        // Returns the position that means something in the current mode, so callers need not check
        // the mode.
        return isMeeting ? pageIndex : colIndex;
    }

    /**
     * 设置列索引，从0开始
     *
     * @param colIndex 首列
     */
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /**
     * 获取列总数，从1开始
     *
     * @return 列总数
     */
    public int getColCount() {
        return colCount;
    }

    /**
     * 设置列总数，从1开始
     *
     * @param colCount 列总数
     */
    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    /**
     * 获取定位指示器
     *
     * @return 定位指示器
     */
    public View getPointer() {
        return pointer;
    }

    /**
     * 设置定位指示器
     *
     * @param pointer 定位指示器
     */
    public void setPointer(View pointer) {
        this.pointer = pointer;
    }

    /**
     * 是否在滑动
     *
     * @return 是否在滑动
     */
    public boolean isMv() {
        return isMv;
    }

    /**
     * 获取视频宽度(全屏时有效)
     *
     * @return 视频宽度
     */
    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * 获取视频高度(全屏时有效)
     *
     * @return 视频高度
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * 设置视频分辨率(全屏时有效)
     *
     * @param videoWidth 视频宽度
     * @param videoHeight 视频高度
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    /**
     * 获取网格数(会议)
     *
     * @return 网格数
     */
    public int getGridCount() {
        return gridCount;
    }

    /**
     * 设置网格数(会议)
     *
     * @param gridCount 网格数
     */
    public void setGridCount(int gridCount) {
        this.gridCount = gridCount;
    }

    /**
     * 获取网格总数(会议)
     *
     * @return 总数
     */
    public int getGridTotal() {
        return gridTotal;
    }

    /**
     * 设置网格总数(会议)
     *
     * @param gridTotal 总数
     */
    public void setGridTotal(int gridTotal) {
        this.gridTotal = gridTotal;
    }

    /**
     * 获取页索引(会议)
     *
     * @return 索引
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * 设置页索引(会议)
     *
     * @param pageIndex 索引
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * 获取视图背景
     *
     * @return 视图
     */
    public FrameLayout getViewBg() {
        return viewBg;
    }

    /**
     * 设置视图背景
     *
     * @param viewBg 视图
     */
    public void setViewBg(FrameLayout viewBg) {
        this.viewBg = viewBg;
    }

    /**
     * 布局元素
     *
     * @param v 视图
     */
    private void updateLayout(View v) {
        // In meeting mode the page count is ceil(gridTotal / gridCount) + 1. For example,
        // gridTotal 10 and gridCount 4 give 3 + 1 = 4 pages, and the view is made 4 * pageWidth
        // wide and shifted left by pageIndex pages.
        if (isMeeting) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)v.getLayoutParams();
            if (layoutParams == null) return;
            int pageCount = (gridTotal + gridCount - 1) / gridCount + 1;
            int width = pageCount * pageWidth; int margin = -pageIndex * pageWidth;
            // The loop lowers pageIndex until part of the view stays on screen. With 4 pages and
            // pageIndex 5, margin + width is -w, then 0, then w, so pageIndex ends at 3.
            while (margin + width <= 0) { // 至少保留一页
                margin = -(--pageIndex) * pageWidth;
            }
            layoutParams.width = width;
            layoutParams.height = pageHeight;
            layoutParams.leftMargin = margin;
            v.setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
            if (layoutParams == null) return;
            // The content is colCount columns wide, shifted so that column colIndex sits at the
            // left edge.
            layoutParams.width = colCount * colWidth;
            layoutParams.leftMargin = -colIndex * colWidth;
            if (pageWidth > 0 && pageHeight > 0) { // 小于界面宽度则扩展
                // In landscape the screen width is pageHeight. If the columns left of the margin
                // end short of it, one screen width is added. For example, 5 columns of 200 at
                // colIndex 3 leave 400 visible; on a 720-wide portrait page the width becomes
                // 1720.
                int minWidth = pageLandscape ? pageHeight : pageWidth;
                if (layoutParams.width + layoutParams.leftMargin < minWidth) {
                    layoutParams.width += minWidth;
                }
            }
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * 布局改变
     */
    public void updateLayout() {
        // Queued through TaskDispatcher instead of run inline, so the fields are read when the
        // task runs, not when this is called.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateLayout(view);
                if (viewEx != null) updateLayout(viewEx);
                if (viewBg != null) updateLayout(viewBg);
            }
        });
    }

    /**
     * 裁剪处理
     *
     * @param v 视图
     */
    private void updateClip(View v) {
        // Acts on the parent of each sliding view, and does nothing in meeting mode.
        if (isMeeting || v == null) return;
        Rect rect = v.getClipBounds();
        // A clip that is already set is left as it is, so a later change of pageWidth or
        // pageHeight takes effect here only after the clip has been cleared once.
        if (pageLandscape && lockGrid == -1) { // 横屏的裁剪处理
            if (rect != null) {
                return;
            }
            v.setClipBounds(new Rect(0, 0, pageWidth, pageWidth));
            // 处理X轴平移
            int movex = (pageHeight - pageWidth) / 2;
            v.setTranslationX(movex);
        } else { // 竖屏
            if (rect == null) {
                return;
            }
            v.setClipBounds(null);
            // 处理X轴平移
            v.setTranslationX(0);
        }
    }

    /**
     * 更新裁剪
     */
    public void updateClip() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateClip((View) view.getParent());
                if (viewEx != null) updateClip((View) viewEx.getParent());
                if (viewBg != null) updateClip((View) viewBg.getParent());
            }
        });
    }

    /**
     * 根据布局更新滑动,进行强制校正
     *
     * @param offset 负值仅根据位置计算
     */
    public void forceLayout(final int offset) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // 计算首列索引
                if (offset >= 0) useGridOffset(offset);
                ol = - colIndex * colWidth;
                or = ol + colCount * colWidth;
                ot = view.getTop();
                ob = view.getBottom();
                // Only view and viewEx are laid out directly here; the posted updateLayout then
                // sets the margins of all three views.
                view.layout(ol, ot, or, ob);
                if (viewEx != null) {
                    olex = ol; orex = or;
                    otex = viewEx.getTop();
                    obex = viewEx.getBottom();
                    viewEx.layout(olex, otex, orex, obex);
                }
                updateLayout();
            }
        });
    }

    /**
     * 使用网格偏移，更新首列索引
     *
     * @param offset 偏移
     */
    public void useGridOffset(int offset) {
        // Floors the pixel offset to a column and clamps it so that the last full page still fits.
        // For example, offset 950 with colWidth 200 gives 4; with 6 columns and 3 per page the
        // maximum is 3, so colIndex becomes 3.
        int colIndex = offset / colWidth; int offCol = 0;
        if (colCount > pageCols) {
            // 偏移不能超过末尾整页的首列
            offCol = colCount - pageCols;
            if (colIndex > offCol) colIndex = offCol;
        } else {
            colIndex = 0;
        }
        this.colIndex = colIndex;
    }

    /**
     * 获取页偏移像素
     *
     * @return 偏移
     */
    public int getPageOffset() {
        // Inverse of useGridOffset for offsets that fall on a column boundary.
        return colIndex * colWidth;
    }

    /**
     * 更新定位指示器数量
     */
    public void updatePointerCount() {
        if (pointer == null) return;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The pointer must be an AuxiPost; it receives the page count as a string under
                // the "count" key.
                View pointer = GridSlideAuxi.this.pointer; int count;
                if (isMeeting) {
                    // Same page count as updateLayout uses in meeting mode, including the extra
                    // page.
                    count = (gridTotal + gridCount - 1) / gridCount + 1;
                    ((AuxiPost) GridSlideAuxi.this.pointer).onMessage(pointer, String.valueOf(count), "count");
                } else {
                    // Rounds the column count up to whole pages. For example, 7 columns at 3 per
                    // page give 3 dots.
                    count = colCount / pageCols;
                    if (colCount % pageCols != 0) count ++;
                    ((AuxiPost) GridSlideAuxi.this.pointer).onMessage(pointer, String.valueOf(count), "count");
                }
            }
        });
    }

    /**
     * 更新定位指示器选中
     */
    public void updatePointerSelect() {
        // Unlike updatePointerCount, this runs right away rather than being posted.
        View pointer = this.pointer;
        if (pointer == null) return;
        int pos;
        if (isMeeting) {
            pos = pageIndex;
        } else {
            // Once the last column is visible, the last dot is selected. For example, with 10
            // columns, 3 per page and colIndex 7, 7 + 3 ≥ 10, so pos is ceil(10/3) - 1 = 3.
            if ((colIndex + pageCols) >= colCount) {
                pos = colCount / pageCols;
                if (colCount % pageCols != 0) pos ++;
                pos--;
            } else {
                if (colIndex % pageCols == 0) {
                    pos = colIndex / pageCols;
                    if (pos == 0 && colIndex > 0) pos = 1;
                } else {
                    // A position between page boundaries counts as the next dot. For example,
                    // colIndex 4 with 3 per page gives 1 + 1 = 2.
                    pos = 1 + colIndex / pageCols;
                }
            }
        }
        ((AuxiPost) GridSlideAuxi.this.pointer).onMessage(pointer, String.valueOf(pos), null);
    }

    /**
     * 设置索引可见
     *
     * @param visible true:visible
     */
    public void setPointerVisible(boolean visible) {
        if (pointer != null) pointer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 滑动到指定页(会议)
     *
     * @param index 索引
     */
    public void moveToIndex(int index) {
        if (!isMeeting) return;
        // Valid indices run from 0 to ceil(gridTotal / gridCount), which matches the page count
        // used by updateLayout.
        if (index == pageIndex || index < 0) return;
        if (index > (gridTotal + gridCount - 1) / gridCount) return;
        ol = index * pageWidth;
        or = ol;
        if (viewEx != null) {
            olex = ol; orex = ol;
        }
        if (viewBg != null) {
            olbg = ol; orbg = ol;
        }
        pageIndex = index;
        view.layout(ol, ot, ol, ob);
        if (viewEx != null) viewEx.layout(olex, otex, orex, obex);
        if (viewBg != null) viewBg.layout(olbg, otbg, orbg, obbg);
        Logger.t(TAG, "move to index: " + index, Logger.LEVEL_INFO);
        // The margin change in updateLayout is queued, while the callback and pointer update below
        // happen right away.
        updateLayout();
        if (callback != null) callback.onMoveColumn(isMeeting ? pageIndex : colIndex);
        updatePointerSelect();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector gets only multi-pointer events, and gets them before the isLock
        // check, so a pinch is still tracked during a snap animation.
        if (event.getPointerCount() > 1) mScaleGesture.onTouchEvent(event);
        // Returning early also keeps the events from the gesture detector, so onDown cannot take a
        // new snapshot of bounds in the middle of the animation.
        if (isLock) return true;
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isMv) {
                    // Releases of 24 pixels or more animate through back(); smaller drags jump
                    // straight back to the bounds taken at onDown.
                    if (Math.abs(dx) > 24) { // 执行回弹
                        back();
                    } else { // 恢复原始位置
                        view.layout(ol, ot, or, ob);
                        if (viewEx != null) viewEx.layout(olex, otex, orex, obex);
                        if (viewBg != null) viewBg.layout(olbg, otbg, orbg, obbg);
                    }
                }
                break;
        }
        // Returns false so the event is not consumed here and the touched view can still handle
        // it.
        mGesture.onTouchEvent(event);
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // These values are the base for this gesture: dx is measured from rx, and the views are
        // moved relative to these saved bounds.
        rx = e.getRawX();
        fx = e.getX();
        fy = e.getY();
        ol = view.getLeft();
        or = view.getRight();
        ot = view.getTop();
        ob = view.getBottom();
        if (viewEx != null) {
            olex = viewEx.getLeft();
            orex = viewEx.getRight();
            otex = viewEx.getTop();
            obex = viewEx.getBottom();
        }
        if (viewBg != null) {
            olbg = viewBg.getLeft();
            orbg = viewBg.getRight();
            otbg = viewBg.getTop();
            obbg = viewBg.getBottom();
        }
        isSf = true; isMv = false;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isMeeting) {
            // With a video size set, only single-finger scrolls are forwarded. The distances are
            // the detector's, previous position minus current.
            if (videoWidth > 0 && videoHeight > 0) {
                // 单指滚动
                if (callback != null && e1.getPointerCount() == 1 && e2.getPointerCount() == 1)
                    callback.onScroll(distanceX, distanceY);
            } else {
                if (isMv) { // 已经开始水平滑动
                    // All three views are shifted by the same offset from their snapshots.
                    dx = (int)(e2.getRawX() - rx);
                    view.layout(ol + dx, ot, or + dx, ob);
                    if (viewEx != null) viewEx.layout(olex + dx, otex, orex + dx, obex);
                    if (viewBg != null) viewBg.layout(olbg + dx, otbg, orbg + dx, obbg);
                    return true;
                }
                if (isSf) { // 判断累计水平滑动是否超阈值
                    float tx = e2.getX() - fx;
                    float ty = e2.getY() - fy;
                    if (Math.abs(tx) > 24 || Math.abs(ty) > 24) {
                        isSf = false;
                        // A drag whose first 24-pixel move is mostly vertical never pages for the
                        // rest of the gesture, because isSf is already cleared. lockSlide also
                        // blocks paging here.
                        if (Math.abs(tx) > Math.abs(ty)) { // X轴滑动 tx>24
                            isMv = !lockSlide; // ol为起始位置
                        }
                    }
                    return true;
                }
            }
        } else {
            // Paging is possible only while no grid is locked. With a locked grid and a video size
            // set, scrolls go to the callback whatever the pointer count.
            if (getLockGrid() == -1) {
                if (isMv) { // 已经开始水平滑动
                    dx = (int)(e2.getRawX() - rx);
                    view.layout(ol + dx, ot, or + dx, ob);
                    if (viewEx != null) viewEx.layout(olex + dx, otex, orex + dx, obex);
                    if (viewBg != null) viewBg.layout(olbg + dx, otbg, orbg + dx, obbg);
                    return true;
                }
                if (isSf) { // 判断累计水平滑动是否超阈值
                    float tx = e2.getX() - fx;
                    float ty = e2.getY() - fy;
                    if (Math.abs(tx) > 24 || Math.abs(ty) > 24) {
                        isSf = false;
                        if (Math.abs(tx) > Math.abs(ty)) { // X轴滑动 tx>24
                            isMv = !lockSlide; // ol为起始位置
                        }
                    }
                    return true;
                }
            }else if(videoWidth > 0 && videoHeight > 0) {
                if (callback != null) callback.onScroll(distanceX, distanceY);
            }
        }
        return false;
    }

    /**
     * 执行水平滑动回弹,结束执行updateLayout
     */
    private void back() {
        if (isMeeting) {
            int absDx = Math.abs(dx);
            // Paging needs more than a quarter of the page width. For example, pageWidth 720 needs
            // over 180 pixels.
            if (absDx > (pageWidth / 4)) { // 页宽度四分之一
                if (dx > 0) {
                    if (pageIndex > 0) {
                        ol += pageWidth;
                        or += pageWidth;
                        if (viewEx != null) {
                            olex += pageWidth;
                            orex += pageWidth;
                        }
                        if (viewBg != null) {
                            olbg += pageWidth;
                            orbg += pageWidth;
                        }
                        // The leftover offset is measured from the new target. For example, dx 300
                        // on a 720 page gives -420, which is where the views are now drawn
                        // relative to the page they move to.
                        dx = (absDx - pageWidth);
                        pageIndex--;
                        isChange = true;
                    }
                } else {
                    // Last reachable page index, the same bound that moveToIndex uses.
                    int offPage = (gridTotal + gridCount - 1) / gridCount;
                    if (pageIndex < offPage) {
                        ol -= pageWidth;
                        or -= pageWidth;
                        if (viewEx != null) {
                            olex -= pageWidth;
                            orex -= pageWidth;
                        }
                        if (viewBg != null) {
                            olbg -= pageWidth;
                            orbg -= pageWidth;
                        }
                        dx = (pageWidth - absDx);
                        pageIndex++;
                        isChange = true;
                    }
                }
            }
        } else {
            int absDx = Math.abs(dx);
            // Drags of up to half a column leave dx as it is, so the animation returns the views
            // to their start.
            int offMinMv = colWidth / 2; // 调整距离大于半列需要移位
            if (absDx > offMinMv) {
                // The column count is rounded at half a column, then raised to at least one page.
                // For example, 450 pixels with colWidth 200 gives 2 (the remainder of 50 is not
                // over 100), which is raised to a pageCols of 3.
                int offSlide = absDx / colWidth; // 计算移动列数
                if (absDx % colWidth > offMinMv) offSlide++;
                if (offSlide < pageCols) offSlide = pageCols; // 至少移动一页
                if (dx > 0) { // 右移
                    if (colIndex > 0) {
                        if (colIndex < offSlide) offSlide = colIndex;
                        int offMv = colWidth * offSlide;
                        ol += offMv;
                        or += offMv;
                        if (viewEx != null) {
                            olex += offMv;
                            orex += offMv;
                        }
                        dx = (absDx - offMv);
                        colIndex -= offSlide;
                        isChange = true;
                    }
                } else if (colCount > pageCols) { // 需要左移的情况
                    if (colIndex + 1 <= colCount-pageCols) {
                        // The step is clamped so that colIndex does not pass colCount - pageCols.
                        // For example, 10 columns, 3 per page and colIndex 5 give 2 columns, and
                        // dx becomes 400 - 450 = -50.
                        if (colIndex + offSlide > colCount-pageCols) offSlide = colCount-pageCols - colIndex;
                        int offMv = colWidth * offSlide;
                        ol -= offMv;
                        or -= offMv;
                        if (viewEx != null) {
                            olex -= offMv;
                            orex -= offMv;
                        }
                        dx = (offMv - absDx);
                        colIndex += offSlide;
                        isChange = true;
                    }
                }
            }
        }
        // Touch stays locked until the animation's final frame clears isLock.
        isLock = true;
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(350);
        va.addUpdateListener(this);
        va.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // 滑动恢复的动画处理
        float animatedValue = animation.getAnimatedFraction();
        // Shadows the field: this is the part of the offset still to go, truncated toward 0. For
        // example, with this.dx -420 a fraction of 0.998 gives 0, so the final branch can run
        // before the fraction reaches 1.
        int dx = (int) ((1-animatedValue) * this.dx);
        if (dx == 0) {
            view.layout(ol, ot, or, ob);
            if (viewEx != null) viewEx.layout(olex, otex, orex, obex);
            if (viewBg != null) viewBg.layout(olbg, otbg, orbg, obbg);
            // The final frame fixes the views at the targets and reapplies the layout before
            // unlocking and reporting.
            updateLayout();
            isLock = false;
            if (isChange) {
                isChange = false;
                Logger.t(TAG, "move to index of touch: "
                        + (isMeeting ? pageIndex : colIndex), Logger.LEVEL_INFO);
                if (callback != null) { // 回调页切换
                    callback.onMoveColumn(isMeeting ? pageIndex : colIndex);
                }
                updatePointerSelect();
            }
            // Cancelling stops any further updates, so this final branch runs only once per
            // animation.
            animation.cancel(); // 停止动画定时器
        } else {
            view.layout(ol + dx, ot, or + dx, ob);
            if (viewEx != null) viewEx.layout(olex + dx, otex, orex + dx, obex);
            if (viewBg != null) viewBg.layout(olbg + dx, otbg, orbg + dx, obbg);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Called only when no second tap follows, because a double-tap listener is registered.
        if (callback != null) callback.onTap(e);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (callback != null) {
            if (isMeeting) {
                // Meeting mode passes pixel coordinates with the current page.
                int offx = (int) e.getX();
                int offy = (int) e.getY();
                callback.onClickGrid(pageIndex, offx, offy);
            } else {
                // Column mode passes cell coordinates. For example, with colWidth 200 a tap at
                // (450, 230) gives cell (2, 1), passed with colIndex.
                int offx = (int) (e.getX()/colWidth);
                int offy = (int) (e.getY()/colWidth);
                callback.onClickGrid(colIndex, offx, offy);
            }
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (isMeeting) {
            // Meeting mode forwards pinches only on page 0 and when isMv is not set from the last
            // drag; column mode forwards them only while a grid is locked.
            if (pageIndex == 0 && !isMv) {
                if (callback != null) callback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        } else if (getLockGrid() != -1) {
            if (callback != null) callback.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        }
        // Returning true lets the detector reset its baseline, so each factor is relative to the
        // previous call.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (isMeeting) {
            if (pageIndex == 0) {
                // The factor 0 tells the callback that a pinch has started; returning true lets
                // the detector go on with the gesture.
                if (callback != null) callback.onScale(0, detector.getFocusX(), detector.getFocusY());
            }
        } else if (getLockGrid() != -1) {
            if (callback != null) callback.onScale(0, detector.getFocusX(), detector.getFocusY());
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (isMeeting) {
            if (pageIndex == 0) {
                // The factor -1 tells the callback that the pinch has ended, under the same mode
                // and page conditions as onScale.
                if (callback != null) callback.onScale(-1, detector.getFocusX(), detector.getFocusY());
            }
        } else if (getLockGrid() != -1) {
            if (callback != null) callback.onScale(-1, detector.getFocusX(), detector.getFocusY());
        }
    }
}
