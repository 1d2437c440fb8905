/*
 * Shows the details of one call record taken from the host activity's shared "talk_record" slot,
 * and lets the user call again from it. For one-to-one records (type 0) the page shows the other
 * party's avatar and, once the "loaded" message arrives, fetches up to 20 earlier calls between
 * the two users. For other types it lists the participants and offers a join or redial button.
 * Clicks build call parameters in prepareData, which are used when the chooser answers or a group
 * check ends. Asynchronous calls report back to the on...End or onMeetingJoin methods, and each of
 * these clears isLock.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.DialActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.talk.ActorsInfo;
import com.elleno.onetalk.fix.talk.TalkRecordAdapter;
import com.elleno.onetalk.fix.talk.TalkRecordDetailAdapter;
import com.elleno.onetalk.fix.talk.TalkRecordInfo;
import com.elleno.onetalk.fix.talk.TalksRecordDetailAdapter;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Works as a page: onLoad builds the view, and onMessage receives port messages ("loaded" and
 * "talk_chooser"). Click and item-click handlers start network tasks whose results come back to
 * the public callback methods below.
 */
public class AuxiTalkRecordDetailPage implements AuxiPort, AuxiPost, View.OnClickListener, BaseQuickAdapter.OnItemClickListener {
    /**
     * Root view whose child at index 0 is the RecyclerView added in onLoad; initView finds the
     * list by that index.
     */
    private FixCoreView core;
    private CoreActivity main;
    private CoreModal modal;
    /**
     * Call parameters for the chooser or RTC launch. They are rebuilt on every click and completed
     * later in onMessage("talk_chooser") or onCheckGroupEnd.
     */
    private JsonModal prepareData;

