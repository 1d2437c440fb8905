// Stand-in for the app's servers (backend stand-in, see README): chats and their members (chat.*), message receipts
// and link previews. The messages themselves go through Broker.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static backend.Store.now;
import static backend.Store.o;

class ChatApi {
    static Object call(Backend.Req q) throws Exception {
        Store s = Backend.store;
        switch (q.name) {
            case "chat.list": {
                long since = ContactApi.parseLong(q.p("lastModified"));
                JSONArray list = new JSONArray();
                for (JSONObject c : s.chats.values()) {
                    JSONObject settings = c.optJSONObject("settings");
                    if (!s.members(c).contains(q.uid) && (settings == null || !settings.has(q.uid))) continue;
                    JSONObject v = view(s, c, q.uid);
                    if (v.optLong("modified") > since) list.put(v);
                }
                return o("chat", list);
            }
            case "chat.find": return find(s, q);
            case "chat.create": {
                int type = q.pi("chatType", 0);
                List<String> members = new ArrayList<>();
                for (String m : UserApi.split(q.p("members"))) {
                    JSONObject u = s.user(m);
                    if (u == null || u.optInt("regStatus") != 1) return q.fail(2);
                    if (!members.contains(m) && !m.equals(q.uid)) members.add(m);
                }
                if (type == 0) {
                    if (members.size() != 1) return q.fail(2);
                    JSONObject c = s.privateChat(q.uid, members.get(0));
                    if (c != null) {
                        s.memberOf(c, q.uid).put("removed", false).put("modified", now());
                        return o("chatId", c.optString("id"));
                    }
                } else if (type != 1 || members.isEmpty()) {
                    return q.fail(2);
                }
                members.add(0, q.uid);
                return o("chatId", create(s, q.uid, type, members, q.p("title")).optString("id"));
            }
            case "chat.dismiss": {
                JSONObject c = s.chats.get(q.arg(0));
                if (c == null || c.optInt("status") != 1) return q.fail(2);
                if (c.optInt("type") != 1 || !q.uid.equals(c.optString("owner"))) return q.fail(1);
                c.put("status", 2).put("modified", now());
                return null;
            }
            case "chat.face": {
                // Face-to-face group: whoever enters the same code within ten minutes joins the same group.
                String code = UserApi.first(q.p("code"), q.p("number"));
                if (code == null) return q.fail(2);
                JSONObject c = null;
                for (JSONObject x : s.chats.values()) {
                    if (code.equals(x.optString("face", null)) && x.optLong("faceUntil") > now() && x.optInt("status") == 1) c = x;
                }
                if (c == null) {
                    c = create(s, q.uid, 1, new ArrayList<>(List.of(q.uid)), "面对面群 " + code);
                    c.put("face", code).put("faceUntil", now() + 10 * 60 * 1000);
                } else if (!s.members(c).contains(q.uid)) {
                    c.getJSONArray("members").put(q.uid);
                    c.put("membersModified", now()).put("modified", now());
                }
                return o("chatId", c.optString("id"), "member", members(s, c));
            }
            case "notice.receipts": {
                List<String> list = s.receipts.get(q.arg(0));
                return list == null ? q.fail(2) : Store.a(list);
            }
            case "notice.preview": {
                // Only pages of this server can be previewed: there is no other network here.
                String url = q.p("url"), web = Backend.base + "/web/";
                if (url == null || !url.startsWith(web) || !url.contains(".html")) return q.fail(2);
                String name = url.substring(web.length(), url.indexOf(".html"));
                return o("id", Store.sha1(url.getBytes("UTF-8")), "url", url, "title", name, "summary", name);
            }
            default: return UserApi.NO;
        }
    }

    static JSONObject create(Store s, String owner, int type, List<String> members, String title) throws Exception {
        String id = "c" + Store.random(8);
        long t = now();
        if (title == null && type == 1) {
            List<String> names = new ArrayList<>();
            for (String m : members) if (names.size() < 3) names.add(s.name(m));
            title = String.join("、", names);
        }
        JSONObject c = o("id", id, "type", type, "title", title, "owner", owner, "members", Store.a(members),
                "status", 1, "modified", t, "membersModified", t, "openFlag", 0, "extFlag", 0, "avatarType", 0,
                "avatarModified", 0);
        s.chats.put(id, c);
        return c;
    }

