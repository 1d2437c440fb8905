/*
 * Shows a date picker and a 24-hour time picker in a modal and seeds them from a "date" string
 * laid out as yyyyMMddHHmm, or else from the current hour. On a click it posts the chosen moment
 * back through the modal under the key read from "entry". onLoad must run before onClick, because
 * onClick reads the pickers and the modal that onLoad assigns.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;

import java.util.Calendar;
import java.util.Locale;

public class AuxiDateTime implements AuxiPort, View.OnTouchListener, View.OnClickListener {
    private AuxiModal modal;
    private String entry;

    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    public View onLoad(Object hand, int width, int height, JsonModal data) {
        modal = new AuxiModal(hand);
        // onClick posts nothing while this is null.
        entry = data.optString("entry");

        View layout = modal.getScaledLayout(R.layout.auxi_date_time);
        // onTouch returns true, so the layout consumes touches on its empty areas and they are not
        // passed to views beneath it.
        layout.setOnTouchListener(this);

        datePicker = (DatePicker) layout.findViewById(R.id.date_picker);
        timePicker = (TimePicker) layout.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true); // true表示采用24小时制

        String time = data.optString("date");
        if(time != null){
            // Fixed character positions are used: 0–4 year, 4–6 month, 6–8 day, 8–10 hour and
            // 10–12 minute, so the string needs at least 12 digits.
            String year = time.substring(0, 4);
            int y = Integer.parseInt(year);
            String month = time.substring(4, 6);
            // DatePicker months start at 0, so a month field of "07" becomes 6.
            int m = Integer.parseInt(month) -1;
            String day = time.substring(6, 8);
            int d = Integer.parseInt(day);
            datePicker.updateDate(y, m, d);

            String hour = time.substring(8, 10);
            int h = Integer.parseInt(hour);
            String minus = time.substring(10, 12);
            int mi = Integer.parseInt(minus);
            timePicker.setCurrentHour(h);
            timePicker.setCurrentMinute(mi);
        }else{
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Only the hour follows the clock here; the minute keeps the picker's own value.
            if(hour != timePicker.getCurrentHour()) {
                timePicker.setCurrentHour(hour);
            }
        }

        TextView cancel = (TextView) layout.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(cancel, new ButtonColor());
        TextView ok = (TextView) layout.findViewById(R.id.ok);
        ok.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(ok, new ButtonColor());
        return layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View view) {
        if (this.entry == null) {
            return;
        }

        String result = null;
        // A view with a tag produces the formatted value, and a view without one posts null.
        if (view.getTag() != null) {
            // Gives a 14-character string for four-digit years: the year, then the month converted
            // back to 1–12, the day, the hour and the minute, each zero-padded to two digits, then
            // a fixed "00" for seconds. This is the layout onLoad parses, plus seconds.
            result = String.format(Locale.US, "%d%02d%02d%02d%02d00",
                    datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());

        }
        modal.post(result, this.entry);
    }
}
