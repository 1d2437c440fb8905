/*
 * Runs a popup page for creating a reminder event from a title, an optional alert time and an
 * optional end time. onLoad builds the layout and routes every tap to onClick. The two date rows
 * open a shared picker dialog, and each pick is stored as a 14-digit yyyyMMddHHmmss string in
 * mBegin or mEnd while the row label is updated. The OK button checks these values in createEvent
 * and starts a notice.createEvent task, and isLock blocks repeat submits until onCreateEvent
 * handles the result. onSizeChanged fits the bottom and opens the keyboard on the first sizing,
 * and destroy clears the tint shadow that onLoad may set.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AuxiRecentT3Page implements AuxiPort, AuxiPost, OnSizeEvent, CoreFree, View.OnClickListener {
    /**
     * Key read from the "entry" argument; after a successful create it is set to true on the
     * activity's shared values, and a null key skips that step.
     */
    private String entry;
    private CoreActivity  main;
    private AuxiModal     modal;
    private EditText      mEtTitle;

    private String mBegin;  // format: yyyyMMddHHmmss
    private String mEnd;    // format: yyyyMMddHHmmss
    /**
     * Set while a create request is running; every failed check and a failed network result clear
     * it again, while a successful result finishes the page instead.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object source, int sw, int sh, JsonModal args) {
        modal = new AuxiModal(source);
        main = modal.getMain();
        entry = args.optString("entry");

        View view = modal.getScaledLayout(R.layout.auxi_recent_page);
        if (view instanceof AuxiLayout) {
            ((AuxiLayout)view).setAgency(this);
            main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
        }
        // Giving the root the container id makes a tap on the backdrop close the page, the same as
        // the cancel button.
        view.setId(R.id.container);
        view.setOnClickListener(this);
        ((ViewGroup)view).getChildAt(0).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.ll_date).setOnClickListener(this);
        view.findViewById(R.id.ll_end_date).setOnClickListener(this);
        mEtTitle = (EditText) view.findViewById(R.id.et_title);
        return view;
    }

    @Override
    public void onMessage(View view, String msgType, String msgData) {
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtTitle.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        hideSoftInput(); // hide soft input before any operation

        switch (v.getId()) {
        case R.id.container:
            main.finish();
            break;

        case R.id.btn_cancel:
            main.finish();
            break;

        case R.id.btn_ok:
            createEvent();
            break;

        case R.id.ll_date:
            openDate();
            break;

        case R.id.ll_end_date:
            openEndDate();
            break;
        }
    }

    /**
     * Both date rows use this picker, which allows 5 years above and below the shown year and
     * reports the chosen Date, or null, to the listener.
     */
    private void showDatePickDialog(Date date, String title, OnSureLisener listener) {
        DatePickDialog dialog = new DatePickDialog(main);
        //设置上下年分限制
        dialog.setYearLimt(5);
        //设置标题
        dialog.setTitle(title);
        //设置类型
        dialog.setType(DateType.TYPE_ALL);
        //设置消息体的显示格式，日期格式
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");
        dialog.setStartDate(date);
        dialog.setOnChangeLisener(null);
        //设置点击确定按钮回调
        dialog.setOnSureLisener(listener, true);
        dialog.show();
    }

    private void openDate() {
        Date date = null;
        // A stored value is parsed back so the picker reopens at the last pick; if parsing fails,
        // or nothing was picked, it opens one hour from now.
        if (mBegin != null) {
            try {
                date = new SimpleDateFormat("yyyyMMddHHmmss").parse(mBegin);
            } catch (Exception ignored) {}
        }
        if (date == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            date = calendar.getTime();
        }
        showDatePickDialog(date, "提醒时间", new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) main.baseLayout.findViewById(R.id.tv_date);
                if (date != null) {
                    // Builds the 14-digit form, with substrings 0-4, 4-6, 6-8, 8-10 and 10-12
                    // giving year, month, day, hour and minute for the label; seconds are stored
                    // but not shown.
                    String ts = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    // Picking the same value again leaves the label and field unchanged, and a
                    // null pick resets the label and clears the field only if a value was set.
                    if (!TextUtils.equals(mBegin, ts)) {
                        String tvs_time = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                                main.getString(R.string.calendar_alert), ts.substring(0, 4),
                                ts.substring(4, 6), ts.substring(6, 8),
                                ts.substring(8, 10), ts.substring(10, 12));
                        tv.setText(tvs_time);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                        mBegin = ts;
                    }
                }
                else if (!TextUtils.isEmpty(mBegin)) {
                    tv.setText(R.string.calendar_alert);
                    tv.setTextColor(main.getResColor(R.color.page_cell_value));
                    mBegin = null;
                }
            }
        });
    }

    private void openEndDate() {
        Date date = null;
        if (mEnd != null) {
            try {
                date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(mEnd);
            } catch (Exception ignored) {}
        }
        if (date == null) {
            Calendar calendar = Calendar.getInstance();
            // With no stored end, the default is one hour after the picked begin time, or one hour
            // from now if no begin is set or it fails to parse.
            if (mBegin != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    calendar.setTime(df.parse(mBegin));
                }
                catch (ParseException ignored) { }
            }
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            date = calendar.getTime();
        }
        showDatePickDialog(date, "结束时间", new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) main.baseLayout.findViewById(R.id.tv_end_date);
                if (date != null) {
                    String ts = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    if (!TextUtils.equals(mEnd, ts)) {
                        String tvs_time = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                                main.getString(R.string.calendar_end), ts.substring(0, 4),
                                ts.substring(4, 6), ts.substring(6, 8),
                                ts.substring(8, 10), ts.substring(10, 12));
                        tv.setText(tvs_time);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                        mEnd = ts;
                    }
                }
                else if (!TextUtils.isEmpty(mEnd)) {
                    tv.setText(R.string.calendar_end);
                    tv.setTextColor(main.getResColor(R.color.page_cell_value));
                    mEnd = null;
                }
            }
        });
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        // Only the first sizing passes, where the old width and height are both 0; later size
        // changes, such as the keyboard opening, return at once.
        if (ow != 0 || oh != 0) return; {
            int resKbHeight = 0;
            // When a navigation bar is present, its height is passed to fitBottom so the bottom
            // can be fitted above it; otherwise 0 is used.
            if (main.baseLayout.getTintManager() != null
                    && main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                resKbHeight = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }
            AdjustResize ar = new AdjustResize(main);
            ar.fitBottom(resKbHeight);
            // show soft input method
            mEtTitle.requestFocus();
            InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard open for the title field once the page first has a size.
            imm.showSoftInput(mEtTitle, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void destroy() {
        // Resets the shadow tint to 0; this runs even when onLoad skipped setting it.
        main.baseLayout.setTintShadow(0);
    }

    /**
     * Returns false without a message if the string fails to parse, and shows a toast and returns
     * false if the alert is not later than the start of the current minute.
     */
    private boolean checkAlertTime(String alertTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date alert;
        try {
            alert = df.parse(alertTime);
        }
        catch (ParseException ignored) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.SECOND);
        // Seconds and milliseconds are cleared from now, so at 10:30:45 the limit is 10:30:00; an
        // alert at 10:30:00 is rejected and one at 10:31:00 passes.
        if (alert.getTime() <= cal.getTimeInMillis()) {
            CommonUtil.toast("提醒时间不能早于当前时间");
            return false;
        }
        return true;
    }

    /**
     * The end must be later than the begin time cut down to the minute, or than the current minute
     * when begTime is null; a parse failure of either string returns false with no message.
     */
    private boolean checkEndTime(String endTime, String begTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date end;
        Date beg = null;
        try {
            end = df.parse(endTime);
            if (begTime != null) {
                beg = df.parse(begTime);
            }
        }
        catch (ParseException ignored) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        if (beg != null) cal.setTime(beg);
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.SECOND);
        if (end.getTime() <= cal.getTimeInMillis()) {
            CommonUtil.toast("结束时间不能早于开始时间");
            return false;
        }
        return true;
    }

    private void createEvent() {
        // A second tap while a request is pending returns here, so only one create task runs at a
        // time.
        if (isLock) return; else isLock = true;

        String title = mEtTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CommonUtil.toast("标题不能为空");
            isLock = false;
            return;
        }
        String begTime = mBegin;
        // Without a picked begin, a begin value is still sent, built from the current clock in the
        // same 14-digit format, and checkAlertTime is not run on it.
        if (begTime == null) {
            long time = System.currentTimeMillis() + 10 * 60;
            begTime = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", time);
        }
        else if (!checkAlertTime(begTime)) {
            isLock = false;
            return;
        }
        String endTime = mEnd;
        // mBegin is passed rather than begTime, so when no begin was picked the end is checked
        // against the current minute.
        if (endTime != null && !checkEndTime(endTime, mBegin)) {
            isLock = false;
            return;
        }

        JsonModal args = new JsonModal(false);
        args.put("begin", begTime);
        args.put("end", endTime);
        args.put("title", title);
        // Sends 0 when the user picked an alert time and -1 when the begin was filled in from the
        // clock.
        args.put("alertAdvance", mBegin != null ? 0 : -1);
        args.put("ackType", 2);
        // The text before the @ matches the public onCreateEvent method below, and this object is
        // passed along with it.
        AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", args, this);
    }
    /**
     * A non-null result sets the entry flag, if there is one, and closes the page; null shows a
     * network error and releases isLock so the user can retry.
     */
    public void onCreateEvent(Object ret) {
        if (ret != null) {
            if (entry != null) {
                main.setShared(entry, true);
            }
            main.finish();
        }
        else {
            CommonUtil.toast(R.string.error_network);
            isLock = false;
        }
    }
}
