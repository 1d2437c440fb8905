/*
 * Sets up and binds the shared frame for outgoing chat rows. The static getBaseView builds a
 * common send layout and places a type-specific layout inside it, and subclasses pass that
 * combined view to their constructors. bind first lets the parent class bind the row. It then
 * shows a failure icon, a progress spinner or a read badge depending on the message status. It
 * also wires the error icon and the badge to the resend and read-detail callbacks.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;

public class BaseSendViewHolder extends BaseChatViewHolder {

    public static View getBaseView(ViewGroup parent, int itemTypeId) {
        View base = FixCoreView.getScaledLayout(parent.getContext(), R.layout.item_chat_base_send, parent);
        // The type-specific layout goes inside the base layout's container, and the outer base
        // view is returned, so subclasses find their own view ids through it.
        FixCoreView.getScaledLayout(parent.getContext(), itemTypeId, (ViewGroup)base.findViewById(R.id.container), true);
        return base;
    }

    private final ProgressBar progressBar;
    private final ImageView error;
    private final TextView readTip;

    public BaseSendViewHolder(View itemView, boolean isChatRoom, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isChatRoom, callbacks);
        progressBar = itemView.findViewById(R.id.pb_status);
        error = itemView.findViewById(R.id.iv_error);
        readTip = itemView.findViewById(R.id.tv_read_tip);
    }

    /**
     * An empty string shows a light-gray check mark on the "all read" background. Any other string
     * shows on the numeric background, and anything longer than three characters becomes "99+".
     * For example, "999" stays as it is, but "1000" shows "99+". txt must not be null because
     * length() is called on it.
     */
    private void setReadTip(String txt){
        if (txt.length() == 0){
            readTip.setBackground(AppUtil.getResDrawable(readTip.getResources(), R.drawable.chat_read_tip_bg_all));
            readTip.setTextColor(Color.LTGRAY);
            readTip.setText("✔");
            return;
        }
        readTip.setBackground(AppUtil.getResDrawable(readTip.getResources(), R.drawable.chat_read_tip_bg_num));
        readTip.setTextColor(-14908717);
        if (txt.length() > 3){
            txt = "99+";
        }
        readTip.setText(txt);
    }

    public void bind(ChatAdapter adapter, final ChatInfo info, boolean selecting, boolean isSelected) {
        super.bind(adapter, info, selecting, isSelected);
        // Statuses 2 and 1 share the delivered branch, 0 is failed and -1 is sending. Any other
        // status changes none of the three views, so they keep what the last binding of this
        // holder set.
        switch (info.getStatus()) {
            case 2:
            case 1:
                error.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // The read badge appears only when ack is 1. Otherwise it is hidden, even for a
                // delivered message.
                if (info.getAck() == 1){
                    // Bot members count as readers. For example, ack_num 3 with 1 bot gives total
                    // 4: this shows the check mark if ack_all is 4 and shows "4" otherwise. The
                    // zero test runs first, so a total of 0 shows a blank badge even in a private
                    // chat, where any nonzero total shows the check mark.
                    int total = info.getAck_num() + adapter.getBotMembersCount();
                    if (total == 0) {
                        setReadTip(" ");
                    }else if (total == info.getAck_all() || adapter.isPrivate()) {
                        setReadTip("");
                    }else {
                        setReadTip(String.valueOf(total));
                    }
                    readTip.setVisibility(View.VISIBLE);
                }else {
                    readTip.setVisibility(View.GONE);
                }
                break;
            case 0: // Failed
                error.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                readTip.setVisibility(View.GONE);
                break;
            case -1: // Sending
                error.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                readTip.setVisibility(View.GONE);
                break;
        }
        // Both listeners are replaced on every bind so that they capture the current info rather
        // than the row this holder showed before.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onResend(info);
                }
            }
        });
        readTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onReadClick(info);
                }
            }
        });
    }
}
