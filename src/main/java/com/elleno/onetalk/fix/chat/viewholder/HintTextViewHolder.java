/*
 * Shows a hint line in the chat list, built from either a HintInfo or a ChatInfo. For a recall
 * notice sent by the current member within the last hour, the chat bind appends a tappable suffix
 * that posts the recalled text back to the input. Unlike the other holders, it extends
 * RecyclerView.ViewHolder directly and takes no adapter callbacks.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.HintInfo;
import com.elleno.onetalk.util.TeamUtil;
import com.elleno.util.JsonModal;

public class HintTextViewHolder extends RecyclerView.ViewHolder {
    private final TextView text;

    public static HintTextViewHolder newInstance(ViewGroup viewGroup) {
        View itemView = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_chat_hint_text, viewGroup);
        return new HintTextViewHolder(itemView);
    }

    private HintTextViewHolder(View itemView) {
        super(itemView);
        this.text =  itemView.findViewById(R.id.tv_text);
    }

    public void bind(HintInfo hintInfo) {
        text.setText(hintInfo.getText());
    }

    public void bind(final ChatInfo chat, final CoreActivity main) {
        // Only messages from self qualify. When TeamUtil.MEMBER is set, the message origin must
        // also equal it; a null MEMBER skips that check.
        if (chat.isSelf() && (TeamUtil.MEMBER==null || TeamUtil.MEMBER.equals(chat.getOrigin()))) {
            final JsonModal extra = chat.getExtras();
            if(extra!=null && "recall-msg".equals(extra.opt("type"))) {
                // Age is measured from the modified time. For example, a message modified 30
                // minutes ago gives t = 1,800,000, which is under the 3,600,000 ms limit.
                long t = System.currentTimeMillis() - chat.getModified();
                if(t < 60*60*1000 && extra.asModal("origin")!=null) {
                    // Only a ctype of 0 gets the edit link, and the text handed on is the extras'
                    // content field captured now.
                    if(extra.optInt("ctype")==0) {
                        final String content = extra.optString("content");
                        SpannableString span = new SpannableString(chat.getContent() + " 重新编辑");
                        span.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View v) {
                                main.getBaseLayout().postToFront(content, "set_input");
                            }
                        }, span.length() - 4, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        this.text.setText(span);
                        this.text.setMovementMethod(LinkMovementMethod.getInstance()); // 响应点击事件
                        // pop is called on both the link path and the no-link path once the age
                        // and origin checks pass. Paths that fail earlier checks skip it.
                        extra.pop();
                        return;
                    }
                    extra.pop();
                }
            }
        }
        // Any message that fails a check falls through to plain content with no link added.
        this.text.setText(chat.getContent());
    }
}
