/*
 * Immutable pair of a request URL and its authorization scope; both fields are set only in the
 * constructor and are read through getters.
 */
package com.elleno.social.net;

/**
 * One entry of the server's reqMap: the absolute URL of a named request (query form ends with '?',
 * path form holds '%s') and its scope; a null scope means the request is sent without a token.
 */
public class NetA2Req {
    //请求地址
    private String url;
    //授权范围
    private String scope;
    //构造方法
    public NetA2Req(String url, String scope) {
        this.url = url;
        this.scope = scope;
    }

    public String getUrl() {
        return url;
    }

    public String getScope() {
        return scope;
    }
}
