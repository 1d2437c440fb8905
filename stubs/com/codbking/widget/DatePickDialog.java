// Stand-in for codbking's date picker (com.codbking.widget.DatePickDialog, the modified copy the app calls): a
// Dialog with number wheels for year, month, day, hour and minute, a line with the date in the message format,
// cancel and OK, and (setOnSureLisener(listener, true)) a clear button that reports null.
package com.codbking.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.codbking.widget.bean.DateType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The setters only store settings, and the first show builds the whole view once from them, so a
 * setter called after that changes nothing on screen. Every wheel writes into the same Calendar,
 * which starts at startDate with seconds cleared. That Calendar fills the message line and is what
 * OK reports. Year and month changes clamp the day to the new month's length and shrink the day
 * wheel to match.
 */
public class DatePickDialog extends Dialog {
    private int yearLimit = 10;
    private String title;
    private DateType type = DateType.TYPE_ALL;
    private String messageFormat = "yyyy-MM-dd HH:mm";
    private Date startDate = new Date();
    private OnChangeLisener onChangeLisener;
    private OnSureLisener onSureLisener;
    private boolean clearable;

    private final Calendar calendar = Calendar.getInstance();
    private TextView messageView;
    private NumberPicker dayPicker;

    public DatePickDialog(Context context) {
        super(context);
    }

    public void setYearLimt(int yearLimit) {
        this.yearLimit = yearLimit;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(DateType type) {
        this.type = type;
    }

    public void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public void setStartDate(Date startDate) {
        if (startDate != null) this.startDate = startDate;
    }

    public void setOnChangeLisener(OnChangeLisener onChangeLisener) {
        this.onChangeLisener = onChangeLisener;
    }

    public void setOnSureLisener(OnSureLisener onSureLisener) {
        setOnSureLisener(onSureLisener, false);
    }

    /** With clearable, a third button reports null to the listener. */
    public void setOnSureLisener(OnSureLisener onSureLisener, boolean clearable) {
        this.onSureLisener = onSureLisener;
        this.clearable = clearable;
    }

    public Date getSelectDate() {
        return calendar.getTime();
    }

    @Override
    public void show() {
        if (messageView == null) build();
        super.show();
    }

    private void build() {
        Context context = getContext();
        calendar.setTime(startDate);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView);
        }
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        root.addView(messageView);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        root.addView(wheels);
        int year = calendar.get(Calendar.YEAR);
        boolean date = type != DateType.TYPE_HM;
        boolean hour = type != DateType.TYPE_YMD;
        boolean minute = hour && type != DateType.TYPE_YMDH;
        if (date) {
            addWheel(wheels, Calendar.YEAR, year - yearLimit, year + yearLimit);
            addWheel(wheels, Calendar.MONTH, 0, 11);
            dayPicker = addWheel(wheels, Calendar.DAY_OF_MONTH, 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        if (hour) addWheel(wheels, Calendar.HOUR_OF_DAY, 0, 23);
        if (minute) addWheel(wheels, Calendar.MINUTE, 0, 59);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);
        addButton(buttons, "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (clearable) {
            addButton(buttons, "清除", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (onSureLisener != null) onSureLisener.onSure(null);
                }
            });
        }
        addButton(buttons, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onSureLisener != null) onSureLisener.onSure(getSelectDate());
            }
        });
        setContentView(root);
        showMessage();
    }

    private NumberPicker addWheel(LinearLayout parent, final int field, int min, int max) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        int value = calendar.get(field);
        picker.setValue(Math.max(min, Math.min(max, value)));
        if (field == Calendar.MONTH) {
            String[] names = new String[12];
            for (int i = 0; i < 12; i++) names[i] = String.valueOf(i + 1);
            picker.setDisplayedValues(names);
        }
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                if (field == Calendar.YEAR || field == Calendar.MONTH) {
                    // keep the day within the new month
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(field, newVal);
                    int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, last));
                    if (dayPicker != null) {
                        dayPicker.setMaxValue(last);
                        dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
                    }
                } else {
                    calendar.set(field, newVal);
                }
                showMessage();
                if (onChangeLisener != null) onChangeLisener.onChanged(getSelectDate());
            }
        });
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    private void showMessage() {
        messageView.setText(new SimpleDateFormat(messageFormat, Locale.getDefault()).format(getSelectDate()));
    }
}
