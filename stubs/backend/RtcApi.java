// Stand-in for the app's servers (backend stand-in, see README): call and meeting sessions (rtc.*) and their records
// (the call history), the live rooms of events (live/<eid>/...), short links and advices. The signalling itself goes
// through Signal.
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

class RtcApi {
    static Object call(Backend.Req q) throws Exception {
        Store s = Backend.store;
        switch (q.name) {
            case "rtc.call": return call(s, q);
            case "rtc.meeting": {
                JSONObject b = q.json();
                return meeting(s, q, q.arg(0), b.optString("app", "conf"), b.optString("appsid", q.arg(0)), q.method.equals("PUT"));
            }
            case "rtc.code": {
                for (JSONObject ses : s.sessions.values()) {
                    JSONObject x = ses.optJSONObject("extras");
                    if (ses.optInt("status") != 1 || x == null || !q.arg(0).equals(x.optString("otAccessCode"))) continue;
                    String pin = x.optString("otPinCode", "");
                    if (!pin.isEmpty() && !pin.equals(q.json().optString("pinCode"))) return q.fail(5);
                    Signal.add(ses, "users", q.uid);
                    return view(s, ses);
                }
                return q.fail(2);
            }
            case "rtc.push": case "rtc.pull": {
                // The media server's answer to a stream offer: the offer's roles and directions turned round.
                String offer = q.json().optString("sdp", null);
                if (offer == null) return q.fail(2);
                StringBuilder sdp = new StringBuilder();
                for (String line : offer.split("\r?\n")) {
                    if (line.equals("a=setup:actpass")) line = "a=setup:active";
                    else if (line.equals("a=sendonly")) line = "a=recvonly";
                    else if (line.equals("a=recvonly")) line = "a=sendonly";
                    sdp.append(line).append("\r\n");
                }
                return o("type", "answer", "sdp", sdp.toString(), "streamId", q.arg(0));
            }
            case "live": return live(s, q);
            case "link": {
                String url = q.arg(0);
                if (url == null || !url.matches("https?://.+")) return q.fail(2);
                String code = Store.random(4);
                s.links.put(code, url);
                return o("surl", Backend.base + "/l/" + code, "url", url);
            }
            case "cust.advice": {
                JSONObject r = o("type", "advice", "uid", q.uid, "time", now());
                for (Map.Entry<String, String> p : q.q.entrySet()) r.put(p.getKey(), p.getValue());
                s.records.add(r);
                return null;
            }
            default: return UserApi.NO;
        }
    }

    static String module(String prefer) {
        return "onertc".equals(prefer) ? "onertc" : "webrtc";
    }

    /** A session as rtc.call, rtc.meeting, rtc.code and chat meetings return it. */
    static JSONObject view(Store s, JSONObject ses) throws Exception {
        JSONArray users = new JSONArray();
        for (String u : Signal.list(ses, "users")) users.put(o("uid", u, "name", s.name(u)));
        return o("sid", ses.optString("sid"), "module", ses.optString("module"), "inviter", ses.optString("inviter"),
                "inviterName", ses.optString("inviterName"), "inviterTitle", ses.optString("inviterName"),
                "title", ses.opt("title"), "created", ses.optLong("created"), "meeting", ses.optInt("meeting"),
                "status", ses.optInt("status"), "extras", ses.optJSONObject("extras"), "users", users);
    }

