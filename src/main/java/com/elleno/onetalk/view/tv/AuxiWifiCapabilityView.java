/*
 * Shows a dimmed full-screen overlay with a titled panel that lists text options taken from the
 * model. onLoad reads the title, option list and "entry" target, then builds the header, the list
 * and the close icon. It keeps the activity and entry in fields for the click handlers, so onLoad
 * must run first. Tapping an option closes the top overlay and posts the tapped index to a target
 * built from entry, while the close icon only closes the top overlay.
 */
package com.elleno.onetalk.view.tv;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.List;

public class AuxiWifiCapabilityView implements AuxiPort, View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener {
    /**
     * Kept so the adapter can scale row heights with the same modal that built the page.
     */
    private CoreModal modal;
    /**
     * Target name used by onItemClick to address the posted index.
     */
    private String entry;

    @Override
    public View onLoad(Object object, int width, int height, JsonModal model) {
        this.modal = new CoreModal(object);
        this.main = this.modal.getMain();

        // Title and items stay null when the model has no "extra" object, which leaves the header
        // text and the list empty.
        List<String> items = null;
        String title = null;
        JsonModal extra = model.asModal("extra");
        if (extra != null) {
            this.entry = model.optString("entry");
            title = model.optString("text");
            // Each asModal call that succeeds is matched by one pop() call, so the model's nesting
            // is restored before it is used again.
            if (model.asModal("items") != null) {
                items = model.toList(String.class);
                model.pop();
            }
            model.pop();
        }

        FixCoreView root = new FixCoreView(this.modal.getMain());
        root.setBackgroundColor(this.main.getResColor(R.color.alert_shadow));

        LinearLayout linear = new LinearLayout(root.getContext());
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundResource(R.color.plus_panel_bg);

        // The header is a scaled layout, given a scaled height of 58 so it matches the list rows.
        View layout = this.modal.getScaledLayout(R.layout.boot_advance);
        TextView tvTitle = layout.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        ViewGroup.MarginLayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                this.modal.getScaledSize(58));
        linear.addView(layout, pl);

        RecyclerView rv = new RecyclerView(linear.getContext());
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        CapabilityAdapter adapter = new CapabilityAdapter(items);
        adapter.setOnItemClickListener(this);
        rv.setAdapter(adapter);
        // Pads the list by 20% of the screen width on each side. For example, a width of 1920
        // gives 384 px of padding on each side, which leaves 1152 px for the rows.
        int mg = (int) (this.main.getScreenWidth() * 0.2);
        rv.setPadding(mg, 0, mg, 0);
        pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        linear.addView(rv, pl);

        // pl is reused as FrameLayout params because the panel goes into the FrameLayout-style
        // root, and the top margin keeps it below the bar.
        pl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pl.topMargin = this.main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        root.addView(linear, pl);

        layout.findViewById(R.id.iv_close).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_close) {
            FixUtil.closeTop(this.main);
        }
    }


    /**
     * Binds each option string to one row of list_item_wifi_boot_item.
     */
    class CapabilityAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public CapabilityAdapter(List<String> data) {
            super(R.layout.list_item_wifi_boot_item, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            View view = helper.itemView;
            Object tag = view.getTag();
            // The tag marks a row view whose height has already been set, so recycled views are
            // resized only the first time they are bound.
            if (tag == null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = modal.getScaledSize(58);
                view.setLayoutParams(params);
                view.setTag(1);
            }
            helper.setText(R.id.tv_name, item);
        }
    }

    private CoreActivity main;

    @Override
    public void onItemClick(final BaseQuickAdapter selfAdapter, View v, int pos) {
        FixUtil.closeTop(this.main);
        String value = String.valueOf(pos);
        String target = String.format("$t.%s", this.entry);
        this.main.baseLayout.post(value, target);
    }
}
