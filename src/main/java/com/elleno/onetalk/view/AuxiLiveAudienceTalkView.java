/*
 * Shows a live room's connection list in two sections, pending link applications first and then
 * the room's audience as invite candidates, and lets the host accept an application or invite a
 * viewer. onLoad builds a pull-to-refresh RecyclerView whose adapter holds the paging state: kind
 * picks the section, from is the server offset, and lastPosition with removeCount let getDataCount
 * compare shown rows with the server total. onShow and load-more requests go through
 * onLoadMoreRequested, which loads application pages until they run out, then audience pages, then
 * ends; in meeting mode paging stops after the applications. Requests run as start and end method
 * pairs pushed to TaskDispatcher, and the single isLock flag keeps one request or click action in
 * flight at a time. Pushed messages update, ban, remove or reload rows in place.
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
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 观众连线列表：申请消息与邀请连线
 */
public class AuxiLiveAudienceTalkView
        implements AuxiPort, AuxiPost, OnShowEvent,
        BaseQuickAdapter.OnItemChildClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Wrapper around the handle given to onLoad; main, mCoreInfo and mLive are taken from it
     * there, so the other methods rely on onLoad having run first.
     */
    private CoreModal modal;
    private CoreActivity main;
    private CoreInfo mCoreInfo;
    private LiveUtil mLive;

    private SwipeRefreshLayout mRefresh;
    private AudienceTalkAdapter mAdapter;

    /**
     * One flag shared by page loads and button clicks: each load or click sets it and the matching
     * end method clears it, so a click is ignored while a page is loading and the reverse.
     */
    private boolean isLock;
    /**
     * selected is the row recorded at click time, which onLinkEnd and onInviteEnd update where it
     * still is in the list. audio is the link mode sent with invitations.
     */
    private AudienceTalkInfo selected;
    private int audio;
    /**
     * Set only in meeting mode once every application page has arrived, and cleared when a new
     * first page replaces the list; update-status reads it to decide whether an unknown
     * application needs a reload.
     */
    private boolean isLoadEnd;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mCoreInfo = main.getSetting();
        // Live session helper kept as the tag of the modal's fix; it answers meeting mode, the
        // session initiator and who is currently linking.
        mLive = (LiveUtil) modal.getFix().getTag();

        audio = data.optInt("audio");

        AuxiLayout auxiLayout = new AuxiLayout(main);

        mRefresh = new SwipeRefreshLayout(auxiLayout.getContext());
        int color = ContextCompat.getColor(main, R.color.title_wrap);
        mRefresh.setColorSchemeColors(color);
        mRefresh.setOnRefreshListener(this);

        RecyclerView mListView = new RecyclerView(mRefresh.getContext());
        mListView.addItemDecoration(new ItemDividerDecoration(main, 1));
        mListView.setLayoutManager(new LinearLayoutManager(mListView.getContext()));

        mAdapter = new AudienceTalkAdapter(mCoreInfo, mLive);
        // Binds load-more to this list, so the adapter's footer calls onLoadMoreRequested when the
        // end is reached.
        mAdapter.setOnLoadMoreListener(this, mListView);
        mAdapter.setOnItemChildClickListener(this);
        mListView.setAdapter(mAdapter);

        mRefresh.addView(mListView);

        auxiLayout.addView(mRefresh);
        auxiLayout.setAgency(this);
        return auxiLayout;
    }

    /** 连线开始 **/
    public Object onLinkStart(String audienceId) {
        // Accepts a viewer's application with a PUT to the link path for that viewer, carrying
        // status=1 as a query parameter. The request handle is returned in an array for the task,
        // whose end step is onLinkEnd.
        JsonModal body = new JsonModal(false);
        body.put("status", 1); /** 连线 **/
        String eventStr = LiveUtil.getEid() + "/link/" +
                audienceId + "?";
        eventStr = NetA2Mapper.formatUrl(eventStr, LangUtil.toParams(body.toGeneric()));
        Object httpAct = main.getMainHttp().reqCode("live", new String[]{eventStr}, new NetReqBody("PUT", null), NetClient.AUXI_TEXT);
        return new Object[]{httpAct};
    }

    /** 连线结果 **/
    public void onLinkEnd(int ret) {
        // Unlocking comes first so every outcome, errors included, frees the list for the next
        // click.
        isLock = false;
        if (ret == 0) {
            // selected is the row from the click that started this request; indexOf finds it only
            // if no refresh or removal dropped that object, so a dropped row is updated but not
            // redrawn.
            AudienceTalkInfo audienceTalkInfo = selected;
            // Status 1 makes convert show the accepted label, unless the viewer is already
            // linking.
            audienceTalkInfo.setStatus(1);/** 更新状态 **/
            int index = mAdapter.getData().indexOf(audienceTalkInfo);
            if (index >= 0) mAdapter.notifyItemChanged(index);
        } else if (ret == 1) {
            CommonUtil.toast("没有权限");
        } else if (ret == 2 || ret == 3) {
            CommonUtil.toast("已过期");
        } else {
            main.log.d("link error: " + ret);
            CommonUtil.toast("连线失败");
        }
    }

    /** 邀请连线开始 **/
    public Object onInviteStart(String audienceId) {
        // Invites a viewer with a POST to the same link path, sending the audio mode read in
        // onLoad as the mode parameter.
        JsonModal body = new JsonModal(false);
        body.put("mode", audio);/** 连线模式 **/
        String eventStr = LiveUtil.getEid() + "/link/" +
                audienceId + "?";
        eventStr = NetA2Mapper.formatUrl(eventStr, LangUtil.toParams(body.toGeneric()));
        Object httpAct = main.getMainHttp().reqCode("live", new String[]{eventStr}, new NetReqBody("POST", null), NetClient.AUXI_TEXT);
        return new Object[]{httpAct};
    }

    /** 邀请连线 **/
    public void onInviteEnd(int ret) {
        isLock = false;
        if (ret == 0) {
            AudienceTalkInfo audienceTalkInfo = selected;
            // Status 0 with type 1 is the invited state, which convert shows as a gray,
            // unclickable label.
            audienceTalkInfo.setStatus(0);/** 更新状态 **/
            audienceTalkInfo.setType(1);/** 更新类型 **/
            int index = mAdapter.getData().indexOf(audienceTalkInfo);
            if (index >= 0) mAdapter.notifyItemChanged(index);
        } else if (ret == 2) { /** 未开播 **/
            CommonUtil.toast("尚未开播");
        } else {
            main.log.d("invite error: " + ret);
            CommonUtil.toast("邀请失败");
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        //回调里面，view参数是被点击的RecyclerView的Item的子控件View，position是点击的RecyclerView的Item的位置
        if (isLock) return;
        // Locked before any branch; the ban branch unlocks at once because no request follows,
        // while the other two stay locked until onLinkEnd or onInviteEnd runs.
        isLock = true;
        AudienceTalkInfo audienceTalkInfo = mAdapter.getItem(position);
        selected = audienceTalkInfo;
        if (audienceTalkInfo.isBan()) {
            isLock = false;
            CommonUtil.toast("不能邀请已加入黑名单的用户");
        } else if (audienceTalkInfo.getStatus() == 0 && audienceTalkInfo.getType() == 0) { /** 申请连线 **/
            /** 请求连线 **/
            Object[] param = new Object[1];
            // Status 0 with type 0 is a pending application, so the click accepts it; any other
            // state, such as status 4 after an online update or -1 for an audience row with no
            // link, sends an invitation.
            param[0] = mAdapter.getItem(position).getUid();
            // The method names and parameter types given here must match onLinkStart(String) and
            // onLinkEnd(int), and below onInviteStart and onInviteEnd.
            TaskSafeRef task = new TaskSafeRef(this, "onLinkStart",
                    new Class[]{String.class}, param, "onLinkEnd", new Class[]{int.class});
            TaskDispatcher.push(task);
        } else { /** 邀请连线 **/
            Object[] param = new Object[1];
            param[0] = mAdapter.getItem(position).getUid();
            TaskSafeRef task = new TaskSafeRef(this, "onInviteStart",
                    new Class[]{String.class}, param, "onInviteEnd", new Class[]{int.class});
            TaskDispatcher.push(task);
        }
    }

    @Override /** 收到消息 **/
    public void onMessage(View self, final String data, String type) {
        // The data is uid, link type and link status separated by tabs; for example "u7\t1\t0"
        // marks u7 as invited.
        if (TextUtils.equals(type, "update-status")) { /** 连线状态更新 **/
            final String[] inviteData = data.split("\t");
            // Splitting happens on the calling thread, while the row search and update are posted
            // through TaskDispatcher.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String uid = inviteData[0];
                    int linkType = Integer.valueOf(inviteData[1]);
                    int linkStatus = Integer.valueOf(inviteData[2]);
                    boolean findFlag = false;
                    for (int index = 0; index < mAdapter.getItemCount(); index++) {
                        // Only list rows are matched, which skips title rows; the loop stops at
                        // the first row with that uid.
                        if (mAdapter.getItemViewType(index) == AudienceTalkInfo.TYPE_LIST) { /** 列表类型 **/
                            AudienceTalkInfo audienceTalkInfo = mAdapter.getItem(index);
                            if (TextUtils.equals(uid, audienceTalkInfo.getUid())) {
                                audienceTalkInfo.setType(linkType);
                                audienceTalkInfo.setStatus(linkStatus);
                                mAdapter.notifyItemChanged(index);
                                findFlag = true;
                                break;
                            }
                        }
                    }
                    // In meeting mode the list holds only applications, so a new application (type
                    // 0, status 0) for a uid not shown, arriving after all pages have loaded,
                    // reloads the list from the first page. Before that point a later page can
                    // still bring the row in.
                    if (mLive.isMeeting() && !findFlag && linkType == 0 && linkStatus == 0 && isLoadEnd) {
                        onRefresh();
                    }
                }
            });
        } else if (TextUtils.equals(type, "update-block")) { /** 黑名单被更新 **/
            // Handled on the calling thread, unlike the other messages. Uses only payloads of at
            // least three tab-separated fields (the room's own "muteChat" or "muteMic" is not
            // one): uid first, block flag third. A flag of "-1" leaves the ban state as it is, and
            // the row is not redrawn here.
            String[] inviteData = data.split("\t");
            if (inviteData.length < 3) return;
            String uid = inviteData[0];
            String blockFlag = inviteData[2];
            for (int index = 0; index < mAdapter.getData().size(); index++) {
                AudienceTalkInfo audienceTalkInfo = mAdapter.getItem(index);
                if (TextUtils.equals(uid, audienceTalkInfo.getUid())) {
                    if (!TextUtils.equals(blockFlag, "-1"))
                        audienceTalkInfo.setBan(Boolean.parseBoolean(blockFlag));
                    break;
                }
            }
        } else if (TextUtils.equals(type, "call_out")) { /** 从列表移除 **/
            // The data here is a bare uid; only the first row with that uid is removed.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < mAdapter.getData().size(); index++) {
                        AudienceTalkInfo audienceTalkInfo = mAdapter.getItem(index);
                        if (TextUtils.equals(data, audienceTalkInfo.getUid())) {
                            mAdapter.remove(index);
                            break;
                        }
                    }
                }
            });
        } else if (TextUtils.equals(type, "update-online")) { //在线状态更新
            // The data is a uid and "true" or "false"; online gives status 4 and offline status 5,
            // and type is reset to 0, so convert shows an invite label unless the viewer is
            // linking.
            final String[] arr = data.split("\t");
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String uid = arr[0];
                    boolean online = Boolean.parseBoolean(arr[1]);
                    for (int index = 0; index < mAdapter.getData().size(); index++) {
                        AudienceTalkInfo audienceTalkInfo = mAdapter.getItem(index);
                        if (TextUtils.equals(uid, audienceTalkInfo.getUid())) {
                            audienceTalkInfo.setType(0);
                            audienceTalkInfo.setStatus(online ? 4 : 5);
                            mAdapter.notifyItemChanged(index);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Asks for the next 15 audience members from the current offset, with ban and link flags on
     * each. ret goes to reqData and is returned beside the request handle, and onLoadAudienceEnd
     * receives it as data.
     */
    public Object onLoadAudienceStart() {
        JsonModal ret = new JsonModal(false);
        JsonModal body = new JsonModal(false);
        body.put("withBlockFlag", true);
        body.put("withLinkFlag", true);
        body.put("from", mAdapter.getFrom());
        body.put("count", 15);
        String eventStr = LiveUtil.getEid() + "/audiences?";
        eventStr = NetA2Mapper.formatUrl(eventStr, LangUtil.toParams(body.toGeneric()));
        Object httpAct = main.getMainHttp().reqData("live", new String[]{eventStr}, null, ret);
        return new Object[]{httpAct, ret};
    }

    public void onLoadAudienceEnd(int ret, JsonModal data) {
        isLock = false;
        if (ret == 0) {
            if (data.asModal("elements") != null) {
                if (data.length() > 0) {
                    // Elements are read as the audience view's records, each with optional link
                    // info.
                    List<AuxiLiveAudienceView.AudienceInfo> infoList = (List) data.toList(AuxiLiveAudienceView.AudienceInfo.class);
                    List<AudienceTalkInfo> poolList = new ArrayList<>();
                    for (AuxiLiveAudienceView.AudienceInfo audienceInfo : infoList) {
                        // The current user and the session initiator are left out but still
                        // counted in removeCount, so getDataCount can match the server total.
                        if (TextUtils.equals(audienceInfo.getUid(), mCoreInfo.getUid())
                                || TextUtils.equals(audienceInfo.getUid(), mLive.getSession().optString("initiator")))
                            mAdapter.addRemoveCount();
                        else {
                            AuxiLiveAudienceView.LinkInfo linkInfo = audienceInfo.getLink();
                            // No link info gives a row with status -1 and type 0, shown as
                            // invitable; a pending application is left out because the application
                            // section above already lists it.
                            if (linkInfo == null)
                                poolList.add(new AudienceTalkInfo(audienceInfo.getUid(), audienceInfo.getName(), -1));
                            else if (linkInfo.getStatus() == 0 && linkInfo.getType() == 0) //申请连线中，不显示到在线列表
                                mAdapter.addRemoveCount();
                            else
                                poolList.add(new AudienceTalkInfo(audienceInfo.getUid(), audienceInfo.getName(), linkInfo.getType(), linkInfo.getMode(), linkInfo.getStatus(), linkInfo.getCreateTime(), linkInfo.getModifyTime()));
                        }
                    }

                    // The invite title goes first only on the first audience page that has rows to
                    // show: the list size still equals lastPosition, which next set when
                    // applications ended.
                    if (mAdapter.getData().size() == mAdapter.getLastPosition() && poolList.size() > 0) poolList.add(0, new AudienceTalkInfo("邀请连线", -1));
                    mAdapter.addData(poolList);
                    // The offset grows by the raw element count, skipped members included, so the
                    // next request starts after all of them.
                    mAdapter.addFrom(data.length());
                }
                data.pop();
            }
        }
        // Example outside meeting mode: applications ended with 17 rows, so lastPosition is 17; a
        // first page of 15 shown rows plus the title and 2 skipped gives 33 + 2 - 17 - 1 = 17.
        // Against a total of 40 another page is allowed; otherwise next moves kind to 2 and the
        // footer ends.
        if (mAdapter.getDataCount() < data.optInt("total"))
            mAdapter.loadMoreComplete();
        else {
            mAdapter.next();
            // isLock was cleared at the top, so this request is not skipped.
            onLoadMoreRequested();
        }
    }

    /**
     * Skipped while a page load or click holds the lock; onLoadAudienceEnd releases it.
     */
    private void loadAudiences() {
        if (isLock) return;
        isLock = true;
        TaskSafeRef task = new TaskSafeRef(this, "onLoadAudienceStart", null, null,
                "onLoadAudienceEnd", new Class[]{int.class, JsonModal.class});
        TaskDispatcher.push(task);
    }

    /**
     * Asks for the next 15 links of type 0 and status 0, the pending applications, from the
     * current offset.
     */
    public Object onLoadLinkStart() {
        JsonModal ret = new JsonModal(false);
        JsonModal body = new JsonModal(false);
        body.put("type", 0);
        body.put("status", 0); /** 申请中 **/
        body.put("from", mAdapter.getFrom());
        body.put("count", 15);
        String eventStr = LiveUtil.getEid() + "/links?";
        eventStr = NetA2Mapper.formatUrl(eventStr, LangUtil.toParams(body.toGeneric()));
        Object httpAct = main.getMainHttp().reqData("live", new String[]{eventStr}, null, ret);
        return new Object[]{httpAct, ret};
    }

    public void onLoadLinkEnd(int ret, JsonModal data) {
        isLock = false;
        // The refresh spinner stops here whatever the outcome, since onRefresh leads to this
        // method.
        mRefresh.setRefreshing(false);
        if (ret == 0) {
            if (data.asModal("elements") != null) {
                if (data.length() > 0) {
                    List<AudienceTalkInfo> infoList = (List) data.toList(AudienceTalkInfo.class);
                    // from is still 0 on the first page, so the data is replaced and, outside
                    // meeting mode, headed by the application title; later pages append.
                    if (mAdapter.getFrom() == 0) {
                        if (!mLive.isMeeting()) infoList.add(0, new AudienceTalkInfo("申请消息", -1));
                        isLoadEnd = false;
                        mAdapter.setNewData(infoList);
                    } else {
                        mAdapter.addData(infoList);
                    }
                    mAdapter.addFrom(data.length());
                }
                data.pop();
            }
            // Outside meeting mode the title counts as one row: a title plus 15 applications gives
            // 16 + 0 - 0 - 1 = 15 against the total.
            if (mAdapter.getDataCount() < data.optInt("total"))
                mAdapter.loadMoreComplete();
            else {
                // Meeting mode ends the list after applications and marks isLoadEnd for
                // update-status; otherwise next switches to audiences and requests their first
                // page at once, the lock having been cleared above.
                if (mLive.isMeeting()) {
                    isLoadEnd = true;
                    mAdapter.loadMoreEnd(true);
                } else {
                    mAdapter.next();
                    onLoadMoreRequested();
                }
            }
        } else {
            // from is left unchanged, so a later load-more request asks for the same page again.
            mAdapter.loadMoreFail();
        }
    }

    /**
     * Skipped while a page load or click holds the lock; onLoadLinkEnd releases it.
     */
    private void loadLinks() {
        if (isLock) return;
        isLock = true;
        TaskSafeRef task = new TaskSafeRef(this, "onLoadLinkStart", null, null,
                "onLoadLinkEnd", new Class[]{int.class, JsonModal.class});
        TaskDispatcher.push(task);
    }

    /**
     * Clears the list and paging state, then loads the first link page; while another request
     * holds the lock, the refresh is skipped and the list kept.
     */
    @Override
    public void onRefresh() {
        if (isLock) {
            // Stopped here because no onLoadLinkEnd will follow to stop it.
            mRefresh.setRefreshing(false);
            return;
        }
        mAdapter.reset();
        loadLinks();
    }

    @Override
    public void onLoadMoreRequested() {
        // kind 0 loads applications, 1 loads audiences, and any higher value ends the footer with
        // no further requests.
        switch (mAdapter.getKind()) {
            case 0:
                loadLinks();
                break;
            case 1:
                loadAudiences();
                break;
            default:
                mAdapter.loadMoreEnd(true);
        }
    }

    @Override
    public void onShow(View self) {
        // Each show loads the next page of the current kind from the current offset; on the first
        // show kind and from are 0, so the list is filled fresh with link applications.
        onLoadMoreRequested();
    }

    /**
     * One list row: a title when type is negative, otherwise a person with link state. As this
     * code sets status, -1 means no link, 0 pending, 1 accepted, 4 online and 5 offline; while
     * pending, type 0 marks an application and 1 an invitation.
     */
    public static class AudienceTalkInfo extends JsonClass implements MultiItemEntity {
        public static final int TYPE_TITLE = 0;
        public static final int TYPE_LIST = 1;

        private String uid;
        private String name;
        private int type;
        private int mode;
        private int status; /** 连线状态，4：观众在线 5：观众离线 **/
        private String initiator; /** 连线发起者 **/
        private String initiatorName; /** 连线发起者名称 **/
        private String disposer; /** 连线处理者 **/
        private String disposerName; /** 连线处理者名称 **/
        private boolean ban;
        private Object linkBegin;
        private long linkEnd;
        private long createTime; /** 连线创建时间 **/
        private long modifyTime; /** 连线修改时间 **/

        public AudienceTalkInfo() {}

        /**
         * Title row; callers pass -1 as the type so getItemType returns TYPE_TITLE.
         */
        public AudienceTalkInfo(String name, int type) {
            this.name = name;
            this.type = type;
        }

        /**
         * Audience row with no link; type stays 0, so it is a list row.
         */
        public AudienceTalkInfo(String uid, String name, int status) {
            this.uid = uid;
            this.name = name;
            this.status = status;
        }

        public AudienceTalkInfo(String uid, String name, int type, int mode, int status,
                                long createTime, long modifyTime) {
            this.uid = uid;
            this.name = name;
            this.type = type;
            this.mode = mode;
            this.status = status;
            this.createTime = createTime;
            this.modifyTime = modifyTime;
        }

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

        public boolean isBan() {
            return ban;
        }

        public void setBan(boolean ban) {
            this.ban = ban;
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

        public Object getLinkBegin() {
            return linkBegin;
        }

        public void setLinkBegin(Object linkBegin) {
            this.linkBegin = linkBegin;
        }

        public long getLinkEnd() {
            return linkEnd;
        }

        public void setLinkEnd(long linkEnd) {
            this.linkEnd = linkEnd;
        }

        @Override
        public int getItemType() {
            // Negative types, such as the -1 of title rows, map to the title layout; 0 and above
            // map to the person layout.
            return getType() < 0 ? TYPE_TITLE : TYPE_LIST;
        }
    }

    /**
     * Holds the rows and the paging state that the view's load methods read and advance.
     */
    private static class AudienceTalkAdapter extends BaseMultiItemQuickAdapter<AudienceTalkInfo, BaseViewHolder> {
        private CoreInfo mCoreInfo;
        private LiveUtil mLive;
        /**
         * from is the server offset for the current kind; kind is 0 for applications, 1 for
         * audiences and 2 or more once both are done; lastPosition is the list size when the
         * current kind began; removeCount counts elements of the current kind received but not
         * shown.
         */
        private int from, kind, lastPosition, removeCount;

        public AudienceTalkAdapter(CoreInfo coreInfo, LiveUtil live) {
            super(null);
            mCoreInfo = coreInfo;
            mLive = live;
            addItemType(AudienceTalkInfo.TYPE_TITLE, R.layout.item_live_audience_talk_title);
            addItemType(AudienceTalkInfo.TYPE_LIST, R.layout.item_live_audience_talk);
        }

        @Override
        protected void convert(BaseViewHolder helper, AudienceTalkInfo item) {
            switch (helper.getItemViewType()) {
                case AudienceTalkInfo.TYPE_TITLE:
                    helper.setText(R.id.tv_title, item.getName());
                    break;
                case AudienceTalkInfo.TYPE_LIST:
                    // Avatar from the user's cache path, falling back to the default avatar while
                    // loading or on error.
                    Glide.with(helper.itemView.getContext())
                            .load(mCoreInfo.getUserCacheDir(item.getUid(), "head/h.png"))
                            .placeholder(R.drawable.default_avatar_40dp)
                            .error(R.drawable.default_avatar_40dp)
                            .dontAnimate()
                            .centerCrop()
                            .into((ImageView) helper.getView(R.id.iv_avatar));

                    // Taps on the operator label reach onItemChildClick; title rows register no
                    // listener, so they never reach it.
                    helper.setText(R.id.tv_nickname, item.getName())
                            .addOnClickListener(R.id.tv_operator);

                    PressTextView tv_operator = helper.getView(R.id.tv_operator);
                    // Defaults to an enabled invite label; for example status -1, 4 or 5 with no
                    // active link keeps it.
                    boolean clickable = true;
                    String operator = "邀请";
                    // Pending rows: an application shows an accept label, an invitation a disabled
                    // invited label; any other type keeps the invite label.
                    if (item.getStatus() == 0) {
                        switch (item.getType()) {
                            case 0:
                                operator = "接受";
                                break;
                            case 1:
                                operator = "已邀请";
                                clickable = false;
                                break;
                        }
                    } else if (mLive.isLinking(item.getUid())) {
                        operator = "连线中";
                        clickable = false;
                    } else if (item.getStatus() == 1) {
                        operator = "已接受";
                        clickable = false;
                    }
                    tv_operator.setText(operator);
                    // The clickable flag and the gray background are set together, so a disabled
                    // label also looks disabled.
                    if (clickable) {
                        tv_operator.setClickable(true);
                        tv_operator.setBackgroundResource(R.drawable.round_button_bg);
                    } else {
                        tv_operator.setClickable(false);
                        tv_operator.setBackgroundResource(R.drawable.round_button_bg_gray);
                    }
                    break;
            }
        }

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getKind() {
            return kind;
        }

        public int getLastPosition() {
            return lastPosition;
        }

        public void addFrom(int from) {
            this.from += from;
        }

        public void addRemoveCount() {
            this.removeCount ++;
        }

        /**
         * Counts the rows of the current kind, skipped elements included, for comparison with the
         * server total. Nothing added since the kind began yields only removeCount; otherwise the
         * rows since lastPosition are added, less one for a title outside meeting mode.
         */
        public int getDataCount() {
            int count = 0;
            int size = getData().size();
            if (size == lastPosition) {
                count = removeCount;
            } else {
                count = size + removeCount - lastPosition - (mLive.isMeeting() ? 0 : 1);
            }
            return count;
        }

        /**
         * Starts the next kind at offset 0, recording the current size as lastPosition so later
         * counts and the audience title check only look at rows added after it.
         */
        public void next() {
            from = 0;
            kind ++;
            lastPosition = getData().size();
            removeCount = 0;
        }

        /**
         * Returns to the first page of link applications with an empty list; with from at 0 the
         * next link page replaces the data through setNewData.
         */
        public void reset() {
            from = 0;
            kind = 0;
            lastPosition = 0;
            removeCount = 0;
            getData().clear();
            notifyDataSetChanged();
        }
    }
}