    private CoreInfo mCoreInfo;
    private TalkRecordInfo mTalkRecordInfo;
    /**
     * Set only when type is 0; onLoadTalkRecord writes its results into this adapter.
     */
    private TalkRecordDetailAdapter mTalksRecordDetailAdapter;
    /**
     * Parses timestamp strings after AuxiTalkRecordView.fixSolrTime has converted them.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * 0 selects the one-to-one layout and history query; any other value selects the participants
     * layout.
     */
    private int type;
    /**
     * Blocks repeated multi-dial clicks while a request is pending; every result callback resets
     * it to false.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object port, int sx, int sy, JsonModal data) {
        modal = new CoreModal(port);
        main = modal.getMain();
        if (!(main.parent instanceof DialActivity)) {
            return null;
        }
        type = data.optInt("type");
        mTalkRecordInfo = (TalkRecordInfo) main.getShared("talk_record", true);
        if (mTalkRecordInfo == null) return null;
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        core = new FixCoreView(main);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The list is the first child so that initView can reach it with getChildAt(0).
        core.addView(new RecyclerView(main), params);
        initView();
        return core;
    }

    private void initView() {
        View header = modal.getScaledLayout(R.layout.content_talk_record_detail_header);
        ImageView iv_avatar = (ImageView) header.findViewById(R.id.iv_avatar);
        TextView tv_actors = (TextView) header.findViewById(R.id.tv_actors);
        ImageView iv_dial_single = (ImageView) header.findViewById(R.id.iv_dial_single);
        TextView tv_date = (TextView) header.findViewById(R.id.tv_date);
        TextView tv_time = (TextView) header.findViewById(R.id.tv_time);
        TextView tv_status = (TextView) header.findViewById(R.id.tv_status);
        TextView tv_list_title = (TextView) header.findViewById(R.id.tv_list_title);
        RecyclerView recyclerView = (RecyclerView) core.getChildAt(0);
        mCoreInfo = main.getSetting();
        StringBuilder sb = new StringBuilder();
        // True when the current user placed the call. This chooses the outgoing or incoming label
        // and which id counts as the other party.
        boolean self = TextUtils.equals(mCoreInfo.getUid(), mTalkRecordInfo.getS_from_id());
        boolean onLive = false;
        // States 1 and 2 count as live, which also turns the multi-dial label into "join". State 3
        // is a missed call. State 4 appends a direction plus the duration. For example, state 4
        // with self true yields the outgoing label followed by secToTime(duration). Any other
        // state leaves the status empty.
        if (mTalkRecordInfo.getState() == 1 || mTalkRecordInfo.getState() == 2) {
            // 正在进行
            sb.append("正在进行");
            onLive = true;
        }
        if (mTalkRecordInfo.getState() == 3) {
            // 未接听
            sb.append("未接听");
        } else if (mTalkRecordInfo.getState() == 4) {
            if (self) {
                sb.append("呼出");
            } else {
                sb.append("呼入");
            }
            sb.append(TalkRecordAdapter.secToTime(mTalkRecordInfo.getDuration()));
        }
        tv_actors.setText(mTalkRecordInfo.getActorsName());
        // %< reuses the previous argument, so one creation timestamp fills year, month and day;
        // the next line formats hour and minute the same way.
        tv_date.setText(String.format(Locale.getDefault(), "%tY年%<tm月%<td日", mTalkRecordInfo.getCreated()));
        tv_time.setText(String.format(Locale.getDefault(), "%tH:%<tM", mTalkRecordInfo.getCreated()));
        tv_status.setText(sb);

        if (type == 0) {
            tv_list_title.setText("历史记录");
            iv_avatar.setBackground(null);
            // 个人头像
            String uid = self ? mTalkRecordInfo.getS_to_id() : mTalkRecordInfo.getS_from_id();
            Glide.with(main)
                    .load(mCoreInfo.getUserCacheDir(uid, "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .into(iv_avatar);
            iv_avatar.setOnClickListener(this);
            iv_dial_single.setOnClickListener(this);
            recyclerView.addItemDecoration(new ItemDividerDecoration(main, 1));
            // Starts empty with only the header; rows arrive after the "loaded" query completes.
            mTalksRecordDetailAdapter = new TalkRecordDetailAdapter(mCoreInfo.getUid());
            mTalksRecordDetailAdapter.setHeaderView(header);
            recyclerView.setAdapter(mTalksRecordDetailAdapter);
        } else {
            TextView tv_talks_type = (TextView) header.findViewById(R.id.tv_talks_type);
            TextView tv_dial_multi = (TextView) header.findViewById(R.id.tv_dial_multi);
            header.findViewById(R.id.dial).setVisibility(View.VISIBLE);
            header.findViewById(R.id.iv_dial_multi).setOnClickListener(this);
            tv_list_title.setText("参与人员");
            tv_talks_type.setVisibility(View.VISIBLE);
            tv_dial_multi.setText(onLive ? "加入" : "重拨");
            // rtcmeeting 0 means a group call. Otherwise it is a meeting, labelled a group meeting
            // when the rtc app is "chat".
            if (mTalkRecordInfo.getRtcmeeting() == 0) {
                tv_talks_type.setText("群通话");
            } else {
                if (TextUtils.equals(mTalkRecordInfo.getS_rtcapp(), "chat")) {
                    tv_talks_type.setText("群会议");
                } else {
                    tv_talks_type.setText("会议");
                }
            }
            iv_dial_single.setVisibility(View.GONE);
            ItemDividerDecoration ida = new ItemDividerDecoration(main, 1);
            // The divider is indented by a scaled 25 units here, while the one-to-one list uses a
            // full-width divider.
            ida.setPaddingLeft(modal.getScaledSize(25));
            recyclerView.addItemDecoration(ida);
            TalksRecordDetailAdapter adapter = new TalksRecordDetailAdapter(
                    mCoreInfo,
                    (List) mTalkRecordInfo.getActors().toList(ActorsInfo.class));
            // The caller id lets the adapter tell the initiator apart; item clicks open the tapped
            // participant's profile.
            adapter.setCaller(mTalkRecordInfo.getS_from_id());
            adapter.setHeaderView(header);
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);
        }
        // The drawpad entry is shown for either type when the record has one.
        if (mTalkRecordInfo.isDrawpad()) {
            // 画板入口
            RelativeLayout drawpad = (RelativeLayout) header.findViewById(R.id.drawpad);
            ImageView iv_drawpad = (ImageView) header.findViewById(R.id.iv_drawpad);
            drawpad.setVisibility(View.VISIBLE);
            iv_drawpad.setOnClickListener(this);
        }
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
    }

    @Override
    public void onClick(View v) {
        // A fresh object on every click, so a later chooser result uses the data from the latest
        // click.
        prepareData = new JsonModal(false);
        switch (v.getId()) {
            case R.id.iv_avatar:
                // 对方头像
                FixUtil.openPerson(modal.getWeb(),
                        TextUtils.equals(mCoreInfo.getUid(), mTalkRecordInfo.getS_from_id())
                                ? mTalkRecordInfo.getS_to_id() : mTalkRecordInfo.getS_from_id(), true, false);
                break;
            case R.id.iv_dial_single:
                // 重新呼叫
                if (TextUtils.equals(mCoreInfo.getUid(), mTalkRecordInfo.getS_from_id())) {
                    prepareData.put("uid", mTalkRecordInfo.getS_to_id());
                    prepareData.put("name", mTalkRecordInfo.getS_to_name());
                } else {
                    prepareData.put("uid", mTalkRecordInfo.getS_from_id());
                    prepareData.put("name", mTalkRecordInfo.getS_from_name());
                }
                prepareData.put("talkView", "?*");
                // Opens the audio or video chooser over this page; the choice comes back as
                // onMessage with target "talk_chooser".
                AuxiTalkChooser.layout(core);
                break;
            case R.id.iv_dial_multi:
                // 群呼
                if (mTalkRecordInfo.getRtcmeeting() == 0) {
                    // 群通话
                    if (isLock) {
                        return;
                    }
                    isLock = true;
                    checkGroup(main, mTalkRecordInfo.getS_sid(),
                        mTalkRecordInfo.getS_rtcapp(), mTalkRecordInfo.getS_rtcappsid(),
                        new OnCheckGroupCallback() {
                            @Override
                            public void onCheckGroup(JsonModal jsonModal, boolean refresh) {
                                onCheckGroupEnd(jsonModal, refresh);
                            }
                        });
                } else {
                    // 会议
                    if (TextUtils.equals(mTalkRecordInfo.getS_rtcapp(), "chat")) {
                        if (isLock) {
                            return;
                        }
                        isLock = true;
                        // Refers to onCheckMeetingStart (no arguments) and onCheckMeetingEnd
                        // (JsonModal, boolean) by name and parameter types. Renaming either method
                        // or changing its parameters must be matched here.
                        TaskSafeRef taskSafeRef = new TaskSafeRef(this,
                                "onCheckMeetingStart", new Class[]{},
                                null, "onCheckMeetingEnd", new Class[]{JsonModal.class, boolean.class});
                        TaskDispatcher.push(taskSafeRef);
                    } else {
                        // Other meeting apps are also refused while RtcUtil reports an active
                        // call.
                        if (isLock || RtcUtil.isTalking()) {
                            return;
                        }
                        isLock = true;
                        JsonModal jsonModal = new JsonModal(false);
                        // substring(1) drops the first character of the module name. For example,
                        // sid "s1" with module "xrtc" gives "s1?preferModule=rtc".
                        jsonModal.put("sid", mTalkRecordInfo.getS_sid()
                                + "?preferModule=" + RtcUtil.getRtcModule().substring(1));
                        jsonModal.put("app", mTalkRecordInfo.getS_rtcapp());
                        jsonModal.put("appsid", mTalkRecordInfo.getS_rtcappsid());
                        // The result is delivered by name to onMeetingJoin.
                        AjwxUtil.runAjwxTask(main, "onMeetingJoin@notice.meeting", jsonModal, this);
                    }
                }
                break;
            case R.id.iv_drawpad:
                // 打开画板
                FixUtil.openDrawPad(main.baseLayout.getWebParent(), mTalkRecordInfo.getS_sid());
                break;
        }
    }

    //---------------------------------- port and ajwx ----------------------------------

    @Override
    public void onMessage(View port, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            // Only one-to-one records query history; other types already have their participant
            // list.
            if (this.type != 0) {
                return;
            }
            // 查询
            String s_from_id = mTalkRecordInfo.getS_from_id();
            String s_to_id = mTalkRecordInfo.getS_to_id();
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("topics", "myrtccdr");
            jsonModal.put("sortby", "created desc");
            jsonModal.put("count", 20);
            // Both fields accept either id, so calls in either direction match. For ids A and B
            // the filter is {"type":0,"s_from_id":["A","B"],"s_to_id":["A","B"]}.
            jsonModal.put("fq", "{\"type\":0," + "\"s_from_id\":[\"" + s_from_id
                    + "\",\"" + s_to_id + "\"],\"s_to_id\":[\"" + s_from_id + "\",\"" + s_to_id + "\"]}");
            jsonModal.put("fl", "begin,type,title,s_sid,s_from_id,s_from_name,s_to_id,s_to_name,actors,duration,state,s_rtcapp,s_rtcappsid,rtcmeeting");
            // The result is delivered by name to onLoadTalkRecord.
            AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadTalkRecord@notice.search", jsonModal, this);
        } else if (TextUtils.equals(target, "talk_chooser")) {
            // Closes the chooser first. A null data value means no choice was made, so no call
            // starts. "1" sets audio, and any other value sets video.
            FixUtil.closeTop(core);
            core.popBack();
            if (data != null) {
                prepareData.put("isAudio", TextUtils.equals(data, "1"));
                JsonModal jsonModal = prepareData;
                RtcUtil.open(modal.getWeb(), jsonModal);
                ((DialActivity) main.parent).setRefresh(true);
            }
        }
    }

    /**
     * Walks the "item" array with the cursor. Each asModal or ofModal step that enters a node is
     * matched by a pop(). Each entry's "props" object becomes a TalkRecordInfo, and title and
     * timestamps are then read from the entry level. Data that is not a JsonModal shows a network
     * toast instead.
     */
    public void onLoadTalkRecord(Object data) throws Exception {
        if (data instanceof JsonModal) {
            JsonModal jsonModal = (JsonModal) data;
            List<TalkRecordInfo> list = new ArrayList<>();
            if (jsonModal.asModal("item") != null) {
                int len = jsonModal.length();
                for (int i = 0; i < len; i++) {
                    TalkRecordInfo info = null;
                    jsonModal.ofModal(i);
                    if (jsonModal.asModal("props") != null) {
                        info = jsonModal.toClass(TalkRecordInfo.class);
                        if (info != null) {
                            // Type 0 shows the other party's name; multi-party records join all
                            // actor names.
                            if (info.getType() == 0) {
                                // 1v1
                                if (TextUtils.equals(info.getS_from_id(), mCoreInfo.getUid())) {
                                    info.setActorsName(info.getS_to_name());
                                } else {
                                    info.setActorsName(info.getS_from_name());
                                }
                            } else if (info.getActors() != null) {
                                // 多人
                                List<ActorsInfo> actorsInfos = (List) info.getActors().toList(ActorsInfo.class);
                                if (actorsInfos != null) {
                                    int sLen = actorsInfos.size();
                                    String[] s_names = new String[sLen];
                                    for (int sI = 0; sI < sLen; sI++) {
                                        s_names[sI] = actorsInfos.get(sI).getName();
                                    }
                                    // Joins with a full-width comma. For example, actors "A" and
                                    // "B" give "A，B".
                                    info.setActorsName(TextUtils.join("，", s_names));
                                }
                            }
                        }
                        list.add(info);
                        jsonModal.pop();
                    }
                    // Runs after props has been popped, so title, created, begin and end are read
                    // from the item itself, not from props.
                    if (info != null) {
                        info.setTitle(jsonModal.optString("title"));
                        String created = jsonModal.optString("created");
                        if (created != null) {
                            // parse may throw ParseException, which leaves this method through its
                            // throws clause before isLock is reset.
                            Date d_created = mDateFormat.parse(AuxiTalkRecordView.fixSolrTime(created));
                            if (d_created != null) {
                                info.setCreated(d_created.getTime());
                            }
                        }
                        String begin = jsonModal.optString("begin");
                        if (begin != null) {
                            Date d_begin = mDateFormat.parse(AuxiTalkRecordView.fixSolrTime(begin));
                            if (d_begin != null) {
                                info.setBegin(d_begin.getTime());
                            }
                        }
                        String end = jsonModal.optString("end");
                        if (end != null) {
                            Date d_end = mDateFormat.parse(AuxiTalkRecordView.fixSolrTime(end));
                            if (d_end != null) {
                                info.setEnd(d_end.getTime());
                            }
                        }
                    }
                    jsonModal.pop();
                }
                jsonModal.pop();
            }
            // Replaces all rows; when no "item" exists the list becomes empty.
            mTalksRecordDetailAdapter.setNewData(list);
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        isLock = false;
    }

    // 重新加入
    @SuppressWarnings("unused")
    public void onMeetingJoin(Object data) {
        // Non-null data opens the meeting session with the join flag; null shows a network error.
        // The lock is cleared either way.
        if (data != null) {
            JsonModal jsonModal = (JsonModal) data;
            RtcSession.open(main, jsonModal, true);
            ((DialActivity) main.parent).setRefresh(true);
        } else {
            CommonUtil.toast(R.string.error_network);
        }
        isLock = false;
    }

    /**
     * Runs blocking requests and returns {modal, true} when the meeting sid still exists after a
     * PUT joins it with the app and appsid. It returns {null, false} when the meeting is gone. If
     * the activity is finishing it returns Boolean false, which checkGroup treats the same as
     * {null, false}.
     */
    public static Object onCheckGroupStart(CoreActivity main, String sid, String app, String appsid) {
        JsonModal check = main.getMainHttp().reqModal("rtc.meeting", new String[]{sid}, null);
        if (main.isFinishing()) return false;
        if (check != null) { // 通话仍存在
            String tempSid = sid + "?preferModule=" + RtcUtil.getRtcModule().substring(1);
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("app", app);
            jsonModal.put("appsid", appsid);
            JsonModal modal = main.getMainHttp().reqModal("rtc.meeting", new String[]{tempSid},
                    new NetReqBody("PUT", jsonModal));
            return new Object[]{modal, true};
        } else {
            return new Object[]{null, false};
        }
    }

    // 后台执行，结果交给onCheckMeetingEnd
    public Object onCheckMeetingStart() {
        // A chat.find request on "<appsid>/meeting" returning code 0 means the chat meeting
        // exists. In that case it joins through a PUT on rtc.meeting and returns refresh true. Any
        // other code creates a meeting with a PUT on chat.find, using mode 0 and preferModule as
        // query parameters, and returns refresh false.
        int result = main.getMainHttp().reqCode("chat.find", new String[]{mTalkRecordInfo.getS_rtcappsid() + "/meeting"}, null, NetClient.AUXI_TEXT);
        if (main.isFinishing()) return false;
        if (result == 0) {
            String sid = mTalkRecordInfo.getS_sid() + "?preferModule=" + RtcUtil.getRtcModule().substring(1);
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("app", mTalkRecordInfo.getS_rtcapp());
            jsonModal.put("appsid", mTalkRecordInfo.getS_rtcappsid());
            JsonModal modal = main.getMainHttp().reqModal("rtc.meeting", new String[]{sid},
                    new NetReqBody("PUT", jsonModal));
            return new Object[]{modal, true};
        } else {
            JsonModal modal = new JsonModal(false);
            modal.put("mode", 0);
            modal.put("preferModule", RtcUtil.getRtcModule().substring(1));
            String[] params = LangUtil.toParams(modal.toGeneric());
            String tempSid = NetA2Mapper.formatUrl(mTalkRecordInfo.getS_rtcappsid() + "/meeting?", params);
            JsonModal param = main.getMainHttp().reqModal("chat.find", new String[]{tempSid},
                    new NetReqParam("PUT"));
            return new Object[]{param, false};
        }
    }

    /**
     * Refresh true opens the existing session in join mode. Otherwise a non-null result opens a
     * new session, and null shows a failure toast.
     */
    public void onCheckMeetingEnd(JsonModal jsonModal, boolean refresh) {
        if (refresh) {
            RtcSession.open(main, jsonModal, true);
            ((DialActivity) main.parent).setRefresh(true);
        } else if (jsonModal != null) {
            RtcSession.open(main, jsonModal, false);
            ((DialActivity) main.parent).setRefresh(true);
        } else {
            CommonUtil.toast("发起会议失败");
        }
        isLock = false;
    }

    /**
     * Refresh true rejoins the running call. Otherwise it rebuilds a "users" list from the
     * record's actors for a fresh call, then opens the chooser. The call itself starts in
     * onMessage("talk_chooser").
     */
    public void onCheckGroupEnd(JsonModal jsonModal, boolean refresh) {
        if (refresh) {
            RtcSession.open(main, jsonModal, true);
            ((DialActivity) main.parent).setRefresh(true);
        } else {
            // 重新拨打
            int len = mTalkRecordInfo.getActors().length();
            // Opens a "users" array. Each push(false)/pop pair below adds one {uid, name} element,
            // and the pop after the loop closes the array.
            prepareData.push("users", true);
            for (int i = 0; i < len; i++) {
                mTalkRecordInfo.getActors().ofModal(i);
                String uid = mTalkRecordInfo.getActors().optString("id");
                // Leaves out the current user. For example, actors A, B and self give users [A,
                // B].
                if (!TextUtils.equals(uid, mCoreInfo.getUid())) { // 排除自己
                    prepareData.push(false);
                    prepareData.put("uid", uid);
                    prepareData.put("name", mTalkRecordInfo.getActors().optString("name"));
                    prepareData.pop();
                }
                // Restores the actors cursor for each index, including skipped ones, so the next
                // ofModal starts from the array.
                mTalkRecordInfo.getActors().pop();
            }
            prepareData.pop();
            prepareData.put("talkView", "?*");
            prepareData.put("sid", mTalkRecordInfo.getS_sid());
            AuxiTalkChooser.layout(core);
        }
        isLock = false;
    }

    @Override
    public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
        // Positions without an item produce null and are ignored.
        ActorsInfo adapterItem = (ActorsInfo) baseQuickAdapter.getItem(i);
        if (adapterItem == null) return;
        FixUtil.openPerson(modal.getWeb(), adapterItem.getId(), true, false);
    }

