/*
 * Shows a modal editor for the live session's announcement: a shaded overlay holds a panel with a
 * header (title, close, "确定") and a three-line field prefilled from the session's "notice".
 * Confirming unchanged text closes the panel with a toast. Changed text is sent as a modify task
 * whose result comes back to onModifyEvent, which closes the panel only on success. isLock blocks
 * a second request while one is pending, and onShow focuses the field and raises the keyboard.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiLiveNoticeView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private AuxiLayout auxi;
    private EditText mEditText;
    /**
     * Header title from the caller's extras; stays null when none are given.
     */
    private String title;

    /**
     * Notice as loaded from the session, used as the baseline for detecting edits; it defaults to
     * "" so the length and comparison calls always have a string.
     */
    private String notice;
    /**
     * True while a modify request is pending.
     */
    private boolean isLock;


    @Override
    public View onLoad(Object handle, int left, int top, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        JsonModal extra = data.asModal("extras");
        if(extra != null){
            title = data.optString("title");
            data.pop();
        }
        auxi = new AuxiLayout(main);
        // Being clickable, the overlay consumes taps on the shade instead of passing them to views
        // beneath.
        auxi.setClickable(true);
        initView();
        initData();
        auxi.setAgency(this);
        return auxi;
    }

    @Override
    public void onMessage(View view, String data, String target) {

    }

    private void initView() {
        auxi.setBackgroundColor(main.getResColor(R.color.alert_shadow));
        Context context = auxi.getContext();
        LinearLayout middleLayout = new LinearLayout(context);
        middleLayout.setOrientation(LinearLayout.VERTICAL);
        middleLayout.setBackgroundResource(R.drawable.power_menu_bg);
        middleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        initHeader(middleLayout);
        Context editContext = middleLayout.getContext();
        mEditText = new EditText(editContext);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP,19);
        mEditText.setHint("请输入公告内容");
        mEditText.setHintTextColor(0xff455463);
        mEditText.setLines(3);
        mEditText.setTextColor(Color.WHITE);
        mEditText.setBackgroundResource(R.drawable.round_stroke_unselect);
        mEditText.setGravity(Gravity.TOP);
        int top = modal.getScaledSize(10);
        int padding = modal.getScaledSize(12);
        mEditText.setPadding(padding,top,padding,top);

        // The field is 60% of the screen width; for example, a 1920 px screen gives 1152 px.
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams((int)(main.getScreenWidth() * (0.6)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.topMargin = modal.getScaledSize(28);
        middleLayout.addView(mEditText, editParams);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The panel starts one bar height below the top of the overlay.
        params.topMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        auxi.addView(middleLayout, params);
    }

    private void initHeader(LinearLayout middleLayout) {
        View headerView =  modal.getScaledLayout(R.layout.aux_right_live_notice_header);
        TextView titleTextView = headerView.findViewById(R.id.title_content_text);
        titleTextView.setText(title);
        // R.id.date serves as the close button and R.id.title as the confirm button; onClick
        // switches on these ids.
        View closeBtn = headerView.findViewById(R.id.date);
        closeBtn.setOnClickListener(this);
        TextView confirm = headerView.findViewById(R.id.title);
        confirm.setText("确定");
        confirm.setTextColor(0xff3093ff);
        confirm.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                modal.getScaledSize(58));
        middleLayout.addView(headerView,params);
    }

    private void initData() {
        FixCoreView fix = modal.getFix();
        // Requires the fix view's tag to hold a LiveUtil.
        LiveUtil liveUtil = (LiveUtil)fix.getTag();
        notice = liveUtil.getSession().optString("notice","");
        mEditText.setText(notice);
    }

    //公告修改回调
    public void onModifyEvent(Object data) {
        isLock = false;
        // Only an Integer 0 counts as success. Null or any other value shows the network error
        // toast and leaves the panel open with the lock cleared, so the user can retry.
        if(data != null && (data instanceof Integer) && ((Integer)data) == 0){
            modal.post(null,"liveBack");
            CommonUtil.toast("修改成功");
        }else{
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.date:
                modal.post(null,"liveBack");
                break;
            case R.id.title:
                String inputNotice = mEditText.getText().toString();
                // The comparison is against the loaded notice, so clearing the text to empty still
                // counts as a change.
                if(!TextUtils.equals(notice,inputNotice)){
                    // A tap while a request is pending returns before the keyboard is hidden.
                    if(isLock){
                        return;
                    }
                    isLock = true;
                    JsonModal param = new JsonModal(false);
                    param.put("eid", LiveUtil.getEid());
                    param.push("liveConfig",false);
                    param.put("notice",inputNotice);
                    param.pop();
                    // The "onModifyEvent" before "@" matches the method on this object, passed as
                    // the last argument, which receives the result.
                    AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", param, this);
                }else{
                    modal.post(null,"liveBack");
                    CommonUtil.toast("公告没有变化");
                }
               InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                break;
        }
    }

    @Override
    public void onShow(View view) {
        mEditText.requestFocus();
        // Assumes the field still holds exactly the loaded notice, because setSelection rejects
        // positions past the text length.
        mEditText.setSelection(notice.length());
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, 0);
        }
    }
}
