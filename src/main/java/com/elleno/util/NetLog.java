/*
 * Delivers queued log text to an HTTP endpoint on a worker thread. Logger calls offer to enqueue
 * text, and run drains the queue, POSTing each entry as a UTF-8 form field named data through
 * either an Apache HttpClient or sendByNet's HttpURLConnection. close flags shutdown, wakes the
 * loop and joins the thread. When run ends it nulls the queue and thread fields, so later offers
 * fail.
 */
package com.elleno.util;

import android.os.Build;

import com.elleno.http.Net2Client;
import com.elleno.net.NetClient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NetLog implements Runnable {

    private String url;
    private int maxSize;
    private boolean useNet;

    private Thread thread;
    private LinkedBlockingQueue<String> queue;
    /**
     * Set by close; once it is true, take stops blocking and the loop ends when the queue is
     * drained.
     */
    private boolean isClose;

    public NetLog(String url) {
        this.url = url;
        queue = new LinkedBlockingQueue<String>();
    }

    @Override
    public void run() {
        // Recorded so close can join this thread.
        thread = Thread.currentThread();
        UrlEncodedFormEntity conEnt;
        HttpClient con = null;
        if (!useNet) {
            con = Net2Client.createHttpClient(false);
        }
        List<NameValuePair> nvps = new LinkedList<NameValuePair>();
        HttpPost post = new HttpPost(url);
        post.setHeader("Accept", "application/json");
        try {
            while (true) {
                String msg = take();
                // After close, a poll on an empty queue returns null and ends the loop. The loop
                // also stops when the queue is empty right after a take, so close's empty wake-up
                // entry is not posted when it is the last one.
                if (msg == null || isClose && queue.isEmpty()) break;
                if (maxSize > 0 && msg.length() > maxSize) {
                    // Logged with remote false: queued to this sender, the warning can itself be over
                    // the limit and warn again without end.
                    Logger.t("NetLog", String.format("large data %d > %d", msg.length(), maxSize), Logger.LEVEL_WARN, false);
                    // Keeps the head and the last six characters so the result is exactly maxSize
                    // long: with maxSize 100 and a 150-character message, 91 + 3 + 6 = 100.
                    msg = msg.substring(0, maxSize - 9) + "..." + msg.substring(msg.length() - 6);
                }
                nvps.clear();
                nvps.add(new BasicNameValuePair("data", msg));
                post.setEntity(conEnt = new UrlEncodedFormEntity(nvps, "UTF-8"));
                if (con != null) {
                    HttpResponse resp = con.execute(post);
                    HttpEntity ent = resp.getEntity();
                    if (ent != null) ent.consumeContent();
                } else {
                    sendByNet(new URL(url), "POST", conEnt);
                }
            }
        } catch (Exception e) {
            // Any failure ends delivery; it is logged with remote false so the notice is not
            // queued to this sender.
            Logger.t("NetLog", "net log stoped", e, false);
        } finally {
            if (con != null) {
                con.getConnectionManager().shutdown();
            }
            // Nulling the queue makes offer return false, which makes Logger drop this sender.
            queue.clear();
            queue = null;
            thread = null;
        }
    }

    /**
     * Sends data over HttpURLConnection and returns the HTTP status code. The entity's content
     * type and encoding are copied as headers. The body streams with a fixed length when that is
     * known and chunked otherwise; below KitKat the int overload of setFixedLengthStreamingMode is
     * used, since the long one does not exist there.
     */
    public static int sendByNet(URL url, String method, HttpEntity data) throws Exception {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);
        con.setUseCaches(NetClient.USE_CACHES);
        con.setConnectTimeout(NetClient.CONNECTION_TIMEOUT);
        con.setReadTimeout(NetClient.SOCKET_TIMEOUT);
        if (data != null) {
            con.setDoOutput(true);
            Header contentType = data.getContentType();
            if (contentType != null) {
                con.setRequestProperty(contentType.getName(), contentType.getValue());
            }
            Header contentEncoding = data.getContentEncoding();
            if (contentEncoding != null) {
                con.setRequestProperty(contentEncoding.getName(), contentEncoding.getValue());
            }
            long contentLength = data.getContentLength();
            if (contentLength >= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    con.setFixedLengthStreamingMode(contentLength);
                } else {
                    con.setFixedLengthStreamingMode((int) contentLength);
                }
            } else {
                con.setChunkedStreamingMode(0);
            }
            OutputStream os = con.getOutputStream();
            data.writeTo(os);
        } else {
            con.connect();
        }
        return con.getResponseCode();
    }

    public int getMaxSize() { return maxSize; }
    public void setMaxSize(int v) {
        // Values of zero or less leave the current limit. Positive values are raised to at least
        // 10, so the truncation head of maxSize - 9 stays positive; for example, 5 becomes 10.
        if (v > 0) maxSize = Math.max(v, 10);
    }

    public boolean isUseNet() { return useNet; }
    public void setUseNet(boolean v) { useNet = v; }

    public boolean offer(String msg) {
        // Reads the queue once, since run's finally block may null the field at the same time.
        LinkedBlockingQueue<String> q = queue;
        if (isClose || q == null) return false;
        q.offer(msg);
        return true;
    }

    private String take() throws Exception {
        // After close, poll returns null on an empty queue instead of blocking.
        if (isClose) return queue.poll();
        return queue.take();
    }

    public void close() {
        isClose = true;
        LinkedBlockingQueue<String> q = queue;
        // The empty entry wakes a take that is blocked on an empty queue.
        if (q != null) q.offer("");
        Thread t = thread;
        if (t != null) {
            try {
                t.join(3000);
            } catch (Exception e) {
                Logger.t("NetLog", "thread join error", e, false);
            }
        }
    }
}
