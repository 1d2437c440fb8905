/*
 * Wipes the current user's stored organisation and contact data, then either syncs contacts again
 * or clears the in-memory copy.
 */
package com.elleno.onetalk.util;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.ContactUtil;
import com.elleno.sqlite.SQLiteHelper;

public class ContactReset implements Runnable {
    private CoreActivity main;
    public ContactReset(CoreActivity main) {
        this.main = main;
    }
    public void run() {
        CoreInfo info = main.getSetting();
        // Running as a task always reloads the contacts after the wipe.
        ContactReset.reset(main, info, true);
    }
    public static void reset(CoreActivity main, CoreInfo info, boolean reload) {
        String uid = info.getUid();
        // All three tables are cleared only for rows of this uid, so data of other accounts stays.
        SQLiteHelper.delete("org_t", "uid=?", new String[]{uid});
        SQLiteHelper.delete("org_c", "uid=?", new String[]{uid});
        SQLiteHelper.delete("contact", "uid=?", new String[]{uid});
        SharedPreferences.Editor edit = main.getUserEdit(uid);
        edit.remove("org_modified");
        edit.remove("contact_modified");
        // commit writes synchronously, so the modified markers are gone before the sync below
        // begins.
        edit.commit();
        if(reload) {
            ContactUtil.syncContacts(main, true);
        } else {
            info.setUserContacts(null);
        }
    }
}
