/*
 * Builds and sends a request to create a call or meeting on the background step, then opens the
 * call page with the resulting data on the foreground step. onBackground takes one of two paths.
 * Payload "3" sends a PUT to "rtc.meeting" for a conference; anything else sends the body from
 * getInvite to "rtc.call". On success, setSession merges the server reply into the shared data
 * modal, which onForeground then passes to RtcUtil.open. On failure it clears cached signals and
 * shows a toast chosen by the state code.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskSafeUi;

import java.util.UUID;

/**
 * getInvite and setSession change the data modal in place, and onForeground hands that same object
 * to RtcUtil.open, so its final keys (session, appsid, isAudio, talkView, users, single) are what
 * the call page receives.
 */
public class RtcSession extends TaskSafeUi {
    //region Init
    private AjwxPort port;
    private JsonModal data;
    public RtcSession(AjwxPort port, JsonModal data) {
        this.port = port;
        this.data = data;
    }
    //endregion

    //region Submit
    private String genSub(String uid, String peer) {
        String text;
        // Orders the two ids so both sides derive the same value: uid "b" with peer "a" gives
        // "b:a", and uid "a" with peer "b" also gives "b:a", which is then SHA-1 hashed into the
        // subsid.
        if (uid.compareTo(peer) > 0) text = uid + ":" + peer;
        else text = peer + ":" + uid;

        return LangUtil.toSHA1(text.getBytes());
    }

    /**
     * Builds the rtc.call body and rewrites this.data to match it, in one of three shapes: a
     * conference with an existing users list, a single peer promoted into a users list (multi), or
     * a plain one-to-one invitee.
     */
    private JsonModal getInvite(CoreActivity main, boolean multi) {
        JsonModal req = new JsonModal(false);
        CoreInfo info = main.getSetting();
        String title;
        if (info.getUserInfo() != null) title = info.getUserInfo().optString("nickname");
        else title = null;
        // With no user info or an empty nickname, the title falls back to the app name string.
        req.put("title", LangUtil.isEmpty(title) ? main.getString(R.string.app_name) : title);
        // 会议通话
        if (this.data.asModal("users") != null) {
            // After asModal("users"), length and ofModal(i) work on the users array. Each user
            // gets an invitation whose subsid is also written back onto that user entry, so the
            // request and the local data share one id.
            String uid = info.getUid();
            int count = this.data.length();
            req.push("invitations", true);
            for (int i = 0; i < count; i++) {
                this.data.ofModal(i);
                req.push(false);
                String sub = this.genSub(uid, this.data.optString("uid"));
                req.put("subsid", sub);
                req.put("qn", this.data.opt("uid"));
                req.pop();

                this.data.put("subsid", sub);
                this.data.pop();
            }
            // Leaves the users array; every push or enter must be matched by a pop, or later puts
            // land in a nested node.
            this.data.pop();

            // Extra invitees come as a comma-separated string and get invitations with only qn and
            // no subsid; for example "a,b" adds two entries.
            String text = this.data.optString("invitees");
            if (text != null) {
                String[] items = text.split(",");
                for (int i = 0; i < items.length; i++) {
                    req.push(false);
                    req.put("qn", items[i]);
                    req.pop();
                }
            }
            req.pop();

            // The peer key, if present, is renamed to single on the data.
            Object peer = this.data.remove("peer");
            if (peer != null) this.data.put("single", peer);

        } else {
            // The qn prefix is "uid:" unless payload is "2", which gives "appid:"; peer "42" with
            // payload "2" becomes "appid:42".
            String token = "uid:";
            if (multi) {
                String payload = this.data.optString("payload");
                if ("2".equals(payload)) token = "appid:";
                String uid = info.getUid();
                String peer = this.data.optString("uid");
                String name = this.data.optString("name");
                // Turns a one-to-one call into a one-user conference: the data gains a users array
                // with one entry (subsid, uid, name), then the peer moves to single and the
                // top-level uid, name and payload keys are removed.
                this.data.push("users", true);
                req.push("invitations", true);
                this.data.push(false);
                req.push(false);
                String sub = this.genSub(uid, peer);
                req.put("subsid", sub);
                req.put("qn", token + peer);
                req.pop();

                this.data.put("subsid", sub);
                this.data.put("uid", peer);
                this.data.put("name", name);
                this.data.pop();
                req.pop();
                this.data.pop();

                this.data.put("appsid", info.getChatIdForUid(peer));
                this.data.put("single", peer);
                this.data.remove("uid");
                this.data.remove("name");
                this.data.remove("payload");
            } else {
                String payload = this.data.optString("payload");
                if ("2".equals(payload)) token = "appid:";
                // Plain call: a single invitee field is sent, with no subsid and no change to the
                // data's shape.
                req.put("invitee", token + this.data.opt("uid"));
            }
        }

        req.push("extras", false);
        // Audio calls send mode 1 and video sends 0; scene is sent only when it is exactly 3.
        req.put("mode", this.data.optBoolean("isAudio") ? 1 : 0);
        int scene = this.data.optInt("scene");
        if (scene == 3) req.put("scene", 3);

        // An appsid in "app@id" form is split at the first '@', so "bc@123" sends app "bc" and
        // appsid "123". Without '@', app defaults to "chat" and the whole value is sent.
        String chatId = this.data.optString("appsid");
        if (chatId != null) {
            int idx = chatId.indexOf('@');
            if (idx != -1) {
                req.put("app", chatId.substring(0, idx));
                chatId = chatId.substring(idx + 1);
            } else {
                req.put("app", "chat");
            }
            req.put("appsid", chatId);
        }
        req.pop();
        return req;
    }

