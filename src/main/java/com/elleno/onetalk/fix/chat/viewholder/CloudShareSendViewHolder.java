/*
 * Renders an outgoing chat message whose extras describe a shared storage entry, showing its
 * title, expiry, optional code and sharer name in one panel. newInstance inflates the layout
 * through the base class's getBaseView. The private constructor caches the child views and styles
 * the panel once. bind runs the base bind first, then fills the views each time the holder is
 * reused, and sends taps on the panel to the adapter callbacks.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonColor;

import java.util.Locale;

public class CloudShareSendViewHolder extends BaseSendViewHolder {
    private final View panel;
    private final TextView title;
    private final TextView expired;
    private final TextView token;
    private final TextView sharerName;

    public static CloudShareSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new CloudShareSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_cloud_share_send), isShowNickname, callbacks);
    }

    private CloudShareSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        panel =  itemView.findViewById(R.id.ll_panel);
        title = (TextView) itemView.findViewById(R.id.tv_title);
        expired = (TextView) itemView.findViewById(R.id.tv_expired);
        token = (TextView) itemView.findViewById(R.id.tv_token);
        sharerName = (TextView) itemView.findViewById(R.id.tv_sharerName);
        // Padding is read before the new background is applied and restored right after, because
        // setting a background drawable can replace a view's padding with the drawable's own.
        int left = panel.getPaddingLeft(), right = panel.getPaddingRight();
        int top = panel.getPaddingTop(), bottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonColor());
        panel.setPadding(left, top, right, bottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        // With no extras the share views are left unchanged and no click listener is set, but the
        // long-click registration at the end still runs.
        JsonModal extras = info.getExtras();
        if (extras != null) {
            final StorageEntryShareInfo shareInfo = extras.toClass(StorageEntryShareInfo.class);
            title.setText(shareInfo.getTitle());
            // An expiry of -1 gets a fixed label instead of a date. Any other value is formatted
            // as epoch milliseconds in the default time zone, with each <-flag reusing the same
            // argument, giving year-month-day hour:minute followed by a suffix.
            if (shareInfo.getExpired() == -1L) {
                expired.setText("永久有效");
            } else {
                expired.setText(String.format(Locale.US, "%tY-%<tm-%<td %<tH:%<tM到期", shareInfo.getExpired()));
            }
            // Only a null code hides the row; an empty code still shows it, with just the prefix.
            if (shareInfo.getAuthCode() == null) {
                token.setVisibility(View.GONE);
            } else {
                token.setVisibility(View.VISIBLE);
                token.setText(String.format("提取码：%s", shareInfo.getAuthCode()));
            }
            sharerName.setText(String.format("分享者：%s", shareInfo.getSharerName()));
            // The listener captures this bind's shareInfo, so each rebind replaces it with the
            // listener for the new message.
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onCloudShareClick(shareInfo);
                }
            });
        }
        registerLongClickEvent(panel, info, isSelecting);
    }
}
