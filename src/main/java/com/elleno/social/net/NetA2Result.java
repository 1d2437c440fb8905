/*
 * Holds a request and its retry count, which retryIfFailed reads and raises at most once.
 */
package com.elleno.social.net;

import com.elleno.net.NetBaseReq;

public class NetA2Result {
    //服务端请求
    public NetBaseReq http;
    //失败次数
    public int failCount;
    //构造方法
    public NetA2Result(NetBaseReq http, int failCount) {
        this.http = http;
        this.failCount = failCount;
    }
}
