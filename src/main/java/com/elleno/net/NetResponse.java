/*
 * Wraps one HttpURLConnection together with the request status inherited from NetBaseRes, and
 * reads the response code, headers, body stream and the server's
 * "x-result-code"/"x-result-message" headers from it. Reads return -1 or null when no connection
 * is set. The result-header accessors answer only once the status equals NetClient.REQ_DONE. abort
 * disconnects once and is remembered until reset, and reset clears status, connection and flag so
 * the object can be reused.
 */
package com.elleno.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * 网络响应类
 */

public class NetResponse extends NetBaseRes {

    private HttpURLConnection connection;
    /**
     * Set only by abort and cleared only by reset; it keeps a repeated abort from disconnecting
     * again.
     */
    private boolean aborted;

    public NetResponse(int status, HttpURLConnection connection) {
        super(status);
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return this.connection;
    }

    public void setConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    // 重置对象
    @Override
    public void reset() {
        this.status = NetClient.REQ_NONE;
        this.connection = null;
        this.aborted = false;
    }

    // 获取连接的 URL
    @Override
    public Object getLink() {
        if (this.connection != null) {
            return this.connection.getURL();
        }

        return null;
    }

    // 是否已非正常退出
    @Override
    public boolean isAborted() {
        return this.aborted;
    }

    // 非正常退出
    @Override
    public void abort() {
        // Returning early makes abort idempotent, so the connection is disconnected at most once
        // per reset.
        if (this.aborted) return;
        this.aborted = true;
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    // 关闭流
    @Override
    public void consume() {
        try {
            // Going through getInputStream means a 4xx/5xx response closes the error stream
            // instead of trying to open the normal body stream.
            InputStream in = this.getInputStream();
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
            NetClient.log.d("consume error", e);
        }
    }

    @Override
    public int getStatusCode() {
        if (this.connection != null) {
            try {
                // Any failure while reading the code, such as an I/O error, is logged and reported
                // as -1, the same value used when there is no connection.
                return this.connection.getResponseCode();
            } catch (Exception e) {
                NetClient.log.d("status code error", e);
                return -1;
            }
        }

        return -1;
    }

    @Override
    public String getHeaderValue(String name) {
        if (this.connection != null) {
            return this.connection.getHeaderField(name);
        }

        return null;
    }

    @Override
    public String[] getHeaderGroup(String name) {
        if (this.connection != null) {
            Map<String, List<String>> map = this.connection.getHeaderFields();
            if (map != null) {
                // The header list is copied into a new array, and null is returned when the header
                // is absent or the connection has no header map.
                List<String> list = map.get(name);
                if (list != null) {
                    return list.toArray(new String[list.size()]);
                }
            }
        }

        return null;
    }

    // 是否有结果头
    @Override
    public boolean hasResultHeader() {
        // True only after the request reached REQ_DONE and the server actually sent an
        // "x-result-code" header.
        return this.connection != null && this.status == NetClient.REQ_DONE && this.connection.getHeaderField("x-result-code") != null;
    }

    @Override
    public int getResultCode() {
        if (this.connection != null && this.status == NetClient.REQ_DONE) {
            // getHeaderFieldInt yields the default 0 when the header is missing or not an integer,
            // so 0 means "done but no usable code", while -1 means "not done or no connection".
            return this.connection.getHeaderFieldInt("x-result-code", 0);
        }

        return -1;
    }

    @Override
    public String getResultMessage() {
        if (this.connection != null && this.status == NetClient.REQ_DONE) {
            return this.connection.getHeaderField("x-result-message");
        }

        return null;
    }

    // 返回响应流，出错时返回错误流
    @Override
    public InputStream getInputStream() {
        if (this.connection != null) {
            try {
                // For codes of 400 and above HttpURLConnection.getInputStream throws, so the error
                // stream is returned instead, and that stream may itself be null when the server
                // sent no body.
                if (this.connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    return this.connection.getErrorStream();
                } else {
                    return this.connection.getInputStream();
                }
            } catch (Exception e) {
                NetClient.log.d("get inputstream error", e);
            }
        }

        return null;
    }

}
