/*
 * Runs a title bar with a search box that forwards queries to a script function or a front-view
 * channel named by the entry parameter. onLoad inflates the layout and wires the two buttons, the
 * editor action and a text watcher. Typing then flows through afterTextChanged, and the keyboard
 * action through onEditorAction, into search and then post, which uses the WebCoreView script path
 * when a core exists and postToFront otherwise. The isUpdate and isCancel flags are shared between
 * the watcher and the helpers, so programmatic edits are ignored and emptying the box sends a
 * cancel only after a search has been posted.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreView;

/**
 * 标题栏，带搜索框
 */
public class AuxiTitleBarT3 implements AuxiPort,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Group codes passed as the last argument of each post: SEARCH_ALL comes from the keyboard
     * action, SEARCH_QUICK from typing and from cancel.
     */
    public static final int SEARCH_ALL = 1, SEARCH_QUICK = 2;
    private AuxiModal modal;
    private EditText edit;
    /**
     * Name of the script function or front channel; when null, search returns before posting and
     * onClick skips the tagged-view call.
     */
    private String entry;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal pm) {
        modal = new AuxiModal(handle);
        entry = pm.optString("entry");
        View view = modal.getScaledLayout(R.layout.title_bar_t3);

        view.findViewById(R.id.title_bar_t3_btn1).setOnClickListener(this);
        ImageView btn2 = (ImageView) view.findViewById(R.id.title_bar_t3_btn2);
        btn2.setOnClickListener(this);
        String button = pm.optString("button");
        if (button != null) {
            Context ctx = modal.getMain();
            // The drawable is looked up by name as "drawable." plus the parameter; an id of zero
            // or less leaves the layout's image in place.
            int id = AppUtil.getResource(ctx, "drawable." + button);
            if (id > 0) btn2.setImageResource(id);
        }

        edit = (EditText) view.findViewById(R.id.title_bar_t3_edit);
        edit.setHintTextColor(modal.getMain().getResColor(R.color.title_edit_hint));
        String text = pm.optString("text");
        if (text != null) {
            // A text of "Search\nfoo" splits at the last newline, so "foo" becomes the initial
            // content and "Search" the hint; without a newline the whole text is the hint. The
            // listeners are added below, so this initial setText triggers no search.
            int sp = text.lastIndexOf('\n');
            if (sp != -1) { // text1\ntext2
                edit.setText(text.substring(sp + 1));
                text = text.substring(0, sp);
            }
            edit.setHint(text);
        }
        edit.setOnEditorActionListener(this);
        edit.addTextChangedListener(this);

        if (MainRootRender.setTitleColor(modal.getMain(),
                (FrameLayout) view))
            MainRootRender.setEditorLight(edit);
        return view;
    }

    /**
     * Set by updateText so the next afterTextChanged, caused by that programmatic setText, returns
     * without searching and clears the flag.
     */
    private boolean isUpdate;
    /**
     * True once a search has been posted; it lets an emptied box call cancel, which resets it so
     * the cancel is sent only once.
     */
    private boolean isCancel;

    private void hideSoftInput() {
        Context ctx = modal.getMain();
        InputMethodManager inputMgr;// 获取输入法管理器
        inputMgr = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        // Moving focus to the front port takes it away from the editor after the keyboard is
        // hidden.
        View port = modal.getBase().getFrontPort();
        if (port != null) port.requestFocus();
    }

    private void search(int group) {
        if (entry == null) return;
        String text = edit.getText().toString().trim();
        if (!LangUtil.hasLength(text)) return;
        isCancel = true;
        post(text, group);
    }

    private void cancel() {
        isCancel = false;
        updateText(null);
        post("", SEARCH_QUICK);
    }

    private void updateText(String text) {
        isUpdate = true;
        edit.setText(text);
    }

    private void post(String text, int group) {
        WebCoreView core = modal.getCore();
        if (core != null) {
            // 转义后放入JS字符串字面量
            String quoted = text.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // Backslashes are doubled first so the ones added for quotes and line breaks are not
            // doubled again; entry onSearch, text a'b and group 2 give onSearch('a\'b',2).
            String script = String.format("%s('%s',%d)", entry, quoted, group);
            core.evalJavascript(script);
        } else {
            // Without a script core the group is folded into the channel name, e.g. entry onSearch
            // with SEARCH_ALL posts to channel onSearch.1.
            String channel = entry + "." + group;
            modal.getBase().postToFront(text, channel);
        }
    }

    /////////////////////////////////////////////////
    // View.OnClickListener
    @Override
    public void onClick(View view) {
        WebCoreView core = modal.getCore();
        if (core != null) {
            // A tagged view calls entry with no arguments, or posts null to the entry channel; an
            // untagged view runs the "back" action on the core or finishes the activity.
            if (view.getTag() != null) {
                if (entry != null) core.evalJavascript(entry + "()");
            } else {
                JsonModal pm = null;
                core.runAjwxObj("back", pm, null);
            }
        } else {
            if (view.getTag() != null) {
                if (entry != null) {
                    modal.getBase().postToFront(null, entry);
                }
            } else {
                modal.getMain().finish();
            }
        }
    }

    /////////////////////////////////////////////////
    // TextView.OnEditorActionListener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        hideSoftInput();
        search(SEARCH_ALL);
        // Returning true consumes the editor action whatever its actionId.
        return true;
    }

    /////////////////////////////////////////////////
    // TextWatcher
    @Override
    public void afterTextChanged(Editable s) {
        if (isUpdate) {
            isUpdate = false;
            return;
        }
        int len = s.length();
        // An empty box cancels only when a search was posted earlier; otherwise clearing does
        // nothing.
        if (len == 0) {
            if (isCancel) cancel();
        } else if (len == 1) {
            char ch = s.charAt(0);
            // A single character searches only above 0xFF, so one Latin letter such as "a" waits
            // for a second character, while a lone CJK ideograph searches at once.
            if (ch > 0xFF) search(SEARCH_QUICK);
        } else {
            search(SEARCH_QUICK);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
