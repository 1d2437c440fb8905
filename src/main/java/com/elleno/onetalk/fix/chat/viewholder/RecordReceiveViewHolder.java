/*
 * Shows a received record card with a title and content text inside a bubble laid out
 * horizontally. The constructor fixes the bubble orientation and gives the panel a ButtonColor
 * background. bind fills both texts from the message and routes taps on the panel to
 * onRecordClick.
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
import com.elleno.view.ButtonColor;

public class RecordReceiveViewHolder extends BaseReceiveViewHolder {

    /**
     * The tappable card area that carries the background, the click and the long-click.
     */
    private final View panel;

    private final TextView title;

    private final TextView content;

    public static RecordReceiveViewHolder newInstance(ViewGroup viewGroup, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        return new RecordReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_record), showNickname, callbacks);
    }

    private RecordReceiveViewHolder(View view, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(view, showNickname, callbacks);

        panel = view.findViewById(R.id.ll_panel);
        title = (TextView) view.findViewById(R.id.tv_title);
        content = (TextView) view.findViewById(R.id.tv_content);

        ((BubbleLayout) view.findViewById(R.id.bubble)).setOrientation(LinearLayout.HORIZONTAL);

        // The send row uses this same layout and differs only in setting orientation VERTICAL where
        // this one sets HORIZONTAL. Padding is captured before the background swap so the ButtonColor cannot
        // alter it.
        int paddingLeft = panel.getPaddingLeft();
        int paddingRight = panel.getPaddingRight();
        int paddingTop = panel.getPaddingTop();
        int paddingBottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonColor());
        panel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom); // setBackgroundDrawable 会重置padding
    }

    @Override
    public void bind(ChatAdapter adapter, final ChatInfo info, boolean inSelectingMode, boolean isSelected) {
        super.bind(adapter, info, inSelectingMode, isSelected);
        // Title and content come straight from the message and are passed to setText unchanged.
        title.setText(info.getTitle());
        content.setText(info.getContent());
        // A new listener per bind captures this bind's info.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is forwarded only when callbacks were supplied and the message has
                // extras; otherwise it does nothing.
                if (callbacks != null && info.getExtras() != null) {
                    callbacks.onRecordClick(info);
                }
            }
        });
        // Long-click is registered on the same panel as the tap, with the current selecting-mode
        // flag.
        registerLongClickEvent(panel, info, inSelectingMode);
    }

}
