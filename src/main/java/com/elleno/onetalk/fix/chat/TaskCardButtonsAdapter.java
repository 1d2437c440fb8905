/*
 * RecyclerView adapter for a task card's buttons. setData replaces the button list and refreshes
 * the whole view, and setCid stores the card id that each bind passes to its holder. An enabled
 * button shows its title and reports onUrlClick with the card id and its URL. A disabled button
 * shows its disabled title with no background and no click action.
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

public class TaskCardButtonsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ChatContentAdapter.Callbacks mCallbacks;
    private List<TaskCardButtonInfo> mList;

    /**
     * The id is read at bind time, so setCid must be called before rows are bound; rows already
     * bound keep the old id until they are bound again.
     */
    private String mCid;

    public TaskCardButtonsAdapter(ChatContentAdapter.Callbacks callbacks) {
        mList = new ArrayList<>();
        mCallbacks = callbacks;
    }

    /**
     * The given list is copied into the adapter's own list, so later changes to the caller's list
     * are not shown.
     */
    public void setData(List<TaskCardButtonInfo> list) {
        mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void setCid(String cid) {
        this.mCid = cid;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ButtonViewHolder.newInstance(parent, mCallbacks);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ButtonViewHolder) holder).bind(mList.get(position), mCid);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    private static class ButtonViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTvButton;

        private final ChatContentAdapter.Callbacks mCallbacks;

        private static ButtonViewHolder newInstance(ViewGroup parent, ChatContentAdapter.Callbacks callbacks) {
            View v = FixCoreView.getScaledLayout(parent.getContext(), R.layout.item_chat_task_card_button, parent);
            return new ButtonViewHolder(v, callbacks);
        }

        private ButtonViewHolder(View itemView, ChatContentAdapter.Callbacks callbacks) {
            super(itemView);
            this.mCallbacks = callbacks;
            this.mTvButton = (TextView) itemView.findViewById(R.id.tv_button);

            // The background is assigned when the holder is created and again when an enabled button is bound.
            AppUtil.setBackgroundDrawable(this.mTvButton, new ButtonColor());
        }

        /**
         * Holders are recycled between enabled and disabled buttons, so each branch sets the text,
         * background and listener anew. Otherwise a disabled row could keep an earlier button's
         * click action, or an enabled one could lose its background.
         */
        private void bind(final TaskCardButtonInfo info, final String cid) {
            if (info.isDisable()) {
                this.mTvButton.setText(info.getDisable_title());
                AppUtil.setBackgroundDrawable(this.mTvButton, null);
                this.mTvButton.setOnClickListener(null);
            } else {
                this.mTvButton.setText(info.getTitle());
                AppUtil.setBackgroundDrawable(this.mTvButton, new ButtonColor());
                this.mTvButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cid captured at this bind is used, not the adapter's current one.
                        mCallbacks.onUrlClick(cid, info.getUrl());
                    }
                });
            }
        }
    }
}
