/*
 * Stores, sends and reads chat messages and their read receipts for a user on the device. Outgoing
 * messages go through save, which encodes them into a binary MQTT payload with toPayload and
 * writes a message row whose cid and modified are read back from that payload, so the stored row
 * and the published bytes share one identity. Incoming payloads are decoded by parsePayload and
 * written with merge or update, while receipts live in a receipt table and are counted back onto
 * the message row. A per-user preference value holds the newest synced timestamp, and each delete
 * records it before removing rows. Query results have their extras text turned back into JSON.
 */
package com.elleno.social.chat;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.elleno.mqtt.MqttUtil;
import com.elleno.social.ClauseUtil;
import com.elleno.social.StatelessUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

@SuppressWarnings("unused")
public class ChatUtil {

    /**
     * Per-user preference key for the newest message timestamp already synced; it is only ever
     * raised by setSyncTime or removed through clear.
     */
    private final static String KEY_LAST_MESSAGE = "last_message";

    /**
     * 获取某个会话区间消息列表，gt为true时取modified之后的消息并将会话置为已读
     */
    public static JsonModal list(String uid, String chatId, long modified, boolean gt, int limit) {
        // Newest first, so with a limit the page holds the messages closest to the modified
        // boundary.
        String order = ClauseUtil.getClause("desc_modified");
        // gt selects messages newer than modified (catching up), otherwise older ones (paging back
        // through history).
        String clause = gt ? ClauseUtil.getClause("wr_uid_chatId_gt_modified") : ClauseUtil.getClause("wr_uid_chatId_lt_modified");
        String[] whereArgs = new String[]{uid, chatId, String.valueOf(modified)};

        // A limit of zero or less is passed as null, which returns every matching row.
        String limitArgs = limit > 0 ? String.valueOf(limit) : null;

        JsonModal list = SQLiteHelper.queryMap("message", null, clause, whereArgs, order, limitArgs);
        // The extras column is stored as text; each row is selected in turn and its extras
        // replaced by the parsed JSON so callers get a structure, not a string.
        for(int index = 0, length = list.length(); index < length; index++) {
            list.ofModal(index);
            Object extra = list.opt("extras");
            if(extra != null) list.putNotCast("extras", LangUtil.text2Json((String) extra));
            list.pop();
        }
        // Only a forward fetch that found something marks the chat read; paging into older history
        // leaves unread counts untouched.
        if(gt && list.length() > 0) setRead(uid, chatId);
        return list;
    }

    /**
     * 数据库中保存消息(从我发出消息)：
     * 1、设置消息发送者：data/from
     * 2、设置服务器需要返回回执：data/ack
     *
     * 参数：
     * data：需要保存的消息
     * ack：是否需要存储回执
     *
     * 返回：消息内容payload
     */
    public static byte[] save(String uid, String chatId, JsonModal data, boolean ack) {
        //保存前的准备工作：
        //1、设置消息发送者(字段data.from只写入payload，不保存)
        //2、设置服务器需要返回消息回执(ctype为9的消息除外)
        data.put("from", uid);
        // Receipts are requested unless ctype is 9; ack stays in data, so it is both encoded into
        // the payload and stored on the row.
        if (ack && (data.optInt("ctype") != 9)) data.put("ack", 1);

        //消息编码，并取出payload中的CID
        byte[] payload = toPayload(chatId, data);
        // from is needed only in the payload; it is removed so it is not saved as a column, and
        // the sender is stored as from_uid instead.
        data.remove("from");
        // Bytes 1 to 16 of the payload are the CID written by toPayload, stored as hex so later
        // lookups by uid and cid match the sent message.
        data.put("cid", LangUtil.toHex(payload, 1, 16));

        //消息保存
        data.put("uid", uid);
        data.put("from_uid", uid);
        // Reads the 8-byte timestamp written at offset 17, so the row's modified equals the time
        // carried in the payload.
        data.put("modified", UUIDUtil.readLong(payload, 17));
        data.put("chat_id", chatId);
        // Status 0 marks a message sent by this user, distinct from the 1 (unread) and 2 (read)
        // used for received messages in merge and update.
        data.put("status", 0);
        long lid = SQLiteHelper.save("message", data);
        // The row id is written back into data only when the save did not return -1, so callers
        // can show the local id.
        if(lid != -1) data.put("id", lid);
        return payload;
    }
    /**
     * Same as save with ack true.
     */
    public static byte[] save(String uid, String chatId, JsonModal data) {
        return save(uid, chatId, data, true);
    }

