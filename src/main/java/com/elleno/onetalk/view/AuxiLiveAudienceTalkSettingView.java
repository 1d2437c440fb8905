/*
 * Builds a settings row with a title, a warning hint and an on/off switch image for audience
 * connection requests. Tapping the switch flips isSetup and swaps the switch drawable to match.
 * The state exists only in this instance and starts off each time the view loads.
 */
package com.elleno.onetalk.view;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressImageView;

public class AuxiLiveAudienceTalkSettingView implements AuxiPort, View.OnClickListener {

    private PressImageView ivSwitch;
    private boolean isSetup;

    @Override
    public View onLoad(Object o, int i, int i1, JsonModal jsonModal) {
        CoreModal cModel = new CoreModal(o);
        CoreActivity main = cModel.getMain();
        FixCoreView fCore = cModel.getFix();

        // The horizontal padding and the row height come from dimension resources, so this row
        // lines up with other page rows.
        int margin = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(margin, 0, margin, 0);

        FrameLayout wrap = new FrameLayout(layout.getContext());
        LinearLayout desc = new LinearLayout(wrap.getContext());
        desc.setOrientation(LinearLayout.VERTICAL);
        TextView textView = new TextView(desc.getContext());
        textView.setText("观众连线功能");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        desc.addView(textView);
        textView = new TextView(desc.getContext());
        textView.setText("关闭后将无法收到连线由请，并关闭申请入口");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(main.getResColor(R.color.page_warn));
        desc.addView(textView);
        // The switch is sized 42 by 24 through
        // getScaledSize so it scales with the rest of the layout.
        wrap.addView(desc, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        ivSwitch = new PressImageView(wrap.getContext());
        ivSwitch.setImageResource(R.drawable.switch_off);
        ivSwitch.setOnClickListener(this);
        wrap.addView(ivSwitch, new FrameLayout.LayoutParams(
                fCore.getScaledSize(42),
                fCore.getScaledSize(24),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL
        ));
        // The row is full width and alert_item_height tall; the text block is vertically centered
        // on the left and the switch on the right.
        layout.addView(wrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.alert_item_height)));
        return layout;
    }

    @Override
    public void onClick(View view) {
        // Only the image changes; nothing else in this class reads isSetup.
        isSetup = !isSetup;
        ivSwitch.setImageResource(isSetup ? R.drawable.switch_on : R.drawable.switch_off);
    }
}
