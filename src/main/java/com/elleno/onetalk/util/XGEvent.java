/*
 * Handles incoming push callbacks from the XGPush base and from the vendor subclasses in this
 * package, and decides what each message does: show a notice, open an alert page, start the main
 * screen, pass a call to RtcUtil, or forward it to a separately installed hybrid app.
 * handleMessageArrived first offers the message to checkHybridApp and then to handleMessage, which
 * sends ctype 240 to handleAlertMsg and handles ctype 2000 as call signalling. Register results go
 * to updateToken, which uploads the token in a TaskDispatcher task. The static fields
 * ALERT_DUPLICATE, PENDING_FORCE, PENDING_TITLE and PENDING_CONTENT keep state between calls, and
 * setPendingIntent later reads the pending text.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.AlertActivity;
import com.elleno.onetalk.app.AlertPopActivity;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.push.XGPush;
import com.elleno.social.AppState;
import com.elleno.social.NoticeUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.WebCoreView;

public class XGEvent extends XGPush {
    public static final String KEY_PUSH = "push_data";
    public static final String KEY_TALK = "talk";
    public static final String KEY_OPEN = "open";
    /**
     * Used in two ways: as the preference key that holds the last token the server accepted, and
     * as a boolean flag put on JSON messages before ChatHandler.showNotice.
     */
    public static final String KEY_XG = "_xg_";

    /**
     * Each override only forwards to a static handler, so the vendor subclasses can call the same
     * handlers directly.
     */
    @Override
    public void toRegisterResult(Context context, int code, Object token) {
        handleRegisterResult(context, code, token);
    }
    @Override
    public void toMessageArrived(Context context, Object message, Object ext) {
        handleMessageArrived(context, message, ext);
    }
    @Override
    public void toNotificationArrived(Context context, Object notify, Object source) {
        handleNotificationArrived(context, notify, source);
    }
    @Override
    public void toNotificationClicked(Context context, Object notify, Object source) {
        handleNotificationClicked(context, notify, source);
    }

    //处理注册结果
    public static void handleRegisterResult(Context context, int code, Object token) {
        // A successful token looks like type@token: the first '@' splits the service type from the
        // token, and the token keeps any later '@'. Only code 1 leads to an upload; other codes
        // are just logged.
        String data = (String) token;
        Logger.t("XG", "OnRegisterResult : code is " + code + ", token is " + data, Logger.LEVEL_WARN);
        if (code == 1) {
            int index = data.indexOf('@');
            updateToken(data.substring(0, index), data.substring(index+1));
        }
    }

    //消息推送
    public static void handleMessageArrived(Context context, Object message, Object ext) {
        String msg = (String) message;
        // checkHybridApp returns true when it has already dispatched the message to a hybrid app,
        // so nothing below runs for it.
        if (checkHybridApp(context, msg))
            Logger.t("XG", "OnTextMessage handle by hybrid app : message is " + message + " pushChannel " + ext, Logger.LEVEL_WARN);
        else {
            // Stamps the arrival time so that isPendingForce reports a forced start for the next
            // 10 seconds. When AppNotification.isVendorLimit() is true, the time is not stamped.
            if(!AppNotification.isVendorLimit())
                PENDING_FORCE = System.currentTimeMillis();
            Logger.t("XG", "OnTextMessage : message is " + message + " pushChannel " + ext, Logger.LEVEL_WARN);
            StateReport.start(context);
            if (LangUtil.hasLength(msg)) {
                JsonModal json = handleMessage(msg, true);
                // handleMessage sets talk to true only when no activity with a base layout exists,
                // so in that case the main screen is started and given the whole message.
                if (json != null && json.optBoolean(KEY_TALK)) {
                    Logger.t("XG", "start main ...", Logger.LEVEL_INFO);
                    AssistUtil.startMain(context, json.toString());
                }
            }
        }
    }
    //通知推送
    public static void handleNotificationArrived(Context context, Object notify, Object source) {
        Logger.t("XG", "onNotificationArrived : notification is " + notify + " pushChannel " + source, Logger.LEVEL_WARN);
    }
    //通知响应
    public static void handleNotificationClicked(Context context, Object notify, Object source) {
        Logger.t("XG", "onNotificationClicked : notification is " + notify + " pushChannel " + source, Logger.LEVEL_WARN);
    }

    //更新设备信息
    public static void updateToken(final String type, final String token) {
        final CoreActivity main = CoreActivity.getActivity(0);
        // Without a ready activity, HTTP client and layout, nothing is sent and nothing is cached,
        // so a later register result tries again.
        if (main == null || main.getMainHttp() == null || main.baseLayout == null)
            return;

        SharedPreferences pref = main.getMainPref();
        // The cache is written only after the server returns code 0, so a failed upload is not
        // treated as a duplicate next time.
        if (token.equals(pref.getString(KEY_XG, null)))
            return; //和已缓存的相同

        //检查aid ...
        CoreInfo info = main.getSetting();
        if (info == null) return;
        // aid is read on the calling thread and captured by the task with the other finals.
        final String aid = info.getAid();

        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                JsonModal json = new JsonModal(false);
                String name;
                // Four vendor type strings are sent under different service names; any other type
                // is sent unchanged.
                if ("xiaomi".equals(type))
                    name = "xiaomiext";
                else if ("flyme".equals(type))
                    name = "flyme2";
                else if ("vivo".equals(type))
                    name = "vivo2";
                else if ("oppo".equals(type))
                    name = "oppo2";
                else
                    name = type;
                json.put("pushService", name);
                json.put("pushToken", token);
                // An empty token clears both rtc fields but still sends pushService with the
                // mapped name. Any other token is sent as both the push token and the rtc token.
                if (token.length() > 0) {
                    json.put("rtcPushService", name);
                    json.put("rtcPushToken", token);
                }
                else {
                    json.put("rtcPushService", "");
                    json.put("rtcPushToken", "");
                }
                NetReqBody body = new NetReqBody("PUT", json);

                int code = main.getMainHttp().reqCode("dev.update", new Object[] {aid}, body,NetClient.AUXI_TEXT);
                if(code == 0) {
                    main.getMainEdit().putString(XGEvent.KEY_XG, token).commit();
                }
                Logger.t("XG", "token submit [" + code + "]: " + aid, Logger.LEVEL_WARN);
            }
        });
    }

    //安全的返回
    private static JsonModal safeReturn(JsonModal json){ //如果不是主线程返回副本
        // On the main looper the same object is passed on. On other threads, showNotice gets a
        // copy rebuilt from the JSON text, so later changes to json by this caller do not reach
        // it.
        if(TaskDispatcher.isMainLooper())
            return json;
        return new JsonModal(json.toString());
    }

    //消息通知
    public static JsonModal handleMessage(Object message, boolean justInTalk) {
        JsonModal json; String invite = null;
        long inviteTime = 0; boolean talkOnly=false;
        // A string that is not JSON becomes a plain notice whose content is the whole text. This
        // path never sets KEY_XG.
        if(message instanceof String) {
            String str = (String) message;
            if(!LangUtil.hasJson(str)) {
                json = new JsonModal(false);
                json.put("content", str);
                ChatHandler.showNotice(safeReturn(json), 0);
                return json;
            }
        }

        json = new JsonModal(message);
        // handleAlertMsg returns null when it handled the alert itself or rejected a duplicate. On
        // Android Q and above, a result with talk set is only logged, because the caller starts
        // the main screen instead.
        if (json.optInt("ctype") == 240) { //简单提醒
            json = handleAlertMsg(json);
            if(json != null) {
                json.put(KEY_XG, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && json.optBoolean("talk"))
                    Logger.t("XG", "xg notify ignored: " + json, Logger.LEVEL_INFO);
                else ChatHandler.showNotice(safeReturn(json), 0);
            }
            return json;
        }

        // The nested fields below are read inside extras. invite is set only for type "init". Any
        // other ctype 2000 message counts as a custom call message.
        if(json.optInt("ctype") == 2000 && json.asModal("extras") != null) {
            if("init".equals(json.opt("type"))) {//发起音视频通话
                invite = json.optString("inviterName");
            }
            if(invite != null) {
                StateReport.countTalkInit(json); //通话提醒统计
                long current = System.currentTimeMillis();
                long offset = json.optLong("inviteTime");
                // An invite sent less than 60000 ms ago is handled as a live call. For example, an
                // invite 30 s old goes to the call logic, while one 90 s old falls through to a
                // notice only.
                if (current - offset < 60000) talkOnly = true;
                if(json.optInt("inviterType") == 1)
                    json.put("subsid", "*");
                // inviteTime is used here as a flag, not a time: 1 marks a multi-party call, which
                // inviterType 1 forces through subsid "*".
                if(json.exist("subsid")) inviteTime = 1;
            }
            else talkOnly = true;
            // Leaves extras so that the code below reads from the top level again.
            json.pop();
        }

        if(invite != null || talkOnly) {
            if(invite == null) { //定制消息
                ChatHandler.cancelGhost();
                RtcUtil.procMessage(json.getModal("extras"));
                RtcUtil.resetSetup();
                return null;
            }
            if(talkOnly) {
                CoreActivity main = CoreActivity.getActivity(-1);
                if(main == null || main.baseLayout == null) {
                    // With no usable activity, the message falls through to the invitation notice;
                    // talk is added only when the caller asked for it.
                    if(justInTalk) json.put("talk", true);
                }
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        setPendingCache(json, 2);
                    json.ofModal("extras");
                    String module = json.optString("module");
                    // A missing module or "webrtc" continues here; any other module gets a clone
                    // of the message, and nothing is shown.
                    if(module != null && !module.equals("webrtc")) { //其它RTC模块处理
                        RtcUtil.callThird(module, json.clone());
                        return null;
                    }
                    json.pop(); //退出extras扩展

                    // For a multi-party call, the id sid@subsid and the mode read from the extras
                    // nested inside extras are checked against the joining list. The call message
                    // is processed unless isJoining returns -1 or 1.
                    if(inviteTime != 0) { //多人
                        json.ofModal("extras");
                        String sid = json.optString("sid");
                        String uid = json.optString("subsid");
                        sid += "@" + uid;

                        int mode = 0;
                        if(json.asModal("extras") != null) {
                            mode = json.optInt("mode");
                            json.pop();
                        }

                        String list = RtcUtil.getJoiningList(json);
                        json.pop();

                        int joining = RtcUtil.isJoining(sid, list, mode);
                        if(joining != -1 && joining != 1) {
                            if(!RtcUtil.isConnected())
                                RtcUtil.check(); //重新检查
                            RtcUtil.procMessage(json.getModal("extras"));
                        }
                        return null;
                    }
                    else {
                        json.ofModal("extras");
                        String inviter = json.optString("inviter");
                        // For a one-to-one call, a popup is opened unless a call with this inviter
                        // is already running. mode 1 in the inner extras marks the call as audio.
                        // When already calling, the code falls through to the invitation notice.
                        if(!RtcUtil.isCalling(inviter)) {
                            if(!RtcUtil.isConnected())
                                RtcUtil.check(); //重新检查
                            JsonModal init = new JsonModal(false);
                            init.put("name", invite);
                            init.put("syn", inviter);
                            init.put("payload", json.opt("sid"));
                            if(json.asModal("extras") != null) {
                                if(json.optInt("mode") == 1)
                                    init.put("isAudio", true);
                                json.pop();
                            }
                            json.pop();
                            AuxiModal popup = new AuxiModal(main.baseLayout);
                            RtcUtil.open(popup.getParent(), init);
                            return null;
                        }
                        json.pop();
                    }
                }
            }
            // The invitation text with the inviter's name replaces any title, so the notice reads
            // as a call invite.
            json.put("content", "视频通话邀请：" + invite);
            json.remove("title");
        }

        json.put(KEY_XG, true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && json.optBoolean("talk"))
            Logger.t("XG", "xg notify ignored: " + json, Logger.LEVEL_INFO);
        else ChatHandler.showNotice(safeReturn(json), 0);
        return json;
    }

    //获取推送内容
    public static String getCustomContent(Intent intent) {
        // Wraps the KEY_PUSH intent extra as extras.xgPush inside a new JSON object. Returns null
        // when the extra is absent.
        String value = intent.getStringExtra(XGEvent.KEY_PUSH);
        if(value != null) {
            JsonModal json = new JsonModal(false);
            json.push("extras", false);
            json.put("xgPush", value);
            json.pop();
            return json.toString();
        }
        return null;
    }
    public static String getNotificationPush(CoreActivity main) {
        return  AppPending.getPushData(main);
    }

    //简单提醒
    public static void startAlert(CoreActivity main, JsonModal extra) {
        try {
            //extra中包含title字段
            boolean hasWork = RtcUtil.moveToFront(main, isPendingForce());

            JsonModal json = new JsonModal(false);
            json.put("key", "AuxiAlertPage");
            json.put("intent", AlertActivity.class.getSimpleName());
            json.push("extra", extra);

            // head is written inside extra, not at the top level; the two pops return to the top
            // level for the fade and flag keys.
            json.push("head", false);
            json.put("key", "AuxiTitleBarT1");
            String title = extra.optString("title");
            if(LangUtil.isEmpty(title)) title = "通知";
            json.put("text", title);
            json.pop();
            json.pop();


            json.put("fadeIn", true);
            json.put("fadeOut", true);
            json.put("flags", Intent.FLAG_ACTIVITY_NEW_TASK);

            WebCoreView webCore = main.baseLayout.getWebParent();
            // When moveToFront reports no work, a fallback notification is attached before the
            // open task runs. Otherwise RtcUtil.startWait runs after the task is queued.
            if (!hasWork) setPendingIntent(json, 240);
            AjwxUtil.runAjwxTask(webCore, "open", json, null);
            if (hasWork) RtcUtil.startWait();
        }
        catch (Exception e){
            main.log.d("open alert error", e);
        }
    }
    /**
     * Same flow as startAlert, but extra is stored as a plain value without a head or title bar.
     */
    public static void startAlertPop(CoreActivity main, JsonModal extra) {
        try {
            boolean hasWork = RtcUtil.moveToFront(main, isPendingForce());

            JsonModal json = new JsonModal(false);
            json.put("key", "AuxiAlertPopPage");
            json.put("intent", AlertPopActivity.class.getSimpleName());
            json.put("extra", extra); //不包含title

            json.put("fadeIn", true);
            json.put("fadeOut", true);
            json.put("flags", Intent.FLAG_ACTIVITY_NEW_TASK);

            WebCoreView webCore = main.baseLayout.getWebParent();
            if (!hasWork) setPendingIntent(json, 240);
            AjwxUtil.runAjwxTask(webCore, "open", json, null);
            if (hasWork) RtcUtil.startWait();
        }
        catch (Exception e){
            main.log.d("open alert error", e);
        }
    }
    /**
     * Holds the id of the most recent alert with hyphens removed. Only a repeat of the immediately
     * preceding id is rejected, and an alert without an id resets it to null.
     */
    public static String ALERT_DUPLICATE;
    public static JsonModal handleAlertMsg(JsonModal json) {
        String msgId = json.optString("msgId");
        if (msgId == null) msgId = json.optString("cid");
        if (msgId != null) {
            msgId = msgId.replace("-", "");
            if(msgId.equals(ALERT_DUPLICATE)) {
                Logger.t("XG", "alert duplicate: " +json, Logger.LEVEL_WARN);
                return null;
            }
        }
        ALERT_DUPLICATE = msgId;
        // A 32-character id, such as a 36-character UUID with its four hyphens removed, is passed
        // through StateReport.fitUUID. Other ids are stored as they are.
        json.put("s_msg_id", msgId == null || msgId.length() != 32 ? msgId : StateReport.fitUUID(msgId));

        JsonModal stats = new JsonModal(false);
        stats.put("s_event", "nc-alert");
        stats.put("ts_notify_time", System.currentTimeMillis());
        // The presence of msgId chooses the channel label push; otherwise the label is mqtt.
        stats.put("s_nch", json.exist("msgId") ? "push" : "mqtt");
        stats.put("s_msg_id", json.opt("s_msg_id"));
        stats.put("ts_msg_time", json.optLong("modified"));
        stats.put("s_from_id", "system");
        stats.put("s_to_id", StateReport.getUid());

        if(json.asModal("extras") != null) {
            stats.put("s_chat", json.opt("chat_id"));
            if(json.asModal("alert") != null) {
                // Statistics are counted only when both extras and the alert object inside it are
                // present.
                StateReport.count(stats);

                if(json.optInt("mode") == 1) {
                    CoreActivity main = CoreActivity.getActivity(-1);
                    if(main == null || main.baseLayout == null) {
                        // reset returns reading to the top level. With no usable activity, the
                        // caller gets talk set to true and starts the main screen.
                        json.reset(); json.put("talk", true);
                        return json;
                    }
                    // A running AlertActivity gets the new alert posted to its front, and the
                    // caller shows nothing.
                    if (main instanceof AlertActivity) { //已经触发过对话框
                        AlertActivity aa = (AlertActivity) main;
                        json.reset();
                        aa.baseLayout.postToFront(json.toString(), null);
                        return null;
                    }
                    else if (!(main instanceof TalkActivity)) {
                        Object isOpen = json.remove("open");
                        // Without an open key, an alert older than ttl is returned unhandled for a
                        // plain notice. The default ttl is 600000 ms; for example, a time 11
                        // minutes old is expired.
                        if (isOpen == null) {
                            long tm = json.optLong("time");
                            long ttl = json.optLong("ttl", 600000);
                            if (System.currentTimeMillis() - tm > ttl) {
                                json.reset();
                                return json;
                            }
                        }

                        // style is read inside view before reset, so the whole top-level message
                        // becomes the page extra. Style 0 opens the full page; any other style
                        // opens the pop-up page.
                        if (json.asModal("view") != null) {
                            int style = json.optInt("style");
                            json.reset();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                setPendingCache(json, 3);
                            if(style == 0) startAlert(main, json);
                            else startAlertPop(main, json);
                            return null;
                        }
                        String url = json.optString("url");
                        if (url != null) {
                            json.reset();
                            AssistUtil.openExtUrl(main.baseLayout.getWebParent(), main, url);
                            return null;
                        }
                    }
                }
                json.pop(); //退出alert
            }
            json.pop(); //退出extras
        }
        return json;
    }

    //后台保底拉活，清缓存
    public static final boolean PENDING_FULL = true;
    public static final int PENDING_CHANNEL = 0xff;
    /**
     * Matches the API level of Build.VERSION_CODES.Q; below it, isPendingForce always allows a
     * start.
     */
    public static final int PENDING_VERSION = 29;
    public static long PENDING_FORCE;
    private static String PENDING_TITLE, PENDING_CONTENT;
    /**
     * Type 1 sets the invitation text only when inviterName exists at the top level. Type 2 clears
     * both fields and then reads inviterName inside extras. Type 3 just clears them. Any other
     * type copies title and content. setPendingIntent replaces null fields with defaults.
     */
    public static void setPendingCache(JsonModal json, int type) {
        if(type == 1) {
            String invite = json.optString("inviterName");
            if (invite != null){ //音视频
                PENDING_TITLE = null;
                PENDING_CONTENT = "视频通话邀请：" + invite;
            }
        }
        else if(type == 2) {
            PENDING_TITLE = null;
            PENDING_CONTENT = null;
            if(json.asModal("extras") != null){
                String invite = json.optString("inviterName");
                if (invite != null)
                    PENDING_CONTENT = "视频通话邀请：" + invite;
                json.pop();
            }
        }
        else if(type == 3) {
            PENDING_TITLE = null;
            PENDING_CONTENT = null;
        }
        else {
            PENDING_TITLE = json.optString("title");
            String content = json.optString("content");
            PENDING_CONTENT = content;
        }
    }
    public static boolean isPendingForce() {
        if(PENDING_FORCE != 0) {
            long current = System.currentTimeMillis();
            // The stamp is used once: it is cleared whether or not it is inside the 10-second
            // window. For example, a stamp 4 s old returns true, and one 15 s old falls back to
            // the SDK check.
            if(current - PENDING_FORCE < 10000) {
                Logger.t("XG", "pending force to start", Logger.LEVEL_WARN);
                PENDING_FORCE = 0;
                return true;
            }
            PENDING_FORCE = 0;
        }
        return Build.VERSION.SDK_INT < PENDING_VERSION ;
    }
    public static void setPendingIntent(JsonModal json, int type) {
        // All values go into a nested pending object. Type 240 uses the notification defaults, and
        // any other type uses the call defaults.
        json.push("pending", false); //Key-value to Intent extras
        String title, content; int badge;
        title = PENDING_TITLE; content = PENDING_CONTENT;
        if(type == 240) {
            if (title == null) title = "通知";
            if (content == null) content = "您有新的通知，请打开查看";
        }
        else {
            if (title == null) title = "通话";
            if (content == null) content = "您有新的通话，请打开查看";
        }
        badge = NoticeUtil.getBadge();
        json.put("title", title);
        json.put("content", content);
        json.put("badge", badge);
        json.put("channel", PENDING_CHANNEL);
        json.put("full", PENDING_FULL);
        // Id 3 is also the id that cancelPendingIntent cancels.
        json.put("id", 3);
        AppPending.needLockExpired();
        json.pop();
        AppPending.register();
    }
    public static void cancelPendingIntent() {
        // The shown notification is cancelled only while AppPending reports its lock.
        boolean isLock = AppPending.isLock();
        if (isLock) {
            CoreActivity main = CoreActivity.getActivity(0);
            AppUtil.cancelNotification(main, 3);
        }
    }

    //单独安装的其它应用 ( hybridAppId 存在 )
    private static boolean checkHybridApp(Context context, String message) {
        if (message == null)
            return false;
        boolean isInvitation = false;
        String dstAppId = null;
        JsonModal jsonModal = new JsonModal(message);
        // Only ctype 2000 counts as an invitation. For it, dstAppId is read from the extras nested
        // inside extras, and the message is saved under a key built from that id. Non-init
        // invitations end here, returning true.
        if (jsonModal.optInt("ctype") == 2000)
            isInvitation = true;
        if (isInvitation) {
            if (jsonModal.asModal("extras") != null) {
                if (jsonModal.asModal("extras") != null) {
                    dstAppId = jsonModal.optString("dstAppId");
                    jsonModal.pop();
                }
                if (dstAppId != null) {
                    String key = String.format("hybrid_app_rtc_%s", dstAppId);
                    CoreActivity.setAppShared(key, jsonModal.clone());
                    if (!TextUtils.equals(jsonModal.optString("type"), "init")) {
                        jsonModal.pop();
                        return true;
                    }
                }
                jsonModal.pop();
            }
        }
        else {
            // For other messages, dstAppId is read directly from the top-level extras.
            if (jsonModal.asModal("extras") != null) {
                dstAppId = jsonModal.optString("dstAppId");
                jsonModal.pop();
            }
        }
        if (dstAppId != null) {
            // The JSON text is captured before the default title and content are added, so the
            // hybrid app receives the message as it arrived.
            String pushMsg = jsonModal.toString();
            if (isInvitation) { //默认提示
                jsonModal.put("title", "通话");
                String content = "您有新的通话，请打开查看";
                if (jsonModal.asModal("extras") != null) {
                    String invite = jsonModal.optString("inviterName");
                    if (invite != null)
                        content = "视频通话邀请：" + invite;
                    jsonModal.pop();
                }
                jsonModal.put("content", content);
            }
            if (!jsonModal.exist("title"))
                jsonModal.put("title", "通知");
            if (!jsonModal.exist("content"))
                jsonModal.put("content", "您有新的通知，请打开查看");
            jsonModal.push("extras", false);
            jsonModal.put("hybridAppId", dstAppId);
            jsonModal.put("push", pushMsg);
            jsonModal.pop();
            if (isInvitation) {
                CoreActivity main = CoreActivity.getActivity(-1);
                // The && binds first: the main screen is started when the app is in the background
                // on Q or above, or when there is no usable activity. Otherwise the hybrid app is
                // opened in the current web view.
                if (!AppState.isFront() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || main == null || main.baseLayout == null)
                    AssistUtil.startMain(context,jsonModal.toString());
                else
                    AssistUtil.openHybridApp(main.baseLayout.getWebParent(), main, dstAppId);
            } else {
                ChatHandler.showGhost(context, jsonModal, false, 0,0);
            }
            return true;
        }
        return false;
    }
}
