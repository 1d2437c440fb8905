/*
 * Supplies the connection settings of an MQTT client built on MqttRetry: server URI, client id, an
 * access token as the user name, topics derived from the user id, and an optional TLS socket
 * factory. getUserName records the last sync time that getTopic() then puts in the topic. A
 * non-null global replaces every topic. Incoming binary payloads are parsed and passed by channel
 * number to handleChannel, which subclasses can override; other payloads are logged as text.
 */
package com.elleno.social.chat;

import android.content.Context;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.http.Net2TrustAnySSL;
import com.elleno.mqtt.MqttRetry;
import com.elleno.social.Setting;
import com.elleno.social.StatelessUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ChatMqtt extends MqttRetry {
    /**
     * Seven days in milliseconds (604,800,000).
     */
    private static final long MAX_ROAM_INTERVAL = 7*24*60*60*1000L;
    public ChatMqtt(Context cxt, String server, String cid, NetA2Token tok, String uid) {
        super(cxt);
        this.serverUri = server;
        this.clientId = cid;
        this.token = tok;
        this.uid = uid;
    }
    private String serverUri;
    private String clientId;
    protected NetA2Token token;
    protected String uid;
    protected long lastTime;

    private SocketFactory socketfactory;

    @Override
    public javax.net.SocketFactory getSocketFactory() {
        // Only ssl and wss URIs in trust-any mode get a custom factory; every other case returns
        // null.
        if (!(serverUri.startsWith("ssl") || serverUri.startsWith("wss")))   return null;
        if (!Net2Client.isTrustAny())  return null;
        SocketFactory fct = socketfactory;
        if (fct != null) return fct;
        // The factory uses a Net2TrustAnySSL trust manager and is cached after the first success;
        // after a failure the cache stays empty, so the next call tries again.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new Net2TrustAnySSL() }, null);
            fct = sc.getSocketFactory();
            socketfactory = fct;
            return fct;
        } catch (Exception err) {
            Logger.t("MqttUtil","ssl factory error",err);
        }
        return null;
    }

    @Override
    public String getServerUri() {
        return serverUri;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getUserName() {
        // The last sync time is clamped to at most seven days ago, e.g. a sync ten days old is
        // raised to now minus seven days.
        lastTime = ChatUtil.getSyncTime(uid);
        long now = System.currentTimeMillis();
        if (now - lastTime > MAX_ROAM_INTERVAL) {
            lastTime = now - MAX_ROAM_INTERVAL;
        }
        return verifyToken();
    }

    private String global;
    @Override
    public String getTopic() {
        // Without global the topic includes the lastTime set by the latest getUserName call.
        if (global != null) return global;
        return "user/"+uid+"/"+lastTime;
    }
    @Override
    public String getTopic(String sign) {
        if (global != null) return global;
        return sign != null ? "user/"+uid+","+sign : "group";
    }

    @Override
    public String authorize() {
        token.setAccessTokenExpires(0L);       // authorize 时清除过期时间
        return verifyToken();
    }

    @Override
    public void receive(byte[] data) {
        String txt;
        // Payloads of at least 25 bytes whose first byte is below 10 are parsed, and that byte is
        // used as the channel.
        if (data[0] < 10 && data.length >= 25) {
            JsonModal map = ChatUtil.parsePayload(data);
            handleChannel(data[0], map);
        } else {
            txt = LangUtil.string(data, 0, 0);
            Logger.t("MqttUtil", "payload: "+txt, Logger.LEVEL_INFO);
        }
    }

    /** 自定义 json 内容处理过程 */
    public void handleChannel(int channel, JsonModal data) {
        Logger.t("MqttUtil", "channel["+channel+"]: "+data, Logger.LEVEL_INFO);
    }

    /**
     * Uses the first activity's token check when an activity exists, otherwise the stateless
     * check; a non-zero check code or neither path gives null.
     */
    public String verifyToken() {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main != null) {
            Setting setting = main.getSetting();
            int code = TokenUtil.checkToken(main, setting.getAid(), setting.getUid(), setting.getRegStatus(), token);
            if (code != 0) return null;
            return token.getAccessToken();
        }
        if (StatelessUtil.isStateless()) {
            int code = StatelessUtil.checkToken(token);
            if (code != 0) return null;
            return token.getAccessToken();
        }
        return null;
    }

    public void setToken(NetA2Token token) {
        this.token = token;
    }

    public boolean isInvalid() {
        return TokenUtil.isInvalidToken(token);
    }

    public void setGlobal(String global) {
        this.global = global;
    }
}
