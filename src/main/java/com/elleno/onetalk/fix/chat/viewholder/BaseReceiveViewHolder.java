package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;

/**
 * Builds received-message rows by inflating the shared receive frame and then inflating a
 * message-specific layout into its container. The frame is returned, so holders can look up views
 * from both layouts.
 */
public class BaseReceiveViewHolder extends BaseChatViewHolder {

    public static View getBaseView(ViewGroup parent, int layoutId) {
        View base = FixCoreView.getScaledLayout(
                parent.getContext(), R.layout.item_chat_base_receive, parent);
        FixCoreView.getScaledLayout(parent.getContext(), layoutId,
                (ViewGroup) base.findViewById(R.id.container), true);

        return base;
    }

    public BaseReceiveViewHolder(View itemView, boolean isShowName, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowName, callbacks);
    }

}
