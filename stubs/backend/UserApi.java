// Stand-in for the app's servers (backend stand-in, see README): devices, tokens, captcha, accounts, apps, places.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import static backend.Store.now;
import static backend.Store.o;

/**
 * Answers named requests against the shared Backend.store, giving a JSON value, null for success
 * with no body, a q.fail code, or NO when the name belongs to another area. Handlers change the
 * store's maps in place. A device call makes an anonymous user and tokens, token() handles the
 * grants (password sign-in is checked against a digest, asks for a captcha after three misses and
 * blocks after six), and login() also pushes a notice through Backend.broker. Codes that
 * user.authcode puts in smsCodes are used up by sms(), which registration, binding and password
 * reset all call. regeo and poi search Store.places by degree distance or by matching text.
 */
class UserApi {
    /** Returned by an area that does not serve the name. */
    static final Object NO = new Object();

    static Object call(Backend.Req q) throws Exception {
        Store s = Backend.store;
        switch (q.name) {
            case "device": return device(s, q);
            case "dev.update": {
                JSONObject d = s.devices.get(q.arg(0));
                if (d == null) return q.fail(2);
                if (!d.optString("aid").equals(q.aid)) return q.fail(1);
                Store.merge(d, q.json()).put("modified", now());
                return null;
            }
            case "token": return token(s, q);
            case "captcha": {
                String id = Store.random(8), code = Store.digits(4);
                s.captchas.put(id, code);
                return o("id", id, "data", Base64.getEncoder().encodeToString(captchaImage(code)));
            }
            case "user.check": {
                String id = q.p("id");
                return q.fail(s.account(id) != null ? 1 : 0);
            }
            case "user.authcode": {
                String to = first(q.p("id"), q.p("mobile"), q.p("email"), q.p("account"), q.p("address"));
                if (to == null) return q.fail(1);
                String code = Store.digits(6);
                s.smsCodes.put(to, code);
                s.outbox.add(o("to", to, "code", code, "text", "验证码 " + code + "，5分钟内有效。", "time", now()));
                return null;
            }
            case "user.account": return account(s, q);
            case "user.password": {
                JSONObject u = s.user(q.uid);
                String auth = q.p("authCode"), pswd = q.p("newPswd");
                boolean ok = q.pi("authType", 0) == 0 ? auth != null && auth.equals(u.optString("pswd", null))
                        : sms(s, u.optString("mobile", null), auth);
                if (!ok || pswd == null) return q.fail(1);
                u.put("pswd", pswd).put("modified", now());
                return null;
            }
            case "user.forget": {
                String id = first(q.p("id"), q.p("mobile"), q.p("email"));
                JSONObject u = s.account(id);
                if (u == null) return q.fail(2);
                if (!sms(s, id, q.p("authCode")) || q.p("newPswd") == null) return q.fail(1);
                u.put("pswd", q.p("newPswd")).put("fails", 0).put("modified", now());
                return null;
            }
            case "user.pwd.status": return q.fail(s.user(q.uid).has("pswd") ? 0 : 1);
            case "user.bind": return bind(s, q);
            case "user.party": {
                JSONArray list = new JSONArray();
                for (JSONObject b : parties(s.user(q.uid))) {
                    int idt = q.pi("idt", -1);
                    if (idt != -1 && idt != b.optInt("idt")) continue;
                    if (q.p("platform") != null && !q.p("platform").equals(b.optString("platform", null))) continue;
                    list.put(b);
                }
                return o("id", list);
            }
            case "user.type": {
                JSONObject u = s.user(q.uid);
                String idt = q.arg(0), id = q.arg(1);
                boolean bound = ("2".equals(idt) && (id.equals(u.optString("mobile", null)) || Store.strings(u.optJSONArray("mobiles")).contains(id)))
                        || ("3".equals(idt) && id.equals(u.optString("email", null)));
                if (!bound) return q.fail(2);
                JSONObject flags = u.optJSONObject("flags");
                if (flags == null) u.put("flags", flags = new JSONObject());
                flags.put(id, Integer.parseInt(q.arg(2)));
                u.put("modified", now());
                return null;
            }
            case "user.topic": {
                JSONObject u = s.user(q.uid);
                if (q.method.equals("PUT")) {
                    List<String> ids = new ArrayList<>();
                    for (String id : split(q.p("topicIds"))) if (s.topics.containsKey(id)) ids.add(id);
                    u.put("topics", Store.a(ids));
                    return null;
                }
                List<String> mine = Store.strings(u.optJSONArray("topics"));
                JSONArray list = new JSONArray();
                for (JSONObject t : s.topics.values()) {
                    if (t.optBoolean("fixed") || mine.contains(t.optString("id"))) list.put(t);
                }
                return list;
            }
            case "user.teams": {
                JSONArray list = new JSONArray();
                for (String root : s.rootsOf(q.uid)) {
                    list.put(o("teamId", root, "title", s.orgs.get(root).optString("orgTitle")));
                }
                return list;
            }
            case "exchange": {
                String team = q.p("teamId");
                if (team != null && !s.rootsOf(q.uid).contains(team)) return q.fail(2);
                JSONObject t = s.issue(q.uid, q.aid);
                if (team != null) t.put("memberId", team + "-" + q.uid);
                return t;
            }
            case "user.avatar": {
                if (q.body.length == 0) return q.fail(1);
                long t = now();
                s.files.put("avatar/" + q.uid, o("data", q.body, "mime", q.type == null ? "image/png" : q.type));
                s.user(q.uid).put("avatarType", 1).put("avatarModified", t).put("modified", t);
                return o("avatarModified", t);
            }
            case "auth": {
                JSONObject a = s.auths.get(q.arg(0));
                return a == null ? q.fail(2) : a;
            }
            case "auth2": {
                JSONObject a = s.auths.get(q.arg(0));
                if (a == null) return q.fail(2);
                a.put("status", 1).put("approver", q.uid).put("modified", now());
                return null;
            }
            case "auth.confirm": {
                JSONObject b = q.json();
                String id = Store.random(8);
                s.auths.put(id, o("id", id, "appId", q.p("appId"), "uid", q.uid, "reason", b.opt("reason"),
                        "extras", b.opt("extras"), "status", 0, "created", now()));
                return o("id", id);
            }
            case "report.loc": {
                if (q.p("lon") == null || q.p("lat") == null) return q.fail(1);
                s.records.add(o("type", "loc", "uid", q.uid, "lon", q.p("lon"), "lat", q.p("lat"), "time", now()));
                return null;
            }
            case "ticket": {
                String app = q.json().optString("appId", null);
                if (app == null || !s.apps.containsKey(app)) return q.fail(2);
                String ticket = Store.random(12);
                return o("ticket", ticket, "appId", app, "expiresIn", 300);
            }
            case "perm": {
                for (String root : s.rootsOf(q.uid)) if (s.isAdmin(q.uid, root)) return null;
                return q.fail(1);
            }
            case "app.info": {
                JSONObject app = s.apps.get(q.arg(0));
                if (app == null) return q.fail(2);
                JSONObject v = Store.merge(new JSONObject(), app);
                if (app.has("home")) v.put("url", Backend.base + app.optString("home"));
                if (!v.has("config")) v.put("config", new JSONObject());
                return v;
            }
            case "app.update": case "app.updateAS": {
                // Releases are listed on an app as {code, version, url, name, msg, notes, forced} (Backend.release); none
                // newer gives an empty answer. app.update names its app only by filter: else it is the Android app
                // (R.string.app_id).
                JSONObject app = s.apps.get(q.name.equals("app.updateAS") ? q.arg(0) : first(q.p("filter"), "onetalk"));
                JSONObject best = null;
                JSONArray rel = app == null ? null : app.optJSONArray("releases");
                for (int i = 0; rel != null && i < rel.length(); i++) {
                    JSONObject r = rel.getJSONObject(i);
                    if (r.optInt("code") > q.pi("code", 0) && (best == null || r.optInt("code") > best.optInt("code"))) best = r;
                }
                if (q.name.equals("app.updateAS")) {
                    if (best == null) return o("status", 0);
                    // updateAS reads forced as 2 (forced) or not
                    return Store.merge(o("status", 1), best).put("forced", best.optBoolean("forced") ? 2 : 1);
                }
                return best == null ? new JSONObject() : best;
            }
            case "app.reviseAS": {
                JSONObject app = s.apps.get(q.arg(0));
                return app == null ? q.fail(2) : app;
            }
            case "regeo": return regeo(s, q);
            case "poi.around": case "poi.keyword": return poi(s, q);
            case "speech.predict":
                // The stand-in has no speech recogniser: it answers as a service that recognised nothing.
                return q.fail(2);
            default: return NO;
        }
    }

