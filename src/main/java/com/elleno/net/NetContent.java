/*
 * Listener that first offers completion to the listener the request had at construction. If that
 * listener does not handle it, a failed response is marked REQ_DONE, so the read helpers still
 * return the error body.
 */
package com.elleno.net;

/**
 * 内容监听器，请求失败时仍保留返回内容供读取
 */
public class NetContent implements NetListener {

    public NetBaseReq http;
    public NetListener before;

    public NetContent(NetBaseReq http) {
        this.http = http;
        before = http.getListener();
    }

    //----------------- 回调接口 -----------------

    @Override
    public boolean onComplete(int status) {
        //提供外部监听器执行开关机制
        if (before != null && before.onComplete(status)) {
            return true;
        }
        if (status == NetClient.REQ_FAIL) {
            if (http.getBaseRes().getStatusCode() != NetClient.REQ_ERROR) {
                http.getBaseRes().setStatus(NetClient.REQ_DONE);
            }
            return true;
        }
        return true;
    }
}
