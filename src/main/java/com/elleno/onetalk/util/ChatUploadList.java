package com.elleno.onetalk.util;

import android.text.TextUtils;

import com.elleno.onetalk.view.AuxiChattingPage;
import com.elleno.util.TaskDispatcher;

/**
 * Sends a batch of picked files to a chat, one after another: each run hands the next path to
 * the chat page as a message of the given entry (e.g. "camera"), which uploads and sends it.
 */
public class ChatUploadList implements Runnable {
    private final AuxiChattingPage page;
    private final String entry;
    private final String[] paths;
    private int index;

    public ChatUploadList(AuxiChattingPage page, String entry, String[] paths) {
        this.page = page;
        this.entry = entry;
        this.paths = paths;
    }

    public boolean hasNext() {
        while (index < paths.length && TextUtils.isEmpty(paths[index])) index++;
        return index < paths.length;
    }

    @Override
    public void run() {
        if (!hasNext()) return;
        page.onMessage(null, paths[index++], entry);
        if (hasNext()) TaskDispatcher.post(this);
    }
}
