/*
 * Feeds a ViewPager from a list of ready-made views, with the view itself serving as each page's
 * key. Every add or remove calls notifyDataSetChanged, and getItemPosition then lets the pager
 * move or drop pages to match the list.
 */
package com.elleno.onetalk.fix.cloud;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages made of views given to it, in order; pages can be added and removed later.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final List<View> views = new ArrayList<>();

    public void addView(View view) {
        views.add(view);
        notifyDataSetChanged();
    }

    public void addViewAt(int index, View view) {
        views.add(index, view);
        notifyDataSetChanged();
    }

    public void removeView(View view) {
        views.remove(view);
        notifyDataSetChanged();
    }

    public void removeViewAtIndex(int index) {
        views.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view that was dropped and is later instantiated again may still sit in its old parent,
        // and ViewGroup.addView throws IllegalStateException for a child that already has a
        // parent.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        // Views no longer in the list report POSITION_NONE, so the pager destroys them after
        // notifyDataSetChanged; views that remain report their new index.
        return index < 0 ? POSITION_NONE : index;
    }
}
