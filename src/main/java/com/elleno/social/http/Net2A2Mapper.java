/*
 * Builds requests on the Net2Auxi base with the same resolution steps as NetA2Mapper.prepare.
 * NetA2Mapper.getA2Matcher chooses the target URL and headers, and a trailing '?' is either
 * expanded into a query or dropped. Every built request gets a NetA2Listener starting at failCount
 * 0. When no matcher is found, it returns null without calling the base prepare.
 */
package com.elleno.social.http;

import com.elleno.http.Net2Auxi;
import com.elleno.net.NetBaseReq;
import com.elleno.social.net.NetA2Listener;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.social.net.NetA2Matcher;

public class Net2A2Mapper extends Net2Auxi {
    @Override
    public NetBaseReq prepare(String url, Object[] params, Object data, String[] headers) {
        Object matcher = NetA2Mapper.getA2Matcher(url, headers);
        NetBaseReq req = null;
        // A NetA2Matcher means the mapping is scoped, so its headers, led by the access-token pair
        // and followed by any caller headers, replace the caller's array.
        if (matcher instanceof NetA2Matcher) {
            NetA2Matcher match = (NetA2Matcher) matcher;
            String m_url = match.url;
            if (m_url.charAt(m_url.length() - 1) == '?') {
                if (params instanceof String[]) {
                    m_url = NetA2Mapper.formatUrl(m_url, (String[]) params);
                    params = null;
                } else {
                    m_url = m_url.substring(0, m_url.length() - 1);
                }
            }
            req = super.prepare(m_url, params, data, match.headers);
            req.setListener(new NetA2Listener(req, 0));
        } else if (matcher instanceof String) {
            String m_url = (String)matcher;
            if (m_url.charAt(m_url.length() - 1) == '?') {
                if (params instanceof String[]) {
                    m_url = NetA2Mapper.formatUrl(m_url, (String[]) params);
                    params = null;
                } else {
                    m_url = m_url.substring(0, m_url.length() - 1);
                }
            }
            req = super.prepare(m_url, params, data, headers);
            req.setListener(new NetA2Listener(req, 0));
        }
        return req;
    }
}
