/*
 * Binds an incoming row whose content text is shown on a tappable panel with a received-bubble
 * background. The constructor puts a ButtonDrawable wrapping the read-bubble drawable behind the
 * panel. A tap reads the "eid" value from the message extras and hands it to onCalendarClick.
 * Long-press handling is attached to the same panel.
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

public class CalendarReceiveViewHolder extends BaseReceiveViewHolder {

    public static CalendarReceiveViewHolder newInstance(ViewGroup parent, boolean isChatRoom, ChatContentAdapter.Callbacks callbacks) {
        return new CalendarReceiveViewHolder(getBaseView(parent, R.layout.content_chat_calendar_receive), isChatRoom, callbacks);
    }

    private final TextView name;
    private final View panel;

    private CalendarReceiveViewHolder(View itemView, boolean isChatRoom, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isChatRoom, callbacks);
        panel = itemView.findViewById(R.id.ll_calendar_panel);
        name = itemView.findViewById(R.id.tv_name);
        // The padding is saved first because setting a background drawable can replace the view's
        // padding with the drawable's own. It is put back right after.
        int left = panel.getPaddingLeft();
        int right = panel.getPaddingRight();
        int top = panel.getPaddingTop();
        int bottom = panel.getPaddingBottom();
        Drawable normal = AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_read);
        AppUtil.setBackgroundDrawable(panel, new ButtonDrawable(normal));
        panel.setPadding(left, top, right, bottom);
    }

    public void bind(ChatAdapter adapter, final ChatInfo info, boolean selecting, boolean isSelected) {
        super.bind(adapter, info, selecting, isSelected);
        // The message content fills the name text. The id used on tap comes separately from the
        // extras.
        name.setText(info.getContent());
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsonModal md = info.getExtras();
                String shareUid = null;
                // The local variable named shareUid holds the "eid" value here. With null extras,
                // or a missing or empty "eid", the tap does nothing.
                if (md != null) {
                    shareUid = md.optString("eid");
                }
                if (TextUtils.isEmpty(shareUid)) {
                    return;
                }
                callbacks.onCalendarClick(shareUid);
            }
        });
        // The panel gets its own long-press registration with the current selecting flag, because
        // it takes touches itself.
        registerLongClickEvent(panel, info, selecting);
    }
}
