package com.elleno.onetalk.util;

import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiLiveBottomView;
import com.elleno.onetalk.view.AuxiLiveMenuView;
import com.elleno.onetalk.view.AuxiLivePage;
import com.elleno.onetalk.view.AuxiMeetingSettingPage;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 直播间/会议室: 当前房间的会话信息(活动与直播状态), 面板的打开和推送消息的转发。
 * 房间页面(AuxiLivePage)的FixCoreView以tag持有本对象。
 */
public class LiveUtil {
    /** 房间页面 */
    public static final String LIVE_PAGE = "AuxiLiveGridLayoutPage";

    private static LiveUtil current;

    private final String eid;
    private final String uid;
    private final JsonModal session;
    private final Set<String> linking = new HashSet<>();
    private AuxiLivePage page;

    private LiveUtil(String eid, String uid, JsonModal session) {
        this.eid = eid;
        this.uid = uid;
        this.session = session;
    }

    //region Static
    /** 当前房间的活动id, 没有房间时为null */
    public static String getEid() {
        LiveUtil live = current;
        return live == null ? null : live.eid;
    }

    /** 是否已进入房间 */
    public static boolean isSetUp() {
        return current != null;
    }

    public static LiveUtil getCurrent() {
        return current;
    }

    /** 房间内成员的名称, 不在房间时为null */
    public static String getTalkName(String uid) {
        LiveUtil live = current;
        if (live == null || live.page == null || uid == null) return null;
        return live.page.findTalkName(uid);
    }

    public static void open(AjwxPort port, JsonModal params) {
        open(CoreActivity.getActivity(-1), port, params.optString("eid"), params);
    }

    public static void open(CoreActivity main, AjwxPort port, String eid) {
        open(main, port, eid, null);
    }

    /** 按选择的模式进入会议: audio为语音模式, mute为静音 */
    public static void open(CoreActivity main, AjwxPort port, String eid, boolean audio, boolean mute) {
        JsonModal misc = new JsonModal(false);
        misc.put("mode", audio ? 1 : 0);
        misc.put("mute", mute ? 1 : 0);
        open(main, port, eid, misc);
    }

