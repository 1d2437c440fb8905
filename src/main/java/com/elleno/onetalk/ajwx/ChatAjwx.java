/*
 * Handlers called from the web layer for chat features, each taking a WebCoreView or CoreActivity,
 * a JsonModal request and an AjwxTask, and returning either a JsonModal or a string shaped as a
 * small JSON array such as "[0]". Chat list work goes through ChatListUtil and ChatHandler with
 * the CoreInfo from core.main.getSetting(). Server calls go through getMainHttp() with endpoint
 * keys like "chat.find". Many handlers remove routing keys from reqData first so that only the
 * remaining keys become query parameters or request body. RTC preferences are stored per user
 * under "_rtc_*" keys.
 */
package com.elleno.onetalk.ajwx;

import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.HwMdm;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.WebCallManager;
import com.elleno.social.ChatListUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.net.URLConnection;

/**
 * 对话
 */

@SuppressWarnings("unused")
public class ChatAjwx {

    // 调用到 WebView
    public Object callOnWeb(WebCoreView core, JsonModal reqData, AjwxTask task) {
        // The request is handed unchanged to the WebCallManager singleton, and the task argument
        // is not used.
        return WebCallManager.getInstance().call(core, reqData);
    }

    // 返回聊天列表，支持 check
    public Object list(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        // A null request is accepted here and means check = false.
        boolean check = reqData != null && reqData.optBoolean("check");
        return ChatListUtil.getChats(act, coreInfo, check);
    }

    // 创建聊天
    public Object create(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        // Every key of the request becomes a parameter, so reqData must not be null.
        String[] params = LangUtil.toParams(reqData.toGeneric());
        return ChatListUtil.createChat(act, coreInfo, params);
    }

    // 添加群成员，可转发选中的记录
    public Object add(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreActivity act = core.main;

        // "record" and "chat_id" are removed before toParams so they are not sent as member
        // parameters. Only a real Boolean true enables forwarding, so a string "true" does not.
        Object flag = reqData.remove("record");
        boolean record = Boolean.TRUE.equals(flag);
        String chat_id = (String)reqData.remove("chat_id");
        String[] params = LangUtil.toParams(reqData.toGeneric());
        // The path is chat_id followed by "/member?" and the remaining keys, and it is POSTed
        // through the "chat.find" endpoint.
        String url = NetA2Mapper.formatUrl(chat_id + "/member?", params);
        NetReqParam para = new NetReqParam("POST", null);

        int code = act.getMainHttp().reqCode("chat.find", new String[]{url}, para, NetClient.AUXI_TEXT);

        // Forwarding happens only when the member request returned 0. The shared "selected_record"
        // is stamped with the current uid as "from", packed for chat_id, and sent to "user/" plus
        // the still-present "members" value.
        if(code == 0 && record) { //发送转发记录到群聊
            JsonModal rs = (JsonModal)act.getShared("selected_record", false);
            if (rs != null)
            {
                rs.put("from", ((CoreInfo)act.getSetting()).getUid());
                byte[] bodyData = ChatUtil.toPayload(chat_id, rs);
                ChatUtil.send("user/"+reqData.optString("members"), bodyData);
            }
        }

        // The code is returned as a one-element array string, for example 0 becomes "[0]".
        return "[" + code + "]";
    }

    // 删除聊天
    public Object delete(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        String chat_id = reqData.getString("chat_id");
        int code = ChatListUtil.deleteChat(act, coreInfo, chat_id);

        return "[" + code + "]";
    }

    // 聊天解散
    public Object dismiss(WebCoreView core, JsonModal reqData, AjwxTask task) {

        CoreActivity act = core.main;

        String chat_id = reqData.getString("chat_id");
        int code = ChatListUtil.dismissChat(act, chat_id);

        return "[" + code + "]";
    }

    // 支持 detail，可按 uid 查询
    public Object find(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        // Removing chat_id leaves only the options. A chat_id lookup takes priority over uid, and
        // null is returned when neither is present.
        String chat_id = (String)reqData.remove("chat_id");
        if (chat_id != null) {
            return ChatListUtil.getChat(act, coreInfo, chat_id, reqData.optBoolean("detail"));
        }
        String uid = reqData.optString("uid");
        if (uid != null) {
            return ChatListUtil.getChatForUid(act, coreInfo, uid);
        }

        return null;
    }

