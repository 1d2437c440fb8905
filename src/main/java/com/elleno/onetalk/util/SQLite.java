/*
 * Manages the app's database file and the preference keys tied to its schema version. check opens
 * the shared SQLiteHelper once, and first deletes the old file when the stored version differs
 * from the resource version. delete releases the helper, removes the file and reopens it, and
 * upgrade resets per-user cached keys on a version change.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.chat.ChatUtil;
import com.elleno.sqlite.Clause;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.Logger;

import java.io.File;

public class SQLite {
    public static final String T_ORG_T = "org_t", T_ORG_C = "org_c";
    /**
     * VERSION is passed to the SQLiteHelper constructor, while check and upgrade compare the
     * version read from a string resource.
     */
    private static final int VERSION = 14; private static final String KEY_DATABASE = "database";

    /** check the database */
    public static void check(Context context) {
        // An existing helper instance means the database is already open, so check returns at
        // once.
        if (SQLiteHelper.getInstance() != null) { return; } SharedPreferences spf = CoreActivity.getAppMainPref(context);
        String file = context.getString(R.string.file_main_database);
        int version = Integer.parseInt(context.getString(R.string.num_database_version));
        if (spf.getInt(KEY_DATABASE, 0) != version) {
            // A version mismatch deletes the database file and records the new version in the main
            // preferences before the database is reopened.
            SQLiteHelper.delete(context.getDatabasePath(file));
            spf.edit().putInt(KEY_DATABASE, version).commit();
            Logger.t("SQLite", "database [" + version + "] is created", Logger.LEVEL_INFO);
        }
        try {
            new SQLiteHelper(context, file, VERSION);
        } catch (Exception e) {
            Logger.t("SQLite", "database open error", e);
        }
    }
    /** clear the shared preference */
    public static SharedPreferences.Editor clear(SharedPreferences.Editor editor) {
        editor.remove("contact_modified"); editor.remove("chats_modified"); editor.remove("org_modified");
        ChatUtil.clear(editor);
        return editor;
    }
    /** delete the database */
    public static long delete(CoreActivity main, String userId) {
        boolean opened = SQLiteHelper.getInstance() != null;
        // The helper is released before the file is deleted, and check reopens it only if it was
        // open before.
        if (opened) { SQLiteHelper.release(); }
        File file = main.getDatabasePath(main.getString(R.string.file_main_database));
        long size = SQLiteHelper.delete(file);
        // The user's modified keys and chat keys are cleared along with the file.
        clear(main.getUserEdit(userId)).commit();
        // The main preferences already hold the current version here, so check reopens the
        // database without deleting it again.
        if (opened) { check(main); }
        return size;
    }
    /** upgrade the database */
    public static void upgrade(CoreActivity main, String userId) {
        int version = Integer.parseInt(main.getString(R.string.num_database_version));
        SharedPreferences spf = main.getUserPref(userId);
        // upgrade changes only the user preferences and never touches the database file.
        if (version != spf.getInt(KEY_DATABASE, 0)) {
            clear(spf.edit()).putInt(KEY_DATABASE, version).commit();
        }
    }
    /** get SQL clause */
    public static String getClause(String key) {
        return SQLiteHelper.getClause(SQLite.class, key);
    }

    /**
     * Each field holds a where clause whose ? placeholders are bound in the order listed.
     */
    @Clause("uid=? and org_id=? and rel_uid=?") public Object wr_uid_orgId_relUid;
    @Clause("uid=? and org_id=? and parent_org_id=?") public Object wr_uid_orgId_parentOrgId;
    @Clause("uid=? and org_id=? and parent_org_id is null") public Object wr_uid_orgId_for_root;
}