    @Override
    public boolean onBackground() {
        // With no CoreActivity available, nothing is sent and the step reports false.
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return false;

        //region Request
        boolean multi = false;
        // Query parameters as key/value pairs: the sid defaults to a random UUID, and slots 2–3
        // hold a preferModule pair only when talkView is longer than one character.
        String[] params = new String[] {
            "sid", this.data.optString("sid", UUID.randomUUID().toString()),
            null, null
        };

        String view = this.data.optString("talkView");
        if (view != null && view.length() > 1) {
            params[2] = "preferModule";
            // "?*" means "use the current module" from RtcUtil. The first character is then
            // dropped, so "?x" sends "x", and a looked-up module also loses its first character.
            if (view.equals("?*")) view = RtcUtil.getRtcModule();
            params[3] = view.substring(1);
        }
        JsonModal rs = new JsonModal(false);
        int state;
        // Meeting path: the uid doubles as the meeting id. params[0] is overwritten with it, and
        // the module is appended as a query when one is set. The data is then marked meeting 2 and
        // given an empty users array.
        if ("3".equals(this.data.opt("payload"))) {
            multi = true;
            String uid = this.data.optString("uid");
            JsonModal req = new JsonModal(false);
            req.put("app", "conf");
            req.put("appsid", uid);
            req.put("mode", this.data.optBoolean("isAudio") ? 1 : 0);
            if (params[3] == null) {
                params[0] = uid;
            } else {
                params[0] = uid + "?preferModule=" + params[3];
            }
            NetReqBody body = new NetReqBody("PUT", req);
            state = main.getMainHttp().reqData("rtc.meeting", params, body, rs);
            this.data.put("meeting", 2);
            this.data.push("users", true);
            this.data.pop();
        } else {
            // Without a single key the call is treated as multi, which selects the promotion
            // branch in getInvite and the plural page names in setSession.
            multi = !this.data.exist("single");
            NetReqBody body = new NetReqBody("PUT", this.getInvite(main, multi));
            state = main.getMainHttp().reqData("rtc.call", params, body, rs);
        }
        //endregion

        //region Response
        if (state == 0) {
            setSession(main, multi, this.data, rs);
            return true;
        } else {
            RtcUtil.clearCachedSignals();
            main.log.d("rtc create fail: " + state, Logger.LEVEL_WARN);
            switch (state) {
                case 4:
                    CommonUtil.toast("需要实名认证开启功能");
                    break;
                case 3:
                    CommonUtil.toast("对方用户忙");
                    break;
                case 6:
                    CommonUtil.toast("超出会议用户数限制");
                    break;
                case 1:
                    if (!RtcUtil.isConnected()) RtcUtil.check();
                    CommonUtil.toast("您已离线，请稍后再试");
                    break;
                default:
                    CommonUtil.toast("通话失败");
                    break;
            }
        }
        //endregion

        return false;
    }

