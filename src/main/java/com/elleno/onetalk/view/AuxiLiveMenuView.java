/*
 * Builds a vertical menu from a JsonModal: an optional caption, a scrollable column of buttons
 * from the "buttons" array, a divider and a cancel button. Any tap posts "liveBack" to close the
 * menu, and a list item then also posts its array index as a string under the input's entry name.
 * onMessage passes an incoming "liveBack" on to the modal.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressTextView;

public class AuxiLiveMenuView implements AuxiPort, AuxiPost, View.OnClickListener {
    private CoreModal modal;
    /**
     * entry names the message that carries the chosen index; text is a caption shown only when the
     * buttons array is non-empty.
     */
    private String entry, text;

    @Override
    public View onLoad(Object factor, int viewId, int index, JsonModal modal) {
        this.modal = new CoreModal(factor);
        CoreActivity main = this.modal.getMain();
        entry = modal.optString("entry");
        text = modal.optString("text");
        AuxiLinear linear = new AuxiLinear(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        // The item at this index is drawn in the highlight color.
        int selected = modal.optInt("selected");
        // asModal moves into the "buttons" array, so length and optString(i) read that array until
        // the pop after the loop.
        if (modal.asModal("buttons") != null) {
            int length = modal.length();
            if (length > 0 && !TextUtils.isEmpty(text)) {
                PressTextView textView = new PressTextView(linear.getContext());
                textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                textView.setText(text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(AppUtil.getResColor(main.getResources(), R.color.page_setting_value));
                linear.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        main.getResDimensionPixelSize(R.dimen.chat_create_dot_text_size)));
            }


            ScrollView scrollView = new ScrollView(linear.getContext());
            LinearLayout container = new LinearLayout(linear.getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            int itemHeight = main.getResDimensionPixelSize(R.dimen.alert_item_height);
            for (int i=0; i< length;i++){
                // A divider goes before every index after the first, even when that entry is empty
                // and gets no button; tags keep the array index, so posted indices match input
                // positions.
                if (i > 0) {
                    View sep = new View(linear.getContext());
                    sep.setBackgroundColor(main.getResColor(R.color.page_content_divider));
                    container.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            main.getResDimensionPixelSize(R.dimen.page_content_divider_height)));
                }
                String text = modal.optString(i);
                if (!TextUtils.isEmpty(text)){
                    PressTextView pressView = new PressTextView(linear.getContext());
                    pressView.setGravity(Gravity.CENTER);
                    pressView.setText(modal.optString(i));
                    pressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    if (i == selected) pressView.setTextColor(main.getResColor(R.color.title_wrap));
                    pressView.setTag(i);
                    pressView.setOnClickListener(this);
                    container.addView(pressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                }
            }
            scrollView.addView(container);
            // Caps the list at half the screen, e.g. 8 entries of 120 px is 960, over 800 on a
            // 1600 px screen, so the list is 800 tall and scrolls; 5 entries (600) wrap. Empty
            // entries count, dividers do not.
            int height = itemHeight * length > main.getScreenHeight()/2 ? main.getScreenHeight()/2 : ViewGroup.LayoutParams.WRAP_CONTENT;
            linear.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, 1f));
            modal.pop();
        }

        // A thicker divider, half the vertical margin tall, separates the list from cancel.
        View sep = new View(linear.getContext());
        sep.setBackgroundColor(main.getResColor(R.color.page_content_divider));
        linear.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical_half)));

        PressTextView pressView = new PressTextView(linear.getContext());
        pressView.setGravity(Gravity.CENTER);
        pressView.setText(android.R.string.cancel);
        pressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Cancel has no tag, so its tap only posts "liveBack".
        pressView.setOnClickListener(this);
        linear.addView(pressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.alert_item_height)));

        linear.setAgency(this);
        return linear;
    }

    @Override
    public void onClick(View view) {
        modal.post(null, "liveBack");
        if (view.getTag() == null) return;
        modal.post(view.getTag().toString(), entry);
    }

    @Override
    public void onMessage(View view, String selected, String entry) {
        if (TextUtils.equals(entry, "liveBack")) {
            modal.post(null, entry);
        }
    }
}
