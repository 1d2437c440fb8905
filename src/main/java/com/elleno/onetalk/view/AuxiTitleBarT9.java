/*
 * Provides a search title bar whose edit box sends queries to the handler named by the "entry"
 * setting. A query goes out as a JavaScript call on the web core, or as a post to the front port
 * when there is no core. Typing sends live queries in mode 2 and the keyboard action sends mode 1.
 * Clearing the box after a search sends an empty mode 2 query. The isUpdate and isCancel flags,
 * shared with afterTextChanged, skip text set by code and send that cancel once per search.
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

public class AuxiTitleBarT9 implements AuxiPort, AuxiPost, View.OnClickListener,
		TextView.OnEditorActionListener, TextWatcher {
	private AuxiModal modal; private String entry;
	private EditText edit; private boolean isUpdate, isCancel;

	@Override
	public View onLoad(final Object hand, int w, int h, JsonModal data) {
		modal = new AuxiModal(hand); entry = data.optString("entry");
		AuxiLayout root = (AuxiLayout)modal.getScaledLayout(R.layout.title_bar_t8);
		root.setAgency(this);
		root.findViewById(R.id.search_cancel).setOnClickListener(this);
		edit = (EditText)root.findViewById(R.id.search_edit);
		edit.setHintTextColor(modal.getMain().getResColor(R.color.title_edit_hint));
		// "hint\ntext": the part after the last line break is the initial text
		String text = data.optString("text"); int p;
		if(text != null) {
			// Example: "Search\nabc" gives hint "Search" with "abc" already typed; without a line
			// break the whole string becomes the hint.
			if((p = text.lastIndexOf('\n')) != -1) {
				edit.setText(text.substring(p + 1));
				text = text.substring(0, p);
			} edit.setHint(text);
		} edit.setOnEditorActionListener(this);
		edit.addTextChangedListener(this);
		if(MainRootRender.setTitleColor(modal.getMain(), root)) MainRootRender.setEditorLight(edit);
		return root;
	}

	private void hideSoftInput() {
		InputMethodManager mgr = (InputMethodManager)
			modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		View child = modal.getBase().getFrontPort(); if(child != null) {
			child.requestFocus();
		}
	}

	private void search(int mode) {
		// Blank input is dropped, and isCancel is raised only after a real post, so emptying an
		// untouched box sends nothing.
		if(entry == null) return; String text = edit.getText().toString().trim();
		if(!LangUtil.hasLength(text)) return; isCancel = true; post(text, mode);
	}

	private void cancel() {
		// isCancel drops first so the emptying done by updateText cannot send a second cancel.
		isCancel = false; updateText(null); post("", 2);
	}

	// changes the text without triggering a search
	private void updateText(String text) {
		isUpdate = true; edit.setText(text);
	}

	private void post(String data, int mode) {
		WebCoreView core = modal.getCore(); if(core != null) {
			// escaped for a single-quoted JS string literal
			String text = data.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r");
			// Example: entry "find", data "it's", mode 1 evaluates find('it\'s',1).
			core.evalJavascript(String.format("%s('%s',%d)", entry, text, mode));
		} else modal.getBase().postToFront(data, entry + "." + mode);
	}

	@Override
	public void onClick(View view) {
		hideSoftInput(); WebCoreView core = modal.getCore();
		if(core != null) core.runAjwxObj("back", (JsonModal) null, null);
		else modal.getMain().finish();
	}

	@Override
	public boolean onEditorAction(TextView v, int a, KeyEvent e) {
		hideSoftInput(); search(1); return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int a, int b, int c) { }

	@Override
	public void onTextChanged(CharSequence s, int a, int b, int c) { }

	@Override
	public void afterTextChanged(Editable text) {
		if(isUpdate) { isUpdate = false; return; }
		else if(text.length() == 0) {
			if(isCancel) cancel();
		} else if(text.length() == 1) {
			// One character searches only when its code is above 255, so a single Latin letter
			// waits for a second character.
			if(text.charAt(0) > 255) search(2);
		} else search(2);
	}

	@Override
	public void onMessage(View child, String data, String msg) {
		if(LangUtil.hasLength(data)) {
			// setText also runs afterTextChanged, so text of two or more characters posts a mode 2
			// query before this mode 1 post.
			edit.setText(data); if("search".equals(msg)) {
				post(data, 1); return;
			} else edit.setSelection(edit.length());
		} edit.requestFocus();
		InputMethodManager mgr = (InputMethodManager)
			modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
	}
}
