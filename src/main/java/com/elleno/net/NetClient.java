/*
 * Sends HTTP requests through HttpURLConnection, driven by callbacks on a NetRequest. send keeps
 * looping while onPrepare allows another round. Each round takes the URL, method, parameters,
 * headers and body from the request and opens a connection using the static timeout and cache
 * settings. It then writes the body or just connects, and passes the connection to onDone for
 * codes 200, 204 and 206 or to onFail for any other code. An exception in any round ends the loop
 * through onError.
 */
package com.elleno.net;

import android.os.Build;

import com.elleno.util.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP客户端，实现HTTP链接请求
 */
public class NetClient {
    //接口代码
    public static final int REQ_ERROR = -1;
    /**
     * Status values stored in NetBaseRes; only REQ_DONE lets its read and write helpers return
     * data.
     */
    public static final int REQ_NONE = 0;		//定义完成
    public static final int REQ_DONE = 1;   	//请求完成
    public static final int REQ_FAIL = 2;		//请求失败

    //结果数据
    public static final int AUXI_JSON = 1;
    public static final int AUXI_TEXT = 2;
    /**
     * AUXI_JSON and AUXI_TEXT pick how NetBaseSim wraps a body and which Accept value it sends;
     * AUXI_DOWNLOAD and AUXI_MULTIPLE are the type values NetAuxi.newMultiple matches.
     */
    public static final int AUXI_DOWNLOAD = 2;
    public static final int AUXI_MULTIPLE = 1;

    //头部参数
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_X_CODE = "x-result-code";
    public static final String HEADER_X_MESSAGE = "x-result-message";
    public static final String HEADER_ALLOW = "Allow";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    //头部取值
    public static final String ENCODING_GZIP = "gzip";
    public static final String TYPE_TEXT = "text/plain";
    public static final String TYPE_JSON = "application/json";

    //请求方式
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_GET = "GET";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_OPTIONS = "OPTIONS";

    //临时文件后缀
    public static final String TEMPORARY_FILE_SUFFIX = ".tmp";

    //HTTP日志
    public static final Logger log = new Logger("HTTP");

    //连接超时
    public static int CONNECTION_TIMEOUT = 3000;
    /**
     * Timeouts are in milliseconds and are read each time a connection is opened, so a change
     * applies only to later rounds.
     */
    public static int SOCKET_TIMEOUT = 3000;
    public static boolean USE_CACHES = false;
    public static boolean DEBUG_NETWORK = false;

    /**
     * 设定缓存
     * @param use 否使用缓存
     */
    public static void useCaches(boolean use) {
        USE_CACHES = use;
    }

    /**
     * 设定调试
     * @param debug 否调试
     */
    public static void debugNetwork(boolean debug) {
        DEBUG_NETWORK = debug;
    }

    /**
     * 设置链接超时
     * @param connect 链接超时，毫秒（>0生效）
     * @param socket 网络超时，毫秒（>0生效）
     */
    public static void resetNetwork(int connect, int socket) {
        // Zero or negative values keep the current setting, so resetNetwork(0, 10000) changes only
        // the read timeout.
        if (connect > 0) CONNECTION_TIMEOUT = connect;
        if (socket > 0) SOCKET_TIMEOUT = socket;
    }

    /**
     * 获取链接结果状态代码
     * @param conn HTTP链接
     * @return 状态代码
     */
    public static String getStatusLine(HttpURLConnection conn) {
        try {
            // Gives a line such as "404 Not Found", or just "404" when there is no reason phrase;
            // any failure while reading the status gives "0 ERROR".
            String code = String.valueOf(conn.getResponseCode());
            String message = conn.getResponseMessage();
            return message != null ? code + " " + message : code;
        }
        catch (Exception ex) {
            return "0 ERROR";
        }
    }