    /**
     * 直接发送
     */
    public static void send(byte[] payload) {
        MqttUtil.publish(payload);
    }
    public static void send(String topic, byte[] payload) {
        MqttUtil.publish(topic,payload);
    }

    /**
     * 使用默认topic, 发送消息
     *
     * 参数：
     * data：需要发送的消息
     * ack：是否需要服务器返回确认信息
     */
    public static void send(String uid, String chatId, JsonModal data, boolean ack) {
        // Saves first and publishes the returned payload, so a message is always stored locally
        // before it is handed to MQTT.
        MqttUtil.publish(save(uid, chatId, data, ack));
    }
    public static void send(String uid, String chatId, JsonModal data) {
        send(uid, chatId, data, true);
    }


    /**
     * 使用指定topic, 发送消息
     */
    public static void send(String topic, String uid, String chatId, JsonModal data, boolean ack) {
        MqttUtil.publish(topic, save(uid, chatId, data, ack));
    }
    public static void send(String topic, String uid, String chatId, JsonModal data) {
        send(topic, uid, chatId, data, true);
    }


    /**
     * 从已保存的消息中重建MQTT消息
     * 1、取出from/ack/ref/origin/ctype/title/content/extras字段
     * 2、拼成MQTT消息的data段，并用原cid、modified、chat_id转为payload
     */
    private static byte[] recreate(JsonModal data) {
        // Rebuilds the payload's JSON section from a stored row; from_uid and ctype use get while
        // the rest use opt.
        JsonModal mqData = new JsonModal(false);
        mqData.putNotCast("from", data.get("from_uid"));
        mqData.putNotCast("ack", data.opt("ack"));
        mqData.putNotCast("ref", data.opt("ref"));
        mqData.putNotCast("origin", data.opt("origin"));
        mqData.putNotCast("ctype", data.get("ctype"));
        mqData.putNotCast("title", data.opt("title"));
        mqData.putNotCast("content", data.opt("content"));
        mqData.putNotCast("extras", data.opt("extras"));

        // The stored hex cid and modified are reused rather than regenerated, so a resent message
        // keeps the same identity and the receiver can match it to the earlier copy.
        byte[] reqid = UUIDUtil.parseHex(data.getString("cid"));
        long modified = data.getLong("modified");

        return toPayload(reqid, modified, data.getString("chat_id"), mqData);
    }
    /**
     * Publishes a rebuilt payload for a stored row without touching the database, unlike send.
     */
    public static void resend(JsonModal data) {
        MqttUtil.publish(recreate(data));
    }
    public static void resend(String topic, JsonModal data) {
        MqttUtil.publish(topic,recreate(data));
    }

