/*
 * Renders a received text message in a bubble. The private constructor gives the text view the
 * read-bubble background and no markdown parser. The protected constructor, used by subclasses,
 * skips that background, can apply the reference layout, and takes a markdown object. bind then
 * chooses between parsed markdown, the raw content or a fixed placeholder, and wires click and
 * long-click on the text.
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
import com.elleno.onetalk.util.AppPack;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonDrawable;

public class MsgReceiveViewHolder extends BaseReceiveViewHolder {

    private final TextView content;
    /**
     * Markdown parser handed to AppPack.parseMd; when it is null, messages are never parsed.
     */
    private final Object mdInstance;

    public static MsgReceiveViewHolder newInstance(ViewGroup viewGroup, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        return new MsgReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_msg_receive), showNickname, callbacks);
    }

    private MsgReceiveViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(view, showNickname, callbacks);
        content = (TextView) view.findViewById(R.id.tv_content);

        // Padding is read before the background swap and put back right after it, so the layout's
        // inset survives the new bubble.
        int paddingLeft = content.getPaddingLeft();
        int paddingRight = content.getPaddingRight();
        int paddingTop = content.getPaddingTop();
        int paddingBottom = content.getPaddingBottom();
        Drawable drawable = AppUtil.getResDrawable(view.getResources(), R.drawable.chat_bubble_read);
        AppUtil.setBackgroundDrawable(content, new ButtonDrawable(drawable));
        content.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom); // setBackgroundDrawable 会重置padding

        mdInstance = null;
    }

    /**
     * Used by subclasses, which choose the reference layout and the parser; no bubble background
     * is set on this path.
     */
    protected MsgReceiveViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks, boolean isRef, Object markdown) {
        super(view, showNickname, callbacks);
        content = (TextView) view.findViewById(R.id.tv_content);

        if (isRef) MessageRef.setContentLayout(content);
        mdInstance = markdown;
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean inSelectingMode, boolean isSelected) {
        super.bind(adapter, info, inSelectingMode, isSelected);
        CharSequence cs = null;
        // Parsing happens only with a parser, ctype 16 and non-null content; for example, ctype 16
        // with a null parser falls through and shows the raw content.
        if (mdInstance != null && info.getCtype() == 16) {
            if (info.getContent() != null) {
                cs = AppPack.parseMd(mdInstance, info.getContent());
            }
        }
        // When parsing produced nothing, ctype 0 or 16 shows the raw content and any other ctype
        // shows the fixed placeholder text.
        content.setText(cs == null ? (info.getCtype() == 0 || info.getCtype() == 16 ? info.getContent() : "暂不支持此消息") : cs);
        // Receive rows pass false here; the send row passes true.
        AutoLinkSpan.updateUrlSpan(content, false);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onMsgClick(info); // 文本
            }
        });
        registerLongClickEvent(content, info, inSelectingMode);
    }

}
