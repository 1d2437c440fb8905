/*
 * Describes one separator row whose type is fixed and whose text is either set directly or derived
 * from a time.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.onetalk.fix.ChatDateTime;

/**
 * A separator row of the chat list: type 1 is a time row (its text is the time when no text is
 * set), types 0, 2 and 3 are text rows.
 */
public class HintInfo {
    private final int type;
    private String text;
    private long time;

    public HintInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        // Set text always wins. Without text, a positive time is formatted by ChatDateTime, and
        // with neither the result is null.
        if (text == null && time > 0) return ChatDateTime.getNiceTime(time);
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
