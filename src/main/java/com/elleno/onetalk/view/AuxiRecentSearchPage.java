/*
 * Shows a filter panel for searching recent items by keyword and by an optional begin and end
 * time, then hands the chosen filter back when the user confirms. onLoad inflates the layout,
 * fills the keyword and both time rows from the incoming JsonModal, and routes every clickable
 * view to onClick. The two times live in mBegin and mEnd as 14-digit yyyyMMddHHmmss strings, or
 * null when unset. setBeginTips and setEndTips keep each row's label, colour and icon in step with
 * those fields, and the date pickers write new values into them. post checks that begin is not
 * after end, then sends keywords, begin and end as JSON through AuxiModal.postOnDestroy, keyed by
 * the incoming entry value.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;
import com.elleno.view.PressImageView;
import com.elleno.view.WebCoreMock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AuxiRecentSearchPage implements AuxiPort, CoreFree, View.OnClickListener, OnSizeEvent, TextWatcher {

    private AuxiModal modal;
    private CoreActivity main;
    private FrameLayout flTitleClear;
    private EditText etKeyword;
    private PressImageView ivDateClear;
    private PressImageView ivEndDateClear;
    /**
     * Value of the "entry" key from the load JsonModal, passed unchanged to
     * AuxiModal.postOnDestroy in post.
     */
    private String entry;

    @Override
    public View onLoad(Object obj, int w, int h, JsonModal modal) {
        // From here on this.modal is the wrapper built from obj, while the bare name modal is the
        // JsonModal parameter that supplies entry, keywords, begin and end.
        this.modal = new AuxiModal(obj);
        this.main = this.modal.getMain();
        this.entry = modal.optString("entry");
        AuxiLayout aux = (AuxiLayout) this.modal.getScaledLayout(R.layout.auxi_recent_page);
        aux.setAgency(this);
        // Tints the base layout behind the panel; destroy resets the tint to 0.
        this.main.baseLayout.setTintShadow(this.main.getResColor(R.color.alert_shadow));

        // The root carries the container id, so a tap on it closes the page. The first child also
        // gets this listener, which makes it clickable, so taps inside the panel stop there and
        // reach the default case instead of closing the page.
        aux.setId(R.id.container);
        aux.setOnClickListener(this);
        aux.getChildAt(0).setOnClickListener(this);
        //关键字
        flTitleClear = (FrameLayout) aux.findViewById(R.id.fl_title);
        //开始时间
        ivDateClear = (PressImageView) aux.findViewById(R.id.iv_date);
        //结束时间
        ivEndDateClear = (PressImageView) aux.findViewById(R.id.iv_end_date);

        flTitleClear.setOnClickListener(this);
        View flDateClear = aux.findViewById(R.id.fl_date);
        flDateClear.setOnClickListener(this);
        View flEndDateClear = aux.findViewById(R.id.fl_end_date);
        flEndDateClear.setOnClickListener(this);
        aux.findViewById(R.id.btn_cancel).setOnClickListener(this);
        aux.findViewById(R.id.btn_ok).setOnClickListener(this);

        aux.findViewById(R.id.ll_end_date).setOnClickListener(this);
        this.etKeyword = (EditText) aux.findViewById(R.id.et_title);
        this.etKeyword.setHint("请输入关键词");
        this.etKeyword.addTextChangedListener(this);
        // The watcher added above already reacts to this setText, so the clear frame follows the
        // text; the cursor is moved to the end of the prefilled keyword.
        String keywords = modal.optString("keywords");
        if (!TextUtils.isEmpty(keywords)) {
            this.etKeyword.setText(keywords);
            this.etKeyword.setSelection(keywords.length());
            this.flTitleClear.setVisibility(View.VISIBLE);
        }

        aux.findViewById(R.id.ll_date).setOnClickListener(this);
        TextView tv = (TextView) aux.findViewById(R.id.tv_date);
        tv.setText(R.string.calendar_begin);
        // A begin value is sliced by position in setBeginTips, so it needs at least 12 characters
        // in yyyyMMddHHmm order; it also becomes mBegin, so the picker and post start from it.
        String begin = modal.optString("begin");
        if (begin != null) {
            this.setBeginTips(tv, begin);
            this.mBegin = begin;
        }
        String end = modal.optString("end");
        if (end != null) {
            // tv is reused here for the end row's label.
            tv = (TextView) aux.findViewById(R.id.tv_end_date);
            this.setEndTips(tv, end);
            this.mEnd = end;
        }

        return aux;
    }

    /**
     * Syncs the begin row with a value. A non-null value shows the label followed by yyyy-MM-dd
     * HH:mm in blue, with a wrap-size clear icon: characters 0-3 give the year, 4-5 the month, 6-7
     * the day, 8-9 the hour and 10-11 the minute, and seconds are not shown. A null value clears
     * mBegin and restores the plain label, the grey colour and a scaled 6 by 11 arrow. The icon
     * therefore shows which action a tap on fl_date takes in onClick.
     */
    private void setBeginTips(TextView tv, String date) {
        if (date != null) {
            String dt = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                    this.main.getString(R.string.calendar_begin),
                    date.substring(0, 4), date.substring(4, 6), date.substring(6, 8),
                    date.substring(8, 10), date.substring(10, 12)
            );
            tv.setText(dt);
            tv.setTextColor(this.main.getResColor(R.color.page_cell_value_blue));

            this.ivDateClear.setImageResource(R.drawable.clear);
            FrameLayout.LayoutParams ps = (FrameLayout.LayoutParams) this.ivDateClear.getLayoutParams();
            ps.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            ps.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            this.ivDateClear.setLayoutParams(ps);
        } else {
            this.mBegin = null;
            tv.setText(R.string.calendar_begin);
            tv.setTextColor(this.main.getResColor(R.color.page_cell_value));

            this.ivDateClear.setImageResource(R.drawable.arrow_right);
            FrameLayout.LayoutParams ps = (FrameLayout.LayoutParams) this.ivDateClear.getLayoutParams();
            ps.width = WebCoreMock.getGlobalSize(6);
            ps.height = WebCoreMock.getGlobalSize(11);
            this.ivDateClear.setLayoutParams(ps);
        }
    }

    /**
     * Mirrors setBeginTips for the end row, working on mEnd and ivEndDateClear.
     */
    private void setEndTips(TextView tv, String date) {
        if (date != null) {
            String dt = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                    this.main.getString(R.string.calendar_end),
                    date.substring(0, 4), date.substring(4, 6), date.substring(6, 8),
                    date.substring(8, 10), date.substring(10, 12)
            );
            tv.setText(dt);
            tv.setTextColor(this.main.getResColor(R.color.page_cell_value_blue));

            this.ivEndDateClear.setImageResource(R.drawable.clear);
            FrameLayout.LayoutParams ps = (FrameLayout.LayoutParams) this.ivEndDateClear.getLayoutParams();
            ps.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            ps.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            this.ivEndDateClear.setLayoutParams(ps);
        } else {
            this.mEnd = null;
            tv.setText(R.string.calendar_end);
            tv.setTextColor(this.main.getResColor(R.color.page_cell_value));

            this.ivEndDateClear.setImageResource(R.drawable.arrow_right);
            FrameLayout.LayoutParams ps = (FrameLayout.LayoutParams) this.ivEndDateClear.getLayoutParams();
            ps.width = WebCoreMock.getGlobalSize(6);
            ps.height = WebCoreMock.getGlobalSize(11);
            this.ivEndDateClear.setLayoutParams(ps);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.container:
                this.main.finish();
                break;
            case R.id.btn_ok:
                this.post();
                break;
            // The begin row's icon frame is a toggle: with a begin set it clears the value,
            // otherwise it opens the picker just as the row itself does.
            case R.id.fl_date:
                if (!TextUtils.isEmpty(this.mBegin)) {
                    // The row's TextView is looked up from the activity's base layout instead of
                    // being kept in a field.
                    TextView tv = (TextView) this.main.baseLayout.findViewById(R.id.tv_date);
                    this.setBeginTips(tv, null);
                } else {
                    this.openDate();
                }
                break;
            case R.id.ll_date:
                this.openDate();
                break;
            case R.id.fl_end_date:
                if (!TextUtils.isEmpty(this.mEnd)) {
                    TextView tv = (TextView) this.main.baseLayout.findViewById(R.id.tv_end_date);
                    this.setEndTips(tv, null);
                } else {
                    this.openEndDate();
                }
                break;
            case R.id.ll_end_date:
                this.openEndDate();
                break;
            // setText(null) makes the watcher set the frame to GONE first; the next line then
            // leaves it INVISIBLE.
            case R.id.fl_title:
                this.etKeyword.setText(null);
                this.flTitleClear.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a full date-and-time picker that starts at start. Only the sure callback is set, so no
     * field changes until the user confirms.
     */
    private void showDatePickDialog(Date start, String title, OnSureLisener sureListener) {
        DatePickDialog dialog = new DatePickDialog(this.main);
        //设置上下年分限制
        dialog.setYearLimt(5);
        //设置标题
        dialog.setTitle(title);
        //设置类型
        dialog.setType(DateType.TYPE_ALL);
        //设置消息体的显示格式，日期格式
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");
        dialog.setStartDate(start);
        //设置选择回调
        dialog.setOnChangeLisener(null);
        //设置点击确定按钮回调
        dialog.setOnSureLisener(sureListener, true);
        dialog.show();
    }

    private void openDate() {
        // Starts the begin picker at mBegin parsed as yyyyMMddHHmmss. If there is no begin or it
        // fails to parse, the picker starts one hour from now.
        Date now = null;
        if (this.mBegin != null) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
                now = fmt.parse(this.mBegin);
            } catch (Exception e) {
                //Nothing to do
            }
        }
        if (now == null) {
            Calendar ca = Calendar.getInstance();
            ca.add(Calendar.HOUR_OF_DAY, 1);
            now = ca.getTime();
        }
        this.showDatePickDialog(now, "提醒时间",
                new OnSureLisener() {
                    @Override
                    public void onSure(Date date) {
                        TextView tv = (TextView) AuxiRecentSearchPage.this.main.baseLayout.findViewById(R.id.tv_date);
                        if (date != null) {
                            // Formats the picked date back into the 14-digit form. The row and
                            // mBegin change only when the value differs; setBeginTips does not
                            // store non-null values, so mBegin is assigned here.
                            String val = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                            if (!TextUtils.equals(AuxiRecentSearchPage.this.mBegin, val)) {
                                AuxiRecentSearchPage.this.setBeginTips(tv, val);
                                AuxiRecentSearchPage.this.mBegin = val;
                            }
                        }
                    }
                });
    }

    private void openEndDate() {
        // The end picker starts at mEnd when it parses. Otherwise it starts one hour after mBegin,
        // or one hour after now when mBegin is missing or unparsable. For example, a begin of
        // 09:30 with no end opens the picker at 10:30.
        Date now = null;
        if (this.mEnd != null) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                now = fmt.parse(this.mEnd);
            } catch (Exception e) {
                //Nothing to do
            }
        }
        if (now == null) {
            Calendar ca = Calendar.getInstance();
            if (this.mBegin != null) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    ca.setTime(fmt.parse(this.mBegin));
                } catch (ParseException e) {
                    //Nothing to do
                }
            }
            ca.add(Calendar.HOUR_OF_DAY, 1);
            now = ca.getTime();
        }
        this.showDatePickDialog(now, "结束时间",
                new OnSureLisener() {
                    @Override
                    public void onSure(Date date) {
                        TextView tv = (TextView) AuxiRecentSearchPage.this.main.baseLayout.findViewById(R.id.tv_end_date);
                        if (date != null) {
                            // Same 14-digit format as the begin picker; mEnd is only replaced when
                            // the picked value differs.
                            String val = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                            if (!TextUtils.equals(AuxiRecentSearchPage.this.mEnd, val)) {
                                AuxiRecentSearchPage.this.setEndTips(tv, val);
                                AuxiRecentSearchPage.this.mEnd = val;
                            }
                        }
                    }
                });
    }

    @Override
    public void destroy() {
        // Undoes the tint shadow applied in onLoad.
        this.main.baseLayout.setTintShadow(0);
    }

    /**
     * Chosen begin time as yyyyMMddHHmmss, or null when unset; read by the pickers, onClick and
     * post.
     */
    private String mBegin;

    /**
     * Chosen end time in the same form as mBegin, or null.
     */
    private String mEnd;

    private void post() {
        // Rejects a begin later than the end. Both strings lose their last two characters, the
        // seconds, so the check compares yyyyMMddHHmm numbers and equal minutes pass.
        if (this.mBegin != null && this.mEnd != null) {
            if (Long.parseLong(this.mBegin.substring(0, this.mBegin.length() - 2)) > Long.parseLong(this.mEnd.substring(0, this.mBegin.length() - 2))) {
                CommonUtil.toast("开始时间不能晚于结束时间");
                return;
            }
        }
        // Keyword text and both times, null ones included, go out as JSON together with the entry
        // key, and then the page finishes.
        JsonModal json = new JsonModal(false);
        json.put("keywords", this.etKeyword.getText().toString());
        json.put("begin", this.mBegin);
        json.put("end", this.mEnd);

        AuxiModal.postOnDestroy(this.main,
                json.toString(), this.entry);
        this.main.finish();
    }

    /**
     * Called when the size is changed.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // do/while(false) is a block that break can leave: only the first layout, where both old
        // sizes are 0, runs the setup below.
        do {
            if (oldw != 0 || oldh != 0) break;
            // The navigation bar height is passed to AdjustResize.fitBottom; it stays 0 when there
            // is no tint manager or no navigation bar.
            int delay = 0;
            if (this.main.baseLayout.getTintManager() != null
                    && this.main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                delay = this.main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }
            AdjustResize adj = new AdjustResize(this.main);
            adj.fitBottom(delay);
            // Focuses the keyword field and forces the soft keyboard up.
            this.etKeyword.requestFocus();
            InputMethodManager mgr = (InputMethodManager) this.main.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(this.etKeyword, InputMethodManager.SHOW_FORCED);
        } while (false);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Shows the keyword clear frame while there is text and sets it to GONE when the field is
        // empty.
        this.flTitleClear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
