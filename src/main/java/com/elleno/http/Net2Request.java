/*
 * Carries one HTTP request and collects its outcome in a single Net2Response that lives as long as
 * the request. The callbacks fill that response in: onPrepare gates each attempt, onConnect
 * records the outgoing request, and onDone, onFail or onError set the status and report it to the
 * listener or to the log. send returns the same response object that these callbacks filled.
 */
package com.elleno.http;

import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;
import com.elleno.util.DataUtil;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class Net2Request extends NetBaseReq {  //网络请求

    protected Net2Response response;
    public Net2Request(String method, String url) {
        super(method, url);
        response = new Net2Response(NetClient.REQ_NONE, null, null);
    }
    public Net2Request(String method, String url, Map<String, String> map) {
        super(method, url, map);
        response = new Net2Response(NetClient.REQ_NONE, null, null);
    }
    public Net2Request(String method, String url, HttpEntity post) {
        super(method, url, post);
        response = new Net2Response(NetClient.REQ_NONE, null, null);
    }
    public Net2Request(String method, String url, String[] kvs) {
        super(method, url, kvs);
        response = new Net2Response(NetClient.REQ_NONE, null, null);
    }
    //对象读写
    public Net2Response getResponse() {
        return response;
    }
    public void setResponse(Net2Response response) {
        this.response = response;
    }
    //处理过程
    public boolean onPrepare() {  //重新准备
        boolean rtn;
        // Each positive counter value allows one attempt and is used up here; for example, counter
        // 2 gives two true returns while url is set, then false.
        if (counter > 0) {
            counter--; rtn = url != null;
        }
        else rtn = false;
        return rtn;
    }
    public boolean onConnect(HttpUriRequest req) {  //预先处理
        // Stores the request so onFail and onError can put its URI into their log lines.
        response.setRequest(req);
        return false;
    }
    public boolean onDone(HttpResponse res) {  //返回内容
        response.setStatus(NetClient.REQ_DONE);
        response.setResponse(res);
        return listener != null && listener.onComplete(response.getStatus());
    }
    public boolean onFail(HttpResponse res) {  //失败返回
        response.setStatus(NetClient.REQ_FAIL);
        response.setResponse(res);
        // A listener that returns true has handled the failure itself, so the body is neither read
        // nor consumed and no warning is logged.
        if (listener != null &&
                listener.onComplete(response.getStatus())) return true;
        // In debug mode the body is read out and logged instead of being consumed.
        if (NetClient.DEBUG_NETWORK) {
            InputStream is = response.getInputStream();
            if (is != null) {
                String txt = DataUtil.readText(is);
                if (LangUtil.hasLength(txt)) {
                    NetClient.log.d("Consume: "+txt, Logger.LEVEL_INFO);
                }
            }
        }
        else response.consume();
        String tag = String.format("%s -> %s",
                response.getRequest().getURI(),
                Net2Client.getStatusLine(res));
        //错误日志输出
        NetClient.log.d(tag, Logger.LEVEL_WARN);
        return true;
    }
    public void onError(Exception ec) {  //错误回调
        response.setStatus(NetClient.REQ_ERROR);
        HttpUriRequest req = response.getRequest();
        // Before onConnect has stored a request, the plain url field names the target.
        String tag = req != null ? req.getURI().toString() : url;
        String sts = Net2Client.getClientStatus();
        String log = String.format("%s -> [%s] %s", tag, sts, ec.toString());
        NetClient.log.d(log, Logger.LEVEL_ERROR);
    }
    //执行过程
    public Net2Response send() {
        Net2Client.send(this);
        return response;
    }
    @Override
    public NetBaseRes getBaseRes() {
        return response;
    }
    @Override
    public NetBaseRes sendBaseReq() {
        return send();
    }
}
