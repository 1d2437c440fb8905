// Stand-in for the app's servers (backend stand-in, see README): starts the HTTP API, the MQTT broker and the call
// signalling on 127.0.0.1, prints "CHECK <url>" and runs until killed or until its standard input closes.
// Arguments: [port [release file]] (port 0 or none: any free one; the release file: see release()).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Backend {
    /**
     * The reqMap: name, URL relative to ajaxUrl ("?" = query form, "%s" = path form), and whether an access
     * token is needed. One entry for each name the app calls.
     */
    static final String[][] ROUTES = {
            {"device", "device?", ""}, {"dev.update", "dev.update/%s", "a2"}, {"token", "token?", ""},
            {"captcha", "captcha", ""}, {"app.info", "app.info/%s", ""}, {"app.update", "app.update?", ""},
            {"app.updateAS", "app.updateAS/%s", ""}, {"app.reviseAS", "app.reviseAS/%s", "a2"},
            {"user.check", "user.check", "a2"}, {"user.authcode", "user.authcode?", "a2"},
            {"user.account", "user.account?", "a2"}, {"user.password", "user.password?", "a2"},
            {"user.forget", "user.forget?", "a2"}, {"user.pwd.status", "user.pwd.status", "a2"},
            {"user.bind", "user.bind?", "a2"}, {"user.party", "user.party", "a2"},
            {"user.type", "user.type/%s/%s/%s", "a2"}, {"user.topic", "user.topic?", "a2"},
            {"user.teams", "user.teams", "a2"}, {"user.avatar", "user.avatar", "a2"}, {"exchange", "exchange?", "a2"},
            {"auth", "auth/%s", "a2"}, {"auth2", "auth2/%s", "a2"}, {"auth.confirm", "auth.confirm?", "a2"},
            {"report.loc", "report.loc?", "a2"}, {"ticket", "ticket", "a2"}, {"perm", "perm/%s", "a2"},
            {"regeo", "regeo", ""}, {"poi.around", "poi.around", ""}, {"poi.keyword", "poi.keyword", ""},
            {"speech.predict", "speech.predict?", "a2"}, {"cdn", "cdn?", "a2"},
            {"contact.list", "contact.list", "a2"}, {"contact.public", "contact.public", "a2"},
            {"contact.find", "contact.find/%s", "a2"}, {"contact.invite", "contact.invite?", "a2"},
            {"contact.invites", "contact.invites", "a2"}, {"contact.confirm", "contact.confirm/%s/%s", "a2"},
            {"contact.transferMgr", "contact.transferMgr/%s/%s", "a2"}, {"contact.org", "contact.org", "a2"},
            {"contact.admin", "contact.admin/%s", "a2"}, {"corp.list", "corp.list", "a2"},
            {"corp.uri", "corp.uri/%s", "a2"}, {"corp.depts", "corp.depts/%s", "a2"},
            {"corp.search", "corp.search", "a2"}, {"corp.searchOrg", "corp.searchOrg?", "a2"},
            {"corp.searchDep", "corp.searchDep?", "a2"}, {"corp.searchAd", "corp.searchAd?", "a2"},
            {"corp.create", "corp.create?", "a2"}, {"corp.modify", "corp.modify/%s", "a2"},
            {"corp.member", "corp.member/%s/%s", "a2"}, {"corp.appform", "corp.appform/%s/%s", "a2"},
            {"corp.myorgs", "corp.myorgs", "a2"}, {"corp.myAppforms", "corp.myAppforms", "a2"},
            {"chat.list", "chat.list", "a2"}, {"chat.find", "chat.find/%s", "a2"}, {"chat.create", "chat.create?", "a2"},
            {"chat.dismiss", "chat.dismiss/%s", "a2"}, {"chat.face", "chat.face?", "a2"},
            {"notice.receipts", "notice.receipts/%s", "a2"}, {"notice.preview", "notice.preview?", "a2"},
            {"notice.badge", "notice.badge?", "a2"}, {"notice.configs", "notice.configs", "a2"},
            {"notice.config", "notice.config?", "a2"}, {"notice.list", "notice.list", "a2"},
            {"favorite.list", "favorite.list", "a2"}, {"favorite.create", "favorite.create?", "a2"},
            {"favorite.delete", "favorite.delete?", "a2"},
            {"notice.search", "notice.search", "a2"}, {"notice.entry", "notice.entry/%s", "a2"},
            {"notice.entries", "notice.entries%s", "a2"}, {"notice.topics", "notice.topics", "a2"},
            {"notice.apps", "notice.apps?", "a2"}, {"notice.devApps", "notice.devApps", "a2"},
            {"notice.devAccounts", "notice.devAccounts", "a2"}, {"notice.listEvent", "notice.listEvent", "a2"},
            {"notice.createEvent", "notice.createEvent?", "a2"}, {"notice.findEvent", "notice.findEvent/%s", "a2"},
            {"notice.invitation", "notice.invitation?", "a2"}, {"notice.listDevice", "notice.listDevice", "a2"},
            {"notice.exitDevice", "notice.exitDevice/%s", "a2"}, {"rtc.call", "rtc.call?", "a2"},
            {"rtc.meeting", "rtc.meeting/%s", "a2"}, {"rtc.code", "rtc.code/%s", "a2"},
            {"rtc.push", "rtc.push/%s", "a2"}, {"rtc.pull", "rtc.pull/%s", "a2"}, {"live", "live/%s", "a2"},
            {"link", "link/%s", "a2"}, {"cust.advice", "cust.advice?", "a2"},
            {"storage.create", "storage.create?", "a2"}, {"storage.list", "storage.list?", "a2"},
            {"storage.search", "storage.search?", "a2"}, {"storage.copy", "storage.copy?", "a2"},
            {"storage.move", "storage.move?", "a2"}, {"storage.delete", "storage.delete?", "a2"},
            {"storage.update", "storage.update/%s", "a2"}, {"storage.share", "storage.share/%s", "a2"},
            {"storage.listShares", "storage.listShares", "a2"}, {"storage.extract", "storage.extract?", "a2"},
    };

    static Store store;
    static Broker broker;
    static Signal signal;
    static String base;   // http://127.0.0.1:<port>
    static int mqttPort, wsPort;
    static boolean autoUpdate; // the check JSON's, from the release file

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        store = new Store();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        if (args.length > 1) release(Paths.get(args[1]));
        broker = new Broker(store);
        mqttPort = broker.start();
        signal = new Signal(store);
        wsPort = signal.begin();
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(NoticeApi::remind, 1, 1, TimeUnit.SECONDS);
        http.createContext("/", Backend::handle);
        http.setExecutor(Executors.newFixedThreadPool(16));
        http.start();
        System.out.println("CHECK " + base + "/check");
        System.out.flush();
        try {
            InputStream in = System.in;
            while (in.read() != -1) { /* runs until the starter closes our input */ }
        } finally {
            Runtime.getRuntime().halt(0);
        }
    }

    /**
     * The operator's releases, from the JSON file named as the second argument: for each app id its new version; for
     * the Android app also its code, APK (a file beside the release file, served on cdnUrl), name and msg (the update
     * dialog's title and text), forced and autoUpdate (the check JSON's); for the web UI (OneTalkWeb) its home page, a
     * path on this server.
     */
    static void release(Path file) throws Exception {
        JSONObject all = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject r = all.getJSONObject(id), app = store.apps.get(id);
            if (app == null) store.apps.put(id, app = Store.o("id", id, "title", id, "type", 0));
            app.put("version", r.getString("version"));
            if (r.has("home")) app.put("home", r.getString("home"));
            if (!r.has("apk")) continue;
            autoUpdate = r.optBoolean("autoUpdate");
            // named <app>-<version>-<code>.apk: updateAS reads the code from the name
            String apk = id + "-" + r.getString("version") + "-" + r.getInt("code") + ".apk";
            store.files.put("apps/" + apk, Store.o("data", Files.readAllBytes(file.resolveSibling(r.getString("apk"))),
                    "mime", "application/vnd.android.package-archive"));
            String name = r.optString("name", r.getString("version")), msg = r.optString("msg", "");
            app.put("releases", new JSONArray().put(Store.o("code", r.getInt("code"), "version", r.getString("version"),
                    "url", base + "/cdn/apps/" + apk, "name", name, "msg", msg, "notes", "[" + name + "]" + msg,
                    "forced", r.optBoolean("forced"))));
        }
    }

    /** One request to the API: its name, path arguments, query and form fields, body and caller. */
    static class Req {
        String method, name, uid, aid;
        List<String> args = new ArrayList<>();
        Map<String, String> q = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String type;
        HttpExchange ex;
        int code;               // x-result-code
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<>();

        String p(String k) {
            String v = q.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        int pi(String k, int def) {
            try {
                return Integer.parseInt(q.get(k));
            } catch (Exception e) {
                return def;
            }
        }

        String arg(int i) {
            return i < args.size() ? args.get(i) : null;
        }

        /** The body as an object (a JSON body, or empty). */
        JSONObject json() {
            try {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /** A business failure: HTTP 200 with the code in x-result-code and no body. */
        Object fail(int c) {
            code = c;
            return null;
        }
    }

    static Map<String, String> parseQuery(String raw, Map<String, String> into) {
        if (raw == null) return into;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq == -1 ? pair : pair.substring(0, eq));
            into.put(k, eq == -1 ? "" : decode(pair.substring(eq + 1)));
        }
        return into;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/check")) {
                send(ex, 200, "application/json; charset=UTF-8", check().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/svc/")) {
                api(ex, path.substring(5));
            } else if (path.startsWith("/cdn/")) {
                cdn(ex, decode(path.substring(5)));
            } else if (path.startsWith("/web/")) {
                page(ex, decode(path.substring(5)));
            } else if (path.equals("/log")) {
                log(ex);
            } else if (path.startsWith("/cgi-bin/") || path.equals("/mail")) {
                Feedback.handle(ex, path);
            } else if (path.startsWith("/sms/")) {
                sms(ex, decode(path.substring(5)));
            } else if (path.startsWith("/l/")) {
                String url;
                synchronized (store) {
                    url = store.links.get(path.substring(3));
                }
                if (url == null) send(ex, 404, null, null);
                else {
                    ex.getResponseHeaders().set("Location", url);
                    send(ex, 302, null, null);
                }
            } else {
                send(ex, 404, null, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                send(ex, 500, null, null);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (body == null || body.length == 0 || head) {
            if (head && body != null) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /** The check JSON that MainCheckTask reads at start: loopback servers, tabs, the reqMap. */
    static JSONObject check() throws Exception {
        JSONObject map = new JSONObject();
        for (String[] r : ROUTES) map.put(r[0], Store.o("url", r[1], "scope", r[2].isEmpty() ? null : r[2]));
        JSONArray tags = new JSONArray();
        String[][] tabs = {{"消息", "chats", "login.html"}, {"工作", "works", "tab-work.html"},
                {"通讯录", "contacts", "tab-contacts.html"}, {"精选", "news", "tab-market.html"}, {"我的", "my", "tab-me.html"}};
        for (String[] t : tabs) tags.put(Store.o("name", t[0], "tag", t[1], "url", t[2]));
        return Store.o("baseUrl", base, "homeUrl", base + "/web/index.html", "ajaxUrl", base + "/svc/",
                "sslUrl", base + "/svc/", "cdnUrl", base + "/cdn", "logUrl", base + "/log",
                "mqttUrl", "tcp://127.0.0.1:" + mqttPort, "rtcUrl", "ws://127.0.0.1:" + wsPort + "/",
                "autoUpdate", autoUpdate, "noCache", false, "updateChannel", "*", "tagInfo", tags, "reqMap", map);
    }

    static void api(HttpExchange ex, String rest) throws Exception {
        Req q = new Req();
        q.ex = ex;
        q.method = ex.getRequestMethod();
        String[] parts = rest.split("/");
        q.name = decode(parts[0]);
        for (int i = 1; i < parts.length; i++) q.args.add(decode(parts[i]));
        parseQuery(ex.getRequestURI().getRawQuery(), q.q);
        q.body = readAll(ex.getRequestBody());
        q.type = ex.getRequestHeaders().getFirst("Content-Type");
        if (q.type != null && q.type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(q.body, StandardCharsets.UTF_8), q.q);
        }
        String[] route = null;
        for (String[] r : ROUTES) if (r[0].equals(q.name)) route = r;
        if (route == null) {
            send(ex, 404, null, null);
            return;
        }
        Object out;
        synchronized (store) {
            String token = ex.getRequestHeaders().getFirst("x-access-token");
            JSONObject t = store.token(token);
            if (t != null && !t.optBoolean("revoked") && t.optLong("expires") >= Store.now()) {
                q.uid = t.optString("uid");
                q.aid = t.optString("aid");
            } else if (!route[2].isEmpty()) {
                // A 412 with x-a2-code, as NetA2Mapper.retryIfFailed reads it: 1 = access token expired (refresh and
                // retry), 2 + reason 1 = signed out elsewhere, any other code = token unknown (the app authenticates again).
                String a2 = t == null ? "4" : t.optBoolean("revoked") ? "2" : "1";
                ex.getResponseHeaders().set("x-a2-code", a2);
                if (a2.equals("2")) ex.getResponseHeaders().set("x-a2-reason", "1");
                send(ex, 412, null, null);
                return;
            }
            out = UserApi.call(q);
            if (out == UserApi.NO) out = ContactApi.call(q);
            if (out == UserApi.NO) out = ChatApi.call(q);
            if (out == UserApi.NO) out = NoticeApi.call(q);
            if (out == UserApi.NO) out = StorageApi.call(q);
            if (out == UserApi.NO) out = q.fail(404);
        }
        for (Map.Entry<String, String> h : q.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (q.code != 0) ex.getResponseHeaders().set("x-result-code", String.valueOf(q.code));
        if (out instanceof byte[]) send(ex, q.status, q.headers.getOrDefault("Content-Type", "application/octet-stream"), (byte[]) out);
        else if (out instanceof JSONObject || out instanceof JSONArray) {
            send(ex, q.status, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } else if (out != null) send(ex, q.status, "text/plain; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
        else send(ex, q.status, null, null);
    }

    /**
     * Files on cdnUrl: uploads by path, the small variant ("-s") of each, and avatars. Ranges from an offset. A PUT
     * keeps a file at its own path (as other clients place a user's files at the path of the user's id).
     */
    static void cdn(HttpExchange ex, String path) throws Exception {
        if ("PUT".equals(ex.getRequestMethod())) {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (store) {
                store.files.put(path, Store.o("digest", Store.sha1(body), "title", path.substring(path.lastIndexOf('/') + 1),
                        "mime", type == null ? "application/octet-stream" : type, "data", body));
            }
            send(ex, 201, null, null);
            return;
        }
        byte[] data;
        String mime;
        synchronized (store) {
            JSONObject f = store.files.get(path);
            if (f == null) f = store.files.get(path.replace("-s.", "."));
            if (f == null && path.startsWith("imgs/avatar/")) {
                String id = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
                f = store.files.get("avatar/" + id);
            }
            data = f == null ? null : (byte[]) f.opt("data");
            mime = f == null ? null : f.optString("mime", "application/octet-stream");
        }
        if (data == null) {
            send(ex, 404, null, null);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] part = new byte[data.length - from];
            System.arraycopy(data, from, part, 0, part.length);
            send(ex, 206, mime, part);
        } else {
            send(ex, 200, mime, data);
        }
    }

    /** A page of the web UI, which is another program: a plain page named after the file. */
    static void page(HttpExchange ex, String name) throws Exception {
        if (!name.endsWith(".html")) {
            send(ex, 404, null, null);
            return;
        }
        String title = name.substring(0, name.length() - 5);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1></body></html>";
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** logUrl: POST data=<line> keeps a line, GET returns the lines kept. */
    static void log(HttpExchange ex) throws Exception {
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8),
                    new LinkedHashMap<>());
            synchronized (store) {
                if (form.containsKey("data")) store.logs.add(form.get("data"));
                while (store.logs.size() > 5000) store.logs.remove(0);
            }
            send(ex, 200, null, null);
        } else {
            String text;
            synchronized (store) {
                text = String.join("\n", store.logs);
            }
            send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The text messages sent to a phone number or mail address (the stand-in's SMS gateway), newest last. */
    static void sms(HttpExchange ex, String to) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (store) {
            for (JSONObject m : store.outbox) if (to.equals(m.optString("to"))) list.put(m);
        }
        send(ex, 200, "application/json; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
    }
}