    static String first(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return null;
    }

    static List<String> split(String csv) {
        List<String> list = new ArrayList<>();
        if (csv != null) for (String x : csv.split(",")) if (!x.trim().isEmpty()) list.add(x.trim());
        return list;
    }

    /** A text-message code check; a code is good once. */
    static boolean sms(Store s, String to, String code) {
        if (to == null || code == null || !code.equals(s.smsCodes.get(to))) return false;
        s.smsCodes.remove(to);
        return true;
    }

    static Object device(Store s, Backend.Req q) throws Exception {
        JSONObject b = q.json();
        String did = b.optString("did", null), app = q.p("app");
        if (did == null) return q.fail(1);
        if (app != null && !s.apps.containsKey(app)) {
            s.apps.put(app, o("id", app, "title", app, "version", String.valueOf(b.opt("version")), "type", 0));
        }
        JSONObject d = null;
        for (JSONObject x : s.devices.values()) if (did.equals(x.optString("did"))) d = x;
        if (d == null) {
            String aid = s.newId("a");
            d = o("aid", aid, "anonUid", s.newUser(0, "访客").optString("uid"), "created", now());
            s.devices.put(aid, d);
        }
        Store.merge(d, b).put("app", app).put("modified", now());
        JSONObject t = s.issue(d.optString("anonUid"), d.optString("aid"));
        return t.put("aid", d.optString("aid"));
    }

