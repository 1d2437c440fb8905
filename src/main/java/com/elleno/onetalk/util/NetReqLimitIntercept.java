/*
 * Rewrites the HTTP method of outgoing requests to one host, on top of Net2A2Mapper.
 * checkLimitMethod fetches app.info once and, when config.methodLimit is set, installs an instance
 * as CoreActivity.MAIN_HTTP_AUXI. prepare then swaps the method and sends the original in an
 * x-origin-method header. For listed APIs it first moves GET parameters into the URL. The static
 * lock and isChecked flags are shared by every call.
 */
package com.elleno.onetalk.util;

import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetBaseRes;
import com.elleno.net.NetClient;
import com.elleno.onetalk.app.R;
import com.elleno.social.http.Net2A2Mapper;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.Arrays;

/**
 * 网络请求拦截映射修改
 * 1.修改特定的method
 * 2.只能用于某一固定host
 */
public class NetReqLimitIntercept extends Net2A2Mapper {

    private static final String TAG = "NetReqLimitIntercept";

    private String method;
    private String host;
    /**
     * Set only while app.info is being fetched, so a second call during the fetch returns at once.
     */
    private static boolean lock;//检测进行中，防止重复检测
    /**
     * Set only after a successful fetch, so a failed check is tried again next time.
     */
    private static boolean isChecked;
    /**
     * APIs whose GET parameters are moved into the URL query before the method changes.
     */
    private static final String[] FIX_APIS = {
            "app.reviseAS",
            "app.info",
            "chat.find",
            "chat.list",
            "contact.find",
            "contact.invites",
            "contact.list",
            "contact.org",
            "contact.public",
            "corp.search",
            "corp.uri",
            "favorite.list",
            "notice.devAccounts",
            "notice.devApps",
            "notice.entry",
            "notice.topics",
            "notice.listEvent",
            "notice.list",
            "notice.search",
            "notice.listDevice",
            "perm",
            "user.check",
            "user.party",
    };
    /**
     * targetMethod arrives upper-cased from checkLimitMethod, and a null host matches every URL.
     */
    public NetReqLimitIntercept(String targetMethod, String targetHost){
        this.method = targetMethod;
        this.host = targetHost;
    }
    /**
     * 检测拦截方法
     * @param main 全局的Activity
     * @param baseUrl 网络基础地址
     */
    public static void checkLimitMethod(CoreActivity main, String baseUrl){
        if(isChecked){
            Logger.t(TAG, "limit method is checked", Logger.LEVEL_WARN); return;
        }
        if(lock){
            Logger.t(TAG, "limit method is checking", Logger.LEVEL_WARN); return;
        }
        Logger.t(TAG, "check limit method start", Logger.LEVEL_INFO);
        // The app id from resources is the one parameter of the app.info request.
        lock = true;
        String id = main.getString(R.string.app_id);
        JsonModal info = appInfo(main,id);
        // The lock is released whether or not info came back.
        lock = false;
        if(info == null){
            Logger.t(TAG, "check limit method failed", Logger.LEVEL_WARN); return;
        }
        isChecked = true;//一次后，再不需要
        Logger.t(TAG, "check limit method end", Logger.LEVEL_INFO);
        // methodLimit is read inside config. For example "post" becomes POST and is applied to
        // baseUrl.
        if(info.asModal("config") != null){
            if(info.exist("methodLimit")){
                String method = info.optString("methodLimit").toUpperCase();
                Logger.t(TAG, String.format("limit method: %s, host: %s", method, baseUrl), Logger.LEVEL_INFO);
                CoreActivity.MAIN_HTTP_AUXI = new NetReqLimitIntercept(method, baseUrl);
            }
            info.pop();
        }
    }
    /**
     * Intercept
     */
    @Override
    public NetBaseReq prepare(String api, Object[] param, Object body, String[] appendHeaders) {
        NetBaseReq httpReq = super.prepare(api, param, body, appendHeaders);
        try {
            // With no method configured, requests pass unchanged.
            if(method == null) return httpReq;//没有配置不拦截
            String url = httpReq == null ? null : httpReq.getUrl();
            // A prefix test on the URL; when a host is set, a null URL also passes unchanged.
            if(host != null && (url == null || !url.startsWith(host))) return httpReq;//host不对不拦截
            String originMethod = httpReq.getMethod();
            // The null-safe comparison skips requests already using the target method.
            if(TextUtils.equals(originMethod, method)) return httpReq;//相同不拦截
            // Must come before setMethod, because fixParams only acts while the method is still
            // GET.
            fixParams(httpReq, api);//修正GET的参数到url
            httpReq.setMethod(method);//替换
            // Headers are a flat name/value array; e.g. 4 entries grow to 6, with the new pair at
            // indexes 4 and 5.
            String[] headers = httpReq.getHeaders();//添加原始方法到头
            if(headers == null) headers = new String[0];
            int last = headers.length;
            headers = Arrays.copyOf(headers, last + 2);
            headers[last] = "x-origin-method";
            headers[last + 1] = originMethod;
            httpReq.setHeaders(headers);
        } catch (Exception e) {
            // Errors are logged and the request is returned, possibly with only part of the
            // changes made.
            Logger.t(TAG, "prepare http error", e);
        }
        return httpReq;
    }
    /**
     * 修正请求参数
     */
    private void fixParams(NetBaseReq req, String api){
        // Every FIX_APIS entry is compared, and only a matching API on a GET request gets its URL
        // rewritten.
        for(String fix : FIX_APIS){
            if(TextUtils.equals(fix, api) && "GET".equals(req.getMethod())) {
                String url = req.getUrl();
                String[] params = req.getParams();
                // Parameters are appended only when the URL has no query yet and there is at least
                // one parameter.
                if(!url.contains("?") && params != null && params.length != 0) {
                    url = url + "?";
                    url = NetA2Mapper.formatUrl(url, params);
                    req.setUrl(url);
                }
            }
        }
    }
    /**
     * 获取APP信息
     */
    private static JsonModal appInfo(CoreActivity main, String appid){
        // Uses the main HTTP mapper with JSON headers, which may be the interceptor if one is
        // already installed.
        NetBaseReq req = main.getMainHttp().prepare("app.info", new String[]{ appid }, null,
                main.getMainHttp().fillHeaders(NetClient.AUXI_JSON));
        NetBaseRes res = req.sendBaseReq();
        // 200 reads the body, and 412 gives up at once with no retry.
        int status = res.getStatusCode();
        JsonModal result = null;
        if(status == 200){
            result = res.readModal();
        }else if(status == 412){
            ;
        }else{
            // Other statuses get up to 5 resends. For example 500, then -1, then 200 waits 200 ms,
            // then 1000 ms, then reads the body.
            for(int i = 0; i < 5; i ++){
                long wait = status == -1 ? 1000 : 200;
                try { Thread.sleep(wait); } catch (Exception e) { ; }
                // The response is reset and the counter set to 1 before each resend.
                res.reset();
                req.setCounter(1);//重置
                res = req.sendBaseReq();//再次发送
                status = res.getStatusCode();
                if(status == 200){
                    result = res.readModal();
                    break;
                }
                if(status == 412){
                    break;
                }
            }
        }
        // The last response is consumed; a null result means the check failed.
        res.consume();
        return result;
    }
}