    // 仅查询本地，不做网络访问
    public Object findLocal(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();

        // The stored chat list is loaded only when CoreInfo holds none yet, and a null load result
        // is not written back, so later lookups read the cache.
        if (coreInfo.getUserChats() == null) {
            JsonModal chats = ChatListUtil.loadChats(core.main, coreInfo);
            if (chats != null) {
                coreInfo.setUserChats(chats);
            }
        }

        String chat_id = (String)reqData.remove("chat_id");
        if (chat_id != null) {
            return coreInfo.getChat(chat_id);
        }
        String uid = reqData.optString("uid");
        if (uid != null) {
            return coreInfo.getChatForUid(uid);
        }

        return null;
    }

    // 可返回联系人列表或uid列表；支持 detail
    public Object members(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        String chat_id = (String)reqData.remove("chat_id");
        // When the chat cannot be found the caller gets an empty array string "[]" rather than
        // null.
        JsonModal chat = ChatListUtil.getChat(act, coreInfo, chat_id, reqData.optBoolean("check"));
        if (chat == null) {
            return "[]";
        }
        boolean detail = reqData.optBoolean("detail");
        // ofModal enters the "member" node and is balanced by the pop after the result is built.
        // "member" can be a single object, which is treated as one member, or an array.
        chat.ofModal("member");

        JsonModal ret;

        if (chat.isObject()) {
            ret = new JsonModal(true);

            String uid = chat.getString("uid");
            if (detail) {
                // With detail, the member uid is replaced by the contact record from CoreInfo.
                // Without it, the raw member object is wrapped in the new array.
                ret.put(coreInfo.getContact(uid));
            } else {
                ret.putNotCast(chat.toGeneric());
            }
        }
        else if (detail) {
            ret = new JsonModal(true);

            for (int i = 0, z = chat.length(); i < z; i++) {
                // Each ofModal(i) is matched by pop, so the cursor is back on the member array
                // before the next index is read.
                chat.ofModal(i);

                String uid = chat.getString("uid");
                ret.put(coreInfo.getContact(uid));

                chat.pop();
            }
        }
        else {
            // The clone is taken while the cursor still sits on the member array, which is why it
            // comes before the final pop.
            ret = chat.clone();
        }

        chat.pop();
        return ret;
    }

    public Object config(WebCoreView core, JsonModal reqData, AjwxTask task) {
        // Both keys are removed so the rest of reqData becomes the PUT body. A type is appended as
        // a query, for example chat_id "c1" and type 2 give "c1?chatType=2".
        Object cid =reqData.remove("chat_id");
        Object ctype = reqData.remove("type");
        if(ctype != null) {
            cid = cid.toString() + "?chatType=" + ctype;
        }
        Object[] url = new Object[]{cid};
        int code = core.main.getMainHttp().reqCode("chat.find", url, new NetReqBody("PUT", reqData), NetClient.AUXI_TEXT);

        return "[" + code + "]";
    }

    // 清除单个或全部聊天记录
    public Object clear(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();

        // With no chat_id, every chat record is cleared.
        String chat_id = reqData.optString("chat_id");

        return "[" + ((chat_id != null)
                ? ChatHandler.clearChat(coreInfo, chat_id)
                : ChatHandler.clearAllChats(coreInfo)) + "]";
    }

    // 支持 check 和 filter
    public Object filter(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        // check is read before reqData may be nulled below. Without a "filter" entry the whole
        // request is dropped, so filterChatList receives null.
        boolean check = reqData != null && reqData.optBoolean("check");
        if (reqData != null) {
            JsonModal filter = reqData.asModal("filter");
            if (filter == null) reqData = null;
        }

        JsonModal chats = ChatListUtil.getChats(act, coreInfo, check);
        // If a checked fetch returns nothing, the chats already cached in CoreInfo are used
        // instead.
        if (chats == null && check) {
            chats = coreInfo.getUserChats();
        }

        if (chats == null) return null;
        if (chats.length() == 0) {
            // An empty list is returned as is, except when the request is present and its "count"
            // reads as 0, in which case the result is null.
            if (reqData != null && reqData.optInt("count") == 0) {
                return null;
            }
            return chats;
        }

        String uid = coreInfo.getUid();
        return ChatHandler.filterChatList(uid, chats, reqData);
    }

