/*
 * Provides one page that creates, edits or displays a live broadcast or meeting event, chosen by
 * the launch parameters read in onLoad. With no eid it builds an empty creation form at once; with
 * eid and editData it prefills an edit form; with only eid it waits for the "loaded" message, then
 * fetches the live record and the event in the background and builds the view in onEvent. Create,
 * modify and delete requests run as AjwxUtil tasks whose names pair a callback of this class with
 * a remote action, and each callback clears the shared isLock flag that click handlers check. The
 * title, date, switches, actor list and attachment adapter are fields shared by these steps, and
 * mOldData holds a newline-joined snapshot of them used to spot edits that change nothing.
 */
package com.elleno.onetalk.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.MeetingRecordSession;
import com.elleno.social.CommonUtil;
import com.elleno.social.Setting;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PressImageView;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the page agent and also as the click listener for its own views and for the child views
 * of both the attachment adapter and the playback adapter, telling them apart in onItemChildClick
 * by adapter type.
 */
public class AuxiLiveNewPage implements AuxiPort,AuxiPost,CoreFree,
  View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {

  /**
   * Role codes grouped into invitee lists when creating; the initiator is marked with role 9,
   * which has no constant here and so falls into no invitee group.
   */
  private static final int ROLE_ACTOR = 0;
  private static final int ROLE_ADMIN = 1;
  private static final int ROLE_ATTENDER = 2;

  private FixCoreView core;
  private Uri lastUri;
  private CoreActivity main;
  private AuxiModal modal;
  private CoreInfo mCoreInfo;
  /**
   * Begin time as a 14-character yyyyMMddHHmmss string; setDate and the picker both read it by
   * fixed substring positions, and it becomes null if the picker is confirmed with no date.
   */
  private String mDate;
  private List<ActorInfo> mActorList;
  private AuxiCalendarPage.FileAttachAdapter mAttachAdapter;

  private LinearLayout mActorsLayout;
  private TextView tvCalendar, tvActors, tvCode, tvPwd;
  private ImageView ivActors;
  private PressImageView switchMeeting, switchChat, switchLink;
  private EditText etTitle, etNotice;

  /**
   * Launch flag: when set, a successful create (with no entry key), modify or delete marks the
   * shared "recent_changed" value.
   */
  private boolean changedFlag;
  private boolean destroyed;
  private boolean isEdit;
  /**
   * When entry is non-null, a successful create sets a shared flag under that key instead of
   * "recent_changed".
   */
  private String entry, eid;
  private String accessCode, pinCode;
  /**
   * 1 marks a live broadcast; any other value marks a meeting, where 2 means the meeting is
   * live-enabled (isLive) and 0 means it is not.
   */
  private int liveFlag;
  /**
   * All three start true so a new form shows every switch on; isLink can only be toggled while
   * isLive is true.
   */
  private boolean isLive = true, isChat = true, isLink = true;
  /**
   * liveData holds the fetched live record (chat and link flags, notice, initiator), editData the
   * event data passed to an edit page, and modifyData the last modify request kept until its
   * callback applies it to liveData.
   */
  private JsonModal editData, liveData, modifyData;
  /**
   * Snapshot lines in a fixed order: title, begin, liveFlag (meetings only), chat flag, link flag,
   * notice, then one line per attachment cid; every builder of it must keep that order or the
   * unchanged check in the save path never matches.
   */
  private String mOldData;

  /**
   * Set by the first initView call so the layout is inflated once even when onEvent runs again
   * after a refresh.
   */
  private boolean isLoaded;
  /**
   * True while a request or upload is in flight; handlers that start requests return early while
   * it is set.
   */
  private boolean isLock;

  /**
   * Incremented on each onEvent so a recordings callback from an earlier load can see it is stale
   * and drop its result.
   */
  private int playbackRequestId;
  private PlaybackAdapter mPlaybackAdapter;

  private int modifyActorCount;

  /**
   * Builds the root view and reads launch parameters. Only the creation and edit cases build
   * content here; a plain view of an existing event builds nothing until the "loaded" message
   * arrives. Returns the core view, which has this object set as its agent.
   */
  @Override
  public View onLoad(Object source, int width,int height, JsonModal data) {
    modal = new AuxiModal(source); main = modal.getMain();
    mCoreInfo = main.getSetting();
    core = new FixCoreView(main); 
    core.parent = modal.getParent(); core.setQuickGestureMode(1);

    // 跳转参数
    entry = data.optString("entry");
    eid = data.optString("eid");
    changedFlag = data.optBoolean("changedFlag");
    liveFlag = data.optInt("liveFlag", 1);
    // asModal enters the nested object, so clone captures that nested object and pop steps back
    // out before the next key is read; the same pairing appears throughout this class.
    if (data.asModal("liveData") != null) {
      liveData = data.clone(); data.pop();
    }
    if (data.asModal("editData") != null) {
      editData = data.clone(); data.pop();
    }

    if (eid == null) {
      initView(true);
      // Default begin time is one hour from now; %< reuses the single date argument for each
      // field, giving a 14-digit yyyyMMddHHmmss string.
      Calendar c = Calendar.getInstance(); c.add(Calendar.HOUR_OF_DAY, 1);
      Date date = c.getTime();
      setDate(String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date));
    } else {
      // An eid without editData means viewing an existing event, which is built later in onEvent
      // once the data is fetched.
      if (editData != null) {
        isEdit = true; initView(true); initData(editData);
      }
    }

    core.setAgency(this);
    return core;
  }

  /**
   * Turns a yyyyMMddHHmmss string into the label "begin：yyyy-MM-dd HH:mm", dropping seconds, and
   * stores it in mDate. The input must hold at least 12 characters, or substring throws.
   */
  private void setDate(String date) {
    String time = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
      main.getString(R.string.calendar_begin), date.substring(0, 4), date.substring(4, 6),
      date.substring(6, 8), date.substring(8, 10), date.substring(10, 12));
    tvCalendar.setText(time);
    mDate = date;
  }

  /**
   * Sets up the attachment list; creators get a layout manager that reports a height of one cell
   * per item, so three attachments give three times the page_content_cell_height dimension, and an
   * empty list falls back to normal measuring.
   */
  private void initAttachList(boolean isCreator) {
    RecyclerView rvAttach = core.findViewById(R.id.rv_attach);
    if (isCreator) {
      LinearLayoutManager layoutManager = new LinearLayoutManager(main) {
        @Override
        public void onMeasure(RecyclerView.Recycler recycler,RecyclerView.State state,int widthSpec,int heightSpec) {
          if (state.getItemCount() > 0) {
            int height = main.getResDimensionPixelSize(R.dimen.page_content_cell_height);
            height = height * state.getItemCount();
            setMeasuredDimension(widthSpec, height);
          } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
          }
        }
      };
      // Auto-measure is switched off so the custom onMeasure above decides the height.
      layoutManager.setAutoMeasureEnabled(false);
      rvAttach.setLayoutManager(layoutManager);
    } else {
      rvAttach.setLayoutManager(new LinearLayoutManager(main));
    }
    rvAttach.addItemDecoration(new ItemDividerDecoration(main, 1));
    // Only the read-only list is marked fixed size, since a creator's list grows and shrinks with
    // uploads and deletions.
    rvAttach.setHasFixedSize(!isCreator);
    rvAttach.setNestedScrollingEnabled(false);
    // Delete buttons are enabled only for a creator who is creating or editing; the list starts
    // empty and is filled by initData or uploads.
    mAttachAdapter = new AuxiCalendarPage.FileAttachAdapter(null, isCreator && (eid == null || isEdit));
    mAttachAdapter.setOnItemChildClickListener(this);
    rvAttach.setAdapter(mAttachAdapter);
  }

  /**
   * Inflates the form and fixes its mode. No eid gives the creation form with the edit icon beside
   * actors; an eid in edit mode relabels the button to save; a creator's view of a meeting shows
   * the meeting code and password rows with copy buttons. Editing is enabled only for a creator
   * who is creating or editing; otherwise text fields lose focusability and the date arrow and
   * attach button are hidden.
   */
  private void initView(boolean isCreator) {
    if (isLoaded) { return; } else { isLoaded = true; }
    LinearLayout content = (LinearLayout) modal.getScaledLayout(R.layout.auxi_live_new_page);
    core.addView(content);
    core.setBackgroundColor(AppUtil.getResColor(main, R.color.page_background));
    etTitle = core.findViewById(R.id.et_title);
    tvCalendar = core.findViewById(R.id.tv_calendar);
    switchChat = core.findViewById(R.id.switch_chat);
    switchLink = core.findViewById(R.id.switch_link);
    tvActors = core.findViewById(R.id.tv_actors);
    mActorsLayout = core.findViewById(R.id.ll_actors);
    etNotice = core.findViewById(R.id.et_notice);
    core.findViewById(R.id.rl_actors).setOnClickListener(this);
    core.findViewById(R.id.btn_new).setOnClickListener(this);

    if (eid != null) {
      if (isCreator) {
        if (!isEdit) {
          if (liveFlag != 1) {
            tvCode = core.findViewById(R.id.tv_code);
            core.findViewById(R.id.rl_code).setVisibility(View.VISIBLE);
            core.findViewById(R.id.iv_code_right).setOnClickListener(this);

            tvPwd = core.findViewById(R.id.tv_pwd);
            core.findViewById(R.id.rl_pwd).setVisibility(View.VISIBLE);
            core.findViewById(R.id.iv_pwd_right).setOnClickListener(this);
          }
        } else {
          ((TextView) core.findViewById(R.id.btn_new)).setText("保存");
        }
      }
    }
    else {
      ((TextView) core.findViewById(R.id.btn_new)).setText("创建");
      ivActors = core.findViewById(R.id.iv_actors);
      ivActors.setImageResource(R.drawable.home_edit1);
      ivActors.setColorFilter(main.getResources().getColor(R.color.title_wrap));
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivActors.getLayoutParams();
      lp.width = core.getScaledSize(32); lp.height = core.getScaledSize(32);
      ivActors.setLayoutParams(lp);
    }

    // The meeting switch exists only for meetings; when the meeting is not live the link switch is
    // desaturated to grey and faded to 0.3 alpha, matching the click handler that ignores link
    // toggles while isLive is false.
    if (liveFlag != 1) {
      core.findViewById(R.id.rl_meeting).setVisibility(View.VISIBLE);
      switchMeeting = core.findViewById(R.id.switch_meeting);
      isLive = (liveFlag == 2);
      toggleSwitch(switchMeeting, isLive);
      if (isLive) {
        switchLink.clearColorFilter(); switchLink.setAlpha(1.0f);
      } else {
        ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0.0f);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        switchLink.setColorFilter(colorFilter); switchLink.setAlpha(0.3f);
      }
    }

    if (isCreator && (eid == null || editData != null)) {
      core.findViewById(R.id.rl_calendar).setOnClickListener(this);
      if (switchMeeting != null) { switchMeeting.setOnClickListener(this); }
      switchChat.setOnClickListener(this);
      switchLink.setOnClickListener(this);
      core.findViewById(R.id.tv_attach).setOnClickListener(this);
    }
    else {
      etTitle.setFocusableInTouchMode(false); etTitle.setFocusable(false);
      etNotice.setFocusableInTouchMode(false); etNotice.setFocusable(false);
      etNotice.setHint(null);
      core.findViewById(R.id.iv_calendar_right).setVisibility(View.GONE);
      core.findViewById(R.id.tv_attach).setVisibility(View.GONE);
    }

    initAttachList(isCreator);
  }

  private void initData(JsonModal data) {
    // In view mode the event data is kept as editData so the menu's edit action can pass it to a
    // new edit page.
    if (!isEdit) {
      editData = data.clone();
    }

    // Code and password are shown only if initView revealed their rows; pinCode is read only in
    // that case, so copying the password works only there.
    accessCode = data.optString("accessCode");
    if (tvCode != null) { tvCode.setText(String.format("会议号：%s", accessCode)); }
    if (tvPwd != null) { pinCode = data.optString("pinCode"); tvPwd.setText(String.format("密码：%s", pinCode)); }

    StringBuilder sb = new StringBuilder();

    String title = data.optString("title");
    etTitle.setText(title);
    sb.append(title).append("\n");

    // Also sets mDate, which starts the snapshot after the title line.
    setDate(data.optString("begin"));
    sb.append(mDate).append("\n");

    // Requires liveData to be non-null: the view path fetches it before onEvent, and the edit path
    // receives it in the launch parameters.
    liveData.put("begin", mDate);

    liveFlag = data.optInt("liveFlag", 1);
    if (!isEdit) ((TextView) core.findViewById(R.id.btn_new)).setText(String.format("进入%s", (liveFlag == 1) ? "直播" : "会议"));

    if (liveFlag != 1) {
      isLive = (liveFlag == 2);
      toggleSwitch(switchMeeting, isLive);
      if (isLive) {
        switchLink.clearColorFilter(); switchLink.setAlpha(1.0f);
      } else {
        ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0.0f);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        switchLink.setColorFilter(colorFilter); switchLink.setAlpha(0.3f);
      }
      sb.append(liveFlag).append("\n");
    }

    // Chat, link and notice come from the live record rather than the event data, so they reflect
    // liveData at the time of this call.
    isChat = liveData.optInt("chatFlag") == 1;
    isLink = liveData.optInt("linkFlag") == 1;
    toggleSwitch(switchChat, isChat);
    toggleSwitch(switchLink, isLink);
    sb.append(isChat ? 1 : 0).append("\n");
    sb.append(isLink ? 1 : 0).append("\n");

    String notice = liveData.optString("notice");
    if (TextUtils.isEmpty(notice)) {
      etNotice.setHint("暂无公告");
    } else { etNotice.setText(notice); }
    sb.append(notice);

    // 管理员列表
    List<String> admins = new ArrayList<>();

    // Reads the actor array, collects admin ids for liveData, and moves the initiator (role 9) to
    // slot 0 so it gets the first avatar; an initiator found at index 2, for example, trades
    // places with index 0.
    if (data.asModal("actor") != null) {
      mActorList = data.toList(ActorInfo.class);
      if (mActorList != null && !mActorList.isEmpty()) {
        for (int i = 0; i < mActorList.size(); i++) {
          ActorInfo actorInfo = mActorList.get(i);
          if (actorInfo.getRole() == ROLE_ADMIN) {
            admins.add(actorInfo.getActorId());
          }
          // 发起人排在首位
          if (actorInfo.getRole() == 9 && i != 0) {
            Collections.swap(mActorList, 0, i);
          }
        }
      }
      data.pop();
    }

    // 更新参与人
    updateActors();

    liveData.put("admins", admins);

    List<CdnInfo> cdnInfoList = null;
    // Attachments sit at extras.files, so two pops are needed to leave both levels; a missing list
    // leaves cdnInfoList null, which clears the adapter.
    if (data.asModal("extras") != null) {
      if (data.asModal("files") != null) {
        cdnInfoList = data.toList(CdnInfo.class);
        if (cdnInfoList != null) {
          for (CdnInfo cdnInfo : cdnInfoList) {
            sb.append("\n").append(cdnInfo.getCid());
          }
        }
        data.pop();
      }
      data.pop();
    }

    mAttachAdapter.setNewData(cdnInfoList);

    mOldData = sb.toString();
  }

  @SuppressWarnings("unchecked")
  private void updateActors() {
    final int size = mActorList == null ? 0 : mActorList.size();

    final int dp35 = core.getScaledSize(35);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp35, dp35);
    lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);

    // Walks from the last slot down so that removing a child never shifts a slot still to be
    // checked. Each avatar carries its actor id as a tag under R.id.rl_actors. A slot whose id no
    // longer matches is dropped with every slot after it, and one beyond the list is dropped.
    for (int i = 2; i >= 0; i--) {
      final View child = mActorsLayout.getChildAt(i);
      if (child != null) {
        if (i < size) {
          String oldId = String.valueOf(child.getTag(R.id.rl_actors));
          String newId = mActorList.get(i).getActorId();
          if (!TextUtils.equals(oldId, newId)) { mActorsLayout.removeViews(i, mActorsLayout.getChildCount() - i); }
        } else { mActorsLayout.removeViewAt(i); }
      }
    }

    // Fills the empty slots left by the removal pass, loading each avatar from the user's cached
    // head image with a default placeholder and error image.
    for (int i = 0; i < 3 && i < size; i++) {
      final View child = mActorsLayout.getChildAt(i);
      if (child == null) {
        String userId = mActorList.get(i).getActorId();
        ImageView imageView = new ImageView(mActorsLayout.getContext());
        imageView.setTag(R.id.rl_actors, userId);
        Glide.with(mActorsLayout.getContext()).load(mCoreInfo.getUserCacheDir(userId, "head/h.png"))
          .placeholder(R.drawable.default_avatar_40dp).error(R.drawable.default_avatar_40dp)
          .dontAnimate().centerCrop().into(imageView);
        mActorsLayout.addView(imageView, i, lp);
      }
    }

    // The count is shown only when avatars cannot cover everyone, so five actors give three
    // avatars and the label "共5人".
    tvActors.setText(String.format("共%d人", size));
    tvActors.setVisibility(size > 3 ? View.VISIBLE : View.GONE);
  }

  /**
   * Opens the date-time picker starting at the given date, with a 50-year range in each direction.
   * Confirming with no date clears mDate and resets the label; confirming a new date updates both,
   * using the same format as setDate.
   */
  private void showDatePickDialog(Date date) {
    DatePickDialog dialog = new DatePickDialog(main);
    //设置上下年分限制
    dialog.setYearLimt(50);
    //设置标题
    dialog.setTitle("提醒时间");
    //设置类型
    dialog.setType(DateType.TYPE_ALL);
    //设置消息体的显示格式，日期格式
    dialog.setMessageFormat("yyyy-MM-dd HH:mm");
    //设置起始日期
    dialog.setStartDate(date);
    //设置选择回调
    dialog.setOnChangeLisener(null);
    //设置点击确定按钮回调
    dialog.setOnSureLisener(new OnSureLisener() {
      @Override
      public void onSure(Date date) {
        TextView tvCalendar = core.findViewById(R.id.tv_calendar);
        if (date == null) {
          if (!TextUtils.isEmpty(mDate)) {
            tvCalendar.setText(R.string.calendar_begin);
            mDate = null;
          }
        } else {
          String d = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
          if (!TextUtils.equals(mDate, d)) {
            String time = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
              main.getString(R.string.calendar_begin), d.substring(0, 4), d.substring(4, 6),
              d.substring(6, 8), d.substring(8, 10), d.substring(10, 12));
            tvCalendar.setText(time);
            mDate = d;
          }
        }
      }
    });

    dialog.show();
  }

  /**
   * Falls back to one hour from now when mDate is null or fails to parse, so the picker always
   * opens on a valid date.
   */
  private void openDate() {
    Date date = null;
    if (mDate != null) {
      try {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        date = sdf.parse(mDate);
      } catch (Exception e) { }
    }
    if (date == null) {
      Calendar c = Calendar.getInstance(); c.add(Calendar.HOUR_OF_DAY, 1);
      date = c.getTime();
    }
    showDatePickDialog(date);
  }

  /**
   * Appends one object {role, invitees} to the actors array currently open in param, joining ids
   * with commas; two admins a and b give role 1 with invitees "a,b". A null list adds nothing.
   */
  private void setActors(JsonModal param, int role, List<String> list) {
    if (list == null) { return; }
    param.push(false);
    param.put("role", role);
    param.put("invitees", TextUtils.join(",", list));
    param.pop();
  }

  /**
   * Create callback: a JsonModal result counts as success and finishes the page after setting the
   * shared change flag; any other result leaves the page open with a failure toast.
   */
  public void onCreateEvent(Object data) {
    this.isLock = false;

    if (data instanceof JsonModal) {
      if (entry != null) {
        main.setShared(entry, true);
      } else if (changedFlag) {
        main.setShared("recent_changed", true);
      }
      main.finish();
    } else {
      CommonUtil.toast(String.format("创建%s失败", (liveFlag == 1) ? "直播间" : "会议"));
    }
  }

  public void onModifyEvent(Object data) {
    this.isLock = false;

    // Success is an Integer 0; null or any other code shows a network error and keeps the form as
    // it is.
    if (data == null || ((Integer) data) != 0) {
      core.showTextToast(R.string.error_network);
      return;
    }

    StringBuilder sb = new StringBuilder();

    // Copies the saved values into liveData and rebuilds mOldData in the same line order as
    // initData, so pressing save again with no further change is reported as unmodified.
    String title = modifyData.optString("title");
    liveData.put("title", title);
    sb.append(title).append("\n");

    String begin = modifyData.optString("begin");
    liveData.put("begin", begin);
    sb.append(begin).append("\n");

    if (modifyData.exist("liveFlag")) {
      liveFlag = modifyData.optInt("liveFlag");
      liveData.put("liveFlag", liveFlag);
      sb.append(liveFlag).append("\n");
    }

    // Chat, link and notice are nested under liveConfig in the request, so they are read inside it
    // and the pop returns to the top level.
    if (modifyData.asModal("liveConfig") != null) {
      int chatFlag = modifyData.optInt("chatFlag");
      liveData.put("chatFlag", chatFlag);
      sb.append(chatFlag).append("\n");

      int linkFlag = modifyData.optInt("linkFlag");
      liveData.put("linkFlag", linkFlag);
      sb.append(linkFlag).append("\n");

      String notice = modifyData.optString("notice");
      liveData.put("notice", notice);
      sb.append(notice);

      modifyData.pop();
    }

    for (CdnInfo cdnInfo: mAttachAdapter.getData()) {
      sb.append("\n").append(cdnInfo.getCid());
    }

    mOldData = sb.toString();

    core.showTextToast("保存成功");

    if (changedFlag) { main.setShared("recent_changed", true); }
  }

  /**
   * Delete callback: any non-null result finishes the page, with the deleted toast and change flag
   * only when the code is 0; null keeps the page and shows a network error.
   */
  public void onDeleteEvent(Object data) {
    this.isLock = false;

    if (data != null) {
      if (((Integer) data) == 0) {
        core.showTextToast(String.format("%s已删除", (liveFlag == 1) ? "直播间" : "会议"));

        if (changedFlag) { main.setShared("recent_changed", true); }
      }
      main.finish(); return;
    }

    core.showTextToast(R.string.error_network);
  }

  /**
   * Uses the current user's nickname, falling back to the live record's initiator name when the
   * nickname is empty.
   */
  private String getInvitorName() {
    String name = ((Setting)CoreActivity.MAIN_SETTING).getUserInfo().optString("nickname");
    if (TextUtils.isEmpty(name)) {
      name = liveData.optString("initiatorName");
    }
    return name;
  }

  /**
   * Handles taps on the form. Actions that send requests or change the form are ignored while
   * isLock is set, and each request path sets it before starting so a double tap sends nothing
   * twice.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.tv_attach: {
        // The chosen paths come back as the "file_charles" message, which also updates lastUri.
        ChatFileChooser.charles(main, 10, lastUri);
        break;
      }
      case R.id.rl_calendar: {
        if (isLock) { return; } else { openDate(); }
        break;
      }
      // Flipping the meeting switch also greys or restores the link switch, since link is only
      // meaningful for a live meeting.
      case R.id.switch_meeting: {
        if (isLock) { return; } else { isLive = !isLive; toggleSwitch(switchMeeting, isLive); }
        if (isLive) {
          switchLink.clearColorFilter(); switchLink.setAlpha(1.0f);
        } else {
          ColorMatrix cm = new ColorMatrix(); cm.setSaturation(0.0f);
          ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
          switchLink.setColorFilter(colorFilter); switchLink.setAlpha(0.3f);
        }
        break;
      }
      case R.id.switch_chat: {
        if (isLock) { return; } else { isChat = !isChat; toggleSwitch(switchChat, isChat); }
        break;
      }
      case R.id.switch_link: {
        if (isLock) { return; } else {if (!isLive) { return; } isLink = !isLink; toggleSwitch(switchLink, isLink); }
        break;
      }
      case R.id.iv_code_right: {
        if (!TextUtils.isEmpty(accessCode)) {
          ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
          if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, accessCode)); CommonUtil.toast("复制成功");
          }
        }
        break;
      }
      case R.id.iv_pwd_right: {
        if (!TextUtils.isEmpty(pinCode)) {
          ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
          if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, pinCode)); CommonUtil.toast("复制成功");
          }
        }
        break;
      }
      // One button with three roles: create when there is no eid, save when editing, and otherwise
      // enter the live room or meeting.
      case R.id.btn_new: {
        if (this.eid == null) {
          if (isLock) { return; }
          String title = etTitle.getText().toString();
          if (TextUtils.isEmpty(title)) {
            CommonUtil.toast("标题不能为空");
            etTitle.requestFocus();
            return;
          }
          String notice = etNotice.getText().toString();

          isLock = true;
          // Request shape: title, begin (null if the picker was cleared), category "conf", and
          // params holding liveFlag, liveConfig {chatFlag, linkFlag, maskFlag 1, notice if set},
          // actors and extras.files. liveFlag is 1 for a broadcast and 2 or 0 for a meeting,
          // following isLive.
          JsonModal param = new JsonModal(false);
          param.put("title", title);
          param.put("begin", mDate);
          param.put("category", "conf");
          int liveLevel = 1;
          param.push("params", false);
          if (liveFlag != 1) {
            liveLevel = isLive ? 2 : 0;
          }
          param.put("liveFlag", liveLevel);
          param.push("liveConfig", false);
          param.put("chatFlag", isChat ? 1 : 0);
          param.put("linkFlag", isLink ? 1 : 0);
          param.put("maskFlag", 1);
          if (!TextUtils.isEmpty(notice)) {
            param.put("notice", notice);
          }
          param.pop();
          if (mActorList != null && !mActorList.isEmpty()) {
            param.push("actors", true);

            // Groups actor ids by role; any other role, including the initiator's 9, leaves
            // targetList null and is skipped, so the creator is never sent as an invitee.
            List<String> itors = null, admins = null, attens = null;
            for (ActorInfo info : mActorList) {
              List<String> targetList = null;
              switch (info.getRole()) {
                case ROLE_ACTOR: {
                  if (itors == null) {
                    itors = new ArrayList<>();
                  }
                  targetList = itors;
                  break;
                }
                case ROLE_ADMIN: {
                  if (admins == null) {
                    admins = new ArrayList<>();
                  }
                  targetList = admins;
                  break;
                }
                case ROLE_ATTENDER: {
                  if (attens == null) {
                    attens = new ArrayList<>();
                  }
                  targetList = attens;
                  break;
                }
              }
              if (targetList == null) { continue; }
              targetList.add(info.getActorId());
            }

            setActors(param, ROLE_ACTOR, itors);
            setActors(param, ROLE_ADMIN, admins);
            setActors(param, ROLE_ATTENDER, attens);

            param.pop();
          }

          if (!mAttachAdapter.getData().isEmpty()) {
            param.push("extras", false);
            param.put("files", mAttachAdapter.getData());
            param.pop();
          }
          param.pop();

          AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", param, this);
        }
        else if (isEdit) {
          if (isLock) { return; }

          String title = etTitle.getText().toString();
          if (TextUtils.isEmpty(title)) {
            CommonUtil.toast("标题不能为空");
            etTitle.requestFocus();
            return;
          }

          // Builds the snapshot exactly as initData does; the liveFlag line uses 2 or 0, the same
          // values initData records for meetings.
          StringBuilder sb = new StringBuilder();
          sb.append(title).append("\n");
          sb.append(mDate).append("\n");
          if (liveFlag != 1) {
            sb.append(isLive ? 2 : 0).append("\n");
          }
          sb.append(isChat ? 1 : 0).append("\n");
          sb.append(isLink ? 1 : 0).append("\n");
          sb.append(etNotice.getText().toString());

          List<CdnInfo> cdnInfoList = mAttachAdapter.getData();
          if (!cdnInfoList.isEmpty()) {
            for (CdnInfo cdnInfo : cdnInfoList) {
              sb.append("\n").append(cdnInfo.getCid());
            }
          }

          if (TextUtils.equals(sb.toString(), mOldData)) {
            CommonUtil.toast("会议日程未修改");
            return;
          }

          this.isLock = true;
          // Kept in a field so onModifyEvent can copy the saved values into liveData once the
          // server accepts them.
          this.modifyData = new JsonModal(false);
          modifyData.put("eid", eid);
          modifyData.put("title", title);
          modifyData.put("begin", mDate);
          if (liveFlag != 1) {
            modifyData.put("liveFlag", isLive ? 2 : 0);
          }
          modifyData.push("liveConfig", false);
          modifyData.put("chatFlag", isChat ? 1 : 0);
          modifyData.put("linkFlag", isLink ? 1 : 0);
          String notice = etNotice.getText().toString();
          modifyData.put("notice", notice);
          modifyData.pop();

          // 附件
          modifyData.push("extras", false);
          if (!mAttachAdapter.getData().isEmpty()) {
            modifyData.put("files", mAttachAdapter.getData().toArray());
          }
          modifyData.pop();

          // Turning off a meeting that was live first sends PUT {eid}/control?action=stop on a
          // background task; the modify request follows only when that call returns 0 or 2,
          // otherwise the lock is released and a failure toast shown.
          if (liveFlag == 2 && !isLive) {
            // 关闭会议活动
            TaskDispatcher.push(new Runnable() {
              @Override
              public void run() {
                JsonModal param = new JsonModal(false);
                param.put("action", "stop");
                String path = NetA2Mapper.formatUrl(
                  eid + "/control?", LangUtil.toParams(param.toGeneric())
                );
                int reqState = main.getMainHttp().reqCode(
                  "live", new String[] { path }, new NetReqParam("PUT", null), 2
                );
                if (reqState == 0 || reqState == 2) {
                  AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modifyData, AuxiLiveNewPage.this);
                } else {
                  isLock = false;
                  main.log.d("live close failed, " + reqState, Logger.LEVEL_INFO);

                  CommonUtil.toast("修改失败");
                }
              }
            });
          } else {
            AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modifyData, AuxiLiveNewPage.this);
          }
        }
        else {
          // Broadcasts open directly; meetings open directly only when both the saved mode and
          // mute preferences exist, otherwise the meeting setting page is shown with the access
          // code.
          if (this.liveFlag == 1) {
            LiveUtil.open(main, core, eid);
          } else {
            if (main.getMainPref().contains("recent_meeting_mode")
              && main.getMainPref().contains("recent_meeting_mute")) {
              LiveUtil.open(main, core, eid, main.getMainPref().getBoolean("recent_meeting_mode", false),
                main.getMainPref().getBoolean("recent_meeting_mute", false));
            } else {
              JsonModal param = new JsonModal(false);
              param.put("accessCode", this.accessCode); param.put("eid", eid);
              FixUtil.openPage(core, AuxiMeetingSettingPage.class, "进入会议", param);
            }
          }
        }
        break;
      }
      case R.id.rl_actors: {
        // On the creation form with no actors yet, opens the web user picker; its result returns
        // as the "select_user" message.
        if (eid == null && mActorList == null) {
          JsonModal selectUser = new JsonModal(false);
          selectUser.put("mode", 2);
          selectUser.put("entry", "select_user");
          main.setShared("select_user", selectUser);
          FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);
          return;
        }
        // Returns when there are no actors, or when a live record exists but is empty.
        if (mActorList == null || (liveData != null && liveData.length() == 0)) { return; }
        boolean isCreator;
        if (eid == null) {
          isCreator = true;
        } else {
          // The viewer counts as creator only when the live record's initiator equals the current
          // uid; a new event always counts as the creator's.
          isCreator = TextUtils.equals(liveData.optString("initiator"), mCoreInfo.getUid());
        }
        JsonModal title = new JsonModal(false);
        title.put("key", "AuxiTitleBarT2");
        title.put("text", "参与人员");
        if (isCreator) { title.put("entry", "add_actors"); title.put("button", "home_edit1"); }
        JsonModal param = new JsonModal(false);
        if (eid != null) {
          param.put("eid", eid);
        }
        param.put("actors", mActorList);
        param.put("isCreator", isCreator);
        // Sent as a boolean that is true for a broadcast, not as the numeric flag.
        param.put("liveFlag", liveFlag == 1);
        param.put("entry", "update_actors");
        FixUtil.openPage(core, AuxiLiveActorsPage.class, title, param);
        break;
      }
      case R.id.btn_delete:
      case R.id.btn_modify: {
        // Both ids share the delete confirmation; the lock is checked when OK is pressed, not when
        // the dialog opens.
        AssistUtil.buildDialog(main)
          .setMessage(String.format("是否删除%s？", (liveFlag == 1) ? "直播间" : "会议"))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if (isLock) { return; } else { isLock = true; }

              JsonModal modal = new JsonModal(false);
              modal.put("eid", eid);

              AjwxUtil.runAjwxTask(main, "onDeleteEvent@notice.deleteEvent", modal, AuxiLiveNewPage.this);
            }
          }).setNegativeButton(android.R.string.cancel, null).show();
        break;
      }
      case R.id.ll_invite_partner: {
        if (isLock) { return; }
        isLock = true;
        // 分享触发 获取短链接
        TaskDispatcher.push(new Runnable() {
          @Override
          public void run() {
            JsonModal param = new JsonModal(false);
            // Requests a short link for the live URL with this eid, adding "&attend=1" for
            // meetings; the result fills param with "surl".
            int reqState = main.getMainHttp().reqData(
              "link", new String[]{NetA2Mapper.encodeUrl(String.format("%s?eid=%s%s", FixUtil.getLiveUrl(), eid, (liveFlag != 1 ? "&attend=1" : "")))}, new NetReqParam("POST", null), param
            );
            // The lock is released before the result is checked, so a failed request also frees
            // the page.
            isLock = false;
            if (reqState == 0) {
              JsonModal title = new JsonModal(false);
              title.put("key", "AuxiTitleBarT2");
              title.put("text", String.format("%s二维码", (liveFlag == 1) ? "直播" : "会议"));
              title.put("entry", "onClickHead"); title.put("button", "head_share");

              JsonModal jsonModal = new JsonModal(false);
              jsonModal.put("name", getInvitorName());
              jsonModal.put("title", liveData.optString("title"));
              if (liveFlag != 1) {
                jsonModal.put("code", accessCode);
              }
              // begin is read as a number, so the share card receives the 14 digits of the
              // yyyyMMddHHmmss value.
              jsonModal.put("datetime", liveData.optLong("begin"));
              jsonModal.put("surl", param.optString("surl"));
              jsonModal.put("eid", liveData.optString("eid"));
              FixUtil.openPage(core, AuxiLiveShareCardPage.class, title, jsonModal);
            } else { CommonUtil.toast("生成分享链接失败，请稍后再试");  }
          }
        });
        break;
      }
    }
  }

  /**
   * Runs on a background task: role -1 sends DELETE on {eid}/actor/{id}, any other role sends PUT
   * with a role query parameter. Returns the status code in a one-element array.
   */
  public Object onModifyRoleStart(String audienceId, int roleFlag) {
    // roleFlag: -1 => 移除参与人，其他值 => 设为该角色
    boolean kick = roleFlag == -1;
    String path;
    if (kick) {
      path = String.format("%s/actor/%s?", eid, audienceId);
    } else {
      JsonModal param = new JsonModal(false);
      param.put("role", roleFlag);
      path = NetA2Mapper.formatUrl(
        String.format("%s/actor/%s?", eid, audienceId), LangUtil.toParams(param.toGeneric())
      );
    }
    int i = main.getMainHttp().reqCode(
      "notice.findEvent", new Object[]{path}, new NetReqParam(kick ? "DELETE" : "PUT", null), 2
    );
    return new Object[]{i};
  }

  private void toggleSwitch(PressImageView switchIv, boolean open) {
    switchIv.setImageResource(open ? R.drawable.switch_on : R.drawable.switch_off);
  }

  /**
   * Shown when the event cannot be loaded; the message says the event has been deleted.
   */
  private void initInvalidView() {
    core.addView(core.getScaledLayout(R.layout.auxi_calendar_result_page));
    ((TextView) core.findViewById(R.id.tv_title)).setText("该日程已被删除");
  }

  /**
   * Lists the recorded files, showing the playback section only when there is at least one. The
   * adapter and its list setup are created once and reused on later refreshes, and nothing is done
   * after destroy or while the activity is finishing.
   */
  private void refreshPlayback(List<MeetingRecordSession.Record> records) {
    if (destroyed || main.isFinishing()) { return; }
    List<File> data = new ArrayList<>();
    for (MeetingRecordSession.Record record : records) {
      data.add(record.file);
    }
    if (data.size() > 0) {
      core.findViewById(R.id.ll_playback).setVisibility(View.VISIBLE);
      if (mPlaybackAdapter == null) {
        RecyclerView rvPlayback = core.findViewById(R.id.rv_playback);
        rvPlayback.setLayoutManager(new LinearLayoutManager(main));
        rvPlayback.addItemDecoration(new ItemDividerDecoration(main, 1));
        rvPlayback.setHasFixedSize(false);
        rvPlayback.setNestedScrollingEnabled(false);
        mPlaybackAdapter = new PlaybackAdapter();
        mPlaybackAdapter.setOnItemChildClickListener(this);
        rvPlayback.setAdapter(mPlaybackAdapter);
      }
      mPlaybackAdapter.setNewData(data);
    } else {
      core.findViewById(R.id.ll_playback).setVisibility(View.GONE);
    }
  }

  /**
   * Event callback after a fetch. Creator status comes from the initiator uid; because initView
   * runs once, a refresh only refills data. It then loads local recordings for this eid and user,
   * delivering them back to the UI thread through TaskDispatcher.post.
   */
  public void onEvent(Object data) {
    isLock = false;

    if (data != null && data instanceof JsonModal) {
      JsonModal modal = (JsonModal) data;
      boolean isCreator = TextUtils.equals(modal.optString("initiator"), mCoreInfo.getUid());
      initView(isCreator);
      initData(modal);
      File workDir = MeetingRecordSession.getRecordDirectory(
        new File(AssistUtil.getWorkPath(main, "VID")), eid, mCoreInfo.getUid()
      );
      final int requestId = ++playbackRequestId;
      MeetingRecordSession.loadRecords(workDir, true, new MeetingRecordSession.RecordCallback() {
        @Override
        public void onRecords(final List<MeetingRecordSession.Record> records) {
          TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
              // A newer onEvent has bumped the counter, so this older result is discarded.
              if (requestId != playbackRequestId) {
                return;
              }
              refreshPlayback(records);
            }
          });
        }
      });
      // Creators get the more-menu icon and others a share label; the button is set with the
      // action key "right", which onMessage handles.
      main.baseLayout.postToBehind(String.format("%s\tright", (isCreator ? "res://navi_more" : "分享")), "right");
    } else {
      initInvalidView();
    }
  }

  /**
   * Receives page messages by type: load, user selection, file choice, enter, share, refresh,
   * actor updates and title-bar menu actions.
   */
  @Override
  public void onMessage(View sender, String data, String type) {
    if (TextUtils.equals(type, "loaded")) {
      if (eid != null) {
        if (editData == null) {
          // View mode: fetch the live record first, then the event; if the live record fails,
          // onEvent(null) is posted to show the deleted view.
          isLock = true;
          TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
              liveData = new JsonModal(false);
              int reqState = main.getMainHttp().reqData("live", new String[]{eid}, null, liveData);
              if (reqState == 0) {
                JsonModal param = new JsonModal(false);
                param.put("eid", eid);
                AjwxUtil.runAjwxTask(main, "onEvent@notice.event", param, AuxiLiveNewPage.this);
              } else {
                TaskDispatcher.post(new Runnable() {
                  @Override
                  public void run() {
                    onEvent(null);
                  }
                });
              }
            }
          });
        } else {
          // Edit mode: fits the page above the keyboard, allowing for the navigation bar height
          // when one exists.
          int dp = 0;
          if (main.baseLayout.getTintManager() != null && main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
            dp = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
          }

          new AdjustResize(main, new AdjustResize.OnKeyboardStatusChangeListener() {
            @Override
            public void onKeyboardStatusChanged(boolean keyboardOpen) {
              if (keyboardOpen) {
                if (core.getChildCount() == 0) {
                  return;
                }
                View contentView = core.getChildAt(0);

                ViewGroup contentLayout = (ViewGroup) core.getChildAt(0);

                // The content layout's first child must be a NestedScrollView; opening the
                // keyboard scrolls it by one pixel.
                NestedScrollView temp = (NestedScrollView) contentLayout.getChildAt(0);
                if (temp != null) {
                  temp.smoothScrollBy(0, 1);
                }
              }
            }
          }).fitBottom(dp);
        }
      }
    } else
    if (TextUtils.equals(type, "select_user")) {
      // Data is tab-separated id and name pairs, so "id1\tname1\tid2\tname2" adds two actors; a
      // trailing unpaired element is ignored and an id picked again is added a second time.
      if (!TextUtils.isEmpty(data)) {
        if (mActorList == null) {
          mActorList = new ArrayList<>();
          // The first selection starts the list with the current user as initiator (role 9) and
          // swaps the edit icon for a 10-unit arrow.
          ActorInfo creatorInfo = new ActorInfo(mCoreInfo.getUid(), mCoreInfo.getUserInfo().optString("nickname"), 0);
          creatorInfo.setRole(9);
          mActorList.add(creatorInfo);

          if (ivActors != null) {
            ivActors.setImageResource(R.drawable.arrow_right);
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivActors.getLayoutParams();
            lp.width = core.getScaledSize(10); lp.height = lp.width;
            ivActors.setLayoutParams(lp);
          }
        }
        String[] result = data.split("\t");
        for (int i = 1; i < result.length; i += 2) {
          ActorInfo actorInfo = new ActorInfo(result[i - 1], result[i], 0);
          mActorList.add(actorInfo);
        }
        updateActors();
      }
    } else if(TextUtils.equals(type, "file_charles")) {
      // Empty data means the chooser was cancelled, so the remembered location is cleared.
      if (TextUtils.isEmpty(data)) {
        lastUri = null; return;
      }
      // The first element is the chooser location ("/" for none), the rest are file paths;
      // "loc\t/a.png\t/b.pdf" uploads two files, starting at index 1 with the toast "1 of 2".
      String[] paths = data.split("\t");
      String path = paths[0];

      lastUri = path.equals("/") ? null : Uri.parse(path);

      if (paths.length > 1) {
        isLock = true;
        TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart",
          new Class[]{String[].class,int.class},
          new Object[]{paths, 1},
          "onUploadEnd", new Class[]{String[].class,int.class,Object.class}
        ));
        CommonUtil.toast(main.getString(R.string.uploading_multi, 1, paths.length - 1));
      }
    } else if (TextUtils.equals(type, "open")) {
      if (liveFlag == 1) {
        LiveUtil.open(main, core, eid);
      } else {
        JsonModal param = new JsonModal(false);
        param.put("accessCode", this.accessCode); param.put("eid", eid);
        FixUtil.openPage(core, AuxiMeetingSettingPage.class, "进入会议", param);
      }
    } else if (TextUtils.equals(type, "share_live")) {
      // Data is a JSON array of recipients with uid and type. The card links to live:{eid} with
      // optional hd and layer query values for broadcasts, or rtc:meeting:{eid} for meetings.
      if (data != null) {
        JsonModal json = new JsonModal(false);
        json.put("ctype", 8);
        json.put("title", liveData.optString("title"));
        if (liveFlag == 1) {
          String notice = liveData.optString("notice");
          json.put("content", TextUtils.isEmpty(notice) ? "邀请您进入直播间" : notice);
        } else {
          json.put("content", "邀请您参加会议");
        }
        String encodeUrl;
        if (liveFlag == 1) {
          JsonModal param = new JsonModal(false);
          if (liveData.exist("hd")) {
            param.put("hd", liveData.optInt("hd"));
          }
          if (liveData.exist("layer")) {
            param.put("layer", liveData.optInt("layer"));
          }
          encodeUrl = NetA2Mapper.formatUrl(String.format("live:%s?", liveData.optString("eid")), LangUtil.toParams(param.toGeneric()));
        } else {
          encodeUrl = String.format("rtc:meeting:%s", eid);
        }
        json.put("format", "h5");
        json.push("extras", false);
        json.put("share", true);
        json.push("btns", true);
        json.push(false);
        json.put("title", (liveFlag == 1) ? "进入" : "参加");
        json.put("url", encodeUrl);
        json.pop();
        json.pop();
        json.pop();
        // With more than one recipient the card is serialized once and each send after the first
        // gets a fresh copy parsed from that string.
        JsonModal jsonModal = new JsonModal(data);
        int size = jsonModal.length();
        String json2Str = null;
        if (size > 1) {
          json2Str = json.toGeneric().toString();
        }
        for (int i = 0;i < size;i++) {
          jsonModal.ofModal(i);
          ChatHandler.sendToChat(main, jsonModal.optString("uid"), jsonModal.optInt("type"), json);
          if (null != json2Str) {
            json = new JsonModal(json2Str);
          }
          jsonModal.pop();
        }
        CommonUtil.toast("分享成功");
      }
    } else if (TextUtils.equals(type, "update-live")) {
      // Sent by an edit instance's destroy; "delete" closes this page, otherwise the live record
      // and event are fetched again and onEvent refills the form. A failed fetch here sends
      // nothing and leaves the lock set.
      if (TextUtils.equals(data, "delete")) {
        main.finish(); return;
      }
      if (eid != null) {
        isLock = true;
        TaskDispatcher.push(new Runnable() {
          @Override
          public void run() {
            liveData = new JsonModal(false);
            int reqState = main.getMainHttp().reqData("live", new String[]{eid}, null, liveData);
            if (reqState == 0) {
              JsonModal param = new JsonModal(false);
              param.put("eid", eid);
              AjwxUtil.runAjwxTask(main, "onEvent@notice.event", param, AuxiLiveNewPage.this);
            }
          }
        });
      }
    } else if (TextUtils.equals(type, "update_actors")) {
        // Replaces the actor list with the one returned by the actors page.
        if (!TextUtils.isEmpty(data)) {
          mActorList = new JsonModal(data).toList(ActorInfo.class);
          updateActors();
        }
    } else if (TextUtils.equals(type, "right")) {
      // The initiator gets a menu of share, edit and delete whose chosen index returns as
      // "right_more"; anyone else goes straight to the share card.
      if (TextUtils.equals(liveData.optString("initiator"), mCoreInfo.getUid())) {
        JsonModal modal = new JsonModal(false);
        modal.put("entry", "right_more");
        modal.push("buttons", true);
        modal.put("分享");
        modal.put("编辑");
        modal.put("删除");
        modal.pop();
        modal.put("cancelWhenTap", true);
        modal.put("smallMenu", true);
        modal.put("type", "$t");
        modal.put("key", AuxiMenuView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", modal, null);
      } else {
        createShareCard();
      }
    } else if (TextUtils.equals(type, "right_more")) {
      FixUtil.closeTop(core);
      // Data must be a decimal index, or parseInt throws.
      int code = Integer.parseInt(data);
      switch (code) {
        case 0: { // 分享
          createShareCard(); break;
        }
        case 1: { // 编辑
          // Opens a new instance of this page with both liveData and editData, so onLoad takes the
          // edit branch there.
          JsonModal param = new JsonModal(false);
          param.put("eid", eid);
          param.put("liveFlag", liveFlag);
          param.put("liveData", liveData);
          param.put("editData", editData);

          FixUtil.openPage(core, AuxiLiveNewPage.class, TaskActivity.class, String.format("编辑%s", ((liveFlag == 1) ? "直播" : "会议")), param);
          break;
        }
        case 2: { // 删除
          AssistUtil.buildDialog(main)
            .setMessage(String.format("是否删除%s？", (liveFlag == 1) ? "直播间" : "会议"))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (isLock) { return; } else { isLock = true; }

                JsonModal modal = new JsonModal(false);
                modal.put("eid", eid);

                AjwxUtil.runAjwxTask(main, "onDeleteEvent@notice.deleteEvent", modal, AuxiLiveNewPage.this);
              }
            }).setNegativeButton(android.R.string.cancel, null).show();
          break;
        }
      }
    }
  }

  /**
   * Background half of the share-link task: posts the live URL (with "&attend=1" for meetings) and
   * returns state, response and the meeting flag as the argument list for onCreateLinkEnd.
   */
  public Object onCreateLinkStart(String eid, boolean isAttendee) {
    JsonModal modal = new JsonModal(false);

    int state = main.getMainHttp().reqData(
      "link", new String[]{NetA2Mapper.encodeUrl(String.format("%s?eid=%s%s", FixUtil.getLiveUrl(), eid, (isAttendee ? "&attend=1" : "")))}, new NetReqParam("POST", null), modal
    );

    return new Object[]{state, modal, isAttendee};
  }

  /**
   * UI half: releases the lock and, on state 0, opens the share card with the short link; the
   * access code is included only for meetings.
   */
  public void onCreateLinkEnd(int state, JsonModal modal, boolean isAttendee) {
    isLock = false;

    if (state == 0) {
      JsonModal title = new JsonModal(false);
      title.put("key", "AuxiTitleBarT2");
      title.put("text", String.format("%s二维码", isAttendee ? "会议" : "直播"));
      title.put("entry", "onClickHead"); title.put("button", "head_share");

      JsonModal jsonModal = new JsonModal(false);
      jsonModal.put("name", getInvitorName());
      jsonModal.put("title", liveData.optString("title"));
      if (isAttendee) {
        jsonModal.put("code", accessCode);
      }
      jsonModal.put("datetime", liveData.optLong("begin"));
      jsonModal.put("surl", modal.optString("surl"));
      jsonModal.put("eid", liveData.optString("eid"));

      FixUtil.openPage(core, AuxiLiveShareCardPage.class, title, jsonModal);
    } else {CommonUtil.toast("生成分享链接失败，请稍后再试"); }
  }

  /**
   * Locks the page and runs onCreateLinkStart then onCreateLinkEnd through TaskSafeRef, passing
   * liveFlag != 1 as the meeting flag.
   */
  private void createShareCard() {
    if (isLock) { return; } else { isLock = true; }

    TaskDispatcher.push(new TaskSafeRef(this, "onCreateLinkStart",
      new Class[]{String.class, boolean.class},
      new Object[]{eid, liveFlag != 1},
      "onCreateLinkEnd", new Class[]{int.class,JsonModal.class,boolean.class}
    ));
  }

  @SuppressWarnings("unchecked")
  private void updateActorData(List<ActorInfo> oldInfo, ActorInfo actorInfo) {
    if (oldInfo == null) { return; }

    boolean isUpdate = false;
    for (ActorInfo info : oldInfo) {
      if (!TextUtils.equals(info.getActorId(), actorInfo.getActorId())) { continue; }
      isUpdate = true;
      if (actorInfo.getRole() == -1) {
        oldInfo.remove(info);
      } else {
        info.setRole(actorInfo.getRole());
      }
      break;
    }
    if (!isUpdate) { oldInfo.add(actorInfo); }
  }

  /**
   * Background upload of one file: its SHA-1 digest is looked up on the CDN, and only when nothing
   * is found is the file posted with a content type guessed from its name. Returns the paths, the
   * next index (or -1 on failure) and the response for onUploadEnd.
   */
  public Object onUploadStart(String[] charles, int index) {
    File f = new File(charles[index]);
    String digest = AssistUtil.toSHA1(f);
    if (digest == null) {
      return new Object[]{charles, -1, null};
    }

    JsonModal jsonModal = main.getMainHttp().reqModal(
      "cdn", new String[]{"digest",digest.toUpperCase()},null
    );
    if (jsonModal == null) {
      jsonModal = main.getMainHttp().reqModal(
        "cdn", new String[]{"digest",digest.toUpperCase()},
        new NetReqBody("POST", f, URLConnection.guessContentTypeFromName(f.getName()))
      );
    }
    if (main == null) { return null; }
    if (jsonModal != null && jsonModal instanceof JsonModal) {
      return new Object[]{charles,index + 1, jsonModal};
    } else {
      return new Object[]{charles,-1, jsonModal};
    }
  }

  /**
   * Adds the uploaded file to the attachment list, titled with the part of its path after the last
   * slash. Returning a paths-and-index pair, which matches onUploadStart's parameters, continues
   * with the next file; null ends the chain. With a location and two files: index 2 is under 3 and
   * continues, index 3 is not and finishes with the success toast.
   */
  public Object onUploadEnd(String[] charles, int idx, Object result) {
    if (idx == -1) { CommonUtil.toast(R.string.uploading_error); isLock = false; return null; }

    CdnInfo cdnInfo = ((JsonModal) result).toClass(CdnInfo.class);
    int lastIndexOf = charles[idx - 1].lastIndexOf("/");
    cdnInfo.setTitle(charles[idx-1].substring(lastIndexOf+1));

    mAttachAdapter.addData(cdnInfo);

    if (idx < charles.length) {
      CommonUtil.toast(main.getString(R.string.uploading_multi, idx, charles.length - 1));
      return new Object[]{charles, idx};
    }

    CommonUtil.toast("上传成功");
    isLock = false;
    return null;
  }

  /**
   * Returns true when the local copy exists, opening it with a type guessed from the name; a
   * failure to open shows a toast but still returns true. False tells the caller to download.
   */
  private boolean openFile(String filePath) {
    File file = new File(filePath);
    if (file.exists()) {
      try {
        AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), URLConnection.guessContentTypeFromName(file.getName()));
      } catch (Exception e) {
        core.showTextToast("找不到打开此文件的应用");
      }
      return true;
    } return false;
  }

  /**
   * Plays the local copy when it exists; false tells the caller to download.
   */
  private boolean openVideo(String filePath) {
    File file = new File(filePath);
    if(file.exists()) {
      FixUtil.openVideo(core, filePath);
      return true;
    } return false;
  }

  private boolean openDocument(String path, String title) {
    File f = new File(path);
    if(f.exists()) {
      FixUtil.openDocument(core, path, title);
      return true;
    }
    return false;
  }

  /**
   * Rows list recording files with an order number and a date read from the file name, so names
   * must have at least 13 characters: year 0-4, month 4-6, day 6-8, hour 9-11, minute 11-13, with
   * character 8 skipped.
   */
  private static class PlaybackAdapter extends BaseQuickAdapter<File, BaseViewHolder> {
    public PlaybackAdapter() {
      super(R.layout.item_live_playback);
    }

    @Override
    protected void convert(BaseViewHolder helper, File item) {
      String name = item.getName();
      helper.setText(R.id.tv_order, String.valueOf(helper.getAdapterPosition() + 1))
        .setText(R.id.tv_item,
          String.format("%s年%s月%s日 %s:%s",
            name.substring(0, 4),
            name.substring(4, 6),
            name.substring(6, 8),
            name.substring(9, 11),
            name.substring(11, 13))
        )
        .addOnClickListener(R.id.btn_delete)
        .addOnClickListener(R.id.content);
    }
  }

  /**
   * Attachment deletes only remove the row; the change reaches the server only when the form is
   * saved, where the snapshot's cid lines reveal it. Opening picks a handler by MIME type,
   * preferring a cached copy and otherwise starting a CDN download with a toast.
   */
  @Override
  public void onItemChildClick(final BaseQuickAdapter adapter, View view, final int position) {
    if (adapter instanceof AuxiCalendarPage.FileAttachAdapter) {
      final CdnInfo attachInfo = (CdnInfo) adapter.getItem(position);
      if (attachInfo == null) { return; }

      switch (view.getId()) {
        case R.id.btn_delete: {
          adapter.remove(position);
          break;
        }
        case R.id.content: {
          String mime = attachInfo.getMime();
          if (!TextUtils.isEmpty(mime)) {
            if (mime.startsWith("image/")) {
              String httpUrl = attachInfo.getUrl();
              String ssUrl = attachInfo.getS_url();
              String ssTip = null;
              long size = attachInfo.getSize();
              // Images check the cached full image first, then a cached thumbnail, which is opened
              // with the remote URL and size; otherwise the thumbnail (or the full image if there
              // is none) is downloaded.
              String localUrl = CdnUploadTask.getCachePath(main,httpUrl);
              File file = new File(localUrl);
              if (file.exists()) {
                FixUtil.openImage(core, file.getAbsolutePath(), null, 0);
                return;
              }

              if (ssUrl != null) {
                //有缩略图时优先打开本地缩略图
                String ssPath = CdnUploadTask.getCachePath(main, ssUrl);
                file = new File(ssPath);
                if (file.exists()) {
                  FixUtil.openImage(core, file.getAbsolutePath(), httpUrl, size);
                  return;
                } else {
                  httpUrl = ssUrl;
                }
              }

              // The download tip is "1" alone when there is no thumbnail, or "1", the full URL and
              // the size joined by tabs.
              if (ssUrl == null) {ssTip = "" + 1; ssUrl = httpUrl;}
              else {
                ssTip = String.format(Locale.US, "%d%s%s%s%d",
                  1,
                  "\t", httpUrl, "\t", size);
              }

              TaskDispatcher.push(new CdnDownloadTask(main,ssUrl,ssTip));
              core.showTextToast("文件正在下载");
              return;
            }
            if (mime.startsWith("video/")) {
              String httpUrl = attachInfo.getUrl();
              String localUrl = CdnUploadTask.getCachePath(main,httpUrl);
              if (openVideo(localUrl)) { return; }
              TaskDispatcher.push(new CdnDownloadTask(main,httpUrl, "" + 10));
              core.showTextToast("文件正在下载");
              return;
            }
            // Listed text, PDF and Office types open in the document viewer; any other or missing
            // MIME type falls through to the generic opener below.
            if (mime.equals("text/plain") ||
              mime.equals("text/xml") ||
              mime.equals("text/html") ||
              mime.equals("application/pdf") ||
              mime.equals("application/msword") ||
              mime.equals("application/vnd.ms-powerpoint") ||
              mime.equals("application/vnd.ms-excel") ||
              mime.startsWith("application/vnd.openxmlformats")) {
              String httpUrl = attachInfo.getUrl();
              String localUrl = CdnUploadTask.getCachePath(main,httpUrl);
              String title = attachInfo.getTitle();
              if (openDocument(localUrl, title)) { return; }
              TaskDispatcher.push(new CdnDownloadTask(main,httpUrl));
              core.showTextToast("文件正在下载");
              return;
            }
          }
          String httpUrl = attachInfo.getUrl();
          String localUrl = CdnUploadTask.getCachePath(main,httpUrl);
          if (openFile(localUrl)) { return; }
          TaskDispatcher.push(new CdnDownloadTask(main,httpUrl));
          core.showTextToast("文件正在下载");
          break;
        }
      }
    } else if (adapter instanceof PlaybackAdapter) {
      // Recordings: delete asks first, then removes the row when the file is already gone or was
      // deleted; tapping the row plays it.
      final File playback = (File) adapter.getItem(position);
      switch (view.getId()) {
        case R.id.btn_delete: {
          String name = playback.getName();
          AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
            .setMessage(String.format("是否删除%s的会议录制？",
              String.format("%s年%s月%s日 %s:%s",
                name.substring(0, 4),
                name.substring(4, 6),
                name.substring(6, 8),
                name.substring(9, 11),
                name.substring(11, 13))))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // A path that exists but is not a regular file, or fails to delete, keeps its row.
                if (playback != null && (!playback.exists() || (playback.isFile() && playback.delete()))) {
                  adapter.remove(position);
                }
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
          break;
        }
        case R.id.content: {
          openVideo(playback.getPath());
          break;
        }
      }
    }
  }

  @Override
  public void destroy() {
    // Marks the page so late recordings results are ignored; an edit instance also posts
    // "update-live", which the viewing instance handles by fetching the event again.
    destroyed = true;
    if (isEdit) {
      main.setFreePost(true, null, "update-live");
    }
  }

}
