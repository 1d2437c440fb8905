/*
 * Each public method takes a host (a WebCoreView or a CoreActivity), a JsonModal of arguments and
 * a task, and turns the arguments into a request on the main HTTP client or into local notice,
 * badge, card and page actions. Several methods remove keys such as eid, id or invitation from the
 * caller's modal before the remaining keys become query pairs through LangUtil.toParams, so the
 * caller sees its modal changed. Results are a reply modal, an int code, or a string in brackets
 * such as "[0]". The class has no fields: badge counts, notice settings and unread totals live in
 * NoticeUtil, ChatHandler, BadgeUtil, user preferences and a per-user cache file.
 */
package com.elleno.onetalk.ajwx;

import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AppPending;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.NotificationCard;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.social.NoticeUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.BadgeUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 消息推送相关通讯事件的处理器；
 */
public class NoticeAjwx {

    /**
     * Chooses one of three paths by the type argument: no type syncs the badge, "*" syncs all
     * notice kinds to the server, and any other value is a numeric kind whose messages are listed.
     * The launcher badge is refreshed on every path except paging from a given message id.
     */
    public Object list(WebCoreView local, JsonModal param, AjwxTask task) {
        String type = null;
        if(param != null) {
            type = param.optString("type");
        }
        Object res = null;
        if (type == null) {
            /**
             * 同步角标数并更新到桌面图标
             */
            int badge = NoticeUtil.syncBadge(local.main);
            BadgeUtil.setBadge(local.main, badge);
            // The badge goes back as a one-element array string, so a count of 3 returns "[3]".
            res = "["+badge+"]";
        }
        else if(type.equals("*")) {
            /**
             * 同步所有类型到中心服务器
             */
            res = NoticeUtil.syncServer(local.main);
            // A sync that returns nothing still answers with an empty array string.
            if(res == null) res = "[]";
            BadgeUtil.setBadge(local.main, NoticeUtil.getBadge());
        }
        else {
            /**
             * 列出指定类型的消息
             */
            Integer kind = Integer.parseInt(type);
            String fromId = param.optString("from");
            String count = param.optString("count");
            // With no from id, the server sync runs before listing so the list and the badge
            // reflect fresh data.
            if(fromId == null){
                NoticeUtil.syncServer(local.main);/*执行一次服务同步操作*/
                res = NoticeUtil.listAll(kind,null,count);
                BadgeUtil.setBadge(local.main, NoticeUtil.getBadge());
            }
            else if(fromId.equals("0")) {
                res = NoticeUtil.listAll(kind,null,count);
                int badge = NoticeUtil.syncBadge(local.main);
                BadgeUtil.setBadge(local.main, badge);
            }
            else res = NoticeUtil.listAll(kind,fromId,count);
        }
        return res;
    }

    /**
     * Uses the badge argument when a modal is given and the locally held badge otherwise, then
     * PUTs it to notice.badge. It returns that total, or null when reqData reports -1.
     */
    public Object syncBadge(CoreActivity local, JsonModal param, AjwxTask task) {
        int total = 0;
        if(param != null)
            total = param.optInt("badge");
        else total = NoticeUtil.getBadge();
        JsonModal data = new JsonModal(false);
        NetReqParam reqp = new NetReqParam("PUT", null);
        int ver = local.getMainHttp().reqData("notice.badge", new String[]{
                "badge", String.valueOf(total)}, reqp, data);
        return (ver != -1 ? total : null);
    }

