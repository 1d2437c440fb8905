/*
 * Builds a vertical text menu from a comma-separated item list passed in args, with one-pixel
 * dividers between rows and the row whose index equals pos drawn in a highlight color. Each button
 * is tagged with its index, so a tap posts that index together with the caller's entry, while a
 * tap on the root view, which this code leaves untagged, posts liveBack.
 */
package com.elleno.onetalk.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressTextView;

public class AuxiLiveMoreLayoutView implements AuxiPort, View.OnClickListener {

    private CoreModal modal;
    private CoreActivity main;
    private String entry;

    @Override
    public View onLoad(Object ctx, int w, int h, JsonModal args) {
        modal = new CoreModal(ctx);
        main = modal.getMain();
        View view = modal.getScaledLayout(R.layout.view_menu_more_layout);
        entry = args.optString("entry");
        // "a,b,c" yields three buttons and two dividers; an empty items string still splits into
        // one empty element, giving a single blank button.
        String[] items = args.optString("items").split(",");
        LinearLayout ll_menu = view.findViewById(R.id.ll_menu);
        for (int i = 0; i < items.length; i++) {
            // A divider goes before every row except the first, so n rows get n-1 lines.
            if (i != 0) {
                View hline = new View(ll_menu.getContext());
                hline.setBackgroundColor(main.getResColor(R.color.page_content_divider));
                ll_menu.addView(hline, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, modal.getScaledSize(1)));
            }
            TextView btn = new PressTextView(ll_menu.getContext());
            btn.setTag(i);
            btn.setGravity(Gravity.CENTER);
            btn.setText(items[i]);
            if (i == args.optInt("pos")) {
                btn.setTextColor(main.getResColor(R.color.title_wrap));
            }
            btn.setOnClickListener(this);
            ll_menu.addView(btn, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, modal.getScaledSize(36)));
        }
        view.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the buttons get a tag here (the index boxed as Integer), so the tag tells a menu
        // pick apart from a tap on the surrounding root view.
        if (v.getTag() != null) {
            modal.post(String.valueOf(v.getTag()), entry);
        } else {
            modal.post(null, "liveBack");
        }
    }

}
