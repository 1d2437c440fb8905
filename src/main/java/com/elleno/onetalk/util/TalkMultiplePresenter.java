/*
 * Runs a multi-party call screen. init reads the launch JSON into talkInfos and the call flags.
 * renderSynOrCall puts the local user first and builds either the incoming (syn) or outgoing
 * (call) view. RTC callbacks such as doCallSyn, doCallAck, doCallOut and doUpdate then add, reopen
 * or close remote entries in that list. showTalkUsers builds the participant grid, addTalkUser
 * grows it cell by cell, and increaseColumns reflows it from two to three columns; later steps are
 * chosen by setting msgId before this presenter is posted, and handleMsg dispatches on it. Ending
 * paths post a summary through sendToChat and finish the activity, and many on* methods are empty
 * hooks for subclasses.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elleno.onetalk.app.ChatActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;

import java.util.ArrayList;
import java.util.HashMap;

public class TalkMultiplePresenter extends TalkBasePresenter {

    /**
     * Created by showTalkUsers and read by addTalkUser and updateTalkUser, so showTalkUsers must
     * run before those two; doDestroy clears it and sets it to null.
     */
    protected BitmapCache bitmapCache;
    /**
     * Audio flag as received at launch. isAudio can later be switched off by renderSynOrCall, but
     * sendToChat reports this original value.
     */
    protected boolean initialAudio;
    /**
     * Launch value of meeting. When positive, startWaitAnswer skips the timeout for outgoing
     * calls; when non-zero on a conf call, removeOldTalk keeps the page open after the last remote
     * leaves.
     */
    protected int meeting;

    //================================================================================
    // Override Methods: Page
    //================================================================================

    protected void init(Object view, int width, int height, JsonModal info) {
        // The host activity is taken from the view wrapper and given this presenter as its page
        // before the layout is built.
        AuxiModal aux = new AuxiModal(view);
        main = (TalkActivity) aux.getMain();
        main.setPage(this);
        main.baseLayout.setTintShadow(Color.BLACK);

        // Inflates getLayout() into the scaled core layout and registers this presenter as its
        // agency; subclasses change the layout by overriding getLayout.
        core = (FixCoreView) aux.getScaledLayout(getLayout());
        core.setAgency(this);
        core.setQuickGestureMode(0);

        // When a users array is present, it is read as TalkInfo entries. The loop runs from the
        // end and drops any entry whose uid was already seen, so the last occurrence of a
        // duplicated uid is kept: uids [a, b, a] become [b, a].
        if (info.asModal("users") != null) {
            ArrayList<TalkInfo> list = (ArrayList) info.toList(TalkInfo.class);
            HashMap<String, Boolean> hash = new HashMap<>();
            for (int ii = list.size() - 1; ii >= 0; ii--) {
                TalkInfo ti = list.get(ii);
                if (hash.containsKey(ti.uid)) list.remove(ii);
                else hash.put(ti.uid, true);
            }
            talkInfos = list;
            // Pairs with the asModal call above before the top-level keys are read.
            info.pop();
        }
        // Guarantees a non-null list, so size checks and renderSynOrCall can add the local user
        // even without a users array.
        if (talkInfos == null) talkInfos = new ArrayList<>();

        payload = info.optString("payload");
        appsid = info.optString("appsid");
        initialAudio = isAudio = info.optBoolean("isAudio");
        isShrink = info.optBoolean("isShrink");
        meeting = info.optInt("meeting");
        single = info.optString("single");
        // A conference is recognised only by a conf prefix on appsid.
        isConf = appsid != null && appsid.startsWith("conf");
        app = info.optString("app");
        // mute == 1 sets pushCtrl to 2, one of the two values for which doLocalStream mutes the
        // local mic. checkBc below may overwrite pushCtrl from appsid.
        if (info.optInt("mute") == 1) pushCtrl = 2;

        // Must run after appsid is read, because it rewrites appsid and may set pushCtrl and
        // interMode.
        checkBc();
    }

    /**
     * If a session object is present, keeps a clone of the modal as session, takes payload from
     * its sid and returns true; otherwise nothing changes and the result is false.
     */
    protected boolean withSession(JsonModal session) {
        if (session.asModal("session") != null) {
            this.session = session.clone();
            this.payload = session.optString("sid");
            session.pop();
            return true;
        }
        return false;
    }

    protected void checkBc() {
        if (appsid == null) return;
        if (appsid.startsWith("bc@")) {

            appsid = appsid.substring(3);
            String[] parts = appsid.split("@");
            appsid = parts[0];
            // A bc: prefix in the first segment is turned back into bc@, so an @ inside the id
            // survives the split.
            if (appsid.startsWith("bc:")) {
                appsid = "bc@" + appsid.substring(3);
            } else {
                appsid = parts[0];
            }
            // The optional second and third segments are parsed as integers; a non-numeric segment
            // throws NumberFormatException out of init.
            if (parts.length > 1) {
                pushCtrl = Integer.parseInt(parts[1]);
                if (parts.length > 2) {
                    interMode = Integer.parseInt(parts[2]);
                }
            }
        }
    }

    /**
     * Builds the local entry from the settings' uid and nickname and places it at index 0. The
     * remote lookups start at index 1, and showTalkUsers dims every cell after index 0, both
     * relying on that position.
     */
    protected void renderSynOrCall(JsonModal info) {
        CoreInfo setting = main.getSetting();
        TalkInfo talkInfo = new TalkInfo(setting.getUid());
        talkInfo.name = setting.getUserInfo().optString("nickname");
        // A placeholder at index 0 whose subsid is "*" is replaced instead of pushed down, so the
        // list does not gain an extra entry.
        if (talkInfos.size() > 0 && "*".equals(talkInfos.get(0).subsid)) {
            talkInfos.set(0, talkInfo);
        } else {
            talkInfos.add(0, talkInfo);
        }
        // An audio launch whose isVideo is missing or true becomes a video page with only the
        // local entry marked audio. Only an explicit isVideo of false keeps the whole page in
        // audio mode.
        if (isAudio && info.optBoolean("isVideo", true)) {
            isAudio = false;
            talkInfo.audio = true;
        }
        // A null syn means this side is placing the call. Otherwise it is an incoming call, and
        // isSyn is set before the syn views render, because later steps branch on it.
        if (info.isNull("syn")) {
            onRenderCall();
            renderCall();
        } else {
            isSyn = true;
            onRenderSyn();
            renderSyn();
        }
    }

    /**
     * Restores a call reopened from the shrunk state. msgId 4 routes the next handleMsg to
     * restoreFromShrink. For an answered call, timeCount is rebuilt as whole seconds since millis:
     * openShrink stored now minus the elapsed time, so a call that was 90 s old resumes at 90.
     */
    protected boolean withShrink(JsonModal info) {
        if (isShrink) {
            msgId = 4;

            // isAnswered defaults to true when the key is missing.
            isAnswered = info.optBoolean("isAnswered", true);
            if (isAnswered) {
                long millis = info.optLong("millis");
                timeCount = (System.currentTimeMillis() - millis) / 1000;
            }
            this.onWithShrink(info);

            isSyn = info.optBoolean("syn");
            if (isSyn) renderSyn();
            else renderCall();
        }
        return isShrink;
    }

    protected void onWithShrink(JsonModal info) {
    }

    protected int getLayout() {
        return R.layout.auxi_talks_page;
    }

    /**
     * Wires the shrink and add buttons to this presenter's click handler and makes their common
     * parent visible.
     */
    protected void initShrinkView() {
        ImageView ivShrink = (ImageView) core.findViewById(R.id.iv_shrink);
        ImageView ivAdd = (ImageView) core.findViewById(R.id.iv_add);
        ivShrink.setOnClickListener(this);
        ivAdd.setOnClickListener(this);
        ((ViewGroup) ivShrink.getParent()).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initHeaderView() {
        // Audio pages get the mask background.
        if (isAudio) {
            showMaskBackground();
        }
        this.initShrinkView();
    }

    @Override
    protected void initCallView() {
        ((ViewStub) core.findViewById(R.id.vs_prepare_call)).inflate();
        core.findViewById(R.id.ll_prepare_call).setVisibility(View.VISIBLE);

        ImageView ivCancel = (ImageView) core.findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(this);
        onInitCallView();
    }

    protected void onInitCallView() {
    }

    @Override
    protected void initSynView() {
        ((ViewStub) core.findViewById(R.id.vs_prepare_syn)).inflate();
        core.findViewById(R.id.fl_prepare_syn).setVisibility(View.VISIBLE);

        ImageView ivAnswer = (ImageView) core.findViewById(R.id.iv_answer);
        ImageView ivHangup = (ImageView) core.findViewById(R.id.iv_hangup);
        ivAnswer.setOnClickListener(this);
        ivHangup.setOnClickListener(this);
        onInitSynView();
    }

    /**
     * The default hook adds the invitation line with marginBottom 0, meaning a visible tip at the
     * computed default margin.
     */
    protected void onInitSynView() {
        showInvitedTip(0);
    }

    /**
     * Swaps the prepare UI for the in-call UI. It removes whichever prepare layout matches isSyn,
     * inflates the audio or video controls, and starts the talk timer; changeToTalk calls it once
     * the first remote stream arrives.
     */
    protected void initTalkView() {
        if (isSyn) {
            View layout = core.findViewById(R.id.fl_prepare_syn);
            ((ViewGroup) layout.getParent()).removeView(layout);
        } else {
            View layout = core.findViewById(R.id.ll_prepare_call);
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        if (isAudio) {
            initAudioBottom();
        } else {
            ((ViewStub) core.findViewById(R.id.vs_video)).inflate();
            mTvTime = (TextView) core.findViewById(R.id.tv_time);

            ImageView ivMute = (ImageView) core.findViewById(R.id.iv_mute);
            ImageView ivCancel = (ImageView) core.findViewById(R.id.iv_cancel);
            ImageView ivSpeaker = (ImageView) core.findViewById(R.id.iv_speaker);
            ImageView ivSwitch = (ImageView) core.findViewById(R.id.iv_switch_camera);
            ImageView ivEnable = (ImageView) core.findViewById(R.id.iv_enable_camera);
            ivMute.setOnClickListener(this);
            ivCancel.setOnClickListener(this);
            ivSpeaker.setOnClickListener(this);
            ivSwitch.setOnClickListener(this);
            ivEnable.setOnClickListener(this);
            onInitVideoBottom();
            // interMode 0 to 2 acts as a bit mask: a clear bit 1 hides mute and the view right
            // after it, and a clear bit 2 hides the camera toggle. For example, interMode 1 keeps
            // mute and hides the enable-camera button, 0 hides both, and the default -1 or any
            // value of 3 or more skips this block.
            if (interMode >= 0 && interMode < 3) {
                if ((interMode & 1) == 0) {
                    ivMute.setVisibility(View.INVISIBLE);
                    ViewGroup group = (ViewGroup) ivMute.getParent();
                    // The sibling right after mute is hidden too, if one exists. INVISIBLE keeps
                    // the space, so the remaining buttons do not shift.
                    int index = group.indexOfChild(ivMute) + 1;
                    if (index < group.getChildCount()) {
                        group.getChildAt(index).setVisibility(View.INVISIBLE);
                    }
                }
                if ((interMode & 2) == 0) {
                    ivEnable.setVisibility(View.INVISIBLE);
                }
            }
            // If the local entry is audio-only, the camera button starts in its disabled image and
            // switch-camera is removed from the row.
            if (getLocalTalk().audio) {
                ivEnable.setImageResource(R.drawable.talk_camera_disable);
                ivSwitch.setVisibility(View.GONE);
            }
        }
        onInitTalkView();
        startTalkTimer();
    }

    protected void onInitVideoBottom() {
    }

    protected void onInitTalkView() {
    }

    /**
     * Audio counterpart of the video bar. Only mute, cancel and speaker are wired, and interMode
     * is not consulted here.
     */
    protected void initAudioBottom() {
        ((ViewStub) core.findViewById(R.id.vs_audio)).inflate();
        mTvTime = (TextView) core.findViewById(R.id.tv_time);

        ImageView ivMute = (ImageView) core.findViewById(R.id.iv_mute);
        ImageView ivCancel = (ImageView) core.findViewById(R.id.iv_cancel);
        ImageView ivSpeaker = (ImageView) core.findViewById(R.id.iv_speaker);
        ivMute.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        ivSpeaker.setOnClickListener(this);

        this.onInitAudioBottom();
    }

    protected void onInitAudioBottom() {
    }

    protected void onStartTimer() {
    }

    //================================================================================
    // Override Methods: Talks
    //================================================================================

    protected ArrayList<TalkInfo> talkInfos;

    /**
     * With a positive marginBottom, an existing tip (android.R.id.title inside fl_prepare_syn) is
     * moved down to that margin and shown, but only when the new margin is not smaller than its
     * current one. Zero or negative values skip that step.
     */
    protected void showInvitedTip(int marginBottom) {

        if (marginBottom > 0) {
            ViewGroup viewGroup = (ViewGroup) core.findViewById(R.id.fl_prepare_syn);
            if (viewGroup == null) return;
            TextView textView = (TextView) viewGroup.findViewById(android.R.id.title);
            if (textView == null) return;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
            if (params == null) return;
            if (marginBottom < params.bottomMargin) return;
            params.bottomMargin = marginBottom;

            textView.setLayoutParams(params);
            textView.setVisibility(View.VISIBLE);
        }

        // A new tip needs the local entry plus at least one inviter at index 1.
        if (talkInfos == null || talkInfos.size() < 2) return;
        ViewGroup viewGroup = (ViewGroup) core.findViewById(R.id.fl_prepare_syn);
        if (viewGroup == null) return;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        // The default margin adds text size, vertical page margin, talk-time margin and 72 scaled
        // units, measured from the bottom edge of fl_prepare_syn.
        params.bottomMargin = main.getResDimensionPixelSize(R.dimen.page_content_text_size)
                + main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical)
                + main.getResDimensionPixelSize(R.dimen.talk_time_margin)
                + core.getScaledSize(72);
        TextView textView = new TextView(main);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                main.getResDimensionPixelSize(R.dimen.page_content_text_size));
        // Names index 1 as the inviter and up to two more members from indexes 2 and 3, then
        // appends 等 if more remain. For example, [me, A, B, C, D] gives show 4 and the text
        // A邀请您和B、C等，视频通话 when the local entry is video.
        StringBuilder sb = new StringBuilder(talkInfos.get(1).name);
        sb.append("邀请您");
        int show = Math.min(4, talkInfos.size());
        for (int ii = 2; ii < show; ii++) {
            sb.append(ii == 2 ? "和" : "、");
            sb.append(talkInfos.get(ii).name);
        }
        if (show < talkInfos.size()) sb.append("等");
        sb.append("，").append(getLocalTalk().audio ? "语音" : "视频").append("通话");
        textView.setText(sb.toString());
        // The android.R.id.title id lets a later call with a positive marginBottom find this view
        // again.
        textView.setId(android.R.id.title);
        // A negative marginBottom adds the tip hidden, so a later positive call can reveal it.
        if (marginBottom < 0) textView.setVisibility(View.GONE);

        viewGroup.addView(textView, params);
    }

    /**
     * Builds the participant grid. Up to four users use two columns and more use three. Cells are
     * square, with side min(core width, height) / column, falling back to the activity's fit size
     * before layout. For example, 5 users on a 720×1280 core give 3 columns of 240 px, and index 3
     * gets xp 0 and yp 240.
     */
    protected void showTalkUsers() {
        if (talkInfos == null || talkInfos.size() <= 0) {
            return;
        }
        bitmapCache = new BitmapCache();

        int length = talkInfos.size();
        int column = length <= 4 ? 2 : 3;
        int size = Math.min(core.getWidth(), core.getHeight());
        if (size == 0) size = Math.min(main.getFitsWidth(), main.getFitsHeight());
        size = size / column;

        LinearLayout linearLayoutHor;
        linearLayoutHor = new LinearLayout(main);
        linearLayoutHor.setOrientation(LinearLayout.VERTICAL);
        // ID_LIST lets addTalkUser, increaseColumns, hideDelayIfFull and autoFullTalk find the
        // grid later.
        linearLayoutHor.setId(TalkInfo.ID_LIST);

        for (int ii = 0; ii < length; ) {
            LinearLayout linearLayoutVer = new LinearLayout(main);
            for (int jj = 0; jj < column && ii < length; jj++, ii++) {
                TalkInfo ti = talkInfos.get(ii);

                FrameLayout frame = new FrameLayout(main);
                frame.setBackgroundColor(Color.BLACK);
                // Frame ids are 1-based list positions; showFullTalk(int) maps an id back with vi
                // - 1.
                frame.setId(ii + 1);
                frame.setOnClickListener(this);

                ImageView ivHead = new ImageView(main);
                ivHead.setId(TalkInfo.ID_HEAD);
                frame.addView(ivHead, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageView ivVoice = new ImageView(main);
                ivVoice.setId(TalkInfo.ID_STATUS);
                ivVoice.setImageResource(R.drawable.chat_content_audio_send);
                FrameLayout.LayoutParams params;
                params = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.rightMargin = core.getScaledSize(10);
                params.bottomMargin = core.getScaledSize(10);
                frame.addView(ivVoice, params);
                // Entries after index 0 start dimmed with the voice badge hidden.
                if (ii > 0) {
                    ivHead.setAlpha(0.2f);
                    ivVoice.setVisibility(View.INVISIBLE);
                }
                ti.hd = frame;
                // xp gets the column offset jj * size, and yp gets the row index ii / column times
                // size.
                ti.xp = jj * size;
                ti.yp = (ii / column) * size;
                ti.wp = size;
                ti.hp = size;

                Bitmap avatar = bitmapCache.getAvatar(ti.uid, false, 1);
                if (avatar != null) {
                    ivHead.setImageBitmap(avatar);
                } else {
                    ivHead.setImageResource(R.drawable.default_avatar_40dp);
                }
                linearLayoutVer.addView(frame, new LinearLayout.LayoutParams(size, size));
            }
            linearLayoutHor.addView(linearLayoutVer,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inserted at child index 2 of core.
        core.addView(linearLayoutHor, 2, params);
    }

    /**
     * Reflows the grid to three columns. It detaches every frame row by row into list, then
     * rebuilds rows of three, reusing frames by position so frame k stays paired with
     * talkInfos[k]. length must not exceed the number of frames in the grid, or list.get throws.
     * Returns 3, the new column count.
     */
    private int increaseColumns(int length, int width) {
        ArrayList<View> list = new ArrayList<>();

        int column = 3;
        int size = width / column;
        LinearLayout linearLayoutHor = (LinearLayout) core.findViewById(TalkInfo.ID_LIST);
        for (int ii = 0; ii < linearLayoutHor.getChildCount(); ii++) {
            LinearLayout linearLayoutVer = (LinearLayout) linearLayoutHor.getChildAt(ii);
            for (int jj = 0; jj < linearLayoutVer.getChildCount(); jj++) {
                list.add(linearLayoutVer.getChildAt(jj));
            }
            linearLayoutVer.removeAllViews();
        }
        linearLayoutHor.removeAllViews();

        for (int ii = 0; ii < length; ) {
            LinearLayout linearLayoutVer = new LinearLayout(main);
            for (int jj = 0; jj < column && ii < length; jj++, ii++) {
                TalkInfo ti = talkInfos.get(ii);

                View frame = list.get(ii);
                ti.hd = frame;
                ti.xp = jj * size;
                ti.yp = (ii / column) * size;
                ti.wp = size;
                ti.hp = size;
                linearLayoutVer.addView(frame, new LinearLayout.LayoutParams(size, size));

                // A cb that is a View is moved to the new cell. When it carries a tag, the params
                // held in the tag are edited and its live params are left alone;
                // restoreLayoutIfFull treats such a tagged view as one to restore later.
                if (ti.cb instanceof View) {
                    View cb = (View) ti.cb;
                    FrameLayout.LayoutParams params;
                    if (cb.getTag() != null) params = (FrameLayout.LayoutParams) cb.getTag();
                    else params = (FrameLayout.LayoutParams) cb.getLayoutParams();
                    params.leftMargin = ti.xp;
                    params.topMargin = ti.yp;
                    params.width = ti.wp;
                    params.height = ti.hp;
                    if (cb.getTag() == null) cb.setLayoutParams(params);
                }
            }
            linearLayoutHor.addView(linearLayoutVer,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return column;
    }

    /**
     * Appends one cell without rebuilding the grid. The column count is derived from the local
     * cell: size / wp, for example 720 / 360 = 2. When a fifth user arrives (newSize 4 before
     * adding) into a two-column grid, increaseColumns reflows to three first. Requires
     * showTalkUsers to have built the grid and cache.
     */
    protected TalkInfo addTalkUser(String release, String appuid, String subsid) {
        TalkInfo ti = new TalkInfo();
        ti.name = release;
        ti.uid = appuid;
        ti.subsid = subsid;//maybe null
        int size = Math.min(core.getWidth(), core.getHeight());
        if (size == 0) size = Math.min(main.getFitsWidth(), main.getFitsHeight());
        int newSize = talkInfos.size();
        int width = getLocalTalk().wp;
        int column = size / width;
        if (newSize >= 4 && column == 2) {
            column = increaseColumns(newSize, size);
            width = size / column;
        }
        // Zero means the last row is full, so a new row is appended. Otherwise the last row is
        // reused and left is reset to its actual child count.
        int left = newSize % column;

        talkInfos.add(ti);
        newSize += 1;
        LinearLayout linearLayoutVer;
        LinearLayout linearLayoutHor = (LinearLayout) core.findViewById(TalkInfo.ID_LIST);
        if (left == 0) {
            linearLayoutVer = new LinearLayout(main);
            linearLayoutHor.addView(linearLayoutVer,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            linearLayoutVer = (LinearLayout)
                    linearLayoutHor.getChildAt(linearLayoutHor.getChildCount() - 1);
            left = linearLayoutVer.getChildCount();
        }

        FrameLayout frame = new FrameLayout(main);
        frame.setBackgroundColor(Color.BLACK);
        // The id is the new 1-based position, matching the numbering in showTalkUsers.
        frame.setId(newSize);
        frame.setOnClickListener(this);

        ImageView ivHead = new ImageView(main);
        ivHead.setId(TalkInfo.ID_HEAD);
        frame.addView(ivHead, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView ivVoice = new ImageView(main);
        ivVoice.setId(TalkInfo.ID_STATUS);
        ivVoice.setImageResource(R.drawable.chat_content_audio_send);
        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.rightMargin = core.getScaledSize(10);
        params.bottomMargin = core.getScaledSize(10);
        frame.addView(ivVoice, params);
        ivHead.setAlpha(0.2f);
        ivVoice.setVisibility(View.INVISIBLE);
        ti.hd = frame;
        // For example, after a reflow to 240 px cells, a sixth user (newSize 5 before adding)
        // lands in the last row [3, 4] with left 2, giving xp 480 and yp ((6 - 1) / 3) * 240 =
        // 240.
        ti.xp = left * width;
        ti.yp = ((newSize - 1) / column) * width;
        ti.wp = width;
        ti.hp = width;

        Bitmap avatar = bitmapCache.getAvatar(ti.uid, false, 1);
        if (avatar != null) {
            ivHead.setImageBitmap(avatar);
        } else {
            ivHead.setImageResource(R.drawable.default_avatar_40dp);
        }
        linearLayoutVer.addView(frame, new LinearLayout.LayoutParams(width, width));
        return ti;
    }

    /**
     * Reuses an entry with this subsid, clearing its close flag, or else adds a new cell. The work
     * goes through TaskDispatcher.postLatch with 5000, and the result is whatever holder contains
     * when postLatch returns, so callers must handle null.
     */
    protected TalkInfo addTalkUserOnUi(final String release,
                                       final String appuid, final String subsid) {
        final TalkInfo[] holder = new TalkInfo[1];
        TaskDispatcher.postLatch(new Runnable() {
            public void run() {
                holder[0] = getRemoteTalk(subsid);
                if (holder[0] != null) holder[0].close = false;
                else holder[0] = addTalkUser(release, appuid, subsid);
            }
        }, 5000);
        return holder[0];
    }

    /**
     * Renames an entry and refreshes its avatar and name labels. The label inside the frame is
     * found by ID_NAME, and any view elsewhere in core tagged with num is found through the tag
     * that addUserName sets. The avatar changes only when the cache returns a bitmap.
     */
    protected void updateTalkUser(TalkInfo ti, String release, String appuid, String subsid) {
        ti.name = release;
        ti.uid = appuid;
        ti.subsid = subsid;//can be null
        FrameLayout frame = (FrameLayout) ti.hd;
        if (frame == null) return;
        ImageView ivHead = (ImageView) frame.findViewById(TalkInfo.ID_HEAD);
        if (ivHead != null) {
            Bitmap avatar = bitmapCache.getAvatar(ti.uid, false, 1);
            if (avatar != null) ivHead.setImageBitmap(avatar);
        }
        TextView tvName = (TextView) frame.findViewById(TalkInfo.ID_NAME);
        if (tvName != null) tvName.setText(ti.name);
        tvName = (TextView) core.findViewWithTag(ti.num);
        if (tvName != null) tvName.setText(ti.name);
    }

    protected void updateTalkUserOnUi(final TalkInfo ti, final String release,
                                      final String appuid, final String subsid) {
        TaskDispatcher.postLatch(new Runnable() {
            public void run() {
                updateTalkUser(ti, release, appuid, subsid);
            }
        }, 5000);
    }

    /**
     * Adds a 32-unit name bar at the bottom of the frame. The num tag is what updateTalkUser
     * searches for with findViewWithTag.
     */
    protected void addUserName(FrameLayout frame, TalkInfo ti) {
        TextView tvName = new TextView(main);
        tvName.setId(TalkInfo.ID_NAME);
        tvName.setTag(ti.num);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, core.getScaledSize(12));
        tvName.setTextColor(Color.WHITE);
        tvName.setBackgroundColor(0x80000000);
        tvName.setGravity(Gravity.CENTER);
        tvName.setText(ti.name);
        int pad = core.getScaledSize(26);
        tvName.setPadding(pad, 0, pad, 0);
        tvName.setSingleLine(true);
        tvName.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, core.getScaledSize(32));
        params.gravity = Gravity.BOTTOM;
        frame.addView(tvName, params);
    }

    /**
     * The local user is the first entry with a null subsid, not necessarily index 0; returns null
     * when no entry matches.
     */
    protected TalkInfo getLocalTalk() {
        for (int ii = 0, length = talkInfos.size(); ii < length; ii++) {
            if (talkInfos.get(ii).subsid == null) return talkInfos.get(ii);
        }
        return null;
    }

    /**
     * Remote lookups start at index 1 to skip the local entry.
     */
    protected TalkInfo getRemoteTalk(String subsid) {
        for (int ii = 1, length = talkInfos.size(); ii < length; ii++) {
            if (subsid.equals(talkInfos.get(ii).subsid)) return talkInfos.get(ii);
        }
        return null;
    }

    /**
     * Picks an entry that has no cb yet: the one at index child if it is free, else the first free
     * entry from index 1. Index 0 can be returned only through the direct child match.
     */
    protected TalkInfo getRemoteTalk(int child) {
        int length = talkInfos.size();
        if (child < length && talkInfos.get(child).cb == null) return talkInfos.get(child);
        for (int ii = 1; ii < length; ii++) {
            if (talkInfos.get(ii).cb == null) return talkInfos.get(ii);
        }
        return null;
    }

    /**
     * Matches cb by reference and, unlike the other lookups, also checks index 0.
     */
    protected TalkInfo getRemoteTalk(View cb) {
        for (int ii = 0, length = talkInfos.size(); ii < length; ii++) {
            if (talkInfos.get(ii).cb == cb) return talkInfos.get(ii);
        }
        return null;
    }

    protected TalkInfo getRemoteTalkByUid(String uid) {
        for (int ii = 1, length = talkInfos.size(); ii < length; ii++) {
            if (uid.equals(talkInfos.get(ii).uid)) return talkInfos.get(ii);
        }
        return null;
    }

    /**
     * Substring match, so the first remote whose name contains the argument wins; for example, An
     * matches Ann.
     */
    protected TalkInfo getRemoteTalkByName(String name) {
        for (int ii = 1, length = talkInfos.size(); ii < length; ii++) {
            if (talkInfos.get(ii).name.contains(name)) return talkInfos.get(ii);
        }
        return null;
    }

    protected TalkInfo getRemoteTalkByNum(String num) {
        for (int ii = 1, length = talkInfos.size(); ii < length; ii++) {
            String talkNum = talkInfos.get(ii).num;
            if (talkNum != null && num.equals(talkNum)) return talkInfos.get(ii);
        }
        return null;
    }

    protected int getRemoteIndexByNum(String num) {
        for (int ii = 1, length = talkInfos.size(); ii < length; ii++) {
            String talkNum = talkInfos.get(ii).num;
            if (talkNum != null && num.equals(talkNum)) return ii;
        }
        return -1;
    }

    /**
     * Returns the part of payload before the first @, or the whole payload; for example, s1@sub
     * gives s1.
     */
    protected String getSid() {
        int indexOfAt = payload.indexOf('@');
        return indexOfAt == -1 ? payload : payload.substring(0, indexOfAt);
    }

    protected String getSid(String from) {
        int indexOfAt = from.indexOf('@');
        return indexOfAt == -1 ? from : from.substring(0, indexOfAt);
    }

    /**
     * Returns the part after the first @, or the whole string when it has none; for example,
     * s1@sub gives sub.
     */
    protected String getSubSid(String from) {
        int indexOfAt = from.indexOf('@');
        return indexOfAt == -1 ? from : from.substring(indexOfAt + 1);
    }

    /**
     * Matches by suffix of from and sets close to remove on the matched entry. The fixed 成员 label
     * is returned when no remote matches.
     */
    protected String getSubName(String from, boolean remove) {
        for (int ii = 1, length = talkInfos.size(); ii < length; ii++) {
            TalkInfo ti = talkInfos.get(ii);
            if (ti.subsid != null && from.endsWith(ti.subsid)) {
                ti.close = remove;
                return ti.name;
            }
        }
        return "成员";
    }

    /**
     * count starts at 1 for the local entry and adds each closed remote, so size - count is the
     * number of open remotes. For example, 4 entries with one closed give 4 - 2 = 2.
     */
    protected int getTalkCount() {
        int count = 1, size = talkInfos.size();
        for (int ii = 1; ii < size; ii++) {
            if (talkInfos.get(ii).close) count++;
        }
        return size - count;
    }

    /**
     * from is not used by this implementation.
     */
    protected boolean isTalkEmpty(String from) {
        return getTalkCount() <= 0;
    }

    /**
     * Orders the two ids so both sides compute the same value: the lexically larger comes first,
     * joined by ':' and hashed with LangUtil.toSHA1. For example, (b, a) and (a, b) both hash b:a.
     * getBytes uses the default charset.
     */
    protected String genSub(String local, String remote) {
        StringBuilder sb = new StringBuilder();
        if (local.compareTo(remote) > 0) {
            sb.append(local).append(':').append(remote);
        } else {
            sb.append(remote).append(':').append(local);
        }
        byte[] src = sb.toString().getBytes();
        return LangUtil.toSHA1(src);
    }

    /**
     * Subsids reported with type 1 by doUpdate before their entry exists; doCallNew applies and
     * consumes these marks.
     */
    protected HashMap<String, Boolean> talkAudios;

    protected void cacheAudioTalk(String subsid) {
        if (talkAudios == null) talkAudios = new HashMap<>();
        talkAudios.put(subsid, true);
    }

    protected boolean isAudioTalk(String subsid) {
        // remove makes the check one-shot, so a second call for the same subsid returns false.
        return talkAudios != null && talkAudios.remove(subsid) != null;
    }

    protected void onInviteAddTalk(String name, String appuid, String subsid) {
        if (getRemoteTalk(subsid) == null) {
            addTalkUser(name, appuid, subsid);
        }
    }

    protected void onInviteNewTalk(Object meta, String sid, String appsid) {
        RtcUtil.callSyn(meta, sid, appsid);
    }

    /**
     * members is tab-separated pairs. parts[ii - 1] (held in name) goes into qn and becomes the
     * appuid of the new cell, and parts[ii] (held in audio) becomes its display name. For example,
     * u1, Ann, u2, Bob invites two users with subsids genSub(u1, localUid) and genSub(u2,
     * localUid). A trailing unpaired item is ignored.
     */
    protected void inviteNewTalk(String members) {
        String[] parts = members.split("\t");

        JsonModal meta = new JsonModal(true);
        String uid = talkInfos.get(0).uid;
        for (int ii = 1; ii < parts.length; ) {
            String name = parts[ii - 1], audio = parts[ii];
            ii += 2;
            String subsid = genSub(name, uid);

            meta.push(false);
            meta.put("subsid", subsid);
            meta.put("qn", "uid:" + name);
            meta.pop();

            onInviteAddTalk(audio, name, subsid);
        }
        // The collected meta goes out once, after the local cells are added.
        onInviteNewTalk(meta.toGeneric(), this.getSid(), this.appsid);
    }

    /**
     * Defers inviteNewTalk to a later TaskDispatcher run.
     */
    protected void inviteNewTalkOnNext(final String members) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                inviteNewTalk(members);
            }
        });
    }

    /**
     * Marks the sender closed through getSubName and toasts its name followed by info. When no
     * open remotes remain, and this is not a conference with a non-zero meeting, the call ends:
     * hangup sends callOut and result 0, otherwise result 3, and the activity finishes. If remotes
     * remain, only the not-empty hook runs.
     */
    protected void removeOldTalk(String from, String info, boolean hangup) {
        String name = getSubName(from, true);
        CommonUtil.toast(name + info);
        if ((meeting == 0 || !isConf) && isTalkEmpty(from)) {
            this.onRemoveOldTalkEmpty(from, hangup);
            if (hangup) {
                RtcUtil.callOut(this.getSid(), null);
                sendToChat(0);
            } else {
                sendToChat(3);
            }
            main.finish();
        } else {
            this.onRemoveOldTalkNotEmpty(from, hangup);
        }
    }

    protected void onRemoveOldTalkEmpty(String from, boolean hangup) {
    }

    protected void onRemoveOldTalkNotEmpty(String from, boolean hangup) {
    }

    //================================================================================
    // Override Methods: Chat
    //================================================================================

    protected void startWaitAnswer() {
        // Outgoing meeting calls get no answer timeout.
        if (!isSyn && meeting > 0) return;

        // After 60 s, an unanswered call reports result 2 to chat and shows a timeout toast. For
        // an outgoing call with a session it also sends ack code 24 before finishing. changeToTalk
        // and doDestroy remove this runnable.
        waitMsg = new Runnable() {
            public void run() {
                waitMsg = null;
                // A null baseLayout is taken as the page already torn down.
                if (main.baseLayout == null) return;

                if (!isAnswered) {
                    stopCallAlert();
                    sendToChat(2);
                    if (isSyn) {
                        CommonUtil.toast("应答超时");
                    } else {
                        if (session != null) RtcUtil.callAck(getSid(), "24");
                        CommonUtil.toast("呼叫超时");
                    }
                    main.finish();
                }
            }
        };
        TaskDispatcher.post(waitMsg, 60000);
    }

    /**
     * Posts a call summary. With single set, a ctype 9 record carries status and initialAudio in
     * extras, plus the duration for result 0. Without single, a ctype 13 text summary is built.
     * The results used are 0 ended, 1 refused, 2 timed out and 3 cancelled.
     */
    protected void sendToChat(final int result) {
        TaskDispatcher.push(new Runnable() {
            public void run() {
                if (single != null) {
                    String receiver = single;
                    int ctype = 9;

                    JsonModal meta = new JsonModal(false);
                    meta.put("ctype", ctype);
                    if (result == 0) {
                        // The duration comes from the on-screen timer text, defaulting to 00:00
                        // when the talk view was never inflated.
                        String duration = mTvTime == null ? "00:00" : mTvTime.getText().toString();
                        meta.put("content", "聊天时长 " + duration);
                    }
                    meta.push("extras", false);
                    meta.put("status", result);
                    meta.put("isAudio", initialAudio);
                    meta.pop();

                    // If the parent activity is the chat with this peer, the record is handed over
                    // through shared state and setFreePost instead of being sent.
                    if (main.parent instanceof ChatActivity && receiver.equals(
                            ((ChatActivity) main.parent).getPeerUid())) {
                        main.setShared("send_on_next", meta);
                        main.setFreePost(true, null, "send_on_next");
                    } else if (appsid != null) {
                        // An appsid of the form head@id is accepted only when head is chat; any
                        // other head returns without sending. This assignment trims the field
                        // itself, so later reads see only the id.
                        int ind = appsid.indexOf('@');
                        if (ind != -1) {//appsid="chat@..."
                            String head = appsid.substring(0, ind);
                            if (!head.equals("chat")) return;
                            appsid = appsid.substring(ind + 1);
                        }
                        if(TextUtils.equals(app, "chat")){
                            ChatHandler.sendToChat(main, appsid, 1, meta);
                        } else {
                            ChatHandler.sendToSelf(main, appsid, 1, meta);
                        }
                    } else if (receiver.length() >= 36) {
                        ChatHandler.sendToChat(main, receiver, meta);
                    } else {
                        core.log.d(meta);
                    }
                } else {
                    if (appsid == null) return;
                    int ind = appsid.indexOf('@');
                    if (ind != -1) {//appsid="chat@..."
                        String head = appsid.substring(0, ind);
                        if (!head.equals("chat")) return;
                        appsid = appsid.substring(ind + 1);
                    }

                    JsonModal meta = new JsonModal(false);
                    meta.put("ctype", 13);

                    // For example, [me, A, B, C] gives show 3 and 您和A、B等的通话 plus the result text.
                    // With only the local entry, show is 1 and delete(1, 2) drops 和, giving 您的通话.
                    StringBuilder sb = new StringBuilder("您和");
                    int show = Math.min(talkInfos.size(), 3);
                    for (int ii = 1; ii < show; ii++) {
                        if (ii > 1) sb.append("、");
                        sb.append(talkInfos.get(ii).name);
                    }
                    if (talkInfos.size() > show) sb.append("等");
                    sb.append("的通话");
                    if (show == 1) sb.delete(1, 2);

                    switch (result) {
                        case 0:
                            sb.append("已结束");
                            break;
                        case 3:
                            sb.append("已取消");
                            break;
                        case 1:
                            sb.append("已拒绝");
                            break;
                        case 2:
                            sb.append(isSyn ? "应答超时" : "呼叫超时");
                            break;
                    }
                    meta.put("content", sb.toString());
                    if (main.parent instanceof ChatActivity && appsid.equals(
                            ((ChatActivity) main.parent).getChatId())) {
                        main.setShared("send_to_self", meta);
                        main.setFreePost(true, null, "send_to_self");
                    } else {
                        ChatHandler.sendToSelf(main, appsid, 1, meta);
                    }
                }
            }
        });
    }

    /**
     * Cancels the alert and any pending timer and wait runnables before the render hook runs, so
     * no queued step reaches torn-down views. The cache is cleared after rendering stops, and
     * onUnbind is skipped while isShrink is set.
     */
    protected void doDestroy() {
        this.stopCallAlert();
        if (timerMsg != null) {
            TaskDispatcher.removeCallbacks(timerMsg);
            timerMsg = null;
        }
        if (waitMsg != null) {
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }
        this.onRemoveRender();
        if (bitmapCache != null) {
            bitmapCache.clear();
            bitmapCache = null;
        }
        this.onRemoveOthers();
        if (!isShrink) this.onUnbind();
    }

    protected void onRemoveRender() {
    }

    protected void onUnbind() {
    }

    protected void onRemoveOthers() {
    }

    //================================================================================
    // Override Methods: RTC Listener
    //================================================================================

    protected int interMode = -1;
    /**
     * When non-null, sendToChat sends a ctype 9 record addressed to this value instead of the
     * group summary.
     */
    protected String single;
    protected boolean isConf;
    /**
     * When equal to chat, sendToChat uses ChatHandler.sendToChat for appsid instead of sendToSelf.
     */
    protected String app;

    /**
     * Acts only on video pages, with type 1 taken as audio. A remote not yet listed has a type 1
     * mark cached for doCallNew. For a known remote, nothing happens if its audio flag already
     * matches the type, or if sync is false and it has no cb. Otherwise audio is flipped and head
     * is called with alpha 1.0 for audio or 0.2 for video.
     */
    protected void doUpdate(String subsid, int type, boolean sync) {
        if (isAudio) return;
        TalkInfo ti = getRemoteTalk(getSubSid(subsid));
        if (ti == null) {
            if (type == 1) cacheAudioTalk(getSubSid(subsid));
            return;
        }
        if ((type == 1) == ti.audio) return;
        if (!sync && ti.cb == null) return;

        boolean audio = !ti.audio;
        ti.head(audio, audio ? 1.0f : 0.2f);
        ti.audio = audio;
    }

    /**
     * Accepts the signal only when its sid part equals this call's sid. It then collects subsids
     * from sub and, unless isCallSyn returns false, acks the sender and the extra subsids. Returns
     * true for any matching sid, even when no ack was sent.
     */
    protected boolean doCallSyn(String from, String sub, boolean fast) {
        String receiver = getSid(), sender = getSid(from);
        if (!receiver.equals(sender)) return false;

        ArrayList<String> list = new ArrayList<>();
        doCallNew(from, sub, list, fast);

        if (!isCallSyn(from)) return true;
        doCallSyn(from, list);
        return true;
    }

    /**
     * sub is tab-separated triples of name, appuid and subsid. ii starts at 2 and steps by 3, so
     * parts[ii] is each subsid; for example, A, u1, s1, B, u2, s2 yields s1 and s2. Cells are
     * added only when fast is set, and a known sender just has close cleared.
     */
    protected void doCallNew(String from, String sub, ArrayList<String> list, boolean fast) {
        TalkInfo ti = getRemoteTalk(getSubSid(from));
        if (ti == null) {
            String[] parts = sub.split("\t");
            for (int ii = 2; ii < parts.length; ) {
                if (list != null) list.add(parts[ii]);
                if (fast) addTalkUserOnUi(parts[ii - 2], parts[ii - 1], parts[ii]);
                ii += 3;
            }
        } else {
            ti.close = false;
        }
    }

    protected void doCallSyn(String from, ArrayList<String> list) {
        this.onSendAck(from);
        // Index 0 of list is not acked here; from is acked instead, and the remaining subsids are
        // acked as sid@subsid.
        if (list != null && list.size() > 1) {
            for (int ii = 1; ii < list.size(); ii++) {
                this.onSendAck(getSid() + '@' + list.get(ii));
            }
        }
    }

    protected boolean isCallSyn(String from) {
        return true;
    }

    protected void onSendAck(String from) {
        RtcUtil.callAck(from, null);
    }

    /**
     * A null call code is an answer: new participants are added, and only the first answer sets
     * isAnswered and stops the alert. Codes 21, 22, 23, 12 and 16 go to removeOldTalk with a
     * matching toast. Other codes go there only when from contains @ and the code is not 14;
     * otherwise the whole call ends with a toast. Returns true only for the answer case.
     */
    protected boolean doCallAck(String from, String sub, String call, boolean fast) {
        if (main.isFinishing()) return false;
        if (call == null) {
            if (sub != null) doCallNew(from, sub, fast);
            if (isAnswered) {
                this.onAnsweredAgain(from, sub, call);
            } else {
                isAnswered = true;
                this.stopCallAlert();
                this.onAnsweredFirst(from, sub, call);
            }
            return true;
        } else if (TextUtils.equals(call, "21")) {
            removeOldTalk(from, "已挂断", false);
        } else if (TextUtils.equals(call, "22")) {
            removeOldTalk(from, "已拒绝", false);
        } else if (TextUtils.equals(call, "23")) {
            removeOldTalk(from, "繁忙中", false);
        } else if (TextUtils.equals(call, "12")) {
            removeOldTalk(from, "不在线", false);
        } else if (TextUtils.equals(call, "16")) {
            removeOldTalk(from, "应答超时", false);
        } else if (from.indexOf('@') != -1 && !TextUtils.equals(call, "14")) {
            removeOldTalk(from, "已取消", false);
        } else {
            if (TextUtils.equals(call, "14")) {
                CommonUtil.toast("通话已在其他端处理");
            } else {
                CommonUtil.toast("通话已取消");
            }
            main.finish();
        }
        return false;
    }

    protected void onAnsweredAgain(String from, String sub, String call) {
    }

    protected void onAnsweredFirst(String from, String sub, String call) {
    }

    /**
     * Unlike the list variant, each new cell checks isAudioTalk, so an audio mark that arrived
     * before the cell existed is applied now.
     */
    protected void doCallNew(String from, String sub, boolean fast) {
        TalkInfo ti = getRemoteTalk(getSubSid(from));
        if (ti == null) {
            if (fast) {
                String[] parts = sub.split("\t");
                for (int ii = 2; ii < parts.length; ) {
                    ti = addTalkUserOnUi(parts[ii - 2], parts[ii - 1], parts[ii]);
                    if (ti != null && isAudioTalk(parts[ii])) {
                        ti.head(true, 1.0f);
                        ti.audio = true;
                    }
                    ii += 3;
                }
            }
        } else {
            ti.close = false;
        }
    }

    /**
     * A from containing @ is one participant hanging up, and removeOldTalk with hangup true may
     * still end the call if nobody is left. A bare sid ends the whole call with result 0.
     */
    protected void doCallOut(String from, String call) {
        if (main.isFinishing()) return;
        if (!isCallOut(from, call)) return;
        if (from.indexOf('@') != -1) {
            removeOldTalk(from, "已挂断", true);
            this.onCallOutOfRemoved(from);
        } else {
            sendToChat(0);
            CommonUtil.toast("通话已挂断");
            main.finish();
        }
    }

    protected boolean isCallOut(String from, String call) {
        return true;
    }

    protected void onCallOutOfRemoved(String from) {
    }

    /**
     * Negative codes show fixed notices or call hooks, 0 and 1 report connecting and connected,
     * and other codes go to onStatusOfOthers. For -9, a non-null info is parsed as an integer, so
     * non-numeric info throws NumberFormatException.
     */
    protected void doCallStatus(int code, String info) {
        switch (code) {
            case -9:
                StateReport.countTalkMeeting(info != null ? Integer.parseInt(info) : 0);
                if (info != null)
                    CommonUtil.toast("通话加入失败",
                            Toast.LENGTH_LONG, Gravity.CENTER);
                break;
            case -8:
                CommonUtil.toast("已呼叫转移",
                        Toast.LENGTH_LONG, Gravity.CENTER);
                break;
            case -7:
                onStatusOfReport(info);
                break;
            case -6:
                onStatusOfStream(info);
                break;
            case -5:
                onStatusOfReconnect(info);
                break;
            case -2:
                CommonUtil.toast("通话连接失败");
                break;
            case -1:
                break;
            case 0:
                onStatusOfConnecting();
                break;
            case 1:
                onStatusOfConnected();
                break;
            default:
                onStatusOfOthers(code, info);
        }
    }

    protected void onStatusOfReconnect(String info) {
    }

    protected void onStatusOfStream(String user) {
    }

    protected void onStatusOfReport(String info) {
    }

    protected void onStatusOfOthers(int code, String info) {
    }

    protected void onStatusOfConnecting() {
        CommonUtil.toast("通话正在连接");
    }

    protected void onStatusOfConnected() {
        // Removes the connecting toast shown by onStatusOfConnecting.
        CommonUtil.cancelToast();
    }

    /**
     * Acts only when pushCtrl is 0 or 2, so the default -1 does nothing. It turns the local audio
     * track off. If the local entry's hd holds an ID_MUTE view (an ImageView, or a FrameLayout
     * whose first child is one), that icon turns red with the mute image and mute is set.
     */
    protected void doLocalStream() {
        if (pushCtrl != 0 && pushCtrl != 2) return;

        onSwitchAudioTrack(false);

        TalkInfo local = getLocalTalk();
        View con = local.hd.findViewById(TalkInfo.ID_MUTE);
        ImageView iv = null;
        if (con instanceof FrameLayout) iv = (ImageView) ((FrameLayout) con).getChildAt(0);
        else if (con instanceof ImageView) iv = (ImageView) con;
        if (iv != null) {
            local.mute = true;
            iv.setImageResource(R.drawable.live_mic_mute);
            iv.setColorFilter(Color.RED);
        }
    }

    protected void onSwitchAudioTrack(boolean enabled) {
        RtcUtil.switchAudioTrack(enabled);
    }

    /**
     * Only the first remote stream matters: if no timer runs and msgId is not already 1, msgId 1
     * is posted so handleMsg runs changeToTalk.
     */
    protected void doAddRemoteStream(String sub) {
        if (timerMsg == null) {
            if (msgId != 1) {
                msgId = 1;
                TaskDispatcher.post(this);
                onStartTimer();
            }
        }
    }

    /**
     * Sets msgId to -1 and posts this presenter, so handleMsg runs finishTalk.
     */
    protected void doRemoveRemoteStream(String sub) {
        if (main.isFinishing()) return;
        if (!isRemoveRemoteStream(sub)) return;

        CommonUtil.toast("对方已挂断");
        msgId = -1;
        TaskDispatcher.post(this);
    }

    protected boolean isRemoveRemoteStream(String sub) {
        return true;
    }

    /**
     * Handles a stream whose user is not in the list by adding a cell with subsid genSub(local
     * uid, appuid). If the posted add has not produced an entry, it falls back to a free entry
     * chosen by cb's child count.
     */
    protected TalkInfo doCreateRemoteTalk(ViewGroup cb, String name, String appuid) {
        TalkInfo ti;
        core.log.d("abnormal user: " + appuid);
        ti = addTalkUserOnUi(name, appuid,
                genSub(getLocalTalk().uid, appuid));
        if (ti == null) {
            ti = getRemoteTalk(cb.getChildCount());
        }
        return ti;
    }

    /**
     * While the grid is INVISIBLE, hides cb after 3 s, provided the grid is still invisible then.
     */
    protected void hideDelayIfFull(View cb) {
        View parent = core.findViewById(TalkInfo.ID_LIST);
        if (parent != null && parent.getVisibility() == View.INVISIBLE) {
            TaskDispatcher.post(new Runnable() {
                public void run() {
                    if (main.isFinishing()) return;
                    if (parent.getVisibility() == View.INVISIBLE) {
                        cb.setVisibility(View.INVISIBLE);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Only a tagged cb is restored, through a posted showFullTalk(group, cb, false) on the given
     * parent or on cb's own parent.
     */
    protected void restoreLayoutIfFull(final View cb, final ViewGroup parent) {
        ViewGroup group = parent;
        if (group == null) group = (ViewGroup) cb.getParent();
        if (cb.getTag() != null && group != null) {
            final ViewGroup viewGroup = group;
            TaskDispatcher.post(new Runnable() {
                public void run() {
                    showFullTalk(viewGroup, cb, false);
                    onRestoreLayoutIfFull();
                }
            });
        }
    }

    protected void onRestoreLayoutIfFull() {
    }

    /**
     * Stays -1 unless set by the mute flag in init or by checkBc; doLocalStream acts only for 0 or
     * 2.
     */
    protected int pushCtrl = -1;

    /**
     * vi is a 1-based frame id from showTalkUsers or addTalkUser, and a vi outside 1 to size
     * throws. Audio entries and entries without a View cb are ignored; local is true when subsid
     * is null.
     */
    protected void showFullTalk(int vi) {
        TalkInfo ti = talkInfos.get(vi - 1);
        if (ti == null) return;
        if (ti.audio || !(ti.cb instanceof View)) return;
        View cb = (View) ti.cb;
        this.showFullTalk((ViewGroup) cb.getParent(), cb, ti.subsid == null);
    }

    protected boolean isAutoFullTalk() {
        // Exactly two entries means the local user plus one remote.
        return talkInfos.size() == 2;
    }

    /**
     * Posts after 1 s and rechecks finishing, grid visibility, audio and cb when it runs, because
     * any of them can change in between.
     */
    protected void autoFullTalk(final TalkInfo ti) {
        if (!isAutoFullTalk()) return;
        final View parent = core.findViewById(TalkInfo.ID_LIST);
        if (parent == null || parent.getVisibility() == View.INVISIBLE) return;
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (main.isFinishing()) return;
                if (parent.getVisibility() == View.INVISIBLE) return;
                if (ti.audio) return;
                if (!(ti.cb instanceof View)) return;

                View cb = (View) ti.cb;
                ViewGroup group = (ViewGroup) cb.getParent();
                showFullTalk(group, cb, ti.subsid == null);
            }
        }, 1000);
    }

    /**
     * Empty in this class; subclasses supply the layout change.
     */
    protected void showFullTalk(ViewGroup parent, View cb, boolean local) {
    }

    //================================================================================
    // Override Methods: Handler
    //================================================================================

    protected void handleMsg() {
        // doAddRemoteStream, doRemoveRemoteStream, withShrink and startDelayCalling set msgId
        // before posting this presenter. 0 binds callbacks, 2 runs the delayed call, 1 switches to
        // the talk view, 4 restores from shrink and -1 finishes; other values do nothing.
        switch (msgId) {
            case 0:
                this.bindCallback();
                break;
            case 2:
                this.delayCalling();
                break;
            case 1:
                this.changeToTalk();
                break;
            case 4:
                this.restoreFromShrink();
                break;
            case -1:
                this.finishTalk();
                break;
        }
    }

    protected void bindCallback() {
    }

    protected void restoreFromShrink() {
    }

    protected void delayCalling() {
    }

    protected void changeToTalk() {
        // The answer timeout is removed before the talk view is built, so it cannot fire mid-call.
        if (waitMsg != null) {
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }
        this.initTalkView();
    }

    protected void finishTalk() {
        // Returns without a summary when the page is already torn down.
        if (main.baseLayout == null) return;
        this.sendToChat(0);
        main.finish();
    }

    /**
     * Starts the alert and RtcUtil.check, then after 2 s handleMsg runs delayCalling through msgId
     * 2.
     */
    protected void startDelayCalling() {
        this.startCallAlert();
        RtcUtil.check();
        msgId = 2;
        TaskDispatcher.post(this, 2000);
    }

    //================================================================================
    // Override Methods: Listener
    //================================================================================

    protected void clickEnableCamera() {
        // The result of onEnableVideoTrack drives the UI. True shows the disabled camera image,
        // hides switch-camera, marks the local entry audio and switches with oper 1; false does
        // the reverse with oper 0. The track is toggled before the null check on the local entry.
        boolean talking = onEnableVideoTrack();

        TalkInfo local = getLocalTalk();
        if (local == null) return;
        ImageView ivEnable = (ImageView) core.findViewById(R.id.iv_enable_camera);
        ImageView ivSwitch = (ImageView) core.findViewById(R.id.iv_switch_camera);

        ivEnable.setImageResource(!talking ? R.drawable.talk_camera_enable : R.drawable.talk_camera_disable);
        ivSwitch.setVisibility(!talking ? View.VISIBLE : View.GONE);
        if (talking) {
            local.head(true, 0.0f);
            local.audio = true;
            onSwitchVideoTrack(1);
        } else {
            local.head(false, 0.0f);
            local.audio = false;
            onSwitchVideoTrack(0);
        }
    }

    protected boolean onEnableVideoTrack() {
        return RtcUtil.enableVideoTrack();
    }

    /**
     * Switches the video track and also sends the audio mode for this sid.
     */
    protected void onSwitchVideoTrack(int oper) {
        RtcUtil.switchVideoTrack();
        RtcUtil.switchAudio(getSid(), oper);
    }

    /**
     * expect true shrinks the page only while RtcUtil reports talking and otherwise does nothing;
     * expect false cancels the call.
     */
    protected void handleBack(boolean expect) {
        if (expect) {
            if (RtcUtil.isTalking()) this.openShrink();
        } else {
            this.cancelTalk();
        }
    }

    /**
     * Without overlay permission, the user is prompted and nothing is saved. Otherwise it packs
     * the state that init and withShrink read back. millis is now minus the elapsed seconds, so
     * withShrink can recompute timeCount.
     */
    protected void openShrink() {
        if (!AssistUtil.checkOverlay(main)) {
            this.alertOverlay();
            return;
        }
        JsonModal out = new JsonModal(false);
        out.put("sid", payload);
        out.put("users", talkInfos);
        out.put("isSyn", isSyn);
        out.put("isAudio", isAudio);
        out.put("isAnswered", isAnswered);
        out.put("millis", System.currentTimeMillis() - timeCount * 1000);
        out.put("appsid", appsid);
        out.put("session", session);
        this.onOpenShrink(out);
    }

    protected void onOpenShrink(JsonModal out) {
    }

    /**
     * A repeat tap after answering only shows a toast. isAnswered is set before the ack, so both
     * repeat taps and the answer timeout see the call as answered.
     */
    protected void answerTalk() {
        if (isAnswered) {
            CommonUtil.toast("通话正在连接");
            return;
        }
        this.showProgressBar();
        isAnswered = true;
        this.onAnswerTalk();
        this.startWaitAck();
        this.stopCallAlert();
    }

    protected void onAnswerTalk() {
        RtcUtil.callAck(payload, null);
    }

    /**
     * Chooses the ending by state. An answered call hangs up with result 0. An unanswered incoming
     * call is refused with ack 22 and result 1. An unanswered outgoing call is cancelled with ack
     * 21 and result 3. Setting isAnswered makes a pending answer timeout do nothing.
     */
    protected void cancelTalk() {
        if (isAnswered) {
            onCancelOfHangUp();
            CommonUtil.toast("通话已挂断");
            sendToChat(0);
        } else if (isSyn) {
            isAnswered = true;
            this.onCancelOfRefuse();
            CommonUtil.toast("通话已拒绝");
            sendToChat(1);
        } else {
            isAnswered = true;
            this.onCancelOfExit();
            CommonUtil.toast("通话已取消");
            sendToChat(3);
        }
        this.stopCallAlert();
        main.finish();
    }

    protected void onCancelOfHangUp() {
        RtcUtil.callOut(this.getSid(), null);
    }

    protected void onCancelOfRefuse() {
        RtcUtil.callAck(this.getSid(), "22");
    }

    protected void onCancelOfExit() {
        RtcUtil.callAck(this.getSid(), "21");
    }

    /**
     * Same flow as cancelTalk(), with the caller's text as the toast.
     */
    protected void cancelTalk(String info) {
        if (isAnswered) {
            onCancelOfHangUp();
            CommonUtil.toast(info);
            sendToChat(0);
        } else if (isSyn) {
            isAnswered = true;
            this.onCancelOfRefuse();
            CommonUtil.toast(info);
            sendToChat(1);
        } else {
            isAnswered = true;
            this.onCancelOfExit();
            CommonUtil.toast(info);
            sendToChat(3);
        }
        this.stopCallAlert();
        main.finish();
    }

    //================================================================================
    // common
    //================================================================================

    protected void openSelectNewTalk() {
        JsonModal info = new JsonModal(false);
        info.put("mode", 2);
        info.put("entry", "select_user");
        info.push("members", true);
        for (int ii = 0; ii < talkInfos.size(); ii++) {
            if (!excludeNewTalk(talkInfos.get(ii))) continue;
            info.put(talkInfos.get(ii).uid);
        }
        info.pop();
        if (appsid != null) {
            String chatId = appsid;
            int ind = appsid.indexOf('@');
            if (ind != -1) {//appsid="chat@..."
                String head = appsid.substring(0, ind);
                chatId = head.equals("chat") ? appsid.substring(ind + 1) : null;
            }
            if (chatId != null) info.put("chat_id", chatId);
        }
        main.setShared("select_user", info);

        CoreInfo setting = main.getSetting();
        String url = setting.getAbsUrlWithHome("select-user-d.html");
        com.elleno.view.WebCoreView parent = new AuxiModal(main.baseLayout).getParent();
        FixUtil.openWebPage(parent, url, "选择好友", null);
    }

    /**
     * By default an entry is listed in members while isJoining() is true.
     */
    protected boolean excludeNewTalk(TalkInfo ti) {
        return ti.isJoining();
    }
}
