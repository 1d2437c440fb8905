package com.elleno.social;

import com.elleno.app.CoreActivity;
import com.elleno.social.data.NoticeTb;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import org.json.JSONObject;

import java.io.File;

/**
 * Notices of the message centre and the app badge, plus the user's notice cache.
 * <p>
 * Badge: IM_UNREAD is the chat unread count (synced with the server) and the unread rows
 * (status 1) of the notice table are added to it.
 * <p>
 * Cache: small per-user items kept by their "chat_id" key (a message that mentions the user, a
 * draft "draft_&lt;chat&gt;", a placeholder mark "prime_&lt;chat&gt;"); it is saved to the user's
 * cache folder at most every given number of seconds, and on release.
 */
public class NoticeUtil {

    private static final Logger log = new Logger(NoticeUtil.class);

    private static final String CACHE_FILE = "notice_cache.json";
    private static final String KEY_NOTICE_MODIFIED = "notice_modified";
    private static final String DEFAULT_COUNT = "20";

    /** 会话未读数 */
    public static int IM_UNREAD = 0;

    /** 通知未读数 */
    private static int noticeUnread = 0;

    //////////////////////////////////////////////////////////////
    // 角标

    public static int getBadge() {
        return IM_UNREAD + noticeUnread;
    }

    /** 会话未读数加一，返回新的角标数 */
    public static synchronized int incBadge() {
        IM_UNREAD++;
        return getBadge();
    }

    /** 重新统计通知未读数，返回角标数 */
    public static int syncBadge(CoreActivity main) {
        Setting setting = main.getSetting();
        Number count = SQLiteHelper.queryNumber(ClauseUtil.T_NOTICE, ClauseUtil.getClause("co_count"),
                ClauseUtil.getClause("wr_uid_for_unread"), new String[]{setting.getUid()});
        noticeUnread = count != null ? count.intValue() : 0;
        return getBadge();
    }

    //////////////////////////////////////////////////////////////
    // 通知

    /**
     * Fetches the notices newer than the last one stored ("notice.list?lastModified=", answered
     * as {"notice": [...]}) into the notice table as unread rows; returns the fetched list, or
     * null when the request fails.
     */
    public static Object syncServer(CoreActivity main) {
        Setting setting = main.getSetting();
        String uid = setting.getUid();
        long last = main.getUserPref(uid).getLong(KEY_NOTICE_MODIFIED, 0L);
        JsonModal reply = main.getMainHttp().reqModal("notice.list", null,
                new String[]{"lastModified", String.valueOf(last)});
        if (reply == null || !reply.isObject() || reply.asModal("notice") == null) return null;
        JsonModal list = new JsonModal(reply.toGeneric());
        String[] columns = ClauseUtil.getColumns(NoticeTb.class);
        String clause = ClauseUtil.getClause("wr_uid_cid");
        int len = list.length();
        for (int i = 0; i < len; i++) {
            list.ofModal(i);
            long created = list.optLong("created");
            if (created > last) last = created;
            JsonModal row = ClauseUtil.copy(list, null, columns);
            row.put("uid", uid);
            if (!row.exist("status")) row.put("status", 1);
            Object extras = row.opt("extras");
            if (extras != null) row.put("extras", extras.toString());
            SQLiteHelper.delete(ClauseUtil.T_NOTICE, clause, new String[]{uid, list.optString("cid")});
            SQLiteHelper.save(ClauseUtil.T_NOTICE, row);
            list.pop();
        }
        main.getUserEdit(uid).putLong(KEY_NOTICE_MODIFIED, last).commit();
        syncBadge(main);
        return list;
    }

