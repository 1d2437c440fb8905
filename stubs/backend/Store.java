// Stand-in for the app's servers (backend stand-in, see README): the in-memory data of the HTTP API, the MQTT
// router and the call signalling, with the seed users and organisation.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Everything the servers know. All access holds the store's lock (synchronized on it). */
public class Store {
    static final long ACCESS_TTL = Long.getLong("backend.accessTtl", 2 * 3600L); // seconds
    static final long REFRESH_TTL = 30 * 24 * 3600L;
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, JSONObject> users = new LinkedHashMap<>();      // uid -> user
    final Map<String, JSONObject> devices = new LinkedHashMap<>();    // aid -> device
    final Map<String, JSONObject> access = new LinkedHashMap<>();     // access token -> {uid, aid, expires, revoked}
    final Map<String, JSONObject> refresh = new LinkedHashMap<>();    // refresh token -> {uid, aid, expires}
    final Map<String, JSONObject> apps = new LinkedHashMap<>();       // app id -> app
    final Map<String, JSONObject> devAccounts = new LinkedHashMap<>(); // developer account id -> {id, title, orgId}
    final Map<String, String> captchas = new LinkedHashMap<>();       // captcha id -> code
    final Map<String, String> smsCodes = new LinkedHashMap<>();       // mobile or email -> last code sent
    final List<JSONObject> outbox = new ArrayList<>();                // text messages "sent" to phones
    final Map<String, JSONObject> orgs = new LinkedHashMap<>();       // org or department id -> org
    final Map<String, JSONObject> persons = new LinkedHashMap<>();    // orgId + "/" + uid -> membership
    final Map<String, JSONObject> appforms = new LinkedHashMap<>();   // orgId + "/" + uid -> application
    final Map<String, JSONObject> contacts = new LinkedHashMap<>();   // owner + "/" + uid -> contact
    final Map<String, JSONObject> invitations = new LinkedHashMap<>(); // inviter + "/" + invitee -> invitation
    final Map<String, JSONObject> chats = new LinkedHashMap<>();      // chat id -> chat
    final Map<String, List<String>> receipts = new LinkedHashMap<>(); // message cid -> members asked for a receipt
    final Map<String, List<Object[]>> mailbox = new LinkedHashMap<>(); // uid -> [modified, payload] kept for replay
    final Map<String, List<JSONObject>> favorites = new LinkedHashMap<>(); // uid -> favourites, newest first
    final Map<String, JSONObject> events = new LinkedHashMap<>();     // event id -> calendar event
    final Map<String, JSONObject> entries = new LinkedHashMap<>();    // notice entry id -> entry (news, announcements)
    final Map<String, JSONObject> topics = new LinkedHashMap<>();     // topic id -> topic
    final Map<String, JSONObject> storage = new LinkedHashMap<>();    // cloud entry id -> entry
    final Map<String, JSONObject> shares = new LinkedHashMap<>();     // share token -> share
    final Map<String, JSONObject> files = new LinkedHashMap<>();      // cdn path -> {digest, title, mime, data}
    final Map<String, String> digests = new LinkedHashMap<>();        // SHA-1 digest -> cdn path
    final Map<String, JSONObject> sessions = new LinkedHashMap<>();   // rtc session id -> session
    final Map<String, JSONObject> lives = new LinkedHashMap<>();      // event id -> live room
    final Map<String, String> links = new LinkedHashMap<>();          // short link code -> url
    final Map<String, JSONObject> auths = new LinkedHashMap<>();      // authorisation id -> request
    final List<JSONObject> places = new ArrayList<>();                // gazetteer for regeo and poi
    final List<JSONObject> records = new ArrayList<>();               // stats, advices and locations sent by clients; call records
    final List<String> logs = new ArrayList<>();                      // lines posted to logUrl
    private int serial = 100;

    // ------------------------------------------------------------------ helpers

    static long now() {
        return System.currentTimeMillis();
    }

    synchronized String newId(String prefix) {
        return prefix + (++serial);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    /** An object from name/value pairs; null values are left out. */
    static JSONObject o(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 1; i < kv.length; i += 2) {
            if (kv[i] != null) o.put((String) kv[i - 1], kv[i]);
        }
        return o;
    }

    static JSONArray a(Iterable<?> items) {
        JSONArray a = new JSONArray();
        for (Object x : items) a.put(x);
        return a;
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        return list;
    }