    /**
     * With no arguments it returns every notice type setting from the server. A string mtype is
     * stored only on the device, and any other modal is PUT to notice.config.
     */
    public Object config(WebCoreView local, JsonModal param, AjwxTask task) {
        if(param == null) {
            /**
             * 取所有的类型配置
             */
            return local.main.getMainHttp().reqObject(
                    "notice.configs", null, null);
        }
        // An absent or non-string mtype skips the local branch and falls through to the server
        // update below.
        Object ntype = param.opt("mtype");
        if(ntype instanceof String) {
            // A pushFlag of 2 stores "0" and every other value stores "1", under the mtype key in
            // the current user's preferences.
            String state = ((param.optInt("pushFlag") == 2) ? "0" : "1");
            CoreInfo cinf = local.main.getSetting();
            local.main.getUserEdit(cinf.getUid()).putString(ntype.toString(), state).commit();
            // Two keys also update ChatHandler at once, so the change takes effect without waiting
            // for the preferences to be read again.
            if(ntype.equals("notice_chat"))
                ChatHandler.setNoticeChat(state.equals("1"));
            else if(ntype.equals("chat_prime"))
                ChatHandler.SHOW_CHAT_PRIME = state.equals("1");
            return "[0]";
        }
        /**
         * 设置某种类型的配置
         */
        String[] params = LangUtil.toParams(param.toGeneric());
        int code = local.main.getMainHttp().reqCode("notice.config", params, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    /**
     * Same endpoint and call as listEvent.
     */
    public Object recent(WebCoreView local, JsonModal param, AjwxTask task) {
        String[] pa = null;
        if(param != null)
            pa = LangUtil.toParams(param.toGeneric());
        return local.main.getMainHttp().reqObject("notice.listEvent", null, pa);
    }

    public Object search(WebCoreView local, JsonModal param, AjwxTask task) {
        String[] pa = LangUtil.toParams(param.toGeneric());
        return local.main.getMainHttp().reqModal("notice.search", null, pa);
    }

    /**
     * The id is removed first so it goes into the path and not the query; when no other keys
     * remain, no query is sent.
     */
    public Object entry(WebCoreView local, JsonModal param, AjwxTask task) {
        String id = (String) param.remove("id");
        String[] pa = null;
        if(param.length() > 0)
            pa = LangUtil.toParams(param.toGeneric());
        return local.main.getMainHttp().reqModal("notice.entry", new Object[]{id},pa);
    }

    /**
     * With no task it fetches the first five topics and stores them in the settings as the pager,
     * returning null. With a task it passes the arguments straight to notice.topics and returns
     * the reply.
     */
    public Object topics(WebCoreView local, JsonModal param, AjwxTask task) {
        if(task == null){
            CoreInfo info = local.main.getSetting();
            String[] p = {"from", "0", "count", "5"};
            JsonModal data = local.main.getMainHttp().reqModal("notice.topics", null, p);
            // A failed request, a reply without a topic member, or an empty one stores the default
            // pager instead, so setPager never receives null.
            if(data == null || data.asModal("topic") == null || data.length() == 0)
                data = info.getDefaultPager();
            info.setPager(data);
            return null;
        }
        String[] pa = LangUtil.toParams(param.toGeneric());
        return local.main.getMainHttp().reqModal("notice.topics", null, pa);
    }

    /**
     * The params member is taken out as the request body, and the remaining keys become the query.
     */
    public Object createEvent(CoreActivity local, JsonModal param, AjwxTask task) {
        Object body = param.remove("params");
        String[] pa = LangUtil.toParams(param.toGeneric());
        NetReqBody req = new NetReqBody("POST", body, (body != null ? null : "application/json"));
        return local.getMainHttp().reqModal("notice.createEvent", pa, req);
    }

    public Object event(CoreActivity local, JsonModal param, AjwxTask task) {
        String id = (String) param.remove("eid");
        return local.getMainHttp().reqModal("notice.findEvent", new String[]{id}, null);
    }

    /**
     * The meeting lookup uses the same id and runs only when the event was found. Its reply is
     * stored under meetingStatus even when it is null.
     */
    public Object eventAndMeeting(CoreActivity local, JsonModal param, AjwxTask task) {
        String id = (String) param.remove("eid");
        JsonModal res = local.getMainHttp().reqModal("notice.findEvent", new String[]{id}, null);
        if(res != null) {
            JsonModal minr = local.getMainHttp().reqModal("rtc.meeting", new String[]{id}, null);
            res.putNotCast("meetingStatus", minr);
        }
        return res;
    }

    /**
     * The invitation is taken out before the length check, so a modal holding only an invitation
     * skips the event PUT and leaves code at 0. The invitation POST then runs only if the PUT did
     * not fail. The result is 0 when there is nothing to send.
     */
    public Object modifyEvent(CoreActivity local, JsonModal param, AjwxTask task) {
        Object inv = param.remove("invitation");
        int code = 0;
        if(param.length() > 0) {
            Object id = param.remove("eid");
            NetReqBody req = new NetReqBody("PUT", param);
            code = local.getMainHttp().reqCode("notice.findEvent", new Object[]{id}, req, NetClient.AUXI_TEXT);
        }
        if(code == 0 && inv != null) {
            String[] pa = LangUtil.toParams(inv);
            NetReqParam req = new NetReqParam("POST");
            code = local.getMainHttp().reqCode("notice.invitation", pa, req, NetClient.AUXI_TEXT);
        }
        return code;
    }

    /**
     * Sends the rest of the modal as the PUT body and wraps the code in brackets for the web side,
     * unlike the activity overload, which returns the bare int.
     */
    public Object modifyEvent(WebCoreView local, JsonModal param, AjwxTask task) {
        Object id = param.remove("eid");
        NetReqBody req = new NetReqBody("PUT", param);
        int code = local.main.getMainHttp().reqCode("notice.findEvent", new Object[]{id}, req, NetClient.AUXI_TEXT);
        return "["+ code +"]";
    }

    public Object deleteEvent(CoreActivity local, JsonModal param, AjwxTask task) {
        Object id = param.remove("eid");
        NetReqParam req = new NetReqParam("DELETE");
        return local.getMainHttp().reqCode("notice.findEvent", new Object[]{id}, req, NetClient.AUXI_TEXT);
    }

    public Object listEvent(WebCoreView local, JsonModal param, AjwxTask task) {
        String[] pa = null;
        if(param != null)
            pa = LangUtil.toParams(param.toGeneric());
        return local.main.getMainHttp().reqObject("notice.listEvent", null, pa);
    }

    /**
     * Builds a path of the form eid/status?query from the remaining keys and passes it as the
     * single path argument of notice.findEvent with a PUT.
     */
    public Object setStatus(WebCoreView local, JsonModal param, AjwxTask task) {
        String eid = (String) param.remove("eid");
        String[] pa = LangUtil.toParams(param.toGeneric());
        String urls = NetA2Mapper.formatUrl(eid + "/status?", pa);
        int code = local.main.getMainHttp().reqCode("notice.findEvent",
                new Object[]{urls}, new NetReqParam("PUT"), 2);
        return "["+ code +"]";
    }

    public Object apps(WebCoreView local, JsonModal param, AjwxTask task) {
        String[] pa = null;
        if(param != null)
            pa = LangUtil.toParams(param.toGeneric());
        return local.main.getMainHttp().reqObject("notice.apps", null, pa);
    }

    /**
     * Events are fetched only when a begin key is present, and otherwise the reply starts as an
     * empty modal. The app list is always requested with a format value (0 by default) and
     * attached under apps.
     */
    public Object working(WebCoreView local, JsonModal param, AjwxTask task) {
        String[] pa = null;
        if(param != null && param.exist("begin"))
            pa = LangUtil.toParams(param.toGeneric());

        JsonModal res = null;
        if(pa != null)
            res = local.main.getMainHttp().reqModal("notice.listEvent", null, pa);
        if(res == null) res = new JsonModal(false);

        int format = param != null ? param.optInt("format") : 0;
        JsonModal mp = new JsonModal(false);
        mp.put("format", Integer.valueOf(format));
        mp.pop();
        pa = LangUtil.toParams(mp.toGeneric());
        Object apps = local.main.getMainHttp().reqObject("notice.apps", null, pa);
        res.putNotCast("apps", apps);
        return res;
    }

    public Object show(WebCoreView local, JsonModal param, AjwxTask task) {
        int type = param.optInt("type");
        ChatHandler.showNotice(param, type);
        return "[1]";
    }

    /**
     * While AppPending is locked nothing is cancelled and null is returned. With no arguments,
     * type 0 is passed to cancelNotice.
     */
    public Object hide(WebCoreView local, JsonModal param, AjwxTask task) {
        if(AppPending.isLock()) {
            local.log.d("pending has locked");
            return null;
        }
        int type = 0;
        if(param != null)
            type = param.optInt("type");
        ChatHandler.cancelNotice(type);
        return "[1]";
    }
    /**
     * Hands the text to XGEvent.handleMessage, the same handler used for incoming push messages.
     */
    public Object push(WebCoreView local, JsonModal param, AjwxTask task) {
        String text = param.optString("text");
        XGEvent.handleMessage(text, false);
        return "[1]";
    }

    /**
     * A url is required. When an android member is present, the url is replaced by a deep link
     * built from deepLink and downloadUrl. Addresses other than app: and chat: open in an external
     * view, and app: or chat: addresses are handed to the main hybrid page.
     */
    public Object open(WebCoreView local, JsonModal param, AjwxTask task) {
        // 前台显示调用地址
        String url = param.optString("url");
        String title = param.optString("title");
        String appid = param.optString("appid");

        if(url == null) {
            return null;
        }

        // The asModal call and the pop after the reads bracket the reads of deepLink and
        // downloadUrl.
        JsonModal android = param.asModal("android");
        if (android != null) {
            String deepLink = param.optString("deepLink");
            if (-1 == deepLink.indexOf(':', 4)) {
                deepLink += "/";
            }
            deepLink += -1 == deepLink.indexOf('?') ? "?" : "&";
            deepLink += "downloadUrl=" + param.optString("downloadUrl");
            param.pop();
            url = deepLink;
        }

        if(!url.startsWith("app:") && !url.startsWith("chat:")) {
            // Any url ending in feedback.html is cut to the bare file name before it is opened.
            if(url.endsWith("feedback.html")) {
                url = "feedback.html";
            }
            AssistUtil.openExtUrl(local, local.main, url, title, (appid == null? "" : appid));
            return "[1]";
        }
        // 切回主界面并交给混合页打开内部地址
        CoreActivity.getActivity(0).getBaseLayout().getWebPort(-1)
                .postJavascript("($c.otHybrid.frontMain(),window.otHybridWeb&&otHybridWeb.open("
                        + JSONObject.quote(url) + "))");
        return "[1]";
    }

    /**
     * Always fetches the app info. When open is set, it opens the returned url (if any) in an
     * external view and returns the task instead of the data.
     */
    public Object miniapp(CoreActivity local, JsonModal param, AjwxTask task) {
        String appid = param.optString("id");
        JsonModal data = local.getMainHttp().reqModal("app.info", new String[]{appid}, null);
        if(param.optBoolean("open")) {
            String url = data != null ? data.optString("url") : null;
            if(url != null)
                AssistUtil.openExtUrl(local.baseLayout.getWebParent(), local, url, null, appid);
            return task;
        }
        return data;
    }

    /**
     * Requests a ticket for the app id. When open is set, "{ticket}" in the given url is replaced
     * by the ticket, or by an empty string if the request failed, so "page?t={ticket}" with ticket
     * ab12 opens "page?t=ab12".
     */
    public Object ticket(CoreActivity local, JsonModal param, AjwxTask task) {
        String appid = param.optString("id");
        JsonModal post = new JsonModal(false);
        post.put("appId", appid);
        JsonModal data = local.getMainHttp().reqModal("ticket", null, post);
        if(param.optBoolean("open")) {
            String url = param.optString("url");
            String title = param.optString("title");
            String tkey = url.replace("{ticket}", data != null ? data.optString("ticket", "") : "");
            AssistUtil.openExtUrl(local.baseLayout.getWebParent(), local, tkey, title, appid);
            return task;
        }
        return data;
    }

    /**
     * The appid argument is what gets passed to openHybridApp as its url parameter.
     */
    public Object hybridApp(WebCoreView local, JsonModal param, AjwxTask task) {
        String url = param.optString("appid");
        AssistUtil.openHybridApp(local, local.main, url);
        return "[1]";
    }

    public Object meeting(CoreActivity local, JsonModal param, AjwxTask task) {
        String sid = (String) param.remove("sid");
        NetReqBody req = new NetReqBody("PUT", param);
        return local.getMainHttp().reqModal("rtc.meeting", new String[]{sid}, req);
    }

    public Object listDevAccounts(WebCoreView local, JsonModal param, AjwxTask task) {
        return listDevAccounts(local.main, param, task);
    }

    /**
     * Returns the devAccounts copy held in the user info unless reload is true. A fresh reply is
     * cached only when reqData returns 0, and any other result gives null with the cache left
     * unchanged.
     */
    public Object listDevAccounts(CoreActivity local, JsonModal param, AjwxTask task) {
        CoreInfo info = local.getSetting();
        if(null == param || !param.optBoolean("reload")) {
            JsonModal data = info.getUserInfo().optModal("devAccounts");
            if(data != null)
                return data;
        }
        JsonModal data = new JsonModal(true);
        int res = local.getMainHttp().reqData("notice.devAccounts", null, null, data);
        if(0 == res) {
            info.getUserInfo().put("devAccounts", data);
            return data;
        }
        return null;
    }

    public Object listDevApps(CoreActivity local, JsonModal param, AjwxTask task) {
        String[] pa = null;
        if(param != null)
            pa = LangUtil.toParams(param.toGeneric());
        return local.getMainHttp().reqModal("notice.devApps", null, pa);
    }

    /**
     * The reply is added under list to the caller's own modal, and that same modal is returned.
     */
    public Object receipts(CoreActivity local, JsonModal param, AjwxTask task) {
        String id = param.optString("id");
        JsonModal data = local.getMainHttp().reqModal("notice.receipts", new String[]{id}, null);
        param.put("list", data);
        return param;
    }

    public Object listDevice(CoreActivity local, JsonModal param, AjwxTask task) {
        return local.getMainHttp().reqModal("notice.listDevice", null, null);
    }

    public Object listDevice(WebCoreView local, JsonModal param, AjwxTask task) {
        return listDevice(local.main, param, task);
    }

    public Object exitDevice(CoreActivity local, JsonModal param, AjwxTask task) {
        NetReqParam req = new NetReqParam("DELETE");
        return local.getMainHttp().reqCode("notice.exitDevice",
                new Object[]{param.opt("aid")}, req, 2);
    }

    /**
     * A positive clear value cancels that card and returns its id. Otherwise activityId is used,
     * and when activityData is present the id returned by NotificationCard.send replaces it;
     * without activityData the given id is echoed unchanged.
     */
    public Object setCard(WebCoreView local, JsonModal param, AjwxTask task) {
        int taskId = param.optInt("clear");
        if(taskId > 0) {
            NotificationCard.cancel(taskId);
            return "["+ taskId +"]";
        }
        taskId = param.optInt("activityId");
        if(param.asModal("activityData") != null) {
            taskId = NotificationCard.send(param, taskId);
            param.pop();
        }
        return "["+ taskId +"]";
    }


    /**
     * Collects the shared values stored for this app under the hybrid_app_rtc_ and
     * hybrid_app_click_ prefixes, adding a key only when its value exists. An empty or missing
     * appId returns an empty modal.
     */
    public Object hybridAppExtrasPushMessage(WebCoreView local, JsonModal param,
                                             AjwxTask task) {
        String appId = param.optString("appId");
        JsonModal res = new JsonModal(false);
        if (!TextUtils.isEmpty(appId)) {
            CoreActivity main = local.main;
            Object obj = main.getShared(String.format("hybrid_app_rtc_%s", appId), true);
            if (obj != null) {
                res.put("rtc", obj);
            }
            obj = main.getShared(String.format("hybrid_app_click_%s", appId), true);
            if (obj != null) {
                res.put("click", obj);
            }
        }
        return res;
    }

    /**
     * Keeps a per-user JSON file that maps app ids to unread counts, then sets the launcher badge
     * to the chat unread count plus every stored count. For example, with IM_UNREAD 2, a file
     * holding {a:3} and a call for b with 4, the file becomes {a:3,b:4} and the badge becomes 9.
     * With a null appId, only IM_UNREAD is used.
     */
    public Object hybridAppUpdateUnread(WebCoreView local, JsonModal param,
                                        AjwxTask task) {
        String appId = param.optString("appId");
        int unreadNumber = param.optInt("unreadNumber", 0);
        int total = NoticeUtil.IM_UNREAD;
        if (appId != null) {
            CoreInfo info = local.main.getSetting();
            File file = info.getUserCacheDir(info.getUid(), "hybrid_app_unread.json");
            Object res = DataUtil.readText(file);
            // When no file text is read, counting starts from a fresh modal.
            JsonModal unread = new JsonModal(res != null ? res : false);
            // A count of zero or less removes the app from the file, so stale entries do not keep
            // adding to the badge.
            if (unreadNumber > 0) {
                unread.put(appId, Integer.valueOf(unreadNumber));
            } else {
                unread.remove(appId);
            }
            DataUtil.copyTo(unread.toString(), file, false);
            Iterator<?> iter = unread.keys();
            while (iter.hasNext()) {
                total += unread.optInt(iter.next().toString());
            }
        }
        BadgeUtil.setBadge(local.getContext(), total);
        return "[1]";
    }
}