    /**
     * Opens the call page with the port and the data that onBackground rewrote.
     */
    @Override
    public boolean onForeground() {
        RtcUtil.open(this.port, this.data);
        return false;
    }

    /**
     * Merges the server reply rs into req. The stats are recorded first, then the whole reply is
     * stored under session. While rs is inside extras, its fields set appsid, isAudio and hd on
     * req; after rs pops back, module picks the talkView page.
     */
    private static void setSession(CoreActivity main, boolean multi, JsonModal req, JsonModal rs) {
        main.log.d(rs, Logger.LEVEL_INFO);
        StateReport.countTalkCall(rs);        // 记录：发起通话
        StateReport.countTalkCreate(req, rs); // 记录：总音视频通话

        RtcUtil.initGainMB();
        req.putNotCast("session", rs.toGeneric());
        if (rs.asModal("extras") != null) {
            boolean audio;
            int mode = rs.optInt("mode");
            // Mode 1 means audio; any other value, including a missing one, means video.
            if (mode == 1) audio = true;
            else audio = false;
            String app = rs.optString("app");
            String chatId = rs.optString("appsid");
            if (app != null) {
                if ("bc".equals(app)) {
                    int pushCtrl = rs.optInt("pushCtrl", -1);
                    int interMode = rs.optInt("interMode", -1);
                    // For "bc", pushCtrl and interMode default to -1 when absent and are packed
                    // into appsid, for example "bc@room@0@-1". A bc video call with pushCtrl 0 or
                    // missing is switched to audio.
                    req.put("appsid", "bc@" + chatId + "@" + pushCtrl + "@" + interMode);
                    if (!audio && rs.optInt("pushCtrl", 0) == 0) audio = true;
                } else {
                    // Other apps are stored as "app@appsid", the same form that getInvite splits
                    // at '@'.
                    req.put("appsid", app + "@" + chatId);
                }
            }

            if (rs.asModal("audio") != null) {
                // The audio gain goes into a static field shared through RtcUtil; pop returns rs
                // to extras before hd is read.
                RtcUtil.RTC_GAIN = rs.optDouble("gain");
                main.log.d("audio gain: " + RtcUtil.RTC_GAIN, Logger.LEVEL_INFO);
                rs.pop();
            }

            if (rs.exist("hd")) req.putNotCast("hd", rs.opt("hd"));

            rs.pop();

            req.put("isAudio", audio);
        }

        // Read after leaving extras, so module comes from the top level of the reply. An unknown
        // or missing module removes talkView instead of leaving a stale one.
        String textView = rs.optString("module");
        if ("xylink".equals(textView)) { // 小鱼通话
            req.put("talkView", multi ? "AuxiTalksXYPage" : "AuxiTalkXYPage");
        } else if ("trtc".equals(textView)) { // 腾讯通话
            req.put("talkView", multi ? "AuxiTalksTXPage" : "AuxiTalkTXPage");
        } else if ("huaweivc".equals(textView)) {
            req.put("talkView", multi ? "AuxiTalksECPage" : "AuxiTalkECPage");
        } else if ("onertc".equals(textView)) {
            req.put("talkView", multi ? "AuxiTalksORPage" : "AuxiTalkORPage");
        } else {
            req.remove("talkView");
        }
    }

    /**
     * Opens a session created elsewhere, always as multi: meeting is 2 when joining and 1
     * otherwise, starting with an empty users array. Entries in param are merged on top before the
     * reply is applied.
     */
    public static void open(CoreActivity main, JsonModal session, boolean isJoin, JsonModal param) {
        JsonModal req = new JsonModal(false);
        req.put("meeting", isJoin ? 2 : 1);
        req.push("users", true);
        req.pop();
        if (param != null) LangUtil.join(req.toGeneric(), param.toGeneric());
        setSession(main, true, req, session);
        RtcUtil.open(main.baseLayout.getWebParent(), req);
    }

    /**
     * Same as the four-argument open with no extra parameters.
     */
    public static void open(CoreActivity main, JsonModal session, boolean isJoin) {
        open(main, session, isJoin, null);
    }

    //endregion
}
