/*
 * Coordinates at most one web-initiated RTC call at a time through a single shared instance. Pages
 * send JSON commands to call(): create() builds the meeting request, gets or rebuilds a session,
 * records the call's sid and options, and opens the call page through RtcUtil. The call page
 * registers a Control with attach(); later commands are checked under the instance monitor, then
 * run against that Control in a posted task, or deferred while none is attached. event() records
 * state changes, forwards them to JavaScript listeners, and clears all call state once the call
 * state reaches 2. All mutable fields are guarded by the instance monitor, and most entry points
 * ignore ids that differ from the current sid.
 */
package com.elleno.onetalk.util;

import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class WebCallManager {
    /**
     * Callbacks implemented by the attached call page; call() invokes them from posted tasks
     * outside the monitor, while attach() calls setWebHidden while holding it.
     */
    public interface Control {
        void setWebPush(boolean can);
        void applyWebStyle();
        void setWebWindowState(int state);
        void setWebHidden(boolean hidden);
        void releaseWebCall();
    }

    /**
     * One JavaScript subscription. The page is held weakly so a discarded view can be pruned, and
     * entry names the global function called with (sid, state).
     */
    private static final class Listener {
        WeakReference<WebCoreView> web;
        String sid, event, entry;
    }

    private static final WebCallManager INSTANCE = new WebCallManager();
    private final List<Listener> listeners = new ArrayList<>();
    private String sid;
    private JsonModal options;
    private boolean hidden, pendingRelease, creating, pushRoleReady, joiningPushRole, pushRoleWanted;
    /**
     * hiddenWindowState keeps the windowState that was current when the call was last hidden;
     * event() leaves windowState unchanged while hidden.
     */
    private int mediaMode, pushState, windowState, hiddenWindowState, callState;
    private WeakReference<WebCoreView> owner;
    private Control control;

    public static WebCallManager getInstance() { return INSTANCE; }
    public static JsonModal buildSceneOptions(JsonModal a) throws Exception {
        return WebCallOptions.buildSceneOptions(a);
    }

    /**
     * Deep merge: when both sides hold objects under a key, they are merged recursively; otherwise
     * the patch value replaces the base value, including arrays. Example: base {a:{x:1,y:2}} with
     * patch {a:{y:3},b:4} becomes {a:{x:1,y:3},b:4}.
     */
    public static void merge(JsonModal base, JsonModal patch) throws Exception {
        Iterator<?> it = patch.keys();
        while (it.hasNext()) {
            String key = (String)it.next();
            JsonModal o = patch.optModal(key);
            JsonModal cur = base.optModal(key);
            if (o != null && o.isObject() && cur != null && cur.isObject()) merge(cur, o);
            else base.put(key, o != null ? o : patch.opt(key));
        }
    }

    public synchronized JsonModal options(String session) {
        // Reparses the stored options so the caller gets its own copy; yields null on a sid
        // mismatch, when no options are held, or if reparsing fails.
        try { return options != null && TextUtils.equals(sid, session) ? new JsonModal(options.toString()) : null; }
        catch (Exception ex) { return null; }
    }

    /**
     * Returns "[1]" or "[0]" for most commands. A query returns "[1]" or "[0]" for the flag, and
     * create returns a result object. Only init and create work without a matching sid.
     */
    public Object call(final WebCoreView web, JsonModal a) {
        if (a == null) return "[0]";
        final String method = a.optString("method", "");
        if ("init".equals(method)) return "[1]";
        if ("create".equals(method)) return create(web, a);
        final String id = a.optString("sid", "");
        try {
            final String action;
            synchronized (this) {
            if (TextUtils.isEmpty(id) || !TextUtils.equals(id, sid)) return "[0]";
            // accept the misspelled "Windonw" method names as well
            action = method.replace("Windonw", "Window");
            if ("isHiddenPage".equals(action) || "isHiddenCall".equals(action)) return "[" + (hidden ? 1 : 0) + "]";
            if ("hiddenPage".equals(action) || "hiddenCall".equals(action)) {
                final boolean nextHidden = a.optBoolean("hidden");
                // The window state is saved only on a visible-to-hidden transition, so hiding
                // twice keeps the first saved value.
                if (nextHidden && !hidden) hiddenWindowState = windowState;
                hidden = nextHidden;
                // The posted task checks the sid again because the call may have ended before the
                // task runs.
                TaskDispatcher.post(new Runnable() {public void run() { synchronized (WebCallManager.this) { if (TextUtils.equals(id, sid) && control != null) control.setWebHidden(nextHidden); } }});
                return "[1]";
            } else if (action.startsWith("on") || action.startsWith("off")) {
                boolean on = action.startsWith("on");
                // Strips the prefix, so "onCallStateChange" and "offCallStateChange" both give
                // "CallStateChange".
                String event = action.substring(on ? 2 : 3);
                if (!"WindowStateChange".equals(event) && !"PushStreamStateChange".equals(event) && !"CallStateChange".equals(event)) return "[0]";
                Iterator<Listener> it = listeners.iterator();
                // Drops dead listeners and this page's earlier subscription to the same event.
                // Each page therefore keeps at most one entry per event, and "off" consists only
                // of this removal.
                while (it.hasNext()) { Listener l = it.next(); if (l.web.get() == null || (l.web.get() == web && l.event.equals(event))) it.remove(); }
                if (on) {
                    String entry = a.optString("entry", "");
                    // The entry name is spliced directly into script text, so only a plain
                    // identifier is accepted.
                    if (!entry.matches("[A-Za-z_$][A-Za-z0-9_$]*")) return "[0]";
                    Listener l = new Listener(); l.web = new WeakReference<>(web); l.sid = id; l.event = event; l.entry = entry; listeners.add(l);
                    // Sends the current state right away so a new subscriber starts in step
                    // without waiting for the next change.
                    send(l, "CallStateChange".equals(event) ? callState : "WindowStateChange".equals(event) ? windowState : pushState);
                }
                return "[1]";
            } else if ("updateStyle".equals(action)) {
                JsonModal style = a.optModal("style");
                // When no style object is given, the whole command minus method and sid is used as
                // the style patch.
                if (style == null || !style.isObject()) { style = new JsonModal(a.toString()); style.remove("method"); style.remove("sid"); }
                // Only the stored options change here; the posted task below calls applyWebStyle
                // so the page picks up the merged style.
                merge(options.getModal("style"), style);
            } else if ("addWidget".equals(action) || "removeWidget".equals(action)) {
                JsonModal style = options.getModal("style");
                JsonModal widget = a.optModal("widget");
                if ("addWidget".equals(action) && (widget == null || !widget.isObject() || widget.optString("id", "").length() == 0)) return "[0]";
                String removeID = widget != null ? widget.optString("id", "") : a.optString("widgetId", "");
                JsonModal old = style.optModal("widgets"), next = new JsonModal(true);
                // Rebuilds the widget list without the entry whose id matches. On addWidget the
                // new widget is then appended, so replacing widget "b" in [a, b, c] gives [a, c,
                // b].
                if (old != null && old.isArray()) for (int i = 0; i < old.length(); i++) { JsonModal item = old.optModal(i); if (item != null && item.isObject() && removeID.length() > 0 && !removeID.equals(item.optString("id", ""))) next.put(item); }
                if ("addWidget".equals(action)) next.put(widget); style.put("widgets", next);
            } else if ("release".equals(action) || "startPushStream".equals(action) || "stopPushStream".equals(action) || "setWindowState".equals(action)) {
                // handled by the control below
            } else return "[0]";
            }
            // Runs after the monitor is released. It reads control under the lock but calls it
            // outside the lock.
            TaskDispatcher.post(new Runnable() {public void run() {
                Control c; synchronized (WebCallManager.this) { if (!TextUtils.equals(id, sid)) return; c = control; }
                // With no page attached, a release is remembered until attach() and push changes
                // are written into the options. setWindowState is dropped, and style changes
                // already live in the options.
                if (c == null) { synchronized (WebCallManager.this) { if ("release".equals(action)) pendingRelease = true; else if ("startPushStream".equals(action) || "stopPushStream".equals(action)) pushOption(id, "startPushStream".equals(action)); } return; }
                if ("release".equals(action)) c.releaseWebCall();
                else if ("setWindowState".equals(action)) c.setWebWindowState(a.optInt("state"));
                else if ("startPushStream".equals(action) || "stopPushStream".equals(action)) c.setWebPush("startPushStream".equals(action));
                else c.applyWebStyle();
            }});
            return "[1]";
        } catch (Exception ex) { return "[0]"; }
    }

    private Object create(final WebCoreView web, JsonModal a) {
        // The creating flag, an existing sid or an ongoing RTC talk makes create report code 1
        // (busy) without doing anything.
        synchronized (this) { if (creating || sid != null || RtcUtil.isTalking()) return result(null, 1); creating = true; }
        try {
            JsonModal webCallOptions = buildSceneOptions(a);
            // A call needs either an existing sid or at least one invitee; otherwise it fails with
            // code 2.
            if (webCallOptions.optString("sid", "").length() == 0 && webCallOptions.optString("invitees", "").trim().length() == 0) return result(null, 2);
            String callSid = webCallOptions.optString("sid", "");
            // A sid with no invitees means rejoining an existing call rather than starting one.
            boolean rejoin = callSid.length() > 0 && webCallOptions.optString("invitees", "").length() == 0;
            if (webCallOptions.optInt("callType") == 1) {
                if (callSid.length() == 0 || !webCallOptions.exist("app") || !webCallOptions.exist("appsid")) return result(null, 2);
                // For callType 1, app and appsid are required, and rejoin depends only on whether
                // the meeting lookup returns a session.
                rejoin = web.main.getMainHttp().reqModal("rtc.meeting", new String[] {callSid}, null) != null;
            }
            JsonModal session = new JsonModal(false), meetCtl = new JsonModal(false);
            // A rejoin request carries only app, appsid and mode; invitations, title and style are
            // sent only for a new call.
            if (rejoin) { if (webCallOptions.exist("app")) meetCtl.put("app", webCallOptions.optString("app", "")); if (webCallOptions.exist("appsid")) meetCtl.put("appsid", webCallOptions.optString("appsid", "")); meetCtl.put("mode", webCallOptions.optInt("mode")); }
            else {
                CoreInfo info = web.main.getSetting(); String title = webCallOptions.optString("title", "");
                // An empty title falls back to the user's nickname.
                if (title.length() == 0 && info.getUserInfo() != null) title = info.getUserInfo().optString("nickname", "");
                meetCtl.put("title", title); meetCtl.push("invitations", true);
                String[] uids = webCallOptions.optString("invitees", "").split(",");
                for (int i = 0; i < uids.length; i++) {
                    String qn = uids[i].trim();
                    if (qn.length() == 0) continue;
                    if (qn.startsWith("appId:")) qn = "appid:" + qn.substring(6);
                    // Normalizes invitee ids: "appId:x" becomes "appid:x" and a bare "123" becomes
                    // "uid:123".
                    if (qn.indexOf(':') < 0) qn = "uid:" + qn;
                    meetCtl.push(false); meetCtl.put("qn", qn);
                    String invitee = qn.startsWith("uid:") ? qn.substring("uid:".length()) : null;
                    // For uids longer than 11 characters, subsid is the SHA-1 of both uids joined
                    // by ':' with the larger uid first. Either party therefore derives the same
                    // value no matter who calls.
                    if (invitee != null && invitee.length() > 11) meetCtl.put("subsid", LangUtil.toSHA1(((info.getUid().compareTo(invitee) > 0 ? info.getUid() + ":" + invitee : invitee + ":" + info.getUid())).getBytes("UTF-8")));
                    meetCtl.pop();
                }
                meetCtl.pop(); meetCtl.push("extras", false); meetCtl.put("mode", webCallOptions.optInt("mode"));
                if (webCallOptions.exist("app")) meetCtl.put("app", webCallOptions.optString("app", ""));
                // An appsid such as "chat@g1" is split into app "chat" (unless app was given) and
                // appsid "g1". Without '@' and without app, app defaults to "chat".
                if (webCallOptions.exist("appsid")) { String sceneSid = webCallOptions.optString("appsid", ""); int at = sceneSid.indexOf('@'); if (at >= 0) { if (!webCallOptions.exist("app")) meetCtl.put("app", sceneSid.substring(0, at)); sceneSid = sceneSid.substring(at + 1); } else if (!webCallOptions.exist("app")) meetCtl.put("app", "chat"); meetCtl.put("appsid", sceneSid); }
                meetCtl.put("scene", webCallOptions.optInt("scene")); meetCtl.put("style", webCallOptions.getModal("style")); meetCtl.pop();
            }
            String callId = callSid.length() > 0 ? callSid : UUID.randomUUID().toString();
            int err;
            // A rejoin builds the session locally without a request; a new call PUTs the control
            // body and fills session from the response.
            if (rejoin) { session.put("sid", callId); session.put("module", "onertc"); err = 0; }
            else err = web.main.getMainHttp().reqData("rtc.call", new String[] {"sid", callId, "preferModule", "onertc"}, new NetReqBody("PUT", meetCtl), session);
            // Only sessions served by the onertc module are accepted; anything else ends in code
            // 2.
            if (err == 0 && "onertc".equals(session.optString("module", ""))) {
                if (rejoin && webCallOptions.optInt("scene") == 2) {
                    if (session.asModal("extras") == null) session.push("extras", false);
                    // In scene 2, rejoining with pushCtrl 0 joins as role 2; otherwise quitMode 0
                    // is set. preparePushRole() applies the same split.
                    if (webCallOptions.optInt("pushCtrl", 1) == 0) session.put("role", 2); else session.put("quitMode", 0);
                    session.pop();
                }
                final String id = session.optString("sid", "");
                if (TextUtils.isEmpty(id)) return result(null, 2);
                final JsonModal params = new JsonModal(webCallOptions.toString());
                params.put("meeting", rejoin ? 2 : 0);
                if (webCallOptions.optInt("chatType", -1) == 0) {
                    String[] us = webCallOptions.optString("invitees", "").split(",");
                    // "single" is set only when chatType is 0 and there is exactly one bare
                    // invitee id longer than 11 characters.
                    if (us.length == 1 && us[0].indexOf(':') < 0 && us[0].length() > 11) params.put("single", us[0]);
                }
                params.put("webCallOptions", new JsonModal(webCallOptions.toString()));
                params.put("isAudio", webCallOptions.optInt("mode") == 1);
                // Call state is published under the lock before the page opens, so commands and
                // attach() from the new page see the sid. A scene-2 call with push control starts
                // with its push role ready.
                synchronized (this) { sid = id; options = new JsonModal(webCallOptions.toString()); owner = new WeakReference<>(web); pushState = 0; windowState = 0; callState = 0; mediaMode = webCallOptions.optInt("mode"); pendingRelease = false; joiningPushRole = false; pushRoleReady = webCallOptions.optInt("scene") == 2 && webCallOptions.optInt("pushCtrl", 1) != 0; }
                TaskDispatcher.post(new Runnable() {public void run() {
                    try {
                        params.put("session", session); params.put("talkView", "AuxiWebCallPage"); params.put("users", new JsonModal(Boolean.valueOf(true)));
                        if (webCallOptions.exist("appsid") && webCallOptions.optString("appsid", "").indexOf('@') < 0 && webCallOptions.exist("app")) params.put("appsid", webCallOptions.optString("app", "") + "@" + webCallOptions.optString("appsid", ""));
                        // Any failure while opening is reported as CallStateChange 2, which clears
                        // the call state.
                        RtcUtil.open(web, params);
                    } catch (Exception ex) { event(id, "CallStateChange", 2); }
                }});
                // give up if no call page has attached within 30 seconds
                TaskDispatcher.post(new Runnable() {public void run() {
                    // If no page has attached 30 seconds after creation, the call is ended and
                    // reported as state 2.
                    synchronized (WebCallManager.this) { if (TextUtils.equals(id, sid) && control == null) { RtcUtil.callOut(id, null); event(id, "CallStateChange", 2); } }
                }}, 30_000);
                return result(id, 0);
            }
            return result(null, 2);
        } catch (Exception ex) { return result(null, 2); }
        finally { synchronized (this) { creating = false; } }
    }

    /**
     * error and errorCode hold the same code: 0 on success with the sid included, 1 when busy, 2
     * on failure.
     */
    private Object result(String id, int code) { JsonModal r = new JsonModal(false); r.put("error", code); r.put("errorCode", code); r.put("showMode", 0); if (id != null) r.put("sid", id); return r; }

    /**
     * Clearing the wish makes an in-flight takeover in preparePushRole() finish as role 2 instead
     * of a publisher.
     */
    public synchronized void cancelPushRole(String id) { if (TextUtils.equals(id, sid)) pushRoleWanted = false; }

    /**
     * Returns true when no takeover is needed (not scene 2, or already ready). It returns false on
     * an id mismatch, while a join is running, or after starting one; the outcome then arrives
     * later through Control.setWebPush.
     */
    public boolean preparePushRole(final CoreActivity main, final String id) {
        if (main == null) return false;
        final int mode;
        synchronized (this) {
            if (!TextUtils.equals(id, sid) || options == null) return false;
            if (options.optInt("scene") != 2 || pushRoleReady) return true;
            if (joiningPushRole) return false;
            mode = mediaMode;
            joiningPushRole = true;
            pushRoleWanted = true;
        }
        TaskDispatcher.push(new Runnable() { public void run() {
            JsonModal ctl = new JsonModal(false);
            ctl.put("mode", mode);
            // Re-requests the meeting session with the captured media mode; a null result counts
            // as failure.
            final JsonModal session = main.getMainHttp().reqModal("rtc.meeting", new String[] {id + "?preferModule=onertc"}, new NetReqBody("PUT", ctl));
            TaskDispatcher.post(new Runnable() { public void run() {
                final Control c;
                final boolean wanted;
                synchronized (WebCallManager.this) {
                    // The result is discarded if the call changed or event() reset joiningPushRole
                    // after the call ended.
                    if (!TextUtils.equals(id, sid) || !joiningPushRole) return;
                    joiningPushRole = false;
                    c = control;
                    wanted = pushRoleWanted;
                    // The push role is ready only when the request succeeded and the push role was
                    // still wanted at that point.
                    pushRoleReady = session != null && wanted;
                }
                if (session == null) {
                    CommonUtil.toast("接管通话失败");
                    if (c != null) c.releaseWebCall();
                    return;
                }
                if (session.asModal("extras") == null) session.push("extras", false);
                // A wanted role joins as publisher (no role, quitMode 0); a cancelled one joins as
                // role 2.
                if (wanted) {
                    session.remove("role");
                    session.put("quitMode", 0);
                } else {
                    session.put("role", 2);
                    session.remove("quitMode");
                }
                session.pop();
                RtcUtil.join(session);
                if (c != null) c.setWebPush(wanted);
            }});
        }});
        return false;
    }

    /**
     * The listen flag selects media mode 1, which create() treats as audio-only.
     */
    public synchronized void cameraOption(String id, boolean listen) { if (TextUtils.equals(sid, id)) mediaMode = listen ? 1 : 0; }

    public synchronized void pushOption(String id, boolean enable) {
        // Disabling push also clears ready and wanted, so a later preparePushRole() has to rejoin.
        if (TextUtils.equals(sid, id) && options != null) try { options.put("pushCtrl", enable ? 1 : 0); if (!enable) { pushRoleReady = false; pushRoleWanted = false; } } catch (Exception ignored) { }
    }

    /**
     * Takes over a call started elsewhere, only when no call is current; the session doubles as
     * the stored options.
     */
    public synchronized void adopt(String id, JsonModal session) {
        if (sid != null) return;
        try { options = new JsonModal(session.toString()); } catch (Exception ex) { return; }
        sid = id; pushState = 0; windowState = 0; callState = 0; mediaMode = session.optInt("mode");
    }

    public synchronized void attach(final String id, final Control c) {
        // The page gets the current hidden flag as soon as it attaches.
        if (!TextUtils.equals(id, sid)) return; control = c; c.setWebHidden(hidden);
        // A release requested before attach runs now, unless the call or the attached control has
        // changed by the time the task runs.
        if (pendingRelease) { pendingRelease = false; TaskDispatcher.post(new Runnable() { public void run() { synchronized (WebCallManager.this) { if (!TextUtils.equals(id, sid) || control != c) return; } c.releaseWebCall(); }}); }
    }

    public synchronized boolean isHidden() { return hidden; }
    public synchronized int hiddenWindowState() { return hiddenWindowState; }
    /**
     * Removes the page's listeners and clears owner if it was this page, so click() no longer
     * targets it.
     */
    public synchronized void detach(WebCoreView web) { Iterator<Listener> it = listeners.iterator(); while (it.hasNext()) if (it.next().web.get() == web) it.remove(); if (owner != null && owner.get() == web) owner = null; }

    public synchronized void event(String id, String event, int state) {
        if (!TextUtils.equals(id, sid)) return;
        // Repeated call states are ignored, so listeners see each change once.
        if ("CallStateChange".equals(event)) { if (callState == state) return; callState = state; }
        if ("WindowStateChange".equals(event)) { if (hidden) return; windowState = state; }
        if ("PushStreamStateChange".equals(event)) pushState = state;
        Iterator<Listener> it = listeners.iterator(); while (it.hasNext()) { Listener l = it.next(); if (l.web.get() == null) it.remove(); else if (l.event.equals(event)) send(l, state); }
        // State 2 ends the call: listeners are notified first, then every per-call field is reset
        // so create() can run again.
        if ("CallStateChange".equals(event) && state == 2) { hidden = false; listeners.clear(); sid = null; options = null; owner = null; control = null; joiningPushRole = false; pushRoleReady = false; }
    }

    /**
     * Serializes the arguments as a JSON array and strips the brackets, so sid "abc" and state 1
     * become entry("abc",1).
     */
    private void send(Listener l, int state) { WebCoreView web = l.web.get(); if (web == null) return; String args = new JsonModal(true).put(l.sid).put(state).toString(); web.postJavascript(l.entry + "(" + args.substring(1, args.length() - 1) + ")"); }
    /**
     * Calls back only the creating page, with the same identifier check and argument encoding as
     * send().
     */
    public synchronized void click(String id, String callback) { if (!TextUtils.equals(id, sid) || owner == null || !callback.matches("[A-Za-z_$][A-Za-z0-9_$]*")) return; WebCoreView web = owner.get(); if (web != null) { String args = new JsonModal(true).put(id).toString(); web.postJavascript(callback + "(" + args.substring(1, args.length() - 1) + ")"); } }
}
