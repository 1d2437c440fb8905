/*
 * Splits lists of extension icons and titles into pages of eight, and shows each page as a
 * four-column RecyclerView grid backed by ChatExtensionAdapter with shared callbacks. The
 * constructor copies both lists and fixes the page count. instantiateItem slices the copies for
 * one page, adds the grid to the container, and applies spacing once the grid has been laid out.
 * Pages are rebuilt whenever the pager refreshes its data.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ExtPagerAdapter extends PagerAdapter {
    private final List<Integer> resIds;
    private final List<String> titles;
    private final Context context;
    private final int pagerCount;
    private final int ITEM_COUNT_PER = 8;
    private final ChatExtensionAdapter.Callbacks callbacks;

    public ExtPagerAdapter(final List<Integer> resIds, final List<String> titles,
                           final ViewPager viewPager,
                           final ChatExtensionAdapter.Callbacks callbacks) {
        // The copies keep the page slices unchanged if the caller later edits its lists; titles
        // must be at least as long as resIds, or subList throws.
        this.resIds = new ArrayList<Integer>(resIds);
        this.titles = new ArrayList<String>(titles);
        this.context = viewPager.getContext();
        this.callbacks = callbacks;
        // Ceiling division: 10 icons give (10 + 7) / 8 = 2 pages, and an empty list gives 0 pages.
        this.pagerCount = (resIds.size() + ITEM_COUNT_PER - 1) / ITEM_COUNT_PER;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The last page is clamped to the end of the list; for example, page 1 of 10 icons covers
        // indices 8 to 9.
        int end = (position + 1) * ITEM_COUNT_PER;
        if (end > resIds.size()) {
            end = resIds.size();
        }
        List<Integer> subResIds = resIds.subList(position * ITEM_COUNT_PER, end);
        List<String> subTitles = titles.subList(position * ITEM_COUNT_PER, end);

        final RecyclerView recyclerView = new RecyclerView(context);
        RecyclerView.LayoutManager layout = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layout);
        recyclerView.setNestedScrollingEnabled(false);

        final RecyclerView.Adapter mAdapter = new ChatExtensionAdapter(subResIds, subTitles, callbacks);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        container.addView(recyclerView);

        ViewTreeObserver vto = recyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself first, so the decoration is added only once;
                    // without this, every later layout pass would stack another decoration.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // 由于在布局完成前无法获取数据值，所以在布局最后才做此项适配
                int sapcing = (int)((CoreActivity.SCREEN_WIDTH - CoreActivity.DEVICE_DENSITY*56*4)/5);
                int itemHeight = (int) (CoreActivity.DEVICE_DENSITY*74);
                recyclerView.addItemDecoration(new GridSpacesItemDecoration(sapcing, 4, 2, itemHeight, true));
            }
        });
        return recyclerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pagerCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object returned by instantiateItem is the RecyclerView itself, so an identity
        // comparison matches it.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // 返回 POSITION_NONE 使数据刷新时重建页面
        return POSITION_NONE;
    }
}
