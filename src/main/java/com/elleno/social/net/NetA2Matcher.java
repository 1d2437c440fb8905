/*
 * Pairs a resolved URL with the header array to send with it.
 */
package com.elleno.social.net;

public class NetA2Matcher {
    //匹配到URL
    public String url;
    //内部请求头
    public String[] headers;
    //构造方法
    public NetA2Matcher(String url, String[] headers) {
        this.url = url;
        this.headers = headers;
    }
}
