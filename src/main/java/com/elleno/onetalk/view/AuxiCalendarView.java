/*
 * Presents a date picker in a WebCoreView and reports the choice to a JavaScript function named by
 * entry. onLoad sets the picker from an optional yyyyMMdd string, and onClick calls entry with the
 * quoted date or with no argument.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreView;

import java.util.Locale;

/**
 * 日期选择视图
 * 功能：初始化日期、确定、取消
 */
public class AuxiCalendarView implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener {
    private WebCoreView core;
    private DatePicker picker;
    private String entry;

    /**
     * 初始化时调用
     */
    @Override
    public View onLoad(Object cv, int w, int h, JsonModal rs) {
        // Only a WebCoreView host is supported; any other host gets no view.
        core = cv instanceof WebCoreView ? (WebCoreView) cv : null;
        if (core == null) return null;
        entry = rs.optString("entry");

        View scl = core.getScaledLayout(R.layout.auxi_calendar);
        if (scl instanceof AuxiLayout) {
            ((AuxiLayout) scl).setAgency(this);
            // The shadow tint is applied only for an AuxiLayout root and is cleared in destroy.
            core.setTintShadow(core.main.getResColor(R.color.alert_shadow));
        }
        scl.setOnTouchListener(this);
        picker = (DatePicker) scl.findViewById(R.id.date_picker);
        String value = rs.optString("date");
        if (value != null) {
            // The first four characters are the year, the next two the month, converted to the
            // picker's zero-based month, and the rest the day.
            int year = Integer.parseInt(value.substring(0, 4));
            int month = Integer.parseInt(value.substring(4, 6)) - 1;
            int day = Integer.parseInt(value.substring(6));
            picker.updateDate(year, month, day);
        }

        TextView btn = (TextView) scl.findViewById(R.id.cancel);
        btn.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btn, new ButtonColor());
        btn = (TextView) scl.findViewById(R.id.ok);
        btn.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btn, new ButtonColor());
        return scl;
    }

    @Override
    public void onClick(View v) {
        if (entry != null) {
            String date;
            // A clicked view with a tag counts as confirm; one without counts as cancel, which
            // calls entry with an empty argument list.
            if (v.getTag() != null) {
                // The quotes make the date a JavaScript string literal; the month is converted
                // back to one-based and padded to two digits.
                date = String.format(Locale.US, "'%d%02d%02d'", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
            } else {//取消
                date = "";
            }
            core.evalJavascript(String.format("%s(%s)", entry, date));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Consumes every touch so it does not reach the views behind the picker.
        return true;//拦截事件
    }

    public void destroy() {
        core.setTintShadow(0);
    }
}
