/*
 * Shows a received call record as an icon plus a status line in a read-bubble panel. bind reads
 * "status" and "isAudio" from the message extras to choose the icon and the text. isSelf picks
 * between the two wordings of each status. A tap forwards the call type to onTalkClick.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.drawable.Drawable;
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

public class TalkReceiveViewHolder extends BaseReceiveViewHolder {

    /**
     * The bubble panel that carries the background, the tap and the long-click.
     */
    private final View panel;

    private final TextView content;

    private final ImageView icon;

    public static TalkReceiveViewHolder newInstance(ViewGroup viewGroup, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        return new TalkReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_talk_receive), showNickname, callbacks);
    }

    private TalkReceiveViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(view, showNickname, callbacks);
        panel = view.findViewById(R.id.ll_cv_panel);
        content = (TextView) view.findViewById(R.id.tv_content);
        icon = (ImageView) view.findViewById(R.id.iv_icon);

        // Padding is saved before the ButtonDrawable background is set and restored after, since
        // setting the background resets it.
        int paddingLeft = panel.getPaddingLeft();
        int paddingRight = panel.getPaddingRight();
        int paddingTop = panel.getPaddingTop();
        int paddingBottom = panel.getPaddingBottom();
        Drawable drawable = AppUtil.getResDrawable(view.getResources(), R.drawable.chat_bubble_read);
        AppUtil.setBackgroundDrawable(panel, new ButtonDrawable(drawable));
        panel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom); // setBackgroundDrawable 会重置padding
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean inSelectingMode, boolean isSelected) {
        super.bind(adapter, info, inSelectingMode, isSelected);
        final JsonModal extras = info.getExtras();
        // Without extras the row falls back to fixed text and the video icon, and the tap below
        // does nothing.
        if (extras == null) {
            content.setText("视频聊天");
            icon.setImageResource(R.drawable.chat_content_talk_video_receive);
        } else {
            int status = extras.optInt("status");
            boolean isAudio = extras.optBoolean("isAudio");
            // true selects the audio icon; false selects the video icon.
            icon.setImageResource(isAudio ? R.drawable.chat_content_talk_audio_receive : R.drawable.chat_content_talk_video_receive);
            // Statuses 1 to 4 each have a pair of fixed strings, and the first is used when isSelf
            // is true; for example, status 2 with isSelf false shows the second string. Status 0
            // shows the message content. Any other value matches no case, so the text keeps
            // whatever it held before.
            switch (status) {
                case 1:
                    content.setText(info.isSelf() ? "对方已拒绝" : "已拒绝");
                    break;
                case 2:
                    content.setText(info.isSelf() ? "对方未接受" : "未接受");
                    break;
                case 3:
                    content.setText(info.isSelf() ? "已取消" : "对方已取消");
                    break;
                case 4:
                    content.setText(info.isSelf() ? "对方繁忙中" : "繁忙中");
                    break;
                case 0:
                    content.setText(info.getContent());
                    break;
            }
        }
        // The listener captures this bind's extras, so a tap always refers to the message now
        // shown.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extras != null) {
                    // isAudio is read from the captured extras at tap time and is the only value
                    // passed on.
                    callbacks.onTalkClick(extras.optBoolean("isAudio"));
                }
            }
        });
        // Long-click goes on the same panel as the tap, with the current selecting-mode flag.
        registerLongClickEvent(panel, info, inSelectingMode);
    }

}
