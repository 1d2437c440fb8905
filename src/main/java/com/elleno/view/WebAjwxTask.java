/*
 * Carries one call from page script to native code and sends the result back as JavaScript. run
 * passes the method and data to WebCoreView.runAjwxObj. Any result other than the task itself is
 * posted at once; returning the task lets the callee call post or postFeedback later.
 */
package com.elleno.view;

import com.elleno.util.AjwxFeedback;

/**
 * 这里封装WebView调用Android代码时
 * 所需的参数, 这些参数大部分又是要给WebView传递的.
 */
public class WebAjwxTask implements AjwxFeedback {

    public WebAjwxTask(WebCoreView core, String feedback, String method, String data) {
        this.core = core;
        this.feedback = feedback;
        this.method = method;
        this.data = data;
    }

    private WebCoreView core;
    private String feedback;
    private String method;
    private String data;

    /**
     * 执行方法, 若返回值不是自身(即非异步返回), 则立即通过_webview_async_callback回调结果
     */
    @Override
    public void run() {
        Object feed = this.core.runAjwxObj(this.method, this.data, this);
        if (feed != this) this.post(feed);
    }


    @Override
    public void post(Object feed) {
        if (this.core.isClosed) return;
        String ret = null;
        if (feed != null) {
            if (feed instanceof String) ret = (String) feed;
            else ret = feed.toString();
        }
        // The feedback name is quoted, but the result is inserted raw, so it must already be valid
        // script. A null result becomes null and an empty string becomes 0.
        this.core.postJavascript(String.format("_webview_async_callback('%s',%s)",
                this.feedback, (ret == null || ret.length() <= 0 ? (ret == null ? "null" : "0") : ret)));
    }


    public WebCoreView getCore() {
        return this.core;
    }

    public void setCore(WebCoreView core) {
        this.core = core;
    }

    public String getFeedback() {
        return this.feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }


    @Override
    public void postFeedback(Object feed) {
        if (this.core.isClosed) return;
        String ret = null;
        if (feed != null) {
            if (feed instanceof String) ret = (String) feed;
            else ret = feed.toString();
        }
        // Same formatting as post, except that feedback itself is called as the function.
        this.core.postJavascript(String.format("%s(%s)",
                this.feedback, (ret == null || ret.length() <= 0 ? (ret == null ? "null" : "0") : ret)));
    }

}
