/*
 * Runs TokenUtil.checkToken against an HTTP server on a free loopback port. The server records
 * each request line and answers from a queue of result-code and body pairs. setUp builds a
 * CoreActivity and installs a Setting whose logout only records its type. It then sets aid, uid,
 * the ajax URL and a reqMap holding only "token" before any checkToken call. The fourth argument
 * to checkToken is 1 in the tests that hold a refresh token and 0 in the client-token test. A
 * return of 0 means the token is usable, and 1 means the session ended.
 */
package com.elleno.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elleno.app.CoreActivity;
import com.elleno.social.http.Net2A2Mapper;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;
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

/** Token expiry and refresh (TokenUtil.checkToken) against a local token endpoint. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenUtilTest {

    /**
     * Holds the method and URI of every request the server got, in order. An empty list proves
     * that checkToken made no request.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Replies are used first in, first out: index 0 becomes the x-result-code header and index 1
     * the body. A request nobody queued finds the list empty, and remove(0) throws in the handler
     * instead of answering.
     */
    private final List<String[]> replies = new ArrayList<>();
    /**
     * Logout types in call order, compared as list text such as "[0, -1]".
     */
    private final List<Integer> logouts = new ArrayList<>();
    private HttpServer server;
    private CoreActivity main;

    private final Setting setting = new Setting() {
        @Override
        public void logout(int type, String from) {
            logouts.add(type);
        }

        @Override
        public String forbid(byte[] data) {
            return null;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when the ajax URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String[] reply = replies.remove(0);
            ex.getResponseHeaders().add("x-result-code", reply[0]);
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // The HTTP status is always 200 here, so any failure reaches checkToken only through
            // x-result-code.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        main = Robolectric.buildActivity(CoreActivity.class).create().get();
        // MAIN_SETTING and MAIN_HTTP_AUXI are static fields, so each test installs its own setting
        // and mapper after building the activity.
        CoreActivity.MAIN_SETTING = setting;
        CoreActivity.MAIN_HTTP_AUXI = new Net2A2Mapper();
        CoreActivity.MAIN_PREF_NAME = "main";
        setting.setAid("a1");
        setting.setUid("u1");
        setting.setAjaxUrl("http://127.0.0.1:" + server.getAddress().getPort());
        // "token?" is joined to the ajax URL, and its '?' gives query-form requests such as "POST
        // /token?grant_type=...".
        setting.parseA2Map(new JsonModal("{\"token\":{\"url\":\"token?\"}}"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        CoreActivity.release();
    }

    /**
     * Access token "old" and refresh token "r1" expire at now plus the given offsets, so an offset
     * of 0 or less gives a part that has already expired. For example, token(0, -1) has an access
     * part expiring now and a refresh part expired one ms ago.
     */
    private NetA2Token token(long accessLeft, long refreshLeft) {
        long now = System.currentTimeMillis();
        NetA2Token token = new NetA2Token();
        token.setAccessToken("old");
        token.setAccessTokenExpires(now + accessLeft);
        token.setRefreshToken("r1");
        token.setRefreshTokenExpires(now + refreshLeft);
        return token;
    }

    @Test
    public void validTokenNeedsNoRequestAndExpiredOneIsRefreshed() {
        NetA2Token token = token(60000, 600000);
        // With 60 s of access and 600 s of refresh left, the token is usable and no request is
        // sent.
        assertEquals(0, TokenUtil.checkToken(main, "a1", "u1", 1, token));
        assertTrue(requests.isEmpty());

        // An expiry of 0 puts the access part in the past while refresh stays valid, so the next
        // check must refresh.
        token.setAccessTokenExpires(0);
        // expiresIn 60 is taken as seconds: the checks below find the token still valid 50 s from
        // now and expired 70 s from now.
        replies.add(new String[]{"0", "{\"accessToken\":\"new\",\"expiresIn\":60}"});
        assertEquals(0, TokenUtil.checkToken(main, "a1", "u1", 1, token));
        // The refresh is a POST to the mapped name with grant_type=refresh_token and user set to
        // the refresh token, r1.
        assertEquals("POST /token?grant_type=refresh_token&user=r1", requests.get(0));
        assertEquals("new", token.getAccessToken());
        assertTrue(!token.isAccessTokenExpires(System.currentTimeMillis() + 50000));
        assertTrue(token.isAccessTokenExpires(System.currentTimeMillis() + 70000));
        // Only the access part is stored; the refresh token stays as it was.
        assertEquals("new", main.getUserPref("u1").getString("access_token", null));
        assertNull(main.getUserPref("u1").getString("refresh_token", null));
    }

    @Test
    public void expiredRefreshTokenEndsTheSession() {
        // A registered user is logged out without asking the server.
        NetA2Token token = token(0, -1);
        // An expired refresh token ends the session with result 1, and logout receives type 0.
        assertEquals(1, TokenUtil.checkToken(main, "a1", "u1", 1, token));
        assertTrue(requests.isEmpty());
        assertEquals("[0]", logouts.toString());

        // A refresh the server answers with code 3 resets the device and logs out.
        token = token(-1, 600000);
        // This time the refresh is attempted and answered with x-result-code 3. The asserts show
        // the result: the access token is cleared, main prefs hold err_code 3000, and a second
        // logout arrives with type -1.
        replies.add(new String[]{"3", ""});
        assertEquals(1, TokenUtil.checkToken(main, "a1", "u1", 1, token));
        assertNull(token.getAccessToken());
        assertEquals(3000, main.getMainPref().getInt("err_code", 0));
        assertEquals("[0, -1]", logouts.toString());
    }

    @Test
    public void unregisteredDeviceGetsAClientToken() {
        NetA2Token token = new NetA2Token();
        // The reply carries no expiresIn or refresh lifetime.
        replies.add(new String[]{"0", "{\"accessToken\":\"c1\",\"refreshToken\":\"cr\"}"});
        assertEquals(0, TokenUtil.checkToken(main, "a1", "u1", 0, token));
        // The client grant sends the aid and uid instead of a refresh token.
        assertEquals("POST /token?grant_type=client&aid=a1&user=u1", requests.get(0));
        assertEquals("cr", token.getRefreshToken());
        // Without lifetimes the default ones apply.
        assertTrue(!token.isRefreshTokenExpires(System.currentTimeMillis()));
    }
}
