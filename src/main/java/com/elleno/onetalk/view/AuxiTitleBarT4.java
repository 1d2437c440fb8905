/*
 * Builds a title bar whose middle holds a row of tabs labelled from the tabs parameter, and tracks
 * which tab is selected. onLoad inflates the layout and captures the selected and normal text
 * colour and size from the first two template tabs. It clones the second template for every tab
 * beyond two and pads the row when there are fewer than three tabs. Clicks and onMessage both go
 * through changeTab, which restyles the old and new tab and updates select. A click is then
 * reported through postOrBack to entry, or broadcast to target with AuxiRootPager.postAll.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BoxTextView;
import com.elleno.view.CascadeStyle;
import com.elleno.view.PressImageView;
import com.elleno.view.WebCoreMock;

/**
 * 标题栏（带Tab选项卡）
 */
public class AuxiTitleBarT4 implements AuxiPort, AuxiPost, View.OnClickListener {
    /**
     * The padding below reserves room as if three tabs were always shown.
     */
    private static final int PREFERRED_TABS_SIZE = 3;
    private AuxiModal modal;
    private String entry, target;
    private LinearLayout tabsList;
    /**
     * Starts at 0, matching the first tab, which onLoad gives the selected style and underline.
     */
    private int select; // 当前选中tab的索引

