/*
 * ScrollView that forwards every change of scroll position to one optional listener.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that reports each scroll change to its OnScrollEvent.
 */
public class EasyScrollView extends ScrollView {
    private OnScrollEvent event;

    public EasyScrollView(Context context) {
        super(context);
    }
    public EasyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public EasyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void setEvent(OnScrollEvent event) {
        this.event = event;
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base call comes first, so the view finishes its own work before the listener sees
        // the new position; with no listener set, only that call runs.
        super.onScrollChanged(l, t, oldl, oldt);
        if (event != null) event.onScrollChanged(l, t, oldl, oldt);
    }
}
