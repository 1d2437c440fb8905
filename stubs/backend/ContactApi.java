// Stand-in for the app's servers (backend stand-in, see README): contacts, invitations and the organisation
// (contact.*, corp.*).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Store.now;
import static backend.Store.o;

class ContactApi {
    static Object call(Backend.Req q) throws Exception {
        Store s = Backend.store;
        switch (q.name) {
            case "contact.list": {
                long since = parseLong(q.p("lastModified"));
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> e : s.contacts.entrySet()) {
                    if (!e.getKey().startsWith(q.uid + "/")) continue;
                    JSONObject c = e.getValue();
                    String rel = c.optString("uid");
                    JSONObject card = s.card(rel);
                    long modified = Math.max(c.optLong("modified"), card == null ? 0 : card.optLong("modified"));
                    if (modified <= since) continue;
                    if (card == null || c.optInt("status") == 9) list.put(o("uid", rel, "status", 9, "modified", modified));
                    else list.put(card.put("status", 1).put("alias", c.opt("alias")).put("modified", modified));
                }
                return o("contact", list);
            }
            case "contact.public": {
                JSONObject u = find(s, q.pi("idt", 0), q.p("id"));
                return u == null ? q.fail(2) : s.card(u.optString("uid"));
            }
            case "contact.find": {
                JSONObject c = s.contacts.get(q.uid + "/" + q.arg(0));
                if (c == null || c.optInt("status") != 1) return q.fail(2);
                if (q.method.equals("DELETE")) c.put("status", 9);
                else for (Map.Entry<String, String> p : q.q.entrySet()) c.put(p.getKey(), p.getValue());
                c.put("modified", now());
                return null;
            }
            case "contact.invite": {
                JSONObject u = q.p("uid") != null ? s.user(q.p("uid")) : find(s, q.pi("idt", 2), q.p("id"));
                if (u == null || u.optInt("regStatus") != 1) return q.fail(2);
                String to = u.optString("uid");
                JSONObject c = s.contacts.get(q.uid + "/" + to);
                if (to.equals(q.uid) || (c != null && c.optInt("status") == 1)) return q.fail(3);
                s.invitations.put(q.uid + "/" + to, o("inviter", q.uid, "invitee", to, "message", q.p("message"),
                        "status", 0, "modified", now()));
                Backend.broker.push(to, 2, o("ctype", 210, "content", "contact invitation", "from", q.uid));
                return null;
            }
            case "contact.invites": {
                JSONArray list = new JSONArray();
                for (JSONObject i : s.invitations.values()) {
                    if (!q.uid.equals(i.optString("invitee"))) continue;
                    JSONObject card = s.card(i.optString("inviter"));
                    list.put(card.put("message", i.opt("message")).put("status", i.optInt("status"))
                            .put("modified", i.optLong("modified")));
                }
                return o("invitation", list);
            }
            case "contact.confirm": {
                JSONObject i = s.invitations.get(q.arg(0) + "/" + q.uid);
                if (i == null || i.optInt("status") != 0) return q.fail(2);
                boolean yes = "1".equals(q.arg(1));
                i.put("status", yes ? 1 : 2).put("modified", now());
                if (yes) {
                    s.contacts.put(q.uid + "/" + q.arg(0), o("uid", q.arg(0), "status", 1, "modified", now()));
                    s.contacts.put(q.arg(0) + "/" + q.uid, o("uid", q.uid, "status", 1, "modified", now()));
                    Backend.broker.push(q.arg(0), 2, o("ctype", 230, "content", "contacts changed"));
                }
                return null;
            }
            case "contact.transferMgr": {
                String org = q.arg(0), to = q.arg(1);
                if (!s.isAdmin(q.uid, org)) return q.fail(1);
                String root = s.rootOf(org);
                boolean member = false;
                for (JSONObject p : s.memberships(to)) {
                    if (root.equals(s.rootOf(p.optString("orgId")))) {
                        p.put("adminFlag", 1).put("modified", now());
                        member = true;
                    }
                }
                if (!member) return q.fail(2);
                for (JSONObject p : s.memberships(q.uid)) {
                    if (root.equals(s.rootOf(p.optString("orgId")))) p.put("adminFlag", 0).put("modified", now());
                }
                return null;
            }
            case "contact.org": return contactOrg(s, q);
            case "contact.admin": return o("orgId", q.arg(0), "adminFlag", s.isAdmin(q.uid, q.arg(0)) ? 1 : 0);
            case "corp.list": {
                JSONArray list = new JSONArray();
                for (String root : s.rootsOf(q.uid)) list.put(level(s, root, q));
                return list;
            }
            case "corp.uri": {
                String org = q.arg(0);
                if (s.orgs.get(org) == null || !s.rootsOf(q.uid).contains(s.rootOf(org))) return q.fail(2);
                return level(s, org, q);
            }
            case "corp.depts": {
                JSONArray list = new JSONArray();
                List<String> mine = s.rootsOf(q.uid);
                for (JSONObject p : s.memberships(q.arg(0))) {
                    JSONObject org = s.orgs.get(p.optString("orgId"));
                    if (mine.contains(s.rootOf(p.optString("orgId")))) list.put(Store.merge(s.orgView(org), o("jobTitle", p.opt("jobTitle"))));
                }
                return list;
            }
            case "corp.search": {
                String word = UserApi.first(q.p("keywords"), q.p("keyword"));
                List<String> roots = s.rootsOf(q.uid);
                Map<String, JSONObject> found = new LinkedHashMap<>();
                for (JSONObject p : s.persons.values()) {
                    if (p.optInt("status", 1) != 1 || !roots.contains(s.rootOf(p.optString("orgId")))) continue;
                    JSONObject v = s.personView(p);
                    if (word == null || (v.optString("nickname") + v.optString("mobile") + v.optString("jobTitle")
                            + v.optString("orgTitle")).contains(word)) found.putIfAbsent(p.optString("uid"), v);
                }
                return page(new ArrayList<>(found.values()), q);
            }
            case "corp.searchOrg": case "corp.searchDep": {
                String word = UserApi.first(q.p("keyword"), q.p("keywords"));
                String in = q.p("orgId");
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject org : s.orgs.values()) {
                    boolean root = org.optString("orgId").equals(org.optString("rootOrgId"));
                    if (org.optInt("status", 1) != 1 || root != q.name.equals("corp.searchOrg")) continue;
                    if (in != null && !in.equals(org.optString("rootOrgId"))) continue;
                    if (word != null && !org.optString("orgTitle").contains(word)) continue;
                    found.add(Store.merge(s.orgView(org), o("id", org.optString("orgId"), "title", org.optString("orgTitle"),
                            "type", org.optInt("orgType"))));
                }
                return page(found, q);
            }
            case "corp.searchAd": {
                // the regions one level below the path p ("/省/市/区", the country when absent), as paths
                String in = q.p("p") == null ? "" : q.p("p");
                java.util.Set<String> found = new java.util.LinkedHashSet<>();
                for (JSONObject p : s.places) {
                    String city = p.optString("city").equals(p.optString("province")) ? "" : "/" + p.optString("city");
                    String path = "/" + p.optString("province") + city + "/" + p.optString("county");
                    if (path.startsWith(in + "/")) found.add(in + "/" + path.substring(in.length() + 1).split("/")[0]);
                }
                return new JSONArray(found);
            }
            case "corp.create": {
                String parent = UserApi.first(q.p("parentOrgOrDeptId"), q.p("parentOrgId"));
                String title = UserApi.first(q.p("deptName"), q.p("orgTitle"));
                if (parent == null || s.orgs.get(parent) == null || title == null) return q.fail(2);
                if (!s.isAdmin(q.uid, parent)) return q.fail(1);
                String id = s.newId("d");
                int order = 1;
                for (JSONObject x : s.orgs.values()) if (parent.equals(x.optString("parentOrgId", null))) order++;
                JSONObject org = o("orgId", id, "parentOrgId", parent, "rootOrgId", s.rootOf(parent), "orgTitle", title,
                        "orgType", 2, "showOrder", order, "openFlag", q.pi("openFlag", 0), "chatFlag", 0, "status", 1,
                        "modified", now());
                s.orgs.put(id, org);
                if ("true".equals(q.p("withChat"))) {
                    org.put("chatFlag", 1).put("chatId", ChatApi.create(s, q.uid, 1, List.of(q.uid), title).optString("id"));
                }
                changed(s, parent);
                return s.orgView(org);
            }
            case "corp.modify": {
                JSONObject org = s.orgs.get(q.arg(0));
                if (org == null || org.optInt("status", 1) != 1) return q.fail(2);
                if (!s.isAdmin(q.uid, q.arg(0))) return q.fail(1);
                if ("order".equals(q.arg(1))) {
                    reorder(s.orgs.values(), "orgId", UserApi.split(UserApi.first(q.p("orgIds"), q.p("ids"), q.p("deptIds"))));
                } else if (q.method.equals("DELETE")) {
                    for (JSONObject x : s.orgs.values()) {
                        if (q.arg(0).equals(x.optString("parentOrgId", null)) && x.optInt("status", 1) == 1) return q.fail(3);
                    }
                    if (s.orgView(org).optInt("personNum") > 0) return q.fail(3);
                    org.put("status", 9);
                } else {
                    JSONObject b = q.json();
                    for (String k : new String[]{"orgId", "rootOrgId", "parentOrgId", "status"}) b.remove(k);
                    if (b.has("deptName")) b.put("orgTitle", b.remove("deptName"));
                    if (b.has("withChat")) b.put("chatFlag", b.remove("withChat").equals(true) ? 1 : 0);
                    if (b.optInt("chatFlag") == 1 && !org.has("chatId")) {
                        org.put("chatId", ChatApi.create(s, q.uid, 1, List.of(q.uid), b.optString("orgTitle", org.optString("orgTitle"))).optString("id"));
                    }
                    Store.merge(org, b);
                }
                org.put("modified", now());
                changed(s, q.arg(0));
                return null;
            }
            case "corp.member": return member(s, q);
            case "corp.appform": return appform(s, q);
            case "corp.myorgs": {
                JSONArray list = new JSONArray();
                for (String r : s.rootsOf(q.uid)) list.put(o("id", r, "title", s.orgs.get(r).optString("orgTitle")));
                return list;
            }
            case "corp.myAppforms": {
                JSONArray list = new JSONArray();
                for (JSONObject f : s.appforms.values()) if (q.uid.equals(f.optString("uid"))) list.put(f);
                return o("elements", list);
            }
            default: return UserApi.NO;
        }
    }

    static long parseLong(String v) {
        try {
            return Long.parseLong(v);
        } catch (Exception e) {
            return 0;
        }
    }

    /** A user by idt: 0 uid, 2 mobile, 3 mail. */
    static JSONObject find(Store s, int idt, String id) {
        if (id == null) return null;
        if (idt == 0) return s.user(id);
        for (JSONObject u : s.users.values()) {
            if (u.optInt("regStatus") == 1 && id.equals(u.optString(idt == 3 ? "email" : "mobile", null))) return u;
        }
        return null;
    }

    /** A page of a list: from cursor (an offset) for count items; cursor of the next page, or none at the end. */
    static JSONObject page(List<JSONObject> all, Backend.Req q) throws Exception {
        int from = (int) parseLong(UserApi.first(q.p("cursor"), q.p("from"))), count = q.pi("count", 20);
        if (count <= 0) count = all.size();
        JSONArray items = new JSONArray();
        for (int i = from; i < all.size() && i < from + count; i++) items.put(all.get(i));
        return o("total", all.size(), "cursor", from + count < all.size() ? String.valueOf(from + count) : null,
                "items", items);
    }

    /** Tells the members of an organisation to load their contacts again (kind 2, ctype 230). */
    static void changed(Store s, String orgId) throws Exception {
        String root = s.rootOf(orgId);
        List<String> told = new ArrayList<>();
        for (JSONObject p : s.persons.values()) {
            String uid = p.optString("uid");
            if (root != null && root.equals(s.rootOf(p.optString("orgId"))) && !told.contains(uid)) {
                told.add(uid);
                Backend.broker.push(uid, 2, o("ctype", 230, "content", "contacts changed", "orgId", root));
            }
        }
    }

    static void reorder(Iterable<JSONObject> items, String key, List<String> ids) throws Exception {
        for (JSONObject x : items) {
            int i = ids.indexOf(x.optString(key));
            if (i != -1) x.put("showOrder", i + 1).put("modified", now());
        }
    }

    static List<JSONObject> children(Store s, String orgId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject x : s.orgs.values()) {
            if (orgId.equals(x.optString("parentOrgId", null)) && x.optInt("status", 1) == 1) list.add(s.orgView(x));
        }
        list.sort(Comparator.comparingInt(x -> x.optInt("showOrder")));
        return list;
    }

    static List<JSONObject> people(Store s, String orgId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : s.persons.values()) {
            if (orgId.equals(p.optString("orgId")) && p.optInt("status", 1) == 1) list.add(s.personView(p));
        }
        list.sort(Comparator.comparingInt(x -> x.optInt("showOrder")));
        return list;
    }

    /** One level of the tree for corp.list and corp.uri: its departments and members. */
    static JSONObject level(Store s, String orgId, Backend.Req q) throws Exception {
        JSONObject org = s.orgs.get(orgId);
        List<JSONObject> chain = new ArrayList<>();
        for (JSONObject x = org; x != null; x = s.orgs.get(x.optString("parentOrgId", ""))) {
            chain.add(0, o("orgId", x.optString("orgId"), "orgTitle", x.optString("orgTitle")));
        }
        JSONArray path = Store.a(chain);
        JSONObject persons = page(people(s, orgId), q);
        return o("orgId", orgId, "orgTitle", org.optString("orgTitle"), "path", path, "total", persons.optInt("total"),
                "cursor", persons.opt("cursor"), "persons", persons.getJSONArray("items"),
                "orgs", Store.a(children(s, orgId)));
    }

    static Object contactOrg(Store s, Backend.Req q) throws Exception {
        List<String> roots = s.rootsOf(q.uid);
        if ("1".equals(q.p("mode"))) {
            String id = q.p("orgOrDeptId");
            JSONObject org = id == null ? null : s.orgs.get(id);
            if (org == null) return q.fail(2);
            if (!roots.contains(s.rootOf(id)) && org.optInt("openFlag") == 0) return q.fail(1);
            JSONArray orgs = new JSONArray().put(s.orgView(org));
            if (q.pi("depth", 1) > 0) for (JSONObject c : children(s, id)) orgs.put(c);
            return o("org", orgs, "person", Store.a(people(s, id)));
        }
        long since = parseLong(q.p("lastModified"));
        JSONArray orgs = new JSONArray(), persons = new JSONArray();
        for (JSONObject org : s.orgs.values()) {
            if (roots.contains(org.optString("rootOrgId")) && org.optLong("modified") > since) orgs.put(s.orgView(org));
        }
        for (JSONObject p : s.persons.values()) {
            if (!roots.contains(s.rootOf(p.optString("orgId")))) continue;
            JSONObject u = s.user(p.optString("uid"));
            if (Math.max(p.optLong("modified"), u == null ? 0 : u.optLong("modified")) > since) persons.put(s.personView(p));
        }
        return o("org", orgs, "person", persons);
    }

    static Object member(Store s, Backend.Req q) throws Exception {
        String org = q.arg(0), who = q.arg(1);
        if (s.orgs.get(org) == null) return q.fail(2);
        if (!s.isAdmin(q.uid, org)) return q.fail(1);
        if ("order".equals(who)) {
            List<JSONObject> here = new ArrayList<>();
            for (JSONObject p : s.persons.values()) if (org.equals(p.optString("orgId"))) here.add(p);
            reorder(here, "uid", UserApi.split(UserApi.first(q.p("uids"), q.p("memberUids"), q.p("ids"))));
            changed(s, org);
            return null;
        }
        JSONObject u = s.user(who);
        if (u == null && who != null && who.matches("\\d{11}")) {
            // A member added by mobile number: an account is opened for them.
            u = ContactApi.find(s, 2, who);
            if (u == null) {
                u = s.newUser(1, UserApi.first(q.p("nickname"), q.p("realName"), who)).put("mobile", who);
                if (q.p("realName") != null) u.put("realName", q.p("realName"));
            }
        }
        if (u == null) return q.fail(2);
        String uid = u.optString("uid");
        JSONObject p = s.person(org, uid);
        switch (q.method) {
            case "POST": {
                if (p != null && p.optInt("status", 1) == 1) return q.fail(3);
                int order = ContactApi.people(s, org).size() + 1;
                s.persons.put(org + "/" + uid, o("orgId", org, "uid", uid, "jobTitle", q.p("jobTitle"),
                        "showOrder", order, "adminFlag", 0, "openFlag", 0, "status", 1, "modified", now()));
                if (!u.has("orgId")) u.put("orgId", s.rootOf(org));
                break;
            }
            case "PUT": {   // AuxiContactMgrMemPage: 3 no such member, 4 (delete) already removed
                if (p == null || p.optInt("status", 1) != 1) return q.fail(3);
                JSONObject b = q.json();
                for (String k : new String[]{"jobTitle", "adminFlag", "showOrder", "openFlag"}) if (b.has(k)) p.put(k, b.get(k));
                p.put("modified", now());
                break;
            }
            case "DELETE": {
                if (p == null || p.optInt("status", 1) != 1) return q.fail(p == null ? 3 : 4);
                p.put("status", 9).put("modified", now());
                break;
            }
            default: return q.fail(1);
        }
        changed(s, org);
        return null;
    }

    static Object appform(Store s, Backend.Req q) throws Exception {
        // the sub-path after the organisation: "appform", "appforms" or "appform/<uid>"
        String org = q.arg(0), path = q.args.size() < 2 ? "" : String.join("/", q.args.subList(1, q.args.size()));
        // a new organisation is applied for to the platform's auditors (AuxiDepEditPage: orgTitle, orgType, govArea, licFile)
        boolean newOrg = org.equals("cn-auditor-group");
        if (s.orgs.get(org) == null && !newOrg) return q.fail(q.method.equals("POST") && path.equals("appform") ? 1 : 2);
        String[] part = path.split("/");
        if (part[0].equals("appforms")) {
            if (!s.isAdmin(q.uid, org)) return q.fail(1);
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject f : s.appforms.values()) {
                if (org.equals(f.optString("orgId")) && (q.p("status") == null || q.p("status").equals(f.optString("status")))) list.add(f);
            }
            JSONObject page = page(list, q);
            return page.put("elements", page.remove("items"));
        }
        // an application's status: 1 waiting, 2 agreed, 3 refused (AuxiDepAuditTabView.getAuditStatus)
        if (part.length == 1) {   // "appform": the caller applies to join
            if (!q.method.equals("POST")) return q.fail(1);
            if (s.rootsOf(q.uid).contains(s.rootOf(org))) return q.fail(2);
            if (s.appforms.getOrDefault(org + "/" + q.uid, o()).optInt("status") == 1) return q.fail(3);
            JSONObject f = o("orgId", org, "orgName", newOrg ? q.p("orgTitle") : s.orgs.get(org).optString("orgTitle"), "uid", q.uid,
                    "name", UserApi.first(q.p("name"), s.name(q.uid)), "status", 1, "createTime", now(), "modified", now());
            for (Map.Entry<String, String> e : q.q.entrySet()) if (!f.has(e.getKey())) f.put(e.getKey(), e.getValue());
            s.appforms.put(org + "/" + q.uid, f);
            return null;
        }
        JSONObject f = s.appforms.get(org + "/" + part[1]);   // "appform/<uid>"
        if (f == null) return q.fail(2);
        if (!s.isAdmin(q.uid, org) && !q.uid.equals(part[1])) return q.fail(1);
        if (q.method.equals("GET")) return f;
        if (!s.isAdmin(q.uid, org)) return q.fail(1);
        int status = q.pi("status", 0);
        f.put("status", status).put("reason", q.p("reason")).put("auditor", q.uid).put("auditTime", now()).put("modified", now());
        if (status == 2) {
            String dept = UserApi.first(q.p("deptId"), f.optString("deptId", null), org);
            s.persons.put(dept + "/" + part[1], o("orgId", dept, "uid", part[1], "jobTitle", f.opt("jobTitle"),
                    "showOrder", people(s, dept).size() + 1, "adminFlag", 0, "openFlag", 0, "status", 1, "modified", now()));
            changed(s, dept);
        }
        return null;
    }
}
