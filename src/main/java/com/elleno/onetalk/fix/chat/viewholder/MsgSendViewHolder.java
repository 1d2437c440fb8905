/*
 * Renders a sent text message. The private constructor puts the send-bubble background on the text
 * view and keeps its padding. The protected constructor, used by subclasses, leaves the background
 * alone and can apply the reference layout. bind shows the raw content for ctype 0 or 16 and a
 * fixed placeholder otherwise, with no markdown step, and wires click and long-click on the text.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.chat.AutoLinkSpan;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonDrawable;

public class MsgSendViewHolder extends BaseSendViewHolder {

    private final TextView content;

    public static MsgSendViewHolder newInstance(ViewGroup viewGroup, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        return new MsgSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_msg_send), showNickname, callbacks);
    }

    private MsgSendViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(view, showNickname, callbacks);
        content = (TextView) view.findViewById(R.id.tv_content);

        // Padding is saved before the background change and restored afterwards so the bubble
        // keeps the layout's inset.
        int paddingLeft = content.getPaddingLeft();
        int paddingRight = content.getPaddingRight();
        int paddingTop = content.getPaddingTop();
        int paddingBottom = content.getPaddingBottom();
        Drawable drawable = AppUtil.getResDrawable(view.getResources(), R.drawable.chat_bubble_send);
        AppUtil.setBackgroundDrawable(content, new ButtonDrawable(drawable));
        content.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom); // setBackgroundDrawable 会重置padding
    }

    protected MsgSendViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks, boolean isRef) {
        super(view, showNickname, callbacks);
        content = (TextView) view.findViewById(R.id.tv_content);
        // Only the reference layout is applied on this path; no bubble background is set.
        if (isRef) MessageRef.setContentLayout(content);
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean inSelectingMode, boolean isSelected) {
        super.bind(adapter, info, inSelectingMode, isSelected);
        // For example, ctype 16 is shown as raw content here, whereas the receive holder parses it
        // when it has a parser.
        content.setText(info.getCtype() == 0 || info.getCtype() == 16 ? info.getContent() : "暂不支持此消息");
        // Send rows pass true here; the receive row passes false.
        AutoLinkSpan.updateUrlSpan(content, true);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onMsgClick(info); // 文本
            }
        });
        registerLongClickEvent(content, info, inSelectingMode);
    }

}