    /** Copies every field of src into dst. */
    static JSONObject merge(JSONObject dst, JSONObject src) throws JSONException {
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String k = it.next();
            dst.put(k, src.get(k));
        }
        return dst;
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored form of a password, as the app sends it: Base64 of its MD5. */
    static String pswd(String password) {
        return Base64.getEncoder().encodeToString(md5(password.getBytes()));
    }

    /**
     * The login digest the app computes (AccountUtil.toDigest): the text is 3DES-CBC encrypted with the password's
     * MD5 (zero-padded to 24 bytes) as key, then Base64. Only the stored MD5 is needed to compute it.
     */
    static String loginDigest(String text, String pswd) {
        try {
            byte[] key = new byte[24];
            byte[] m = Base64.getDecoder().decode(pswd);
            System.arraycopy(m, 0, key, 0, m.length);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"),
                    new IvParameterSpec(new byte[]{17, 15, 0, 9, 5, 8, 8, 8}));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ users and tokens

    JSONObject user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    /** A registered user by uid, mobile or email. */
    JSONObject account(String id) {
        if (id == null) return null;
        for (JSONObject u : users.values()) {
            if (u.optInt("regStatus") != 1) continue;
            if (id.equals(u.optString("uid")) || id.equals(u.optString("mobile", null))
                    || id.equals(u.optString("email", null)) || strings(u.optJSONArray("mobiles")).contains(id)) return u;
        }
        return null;
    }

    String name(String uid) {
        JSONObject u = user(uid);
        return u == null ? uid : u.optString("nickname", uid);
    }

    JSONObject newUser(int regStatus, String nickname) throws JSONException {
        String uid = UUID.randomUUID().toString();   // the 36-character form the app expects of a uid
        JSONObject u = o("uid", uid, "regStatus", regStatus, "nickname", nickname, "modified", now(),
                "avatarType", 0, "avatarModified", 0);
        users.put(uid, u);
        return u;
    }

    /** Issues a token pair, returned in the fields the app reads (TokenUtil.createToken) plus uid. */
    JSONObject issue(String uid, String aid) throws JSONException {
        long t = now();
        String at = random(16), rt = random(16);
        access.put(at, o("uid", uid, "aid", aid, "expires", t + ACCESS_TTL * 1000));
        refresh.put(rt, o("uid", uid, "aid", aid, "expires", t + REFRESH_TTL * 1000));
        return o("uid", uid, "accessToken", at, "expiresIn", ACCESS_TTL,
                "refreshToken", rt, "refreshTokenExpiresIn", REFRESH_TTL);
    }

    /** Drops every token of a device (its logout or removal). */
    void revoke(String aid, String uid) throws JSONException {
        for (JSONObject t : access.values()) {
            if (aid.equals(t.optString("aid")) && (uid == null || uid.equals(t.optString("uid")))) t.put("revoked", true);
        }
        refresh.values().removeIf(t -> aid.equals(t.optString("aid")) && (uid == null || uid.equals(t.optString("uid"))));
    }

    /** The live record of an access token, or null. */
    JSONObject token(String accessToken) {
        if (accessToken == null) return null;
        int q = accessToken.indexOf('?');   // the MQTT user name carries "?features=..."
        return access.get(q == -1 ? accessToken : accessToken.substring(0, q));
    }

    /** The uid of a token that is known, not revoked and not expired, else null. */
    String uidOf(String accessToken) {
        JSONObject t = token(accessToken);
        if (t == null || t.optBoolean("revoked") || t.optLong("expires") < now()) return null;
        return t.optString("uid");
    }

    // ------------------------------------------------------------------ organisations

    JSONObject person(String orgId, String uid) {
        return persons.get(orgId + "/" + uid);
    }

    /** The root organisation of an org or department. */
    String rootOf(String orgId) {
        JSONObject org = orgs.get(orgId);
        return org == null ? null : org.optString("rootOrgId", orgId);
    }

    /** The departments a user is a member of. */
    List<JSONObject> memberships(String uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : persons.values()) {
            if (uid.equals(p.optString("uid")) && p.optInt("status", 1) == 1) list.add(p);
        }
        return list;
    }

    /** The root organisations a user belongs to. */
    List<String> rootsOf(String uid) {
        List<String> list = new ArrayList<>();
        for (JSONObject p : memberships(uid)) {
            String root = rootOf(p.optString("orgId"));
            if (root != null && !list.contains(root)) list.add(root);
        }
        return list;
    }

