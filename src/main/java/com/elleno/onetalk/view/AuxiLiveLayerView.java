/*
 * Builds a quality picker for a live room: a grid of two labels anchored near the bottom of the
 * layer, with the current choice highlighted. onLoad reads the target `entry` and the current
 * `layer` index from `dat`, sizes the grid columns from the screen width, and hands the index to
 * the adapter before attaching it. A tap on a different label moves the highlight, posts the new
 * index to `entry`, then posts "liveBack".
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.List;

//在直播间：切换清晰度
public class AuxiLiveLayerView implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * The position in this list is the value that gets posted, so tapping the first label sends
     * "0" and the second sends "1"; reordering the list changes what the receiver gets.
     */
    private static List<String> LIST = new ArrayList<String>() {{
        add("高清");
        add("标清");
    }};

    private CoreActivity main;
    private FixCoreView core;
    private CoreModal modal;

    /**
     * Target name for the chosen index; when it is null a tap only moves the highlight and posts
     * nothing.
     */
    private String entry;

    @Override
    public View onLoad(Object wnd, int wd, int hi, JsonModal dat) {
        modal = new CoreModal(wnd);
        main = modal.getMain();
        core = modal.getFix();

        this.entry = dat.optString("entry");
        // Index of the option shown as selected when the picker opens; it must match a position in
        // LIST for a label to be highlighted.
        int layer = dat.optInt("layer");

        //1.构建布局实例
        AuxiLayout layout = new AuxiLayout(main);

        //2.构建菜单列表
        RecyclerView recyclerView = new RecyclerView(main);
        // Column count is the screen width divided by one scaled 96-unit cell, rounded, e.g. a
        // 1080-pixel screen with a 270-pixel cell gives 4 columns.
        final int col_nr = Math.round((float) main.getScreenWidth() / core.getScaledSize(96));
        recyclerView.setLayoutManager(new GridLayoutManager(main, col_nr));
        recyclerView.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(16), col_nr, true));
        LayerAdapter adapter = new LayerAdapter(R.layout.content_chat_record_text, LIST);
        // The selection is set before setAdapter so the first bind already draws the highlight.
        adapter.setSelected(layer);
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);

        //3.构建布局容器：嵌入底部
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin keeps the menu above the bottom 80 scaled units of the layer.
        lp.bottomMargin = core.getScaledSize(80);
        layout.addView(recyclerView, lp);

        return layout;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
        // chooseItem returns false when the tapped label is already selected, so tapping the
        // current quality posts nothing.
        if (!((LayerAdapter)adapter).chooseItem(pos) || entry == null) return;
        // Sends the index first, then closes the layer, e.g. tapping the second label posts "1" to
        // entry and then null to "liveBack".
        modal.post(String.valueOf(pos), entry);
        modal.post(null, "liveBack");
    }

    //档位适配器
    private static class LayerAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        /**
         * Adapter position of the highlighted row, compared against each holder's position in
         * convert.
         */
        private int selected;
        public LayerAdapter(int layoutResId, List<String> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            // Color and background are both chosen by comparing the row's position with selected,
            // and addOnClickListener routes taps on the label to onItemChildClick.
            helper.setText(R.id.tv_content, item)
                    .setTextColor(R.id.tv_content, AppUtil.getResColor(helper.itemView.getResources(), helper.getAdapterPosition() == selected ? R.color.bottom_tabs_select : R.color.bottom_tabs_normal))
                    .setBackgroundRes(R.id.tv_content, helper.getAdapterPosition() == selected ? R.drawable.round_stroke_select : R.drawable.round_stroke_unselect)
                    .addOnClickListener(R.id.tv_content);
            int padding = AppUtil.getResDimensionPixelSize(helper.itemView.getResources(), R.dimen.menu_margin_left);
            TextView btn = helper.getView(R.id.tv_content);
            btn.setPadding(padding * 2, padding, padding * 2, padding);
        }

        public void setSelected(int pos) {
            this.selected = pos;
        }

        /**
         * Moves the highlight and redraws both rows, e.g. going from 0 to 1 notifies rows 0 and 1;
         * it returns whether anything changed.
         */
        private boolean chooseItem(int pos) {
            if (selected == pos)
                return false;
            int oldIdx = selected;
            selected = pos;
            //重绘旧档位
            notifyItemChanged(oldIdx);
            //重绘新档位
            notifyItemChanged(selected);
            return true;
        }
    }
}
