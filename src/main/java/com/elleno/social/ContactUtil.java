/*
 * Reads names and phone numbers from the Android contacts provider, and keeps a local "contact"
 * SQLite table for the user in step with the server's contact list. The sync asks the server only
 * for entries changed since the timestamp stored under KEY_CONTACT_MODIFIED in the user's prefs,
 * then reloads the table. The result is cached in Setting. Single lookups use that cache, then the
 * table, then a "contact.public" request. Fresh server data for a known contact is merged in
 * place, written back by row id, and raises a shared flag so the next forced getContacts call
 * re-syncs.
 */
package com.elleno.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseSim;
import com.elleno.social.data.ContactDiff;
import com.elleno.social.data.ContactTb;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskCallRef;
import com.elleno.util.TaskDispatcher;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactUtil {

    /**
     * One key with two roles: in the user prefs it holds the newest server "modified" value seen,
     * and in main's shared values it marks that a listed contact changed locally.
     */
    public static final String KEY_CONTACT_MODIFIED = "contact_modified";

    /**
     * Returns one {name, number} pair per phone data row, so a contact with two numbers appears
     * twice. A null cursor gives an empty array rather than null.
     */
    public static String[][] getContacts(Context context) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}
                , null, null, null);
        String[][] value;
        if (cursor != null) {
            // The array is sized from the row count before iterating, so i stays in range as long
            // as the cursor walks each row once.
            value = new String[cursor.getCount()][];
            cursor.moveToFirst();
            int i = 0;
            while (!cursor.isAfterLast()) {
                value[i++] = new String[]{
                        cursor.getString(0), cursor.getString(1)
                };
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            value = new String[0][];
        }
        return value;
    }

    /**
     * Returns {display name, phone} for a picked contact URI, or null if the URI matches no row.
     * The second slot first carries the contact _ID, which selects the phone rows, and is then
     * replaced by the first number found.
     */
    public static String[] getContact(Context context, Uri contactUri) {
        Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts._ID}
                , null, null, null);
        String[] data = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) data = new String[]{cursor.getString(0), cursor.getString(1)};
            cursor.close();
            if (data != null) {
                Cursor cur = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER}
                        , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + data[1], null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) data[1] = cur.getString(0);
                    cur.close();
                }
            }
        }
        return data;
    }

    /**
     * Same lookup as above, but every number of the contact is appended to callList, which must be
     * non-null and mutable. It returns the display name, or null when the URI matches no row.
     */
    public static String getContact(Context context, Uri contactUri, List<String> callList) {
        Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts._ID}
                , null, null, null);
        String name = null;
        if (cursor != null) {
            String id = null;
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                id = cursor.getString(1);
            }
            cursor.close();

            if (id != null) {
                Cursor cur = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{
                                ContactsContract.CommonDataKinds.Phone.NUMBER}
                        , ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
                if (cur != null) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        callList.add(cur.getString(0));
                        cur.moveToNext();
                    }
                    cur.close();
                }
            }
        }
        return name;
    }

    /**
     * The picked contact's URI comes back in the activity's onActivityResult under request code
     * code, ready for either getContact(Context, Uri...) method.
     */
    public static void openContactChooser(Activity activity,int code) {
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        activity.startActivityForResult(i,code);
    }

    /**
     * Returns the pinyin initials in upper case, for example "中国" gives "zg" and then "ZG".
     * Locale.US keeps the case mapping independent of the device language. Null text gives "".
     */
    public static String getShortPinyin(String text) throws Exception {
        if(text == null) return "";
        String cns = PinyinHelper.getShortPinyin(text);
        return cns.toUpperCase(Locale.US);
    }

    /**
     * Sets org_cns only when an org title exists, and sets cns from the alias, or from the
     * nickname when the alias is empty. Any exception is logged, leaving the fields unset.
     */
    private static void createPinyin(JsonModal data) {
        try {
            String org = data.optString("orgTitle");
            if (LangUtil.hasLength(org)) data.put("org_cns", getShortPinyin(org));
            String nickname = data.optString("alias");
            if (LangUtil.isEmpty(nickname)) nickname = data.getString("nickname");
            data.put("cns", getShortPinyin(nickname));
        } catch (Exception e) {
            Logger.t("ContactUtil", "create pinyin error", e);
        }
    }

    /**
     * Reads every row owned by uid and runs the avatar check with -1 for each row that has an
     * avatar type. Each ofModal(i) is paired with pop() to return to the list level.
     */
    public static JsonModal loadContacts(CoreActivity main, String uid) {
        String clause = ClauseUtil.getClause("wr_uid_for_contact");
        JsonModal list = SQLiteHelper.queryMap("contact", null, clause, new String[]{uid}, null, null);
        int i, len = list.length();
        for (i = 0; i < len; i++) {
            list.ofModal(i);
            int avatarType = list.optInt("avatar_type");
            if (avatarType > 0) {
                String relUid = list.getString("rel_uid");
                AccountUtil.checkAvatar(main, relUid, list, -1);
            }
            list.pop();
        }
        return list;
    }

    /**
     * Incremental sync. When the request fails or its reply has no "contact" part, it returns the
     * local table, or null if onlyReq. Otherwise, for each changed entry it deletes the stored row
     * and reinserts it unless the entry's status is 9. It then reloads the whole table. For
     * example, with a stored timestamp of 100 and entries modified at 120 and 150, 150 is saved
     * for the next request.
     */
    private static JsonModal syncContacts(CoreActivity main, String uid, boolean onlyReq) {
        long timestamp = main.getUserPref(uid).getLong(KEY_CONTACT_MODIFIED, 0L);
        NetBaseSim http = main.getMainHttp();
        JsonModal modal = http.reqModal("contact.list", null, new String[]{"lastModified", String.valueOf(timestamp)});
        if (modal == null || modal.asModal("contact") == null) {
            if (!onlyReq) return loadContacts(main, uid);
            return null;
        }

        String clause = ClauseUtil.getClause("wr_uid_relUid");
        String[] diffs = ClauseUtil.getDiff(ContactDiff.class);
        String[] columns = ClauseUtil.getColumns(ContactTb.class);
        int i, len = modal.length();
        for (i = 0; i < len; i++) {
            modal.ofModal(i);
            long temp = modal.getLong("modified");
            if (temp > timestamp) timestamp = temp;
            // Deleting first lets a changed entry replace its row and lets a status-9 entry simply
            // vanish. A -1 result aborts the loop so the timestamp is not advanced.
            int count = SQLiteHelper.delete("contact", clause, new String[]{uid, modal.getString("uid")});
            if (count == -1) {
                modal = null;
                break;
            }
            if (modal.getInt("status") != 9) {
                createPinyin(modal);
                ClauseUtil.mapDiff(modal, diffs);
                // The entry's own uid was already used for the delete. The row is now stamped with
                // the owner's uid and relation 1, which marks it as a listed contact.
                modal.put("uid", uid);
                modal.put("relation", 1);
                // copy keeps only ContactTb columns, so extra server keys never reach the insert.
                long id = SQLiteHelper.save("contact", ClauseUtil.copy(modal, null, columns));
                if (id == -1) {
                    modal = null;
                    break;
                }
            }
            modal.pop();
        }
        // The timestamp is stored only when every entry was written. After a failed write the next
        // sync asks again from the older timestamp.
        if (modal != null) main.getUserEdit(uid).putLong(KEY_CONTACT_MODIFIED, timestamp).commit();
        return loadContacts(main, uid);
    }

    /**
     * Maps the server's camelCase keys to table columns. modified and nickname are read with get
     * and the optional fields with opt. Avatar columns are copied only when asked for and the
     * avatar type is positive.
     */
    private static void updateMainKeys(JsonModal contact, JsonModal data, boolean avatar) {
        contact.putNotCast("modified", data.get("modified"));
        contact.putNotCast("nickname", data.get("nickname"));

        contact.putNotCast("job", data.opt("job"));
        contact.putNotCast("org_id", data.opt("orgId"));
        contact.putNotCast("org_title", data.opt("orgTitle"));
        contact.putNotCast("job_title", data.opt("jobTitle"));

        if (avatar && data.optInt("avatarType") > 0) {
            contact.putNotCast("avatar_type", data.get("avatarType"));
            contact.putNotCast("avatar_modified", data.get("avatarModified"));
        }
    }

    /**
     * Builds a relation-0 row, a user who is known but not in the synced list. With server data
     * the row is saved and gets the new id. Without it the contact only exists in memory with
     * nickname "-".
     */
    private static JsonModal createContact(CoreActivity main, String uid, String relUid, JsonModal data) {
        JsonModal contact = new JsonModal(false);
        contact.put("uid", uid);
        contact.put("rel_uid", relUid);
        contact.put("relation", 0);
        if (data != null) {
            updateMainKeys(contact, data, true);
            long id = SQLiteHelper.save("contact", contact);
            if (id != -1) contact.put("id", id);
        } else {
            contact.putNotCast("nickname", "-");
        }
        int avatarType = contact.optInt("avatar_type");
        if (avatarType > 0) AccountUtil.checkAvatar(main, relUid, contact, -1);
        return contact;
    }

    /**
     * Fetches the user's public profile. Code 0 with data gives a saved contact, code 2 gives the
     * unsaved placeholder, and any other result gives null.
     */
    public static JsonModal createContact(CoreActivity main, String uid, String relUid) {
        NetBaseSim http = main.getMainHttp();
        JsonModal modal = new JsonModal(false);
        int code = http.reqData("contact.public", null, new String[]{
                "idt", "0", "id", relUid}, modal);
        if (code == 0 && modal.length() > 0) {
            return createContact(main, uid, relUid, modal);
        }
        if (code == 2) return createContact(main, uid, relUid, null);
        return null;
    }

    /**
     * Returns the stored row for relUid, refreshing its avatar check. A missing row yields null
     * unless force is set, in which case createContact is run.
     */
    private static JsonModal loadContact(CoreActivity main, String uid, String relUid, boolean force) {
        String clause = ClauseUtil.getClause("wr_uid_relUid");
        String[] params = new String[]{uid, relUid};
        JsonModal contact = SQLiteHelper.queryMap("contact", null, clause, params, null);
        if (contact == null) {
            if (!force) return null;
            // on the main thread the network request runs as a task and is awaited
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // The call is resolved by method name and parameter types, so it must keep
                // matching the public createContact signature exactly.
                TaskCallRef callRef = new TaskCallRef(ContactUtil.class, "createContact",
                        new Class[]{CoreActivity.class, String.class, String.class},
                        new Object[]{main, uid, relUid});
                TaskDispatcher.startLatch(callRef, 15000);
                // Read after startLatch returns, which may be after its 15000 wait limit, so the
                // value can be null.
                contact = (JsonModal) callRef.value();
            } else {
                contact = createContact(main, uid, relUid);
            }
        } else {
            int avatarType = contact.optInt("avatar_type");
            if (avatarType > 0) AccountUtil.checkAvatar(main, relUid, contact, -1);
        }
        return contact;
    }

    /**
     * Unlike createPinyin, this writes org_cns as "" when the org title is empty, so a removed
     * title clears the old initials.
     */
    private static void updatePinyin(JsonModal contact, JsonModal data) {
        try {
            String org = data.optString("orgTitle");
            contact.put("org_cns", LangUtil.hasLength(org) ? getShortPinyin(org) : "");
            String nickname = data.optString("alias");
            if (LangUtil.isEmpty(nickname)) nickname = data.getString("nickname");
            contact.put("cns", getShortPinyin(nickname));
        } catch (Exception e) {
            Logger.t("ContactUtil", "update pinyin error", e);
        }
    }

    /**
     * Merges server data into a cached contact. A changed modified value refreshes the main keys,
     * and also the pinyin for listed contacts. A changed avatarModified reruns the avatar check
     * with 1 and copies the avatar fields. Any change to a row with an id is written back with a
     * separate update map. Afterwards data receives the local alias, status and relation, and the
     * avatar is joined into it, so callers can show data directly.
     */
    private static void updateContact(CoreActivity main, JsonModal contact, JsonModal data) {
        boolean changed = false;
        if (data.getLong("modified") != contact.getLong("modified")) {
            updateMainKeys(contact, data, false);
            if (contact.getInt("relation") != 0) updatePinyin(contact, data);
            changed = true;
        }

        if (data.optInt("avatarType") > 0) {
            if (data.optLong("avatarModified") != contact.optLong("avatar_modified")) {
                String avatarUid = contact.getString("rel_uid");
                AccountUtil.checkAvatar(main, avatarUid, contact, 1);
                contact.putNotCast("avatar_type", data.get("avatarType"));
                contact.putNotCast("avatar_modified", data.get("avatarModified"));
                changed = true;
            }
        }

        if (changed) {
            // Only listed contacts raise the flag, because only they appear in the cached list
            // that a forced getContacts reloads.
            if (contact.getInt("relation") != 0) main.setShared(KEY_CONTACT_MODIFIED, Boolean.TRUE);
            long id = contact.optLong("id");
            if (id > 0) {
                JsonModal update = new JsonModal(false);
                // The update map is rebuilt from data with avatar keys included, so the stored row
                // matches the server even though the in-memory copy skipped them above.
                updateMainKeys(update, data, true);
                if (contact.getInt("relation") != 0) {
                    update.putNotCast("org_cns", contact.opt("org_cns"));
                    update.putNotCast("cns", contact.opt("cns"));
                }
                SQLiteHelper.update("contact", update, ClauseUtil.getClause("wr_id"),
                        new String[]{String.valueOf(id)});
            }
        }

        if (contact.getInt("relation") != 0) {
            data.putNotCast("alias", contact.opt("alias"));
            data.putNotCast("status", contact.get("status"));
            data.putNotCast("relation", contact.get("relation"));
        }

        if (contact.optInt("avatar_type") > 0) AccountUtil.joinAvatar(data, contact);
    }

    /**
     * Returns a contact only when it was not already cached, so the caller can add it to Setting.
     * A cached contact is updated in place and null is returned.
     */
    private static JsonModal joinContact(CoreActivity main, JsonModal contact, String uid, String relUid, JsonModal data) {
        JsonModal result = null;
        if (contact == null) {
            String clause = ClauseUtil.getClause("wr_uid_relUid");
            contact = SQLiteHelper.queryMap("contact", null, clause, new String[]{uid, relUid}, null);
            if (contact == null) {
                // A row absent both from the cache and from the table is created from the server
                // data and saved with relation 0.
                contact = createContact(main, uid, relUid, data);
                result = contact;
                if (contact.optInt("avatar_type") > 0) AccountUtil.joinAvatar(data, contact);
            } else {
                result = contact;
                int avatarType = contact.optInt("avatar_type");
                if (avatarType > 0) AccountUtil.checkAvatar(main, relUid, contact, -1);
                updateContact(main, contact, data);
            }
        } else {
            updateContact(main, contact, data);
        }
        return result;
    }

    /**
     * Re-syncs for the current user. The cache keeps its old list when the sync returns null,
     * which only happens with onlyReq.
     */
    public static void syncContacts(CoreActivity main,boolean onlyReq){
        Setting setting = main.getSetting();
        JsonModal contacts = syncContacts(main,setting.getUid(),onlyReq);
        if(contacts!=null) setting.setUserContacts(contacts);
    }

    /**
     * The first call fills the cache, falling back to the local table. With force, a failed
     * request returns null when the shared flag is unset and the cached list when it is set. A
     * successful one replaces the cache and clears the flag.
     */
    public static JsonModal getContacts(CoreActivity main,Setting setting, boolean force) {
        if (setting.getUserContacts() == null) {
            setting.setUserContacts(syncContacts(main,setting.getUid(),false));
            return setting.getContacts();
        }

        if (force) {
            JsonModal contacts = syncContacts(main,setting.getUid(), true);
            if (contacts == null) {
                if (main.getShared(KEY_CONTACT_MODIFIED, true) == null) return null;
                return setting.getContacts();
            }
            setting.setUserContacts(contacts);
            main.setShared(KEY_CONTACT_MODIFIED, null);
            return setting.getContacts();
        }
        return setting.getContacts();
    }

    /**
     * With idt 0, id is a user uid. grasp fetches the public profile and merges it into the cache.
     * If that fails and idt is 0, it falls back to the cache or table without another request.
     * Without grasp, only idt 0 is served, loading and caching the row and creating it over the
     * network if missing. Other idt values give null.
     */
    public static JsonModal getContact(CoreActivity main,Setting setting, int idt, String id, boolean grasp) {

        if (setting.getUserContacts() == null) {
            setting.setUserContacts(syncContacts(main,setting.getUid(),false));
        }
        if (grasp) {
            JsonModal modal = main.getMainHttp().reqModal("contact.public", null, new String[]{"idt", String.valueOf(idt), "id", id});
            if (modal != null) {
                String relUid = modal.getString("uid");
                JsonModal contact = joinContact(main,setting.getContact(relUid), setting.getUid(), relUid, modal);
                if (contact != null) setting.addContact(contact);
            } else if (idt == 0) {
                modal = setting.getContact(id);
                if (modal == null) modal = loadContact(main,setting.getUid(), id, false);
            }
            return modal;
        } else {
            if (idt == 0) {
                JsonModal modal = setting.getContact(id);
                if (modal != null) return modal;
                modal = loadContact(main,setting.getUid(), id, true);
                if (modal != null) setting.addContact(modal);
                return modal;
            }
        }

        return null;
    }

    /**
     * Annotates a user object, or each element of an array, with the contact's nickname (ct_n),
     * alias (ct_a), user type (ct_t, when positive) and avatar. Lookups use force, so an uncached
     * uid can cost a network request.
     */
    public static JsonModal mapContact(CoreActivity main, Setting setting, JsonModal users, String field) {
        if (field == null) field = "uid";
        if (users.isObject()) {
            JsonModal contact = getContact(main, setting, 0, users.getString(field), false);
            if (contact != null) {
                users.putNotCast("ct_n", contact.opt("nickname"));
                users.putNotCast("ct_a", contact.opt("alias"));
                if (contact.optInt("user_type") > 0) users.putNotCast("ct_t", contact.opt("user_type"));
                if (contact.optInt("avatar_type") > 0) AccountUtil.joinAvatar(users, contact);
            }
        } else {
            AtomicInteger af = setting.getHeavyFlag();
            // When the heavy flag is 1 at the start, the loop stops as soon as another holder sets
            // it to 0, which abandons a long mapping early.
            boolean slow = af != null && af.get() == 1;
            int i, len = users.length();
            for (i = 0; i < len; i++) {
                if(slow && setting.getHeavyFlag().get() == 0) break;
                users.ofModal(i);
                JsonModal contact = getContact(main , setting, 0, users.getString(field), false);
                if (contact != null) {
                    users.putNotCast("ct_n", contact.opt("nickname"));
                    users.putNotCast("ct_a", contact.opt("alias"));
                    if (contact.optInt("user_type") > 0) users.putNotCast("ct_t", contact.opt("user_type"));
                    if (contact.optInt("avatar_type") > 0) AccountUtil.joinAvatar(users, contact);
                }
                users.pop();
            }
        }
        return users;
    }

    /**
     * Uses the activity registered at index 0. Without one, users is returned untouched.
     */
    public static JsonModal mapContact(JsonModal users,String field) {
        CoreActivity act = CoreActivity.getActivity(0);
        if(act!=null) return mapContact(act, (Setting)act.getSetting(), users, null);
        return users;
    }

    /**
     * Collects copies of the cached contacts whose org_id equals orgId, or returns null when none
     * match. orgId must be non-null.
     */
    public static JsonModal getWorkmate(CoreActivity main,Setting setting, String orgId) {
        JsonModal contacts = getContacts(main,setting, false);
        JsonModal workmate = null;
        int i, len = contacts.length();
        for (i = 0; i < len; i++) {
            contacts.ofModal(i);
            if (orgId.equals(contacts.opt("org_id"))) {
                if (workmate == null) workmate = new JsonModal(true);
                workmate.putNotCast(contacts.toGeneric());
            }
            contacts.pop();
        }
        return workmate;
    }

    /**
     * Same scan as getWorkmate, matching the job code instead of the organisation, and null when
     * no contact has that job.
     */
    public static JsonModal getPartner(CoreActivity main,Setting setting, int job) {
        JsonModal contacts = getContacts(main,setting, false);
        JsonModal workmate = null;
        int i, len = contacts.length();
        for (i = 0; i < len; i++) {
            contacts.ofModal(i);
            if (contacts.optInt("job") == job) {
                if (workmate == null) workmate = new JsonModal(true);
                workmate.putNotCast(contacts.toGeneric());
            }
            contacts.pop();
        }
        return workmate;
    }
}