    /**
     * 读取活动和直播信息后进入房间。misc可带hd、layer、mute、mode、quick和setting,
     * setting时会议先打开进入设置页。
     */
    public static void open(final CoreActivity main, final AjwxPort port, final String eid, JsonModal misc) {
        if (main == null || TextUtils.isEmpty(eid)) return;
        if (RtcUtil.isTalking()) {
            if (!RtcUtil.restoreLive(eid)) {
                CommonUtil.toast(isSetUp() ? "不能加入会议" : "您正在通话中");
            }
            return;
        }
        final JsonModal options = misc == null ? new JsonModal(false) : misc;
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                final JsonModal event = main.getMainHttp().reqModal("notice.findEvent", new String[]{eid}, null);
                final JsonModal live = event == null ? null : main.getMainHttp().reqModal("live", new String[]{eid}, null);
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (event == null || !event.exist("liveFlag")) {
                            CommonUtil.toast("会议已结束");
                            return;
                        }
                        if (live == null) {
                            CommonUtil.toast("无法进入");
                            return;
                        }
                        enter(main, port, eid, event, live, options);
                    }
                });
            }
        });
    }

    private static void enter(CoreActivity main, AjwxPort port, String eid, JsonModal event, JsonModal live, JsonModal options) {
        boolean meeting = event.optInt("liveFlag") != 1;
        if (meeting && options.optBoolean("setting") && !options.optBoolean("quick")) {
            JsonModal param = new JsonModal(false);
            param.put("accessCode", event.optString("accessCode"));
            param.put("eid", eid);
            FixUtil.openPage(port, AuxiMeetingSettingPage.class, "进入会议", param);
            return;
        }
        if (RtcUtil.isTalking()) {
            CommonUtil.toast("您正在通话中");
            return;
        }
        CoreInfo setting = main.getSetting();
        JsonModal session = event.clone();
        // 直播信息覆盖活动中的同名字段(如status)
        for (java.util.Iterator<?> it = live.keys(); it.hasNext(); ) {
            String key = String.valueOf(it.next());
            session.putNotCast(key, live.opt(key));
        }
        List<String> admins = new ArrayList<>();
        if (session.asModal("actor") != null) {
            for (int i = 0; i < session.length(); i++) {
                if (session.asModal(i) == null) continue;
                String actor = session.optString("actorId", session.optString("uid"));
                if (session.optInt("role") == 1 && actor != null) admins.add(actor);
                session.pop();
            }
            session.pop();
        }
        session.put("admins", admins);
        session.put("mode", options.optInt("mode", meeting ? 0 : 1));
        session.put("mute", options.optInt("mute"));
        if (options.exist("liveMeeting")) session.put("liveMeeting", options.optBoolean("liveMeeting"));
        current = new LiveUtil(eid, setting.getUid(), session);

        JsonModal data = new JsonModal(false);
        data.put("talkView", LIVE_PAGE);
        data.put("eid", eid);
        data.put("meeting", 2);
        data.put("isAudio", session.optInt("mode") == 1);
        data.put("mute", session.optInt("mute"));
        if (options.exist("hd")) data.put("hd", options.optInt("hd"));
        if (options.exist("layer")) data.put("layer", options.optInt("layer"));
        data.push("users", true);
        data.pop();
        RtcUtil.open(port, data);
    }

    /** 房间页面关闭 */
    public static void close(LiveUtil live) {
        if (current == live) current = null;
    }

    /** 房间的推送动作(ctype 120), data位于extras */
    public static void post(JsonModal data) {
        final LiveUtil live = current;
        if (live == null || live.page == null) return;
        final JsonModal extras = data.clone();
        final String action = extras.optString("action");
        if ("link".equals(action)) {
            String who = extras.optString("uid");
            if ("DELETE".equals(extras.optString("method"))) live.linking.remove(who);
        }
        // 推送在消息线程到达, 房间页面在主线程处理
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (live.page != null) live.page.receiveData(extras.toString(), action);
            }
        });
    }

    /** 房间内的聊天消息 */
    public static void receive(JsonModal msg) {
        LiveUtil live = current;
        if (live == null || live.page == null) return;
        live.page.receiveMsg(msg);
    }

    /** 推送通道重连后通知房间 */
    public static void reconnected() {
        LiveUtil live = current;
        if (live == null || live.page == null) return;
        live.page.reconnected();
    }
    //endregion

    //region Session
    public void attach(AuxiLivePage page) {
        this.page = page;
    }

    public JsonModal getSession() {
        return session;
    }

    public void setSession(String key, Object value) {
        session.put(key, value);
    }

    public String getUid() {
        return uid;
    }

    /** 主持人: 活动的发起人 */
    public boolean isModerator() {
        return TextUtils.equals(uid, session.optString("initiator"));
    }

    /** 管理员: 角色为管理员的成员 */
    public boolean isAdmin() {
        if (session.asModal("admins") == null) return false;
        boolean admin = false;
        for (int i = 0; i < session.length(); i++) {
            if (TextUtils.equals(uid, session.optString(i))) {
                admin = true;
                break;
            }
        }
        session.pop();
        return admin;
    }

    /** 会议(liveFlag不为1), 否则为直播 */
    public boolean isMeeting() {
        return session.optInt("liveFlag") != 1;
    }

    /** 直播进行中 */
    public boolean isLiving() {
        return session.optBoolean("living");
    }

    /** 成员是否在连线 */
    public boolean isLinking(String who) {
        return linking.contains(who);
    }

    public void setLinking(String who, boolean link) {
        if (link) linking.add(who);
        else linking.remove(who);
    }
    //endregion

    //region Menu
    public void openMenu(FixCoreView core, String key) {
        openMenu(core, key, (JsonModal) null);
    }

    /** data为底部面板的设置(head、extra、maxHeight...) */
    public void openMenu(FixCoreView core, String key, JsonModal data) {
        JsonModal cmd = data == null ? new JsonModal(false) : new JsonModal(data.toString());
        JsonModal extra = cmd.optModal("extra");
        if (extra == null) extra = new JsonModal(false);
        if (!extra.exist("entry")) extra.put("entry", key);
        cmd.putNotCast("extra", extra.toGeneric());
        cmd.put("view", key);
        show(core, cmd);
    }

    public void openMenu(FixCoreView core, String key, String title, boolean half) {
        JsonModal head = new JsonModal(false);
        head.put("text", title);
        head.push(AuxiLiveBottomView.HEAD_CLOSE, false);
        head.pop();
        openMenu(core, key, head, half, false, null);
    }

    public void openMenu(FixCoreView core, String key, JsonModal head, boolean half) {
        openMenu(core, key, head, half, false, null);
    }

    /**
     * 以底部面板打开视图key: head为标题栏, half为半屏高度, cancelTap时点击背景不关闭, args为视图参数
     */
    public void openMenu(FixCoreView core, String key, JsonModal head, boolean half, boolean cancelTap, JsonModal args) {
        JsonModal cmd = new JsonModal(false);
        if (head != null) cmd.putNotCast("head", new JsonModal(head.toString()).toGeneric());
        if (half) cmd.put("half", true);
        if (cancelTap) cmd.put("cancelTap", true);
        JsonModal extra = args == null ? new JsonModal(false) : new JsonModal(args.toString());
        if (!extra.exist("entry")) extra.put("entry", key);
        cmd.putNotCast("extra", extra.toGeneric());
        cmd.put("view", key);
        show(core, cmd);
    }

    /** 菜单, 选中项的序号以name回传给页面 */
    public void openMenu(FixCoreView core, String name, String[] menu) {
        openMenu(core, name, menu, -1, null);
    }

    public void openMenu(FixCoreView core, String name, String[] menu, int selected, String title) {
        JsonModal extra = new JsonModal(false);
        extra.put("entry", name);
        extra.put("buttons", menu);
        extra.put("selected", selected);
        if (title != null) extra.put("text", title);
        JsonModal cmd = new JsonModal(false);
        cmd.putNotCast("extra", extra.toGeneric());
        cmd.put("view", AuxiLiveMenuView.class.getSimpleName());
        show(core, cmd);
    }

    private void show(FixCoreView core, JsonModal cmd) {
        cmd.put("type", "$t");
        cmd.put("key", AuxiLiveBottomView.class.getSimpleName());
        AjwxUtil.runAjwxTask(core, "fix.layout", cmd, null);
    }
    //endregion
}
