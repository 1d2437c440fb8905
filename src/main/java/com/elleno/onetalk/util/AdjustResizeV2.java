/*
 * Moves a content view up by raising its bottom margin while the visible window area is more than
 * a quarter shorter than the first height seen, and undoes the move when the area recovers. The
 * view registers itself as a global layout listener in the constructor. The fields carry the
 * baseline height and the applied shift from one pass to the next.
 */
package com.elleno.onetalk.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class AdjustResizeV2 implements ViewTreeObserver.OnGlobalLayoutListener {

    private View mView;
    private int usableHeightSansKeyboard; //可视区域的最大高度
    private int bottomMargin; //底部有margin的高度
    /**
     * Amount subtracted from each shift as given by the caller; the margin grows by diff minus
     * this value.
     */
    private int hiddenBottom;

    public AdjustResizeV2(View content, int bottomVal) {
        mView = content;  //内容区域View
        mView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        hiddenBottom = bottomVal;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mView.getWindowVisibleDisplayFrame(r);
        //获取可视区域
        if (usableHeightSansKeyboard == 0) { //初次布局,不设置
            // The baseline is taken from the first pass with a nonzero height and is never updated
            // after that.
            usableHeightSansKeyboard = r.height();
        } else {
            int diff = usableHeightSansKeyboard - r.height();
            // Example: a baseline of 1900 and a visible height of 1000 give a diff of 900, above
            // 475, so with hiddenBottom 100 the margin grows by 800.
            if (diff > (usableHeightSansKeyboard / 4)) {
                // Only one shift is applied at a time; a larger keyboard height seen while already
                // shifted is ignored.
                if (bottomMargin == 0) {
                    // The view's layout params must be MarginLayoutParams or this cast throws.
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
                    params.bottomMargin += diff - hiddenBottom;
                    mView.requestLayout();
                    // Stores the raw diff rather than the margin added, so the removal below
                    // subtracts diff minus hiddenBottom and lands back on the original margin.
                    bottomMargin = diff;
                }
            } else {
                if (bottomMargin  > 0) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();
                    params.bottomMargin -= bottomMargin - hiddenBottom;
                    mView.requestLayout();
                    bottomMargin = 0;
                }
            }
        }

    }
}