    boolean isAdmin(String uid, String orgId) {
        String root = rootOf(orgId);
        if (root == null) return false;
        for (JSONObject p : memberships(uid)) {
            if (p.optInt("adminFlag") != 0 && root.equals(rootOf(p.optString("orgId")))) return true;
        }
        return false;
    }

    /** The org or department in the field names of contact.org and corp.*. */
    JSONObject orgView(JSONObject org) throws JSONException {
        String id = org.optString("orgId");
        int subs = 0, people = 0;
        for (JSONObject x : orgs.values()) {
            if (id.equals(x.optString("parentOrgId", null)) && x.optInt("status", 1) == 1) subs++;
        }
        for (JSONObject p : persons.values()) {
            if (id.equals(p.optString("orgId")) && p.optInt("status", 1) == 1) people++;
        }
        JSONObject v = merge(o("subOrgNum", subs, "personNum", people), org);
        v.remove("appConfig");
        return v;
    }

    /** A member in the field names of contact.org (person[]), corp.* (persons[]) and search items. */
    JSONObject personView(JSONObject p) throws JSONException {
        JSONObject u = user(p.optString("uid"));
        JSONObject org = orgs.get(p.optString("orgId"));
        JSONObject v = merge(new JSONObject(), p);
        if (u != null) {
            v.put("nickname", u.optString("nickname"));
            v.put("realName", u.optString("realName", u.optString("nickname")));
            v.put("mobile", u.opt("mobile"));
            v.put("email", u.opt("email"));
            v.put("avatarType", u.optInt("avatarType"));
            v.put("avatarModified", u.optLong("avatarModified"));
        }
        if (org != null) v.put("orgTitle", org.optString("orgTitle"));
        return v;
    }

    /** The public card of a user (contact.public, contact.list). */
    JSONObject card(String uid) throws JSONException {
        JSONObject u = user(uid);
        if (u == null) return null;
        JSONObject v = o("uid", uid, "nickname", u.optString("nickname"), "modified", u.optLong("modified"),
                "avatarType", u.optInt("avatarType"), "avatarModified", u.optLong("avatarModified"),
                "userType", 0, "openFlag", 0);
        List<JSONObject> ms = memberships(uid);
        if (!ms.isEmpty()) {
            JSONObject p = ms.get(0);
            JSONObject org = orgs.get(p.optString("orgId"));
            v.put("orgId", p.optString("orgId"));
            v.put("orgTitle", org == null ? null : org.optString("orgTitle"));
            v.put("jobTitle", p.opt("jobTitle"));
            v.put("job", p.opt("jobTitle"));
        }
        return v;
    }

    // ------------------------------------------------------------------ chats

    List<String> members(JSONObject chat) {
        return strings(chat.optJSONArray("members"));
    }

    /** The private chat of two users, or null. */
    JSONObject privateChat(String a, String b) {
        for (JSONObject c : chats.values()) {
            List<String> m = members(c);
            if (c.optInt("type") == 0 && m.size() == 2 && m.contains(a) && m.contains(b)) return c;
        }
        return null;
    }

    /** Per-member settings of a chat (alias, quiet, top, removed). */
    JSONObject memberOf(JSONObject chat, String uid) throws JSONException {
        JSONObject all = chat.optJSONObject("settings");
        if (all == null) chat.put("settings", all = new JSONObject());
        JSONObject s = all.optJSONObject(uid);
        if (s == null) all.put(uid, s = o("modified", chat.optLong("modified")));
        return s;
    }

    // ------------------------------------------------------------------ seed