    /**
     * 合并收到的消息
     *
     * status：非自己发出且未读时为1(未读)，否则为2(已读)。
     */
    public static boolean merge(String uid, JsonModal data, boolean read) {
        // from is taken out of data so it is not saved as a column; it becomes from_uid below.
        String from = (String) data.remove("from");
        // A message is unread (1) only when the caller did not mark it read and someone else sent
        // it; own messages echoed back are always 2. Example: uid a, from b, read false gives 1;
        // from a gives 2.
        int status = (!read && !uid.equals(from)) ? 1 : 2;

        String cid = data.getString("cid");
        data.put("uid", uid);
        data.put("from_uid", from);
        data.put("status", status);

        // Matches the existing row by uid and cid, so a duplicate delivery of one CID updates
        // rather than adds; the last argument is true only for messages from other users.
        return SQLiteHelper.mergeStrict("message", data, ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, cid}, "status", "ack_send", !uid.equals(from)) != 0;
    }
    public static int update(String uid, JsonModal data, boolean read) {
        String from = (String) data.remove("from");
        int status = (!read && !uid.equals(from)) ? 1 : 2;

        String cid = data.getString("cid");
        data.put("uid", uid);
        data.put("from_uid", from);
        data.put("status", status);

        // Unlike merge this only changes an existing row and returns the number of rows changed,
        // zero if the cid is not stored yet.
        return SQLiteHelper.update("message", data, ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, cid});
    }


    public static JsonModal wantReceipt(String uid, String chatId) {
        // Looks up a single message row in this chat using the ack clause, with its extras
        // decoded, or null when none matches.
        JsonModal modal = SQLiteHelper.queryMap("message", null, ClauseUtil.getClause("wr_uid_chatId_for_ack"), new String[]{uid, chatId}, null);
        if(modal != null) {
            Object extra = modal.opt("extras");
            if(extra != null) modal.putNotCast("extras", LangUtil.text2Json((String) extra));
        }
        return modal;
    }

    /**
     * Builds a receipt for a received message: the reader (the row's uid) is the sender, and
     * origin_cid and topic point back to the original message and chat.
     */
    public static byte[] newReceipt(JsonModal data) {
        JsonModal receipt = new JsonModal(false);
        receipt.put("from", data.opt("uid"));
        // ctype 130 marks a receipt, the same value setReceiptMembers stores for the sender's own
        // entry.
        receipt.put("ctype", 130);
        receipt.put("origin_cid", data.opt("cid"));
        receipt.put("topic", data.opt("chat_id"));
        receipt.put("ack_type", 1);
        receipt.put("ack_time", System.currentTimeMillis());

        // Receipts use the reminder layout (type byte 2) with a fresh CID and the current time,
        // and carry no chat id segment.
        return toPayload(receipt);
    }

    /**
     * 1、生成收件人的receipt
     * 2、更新收到的消息的回执状态
     *
     * @param uid 通知的拥有者。
     * @param data Mqtt通知消息，data.from为收到此消息的用户，data.origin_cid为原始消息的id。
     * @return 是否成功。
     */
    public static boolean addReceipt(final String uid, JsonModal data, int size) {
        JsonModal en = new JsonModal(false);
        en.put("uid", uid);
        en.put("origin_cid", data.opt("origin_cid"));
        en.put("topic", data.opt("topic"));
        en.put("from_uid", data.opt("from"));
        en.put("ctype", data.opt("ctype"));
        en.put("ack_type", data.opt("ack_type"));
        en.put("ack_time", data.opt("ack_time"));

        // unique is keyed on owner, original cid and reader, so one reader is recorded once per
        // message.
        long id = SQLiteHelper.unique("receipt", en, ClauseUtil.getClause("wr_uid_origin_cid_from_uid"), new String[]{uid, data.optString("origin_cid"), data.optString("from")});
        // When a count is supplied, a non-positive id from unique stops here and the message row
        // is left unchanged.
        if((size > 0) && (id <= 0)) return false;

        ContentValues cv = new ContentValues();
        // size 0 marks the message's receipt state as ack_send 2; a positive size instead stores
        // it as the read count. Example: size 3 sets ack_num to 3 on the row with that origin_cid.
        if(size == 0)
            cv.put("ack_send", 2);
        else
            cv.put("ack_num", size);

        int count = SQLiteHelper.update("message", cv, ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, data.optString("origin_cid")});
        // Succeeds only if the original message row exists for this uid.
        return (count > 0);
    }

    /**
     * 保存回执收件人列表，并更新消息的回执总数。
     *
     * data.cid 原始消息的id。
     */
    public static boolean setReceiptMembers(final JsonModal data, final JsonModal list) {
        // The message owner is also its sender here, so the entry is keyed by uid as both owner
        // and from_uid.
        final String uid = data.optString("uid");

        JsonModal receipt = new JsonModal(false);
        receipt.put("uid", uid);
        receipt.put("origin_cid", data.opt("cid"));         //原始消息的CID
        receipt.put("topic", data.opt("chat_id"));          //原始消息的话题ID
        receipt.put("from_uid", uid);
        receipt.put("ctype", 130);
        receipt.put("ack_type", 1);
        receipt.put("ack_time", System.currentTimeMillis());
        // The recipient list is stored in extras on the sender's own receipt row, which
        // listReceipts returns with extras decoded.
        receipt.put("extras", list);                        //收件人列表

        // merge matches on the same uid, origin cid and from_uid triple, so calling again for the
        // same message replaces the list instead of adding a second entry.
        if(SQLiteHelper.merge("receipt", receipt, ClauseUtil.getClause("wr_uid_origin_cid_from_uid"), new String[]{uid, data.optString("cid"), uid}) == false)
            return false;

        ContentValues cv = new ContentValues();
        // ack_all holds the number of recipients, which getReceiptCount reads back. Example: a
        // list of 5 members sets ack_all to 5.
        cv.put("ack_all", list.length());

        int count = SQLiteHelper.update("message", cv, ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, data.optString("cid")});
        return (count > 0);
    }

    public static JsonModal listReceipts(String uid, String cid) {
        // Earliest receipt first.
        String orderBy = ClauseUtil.getClause("asc_ack_time");  // ASC:从早到晚
        String clause = ClauseUtil.getClause("wr_uid_origin_cid");
        // Returns every receipt for the message, both readers' entries and the sender's member
        // list, with no limit.
        JsonModal list = SQLiteHelper.queryMap("receipt", null, clause, new String[]{uid, cid}, orderBy, null);
        for(int i = 0, length = list.length(); i < length; i++) {
            list.ofModal(i);
            Object extra = list.opt("extras");
            if(extra != null) list.putNotCast("extras", LangUtil.text2Json((String) extra));
            list.pop();	//弹出当前元素,随后才能继续取下一个
        }
        return list;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public static long getReceiptCount(String uid, String cid) {
        // Returns the ack_all total stored by setReceiptMembers, or 0 when the row or value is
        // missing.
        Number count = SQLiteHelper.queryNumber("message", "ack_all", ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, cid});
        return count != null ? count.longValue() : 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private static long getLastTime(String uid) {
        // Latest modified among this user's stored messages, 0 if there are none.
        String colName = ClauseUtil.getClause("co_max_modified");
        String whereClause = ClauseUtil.getClause("wr_uid_for_message");
        Number count = SQLiteHelper.queryNumber("message", colName, whereClause, new String[]{uid});
        return count != null ? count.longValue() : 0;
    }
    public static long getSyncTime(String uid) {
        long stored = StatelessUtil.getUserPref(uid).getLong(KEY_LAST_MESSAGE, 0);
        // Takes the larger of the stored mark and the newest local row, so deleted messages cannot
        // pull the sync point back. Example: stored 1000, newest row 900 gives 1000.
        return Math.max(stored, getLastTime(uid));
    }
    public static void setSyncTime(String uid) {
        SharedPreferences pref = StatelessUtil.getUserPref(uid);
        long stored = pref.getLong(KEY_LAST_MESSAGE, 0);
        long modified = getLastTime(uid);
        // Only moves the mark forward; commit writes synchronously before returning.
        if(modified > stored) pref.edit().putLong(KEY_LAST_MESSAGE, modified).commit();
    }
    public static void setSyncTime(String uid, long newTime) {
        SharedPreferences pref = StatelessUtil.getUserPref(uid);
        long stored = pref.getLong(KEY_LAST_MESSAGE, 0);
        // A newTime at or below the stored value is ignored, so sync time never decreases.
        if(newTime > stored) pref.edit().putLong(KEY_LAST_MESSAGE, newTime).commit();
    }

    /**
     * Only queues removal on the caller's editor; nothing is written until the caller commits or
     * applies it.
     */
    public static SharedPreferences.Editor clear(SharedPreferences.Editor editor) {
        editor.remove(KEY_LAST_MESSAGE);
        return editor;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////

    public static long getCount(String uid) {
        String colName = ClauseUtil.getClause("co_count");
        String whereClause = ClauseUtil.getClause("wr_uid");
        // The count is read with queryNumber; a missing result is reported as 0.
        Number count = SQLiteHelper.queryNumber("message", colName, whereClause, new String[]{uid});
        return count != null ? count.longValue() : 0;
    }
    public static long getCount(String uid, String chatId) {
        String colName = ClauseUtil.getClause("co_count");
        String whereClause = ClauseUtil.getClause("wr_uid_chatId");
        Number count = SQLiteHelper.queryNumber("message", colName, whereClause, new String[]{uid, chatId});
        return count != null ? count.longValue() : 0;
    }

    /**
     * 按消息类型计算总数
     */
    public static long getCount(String uid, String chatId, int[] types) {
        String colName = ClauseUtil.getClause("co_count");
        String clause = ClauseUtil.getClause("wr_uid_chatId");

        String[] whereArgs;
        // Appends one ctype placeholder per type, joined by or, after the uid and chatId
        // arguments. Example: types {1,3} gives clause plus " and (ctype=? or ctype=?)" with args
        // [uid, chatId, "1", "3"].
        if(types != null) {
            whereArgs = new String[types.length + 2];
            StringBuilder text = new StringBuilder(clause);
            text.append(" and (");
            for(int i = 0, j = 2; i < types.length; i++, j++) {
                if(i > 0) text.append(" or ");
                text.append("ctype=?");
                whereArgs[j] = String.valueOf(types[i]);
            }
            clause = text.append(")").toString();
        } else {
            // With null types only the base clause and its two arguments are used, counting every
            // type.
            whereArgs = new String[2];
        }
        whereArgs[0] = uid;
        whereArgs[1] = chatId;

        Number count = SQLiteHelper.queryNumber("message", colName, clause, whereArgs);
        return count != null ? count.longValue() : 0;
    }

    /**
     * 会话未读消息总数
     */
    public static long getUnread(String uid, String chatId) {
        String colName = ClauseUtil.getClause("co_count");
        // The unread clause is the same one setRead updates, so this count is what setRead clears.
        String whereClause = ClauseUtil.getClause("wr_uid_chatId_for_unread");
        Number count = SQLiteHelper.queryNumber("message", colName, whereClause, new String[]{uid, chatId});
        return count != null ? count.longValue() : 0;
    }
    /*
    消息中心未读消息总数
     */
    public static long getUnread(String uid) {
        String colName = ClauseUtil.getClause("co_count");
        String whereClause = ClauseUtil.getClause("wr_uid_for_unread");
        Number count = SQLiteHelper.queryNumber("message", colName, whereClause, new String[]{uid});
        return count != null ? count.longValue() : 0;
    }

    /**
     * 获取会话top消息(时间最新的消息)
     */
    public static JsonModal getTop(String uid, String chatId) {
        String clause = ClauseUtil.getClause("wr_uid_chatId");
        String order = ClauseUtil.getClause("desc_modified");
        // Ordered newest first, so the single row returned is the latest message in the chat, or
        // null if it has none.
        JsonModal msg = SQLiteHelper.queryMap("message", null, clause, new String[]{uid, chatId}, order);
        if(msg != null) {
            Object extra = msg.opt("extras");
            if(extra != null) msg.putNotCast("extras", LangUtil.text2Json((String) extra));
        }
        return msg;
    }

    /**
     * 获取某个时间点后，会话最新的消息(时间最新的消息)
     */
    public static JsonModal getTop(String uid, String chatId, long lastTT) {
        // Only messages newer than lastTT count; if none exist null is returned, which callers can
        // read as nothing new since that time.
        String clause = ClauseUtil.getClause("wr_uid_chatId_gt_modified");
        String orderBy = ClauseUtil.getClause("desc_modified");
        JsonModal msg = SQLiteHelper.queryMap("message", null, clause, new String[]{uid, chatId, String.valueOf(lastTT)}, orderBy);
        if(msg != null) {
            Object extra = msg.opt("extras");
            if(extra != null) msg.putNotCast("extras", LangUtil.text2Json((String) extra));
        }
        return msg;
    }

    public static void setRead(String uid, String chatId) {
        String clause = ClauseUtil.getClause("wr_uid_chatId_for_unread");
        ContentValues cv = new ContentValues();
        // Sets status 2 on the rows the unread clause selects for this chat.
        cv.put("status", 2);
        SQLiteHelper.update("message", cv, clause, new String[]{uid, chatId});
    }
    public static void setRead(String uid) {
        String clause = ClauseUtil.getClause("wr_uid_for_unread");
        ContentValues cv = new ContentValues();
        cv.put("status", 2);
        SQLiteHelper.update("message", cv, clause, new String[]{uid});
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public static int delete(String uid, String cid) {
        // The sync mark is recorded before deleting, because getLastTime would otherwise drop once
        // the newest rows are gone.
        setSyncTime(uid);
        String clause = ClauseUtil.getClause("wr_uid_cid");
        return SQLiteHelper.delete("message", clause, new String[]{uid, cid});
    }
    public static int deleteAll(String uid, String chatId) {
        setSyncTime(uid);
        String clause = ClauseUtil.getClause("wr_uid_chatId");
        return SQLiteHelper.delete("message", clause, new String[]{uid, chatId});
    }
    public static int deleteAll(String uid) {
        setSyncTime(uid);
        String clause = ClauseUtil.getClause("wr_uid");
        return SQLiteHelper.delete("message", clause, new String[]{uid});
    }

    /*
    过滤消息类型
     */
    public static JsonModal list(String uid, String chatId, long modified, int[] types, int limit) {
        String order = ClauseUtil.getClause("desc_modified");
        // A modified of 0 uses the newer-than clause and so returns the newest messages; any other
        // value pages to messages older than it. Example: modified 0 returns the latest page,
        // modified 5000 returns those before 5000.
        String clause = (modified == 0) ? ClauseUtil.getClause("wr_uid_chatId_gt_modified") : ClauseUtil.getClause("wr_uid_chatId_lt_modified");
        String[] whereArgs;
        if(types != null) {
            whereArgs = new String[3 + types.length];
            StringBuilder text = new StringBuilder(clause);
            text.append(" and (");
            // Type placeholders start at index 3, after uid, chatId and modified.
            for(int i = 0, j = 3; i < types.length; i++, j++) {
                if(i > 0) text.append(" or ");
                text.append("ctype=?");
                whereArgs[j] = String.valueOf(types[i]);
            }
            clause = text.append(")").toString();
        } else {
            whereArgs = new String[3];
        }
        whereArgs[0] = uid;
        whereArgs[1] = chatId;
        whereArgs[2] = String.valueOf(modified);

        String limitArgs = limit > 0 ? String.valueOf(limit) : null;

        JsonModal list = SQLiteHelper.queryMap("message", null, clause, whereArgs, order, limitArgs);
        for(int i = 0, length = list.length(); i < length; i++) {
            list.ofModal(i);
            Object extra = list.opt("extras");
            if(extra != null) list.putNotCast("extras", LangUtil.text2Json((String) extra));
            list.pop();	//弹出当前元素,随后才能继续取下一个
        }
        return list;
    }

    /*
    获取限定时间前的消息
     */
    public static JsonModal list(String uid, long modified, int limit) {
        String order = ClauseUtil.getClause("desc_modified");
        // Spans all chats of the user, newest first, older than modified.
        String clause = ClauseUtil.getClause("wr_uid_lt_modified");
        String[] whereArgs = new String[2];

        whereArgs[0] = uid;
        whereArgs[1] = String.valueOf(modified);

        String limitArgs = limit > 0 ? String.valueOf(limit) : null;

        JsonModal list = SQLiteHelper.queryMap("message", null, clause, whereArgs, order, limitArgs);
        for(int i = 0, length = list.length(); i < length; i++) {
            list.ofModal(i);
            Object extra = list.opt("extras");
            if(extra != null) list.putNotCast("extras", LangUtil.text2Json((String) extra));
            list.pop();	//弹出当前元素,随后才能继续取下一个
        }
        return list;
    }

    /**
     * 消息查看
     */
    public static JsonModal find(String uid, String cid) {
        // Single message by uid and cid with extras decoded, or null when not stored.
        JsonModal msg = SQLiteHelper.queryMap("message", null, ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, cid}, null);
        if(msg != null) {
            Object extra = msg.opt("extras");
            if(extra != null) msg.putNotCast("extras", LangUtil.text2Json((String) extra));
        }
        return msg;
    }

    /**
     * 将mqtt payload消息转为JSON
     */
    public static JsonModal parsePayload(byte[] payload) {
        JsonModal mqData;
        mqData = new JsonModal(false);
        // 25 bytes is the smallest header: 1 type byte, 16 CID bytes and an 8-byte timestamp;
        // anything shorter or null yields an empty modal.
        if(payload == null || payload.length < 25) return mqData;
        mqData.put("cid", LangUtil.toHex(payload, 1, 16));
        mqData.put("modified", UUIDUtil.readLong(payload, 17));
        if(payload.length > 25) {
            //0x1: 聊天消息
            //0x2: 提醒消息
            int offset;
            // Only chat payloads (type 1) carry the 36-byte chat id; other types start their JSON
            // right after the header.
            if(payload[0] == 0x01) {
                // Reads up to 36 bytes, fewer if the payload is shorter, and trim removes the zero
                // bytes toPayload used as padding. Example: a 70-byte chat payload reads bytes 25
                // to 60, and JSON starts at 61.
                int size = Math.min(36, payload.length - 25);
                mqData.put("chat_id", new String(payload, 25, size).trim());
                offset = 25 + size;
            } else {
                offset = 25;
            }
            if(offset < payload.length) {
                // The rest of the payload is parsed as JSON and its fields are merged into the
                // same modal as cid and modified, so a receipt's from and origin_cid appear at top
                // level.
                Object dataGeneric = LangUtil.text2Json(LangUtil.string(payload, offset, 0));
                if(dataGeneric != null) {
                    LangUtil.join(mqData.toGeneric(), dataGeneric);
                }
            }
        }

        return mqData;
    }

    /**
     * 将聊天消息转换为payload：
     * 第一个字节0x1，随后依次写入16字节CID、8字节时间戳、36字节会话ID，data从第61字节开始
     */
    public static byte[] toPayload(byte[] cid, long modified, String chatId, JsonModal data) {
        DataOutputStream ds;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        ds = new DataOutputStream(bs);
        // Stays null if any write fails, so callers receive null instead of a partial payload.
        byte[] byteArray = null;

        try {
            ds.writeByte(0x01);									//写入1字节消息类型（1=聊天消息）
            ds.write(cid);									//写入16字节CID

            ds.writeLong(modified);							    	//写入8字节时间戳

            // The chat id is zero-padded to a fixed 36 bytes so parsePayload can find the JSON at
            // offset 61 without a length field.
            ds.write(chatId.getBytes());						//写入会话ID的字节串
            if(chatId.length() < 36) {							//补齐到36字节
                ds.write(new byte[36 - chatId.length()]);
            }
            // JSON is written as UTF-8 with no length prefix; it runs to the end of the payload.
            ds.write(data.toString().getBytes("UTF-8"));

            byteArray = bs.toByteArray();
        } catch(Exception e) {
            Logger.t("MqttUtil", "write error", e);
        }
        // Closing is done outside the write block so the streams are closed even when writing
        // failed.
        try {
            ds.close();
            bs.close();
        } catch(Exception e) {
            Logger.t("MqttUtil", "close error", e);
        }
        return byteArray;
    }
    public static byte[] toPayload(String chatId, JsonModal data) {
        // A new CID and the current time are generated for every call, which is why save reads
        // them back from the payload afterwards.
        return toPayload(UUIDUtil.createAsBytes(), System.currentTimeMillis(), chatId, data);
    }

    /**
     * 将提醒消息转换为payload：
     * 第一个字节0x2，随后依次写入16字节CID、8字节时间戳，data从第25字节开始
     */
    public static byte[] toPayload(byte[] cid, long modified, JsonModal data) {
        DataOutputStream ds;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        ds = new DataOutputStream(bs);
        byte[] byteArray = null;

        try {
            ds.writeByte(0x02);									//写入1字节消息类型（2=提醒消息）
            ds.write(cid);									//写入16字节CID
            ds.writeLong(modified);							    	//写入8字节时间戳
            // JSON follows directly at offset 25.
            ds.write(data.toString().getBytes("UTF-8"));

            byteArray = bs.toByteArray();
        } catch(Exception e) {
            Logger.t("MqttUtil", "write error", e);
        }
        try {
            ds.close();
            bs.close();
        } catch(Exception e) {
            Logger.t("MqttUtil", "close error", e);
        }
        return byteArray;
    }
    public static byte[] toPayload(JsonModal data) {
        return toPayload(UUIDUtil.createAsBytes(), System.currentTimeMillis(), data);
    }
}
