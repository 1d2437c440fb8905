/*
 * Builds a title bar with a title, a left button and a right view that shows a live clock. run
 * refreshes the clock every second while the view is attached. Clicks post to entry, or to the
 * clicked view's tag when entry is null. Loading it also sets the activity's base layout
 * background.
 */
package com.elleno.onetalk.view.tv;

import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;

import java.util.Calendar;
import java.util.Locale;

public class AuxiTitleBar implements AuxiPort, Runnable, View.OnClickListener {
    private AuxiModal modal;
    private String entry;
    private TextView tvDate;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        entry = data.optString("entry");
        AuxiLayout rootLayout = (AuxiLayout) modal.getScaledLayout(R.layout.tv_title_bar);
        setText(rootLayout, data.optString("text"));

        // tv_right_x is both a click target and the clock view.
        rootLayout.findViewById(R.id.tv_left_reserve_x).setOnClickListener(this);
        rootLayout.findViewById(R.id.tv_right_x).setOnClickListener(this);
        tvDate = rootLayout.findViewById(R.id.tv_right_x);
        // run reposts itself with a one-second delay on the clock view; it stops when the view
        // is detached and starts again when it is attached.
        TaskDispatcher.post(this);
        tvDate.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.post(AuxiTitleBar.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeCallbacks(AuxiTitleBar.this);
            }
        });

        CoreActivity main = modal.getMain();
        main.baseLayout.setBackgroundResource(R.color.plus_page_bg);
        return rootLayout;
    }

    private void setText(View rootLayout, String text){
        TextView tvTitle = rootLayout.findViewById(R.id.tv_nomefriend);
        tvTitle.setText(text);
    }

    /**
     * dt is Calendar.DAY_OF_WEEK minus 1, so Sunday (1) gives index 0 and Saturday (7) gives 6.
     * Negative values are clamped to 0.
     */
    private static String getWeekOfDate(int dt) {
        if(dt < 0) dt = 0;
        String[] weekDays = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
        return weekDays[dt];
    }

    /**
     * Month is 0-based in Calendar, hence the + 1; e.g. Thursday 5 March at 9:07 gives "3月5日 周四
     * 9:07", with minutes padded to two digits and hours not padded.
     */
    private String getDate() {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        return String.format(
                "%d月%d日 %s %d:%02d",
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                getWeekOfDate(c.get(Calendar.DAY_OF_WEEK) - 1),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE));
    }

    @Override
    public void onClick(View v) {
        // A non-null entry always wins; the view's tag is used only when entry is null.
        if(v.getTag() != null) {
            modal.postOrBack(entry == null ? v.getTag().toString() : entry);
        } else {
            modal.postOrBack(entry);
        }
    }

    @Override
    public void run() {
        tvDate.setText(getDate());
        // Clearing pending callbacks first keeps a single one-second chain, even though the attach
        // listener also posts this runnable.
        tvDate.removeCallbacks(this);
        tvDate.postDelayed(this, 1000L);
    }
}