    static Object token(Store s, Backend.Req q) throws Exception {
        String grant = q.p("grant_type"), aid = q.p("aid"), user = q.p("user");
        JSONObject d = aid == null ? null : s.devices.get(aid);
        switch (grant == null ? "" : grant) {
            case "password": {
                if (d == null) return q.fail(3);
                JSONObject u = s.account(user);
                if (u != null && u.optLong("blockedUntil") > now()) {
                    q.code = 10;
                    return o("unblockTime", u.optLong("blockedUntil"));
                }
                int fails = u == null ? 0 : u.optInt("fails");
                if (fails >= 3 && !captcha(s, q)) {
                    // A 429 with x-a2-code 14 and x-captcha-id (NetA2Mapper.retryIfFailed) asks the user for the code in the image.
                    String id = Store.random(8), code = Store.digits(4);
                    s.captchas.put(id, code);
                    q.status = 429;
                    q.headers.put("x-a2-code", "14");
                    q.headers.put("x-captcha-id", id);
                    q.headers.put("Content-Type", "image/png");
                    return captchaImage(code);
                }
                String time = q.p("time");
                boolean ok = u != null && u.has("pswd") && fresh(time) && q.p("digest") != null
                        && q.p("digest").equals(Store.loginDigest(time.substring(0, 8) + user + time.substring(8),
                        u.optString("pswd")));
                if (!ok) {
                    if (u == null) return q.fail(1);
                    u.put("fails", ++fails);
                    if (fails >= 6) {
                        u.put("fails", 0).put("blockedUntil", now() + 60000);
                        q.code = 10;
                        return o("unblockTime", u.optLong("blockedUntil"));
                    }
                    return q.fail(1);
                }
                u.put("fails", 0);
                return login(s, d, u);
            }
            case "sms": {
                if (d == null) return q.fail(3);
                JSONObject u = s.account(user);
                if (u == null) return q.fail(2);
                if (!sms(s, user, q.p("digest"))) return q.fail(1);
                return login(s, d, u);
            }
            case "client":
                if (d == null || !d.optString("anonUid").equals(user)) return q.fail(3);
                return s.issue(user, aid);
            case "refresh_token": {
                JSONObject r = s.refresh.get(user);
                if (r == null || r.optLong("expires") < now()) return q.fail(2);
                if (!s.devices.containsKey(r.optString("aid"))) return q.fail(3);
                JSONObject t = s.issue(r.optString("uid"), r.optString("aid"));
                s.refresh.remove(t.optString("refreshToken"));   // the client keeps its refresh token
                t.remove("refreshToken");
                t.remove("refreshTokenExpiresIn");
                return t;
            }
            case "token": {
                // Approves a pending authorisation (auth.confirm) with the caller's own access token.
                String uid = s.uidOf(user);
                JSONObject a = s.auths.get(q.p("digest"));
                if (uid == null) return q.fail(3);
                if (a == null) return q.fail(2);
                a.put("status", 1).put("approver", uid).put("modified", now());
                return a;
            }
            default:
                // Third-party sign-in (WeChat, OAuth apps) has no provider here.
                return q.fail(2);
        }
    }

