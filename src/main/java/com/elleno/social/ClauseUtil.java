/*
 * Keeps named SQL fragments as @Clause annotations on placeholder fields, and offers helpers that
 * rename, copy and convert JsonModal keys using the @Column annotations of a model class.
 * getClause gives a field name to SQLiteHelper to get its fragment. getDiff flattens a class into
 * the interleaved pairs that the array forms of mapDiff and copyDiff read, while the Class forms
 * walk the annotations directly. The map helpers edit data in place, and the copy helpers write
 * into the target's JSONObject and return the target.
 */
package com.elleno.social;

import com.elleno.sqlite.Clause;
import com.elleno.sqlite.Column;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

public class ClauseUtil {

    /**
     * The fields hold no data; only the annotation string matters, and the field name is the key
     * passed to getClause.
     */
    @Clause("created desc")
    public Object desc_created;

    @Clause("modified desc")
    public Object desc_modified;

    @Clause("ack_time asc")
    public Object asc_ack_time;

    @Clause("count(*)")
    public Object co_count;

    @Clause("max(modified)")
    public Object co_max_modified;


    /**
     * Each ? needs one bound argument in the same order, so wr_uid_chatId_lt_modified takes three:
     * uid, chat_id and modified.
     */
    @Clause("id=?")
    public Object wr_id;

    @Clause("created<?")
    public Object wr_lt_created;

    @Clause("uid=?")
    public Object wr_uid;

    @Clause("uid=? and relation=1")
    public Object wr_uid_for_contact;

    @Clause("uid=? and ctype=?")
    public Object wr_uid_ctype;

    @Clause("uid=? and ctype=? and status=1")
    public Object wr_uid_ctype_for_unread;

    @Clause("uid=? and chat_id=?")
    public Object wr_uid_chatId;

    @Clause("uid=? and chat_id=? and status=1")
    public Object wr_uid_chatId_for_unread;

    @Clause("uid=? and chat_id=? and ack_send=1")
    public Object wr_uid_chatId_for_ack;

    @Clause("uid=? and cid=?")
    public Object wr_uid_cid;

    @Clause("uid=? and rel_uid=?")
    public Object wr_uid_relUid;

    @Clause("uid=? and status=1")
    public Object wr_uid_for_unread;

    @Clause("uid=? and status>0")
    public Object wr_uid_for_message;

    @Clause("uid=? and modified<?")
    public Object wr_uid_lt_modified;

    @Clause("uid=? and chat_id=? and modified<?")
    public Object wr_uid_chatId_lt_modified;

    @Clause("uid=? and chat_id=? and modified>?")
    public Object wr_uid_chatId_gt_modified;

    @Clause("uid=? and origin_cid=?")
    public Object wr_uid_origin_cid;

    @Clause("uid=? and origin_cid=? and from_uid=?")
    public Object wr_uid_origin_cid_from_uid;

    /**
     * Passes this class and the field name to SQLiteHelper, so getClause("wr_uid") can resolve to
     * "uid=?".
     */
    public static String getClause(String name) {
        return SQLiteHelper.getClause(ClauseUtil.class, name);
    }


