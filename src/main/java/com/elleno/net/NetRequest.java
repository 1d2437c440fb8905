/*
 * Single HTTP request whose callbacks drive NetClient.send. onPrepare limits how many rounds run,
 * and onConnect stores the connection in the shared NetResponse. onDone, onFail and onError set
 * that response's status and notify the listener. send and sendBaseReq run NetClient.send
 * synchronously and return this same response, which subclasses reuse across rounds.
 */
package com.elleno.net;

import com.elleno.util.DataUtil;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.http.HttpEntity;

public class NetRequest extends NetBaseReq {

    /**
     * Starts at REQ_NONE; getBaseRes, send and sendBaseReq all return this one instance, and
     * subclasses reset it between rounds.
     */
    protected NetResponse response = new NetResponse(NetClient.REQ_NONE, null);

    public NetRequest(String method, String url, Map<String, String> map) {
        super(method, url, map);
    }

    public NetRequest(String method, String url, String[] params) {
        super(method, url, params);
    }

    public NetRequest(String method, String url, HttpEntity body) {
        super(method, url, body);
    }

    public NetRequest(String method, String url) {
        super(method, url);
    }

    //----------------- 属性访问 -----------------

    public NetResponse getResponse() {
        return response;
    }

    public void setResponse(NetResponse response) {
        this.response = response;
    }

    //----------------- 回调接口 -----------------

    public boolean onPrepare() {
        // Each round spends one remaining run, so a counter of 1 allows exactly one round; a null
        // URL ends the loop at once.
        if (counter > 0) { //执行次数
            counter--;
            return url != null;
        }
        return false; //次数用尽，不继续请求
    }

    public boolean onConnect(HttpURLConnection conn) {
        // Returning false lets NetClient.send go on to write the body and read the status for this
        // round.
        response.setConnection(conn);
        return false;
    }

    public boolean onDone(HttpURLConnection conn) {
        response.setStatus(NetClient.REQ_DONE);
        if (listener != null) {
            // The listener's answer becomes onDone's result; NetDownload treats true as already
            // handled and skips saving to a file.
            return listener.onComplete(response.getStatus());
        } else {
            return false;
        }
    }

    public boolean onFail(HttpURLConnection conn) {
        response.setStatus(NetClient.REQ_FAIL);
        //透传错误处理
        if (listener != null &&
                listener.onComplete(response.getStatus())) {
            return true;
        }
        // Without debugging the body is discarded; with debugging it is read as text and logged,
        // which drains it just the same.
        if (!NetClient.DEBUG_NETWORK) {
            //收集传递，否则会占用TCP链接资源
            response.consume();
        } else {
            InputStream in = response.getInputStream();
            if (in != null) {
                //收集传递，否则会占用TCP链接资源
                String text = DataUtil.readText(in);
                if (LangUtil.hasLength(text)) {
                    NetClient.log.d("Consume: " + text, Logger.LEVEL_INFO);
                }
            }
        }
        //记录日志，调试查看
        String url = conn.getURL().toString();
        // The logged URL is the one send built, including any query parameters it appended.
        String link = NetClient.getStatusLine(conn);
        NetClient.log.d(url + " -> " + link, Logger.LEVEL_WARN);
        return true;
    }

    public void onError(Exception ex) {
        response.setStatus(NetClient.REQ_ERROR);
        HttpURLConnection conn = response.getConnection();
        //无链接时记录为shutdown
        String url = conn != null ? conn.getURL().toString() : this.url;
        // When onConnect has stored no connection, the log falls back to the request's own URL and
        // the label shutdown, and there is nothing to disconnect.
        String name = conn != null ? conn.getClass().getSimpleName() : "shutdown";
        String format = "%s -> [%s] %s";
        String msg = String.format(format, url, name, ex.toString());
        NetClient.log.d(msg, Logger.LEVEL_ERROR);

        if (conn != null) conn.disconnect();
    }

    //----------------- 发送请求 -----------------

    public NetResponse send() {
        NetClient.send(this);
        return response;
    }

    //----------------- 抽象实现 -----------------

    @Override
    public NetBaseRes getBaseRes() {
        return response;
    }

    @Override
    public NetBaseRes sendBaseReq() {
        return send();
    }
}
