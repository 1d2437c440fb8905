/*
 * Holds what a request needs before it is sent (method, URL, flat params or headers, an optional
 * HttpEntity body, a listener and a send counter) with a getter and setter for each. Subclasses
 * supply getBaseRes and sendBaseReq. The queue methods here return null, 0 or this and only do
 * something in subclasses that override them.
 */
package com.elleno.net;

import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;

/**
 * Request base shared by the HttpURLConnection (NetRequest) and Apache (Net2Request) backends.
 * params and headers are flat name/value arrays; counter is the number of sends left, so a
 * listener that resets it to 1 makes the send loop run the request again.
 */
public abstract class NetBaseReq {

    protected String method;
    protected String url;
    protected String[] params;
    protected String[] headers;
    protected HttpEntity body;
    protected NetListener listener;
    /**
     * Starts at 1, so a fresh request is sent once.
     */
    protected int counter = 1;

    public NetBaseReq(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public NetBaseReq(String method, String url, String[] params) {
        this(method, url);
        this.params = params;
    }

    /**
     * The map entries become name/value params.
     */
    public NetBaseReq(String method, String url, Map<String, String> map) {
        this(method, url);
        // A null map leaves params null, the same as the two-argument constructor does.
        if (map != null) {
            // Uses two slots per entry; for example, {a=1, b=2} becomes [a, 1, b, 2] in the map's
            // iteration order.
            String[] kvs = new String[map.size() * 2];
            int i = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                kvs[i++] = entry.getKey();
                kvs[i++] = entry.getValue();
            }
            this.params = kvs;
        }
    }

    public NetBaseReq(String method, String url, HttpEntity body) {
        this(method, url);
        this.body = body;
    }

    //----------------- 属性访问 -----------------

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public String[] getHeaders() {
        return headers;
    }

    public void setHeaders(String[] headers) {
        this.headers = headers;
    }

    public HttpEntity getBody() {
        return body;
    }

    public void setBody(HttpEntity body) {
        this.body = body;
    }

    public NetListener getListener() {
        return listener;
    }

    public void setListener(NetListener listener) {
        this.listener = listener;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    //----------------- 队列接口（多地址请求重写） -----------------

    public Queue<Object> getQueue() {
        return null;
    }

    public int length() {
        return 0;
    }

    /**
     * clear and offer return this so calls can chain, even where they do nothing.
     */
    public NetBaseReq clear() {
        return this;
    }

    public NetBaseReq offer(Object item) {
        return this;
    }

    //----------------- 抽象接口 -----------------

    public abstract NetBaseRes getBaseRes();

    public abstract NetBaseRes sendBaseReq();
}
