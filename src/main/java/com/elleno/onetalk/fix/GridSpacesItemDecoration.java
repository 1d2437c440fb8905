package com.elleno.onetalk.fix;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Splits the horizontal gap across the columns so that adjacent items always sum to one full
 * space. With space=30 and spanCount=3 and includeEdge, left/right are 30/10, 20/20 and 10/30.
 */
public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int spanCount;
    private boolean includeEdge;
    private int verticalSpanCount;
    private int verticalSpace;
    private int itemHeight;

    /**
     * 按固定行高和行数计算竖向间距
     *
     * @param space            水平间距
     * @param spanCount        跨度span
     * @param verticalSpanCount 显示几行。0 表示竖向间距等于水平间距
     * @param itemHeight       行高
     * @param includeEdge      是否包含边缘间距
     */
    public GridSpacesItemDecoration(int space, int spanCount, int verticalSpanCount, int itemHeight, boolean includeEdge) {
        this.space = space;
        this.verticalSpanCount = verticalSpanCount;
        this.itemHeight = itemHeight;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
    }

    /**
     * Leaves verticalSpanCount at 0, so the vertical gap equals the horizontal space.
     */
    public GridSpacesItemDecoration(int space, int spanCount, boolean includeEdge) {
        this.space = space;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes every item occupies a single span.
        int column = position % spanCount; // item column

        if (verticalSpanCount == 0) {
            verticalSpace = space;
        } else {
            //整个布局高度
            int parentHeight = parent.getHeight();
            //竖向间距
            verticalSpace = (parentHeight - verticalSpanCount * itemHeight) / (verticalSpanCount + 1);
        }
        if (includeEdge) {
            outRect.left = space - column * space / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * space / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = verticalSpace;
            }
            outRect.bottom = verticalSpace; // item bottom
        } else {
            // Without edges the outer columns get 0 on their outer side, for example 0/20, 10/10,
            // 20/0 for space=30 and 3 columns.
            outRect.left = column * space / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = space - (column + 1) * space / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
            // The first row gets no top gap; every later row gets the gap above it.
            if (position >= spanCount) {
                outRect.top = verticalSpace; // item top
            }
        }
    }
}
