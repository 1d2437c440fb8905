/*
 * Maintains the signed-in user's chat list in three places: rows in the local SQLite "chats"
 * table, per-chat JSON files in the user cache directory, and a list held on Setting through
 * setUserChats. The private syncChats fetches changes from the server and rewrites the affected
 * rows. loadChats then rereads the table, and joinDetail fills in each row's members, manifest and
 * avatar data from cache files or the network. The lookup methods load the list lazily before
 * searching it, and getChat can also refresh one chat and write changed fields back to its row.
 * The create and delete methods call the server, then refresh or prune the list, rows and files,
 * and set the shared KEY_CHATS_MODIFIED flag.
 */
package com.elleno.social;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.data.ChatsDiff;
import com.elleno.social.data.ChatsTb;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatListUtil {

    /**
     * When true, a full sync skips the chat.list request: a manual sync returns null, and a
     * non-manual one just rereads the local table. getChat then fetches any chat missing from the
     * list on its own through createChatFromId.
     */
    public static boolean NOT_SYNC = false;

    /**
     * Used two ways: as a long in the user's SharedPreferences holding the newest server modified
     * time seen, and as a shared flag on CoreActivity that is set to true after local list changes
     * and cleared after a successful manual refresh.
     */
    public static final String KEY_CHATS_MODIFIED = "chats_modified";
    public static final String KEY_TYPE = "type";

    /** 私聊 */
    public static final int TYPE_PRIVATE    = 0;

    /** 群聊 */
    public static final int TYPE_GROUP      = 1;

    /** 服务号 */
    public static final int TYPE_SERVICE    = 2;

    /**
     * Rewrites each row of result in place according to its type, so callers get a member value
     * ready for display instead of the raw column text.
     */
    private static void joinDetail(CoreActivity main, Setting info,
                                   JsonModal result) {
        // The row count is read once, before the loop starts.
        int total = result.length(), i;

        String userId = info.getUid();
        // The heavy flag is set to 1 here and checked before every row. If something sets it to 0
        // during the pass, the loop stops early. The pass sets it back to 0 when it ends.
        if(info.getHeavyFlag() == null) {
            info.setHeavyFlag(new AtomicInteger(1));
        }else {
            info.getHeavyFlag().set(1);
        }
        String chatId;
        for(i = 0; i < total && info.getHeavyFlag().get() != 0; ++i) {
            // Enters row i. The pop at the end of the loop body leaves the row, so the pops inside
            // each case only leave child objects.
            result.ofModal(i);
            switch (result.getInt(KEY_TYPE)) {
                case TYPE_PRIVATE :
                    String uid = result.getString("member");
                    // The private-chat member column holds either JSON text or a plain uid. For a
                    // plain uid, a new member object is pushed and the uid is stored in it, so
                    // mapContact works on an object in both cases.
                    if(LangUtil.hasJson(uid)) {
                        result.push("member", uid);
                    }else {
                        result.push("member", false);
                        result.put("uid", uid);
                    }
                    // mapContact works on the member object the cursor is inside. The following
                    // pop returns to the row.
                    ContactUtil.mapContact(main, info, result, null);
                    result.pop();
                    break;
                case TYPE_GROUP :
                    chatId = result.getString("chat_id");
                    // A group's member detail is cached in chat/<chatId>.json. getChat's group
                    // refresh rewrites the same file.
                    File file = info.getUserCacheDir(userId, "chat/"+chatId+".json");
                    loadMembers(main, result, file);
                    // loadMembers has put the member list into member. If that value is not an
                    // object, a new member entry is pushed in its place before leaving it.
                    if(result.asModal("member") != null) {
                        ContactUtil.mapContact(main, info, result, null);
                        result.pop();
                    }else {
                        result.push("member", true);
                        result.pop();
                    }
                    int avatarType = result.optInt("avatar_type");
                    if(avatarType > 0) {
                        // avatar_update is removed here so it does not stay on the row. It was set
                        // by loadMembers only when the cached avatar time differed. checkAvatar
                        // gets 1 to refresh the avatar and -1 otherwise.
                        Object avatarUpdate = result.remove("avatar_update");
                        AccountUtil.checkAvatar(main, chatId, result, Boolean.TRUE.equals(avatarUpdate) ? 1 : -1);
                    }
                    break;
                case TYPE_SERVICE :
                    chatId = result.getString("chat_id");
                    File cacheFile = info.getUserCacheDir(userId, "chat/"+chatId+".json");
                    // loadManifest merges the service manifest into member. For services,
                    // members_modified comes from the last-modified time of the _m.json file, not
                    // from the server.
                    loadManifest(main, result, cacheFile);
                    File membersFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
                    if(membersFile.exists()) {
                        result.putNotCast("members_modified", membersFile.lastModified());
                    }
                    break;
            }
            result.pop();
        }
        info.getHeavyFlag().set(0);
    }

    /** 查找全部本人的会话 */
    public static synchronized JsonModal loadChats(CoreActivity main, Setting info) {
        // The clause selects every row whose owner uid equals info.getUid().
        String clause = ClauseUtil.getClause("wr_uid");
        String[] args = new String[]{info.getUid()};
        JsonModal result = SQLiteHelper.queryMap("chats", null, clause, args, null, null);
        // An empty result skips joinDetail, so it never sets the heavy flag for an empty list.
        if(result.length() > 0) {
            joinDetail(main, info, result);
        }
        return result;
    }

    /** 补充会话详情 */
    private static void mergeFields(JsonModal item) {
        Object peerUid = item.remove("peerUid");
        Object manifest = item.remove("manifest");
        item.push("member", manifest == null ? false : manifest);
        if(peerUid != null) {
            item.put("uid", peerUid);
        }
        item.pop();
    }
    /** 从服务器同步会话列表
     * @param manual 为true时同步失败返回null
     * @param chatId 为null代表获取全部会话
     * */
    private static JsonModal syncChats(CoreActivity main, Setting info, boolean manual,
                                       String chatId, int chatType) {
        String userId = info.getUid();
        SharedPreferences userPref = main.getUserPref(userId);
        // The saved timestamp defaults to 0, so the first full sync asks for chats modified after
        // 0.
        long lastModified = userPref.getLong(KEY_CHATS_MODIFIED, 0);
        JsonModal data, result;

        if(chatId == null) {
            if(NOT_SYNC) {
                if(manual) return null;
                main.log.d("chat not sync", Logger.LEVEL_INFO);
                data = null;
            }else {
                data = main.getMainHttp().reqModal("chat.list", null, new String[] { "lastModified", String.valueOf(lastModified) });
            }
        }else {
            result = main.getMainHttp().reqModal("chat.find", new String[] { chatId },
                    chatType == -1 ? null : new String[] { "chatType", String.valueOf(chatType) });
            main.log.d("join chat ("+chatId+"): " + result, Logger.LEVEL_INFO);
            if(result == null && manual) return null;
            // The single result is wrapped in a one-element "chat" list so the loop below handles
            // both paths the same way. If the request failed, no "chat" key is added.
            data = new JsonModal(false);
            if(result != null) {
                data.push("chat", true);
                data.put(result);
                data.pop();
            }
        }

        // asModal("chat") enters the list, so length() counts chats. If the list is missing or
        // empty, only a manual call returns null. Otherwise the table is reread unchanged.
        if(data != null && data.asModal("chat") != null && data.length() > 0) {
            String clause = ClauseUtil.getClause("wr_uid_chatId");
            String[] diffKeys = ClauseUtil.getDiff(ChatsDiff.class);
            String[] fieldNames = ClauseUtil.getColumns(ChatsTb.class);
            String[] intFlags = new String[] { "quiet", "admin", "top" };
            // lastModified ends as the largest modified value seen. For example, with a stored 100
            // and items at 120 and 90, the value saved is 120.
            int length = data.length(), i = 0; long modified;
            for (; i < length; ++i) {
                data.ofModal(i);

                modified = data.getLong("modified");
                if(modified > lastModified) {
                    lastModified = modified;
                }
                chatId = data.getString("id");
                // The old row is deleted before the item is saved again, which works as an upsert
                // keyed by owner and chat id. If the delete or save returns -1, the loop stops and
                // data is set to null, so the timestamp is not advanced.
                long ret = SQLiteHelper.delete("chats", clause, new String[] { userId, chatId });
                if(ret == -1) {
                    data = null; break;
                }
                // A status other than 1 leaves the row deleted. Messages and cache files are
                // cleared only when ChatUtil.getTop finds something stored for the chat.
                if(data.getInt("status") != 1) {
                    if(ChatUtil.getTop(userId, chatId) != null) {
                        ChatUtil.deleteAll(userId, chatId);
                        deleteChatAllFiles(info, chatId);
                    }
                    data.pop();
                    continue;
                }
                mergeFields(data);

                // Keys are renamed according to ChatsDiff, the quiet/admin/top flags become ints,
                // the owner uid is added, and only ChatsTb columns are copied into the saved row.
                ClauseUtil.mapDiff(data, diffKeys);
                ClauseUtil.mapToInt(data, intFlags);
                data.put("uid", userId);
                ret = SQLiteHelper.save("chats", ClauseUtil.copy(data, null, fieldNames));
                if(ret == -1) {
                    data = null; break;
                }

                data.pop();
            }

            // The new timestamp is committed only when every item was written, so a failed pass is
            // requested again next time.
            if(data != null) {
                SharedPreferences.Editor edit = main.getUserEdit(userId);
                edit.putLong(KEY_CHATS_MODIFIED, lastModified).commit();
            }
        }else if(manual) {
            return null; //同步失败
        }
        return loadChats(main, info);
    }
    /** 加载成员与群头像 */
    private static void loadMembers(CoreActivity main, JsonModal data, File cacheFile){
        // The cache file is used first. Only when it is empty is the detail fetched with member
        // extras and written to the file. If the fetch fails, the row keeps its raw member text.
        String body = DataUtil.readText(cacheFile);
        JsonModal detail;
        if(LangUtil.isEmpty(body)) {
            detail = main.getMainHttp().reqModal("chat.find", new String[] {data.getString("chat_id")},
                    new String[] { "withMemberExtras", "true" });
            if(detail == null) return;
            DataUtil.copyTo(detail.toString(), cacheFile, false);
        }else {
            detail = new JsonModal(body);
        }
        // The row's original member text is kept as manifest, and member is replaced by the
        // detail's member list.
        data.putNotCast("manifest", LangUtil.text2Json(data.optString("member")));
        data.putNotCast("member", detail.opt("member"));
        data.putNotCast("members_modified", detail.opt("membersModified"));
        // do/while(false) lets each check leave with break. For example, if the cache holds
        // avatarModified 5 and the row 7, the cache is rewritten with 7 and avatar_update is set.
        do {
            int avatarType = data.optInt("avatar_type");
            if (avatarType <= 0) break;

            long avatarModified = detail.optLong("avatarModified");
            if (avatarModified == data.optLong("avatar_modified")) break;
            detail.putNotCast("avatarType", data.get("avatar_type"));
            detail.putNotCast("avatarModified", data.get("avatar_modified"));
            DataUtil.copyTo(detail.toString(), cacheFile, false);
            data.put("avatar_update", true);
        }while(false);
    }
    /** 校验头像是否刷新了 */
    private static boolean checkManifest(CoreActivity main, JsonModal data, JsonModal cache) {
        int avatarType = data.optInt("avatar_type");
        if(avatarType > 0) {
            int avatarUpdate = -1;
            long avatarModified = cache.optLong("avatar_modified");
            if(avatarModified != data.optLong("avatar_modified")) {
                cache.putNotCast("avatar_type", data.get("avatar_type"));
                cache.putNotCast("avatar_modified", data.get("avatar_modified"));
                avatarUpdate = 1;
            }
            String chatId = data.getString("chat_id");
            AccountUtil.checkAvatar(main, chatId, cache, avatarUpdate);
            return avatarUpdate == 1;
        }
        return false;
    }
    /** 装配配置项 */
    private static JsonModal joinManifest(CoreActivity main, JsonModal data, JsonModal cache,
                                          JsonModal manifest) {
        if(manifest != null) {
            manifest.putNotCast("avatar_type", cache.opt("avatar_type"));
            manifest.putNotCast("avatar_modified", cache.opt("avatar_modified"));
            checkManifest(main, data, manifest);
            // The cursor is inside the cached config while bot is read. That config is copied over
            // when the new manifest has none. Otherwise only bot=true is set inside the new
            // manifest's config.
            if(cache.asModal("config") != null) {
                if(cache.optBoolean("bot")) {
                    if(manifest.asModal("config") == null) {
                        manifest.put("config", cache.toGeneric());
                    }else {
                        manifest.put("bot", true);
                        manifest.pop();
                    }
                }
                cache.pop();
            }
        }else {
            manifest = cache;
            manifest.putNotCast("avatar_type", data.opt("avatar_type"));
            manifest.putNotCast("avatar_modified", data.opt("avatar_modified"));
            checkManifest(main, data, manifest);
        }
        // Setting uid here is what lets loadManifest recognise a file that this method produced.
        manifest.putNotCast("uid", data.get("chat_id"));
        manifest.putNotCast("alias", data.opt("title"));
        manifest.putNotCast("modified", data.get("modified"));
        data.putNotCast("member", manifest.toGeneric());
        return manifest;
    }
    /** 加载服务配置项 */
    private static void loadManifest(CoreActivity main, JsonModal data, File cacheFile) {
        String body = DataUtil.readText(cacheFile);
        JsonModal manifest;
        if(LangUtil.isEmpty(body)) {
            manifest = null;
        }else {
            manifest = new JsonModal(body);
        }
        // Three cases follow. A missing file or one without uid is rebuilt from the row's member
        // text. A changed modified time merges the row's manifest over the cached one. Otherwise
        // only the avatar check runs. The first two cases set member through joinManifest.
        if(manifest == null || !manifest.exist("uid")) {
            String member = data.getString("member");
            manifest = joinManifest(main, data, new JsonModal(member), null);
            DataUtil.copyTo(manifest.toString(), cacheFile, false);
            return;
        }
        if(manifest.getLong("modified") != data.getLong("modified")) {
            String member = data.getString("member");
            manifest = joinManifest(main, data, manifest, new JsonModal(member));
            DataUtil.copyTo(manifest.toString(), cacheFile, false);
            return;
        }
        if(checkManifest(main, data, manifest)) {
            DataUtil.copyTo(manifest.toString(), cacheFile, false);
        }
        data.putNotCast("member", manifest.toGeneric());
    }
    /** 立即同步会话 */
    public static void syncChats(CoreActivity main, boolean sync) {
        // sync is passed as manual, so on failure the list held by Setting is left as it was.
        Setting info = main.getSetting();
        JsonModal result = syncChats(main, info, sync, null, 0);
        if(result != null) {
            info.setUserChats(result);
        }
    }

    /** 获取全部会话 */
    public static JsonModal getChats(CoreActivity main, Setting info, boolean manual) {
        // The first call loads the list without manual mode, so it does not return null on a
        // network failure.
        JsonModal userChats = info.getUserChats();
        if(userChats == null) {
            userChats = syncChats(main, info, false, null, 0);
            info.setUserChats(userChats);
        }else if(manual) {
            userChats = syncChats(main, info, true, null, 0);
            if(userChats == null) {
                // After a failed manual refresh, the held list is still returned when the shared
                // flag shows local changes since the last refresh. Otherwise the method returns
                // null.
                if(main.getShared(KEY_CHATS_MODIFIED, true) != null) {
                    return info.getUserChats();
                }
                return null;
            }
            info.setUserChats(userChats);
            // The flag is cleared because the list now matches the server.
            main.setShared(KEY_CHATS_MODIFIED, null);
        }
        return userChats;
    }

    /**
     * Returns null when the request fails. When the response has no member object, it writes "[]"
     * and returns true. Otherwise it writes and returns the member value.
     */
    private static Object loadService(CoreActivity main, String chatId, File cacheFile) {
        JsonModal detail = main.getMainHttp().reqModal("chat.find", new String[] {chatId},
                new String[] { "withMemberExtras", "true" });
        if(detail == null) return null;
        if(detail.asModal("member") == null) {
            DataUtil.copyTo("[]", cacheFile, false);
            return true;
        }
        Object member = detail.toGeneric(); detail.pop();
        DataUtil.copyTo(member.toString(), cacheFile, false);
        return member;
    }
    /** 获取指定会话
     * @param chatId 会话编号
     * @param detail 是否同步实时数据
     * */
    public static JsonModal getChat(CoreActivity main, Setting info,
                                    String chatId, boolean detail) {
        // This lazy load also makes sure info.getChat has a list to search.
        if(info.getUserChats() == null) {
            getChats(main, info, false);
        }
        JsonModal chat = info.getChat(chatId);
        if(chat == null && NOT_SYNC) {
            chat = createChatFromId(main, info, -1, chatId);
        }
        // The outer do/while(false) lets any failed step break out and return the chat as it
        // stands.
        if(chat != null && detail) do {
            long membersModified = chat.optLong("members_modified");
            // For example, a chat with no members_modified and no ext_flag sends
            // lastMemberListModified 0 and extFlag 0.
            String[] params = new String[] { "lastMemberListModified", String.valueOf(membersModified), "chatType", chat.optString("type"), "extFlag", chat.optString("ext_flag", "0"), "withMemberExtras", "true" };
            JsonModal val = main.getMainHttp().reqModal("chat.find", new String[] { chatId }, params);
            if(val == null) break;
            boolean updated = false;
            int chatType = val.getInt("type");
            do {
                // Only service chats whose openFlag is 3 load a member list. It comes from the
                // response, from chat/<chatId>_m.json, or from loadService, and is pushed as _m
                // for mapContact.
                if(chatType != TYPE_SERVICE || val.optInt("openFlag") != 3) break;
                Object member;
                if(val.asModal("member") != null) {
                    member = val.toGeneric(); val.pop();
                    File cacheFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
                    DataUtil.copyTo(member.toString(), cacheFile, false);
                    chat.putNotCast("members_modified", val.get("membersModified"));
                }else {
                    File cacheFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
                    String detailBody = DataUtil.readText(cacheFile);
                    if(LangUtil.isEmpty(detailBody)) {
                        member = loadService(main, chatId, cacheFile);
                    }else {
                        member = detailBody;
                    }
                }
                if(member == null) break;
                chat.push("_m", member);
                ContactUtil.mapContact(main, info, chat, null);
                chat.pop();
            }while(false);
            do {
                // Fields are copied only when the server's modified time differs. quiet and top
                // are stored as 1/0, matching the ints written by syncChats.
                if(val.getLong("modified") == chat.getLong("modified")) break;
                updated = true;

                chat.putNotCast("status", val.get("status"));
                chat.putNotCast("title", val.opt("title"));
                chat.putNotCast("alias", val.opt("alias"));
                chat.putNotCast("quiet", Boolean.TRUE.equals(val.get("quiet")) ? 1 : 0);
                chat.putNotCast("top", Boolean.TRUE.equals(val.get("top")) ? 1 : 0);
                chat.putNotCast("notice", val.opt("notice"));
                chat.putNotCast("top_msg", val.opt("topMsg"));

                if(chatType == TYPE_SERVICE) {
                    if (val.asModal("manifest") != null) {
                        // _manifest keeps the server's manifest text for the member column of the
                        // SQL update, while the merged manifest goes to the cache file.
                        String _manifest = val.toGeneric().toString();
                        File cacheFile = info.getUserCacheDir(info.getUid(), "chat/" + chatId + ".json");
                        JsonModal member = joinManifest(main, chat, chat.getModal("member"), val);
                        DataUtil.copyTo(member.toGeneric().toString(), cacheFile, false);
                        val.pop();
                        val.put("_manifest", _manifest);
                    }
                }else if(val.asModal("manifest") != null) {
                    String _manifest;
                    // For a private chat, the manifest is merged into the held member object, and
                    // the manifest gets the peer uid before being saved as text.
                    if(chatType == TYPE_PRIVATE) {
                        chat.ofModal("member");
                        LangUtil.join(chat.toGeneric(), val.toGeneric());
                        val.put("uid", chat.get("uid"));
                        chat.pop();

                        _manifest = val.toGeneric().toString();
                    }else {
                        _manifest = val.toGeneric().toString();
                        chat.putNotCast("manifest", val.toGeneric());
                    }
                    val.pop();
                    val.put("_manifest", _manifest);
                }
                chat.putNotCast("modified", val.get("modified"));
            }while(false);
            // The avatar is refreshed only when the server's time differs. membersModified is
            // compared with the value captured before the request, and a change rewrites the group
            // cache file with the whole response.
            if(chatType == TYPE_GROUP) do {
                boolean avatarUpdate = false;
                int avatarType = val.optInt("avatarType");
                if(avatarType > 0) {
                    long avatarModified = val.optLong("avatarModified");
                    if(avatarModified != chat.optLong("avatar_modified")) {
                        AccountUtil.checkAvatar(main, chatId, chat, 1);
                        chat.putNotCast("avatar_type", val.get("avatarType"));
                        chat.putNotCast("avatar_modified", val.get("avatarModified"));
                        avatarUpdate = true;
                        updated = true;
                    }
                }
                if(membersModified != val.getLong("membersModified")) {
                    File cacheFile = info.getUserCacheDir(info.getUid(), "chat/" + chatId + ".json");
                    DataUtil.copyTo(val.toString(), cacheFile, false);
                    chat.putNotCast("members_modified", val.get("membersModified"));
                    if(val.asModal("member") != null) {
                        chat.putNotCast("member", val.toGeneric());
                        ContactUtil.mapContact(main, info, val, null);
                        val.pop();
                    }else if(chat.asModal("member") != null) {
                        // When the response has no member list, a non-empty member is replaced by
                        // a new entry and an empty one is left as it is.
                        if(chat.length() > 0) {
                            chat.pop();
                            chat.push("member", true);
                            chat.pop();
                        }else {
                            chat.pop();
                        }
                    }
                }else if(avatarUpdate) {
                    // When only the avatar changed, the existing group cache file gets the new
                    // avatar fields. An empty file is not created.
                    File cacheFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+".json");
                    String body = DataUtil.readText(cacheFile);
                    if(LangUtil.hasLength(body)) {
                        JsonModal snapshot = new JsonModal(body);
                        snapshot.putNotCast("avatarType", val.get("avatarType"));
                        snapshot.putNotCast("avatarModified", val.get("avatarModified"));
                        DataUtil.copyTo(snapshot.toString(), cacheFile, false);
                    }
                }
            }while(false);
            if(updated) {
                long sqlId = chat.optLong("id");
                // A chat with no positive local row id has no row to update, so the write is
                // skipped.
                if(sqlId <= 0) break;
                JsonModal update = new JsonModal(false);

                update.putNotCast("status", chat.get("status"));
                update.putNotCast("title", chat.opt("title"));
                update.putNotCast("alias", chat.opt("alias"));
                update.putNotCast("quiet", chat.get("quiet"));
                update.putNotCast("top", chat.get("top"));
                update.putNotCast("notice", chat.opt("notice"));
                update.putNotCast("top_msg", chat.opt("top_msg"));
                update.putNotCast("members_modified", chat.opt("members_modified"));
                update.putNotCast("avatar_type", chat.opt("avatar_type"));
                update.putNotCast("avatar_modified", chat.opt("avatar_modified"));
                // The member column is written only when a manifest arrived in this response.
                if(val.exist("_manifest")) {
                    update.putNotCast("member", val.get("_manifest"));
                }
                update.putNotCast("modified", chat.get("modified"));
                SQLiteHelper.update("chats", update, ClauseUtil.getClause("wr_id"), new String[] { String.valueOf(sqlId) });
            }
        }while(false);
        return chat;
    }
    /** 获取单聊的会话 */
    public static JsonModal getChatForUid(CoreActivity main, Setting info, String uid) {
        // Loads the list first, like getChat, so the uid lookup has something to search.
        if(info.getUserChats() == null) {
            getChats(main, info, false);
        }
        return info.getChatForUid(uid);
    }
    /** 获取单聊的会话编号 */
    public static String getChatIdForUid(CoreActivity main, Setting info, String uid) {
        if(info.getUserChats() == null) {
            getChats(main, info, false);
        }
        return info.getChatIdForUid(uid);
    }
    /** 创建新会话 */
    public static int createChat(CoreActivity main, Setting info,
                                 String[] params, JsonModal target) {
        JsonModal data = new JsonModal(false);
        NetReqParam reqParam = new NetReqParam("POST");
        // Status 0 means success, and data then holds the server's reply. Any other code is
        // returned unchanged to the caller.
        int statusCode = main.getMainHttp().reqData("chat.create", params, reqParam, data);
        if(statusCode != 0) {
            main.log.d("create chat failure: "+statusCode, Logger.LEVEL_WARN);
            return statusCode;
        }
        String chatId = data.getString("chatId");
        // The new chat is found through a manual refresh, or with NOT_SYNC fetched on its own by
        // getChat. -1 means it could not be found.
        getChats(main, info, true);
        JsonModal chat = getChat(main, info, chatId, false);
        if(chat != null) {
            // target receives the new chat's fields, and the flag marks the held list as changed
            // locally.
            LangUtil.join(target.toGeneric(), chat.toGeneric());
            main.setShared(KEY_CHATS_MODIFIED, true);
            return 0;
        }
        return -1;
    }
    /** 创建即时会话 */
    public static int createChat(CoreActivity main, Setting info,
                                 int chatType, String member, JsonModal target) {
        // Builds the chatType and members parameters for the general createChat.
        return createChat(main, info, new String[] { "chatType", String.valueOf(chatType), "members", member }, target);
    }
    /** 创建即时会话 */
    public static JsonModal createChat(CoreActivity main, Setting info, String[] params) {
        JsonModal data = new JsonModal(false);
        // Returns the filled object only on status 0, and null for every failure code, including
        // -1.
        int statusCode = createChat(main, info, params, data);
        if(statusCode == 0) return data;
        return null;
    }
    /** 创建即时会话 */
    public static JsonModal createChat(CoreActivity main, Setting info, int chatType, String member) {
        JsonModal data = new JsonModal(false);
        int statusCode = createChat(main, info, chatType, member, data);
        if(statusCode == 0) return data;
        return null;
    }
    /** 根据会话ID获取会话信息 */
    public static JsonModal createChatFromId(CoreActivity main, Setting info,
                                             int chatType, String chatId) {
        // A manual single-chat sync returns null on failure. On success the whole held list is
        // replaced by the reread table.
        JsonModal userChats = syncChats(main, info, true, chatId, chatType);
        if(userChats != null) {
            info.setUserChats(userChats);
            JsonModal chat = info.getChat(chatId);
            if(chat != null) {
                JsonModal target = new JsonModal(false);
                // The caller gets a new JsonModal with the entry's fields joined into it, not the
                // entry held in Setting.
                LangUtil.join(target.toGeneric(), chat.toGeneric());
                main.setShared(KEY_CHATS_MODIFIED, true);
                return target;
            }
        }
        return null;
    }

    /**
     * Rebuilds the held list without rows whose chat_id equals chatId, then sets the shared change
     * flag.
     */
    private static void deleteChatAtCache(CoreActivity main, Setting info, String chatId) {
        JsonModal userChats = info.getUserChats();
        JsonModal mChats = new JsonModal(true);
        int total = userChats.length(), i;
        for(i = 0; i < total; ++i) {
            userChats.ofModal(i);
            if(!userChats.get("chat_id").equals(chatId)) {
                mChats.putNotCast(userChats.toGeneric());
            }
            userChats.pop();
        }
        info.setUserChats(mChats);
        main.setShared(KEY_CHATS_MODIFIED, true);
    }

    private static void deleteChatAtDatabase(String ownerId, String chatId) {
        // Messages are removed first, then the chat's row.
        ChatUtil.deleteAll(ownerId, chatId);
        String clause = ClauseUtil.getClause("wr_uid_chatId");
        SQLiteHelper.delete("chats", clause, new String[] { ownerId, chatId });
    }

    private static void deleteChatAllFiles(Setting info, String chatId) {
        // Removes the chat's detail file and _m.json file, plus the whole directory that
        // getUserCacheDir(chatId) resolves to.
        File cacheFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+".json");
        if(cacheFile.exists())
            cacheFile.delete();
        cacheFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_m.json");
        if(cacheFile.exists())
            cacheFile.delete();

        cacheFile = info.getUserCacheDir(chatId);
        if(cacheFile.exists()) {
            DataUtil.deleteFile(cacheFile, true);
        }
    }
    /** 删除会话 */
    public static int deleteChat(CoreActivity main, Setting info, String chatId) {
        int statusCode = 0;
        JsonModal chat = getChat(main, info, chatId, false);
        if(chat != null) {
            // A chat whose status is not 1 is removed only from the held list, with no server
            // call. Otherwise the DELETE result decides whether the local cleanup runs.
            if (chat.getInt("status") != 1) {
                deleteChatAtCache(main, info, chatId);
            } else {
                NetReqParam param = new NetReqParam("DELETE", null);
                statusCode = main.getMainHttp().reqCode("chat.find", new String[] {chatId}, param, NetClient.AUXI_TEXT);
            }
        }

        // statusCode stays 0 when the chat was not found, so the row and files are still cleared.
        if(statusCode == 0) {
            String ownerId = info.getUid();
            deleteChatAtDatabase(ownerId, chatId);
            deleteChatAllFiles(info, chatId);
        }
        return statusCode;
    }
    /** 删除会话 */
    public static int deleteChatForUid(CoreActivity main, Setting info, String ownerId) {
        int statusCode = 0;
        // The ownerId parameter is used here as the peer uid. It is replaced by the signed-in uid
        // before the database delete.
        JsonModal chat = getChatForUid(main, info, ownerId);
        String chatId = null;
        if(chat != null) {
            chatId = chat.getString("chat_id");
            if (chat.getInt("status") != 1) {
                deleteChatAtCache(main, info, chatId);
            } else {
                NetReqParam param = new NetReqParam("DELETE", null);
                statusCode = main.getMainHttp().reqCode("chat.find", new String[] { chatId }, param, NetClient.AUXI_TEXT);
            }
        }

        if(statusCode == 0) {
            if(chatId != null) {
                ownerId = info.getUid();
                deleteChatAtDatabase(ownerId, chatId);
            }
        }
        return statusCode;
    }
    /** 解散会话(群) */
    public static int dismissChat(CoreActivity main, String chatId) {
        // Returns the server's status code unchanged.
        return main.getMainHttp().reqCode("chat.dismiss", new String[] { chatId }, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
    }

    /** 获取会话首选项 */
    public static JsonModal getChatPrefer(CoreActivity main, String chatId) {
        Setting info = main.getSetting();
        File cacheFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_prefer.json");
        String body = DataUtil.readText(cacheFile);
        // An empty file gives a new empty object. Otherwise the object is parsed from the file
        // text.
        Object ret = LangUtil.isEmpty(body) ? false : body;
        return new JsonModal(ret);
    }

    /** 保存会话首选项 */
    public static void setChatPrefer(CoreActivity main, String chatId, JsonModal modal) {
        Setting info = main.getSetting();
        File cacheFile = info.getUserCacheDir(info.getUid(), "chat/"+chatId+"_prefer.json");
        // Overwrites the chat's _prefer.json file with the modal's JSON text.
        DataUtil.copyTo(modal.toGeneric().toString(), cacheFile, false);
    }
}
