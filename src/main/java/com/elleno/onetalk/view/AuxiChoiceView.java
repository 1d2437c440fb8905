/*
 * Builds a modal choice dialog from the "choices" list, as radio rows (choiceType 0) or check rows
 * (any other choiceType). checked holds a row index for radio rows and a bit mask for check rows,
 * and onClick keeps both the field and the icons in step with it. The ok and cancel buttons post
 * the result to the caller's entry, and tapping outside the dialog posts "-1". onMessage can
 * retitle the buttons later, and destroy removes the backdrop shadow set during onLoad.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

public class AuxiChoiceView implements
        AuxiPort, AuxiPost, CoreFree, View.OnTouchListener, View.OnClickListener {

    /**
     * 0 means single choice; any other value allows several rows to be checked.
     */
    private int choiceType;
    /**
     * For single choice this is the selected row index. For multiple choice, bit i marks row i, so
     * 5 checks rows 0 and 2.
     */
    private int checked;

    private CoreModal core;
    private EasyTouchEvent tap;
    /**
     * Target that results are posted to; when it is null, taps post nothing.
     */
    private String entry;

    public View onLoad(Object parent, int width, int height, JsonModal in) {
        core = new CoreModal(parent);
        entry = in.optString("entry");
        CoreActivity main = core.getMain();
        View view = core.getScaledLayout(R.layout.view_choice_page);
        if (view instanceof AuxiLayout) {
            ((AuxiLayout)view).setAgency(this);
            //设置阴影
            int color = main.getResColor(R.color.alert_shadow);
            // Tints the backdrop behind the dialog; destroy resets it to 0.
            core.getBase().setTintShadow(color);
        }

        tap = new EasyTouchEvent();
        view.setOnTouchListener(this);
        TextView choice_cancel = (TextView)view.findViewById(R.id.choice_cancel);
        choice_cancel.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(choice_cancel, new ButtonColor());
        TextView choice_ok = (TextView)view.findViewById(R.id.choice_ok);
        choice_ok.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(choice_ok, new ButtonColor());

        int i, n;
        ViewGroup parent_view;
        View child_view;

        int cancelColor = in.optInt("cancelColor");
        // A zero or missing colour or a null label keeps the look defined in the layout.
        if (cancelColor != 0) {
            choice_cancel.setTextColor(cancelColor);
        }
        String cancelButton = in.optString("cancelButton");
        if (cancelButton != null) {
            choice_cancel.setText(cancelButton);
        }
        int okColor = in.optInt("okColor");
        if (okColor != 0) {
            choice_ok.setTextColor(okColor);
        }
        String okButton = in.optString("okButton");
        if (okButton != null) {
            choice_ok.setText(okButton);
        }

        choiceType = in.optInt("choiceType");
        checked = in.optInt("checked");
        JsonModal choices = in.asModal("choices");
        if (choices != null) {
            // Between asModal("choices") and in.pop(), the choices are read through in itself: its
            // length and optString(i).
            n = in.length();
            boolean[] b = null;
            if (this.choiceType != 0) {
                b = new boolean[n];
                for (i=0; i<n; i++) {
                    // Unpacks the mask: with checked = 6, rows 1 and 2 start checked.
                    b[i] = (checked & (1 << i)) != 0;
                }
            }
            TextView choice_item_text = (TextView)view.findViewById(R.id.choice_item_text);
            choice_item_text.setText(in.optString(0));
            AppUtil.setBackgroundDrawable(choice_item_text, new ButtonColor());
            ImageView choice_item_icon = (ImageView)view.findViewById(R.id.choice_item_icon);
            if (choiceType != 0) {
                choice_item_icon.setImageResource(b[0] ? R.drawable.check_on : R.drawable.check_off);
            } else if (this.checked == 0) {
                choice_item_icon.setImageResource(R.drawable.radio_on);
            }
            parent_view = (ViewGroup)choice_item_text.getParent();
            // The tag is the row index; onClick relies on an Integer tag to tell rows from the
            // buttons.
            parent_view.setTag(0);
            parent_view.setOnClickListener(this);

            if (n > 1) {
                ViewGroup page_view = (ViewGroup)parent_view.getParent();
                View choice_item_line = view.findViewById(R.id.choice_item_line);
                // Added rows reuse these LayoutParams objects, so shrinking textParams below also shrinks
                // the first row.
                ViewGroup.LayoutParams rowParams = parent_view.getLayoutParams();
                ViewGroup.LayoutParams iconParams = choice_item_icon.getLayoutParams();
                ViewGroup.LayoutParams textParams = choice_item_text.getLayoutParams();
                ViewGroup.LayoutParams lineParams = choice_item_line.getLayoutParams();
                int padRight = choice_item_icon.getPaddingRight();
                int padLeft = choice_item_text.getPaddingLeft();
                int gv = choice_item_text.getGravity();
                int cr = choice_item_text.getCurrentTextColor();
                float fs = choice_item_text.getTextSize();
                Drawable dr = choice_item_line.getBackground();
                // Shrinks every row when n rows plus one more row's height would exceed the dialog
                // height. For example, with a row height of 100, n = 9, a height of 900 and
                // padLeft 20: 1000 > 900, so over = 120 and each row loses 120 / 9 = 13, giving
                // 87.
                if (textParams.height * (n + 1) > height) {
                    int over = (textParams.height * (n + 1) + padLeft) - height;
                    textParams.height -= over / n;
                }
                // Each new row is a FrameLayout holding the label at child 0 and the icon at child
                // 1, followed by its own divider view, so row k sits at child 2k of page_view.
                for (i=1; i<n; i++) {
                    child_view = new TextView(main);
                    ((TextView)child_view).setText(in.optString(i));
                    ((TextView)child_view).setGravity(gv);
                    ((TextView)child_view).setTextColor(cr);
                    ((TextView)child_view).setTextSize(TypedValue.COMPLEX_UNIT_PX, fs);
                    ((TextView)child_view).setPadding(padLeft, 0, 0, 0);
                    AppUtil.setBackgroundDrawable(child_view, new ButtonColor());
                    ImageView sub_view = new ImageView(main);
                    sub_view.setPadding(0, 0, padRight, 0);
                    if (choiceType != 0) {
                        sub_view.setImageResource(b[i] ? R.drawable.check_on : R.drawable.check_off);
                    } else {
                        sub_view.setImageResource(this.checked == i ?
                                R.drawable.radio_on : R.drawable.radio_off);
                    }
                    parent_view = new FrameLayout(main);
                    parent_view.setTag(i);
                    ((FrameLayout)parent_view).addView(child_view, textParams);
                    ((FrameLayout)parent_view).addView(sub_view, iconParams);
                    parent_view.setOnClickListener(this);
                    page_view.addView(parent_view, rowParams);

                    child_view = new View(main);
                    AppUtil.setBackgroundDrawable(child_view, dr);
                    page_view.addView(child_view, lineParams);
                }
            }
            in.pop();
        }

        return view;
    }
    /**
     * A recognised tap on the backdrop posts "-1" as a dismiss. Returning true consumes every
     * touch, so nothing behind the dialog receives it.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (tap != null && tap.touchEvent(event)) {
            if (entry != null) {
                core.post("-1", entry);
            }
        }
        return true;
    }

    public void onClick(View v) {
        boolean b = true;
        ViewGroup p;
        ImageView sub_view;
        Object t = v.getTag();
        // Row clicks only change the selection; nothing is posted until a button is pressed.
        if (t instanceof Integer) {
            p = (ViewGroup)v;
            sub_view = (ImageView)p.getChildAt(1);
            int c = (Integer)t;
            //多选，多选则变化状态
            if (this.choiceType != 0) {
                // Toggles bit c: an already-set bit is cleared and its icon turned off, otherwise
                // it is set.
                if ((this.checked & (1 << c)) != 0) {
                    b = false;
                }
                if (b) {
                    this.checked |= 1 << c;
                } else {
                    this.checked &= ~(1 << c);
                }
                sub_view.setImageResource(b ? R.drawable.check_on : R.drawable.check_off);
            } else if (this.checked != c) {
                //单选只能选择一个
                p = (ViewGroup)p.getParent();
                ((ImageView)((ViewGroup)p.getChildAt(this.checked * 2)).getChildAt(1))
                        .setImageResource(R.drawable.radio_off);//先取消原先的选择
                sub_view.setImageResource(R.drawable.radio_on);
                this.checked = c;//最后再选择新的
            }
        } else if (entry != null) {
            String c;
            // Buttons post their tag text when they have one, otherwise the current checked value,
            // which is an index or a bit mask.
            if (t != null) {
                c = t.toString();
            } else {
                c = String.valueOf(this.checked);
            }
            core.post(c, entry);
        }
    }
    /**
     * The "ok" and "cancel" entries replace the matching button's label with value; other entries
     * are ignored.
     */
    public void onMessage(View page, String value, String entry) {
        if ("ok".equals(entry)) {
            TextView choice_ok = (TextView)page.findViewById(R.id.choice_ok);
            choice_ok.setText(value);
        } else if ("cancel".equals(entry)) {
            TextView choice_cancel = (TextView)page.findViewById(R.id.choice_cancel);
            choice_cancel.setText(value);
        }
    }

    @Override public void destroy() {
        core.getBase().setTintShadow(0);
    }
}