    //---------------------------------- static methods ----------------------------------

    public interface OnCheckGroupCallback {
        /**
         * jsonModal is the join result or null; refresh is true only when an existing meeting was
         * found and joined.
         */
        void onCheckGroup(JsonModal jsonModal, boolean refresh);
    }

    /**
     * For callers outside this page. It rejoins if the call still exists, and otherwise starts a
     * new call with the same sid for the comma-separated invitees. For example, "u1,u2" gives two
     * users holding only a uid; null invitees gives an empty users array.
     */
    public static void checkGroup(final CoreActivity main, final String sid, String app, String appsid, final boolean isAudio, final String invitees) {
        checkGroup(main, sid, app, appsid, new OnCheckGroupCallback() {
            @Override
            public void onCheckGroup(JsonModal jsonModal, boolean refresh) {
                if (refresh) {
                    RtcSession.open(main, jsonModal, true);
                } else {
                    JsonModal prepareData = new JsonModal(false);
                    prepareData.put("isAudio", isAudio);
                    prepareData.push("users", true);
                    if (invitees != null) {
                        for (String uid : invitees.split(",")) {
                            prepareData.push(false);
                            prepareData.put("uid", uid);
                            prepareData.pop();
                        }
                    }
                    prepareData.pop();
                    prepareData.put("talkView", "?*");
                    prepareData.put("sid", sid);
                    RtcUtil.open(main.baseLayout.getWebParent(), prepareData);
                }
            }
        });
    }

    /**
     * onCheckGroupStart runs inside the pushed task. Its result is handed to a second task through
     * TaskDispatcher.post, where an Object[] is unpacked; any other value becomes (null, false). A
     * null callback drops the result.
     */
    public static void checkGroup(final CoreActivity main, final String sid, final String app, final String appsid, final OnCheckGroupCallback callback) {
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                final Object obj = onCheckGroupStart(main, sid, app, appsid);
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            JsonModal jsonModal = null;
                            boolean refresh = false;
                            if (obj instanceof Object[]) {
                                Object[] params = (Object[]) obj;
                                jsonModal = (JsonModal) params[0];
                                refresh = (Boolean) params[1];
                            }
                            callback.onCheckGroup(jsonModal, refresh);
                        }
                    }
                });
            }
        });
    }

}
