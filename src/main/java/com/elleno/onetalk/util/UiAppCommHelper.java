/*
 * Connects the home web view with web views of individual UI apps, each identified by an app id.
 * `injectScript` registers a WebCoreView under an app id and returns JavaScript that defines a
 * send function and a callback-registration function on that page. `uiAppReceiver` forwards data
 * to the home page, while `uiAppEmit` calls the registered callback in the app's own web view.
 * `removeWeb` undoes the registration, and every name that is spliced into script text is first
 * checked by `isScriptName`.
 */
package com.elleno.onetalk.util;

import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UiAppCommHelper {
    
    private static UiAppCommHelper instance;
    private Map<String, WebCoreView> mWebMap;
    
    /**
     * The lazily created singleton uses double-checked locking, while the map it holds is not
     * synchronized.
     */
    public static UiAppCommHelper getInstance() {
        if (instance==null) {
            synchronized (UiAppCommHelper.class) {
                if (instance==null) {
                    instance = new UiAppCommHelper();
                }
            }
        }
        return instance;
    }
    
    public String injectScript(WebCoreView web, JsonModal comm) {
        String appid = comm.optString("appid");
        String method = comm.optString("method");
        String receiver = comm.optString("receiver");
        // All three names are put into script source, so any name that fails the check yields an
        // empty script and nothing is registered. Only the method and receiver names may be
        // dotted.
        if (!isScriptName(appid, false) || !isScriptName(method, true) || !isScriptName(receiver, true)) return "";
        addWeb(appid, web);
        return scriptText(appid, method, receiver);
    }
    
    public void uiAppReceiver(String appid, String data) {
        if (!isScriptName(appid, false)) return;
        // The home page must define a global function named `_ot_uiapp_comm_receiver_` followed by
        // the app id.
        String scriptText = String.format("_ot_uiapp_comm_receiver_%s", appid);
        PlusUtil.callbackHome(scriptText, data);
    }
    
    public void uiAppEmit(String appid, String data) {
        // `data` is inserted into the call as raw JavaScript, so it must already be a valid
        // expression such as JSON text.
        if (mWebMap!=null&&mWebMap.containsKey(appid)&&isScriptName(appid, false)) {
            String scriptText = "_ot_uiapp_comm_emit_%s(%s)";
            scriptText = String.format(scriptText, appid, data);
            mWebMap.get(appid).postJavascript(scriptText);
        }
    }
    
    public void removeWeb(WebCoreView web) {
        if (mWebMap==null||mWebMap.isEmpty()) return;
        Set<String> keys = mWebMap.keySet();
        // At most one entry is removed, and the loop stops straight after removing it so it never
        // continues over the changed key set.
        for (String appid: keys) {
            if (mWebMap.get(appid)==web) {
                String script = "" +
                        "console.warn('delete uiapp receiver: {appid}');" +
                        "!function(){if(window['_ot_uiapp_comm_receiver_{appid}']){delete(window['_ot_uiapp_comm_receiver_{appid}']);}}();"+
                        "";
                script = script.replace("{appid}", appid);
                PlusUtil.callbackHome(script);
                mWebMap.remove(appid);
                break;
            }
        }
    }
    
    private String scriptText(String appid, String emit, String receiver) {
        String script = "console.warn('inject uiapp script');"+
                "!function(){"+
                "window.%s=function(data){" +
                    "var opts={type:'receiver',appid:'{appid}',data:data};"+
                    "return ajwx('plus.uiAppComm',opts);" +
                "};"+
                "window.%s=function(callback){" +
                    "var entry='_ot_uiapp_comm_emit_{appid}';"+
                    "if(window[entry])return;"+
                    "window[entry]=callback;"+
                "}}();"+
            "";
        // Format first fills the two placeholders with the emit and receiver names. The app id is
        // then put into every `{appid}`. With app id `chat`, method `send` and receiver `onMsg`,
        // `window.send` posts type `receiver` and app id `chat` through `ajwx`, while
        // `window.onMsg` keeps its first callback at `window._ot_uiapp_comm_emit_chat`.
        return String.format(script, emit, receiver).replace("{appid}", appid);
    }
    
    private static boolean isScriptName(String name, boolean dotted) {
        if (name == null) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only characters valid in a JavaScript identifier pass, plus dots when `dotted` is
            // set, so names cannot break out of the surrounding script.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$') continue;
            if (dotted && c == '.') continue;
            return false;
        }
        return true;
    }
    
    private void addWeb(String key, WebCoreView value) {
        if (mWebMap==null) mWebMap = new HashMap<>();
        // A second web view injected with the same app id replaces the earlier one.
        mWebMap.put(key, value);
    }
}
