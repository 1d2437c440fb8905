/*
 * Drives Net2A2Mapper against a local HTTP server whose handler logs each request and replays
 * queued answers, each a status, header pairs and a body. setUp installs a Setting whose logout
 * records "type:from" and whose forbid keeps the captcha bytes and answers "c9\n1234". It also
 * sets regStatus 1 and parses a reqMap with four kinds of entry: a query-form name, a path-form
 * name, an absolute URL and a name scoped a2. The tests cover URL building and reading
 * x-result-code. They also cover how the mapper handles 412 and 429 on its own: refreshing the
 * token and retrying, logging out, and resending with a captcha answer.
 */
package com.elleno.social.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetReqParam;
import com.elleno.social.Setting;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests named through the reqMap, and the answers the mapper handles itself: x-result-code,
 * 412 (token) and 429 (captcha), against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Net2A2MapperTest {

    /** What the server answers next: status, headers (name/value pairs) and body. */
    private final List<Object[]> answers = new ArrayList<>();
    /** "METHOD uri token captcha-id captcha" of each request the server got. */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String base;
    private final List<String> logouts = new ArrayList<>();
    private byte[] captcha;

    private final Setting setting = new Setting() {
        @Override
        public void logout(int type, String from) {
            logouts.add(type + ":" + from);
        }

        @Override
        public String forbid(byte[] data) {
            captcha = data;
            return "c9\n1234";
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Robolectric.buildActivity(CoreActivity.class).create().get();
        Net2Client.resetNetwork(3, 5000, 10000);
        CoreActivity.MAIN_SETTING = setting;
        CoreActivity.MAIN_HTTP_AUXI = new Net2A2Mapper();
        setting.setAid("a1");
        setting.setUid("u1");
        setting.setRegStatus(1);
        setting.setAjaxUrl(base + "/svc");
        // Relative URLs are joined to base + "/svc". For example, "token?" becomes
        // base/svc/token?, and "/chat/%s", despite its leading slash, still lands under /svc, as
        // the later asserts show.
        setting.parseA2Map(new JsonModal("{\"token\":{\"url\":\"token?\"},"
                + "\"chat.find\":{\"url\":\"/chat/%s\"},"
                + "\"cdn\":{\"url\":\"http://cdn.invalid/up?\"},"
                + "\"user.account\":{\"url\":\"user?\",\"scope\":\"a2\"}}"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        CoreActivity.release();
    }

    /**
     * Missing headers appear as the text null in the log line, and the expected strings rely on
     * that.
     */
    private void answer(HttpExchange ex) throws java.io.IOException {
        synchronized (seen) {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getRequestHeaders().getFirst("x-access-token") + " "
                    + ex.getRequestHeaders().getFirst("x-captcha-id") + " "
                    + ex.getRequestHeaders().getFirst("x-captcha"));
        }
        // The request body is read and dropped, so only the method, URI and three headers are
        // recorded.
        ex.getRequestBody().readAllBytes();
        // When nothing is queued, the answer is a 404 with no headers and an empty body.
        Object[] next = answers.isEmpty() ? new Object[]{404, new String[0], ""} : answers.remove(0);
        String[] headers = (String[]) next[1];
        for (int i = 0; i < headers.length; i += 2) {
            ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        // A byte[] body, such as the captcha image, is sent unchanged; anything else is sent as
        // its UTF-8 text.
        byte[] body = next[2] instanceof byte[] ? (byte[]) next[2]
                : next[2].toString().getBytes(StandardCharsets.UTF_8);
        // For com.sun.net.httpserver, a length of -1 means no body at all, while 0 would mean
        // chunked. That is why an empty body gets -1 here.
        ex.sendResponseHeaders((Integer) next[0], body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private void enqueue(int status, String[] headers, Object body) {
        answers.add(new Object[]{status, headers, body});
    }

    /**
     * Installs a token good for 60 s, with 600 s of refresh, as the setting's A2 token. Requests
     * to the a2-scoped name then carry it in x-access-token.
     */
    private NetA2Token validToken(String access) {
        NetA2Token token = new NetA2Token();
        long now = System.currentTimeMillis();
        token.setAccessToken(access);
        token.setAccessTokenExpires(now + 60000);
        token.setRefreshToken("r1");
        token.setRefreshTokenExpires(now + 600000);
        setting.setA2Token(token);
        return token;
    }

    @Test
    public void namesResolveToQueryAndPathUrls() {
        Net2A2Mapper http = (Net2A2Mapper) CoreActivity.MAIN_HTTP_AUXI;
        // Key/value pairs are URL-encoded into the query, so "u 1" becomes "u+1".
        NetBaseReq query = http.prepare("token", new String[]{"grant_type", "client", "user", "u 1"},
                new NetReqParam("POST", null), null);
        assertEquals(base + "/svc/token?grant_type=client&user=u+1", query.getUrl());
        assertEquals("POST", query.getMethod());
        // Without key/value pairs the '?' is cut and the params go the ordinary way.
        NetBaseReq plain = http.prepare("token", null, new String[]{"a", "1"}, null);
        assertEquals(base + "/svc/token", plain.getUrl());
        // The path argument replaces %s exactly as given, slash and query included: "/chat/%s"
        // with "c1/member?x=1" becomes /svc/chat/c1/member?x=1.
        NetBaseReq path = http.prepare("chat.find", new String[]{"c1/member?x=1"}, null, null);
        assertEquals(base + "/svc/chat/c1/member?x=1", path.getUrl());
        // An absolute URL is used as it is, apart from its trailing '?', which is dropped because
        // no pairs are given.
        assertEquals("http://cdn.invalid/up", http.prepare("cdn", null, null, null).getUrl());
        // A name missing from the map gives null rather than a request.
        assertNull(http.prepare("not.mapped", null, null, null));

        // Another server (setting.changeServer) re-parses the map against the new ajax URL.
        setting.setAjaxUrl("http://10.0.0.1/api/");
        setting.parseA2Map(new JsonModal("{\"token\":{\"url\":\"token?\"}}"));
        assertEquals("http://10.0.0.1/api/token?", setting.getA2Req("token").getUrl());
        assertTrue(setting.existA2Req("token"));
        assertNull(setting.getA2Req("token").getScope());
    }

    @Test
    public void resultCodeComesFromTheHeader() {
        // Three answers are queued for the three calls below, in that order.
        enqueue(200, new String[]{"x-result-code", "5"}, "{\"k\":1}");
        enqueue(200, new String[0], "[1,2]");
        enqueue(500, new String[]{"x-result-code", "0"}, "{\"k\":2}");
        // The false and true constructor arguments match an object body and an array body, as the
        // k and length checks show.
        JsonModal data = new JsonModal(false);
        // The header's code 5 is returned as is, and the body is still parsed into data.
        assertEquals(5, CoreActivity.MAIN_HTTP_AUXI.reqData("chat.find", new String[]{"c1"}, null, data));
        assertEquals(1, data.optInt("k"));
        JsonModal list = new JsonModal(true);
        // Without the header, the code is 0.
        assertEquals(0, CoreActivity.MAIN_HTTP_AUXI.reqData("chat.find", new String[]{"c2"}, null, list));
        assertEquals(2, list.length());
        JsonModal failed = new JsonModal(false);
        // An HTTP 500 gives -1 even with x-result-code 0, and its body is not parsed into failed.
        assertEquals(-1, CoreActivity.MAIN_HTTP_AUXI.reqData("chat.find", new String[]{"c3"}, null, failed));
        assertEquals(0, failed.length());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestRetried() {
        // The queue holds, in order: a 412 with code 1, the refresh answer, then the answer to the
        // retried request.
        NetA2Token token = validToken("old");
        enqueue(412, new String[]{"x-a2-code", "1"}, "");
        enqueue(200, new String[0], "{\"accessToken\":\"new\",\"expiresIn\":3600}");
        enqueue(200, new String[0], "{\"nickname\":\"n1\"}");
        JsonModal user = CoreActivity.MAIN_HTTP_AUXI.reqModal("user.account", null, null);
        assertEquals("n1", user.optString("nickname"));
        // The first attempt carries the old token, the refresh POST carries none, and the retry
        // carries the new one, making three requests in all.
        assertEquals("GET /svc/user old null null", seen.get(0));
        assertEquals("POST /svc/token?grant_type=refresh_token&user=r1 null null null", seen.get(1));
        assertEquals("GET /svc/user new null null", seen.get(2));
        assertEquals("new", token.getAccessToken());
        // The refresh answer has no refreshToken, so r1 stays.
        assertEquals("r1", token.getRefreshToken());
        assertEquals("new", CoreActivity.getActivity(0).getUserPref("u1").getString("access_token", null));
    }

    @Test
    public void invalidAccountLogsOutAndMaintenancePassesItsText() {
        validToken("t1");
        // Code 2 with reason 1 logs out with (1, null). Code 2 without a reason logs out with type
        // 0, and the body "back at 9" becomes the from text. Both reqModal calls return null.
        enqueue(412, new String[]{"x-a2-code", "2", "x-a2-reason", "1"}, "");
        enqueue(412, new String[]{"x-a2-code", "2"}, "back at 9");
        enqueue(412, new String[0], "{}");
        assertNull(CoreActivity.MAIN_HTTP_AUXI.reqModal("user.account", null, null));
        assertNull(CoreActivity.MAIN_HTTP_AUXI.reqModal("user.account", null, null));
        // A 412 without x-a2-code is an ordinary failure.
        assertEquals(-1, CoreActivity.MAIN_HTTP_AUXI.reqCode("user.account", null, null, 1));
        // The third 412 has no x-a2-code, so it causes no logout, and none of the three requests
        // is retried.
        assertEquals("[1:null, 0:back at 9]", logouts.toString());
        assertEquals(3, seen.size());
    }

    @Test
    public void captchaAnswerIsSentWithTheRetry() {
        // Code 14 passes the body bytes to forbid. The answer "c9\n1234" is split into the captcha
        // id c9 and the answer 1234, and the retry sends those, not the server's c1.
        enqueue(429, new String[]{"x-a2-code", "14", "x-captcha-id", "c1"}, new byte[]{1, 2, 3});
        enqueue(200, new String[0], "{\"ok\":true}");
        JsonModal ok = CoreActivity.MAIN_HTTP_AUXI.reqModal("chat.find", new String[]{"c1"}, null);
        assertTrue(ok.optBoolean("ok"));
        assertEquals(3, captcha.length);
        // The token header is null because this test installs no token and chat.find has no a2
        // scope.
        assertEquals("GET /svc/chat/c1 null c9 1234", seen.get(1));
        // Any other 429 code is only refused.
        enqueue(429, new String[]{"x-a2-code", "13"}, "");
        // Code 13 returns null without calling forbid or retrying, so only one more request is
        // seen.
        assertNull(CoreActivity.MAIN_HTTP_AUXI.reqModal("chat.find", new String[]{"c1"}, null));
        assertEquals(3, seen.size());
    }
}
