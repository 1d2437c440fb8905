/*
 * Draws a divider line by reserving a gap after every item except the last in getItemOffsets, then
 * painting the line into that gap in onDraw. Both methods treat an orientation of 1 as vertical
 * and any other value as horizontal. paddingLeft only moves the start of the line in vertical
 * lists.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin line between the rows (orientation 1, vertical lists) or the columns (0, horizontal)
 * of a list, none after the last one; in a vertical list it may start further in (paddingLeft).
 */
public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int thickness;
    private final Paint paint = new Paint();
    private int paddingLeft;

    public ItemDividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // The thickness is half the screen density, rounded and at least 1 pixel. Example: a
        // density of 3 gives 2, a density of 1 gives 1, and a density of 0.75 rounds to 0 and so
        // becomes 1.
        this.thickness = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2));
        paint.setColor(0xFFE5E5E5);
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Without an adapter every item counts as the last one and gets no gap.
        boolean last = adapter == null || position == adapter.getItemCount() - 1;
        if (last) outRect.set(0, 0, 0, 0);
        else if (orientation == 1) outRect.set(0, 0, 0, thickness);
        else outRect.set(0, 0, thickness, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // This skips the last item. With no adapter the count is 0, so every child is skipped.
            if (parent.getChildAdapterPosition(child) >= count - 1) continue;
            if (orientation == 1) {
                // The line fills the gap reserved below the child's bottom. It runs from the
                // list's left padding plus paddingLeft to the list's right padding.
                int top = child.getBottom();
                c.drawRect(parent.getPaddingLeft() + paddingLeft, top, parent.getWidth() - parent.getPaddingRight(), top + thickness, paint);
            } else {
                int left = child.getRight();
                c.drawRect(left, parent.getPaddingTop(), left + thickness, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
