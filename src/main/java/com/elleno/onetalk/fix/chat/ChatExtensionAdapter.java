/*
 * Shows a list of chat extension entries, each an icon and a title taken from two parallel lists
 * at the same index. The icon's resource id doubles as the entry's identity: a tap hands that id
 * to Callbacks.onExtItemClick, and the receiver tells entries apart by it.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonDrawable;

import java.util.List;

/**
 * 聊天扩展项Adapter
 */

public class ChatExtensionAdapter extends RecyclerView.Adapter<ChatExtensionAdapter.ExtViewHolder> {

    /**
     * Drawable resource ids. Its size sets the item count, so titles must have at least as many
     * entries or binding throws IndexOutOfBoundsException.
     */
    private final List<Integer> res;
    private final List<String> titles;

    private Callbacks mCallbacks;

    /**
     * Both lists are stored as given, not copied, so later changes to them only show after the
     * owner calls a notify method.
     */
    public ChatExtensionAdapter(List<Integer> res, List<String> titles, Callbacks callbacks){
        mCallbacks = callbacks;
        this.titles = titles;
        this.res = res;
    }

    @Override
    public ExtViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ExtViewHolder.newInstance(parent, mCallbacks);
    }

    @Override
    public void onBindViewHolder(ExtViewHolder holder, int position) {
        holder.bind(res.get(position), titles.get(position));
    }

    @Override
    public int getItemCount() {
        return res.size();
    }

    static class ExtViewHolder extends RecyclerView.ViewHolder {

        private final ImageView img;
        private final TextView name;
        private final Callbacks mCallbacks;

        private static ExtViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_ext, parent);
            return new ExtViewHolder(v, callbacks);
        }

        private ExtViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            img = (ImageView)itemView.findViewById(R.id.iv_img);
            name = (TextView)itemView.findViewById(R.id.tv_name);
        }

        private void bind(final int res, final String title){
            // A new ButtonDrawable is built from the resolved resource on every bind, so a
            // recycled holder never keeps the previous entry's icon.
            Drawable drawable = AppUtil.getResDrawable(itemView.getResources(), res);
            ButtonDrawable bd = new ButtonDrawable(drawable);
            img.setImageDrawable(bd);
            name.setText(title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Callbacks may be null, and then taps are ignored.
                    if (mCallbacks != null){
                        mCallbacks.onExtItemClick(res);
                    }
                }
            });
        }
    }

    public interface Callbacks {
        void onExtItemClick(int res);
    }

}
