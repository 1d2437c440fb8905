/*
 * Sends the same method and parameters to a queue of URLs, filled through offer, requesting one
 * URL per round of NetClient.send.
 */
package com.elleno.net;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;

public class NetMultiple extends NetRequest {

    protected Queue<Object> queue = new LinkedList<>();

    public NetMultiple(String method) {
        super(method, null);
    }

    public NetMultiple(String method, String[] params) {
        super(method, null, params);
    }

    public NetMultiple(String method, HttpEntity body) {
        super(method, null, body);
    }

    public NetMultiple(String method, Map<String, String> map) {
        super(method, null, map);
    }

    @Override
    public boolean onPrepare() {
        // Unlike NetRequest, counter is not decremented here, so the run goes on until the queue
        // yields a non-String (null once empty) or counter drops to zero or below.
        if (counter > 0) {
            Object item = queue.poll();
            if (item instanceof String) {
                response.reset(); //重置结果
                url = item.toString();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFail(HttpURLConnection conn) {
        // A non-success code, like an exception in onError, sets counter negative, so none of the
        // remaining queued URLs are requested.
        counter = -2; //失败停止继续请求
        return super.onFail(conn);
    }

    @Override
    public void onError(Exception ex) {
        counter = -1; //停止继续请求
        super.onError(ex);
    }

//----------------- 队列接口 -----------------

    @Override
    public Queue<Object> getQueue() {
        return queue;
    }

    @Override
    public int length() {
        return queue.size();
    }

    @Override
    public NetBaseReq clear() {
        queue.clear();
        return this;
    }

    @Override
    public NetBaseReq offer(Object o) {
        queue.offer(o);
        return this;
    }
}
