/*
 * Walks a list of contact records and refreshes the avatar of each record whose avatar_type is
 * positive, either inline through defer or on a worker thread as a Runnable.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;

public class ContactDefer implements Runnable {
    private CoreActivity main;
    private JsonModal list;
    private int mode;

    public ContactDefer(CoreActivity main, JsonModal list, int mode) {
        this.main = main;
        this.list = list;
        this.mode = mode;
    }
    public void run() {
        defer(main, list, mode);
        // Drops the activity and list references once the pass is done.
        main = null;
        list = null;
    }

    public static void defer(CoreActivity main, JsonModal list, int mode) {
        int len = list.length();
        for(int i = 0; i < len; i++) {
            // ofModal(i) steps into entry i so the reads and checkAvatar act on that record, and
            // pop steps back out before the next index.
            list.ofModal(i);
            if(list.optInt("avatar_type") > 0) {
                AccountUtil.checkAvatar(main, list.getString("rel_uid"), list, mode);
                // Stops the pass early when the activity is finishing.
                if(main.isFinishing()) {
                    break;
                }
            }
            list.pop();
        }
    }
}