    /**
     * 发送HTTP请求
     * @param request 请求对象
     */
    public static void send(NetRequest request) {
        // One try wraps the whole loop, so an exception in any round calls onError once and no
        // further rounds run.
        URL target;
        HttpURLConnection client;
        try {
            while (request.onPrepare()) {
                String url = request.getUrl();
                // A null URL ends the loop, while an empty one skips straight to the next
                // onPrepare call without connecting.
                if (url == null) break;
                if (url.length() == 0) continue;
                String[] params = request.getParams();
                List<NameValuePair> list = null;
                if (params != null && params.length > 0) {
                    list = new ArrayList<>();
                    // Parameters are flat name/value pairs: index i-1 is the name and i the value.
                    // Pairs with a null name are skipped and an odd trailing name is dropped; e.g.
                    // {"a","1",null,"2","b"} gives only a=1.
                    for (int i = 1; i < params.length; i += 2) {
                        if (params[i - 1] != null) {
                            BasicNameValuePair pair = new BasicNameValuePair(
                                    params[i - 1], params[i]);
                            list.add(pair);
                        }
                    }
                }

                String method = request.getMethod();
                HttpEntity httpBody = null;
                // POST and PUT send parameters in the body: an explicit body from the request
                // wins, and only without one do the pairs become a UTF-8 form-encoded entity.
                if (NetClient.METHOD_POST.equals(method) ||
                        NetClient.METHOD_PUT.equals(method))
                {
                    httpBody = request.getBody();
                    if (httpBody == null && list != null) {
                        httpBody = new UrlEncodedFormEntity(list, "UTF-8");
                    }
                } else {
                    // Other methods append the pairs to the query, using & when the URL already
                    // has a ?; e.g. /p?x=1 with a=1 becomes /p?x=1&a=1.
                    if (list != null) {
                        if (url.contains("?")) {
                            url += "&";
                        } else {
                            url += "?";
                        }
                        url += URLEncodedUtils.format(list, "UTF-8");
                    }
                }

                target = new URL(url);
                client = (HttpURLConnection) target.openConnection();
                //anchor header；
                String[] headers = request.getHeaders();
                if (headers != null) {
                    // Headers use the same flat name/value layout with null names skipped; the
                    // body's Content-Type and Content-Encoding are set later and overwrite a
                    // header of the same name.
                    for (int i = 1; i < headers.length; i += 2) {
                        if (headers[i - 1] != null) {
                            client.setRequestProperty(headers[i - 1], headers[i]);
                        }
                    }
                }

                //anchor method&param；
                client.setRequestMethod(method);
                client.setUseCaches(USE_CACHES);
                client.setConnectTimeout(CONNECTION_TIMEOUT);
                // After these settings, onConnect may adjust the connection, or return true to
                // skip this round before any traffic, and the loop then asks onPrepare again.
                client.setReadTimeout(SOCKET_TIMEOUT);

                //anchor init；
                if (request.onConnect(client)) continue;

                //log request info;
                if (DEBUG_NETWORK) {
                    log.d(url, Logger.LEVEL_INFO);
                }

                //anchor body；
                if (httpBody != null) {
                    // setDoOutput must come before getOutputStream, and the entity's content
                    // headers are copied by hand because the connection does not read them from
                    // the entity.
                    client.setDoOutput(true);
                    Header ctHeader = httpBody.getContentType();
                    if (ctHeader != null) {
                        client.setRequestProperty(ctHeader.getName(), ctHeader.getValue());
                    }
                    ctHeader = httpBody.getContentEncoding();
                    if (ctHeader != null) {
                        client.setRequestProperty(ctHeader.getName(), ctHeader.getValue());
                    }
                    long contentLength = httpBody.getContentLength();
                    // A known length streams with a fixed Content-Length; a negative (unknown)
                    // length uses chunked transfer, with 0 selecting the default chunk size.
                    if (contentLength >= 0) {
                        // The long overload of setFixedLengthStreamingMode exists only from API
                        // 19; older devices take an int.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            client.setFixedLengthStreamingMode(contentLength);
                        } else {
                            client.setFixedLengthStreamingMode((int) contentLength);
                        }
                    } else {
                        client.setChunkedStreamingMode(0);
                    }
                    OutputStream sender = client.getOutputStream();
                    httpBody.writeTo(sender);
                }
                else {
                    //无请求体，直接连接
                    client.connect();
                }

                //anchor connect；
                int resultCd = client.getResponseCode();
                if (DEBUG_NETWORK) {
                    String status = client.getHeaderField("Keep-Alive");
                    if (status == null) status = getStatusLine(client);
                    if (METHOD_OPTIONS.equals(method)) {
                        String line = client.getHeaderField(HEADER_ALLOW);
                        if (line != null) status += ", allow=" + line;
                    }
                    else if (METHOD_HEAD.equals(method)) {
                        Map<String, List<String>> data = client.getHeaderFields();
                        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
                            status += ", " + entry.getKey() + "=";
                            status += entry.getValue();
                        }
                    }
                    else {
                        String length = client.getHeaderField("Content-Length");
                        if (length != null) {
                            status += ", length=" + length;
                        } else {
                            status += ", transfer=chunked";
                        }
                    }
                    log.d("Response: " + status, Logger.LEVEL_INFO);
                }
                // Only 200, 204 and 206 count as success; any other code, such as 201 or 304, goes
                // to onFail, and onPrepare then decides whether another round runs.
                if (resultCd != 200 && resultCd != 204 && resultCd != 206) {
                    request.onFail(client);
                    continue;
                }

                // The return value is not checked; the loop goes back to onPrepare either way.
                request.onDone(client);
            }
        }
        catch (Exception ex) {
            request.onError(ex);
        }
    }
}
