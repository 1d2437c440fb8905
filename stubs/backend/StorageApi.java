// Stand-in for the app's servers (backend stand-in, see README): the cloud drive (storage.*) and file uploads to the
// CDN (cdn), whose files Backend serves on cdnUrl.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static backend.Store.now;
import static backend.Store.o;

class StorageApi {
    static Object call(Backend.Req q) throws Exception {
        Store s = Backend.store;
        switch (q.name) {
            case "cdn": {
                String digest = q.p("digest");
                String path = digest == null ? null : s.digests.get(digest.toUpperCase());
                if (q.body.length == 0) {
                    if (path == null) {
                        q.status = 404;   // not uploaded yet: the app then sends the file
                        return null;
                    }
                } else {
                    if (digest != null && !digest.equalsIgnoreCase(Store.sha1(q.body))) return q.fail(21);
                    path = save(s, q.body, UserApi.first(q.p("title"), "file"), q.type);
                }
                JSONObject f = s.files.get(path);
                return o("url", path, "cid", f.optString("digest"), "title", UserApi.first(q.p("title"), f.optString("title")),
                        "size", ((byte[]) f.opt("data")).length, "mime", f.optString("mime"));
            }
            case "storage.create": return create(s, q);
            case "storage.list": case "storage.search": {
                String driver = driver(s, q);
                if (driver == null) return q.fail(1);
                boolean search = q.name.equals("storage.search");
                String parent = q.p("entryId"), ctype = q.p("ctype"), word = UserApi.first(q.p("keywords"), q.p("keyword"));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject e : s.storage.values()) {
                    if (!driver.equals(e.optString("driverId")) || e.optInt("driverType") != q.pi("driverType", 0)) continue;
                    if (search) {
                        if (e.optInt("etype") != 1 || (ctype != null && !ctype.equals(e.optString("ctype")))) continue;
                        if (word != null && !e.optString("title").contains(word)) continue;
                    } else if (!eq(parent, e.optString("parentId", null))) {
                        continue;
                    }
                    found.add(e);
                }
                String sort = UserApi.first(q.p("sort"), "lastModified");
                Comparator<JSONObject> by = sort.equals("title") ? Comparator.comparing(e -> e.optString("title"))
                        : sort.equals("size") ? Comparator.comparingLong(e -> e.optLong("size"))
                        : Comparator.comparingLong(e -> e.optLong("modified"));
                found.sort(search || !"false".equals(q.p("desc")) ? by.reversed() : by);
                int from = q.pi("from", 0), count = q.pi("count", 0);
                JSONArray list = new JSONArray();
                for (int i = from; i < found.size() && (count <= 0 || i < from + count); i++) list.put(found.get(i));
                return o("total", found.size(), "entry", list);
            }
            case "storage.copy": case "storage.move": {
                String driver = driver(s, q), target = q.p("parentId");
                if (driver == null) return q.fail(1);
                JSONObject folder = target == null ? null : s.storage.get(target);
                if (target != null && (folder == null || folder.optInt("etype") != 0 || !driver.equals(folder.optString("driverId")))) return q.fail(2);
                for (String id : UserApi.split(q.p("entryIds"))) {
                    JSONObject e = s.storage.get(id);
                    if (e == null || !allowed(s, q.uid, e)) return q.fail(2);
                    for (String up = target; up != null; up = s.storage.get(up).optString("parentId", null)) {
                        if (up.equals(id)) return q.fail(3);   // into itself
                    }
                    if (q.name.equals("storage.copy")) {
                        copy(s, e, q.pi("driverType", 0), driver, target, q.uid);
                    } else {
                        e.put("parentId", target).put("driverType", q.pi("driverType", 0)).put("driverId", driver)
                                .put("modified", now());
                    }
                }
                return null;
            }
            case "storage.delete": {
                for (String id : UserApi.split(q.p("entryIds"))) {
                    JSONObject e = s.storage.get(id);
                    if (e == null || !allowed(s, q.uid, e)) return q.fail(2);
                    delete(s, id);
                }
                return null;
            }
            case "storage.update": {
                JSONObject e = s.storage.get(q.arg(0)), b = q.json();
                if (e == null || !allowed(s, q.uid, e)) return q.fail(2);
                if (b.optString("title", "").isEmpty()) return q.fail(1);
                e.put("title", b.optString("title")).put("modified", now());
                return null;
            }
            case "storage.share": {
                String id = q.arg(0);
                JSONObject e = s.storage.get(id);
                if (q.method.equals("POST")) {
                    if (e == null || !allowed(s, q.uid, e)) return q.fail(2);
                    s.shares.values().removeIf(x -> id.equals(x.optString("entryId")) && q.uid.equals(x.optString("sharer")));
                    String token = Store.random(8);
                    int days = q.pi("shareDays", 0);
                    JSONObject share = o("token", token, "entryId", id, "title", e.optString("title"),
                            "authCode", "true".equals(q.p("genAuthCode")) ? Store.digits(4) : null, "created", now(),
                            "expired", days > 0 ? now() + days * 86400000L : -1, "sharer", q.uid, "sharerName", s.name(q.uid),
                            "etype", e.optInt("etype"), "size", e.optLong("size"));
                    s.shares.put(token, share);
                    return share;
                }
                for (JSONObject x : new ArrayList<>(s.shares.values())) {
                    if (!id.equals(x.optString("entryId")) || !q.uid.equals(x.optString("sharer"))) continue;
                    if (q.method.equals("GET")) return x;
                    s.shares.remove(x.optString("token"));
                    return null;
                }
                return q.fail(2);
            }
            case "storage.listShares": {
                JSONArray list = new JSONArray();
                for (JSONObject x : s.shares.values()) {
                    JSONObject e = s.storage.get(x.optString("entryId"));
                    if (e != null && q.uid.equals(x.optString("sharer"))) list.put(Store.merge(new JSONObject(), e).put("shareInfo", x));
                }
                return list;
            }
            case "storage.extract": {
                JSONObject x = s.shares.get(UserApi.first(q.p("token"), ""));
                if (x == null) return q.fail(11);
                if (x.has("authCode") && !x.optString("authCode").equals(q.p("authCode"))) return q.fail(12);
                if (x.optLong("expired") > 0 && x.optLong("expired") < now()) return q.fail(13);
                JSONObject e = s.storage.get(x.optString("entryId"));
                if (e == null) return q.fail(14);
                copy(s, e, 0, q.uid, null, q.uid);
                return null;
            }
            default: return UserApi.NO;
        }
    }

    static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The drive a request names: the caller's own (driverType 0) or an organisation's the caller belongs to (1). */
    static String driver(Store s, Backend.Req q) {
        if (q.pi("driverType", 0) == 0) return q.uid;
        String org = q.p("driverId");
        return org != null && s.orgs.containsKey(org) && s.rootsOf(q.uid).contains(s.rootOf(org)) ? org : null;
    }

    static boolean allowed(Store s, String uid, JSONObject e) {
        return e.optInt("driverType") == 0 ? uid.equals(e.optString("driverId"))
                : s.rootsOf(uid).contains(s.rootOf(e.optString("driverId")));
    }

    static String category(String mime, String title) {
        String t = title.toLowerCase();
        if (mime.startsWith("image/")) return "image";
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        if (mime.startsWith("text/") || mime.contains("pdf") || mime.contains("word") || mime.contains("excel")
                || mime.contains("sheet") || mime.contains("presentation") || mime.contains("powerpoint")
                || t.matches(".*\\.(docx?|xlsx?|pptx?|pdf|txt|wps)$")) return "doc";
        return "other";
    }

    /** Keeps an uploaded file under its digest; returns its path on the CDN. */
    static String save(Store s, byte[] data, String title, String type) throws Exception {
        String digest = Store.sha1(data);
        String path = s.digests.get(digest);
        if (path != null) return path;
        String mime = type == null || type.startsWith("application/octet-stream") || type.startsWith("text/plain; charset")
                ? URLConnection.guessContentTypeFromName(title) : type.split(";")[0];
        int dot = title.lastIndexOf('.');
        path = "f/" + digest + (dot == -1 ? "" : title.substring(dot).toLowerCase());
        s.files.put(path, o("digest", digest, "title", title, "mime", mime == null ? "application/octet-stream" : mime, "data", data));
        s.digests.put(digest, path);
        return path;
    }

    static Object create(Store s, Backend.Req q) throws Exception {
        String driver = driver(s, q), title = q.p("title"), parent = q.p("parentId");
        if (driver == null) return q.fail(1);
        if (title == null) return q.fail(2);
        JSONObject folder = parent == null ? null : s.storage.get(parent);
        if (parent != null && (folder == null || folder.optInt("etype") != 0)) return q.fail(2);
        int etype = q.pi("etype", 0);
        String path = null;
        if (etype == 2) {
            // First step of an upload: a known digest makes the entry at once, else 20 asks for the content.
            path = q.p("digest") == null ? null : s.digests.get(q.p("digest").toUpperCase());
            if (path == null) return q.fail(20);
        } else if (etype == 1) {
            if (q.body.length == 0) return q.fail(2);
            if (q.p("digest") != null && !q.p("digest").equalsIgnoreCase(Store.sha1(q.body))) return q.fail(21);
            path = save(s, q.body, title, q.type);
        }
        JSONObject e = o("id", s.newId("s"), "driverType", q.pi("driverType", 0), "driverId", driver, "parentId", parent,
                "etype", path == null ? 0 : 1, "title", title, "size", 0, "creator", q.uid, "creatorName", s.name(q.uid),
                "created", now(), "modified", now(), "itemType", 1);
        if (path != null) {
            JSONObject f = s.files.get(path);
            String mime = f.optString("mime"), ctype = category(mime, title);
            e.put("url", path).put("size", ((byte[]) f.opt("data")).length).put("mime", mime).put("ctype", ctype)
                    .put("digest", f.optString("digest")).put("itemType", ctype.equals("image") ? 3 : ctype.equals("video") ? 4 : 2);
            if (ctype.equals("image")) {
                int dot = path.lastIndexOf('.');
                e.put("surl", dot == -1 ? path + "-s" : path.substring(0, dot) + "-s" + path.substring(dot));
            }
        }
        s.storage.put(e.optString("id"), e);
        return e;
    }

    static void copy(Store s, JSONObject e, int driverType, String driver, String parent, String uid) throws Exception {
        JSONObject c = Store.merge(new JSONObject(), e);
        String id = s.newId("s");
        c.put("id", id).put("driverType", driverType).put("driverId", driver).put("parentId", parent)
                .put("creator", uid).put("creatorName", s.name(uid)).put("created", now()).put("modified", now());
        s.storage.put(id, c);
        for (JSONObject child : new ArrayList<>(s.storage.values())) {
            if (e.optString("id").equals(child.optString("parentId", null))) copy(s, child, driverType, driver, id, uid);
        }
    }

    static void delete(Store s, String id) {
        for (JSONObject child : new ArrayList<>(s.storage.values())) {
            if (id.equals(child.optString("parentId", null))) delete(s, child.optString("id"));
        }
        s.storage.remove(id);
        s.shares.values().removeIf(x -> id.equals(x.optString("entryId")));
    }
}
