/*
 * Shows the room's online audience as a paged list with pull-to-refresh, and lets the host or an
 * admin act on one member: mute chat, block, mute the mic, invite, accept or stop a link, and
 * grant or revoke admin. A refresh first fetches the actor roles through an ajwx task. Its onEvent
 * callback rebuilds the shared admins and roles lists and then chains page loads of 15 audiences,
 * starting at the offset in from. Each server action goes through TaskDispatcher with a named
 * start method that sends the request and a named end method that applies the result to the row;
 * isLock lets only one of them run at a time, and selectedUid fixes which member the result
 * belongs to. Pushed messages in onMessage keep the rows in step with link, block, role, online
 * and mute changes made elsewhere.
 */
package com.elleno.onetalk.view;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as view provider, menu and push receiver, show hook, row-button listener,
 * refresh listener and load-more listener, so all of these callbacks share the fields below.
 */
public class AuxiLiveAudienceView implements 
        AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.OnItemChildClickListener,
        SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    private static final int CODE_MUTE_CHAT = 0; // 禁言
    private static final int CODE_BAN = 1; // 拉黑
    private static final int CODE_MUTE_MIC = 2; // 静音
    private static final int CODE_LINK = 3; // 连线
    private static final int CODE_SET_MANAGER = 4; // 设为管理员
    /**
     * Marks a menu slot with no action; the switch in onMessage has no case for it, so choosing it
     * does nothing.
     */
    private static final int CODE_NULL = -1;

    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;
    private CoreInfo mCoreInfo;
    private LiveUtil mLive;

    private SwipeRefreshLayout mRefresh;
    private AudienceAdapter mAdapter;
    /**
     * True once the adapter holds every audience the server reported; update-online uses it to
     * decide whether an unknown member justifies a full refresh. It is reset on the first page of
     * each refresh.
     */
    private boolean isLoadEnd;
    /**
     * Uids with role 1, and uids with any actor role. Both lists go to the adapter by reference
     * and are cleared in place in onEvent, never replaced, so the adapter keeps seeing their
     * current contents.
     */
    private List<String> admins = new ArrayList<>();
    private List<String> roles = new ArrayList<>();
    /**
     * Action codes in the same order as the filled menu text slots, so the index the menu reports
     * in onMessage maps straight to an action. It is rebuilt on each row click.
     */
    private List<Integer> codeMenuList = new ArrayList<>();

    /**
     * Set before a request is dispatched and cleared in its end method, or on an early return
     * after locking, so a second action or page load started meanwhile is dropped.
     */
    private boolean isLock;
    /**
     * Member the in-flight request is for, copied from clickUid when the request starts so a later
     * click cannot redirect the result; the end methods look the row up by it and then clear it.
     */
    private String selectedUid;
    /**
     * Member whose menu was last opened.
     */
    private String clickUid;
    /**
     * Member whose menu is open now; push handlers close the menu with liveBack when that member
     * changes, then clear this.
     */
    private String menuUid;
    /**
     * Builds a layout holding a SwipeRefreshLayout around a vertical RecyclerView. The core's tag
     * is cast to the room's LiveUtil, and invoke's audio value becomes the mode sent with
     * invitations. No data is loaded here; loading starts from onShow.
     */
    @Override
    public View onLoad(Object context, int width, int height, final JsonModal invoke) {
        modal = new CoreModal(context);
        main = modal.getMain();
        mCoreInfo = main.getSetting();
        core = modal.getFix();
        mLive = (LiveUtil) core.getTag();
        audio = invoke.optInt("audio");

        AuxiLayout layout = new AuxiLayout(main);

        mRefresh = new SwipeRefreshLayout(main);
        mRefresh.setColorSchemeColors(ContextCompat.getColor(main, R.color.title_wrap));
        mRefresh.setOnRefreshListener(this);

        RecyclerView recyclerView = new RecyclerView(mRefresh.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new ItemDividerDecoration(main, 1));

        // The adapter gets the same admins and roles objects as this view; see their fields.
        mAdapter = new AudienceAdapter((CoreInfo) main.getSetting(), mLive, admins, roles);
        // Load-more is bound to the RecyclerView, so scrolling to the end calls
        // onLoadMoreRequested.
        mAdapter.setOnLoadMoreListener(this, recyclerView);
        mAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(mAdapter);
        mRefresh.addView(recyclerView);

        layout.addView(mRefresh);
        layout.setAgency(this);
        return layout;
    }
    /**
     * Reached through the iv_more button, which convert wires up only for the owner on any other
     * member and for an admin on non-admin members. Builds up to five menu labels and the matching
     * codeMenuList, then opens the audience_operation menu; the chosen index comes back in
     * onMessage.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        AudienceInfo audienceInfo = mAdapter.getItem(position);
        // Nothing to do on the current user's own row.
        if (audienceInfo == null || TextUtils.equals(audienceInfo.getUid(), mLive.getUid())) {
            return;
        }
        //若是自己是管理员，点到管理员的操作弹窗
        if (mLive.isAdmin() && audienceInfo.isAdmin()) {
            return;
        }
        clickUid = audienceInfo.uid;

        // Example: the owner, during a live, clicks an ordinary member with no link. text becomes
        // [禁言, 拉黑, 邀请连线, 设置管理员, null] and codeMenuList [0, 1, 3, 4], so tapping the third item
        // yields index 2 and CODE_LINK.
        String[] text = new String[5];
        codeMenuList.clear();

        //当前用户是房主 /管理员，禁言、拉黑、静音、设为管理员/取消管理员
        if (mLive.isModerator() || mLive.isAdmin()) {
            if (mLive.isModerator()) {
                // For the owner, the row's admin flag is refreshed from the admins list before
                // choosing between the two menus, since role results and role pushes keep that
                // list current.
                audienceInfo.setAdmin(admins.contains(audienceInfo.getUid()));
            }
            //房主操作其他管理员
            if (audienceInfo.isAdmin()) {
                // Menu for an admin: the link item in slot 0 and the revoke item in slot 1.
                setLinkItem(audienceInfo, text, 0);
                text[1] = "取消管理员";
                codeMenuList.add(CODE_SET_MANAGER);
                //操作普通观众，房主可设为管理员
            } else {
                // c is the next free slot. The mic item exists only when the member is linked in a
                // meeting, so the link item lands in slot 2 or 3 and the admin item comes right
                // after it.
                int c = 1;
                text[c - 1] = audienceInfo.isMuteChat() ? "解除禁言" : "禁言";
                codeMenuList.add(CODE_MUTE_CHAT);

                text[c++] = audienceInfo.isBan() ? "解除拉黑" : "拉黑";
                codeMenuList.add(CODE_BAN);

                if (mLive.isMeeting() && isLinking(audienceInfo)) {
                    text[c++] = audienceInfo.isMuteMic() ? "解除静音" : "静音";
                    codeMenuList.add(CODE_MUTE_MIC);
                }

                setLinkItem(audienceInfo, text, c++);

                if (mLive.isModerator()) {
                    text[c] = "设置管理员";
                    codeMenuList.add(CODE_SET_MANAGER);
                }
            }
        }
        menuUid = audienceInfo.getUid();

        // menuUid is set before opening so push handlers can close this menu if the member's state
        // changes.
        mLive.openMenu(core, "audience_operation", text);
    }
    /**
     * Fills slot c with the link label and appends its code to codeMenuList. Each path leaves one
     * code for the slot: CODE_LINK for a real action, or CODE_NULL when the slot ends up null or
     * empty, which keeps codeMenuList aligned with text.
     */
    private void setLinkItem(AudienceInfo audience, String[] text, int c) {
        //如果是会议、当前在会议中正在连线，移除出会议连线
        if (mLive.isMeeting() && isLinking(audience)) {
            // In a meeting, a linked member whose link record is missing or not in status 1 or 4
            // can only be removed; status 1 or 4 falls through to the live rules below.
            LinkInfo linkInfo = audience.getLink();
            if (linkInfo == null) {
                text[c] = "移出会议";
                codeMenuList.add(CODE_LINK);
                return;
            }
            int linkStatus = linkInfo.getStatus();
            if (linkStatus != 1 && linkStatus != 4) {
                text[c] = "移出会议";
                codeMenuList.add(CODE_LINK);
                return;
            }
        }

        //当前直播中
        if (mLive.isLiving()) {
            String uid = audience.getUid();

            // While live, a linked member gets the disconnect item and anyone else gets the invite
            // item, refined below by a pending link record. Outside a live, and outside the
            // meeting case, the slot stays null.
            if (isLinking(audience)) {
                text[c] = "断开连线";
                codeMenuList.add(CODE_LINK);
            } else {
                text[c] = "邀请连线";
                codeMenuList.add(CODE_LINK);
                LinkInfo linkInfo = audience.getLink();
                if (linkInfo != null) {
                    int status = linkInfo.getStatus();
                    int type = linkInfo.getType();
                    // Status 0 with type 0 is the member's pending application, so the item
                    // accepts it and link() then calls onLinkStart. Type 1 is an invitation
                    // already sent, so the slot is blanked and its CODE_LINK dropped, to be
                    // replaced by CODE_NULL below.
                    if (status == 0) {         //处于申请中状态
                        if (type == 0) {        //观众申请连线
                            text[c] = "接受连线申请";
                        } else if (type == 1) { //已邀请连线
                            text[c] = null;
                            // the CODE_NULL entry is added below
                            codeMenuList.remove(codeMenuList.size() - 1);
                        }
                    } else if (status == 1 || status == 4) { //处于连线中状态
                        if (isLinking(audience)) {
                            text[c] = "断开连线";
                            codeMenuList.add(CODE_LINK);
                        }
                    }
                }
            }
        }
        // Null covers both the blanked pending invite and a member for whom neither a live nor the
        // meeting case applies.
        if (text[c] == null || text[c].isEmpty()) {
            codeMenuList.add(CODE_NULL);
        }
    }

    /**
     * Link mode sent with invitations, read from the invoke data in onLoad.
     */
    private int audio;
    /**
     * Paging offset for the audience request; zero means the next load is a fresh first page.
     */
    private int from;
    /**
     * Start step of blockAudience: sends a PUT to the block endpoint with the single toggle from
     * block as query parameters. The returned array lines up with onBlockEnd's (int, JsonModal)
     * parameters: the request code, then the same block modal, so the end step knows which flag
     * changed.
     */
    public Object onBlockStart(String uid, JsonModal block) {
        String url = String.format("%s/block/%s?", LiveUtil.getEid(), uid);
        url = NetA2Mapper.formatUrl(url, LangUtil.toParams(block.toGeneric()));
        return new Object[] { main.getMainHttp().reqCode("live",
                new String[] { url }, new NetReqParam("PUT", null), 2), block };
    }
    /**
     * Code 0 applies the toggle to the selectedUid row and toasts the new state, choosing by the
     * key the block holds. Code 1 means no permission and any other code is a failure. The row is
     * not re-bound here.
     */
    public void onBlockEnd(int code, JsonModal block) {
        isLock = false;
        if (code == 0) {
            AudienceInfo item = mAdapter.getAudience(selectedUid);
            if (item != null) {
                if (block.exist("muteChat")) {
                    item.setMuteChat(block.optBoolean("muteChat"));
                    CommonUtil.toast(String.format("%s禁言",
                            !item.isMuteChat() ? "已解除" : "已"));
                } else if (block.exist("ban")) {
                    item.setBan(block.optBoolean("ban"));
                    CommonUtil.toast(String.format("%s拉黑",
                            !item.isBan() ? "已解除" : "已"));
                } else if (block.exist("muteMic")) {
                    item.setMuteMic(block.optBoolean("muteMic"));
                    CommonUtil.toast(String.format("%s静音",
                            !item.isMuteMic() ? "已解除" : "已"));
                }
            }
        } else if (code == 1) {
            CommonUtil.toast("您没有该操作权限");
        } else {
            CommonUtil.toast("操作失败，请稍后再试");
        }
        selectedUid = null;
    }
    /**
     * type is 0, 1 or 2 (CODE_MUTE_CHAT, CODE_BAN, CODE_MUTE_MIC), and the request carries the
     * inverse of the row's current flag; a member with muteChat false gets muteChat=true. The lock
     * is taken only after the row is found, so a missing row leaves nothing locked.
     */
    private void blockAudience(int type) {
        if (isLock) {
            return;
        }
        selectedUid = clickUid;
        final AudienceInfo item = mAdapter.getAudience(selectedUid);
        if (item == null) {
            return;
        }
        isLock = true;
        JsonModal modal = new JsonModal(false);
        if (type == 0) {
            modal.put("muteChat", !item.isMuteChat());
        } else if (type == 1) {
            modal.put("ban", !item.isBan());
        } else if (type == 2) {
            modal.put("muteMic", !item.isMuteMic());
        }
        // TaskSafeRef names the start and end methods as strings with their parameter types, so
        // renaming either method or changing its signature must be matched here.
        TaskDispatcher.push(new TaskSafeRef(this, "onBlockStart",
                new Class[]{String.class, JsonModal.class},
                new Object[]{item.getUid(), modal},
                "onBlockEnd",
                new Class[]{int.class, JsonModal.class}
        ));
    }

    /**
     * isAdmin is the member's current state: an admin is demoted with a DELETE on the actor
     * endpoint, and anyone else is promoted with a PUT carrying role=1.
     */
    public Object onModifyRoleStart(String uid, boolean isAdmin) {
        String url = String.format("%s/actor/%s?", LiveUtil.getEid(), uid);
        if (!isAdmin) {
            JsonModal modal = new JsonModal(false);
            modal.put("role", 1);
            url = NetA2Mapper.formatUrl(url, LangUtil.toParams(modal.toGeneric()));
        }
        return new Object[] { main.getMainHttp().reqCode("notice.findEvent",
                new Object[] { url }, new NetReqParam(isAdmin ? "DELETE" : "PUT", null), 2) };
    }
    /**
     * On success, flips the row by its current admin flag. Promotion adds the uid to both lists
     * once and clears the mute and block flags; demotion removes it from both. The row is re-bound
     * only in meetings.
     */
    public void onModifyRoleEnd(int code) {
        isLock = false;
        if (code == 0) {
            AudienceInfo audienceInfo = mAdapter.getAudience(selectedUid);
            if (audienceInfo != null) {
                if (audienceInfo.isAdmin()) {
                    admins.remove(audienceInfo.getUid());
                    roles.remove(audienceInfo.getUid());
                    audienceInfo.setAdmin(false);
                    CommonUtil.toast(String.format("取消%s管理员成功", audienceInfo.getName()));
                } else {
                    if (!admins.contains(audienceInfo.getUid())) {
                        admins.add(audienceInfo.getUid());
                    }
                    if (!roles.contains(audienceInfo.getUid())) {
                        roles.add(audienceInfo.getUid());
                    }
                    audienceInfo.setAdmin(true);
                    audienceInfo.setMuteChat(false);
                    audienceInfo.setBan(false);
                    audienceInfo.setMuteMic(false);
                    CommonUtil.toast(String.format("%s已设为管理员", audienceInfo.getName()));
                }
            }
            if (mLive.isMeeting()) {
                mAdapter.notifyItemChanged(selectedUid);
            }
        } else {
            main.log.d("modify admin error: " + code);
            CommonUtil.toast("操作失败");
        }
        selectedUid = null;
    }
    private void modifyRole() {
        if (isLock) {
            return;
        }
        selectedUid = clickUid;
        final AudienceInfo item = mAdapter.getAudience(selectedUid);
        if (item == null) {
            return;
        }
        isLock = true;
        TaskDispatcher.push(new TaskSafeRef(this, "onModifyRoleStart",
                new Class[]{String.class, boolean.class},
                new Object[]{item.getUid(), item.isAdmin()},
                "onModifyRoleEnd",
                new Class[]{int.class}
        ));
    }

    /**
     * A member counts as linked if the room's LiveUtil says so, or if an update-status push set
     * state 1 (link status 1 or 4).
     */
    private boolean isLinking(AudienceInfo audience) {
        return mLive.isLinking(audience.getUid()) || audience.getState() == 1;
    }

    /**
     * Posts remove_audience with the uid to the core modal before sending the PUT with action=stop
     * to the link control endpoint, so that post happens whatever the request's outcome.
     */
    public Object onStopLinkStart(final String uid) {
        this.modal.post(uid, "remove_audience");
        JsonModal modal = new JsonModal(false);
        modal.put("action", "stop");
        String url = String.format("%s/link/%s/control?", LiveUtil.getEid(), uid);
        url = NetA2Mapper.formatUrl(url, LangUtil.toParams(modal.toGeneric()));
        return new Object[] { main.getMainHttp().reqCode("live",
                new String[] { url }, new NetReqBody("PUT", null), 2) };
    }
    /**
     * On success, the row's mic mute is cleared. A link record in status 4 whose member is no
     * longer linked gets a fresh invitation through a chained onInviteStart, with the lock taken
     * again for it; any other status is marked 5.
     */
    public void onStopLinkEnd(int code) {
        isLock = false;
        if (code == 0) {
            AudienceInfo audienceInfo = mAdapter.getAudience(selectedUid);
            if (audienceInfo != null) {
                audienceInfo.setMuteMic(false);
                LinkInfo linkInfo = audienceInfo.getLink();
                if (linkInfo != null) {
                    if (linkInfo.getStatus() == 4) {
                        if (!isLinking(audienceInfo)) {
                            isLock = true;
                            TaskDispatcher.push(new TaskSafeRef(this, "onInviteStart",
                                    new Class[]{String.class},
                                    new Object[]{audienceInfo.getUid()},
                                    "onInviteEnd",
                                    new Class[]{int.class}
                            ));
                        }
                    } else {
                        linkInfo.setStatus(5);
                    }
                }
            }
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else {
            CommonUtil.toast("操作失败");
        }
        selectedUid = null;
    }

    /**
     * Requests one page of up to 15 audiences from offset from, with block and link flags. query
     * goes to reqData and is returned as the second element, so onLoadAudienceEnd reads the reply
     * (total, elements) from it.
     */
    public Object onLoadAudienceStart() {
        JsonModal query = new JsonModal(false);

        JsonModal param = new JsonModal(false);
        param.put("withBlockFlag", true);
        param.put("withLinkFlag", true);
        param.put("from", from);
        param.put("count", 15);

        String AUDIENCE = LiveUtil.getEid() + "/audiences?";
        String URL = NetA2Mapper.formatUrl(AUDIENCE, LangUtil.toParams(param.toGeneric()));
        return new Object[] { main.getMainHttp().reqData("live",
                new String[] { URL }, null, query), query };
    }
    /**
     * Clears the lock and the refresh spinner first, whatever the code. On success it replaces or
     * appends rows, updates the title or tab count, and tells the adapter whether more pages
     * remain; on failure it marks load-more failed.
     */
    public void onLoadAudienceEnd(int code, JsonModal param) {
        isLock = false;
        mRefresh.setRefreshing(false);

        if (code == 0) {
            // The server total is taken only from the first page.
            if (param.optInt("from") == 0) {
                mAdapter.setTotal(param.optInt("total"));
            }
            // asModal enters the elements array and the pop below leaves it again; length and
            // toList read that array in between.
            if (param.asModal("elements") != null) {
                if (param.length() > 0) {
                    List<AudienceInfo> elements = (List<AudienceInfo>) param.toList(AudienceInfo.class);
                    // Outside meetings, the room's initiator is dropped from the list once per
                    // refresh; setHasModerator also lowers total by one when total is positive.
                    if (!mLive.isMeeting() && !mAdapter.isHasModerator()) {
                        String initiator = mLive.getSession().optString("initiator");
                        for (AudienceInfo item : elements) {
                            if (TextUtils.equals(item.getUid(), initiator)) {
                                mAdapter.setHasModerator(true);
                                elements.remove(item);
                                break;
                            }
                        }
                    }
                    // from, not param, decides between replace and append, since it is still the
                    // offset this page was requested with. from then advances by the server's page
                    // length, counting any dropped initiator, so the next offset matches the
                    // server's list.
                    if (from == 0) {
                        isLoadEnd = false;
                        mAdapter.setNewData(elements);
                    } else {
                        mAdapter.addData(elements);
                    }
                    from += param.length();
                }
                param.pop();
            }
            // Example: a live with total 12 posts 在线观众(12) to the title, and a meeting posts the
            // string 0, a tab, then 在线用户(12) to the tab target. A total of zero drops the count.
            int total = mAdapter.getTotal();
            if (mLive.isMeeting()) {
                String tab = total > 0 ? String.format("%d\t在线用户(%d)", 0, mAdapter.getTotal()) : "0\t在线用户";
                main.baseLayout.post(tab, "$t.tab");
            } else {
                String title = total > 0 ? String.format("在线观众(%d)", mAdapter.getTotal()) : "在线观众";
                main.baseLayout.post(title, "$t.title");
            }
            int size = mAdapter.getData().size();
            // Rows still expected are the server total minus one when the initiator was hidden.
            // Example: total 16 with the initiator on page one gives ls 15. Page one shows 14
            // rows, so load-more continues; page two brings the count to 15, so load-more ends and
            // isLoadEnd is set.
            int ls = param.optInt("total") - (mAdapter.hasModerator ? 1 : 0);
            if (size < ls) {
                mAdapter.loadMoreComplete();
            } else {
                isLoadEnd = true;
                mAdapter.loadMoreEnd(true);
            }
        } else {
            mAdapter.loadMoreFail();
        }
    }

    /**
     * Callback of the notice.event ajwx task started by loadAudiences for a first page. Anything
     * but a JsonModal ends the refresh and releases the lock. Otherwise it rebuilds roles from
     * every actor entry and admins from entries with role 1, stores admins in the session, and
     * chains the first page load, keeping the lock held until onLoadAudienceEnd.
     */
    public void onEvent(Object param) {
        if (param == null || !(param instanceof JsonModal)) {
            isLock = false;
            mRefresh.setRefreshing(false);
            return;
        }
        roles.clear();
        admins.clear();
        JsonModal params = (JsonModal) param;
        if (params.asModal("actor") != null) {
            if (params.length() > 0) {
                // Each asModal(i) that succeeds is paired with a pop, and the outer
                // asModal("actor") with the pop after the loop, so every level entered is left
                // again before the session update.
                for (int i = 0; i < params.length(); i++) {
                    if (params.asModal(i) != null) {
                        String actorId = params.optString("actorId");
                        if(!roles.contains(actorId)) {
                            roles.add(actorId);
                        }
                        if (params.optInt("role") == 1 && !admins.contains(actorId)) {
                            admins.add(actorId);
                        }
                        params.pop();
                    }
                }
            }
            params.pop();
        }
        mLive.setSession("admins", admins);

        TaskDispatcher.push(new TaskSafeRef(
                this, "onLoadAudienceStart", null, null,
                "onLoadAudienceEnd", new Class[] { int.class, JsonModal.class }));
    }
    /**
     * Shared by refresh, load-more and onShow. A first page (from 0) first refreshes the actor
     * roles through onEvent; later pages go straight to onLoadAudienceStart. A call while locked
     * is dropped, such as a load-more arriving during a refresh.
     */
    private void loadAudiences() {
        if (isLock) {
            return;
        }
        isLock = true;
        if (from == 0) {
            JsonModal param = new JsonModal(false);
            param.put("eid", LiveUtil.getEid());
            AjwxUtil.runAjwxTask(main, "onEvent@notice.event", param, this);
        } else {
            TaskDispatcher.push(new TaskSafeRef(
                    this, "onLoadAudienceStart", null, null,
                    "onLoadAudienceEnd", new Class[] { int.class, JsonModal.class }));
        }
    }

    /**
     * Chooses the link action for clickUid's row: stop a current link, accept a pending
     * application (status 0, type 0), or otherwise invite. A banned member is not invited; the
     * lock is released and a toast is shown instead.
     */
    private void link() {
        if (isLock) {
            return;
        }
        selectedUid = clickUid;
        AudienceInfo item = mAdapter.getAudience(selectedUid);
        if (item == null) {
            return;
        }
        isLock = true;
        final String uid = selectedUid;
        if (isLinking(item)) {
            TaskDispatcher.push(new TaskSafeRef(this, "onStopLinkStart",
                    new Class[]{String.class},
                    new Object[]{uid},
                    "onStopLinkEnd",
                    new Class[]{int.class}
            ));
        } else { //以上情况都不是，代表未开始连线
            LinkInfo linkInfo = item.getLink();
            if (linkInfo != null) {
                int status = linkInfo.getStatus();
                int type = linkInfo.getType();
                if (status == 0 && type == 0) {
                    TaskDispatcher.push(new TaskSafeRef(this, "onLinkStart",
                            new Class[]{String.class},
                            new Object[]{uid},
                            "onLinkEnd",
                            new Class[]{int.class}
                    ));
                    return;
                } else if (status == 1 || status == 4) {
                    if (isLinking(item)) {
                        TaskDispatcher.push(new TaskSafeRef(this, "onStopLinkStart",
                                new Class[]{String.class},
                                new Object[]{uid},
                                "onStopLinkEnd",
                                new Class[]{int.class}
                        ));
                        return;
                    }
                }
            }
            if (item.isBan()) {
                isLock = false;
                CommonUtil.toast("不能邀请已加入黑名单的用户");
                return;
            }
            TaskDispatcher.push(new TaskSafeRef(this, "onInviteStart",
                    new Class[]{String.class},
                    new Object[]{uid},
                    "onInviteEnd",
                    new Class[]{int.class}
            ));
        }
    }
    /**
     * Accepts an application with a PUT on the member's link carrying status=1.
     */
    public Object onLinkStart(String uid) {
        JsonModal block = new JsonModal(false);
        block.put("status", 1);

        String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link/" + uid + "?",
                LangUtil.toParams(block.toGeneric()));
        return new Object[] { main.getMainHttp().reqCode("live",
                new String[] { url }, new NetReqBody("PUT", null), 2) };
    }
    /**
     * On success, marks the existing link record accepted (status 1); codes 2 and 3 are shown as
     * expired.
     */
    public void onLinkEnd(int code) {
        isLock = false;
        if (code == 0) {
            AudienceInfo audienceInfo = mAdapter.getAudience(selectedUid);
            if (audienceInfo != null) {
                LinkInfo linkInfo = audienceInfo.getLink();
                if (linkInfo != null) {
                    linkInfo.setStatus(1);
                }
            }
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else if (code == 2 || code == 3) {
            CommonUtil.toast("已过期");
        } else {
            main.log.d("link error: " + code);
            CommonUtil.toast("连线失败");
        }
        selectedUid = null;
    }
    /**
     * Invites with a POST on the member's link, using audio as the mode.
     */
    public Object onInviteStart(String uid) {
        JsonModal block = new JsonModal(false);
        block.put("mode", audio);

        String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/link/" + uid + "?",
                LangUtil.toParams(block.toGeneric()));
        return new Object[] { main.getMainHttp().reqCode("live",
                new String[] { url }, new NetReqBody("POST", null), 2) };
    }
    /**
     * On success, records a pending host invitation (status 0, type 1), creating the link record
     * if needed; convert then labels the row 已邀请连线, and setLinkItem blanks its link item. Code 2
     * means the live has not started.
     */
    public void onInviteEnd(int code) {
        isLock = false;
        if (code == 0) {
            AudienceInfo audienceInfo = mAdapter.getAudience(selectedUid);
            if (audienceInfo != null) {
                LinkInfo linkInfo = audienceInfo.getLink();
                if (linkInfo == null) {
                    linkInfo = new LinkInfo();
                    audienceInfo.setLink(linkInfo);
                }
                linkInfo.setStatus(0);
                linkInfo.setType(1);
            }
        } else if (code == 2) {
            CommonUtil.toast("尚未开播");
        } else {
            main.log.d("invite error: " + code);
            CommonUtil.toast("邀请失败");
        }
        selectedUid = null;
    }

    // update-role Action: null, admin
    @Override
    public void onMessage(View owner, final String uid, String name) {
        if (TextUtils.equals(name, "audience_operation")) {
            if (uid == null) {
                return;
            }
            // Choosing an item closes the menu, so menuUid is cleared when it still points at the
            // clicked member.
            AudienceInfo audienceInfo = mAdapter.getAudience(clickUid);
            if (audienceInfo != null && !TextUtils.isEmpty(menuUid) && TextUtils.equals(audienceInfo.getUid(), menuUid)) {
                menuUid = null;
            }
            // uid here is the chosen menu index as text, such as "2"; codeMenuList turns it into
            // an action code. CODE_NULL matches no case.
            switch (codeMenuList.get(Integer.parseInt(uid))) {
                case CODE_MUTE_CHAT:
                    blockAudience(CODE_MUTE_CHAT);
                    break;
                case CODE_BAN:
                    blockAudience(CODE_BAN);
                    break;
                case CODE_MUTE_MIC:
                    blockAudience(CODE_MUTE_MIC);
                    break;
                case CODE_LINK:
                    link();
                    break;
                case CODE_SET_MANAGER:
                    modifyRole();
                    break;
            }
        } else if (TextUtils.equals(name, "update-status")) {
            // Payload is memberId, link type and link status, separated by tabs; fewer than three
            // fields is ignored. The row update is deferred through TaskDispatcher.post.
            final String[] inviteData = uid.split("\t");
            if (inviteData.length < 3) {
                return;
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    final String memberId = inviteData[0];
                    final int linkType = Integer.valueOf(inviteData[1]);
                    final int linkStatus = Integer.valueOf(inviteData[2]);

                    AudienceInfo audienceInfo = mAdapter.getAudience(memberId);
                    if (audienceInfo == null) {
                        return;
                    }
                    // state mirrors whether the link is active, which isLinking reads.
                    audienceInfo.setState(linkStatus == 1 || linkStatus == 4 ? 1 : 0);

                    if (!TextUtils.isEmpty(menuUid) && TextUtils.equals(audienceInfo.getUid(), menuUid)) {
                        AuxiLiveAudienceView.this.modal.post(null, "liveBack");
                        menuUid = null;
                    }

                    LinkInfo linkInfo = audienceInfo.getLink();
                    if (linkInfo == null) {
                        linkInfo = new LinkInfo();
                        audienceInfo.setLink(linkInfo);
                    }

                    // A meeting link that was active and is now ended (5) is updated without
                    // re-binding the row. Every other case re-binds it, and an ended host
                    // invitation (type 1) also clears the mic mute.
                    if (mLive.isMeeting() && (linkInfo.getStatus() == 1 || linkInfo.getStatus() == 4) && linkStatus == 5) {
                        linkInfo.setType(linkType);
                        linkInfo.setStatus(linkStatus);
                        audienceInfo.setMuteMic(false);
                    } else {
                        linkInfo.setType(linkType);
                        linkInfo.setStatus(linkStatus);
                        //主播邀请的连线终止后取消静音
                        if (linkType == 1 && linkStatus == 5) {
                            audienceInfo.setMuteMic(false);
                        }
                        mAdapter.notifyItemChanged(memberId);
                    }
                }
            });
        } else if (TextUtils.equals(name, "update-block")) {
            // Payload is memberId, muteChat, ban and muteMic, separated by tabs. A field of -1
            // leaves that flag unchanged, and any other value is parsed as a boolean, so fields
            // u1, -1, true, -1 only set ban. A ban change also sets the link type to 1. The row is
            // not re-bound.
            String[] blockData = uid.split("\t");
            if (blockData.length < 4) {
                return;
            }
            String memberId = blockData[0];
            AudienceInfo audienceInfo = mAdapter.getAudience(memberId);
            if (audienceInfo == null) {
                return;
            }
            if (TextUtils.equals(memberId, menuUid)) {
                AuxiLiveAudienceView.this.modal.post(null, "liveBack");
                menuUid = null;
            }

            if (!TextUtils.equals(blockData[1], "-1")) {
                audienceInfo.setMuteChat(Boolean.parseBoolean(blockData[1]));
            }

            if (!TextUtils.equals(blockData[2], "-1")) {
                audienceInfo.setBan(Boolean.parseBoolean(blockData[2]));
                if (audienceInfo.getLink() != null) {
                    audienceInfo.getLink().setType(1);
                }
            }

            if (!TextUtils.equals(blockData[3], "-1")) {
                audienceInfo.setMuteMic(Boolean.parseBoolean(blockData[3]));
            }
        } else if (TextUtils.equals(name, "call_out")) {
            // Ignored when the session marks the room as a live meeting. Otherwise it removes the
            // member's row, lowers total by one and posts the new count to the tab.
            if (mLive.getSession().optBoolean("liveMeeting")) {
                return;
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    AudienceInfo audienceInfo = mAdapter.getAudience(uid);
                    if (audienceInfo == null) {
                        return;
                    }
                    mAdapter.remove(mAdapter.getData().indexOf(audienceInfo));
                    int total = mAdapter.getTotal() - 1;
                    mAdapter.setTotal(total);
                    String tab = total > 0 ? String.format("%d\t在线用户(%d)", 0, mAdapter.getTotal()) : "0\t在线用户";
                    AuxiLiveAudienceView.this.main.baseLayout.post(tab, "$t.tab");
                }
            });
        } else if (TextUtils.equals(name, "update-online")) {
            // Payload is audienceId and an online flag. In a meeting, a member coming online who
            // is missing from a fully loaded list triggers a full refresh; other cases re-bind the
            // member's row by index.
            String[] data = uid.split("\t");
            if (data.length < 2) {
                return;
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String audienceId = data[0];
                    AudienceInfo audienceInfo = mAdapter.getAudience(audienceId);
                    int index = mAdapter.getData().indexOf(audienceInfo);
                    if (mLive.isMeeting()) {
                        //上线
                        if (Boolean.parseBoolean(data[1])) {
                            //如果观众在本地列表找不到 且列表数据为全量数据，重新刷新该列表数据
                            if (index == -1 && isLoadEnd) {
                                onRefresh();
                            }
                        } else {
                            mAdapter.notifyItemChanged(index);
                        }
                    } else {
                        mAdapter.notifyItemChanged(index);
                    }
                }
            });
        } else if (TextUtils.equals(name, "update-role")) {
            // Payload is memberId and action: "null" removes the member's role, "admin" makes them
            // an admin, and any other value keeps a role without admin rights.
            String[] roleAction = uid.split("\t");
            if (roleAction.length < 2) {
                return;
            }
            String memberId = roleAction[0];
            // A role change for the current user closes this panel.
            if (TextUtils.equals(memberId, mCoreInfo.getUid())) {
                this.modal.post(null, "liveBack");
                return;
            }
            // Ignored while this view's own request for the same member is in flight.
            if (isLock && TextUtils.equals(selectedUid, memberId)) {
                return;
            }
            if (!TextUtils.isEmpty(menuUid) && TextUtils.equals(memberId, menuUid)) {
                AuxiLiveAudienceView.this.modal.post(null, "liveBack");
                menuUid = null;
            }

            AudienceInfo audienceInfo = mAdapter.getAudience(memberId);
            if (audienceInfo == null) {
                return;
            }
            String action = roleAction[1];
            if (TextUtils.equals(action, "null")) {
                roles.remove(memberId);
                admins.remove(memberId);
                audienceInfo.setAdmin(false);
            } else {
                if (!roles.contains(memberId)) {
                    roles.add(memberId);
                }
                audienceInfo.setAdmin(TextUtils.equals(action, "admin"));
                if (audienceInfo.isAdmin() && !admins.contains(memberId)) {
                    admins.add(memberId);
                }
            }
            mAdapter.notifyItemChanged(memberId);
        } else if (TextUtils.equals(name, "all_mute")) {
            // When the session's muteFlag is 0, every row's mic mute is cleared; rows are not
            // re-bound here.
            if (mLive.getSession().optInt("muteFlag") == 0) {
                for (AudienceInfo audience : mAdapter.getData()) {
                    audience.setMuteMic(false);
                }
            }
        }
    }

    /**
     * Resets paging and the hidden-initiator flag before loading, so the next page replaces the
     * list.
     */
    @Override
    public void onRefresh() {
        from = 0;
        mAdapter.setHasModerator(false);
        loadAudiences();
    }
    @Override
    public void onLoadMoreRequested() {
        loadAudiences();
    }
    /**
     * Each show loads the next page from the current offset, or the first page before anything has
     * loaded.
     */
    @Override
    public void onShow(View owner) {
        loadAudiences();
    }

    /**
     * A member's link record, with the type and status codes listed on its fields; this view reads
     * and writes only type and status.
     */
    public static class LinkInfo extends JsonClass {
        private String uid;
        private String name;
        private int type; //0，观众邀请主播
        //1，主播邀请观众
        private int mode;
        //0，音频
        //1，视频
        private int status;
        //0，申请中
        //1，已接受
        //2，过期/无效
        //3，拒绝
        //4，接受中
        //5，操作终止
        private String initiator;
        private String initiatorName;
        private String disposer;
        private String disposerName;
        private long createTime;
        private long modifyTime;
        private long linkBegin;
        private long linkEnd;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getInitiator() {
            return initiator;
        }

        public void setInitiator(String initiator) {
            this.initiator = initiator;
        }

        public String getInitiatorName() {
            return initiatorName;
        }

        public void setInitiatorName(String initiatorName) {
            this.initiatorName = initiatorName;
        }

        public String getDisposer() {
            return disposer;
        }

        public void setDisposer(String disposer) {
            this.disposer = disposer;
        }

        public String getDisposerName() {
            return disposerName;
        }

        public void setDisposerName(String disposerName) {
            this.disposerName = disposerName;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public long getModifyTime() {
            return modifyTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public long getLinkBegin() {
            return linkBegin;
        }

        public void setLinkBegin(long linkBegin) {
            this.linkBegin = linkBegin;
        }

        public long getLinkEnd() {
            return linkEnd;
        }

        public void setLinkEnd(long linkEnd) {
            this.linkEnd = linkEnd;
        }
    }

    /**
     * One audience row. onLoadAudienceEnd builds these with toList, and the view then changes
     * flags, link and state in place as actions finish and pushes arrive.
     */
    public static class AudienceInfo extends JsonClass {
        private String uid;
        private String name;
        private boolean muteChat;
        private boolean ban;
        private boolean muteMic;
        private LinkInfo link;
        /**
         * Set from the admins list on click, and by role results and role pushes.
         */
        private boolean isAdmin;

        /**
         * 1 while an update-status push reported link status 1 or 4, else 0.
         */
        private int state;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isMuteChat() {
            return muteChat;
        }

        public void setMuteChat(boolean muteChat) {
            this.muteChat = muteChat;
        }

        public boolean isBan() {
            return ban;
        }

        public void setBan(boolean ban) {
            this.ban = ban;
        }

        public boolean isMuteMic() {
            return muteMic;
        }

        public void setMuteMic(boolean muteMic) {
            this.muteMic = muteMic;
        }

        public LinkInfo getLink() {
            return link;
        }

        public void setLink(LinkInfo link) {
            this.link = link;
        }

        public boolean isAdmin() {
            return isAdmin;
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Binds AudienceInfo rows and keeps the count shown in the title; it shares the admins and
     * roles lists and the LiveUtil with the outer view.
     */
    private static class AudienceAdapter extends BaseQuickAdapter<AudienceInfo, BaseViewHolder> {
        private List<String> admins;
        private boolean hasModerator;
        private CoreInfo mCoreInfo;
        private LiveUtil mLive;
        private int total;
        private List<String> roles;

        public AudienceAdapter(CoreInfo coreInfo, LiveUtil live, List<String> admins, List<String> roles) {
            super(R.layout.item_live_audience);
            this.mCoreInfo = coreInfo;
            this.mLive = live;
            this.admins = admins;
            this.roles = roles;
        }

        /**
         * Binds avatar, name, meeting order number, role tag and link label, and shows the more
         * button only where the outer view allows an action.
         */
        @Override
        protected void convert(BaseViewHolder helper, AudienceInfo item) {
            // The avatar comes from the user's cached head/h.png, with the default avatar while
            // loading and on error.
            Glide.with(helper.itemView.getContext())
                    .load(mCoreInfo.getUserCacheDir(item.getUid(), "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .centerCrop()
                    .into((ImageView) helper.getView(R.id.iv_avatar));
            helper.setText(R.id.tv_nickname, item.getName());
            if (mLive.isMeeting()) {
                // Order is the 1-based adapter position, so the first row shows 1.
                helper.setText(R.id.tv_order, String.valueOf(helper.getAdapterPosition() + 1))
                        .setVisible(R.id.tv_order, true);
            }

            // Label priority: an active link wins; otherwise a pending application, a sent
            // invitation or an accepted link record decides; otherwise there is no label.
            String roleLabel = null;
            //用户在连线中 | 主播邀请 | 接受连线申请
            if (isLinking(item)) {
                if (!mLive.isMeeting()) {
                    roleLabel = "连线中";
                } else {
                    roleLabel = "已入会";
                }
            } else {
                LinkInfo linkInfo = item.getLink();
                if (linkInfo != null) {
                    int status = linkInfo.getStatus();
                    int type = linkInfo.getType();
                    //处于申请中状态
                    if (status == 0) {
                        if (type == 0) {        //观众申请连线
                            roleLabel = "正在申请连线";
                        } else if (type == 1) { //已邀请连线
                            roleLabel = "已邀请连线";
                        }
                    } else if (status == 1 || status == 4) { //处于连线中状态
                        if (!mLive.isMeeting()) {
                            roleLabel = "连线中";
                        } else {
                            roleLabel = "已入会";
                        }
                    }
                }
            }

            if (mLive.isMeeting()) {
                //是否在会议室
                boolean isInMeeting = false;
                // In a meeting, a linked member counts as in the meeting when there is no link
                // record or its status is not 1 or 4. Only members outside roles who are not in
                // the meeting get the (直播观众) tag.
                if (isLinking(item)) {
                    LinkInfo linkInfo = item.getLink();
                    if (linkInfo != null) {
                        int linkStatus = linkInfo.getStatus();
                        if (linkStatus == 1 || linkStatus == 4) {
                            isInMeeting = false;
                        } else {
                            isInMeeting = true;
                        }
                    } else {
                        isInMeeting = true;
                    }
                }

                if (!roles.contains(item.getUid()) && !isInMeeting) {
                    helper.setText(R.id.tv_role, "(直播观众)");
                } else {
                    helper.setText(R.id.tv_role, null);
                }
            }

            //直播模式显示连接状态标识
            //1.自己不显示 2.房主显示所有人，管理员显示观众
            if (!TextUtils.equals(item.getUid(), mLive.getUid()) && (mLive.isModerator() || (mLive.isAdmin() && !admins.contains(item.getUid())))) {
                // Example: an admin looking at another admin's row sees no label and no more
                // button.
                helper.setText(R.id.tv_tips, roleLabel)
                        .setVisible(R.id.iv_more, true)
                        .addOnClickListener(R.id.iv_more);
            } else {
                helper.setText(R.id.tv_tips, null)
                        .setVisible(R.id.iv_more, false);
            }

        }
        public void setAdmins(List<String> admins) {
            this.admins = admins;
        }

        public boolean isHasModerator() {
            return hasModerator;
        }

        /**
         * Either value lowers total by one when it is positive, so each call changes the displayed
         * count.
         */
        public void setHasModerator(boolean hasModerator) {
            this.hasModerator = hasModerator;
            if (total > 0) {
                total -= 1;
            }
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        /**
         * Linear scan for the first row with that uid; returns null for an empty uid or no match.
         */
        public AudienceInfo getAudience(String uid) {
            if (!TextUtils.isEmpty(uid)) {
                for (AudienceInfo item : mData) {
                    if (item == null) {
                        continue;
                    }
                    if (TextUtils.equals(uid, item.uid)) {
                        return item;
                    }
                }
            }
            return null;
        }

        /**
         * Re-binds the first row with that uid; an empty uid or a miss does nothing.
         */
        public void notifyItemChanged(String uid) {
            if (!TextUtils.isEmpty(uid)) {
                for (int i = 0; i < mData.size(); i++) {
                    AudienceInfo item = mData.get(i);
                    if (item == null) {
                        continue;
                    }
                    if (TextUtils.equals(uid, item.uid)) {
                        notifyItemChanged(i);
                        return;
                    }
                }
            }
        }

        /**
         * Same rule as the outer isLinking, repeated here because this nested class is static.
         */
        private boolean isLinking(AudienceInfo audience) {
            return mLive.isLinking(audience.getUid()) || audience.getState() == 1;
        }
    }
}