    Store() throws JSONException {
        long t = now();
        apps.put("OneTalkWeb", o("id", "OneTalkWeb", "title", "OneTalk Web", "version", "1.0.0", "type", 1,
                "home", "/web/index.html"));
        String u1 = UUID.randomUUID().toString(), u2 = UUID.randomUUID().toString(), u3 = UUID.randomUUID().toString();
        String[][] people = {
                {u1, "张三", "13800000001", "zhangsan@example.com", "Zs@123456"},
                {u2, "李四", "13800000002", "lisi@example.com", "Ls@123456"},
                {u3, "王五", "13800000003", "wangwu@example.com", "Ww@123456"},
        };
        for (String[] p : people) {
            users.put(p[0], o("uid", p[0], "regStatus", 1, "nickname", p[1], "realName", p[1], "mobile", p[2],
                    "email", p[3], "pswd", pswd(p[4]), "modified", t, "avatarType", 0, "avatarModified", 0,
                    "orgId", "o1"));
        }
        orgs.put("o1", o("orgId", "o1", "rootOrgId", "o1", "orgTitle", "示例科技", "orgType", 1, "showOrder", 1,
                "chatFlag", 0, "status", 1, "modified", t, "govArea", "北京市海淀区",
                "appConfig", o("pages", a(List.of(
                        o("url", "app:chats", "title", "消息", "default", true),
                        o("url", "app:works", "title", "工作"),
                        o("url", "app:contacts", "title", "通讯录"),
                        o("url", "app:news", "title", "精选"),
                        o("url", "app:my", "title", "我的"))))));
        orgs.put("o1d1", o("orgId", "o1d1", "parentOrgId", "o1", "rootOrgId", "o1", "orgTitle", "研发部",
                "orgType", 2, "showOrder", 1, "chatFlag", 0, "status", 1, "modified", t));
        orgs.put("o1d2", o("orgId", "o1d2", "parentOrgId", "o1", "rootOrgId", "o1", "orgTitle", "市场部",
                "orgType", 2, "showOrder", 2, "chatFlag", 0, "status", 1, "modified", t));
        persons.put("o1d1/" + u1, o("orgId", "o1d1", "uid", u1, "jobTitle", "经理", "showOrder", 1, "adminFlag", 1,
                "openFlag", 0, "status", 1, "modified", t));
        persons.put("o1d1/" + u2, o("orgId", "o1d1", "uid", u2, "jobTitle", "工程师", "showOrder", 2, "adminFlag", 0,
                "openFlag", 0, "status", 1, "modified", t));
        persons.put("o1d2/" + u3, o("orgId", "o1d2", "uid", u3, "jobTitle", "专员", "showOrder", 1, "adminFlag", 0,
                "openFlag", 0, "status", 1, "modified", t));
        for (String[] pair : new String[][]{{u1, u2}, {u2, u1}, {u1, u3}, {u3, u1}}) {
            contacts.put(pair[0] + "/" + pair[1], o("uid", pair[1], "status", 1, "modified", t));
        }
        chats.put("g1", o("id", "g1", "type", 1, "title", "项目群", "owner", u1, "members", a(List.of(u1, u2, u3)),
                "status", 1, "modified", t, "membersModified", t, "openFlag", 0, "extFlag", 0, "avatarType", 0,
                "avatarModified", 0));
        topics.put("t1", o("id", "t1", "title", "公司新闻", "fixed", true, "modified", t));
        topics.put("t2", o("id", "t2", "title", "行业动态", "fixed", false, "modified", t));
        entries.put("n1", o("id", "n1", "doctype", "news", "topic", "t1", "title", "示例科技发布新版本",
                "status", 1, "creator", u1, "created", RtcApi.solrTime(t), "modified", t, "props", o("content", "新版本支持音视频会议。")));
        places.add(o("name", "中关村广场", "address", "海淀中街", "lat", 39.9834, "lon", 116.3162, "province", "北京市",
                "city", "北京市", "county", "海淀区", "countyCode", "110108", "cityCode", "010", "pcode", "110000"));
        places.add(o("name", "天安门", "address", "长安街", "lat", 39.9087, "lon", 116.3975, "province", "北京市",
                "city", "北京市", "county", "东城区", "countyCode", "110101", "cityCode", "010", "pcode", "110000"));
        places.add(o("name", "东方明珠", "address", "世纪大道1号", "lat", 31.2397, "lon", 121.4998, "province", "上海市",
                "city", "上海市", "county", "浦东新区", "countyCode", "310115", "cityCode", "021", "pcode", "310000"));
        // a developer account of the organisation with two lite apps (type 6) under test (extFlag 2)
        devAccounts.put("dev1", o("id", "dev1", "title", "示例科技开发者", "orgId", "o1"));
        apps.put("signin", o("id", "signin", "title", "会议签到", "description", "扫码签到，实时统计", "type", 6,
                "extFlag", 2, "ownerId", "dev1", "home", "/web/signin.html", "modified", t));
        apps.put("vote", o("id", "vote", "title", "投票", "description", "会中投票，当场出结果", "type", 6,
                "extFlag", 2, "ownerId", "dev1", "home", "/web/vote.html", "modified", t));
    }
}
