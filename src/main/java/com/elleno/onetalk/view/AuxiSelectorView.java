/*
 * Shows a bottom panel with a grid of choices taken from the comma-separated "data" string, and
 * posts the chosen index back under entry. onLoad parses the input and builds the views. A tap on
 * a cell goes through onItemChildClick, which marks the cell in SelectorAdapter and records its
 * position in result. onClick then posts result, or "-1" for cancel, for a backdrop tap, or when
 * nothing was chosen. The header with its cancel and confirm buttons is built only when a "head"
 * object is present.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuxiSelectorView implements AuxiPort, View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {
    private CoreModal core;
    private CoreActivity main;
    
    private String entry;
    private JsonModal header;
    private List<String> list;
    
    private String result;
    
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new CoreModal(handle);
        main = core.getMain();
        
        entry = data.optString("entry");
        header = data.optModal("head").clone();
        // 数据
        String textList = data.optString("data","");
        // "a,b,c" gives three cells, indexed 0 to 2; String.split drops trailing empty pieces, and
        // an empty string yields one blank cell.
        list = Arrays.asList(textList.split(","));
        
        AuxiLayout layout = new AuxiLayout(main);
        initView(layout);
        return layout;
    }
    
    private void initView(FrameLayout layout) {
        LinearLayout linearLayout = new LinearLayout(main);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // The panel consumes its own taps, so they never reach the backdrop listener on layout,
        // which would post "-1".
        linearLayout.setClickable(true);
        if (header != null) {
            { // 自定义标题
                LinearLayout topLayout = new LinearLayout(main);
                topLayout.setOrientation(LinearLayout.HORIZONTAL);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.WHITE);
                float px8 = core.getScaledSize(8);
                // The radii come in x/y pairs, starting at the top-left corner; only the two top
                // corners are rounded, so the panel's bottom edge stays square.
                drawable.setCornerRadii(new float[]{px8, px8, px8, px8, 0, 0, 0, 0});
                topLayout.setBackground(drawable);
                
                TextView tvLeft = new TextView(main);
                tvLeft.setGravity(Gravity.CENTER);
                int px16 = core.getScaledSize(16);
                tvLeft.setPadding(px16, 0, px16, 0);
                tvLeft.setTextColor(Color.parseColor("#FF606367"));
                tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvLeft.setText("取消");
                tvLeft.setOnClickListener(this);
                topLayout.addView(tvLeft, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                
                TextView tvCenter = new TextView(main);
                tvCenter.setGravity(Gravity.CENTER);
                tvCenter.setTextColor(Color.parseColor("#FF202327"));
                tvCenter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tvCenter.setText(header.optString("title"));
                // Weight 1 lets the title take all the width between the two buttons.
                topLayout.addView(tvCenter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                
                TextView tvRight = new TextView(main);
                // Tag 1 marks the confirm button; onClick treats a null tag, from cancel or the
                // backdrop, as a dismissal.
                tvRight.setTag(1);
                tvRight.setGravity(Gravity.CENTER);
                tvRight.setPadding(px16, 0, px16, 0);
                tvRight.setTextColor(main.getResColor(R.color.title_wrap));
                tvRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvRight.setText("确认");
                tvRight.setOnClickListener(this);
                topLayout.addView(tvRight, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                
                linearLayout.addView(topLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, core.getScaledSize(48)));
                
                View v = new View(main);
                v.setBackgroundColor(Color.parseColor("#FFE9EBEE"));
                linearLayout.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, core.getScaledSize(1)));
            }
        }
    
        RecyclerView recyclerView = new RecyclerView(main);
        recyclerView.setBackgroundColor(Color.WHITE);
        int px16 = core.getScaledSize(16);
        recyclerView.setPadding(px16, px16, px16, px16);
        // Three columns with a scaled 8 px gap; the grid height is fixed at a scaled 240, so
        // longer lists scroll inside it.
        recyclerView.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(8), 3, false));
        recyclerView.setLayoutManager(new GridLayoutManager(main, 3));
        
        SelectorAdapter adapter = new SelectorAdapter(list);
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);
        
        linearLayout.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, core.getScaledSize(240)));
        
        layout.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The root fills the screen with a shadow, and a tap on it acts as cancel.
        layout.setBackgroundColor(main.getResColor(R.color.alert_shadow));
        layout.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View item) {
        // Without an entry, no click posts anything.
        if (entry != null) {
            // After a cancel, result stays "-1", so a later confirm without a new pick also posts
            // "-1".
            if (item.getTag() == null || result == null) {
                result = "-1";
            }
            core.post(result, entry);
        }
    }
    
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof SelectorAdapter) {
            ((SelectorAdapter) adapter).selectItem(position);
        
            // The index is posted, not the text: picking the third cell gives "2".
            result = String.valueOf(position);
        }
    }
    
    //适配器
    private class SelectorAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        /**
         * One LayoutParams object is shared by every cell: it fills the column width and has a
         * scaled height of 32.
         */
        private ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                core.getScaledSize(32));
        /**
         * Holds at most one position, since selectItem removes the old one before adding the new
         * one.
         */
        private List<Integer> selectedList = new ArrayList<>();
    
        public SelectorAdapter(List<String> data) {
            super(R.layout.item_topic, data);
        }
        
        public void selectItem(int position) {
            if (selectedList.contains(position)) return;
            
            if (!selectedList.isEmpty()) {
                // remove(0) with an int argument removes by index and returns the old position,
                // which is then redrawn as unselected.
                notifyItemChanged(selectedList.remove(0));
            }
            selectedList.add(position);
            notifyItemChanged(position);
        }
    
        @Override
        protected void convert(BaseViewHolder helper, String item) {
            TextView tvTitle = helper.getView(R.id.tv_title);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(core.getScaledSize(4));
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setText(item);
            tvTitle.setLayoutParams(params);
            // The cell's live adapter position is matched against the selected one to choose its
            // colors.
            if (selectedList.contains(helper.getAdapterPosition())) {
                drawable.setColor(Color.parseColor("#FFE9F2FD"));
                tvTitle.setTextColor(main.getResColor(R.color.title_wrap));
            } else {
                drawable.setColor(Color.parseColor("#FFF5F7F8"));
                tvTitle.setTextColor(Color.parseColor("#FF202327"));
            }
            tvTitle.setBackground(drawable);
            // Registers the title as a child click target; without it, taps would never reach
            // onItemChildClick and nothing could be selected.
            helper.addOnClickListener(R.id.tv_title);
        }
    }
}
