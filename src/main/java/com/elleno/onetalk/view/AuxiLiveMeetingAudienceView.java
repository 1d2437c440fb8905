/*
 * Builds and runs the audience panel of a live meeting: a tab strip above a ViewPager that holds
 * the online-audience page and, for moderators or admins when the session has liveFlag 2 and
 * linkFlag 1, a link-request page. A list of invited actors who have not joined is added as one
 * more page, and only while it has entries. onLoad builds the views, and onShow reads the actor
 * roster from the session and starts a background request; its result drops linking and already
 * joined users from the not-joined list. onMessage reacts to flag-keyed messages: it renames tabs,
 * edits the not-joined list, updates the mute label, adds or removes the talk page and expires
 * call timers, then forwards every message except time-count to the child pages. Call times are
 * kept per uid in a session modal under KEY_CALL and checked against the latest time-count value,
 * so invite buttons stay grayed for 60 units after a call.
 */
package com.elleno.onetalk.view;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.view.AuxiLiveBlocksView.TabAdapter;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The panel, the receiver of pushed messages, the show hook and the listener for adapter child
 * clicks, page changes and footer clicks are all this one object, so every callback reads and
 * writes the same fields.
 */
public class AuxiLiveMeetingAudienceView implements AuxiPort, AuxiPost, OnShowEvent,
        BaseQuickAdapter.OnItemChildClickListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Session key of a modal that maps each called uid to the timeCount value at which it was
     * called; recordInviteTime writes it, while isCalling and the time-count handler read it.
     */
    public static final String KEY_CALL = "callUnJoin";

    private CoreActivity main;
    private LiveUtil mLive;
    /**
     * Child pages keyed by pager index: 0 is the audience view and 1 the talk view when it exists.
     * The not-joined list is not stored here, so the forwarding loop at the end of onMessage never
     * reaches it.
     */
    private SparseArray<AuxiPort> mViews;
    private ViewPager mPager;
    private ViewPagerAdapter pageAdapter;
    private TabAdapter tabAdapter;
    private RecyclerView rvUnJoined;
    private UnJoinedAdapter unJoinedAdapter;
    /**
     * actorList is the full invited roster taken from the session on show; modifiedList holds the
     * actors of the last invite request until onModifyEvent merges them.
     */
    private List<ActorInfo> actorList, modifiedList;
    private PressTextView tvUnJoined, tvMute, tvInvitor, tvInviteAll;
    /**
     * True while a modify request is in flight; it is set just before runAjwxTask and cleared in
     * the result callback, so mute clicks and invite messages are ignored until the request ends.
     */
    private boolean isLock;
    private final int MODIFY_UNJOINED = 1;
    /**
     * Tells onModifyEvent which request finished: MODIFY_UNJOINED for an invitation, whose actors
     * must be merged, and 0 for the mute toggle, which only releases the lock.
     */
    private int modifyFlag;
    /**
     * Latest value received with flag "time-count"; it serves as the clock that call entries under
     * KEY_CALL are compared with.
     */
    private int timeCount;
    private CoreModal modal;

    @Override
    public View onLoad(Object fixTarget, int width, int height, JsonModal param) {
        // main, mLive and the views built below are used by every other callback, so onLoad has to
        // run first; mLive comes from the tag of the wrapped fix target.
        modal = new CoreModal(fixTarget);
        main = modal.getMain();
        mLive = (LiveUtil) modal.getFix().getTag();

        AuxiLinear rootLayout = new AuxiLinear(main);
        rootLayout.setOrientation(AuxiLinear.VERTICAL);

        LinearLayout titleLayout = new LinearLayout(rootLayout.getContext());
        titleLayout.setOrientation(AuxiLinear.HORIZONTAL);
        RecyclerView rv = new RecyclerView(rootLayout.getContext());
        // The second tab is added under exactly the same role and session check as the talk page
        // further down, so tab index i and pager page i always refer to the same content.
        List<String> tabList = new ArrayList<String>(2) {
            {
                add("在线用户");
                if ((mLive.isModerator() || mLive.isAdmin())
                        && mLive.getSession().optInt("liveFlag") == 2
                        && mLive.getSession().optInt("linkFlag") == 1) {
                    add("连线申请");
                }
            }
        };
        tabAdapter = new TabAdapter(tabList);
        tabAdapter.setOnItemChildClickListener(this);
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(main);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(tabAdapter);
        // Weight 1 lets the tab strip take whatever width tvUnJoined, wrapped to its text on the
        // right, leaves over.
        titleLayout.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        // Stays hidden until at least one not-joined actor is known. Its tag is non-null only
        // while the not-joined page is selected, and onPageSelected reads it to decide whether to
        // restore the normal look.
        tvUnJoined = new PressTextView(rootLayout.getContext());
        tvUnJoined.setVisibility(View.GONE);
        tvUnJoined.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvUnJoined.setTextColor(0xff000000);
        tvUnJoined.setGravity(Gravity.CENTER);
        tvUnJoined.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        titleLayout.addView(tvUnJoined, lp);
        rootLayout.addView(titleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height)));

        mPager = new ViewPager(rootLayout.getContext());
        pageAdapter = new ViewPagerAdapter();
        mViews = new SparseArray<>(tabList.size());
        AuxiLiveAudienceView vShow = new AuxiLiveAudienceView();
        mViews.put(0, vShow);
        // Each child page gets the same fix target and size, and its view is appended to the pager
        // adapter in tab order.
        pageAdapter.addView(vShow.onLoad(modal.getFix(), width, height, new JsonModal(false)));
        if ((mLive.isModerator() || mLive.isAdmin())
                && mLive.getSession().optInt("liveFlag") == 2
                && mLive.getSession().optInt("linkFlag") == 1) {
            AuxiLiveAudienceTalkView vTalk = new AuxiLiveAudienceTalkView();
            mViews.put(1, vTalk);
            pageAdapter.addView(vTalk.onLoad(modal.getFix(), width, height, new JsonModal(false)));
        }

        // Built now but not yet added to the pager; when the list becomes non-empty it is appended
        // after the tab pages, so its page index equals tabAdapter.getItemCount(). For example,
        // with two tabs it becomes page 2.
        rvUnJoined = new RecyclerView(mPager.getContext());
        rvUnJoined.setLayoutManager(new LinearLayoutManager(rvUnJoined.getContext()));
        rvUnJoined.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        // The role flag is passed on to convert, where it decides whether each row shows its
        // invite button.
        unJoinedAdapter = new UnJoinedAdapter((CoreInfo) main.getSetting(),
                mLive.isModerator() || mLive.isAdmin());
        unJoinedAdapter.setOnItemChildClickListener(this);
        rvUnJoined.setAdapter(unJoinedAdapter);

        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(pageAdapter);
        rootLayout.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getScreenHeight() / 2));

        // The footer exists only for moderators and admins. Otherwise tvMute, tvInvitor and
        // tvInviteAll stay null, which is why each later use that dereferences them sits under the
        // same role check.
        if (mLive.isModerator() || mLive.isAdmin()) {
            int padding = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal) / 2;
            LinearLayout footLayout = new LinearLayout(rootLayout.getContext());
            footLayout.setOrientation(AuxiLinear.HORIZONTAL);
            footLayout.setPadding(padding, 0, padding / 2, 0);

            LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            footLp.leftMargin = padding;
            footLp.rightMargin = padding;

            tvMute = new PressTextView(footLayout.getContext());
            // muteFlag 1 means everyone is muted; the tag mirrors it (1 or null), and onClick
            // sends the opposite value based on that tag.
            int isMute = mLive.getSession().optInt("muteFlag");
            tvMute.setTag(isMute == 1 ? Integer.valueOf(1) : null);
            tvMute.setText(isMute == 1 ? "解除全员静音" : "全员静音");
            tvMute.setGravity(Gravity.CENTER);
            tvMute.setBackgroundResource(R.drawable.news_tag_normal);
            tvMute.setOnClickListener(this);
            footLayout.addView(tvMute, footLp);
            tvInvitor = new PressTextView(footLayout.getContext());
            tvInvitor.setText("邀请");
            tvInvitor.setGravity(Gravity.CENTER);
            tvInvitor.setBackgroundResource(R.drawable.news_tag_normal);
            tvInvitor.setOnClickListener(this);
            footLayout.addView(tvInvitor, footLp);
            tvInviteAll = new PressTextView(footLayout.getContext());
            // Shown only while the not-joined page is selected; onPageSelected swaps it with the
            // mute and invite buttons.
            tvInviteAll.setVisibility(View.GONE);
            tvInviteAll.setText("呼叫全部");
            tvInviteAll.setGravity(Gravity.CENTER);
            tvInviteAll.setBackgroundResource(R.drawable.news_tag_normal);
            tvInviteAll.setOnClickListener(this);
            footLayout.addView(tvInviteAll, footLp);
            rootLayout.addView(footLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.foot_height)));
        }
        rootLayout.setAgency(this);
        return rootLayout;
    }

    @Override
    public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
        // The pager moves only when changeTab reports a real change and the pager is not already
        // on that page, so selecting the current tab again does nothing.
        if (adapter instanceof TabAdapter) {
            //check repeat-clicks.
            boolean isChange = ((TabAdapter) adapter).changeTab(position);
            if (!isChange)
                return;
            if (mPager.getCurrentItem() != position)
                mPager.setCurrentItem(position);
        } else if (adapter instanceof UnJoinedAdapter && view.getId() == R.id.tv_invite) {
            // Invite button in a not-joined row: the call time is recorded first so that later
            // time-count ticks treat this uid as being called, then "uid\tname" is posted to the
            // front layer as a select_user message.
            ActorInfo actor = unJoinedAdapter.getItem(position);
            String uid = actor.getActorId();
            recordInviteTime(uid);
            String choosed = String.format("%s\t%s", uid, actor.getActorName());
            main.baseLayout.postToFront(choosed, "select_user");
            // 点击后置灰
            if (view instanceof PressTextView) {
                unJoinedAdapter.setInviteBtnStyle((PressTextView) view, uid, true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight in step with swipes. Positions below the tab count are tab
        // pages, and the position equal to the tab count is the not-joined list.
        tabAdapter.changeTab(position);
        if (position < tabAdapter.getItemCount()) {
            //switch back from unJoined-tab
            if (tvUnJoined.getTag() != null) {
                tvUnJoined.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tvUnJoined.setTextColor(0xff000000);
                tvUnJoined.setTag(null);
                if (mLive.isModerator() || mLive.isAdmin()) {
                    tvMute.setVisibility(View.VISIBLE);
                    tvInvitor.setVisibility(View.VISIBLE);
                    tvInviteAll.setVisibility(View.GONE);
                }
            }
        } else {
            //switch to unJoined-tab
            tvUnJoined.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tvUnJoined.setTextColor(main.getResColor(R.color.title_wrap));
            tvUnJoined.setTag(1);
            if (mLive.isModerator() || mLive.isAdmin()) {
                tvMute.setVisibility(View.GONE);
                tvInvitor.setVisibility(View.GONE);
                tvInviteAll.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onShow(View viewCardHotSpot) {
        // When the session holds an "actors" entry, it is read as a list of ActorInfo and pop()
        // balances the asModal step. Without the entry, the earlier actorList is reused; if there
        // never was one, no load is started.
        if (mLive.getSession().asModal("actors") != null) {
            actorList = mLive.getSession().toList(ActorInfo.class);
            mLive.getSession().pop();
        }
        if (actorList != null) {
            //load un-joined user list.
            loadAudiences();
        }
    }

    private void loadAudiences() {
        // The task names onLoadAudienceStart as the work step and onLoadAudienceEnd as the result
        // step; the declared int and JsonModal parameter types match the two-element array the
        // work step returns.
        TaskDispatcher.push(new TaskSafeRef(this, "onLoadAudienceStart", null, null, "onLoadAudienceEnd",
                new Class[]{int.class, JsonModal.class}));
    }

    /**
     * Sends the ids of every roster actor, in roster order, as "audienceIds" in a POST to the live
     * endpoint at "<eid>/audiences". It returns {errCode, response}, and it relies on actorList
     * being non-null, which onShow checks before starting the task.
     */
    public Object onLoadAudienceStart() {
        JsonModal param = new JsonModal(false);
        JsonModal res = new JsonModal(false);
        String[] ids = new String[actorList.size()];
        for (int i = 0; i < actorList.size(); i++) {
            ids[i] = actorList.get(i).getActorId();
        }
        param.put("audienceIds", ids);
        NetReqBody reqBody = new NetReqBody("POST", param);
        int errCode = main.getMainHttp().reqData("live",
                new String[]{LiveUtil.getEid() + "/audiences"}, reqBody, res);
        return new Object[]{errCode, res};
    }

    public void onLoadAudienceEnd(int errCode, JsonModal out) {
        Map<String, Integer> audienceMap = new HashMap<>();
        // Walks the "elements" array of the response: for each element modal found at index i it
        // maps uid to state and pops back, and the last pop leaves the array. On an error code or
        // a missing array the map stays empty, so nobody counts as joined.
        if (errCode == 0 && out != null && out.asModal("elements") != null) {
            for (int i = 0; i < out.length(); i++) {
                if (out.asModal(i) != null) {
                    audienceMap.put(out.optString("uid"), out.optInt("state"));
                    out.pop();
                }
            }
            out.pop();
        }

        // Works on a copy so actorList keeps the full roster, and walks backward so removals do
        // not shift entries still to be visited. Example: roster A, B, C where B is linking and C
        // has state 1 gives the list [A].
        List<ActorInfo> unJoinedActors = new ArrayList<>(actorList);
        for (int i = unJoinedActors.size() - 1; 0 <= i; i--) {
            ActorInfo actor = unJoinedActors.get(i);
            String uid = actor.getActorId();
            //get rid of link-actor.
            if (mLive.isLinking(uid)) {
                unJoinedActors.remove(actor);
                continue;
            }
            //get rid of joined audience.
            if (audienceMap.containsKey(uid) && audienceMap.get(uid) == 1) {
                unJoinedActors.remove(actor);
            }
        }
        //update un-joined-user ui.
        if (!unJoinedActors.isEmpty()) {
            pageAdapter.addView(rvUnJoined);
            pageAdapter.notifyDataSetChanged();
            unJoinedAdapter.setNewData(unJoinedActors);
            tvUnJoined.setVisibility(View.VISIBLE);
            tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
        }
    }

    /**
     * Result callback named in runAjwxTask for both invite and mute requests. The lock is always
     * released; a null code means the network failed and shows a toast, and only a 0 code for an
     * invitation changes the list.
     */
    public void onModifyEvent(Object resCode) {
        isLock = false;
        if (resCode != null) {
            if ((Integer) resCode == 0) {
                if (modifyFlag == MODIFY_UNJOINED) {
                    // An empty list means the page and label are not in use, so they are brought
                    // in before the first row is added.
                    if (unJoinedAdapter.getItemCount() == 0) {
                        tvUnJoined.setVisibility(View.VISIBLE);
                        pageAdapter.addView(rvUnJoined);
                        pageAdapter.notifyDataSetChanged();
                    }
                    // Each invited actor is added to the not-joined list and to actorList only if
                    // its uid is missing from each, so inviting the same user again creates no
                    // duplicate rows. The enlarged roster is then written back to the session
                    // under "actors", and modifiedList is emptied.
                    for (ActorInfo modify : modifiedList) {
                        boolean exist = false;
                        for (ActorInfo unJoined : unJoinedAdapter.getData()) {
                            if (TextUtils.equals(unJoined.getActorId(), modify.getActorId())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist)
                            unJoinedAdapter.addData(modify);

                        exist = false;
                        for (ActorInfo actor : actorList) {
                            if (TextUtils.equals(actor.getActorId(), modify.getActorId())) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist)
                            actorList.add(modify);
                    }
                    tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                    mLive.setSession("actors", actorList);
                    modifiedList.clear();
                }
            }
        } else {
            CommonUtil.toast(R.string.error_network);
        }
    }

    /**
     * Releases the lock and shows a toast when no result code arrived.
     */
    public void onModifyMuteEvent(Object resCode) {
        isLock = false;
        if (resCode == null) {
            CommonUtil.toast(R.string.error_network);
        }
    }

    @Override
    public void onMessage(View note, String value, String flag) {
        // Value is "index\ttitle"; the label changes and the row redraws only if the title
        // differs. For example, "1\tX" renames the second tab to X.
        if (TextUtils.equals(flag, "tab")) {
            String[] arr = value.split("\t");
            int index = Integer.parseInt(arr[0]);
            String title = arr[1];
            if (!TextUtils.equals(tabAdapter.getItem(index), title)) {
                tabAdapter.getData().set(index, title);
                tabAdapter.notifyItemChanged(index);
            }
        } else if (TextUtils.equals(flag, "invite_member")) {
            // Value lists uid and name pairs separated by tabs, read as (arr[i-1], arr[i]). For
            // example, "u1\tAnn\tu2\tBob" gives two actors, and a trailing unpaired entry is
            // ignored. Linking users are left out of modifiedList but still included in the
            // invitees list.
            if (!TextUtils.isEmpty(value) && !isLock) {
                String[] arr = value.split("\t");
                JsonModal param = new JsonModal(false);
                if (modifiedList == null) {
                    modifiedList = new ArrayList<>();
                } else {
                    modifiedList.clear();
                }
                List<String> uidList = new ArrayList<>();
                for (int i = 1; i < arr.length; i += 2) {
                    ActorInfo invited = new ActorInfo(arr[i - 1], arr[i], 0);
                    //avoid duplicate addition.
                    if (!mLive.isLinking(invited.getActorId())) {
                        modifiedList.add(invited);
                    }
                    uidList.add(invited.getActorId());
                }
                // Lock and flag are set before the request so the callback knows to merge
                // modifiedList.
                this.isLock = true;
                modifyFlag = MODIFY_UNJOINED;
                // The comma-joined invitees and the eid are written inside the "invitation" entry
                // that push opens and pop closes.
                param.push("invitation", false);
                param.put("invitees", TextUtils.join(",", uidList));
                param.put("eid", LiveUtil.getEid());
                param.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", param, this);
            }
        } else if (TextUtils.equals(flag, "update-online")) {
            //arr = [uid,isJoined].
            String[] arr = value.split("\t");
            // Value is "uid\ttrue|false", and the work is posted as a Runnable through
            // TaskDispatcher. With true the row is removed, and when the list becomes empty the
            // label is hidden, the pager goes back to page 0 if its index is at or past its child
            // count, and the list page is removed. With false the actor is added back from
            // actorList if no row for it exists.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String uid = arr[0];
                    if (Boolean.parseBoolean(arr[1])) {
                        for (int i = 0; i < unJoinedAdapter.getItemCount(); i++) {
                            if (TextUtils.equals(uid, unJoinedAdapter.getItem(i).getActorId())) {
                                unJoinedAdapter.remove(i);
                                int unJoinCount = unJoinedAdapter.getItemCount();
                                if (unJoinCount > 0) {
                                    tvUnJoined.setText(String.format("未入会(%d)", unJoinCount));
                                    return;
                                }
                                //ui-rollback when no-one to invite.
                                tvUnJoined.setVisibility(View.GONE);
                                if (mPager.getCurrentItem() >= mPager.getChildCount()) {
                                    //switch index=0
                                    mPager.setCurrentItem(0);
                                }
                                pageAdapter.removeView(rvUnJoined);
                                pageAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    } else if (!unJoinedAdapter.isExistData(uid)) {
                        //add actor back to un-joined list.
                        for (ActorInfo actor : actorList) {
                            if (TextUtils.equals(uid, actor.getActorId())) {
                                if (unJoinedAdapter.getItemCount() == 0) {
                                    tvUnJoined.setVisibility(View.VISIBLE);
                                    pageAdapter.addView(rvUnJoined);
                                    pageAdapter.notifyDataSetChanged();
                                }
                                unJoinedAdapter.addData(actor);
                                tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                                return;
                            }
                        }
                    }
                }
            });
        } else if (TextUtils.equals(flag, "call_out")) {
            // Value is a single uid; as with update-online false, the actor is added back to the
            // not-joined list from actorList if no row exists, and the page is shown again if the
            // list was empty.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (!unJoinedAdapter.isExistData(value)) {
                        //add actor back to un-joined list.
                        for (ActorInfo actor : actorList) {
                            if (TextUtils.equals(value, actor.getActorId())) {
                                if (unJoinedAdapter.getItemCount() == 0) {
                                    tvUnJoined.setVisibility(View.VISIBLE);
                                    pageAdapter.addView(rvUnJoined);
                                    pageAdapter.notifyDataSetChanged();
                                }
                                unJoinedAdapter.addData(actor);
                                tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                                return;
                            }
                        }
                    }
                }
            });
        } else if (TextUtils.equals(flag, "update-role")) {
            //[uid,role].
            String[] arr = value.split("\t");
            // Value is "uid\trole". Role "null" removes the actor from actorList and from the
            // not-joined list, hiding the page when the list empties. An unknown uid with any
            // other role is added as a new actor, and to the list unless it is linking. A known
            // uid with a non-null role changes nothing.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    boolean isInActors = false;
                    String uid = arr[0];
                    String role = arr[1];
                    for (int i = 0; i < actorList.size(); i++) {
                        if (TextUtils.equals(actorList.get(i).getActorId(), uid)) {
                            isInActors = true;
                            if (TextUtils.equals(role, "null")) {
                                //null : leave the live.
                                actorList.remove(i);
                                //update un-joined if need.
                                for (int j = 0; j < unJoinedAdapter.getItemCount(); j++) {
                                    if (TextUtils.equals(unJoinedAdapter.getItem(j).getActorId(), uid)) {
                                        unJoinedAdapter.remove(j);
                                        int unJoinCount = unJoinedAdapter.getItemCount();
                                        if (unJoinCount > 0) {
                                            tvUnJoined.setText(String.format("未入会(%d)", unJoinCount));
                                        } else {
                                            //ui-rollback when no-one to invite.
                                            tvUnJoined.setVisibility(View.GONE);
                                            if (mPager.getCurrentItem() >= mPager.getChildCount()) {
                                                //switch index=0
                                                mPager.setCurrentItem(0);
                                            }
                                            pageAdapter.removeView(rvUnJoined);
                                            pageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            // Stops at the first roster entry with this uid, so only one entry per
                            // uid is removed.
                            break;
                        }
                    }
                    if (!isInActors && !TextUtils.equals(role, "null")) {
                        //new join;
                        ActorInfo actor = new ActorInfo(uid, AuxiLivePage.getValidName(uid), 0);
                        actorList.add(actor);
                        if (!mLive.isLinking(uid)) {
                            if (unJoinedAdapter.getItemCount() == 0) {
                                tvUnJoined.setVisibility(View.VISIBLE);
                                pageAdapter.addView(rvUnJoined);
                                pageAdapter.notifyDataSetChanged();
                            }
                            if (!unJoinedAdapter.isExistData(uid)) {
                                unJoinedAdapter.addData(actor);
                                tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                            }
                        }
                    }
                }
            });
        } else if (TextUtils.equals(flag, "update-live")) {
            // Handled only for moderators and admins, since the footer and the talk page exist
            // only for them.
            if (mLive.isModerator() || mLive.isAdmin()) {
                if (TextUtils.equals(value, "muteFlag")) {
                    // The label and tag follow the session muteFlag. On unmute, the audience page
                    // also gets an "all_mute" message with a null value.
                    boolean isMute = mLive.getSession().optInt("muteFlag") == 1;
                    tvMute.setText(isMute ? "解除全员静音" : "全员静音");
                    tvMute.setTag(isMute ? Integer.valueOf(1) : null);
                    if (!isMute) {
                        //update mute modal.
                        AuxiPort vBehind = mViews.get(0);
                        if (vBehind instanceof AuxiPost) {
                            ((AuxiPost) vBehind).onMessage(main.baseLayout.getBehindPort(),
                                    null, "all_mute");
                        }
                    }
                } else if (TextUtils.equals(value, "liveFlag")) {
                    //must in UIThread
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            int newLinkFlag = mLive.getSession().optInt("linkFlag");
                            int newLiveFlag = mLive.getSession().optInt("liveFlag");
                            if (newLiveFlag == 0 || newLinkFlag == 0) {
                                //remove-talk view when stop-live or turn-off talk.
                                if (mViews.get(1) != null) {
                                    tabAdapter.remove(1);
                                    mViews.remove(1);
                                    if (mPager.getCurrentItem() == 1) {
                                        //switch index=0
                                        mPager.setCurrentItem(0);
                                    }
                                    pageAdapter.removeViewAtIndex(1);
                                    pageAdapter.notifyDataSetChanged();
                                }
                            } else if (newLiveFlag == 2 && newLinkFlag == 1) {
                                //add talk view when turn-on talk.
                                if (mViews.get(1) == null) {
                                    tabAdapter.addData("连线申请");
                                    AuxiLiveAudienceTalkView vTalk = new AuxiLiveAudienceTalkView();
                                    mViews.put(1, vTalk);
                                    // Inserting at index 1 moves the not-joined page from 1 to 2,
                                    // so a pager that sat on 1 is moved to 2 to stay on the list.
                                    // Unlike onLoad, this page is loaded with width and height 0.
                                    pageAdapter.addViewAt(1, vTalk.onLoad(modal.getFix(), 0, 0,
                                            new JsonModal(false)));
                                    pageAdapter.notifyDataSetChanged();
                                    if (mPager.getCurrentItem() == 1) {
                                        //switch index=2
                                        mPager.setCurrentItem(2);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } else if (TextUtils.equals(flag, "time-count")) {
            // Value must parse as an int, or Integer.valueOf throws. The call modal is cloned so
            // the session copy changes only if an entry expires. This is the only branch that
            // returns before the forwarding loop.
            timeCount = Integer.valueOf(value);
            JsonModal callModal;
            if (mLive.getSession().exist(KEY_CALL)) {
                //get last modal and clone for update.
                callModal = mLive.getSession().optModal(KEY_CALL).clone();
            } else {
                //create call-modal through root-path.
                callModal = new JsonModal(false);
            }
            boolean isChanged = false;
            for (int i = 0; i < unJoinedAdapter.getItemCount(); i++) {
                ActorInfo actor = unJoinedAdapter.getItem(i);
                String uid = actor.getActorId();
                // Rows that are not on screen give a null view; for them only the expiry of the
                // entry is checked.
                PressTextView tv = (PressTextView) unJoinedAdapter.getViewByPosition(rvUnJoined, i, R.id.tv_invite);
                if (callModal.exist(uid)) {
                    // An entry expires once more than 60 units have passed. Example: a call
                    // recorded at 100 is still active at 160 (60) and expires at 161 (61), which
                    // restores the button and drops the uid from the modal.
                    if (timeCount - callModal.optInt(uid) > 60) {
                        isChanged = true;
                        callModal.remove(uid);
                        if (tv != null && tv.getTag() != null) {
                            unJoinedAdapter.setInviteBtnStyleOnUI(tv, uid, false);
                        }
                    } else if (tv != null && tv.getTag() == null) {
                        unJoinedAdapter.setInviteBtnStyleOnUI(tv, uid, true);
                    }
                } else if (tv != null && tv.getTag() != null) {
                    unJoinedAdapter.setInviteBtnStyleOnUI(tv, uid, false);
                }
            }
            if (isChanged) {
                mLive.setSession(KEY_CALL, callModal);
            }
            return;
        }
        // Every flag except time-count reaches this loop, including those handled above, and is
        // forwarded to each child page that accepts messages; the keys of mViews are exactly
        // 0..size-1, so get(i) finds them.
        int size = mViews.size();
        for (int i = 0; i < size; i++) {
            AuxiPort view = mViews.get(i);
            if (view instanceof AuxiPost) {
                ((AuxiPost) view).onMessage(note, value, flag);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvUnJoined) {
            // The not-joined page sits at index equal to the tab count, and the switch happens
            // only if the pager has at least that many children.
            int tabIndex = tabAdapter.getItemCount();
            if (mPager.getChildCount() >= tabIndex) {
                tabAdapter.changeTab(tabIndex);
                mPager.setCurrentItem(tabIndex);
            }
        } else if (v == tvMute) {
            if (isLock)
                return;
            // The request asks for the opposite of the current tag state (null tag sends 1). The
            // button label changes only when a later update-live muteFlag message arrives.
            isLock = true;
            modifyFlag = 0;
            JsonModal param = new JsonModal(false);
            param.put("eid", LiveUtil.getEid());
            param.push("liveConfig", false);
            param.put("muteFlag", v.getTag() == null ? 1 : 0);
            param.pop();
            AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", param, this);
        } else if (v == tvInvitor) {
            // Opens the "invite_operation" menu with two entries; the choice is handled outside
            // this class.
            mLive.openMenu(modal.getFix(), "invite_operation", new String[]{"添加参与人", "分享"});
        } else if (v == tvInviteAll) {
            // Collects every not-joined actor not already being called: a visible row is judged by
            // its button tag, and a row off screen by isCalling. Example output for two eligible
            // actors: "u1\tAnn\tu2\tBob", posted once as select_user, and nothing is posted when
            // no actor qualifies.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < unJoinedAdapter.getItemCount(); i++) {
                ActorInfo actor = unJoinedAdapter.getItem(i);
                String uid = actor.getActorId();
                View view = unJoinedAdapter.getViewByPosition(rvUnJoined, i, R.id.tv_invite);
                //剔除已被呼叫的用户.
                if (view != null ? view.getTag() == null : !isCalling(uid)) {
                    if (sb.length() > 0)
                        sb.append("\t");
                    sb.append(String.format("%s\t%s", uid, actor.getActorName()));
                    recordInviteTime(uid);
                    // 点击后置灰
                    if (view instanceof PressTextView) {
                        unJoinedAdapter.setInviteBtnStyle((PressTextView) view, uid, true);
                    }
                }
            }
            if (sb.length() > 0) {
                main.baseLayout.postToFront(sb.toString(), "select_user");
            }
        }
    }

    /**
     * True only while the uid has an entry that is at most 60 units old. Example: recorded at 100,
     * it is true at 160 and false at 161.
     */
    private boolean isCalling(String uid) {
        if (!mLive.getSession().exist(KEY_CALL))
            return false;
        JsonModal callModal = mLive.getSession().optModal(KEY_CALL);
        return callModal.exist(uid) && timeCount - callModal.optInt(uid) <= 60;
    }

    /**
     * Clones the existing modal (or starts an empty one), stamps the uid with the current
     * timeCount and writes the whole modal back. A second call for the same uid overwrites its
     * time and starts its 60-unit window again.
     */
    private void recordInviteTime(String uid) {
        JsonModal callModal;
        if (mLive.getSession().exist(KEY_CALL)) {
            //get last modal and clone for update.
            callModal = mLive.getSession().optModal(KEY_CALL).clone();
        } else {
            //create call-modal through root-path.
            callModal = new JsonModal(false);
        }
        //record invited-uid and call-time.
        callModal.put(uid, timeCount);
        mLive.setSession(KEY_CALL, callModal);
    }

    /**
     * Rows of not-joined actors. While a call is active the invite button's tag holds the uid, and
     * null otherwise; the outer class reads that tag as the calling state.
     */
    private static class UnJoinedAdapter extends BaseQuickAdapter<ActorInfo, BaseViewHolder> {
        private boolean isAdmin;
        //公共配置信息.
        private CoreInfo mCoreInfo;

        public UnJoinedAdapter(CoreInfo coreInfo, boolean isAdmin) {
            super(R.layout.item_live_audience);
            this.mCoreInfo = coreInfo;
            this.isAdmin = isAdmin;
        }

        @Override
        protected void convert(BaseViewHolder helper, ActorInfo item) {
            //照片
            Glide.with(helper.itemView.getContext())
                    .load(mCoreInfo.getUserCacheDir(item.getActorId(), "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .centerCrop()
                    .into((ImageView) helper.getView(R.id.iv_avatar));
            // setGone shows the invite button only when the adapter was built for a moderator or
            // admin, and registers it so clicks reach onItemChildClick.
            helper.setText(R.id.tv_nickname, item.getActorName())
                    .addOnClickListener(R.id.tv_invite)
                    .setGone(R.id.tv_invite, isAdmin);
        }

        /**
         * Linear scan by uid; a null uid matches only an actor whose id is also null.
         */
        public boolean isExistData(String uid) {
            for (ActorInfo actor : getData()) {
                if (TextUtils.equals(uid, actor.getActorId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first position whose actor has this uid, or -1 when none does.
         */
        public int getPositionByUid(String uid) {
            for (int i = 0; i < getItemCount(); i++) {
                if (TextUtils.equals(uid, getItem(i).getActorId())) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Defers setInviteBtnStyle through TaskDispatcher.post; the time-count handler styles
         * buttons through this method.
         */
        public void setInviteBtnStyleOnUI(final PressTextView view, final String uid, final boolean isClick) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    setInviteBtnStyle(view, uid, isClick);
                }
            });
        }

        /**
         * The style is applied only if the uid still has a row. The calling state stores the uid
         * as tag and disables clicks, and the idle state clears the tag and enables clicks again.
         */
        public void setInviteBtnStyle(PressTextView view, String uid, boolean isClick) {
            for (int i = 0; i < getItemCount(); i++) {
                if (TextUtils.equals(uid, getItem(i).getActorId())) {
                    if (isClick) {
                        view.setTag(uid);
                        view.setClickable(false);
                        view.setText("呼叫中");
                        view.setBackgroundColor(0xffffffff);
                        view.setTextColor(mContext.getResources().getColor(R.color.title_wrap));
                    } else {
                        view.setTag(null);
                        view.setClickable(true);
                        view.setText("呼叫");
                        view.setBackgroundResource(R.drawable.round_button_bg);
                        view.setTextColor(0xffffffff);
                    }
                    break;
                }
            }
        }
    }
}
