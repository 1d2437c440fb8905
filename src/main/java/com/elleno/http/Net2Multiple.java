/*
 * Requests a list of addresses one after another. Candidate URLs are queued through offer. Each
 * onPrepare takes the next string from the queue, resets the shared response and makes that string
 * the target URL. A failure or error sets the inherited counter to a negative value, so later
 * onPrepare calls return false and the queue is not consumed further.
 */
package com.elleno.http;

import com.elleno.net.NetBaseReq;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class Net2Multiple extends Net2Request {  //多地址读取
    
    //扩展方法
    protected Queue<Object> queue;
    public Net2Multiple(String method) {
        super(method, null);
        queue = new LinkedList<Object>();
    }
    public Net2Multiple(String method, Map<String, String> map) {
        super(method, null, map);
        queue = new LinkedList<Object>();
    }
    public Net2Multiple(String method, HttpEntity post) {
        super(method, null, post);
        queue = new LinkedList<Object>();
    }
    public Net2Multiple(String method, String[] kvs) {
        super(method, null, kvs);
        queue = new LinkedList<Object>();
    }
    //处理过程
    public boolean onPrepare() {  //重新准备
        if (counter > 0) {
            // Non-string items and an empty queue (poll gives null) both end preparation with
            // false; unlike the parent, counter is not decremented here.
            Object obj = queue.poll();
            if (obj instanceof String) {
                response.reset();
                url = obj.toString();
                return true;
            }
        }
        return false;
    }
    public boolean onFail(HttpResponse conn) {
        counter = -2;  //无需重试
        return super.onFail(conn);
    }
    public void onError(Exception ec) {
        counter = -1;  //无需重试
        super.onError(ec);
    }
    //队列管理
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
        queue.clear(); return this;
    }
    @Override
    public NetBaseReq offer(Object item) {
        queue.offer(item); return this;
    }
}