    /** A time as the call history reads it (AuxiTalkRecordView.fixSolrTime): wall-clock time, which the app reads as its own. */
    static String solrTime(long t) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).format(new Date(t));
    }

    /** Keeps the record of a session that has ended, for the history of everyone asked or in and as missed by who never came. */
    static void record(Store s, JSONObject ses) throws Exception {
        List<String> all = Signal.list(ses, "joined"), missed = new ArrayList<>();
        for (String u : Signal.list(ses, "asked")) if (!all.contains(u)) missed.add(u);
        all.addAll(missed);
        boolean meeting = ses.optInt("meeting") != 0, answered = meeting || ses.has("begin");
        long end = now(), begin = meeting ? ses.optLong("created") : ses.optLong("begin", end);
        JSONArray actors = new JSONArray();
        for (String u : all) actors.put(o("type", "uid", "id", u, "name", s.name(u)));
        String from = ses.optString("inviter"), to = !meeting && all.size() == 2 ? all.get(1) : null;
        JSONObject extras = ses.optJSONObject("extras");
        // the fields AuxiTalkRecordView and AuxiTalkRecordDetailPage read: type 0 one-to-one, 1 more; state 3 unanswered, 4 ended
        JSONObject props = o("type", to == null ? 1 : 0, "state", answered ? 4 : 3, "sub", 0,
                "duration", (int) ((end - begin) / 1000), "s_sid", ses.optString("sid"), "s_from_id", from,
                "s_from_name", s.name(from), "s_to_id", to, "s_to_name", to == null ? null : s.name(to), "actors", actors,
                "s_rtcapp", extras.opt("app"), "s_rtcappsid", extras.opt("appsid"), "rtcmeeting", meeting ? 1 : 0);
        JSONObject item = o("id", Store.random(8), "title", ses.opt("title"), "created", solrTime(ses.optLong("created")),
                "begin", answered ? solrTime(begin) : null, "end", solrTime(end), "props", props);
        s.records.add(o("type", "call", "uids", Store.a(all), "missed", Store.a(missed), "item", item));
    }

    /** notice.search of topic myrtccdr (calls) or myrtccdr-missed: the caller's records, newest first, matching fq, by rid. */
    static Object history(Store s, Backend.Req q) throws Exception {
        JSONObject fq = new JSONObject(UserApi.first(q.p("fq"), "{}"));
        String in = q.p("topics").equals("myrtccdr") ? "uids" : "missed";
        List<JSONObject> found = new ArrayList<>();
        for (int i = s.records.size() - 1; i >= 0; i--) {
            JSONObject r = s.records.get(i);
            if (!"call".equals(r.optString("type")) || !Store.strings(r.optJSONArray(in)).contains(q.uid)) continue;
            JSONObject props = r.getJSONObject("item").getJSONObject("props");
            boolean match = true;   // each field of fq: the value or one of the values listed
            for (Iterator<String> it = fq.keys(); it.hasNext(); ) {
                String k = it.next();
                Object want = fq.get(k);
                match &= (want instanceof JSONArray ? Store.strings((JSONArray) want) : List.of(String.valueOf(want))).contains(props.optString(k));
            }
            if (match) found.add(r.getJSONObject("item"));
        }
        int from = (int) ContactApi.parseLong(q.p("rid")), count = q.pi("count", 20);
        JSONArray items = new JSONArray();
        for (int i = from; i < found.size() && i < from + count; i++) items.put(found.get(i));
        return o("total", found.size(), "nextRid", from + count < found.size() ? String.valueOf(from + count) : null, "item", items);
    }

    static Object call(Store s, Backend.Req q) throws Exception {
        String sid = UserApi.first(q.p("sid"), Store.random(8));
        JSONObject b = q.json();
        if (!Backend.signal.online(q.uid)) return q.fail(1);   // the caller is not attached to the signalling
        List<String[]> invited = new ArrayList<>();
        if (b.has("invitee")) invited.add(new String[]{b.optString("invitee"), null});
        JSONArray inv = b.optJSONArray("invitations");
        for (int i = 0; inv != null && i < inv.length(); i++) {
            JSONObject x = inv.getJSONObject(i);
            invited.add(new String[]{x.optString("qn"), x.optString("subsid", null)});
        }
        if (invited.isEmpty()) return q.fail(2);
        for (String[] i : invited) {
            String uid = i[0].startsWith("uid:") ? i[0].substring(4) : i[0];
            if (s.user(uid) == null || uid.equals(q.uid)) return q.fail(2);
            if (Backend.signal.busy(uid, sid)) return q.fail(3);
        }
        JSONObject ses = s.sessions.get(sid);
        if (ses == null || ses.optInt("status") != 1) {
            JSONObject extras = b.optJSONObject("extras");
            ses = Backend.signal.session(sid, q.uid, module(q.p("preferModule")), extras == null ? o("mode", 0) : extras);
            ses.put("title", b.opt("title"));
        }
        for (String[] i : invited) Backend.signal.invite(ses, i[0], i[1]);
        return view(s, ses);
    }

    /** Reads (GET) or joins, creating it when there is none (PUT), the meeting of a sid or of an app's subject. */
    static Object meeting(Store s, Backend.Req q, String sid, String app, String appsid, boolean put) throws Exception {
        JSONObject ses = sid == null ? null : s.sessions.get(sid);
        if (ses == null) {
            for (JSONObject x : s.sessions.values()) {
                JSONObject e = x.optJSONObject("extras");
                if (x.optInt("status") == 1 && e != null && app.equals(e.optString("app")) && appsid.equals(e.optString("appsid"))) ses = x;
            }
        }
        if (ses != null && ses.optInt("status") != 1) ses = null;
        if (!put) return ses == null ? q.fail(2) : view(s, ses);
        JSONObject b = q.json();
        if (ses == null) {
            JSONObject extras = o("mode", b.optInt("mode", q.pi("mode", 0)), "app", app, "appsid", appsid,
                    "otAccessCode", Store.digits(9), "otPinCode", b.optString("pinCode", null));
            ses = Backend.signal.session(sid == null ? Store.random(8) : sid, q.uid, module(q.p("preferModule")), extras);
            ses.put("meeting", 1).put("title", b.opt("title"));
        } else {
            Signal.add(ses, "users", q.uid);
        }
        return view(s, ses);
    }

    /** Whether a user runs a live room: its event's initiator or an actor with a role. */
    static boolean host(JSONObject ev, String uid) {
        JSONObject a = ev.optJSONObject("actors").optJSONObject(uid);
        return uid.equals(ev.optString("initiator")) || (a != null && a.optInt("role") > 0);
    }

    static void tell(String uid, String eid, JSONObject extras) throws Exception {
        Backend.broker.push(uid, 2, o("ctype", 120, "eid", eid, "extras", extras.put("eid", eid)));   // the room reads extras.eid
    }

    static JSONObject elements(List<JSONObject> all, Backend.Req q) throws Exception {
        int from = q.pi("from", 0), count = q.pi("count", 15);
        JSONArray list = new JSONArray();
        for (int i = from; i < all.size() && i < from + count; i++) list.put(all.get(i));
        return o("from", from, "total", all.size(), "elements", list);
    }

    static Object live(Store s, Backend.Req q) throws Exception {
        String eid = q.arg(0), sub = q.arg(1), who = q.arg(2);
        JSONObject ev = s.events.get(eid);
        if (ev == null || ev.optInt("status") != 1) return q.fail(2);
        JSONObject live = s.lives.get(eid);
        if (live == null) {
            live = o("eid", eid, "title", ev.optString("title"), "initiator", ev.optString("initiator"), "status", 1,
                    "created", now(), "audiences", new JSONObject(), "links", new JSONObject(), "blocks", new JSONObject(),
                    "control", new JSONObject());
            s.lives.put(eid, live);
        }
        JSONObject audiences = live.getJSONObject("audiences"), links = live.getJSONObject("links");
        JSONObject blocks = live.getJSONObject("blocks");
        boolean host = host(ev, q.uid);
        if (sub == null) {
            if (!host && blocks.has(q.uid)) return q.fail(1);
            if (!audiences.has(q.uid)) audiences.put(q.uid, o("uid", q.uid, "name", s.name(q.uid), "joined", now()));
            JSONObject v = new JSONObject();
            for (String k : new String[]{"eid", "title", "initiator", "status", "created", "control"}) v.put(k, live.get(k));
            JSONObject conf = ev.optJSONObject("liveConfig");   // chatFlag, linkFlag, maskFlag, notice
            if (conf != null) Store.merge(v, conf);
            return v.put("meeting", "meeting".equals(ev.optString("type"))).put("audienceNum", audiences.length())
                    .put("linkNum", links.length()).put("admin", host).put("living", live.getJSONObject("control").optBoolean("living"));
        }
        switch (sub) {
            case "audiences": case "links": case "blocks": {
                JSONObject from = sub.equals("audiences") ? audiences : sub.equals("links") ? links : blocks;
                List<JSONObject> all = new ArrayList<>();
                for (Iterator<String> it = from.keys(); it.hasNext(); ) {
                    String u = it.next();
                    JSONObject x = Store.merge(new JSONObject(), from.getJSONObject(u));
                    if (sub.equals("blocks") && q.p("type") != null && !q.p("type").equals(x.optString("type"))) continue;
                    if (sub.equals("audiences") && links.has(u)) x.put("link", links.get(u));
                    all.add(x);
                }
                return elements(all, q);
            }
            case "link": {
                if (who == null) {   // the caller's own link: ask (POST), take an invitation (PUT), hang up (DELETE)
                    JSONObject mine = links.optJSONObject(q.uid);
                    if (q.method.equals("POST")) {
                        links.put(q.uid, o("uid", q.uid, "name", s.name(q.uid), "status", 0, "type", 0,
                                "mode", q.pi("mode", 0), "modified", now()));
                    } else if (q.method.equals("PUT")) {
                        if (mine == null) return q.fail(2);
                        mine.put("status", 1).put("modified", now());
                    } else {
                        if (mine == null) return q.fail(2);
                        links.remove(q.uid);
                    }
                    tell(live.optString("initiator"), eid, o("action", "link", "uid", q.uid, "method", q.method));
                    return null;
                }
                if (!host) return q.fail(1);
                JSONObject l = links.optJSONObject(who);
                if ("control".equals(q.arg(3))) {
                    if (l == null) return q.fail(2);
                    for (Map.Entry<String, String> p : q.q.entrySet()) l.put(p.getKey(), p.getValue());
                } else if (q.method.equals("DELETE")) {
                    if (l == null) return q.fail(2);
                    links.remove(who);
                } else if (l != null && l.optInt("type") == 0) {
                    l.put("status", 1).put("modified", now());   // a request accepted
                } else {
                    links.put(who, o("uid", who, "name", s.name(who), "status", 0, "type", 1, "mode", q.pi("mode", 0),
                            "modified", now()));   // an invitation
                }
                tell(who, eid, o("action", "link", "uid", who, "method", q.method, "control", q.arg(3)));
                return null;
            }
            case "block": {
                if (!host || who == null) return q.fail(1);
                if ("0".equals(q.p("flag"))) blocks.remove(who);
                else blocks.put(who, o("uid", who, "name", s.name(who), "type", q.pi("type", 0), "modified", now()));
                tell(who, eid, o("action", "block", "uid", who, "flag", q.p("flag")));
                return null;
            }
            case "control": {
                if (!host) return q.fail(1);
                JSONObject control = live.getJSONObject("control");
                for (Map.Entry<String, String> p : q.q.entrySet()) if (!p.getKey().equals("action")) control.put(p.getKey(), p.getValue());
                if (q.p("action") != null) control.put("living", "start".equals(q.p("action")));   // action start/stop: the live stream
                if ("1".equals(q.p("close"))) live.put("status", 0);
                for (Iterator<String> it = audiences.keys(); it.hasNext(); ) tell(it.next(), eid, Store.merge(o("action", "control"), control));
                return null;
            }
            default: return q.fail(2);
        }
    }
}
