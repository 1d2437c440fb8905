/*
 * Shows a text prompt with a title, an editable value and OK and cancel buttons, and posts the
 * result together with the entry from the load message. onLoad fills the views and records how
 * much of the value to preselect. On the first layout, onSizeChanged applies that selection and
 * opens the keyboard. onClick closes the keyboard and posts the text, or null on cancel. destroy
 * resets the tint shadow that onLoad sets.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

public class AuxiPromptView implements AuxiPort, CoreFree, OnSizeEvent, View.OnTouchListener, View.OnClickListener {
    private CoreModal core;
    private EditText edit;

    private String entry;
    /**
     * Length of the prefix to select on first layout; 0 means the cursor goes to the end instead.
     */
    private int selected;

    @Override
    public View onLoad(Object cm, int width, int height, JsonModal msg) {
        core = new CoreModal(cm);

        this.entry = msg.optString("entry");

        View view = core.getScaledLayout(R.layout.auxi_prompt_page);
        if (view instanceof AuxiLayout) {
            AuxiLayout al = (AuxiLayout) view;
            al.setAgency(this);
            int shadow = core.getMain().getResColor(R.color.alert_shadow);
            core.getBase().setTintShadow(shadow);
        }

        String text = msg.optString("title");
        if (text != null) {
            ((TextView) view.findViewById(R.id.alert_text)).setText(text);
        }

        this.edit = ((EditText) view.findViewById(R.id.alert_prompt));
        String value = msg.optString("content");
        if (value != null) {
            this.edit.setText(value);
            if (msg.optBoolean("selected")) {//选中最后一个'.'之前的部分
                // For "photo.jpg" this is 5, selecting "photo"; no dot gives -1 and a leading dot
                // 0, and both leave the cursor at the end.
                this.selected = value.lastIndexOf('.');
            }
        }

        view.setOnTouchListener(this);
        TextView btnView;
        btnView = (TextView) view.findViewById(R.id.alert_cancel);
        btnView.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btnView, new ButtonColor());

        btnView = (TextView) view.findViewById(R.id.alert_ok);
        btnView.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btnView, new ButtonColor());

        return view;
    }

    @Override
    public void onClick(View view) {
        // 隐藏键盘
        InputMethodManager type;
        Context ctx = core.getMain();
        type = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        type.hideSoftInputFromWindow(this.edit.getWindowToken(), 0);
        core.getFront().requestFocus();
        if (entry != null) {
            String text = null;
            Object tag = view.getTag();
            // A click on an untagged view leaves text null, so null is posted.
            if (tag != null) {//Ok
                text = this.edit.getText().toString();
                // Text for a web page is turned into a quoted script string literal.
                if (core.fromWeb()) {
                    text = quote(text);
                }
            }
            core.post(text, this.entry);
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return true;//消费
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        // An old size of 0 by 0 marks the first layout, so selection and keyboard are set up once
        // and not on later resizes.
        if (ow == 0 && oh == 0) {
            int len = this.edit.length();
            if (len > 0) {
                if (selected > 0) //选中编辑区部分文本
                    this.edit.setSelection(0, selected);
                else //使光标始终在编辑区文本之后
                    this.edit.setSelection(len);
            }

            this.edit.requestFocus();
            // 显示键盘
            InputMethodManager type;
            Context ctx = core.getMain();
            type = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            type.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void destroy() {
        // Resets the shadow to 0 even when onLoad did not set it.
        core.getBase().setTintShadow(0);
    }
}
