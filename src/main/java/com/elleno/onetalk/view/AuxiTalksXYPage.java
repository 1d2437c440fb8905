/*
 * Runs a multi-party video call page on top of a third-party RTC engine held in rtcThird: onLoad
 * reads call parameters, fills engine options and creates the engine, the "loaded" message binds
 * and starts it, and onThirdReady starts rendering. Participants live in talkInfos with the local
 * user at index 0, shown as 2x2 pages of square cells in a list of two LinearLayout rows, while
 * GridSlideAuxi handles swiping, the page pointer and locking one cell full screen. Roster data
 * from the engine, either tab-separated stream strings or JSON lists, is matched to TalkInfo
 * entries by number, uid or name; entries and their cells are swapped into roster order, then
 * onMoveColumn sends the participant ids of the visible page to the engine. The main object's
 * shared "payload" slot carries parameters for the rtcThird commands that follow it. Most grid
 * changes are posted through TaskDispatcher, some of them after a delay.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.GridSlideAuxi;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.onetalk.util.XYLinkHelper;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.Arrays;
import java.util.HashMap;

import org.webrtc.MediaStream;

public class AuxiTalksXYPage extends TalkMultipl3Presenter implements
        AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle,
        View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener,
        GridSlideAuxi.Callback, RtcLayout
{
    /**
     * Filled from data only when there is no session. It may hold "number,password" (split in
     * onBindCallback), and mapNumber can replace it. Whether it is null also decides the "max"
     * option and which roster path updateRoster takes.
     */
    private String  number; // 呼叫号码
    /**
     * Index of the incoming call, echoed back as the ack target in answerCall.
     */
    private int     callIndex;
    /**
     * Parsed in mapUid, where the form "name_uid" gives the remote user directly.
     */
    private String  callName;
    /**
     * Cells per page: two columns by two rows. Every page and index calculation below divides or
     * multiplies by it.
     */
    private int     gridCount = 4;
    /**
     * Last pid array sent with the "layout" command. onMoveColumn compares against it so an
     * unchanged page is not resent.
     */
    private int[]   talkGrid = null;
    /**
     * Created in showTalkUsers. Most callers assume it exists; only openShrink checks it for null.
     */
    private GridSlideAuxi gridAuxi = null;
    /**
     * Non-zero while a reconnect is pending. isCallOut sets it, onAddRemoteStream clears it. It
     * suppresses the connecting toast and makes onStatusOfConnected re-enable the audio track.
     */
    private long    reconnectMs;
    /**
     * Parsed from the message of status 1021 and handed to XYLinkHelper when the whiteboard button
     * is built.
     */
    private int     netLevel;
    /**
     * Mute state last reported by onUpdateMute, reapplied to the engine on every connect.
     */
    private boolean lastMute;
    /**
     * Subsids of the other users present at load in a non-meeting session. isTalkEmpty drains it,
     * and a size of one makes isAutoFullTalk true.
     */
    private HashMap<String, Boolean> talkInits;
    /**
     * Maps a "deviceId@number" key to a participantId from JSON rosters. updateStream lets it
     * override stream pids. Access is synchronized because writes and reads happen in separate
     * posted tasks.
     */
    private HashMap<String, Integer> talkStream;
    /**
     * Exists from onInitTalkView until disposeRender. Status, statistics and whiteboard clicks go
     * through it only while it is non-null.
     */
    private XYLinkHelper xylinkHelper;
    /**
     * Also gates answerTalk, so answering before the engine is ready only shows a toast.
     */
    private boolean isReady;   // third sdk is init

    /**
     * Returns the same core view on every path. When the page is opened shrunk, it returns before
     * any engine is created. The result of engine creation arrives later through onThirdReady.
     */
    @Override
    public View onLoad(Object core, int width, int height, JsonModal data)
    {
        this.init(core, width, height, data);

        // With a session these fields stay null, which sends "max" 0 and steers updateRoster to
        // its reorder-only path.
        if (!this.withSession(data)) {
            this.number     = data.optString("number");
            this.callIndex  = data.optInt("call");
            this.callName   = data.optString("syn");
        }
        if (this.withShrink(data)) {
            return this.core;
        }
        this.renderSynOrCall(data);

        // 有会话时清空其它用户列表，只保留自己
        if (this.session != null && this.talkInfos.size() > 1)
        {
            // Only non-meeting sessions record the initial users; meetings leave talkInits null,
            // so isTalkEmpty falls back to the talk count alone.
            if (this.meeting == 0) {
                // 用于记录并发视频，判断是否为空
                this.talkInits = new HashMap<String, Boolean>();
                // Starts at 1 so the local user at index 0 is not recorded.
                for (int i = 1; i < this.talkInfos.size(); i++) {
                    TalkInfo ti = this.talkInfos.get(i);
                    this.talkInits.put(ti.subsid, true);
                }
            }
            // Clearing the subList view removes entries 1..end from talkInfos itself. For example,
            // four entries shrink to just the local user; the others come back as the engine
            // roster reports them.
            this.talkInfos.subList(1, this.talkInfos.size()).clear();
        }
        if (this.session != null) { //XYLink参数
            // In private cloud mode the session host is passed to the engine as "cloud".
            if ("pri".equals(this.session.opt("cloudMode"))) {
                data.putNotCast("cloud", this.session.opt("host"));
            }
            if (this.session.exist("enterpriseId")) {
                data.putNotCast("extId", this.session.opt("enterpriseId"));
            }
        }
        // With a number to dial, up to gridCount - 1 = 3 other users are allowed; without one, 0
        // is sent.
        data.put("max", this.number != null ? this.gridCount - 1 : 0);
        // The enhancer is switched on only when RTC_GAIN is at least 0.01.
        boolean gain = RtcUtil.RTC_GAIN >= 0.01;
        data.put("enhancer", gain);
        data.put("gain", RtcUtil.getGainMB());
        this.createThrid(data);
        return this.core;
    }

    /**
     * Applies only to outgoing dialling without a session. The remote uid has to be resolved from
     * the number, so mapUid is queued through pushLatch with a 5000 ms value.
     */
    @Override
    protected void onRenderSyn()
    {
        if (this.session == null && this.number != null) {
            // 拨打直接转接，只能根据号码查询uid
            TaskDispatcher.pushLatch(new TaskReflex(this, "mapUid"), 5000);
            // An existing payload is kept; otherwise the raw number becomes the call target.
            if (this.payload == null) {
                this.payload = this.number;
            }
        }
    }

    /**
     * Passes -1 because no grid exists yet to place the tip under; showTalkUsers computes a real
     * offset later.
     */
    @Override
    protected void onInitSynView() {
        this.showInvitedTip(-1);
    }

    /**
     * Without a session the remote number is unknown, so mapNumber is queued to look it up from
     * the remote uid.
     */
    @Override
    protected void onRenderCall() {
        // 没有会话时查询号码
        if (this.session == null) {
            TaskDispatcher.pushLatch(new TaskReflex(this, "mapNumber"), 5000);
        }
    }

    /**
     * Appends the remote TalkInfo for an outgoing call. A callName containing '_' gives name and
     * uid with no lookup: "Ann_u1$2" yields name "Ann" and uid "u1-2". Otherwise the number is
     * looked up over HTTP; a reply "Bob/x/-2" gives uid "x" via pickMapValue and name
     * "Bob(number)".
     */
    public void mapUid()
    {
        String mp1 = this.callName;
        int mp2 = mp1.lastIndexOf('_');
        if (mp2 != -1) { // 同步视频，名称格式为 name_uid
            String uid = mp1.substring(mp2 + 1).replace('$', '-');
            TalkInfo ti = new TalkInfo();
            ti.name = mp1.substring(0, mp2);
            ti.uid = uid;
            this.talkInfos.add(ti);
            return; // 获取到uid标记
        }

        TalkInfo ti = new TalkInfo();
        String url = "http://www.maps.example/cgi-bin/cache/map.txt?" + this.number;
        // A null reply is treated as no mapping, and control falls through to the number fallback
        // below.
        String str = this.main.getMainHttp().reqText(url, null, null);
        if (str != null) {
            str = str.trim();
            if (str.length() > 0) {
                String[] arr = str.split("/");
                if (arr.length > 1) { // 负数表示从末尾计的索引
                    String uid = pickMapValue(arr);
                    if (uid != null) {
                        ti.uid = uid;
                        ti.name = arr[0] + "(" + this.number + ")";
                    }
                }
            }
        }
        // A null name means every lookup branch failed, because of no reply, a blank or
        // single-field reply, or a bad index. The number then serves as both uid and display name.
        if (ti.name == null) { //没有时，名称用号码来显示
            ti.uid = this.number;
            ti.name = this.number;
        }
        this.talkInfos.add(ti);
    }

    /**
     * The reverse of mapUid: it looks up the number for the remote user at index 1 and rewrites
     * number and display name. If the lookup fails, both are left unchanged.
     */
    public void mapNumber()
    {
        // Index 0 is the local user, so fewer than two entries means there is no peer to look up.
        if (this.talkInfos.size() < 2) {
            return; // 没有对方用户
        }
        TalkInfo ti = this.talkInfos.get(1);
        String url = "http://www.maps.example/cgi-bin/cache/map.txt?" + ti.uid;
        String str = this.main.getMainHttp().reqText(url, null, null);
        if (str != null) {
            str = str.trim();
            if (str.length() > 0) {
                String[] arr = str.split("/");
                if (arr.length > 1) {
                    String num = pickMapValue(arr); // 负数表示从末尾计的索引
                    if (num != null) {
                        this.number = num;
                        ti.name = arr[0] + "(" + this.number + ")";
                    }
                }
            }
        }
    }

    /**
     * The caller ensures more than one field, and split drops trailing empty fields, so the last
     * field is non-empty and charAt(0) is valid. A last field without a leading '-' is returned as
     * is. Otherwise it is an index counted from the end: for ["Bob","x","y","-2"], idx -2 gives
     * arr[4 - 2] = "y". "-0", "-5" with four fields, and non-numbers all return null.
     */
    private static String pickMapValue(String[] arr)
    {
        String last = arr[arr.length - 1];
        if (last.charAt(0) != '-') {
            return last;
        }
        int idx;
        try {
            idx = Integer.parseInt(last);
        } catch (NumberFormatException e) {
            return null;
        }
        if (idx >= 0 || idx < -arr.length) {
            return null;
        }
        return arr[arr.length + idx];
    }

    /**
     * Sends the camera command, then sets the shared "payload" slot to 0 just before the
     * orientation command. This is the same slot-then-command pattern used for res_mute and
     * layout. Only after that does the presenter's render setup run.
     */
    @Override
    protected void createRender()
    {
        this.rtcThird.callAck("cmd", "front_camera");
        this.main.setShared("payload", 0);
        this.rtcThird.callAck("cmd", "orientation");
        super.createRender();
    }

    /**
     * Places a whiteboard button to the right of the shrink button. Its clicks go to a new
     * XYLinkHelper built with the current netLevel.
     */
    private void toggleWhiteboardView() {
        this.xylinkHelper = new XYLinkHelper(this, this.netLevel);
        ImageView btnClose = (ImageView) this.core.findViewById(R.id.iv_shrink);
        ImageView btnScale = new ImageView(this.main);
        FrameLayout.LayoutParams parm1 = (FrameLayout.LayoutParams) btnClose.getLayoutParams();
        FrameLayout.LayoutParams parm2 = AssistUtil.copyLayoutParams(parm1);
        // New left margin = 2 * left + width. For left 10 and width 40 that gives 60, which leaves
        // the same 10 px gap between the two buttons as before the first.
        parm2.leftMargin *= 2;
        parm2.leftMargin += parm2.width;
        btnScale.setId(R.id.iv_scale);
        btnScale.setImageResource(R.drawable.talk_whiteboard);
        btnScale.setOnClickListener(this.xylinkHelper);
        ((ViewGroup) btnClose.getParent()).addView(btnScale, parm2);
    }

    @Override
    protected void onInitTalkView() {
        this.toggleWhiteboardView();
    }

    /**
     * The helper is nulled after onDestroy so the status handler and the timer loop skip it from
     * then on.
     */
    @Override
    protected void disposeRender()
    {
        super.disposeRender();
        if (this.xylinkHelper != null) {
            this.xylinkHelper.onDestroy();
            this.xylinkHelper = null;
        }
    }

    /**
     * Also closes the drawpad whenever the other users are removed.
     */
    @Override
    protected void onRemoveOthers()
    {
        super.onRemoveOthers();
        FixUtil.closeDrawpad();
    }

    /**
     * Builds the grid from scratch. Users fill two rows two at a time, alternating row 0 and row
     * 1: row 0 holds indices 0,1,4,5,… and row 1 holds 2,3,6,7,…, so each block of four is one 2x2
     * page laid out left to right. The cell size is half the shorter side of core.
     */
    @Override
    protected void showTalkUsers()
    {
        if (this.talkInfos == null || this.talkInfos.size() <= 0) {
            return;
        }
        this.bitmapCache = new BitmapCache();

        int size = this.talkInfos.size();
        LinearLayout[] layouts = new LinearLayout[2];
        // Before first layout core measures 0, so the fitted screen size is used instead.
        int maxSize = Math.min(this.core.getWidth(), this.core.getHeight());
        if (maxSize == 0) {
            maxSize = Math.min(this.main.getFitsWidth(), this.main.getFitsHeight());
        }
        int penWidth = maxSize / 2;

        LinearLayout viewEx = new LinearLayout(this.main);
        viewEx.setOrientation(LinearLayout.VERTICAL);
        viewEx.setId(TalkInfo.ID_LIST);

        int rc = 0;
        // Only rc advances here; i advances in the inner loop, which stops after two cells or at
        // the end of the list.
        for (int i = 0; i < size; rc++) {
            // From the third row pass on, rows 0 and 1 are reused, so later pages extend the
            // existing rows.
            LinearLayout row = layouts[rc % 2];
            if (row == null) {
                row = new LinearLayout(this.main);
            }
            for (int col = 0; i < size && col < 2; col++, i++) {
                TalkInfo ti = this.talkInfos.get(i);

                FrameLayout cell = new FrameLayout(this.main);
                cell.setBackgroundColor(Color.BLACK);
                cell.setId(i + 1);

                ImageView user = new ImageView(this.main); // 用户
                user.setId(TalkInfo.ID_HEAD);
                cell.addView(user, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                this.addUserName(cell, ti);

                ImageView mute = new ImageView(this.main);   // 语音图标
                mute.setId(TalkInfo.ID_STATUS);
                mute.setImageResource(R.drawable.chat_content_audio_send);
                FrameLayout.LayoutParams muteLp = new FrameLayout.LayoutParams(
                        this.core.getScaledSize(16), this.core.getScaledSize(16));
                muteLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                muteLp.rightMargin = this.core.getScaledSize(10);
                muteLp.bottomMargin = this.core.getScaledSize(10);
                cell.addView(mute, muteLp);

                // Only the local user at index 0 starts fully visible with a mute icon. Others
                // start dimmed to 0.2 alpha with the icon hidden.
                if (i > 0) {
                    user.setAlpha(0.2f);
                    mute.setVisibility(View.INVISIBLE);
                }

                ti.hd = cell; // 格子视图
                // Video slot for index i. With maxSize 720 and pen 360, index 5 sits in column 1
                // of page 1: xp = 360 + 720 * 1 = 1080 and yp = (5 % 4 / 2) * 360 = 0.
                ti.xp = col * penWidth + maxSize * (i / this.gridCount);
                ti.yp = (i % this.gridCount / 2) * penWidth;
                ti.wp = penWidth;
                ti.hp = penWidth;

                // 默认显示头像
                Bitmap bitmap = this.bitmapCache.getAvatar(ti.uid, false, 1);// 加载头像
                if (bitmap != null) {
                    user.setImageBitmap(bitmap);
                } else {
                    user.setImageResource(R.drawable.default_avatar_40dp);
                }

                LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(penWidth, penWidth);
                row.addView(cell, cellLp);
            }
            // A row is attached to viewEx only the first time, so viewEx never has more than two
            // children.
            if (layouts[rc % 2] == null) {
                layouts[rc % 2] = row;
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                viewEx.addView(row, rowLp);
            }
        }
        FrameLayout.LayoutParams viewExLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        JsonModal pointerParam = new JsonModal(false);
        // Ceiling division gives the page count: five users give (5 + 3) / 4 = 2 pages.
        int countUi = (this.talkInfos.size() + this.gridCount - 1) / this.gridCount;
        pointerParam.put("count", countUi);
        pointerParam.put("normalColor", Color.WHITE);
        pointerParam.put("alpha", 1F);
        int pointerH = this.core.getScaledSize(5);
        AuxiSlideView pointerAuxi = new AuxiSlideView(); // 页码指针
        View pointerView = pointerAuxi.onLoad(this.core, maxSize, pointerH, pointerParam);
        FrameLayout.LayoutParams pointerLay = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, pointerH);
        // Places the pointer three pointer heights below the square grid.
        pointerLay.topMargin = maxSize + pointerH * 3;

        FrameLayout wrap = new FrameLayout(this.main);
        this.gridAuxi = new GridSlideAuxi(viewEx, this, penWidth, 2);   // 一列2个
        // Cells in row 0 equal the column count. For five users row 0 holds 0, 1 and 4, so the
        // count is 3. layouts[0] is set because the list is non-empty.
        this.gridAuxi.setColCount(layouts[0].getChildCount());
        // The page box is taken from the shorter side by the longer side, and the landscape flag
        // records which one is the width.
        this.gridAuxi.setPageWidth(Math.min(this.core.getWidth(), this.core.getHeight()));
        this.gridAuxi.setPageHeight(Math.max(this.core.getWidth(), this.core.getHeight()));
        this.gridAuxi.setPageLandscape(this.core.getWidth() > this.core.getHeight());
        this.gridAuxi.setPointer(pointerView);
        wrap.setClickable(true);
        wrap.setOnTouchListener(this.gridAuxi);
        wrap.addView(viewEx, viewExLp);
        wrap.addView(pointerView, pointerLay);
        this.gridAuxi.updateLayout();
        if (this.gridAuxi.isPageLandscape()) {
            this.gridAuxi.updateClip();
        }

        FrameLayout.LayoutParams wrapLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inserted as child 2 of core, so the grid stacks between the views already at indexes 0
        // and 1 and those added later.
        this.core.addView(wrap, 2, wrapLp);
        if (this.hasRender) {
            this.core.setBackgroundColor(Color.BLACK);
        }

        // Positions the invite tip below the rows: core height minus rows times cell size, less 40
        // scaled units.
        if (this.isSyn) {
            int th = this.core.getHeight() - penWidth * viewEx.getChildCount();
            this.showInvitedTip(th - this.core.getScaledSize(40));
        }
    }

    /**
     * Appends one cell for a late joiner without rebuilding the grid. It depends on showTalkUsers
     * having created the list view, bitmapCache and gridAuxi. The cell size comes from the local
     * user's cell.
     */
    @Override
    protected TalkInfo addTalkUser(String name, String uid, String subsid)
    {
        TalkInfo ti = new TalkInfo();
        ti.name = name;
        ti.uid = uid;
        ti.subsid = subsid;

        int maxSize = Math.min(this.core.getWidth(), this.core.getHeight());
        if (maxSize == 0) {
            maxSize = Math.min(this.main.getFitsWidth(), this.main.getFitsHeight());
        }
        int i = this.talkInfos.size();
        int penWidth = this.getLocalTalk().wp;
        // Cells per row within a page; 2 when the cell is half of maxSize.
        int penMax = maxSize / penWidth;
        // bmod is the column and rc the row pass. With penMax 2: index 2 gives bmod 0 and rc 1, a
        // new pair in row 1; index 3 gives bmod 1 and rc 1; index 4 gives rc 2, back in row 0.
        int bmod = i % penMax;
        int rc = (int) Math.ceil(i / penMax);

        this.talkInfos.add(ti);

        LinearLayout viewEx = (LinearLayout) this.core.findViewById(TalkInfo.ID_LIST);
        LinearLayout row = (LinearLayout) viewEx.getChildAt(rc % 2);
        // A new pair may need row 1 created the first time it is used; row 0 always exists once
        // the grid is built.
        if (bmod == 0) {
            if (row == null) {
                row = new LinearLayout(this.main);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                viewEx.addView(row, rowLp);
            }
        } else {
            // Any non-zero column is treated as column 1, the second cell of the pair.
            bmod = 1;
        }
        int col = bmod;

        FrameLayout cell = new FrameLayout(this.main);
        cell.setBackgroundColor(Color.BLACK);
        cell.setId(i + 1);

        ImageView user = new ImageView(this.main); // 用户
        user.setId(TalkInfo.ID_HEAD);
        cell.addView(user, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addUserName(cell, ti);

        ImageView mute = new ImageView(this.main);   // 语音图标
        mute.setId(TalkInfo.ID_STATUS);
        mute.setImageResource(R.drawable.chat_content_audio_send);
        FrameLayout.LayoutParams muteLp = new FrameLayout.LayoutParams(
                this.core.getScaledSize(16), this.core.getScaledSize(16));
        muteLp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        muteLp.rightMargin = this.core.getScaledSize(10);
        muteLp.bottomMargin = this.core.getScaledSize(10);
        cell.addView(mute, muteLp);

        user.setAlpha(0.2f);
        mute.setVisibility(View.INVISIBLE);

        ti.hd = cell; // 格子视图
        ti.xp = col * penWidth + maxSize * (i / this.gridCount);
        // Same slot rule as showTalkUsers, with penMax in place of the fixed 2.
        ti.yp = (i % this.gridCount / penMax) * penWidth;
        ti.wp = penWidth;
        ti.hp = penWidth;

        Bitmap bitmap = this.bitmapCache.getAvatar(ti.uid, false, 1);// 加载头像
        if (bitmap != null) {
            user.setImageBitmap(bitmap);
        } else {
            user.setImageResource(R.drawable.default_avatar_40dp);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(penWidth, penWidth);
        row.addView(cell, lp);

        // After adding the cell, column count, layout and page pointer are refreshed so swiping
        // covers the new page.
        this.gridAuxi.setColCount(((LinearLayout) viewEx.getChildAt(0)).getChildCount());
        this.gridAuxi.updateLayout();
        this.gridAuxi.updatePointerCount();

        return ti;
    }

    /**
     * The PageLifecycle callbacks delegate directly to the presenter's do* methods.
     */
    @Override
    public void onCreate()
    {
        super.doCreate();
    }

    @Override
    public void onPause()
    {
        super.doPause();
    }

    @Override
    public void onResume()
    {
        super.doResume();
    }

    @Override
    public void onDestroy()
    {
        super.doDestroy();
    }

    @Override
    public String onSession()
    {
        return this.getSid();
    }

    /**
     * Only this page's own sid is accepted; a null session never matches.
     */
    @Override
    public boolean onVerify(String session)
    {
        if (session != null && session.equals(this.getSid())) {
            return true;
        }
        return false;
    }

    @Override
    public void onUpdate(String session, int what, boolean create)
    {
        super.doUpdate(session, what, create);
    }

    /**
     * The connection id is not used; the call is always passed on with false.
     */
    @Override
    public boolean onCallSyn(String user, String subId, int connId)
    {
        return this.doCallSyn(user, subId, false);
    }

    @Override
    public boolean onCallAck(String user, String cmd, String msg)
    {
        return this.doCallAck(user, cmd, msg, false);
    }

    /**
     * The drawpad is closed here only when the activity is finishing.
     */
    @Override
    public void onCallOut(String user, String msg)
    {
        super.doCallOut(user, msg);
        if (this.main.isFinishing()) {
            FixUtil.closeDrawpad();
        }
    }

    /**
     * A "*" user with message "-1" after answering in a session is treated as a dropped link, not
     * a hang-up. The toast blames the other side when the local network is up and the local user
     * when it is not. The engine is reset, onReconnectPeer is scheduled after 2000 ms, and false
     * keeps the call open. delayMsg is kept so onAddRemoteStream can cancel the retry.
     */
    @Override
    protected boolean isCallOut(String user, String msg)
    {
        if ("*".equals(user) && "-1".equals(msg) && this.isAnswered && this.session != null) {
            boolean net = AppUtil.hasActiveNetwork(this.main);
            CommonUtil.toast((net ? "对方" : "您") + "已离线");
            this.reconnectMs = System.currentTimeMillis();
            this.rtcThird.callAck("cmd", "reset");
            this.delayMsg = new TaskReflex(this, "onReconnectPeer");
            TaskDispatcher.post(this.delayMsg, 2000);
            return false;
        }
        return super.isCallOut(user, msg);
    }

    @Override
    public void onCallStatus(int status, String msg)
    {
        super.doCallStatus(status, msg);
    }

    /**
     * The connecting toast is shown only on a first connect; reconnects stay quiet.
     */
    @Override
    protected void onStatusOfConnecting()
    {
        if (this.reconnectMs == 0) {
            CommonUtil.toast("通话正在连接");
        }
    }

    /**
     * Reapplies the local state after every connect. An audio-only local user has video switched
     * off. A remembered mute is reapplied. Otherwise, after a reconnect, the audio track is
     * re-enabled; if enableAudioTrack returns false, the page switches to the muted state and
     * icon.
     */
    @Override
    protected void onStatusOfConnected()
    {
        CommonUtil.cancelToast();
        if (this.getLocalTalk().audio) { // 视频头像
            this.rtcThird.setVideo(false);
        }
        if (this.lastMute) {
            this.rtcThird.setAudio(false);
        } else if (this.reconnectMs != 0) {
            boolean mute = this.rtcThird.enableAudioTrack();
            if (!mute) {
                this.lastMute = true;
                ImageView muteImg = (ImageView) this.core.findViewById(R.id.iv_mute);
                muteImg.setImageResource(R.drawable.talk_mute_active);
            }
        }
    }

    @Override
    protected void onStatusOfStream(String peer)
    {
        this.updateRoster(peer);
    }

    /**
     * Status 1008 shows the local head and switches to video track 1 before the helper sees the
     * status. The helper may then consume any status. Status 1003 reads a JSON roster from the
     * shared "payload" slot, and 1021 stores the message as netLevel.
     */
    @Override
    protected void onStatusOfOthers(int status, String msg)
    {
        if (status == 1008) {
            this.getLocalTalk().head(true, 0);
            this.onSwitchVideoTrack(1);
        }
        if (this.xylinkHelper != null && this.xylinkHelper.onStatusOfOthers(status, msg)) {
            return;
        }
        if (status == 1003) {
            JsonModal list = (JsonModal) this.main.getShared("payload", true);
            this.updateRoster(list);
        } else if (status == 1021) {
            this.netLevel = Integer.parseInt(msg);
        }
    }

    public void onLocalStream()
    {
        this.doLocalStream();
    }

    /**
     * While the talk timer runs, a new remote stream ends a pending reconnect: the scheduled retry
     * is removed and reconnectMs cleared. reorderRoster also calls this with "?" for unmapped
     * users.
     */
    public void onAddRemoteStream(String peer)
    {
        if (this.timerMsg != null) {    // 重连成功，取消重连任务
            if (this.delayMsg != null) {
                TaskDispatcher.removeCallbacks(this.delayMsg);
                this.delayMsg = null;
            }
            this.reconnectMs = 0;
        }
        this.doAddRemoteStream(peer);
    }

    /**
     * Screen rotation is enabled only when rendering is active and RTC_ROTATE is set.
     */
    @Override
    protected void onStartTimer() {
        if (this.hasRender && RtcUtil.RTC_ROTATE) {
            this.main.startOrientation();
            this.main.setRotateScreen(true);
        }
    }

    /**
     * Only "content@" peers are handled. Their entry is marked closed and its head shown at -0.2;
     * other peers are ignored here.
     */
    public void onRemoveRemoteStream(String peer)
    {
        if (peer != null && peer.startsWith("content@")) { // 移除共享
            TalkInfo ti = this.getRemoteTalkByUid(peer);
            if (ti == null) {
                return;
            }
            ti.close = true;
            ti.head(true, -0.2f);
        }
    }

    /**
     * Hands the video wrapper to gridAuxi so swipes move the videos with the cells, then re-lays
     * it out and clips it in landscape.
     */
    @Override
    public void onCreateLocalVideo(ViewGroup wrap, View video, String peer)
    {
        super.doCreateLocalVideo(wrap, video, peer, true, false);
        this.gridAuxi.setViewEx(wrap);
        this.gridAuxi.updateLayout();
        if (this.gridAuxi.isPageLandscape()) {
            this.gridAuxi.updateClip();
        }
    }

    /**
     * Resolves a remote video name to a user. "display\tnumber" is matched by number after the
     * tab. "name_uid" is matched by uid, with '$' read as '-'. A plain name is matched by name.
     * Without a match, a user is created from the same parts; a null name gets the current time in
     * ms as both name and uid.
     */
    @Override
    public void onCreateRemoteVideo(ViewGroup wrap, View video, String name)
    {
        TalkInfo ti = null;
        int p0 = -1;
        if (name != null) {
            p0 = name.lastIndexOf(0x09); // 制表符后为号码
            if (p0 != -1) {
                ti = this.getRemoteTalkByNum(name.substring(p0 + 1));
                name = name.substring(0, p0);
                // Resetting p0 lets the '_' search below run on the name with the number stripped.
                p0 = -1;
            }
            if (ti == null) {
                p0 = name.lastIndexOf('_');
                if (p0 != -1) {
                    // 名称格式为 name_uid，uid中的$表示-
                    String uid = name.substring(p0 + 1).replace('$', '-');
                    ti = this.getRemoteTalkByUid(uid);
                } else {
                    ti = this.getRemoteTalkByName(name);
                }
            }
        }
        if (ti == null) {
            String uid, num;
            if (name == null) {
                name = uid = String.valueOf(System.currentTimeMillis());
            } else {
                // Here p0 can only come from the '_' search, so "Ann_u1$2" creates name "Ann" with
                // uid "u1-2".
                if (p0 != -1) {
                    num = name.substring(0, p0);
                    uid = name.substring(p0 + 1).replace('$', '-');
                    name = num;
                } else {
                    uid = name;
                }
            }
            ti = this.doCreateRemoteTalk(wrap, name, uid);
        }
        // Creation can return null, in which case no video is attached.
        if (ti == null) {
            return;
        }
        this.doCreateRemoteVideo(wrap, video, ti, true, false);
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup wrap, View video, String peer)
    {
        super.doRemoveRemoteVideo(wrap, video, peer, false, true);
    }

    /**
     * Ignored while finishing. On success, a non-audio call first puts an int array (104, the
     * mute-mic drawable, two scaled sizes) into the shared slot for the "res_mute" command, then
     * starts rendering. On failure the page shows a toast and closes.
     */
    public void onThirdReady(boolean ret)
    {
        if (this.main.isFinishing()) {
            return;
        }

        this.isReady = ret;
        if (ret) {
            if (!this.isAudio) {
                this.main.setShared("payload", new int[]{104,
                        R.drawable.talk_mute_mic, this.core.getScaledSize(12), this.core.getScaledSize(2)});
                this.rtcThird.callAck("cmd", "res_mute");
            }
            this.initRender();
        } else {
            CommonUtil.toast("模块初始失败");
            this.main.finish();
        }
    }

    /**
     * Retry step scheduled from isCallOut. Once the RTC link is up it rejoins through makeMeeting;
     * otherwise it triggers a check and reposts the same delayMsg after 5000 ms. This repeats
     * until connected, finishing, or cancelled in onAddRemoteStream.
     */
    public void onReconnectPeer() {
        if (this.main.isFinishing()) {
            return;
        }
        if (RtcUtil.isConnected()) {
            this.core.log.d("make meeting...", Logger.LEVEL_WARN);
            this.makeMeeting();
        } else {
            RtcUtil.check();
            TaskDispatcher.post(delayMsg, 5000);
        }
    }

    /**
     * The leaving sid's subsid is removed from talkInits first. The talk counts as empty only when
     * no talks remain and, if initial users were recorded, every one of them has also left. With
     * two recorded users and one gone, the result is still false.
     */
    @Override
    protected boolean isTalkEmpty(String sid)
    {
        if (this.talkInits != null && sid != null) {
            sid = this.getSubSid(sid);
            this.talkInits.remove(sid);
        }
        if (this.getTalkCount() <= 0) {
            if (this.talkInits != null) {
                return this.talkInits.isEmpty();
            }
            return true;
        }
        return false;
    }

    /**
     * Requires a session with an "extras" object. ofModal enters it and pop must follow before the
     * session is read at its top level again. The meeting number and password from there rejoin
     * the same meeting.
     */
    @Override
    protected void makeMeeting()
    {
        this.session.ofModal("extras");
        String num = this.session.optString("meetingNum");
        String pwd = this.session.optString("password");
        this.session.pop(); // 退出 extras
        this.rtcThird.callSyn(num, pwd);
    }

    /**
     * With a session, hangs up the saved payload target once nobody is left.
     */
    @Override
    protected void onRemoveOldTalkEmpty(String sid, boolean drop)
    {
        if (this.session != null) {
            this.rtcThird.callOut(this.payload, null);
        }
    }

    /**
     * A dropped user's head is dimmed at -0.2 at once, and their cell is removed 2000 ms later on
     * a posted task.
     */
    @Override
    protected void onRemoveOldTalkNotEmpty(final String sid, boolean drop)
    {
        TalkInfo ti = this.getRemoteTalk(this.getSubSid(sid));
        if (ti == null) {
            return;
        }
        if (drop) {
            ti.head(true, -0.2f);
        }
        this.removeRosterOnUi(ti);
    }

    /**
     * Removes a user by swapping it to the last index first, so the remaining cells stay
     * contiguous. With five users, removing index 2 moves the last user into slot 2, both in
     * talkInfos and in the grid, and then drops index 4. lastIndexOf returning -1 covers a user
     * already removed by an earlier posted call.
     */
    private void removeRoster(TalkInfo ti) {
        if (this.main.isFinishing()) {
            return;
        }
        int pos = this.talkInfos.lastIndexOf(ti);
        if (pos == -1) { // 已经移除
            return;
        }
        int i = this.talkInfos.size() - 1;
        if (pos < i) {
            this.core.log.d("move to last: " + ti.uid, Logger.LEVEL_INFO);
            TalkInfo lastTi = this.talkInfos.get(i);
			this.talkInfos.set(i, ti);
			this.talkInfos.set(pos, lastTi);
            this.reorderLayout(ti, lastTi);
        }
        this.core.log.d("remove last: " + ti.uid, Logger.LEVEL_INFO);
        this.talkInfos.remove(i);
        // After reorderLayout, ti.hd sits in the last user's old row, so its current parent is
        // read here.
        ViewGroup cellRow = (ViewGroup) ti.hd.getParent();
        cellRow.removeView(ti.hd);
        LinearLayout viewEx = (LinearLayout) this.core.findViewById(TalkInfo.ID_LIST);
        LinearLayout row = (LinearLayout) viewEx.getChildAt(0);
        // Column count is recounted from row 0 so the pager shrinks with the grid.
        i = row.getChildCount();
        this.gridAuxi.setColCount(i);
        this.gridAuxi.updateLayout();
        this.gridAuxi.updatePointerCount();
    }
    private void removeRosterOnUi(final TalkInfo ti)
    {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                removeRoster(ti);
            }
        }, 2000);
    }

    /**
     * Without a session, dials the number directly. The payload keeps the raw input before any
     * mapping, and "number,pwd" is split at the first comma into number and password.
     */
    @Override
    protected void onBindCallback() {
        if (this.session == null) {
            if (this.number == null) {
                this.number = "00000000000";
            }
            this.payload = this.number; //映射前保存为传入号码
            int pos = this.number.indexOf(',');
            if (pos == -1) {
                this.rtcThird.callSyn(this.number, null);
            } else { // 逗号后为密码
                this.rtcThird.callSyn(this.number.substring(0, pos), this.number.substring(pos+1));
            }
        }
    }

    @Override
    public void run() {
        this.handleMsg();
    }

    /**
     * Accepting sends a null message, and rejecting sends "22", both addressed to callIndex.
     */
    @Override
    protected void answerCall(boolean ret)
    {
        this.rtcThird.callAck(String.valueOf(this.callIndex), ret ? null : "22");
    }

    @Override
    public void onClick(View v) {
        this.handleClick(v);
    }

    @Override
    protected void answerTalk()
    {
        if (!this.isReady) { // 模块正在初始，渲染未初始
            CommonUtil.toast("模块正在初始");
            return;
        }
        super.answerTalk();
    }

    @Override
    protected void onUpdateMute(boolean mute)
    {
        this.lastMute = mute;
    }

    /**
     * Also treats a session that had exactly one other user at load as auto full screen.
     */
    @Override
    protected boolean isAutoFullTalk()
    {
        boolean b = super.isAutoFullTalk();
        if (!b && this.talkInits != null && this.talkInits.size() == 1) {
            b = true;
        }
        return b;
    }

    /**
     * Shows the user's video full screen 1000 ms later. An invisible list means a full view is
     * already showing. All conditions are checked again inside the task because state can change
     * during the delay: finishing, list hidden, user switched to audio, or no video view.
     */
    @Override
    protected void autoFullTalk(final TalkInfo ti)
    {
        if (!this.isAutoFullTalk()) {
            return;
        }
        final View ll = this.core.findViewById(TalkInfo.ID_LIST);
        if (ll == null || ll.getVisibility() == View.INVISIBLE) {
            return;
        }
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing()) {
                    return;
                }
                if (ll.getVisibility() == View.INVISIBLE) {
                    return;
                }
                if (ti.audio) {
                    return; // 视频头像
                }
                if (ti.cb instanceof View) {
                    int pos = talkInfos.indexOf(ti);
                    showFullView(ti, pos);
                }
            }
        }, 1000); // 等待1秒获取视频
    }

    /**
     * The inverse of autoFullTalk: acts only while the list is invisible and the user has switched
     * to audio. It then restores the view and unlocks the grid after 1000 ms.
     */
    protected void hideFullTalk(final TalkInfo ti)
    {
        final View ll = this.core.findViewById(TalkInfo.ID_LIST);
        if (ll == null || ll.getVisibility() != View.INVISIBLE) {
            return;
        }
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (main.isFinishing()) {
                    return;
                }
                if (ll.getVisibility() != View.INVISIBLE) {
                    return;
                }
                if (!ti.audio) {
                    return;
                }
                if (ti.cb instanceof View) {
                    hideFullView(ti);
                }
                unlockGrid();
            }
        }, 1000);
    }

    /**
     * The full view takes the whole core size, shifted by the pager's offset so it covers the page
     * currently in view.
     */
    @Override
    protected FrameLayout.LayoutParams getFullLayout(ViewGroup par) {
        int myw = this.core.getWidth();
        int myh = this.core.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(myw, myh);
        lp.leftMargin = this.gridAuxi.getPageOffset();
        return lp;
    }

    @Override
    protected void onRestoreLayoutIfFull()
    {
        // A lock index other than -1 means one cell is full screen.
        if (this.gridAuxi.getLockGrid() != -1) { // 全屏模式
            this.unlockGrid(); // 恢复双屏模式
        }
    }

    /**
     * When a cell is full screen, the grid is unlocked first: onClickGrid ignores its arguments in
     * the locked branch. openShrink is then posted again, and on that run the lock is -1, so the
     * shrink window opens normally.
     */
    @Override
    protected void openShrink()
    {
        if (this.gridAuxi != null && this.gridAuxi.getLockGrid() != -1) {
            // 全屏时先解锁，再打开小窗
            this.onClickGrid(0, 0, 0);
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    openShrink();
                }
            });
            return;
        }
        super.openShrink();
    }

    @Override
    protected boolean newShrinkWindow(JsonModal data) {
        return RtcUtil.shrinksXY(this.rtcThird, data);
    }

    /**
     * Uids containing '@' are never excluded; other users are excluded while joining once they
     * have a number.
     */
    @Override
    protected boolean excludeNewTalk(TalkInfo mi)
    {
        int atIdx = mi.uid.indexOf('@');
        if (atIdx != -1) {
            return false;
        }
        return mi.isJoining() && mi.num != null;
    }

    /**
     * Returns true so the long press is consumed and no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        this.showTalkMenu(v, v.getId());
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        return this.doMenuItemClick(item);
    }

    /**
     * Undoes the lock set by showFullView: sliding is allowed again, no cell is locked, the
     * pointer is visible, and the clip is recomputed.
     */
    private void unlockGrid()
    {
        this.gridAuxi.setLockSlide(false);
        this.gridAuxi.setLockGrid(-1);
        this.gridAuxi.setPointerVisible(true);
        this.gridAuxi.updateClip();
    }

    /**
     * Enlarges the video inside its parent and moves its name label to the top. It locks sliding
     * and the grid at pos and hides the pointer; unlockGrid reverses these steps.
     */
    private void showFullView(TalkInfo ti, int pos)
    {
        View video = (View) ti.cb;
        this.showFullTalk((ViewGroup) video.getParent(), video, ti.subsid == null);
        video = video.findViewById(TalkInfo.ID_NAME);
        if (video != null) {
            FrameLayout.LayoutParams mp = (FrameLayout.LayoutParams) video.getLayoutParams();
            mp.gravity = Gravity.TOP;
            video.setLayoutParams(mp);
        }

        this.gridAuxi.setLockSlide(true);
        this.gridAuxi.setLockGrid(pos);
        this.gridAuxi.setPointerVisible(false);
        this.gridAuxi.updateClip();
    }

    /**
     * Uses the same showFullTalk call as showFullView but returns the name label to the bottom;
     * the grid lock is cleared separately by the caller.
     */
    private void hideFullView(TalkInfo ti)
    {
        View video = (View) ti.cb;
        this.showFullTalk((ViewGroup) video.getParent(), video, ti.subsid == null);
        video = video.findViewById(TalkInfo.ID_NAME);
        if (video != null) {
            FrameLayout.LayoutParams mp = (FrameLayout.LayoutParams) video.getLayoutParams();
            mp.gravity = Gravity.BOTTOM;
            video.setLayoutParams(mp);
        }
    }

    /**
     * A tap while locked always unlocks, restoring the video first if it is still a video user. A
     * tap while unlocked maps the tapped cell to a talkInfos index and enlarges it when it has a
     * video view. Taps outside the 2x2 view are ignored.
     */
    @Override
    public void onClickGrid(int cnt, int col, int row)
    {
        if (this.gridAuxi.getLockGrid() != -1) {
            int pos = this.gridAuxi.getLockGrid();
            if (pos >= this.talkInfos.size()) {
                unlockGrid();
                return;
            }
            TalkInfo ti = this.talkInfos.get(pos);
            if (ti == null || ti.audio) {
                unlockGrid();
                return;
            }
            if (ti.cb instanceof View) {
                hideFullView(ti);
            }
            unlockGrid();
        } else {
            if (col >= 2 || row >= 2) {
                return;
            }
            int pos;
            // Even slide positions show whole pages: cnt 2, col 1, row 0 gives 2 / 2 * 4 + 1 + 0 =
            // 5.
            if (cnt % 2 == 0) {
                pos = cnt / 2 * this.gridCount + col + 2 * row;
            } else {
                // Odd positions show the right column of one page beside the left column of the
                // next. With from = (cnt - 1) / 2 * 4, the cells are from+1 and from+4 in the top
                // row and from+3 and from+6 in the bottom row. cnt 1, col 0, row 1 gives index 3.
                cnt = (cnt - 1) / 2 * this.gridCount;
                int[] ab = new int[]{cnt+1,cnt+4,cnt+3,cnt+6};
                pos = ab[col + 2 * row];
            }
            if (pos >= this.talkInfos.size()) {
                return;
            }
            TalkInfo ti = this.talkInfos.get(pos);
            if (ti == null || ti.audio) {
                return; // 视频头像
            }
            if (ti.cb instanceof View) {
                showFullView(ti, pos);
            }
        }
    }

    /**
     * Builds the participant ids of the cells in view for slide position col, using the same index
     * mapping as onClickGrid, and sends them only when they differ from talkGrid. Empty slots stay
     * 0.
     */
    @Override
    public void onMoveColumn(int col)
    {
        int[] pids;
        String[] names;
        if (this.talkGrid == null) {
            this.talkGrid = new int[this.gridCount];
        }
        pids = new int[this.gridCount];
        names = new String[this.gridCount];
        // The first page skips the local user: indices 1..3 fill slots 0..2, and slot 3 stays 0.
        if (col == 0) {
            int len = this.talkInfos.size();
            len = Math.min(this.gridCount, len);
            for (int i = 1; i < len; i++) {
                TalkInfo ti = this.talkInfos.get(i);
                pids[i-1] = ti.pid;
                names[i-1] = ti.name;
            }
        } else if (col % 2 == 0) {
            // Example: col 2 with six users gives from 4 and two users, so pids become [p4, p5, 0,
            // 0].
            int from = col / 2 * this.gridCount;
            int mod = this.talkInfos.size() - from;
            mod = Math.min(this.gridCount, mod);
            for (int i = 0; i < mod; i++) {
                TalkInfo ti = this.talkInfos.get(i + from);
                pids[i] = ti.pid;
                names[i] = ti.name;
            }
        } else {
            int from = (col-1) / 2 * this.gridCount;
            int[] ab = new int[]{from+1,from+4,from+3,from+6};
            int mod = this.talkInfos.size();
            for (int i = 0; i < 4; i++) {
                if (ab[i] < mod) {
                    TalkInfo ti = this.talkInfos.get(ab[i]);
                    pids[i] = ti.pid;
                    names[i] = ti.name;
                }
            }
        }
        this.core.log.d("layout user: " + Arrays.toString(names) + " / " + Arrays.toString(pids));
        if (Arrays.equals(pids, this.talkGrid)) {
            return;
        }
        this.talkGrid = pids;
        // The array travels through the shared slot to the "layout" command that follows.
        this.main.setShared("payload", this.talkGrid);
        this.rtcThird.callAck("cmd", "layout");
    }

    /**
     * Parses groups of four tab-separated fields: number, name, uid, pid. "n1\tAnn\tu1\t7" is one
     * user. A trailing incomplete group is skipped because the loop reads the pid at i < length.
     * The local uid is skipped, unknown numbers add a user, and known numbers with a new uid are
     * updated. A pid from the JSON roster overrides the stream pid, and the visible layout is then
     * resent.
     */
    private void updateStream(String peer)
    {
        TalkInfo mi;
        String uid = this.talkInfos.get(0).uid;
        String[] vs = peer.split("\t");
        for (int i = 3; i < vs.length; i+=4) {
            if (uid.equals(vs[i-1])) continue;
            mi = this.getRemoteTalkByNum(vs[i-3]);
            if (mi == null) {
                this.core.log.d("new roster user: " + vs[i-1], Logger.LEVEL_INFO);
                mi = this.addTalkUserOnUi(vs[i-2], vs[i-1], this.genSub(vs[i-1], uid));
                if (mi == null) continue;
                mi.num = vs[i-3];
                if (this.isAudioTalk(mi.subsid)) {
                    mi.head(true, 1f);
                    mi.audio = true;
                }
            } else if (!mi.uid.equals(vs[i-1])) {
                this.core.log.d("update roster user: " + mi.uid + " -> " + vs[i-1], Logger.LEVEL_INFO);
                this.updateTalkUserOnUi(mi, vs[i-2], vs[i-1], this.genSub(vs[i-1], uid));
            }
            mi.pid = Integer.parseInt(vs[i]);
            if (this.talkStream != null) {
                synchronized (talkStream) {
                    Integer pid = this.talkStream.get(mi.num);
                    if (pid != null) {
                        mi.pid = pid.intValue();
                    }
                }
            }
            this.core.log.d("roster [" + mi.pid + "] " + mi.name + " " + mi.num, Logger.LEVEL_INFO);
        }
        this.onMoveColumn(this.gridAuxi.getColIndex());
    }

    /**
     * Posts the stream-based roster update through TaskDispatcher.
     */
    private void updateRoster(final String peer) {
        TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
                updateStream(peer);
			}
		});
    }

    /**
     * Swaps the positions of two users: their slot geometry, their video frames and their cells in
     * the list rows.
     */
    private void reorderLayout(TalkInfo lhs, TalkInfo rhs)
    {
        // swap left top
        int px = lhs.xp;
        int py = lhs.yp;
        int wd = lhs.wp;
        int bh = lhs.hp;
        lhs.xp = rhs.xp;
        lhs.yp = rhs.yp;
        lhs.wp = rhs.wp;
        lhs.hp = rhs.hp;
        rhs.xp = px;
        rhs.yp = py;
        rhs.wp = wd;
        rhs.hp = bh;

        if (lhs.cb != null) {
            View talkView = (View) lhs.cb;
            // A non-null tag means the view is full screen. The saved params get the new slot
            // without being applied, so restoring the view puts it in the right place.
            Object params = talkView.getTag();	// 全屏时保存的原布局参数
            if (params == null) {
                params = talkView.getLayoutParams();
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
            lp.leftMargin = lhs.xp;
            lp.topMargin = lhs.yp;
            lp.width = lhs.wp;
            lp.height = lhs.hp;
            if (talkView.getTag() == null) {
                talkView.setLayoutParams(lp);
            }
        }
        if (rhs.cb != null) {
            View talkView = (View) rhs.cb;
            Object params = talkView.getTag();
            if (params == null) {
                params = talkView.getLayoutParams();
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
            lp.leftMargin = rhs.xp;
            lp.topMargin = rhs.yp;
            lp.width = rhs.wp;
            lp.height = rhs.hp;
            if (talkView.getTag() == null) {
                talkView.setLayoutParams(lp);
            }
        }

        // swap listView pos
        ViewGroup lpar = (ViewGroup) lhs.hd.getParent();
        ViewGroup rpar = (ViewGroup) rhs.hd.getParent();
        int li = lpar.indexOfChild(lhs.hd);
        int ri = rpar.indexOfChild(rhs.hd);
        // Within one row, the higher index is removed first so the lower index stays valid.
        // Example: li 1 and ri 3 remove 3 then 1, then put rhs at 1 and lhs at 3.
        if (lpar == rpar) {
            if (ri < li) {
                lpar.removeViewAt(li);//remove from parent
                rpar.removeViewAt(ri);
                rpar.addView(lhs.hd, ri);//revert layout pos
                lpar.addView(rhs.hd, li);
            } else {
                rpar.removeViewAt(ri);
                lpar.removeViewAt(li);
                lpar.addView(rhs.hd, li);
                rpar.addView(lhs.hd, ri);
            }
        } else {
            lpar.removeViewAt(li);
            rpar.removeViewAt(ri);//remove from parent
            rpar.addView(lhs.hd, ri);//revert layout pos
            lpar.addView(rhs.hd, li);
        }
    }

    /**
     * Keeps only the text after the last '-': "86-1234" gives "1234". Without a '-' the input is
     * returned whole.
     */
    private String getRosterNumber(String num)
    {
        int pos = num.lastIndexOf('-');
        if (pos == -1) {
            return num;
        }
        return num.substring(pos + 1);
    }

    /**
     * Each JSON entry is keyed "deviceId@aliasNumber". Its pid is stored in talkStream, and
     * missing users are added. Entry i is then swapped into talkInfos index i + 1, because index 0
     * holds the local user: if entry 0 is found at index 3, indices 3 and 1 trade places. Every
     * path pops the entry opened by ofModal before the next one.
     */
    private void reorderRoster(JsonModal list)
    {   // 入会用户顺序可能与宫格位置顺序不一致
        if (this.talkStream == null) {
            this.talkStream = new HashMap<String, Integer>();
        }
        int len = list.length();
        for (int i=0; i<len; i++) {
            list.ofModal(i);
            String num = list.optString("deviceId") +
                    "@" + this.getRosterNumber(list.optString("deviceAlias"));
            synchronized (this.talkStream) {
                this.talkStream.put(num, list.optInt("participantId"));
            }
            int cb = this.getRemoteIndexByNum(num);
            if (cb == -1) {
                this.core.log.d("new roster user: " + num, Logger.LEVEL_INFO);
                TalkInfo mi = this.addTalkUserOnUi(list.optString("deviceName"), num,
                        this.genSub(num, this.talkInfos.get(0).uid));
                if (mi != null) mi.num = num;
                cb = this.getRemoteIndexByNum(num);
                if (cb == -1) { // 映射失败
                    this.core.log.d("roster not map: " + list.optString("deviceName"), Logger.LEVEL_INFO);
                    list.pop();
                    // An unmapped user can still start the talk as a remote stream, but only while
                    // no timer runs and msgId is not 1.
                    if (this.timerMsg == null && this.msgId != 1) {
                        this.onAddRemoteStream("?");
                    }
                    continue;
                }
            }
            // A video-muted participant is shown as an audio head, and its full view is closed if
            // it is currently enlarged.
            if (list.optBoolean("isVideoMute")) {
                TalkInfo mi = this.talkInfos.get(cb);
                mi.head(true, 1f);
                mi.audio = true;
                if (mi.cb instanceof View) {
                    View video = (View) mi.cb;
                    if (video.getTag() != null) {
                        this.hideFullTalk(mi);
                    }
                }
            }
            TalkInfo mi = this.talkInfos.get(cb);
            mi.pid = list.optInt("participantId");
            if (i != cb - 1) { // 本地用户第一位不排序
                int pos = i + 1;
                this.core.log.d("roster reorder: " + cb + " -> " + pos, Logger.LEVEL_INFO);
                if (pos < this.talkInfos.size()) {
                    TalkInfo lh = this.talkInfos.get(cb);
                    TalkInfo rh = this.talkInfos.get(pos);
                    this.talkInfos.set(pos, lh);
                    this.talkInfos.set(cb, rh);
                    this.reorderLayout(lh, rh);
                }
            }
            list.pop();
        }
        this.onMoveColumn(this.gridAuxi.getColIndex());
    }

    /**
     * Posts reorderRoster through TaskDispatcher.
     */
    private void reorderRosterOnUi(final JsonModal list)
    {
		TaskDispatcher.post(new Runnable() {
			@Override
			public void run() {
				reorderRoster(list);
			}
		});
    }

    private void updateRoster(final JsonModal list)
    {
        // Null or empty lists are ignored. Without a number, the list only reorders on a posted
        // task. With a number, entries are matched inline by deviceName: "name_uid" by uid,
        // otherwise by name.
        if (list == null || list.length() == 0) {
            return;
        }
        if (this.number == null) { // 没有号码时只排序
            this.reorderRosterOnUi(list);
            return;
        }
        int len = list.length();
        for (int i=0; i<len; i++) {
            list.ofModal(i);
            String name = list.optString("deviceName");
            int p0 = name.lastIndexOf('_');
            if (p0 != -1) {
                name = name.substring(p0 + 1).replace('$', '-');
            }
            TalkInfo mi;
            if (p0 == -1) {
                mi = this.getRemoteTalkByName(name);
            } else {
                mi = this.getRemoteTalkByUid(name);
            }
            if (mi == null) {
                this.core.log.d("new roster user: " + name, Logger.LEVEL_INFO);
                String ownUid = this.talkInfos.get(0).uid;
                String uid;
                if (p0 == -1) {
                    uid = name;
                } else {
                    // For new "name_uid" entries, the prefix becomes the display name and the
                    // suffix, with '$' read as '-', becomes the uid.
                    name = list.optString("deviceName");
                    uid = name.substring(0, p0);
                    name = name.substring(p0 + 1).replace('$', '-');
                }
                mi = this.addTalkUserOnUi(uid, name, this.genSub(name, ownUid));
                if (mi == null) {
                    list.pop();
                    continue;
                }
            }
            mi.pid = list.optInt("participantId");
            mi.num = list.optString("deviceId") + "@" +
                    this.getRosterNumber(list.optString("deviceAlias"));
            this.core.log.d("roster [" + mi.pid + "] " + mi.name + " " + mi.num, Logger.LEVEL_INFO);
            list.pop();
        }
        this.onMoveColumn(this.gridAuxi.getColIndex());
    }

    /**
     * After 100 ms, resizes the full view to the current core size and page offset, so the core's
     * rotated size is used.
     */
    private void updateFullTalk(final View talkView) {
        // 延时后按当前大小和位置更新全屏视图
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                int myw = core.getWidth();
                int myh = core.getHeight();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(myw, myh);
                lp.leftMargin = gridAuxi.getPageOffset();
                talkView.setLayoutParams(lp);
            }
        }, 100);
    }

    private void updateDirection(String dir)
    {
        // "0" is portrait; any other value is landscape, including the reverse landscape command.
        this.gridAuxi.setPageLandscape(!"0".equals(dir));
        this.gridAuxi.updateLayout();
        this.gridAuxi.updateClip();

        // A locked full-screen video is re-fitted to the new orientation; audio users and stale
        // indices are left alone.
        if (this.gridAuxi.getLockGrid() != -1) {
            int pos = this.gridAuxi.getLockGrid();
            if (pos >= this.talkInfos.size()) {
                return;
            }
            TalkInfo ti = this.talkInfos.get(pos);
            if (ti == null || ti.audio) {
                return; // 视频头像
            }
            if (ti.cb instanceof View) {
                this.updateFullTalk((View) ti.cb);
            }
        }
    }

    /**
     * Handles page messages. "loaded" binds and starts the engine. Direction "0" and "1" map to
     * portrait and landscape; anything else maps to reverse landscape. Closing the drawpad gives a
     * video user back the camera on track 0, and opening it shows the local head.
     */
    @Override
    public void onMessage(View sender, String what, String msg)
    {
        if (TextUtils.equals(msg, "loaded")) {
            this.rtcThird.bind(this); // 绑定第三方引擎
            RtcUtil.startThird(this.main, this.rtcThird);
        } else if (TextUtils.equals(msg, "back")) {
            this.handleBack(true);
        } else if (TextUtils.equals(msg, "select_user")) {
            this.inviteNewTalkOnNext(what);
        } else if (TextUtils.equals(msg, "direction")) {
            if ("0".equals(what)) {
                this.rtcThird.callAck("cmd", "portrait");
            } else if ("1".equals(what)) {
                this.rtcThird.callAck("cmd", "landscape");
            } else {
                this.rtcThird.callAck("cmd", "reverse_landscape");
            }
            this.updateDirection(what);
        } else if (TextUtils.equals(msg, "close_drawpad")) {
            if (!this.getLocalTalk().audio) { // 视频头像
                this.getLocalTalk().head(false, 0);
                this.onSwitchVideoTrack(0);
            }
        } else if (TextUtils.equals(msg, "open_drawpad")) {
            this.getLocalTalk().head(true, 0);
        }
    }

    @Override
    protected void onTalkTimerLoop()
    {
        // Fetches helper statistics when timeCount is a multiple of 5, including 0.
        if (this.timeCount % 5 == 0) {
            if (this.xylinkHelper != null) {
                this.xylinkHelper.getStatisticInfo();
            }
        }
    }

    @Override
    protected String getThirdClass()
    {
        return "com.elleno.talk.XYLink";
    }

    /**
     * The MediaStream callbacks and the gesture hooks below are empty; this page uses the
     * peer-string overloads above.
     */
    @Override
    public void onAddRemoteStream(MediaStream stream, String peer) {}

    @Override
    public void onLocalStream(MediaStream stream) {}

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String peer) {}

    @Override
    protected void onInviteAddTalk(String name, String uid, String num) {}

    @Override
    public void onTap(MotionEvent e) {}

    @Override
    public void onClickVideo(View video) {}

    @Override
    public void onScale(float sx, float ex, float ey) {}

    @Override
    public void onScroll(float dx, float dy) {}
}
