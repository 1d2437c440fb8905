/*
 * Holds the client's state in plain fields read through getters; only heavyFlag is an
 * AtomicInteger. parseUrl and parseA2Map join relative paths to baseUrl or ajaxUrl through
 * joinUrl, so those two must be set before they run. getAbsUrlWithHome resolves against homeUrl
 * with java.net.URL instead. Contacts and chats are JSON arrays that findRow scans in order, and
 * the modals it returns wrap the cached row. clearUserData drops only the per-user data; ids,
 * addresses, the request map and the token stay. A subclass decides logout and forbid.
 */
package com.elleno.social;

import com.elleno.social.net.NetA2Req;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime settings of the client: device and user ids, the server addresses from the check JSON,
 * the named request map (reqMap), the token and the user's cached data (info, apps, orgs,
 * contacts, chats). The application subclass decides how to log out and how to answer a captcha.
 */
public abstract class Setting {

    //
    // 设备与用户
    //

    private String aid;
    private String uid;
    private String did;
    private int regStatus;
    private int appVersion;
    private int oldVersion;
    private boolean release;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(int regStatus) {
        this.regStatus = regStatus;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(int oldVersion) {
        this.oldVersion = oldVersion;
    }

    public boolean isRelease() {
        return release;
    }

    public void setRelease(boolean release) {
        this.release = release;
    }

    //
    // 服务地址
    //

    private String serverUrl;
    private String baseUrl;
    private String homeUrl;
    private String ajaxUrl;
    private String sslUrl;
    private String cdnUrl;
    private String logUrl;
    private String mqttUrl;
    private String webDomain;
    private String webRoot;
    private String webCache;
    private String userCache;
    private boolean autoUpdate;
    private boolean noCache;
    private int fixedScrn;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getAjaxUrl() {
        return ajaxUrl;
    }

    public void setAjaxUrl(String ajaxUrl) {
        this.ajaxUrl = ajaxUrl;
    }

    public String getSslUrl() {
        return sslUrl;
    }

    public void setSslUrl(String sslUrl) {
        this.sslUrl = sslUrl;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public String getMqttUrl() {
        return mqttUrl;
    }

    public void setMqttUrl(String mqttUrl) {
        this.mqttUrl = mqttUrl;
    }

    public String getWebDomain() {
        return webDomain;
    }

    public void setWebDomain(String webDomain) {
        this.webDomain = webDomain;
    }

    public String getWebRoot() {
        return webRoot;
    }

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }

    public String getWebCache() {
        return webCache;
    }

    public void setWebCache(String webCache) {
        this.webCache = webCache;
    }

    /**
     * A new File is built on each call; a null webCache makes the File constructor throw
     * NullPointerException, so setWebCache must come first.
     */
    public File getWebCacheDir() {
        return new File(webCache);
    }

    /**
     * There is no plain getter for userCache; it is read only through the getUserCacheDir and
     * getUserCache methods.
     */
    public void setUserCache(String userCache) {
        this.userCache = userCache;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    public int getFixedScrn() {
        return fixedScrn;
    }

    public void setFixedScrn(int fixedScrn) {
        this.fixedScrn = fixedScrn;
    }

    /**
     * Joins a relative address to a base: "svc" + "/a" and "svc/" + "a" both give "svc/a".
     */
    private static String joinUrl(String base, String url) {
        // A null base returns url unchanged, even when it is relative. url must not be null, and
        // both callers check for that before calling.
        if (base == null) return url;
        // Only one slash is trimmed from each side, so the join adds exactly one slash between
        // clean parts.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        if (url.startsWith("/")) url = url.substring(1);
        return base + "/" + url;
    }

    /**
     * Resolves an address of the check JSON. Mode 0 (home page): relative to the base URL, and an
     * empty value gives the base URL. Mode 1 (log address): relative to the ajax URL, and an empty
     * value gives null. Absolute URLs and file-log specs (starting with '#') are kept as given.
     */
    public String parseUrl(String url, int mode) {
        // The base is picked before the empty check so that mode 0 can return it for an empty
        // value. Any mode other than 1 behaves as mode 0.
        String base = mode == 1 ? ajaxUrl : baseUrl;
        if (url == null || url.length() == 0) {
            return mode == 1 ? null : base;
        }
        if (url.matches(".+://.+") || url.charAt(0) == '#') {
            return url;
        }
        return joinUrl(base, url);
    }

    /**
     * Resolves a page against the home URL, as a browser resolves a link on the home page:
     * "tab-me.html" lands beside it, "/x" at the host root, an absolute URL stays as it is.
     */
    public String getAbsUrlWithHome(String url) {
        // A null url gives homeUrl; with no homeUrl, url is returned unchanged.
        if (url == null) return homeUrl;
        if (homeUrl == null) return url;
        try {
            return new URL(new URL(homeUrl), url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    //
    // 请求映射
    //

    private Map<String, NetA2Req> a2Map;
    private NetA2Token a2Token;

    /**
     * Reads reqMap, {"name": {"url": "...", "scope": "a2"}}. A relative url is joined to the ajax
     * URL, so every mapped URL is absolute; a missing scope means no token. A null map clears the
     * mapping.
     */
    public void parseA2Map(JsonModal reqMap) {
        if (reqMap == null) {
            a2Map = null;
            return;
        }
        // The map is filled on the side and assigned only at the end, so readers never see it half
        // built, and a throw inside the loop keeps the old mapping.
        Map<String, NetA2Req> map = new HashMap<String, NetA2Req>();
        for (Iterator<?> it = reqMap.keys(); it.hasNext(); ) {
            String name = it.next().toString();
            JsonModal item = reqMap.optModal(name);
            // An entry that is not an object is skipped, as is one whose url is null.
            if (item == null) continue;
            String url = item.optString("url");
            if (url == null) continue;
            if (!url.matches(".+://.+")) url = joinUrl(ajaxUrl, url);
            map.put(name, new NetA2Req(url, item.optString("scope")));
        }
        a2Map = map;
    }

    public Map<String, NetA2Req> getA2Map() {
        return a2Map;
    }

    public NetA2Req getA2Req(String name) {
        // Gives null before parseA2Map has run, after a null map, and for a name that is not
        // mapped.
        return a2Map != null ? a2Map.get(name) : null;
    }

    public boolean existA2Req(String name) {
        return a2Map != null && a2Map.containsKey(name);
    }

    public NetA2Token getA2Token() {
        return a2Token;
    }

    public void setA2Token(NetA2Token a2Token) {
        this.a2Token = a2Token;
    }

    //
    // 用户数据
    //

    private JsonModal userInfo;
    private JsonModal userApps;
    private JsonModal userOrgs;
    private JsonModal userContacts;
    /**
     * Keyed by rel_uid and holds the generic form from toGeneric. It is created with the object
     * and never replaced, so it is cleared in place.
     */
    private Map<String, Object> contactMap = new HashMap<String, Object>();
    private JsonModal userChats;
    /**
     * Null until setHeavyFlag is called, so callers must check before use.
     */
    private AtomicInteger heavyFlag;
    private String teamMemberId;
    private JsonModal teamOrigin;

    public JsonModal getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(JsonModal userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * The user's own organisation id from the account info, or null.
     */
    public String getUserOrg() {
        // With no account info this is null, whatever the key holds.
        return userInfo != null ? userInfo.optString("orgId") : null;
    }

    public JsonModal getUserApps() {
        return userApps;
    }

    public void setUserApps(JsonModal userApps) {
        this.userApps = userApps;
    }

    public JsonModal getUserOrgs() {
        return userOrgs;
    }

    public void setUserOrgs(JsonModal userOrgs) {
        this.userOrgs = userOrgs;
    }

    /**
     * Query of "user.account" asking for the attributes loadUser reads (apps and organisations).
     */
    public String[] getUserParams() {
        // A new array on each call, so a caller may change it.
        return new String[]{"attrs", "appConfig,myOrgs"};
    }

    /**
     * Files of a user (or chat) are kept under the user cache, in a folder named by its id.
     */
    public File getUserCacheDir() {
        return new File(userCache);
    }

    public File getUserCacheDir(String uid) {
        return new File(userCache, uid);
    }

    public File getUserCacheDir(String uid, String path) {
        return new File(getUserCacheDir(uid), path);
    }

    public String getUserCache(String uid, String path) {
        return getUserCacheDir(uid, path).getAbsolutePath();
    }

    //
    // 联系人: userContacts holds the synced contact rows; contacts looked up one by one are kept
    // beside them. Both are found by rel_uid, and the returned modal shares the cached row.
    //

    public JsonModal getUserContacts() {
        return userContacts;
    }

    public void setUserContacts(JsonModal contacts) {
        this.userContacts = contacts;
        // Only a null list clears the contacts looked up one by one; setting a new non-null list
        // keeps them.
        if (contacts == null) contactMap.clear();
    }

    public JsonModal getContacts() {
        return userContacts;
    }

    public JsonModal getContact(String uid) {
        if (uid == null) return null;
        // The synced rows are scanned first, and a looked-up contact is used only when no row
        // matches.
        JSONObject row = findRow(userContacts, "rel_uid", uid);
        if (row != null) return new JsonModal(row);
        Object item = contactMap.get(uid);
        return item != null ? new JsonModal(item) : null;
    }

    public void addContact(JsonModal contact) {
        String relUid = contact.optString("rel_uid");
        // A contact with a null rel_uid is not kept, and a second contact with the same rel_uid
        // replaces the first.
        if (relUid != null) contactMap.put(relUid, contact.toGeneric());
    }

    //
    // 会话: rows of the chats table; a private or service chat names its peer in member.uid.
    //

    public JsonModal getUserChats() {
        return userChats;
    }

    public void setUserChats(JsonModal chats) {
        this.userChats = chats;
    }

    /**
     * The row of list whose key equals value; a null key matches the chat's peer (member.uid, or
     * member itself when it is still the bare uid of a private chat).
     */
    private static JSONObject findRow(JsonModal list, String key, String value) {
        // The list must wrap a JSONArray; an object, a null list or a null value gives null.
        if (list == null || value == null || !(list.toGeneric() instanceof JSONArray)) return null;
        JSONArray rows = (JSONArray) list.toGeneric();
        int len = rows.length();
        for (int i = 0; i < len; i++) {
            JSONObject row = rows.optJSONObject(i);
            // Elements that are not objects are skipped.
            if (row == null) continue;
            String id;
            if (key != null) {
                // A row without the key gives null here, which matches nothing.
                id = row.optString(key, null);
            } else {
                Object member = row.opt("member");
                if (member instanceof JSONObject) {
                    id = ((JSONObject) member).optString("uid", null);
                } else if (member instanceof String && row.optInt("type") != 1) {
                    String text = (String) member;
                    try {
                        id = text.startsWith("{") ? new JSONObject(text).optString("uid", null) : text;
                    } catch (Exception e) {
                        id = null;
                    }
                } else {
                    id = null;
                }
            }
            // The first matching row wins, and a null id never matches because value is not null.
            if (value.equals(id)) return row;
        }
        return null;
    }

    public JsonModal getChat(String chatId) {
        // A null chatId, or no chats loaded, gives null.
        JSONObject row = findRow(userChats, "chat_id", chatId);
        return row != null ? new JsonModal(row) : null;
    }

    public JsonModal getChatForUid(String uid) {
        JSONObject row = findRow(userChats, null, uid);
        return row != null ? new JsonModal(row) : null;
    }

    public String getChatIdForUid(String uid) {
        JsonModal chat = getChatForUid(uid);
        // Null when no chat has this peer.
        return chat != null ? chat.optString("chat_id") : null;
    }

    /**
     * 1 while a long contact or chat join runs; setting it to 0 asks the join to stop.
     */
    public AtomicInteger getHeavyFlag() {
        return heavyFlag;
    }

    public void setHeavyFlag(AtomicInteger heavyFlag) {
        this.heavyFlag = heavyFlag;
    }

    //
    // 团队
    //

    public String getTeamMemberId() {
        return teamMemberId;
    }

    public void setTeamMemberId(String id) {
        this.teamMemberId = id;
    }

    public JsonModal getTeamOrigin() {
        return teamOrigin;
    }

    public void setTeamOrigin(JsonModal origin) {
        this.teamOrigin = origin;
    }

    /**
     * Drops the cached data of the current user. The token object is kept, since the MQTT client
     * holds it; TokenUtil clears it.
     */
    public void clearUserData() {
        // contactMap is cleared in place; the device and user ids, the addresses, the request map
        // and heavyFlag stay as they are.
        userInfo = null;
        userApps = null;
        userOrgs = null;
        userContacts = null;
        contactMap.clear();
        userChats = null;
        teamMemberId = null;
        teamOrigin = null;
    }

    //
    // 应用处理
    //

    public void logout(int type) {
        // from is null, so this form is for the types that carry no message.
        logout(type, null);
    }

    /**
     * Ends the session: type -1 after a reset, 0 when the token is lost or the server is in
     * maintenance (from carries its message), 1 when the account is no longer valid.
     */
    public abstract void logout(int type, String from);

    /**
     * Asks the user for the captcha shown by data; returns the answer ("code" or "id\ncode") or
     * null when none is given.
     */
    public abstract String forbid(byte[] data);
}
