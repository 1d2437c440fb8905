/*
 * Wraps a PopupWindow holding a ListView whose ArrayAdapter reads from the items list. setItemData
 * replaces those items, and clicks reach whatever listener is set at the moment of the click.
 * showNotFocusable places the popup at a point of the activity's window, measured from the
 * top-left by default. A click does not close the popup; the caller calls dismiss.
 */
package com.elleno.onetalk.fix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of text items shown at a point of the window (the long-press menu of a message). It
 * takes no focus, so the keyboard stays where it is.
 */
public class ListPopupWindow {
    private final Context context;
    /**
     * This is the adapter's own backing list. It is changed in place so the adapter sees each new
     * set of items.
     */
    private final List<String> items = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final ListView listView;
    private final PopupWindow popup;
    private View anchor;
    private AdapterView.OnItemClickListener listener;

    public ListPopupWindow(Context context) {
        this.context = context;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        listView = new ListView(context);
        listView.setAdapter(adapter);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        listView.setBackground(background);
        // The wrapper reads the field on each click, so the listener can be set or changed after
        // construction. While it is null, clicks do nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) listener.onItemClick(parent, view, position, id);
            }
        });
        // The width is fixed at 160 dp and the height follows the list.
        int width = (int) (160 * context.getResources().getDisplayMetrics().density);
        popup = new PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
    }

    public void setAnchorView(View anchor) {
        this.anchor = anchor;
    }

    public void setItemData(List<String> data) {
        items.clear();
        items.addAll(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * The popup always stays touchable. modal only switches whether touches outside it are
     * reported to the popup.
     */
    public void setModal(boolean modal) {
        popup.setTouchable(true);
        popup.setOutsideTouchable(modal);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setPopAnimStyle(int style) {
        popup.setAnimationStyle(style);
    }

    /** Shows the menu with its top-left corner at (x, y) of the activity's window. */
    public void showNotFocusable(Activity activity, int x, int y, int gravity) {
        // A non-focusable popup leaves input focus, and the keyboard, with the window below it.
        // The decor view is used as the parent, and the anchor is used instead when the decor has
        // no window token yet. A gravity of 0 means top-start.
        popup.setFocusable(false);
        View parent = activity.getWindow().getDecorView();
        if (parent.getWindowToken() == null && anchor != null) parent = anchor;
        popup.showAtLocation(parent, gravity == 0 ? Gravity.TOP | Gravity.START : gravity, x, y);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
