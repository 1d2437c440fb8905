// Stand-in for the app's servers (backend stand-in, see README): notices, favourites, news entries and topics,
// calendar events, apps, badge and push settings, signed-in devices (notice.*, favorite.*).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.Store.now;
import static backend.Store.o;

class NoticeApi {
    static Object call(Backend.Req q) throws Exception {
        Store s = Backend.store;
        JSONObject me = s.user(q.uid);
        switch (q.name) {
            case "notice.badge": {
                me.put("badge", q.pi("badge", 0));
                return null;
            }
            case "notice.configs": {
                JSONArray list = new JSONArray();
                JSONObject conf = me.optJSONObject("noticeConfig");
                for (Iterator<String> it = conf == null ? List.<String>of().iterator() : conf.keys(); it.hasNext(); ) {
                    String k = it.next();
                    list.put(o("mtype", k, "pushFlag", conf.optInt(k)));
                }
                return list;
            }
            case "notice.config": {
                if (q.p("mtype") == null) return q.fail(1);
                JSONObject conf = me.optJSONObject("noticeConfig");
                if (conf == null) me.put("noticeConfig", conf = new JSONObject());
                conf.put(q.p("mtype"), q.pi("pushFlag", 1));
                return null;
            }
            case "notice.list": {
                // The notices (kind 0) the servers pushed to this user after lastModified, oldest first, as {notice: [...]}.
                long since = ContactApi.parseLong(q.p("lastModified"));
                JSONArray list = new JSONArray();
                for (Object[] m : s.mailbox.getOrDefault(q.uid, List.of())) {
                    byte[] data = (byte[]) m[1];
                    JSONObject n = data[0] == 0 ? Broker.parse(data) : null;
                    if (n == null || (Long) m[0] <= since) continue;
                    list.put(o("cid", Broker.cid(data), "created", m[0], "mtype", n.optInt("mtype"), "ctype", n.optInt("ctype"),
                            "title", n.opt("title"), "content", n.opt("content"), "extras", n.opt("extras"), "status", 1));
                }
                return o("notice", list);
            }
            case "favorite.list": {
                JSONArray list = new JSONArray();
                for (JSONObject f : s.favorites.getOrDefault(q.uid, List.of())) {
                    if (q.p("ctype") == null || q.p("ctype").equals(f.optString("ctype"))) list.put(f);
                }
                return list;
            }
            case "favorite.create": case "favorite.delete": {
                String ctype = q.p("ctype"), cid = q.p("cid");
                if (cid == null) return q.fail(2);
                List<JSONObject> mine = s.favorites.computeIfAbsent(q.uid, k -> new ArrayList<>());
                JSONObject found = null;
                for (JSONObject f : mine) if (cid.equals(f.optString("cid")) && String.valueOf(ctype).equals(f.optString("ctype"))) found = f;
                if (q.name.equals("favorite.delete")) return found != null && mine.remove(found) ? null : q.fail(1);
                if (found != null) return q.fail(1);
                mine.add(0, o("ctype", ctype, "cid", cid, "title", q.p("title"), "data", q.p("data"), "created", now()));
                return null;
            }
            case "notice.search": {
                if ("myrtccdr".equals(q.p("topics")) || "myrtccdr-missed".equals(q.p("topics"))) return RtcApi.history(s, q);
                String type = q.p("doctype"), word = UserApi.first(q.p("keywords"), q.p("keyword"));
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject e : s.entries.values()) {
                    if (type != null && !type.equals(e.optString("doctype"))) continue;
                    if (word != null && !e.toString().contains(word)) continue;
                    found.add(e);
                }
                found.sort((a, b) -> Long.compare(b.optLong("modified"), a.optLong("modified")));
                JSONObject page = ContactApi.page(found, q);
                return o("total", page.optInt("total"), "cursor", page.opt("cursor"), "item", page.get("items"));
            }
            case "notice.entry": {
                JSONObject e = s.entries.get(q.arg(0));
                if (e == null || (q.p("doctype") != null && !q.p("doctype").equals(e.optString("doctype")))) return q.fail(2);
                if (q.method.equals("GET")) return e;
                boolean admin = false;
                for (String r : s.rootsOf(q.uid)) admin |= s.isAdmin(q.uid, r);
                if (!q.uid.equals(e.optString("creator")) && !admin) return q.fail(1);
                JSONObject b = q.json();
                b.remove("id");
                // the editor (AuxiEditNewsPage) sends beside title and created what it reads under props
                JSONObject props = e.has("props") ? e.getJSONObject("props") : new JSONObject();
                for (String k : new String[] {"summary", "location", "tag_projects", "tag_disaster", "ch_news"}) if (b.has(k)) props.put(k, b.remove(k));
                Store.merge(e, b).put("props", props).put("modified", now());
                return null;
            }
            case "notice.entries": {
                // Usage statistics: each item of the body is kept with its doctype.
                String text = new String(q.body, "UTF-8").trim();
                JSONArray items = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(q.json());
                for (int i = 0; i < items.length(); i++) {
                    s.records.add(o("type", "entry", "doctype", q.p("doctype"), "uid", q.uid, "data", items.opt(i), "time", now()));
                }
                return null;
            }
            case "notice.topics": {
                JSONObject page = ContactApi.page(new ArrayList<>(s.topics.values()), q);
                return o("total", page.optInt("total"), "topic", page.get("items"));
            }
            case "notice.apps": case "notice.devApps": {
                // {app: [...]}: the apps of the types asked (notice.apps), or those of the developer account asked, which
                // must be one of the caller's organisation (notice.devApps). An app's page (home) is on the stand-in.
                boolean dev = q.name.equals("notice.devApps");
                JSONObject account = s.devAccounts.get(String.valueOf(q.p("accountId")));
                if (dev && (account == null || !s.rootsOf(q.uid).contains(account.optString("orgId")))) return q.fail(2);
                List<String> types = UserApi.split(q.p("types"));
                JSONArray list = new JSONArray();
                for (JSONObject a : s.apps.values()) {
                    if (dev && !account.optString("id").equals(a.optString("ownerId"))) continue;
                    if (!types.isEmpty() && !types.contains(a.optString("type"))) continue;
                    JSONObject v = o("id", a.optString("id"), "title", a.optString("title"), "version", a.opt("version"),
                            "type", a.optInt("type"), "description", a.opt("description"), "extFlag", a.opt("extFlag"),
                            "ownerId", a.opt("ownerId"));
                    if (a.has("home")) v.put("url", Backend.base + a.optString("home"));
                    list.put(v);
                }
                return o("app", list);
            }
            case "notice.devAccounts": {
                // The developer accounts of the caller's organisations, as [{id, title}].
                JSONArray list = new JSONArray();
                for (JSONObject d : s.devAccounts.values()) {
                    if (s.rootsOf(q.uid).contains(d.optString("orgId"))) list.put(o("id", d.optString("id"), "title", d.opt("title")));
                }
                return list;
            }
            case "notice.createEvent": return createEvent(s, q);
            case "notice.findEvent": return findEvent(s, q);
            case "notice.invitation": {
                JSONObject ev = s.events.get(q.p("eid"));
                if (ev == null || ev.optInt("status") != 1) return q.fail(2);
                if (!q.uid.equals(ev.optString("initiator"))) return q.fail(1);
                invite(s, ev, UserApi.split(UserApi.first(q.p("invitees"), q.p("uids"))));
                ev.put("modified", now());
                return null;
            }
            case "notice.listEvent": {
                String begin = norm(q.p("begin"), "00000000000000"), end = norm(q.p("end"), "99999999999999");
                String word = UserApi.first(q.p("keywords"), q.p("keyword"));
                JSONArray list = new JSONArray();
                for (JSONObject ev : s.events.values()) {
                    if (ev.optInt("status") != 1 || !involved(ev, q.uid)) continue;
                    String at = norm(ev.optString("begin", null), "00000000000000");
                    if (at.compareTo(begin) < 0 || at.compareTo(end) > 0) continue;
                    if (word != null && !ev.optString("title").contains(word)) continue;
                    list.put(view(s, ev, q.uid));
                }
                return o("total", list.length(), "event", list);
            }
            case "notice.listDevice": {
                // The user's other signed-in devices as {devices: [...]}, each named by title (brand and model) or alias.
                JSONArray list = new JSONArray();
                for (JSONObject d : s.devices.values()) {
                    if (!q.uid.equals(d.optString("uid", null)) || d.optString("aid").equals(q.aid)) continue;
                    list.put(o("aid", d.optString("aid"), "title", (d.optString("brand") + " " + d.optString("model")).trim(),
                            "alias", d.opt("alias"), "brand", d.opt("brand"), "model", d.opt("model"),
                            "os", d.opt("os"), "platform", d.opt("platform"), "modified", d.optLong("modified"),
                            "online", Backend.broker.connected(d.optString("did"))));
                }
                return o("devices", list);
            }
            case "notice.exitDevice": {
                JSONObject d = s.devices.get(q.arg(0));
                if (d == null || !q.uid.equals(d.optString("uid", null))) return q.fail(2);
                s.revoke(q.arg(0), q.uid);
                d.put("uid", d.optString("anonUid")).put("modified", now());
                Backend.broker.push(q.uid, 2, o("ctype", 111, "content", "logout", "extras", o("action", "logout", "aid", q.arg(0))));
                return null;
            }
            default: return RtcApi.call(q);
        }
    }

    /**
     * Run every second: once the time alertAdvance minutes before an event's begin has come, its actors get the reminder
     * as the app's alert push (ctype 240 with extras.alert, read by XGEvent.handleAlertMsg and shown by AuxiAlertPage).
     */
    static void remind() {
        Store s = Backend.store;
        try {
            synchronized (s) {
                for (JSONObject ev : s.events.values()) {
                    if (ev.optInt("status") != 1 || ev.optInt("alertAdvance", -1) < 0 || !ev.has("begin")) continue;
                    long begin = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(norm(ev.optString("begin"), "00000000000000")).getTime();
                    long at = begin - ev.optInt("alertAdvance") * 60000L;
                    if (now() < at || ev.optLong("alerted") == at) continue;
                    ev.put("alerted", at);
                    JSONObject alert = o("mode", 1, "time", now(), "view", o("style", 0, "btns", new JSONArray().put(o("type", "close", "title", "知道了"))));
                    String content = ev.optString("title") + "，" + new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(begin)) + " 开始";
                    for (Iterator<String> it = ev.getJSONObject("actors").keys(); it.hasNext(); ) {
                        Backend.broker.push(it.next(), 0, o("ctype", 240, "title", "日程提醒", "content", content,
                                "extras", o("eid", ev.optString("eid"), "alert", alert)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A time in the app's compact form (yyyyMMddHHmmss), padded, for comparisons. */
    static String norm(String t, String pad) {
        if (t == null) return pad;
        t = t.replaceAll("\\D", "");
        return t.length() >= 14 ? t.substring(0, 14) : t + pad.substring(t.length());
    }

    static boolean involved(JSONObject ev, String uid) {
        return uid.equals(ev.optString("initiator")) || ev.optJSONObject("actors").has(uid);
    }

    static void invite(Store s, JSONObject ev, List<String> uids) throws Exception {
        JSONObject actors = ev.getJSONObject("actors");
        for (String u : uids) {
            if (s.user(u) == null || actors.has(u)) continue;
            actors.put(u, o("status", 0, "role", 0));
            Backend.broker.push(u, 0, o("ctype", 6, "title", "日程邀请", "content", ev.optString("title"),
                    "extras", o("eid", ev.optString("eid"), "begin", ev.opt("begin"), "from", ev.optString("initiator"))));
        }
    }

    /** An event as one user sees it: with its actors (actorId, actorName, status, role) and the caller's own status. */
    static JSONObject view(Store s, JSONObject ev, String uid) throws Exception {
        JSONObject v = new JSONObject();
        for (Iterator<String> it = ev.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("actors")) v.put(k, ev.get(k));
        }
        JSONArray actors = new JSONArray();
        JSONObject all = ev.getJSONObject("actors");
        List<String> invitees = new ArrayList<>();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String u = it.next();
            JSONObject a = all.getJSONObject(u);
            actors.put(o("actorId", u, "actorName", s.name(u), "status", a.optInt("status"), "role", a.optInt("role")));
            if (!u.equals(ev.optString("initiator"))) invitees.add(u);
        }
        JSONObject mine = all.optJSONObject(uid);
        v.put("actor", actors).put("invitees", String.join(",", invitees)).put("initiatorName", s.name(ev.optString("initiator")))
                .put("myStatus", mine == null ? -1 : mine.optInt("status"));
        JSONObject params = ev.optJSONObject("params");
        if (params != null && params.has("extras")) v.put("extras", params.get("extras"));
        return v;
    }

    static Object createEvent(Store s, Backend.Req q) throws Exception {
        String title = q.p("title");
        if (title == null) return q.fail(1);
        String eid = s.newId("e");
        JSONObject ev = o("eid", eid, "initiator", q.uid, "status", 1, "created", now(), "modified", now(),
                "actors", o(q.uid, o("status", 1, "role", 1)), "params", q.json());
        for (Map.Entry<String, String> p : q.q.entrySet()) {
            if (!p.getKey().equals("invitees") && !ev.has(p.getKey())) ev.put(p.getKey(), p.getValue());
        }
        for (String k : new String[]{"alertAdvance", "ackType"}) if (q.p(k) != null) ev.put(k, q.pi(k, 0));
        // A live room's or meeting's flag and settings come in the body; they are kept on the event, where edits put them.
        for (String k : new String[]{"liveFlag", "liveConfig"}) if (ev.getJSONObject("params").has(k)) ev.put(k, ev.getJSONObject("params").get(k));
        // a meeting (a liveFlag other than 1) gets the number and password that join it
        if (ev.has("liveFlag") && ev.optInt("liveFlag") != 1) ev.put("accessCode", Store.digits(9)).put("pinCode", Store.digits(6));
        s.events.put(eid, ev);
        invite(s, ev, UserApi.split(q.p("invitees")));
        return view(s, ev, q.uid);
    }

    static Object findEvent(Store s, Backend.Req q) throws Exception {
        JSONObject ev = s.events.get(q.arg(0));
        if (ev == null) return q.fail(2);
        boolean owner = q.uid.equals(ev.optString("initiator"));
        String sub = q.arg(1);
        if (q.method.equals("GET")) return view(s, ev, q.uid);
        if (ev.optInt("status") != 1) return q.fail(2);
        JSONObject actors = ev.getJSONObject("actors");
        if ("status".equals(sub)) {
            if (!actors.has(q.uid)) return q.fail(1);
            actors.getJSONObject(q.uid).put("status", q.pi("status", 1));
        } else if ("actor".equals(sub)) {
            if (!owner) return q.fail(1);
            String who = q.arg(2);
            if (s.user(who) == null) return q.fail(2);
            if (q.method.equals("DELETE")) actors.remove(who);
            else {
                invite(s, ev, List.of(who));
                actors.getJSONObject(who).put("role", q.pi("role", 0));
            }
        } else if (q.method.equals("DELETE")) {
            if (!owner) return q.fail(1);
            ev.put("status", 0);
        } else {
            if (!owner) return q.fail(1);
            JSONObject b = q.json();
            for (String k : new String[]{"eid", "initiator", "actors", "status", "created"}) b.remove(k);
            Object inv = b.remove("invitees");
            // the room's settings change one at a time (liveConfig {notice}, {chatFlag}...): the others stay
            if (b.has("liveConfig") && ev.has("liveConfig")) b.put("liveConfig", Store.merge(ev.getJSONObject("liveConfig"), b.getJSONObject("liveConfig")));
            Store.merge(ev, b);
            if (inv != null) invite(s, ev, UserApi.split(inv.toString()));
        }
        ev.put("modified", now());
        return null;
    }
}