    /** A chat as one user sees it (chat.list, chat.find). */
    static JSONObject view(Store s, JSONObject c, String uid) throws Exception {
        JSONObject st = s.memberOf(c, uid);
        List<String> members = s.members(c);
        boolean in = c.optInt("status") == 1 && members.contains(uid) && !st.optBoolean("removed");
        JSONObject v = o("id", c.optString("id"), "type", c.optInt("type"), "title", c.opt("title"),
                "modified", Math.max(c.optLong("modified"), st.optLong("modified")), "status", in ? 1 : 2,
                "alias", st.opt("alias"), "notice", c.opt("notice"), "quiet", st.optBoolean("quiet"),
                "admin", uid.equals(c.optString("owner")), "top", st.optBoolean("top"), "topMsg", c.opt("topMsg"),
                "openFlag", c.optInt("openFlag"), "extFlag", c.optInt("extFlag"),
                "membersModified", c.optLong("membersModified"), "avatarType", c.optInt("avatarType"),
                "avatarModified", c.optLong("avatarModified"));
        if (c.optInt("type") == 0) {
            for (String m : members) if (!m.equals(uid)) v.put("peerUid", m).put("title", s.name(m));
        }
        if (c.has("manifest")) v.put("manifest", c.get("manifest"));
        return v;
    }

    static JSONArray members(Store s, JSONObject c) throws Exception {
        JSONArray list = new JSONArray();
        for (String m : s.members(c)) {
            JSONObject u = s.user(m), st = s.memberOf(c, m);
            list.put(o("uid", m, "nickname", s.name(m), "alias", st.opt("alias"),
                    "admin", m.equals(c.optString("owner")) ? 1 : 0, "avatarType", u == null ? 0 : u.optInt("avatarType"),
                    "avatarModified", u == null ? 0 : u.optLong("avatarModified")));
        }
        return list;
    }

    static Object find(Store s, Backend.Req q) throws Exception {
        JSONObject c = s.chats.get(q.arg(0));
        if (c == null) return q.fail(2);
        boolean member = s.members(c).contains(q.uid);
        String sub = q.arg(1);
        if ("meeting".equals(sub)) {
            if (!member || c.optInt("status") != 1) return q.fail(1);
            return RtcApi.meeting(s, q, null, "chat", c.optString("id"), q.method.equals("PUT"));
        }
        long t = now();
        if ("member".equals(sub)) {
            if (!member || c.optInt("type") != 1 || c.optInt("status") != 1) return q.fail(1);
            List<String> list = s.members(c);
            List<String> who = UserApi.split(q.p("members"));
            if (q.method.equals("POST")) {
                for (String m : who) if (s.user(m) == null) return q.fail(2);
                for (String m : who) {
                    if (!list.contains(m)) list.add(m);
                    s.memberOf(c, m).put("removed", false).put("modified", t);
                }
            } else if (q.method.equals("DELETE")) {
                if (!q.uid.equals(c.optString("owner"))) return q.fail(1);
                for (String m : who) {
                    list.remove(m);
                    s.memberOf(c, m).put("modified", t);
                }
            } else {
                return q.fail(1);
            }
            c.put("members", Store.a(list)).put("membersModified", t).put("modified", t);
            return null;
        }
        switch (q.method) {
            case "GET": {
                if (!member && !(c.optJSONObject("settings") != null && c.getJSONObject("settings").has(q.uid))) return q.fail(1);
                JSONObject v = view(s, c, q.uid);
                String last = q.p("lastMemberListModified");
                if ("true".equals(q.p("withMemberExtras")) || last == null
                        || ContactApi.parseLong(last) != c.optLong("membersModified")) v.put("member", members(s, c));
                return v;
            }
            case "PUT": {
                if (!member) return q.fail(1);
                JSONObject b = q.json(), st = s.memberOf(c, q.uid);
                for (String k : new String[]{"quiet", "top", "alias"}) if (b.has(k)) st.put(k, b.get(k));
                for (String k : new String[]{"title", "notice", "topMsg"}) {
                    if (!b.has(k)) continue;
                    if (c.optInt("type") != 1 || (!k.equals("title") && !q.uid.equals(c.optString("owner")))) return q.fail(1);
                    c.put(k, b.get(k)).put("modified", t);
                }
                st.put("modified", t);
                return null;
            }
            case "DELETE": {
                if (!member) return q.fail(1);
                JSONObject st = s.memberOf(c, q.uid);
                if (c.optInt("type") == 1) {
                    List<String> list = s.members(c);
                    list.remove(q.uid);
                    c.put("members", Store.a(list)).put("membersModified", t).put("modified", t);
                    if (q.uid.equals(c.optString("owner")) && !list.isEmpty()) c.put("owner", list.get(0));
                } else {
                    st.put("removed", true);
                }
                st.put("modified", t);
                return null;
            }
            default: return q.fail(1);
        }
    }
}