    /**
     * Captured from the templates, the selected ones from tv1 after setButtonLight, so every later
     * restyle reuses the same values.
     */
    private int colorNormal, colorSelect;
    private float textSizeNormal, textSizeSelect;
    /**
     * Pixel thickness of the selected tab's underline; the same value is used as each tab's border
     * radius.
     */
    private int borderBottom;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal pm) {
        this.modal = new AuxiModal(handle);
        entry = pm.optString("entry");
        target = pm.optString("target");

        AuxiLayout vl = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t4);
        vl.setAgency(this);

        vl.findViewById(R.id.title_bar_t4_btn1).setOnClickListener(this);
        if (pm.exist("button")) {
            Context ctx = modal.getMain();
            String button = pm.optString("button");
            int id = AppUtil.getResource(ctx, "drawable." + button);
            // An id of zero or less keeps the second button as the layout defines it, without a
            // click listener.
            if (id > 0) {
                PressImageView ui = (PressImageView) vl.findViewById(
                        R.id.title_bar_t4_btn2);
                ui.setVisibility(View.VISIBLE);
                ui.setImageResource(id);
                ui.setOnClickListener(this);
            }
        }

        tabsList = (LinearLayout) vl.findViewById(R.id.title_bar_t4_tabs);
        JsonModal arr = pm.asModal("tabs");
        if (arr != null) {
            CoreActivity ctx = modal.getMain();
            // The first two children act as templates: tv1 carries the selected look and tv2 the
            // normal look.
            BoxTextView tv1 = (BoxTextView) tabsList.getChildAt(0);
            BoxTextView tv2 = (BoxTextView) tabsList.getChildAt(1);
            MainRootRender.setButtonLight(modal.getMain(), tv1);
            colorSelect = tv1.getCurrentTextColor();
            colorNormal = tv2.getCurrentTextColor();
            textSizeSelect = tv1.getTextSize();
            textSizeNormal= tv2.getTextSize();
            borderBottom = (int) WebCoreMock.getGlobalDimension(ctx, R.dimen.title_text_border);
            int btnWidth = (int) WebCoreMock.getGlobalDimension(ctx, R.dimen.title_height);
            // The tab count and each label are read by index from pm between the asModal call and
            // pm.pop() below.
            int len = pm.length();
            if (len < PREFERRED_TABS_SIZE) { // 添加空白边框
                // With w = 1080 and btnWidth = 144, one slot is (1080 - 288) / 3 = 264 px; one tab
                // pads 264 px on each side and two tabs pad 132 px, centring the row.
                int width = (w - btnWidth * 2) / PREFERRED_TABS_SIZE;
                int padding = width * (PREFERRED_TABS_SIZE - len) / 2;
                tabsList.setPadding(tabsList.getPaddingLeft() + padding,
                        0, tabsList.getPaddingRight() + padding, 0);
            }
            for (int i = 0; i < len; i++) {
                CascadeStyle style = new CascadeStyle();
                // Each tab gets its own CascadeStyle so toggling one underline leaves the others
                // alone; only tab 0 starts with a bottom border.
                style.setBorderBottomColor(colorSelect);
                style.setBorderRadius(borderBottom);
                if (i == 0) {
                    tv1.setText(pm.getString(i));
                    style.setBorderBottom(borderBottom);
                    tv1.setCascadeStyle(style);
                    // Tags hold the child index, which onClick passes on to postOrBack or postAll.
                    tv1.setTag(i);
                    tv1.setOnClickListener(this);
                } else if (i == 1) {
                    tv2.setText(pm.getString(i));
                    tv2.setCascadeStyle(style);
                    tv2.setTag(i);
                    tv2.setOnClickListener(this);
                } else {
                    BoxTextView ui = new BoxTextView(ctx);
                    // getTextSize returns pixels, so the copied size must be set with
                    // COMPLEX_UNIT_PX to match tv2.
                    ui.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv2.getTextSize());
                    ui.setGravity(tv2.getGravity());
                    ui.setTextColor(tv2.getCurrentTextColor());
                    ui.setText(pm.getString(i));
                    ui.setCascadeStyle(style);
                    ui.setTag(i);
                    ui.setOnClickListener(this);
                    tabsList.addView(ui, tv2.getLayoutParams());
                }
            }
            // With a single tab, the unused second template is removed from the layout.
            if (len == 1) tv2.setVisibility(View.GONE);
            pm.pop();
        } else {
            // INVISIBLE keeps the row's space, so the bar's layout does not shift when there are
            // no tabs.
            tabsList.setVisibility(View.INVISIBLE);
        }
        MainRootRender.setTitleColor(modal.getMain(), vl);
        return vl;
    }

    private boolean changeTab(View view) {
        // Returns whether the selection moved; clicking the already selected tab returns false and
        // changes nothing.
        int index = tabsList.indexOfChild(view);
        if (index != select) {
            changeTab(index, select);
            return true;
        } else return false;
    }

    private void changeTab(int index, int old) {
        BoxTextView tv = (BoxTextView) tabsList.getChildAt(old);
        // getChildAt returns null for an index outside the row, in which case that half of the
        // restyle is skipped.
        if (tv != null) { // change to normal styles
            tv.setTextColor(colorNormal);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
            tv.getCascadeStyle().setBorderBottom(0);
        }
        tv = (BoxTextView) tabsList.getChildAt(index);
        if (tv != null) { // change to selected styles
            tv.setTextColor(colorSelect);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSelect);
            tv.getCascadeStyle().setBorderBottom(borderBottom);
        }
        select = index;
    }

    /////////////////////////////////////////////////////////////
    // View.OnClickListener
    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A view tagged "-1" posts to entry without touching the tab selection.
        if ("-1".equals(tag)) {
            if (entry != null) modal.postOrBack(tag, entry);
            return;
        }
        if (entry != null) {
            // entry is passed only when the click moved the selection; an untagged view or a
            // repeat click passes null. Clicking tab 2 while tab 0 is selected restyles both and
            // posts tag 2 to entry.
            modal.postOrBack(tag, (tag != null && changeTab(view)) ? entry : null);
            return;
        }
        if (tag == null) {
            modal.postOrBack(null);
        } else if (target != null) {
            changeTab(view);
            AuxiRootPager.postAll(modal.getMain(), tag.toString(), target);
        }
    }

    /////////////////////////////////////////////////////////////
    // AuxiPost
    @Override
    public void onMessage(View view, String prop, String name) {
        // prop must be a decimal tab index, and a non-numeric value throws NumberFormatException;
        // this path only restyles and posts nothing.
        int index = Integer.parseInt(prop);
        if (index != select) changeTab(index, select);
    }
}
