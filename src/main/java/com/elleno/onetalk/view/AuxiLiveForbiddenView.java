/*
 * Builds a vertical panel for managing a list of blocked words, where a text field's Done action
 * appends the typed word to a four-column grid and each grid cell's delete icon removes that word.
 * The list lives only in the adapter's data. Touching the panel or submitting a word dismisses the
 * soft keyboard through one helper, which needs main to have been set by onLoad first.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;

public class AuxiLiveForbiddenView implements AuxiPort, View.OnTouchListener,
        BaseQuickAdapter.OnItemChildClickListener, TextView.OnEditorActionListener {

    private CoreModal modal;
    private CoreActivity main;
    private RecyclerView mRv;
    private ForbiddenWordsAdapter mAdapter;

    @Override
    public View onLoad(final Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();

        AuxiLinear linear = new AuxiLinear(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setOnTouchListener(this);

        // One params object is shared by both labels and the text field, so they all get the same
        // margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int x = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        int y = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        params.leftMargin = x;
        params.topMargin = y;
        params.rightMargin = x;

        TextView tv = new TextView(linear.getContext());
        tv.setText("添加的敏感词不会出现在直播中");
        linear.addView(tv, params);

        EditText et = new EditText(linear.getContext());
        // y is reused for padding only after its earlier value was copied into topMargin, so this
        // does not change the margins.
        y = main.getResDimensionPixelSize(R.dimen.title_edit_margin);
        et.setPadding(y, y, y, y);
        et.setBackgroundResource(R.drawable.edit_wrap_bg_light);
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        et.setHint("请输入敏感词，最多8个汉字");
        // Input is capped at 8 characters, counted in UTF-16 units by LengthFilter.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        et.setSingleLine(true);
        et.setOnEditorActionListener(this);
        linear.addView(et, params);

        tv = new TextView(linear.getContext());
        tv.setText("已添加的敏感词");
        linear.addView(tv, params);

        mRv = new RecyclerView(linear.getContext());
        // The column count of 4 must match the GridLayoutManager span below for the spacing to
        // line up.
        mRv.addItemDecoration(new GridSpacesItemDecoration(modal.getFix().getScaledSize(10), 4, true));
        mRv.setLayoutManager(new GridLayoutManager(modal.getMain(), 4));
        mRv.setClipChildren(false);
        mRv.setClipToPadding(false);

        mAdapter = new ForbiddenWordsAdapter();
        mAdapter.setOnItemChildClickListener(this);
        mRv.setAdapter(mAdapter);
        linear.addView(mRv);
        return linear;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Reached when the iv_delete icon registered in convert is tapped, so that word is dropped
        // from the adapter's data.
        adapter.remove(position);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        hideSoftKeyboard(v);
        // Returning false leaves the touch unconsumed, so normal touch handling still runs after
        // the keyboard is hidden.
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideSoftKeyboard(v);
            // Empty input is ignored, but whitespace-only text and repeated words are still added
            // as separate entries.
            if (v.length() == 0) {
                return false;
            }
            if (mAdapter.getData() == null) {
                mAdapter.setNewData(new ArrayList<String>());
            }
            mAdapter.addData(v.getText().toString());
            // After the add the count is at least 1, so this targets a valid index; with 3 words
            // present, adding a fourth scrolls to index 3.
            mRv.scrollToPosition(mAdapter.getItemCount() - 1);
            // Clearing the field readies it for the next word.
            v.setText(null);
        }
        // Returning false even after handling lets the default Done behavior still run.
        return false;
    }

    private void hideSoftKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) main.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    private static class ForbiddenWordsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public ForbiddenWordsAdapter() {
            // The adapter starts with null data, which is why onEditorAction checks for null
            // before adding.
            super(R.layout.item_topic_selected, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.setText(R.id.tv_title, item)
                    .setGone(R.id.iv_delete, true)
                    .addOnClickListener(R.id.iv_delete);
        }
    }
}