    static boolean captcha(Store s, Backend.Req q) {
        String id = first(q.p("captchaId"), q.ex.getRequestHeaders().getFirst("x-captcha-id"));
        String code = first(q.p("captchaCode"), q.ex.getRequestHeaders().getFirst("x-captcha"));
        return id != null && code != null && code.equals(s.captchas.remove(id));
    }

    /**
     * The login time (yyyyMMddHHmmss in the client's zone, which may differ from ours) must be today's: within a day
     * and a few minutes of our clock.
     */
    static boolean fresh(String time) {
        try {
            if (time == null || time.length() != 14) return false;
            long t = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime();
            return Math.abs(now() - t) < (26 * 60 + 10) * 60 * 1000L;
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs a user in on a device: a token pair, and a login notice (kind 2, ctype 111) to the user's clients. */
    static JSONObject login(Store s, JSONObject d, JSONObject u) throws Exception {
        String uid = u.optString("uid");
        d.put("uid", uid).put("modified", now());
        JSONObject t = s.issue(uid, d.optString("aid"));
        Backend.broker.push(uid, 2, o("ctype", 111, "content", "login", "extras", o("action", "login",
                "aid", d.optString("aid"), "brand", d.opt("brand"), "model", d.opt("model"))));
        return t;
    }

    static Object account(Store s, Backend.Req q) throws Exception {
        JSONObject me = s.user(q.uid);
        JSONObject d = s.devices.get(q.aid);
        switch (q.method) {
            case "GET": {
                JSONObject v = o("uid", q.uid, "regStatus", me.optInt("regStatus"));
                for (String k : new String[]{"nickname", "realName", "description", "mobile", "email", "orgId",
                        "modified", "avatarType", "avatarModified", "gender"}) v.put(k, me.opt(k));
                List<String> attrs = split(q.p("attrs"));
                JSONObject out = new JSONObject();
                List<String> roots = s.rootsOf(q.uid);
                if (attrs.contains("appConfig")) {
                    String org = me.optString("orgId", roots.isEmpty() ? null : roots.get(0));
                    JSONObject conf = org == null || s.orgs.get(org) == null ? null : s.orgs.get(s.rootOf(org)).optJSONObject("appConfig");
                    if (conf != null) {
                        out.put("appConfig", Store.merge(o("digest", Store.sha1(conf.toString().getBytes("UTF-8"))), conf));
                    }
                }
                if (attrs.contains("myOrgs") && !roots.isEmpty()) {
                    JSONArray list = new JSONArray();
                    for (String r : roots) list.put(o("id", r, "title", s.orgs.get(r).optString("orgTitle")));
                    out.put("myOrgs", list);
                }
                if (out.length() > 0) v.put("attrs", out);
                return v;
            }
            case "POST": {
                // Registration with a code sent to the phone (or mail): an existing account signs in (newToken);
                // otherwise the caller's anonymous user becomes the account and the device gets a new anonymous
                // user (newAnonymousUid).
                String id = q.p("id");
                if (d == null) return q.fail(3);
                if (id == null || !sms(s, id, q.p("authCode"))) return q.fail(1);
                JSONObject u = s.account(id);
                if (u != null) {
                    d.put("uid", u.optString("uid"));
                    return o("newToken", s.issue(u.optString("uid"), q.aid));
                }
                if (me.optInt("regStatus") != 0) return q.fail(5);
                me.put("regStatus", 1).put(q.pi("idt", 2) == 3 ? "email" : "mobile", id)
                        .put("nickname", first(q.p("nickname"), id)).put("modified", now());
                if (q.p("pswd") != null) me.put("pswd", q.p("pswd"));
                String anon = s.newUser(0, "访客").optString("uid");
                d.put("anonUid", anon).put("uid", q.uid);
                return o("newAnonymousUid", anon);
            }
            case "PUT": {
                JSONObject b = q.json();
                if (b.has("desc")) b.put("description", b.remove("desc"));
                String org = b.optString("orgId", null);
                if (org != null && !s.rootsOf(q.uid).contains(org) && !s.rootsOf(q.uid).contains(s.rootOf(org))) {
                    return q.fail(2);
                }
                for (String k : new String[]{"uid", "regStatus", "pswd", "mobile", "email", "fails", "blockedUntil"}) b.remove(k);
                Store.merge(me, b).put("modified", now());
                return null;
            }
            case "DELETE": {
                if (me.optInt("regStatus") != 1 || d == null) return q.fail(1);
                me.put("regStatus", -1).put("modified", now());
                for (JSONObject p : s.memberships(q.uid)) p.put("status", 9).put("modified", now());
                for (JSONObject x : s.devices.values()) s.revoke(x.optString("aid"), q.uid);
                d.put("uid", d.optString("anonUid"));
                return o("newToken", s.issue(d.optString("anonUid"), q.aid));
            }
            default: return q.fail(1);
        }
    }

    static List<JSONObject> parties(JSONObject u) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONObject flags = u.optJSONObject("flags");
        for (String[] k : new String[][]{{"2", "mobile"}, {"3", "email"}}) {
            String id = u.optString(k[1], null);
            if (id != null) list.add(o("idt", Integer.parseInt(k[0]), "id", id, "flag", flags == null ? 0 : flags.optInt(id)));
            if (k[0].equals("2")) for (String m : Store.strings(u.optJSONArray("mobiles"))) list.add(o("idt", 2, "id", m, "flag", flags == null ? 0 : flags.optInt(m)));
        }
        return list;
    }

    static Object bind(Store s, Backend.Req q) throws Exception {
        JSONObject me = s.user(q.uid);
        int idt = q.pi("idt", 2);
        if (idt != 2 && idt != 3) return q.fail(2);   // third-party platforms have no provider here
        String field = idt == 2 ? "mobile" : "email", id = q.p("id");
        // phones bound beside the first are kept in "mobiles" (AuxiAccountReadPage lists each, the first is the work number)
        List<String> more = Store.strings(me.optJSONArray("mobiles"));
        if (q.method.equals("DELETE")) {
            // AuxiAccountReadPage.onUnbind: 1 not bound, 2 the only login account
            if (id == null || !id.equals(me.optString(field, null)) && !more.remove(id)) return q.fail(1);
            if (parties(me).size() < 2) return q.fail(2);
            if (id.equals(me.optString(field, null))) me.remove(field);
            if (idt == 2 && !me.has(field) && !more.isEmpty()) me.put(field, more.remove(0));
            me.put("mobiles", Store.a(more));
        } else {
            if (id == null || !sms(s, id, q.p("authCode"))) return q.fail(1);
            JSONObject other = s.account(id);
            if (other != null && other != me) return q.fail(5);
            if (other == me) return null;
            if (idt == 2 && me.has(field)) me.put("mobiles", Store.a(more).put(id));
            else me.put(field, id);
        }
        me.put("modified", now());
        return null;
    }

    static JSONObject nearest(Store s, double lat, double lon) {
        JSONObject best = null;
        double bd = Double.MAX_VALUE;
        for (JSONObject p : s.places) {
            double dl = p.optDouble("lat") - lat, dn = p.optDouble("lon") - lon, dist = dl * dl + dn * dn;
            if (dist < bd) {
                bd = dist;
                best = p;
            }
        }
        return best;
    }

    static Object regeo(Store s, Backend.Req q) throws Exception {
        double lat, lon;
        try {
            lat = Double.parseDouble(q.p("lat"));
            lon = Double.parseDouble(q.p("lon"));
        } catch (Exception e) {
            return o("status", 1);
        }
        JSONObject p = nearest(s, lat, lon);
        return o("status", 0, "result", o("formatted_address", p.optString("province") + p.optString("county")
                        + p.optString("address"), "addressComponent", o("poi", p.optString("name"), "road", p.optString("address"),
                        "county", p.optString("county"), "county_code", p.optString("countyCode"), "city", p.optString("city"),
                        "city_code", p.optString("cityCode"), "province", p.optString("province"))));
    }

    static Object poi(Store s, Backend.Req q) throws Exception {
        String words = first(q.p("keywords"), q.p("keyword"));
        List<JSONObject> found = new ArrayList<>();
        if (q.name.equals("poi.around")) {
            String[] at = q.p("location") == null ? new String[0] : q.p("location").split(",");
            if (at.length != 2) return o("status", 0);
            double lon = Double.parseDouble(at[0]), lat = Double.parseDouble(at[1]);
            double radius = q.pi("radius", 3000) / 111000.0;   // metres to degrees, roughly
            for (JSONObject p : s.places) {
                double dl = p.optDouble("lat") - lat, dn = p.optDouble("lon") - lon;
                if (Math.sqrt(dl * dl + dn * dn) <= radius && (words == null || p.toString().contains(words))) found.add(p);
            }
        } else {
            if (words == null) return o("status", 0);
            for (JSONObject p : s.places) if (p.toString().contains(words)) found.add(p);
        }
        JSONArray pois = new JSONArray();
        // the page asked for (SearchApiTD: page_num from 1, page_size)
        int size = q.pi("page_size", found.size()), from = (q.pi("page_num", 1) - 1) * size;
        for (JSONObject p : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            pois.put(o("name", p.optString("name"), "address", p.optString("address"),
                    "location", p.optDouble("lon") + "," + p.optDouble("lat"), "adname", p.optString("county"),
                    "adcode", p.optString("countyCode"), "cityname", p.optString("city"), "citycode", p.optString("cityCode"),
                    "pname", p.optString("province"), "pcode", p.optString("pcode")));
        }
        return o("status", 1, "count", pois.length(), "pois", pois);
    }

    /** A small PNG of the code's digits drawn as seven-segment figures (no fonts needed). */
    static byte[] captchaImage(String code) throws Exception {
        int[] seg = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        BufferedImage img = new BufferedImage(130, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 130, 48);
        g.setColor(new Color(0x1C82D3));
        for (int i = 0; i < code.length(); i++) {
            int m = seg[code.charAt(i) - '0'], x = 12 + i * 29, y = 6;
            int[][] r = {{x + 3, y, 14, 3}, {x + 17, y + 3, 3, 15}, {x + 17, y + 21, 3, 15}, {x + 3, y + 36, 14, 3},
                    {x, y + 21, 3, 15}, {x, y + 3, 3, 15}, {x + 3, y + 18, 14, 3}};
            for (int k = 0; k < 7; k++) if ((m & (1 << k)) != 0) g.fillRect(r[k][0], r[k][1], r[k][2], r[k][3]);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
