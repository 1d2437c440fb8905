/*
 * Binds an incoming cloud-share card. The message extras are converted into a
 * StorageEntryShareInfo, which fills the title, the expiry line, the optional extraction code and
 * the sharer name. A tap passes that share info to onCloudShareClick. The constructor gives the
 * panel a ButtonColor background and keeps its padding. When the extras are null, bind sets none
 * of the fields or the click listener, and only the long-press handler is registered.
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

public class CloudShareReceiveViewHolder extends BaseReceiveViewHolder {

    public static CloudShareReceiveViewHolder newInstance(ViewGroup parent, boolean isChatRoom, ChatContentAdapter.Callbacks callbacks) {
        return new CloudShareReceiveViewHolder(getBaseView(parent, R.layout.content_chat_cloud_share_receive), isChatRoom, callbacks);
    }

    private final TextView title;
    private final TextView expired;
    private final TextView token;
    private final TextView sharerName;
    private final View panel;

    private CloudShareReceiveViewHolder(View itemView, boolean isChatRoom, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isChatRoom, callbacks);
        panel = itemView.findViewById(R.id.ll_panel);
        title = itemView.findViewById(R.id.tv_title);
        expired = itemView.findViewById(R.id.tv_expired);
        token = itemView.findViewById(R.id.tv_token);
        sharerName = itemView.findViewById(R.id.tv_sharerName);
        // The padding is saved first because setting a background drawable can replace the view's
        // padding with the drawable's own. It is put back right after.
        int paddingLeft = panel.getPaddingLeft();
        int paddingRight = panel.getPaddingRight();
        int paddingTop = panel.getPaddingTop();
        int paddingBottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonColor());
        panel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void bind(ChatAdapter adapter, final ChatInfo info, boolean selecting, boolean isSelected) {
        super.bind(adapter, info, selecting, isSelected);
        JsonModal md = info.getExtras();
        if (md != null) {
            final StorageEntryShareInfo shareInfo = md.toClass(StorageEntryShareInfo.class);
            //以下为显示面板
            title.setText(shareInfo.getTitle());
            // An expiry of -1 means the share never expires, and the line reads "永久有效"
            // (permanently valid).
            if (shareInfo.getExpired() == -1) {
                expired.setText("永久有效");
            } else {
                //时间格式化 shareInfo.getExpired()
                String txt = String.format(Locale.US, "%tY-%<tm-%<td %<tH:%<tM到期", shareInfo.getExpired());
                expired.setText(txt);
            }
            // Only a null code hides the line. An empty code still shows the "提取码：" (extraction
            // code) label with nothing after it.
            if (shareInfo.getAuthCode() == null) {
                token.setVisibility(View.GONE);
            } else {
                token.setText(String.format("提取码：%s", shareInfo.getAuthCode()));
                token.setVisibility(View.VISIBLE);
            }
            sharerName.setText(String.format("分享者：%s", shareInfo.getSharerName()));
            //以上为显示面板
            // 设置panel的事件：
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onCloudShareClick(shareInfo);
                }
            });
        }
        // This runs whether or not the extras were present, so long-press works even on a card
        // left unfilled.
        registerLongClickEvent(panel, info, selecting);
    }
}
