/*
 * Shows a ten-line editor prefilled with the live session's "notice" value and saves it when the
 * host sends the "right" message. Unchanged text just closes the panel through "liveBack"; changed
 * text is sent as liveConfig.notice by an Ajwx task whose reply comes back to onModifyEvent.
 * isLock stops a second send while one is pending. onShow focuses the field, puts the caret at the
 * end and raises the keyboard.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiLiveNoticeView implements AuxiPort, AuxiPost, OnShowEvent {
    private String notice;
    private CoreModal modal;
    private LiveUtil mLive;
    private CoreActivity main;

    private EditText editText;
    private boolean isLock;

    @Override
    public View onLoad(Object host, int width, int height, JsonModal config) {
        modal = new CoreModal(host);
        main = modal.getMain();
        mLive = (LiveUtil) modal.getFix().getTag();
        AuxiLayout layout = new AuxiLayout(main);

        editText = new EditText(AssistUtil.newCompactTheme(main));
        // The loaded value is kept in notice so onMessage can tell whether anything changed and
        // onShow can place the caret; the "" default keeps both from failing when the session has
        // no notice.
        notice = mLive.getSession().optString("notice", "");
        editText.setText(notice);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        editText.setHint("请输入公告");
        editText.setLines(10);
        editText.setBackgroundColor(Color.WHITE);
        editText.setGravity(Gravity.TOP);
        int paddingH = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        int paddingV = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        editText.setPadding(paddingV, paddingH, paddingV, paddingH);
        layout.addView(editText);

        layout.setAgency(this);
        return layout;
    }

    /**
     * Callback named in the task string built in onMessage. The lock is cleared before the result
     * is checked, so a failed save can be retried.
     */
    public void onModifyEvent(Object result) {
        isLock = false;
        // Only an Integer 0 counts as success; null, any other type or any non-zero code shows the
        // network error and leaves the panel open.
        if(result == null || !(result instanceof Integer) || (Integer)result != 0) {
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return;
        }
        modal.post(null, "liveBack");
        CommonUtil.toast("修改成功");
    }

    @Override
    public void onMessage(View root, String id, String data) {
        if (TextUtils.equals(data, "right")) {
            String input = editText.getText().toString();
            // Compared with the text loaded in onLoad, so an edit undone back to the original
            // counts as unchanged and sends nothing.
            if(!TextUtils.equals(notice, input)) {
                if(isLock) return;
                isLock = true;
                // The notice goes inside liveConfig, between push and pop, next to the top-level
                // eid.
                JsonModal send = new JsonModal(false);
                send.put("eid", LiveUtil.getEid());
                send.push("liveConfig", false);
                send.put("notice", input);
                send.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", send, this);
            } else {
                modal.post(null, "liveBack");
                CommonUtil.toast("公告没有变化");
            }

            // The keyboard is hidden whether the text was sent or not.
            InputMethodManager imm = (InputMethodManager)main.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onShow(View root) {
        editText.requestFocus();
        editText.setSelection(notice.length());
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        imm.showSoftInput(editText, 0);
    }
}
