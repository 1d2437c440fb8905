/*
 * Runs a search bar whose text is sent to entry, as a script call on the WebCoreView or, without
 * one, by postToFront. The keyboard action posts the current text, while the clear button and an
 * emptied box post an empty string. onMessage lets other views fill the box and run a search
 * directly, or just focus it with the keyboard shown. The clear button's visibility mirrors
 * whether the box holds text, and afterTextChanged uses that visibility as state, so an empty
 * query is posted only when the box goes from text to empty.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

/**
 * 标题栏（搜索栏）
 */
public class AuxiTitleBarT8 implements AuxiPort, AuxiPost,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    private AuxiModal modal;
    private EditText edit;
    /**
     * Its visibility doubles as the record of whether the box last held text.
     */
    private View clear;
    private String entry;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal pm) {
        modal = new AuxiModal(handle);
        entry = pm.optString("entry");
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t8);
        view.setAgency(this);

        view.findViewById(R.id.search_cancel).setOnClickListener(this);
        clear = view.findViewById(R.id.search_clear);
        clear.setOnClickListener(this);

        edit = (EditText) view.findViewById(R.id.search_edit);
        edit.setHintTextColor(modal.getMain().getResColor(R.color.title_edit_hint));
        String text = pm.optString("text");
        if (text != null) {
            // A text of "Find\nabc" puts "abc" in the box and "Find" as the hint; the listeners
            // are added afterwards, so this does not post.
            int sp = text.lastIndexOf('\n');
            if (sp != -1) { // text1\ntext2
                edit.setText(text.substring(sp + 1));
                text = text.substring(0, sp);
            }
            edit.setHint(text);
        }
        edit.setOnEditorActionListener(this);
        edit.addTextChangedListener(this);

        if (MainRootRender.setTitleColor(modal.getMain(), view))
            MainRootRender.setEditorLight(edit);
        return view;
    }

    private void hideSoftInput() {
        Context ctx = modal.getMain();
        InputMethodManager inputMgr;// 获取输入法管理器
        inputMgr = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        View port = modal.getBase().getFrontPort();
        if (port != null) port.requestFocus();
    }

    private void post(String text) {
        WebCoreView core = modal.getCore();
        if (core != null) {
            // 转义后放入JS字符串字面量
            String quoted = text.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Unlike the T3 bar there is no group argument; entry onFind and text "x\ny" give
            // onFind('x\ny') with the newline escaped.
            String script = String.format("%s('%s')", entry, quoted);
            core.evalJavascript(script);
        } else {
            modal.getBase().postToFront(text, entry);
        }
    }

    /////////////////////////////////////////////////
    // View.OnClickListener
    @Override
    public void onClick(View view) {
        // The keyboard is hidden before either button acts.
        InputMethodManager inputMgr; // 获取输入法管理器
        inputMgr = (InputMethodManager) modal.getMain().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);

        // Any view other than the clear button, i.e. the cancel button, goes back through
        // postOrBack(null).
        if (view != clear) {
            modal.postOrBack(null);
        } else {
            edit.setText(null);
            clear.setVisibility(View.INVISIBLE);
            post("");
        }
    }

    /////////////////////////////////////////////////
    // TextView.OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        hideSoftInput();
        if (entry != null) {
            // The text is posted untrimmed, and an empty box still posts an empty string.
            String text = edit.getText().toString();
            post(text);
        }
        return true;
    }

    /////////////////////////////////////////////////
    // AuxiPost
    @Override
    public void onMessage(View view, String prop, String name) {
        if (LangUtil.hasLength(prop)) {
            edit.setText(prop);
            // The name "search" posts the text at once and returns without focusing the box or
            // showing the keyboard.
            if ("search".equals(name)) {
                post(prop);
                return;
            } else { // move to end
                // The cursor is placed after the inserted text so further typing appends to it.
                edit.setSelection(edit.length());
            }
        }
        edit.requestFocus();
        InputMethodManager inputMgr; // 获取输入法管理器
        inputMgr = (InputMethodManager) modal.getMain().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though focus was set in code rather than by a tap.
        inputMgr.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }

    /////////////////////////////////////////////////
    // TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            // The visibility check avoids a redundant setVisibility call on each keystroke.
            if (clear.getVisibility() == View.INVISIBLE)
                clear.setVisibility(View.VISIBLE);
        } else {
            // This fires only on the change from text to empty: typing "ab" and then deleting both
            // characters posts the empty string once, on the second deletion.
            if (clear.getVisibility() != View.INVISIBLE) {
                clear.setVisibility(View.INVISIBLE);
                post("");
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
