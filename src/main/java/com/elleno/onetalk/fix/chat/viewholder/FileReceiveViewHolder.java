/*
 * Shows an incoming file message as a bubble labelled with the message content. A tap passes the
 * url from the message extras to the adapter callbacks. The constructor styles the panel once with
 * the read-bubble drawable, and bind sets the text and both listeners on every reuse.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonDrawable;

public class FileReceiveViewHolder extends BaseReceiveViewHolder {
    private final View panel;
    private final TextView fileName;

    public static FileReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new FileReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_file_receive), isShowNickname, callbacks);
    }

    private FileReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        panel =  itemView.findViewById(R.id.ll_file_panel);
        fileName = (TextView) itemView.findViewById(R.id.tv_file_name);
        // Padding is saved before the ButtonDrawable background is set and put back afterwards,
        // because a background drawable can override the panel's own padding.
        int left = panel.getPaddingLeft(), right = panel.getPaddingRight();
        int top = panel.getPaddingTop(), bottom = panel.getPaddingBottom();
        Drawable drawable = AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_read);
        AppUtil.setBackgroundDrawable(panel, new ButtonDrawable(drawable));
        panel.setPadding(left, top, right, bottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        fileName.setText(info.getContent());
        // Extras and url are looked up when the panel is tapped, not when it is bound. A null
        // extras object or an empty url makes the tap do nothing.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonModal extras = info.getExtras();
                if(extras ==null ) {return;}
                String url = extras.optString("url");
                if (TextUtils.isEmpty(url)) { return; }
                callbacks.onFileClick(url);
            }
        });
        // Long-press on the same panel goes through the base class with this bind's selection
        // flag, so it is re-registered on every bind.
        registerLongClickEvent(panel, info, isSelecting);
    }
}
