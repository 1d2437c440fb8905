/*
 * Binds an outgoing link message as a card with a title and summary, on the send-side base holder.
 * The constructor stacks the bubble vertically and sets a ButtonColor background on the panel
 * while keeping its padding. bind fills the text and sends taps to the news callback with the
 * message title.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.BubbleLayout;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonColor;

public class UrlSendViewHolder extends BaseSendViewHolder {

    public static UrlSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                               ChatContentAdapter.Callbacks callbacks) {
        return new UrlSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_url),
                isShowNickname, callbacks);
    }

    private final View panel;
    private final TextView title;
    private final TextView content;

    private UrlSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        panel = itemView.findViewById(R.id.ll_panel);
        title = itemView.findViewById(R.id.tv_title);
        content = itemView.findViewById(R.id.tv_content);

        BubbleLayout bubble = itemView.findViewById(R.id.bubble);
        // Vertical here, while the receive-side holder uses horizontal for the same layout.
        bubble.setOrientation(LinearLayout.VERTICAL);

        // setting the background may reset the padding, so keep and restore it
        int left = panel.getPaddingLeft();
        int right = panel.getPaddingRight();
        int top = panel.getPaddingTop();
        int bottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonColor());
        panel.setPadding(left, top, right, bottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        title.setText(info.getTitle());
        content.setText(info.getContent());

        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No action is taken when the callbacks or the extras are missing.
                if (callbacks != null && info.getExtras() != null) {
                    JsonModal extras = info.getExtras();
                    // id takes priority over url; url is read only when optString gives null for
                    // id.
                    String url = extras.optString("id");
                    if (url == null) {
                        url = extras.optString("url");
                    }
                    callbacks.onNewsClick(url, info.getTitle());
                }
            }
        });

        // Registered after the click listener, so the panel responds to both a tap and a long
        // press.
        registerLongClickEvent(panel, info, isSelecting);
    }
}
