/*
 * Binds an incoming bot message row that may carry a collapsible section of thinking text. bind
 * reads "thinking", "hidden" and "status" from the message's extras JSON, and the section shows
 * only when the thinking text is non-empty. Tapping the section header flips the "hidden" flag and
 * writes it back into the extras. Because of that write-back, the open or closed state survives
 * rebinding, since the next bind reads the same flag.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.MessageBot;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;

public class BotReceiveViewHolder extends MsgReceiveViewHolder {

    public static BotReceiveViewHolder newInstance(ViewGroup parent, boolean isChatRoom, ChatContentAdapter.Callbacks callbacks, Object md) {
        return new BotReceiveViewHolder(getBaseView(parent, R.layout.content_chat_bot_receive), isChatRoom, callbacks, md);
    }

    private final TextView mTvTips;
    private final TextView mTvButton;
    private final View mllMsgBot;
    private final View mllBotThink;
    private final ImageView mIvArrow;

    private BotReceiveViewHolder(View itemView, boolean isChatRoom, ChatContentAdapter.Callbacks callbacks, Object md) {
        super(itemView, isChatRoom, callbacks, false, md);

        MessageBot.setContentLayout(itemView);
        mllMsgBot = itemView.findViewById(R.id.ll_msg_bot);
        mllBotThink = itemView.findViewById(R.id.ll_bot_think);
        mTvButton = itemView.findViewById(R.id.tv_button);
        mIvArrow = itemView.findViewById(R.id.iv_arrow);
        mTvTips = itemView.findViewById(R.id.tv_tips);

        // The arrow icon is tinted once here with the page cell value color. Later image changes
        // in bind keep this filter.
        int toColor = AppUtil.getResColor(itemView.getResources(), R.color.page_cell_value);
        mIvArrow.setColorFilter(toColor);
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean selecting, boolean isSelected) {
        super.bind(adapter, info, selecting, isSelected);
        JsonModal md = info.getExtras();
        String aiThinking = null;
        if (md != null) {
            aiThinking = md.optString("thinking");
        }
        // isEmpty covers both null extras, where aiThinking stays null, and a missing or empty
        // key. So in the else branch md is known to be non-null.
        if (TextUtils.isEmpty(aiThinking)) {
            mllMsgBot.setVisibility(View.GONE);
        } else {
            boolean hidden = md.optBoolean("hidden");
            // A status of 200 marks the thinking as finished. Until then the header reads "思考中"
            // (thinking), and the arrow stays hidden because toggling is not allowed yet.
            boolean isFinished = md.optInt("status") == 200;
            mTvButton.setText(isFinished ? "已完成思考" : "思考中");
            // hidden true gives a down arrow with the text collapsed, and false gives an up arrow
            // with the text shown.
            mIvArrow.setImageResource(hidden ? R.drawable.arrow_down : R.drawable.arrow_up);
            mIvArrow.setVisibility(isFinished ? View.VISIBLE : View.GONE);
            mTvTips.setText(aiThinking.trim());
            mTvTips.setVisibility(hidden ? View.GONE : View.VISIBLE);
            mllMsgBot.setVisibility(View.VISIBLE);
        }
        // The listener is set even when the section is gone, and it reads the extras again at tap
        // time so it sees the latest status.
        mllBotThink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                JsonModal md = info.getExtras();
                if (md.optInt("status") != 200) return; /*未完成不做任何反应*/
                boolean hidden = !md.optBoolean("hidden");
                // The flipped value is stored in the message's extras rather than in the holder.
                // For example, hidden false becomes true after a tap, which shows a down arrow and
                // hides the text, and a later rebind keeps it collapsed.
                md.put("hidden", hidden);
                mIvArrow.setImageResource(hidden ? R.drawable.arrow_down : R.drawable.arrow_up);
                mTvTips.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        });
    }
}
