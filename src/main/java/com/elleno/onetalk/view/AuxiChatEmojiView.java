/*
 * Builds a seven-column emoji grid inside a host FixCoreView and forwards the adapter's emoji and
 * delete callbacks to whatever listener the host sets. onLoad has to run with a FixCoreView first;
 * otherwise it returns null and invalidateEmojiPanel has no adapter to refresh.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.fix.chat.ChatEmojiAdapter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

public class AuxiChatEmojiView implements AuxiPort,
        ChatEmojiAdapter.Callbacks {
    private FixCoreView core;

    @Override
    public View onLoad(Object user, int cw, int ch, JsonModal cfg) {
        if (user instanceof FixCoreView) {
            core = (FixCoreView) user;
        }
        if (core == null) return null;
        View view = core.getScaledLayout(R.layout.auxi_chat_emoji);
        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_emoji);
        mRecyclerView.setLayoutManager(new GridLayoutManager(core.main, 7));
        mRecyclerView.setHasFixedSize(true);
        // Splits the screen width left over by seven 30-unit cells into eight equal gaps: two
        // edges and six between cells. For example, on a 1080 screen with 30 scaling to 90,
        // (1080-630)/8=56.
        int space1 = CoreActivity.SCREEN_WIDTH-core.getScaledSize(30)*7;
        int columnSpacing = space1/8;
        mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(
                columnSpacing, 7, 5, core.getScaledSize(30), true));
        mRecyclerView.setAdapter(mChatEmojiAdapter = new ChatEmojiAdapter(this));
        return view;
    }

    private ChatEmojiAdapter mChatEmojiAdapter;
    public void invalidateEmojiPanel() {
        mChatEmojiAdapter.notifyDataSetChanged();
    }

    private ChatEmojiAdapter.Callbacks mListener;
    public void setOnChatEmojiItemClickListener(ChatEmojiAdapter.Callbacks listener) {
        mListener = listener;
    }
    /**
     * With no listener set, emoji taps and delete requests are dropped.
     */
    @Override
    public void onEmojiItemClick(int unicodeRawValue) {
        if (mListener != null) {
            mListener.onEmojiItemClick(unicodeRawValue);
        }
    }
    @Override
    public void requestDelete() {
        if (mListener != null) {
            mListener.requestDelete();
        }
    }
}
