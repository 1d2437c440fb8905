/*
 * Builds a vertical text menu from the "items" array in extras, tagging each row with
 * "key\tvalue". When shown, it places the menu near the vertical anchor "high" and reveals it 200
 * ms later. Any click closes the dialog and posts the row's tag, or null for the background, to
 * the base layout under "$t." plus entry.
 */
package com.elleno.onetalk.view.tv;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiLiveMeetingAudienceMenuView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private LinearLayout linear;
    private String entry;

    /**
     * Vertical anchor in pixels, read from the nested "extras" object and used only by onShow.
     */
    private int high;
    public View onLoad(Object handle, int high, int root, JsonModal extras) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        // Read before descending into "extras", so entry comes from the top level.
        entry = extras.optString("entry");

        AuxiLayout auxi = (AuxiLayout) modal.getScaledLayout(R.layout.conf_party_menu);
        auxi.setOnClickListener(this);
        JsonModal model = extras.asModal("extras");
        if(model != null) {
            this.high = extras.optInt("high");
            if (extras.asModal("items") != null){
                linear = (LinearLayout) auxi.findViewById(R.id.common_share_content);
                // Indexes whose item is not an object are skipped without pop, since pop is paired
                // only with a non-null asModal(i).
                for (int i = 0; i < extras.length(); i++) {
                    if (extras.asModal(i) == null) continue;
                    TextView textView = new TextView(linear.getContext());
                    // For example, key "remove" and value "42" give the tag "remove\t42", which
                    // onClick posts as the key.
                    textView.setTag(String.format("%s\t%s", extras.optString("key"), extras.optString("value")));
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setText(extras.optString("text"));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    // The "remove" row gets the warning color; every other row is white.
                    if(TextUtils.equals(extras.optString("key"), "remove")){
                        textView.setTextColor(main.getResColor(R.color.plus_warn));
                    } else {
                        textView.setTextColor(Color.WHITE);
                    }
                    textView.setOnClickListener(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, modal.getScaledSize(48));
                    linear.addView(textView, params);
                    extras.pop();
                }
                extras.pop();
            }
            extras.pop();
        }
        auxi.setAgency(this);
        return auxi;
    }

    /**
     * Placement: below the anchor if it fits, else above it, else pinned 20 scaled px from the
     * bottom. For example, screen 1080, menu 300, high 900: 1200 does not fit, so topMargin = 600.
     */
    public void onShow(View view) {
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) linear.getLayoutParams();
        if (high + linear.getMeasuredHeight() < main.getScreenHeight()) {
            frame.topMargin = high;
        } else {
            if (high - linear.getMeasuredHeight() > 0) {
                frame.topMargin = high - linear.getMeasuredHeight();
            } else {
                frame.topMargin = main.getScreenHeight() - linear.getMeasuredHeight() - modal.getScaledSize(20);
            }
        }
        linear.setLayoutParams(frame);
        // The menu is made visible only 200 ms after the new margin is applied.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                linear.setVisibility(View.VISIBLE);
            }
        }, 200);
    }

    public void onMessage(View host, String data, String name) {
    }

    /**
     * Every click closes first. The background has no tag, so it posts null. The post goes to
     * main.baseLayout, not the modal.
     */
    public void onClick(View view) {
        modal.post(null, "liveBack");
        String key = view.getTag() != null ? view.getTag().toString() : null;
        main.baseLayout.post(key, "$t." + entry);
    }
}
