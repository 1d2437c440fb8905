/*
 * Uploads a file for a chat message through CdnUploadTask and, once the upload yields a result
 * string, stores the message in the chat adapter's cache under that result.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

import java.io.File;

public class ChatUploadFile extends CdnUploadTask {
    private ChatAdapter adapter;
    private JsonModal msg;
    public ChatUploadFile(CoreActivity main, ChatAdapter adapter, JsonModal msg, String file) {
        super(main, file);
        this.adapter = adapter;
        this.msg = msg;
    }
    public ChatUploadFile(CoreActivity main, ChatAdapter adapter, JsonModal msg, String file, int returnType) {
        super(main, file, returnType);
        this.adapter = adapter;
        this.msg = msg;
    }
    @Override
    protected boolean onComplete(File src, JsonModal raw, String result) {
        if(result != null) {
            adapter.addCache(result, msg);
        }
        return false;
    }
}