    // 根据 type 返回分组，支持 check
    public Object group(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        boolean check = reqData != null && reqData.optBoolean("check");
        JsonModal chats = ChatListUtil.getChats(act, coreInfo, check);
        if (chats == null || chats.length() == 0) {
            return chats;
        }

        // Type defaults to 0 when there is no request. 0 gives group chats, a non-zero type with
        // "bot" gives bot chats, and any other type groups by that type.
        int type = reqData != null
                ? reqData.optInt("type")
                : 0;

        if (type == 0) { // 群聊分组
            return ChatHandler.filterChatGroup(chats);
        }
        else if (reqData != null && reqData.optBoolean("bot")) { // 机器人
            return ChatHandler.filterChatBot(chats, reqData.optBoolean("detail"));
        }

        return ChatHandler.filterChatGroup(chats, type); // 按类型分组
    }

    // 消息发送到多个用户或群
    public Object send(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreActivity act = core.main;

        // "uid" is a comma list, so "a,b" gives two targets. With several targets the request is
        // snapshotted as text and rebuilt after each send, so each recipient gets a fresh copy
        // instead of the object the previous call received.
        String[] chats = ((String)reqData.remove("uid")).split(",");
        String report = null; boolean dataClone = chats.length > 1;
        if (dataClone) report = reqData.toString();

        Integer mode = (Integer)reqData.remove("mode");
        // Mode absent or 0 sends to users and 1 sends to chats. Any other mode sends nothing and
        // still returns "[1]".
        if (mode == null || mode == 0) {
            for (String chat : chats) {
                ChatHandler.sendToUser(act, chat, reqData);
                if (report != null) reqData = new JsonModal(report);
            }
        }
        else if (mode == 1) {
            for (String chat : chats) {
                ChatHandler.sendToChat(act, chat, reqData);
                if (report != null) reqData = new JsonModal(report);
            }
        }
        else if (mode == 2) {
            String chatlist = (String)reqData.remove("chat");
            String[] ls = chatlist.split(",");
            for (int i = 0; i < chats.length; i++) {
                // The comma list in "chat" is paired by index with the uids, for example uid "a,b"
                // with chat "3,5" sends (a,3) then (b,5).
                ChatHandler.sendToChat(act, chats[i], Integer.parseInt(ls[i]), reqData);
                if (report != null) reqData = new JsonModal(report);
            }
        }

        return "[1]";
    }

    // 发起或加入语音通话
    public Object talk(WebCoreView core, JsonModal reqData, AjwxTask task) {
        String module = reqData.optString("module");
        // Any module other than "webrtc" is handed to a third-party call, and a missing module
        // falls through to the WebRTC path.
        if (module != null && !module.equals("webrtc")) {
            RtcUtil.callThird(module, reqData);
            return "[1]";
        }

        if (reqData.exist("subsid")) {
            // The joining key is "sid@subsid". The mode is read from inside "extras" only when
            // that node exists, and pop then leaves it.
            String user = reqData.optString("sid") + "@" + reqData.optString("subsid");

            int mode = 0;
            if (reqData.asModal("extras") != null) {
                mode = reqData.optInt("mode");
                reqData.pop();
            }

            int status = RtcUtil.isJoining(user, RtcUtil.getJoiningList(reqData), mode);
            // -1 rejects the join with "[0]", 1 skips message processing, and every other status
            // passes the request to procMessage.
            if (status == -1) {
                return "[0]";
            }
            if (status != 1) {
                RtcUtil.procMessage(reqData);
            }
        }
        else if (RtcUtil.isTalking()) {
            // Without "subsid", a new call is refused with "[0]" while one is already active.
            return "[0]";
        }
        else {
            RtcUtil.open(core, reqData);
        }

        return "[1]";
    }

    // 发起重连
    public Object retry(WebCoreView core, JsonModal reqData, AjwxTask task) {
        // MQTT is checked before RTC, and "[1]" is returned regardless of the outcome.
        MqttUtil.check();
        RtcUtil.check();
        return "[1]";
    }

