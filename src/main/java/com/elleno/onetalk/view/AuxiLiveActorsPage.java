/*
 * Shows the actors of an event as a list and lets its creator add users, change roles and delete
 * rows. onLoad keeps the passed actors in originActors and shows separate copies in the adapter.
 * Every edit goes through setRole. Without an eid, setRole changes originActors directly. With an
 * eid, it records a pending entry in modifyList. Role choices and user selections come back
 * through onMessage, keyed by the tag given when the picker was opened. Saving copies modifyList
 * into sendingList and sends one PUT or DELETE per entry; onModifyActorEnd merges the copies into
 * originActors after every request succeeds, and destroy posts the resulting list with entry.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuxiLiveActorsPage implements AuxiPort, AuxiPost, CoreFree, BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener{
    private FixCoreView core;
    private CoreActivity main;
    /**
     * Null when no event id was passed; then edits change originActors directly and no save button
     * is shown.
     */
    private String eid;
    private ActorAdapter mActorAdapter;
    /**
     * isChanged turns true after a fully successful save and makes destroy post the list; isLock
     * is true while a save is in flight, which blocks another save and keeps sent entries pending
     * in setRole.
     */
    private boolean isChanged, isLock;
    private String entry;
    /**
     * Requests of the current save not yet reported successful; each save resets it.
     */
    private int modifyCount;
    /**
     * Adapter position whose role picker is open, read back when the select_role result arrives.
     */
    private int actorSelected;
    /**
     * Baseline as of the last successful save, or the live list when eid is null; the objects
     * loaded in onLoad are distinct from the adapter rows, so setRole can compare an edited role
     * with the saved one.
     */
    private List<ActorInfo> originActors;

    private boolean liveFlag;
    /**
     * Role codes 0 to 2 index these labels; role 9 has no label and is locked in the list, and -1
     * marks a deletion.
     */
    private static final String LIVE_ROLES[] = new String[]{"嘉宾", "管理员", "预约观众"};
    private static final String MEETING_ROLES[] = new String[]{"参会人员", "管理员"};

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal paramIn) {
        AuxiModal mod = new AuxiModal(handle);
        main = mod.getMain();
        eid = paramIn.optString("eid");
        List<ActorInfo> actors = null;
        // A present "actors" array is copied into a mutable ArrayList, because setRole and
        // onModifyActorEnd add to it and remove from it; pop is paired with the asModal call.
        if (paramIn.asModal("actors") != null) {
            actors = new ArrayList<>(Arrays.asList((ActorInfo[]) paramIn.toArray(ActorInfo.class)));
            paramIn.pop();
        }
        // A missing array gives an empty list, so later loops and toString never see null.
        if (actors == null) {
            actors = new ArrayList<>();
        }

        originActors = actors;

        boolean isCreator = paramIn.optBoolean("isCreator");
        liveFlag = paramIn.optBoolean("liveFlag");
        entry = paramIn.optString("entry");
        core = new FixCoreView(main);
        core.setBackgroundColor(Color.WHITE);
        LinearLayout lly_main = new LinearLayout(core.getContext());
        lly_main.setOrientation(LinearLayout.VERTICAL);
        RecyclerView recyclerView = new RecyclerView(lly_main.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        recyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        mActorAdapter = new ActorAdapter((CoreInfo) main.getSetting(), isCreator, liveFlag);
        // Each row is a fresh copy, so role edits on rows leave the loaded originActors entries
        // unchanged.
        for (ActorInfo app : actors) {
            ActorInfo actor = new ActorInfo();
            actor.setActorId(app.getActorId());
            actor.setActorName(app.getActorName());
            actor.setRole(app.getRole());
            mActorAdapter.addData(actor);
        }

        mActorAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(mActorAdapter);
        lly_main.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The save button appears only for the creator of an existing event; without an eid, edits
        // are returned through destroy instead.
        if (eid != null && isCreator) {
            PressTextView btn_submit = new PressTextView(lly_main.getContext());
            btn_submit.setGravity(Gravity.CENTER);
            btn_submit.setBackgroundResource(R.drawable.round_button_bg);
            btn_submit.setText("保存");
            btn_submit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            btn_submit.setTextColor(Color.WHITE);
            btn_submit.setOnClickListener(this);
            LinearLayout.LayoutParams lp_submit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height));
            int margin = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
            lp_submit.setMargins(margin, margin / 2, margin, margin);
            lly_main.addView(btn_submit, lp_submit);
        }
        core.addView(lly_main);
        core.parent = mod.getParent();
        core.setAgency(this);
        return core;
    }

    /**
     * Records one row's new role, where -1 means deletion. Without an eid there is nothing to
     * send, so originActors itself is edited: a matching id is removed or given the new role, and
     * an unknown id is appended.
     */
    private void setRole(ActorInfo actor) {
        boolean isFind = false, isSame = false;
        if (eid == null) {
            for (ActorInfo next : originActors) {
                if (TextUtils.equals(next.getActorId(), actor.getActorId())) {
                    isFind = true;
                    if (actor.getRole() == -1) {
                        originActors.remove(next);
                    } else {
                        next.setRole(actor.getRole());
                    }
                    break;
                }
            }

            if (!isFind) {
                originActors.add(actor);
            }

            return;
        }

        // With an eid, modifyList holds the pending differences from originActors that the save
        // button sends.
        if (modifyList == null) {
            modifyList = new ArrayList<>();
        }

        // An existing entry is the row object itself, so it already carries the new role. The
        // entry is dropped when that role equals the saved one: saved role 1, changed to 0 and
        // then back to 1, leaves nothing pending.
        for (ActorInfo next : modifyList) {
            if (TextUtils.equals(next.getActorId(), actor.getActorId())) {
                isFind = true;
                for (ActorInfo a : originActors) {
                    if (TextUtils.equals(a.getActorId(), actor.getActorId())) {
                        isSame = true;
                        if (a.getRole() == actor.getRole() && !isSending(actor)) {
                            modifyList.remove(next);
                        }
                        break;
                    }
                }
                break;
            }
        }

        if (!isFind) {
            // A first edit stores the row object itself, so later edits of the same row are seen
            // through this entry.
            modifyList.add(actor);
        } else {
            // A row added and then deleted before any save has nothing to send, so its pending add
            // is simply dropped.
            if (actor.getRole() == -1 && !isSame && !isSending(actor)) {
                modifyList.remove(actor);
            }
        }
    }

    /** Whether a save in flight carries this actor; its pending entry then stays until that save ends. */
    private boolean isSending(ActorInfo actor) {
        // Outside a save, and before the first save, nothing counts as being sent.
        if (!isLock || sendingList == null) return false;
        for (ActorInfo s : sendingList) {
            if (TextUtils.equals(s.getActorId(), actor.getActorId())) return true;
        }
        return false;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        ActorInfo actor = (ActorInfo) adapter.getItem(position);
        if (actor == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.content:
                // Tapping the row content opens that user's profile.
                FixUtil.openPerson(core, actor.getActorId(), true, false);
                break;
            case R.id.btn_delete:
                // The row is marked -1 before setRole so the deletion is recorded, and only then
                // is it removed from the list.
                actor.setRole(-1);
                setRole(actor);
                mActorAdapter.remove(position);
                break;
            case R.id.fl_role:
                actorSelected = position;
                int role = 0;
                // Codes outside 0 to 2 preselect the first choice.
                if (actor.getRole() >= 0 && actor.getRole() <= 2) {
                    role = actor.getRole();
                }

                String[] roles = liveFlag ? LIVE_ROLES : MEETING_ROLES;
                // The choice comes back through onMessage under the "select_role" tag and is
                // applied to the row at actorSelected.
                FixUtil.openChoice(core, "select_role", roles, 0, role);
                break;
        }
    }

    @Override
    public void onMessage(View view, String json, String paramUrl) {
        if (TextUtils.equals(paramUrl, "add_actors")) {
            // Hands the ids of the current rows to the user picker through the shared
            // "select_user" data before opening it.
            JsonModal paramOut = new JsonModal(false);
            paramOut.put("mode", 2);
            paramOut.put("entry", "select_user");
            paramOut.push("members", true);
            for (ActorInfo actor : mActorAdapter.getData()) {
                paramOut.put(actor.getActorId());
            }
            paramOut.pop();
            main.setShared("select_user", paramOut);
            FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);
        } else if (TextUtils.equals(paramUrl, "select_user")) {
            if (!TextUtils.isEmpty(json)) {
                // The picker result is tab-separated id and name pairs: "a\tAnn\tb\tBob" gives two
                // actors. An unpaired trailing field is skipped because i starts at 1 and steps by
                // 2.
                String[] temp = json.split("\t");
                List<ActorInfo> actorInfos = new ArrayList<>();
                for (int i = 1; i < temp.length; i+=2) {
                    ActorInfo actor = new ActorInfo(temp[i - 1], temp[i], 0);
                    // New users start with role 0 and are recorded as pending additions before
                    // their rows are shown.
                    actor.setRole(0);
                    setRole(actor);
                    actorInfos.add(actor);
                }

                mActorAdapter.addData(actorInfos);
            }
        } else if (TextUtils.equals(paramUrl, "select_role")) {
            ActorInfo actorInfo = mActorAdapter.getItem(actorSelected);
            // Integer.valueOf throws on a non-numeric result.
            int role = Integer.valueOf(json);
            // A result of -1, or the row's current role, changes nothing; the picker is closed in
            // every case.
            if (role != -1 && role != actorInfo.getRole()) {
                actorInfo.setRole(role);
                setRole(actorInfo);
                mActorAdapter.notifyItemChanged(actorSelected);
            }

            FixUtil.closeTop(core);
        }
    }

    @Override
    public void destroy(){
        // 自由通信
        if(entry != null){
            // Posts null when an event exists and no save has succeeded. Otherwise it posts the
            // text of originActors, which without an eid already holds every edit made on the
            // page.
            main.setFreePost(true, !isChanged && eid != null ? null : originActors.toString(), entry);
        }
    }

    /**
     * Binds item_live_member rows. isCreator decides whether rows can be edited, and isLive picks
     * the label set.
     */
    private static final class ActorAdapter extends BaseQuickAdapter<ActorInfo, BaseViewHolder> {
        private CoreInfo mCoreInfo;
        private boolean isCreator, isLive;
        public ActorAdapter(CoreInfo coreInfo, boolean isCreator, boolean isLive) {
            super(R.layout.item_live_member);
            mCoreInfo = coreInfo;
            this.isCreator = isCreator;
            this.isLive = isLive;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
        }

        @Override
        protected void convert(BaseViewHolder helper, ActorInfo item) {
            String role = null;
            // Codes 0 to 2 get a label; any other code, such as 9, shows none.
            if (item.getRole() >= 0 && item.getRole() < 3) {
                role = isLive ? LIVE_ROLES[item.getRole()] : MEETING_ROLES[item.getRole()];
            }

            if (isCreator) {
                // 角色 9 不可修改或删除
                if (item.getRole() == 9) {
                    // Clicks are cleared explicitly because this holder may be reused from an
                    // editable row.
                    helper.getView(R.id.fl_role).setOnClickListener(null);
                    helper.getView(R.id.fl_role).setClickable(false);
                    ImageView iv_role = helper.getView(R.id.iv_role);
                    // The original icon and size are saved in the tag once, so a reused view can
                    // be restored when it later shows an editable row.
                    if (iv_role.getTag() == null) {
                        iv_role.setTag(new Object[]{iv_role.getDrawable(), iv_role.getLayoutParams().width, iv_role.getLayoutParams().height});
                    }
                    iv_role.setImageResource(R.drawable.arrow_right);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv_role.getLayoutParams();
                    // The arrow is 6 by 11 dp scaled by density; at density 3 that is 18 by 33 px.
                    params.width = (int) (CoreActivity.DEVICE_DENSITY * 6);
                    params.height = (int) (CoreActivity.DEVICE_DENSITY * 11);
                    iv_role.setLayoutParams(params);
                } else {
                    helper.addOnClickListener(R.id.fl_role).addOnClickListener(R.id.btn_delete);
                    ImageView iv_role = helper.getView(R.id.iv_role);
                    // A null tag means this view was never switched to the arrow, so there is
                    // nothing to restore.
                    Object[] origin = (Object[]) iv_role.getTag();
                    if (origin != null) {
                        iv_role.setImageDrawable((Drawable) origin[0]);
                        ViewGroup.LayoutParams params = iv_role.getLayoutParams();
                        params.width = (Integer) origin[1];
                        params.height = (Integer) origin[2];
                        iv_role.setLayoutParams(params);
                    }
                }
            } else {
                // Non-creators see a plain arrow on every row.
                ImageView iv_role = helper.getView(R.id.iv_role);
                iv_role.setImageResource(R.drawable.arrow_right);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv_role.getLayoutParams();
                params.width = (int) (CoreActivity.DEVICE_DENSITY * 6);
                params.height = (int) (CoreActivity.DEVICE_DENSITY * 11);
                iv_role.setLayoutParams(params);
            }
            ((EasySwipeMenuLayout) helper.itemView).setCanLeftSwipe(isCreator && item.getRole() != 9);

            // A null label leaves the role text empty; otherwise it is wrapped in parentheses, as
            // in "(管理员)".
            helper.setText(R.id.tv_nickname, item.getActorName())
                    .setText(R.id.tv_role, role == null ? role : String.format("(%s)", role))
                    .addOnClickListener(R.id.content);


            // The avatar is loaded from the user's cache file, with the default image shown while
            // loading and on error.
            Glide.with(helper.itemView.getContext())
                    .load(mCoreInfo.getUserCacheDir(item.getActorId(), "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .centerCrop()
                    .into((ImageView) helper.getView(R.id.iv_avatar));
        }
    }

    /*
     * 对每个修改项调用接口 notice.findEvent url: "eid/actor/id" method: PUT（删除时为 DELETE）
     * 全部成功后，将修改合并到 originActors
     * */

    private List<ActorInfo> modifyList;
    /**
     * Copies of the entries in the save in flight. Because they are copies, the sent roles stay
     * fixed while rows are edited further. The list is null before the first save.
     */
    private List<ActorInfo> sendingList;

    /**
     * Runs for one pending entry. For eid "e1" and id "u2" the path is "e1/actor/u2?". Role -1
     * sends it as DELETE; any other role sends PUT with the role added as a query parameter by
     * NetA2Mapper.formatUrl. It returns the request id wrapped in an array.
     */
    public Object onModifyActorStart(String audienceId, int role) {
        boolean isDelete = false;
        if (role == -1) {
            isDelete = true;
        }

        String url = null;
        if (isDelete) {
            url = String.format("%s/actor/%s?", eid, audienceId);
        } else {
            JsonModal reqParam = new JsonModal(false);
            reqParam.put("role", role);
            url = String.format("%s/actor/%s?", eid, audienceId);
            url = NetA2Mapper.formatUrl(url, LangUtil.toParams(reqParam.toGeneric()));
        }

        final int id = main.getMainHttp().reqCode("notice.findEvent", new Object[]{url}, new NetReqParam(isDelete ? "DELETE" : "PUT", null), NetClient.AUXI_TEXT);
        return new Object[]{id};

    }

    /**
     * Counts down per finished request. The sent entries are merged into originActors only
     * after every request has succeeded.
     */
    public void onModifyActorEnd(int code) {
        // Code 0 is success. Any other code unlocks saving at once and leaves modifyList
        // untouched, so the same entries can be sent again.
        if (code == 0) {
            modifyCount--;
            // On the last outstanding success, each sent copy is merged the same way setRole edits
            // originActors when there is no eid.
            if (modifyCount == 0) {
                isLock = false;
                for (ActorInfo m : sendingList) {
                    boolean isFind = false;
                    for (ActorInfo o : originActors) {
                        if (TextUtils.equals(o.getActorId(), m.getActorId())) {
                            isFind = true;
                            if (m.getRole() == -1) {
                                originActors.remove(o);
                            } else {
                                o.setRole(m.getRole());
                            }
                            break;
                        }
                    }

                    if (!isFind) {
                        originActors.add(m);
                    }
                }

                // Sent entries are cleared only after a full success.
                for (ActorInfo s : sendingList) {
                    // A pending entry is cleared only if its role still equals the sent one. A row
                    // sent as 1 but changed to 0 during the save stays pending for the next save.
                    for (ActorInfo m : modifyList) {
                        if (TextUtils.equals(m.getActorId(), s.getActorId()) && m.getRole() == s.getRole()) {
                            modifyList.remove(m);
                            break;
                        }
                    }
                }
                // Makes destroy post the updated list.
                isChanged = true;
                core.showTextToast("保存成功");
            }
        } else {
            isLock = false;
            CommonUtil.toast("操作失败");
        }
    }

    @Override
    public void onClick(View v) {
        // The button exists only with an eid; this guard keeps the handler a no-op otherwise.
        if (eid == null) {
            return;
        }
        if (modifyList == null || modifyList.isEmpty()) {
            CommonUtil.toast("参会人员列表未修改");
            return;
        }

        // Taps during a save in flight are ignored.
        if (isLock) {
            return;
        }

        isLock = true;

        // One request is sent per pending entry; onModifyActorEnd counts down from this number.
        modifyCount = modifyList.size();
        sendingList = new ArrayList<>();

        for (ActorInfo a : modifyList) {
            // Each sent entry is a copy, so edits made while the save runs do not change what gets
            // merged.
            ActorInfo sent = new ActorInfo();
            sent.setActorId(a.getActorId());
            sent.setActorName(a.getActorName());
            sent.setRole(a.getRole());
            sendingList.add(sent);
            // Each request is queued on TaskDispatcher with onModifyActorStart and
            // onModifyActorEnd named by reflection, passing the row's id and its role at send
            // time.
            TaskDispatcher.push(new TaskSafeRef(this, "onModifyActorStart", new Class[]{String.class, int.class}, new Object[]{a.getActorId(), a.getRole()}, "onModifyActorEnd", new Class[]{int.class}));
        }
    }
}
