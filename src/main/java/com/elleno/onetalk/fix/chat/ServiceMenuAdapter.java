/*
 * RecyclerView adapter that shows one row per service menu item, with the item's title, and passes
 * each tap to Callbacks together with the row view and that item. The menu list is copied once in
 * the constructor, and no method changes it afterwards.
 */
package com.elleno.onetalk.fix.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonColor;

import java.util.ArrayList;
import java.util.List;

public class ServiceMenuAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Callbacks {
        void onMenuClick(View view, ServiceMenuInfo menu);
    }

    private List<ServiceMenuInfo> mList;
    private Callbacks mCallbacks;

    /**
     * Copying the list means later changes to the caller's list do not reach the adapter, whose
     * item count stays fixed.
     */
    public ServiceMenuAdapter(List<ServiceMenuInfo> menu, Callbacks callbacks) {
        this.mCallbacks = callbacks;
        this.mList = new ArrayList<>();
        this.mList.addAll(menu);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so every holder is created the same way, sharing the adapter's
        // callbacks.
        return HorizontalViewHolder.newInstance(parent, mCallbacks);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((HorizontalViewHolder) holder).bind(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private static class HorizontalViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final Callbacks mCallbacks;

        private static HorizontalViewHolder newInstance(ViewGroup parent,
            Callbacks callbacks) {
            View view = FixCoreView.getScaledLayout(parent.getContext(),
                    R.layout.item_service_menu, parent);
            return new ServiceMenuAdapter.HorizontalViewHolder(view, callbacks);
        }

        private HorizontalViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            this.mCallbacks = callbacks;
            this.title = (TextView) itemView.findViewById(R.id.tv_title);

            // Each row gets a white ButtonColor background once, when its holder is created.
            AppUtil.setBackgroundDrawable(itemView, new ButtonColor(0xFFFFFFFF));
        }

        private void bind(final ServiceMenuInfo menu) {
            this.title.setText(menu.getTitle());
            // The listener is replaced on every bind, so a recycled holder reports the menu item
            // it currently shows.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onMenuClick(itemView, menu);
                }
            });
        }
    }
}
