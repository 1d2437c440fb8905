/*
 * Binds SettingInfo rows into item_setting_row and rebuilds the right-hand element views on every
 * bind from the row's JsonModal array. Each element is entered in turn, and its type decides which
 * view is made. Seek bars are tagged with the row's index in the data list so that one shared
 * listener can tell rows apart.
 */
package com.elleno.onetalk.fix.setting;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;

/**
 * The rows of a settings page: the name on the left and the row's elements on the right, a text
 * (type 1), an image (type 2, "resId") or a seek bar (type 3: "progress", "max", "listener",
 * "progressDrawable", "thumb", and "leftDrawable" as an icon over it). A seek bar's tag is its
 * row's position.
 */
public class SettingAdapter extends BaseQuickAdapter<SettingInfo, BaseViewHolder> {

    public SettingAdapter() {
        super(R.layout.item_setting_row);
    }

    @Override
    protected void convert(BaseViewHolder helper, SettingInfo item) {
        helper.setText(R.id.tv_name, item.getName());
        helper.itemView.setClickable(item.isClickable());
        helper.itemView.setFocusable(item.isClickable());
        LinearLayout elements = helper.getView(R.id.ll_element);
        // Holders are recycled, so the views left by the previously bound row are cleared first; a
        // null element leaves the area empty.
        elements.removeAllViews();
        JsonModal element = item.getElement();
        if (element == null) return;
        Context context = elements.getContext();
        for (int i = 0; i < element.length(); i++) {
            // asModal(i) makes the i-th element current for the opt reads below, and pop returns
            // to the array before the next index is read. A null entry is skipped without a pop.
            if (element.asModal(i) == null) continue;
            // Types other than 1, 2 and 3 add nothing.
            switch (element.optInt("type")) {
                case 1:
                    TextView text = new TextView(context);
                    text.setText(element.optString("text"));
                    elements.addView(text);
                    break;
                case 2:
                    ImageView image = new ImageView(context);
                    image.setImageResource(element.optInt("resId"));
                    elements.addView(image);
                    break;
                case 3:
                    // Width 0 with weight 1 lets the seek bar take whatever space the other
                    // elements leave. Subtracting the header count turns the adapter position into
                    // the index in the data list; for example, adapter position 3 under one header
                    // gives tag 2.
                    elements.addView(seekBar(context, element, helper.getAdapterPosition() - getHeaderLayoutCount()),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    break;
            }
            element.pop();
        }
    }

    private static View seekBar(Context context, JsonModal element, int position) {
        FrameLayout frame = new FrameLayout(context);
        SeekBar bar = new SeekBar(context);
        bar.setProgressDrawable(ContextCompat.getDrawable(context, element.optInt("progressDrawable")));
        bar.setThumb(ContextCompat.getDrawable(context, element.optInt("thumb")));
        // max is 100 when the key is absent.
        bar.setMax(element.optInt("max", 100));
        bar.setProgress(element.optInt("progress"));
        bar.setTag(position);
        Object listener = element.opt("listener");
        // The listener is stored in the JSON as a plain object and is attached only when it has
        // the right type; otherwise the bar moves without reporting.
        if (listener instanceof SeekBar.OnSeekBarChangeListener) {
            bar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) listener);
        }
        frame.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        ImageView icon = new ImageView(context);
        icon.setImageResource(element.optInt("leftDrawable"));
        // Because it is added after the bar, the icon is drawn over the bar's start edge.
        frame.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));
        return frame;
    }
}
