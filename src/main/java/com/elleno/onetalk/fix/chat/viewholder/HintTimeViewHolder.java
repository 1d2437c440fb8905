package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.HintInfo;

/**
 * Hint row whose text comes from HintInfo.
 */
public class HintTimeViewHolder extends RecyclerView.ViewHolder {
    private final TextView time;

    public static HintTimeViewHolder newInstance(ViewGroup viewGroup) {
        View itemView = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_chat_hint_time, viewGroup);
        return new HintTimeViewHolder(itemView);
    }

    private HintTimeViewHolder(View itemView) {
        super(itemView);
        this.time =  itemView.findViewById(R.id.tv_text);
    }

    public void bind(HintInfo hintInfo) {
        // Empty text hides the whole row instead of showing a blank line.
        if (!TextUtils.isEmpty(hintInfo.getText())) {
            time.setText(hintInfo.getText());
        } else {
            itemView.setVisibility(View.GONE);
        }
    }
}
