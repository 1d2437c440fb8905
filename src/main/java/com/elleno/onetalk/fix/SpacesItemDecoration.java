/*
 * Adds a gap of the given size before every item except the first, without drawing anything in it.
 */
package com.elleno.onetalk.fix;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A gap of the given size between the items of a list, along the list's orientation.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first item gets no gap, so the list has no leading space. The gap goes on the left
        // in a horizontal LinearLayoutManager and on the top for any other layout manager.
        int gap = parent.getChildAdapterPosition(view) > 0 ? space : 0;
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        boolean horizontal = lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL;
        if (horizontal) outRect.set(gap, 0, 0, 0);
        else outRect.set(0, gap, 0, 0);
    }
}