    /**
     * Moves keys[i] to maps[i], or drops it when maps[i] is null, so keys must be at least as long
     * as maps. With keys {"a","b"} and maps {"x", null}, a's value moves to x and b is removed; an
     * absent key writes nothing.
     */
    public static void map(JsonModal data, String[] keys, String[] maps) {
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] == null) {
                data.remove(keys[i]);
                continue;
            }
            Object obj = data.remove(keys[i]);
            if (obj != null) data.putNotCast(maps[i], obj);
        }
    }

    /**
     * Reads diff as {from, to, from, to, ...}, and an unpaired trailing entry is ignored. An empty
     * target drops the key, so {"title","t","extras",""} renames title to t and removes extras.
     */
    public static void mapDiff(JsonModal data, String[] diff) {
        for (int i = 1; i < diff.length; i+=2) {
            if (diff[i].length() == 0) {
                data.remove(diff[i - 1]);
                continue;
            }
            Object obj = data.remove(diff[i - 1]);
            if (obj != null) data.putNotCast(diff[i], obj);
        }
    }

    public static void mapDiff(JsonModal data, Class<?> modal) {
        Field[] fields = modal.getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            Column c = f.getAnnotation(Column.class);
            if (c == null) continue;
            if (c.value().length() == 0) {
                data.remove(f.getName());
                continue;
            }
            Object obj = data.remove(f.getName());
            if (obj != null) data.putNotCast(c.value(), obj);
        }
    }

    /**
     * Only Boolean.TRUE gives 1, so a missing key, null, the string "true" or the number 1 all
     * become 0.
     */
    public static void mapToInt(JsonModal data, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Object obj = data.remove(keys[i]);
            obj = Boolean.TRUE.equals(obj)? 1 : 0;
            data.putNotCast(keys[i], obj);
        }
    }

    public static String[] getFields(Class<?> modal) {
        ArrayList<String> fields = new ArrayList<>();
        for (Field f : modal.getDeclaredFields()) {
            f.setAccessible(true);
            Column c = f.getAnnotation(Column.class);
            if (c == null) continue;
            fields.add(f.getName());
        }
        return fields.toArray(new String[fields.size()]);
    }

    public static String[] getColumns(Class<?> modal) {
        ArrayList<String> columns = new ArrayList<>();
        for (Field f : modal.getDeclaredFields()) {
            f.setAccessible(true);
            Column c = f.getAnnotation(Column.class);
            if (c == null) continue;
            columns.add(c.value());
        }
        return columns.toArray(new String[columns.size()]);
    }

    /**
     * Creates a new JsonModal(false) when to is null, and returns to unchanged if from yields no
     * JSONObject. A key missing in from is read as null by opt, and org.json's put with null
     * removes that key from the target. A failing key is logged and skipped.
     */
    public static JsonModal copy(JsonModal from, JsonModal to, String[] keys) {
        if (to == null) to = new JsonModal(false);
        JSONObject from_obj = from.toObject();
        if (from_obj == null) return to;
        JSONObject to_obj = to.toObject();
        for (int i = 0; i < keys.length; i++) {
            try {
                Object obj = from_obj.opt(keys[i]);
                to_obj.put(keys[i], obj);
            } catch (Exception e) {
                SQLiteHelper.log.d("copy error", e);
            }
        }
        return to;
    }

    public static JsonModal copyFields(JsonModal from, JsonModal to, Class<?> modal) {
        if (to == null) to = new JsonModal(false);
        JSONObject from_obj = from.toObject();
        if (from_obj == null) return to;
        JSONObject to_obj = to.toObject();
        for (Field f : modal.getDeclaredFields()) {
            f.setAccessible(true);
            Column c = f.getAnnotation(Column.class);
            if (c == null) continue;
            try {
                Object obj = from_obj.opt(f.getName());
                to_obj.put(f.getName(), obj);
            } catch (Exception e) {
                SQLiteHelper.log.d("copy error", e);
            }
        }
        return to;
    }

    /**
     * Like copyFields, but reads and writes under the column values.
     */
    public static JsonModal copyColumns(JsonModal from, JsonModal to, Class<?> modal) {
        if (to == null) to = new JsonModal(false);
        JSONObject from_obj = from.toObject();
        if (from_obj == null) return to;
        JSONObject to_obj = to.toObject();
        for (Field f : modal.getDeclaredFields()) {
            f.setAccessible(true);
            Column c = f.getAnnotation(Column.class);
            if (c == null) continue;
            try {
                Object obj = from_obj.opt(c.value());
                to_obj.put(c.value(), obj);
            } catch (Exception e) {
                SQLiteHelper.log.d("copy error", e);
            }
        }
        return to;
    }

    /**
     * Gives {fieldName, column, fieldName, column, ...}, which can be passed to mapDiff or
     * copyDiff in place of the class.
     */
    public static String[] getDiff(Class<?> modal) {
        ArrayList<String> diff = new ArrayList<>();
        for (Field f : modal.getDeclaredFields()) {
            f.setAccessible(true);
            Column c = f.getAnnotation(Column.class);
            if (c == null) continue;
            diff.add(f.getName());
            diff.add(c.value());
        }
        return diff.toArray(new String[diff.size()]);
    }

    /**
     * Reads under the first name of each pair and writes under the second, turning field-name keys
     * into column keys.
     */
    public static JsonModal copyDiff(JsonModal from, JsonModal to, String[] diff) {
        if (to == null) to = new JsonModal(false);
        JSONObject from_obj = from.toObject();
        if (from_obj == null) return to;
        JSONObject to_obj = to.toObject();
        for (int i = 1; i < diff.length; i+=2) {
            try {
                Object obj = from_obj.opt(diff[i-1]);
                to_obj.put(diff[i], obj);
            } catch (Exception e) {
                SQLiteHelper.log.d("copy error", e);
            }
        }
        return to;
    }

    public static JsonModal copyDiff(JsonModal from, JsonModal to, Class<?> modal) {
        if (to == null) to = new JsonModal(false);
        JSONObject from_obj = from.toObject();
        if (from_obj == null) return to;
        JSONObject to_obj = to.toObject();
        for (Field f : modal.getDeclaredFields()) {
            f.setAccessible(true);
            Column c = f.getAnnotation(Column.class);
            if (c == null) continue;
            try {
                Object obj = from_obj.opt(f.getName());
                to_obj.put(c.value(), obj);
            } catch (Exception e) {
                SQLiteHelper.log.d("copy error", e);
            }
        }
        return to;
    }

    /**
     * Each T_ constant is a table name and each C_ constant a column name, matching the names in
     * the fragments above such as uid, chat_id and modified.
     */
    public static final String T_CONTACT = "contact";
    public static final String C_UID = "uid";
    public static final String C_CID = "cid";
    public static final String C_TITLE = "title";
    public static final String C_RELATION = "relation";
    public static final String C_REF = "ref";
    public static final String C_EXTRAS = "extras";
    public static final String C_MODIFIED = "modified";

    public static final String T_CHATS = "chats";
    public static final String C_REL_UID = "rel_uid";

    public static final String T_RECEIPT = "receipt";
    public static final String C_CTYPE = "ctype";
    public static final String C_ACK = "ack";
    public static final String C_ACK_NUM = "ack_num";
    public static final String C_ACK_ALL = "ack_all";
    public static final String C_STATUS = "status";

    public static final String T_MESSAGE = "message";
    public static final String C_CHAT_ID = "chat_id";
    public static final String C_MTYPE = "mtype";
    public static final String C_ORIGIN = "origin";
    public static final String C_FROM_UID = "from_uid";
    public static final String C_CONTENT = "content";

    public static final String T_NOTICE = "notice";
    public static final String C_ACK_SEND = "ack_send";

}
