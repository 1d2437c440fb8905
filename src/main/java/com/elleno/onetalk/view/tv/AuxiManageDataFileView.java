/*
 * Builds a panel of file-cleanup filters: three checkboxes for images, videos and documents, plus
 * a spinner of time ranges. `onLoad` must run first because it inflates the view and creates the
 * checkboxes, spinner and `timeMap` that `reset` and `getData` use. `getData` turns the current
 * choices into a `JsonModal` of type flags and one span in milliseconds, and `reset` returns every
 * control to its defaults.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreMock;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuxiManageDataFileView {

    private CoreActivity main;

    private View mRootView;

    private CheckBox mCbImage;// 图片
    private CheckBox mCbVideo;// 视频
    private CheckBox mCbFile; // 文档

    /**
     * Label to milliseconds; a `LinkedHashMap` keeps insertion order, so spinner position n is the
     * nth label and the last position is always the "all" entry.
     */
    private Map<String, Long> timeMap;
    private CustomSpinner mSpinner;
    private ImageView mIvArrow;


    public View onLoad(CoreActivity activity) {
        this.main = activity;

        mRootView = WebCoreMock.trim(main, R.layout.layout_edit_files);

        mCbImage = mRootView.findViewById(R.id.edit_files_cb_image);
        mCbVideo = mRootView.findViewById(R.id.edit_files_cb_video);
        mCbFile = mRootView.findViewById(R.id.edit_files_cb_file);

        mSpinner = mRootView.findViewById(R.id.edit_files_spinner);
        mIvArrow = mRootView.findViewById(R.id.edit_files_iv_arrow);

        setCheckBox(mCbImage);
        setCheckBox(mCbVideo);
        setCheckBox(mCbFile);

        timeMap = new LinkedHashMap<>();
        // The long literals keep the math in 64 bits: 180 days is 15,552,000,000 ms, which would
        // overflow an int.
        timeMap.put("一个月前", 30L * 24 * 60 * 60 * 1000L);
        timeMap.put("三个月前", 90L * 24 * 60 * 60 * 1000L);
        timeMap.put("半年前", 180L * 24 * 60 * 60 * 1000L);
        // The "all" entry is stored as minus one day (-86,400,000 ms), the only negative span in
        // the map.
        timeMap.put("全部", -24L * 60 * 60 * 1000L);

        SpinnerAdapter adapter = new SpinnerAdapter(main,
                android.R.layout.simple_spinner_item, timeMap.keySet().toArray(new String[0]));
        adapter.setDropDownViewResource(R.layout.layout_edit_files_dropdown_item);
        mSpinner.setOnStatusListener(new CustomSpinner.OnStatusListener() {
            public void expand() {
                mIvArrow.setImageResource(R.drawable.arrow_up);
            }

            public void collapse() {
                mIvArrow.setImageResource(R.drawable.arrow_down);
            }
        });
        mSpinner.setAdapter(adapter);
        // Selects the last entry by default, and `reset` uses the same index.
        mSpinner.setSelection(timeMap.size() - 1);

        reset();
        return mRootView;
    }

    /**
     * Checks all three types and selects the last time range again, matching the state right after
     * `onLoad`.
     */
    public void reset() {
        mCbImage.setChecked(true);
        mCbVideo.setChecked(true);
        mCbFile.setChecked(true);
        mSpinner.setSelection(timeMap.size() - 1);
    }

    public JsonModal getData() {
        JsonModal modal = new JsonModal(false);
        if (mCbImage.isChecked()) {
            modal.put("image", true);
        }
        if (mCbVideo.isChecked()) {
            modal.put("video", true);
        }
        if (mCbFile.isChecked()) {
            modal.put("file", true);
        }
        // A time span is added only when at least one type is checked, so with nothing checked the
        // result is an empty modal.
        if (modal.length() > 0) {
            // The selected spinner item is the label string, which is the key used to find its
            // span.
            modal.put("time", timeMap.get(mSpinner.getSelectedItem()));
        }
        return modal;
    }

    /**
     * Replaces the left compound drawable with the custom check icon at a global size of 19 and
     * adds 10 px of padding before the text.
     */
    private void setCheckBox(CheckBox checkBox) {
        Drawable drawable = main.getDrawable(R.drawable.edit_files_check);// 取图标
        int size = WebCoreMock.getGlobalSize(19);// 图标大小
        drawable.setBounds(0, 0, size, size);
        checkBox.setCompoundDrawablePadding(10);
        checkBox.setCompoundDrawables(drawable, null, null, null);
    }

    class SpinnerAdapter extends ArrayAdapter<String> {

        public SpinnerAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = WebCoreMock.trim(main, R.layout.layout_edit_files_dropdown_item);
            }

            TextView tv = convertView.findViewById(R.id.tv);
            if (tv != null) {
                tv.setText(getItem(position));
            }

            // The tick shows only on the row matching the current selection; INVISIBLE keeps its
            // space so all labels stay aligned.
            ImageView iv = convertView.findViewById(R.id.iv_ok);
            if (iv != null) {
                boolean isVisible = mSpinner.getSelectedItemPosition() == position;
                iv.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = WebCoreMock.trim(main, android.R.layout.simple_spinner_item);
            }

            // Styles the closed spinner text as 18 dp white text with a scaled left padding,
            // applied on every bind because views are reused.
            TextView tv = convertView.findViewById(android.R.id.text1);
            if (tv != null) {
                tv.setText(getItem(position));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                tv.setTextColor(Color.WHITE);
                tv.setPadding(WebCoreMock.getGlobalSize(12), 0, 0, 0);
            }
            return convertView;
        }
    }
}
