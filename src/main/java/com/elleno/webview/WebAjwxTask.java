/*
 * Carries one asynchronous native call from the page back to JavaScript. run asks the core to
 * execute the method with the data and passes itself as the feedback object. If the core returns
 * this task, the result arrives later through post or postFeedback. Any other return value is
 * posted at once. Both post methods turn the result into JavaScript text and queue it on the core,
 * and nothing is sent after the core is closed.
 */
package com.elleno.webview;

import com.elleno.util.AjwxFeedback;

public class WebAjwxTask implements AjwxFeedback {

    private WebX5View core;
    private String feedback;
    private String method;
    private String data;

    public WebAjwxTask(WebX5View core, String feedback, String method, String data) {
        this.core = core;
        this.feedback = feedback;
        this.method = method;
        this.data = data;
    }

    @Override
    public void run() {
        Object obj = this.core.runAjwxObj(this.method, this.data, this);
        // Compares by identity: returning the task itself means the result will come later.
        if(obj != this) post(obj);
    }

    @Override
    public void post(Object ret) {
        if(core.isClosed) return;//ignored

        String str = null;
        if(ret != null) {
            str = ret instanceof String ? (String) ret : ret.toString();
        }
        // A null result becomes the literal null and an empty string becomes 0, so the generated
        // call always has an argument.
        if(str == null || str.length() <= 0) {
            str = str == null ? "null" : "0";
        }

        // The string is inserted unquoted, so string results must already be valid JavaScript. For
        // example, feedback f1 and result {"a":1} produce _webview_async_callback('f1',{"a":1}).
        core.postJavascript(String.format("_webview_async_callback('%s',%s)", feedback, str));
    }

    public WebX5View getCore() {
        return core;
    }

    public void setCore(WebX5View core) {
        this.core = core;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    @Override
    public void postFeedback(Object ret) {
        if(core.isClosed) return;//ignored
        String str = null;
        if(ret != null) {
            str = ret instanceof String ? (String) ret : ret.toString();
        }
        if(str == null || str.length() <= 0) {
            str = str == null ? "null" : "0";
        }

        // Unlike post, this calls the feedback text directly as a function name, as in f1(42).
        core.postJavascript(String.format("%s(%s)", feedback, str));
    }
}
