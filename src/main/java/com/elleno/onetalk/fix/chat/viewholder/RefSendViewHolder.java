/*
 * Extends the sent text row with a quoted-message panel. After the parent sets the reply text,
 * bind resolves who wrote the quoted message. It lets MessageRef.render fill the name,
 * description, icon and image views, and attaches click and long-click to the quote panel.
 * onViewRecycled clears those views again before reuse.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

public class RefSendViewHolder extends MsgSendViewHolder implements ViewRecycled {

    private final View mllMsgRef;
    private final TextView mTvName;
    private final TextView mTvDesc;
    private final ImageView mIvIcon;
    private final ImageView mIvImg;

    public static RefSendViewHolder newInstance(ViewGroup viewGroup, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        return new RefSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_ref_send), showNickname, callbacks);
    }

    private RefSendViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        // true applies the reference layout to the text view instead of the send-bubble
        // background.
        super(view, showNickname, callbacks, true);
        mllMsgRef = view.findViewById(R.id.ll_msg_ref);
        mTvName = (TextView) view.findViewById(R.id.tv_name);
        mTvDesc = (TextView) view.findViewById(R.id.tv_desc);
        mIvIcon = (ImageView) view.findViewById(R.id.iv_icon);
        mIvImg = (ImageView) view.findViewById(R.id.iv_img);
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean inSelectingMode, boolean isSelected) {
        super.bind(adapter, info, inSelectingMode, isSelected);
        mllMsgRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ref is looked up when the tap happens and its "cid" goes to onRefClick.
                JsonModal ref = info.getRef();
                callbacks.onRefClick(ref.optString("cid"));
            }
        });
        // A null ref is not handled, so only messages with a ref may be bound here.
        JsonModal ref = info.getRef();
        String from = ref.optString("from");
        String origin = ref.optString("origin");

        // An origin selects TeamUtil.getFullName(origin, from); without one, the first element of
        // the adapter's member entry for from becomes the name.
        String sender = origin != null ? TeamUtil.getFullName(origin, from) : adapter.getMember(from)[0].toString();
        // Send rows pass 1; the receive row passes 2.
        MessageRef.render(1, ref, sender, mTvName, mTvDesc, mIvIcon, mIvImg);
        registerLongClickEvent(mllMsgRef, info, inSelectingMode);
    }

    @Override
    public void onViewRecycled() {
        // Undoes what render set so the next bind starts from empty views.
        MessageRef.clear(mTvName, mTvDesc, mIvIcon, mIvImg);
    }

}
