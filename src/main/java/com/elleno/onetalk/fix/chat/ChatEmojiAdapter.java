/*
 * Backs one page of an emoji grid with a fixed 35 cells. Positions 0 to 33 show the matching
 * entries of ChatConfig.EMOJIS as text when those entries exist, and position 34 is a delete cell.
 * getItemViewType picks the cell kind from the position alone, onCreateViewHolder builds the
 * matching holder and onBindViewHolder fills it. Both holders send taps to the single Callbacks
 * given to the constructor: an emoji tap reports its code point, and the delete cell calls
 * requestDelete.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;

/**
 * 表情Adapter
 */

public class ChatEmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_EMOJI = 1;
    private static final int TYPE_DELETE = 2;

    /**
     * Number of emoji cells per page. It is also the index of the delete cell, since positions run
     * from 0 to DEFAULT_PAGE_COUNT.
     */
    private static final int DEFAULT_PAGE_COUNT = 34;

    private Callbacks mCallbacks;

    public ChatEmojiAdapter(Callbacks callbacks){
        mCallbacks = callbacks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType){
            case TYPE_EMOJI:
                viewHolder = ExtViewHolder.newInstance(parent, mCallbacks);
                break;
            case TYPE_DELETE:
                viewHolder = DeleteViewHolder.newInstance(parent, mCallbacks);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type){
            case TYPE_EMOJI:
                ExtViewHolder ext = (ExtViewHolder) holder;
                ext.bind(position);
                break;
            case TYPE_DELETE:
                DeleteViewHolder del = (DeleteViewHolder) holder;
                del.bind();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra cell for delete: 34 emoji plus 1 gives 35 cells, at positions 0 to 34.
        return DEFAULT_PAGE_COUNT + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position, 34, is the delete cell. Every lower position is an emoji cell,
        // even when EMOJIS has fewer entries.
        return position == DEFAULT_PAGE_COUNT ? TYPE_DELETE : TYPE_EMOJI;
    }

    private static class ExtViewHolder extends RecyclerView.ViewHolder {

        private final TextView emoji;
        private final Callbacks mCallbacks;

        private static ExtViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_emoji, parent);
            return new ExtViewHolder(v, callbacks);
        }

        private ExtViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            emoji = (TextView)itemView.findViewById(R.id.tv_emoji);
        }

        private void bind(final int position){
            // Guards against positions past the end of EMOJIS. Character.toChars turns the int
            // code point into one char, or into a surrogate pair for values above 0xFFFF, so an
            // emoji outside the basic plane still becomes a single glyph.
            if (ChatConfig.EMOJIS.length > position){
                emoji.setText(new String(Character.toChars(ChatConfig.EMOJIS[position])));
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same bound check as above, so a cell past the array's end takes taps but
                    // reports nothing.
                    if (position < ChatConfig.EMOJIS.length)
                        mCallbacks.onEmojiItemClick(ChatConfig.EMOJIS[position]);
                }
            });
        }
    }

    private static class DeleteViewHolder extends RecyclerView.ViewHolder {

        private final Callbacks mCallbacks;

        private static DeleteViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context mContext = parent.getContext();
            View v = FixCoreView.getScaledLayout(mContext, R.layout.item_chat_emoji_delete, parent);
            return new DeleteViewHolder(v, callbacks);
        }

        private DeleteViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
        }

        private void bind(){
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mCallbacks.requestDelete();
                }
            });
        }
    }

    /**
     * Emoji taps arrive as the int code point from EMOJIS, and delete taps arrive with no
     * argument.
     */
    public interface Callbacks {
        void onEmojiItemClick(int emoji);
        void requestDelete();
    }


}