    // 获取或设置音视频参数
    public Object setRtc(WebCoreView core, JsonModal reqData, AjwxTask task) {
        if (reqData == null) {
            // A null request reads the current settings. "doze" reports whether the device runs
            // Android 6.0 (API 23) or later, where battery-optimization exemptions exist.
            JsonModal rs = new JsonModal(false);
            rs.put("front", RtcUtil.RTC_FRONT);
            rs.put("video", RtcUtil.RTC_VIDEO);
            rs.put("rotate", RtcUtil.RTC_ROTATE);
            rs.put("ring", RtcUtil.isAlertRing());
            rs.put("vibrator", RtcUtil.isAlertVibrator());
            rs.put("keep", RtcUtil.isKeepService());
            rs.put("alert", RtcUtil.isAlertOffline());
            rs.put("rtcp", RtcUtil.isFixRtcpFb());
            rs.put("wake", RtcUtil.isWakeOffline());
            rs.put("mixed", RtcUtil.isMixedNetwrok());
            rs.put("doze", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
            rs.put("third", RtcUtil.RTC_THIRD);
            rs.put("gainLevel", RtcUtil.RTC_GAIN_LEVEL);
            return rs;
        }

        // Only the first matching key is applied per call because of the else-if chain, and each
        // change is committed to the current user's editor at once.
        if (reqData.exist("front")) {
            RtcUtil.RTC_FRONT = reqData.optBoolean("front");
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_front", RtcUtil.RTC_FRONT ? "1" : "0").commit();
        }
        else if (reqData.exist("video")) {
            RtcUtil.setVideo(reqData.optInt("video"));
            CoreInfo coreInfo = core.main.getSetting();
            // The video setting is persisted as the original request string under "_rtc_video2".
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_video2", reqData.optString("video")).commit();
        }
        else if (reqData.exist("rotate")) {
            RtcUtil.RTC_ROTATE = reqData.optBoolean("rotate");
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_rotate", RtcUtil.RTC_ROTATE ? "1" : "0").commit();
        }
        else if (reqData.exist("ring")) {
            RtcUtil.setAlertRing(reqData.optBoolean("ring"));
            CoreInfo coreInfo = core.main.getSetting();
            // Ring and vibrator are stored together as the combined RTC_ALERT value, read after
            // the setter ran.
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_alert", String.valueOf(RtcUtil.RTC_ALERT)).commit();
        }
        else if (reqData.exist("vibrator")) {
            RtcUtil.setAlertVibrator(reqData.optBoolean("vibrator"));
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_alert", String.valueOf(RtcUtil.RTC_ALERT)).commit();
        }
        else if (reqData.exist("keep")) {
            RtcUtil.setKeepService(reqData.optBoolean("keep"));
            CoreInfo coreInfo = core.main.getSetting();
            // keep, alert, rtcp, wake and mixed all persist the same combined RTC_EXTRA value
            // under "_rtc_extra".
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
        }
        else if (reqData.exist("alert")) {
            RtcUtil.setAlertOffline(reqData.optBoolean("alert"));
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
        }
        else if (reqData.exist("rtcp")) {
            RtcUtil.setFixRtcpFb(reqData.optBoolean("rtcp"));
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
        }
        else if (reqData.exist("wake")) {
            RtcUtil.setWakeOffline(reqData.optBoolean("wake"));
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
        }
        else if (reqData.exist("mixed")) {
            RtcUtil.setMixedNetwork(reqData.optBoolean("mixed"));
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
        }
        else if (reqData.exist("third")) {
            RtcUtil.RTC_THIRD = reqData.optInt("third");
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_third", String.valueOf(RtcUtil.RTC_THIRD)).commit();
        }
        else if (reqData.exist("gainLevel")) {
            RtcUtil.RTC_GAIN_LEVEL = reqData.optInt("gainLevel");
            CoreInfo coreInfo = core.main.getSetting();
            core.main.getUserEdit(coreInfo.getUid()).putString("_rtc_gain_level", String.valueOf(RtcUtil.RTC_GAIN_LEVEL)).commit();
        }

        return "[1]";
    }

    public Object getDoze(WebCoreView core, JsonModal reqData, AjwxTask task) {
        boolean retry = reqData != null && reqData.optBoolean("fit");
        if (retry) {
            // With "fit", the boolean from HwMdm.canShow is concatenated, giving "[true]" or
            // "[false]". Otherwise the result is "[1]" when battery optimizations are ignored and
            // null when they are not.
            return "[" + HwMdm.canShow(core.main, 1) + "]";
        }

        boolean ret = RtcUtil.isIgnoringBatteryOptimizations(core.main);
        return ret ? "[1]" : null;
    }

    public Object setDoze(WebCoreView core, JsonModal reqData, AjwxTask task) {
        // A null request counts as "fit". When the statement can be shown, it is displayed and
        // "[2]" is returned, otherwise the exemption request decides between "[1]" and null.
        boolean retry = reqData == null || reqData.optBoolean("fit");
        if (retry && HwMdm.canShow(core.main, 1)) {
            HwMdm.showStatement(core.main);
            return "[2]";
        }

        boolean ret = RtcUtil.setIgnoringBatteryOptimizations(core.main);
        return ret ? "[1]" : null;
    }

    // 自动启动设置
    public Object setAuto(WebCoreView core, JsonModal reqData, AjwxTask task) {
        boolean retry = reqData == null || reqData.optBoolean("fit");
        boolean ret = retry && AssistUtil.showAutostart(core.main);

        // "[2]" means the autostart screen was shown. Otherwise the solution URL comes back as a
        // quoted second element, as "[1,'<url>']".
        return ret ? "[2]" : "[1,'"+ AssistUtil.getSolutionUrl() +"']";
    }

    public Object createIfNotExist(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        String uid = reqData.getString("uid");
        String chat = ChatListUtil.getChatIdForUid(act, coreInfo, uid);

        if (chat == null) {
            JsonModal rs = new JsonModal(false);
            // The chat is created with type 0 and the new chat_id is written into rs. A non-zero
            // result is returned unquoted, so the caller can tell an error code like "[3]" from a
            // quoted id like "[\"c1\"]".
            int ret = ChatListUtil.createChat(act, coreInfo, 0, uid, rs);
            if (ret != 0) return "[" + ret + "]"; // 不加引号

            chat = rs.getString("chat_id");
        }

        return "[\"" + chat + "\"]";
    }

    // 返回过滤后的聊天列表和群聊分组
    public Object join(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        CoreActivity act = core.main;

        // The list is fetched without a check, and both filtered views are joined through their
        // text form into "[alone,group]".
        JsonModal chats = ChatListUtil.getChats(act, coreInfo, false);
        JsonModal alone = ChatHandler.filterChatList(coreInfo.getUid(), chats, reqData);
        JsonModal group = ChatHandler.filterChatGroup(chats);

        return "[" + alone + "," + group + "]";
    }

    // 语音识别
    public Object predict(CoreActivity act, JsonModal reqData, AjwxTask task) {
        // "path" is removed so it is not sent as a parameter. The content type is guessed from the
        // file name and falls back to application/octet-stream, and the file itself is the POST
        // body.
        File file = new File((String)reqData.remove("path"));

        String type = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
        if (type == null) {
            type = "application/octet-stream";
        }

        String[] params = LangUtil.toParams(reqData.toGeneric());
        NetReqBody body = new NetReqBody("POST", file, type);

        return act.getMainHttp().reqModal("speech.predict", params, body);
    }

    // 发起会议
    public Object meeting(CoreActivity act, JsonModal reqData, AjwxTask task) {
        String chat_id = (String)reqData.remove("chatId");
        String[] params = LangUtil.toParams(reqData.toGeneric());
        // chatId is removed, the remaining keys are appended after "/meeting?", and the URL is
        // sent with PUT through the "chat.find" endpoint.
        String url = NetA2Mapper.formatUrl(chat_id+"/meeting?", params);
        return act.getMainHttp().reqModal("chat.find", new Object[]{url}, new NetReqParam("PUT"));
    }

    public Object meetingStatus(CoreActivity act, JsonModal reqData, AjwxTask task) {
        String chat_id = reqData.optString("chatId");
        // The status is read with a GET on chatId followed by "/meeting", with no extra
        // parameters.
        String url = chat_id+"/meeting";
        return act.getMainHttp().reqModal("chat.find", new String[]{url}, new NetReqParam("GET"));
    }

    // 面对面群协商
    public Object face(CoreActivity act, JsonModal reqData, AjwxTask task) {
        String[] params = LangUtil.toParams(reqData.toGeneric());
        // Every request key is sent as a parameter of a POST to "chat.face".
        return act.getMainHttp().reqModal("chat.face", params, new NetReqParam("POST", null));
    }

    // 设为已读，可指定 chatId
    public Object setRead(WebCoreView core, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = core.main.getSetting();
        // Without a request or chatId, every chat of the current user is marked read.
        String chat_id = reqData != null ? reqData.optString("chatId") : null;
        if (chat_id != null) {
            ChatUtil.setRead(coreInfo.getUid(), chat_id);
        }
        else {
            ChatUtil.setRead(coreInfo.getUid());
        }
        return "[1]";
    }

    // 预加载所有聊天列表
    public Object preload(CoreActivity act, JsonModal reqData, AjwxTask task) {
        CoreInfo coreInfo = act.getSetting();

        // This uses the same lazy load as findLocal, fills the cache only when it is empty, and
        // always returns "[1]".
        if (coreInfo.getUserChats() == null) {
            JsonModal chats = ChatListUtil.loadChats(act, coreInfo);
            if (chats != null) {
                coreInfo.setUserChats(chats);
            }
        }

        return "[1]";
    }

}
