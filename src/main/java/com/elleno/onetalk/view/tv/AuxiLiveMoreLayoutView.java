/*
 * Builds a horizontal-anchored popup list of icon-and-label rows from the "items" array in extras,
 * with a check mark on the row at index "pos". It is placed at the given leftMargin and shifted
 * left when it would run off screen. A row click posts its item index to entry; a background click
 * posts "liveBack".
 */
package com.elleno.onetalk.view.tv;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.zhihu.matisse.R;

public class AuxiLiveMoreLayoutView implements AuxiPort, View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private String entry;

    public View onLoad(Object handle, int high, int root, JsonModal extras) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        AuxiLayout auxi = (AuxiLayout) modal.getScaledLayout(com.elleno.onetalk.app.R.layout.tv_live_more_layout);
        entry = extras.optString("entry");
        int pos = extras.optInt("pos");
        LinearLayout linear = (LinearLayout) auxi.findViewById(com.elleno.onetalk.app.R.id.ll_more_layout);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linear.getLayoutParams();
        layoutParams.leftMargin = extras.optInt("leftMargin");
        // Shifting by width minus iconWidth right-aligns the panel with the icon. For example,
        // width 400, leftMargin 1700, iconWidth 60, screen 1920: 2100 > 1920, so leftMargin
        // becomes 1360 and the right edge is 1760 = 1700 + 60.
        if (layoutParams.width + layoutParams.leftMargin > main.getScreenWidth()) {
            layoutParams.leftMargin -= (layoutParams.width - extras.optInt("iconWidth"));
        }
        linear.setLayoutParams(layoutParams);
        if (extras.asModal("items") != null){
            int icon = modal.getScaledSize(20);
            int padding = modal.getScaledSize(12);
            linear.setPadding(padding, 0, padding, 0);
            // Non-object items are skipped, so each tag is the item's original index and tags can
            // have gaps.
            for(int i = 0; i<extras.length(); i++) {
                if (extras.asModal(i) != null){
                    FrameLayout frame = new FrameLayout(linear.getContext());
                    frame.setTag(i);
                    frame.setOnClickListener(this);
                    ImageView imaDot = new ImageView(frame.getContext());
                    // "icon" holds a drawable resource id, not a URL.
                    imaDot.setImageResource(extras.optInt("icon"));
                    frame.addView(imaDot, new FrameLayout.LayoutParams(icon, icon, Gravity.CENTER_VERTICAL));

                    TextView textView = new TextView(frame.getContext());
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    textView.setText(extras.optString("text"));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                    // The label starts 32 scaled px in, clearing the 20 px icon.
                    int margin = modal.getScaledSize(32);
                    params.leftMargin = margin;
                    frame.addView(textView, params);

                    // Only the row whose index equals pos gets the check; a pos outside the range
                    // checks none.
                    if(i == pos) {
                        ImageView checkBox = new ImageView(frame.getContext());
                        // This R is the imported com.zhihu.matisse.R, while the layout and ids
                        // above use the fully qualified app R.
                        checkBox.setImageResource(R.drawable.switch_check);
                        frame.addView(checkBox, new FrameLayout.LayoutParams(icon, icon, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
                    }
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, modal.getScaledSize(48));
                    linear.addView(frame, params2);
                    extras.pop();
                }
            }
            // Pairs with asModal("items"); each per-row pop pairs with its asModal(i).
            extras.pop();
        }
        auxi.setOnClickListener(this);
        return auxi;
    }

    @Override
    public void onClick(View view) {
        // Rows carry an Integer tag, sent as "0", "1" and so on without closing. The untagged
        // background closes via "liveBack".
        if (view.getTag() != null) {
            modal.post(String.valueOf(view.getTag()), entry);
        } else {
            modal.post(null, "liveBack");
        }

    }
}
