/*
 * Shows an action menu sheet whose button labels come from the input, and reports the chosen
 * button by posting its index to the caller's entry. onLoad picks a layout and wires the cancel
 * button. It then fills the first item and clones it for each further label, with a divider after
 * each. Clicks post the view's tag, a tap on the background posts "-1", and destroy clears the
 * shadow tint set during load.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

public class AuxiMenuView implements AuxiPort, CoreFree, View.OnTouchListener, View.OnClickListener{
    private CoreModal core;
    private EasyTouchEvent tap;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal dataIn) {
        core = new CoreModal(handle);
        entry = dataIn.optString("entry");

        // A caller-supplied layout id wins; otherwise "smallMenu" chooses between the two built-in
        // menu layouts.
        int layoutId = dataIn.optInt("menuLayout");
        if(layoutId == 0){
            Boolean smallMenu = dataIn.optBoolean("smallMenu");
            if(smallMenu){
                layoutId = R.layout.view_menu_tr_page;
            }else{
                layoutId = R.layout.view_menu_page;
            }
        }

        View view = core.getScaledLayout(layoutId);
        if(view instanceof AuxiLayout){
            AuxiLayout page = (AuxiLayout) view;
            page.setAgency(this);
            // The shadow tint is set only for an AuxiLayout root and is reset to 0 in destroy.
            core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
        }

        tap = new EasyTouchEvent();
        view.setOnTouchListener(this);

        // With cancelWhenTap, the last label becomes the cancel button, and the cancel colour and
        // text options are ignored.
        boolean blank = dataIn.optBoolean("cancelWhenTap");
        TextView btn = view.findViewById(R.id.menu_cancel);
        btn.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btn, new ButtonColor());
        if(blank){
            btn.setTextColor(core.getMain().getResColor(R.color.alert_text_normal));
        }else{
            int cancelColor = dataIn.optInt("cancelColor");
            // A colour of 0 counts as unset, so the layout's own colour stays.
            if(cancelColor != 0)
                btn.setTextColor(cancelColor);
            String cancelText = dataIn.optString("cancelButton");
            if(cancelText != null)
                btn.setText(cancelText);
        }

        JsonModal menus = dataIn.asModal("buttons");
        if(menus != null){
            // From here to pop, dataIn is read by position: index 0 fills the first item, and
            // later indexes become added items.
            int count = dataIn.length();
            // 第一个按钮
            TextView first = view.findViewById(R.id.menu_item_text);
            first.setText(dataIn.optString(0));
            first.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(first, new ButtonColor());
            if(blank){
                // In blank mode the last label moves to the cancel button, tagged with its index.
                // For example, three labels give count 2, so the cancel button shows label 2 and
                // items 0 and 1 remain.
                count --;
                if(count == 0) { // 仅有一个 blank
                    ViewGroup parent = (ViewGroup) btn.getParent();
                    // With a single label, every child after the first is removed from the cancel
                    // button's parent.
                    parent.removeViews(1, parent.getChildCount() - 1);
                }else{
                    btn.setTag(count);
                    btn.setText(dataIn.getString(count));
                }
            }
            if(count > 1){
                ViewGroup parent = (ViewGroup) first.getParent();
                View lineView = view.findViewById(R.id.menu_item_line);
                ViewGroup.LayoutParams params = first.getLayoutParams();
                ViewGroup.LayoutParams lineLP = lineView.getLayoutParams();
                int gravity = first.getGravity();
                int color = first.getCurrentTextColor();
                // getTextSize returns pixels, which is why the copies set their size with
                // COMPLEX_UNIT_PX.
                float fontSize = first.getTextSize();
                Drawable lineBG = lineView.getBackground();
                CoreActivity main = core.getMain();
                for(int i=1; i<count; i++) {
                    TextView item = new TextView(main);
                    item.setTag(i);
                    item.setText(dataIn.getString(i));
                    item.setGravity(gravity);
                    item.setTextColor(color);
                    item.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    item.setOnClickListener(this);
                    AppUtil.setBackgroundDrawable(item, new ButtonColor());
                    // Children alternate item then divider, so item i goes at 2i and its divider
                    // at 2i+1; for count 3, new items land at 2 and 4 and dividers at 3 and 5.
                    // This lines up only when the first item and its line are children 0 and 1.
                    parent.addView(item, i * 2, params);

                    lineView = new View(main);
                    AppUtil.setBackgroundDrawable(lineView, lineBG);
                    parent.addView(lineView, i * 2 + 1, lineLP);
                }
            }
            dataIn.pop();
        }
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is consumed. When EasyTouchEvent reports a tap and an entry exists, "-1" is
        // posted in place of a button index.
        if(tap != null && tap.touchEvent(event))
            if(entry != null)
                core.post("-1", entry);
        return true;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the button's index and is posted as a string.
        if(entry != null)
            core.post(v.getTag().toString(), entry);
    }

    @Override
    public void destroy() {
        core.getBase().setTintShadow(0);
    }
}
