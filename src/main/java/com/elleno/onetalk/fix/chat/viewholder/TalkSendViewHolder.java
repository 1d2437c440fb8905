/*
 * Binds an outgoing call-record chat message. The message's extras choose an audio or video icon
 * and a status label, and tapping the bubble asks the adapter callbacks to start a call of the
 * same kind. newInstance wraps the call-record layout in the base item view. The constructor gives
 * the bubble its send-side background. bind runs the base binding first, then fills the text and
 * wires the click and long-click handlers.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonDrawable;

public class TalkSendViewHolder extends BaseSendViewHolder {

    public static TalkSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                               ChatContentAdapter.Callbacks callbacks) {
        return new TalkSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_talk_send),
                isShowNickname, callbacks);
    }

    private final View panel;
    private final TextView content;
    private final ImageView icon;

    private TalkSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        panel = itemView.findViewById(R.id.ll_cv_panel);
        content = itemView.findViewById(R.id.tv_content);
        icon = itemView.findViewById(R.id.iv_icon);

        // setting the background may reset the padding, so keep and restore it
        int left = panel.getPaddingLeft();
        int right = panel.getPaddingRight();
        int top = panel.getPaddingTop();
        int bottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonDrawable(
                AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_send)));
        panel.setPadding(left, top, right, bottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        final JsonModal extras = info.getExtras();
        // Without extras there is no status or call kind, so a fixed video-call label and the
        // video icon are shown.
        if (extras == null) {
            content.setText("视频聊天");
            icon.setImageResource(R.drawable.chat_content_talk_video_receive);
        } else {
            int status = extras.optInt("status");
            boolean isAudio = extras.optBoolean("isAudio");
            icon.setImageResource(isAudio ? R.drawable.chat_content_talk_audio_receive
                    : R.drawable.chat_content_talk_video_receive);
            // Codes 1, 2 and 4 use their first label when info.isSelf() is true, while code 3
            // swaps the order. Code 0 shows the message's own content. Any other code leaves the
            // text set by an earlier bind of this reused holder.
            switch (status) {
                case 2:
                    content.setText(info.isSelf() ? "对方未接受" : "未接受");
                    break;
                case 1:
                    content.setText(info.isSelf() ? "对方已拒绝" : "已拒绝");
                    break;
                case 4:
                    content.setText(info.isSelf() ? "对方繁忙中" : "繁忙中");
                    break;
                case 3:
                    content.setText(info.isSelf() ? "已取消" : "对方已取消");
                    break;
                case 0:
                    content.setText(info.getContent());
                    break;
            }
        }
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does nothing for messages without extras; otherwise the isAudio flag is
                // passed on to choose the call kind.
                if (extras != null)
                    callbacks.onTalkClick(extras.optBoolean("isAudio"));
            }
        });

        // Long-click is registered on the same panel after the click listener, with isSelecting
        // passed through to the base class.
        registerLongClickEvent(panel, info, isSelecting);
    }
}
