/*
 * Extends EditText so a typed "@" calls onMentionCharInput on the input listener. The caller then
 * passes the chosen member to mentionUser, which inserts the name and colours it. Each mention is
 * stored with its span, and convertMentionExtra later keeps only the spans whose text is still
 * exactly "@name". clear resets both the text and the stored mentions.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.elleno.onetalk.view.AuxiInputView;
import com.elleno.util.JsonModal;

import java.util.ArrayList;
import java.util.List;

/**
 * The message field with @mentions: typing "@" asks the input listener for a member, whose
 * "@name " is put in coloured; the mentions still in the text go with the message as
 * extras {"mention":[{"uid","name"}]}.
 */
public class MentionEditText extends EditText {
    /**
     * Entries are only removed by clear(). A mention whose text was deleted or edited stays in the
     * list but is skipped when the extras are built.
     */
    private final List<Mention> mentions = new ArrayList<>();
    private int mentionTextColor = 0xFF1E8AE8;
    private AuxiInputView.OnInputListener onInputListener;

    private static class Mention {
        final String uid;
        final String name;
        final ForegroundColorSpan span;

        Mention(String uid, String name, ForegroundColorSpan span) {
            this.uid = uid;
            this.name = name;
            this.span = span;
        }
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This reacts only to an edit that inserts exactly one character, which must be
                // "@". Pasting longer text that contains "@" does not trigger it.
                if (count == 1 && onInputListener != null && s.charAt(start) == '@') {
                    onInputListener.onMentionCharInput();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnInputListener(AuxiInputView.OnInputListener listener) {
        this.onInputListener = listener;
    }

    public void setMentionTextColor(int color) {
        this.mentionTextColor = color;
    }

    /** Puts "@name " at the cursor (after an "@" just typed there, only "name "). */
    public void mentionUser(String uid, String name) {
        Editable text = getText();
        // A selection of -1, meaning there is none, is treated as position 0.
        int start = Math.max(getSelectionStart(), 0);
        int end = Math.max(getSelectionEnd(), 0);
        int from = Math.min(start, end);
        String insert = name + " ";
        int spanStart = from;
        // Example: "hi @" with the cursor at 4 and the name "Ann" finds '@' at 3, inserts "Ann "
        // and colours 3 to 7 ("@Ann"). With "hi " and the cursor at 3, it inserts "@Ann " and also
        // colours 3 to 7. The trailing space is never coloured.
        if (from > 0 && text.charAt(from - 1) == '@') spanStart = from - 1;
        else insert = "@" + insert;
        text.replace(from, Math.max(start, end), insert);
        ForegroundColorSpan span = new ForegroundColorSpan(mentionTextColor);
        int spanEnd = from + insert.length() - 1;
        // EXCLUSIVE_EXCLUSIVE means text typed at either edge of the mention does not take on its
        // colour.
        text.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mentions.add(new Mention(uid, name, span));
        setSelection(from + insert.length());
    }

    /** The mentions still whole in the text, as message extras; null when there is none. */
    public JsonModal convertMentionExtra() {
        Editable text = getText();
        JsonModal extra = null;
        for (Mention mention : mentions) {
            int start = text.getSpanStart(mention.span);
            int end = text.getSpanEnd(mention.span);
            // A removed span reports -1. A span whose text was edited no longer equals "@name".
            // Both are left out of the extras.
            if (start < 0 || !text.subSequence(start, end).toString().equals("@" + mention.name)) continue;
            // The first mention that is kept opens the "mention" list. Each mention then adds one
            // object with uid and name, and the pop after the loop closes the list.
            if (extra == null) {
                extra = new JsonModal(false);
                extra.push("mention", true);
            }
            extra.push(false);
            extra.put("uid", mention.uid);
            extra.put("name", mention.name);
            extra.pop();
        }
        if (extra != null) extra.pop();
        return extra;
    }

    /** Empties the field and forgets the mentions. */
    public void clear() {
        // The stored mentions are cleared along with the text, so the next message starts with
        // none.
        mentions.clear();
        setText(null);
    }
}
