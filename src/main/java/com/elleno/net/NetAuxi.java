/*
 * Factory for request objects: newRequest builds a single NetRequest, and newMultiple builds a
 * NetMultiple or a NetDownload by type, or returns null for any other type.
 */
package com.elleno.net;

/**
 * 辅助生成工具
 */
public class NetAuxi extends NetBaseSim {

    @Override
    public NetBaseReq newRequest(String method, String url) {
        return new NetRequest(method, url);
    }

    @Override
    public NetBaseReq newMultiple(String method, int type) {
        if (type == NetClient.AUXI_MULTIPLE) {
            return new NetMultiple(method);
        }
        if (type == NetClient.AUXI_DOWNLOAD) {
            return new NetDownload(method);
        }
        return null;
    }
}