    /**
     * Lists the stored notices of one kind (mtype), newest first: count of them (20 when absent),
     * older than the notice fromId when given. The listed notices become read.
     */
    public static JsonModal listAll(Integer kind, String fromId, String count) {
        Setting setting = (Setting) CoreActivity.MAIN_SETTING;
        String uid = setting.getUid();
        String where = "uid=? and mtype=?";
        String[] args = new String[]{uid, String.valueOf(kind)};
        if (fromId != null) {
            Number created = SQLiteHelper.queryNumber(ClauseUtil.T_NOTICE, "created",
                    ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, fromId});
            if (created != null) {
                where += " and created<?";
                args = new String[]{uid, String.valueOf(kind), created.toString()};
            }
        }
        String limit = LangUtil.hasLength(count) ? String.valueOf(Integer.parseInt(count)) : DEFAULT_COUNT;
        JsonModal list = SQLiteHelper.queryMap(ClauseUtil.T_NOTICE, null, where, args,
                ClauseUtil.getClause("desc_created"), limit);
        int len = list.length();
        for (int i = 0; i < len; i++) {
            list.ofModal(i);
            Object extras = list.opt("extras");
            if (extras instanceof String) list.putNotCast("extras", LangUtil.text2Json((String) extras));
            if (list.optInt("status") == 1) {
                JsonModal read = new JsonModal(false);
                read.put("status", 2);
                SQLiteHelper.update(ClauseUtil.T_NOTICE, read, ClauseUtil.getClause("wr_uid_cid"),
                        new String[]{uid, list.optString("cid")});
            }
            list.pop();
        }
        return list;
    }

    /** 删除全部通知与缓存 */
    public static void clearAll() {
        Setting setting = (Setting) CoreActivity.MAIN_SETTING;
        if (setting != null && setting.getUid() != null) {
            SQLiteHelper.delete(ClauseUtil.T_NOTICE, ClauseUtil.getClause("wr_uid"),
                    new String[]{setting.getUid()});
        }
        noticeUnread = 0;
        synchronized (NoticeUtil.class) {
            if (cache != null) {
                cache = new JSONObject();
                saveCache();
            }
        }
    }

    //////////////////////////////////////////////////////////////
    // 缓存

    private static String cacheUid;
    private static JSONObject cache;
    private static long saveDelay;
    private static boolean saving;

    private static File getCacheFile(String uid) {
        Setting setting = (Setting) CoreActivity.MAIN_SETTING;
        return setting.getUserCacheDir(uid, CACHE_FILE);
    }

    /**
     * Opens the cache of uid (saving the one open before); changes are written at most every
     * seconds seconds.
     */
    public static synchronized void openCache(String uid, int seconds) {
        if (cache != null) saveCache();
        String text = DataUtil.readText(getCacheFile(uid));
        JSONObject loaded = null;
        if (LangUtil.hasJsonObject(text)) {
            try {
                loaded = new JSONObject(text);
            } catch (Exception e) {
                log.d("cache format error", e);
            }
        }
        cache = loaded != null ? loaded : new JSONObject();
        cacheUid = uid;
        saveDelay = seconds * 1000L;
    }

    public static boolean isOpenCache() {
        return cache != null;
    }

    public static synchronized Object getCache(String key) {
        return cache != null && key != null ? cache.opt(key) : null;
    }

    public static synchronized void addCache(String uid, JsonModal item) {
        if (cache == null || !isCacheUser(uid)) return;
        String key = item.optString("chat_id");
        if (key == null) return;
        try {
            cache.put(key, new JSONObject(item.toGeneric().toString()));
            scheduleSave();
        } catch (Exception e) {
            log.d("cache add error", e);
        }
    }

    public static synchronized void removeCache(String uid, String key) {
        if (cache == null || key == null || !isCacheUser(uid)) return;
        if (cache.remove(key) != null) scheduleSave();
    }

    /** 保存并关闭缓存 */
    public static synchronized void release() {
        if (cache != null) saveCache();
        cache = null;
        cacheUid = null;
        noticeUnread = 0;
    }

    private static boolean isCacheUser(String uid) {
        return uid == null || uid.equals(cacheUid);
    }

    private static void scheduleSave() {
        if (saving) return;
        saving = true;
        TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                TaskDispatcher.delay(saveDelay);
                synchronized (NoticeUtil.class) {
                    if (saving && cache != null) saveCache();
                }
            }
        }, "notice-cache");
    }

    private static void saveCache() {
        saving = false;
        if (cacheUid == null) return;
        DataUtil.copyTo(cache.toString(), getCacheFile(cacheUid), false);
    }
}
