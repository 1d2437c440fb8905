/*
 * Runs a page that creates a calendar event, or shows, edits, deletes and joins an existing one
 * with its invitees and file attachments. With no eid, onLoad builds the editable layout at once;
 * otherwise the "loaded" message requests the event detail, and onEventDetail picks the editable
 * layout for the initiator or a read-only one for others. Each request string starts with the name
 * of the public method here that receives its result. isLock is set before a request and cleared
 * by that method on failure, which blocks double submits. Uploads run one file per round through
 * onUploadStart and onUploadEnd, and a running meeting shows a bar whose timer reposts itself
 * every second through run().
 */
package com.elleno.onetalk.view;

import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.chat.CalendarInviteeAdapter;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.CoreFree;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AuxiCalendarPage implements AuxiPost, AuxiPort,
    CoreFree, View.OnClickListener, CalendarInviteeAdapter.Callbacks,
    BaseQuickAdapter.OnItemChildClickListener, Runnable {
    /**
     * Activity taken from the parent modal; destroy sets it to null, and onUploadStart checks for
     * that so an upload that outlives the page stops.
     */
    private CoreActivity main;
    /**
     * Container returned by onLoad; the page layouts, the invalid notice and the meeting bar are
     * all put into it.
     */
    private FixCoreView core;
    private String entry; // 接收创建成功的消息
    private boolean sendChat; // 是否发消息
    private String sendEntry; // 滑动到当前页面后执行的消息
    private boolean changedFlag; // 设置共享数据标志位,触发某些页面(例如最近联系人)刷新列表

    /**
     * Null selects create mode; otherwise it keys the detail, modify, delete and call requests.
     */
    private String eid;
    /**
     * Sent as the invitees of a newly created event.
     */
    private String partnerId;

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private EditText mEtLocation;
    private EditText mEtTitle;
    private TextView mTvAlertAdvance;
    /**
     * Selected reminder value, taken from CALENDAR_ALERT_ADVANCE_VALUE by the same index as its
     * label in CALENDAR_ALERT_ADVANCE; a negative value is shown as no reminder.
     */
    private int alertAdvance;
    private PopupMenu mPopupMenu;

    /**
     * Set before each request and cleared in its result method on failure, after detail loading or
     * after an upload chain ends; clicks that send requests do nothing while it is set.
     */
    private boolean isLock;

    private CalendarInviteeAdapter mInviteeAdapter;

    /**
     * True only when the event's initiator equals the current uid; it enables editing, inviting
     * and attachment changes.
     */
    private boolean isCreator;
    private FileAttachAdapter mAttachAdapter;
    /**
     * Number of attachments read from the event detail.
     */
    private int mOldAttachCount;
    /**
     * Last folder returned by the file chooser, passed back on the next pick; null when the
     * chooser returned "/" or nothing.
     */
    private Uri lastUri;
    private List<String> mAlertAdvanceList;
    /**
     * Set when a created event was shared under entry; destroy then posts entry to the parent
     * layer.
     */
    private boolean postDelay;
    /**
     * mOldData holds the edit snapshot that btn_modify compares against, or, on the read-only
     * page, the link template opened from the title; mTitle is the title last submitted.
     */
    private String mOldData, mTitle;
    // 编辑页面滚动，头部提示条相对于CoreView不滚动，位于最顶部
    private View mTopMeetingHintView;
    // 正在进行中的会议开始时间
    private long mMeetingCreated;
    /**
     * Name shown in the meeting bar, paired with mMeetingCreated to compute the elapsed time.
     */
    private String mMeetingInviterTitle;

    @Override
    public View onLoad(Object parent, int aw, int ah, JsonModal data) {
        AuxiModal am = new AuxiModal(parent);
        main = am.getMain();
        core = new FixCoreView(main);
        eid = data.optString("eid");
        if (eid == null) {
            // new mode
            View page = am.getScaledLayout(R.layout.auxi_calendar_page);
            core.setLinear((LinearLayout) page);
            initCreatorView();
            initAttachView(null);
        }
        core.setAgency(this);
        core.setQuickGestureMode(1);
        core.parent = am.getParent();
        partnerId = data.optString("partnerId");
        entry = data.optString("entry");
        sendChat = data.optBoolean("sendChat");
        sendEntry = data.optString("sendEntry");
        changedFlag = data.optBoolean("changedFlag");
        return core;
    }
    /**
     * Walks the picker's view tree recursively, giving each NumberPicker the same fixed width with
     * no margins and clearing padding of nested LinearLayouts, so the date and time columns line
     * up at one width.
     */
    private void renderNumberPicker(ViewGroup root, int width) {
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = root.getChildAt(i);
            if (childView instanceof NumberPicker) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
                lp.width = width;
                lp.topMargin = lp.bottomMargin = lp.leftMargin = lp.rightMargin = 0;
            } else if (childView instanceof LinearLayout) {
                renderNumberPicker((ViewGroup) childView, width);
                childView.setPadding(0, 0, 0, 0);
            }
        }
    }
    /**
     * Binds the editable fields and sets defaults; onEventDetail calls it before
     * updateCreatorView, which then overwrites these defaults with stored values.
     */
    private void initCreatorView() {
        mEtTitle = core.findViewById(R.id.et_title);
        mEtLocation = core.findViewById(R.id.et_location);
        mDatePicker = core.findViewById(R.id.date_picker);
        mTimePicker = core.findViewById(R.id.time_picker);
        View llAlertAdvance = core.findViewById(R.id.ll_alert_advance);
        mTvAlertAdvance = core.findViewById(R.id.tv_alert_advance);
        Button btnNew = core.findViewById(R.id.btn_new);
        mTimePicker.setIs24HourView(true);

        // Despite the name this is now plus one hour, so at 14:30 the hour wheel moves to 15 while
        // the minute stays; only the hour is set.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.HOUR_OF_DAY, 1);
        if (tomorrow.get(Calendar.HOUR_OF_DAY) != mTimePicker.getCurrentHour()) {
            mTimePicker.setCurrentHour(tomorrow.get(Calendar.HOUR_OF_DAY));
        }
        int width = core.getResources().getDimensionPixelOffset(R.dimen.calendar_picker_width);
        renderNumberPicker(mDatePicker, width);
        renderNumberPicker(mTimePicker, width);

        // Index 4 is the default reminder for both value and label, keeping the two arrays in
        // step.
        alertAdvance = ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[4];
        mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[4]);
        llAlertAdvance.setOnClickListener(this);

        // The create button works only in create mode; the creator edits through btn_modify
        // instead.
        if (eid == null) {
            btnNew.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(btnNew, new ButtonDrawable(
              core.getResources().getDrawable(R.drawable.round_button_bg)));
        } else {
            btnNew.setVisibility(View.GONE);
        }
        // The support PopupMenu is given an AppCompat-themed context.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);

        mPopupMenu = new PopupMenu(wrapper, mTvAlertAdvance);
        mAlertAdvanceList = Arrays.asList(ChatConfig.CALENDAR_ALERT_ADVANCE);
        for (String item : mAlertAdvanceList) {
            mPopupMenu.getMenu().add(item);
        }
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Maps the clicked title back to its index in the label list to pick the matching
            // value; an index outside the value array returns false and leaves the selection as it
            // was.
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                CharSequence title = item.getTitle();
                int index = mAlertAdvanceList.indexOf(title);
                if (index != -1 && index < ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length) {
                    alertAdvance = ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[index];
                } else {
                    return false;
                }
                mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[index]);
                return true;
            }
        });
    }
    /**
     * Fills the editable fields from the detail and builds mOldData in the same layout btn_modify
     * builds: title, location, begin and alertAdvance separated by newlines, then one newline and
     * cid per attachment. Equal strings later mean "nothing changed".
     */
    private void updateCreatorView(JsonModal modal) {
        StringBuilder sb = new StringBuilder();

        String str = modal.optString("title");
        sb.append(str).append("\n");
        mEtTitle.setText(str);

        str = modal.optString("location", "");
        sb.append(str).append("\n");
        mEtLocation.setText(str);

        // Begin is 14 digits, year through second; an unparsable value is only logged and the
        // pickers keep their defaults.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String date = modal.optString("begin");
        sb.append(date).append("\n");
        if (date != null) {
            try {
                Date oldDate = dateFormat.parse(date);
                mDatePicker.getCalendarView().setDate(oldDate.getTime());
                Calendar c = Calendar.getInstance();
                c.setTime(oldDate);
                // Calendar.MONTH and the DatePicker month are both zero-based, so the month passes
                // through unchanged; saving adds 1 back.
                mDatePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                mTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
                mTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
            } catch (ParseException e) {
                Logger.t(AuxiCalendarPage.class.getSimpleName(), "date parse error", e);
            }
        }

        alertAdvance = modal.optInt("alertAdvance");
        // Negative shows label 5; otherwise the label is the first preset whose value is at least
        // the stored one. If none is, the label set by initCreatorView stays while alertAdvance
        // keeps the stored value.
        if (alertAdvance < 0) {
            mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[5]);
        } else {
            for (int i = 0; i < ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length; i++) {
                if (ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[i] >= alertAdvance) {
                    mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[i]);
                    break;
                }
            }
        }
        sb.append(alertAdvance);

        // The modal is walked as a cursor: asModal enters a child, ofModal(i) enters an element,
        // and each pop climbs back, so pops must match the entries to leave it at the root for
        // initInviterView and initAttachView.
        if (modal.asModal("extras") != null) {
            if (modal.asModal("files") != null) {
                int count = modal.length();
                for (int i = 0; i < count; i++) {
                    modal.ofModal(i);
                    sb.append("\n").append(modal.optString("cid"));
                    modal.pop();
                }
                modal.pop();
            }
            modal.pop();
        }
        mOldData = sb.toString();
    }
    /**
     * Builds the invitee list and action buttons; the creator can modify and invite, others see
     * neither. Both page layouts must contain rv_invitees, the buttons and iv_call, which is why
     * the creator path inflates vs_inviter first.
     */
    private void initInviterView(JsonModal modal, String uid) {
        RecyclerView rv = core.findViewById(R.id.rv_invitees);
        View ll_invite_partner = core.findViewById(R.id.ll_invite_partner);

        Button btnDelete = core.findViewById(R.id.btn_delete);
        Button btnModify = core.findViewById(R.id.btn_modify);
        core.findViewById(R.id.iv_call).setOnClickListener(this);

        if (isCreator) {
            btnModify.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(btnModify, new ButtonDrawable(
                    core.main.getResDrawable(R.drawable.round_button_bg)));
            ll_invite_partner.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(ll_invite_partner, new ButtonColor());
        } else {
            btnModify.setVisibility(View.GONE);
            ll_invite_partner.setVisibility(View.GONE);
        }

        rv.setNestedScrollingEnabled(false);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(main));
        rv.addItemDecoration(new ItemDividerDecoration(main, OrientationHelper.VERTICAL));
        SimpleItemAnimator animator = (SimpleItemAnimator) rv.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        mInviteeAdapter = new CalendarInviteeAdapter(isCreator, this);
        List<ActorInfo> actorsList = new ArrayList<>();
        // Only a non-creator can have left the event; the flag starts true for them and is cleared
        // once their uid appears among the actors.
        boolean isDeleted = !isCreator; // 只有参与者才有可能处于已删除的状态
        if (modal.asModal("actor") != null) {
            int count = modal.length();
            for (int i = 0; i < count; i++) {
                modal.ofModal(i);
                ActorInfo actorInfo = modal.toClass(ActorInfo.class);
                actorsList.add(actorInfo);
                modal.pop();
                if (isDeleted && uid.equals(actorInfo.getActorId())) {
                    isDeleted = false;
                }
            }
            modal.pop();
        }
        // The invitee label appears only when there is more than one actor.
        if (actorsList.size() > 1) {
            View invitees = core.findViewById(R.id.invitees);
            invitees.setVisibility(View.VISIBLE);
        }
        mInviteeAdapter.setData(actorsList);
        rv.setAdapter(mInviteeAdapter);
        // A participant who has left gets a notice on the delete button, and the button gets no
        // click listener.
        if (isDeleted) {
            btnDelete.setText("您已退出该日程");
        } else {
            btnDelete.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(btnDelete, new ButtonDrawable(
                    core.main.getResDrawable(R.drawable.round_button_bg_gray)));
        }
    }
    /**
     * Fills the read-only page for a non-initiator. With a url, the title view is swapped for a
     * clickable link layout, and mOldData keeps the url template for the tv_title click.
     */
    private void initActorView(JsonModal modal) {
        TextView tvTitle = core.findViewById(R.id.tv_title);
        TextView tvDate = core.findViewById(R.id.tv_date);
        TextView tvTime = core.findViewById(R.id.tv_time);
        TextView tvAlert = core.findViewById(R.id.tv_alert_advance);
        TextView tvLocation = core.findViewById(R.id.tv_location);
        String url = modal.optString("url");
        if (!TextUtils.isEmpty(url)) {
            ViewGroup titleParent = (ViewGroup) tvTitle.getParent();
            int titleIndex = titleParent.indexOfChild(tvTitle);
            View newTitleLayout = core.getScaledLayout(R.layout.content_calendar_link);
            // Inserting at the title's index pushes the old title to index + 1, which is then
            // removed, so the link takes its exact place.
            titleParent.addView(newTitleLayout, titleIndex);
            titleParent.removeViewAt(titleIndex + 1);
            tvTitle = titleParent.findViewById(R.id.tv_title);
            tvTitle.setOnClickListener(this);
            mOldData = url;
        }
        tvTitle.setText(modal.optString("title"));
        String date = modal.optString("begin");
        // Only a 14-character begin is shown: chars 0-4 year, 4-6 month, 6-8 day, 8-10 hour, 10-12
        // minute; seconds are ignored.
        if (date.length() == 14) {
            tvDate.setText(String.format("%s年%s月%s日", date.substring(0, 4),
              date.substring(4, 6), date.substring(6, 8)));
            tvTime.setText(String.format("%s:%s", date.substring(8, 10), date.substring(10, 12)));
        }
        int alert = modal.optInt("alertAdvance");
        if (alert < 0) {
            tvAlert.setText("(不提醒)");
        } else {
            for (int i = 0; i < ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length; i++) {
                if (ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[i] >= alert) {
                    tvAlert.setText("(" + ChatConfig.CALENDAR_ALERT_ADVANCE[i] + "提醒)");
                    // -1 marks that a preset label was used; otherwise the raw minute count is
                    // shown, as for a value above every preset.
                    alert = -1;
                    break;
                }
            }
            if (alert != -1) tvAlert.setText("(提前" + alert + "分钟提醒)");
        }
        String location = modal.optString("location");
        if (!TextUtils.isEmpty(location)) {
            tvLocation.setText("地点：" + location);
            ((View) tvLocation.getParent()).setVisibility(View.VISIBLE);
        }
    }
    /**
     * Adding and swipe-deleting attachments are allowed in create mode or for the initiator;
     * others only open files.
     */
    private void initAttachView(JsonModal modal) {
        if (isCreator || eid == null) {
            core.findViewById(R.id.tv_add).setOnClickListener(this);
        } else {
            core.findViewById(R.id.tv_add).setVisibility(View.GONE);
        }

        RecyclerView rvAttach = core.findViewById(R.id.rv_attach);
        rvAttach.setLayoutManager(new LinearLayoutManager(main));
        rvAttach.addItemDecoration(new ItemDividerDecoration(main, OrientationHelper.VERTICAL));
        rvAttach.setNestedScrollingEnabled(false);
        rvAttach.setHasFixedSize(true);

        List<CdnInfo> attachList = new ArrayList<>();
        mAttachAdapter = new FileAttachAdapter(attachList, isCreator || eid == null);
        mAttachAdapter.setOnItemChildClickListener(this);
        // The detail's extras.files entries go into the list given to the adapter, before the
        // adapter is attached.
        if (modal != null && modal.asModal("extras") != null) {
            if (modal.asModal("files") != null) {
                mOldAttachCount = modal.length();
                for (int i = 0; i < mOldAttachCount; i++) {
                    modal.ofModal(i);
                    CdnInfo info = modal.toClass(CdnInfo.class);
                    attachList.add(info);
                    modal.pop();
                }
                modal.pop();
            }
            modal.pop();
        }
        rvAttach.setAdapter(mAttachAdapter);
    }
    /**
     * Shown when the detail request returns null, such as for a deleted event.
     */
    private void initInvalidView() {
        core.addView(core.getScaledLayout(R.layout.auxi_calendar_result_page));
        TextView tvTitle = core.findViewById(R.id.tv_title);
        tvTitle.setText("该日程已被删除");
    }

    @Override
    public void destroy() {
        // Stops the meeting timer first so run() cannot fire into a torn-down page; clearing main
        // ends any upload still in progress.
        TaskDispatcher.removeCallbacks(this);
        if (postDelay) {
            AuxiModal.postToLayer(main.parent, null, entry);
        }
        main = null;
    }
    @Override
    public void onMessage(View from, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            if (eid != null) {
                isLock = true;
                JsonModal req = new JsonModal(false);
                req.put("eid", eid);
                AjwxUtil.runAjwxTask(main, "onEventDetail@notice.eventAndMeeting", req, this);
            }
        } else if (TextUtils.equals(target, "select_user")) {
            if (!TextUtils.isEmpty(data)) {
                // Data is tab-separated pairs, each becoming one ActorInfo: "a\tb\tc\td" gives
                // (a,b) and (c,d), and an odd trailing field is dropped. They go into the
                // adapter's edit list of new invitees.
                String[] array = data.split("\t");
                List<ActorInfo> invitees = new ArrayList<>();
                for (int i = 1; i < array.length; i += 2) {
                    invitees.add(new ActorInfo(array[i - 1], array[i], 0));
                }
                mInviteeAdapter.addEditData(invitees);
                View invitees_label = core.findViewById(R.id.invitees);
                invitees_label.setVisibility(View.VISIBLE);
            }
        } else if (TextUtils.equals(target, "cdn_download")) {
            if (TextUtils.isEmpty(data)) {
                core.showTextToast("文件下载失败");
            } else {
                openFile(data);
            }
        } else if (TextUtils.equals(target, "file_charles")) {
            if (TextUtils.isEmpty(data)) {
                lastUri = null;
            } else {
                // Field 0 is the chooser folder ("/" for none); the rest are file paths. Count 1
                // points at the first file, and the toast shows 1 of array.length - 1.
                String[] array = data.split("\t");
                lastUri = array[0].equals("/") ? null : Uri.parse(array[0]);
                if (array.length > 1) {
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart",
                      new Class[] {String[].class, Integer.TYPE}, new Object[] {array, 1},
                      "onUploadEnd", new Class[] {String[].class, Integer.TYPE, Object.class}));
                    CommonUtil.toast(main.getString(R.string.uploading_multi, 1, array.length - 1));
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        String newTitle;
        switch (v.getId()) {
            case R.id.btn_new:
                if (isLock) break;
                mTitle = mEtTitle.getText().toString();
                if (TextUtils.isEmpty(mTitle)) {
                    core.showTextToast("标题不能为空");
                    return;
                }
                // Builds begin as year, month, day, hour, minute plus "00" seconds, with the
                // zero-based picker month plus 1, so picker month 2 becomes "03".
                String date = String.format(Locale.US, "%04d%02d%02d%02d%02d00", mDatePicker.getYear(),
                  mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(),
                  mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                isLock = true;
                String location = mEtLocation.getText().toString();
                JsonModal req = new JsonModal(false);
                req.put("begin", date);
                req.put("title", mTitle);
                req.put("location", location);
                req.put("alertAdvance", alertAdvance);
                req.put("invitees", partnerId);
                req.put("ackType", 2);
                // Event fields go under params, with extras.files only when attachments exist;
                // modify instead sends extras at the root.
                req.push("params", false);
                if (!mAttachAdapter.getData().isEmpty()) {
                    req.push("extras", false);
                    req.put("files", mAttachAdapter.getData());
                    req.pop();
                }
                req.pop();
                AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", req, this);
                break;
            case R.id.btn_join:
            case R.id.iv_call:
                // A call already in progress blocks joining. The sid adds a preferModule query
                // taken from the RTC module name minus its first character.
                if (isLock || RtcUtil.isTalking()) return;
                isLock = true;
                req = new JsonModal(false);
                req.put("sid", eid + "?preferModule=" + RtcUtil.getRtcModule().substring(1));
                req.put("app", "conf");
                req.put("appsid", eid);
                AjwxUtil.runAjwxTask(main, "onCall@notice.meeting", req, this);
                break;
            case R.id.btn_delete:
                if (isLock) break;
                isLock = true;
                req = new JsonModal(false);
                req.put("eid", eid);
                AjwxUtil.runAjwxTask(main, "onDeleteEvent@notice.deleteEvent", req, this);
                break;
            case R.id.btn_modify:
                if (isLock) break;
                mTitle = mEtTitle.getText().toString();
                if (TextUtils.isEmpty(mTitle)) {
                    core.showTextToast("标题不能为空");
                    return;
                }
                // Rebuilds the same string layout as updateCreatorView so an unedited form equals
                // mOldData.
                date = String.format(Locale.US, "%04d%02d%02d%02d%02d00", mDatePicker.getYear(),
                  mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(),
                  mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                location = mEtLocation.getText().toString();
                StringBuilder sb = new StringBuilder();
                sb.append(mTitle).append("\n");
                sb.append(location).append("\n");
                sb.append(date).append("\n");
                sb.append(alertAdvance);
                List<CdnInfo> attachList = mAttachAdapter.getData();
                if (!attachList.isEmpty()) {
                    for (CdnInfo cdnInfo : attachList) {
                        sb.append("\n").append(cdnInfo.getCid());
                    }
                }
                boolean eventNotChange = sb.toString().equals(mOldData);
                List<ActorInfo> inviteeData = mInviteeAdapter.getEditData();
                // With no field change and no new invitees nothing is sent; otherwise the request
                // holds only the changed part, event fields and/or an invitation block.
                if (eventNotChange && inviteeData.isEmpty()) {
                    core.showTextToast("日程没有改变");
                    break;
                }
                isLock = true;
                req = new JsonModal(false);
                if (!eventNotChange) {
                    req.put("eid", eid);
                    req.put("begin", date);
                    req.put("title", mTitle);
                    req.put("location", location);
                    req.put("alertAdvance", alertAdvance);
                    req.push("extras", false);
                    if (!mAttachAdapter.getData().isEmpty()) {
                        req.put("files", mAttachAdapter.getData().toArray());
                    }
                    req.pop();
                }
                if (inviteeData.size() > 0) {
                    List<String> inviteeIds = new ArrayList<>();
                    for (ActorInfo info : inviteeData) {
                        inviteeIds.add(info.getActorId());
                    }
                    req.push("invitation", false);
                    req.put("invitees", TextUtils.join(",", inviteeIds));
                    req.put("eid", eid);
                    req.pop();
                }

                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", req, this);
                break;
            case R.id.ll_alert_advance:
                mPopupMenu.show();
                break;
            case R.id.tv_title:
                // Opens the link only on the read-only page, where mOldData holds a url, after
                // substituting the {uid} and {eid} placeholders.
                if (mOldData != null && mOldData.startsWith("http") && eid != null) {
                    CoreInfo info = main.getSetting();
                    newTitle = mOldData.replace("{uid}", info.getUid()).replace("{eid}", eid);
                    FixUtil.openWebApp(core, newTitle, null, false);
                }
                break;
            case R.id.ll_invite_partner:
                selectUser();
                break;
            case R.id.tv_add:
                ChatFileChooser.charles(main, 10, lastUri);
                break;
        }
    }
    /**
     * Passes existing and newly added invitee ids as members so the picker knows who is already
     * included; the choice comes back through onMessage under the "select_user" entry.
     */
    private void selectUser() {
        JsonModal selectParams = new JsonModal(false);
        selectParams.put("mode", 2);
        selectParams.put("entry", "select_user");
        selectParams.push("members", true);
        for (ActorInfo info : mInviteeAdapter.getData()) {
            selectParams.put(info.getActorId());
        }
        for (ActorInfo info : mInviteeAdapter.getEditData()) {
            selectParams.put(info.getActorId());
        }
        selectParams.pop();
        main.setShared("select_user", selectParams);
        FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);
    }

    /**
     * Receives the detail; null means the event is gone. meetingStatus is removed first and, when
     * present, starts the meeting bar after the layouts are built.
     */
    public void onEventDetail(Object result) {
        if (result != null) {
            JsonModal modal = (JsonModal) result;
            JsonModal meetingModal = (JsonModal) modal.remove("meetingStatus");
            CoreInfo info = main.getSetting();
            String uid = info.getUid();
            isCreator = TextUtils.equals(modal.optString("initiator"), uid);
            if (isCreator) {
                View page = core.getScaledLayout(R.layout.auxi_calendar_page);
                core.setLinear((LinearLayout) page);
                initCreatorView();
                updateCreatorView(modal);
                // The creator layout holds the invitee section in a stub; inflating it before
                // initInviterView makes those views findable.
                ViewStub vsInviter = core.findViewById(R.id.vs_inviter);
                vsInviter.inflate();
            } else {
                View page = core.getScaledLayout(R.layout.auxi_calendar_actor_page);
                core.setLinear((LinearLayout) page);
                initActorView(modal);
            }
            initInviterView(modal, uid);
            initAttachView(modal);
            if (meetingModal != null) {
                mMeetingCreated = meetingModal.optLong("created");
                mMeetingInviterTitle = meetingModal.optString("inviterTitle");
                showTopMeetingHintView();
            }
        } else {
            initInvalidView();
        }
        isLock = false;
    }
    /**
     * On success with an entry, the result plus the submitted title is shared under entry and
     * postDelay makes destroy post it; without an entry only the recent_changed flag may be set.
     */
    public void onCreateEvent(Object result) {
        if (result != null) {
            if (entry != null) {
                JsonModal modal = (JsonModal) result;
                modal.put("title", mTitle);
                main.setShared(entry, modal);
                postDelay = true;
            } else {
                if (changedFlag) {
                    main.setShared("recent_changed", true);
                }
            }
            main.finish();
        } else {
            core.showTextToast(R.string.error_network);
            isLock = false;
        }
    }
    /**
     * Only an Integer result of 0 counts as success; sendEntry is posted to the parent for when it
     * resumes.
     */
    public void onDeleteEvent(Object result) {
        if (result != null && ((Integer) result) == 0) {
            core.showTextToast("日程已删除");
            if (sendEntry != null) {
                AuxiModal.postOnResume(main.parent, null, sendEntry);
            } else {
                if (changedFlag) {
                    main.setShared("recent_changed", true);
                }
            }
            main.finish();
        } else {
            core.showTextToast(R.string.error_network);
            isLock = false;
        }
    }
    /**
     * Builds a type-6 chat message carrying the title as content and the eid in extras.
     */
    private JsonModal createCalendarChat() {
        JsonModal chat = new JsonModal(false);
        chat.put("ctype", 6);
        chat.put("content", mTitle);
        chat.push("extras", false);
        chat.put("eid", eid);
        chat.pop();
        return chat;
    }
    /**
     * After a successful edit, when sendChat is set each newly added invitee gets one calendar
     * chat message; mTitle is the title from btn_modify.
     */
    public void onModifyEvent(Object result) {
        if (result != null && ((Integer) result) == 0) {
            core.showTextToast("日程已修改");
            if (sendChat) {
                List<ActorInfo> inviteeData = mInviteeAdapter.getEditData();
                if (inviteeData.size() > 0) {
                    for (int i = 0, size = inviteeData.size(); i < size; i++) {
                        JsonModal chat = createCalendarChat();
                        ChatHandler.sendToUser(main, inviteeData.get(i).getActorId(), chat);
                    }
                }
            } else {
                if (changedFlag) {
                    main.setShared("recent_changed", true);
                }
            }
            main.finish();
        } else {
            core.showTextToast(R.string.error_network);
            isLock = false;
        }
    }
    // 隐藏顶部会议提示条
    private void hideTopMeetingHintView() {
        if (mTopMeetingHintView != null) {
            mTopMeetingHintView.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) core.getScroll().getLayoutParams();
        params.topMargin = 0;
        core.getScroll().setLayoutParams(params);
        TaskDispatcher.removeCallbacks(this);
    }
    // 显示顶部会议提示条
    private void showTopMeetingHintView() {
        // Reuses the bar if it is already in core, else inflates it with its join button. The bar
        // sits in core outside the scroll view, which is pushed down one cell height so it stays
        // visible while the content scrolls.
        View hintView = mTopMeetingHintView = core.findViewById(R.id.top_meeting_hint);
        if (hintView == null) {
            hintView = mTopMeetingHintView = core.getScaledLayout(R.layout.content_meeting_status,
              core);
            core.addView(hintView);
            hintView.findViewById(R.id.btn_join).setOnClickListener(this);
        } else {
            hintView.setVisibility(View.VISIBLE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) core.getScroll().getLayoutParams();
        params.topMargin = core.getResources().getDimensionPixelOffset(R.dimen.page_content_cell_height);
        core.getScroll().setLayoutParams(params);
        updateTopMeetingHint();
    }
    /**
     * Shows the elapsed time since mMeetingCreated and schedules run() one second later, which
     * calls back here, so the text ticks until hideTopMeetingHintView or destroy removes the
     * callback.
     */
    private void updateTopMeetingHint() {
        String hint = String.format("%s发起了会议,进行中(%s)", mMeetingInviterTitle,
          stringForTime((int) (System.currentTimeMillis() - mMeetingCreated)));
        TextView tvHint = mTopMeetingHintView.findViewById(R.id.tv_hint);
        tvHint.setText(hint);
        TaskDispatcher.post(this, 1000);
    }
    /**
     * Formats milliseconds as h:mm:ss, or mm:ss under an hour: 3725000 gives 1:02:05 and 125000
     * gives 02:05. The int cast by the caller covers elapsed times up to about 24.8 days.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }
    /**
     * Opens the RTC session with the call result and hides the bar; isLock is cleared on both
     * outcomes.
     */
    public void onCall(Object result) {
        if (result != null) {
            JsonModal modal = (JsonModal) result;
            RtcSession.open(main, modal, true);
            hideTopMeetingHintView();
        } else {
            core.showTextToast(R.string.error_network);
        }
        isLock = false;
    }
    @Override
    public void onPersonClick(String actorId) {
        FixUtil.openPerson(core, actorId, true, false);
    }
    @Override
    public void onInviteeDelete(int position) {
        mInviteeAdapter.removeData(position);
    }


    /**
     * Returns true whenever the file exists, even when no app can open it, so the caller downloads
     * only missing files.
     */
    private boolean openFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(),
                        URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        final CdnInfo info = (CdnInfo) adapter.getItem(position);
        if (info == null) return;
        switch (view.getId()) {
            case R.id.content:
                if (!openFile(CdnUploadTask.getCachePath(main, info.getUrl()))) {
                    TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl()));
                    core.showTextToast("文件正在下载");
                }
                break;
            case R.id.btn_delete:
                adapter.remove(position);
                break;
            default:
                break;
        }
    }
    @Override
    public void run() {
        updateTopMeetingHint();
    }

    /**
     * Uploads param[count] after hashing it: a lookup by SHA-1 digest without a body comes first,
     * and the file is POSTed only when that returns nothing. Success returns count + 1 with the
     * server info; -1 marks failure. main is checked again because the page may close during the
     * network calls.
     */
    public Object onUploadStart(String[] param, int count) {
        CoreActivity activity = main;
        if (activity == null) return null;
        File file = new File(param[count]);
        String sha1 = AssistUtil.toSHA1(file);
        if (sha1 == null) {
            return new Object[] {param, -1, null};
        }
        JsonModal info = activity.getMainHttp().reqModal(
                "cdn", new String[]{"digest", sha1.toUpperCase()}, null);
        if (info == null) {
            info = activity.getMainHttp().reqModal("cdn", new String[]{"digest", sha1.toUpperCase()},
                    new NetReqBody("POST", file, URLConnection.guessContentTypeFromName(file.getName())));
        }
        if (main == null) return null;
        return info instanceof JsonModal ? new Object[] {param, count + 1, info}
                : new Object[] {param, -1, info};
    }
    /**
     * count already points past the uploaded file, so its path is param[count - 1] and its title
     * is the part after the last '/'. While files remain, the returned pair matches
     * onUploadStart's parameters for the next file. With files a and b (length 3), count goes 1,
     * 2, 3 and the chain stops at 3.
     */
    public Object onUploadEnd(String[] param, int count, Object info) {
        if (count == -1) {
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
            return null;
        }
        CdnInfo cdnInfo = ((JsonModal) info).toClass(CdnInfo.class);
        int fileNameStart = param[count - 1].lastIndexOf("/");
        cdnInfo.setTitle(param[count - 1].substring(fileNameStart + 1));
        mAttachAdapter.addData(cdnInfo);
        if (count < param.length) {
            CommonUtil.toast(main.getString(R.string.uploading_multi, count, param.length - 1));
            return new Object[] {param, count};
        }
        CommonUtil.toast("上传成功");
        isLock = false;
        return null;
    }

    /**
     * Attachment rows showing title and size; enableDelete turns on the left swipe that reveals
     * the delete button.
     */
    public static class FileAttachAdapter extends BaseQuickAdapter<CdnInfo, BaseViewHolder> {
        private boolean enableDelete;
        FileAttachAdapter(List<CdnInfo> data, boolean enableDelete) {
            super(R.layout.item_calendar_file_attach, data);
            this.enableDelete = enableDelete;
        }
        @Override
        protected void convert(BaseViewHolder helper, CdnInfo item) {
            helper.setText(R.id.tv_title, item.getTitle())
              .setText(R.id.tv_size, CloudExplorerAdapter.convertStorage(item.getSize()))
              .addOnClickListener(R.id.content)
              .addOnClickListener(R.id.btn_delete);
            ((EasySwipeMenuLayout) helper.itemView).setCanLeftSwipe(enableDelete);
        }
        @Override
        public void addData(CdnInfo data) {
            mData.add(data);
            notifyDataSetChanged();
        }
    }
}
