/*
 * Drives a multi-party call screen. It lays participant tiles out as a paged grid of 2×2 blocks
 * and keeps three maps from subscriber id to stream URL: every known stream, the ones with an open
 * audio peer and the ones with an open video peer. Stream events from onStatusOfStream add and
 * remove tiles, update those maps and open audio peers up to MAX_AUDIO. Paging calls onMoveColumn,
 * which waits briefly and then runs onSwitchVideo to open video peers only for the tiles on the
 * visible page; updateRoster then attaches a renderer at each tile's stored position.
 * showTalkUsers must run first, because addTalkUser, onClickGrid and removeRoster read gridAuxi
 * and the roster layout it builds. A tile can be locked full screen through gridAuxi's lock index,
 * which reorders keep pointing at the same participant.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiSlideView;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.YuvImageRenderer;

/**
 * run() forwards to handleMsg, so the presenter can be posted as a task. Each page-lifecycle hook
 * delegates to its doXxx counterpart, and pause and resume also stop and start stats gathering.
 */
public abstract class TalkORMultipl3Presenter extends TalkMultipl3Presenter
        implements AuxiPost, PageLifecycle,
        Runnable, RtcEvent.Callback, RtcLayout,
        GridSlideAuxi.Callback
{
    /**
     * Upper bound on open audio peers, and the streams size at which message 2000 starts closing
     * audio peers outside the current layout; it also caps userLayouts.
     */
    protected static final int MAX_AUDIO = 20;
    /**
     * Tag on the wrapper FrameLayout that showTalkUsers inserts at child index 2 of core, so a
     * later rebuild can find and remove the previous wrapper.
     */
    protected static final String TAG_WRAP = "ll_wrap";

    /**
     * Last stream-URL array applied by reorderRoster; an identical array is skipped by
     * Arrays.equals.
     */
    protected String[] userRawStreamOrders; // 流url
    /**
     * Subsid held at each talkInfos position after the last reorder; a null entry stands for the
     * local user, whose subsid is null. reorderRoster(null) reapplies this order.
     */
    protected String[] userNowSubsidOrders; // 渲染顺序
    /**
     * Holds the last tab-split layout list received with message 2000.
     */
    protected String[] adjustLayout;
    /**
     * Remote subsids in layout order, rebuilt on each message 2000 and holding at most MAX_AUDIO
     * entries.
     */
    private List<String> userLayouts;

    protected long reconnectTimestamps;
    /**
     * URL of our own published stream, learned from stream events whose uid is ours and whose URL
     * does not end in "1". It is null while unpublished and is used to skip our own entry in
     * layout lists and to tag sound reports.
     */
    protected String localStreamUrl;
    /**
     * Keys are subsids, and screen-share entries carry a "share_" prefix. Values are compared with
     * incoming URLs to detect a changed or stale stream.
     */
    protected HashMap<String, String> streams = new HashMap<>(); // subsid <=> streamUrl
    protected HashMap<String, String> audioPeers = new HashMap<>(); // 已建立音频的 subsid <=> streamUrl
    protected HashMap<String, String> videoPeers = new HashMap<>(); // 已建立视频的 subsid <=> streamUrl
    protected List<String> subStreams; // 用于存储用户辅流url值

    /**
     * Null until showTalkUsers runs. addTalkUser, onClickGrid, removeRoster and restoreFromShrink
     * dereference it without a check.
     */
    protected GridSlideAuxi gridAuxi = null;
    /**
     * Tiles per 2×2 page block; each tile is half the shorter side of core, so two tiles span the
     * page width.
     */
    protected int gridCount = 4;
    /**
     * The pending delayed switch, cancelled before a new one is posted so only the last page
     * change within 300 ms takes effect.
     */
    private Runnable delaySlideTask;
    /**
     * Subsids shown in the four slots of the page at the last onSwitchVideo. Null marks an empty
     * slot or the local user.
     */
    protected String[] talkGrid = null;
    protected int resolution = -1;
    /**
     * Entries are consumed when a tile is built: the tile reads its flag once and the entry is
     * removed.
     */
    protected Map<String, Boolean> muteMap = new HashMap<>(); // 用户Mute值
    /**
     * Video width and height per uid. The pair {-1, -1} makes updateFullTalk fall back to
     * aspect-fit.
     */
    protected Map<String, int[]> recordScale = new HashMap<>(); // 视频宽高

    /**
     * All three prefixes are exactly two characters, which getStreamUrl relies on when it cuts the
     * URL out with substring(2, …).
     */
    protected static final String TYPE_PUSH = "p:";    // 推送流标识
    protected static final String TYPE_VIDEO = "v:";    // 视频流标识
    protected static final String TYPE_AUDIO = "a:";    // 音频流标识

    /**
     * Time of the last emitted SoundReport, used to throttle reports to one per 3 s.
     */
    private long soundReportMs;
    protected HashMap<String, String> mProfileMap = new HashMap<>();

    /**
     * Default returned by isAudioTalk when talkAudios has no entry for the key.
     */
    protected boolean initAudio;
    /**
     * Uids for which createPeer refuses to open a video peer.
     */
    protected List<String> mOnlyAudioList;
    /**
     * Gets the first chance to consume onStatusOfOthers events. disposeRender destroys it unless
     * the call is shrinking.
     */
    protected CameraCombiner cameraCombiner;

    /**
     * Created lazily by startStats, from OneRtc when it has stats, otherwise as a local instance.
     */
    protected RtcStats mStats;
    protected TalkInfo me;

    @Override
    public void onCreate()
    {
        doCreate();
    }

    @Override
    public void onPause()
    {
        // Stops stats after the page-specific pause work; onResume restarts them, with gathering
        // re-enabled 2 s later.
        doPause();
        stopStats();
    }

    @Override
    public void onResume()
    {
        doResume();
        startStats();
    }

    @Override
    public void onDestroy()
    {
        doDestroy();
    }

    @Override
    public void run()
    {
        handleMsg();
    }

    @Override
    protected void onStatusOfConnecting()
    {
    }

    /**
     * These view callbacks do nothing in this class. Tile views are placed by updateRoster and
     * toggled by showFullTalk.
     */
    @Override
    public void onCreateRemoteVideo(ViewGroup wrap, View view, String key)
    {
    }

    @Override
    public void onClickVideo(View clicked)
    {
    }

    @Override
    public void onCreateLocalVideo(ViewGroup wrap, View view, String key)
    {
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup wrap, View view, String key)
    {
    }

    /**
     * "0" means portrait and any other value, including null, means landscape. After the relayout,
     * a tile locked full screen with a video view is resized 500 ms later, which gives the new
     * page size time to be measured.
     */
    protected void updateDirection(String direction)
    {
        if (gridAuxi == null) {
            return;
        }
        gridAuxi.setPageLandscape(!"0".equals(direction));
        gridAuxi.updateLayout();
        gridAuxi.updateClip();
        if (gridAuxi.getLockGrid() != -1) {
            int grid = gridAuxi.getLockGrid();
            // The lock index may point past the end if participants left, so it is bounds-checked
            // before use.
            if (grid >= talkInfos.size()) {
                return;
            }
            TalkInfo ti = talkInfos.get(grid);
            if (ti == null || ti.audio) {
                return;
            }
            if (!(ti.cb instanceof View)) {
                return;
            }
            final View view = (View) ti.cb;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    updateFullTalk(view);
                }
            }, 500);
        }
    }

    @Override
    public void onMessage(View view, String data, String target)
    {
        // Only the "loaded" and "direction" targets are handled; every other message is ignored.
        if (TextUtils.equals(target, "loaded")) {
            initRender();
        }
        else if (TextUtils.equals(target, "direction")) {
            updateDirection(data);
        }
    }

    @Override
    protected void showTalkUsers()
    {
        // With no participants nothing is rebuilt, and any existing wrapper and gridAuxi are left
        // as they were.
        if (talkInfos == null || talkInfos.size() <= 0) {
            return;
        }
        bitmapCache = new BitmapCache();
        int count = talkInfos.size();
        // The roster always has two horizontal rows, and successive pairs alternate between them
        // by l % 2. With six users, row 0 receives 0,1 then 4,5 and row 1 receives 2,3, so each
        // 2×2 block sits side by side and pages extend to the right.
        LinearLayout[] llArr = new LinearLayout[2];
        // Before layout core reports 0×0, so the size falls back to the activity's fit dimensions.
        int wr0 = Math.min(core.getWidth(), core.getHeight());
        if (wr0 == 0) {
            wr0 = Math.min(main.getFitsWidth(), main.getFitsHeight());
        }
        final int unitWidth = wr0 / 2;
        LinearLayout rosterLayout = new LinearLayout(main);
        rosterLayout.setOrientation(LinearLayout.VERTICAL);
        rosterLayout.setId(TalkInfo.ID_LIST);
        // i advances inside the inner loop, two tiles per pass, while l counts passes and so picks
        // the row.
        for (int i = 0, l = 0; i < count; l++) {
            int arrIndex = l % 2;
            LinearLayout ll = llArr[arrIndex];
            if (ll == null) {
                ll = new LinearLayout(main);
            }
            //第一个数据为自己
            boolean bAlpha = false;
            for (int j = 0; i < count && j < 2; j++, i++) {
                TalkInfo model = talkInfos.get(i);

                FrameLayout.LayoutParams layoutParams;
                FrameLayout itemView = new FrameLayout(main);
                itemView.setBackgroundColor(Color.BLACK);
                // Ids are 1-based so they never collide with 0; addTalkUser continues the sequence
                // with count + 1.
                itemView.setId(i + 1); //id从1开始
                // Only index 0 is drawn at full strength. Every later tile gets a background
                // dimmed to 0.2 and a hidden status icon.
                bAlpha = i > 0;

                //图像层（背景）
                ImageView backView = new ImageView(main);
                backView.setId(TalkInfo.ID_HEAD);
                itemView.addView(backView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                //用户名称
                addUserName(itemView, model);

                //讲话图标
                ImageView iconView = new ImageView(main);
                iconView.setId(TalkInfo.ID_STATUS);
                int talk_icon_padding = core.getScaledSize(10);
                layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                layoutParams.rightMargin = talk_icon_padding;
                layoutParams.bottomMargin = talk_icon_padding;
                itemView.addView(iconView, layoutParams);

                if (bAlpha) {
                    backView.setAlpha(0.2f);
                    iconView.setVisibility(View.INVISIBLE);
                }
                // 名字上边麦克风图标
                FrameLayout muteContainer = new FrameLayout(itemView.getContext());
                muteContainer.setId(TalkInfo.ID_MUTE);
                ImageView ivMic = new ImageView(muteContainer.getContext());
                // A tile marked in muteMap gets the red muted icon only when the stored flag is
                // true, and the entry is removed either way so it applies once.
                boolean isMute = muteMap.containsKey(model.uid);
                if (isMute && muteMap.remove(model.uid)) {
                    ivMic.setImageResource(R.drawable.live_mic_mute);
                    ivMic.setColorFilter(0xffff0000);
                } else {
                    ivMic.setImageResource(R.drawable.live_mic);
                    ivMic.setColorFilter(0xffffffff);
                }
                int mic_width = core.getScaledSize(16);
                FrameLayout.LayoutParams lpMicIcon = new FrameLayout.LayoutParams(mic_width, mic_width);
                lpMicIcon.leftMargin = talk_icon_padding;
                lpMicIcon.bottomMargin = core.getScaledSize(8);
                muteContainer.addView(ivMic, lpMicIcon);

                ProgressBar progressHorizontal = new ProgressBar(muteContainer.getContext(), null,
                        android.R.attr.progressBarStyleHorizontal);
                progressHorizontal.setMax(100);
                progressHorizontal.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
                // The level bar is hidden for muted participants so no activity shows.
                progressHorizontal.setVisibility(model != null && model.mute ? View.INVISIBLE : View.VISIBLE);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mic_width, mic_width);
                lp.leftMargin = talk_icon_padding;
                muteContainer.addView(progressHorizontal, lp);

                int mic_width_container = core.getScaledSize(36);
                itemView.addView(muteContainer, new FrameLayout.LayoutParams(mic_width_container, core.getScaledSize(22), Gravity.BOTTOM | Gravity.LEFT));

                //初始不可见
                itemView.setVisibility(View.INVISIBLE);
                // The tile view is kept on the model so toggleHead, reorderLayout and removeRoster
                // can later show, move or detach it.
                model.hd = itemView;

                //视频的初始位置
                model.xp = i / gridCount * wr0 + (j * unitWidth);
                int bottom = i % gridCount / 2;
                model.yp = bottom * unitWidth; // 两个为一行
                model.wp = unitWidth;
                model.hp = unitWidth;

                //显示用户头像
                Bitmap avatar = bitmapCache.getAvatar(model.uid, false, 1);
                if (avatar == null) {
                    avatar = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
                }
                // On API 24 exactly, the avatar is shown unblurred as the background image and no
                // centred avatar view is added. toggleHead tests the same version because it
                // treats the last child as that avatar.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) { //24
                    ImageView avatarView = new ImageView(main);
                    avatarView.setImageBitmap(avatar);
                    int avatarSize = unitWidth / 3;
                    itemView.addView(avatarView, new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.CENTER));
                    //毛玻璃效果
                    backView.setBackground(new BitmapDrawable(rsBlur(main, avatar, 10)));
                }
                else {
                    backView.setImageBitmap(avatar);
                }

                ll.addView(itemView, new LinearLayout.LayoutParams(unitWidth, unitWidth));
            }
            //新行加入列表
            if (llArr[arrIndex] == null) {
                llArr[arrIndex] = ll;
                rosterLayout.addView(ll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        //分页指示
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        JsonModal param = new JsonModal(false);
        // Page count is rounded up: 5 users with gridCount 4 give (5+3)/4 = 2 pages.
        param.put("count", (talkInfos.size() + gridCount - 1) / gridCount); // 向上取整
        param.put("normalColor", 0xffffffff);
        param.put("alpha", 1.0f);

        int unitHeight = core.getScaledSize(5);
        View pointerLayout = new AuxiSlideView().onLoad(core, wr0, unitHeight, param);

        //分页居底显示
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, unitHeight);
        // Places the page pointer just below the square grid, three pointer-heights under its
        // bottom edge.
        pl.topMargin = wr0 + unitHeight * 3;

        // 关闭之前的视图
        if (TextUtils.equals(String.valueOf(core.getChildAt(2).getTag()), TAG_WRAP)) { //对应于代码core.addView
            ((FrameLayout) core.getChildAt(2)).removeAllViews();
            core.removeViewAt(2);
        }

        FrameLayout llWrap = new FrameLayout(main);
        llWrap.setTag(TAG_WRAP);

        // The column count comes from row 0, which holds every column across all pages. With six
        // users row 0 has 4 tiles, which makes 4 columns and 2 pages.
        gridAuxi = new GridSlideAuxi(rosterLayout, this, unitWidth, 2);
        gridAuxi.setColCount(llArr[0].getChildCount());
        // The page width is always the shorter side and the height the longer one, whatever the
        // orientation; landscape is tracked separately.
        gridAuxi.setPageWidth(Math.min(core.getWidth(), core.getHeight()));
        gridAuxi.setPageHeight(Math.max(core.getWidth(), core.getHeight()));
        gridAuxi.setPageLandscape(core.getWidth() > core.getHeight());
        gridAuxi.setPointer(pointerLayout);
        pointerLayout.setVisibility(View.INVISIBLE);
        llWrap.setClickable(true);
        // Touches on the wrapper go to gridAuxi, which handles sliding and taps on tiles.
        llWrap.setOnTouchListener(gridAuxi);
        llWrap.addView(rosterLayout, layoutParams);
        llWrap.addView(pointerLayout, pl);

        gridAuxi.updateLayout();
        if (gridAuxi.isPageLandscape()) {
            gridAuxi.updateClip();
        }
        // Inserted at index 2, the same slot the removal check above looks at.
        core.addView(llWrap, 2,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
    }

    @Override
    protected void createRender()
    {
        super.createRender();
        // Set after super.createRender so the mirror default from RtcUtil is not overwritten by
        // the base setup.
        isMirror = RtcUtil.RTC_FRONT; //默认前置镜像
    }

    @Override
    public void onClickGrid(final int index, final int xCol, final int yCol)
    {
        // While a tile is locked, any tap leaves full screen and unlocks, whichever cell was hit.
        if (gridAuxi.getLockGrid() != -1) {
            // 已锁定时点击退出全屏
            int grid = gridAuxi.getLockGrid();
            if (grid < talkInfos.size()) {
                TalkInfo ti = talkInfos.get(grid);
                if (ti != null && !ti.audio && ti.cb instanceof View) {
                    hideFullView(ti);
                }
            }
            unlockGrid();
        }
        else if (xCol < 2 && yCol < 2) {
            int grid;
            // Pages step one column at a time. An even index is a whole block: index 2 with xCol
            // 1, yCol 1 gives 1·4 + 1 + 2 = 7.
            if (index % 2 == 0) {
                grid = index / 2 * gridCount + xCol + yCol * 2;
            }
            else {
                // An odd index straddles two blocks, showing the right column of one and the left
                // column of the next. For index 1, total is 0, the slots are [1,4,3,6], and xCol
                // 0, yCol 1 picks 3.
                int total = (index - 1) / 2 * gridCount;
                int[] indexArray = new int[]{
                        total + 1, total + 4
                        , total + 3, total + 6
                };
                grid = indexArray[xCol + yCol * 2];
            }
            // Tapping an empty slot past the last participant does nothing.
            if (grid >= talkInfos.size()) {
                return;
            }
            TalkInfo ti = talkInfos.get(grid);
            // Audio-only tiles and tiles without a renderer view cannot go full screen.
            if (ti != null && !ti.audio && ti.cb instanceof View) {
                showFullView(ti, grid);
            }
        }
    }

    /**
     * Detaches each model's renderer from its stream, the local one when subsid is null and
     * otherwise the remote video peer's, then resets the model.
     */
    protected void removeFrames()
    {
        if (talkInfos == null || talkInfos.size() <= 0) {
            return;
        }
        int count = talkInfos.size();
        for (int i = 0; i < count; i++) {
            TalkInfo model = talkInfos.get(i);
            if (model.subsid == null) { //本地
                if (model.vr != null) {
                    MediaStream localStream = RtcUtil.getLocalMediaStream();
                    if (localStream != null && localStream.videoTracks.size() > 0) {
                        RtcClient.removeVideoRenderer(localStream, model.vr);
                    }
                }
            }
            else {
                if (model.vr != null) {
                    // Builds "v:<url>@<subsid>", with the URL looked up from streams by subsid,
                    // which is the same id createPeer used for the video peer.
                    String peerId = getPeerId(TYPE_VIDEO, model.subsid, model.subsid);
                    MediaStream mediaStream = RtcUtil.getRemoteMediaStream(peerId);
                    if (mediaStream != null && mediaStream.videoTracks.size() > 0) {
                        RtcClient.removeVideoRenderer(mediaStream, model.vr);
                    }
                }
            }
            model.reset();
        }
    }

    @Override
    protected void disposeRender()
    {
        // Frames are detached after the base teardown but before the renderer GUI is disposed,
        // while the streams can still be reached.
        super.disposeRender();
        removeFrames();
        RtcClient.disposeVideoRendererGui();
        // 摄像头置为null, 释放
        if (!isShrink && cameraCombiner != null) {
            cameraCombiner.onDestroy();
            cameraCombiner = null;
        }
    }

    @Override
    protected void onRemoveOthers()
    {
        super.onRemoveOthers();
        OneRtc.abandonAudioFocus(rtcThird);
        FixUtil.closeDrawpad();
    }

    @Override
    protected void doCallStatus(int state, String param)
    {
        super.doCallStatus(state, param);
        if (state == 1) {  // 去除对方流
            // State 1 removes the peer named in param through OneRtc with false as its last
            // argument, whereas removePeer below passes true.
            OneRtc.removePeer(rtcThird, param, false);
        }
    }

    @Override
    protected void onStatusOfOthers(int state, final String param)
    {
        if (cameraCombiner != null) {
            // If cameraCombiner reports the event as consumed, no case below runs.
            if (cameraCombiner.onStatusOfOthers(state, param)) {
                return;
            }
        }
        switch (state) {
            case -11:
                // 本地音量回调
                int level = Integer.parseInt(param);
                // Only level 1 is reported, and only while we publish, at most once per 3 s: after
                // a report at 10000 ms the next is allowed from 13001 ms.
                if (level == 1 && localStreamUrl != null) {
                    long current = System.currentTimeMillis();
                    if (current - soundReportMs > 3000) {
                        JsonModal jm = new JsonModal(false);
                        jm.put("sid", getSid());
                        jm.put("event", "SoundReport");
                        jm.push("extras", false);
                        jm.put("streamId", "0");
                        jm.put("level", level);
                        jm.put("streamUrl", localStreamUrl);
                        jm.pop();
                        RtcUtil.emit("moduleevent", jm);
                        soundReportMs = current;
                    }
                }
                break;
            case 2000:
                // 按布局顺序记录用户，流数达上限时只保留布局内的音频
                List<String> temp;
                // param is a tab-separated list of stream URLs in layout order. Each URL other
                // than our own is mapped to the first subsid whose stream has that URL.
                String[] array = param.split("\t");
                int length = array.length;
                if (userLayouts == null) {
                    userLayouts = new ArrayList<>();
                }
                else {
                    userLayouts.clear();
                }
                for (int i = 0; i < length; i++) {
                    if (array[i].equals(localStreamUrl)) continue;
                    for (String key : streams.keySet()) {
                        if (userLayouts.size() < MAX_AUDIO && streams.get(key).equals(array[i])) {
                            userLayouts.add(key);
                            break;
                        }
                    }
                }

                // Pruning happens only at MAX_AUDIO streams or more. Audio peers outside the
                // layout are closed first, then layout members without one are opened until the
                // cap, skipping screen shares.
                if (streams.size() >= MAX_AUDIO) {
                    temp = userLayouts;
                    // An iterator is used so entries can be removed while walking the map.
                    Iterator<Map.Entry<String, String>> it = audioPeers.entrySet().iterator();
                    while (it.hasNext()) {
                        String key = it.next().getKey();
                        if (!temp.contains(key)) {
                            removePeer(getPeerId(TYPE_AUDIO, key, key));
                            it.remove();
                        }
                    }
                    for (String key : temp) {
                        if (!streams.containsKey(key)) {
                            continue;
                        }
                        if (audioPeers.size() >= MAX_AUDIO) {
                            break;
                        }
                        if (!audioPeers.containsKey(key) && key != null) {
                            if (!key.startsWith("share_")) {
                                createPeer(getPeerId(TYPE_AUDIO, key, key));
                                audioPeers.put(key, streams.get(key));
                            }
                        }
                    }
                }
                adjustLayout = array;
                break;
            case -10:
                // The param JSON, with sid added, is stored as the shared "payload" before the
                // remote SDP is requested.
                JsonModal payload = new JsonModal(param);
                payload.put("sid", getSid());
                main.setShared("payload", payload);
                rtcThird.callAck("cmd", "reqRemoteSdp");
                break;
            case 2001:
                // "1" selects play layer 1; any other value, including null, selects 2.
                changeResolution("1".equals(param) ? 1 : 2);
                break;
        }
    }

    @Override
    protected void onStatusOfStream(String data)
    {
        // The payload is read inside the posted task, so all parsing runs after postLatch
        // dispatches it.
        final String[] payload = new String[]{data};
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                try {
                    String myUid = getLocalTalk().uid;
                    // Falls back to the uid in the core settings when the local model has none
                    // yet.
                    if (myUid == null) {
                        myUid = ((CoreInfo) main.getSetting()).getUid();
                    }
                    String extra = payload[0];
                    String[] array;
                    HashMap<String, Boolean> exclude = null;
                    // A leading "@" marks a full snapshot. Every subsid listed is recorded in
                    // exclude, and after parsing every stream not listed is torn down; the
                    // screen-share list is also reset.
                    if (extra.startsWith("@")) {
                        exclude = new HashMap<>();
                        extra = extra.substring(1);
                        if (subStreams != null) {
                            subStreams.clear();
                        }
                    }
                    array = extra.split("\t");
                    int length = array.length;
                    int layer, i;
                    String from, name, url, sid;
                    boolean clear;
                    HashMap<String, String> incStreams = new HashMap<>();
                    // Records are five fields: layer, clear, uid, name, URL. i points at each URL,
                    // so 10 fields give two records and 12 still give two, with the trailing
                    // partial record ignored.
                    for (i = 4; i < length; i += 5) {
                        layer = Integer.parseInt(array[i - 4]);
                        clear = Boolean.parseBoolean(array[i - 3]);
                        from = array[i - 2]; // uid
                        name = array[i - 1];
                        url = array[i]; // streamUrl
                        // The layer count is registered for every URL, ours included, and
                        // createPeer later requires it for video.
                        OneRtc.setLayerCount(rtcThird, url, layer);
                        if (TextUtils.equals(myUid, from)) {   //自己的情况
                            // Our own URLs ending in "1" do not affect localStreamUrl. A clear
                            // resets it only if it names the current URL.
                            if (!url.endsWith("1")) {
                                if (clear) {
                                    if (TextUtils.equals(url, localStreamUrl)) {
                                        localStreamUrl = null;
                                    }
                                }
                                else {
                                    localStreamUrl = url;
                                    // On publishing, the audio-only and mute modes are resent for
                                    // the new stream.
                                    RtcUtil.switchAudio(getSid(), getLocalTalk().audio ? 1 : 0); //同步音频模式
                                    RtcUtil.switchMute(getSid(), !RtcUtil.enableAudioTrack()); //同步禁音模式
                                }
                            }
                        }
                        else {  //对方的情况
                            sid = genSub(from, myUid);
                            // A URL ending in "1" is a screen share. uid and subsid get a "share_"
                            // prefix ("u7" becomes "share_u7"), so the share appears as a separate
                            // tile, and its URL is tracked in subStreams.
                            if (url.endsWith("1")) {
                                from = String.format("share_%s", from);
                                sid = String.format("share_%s", sid);
                                name += "的屏幕";
                                if (subStreams == null) {
                                    subStreams = new ArrayList<>();
                                }
                                if (clear) {
                                    subStreams.remove(url);
                                }
                                else if (!subStreams.contains(url)) {
                                    subStreams.add(url);
                                }
                            }
                            if (exclude != null) {
                                exclude.put(sid, true);
                            }
                            // Both peers for this URL are closed, but map entries are dropped only
                            // when they still hold this same URL, so a late clear for an old URL
                            // cannot remove a newer stream.
                            if (clear) {
                                removePeer(getPeerId(TYPE_AUDIO, url, sid));
                                removePeer(getPeerId(TYPE_VIDEO, url, sid));
                                TalkInfo model = getRemoteTalkByUid(from);
                                if (streams.containsKey(sid) && TextUtils.equals(url, streams.get(sid))) {
                                    streams.remove(sid);
                                    if (model != null) {
                                        // Removal is delayed 2 s, and removeRoster keeps the tile
                                        // if the stream has reappeared by then.
                                        removeRosterOnUi(model);
                                    }
                                }
                                if (audioPeers.containsKey(sid) && TextUtils.equals(url, audioPeers.get(sid))) {
                                    audioPeers.remove(sid);
                                }
                                if (videoPeers.containsKey(sid) && TextUtils.equals(url, videoPeers.get(sid))) {
                                    videoPeers.remove(sid);
                                }
                            }
                            else {
                                if (streams.containsKey(sid)) {
                                    String streamUrl = getStreamUrl(sid);
                                    // The same subsid with the same URL is a repeat: it is skipped
                                    // and not added to incStreams.
                                    if (TextUtils.equals(url, streamUrl)) {
                                        continue;
                                    }
                                    // The subsid now has a different URL, so the peers on the old
                                    // URL are closed and map entries still pointing at it are
                                    // cleared.
                                    removePeer(getPeerId(TYPE_AUDIO, streamUrl, sid));
                                    removePeer(getPeerId(TYPE_VIDEO, streamUrl, sid));
                                    if (audioPeers.containsKey(sid) && TextUtils.equals(streamUrl, audioPeers.get(sid))) {
                                        audioPeers.remove(sid);
                                    }
                                    if (videoPeers.containsKey(sid) && TextUtils.equals(streamUrl, videoPeers.get(sid))) {
                                        videoPeers.remove(sid);
                                    }
                                }
                                streams.put(sid, url);
                                // Only new or changed streams go into incStreams, which decides
                                // the audio peers opened below.
                                incStreams.put(sid, url);
                                TalkInfo model = getRemoteTalkByUid(from);
                                if (model == null) {
                                    model = addTalkUserOnUi(name, from, sid);
                                    // A new participant is marked audio-only when isAudioTalk says
                                    // so or when the stream reports layer 0.
                                    if (model != null && (isAudioTalk(model.uid) || layer == 0)) {
                                        if (talkInfos != null && talkInfos.size() > 1) {
                                            model.head(true, 1);
                                        }
                                        model.audio = true;
                                    }
                                }
                            }
                        }
                    }
                    if (exclude != null) {
                        Iterator<String> iterator = streams.keySet().iterator();
                        String subid;
                        while (iterator.hasNext()) {
                            subid = iterator.next();
                            if (!exclude.containsKey(subid)) {
                                removePeer(getPeerId(TYPE_AUDIO, subid, subid));
                                removePeer(getPeerId(TYPE_VIDEO, subid, subid));
                                iterator.remove();
                                audioPeers.remove(subid);
                                videoPeers.remove(subid);
                                // getRemoteTalk also matches by uid, so tiles keyed either way are
                                // found.
                                TalkInfo model = getRemoteTalk(subid);
                                if (model != null) {
                                    removeRosterOnUi(model);
                                }
                            }
                        }
                    }
                    // Reapplies the last known order, since the adds and removals above may have
                    // shuffled positions.
                    reorderRoster(null);
                    // Before the call is answered, stream records are dropped and no peers are
                    // opened.
                    if (!isAnswered) {
                        streams.clear();
                        return;
                    }
                    // Refreshes the video peers for the visible page through the 300 ms debounce.
                    int index = gridAuxi == null ? 0 : gridAuxi.getColIndex();
                    onMoveColumn(index);
                    for (Map.Entry<String, String> entry : incStreams.entrySet()) {
                        String key = entry.getKey();
                        if (key != null && key.startsWith("share_")) continue;
                        String val = entry.getValue();
                        if (audioPeers.size() < MAX_AUDIO) {
                            // An entry is skipped when its key is already present and its URL
                            // appears anywhere in audioPeers. The map is updated before
                            // createPeer, which checks streams, not audioPeers.
                            if (audioPeers.containsKey(key) && audioPeers.containsValue(val)) {
                                continue;
                            }
                            audioPeers.put(key, val);
                            createPeer(getPeerId(TYPE_AUDIO, val, key));
                        }
                        else {
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure, such as a bad layer number, stops the remaining records and is
                    // logged with the raw payload.
                    Logger.c("stream event error. payload: " + payload[0], ex);
                }
            }
        }, 5000L);
    }

    @Override
    protected TalkInfo addTalkUser(String name, String uid, String subsid)
    {
        TalkInfo model;
        // A null subsid reuses the local model if it exists; remote users always get a new model.
        if (subsid == null) {
            model = getLocalTalk();
        }else{
            model = null;
        }
        if (model == null) {
            model = new TalkInfo();
            model.name = name;
            model.uid = uid;
            model.subsid = subsid;
        }
        int wr0 = Math.min(core.getWidth(), core.getHeight());
        if (wr0 == 0) {
            wr0 = Math.min(main.getFitsWidth(), main.getFitsHeight());
        }
        int count = talkInfos.size();
        // Takes the tile size from the local model, so showTalkUsers must have set a nonzero wp
        // first. colCount is normally 2.
        final int unitWidth = getLocalTalk().wp;
        final int colCount = wr0 / unitWidth;
        int xRemainder = count % colCount; // 0:换行
        // count / colCount is integer division, so llCount is the floor. With 5 existing tiles,
        // xRemainder is 1 and llCount 2, so row 0; with 6, xRemainder is 0 and llCount 3, so row
        // 1.
        final int llCount = (int) Math.ceil(count / colCount); // 第几行

        LinearLayout rosterLayout, rosterItem;
        // The model is appended before the view is built; its id is count + 1, continuing the
        // 1-based ids from showTalkUsers.
        talkInfos.add(model);
        int index = count + 1; // 第一个为自己

        rosterLayout = (LinearLayout) core.findViewById(TalkInfo.ID_LIST);
        rosterItem = (LinearLayout) rosterLayout.getChildAt(llCount % 2);
        // A row is created only when a new pair starts and that row does not exist yet; an odd
        // position expects the row to exist already.
        if (xRemainder == 0) {
            if (rosterItem == null) {
                rosterItem = new LinearLayout(main);
                rosterLayout.addView(rosterItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        else {
            // Any nonzero remainder becomes column 1 of the pair.
            xRemainder = 1;
        }

        FrameLayout.LayoutParams layoutParams;
        FrameLayout itemView = new FrameLayout(main);
        itemView.setBackgroundColor(Color.BLACK);
        itemView.setId(index);

        //图像层（背景）
        ImageView backView = new ImageView(main);
        backView.setId(TalkInfo.ID_HEAD);
        itemView.addView(backView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //用户名称
        addUserName(itemView, model);

        //讲话图标
        ImageView iconView = new ImageView(main);
        iconView.setId(TalkInfo.ID_STATUS);
        int talk_icon_padding = core.getScaledSize(10);
        layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParams.rightMargin = talk_icon_padding;
        layoutParams.bottomMargin = talk_icon_padding;
        itemView.addView(iconView, layoutParams);

        // Added tiles always start dimmed with the status icon hidden, like every tile after the
        // first in showTalkUsers.
        backView.setAlpha(0.2f);
        iconView.setVisibility(View.INVISIBLE);

        // 名字上边麦克风图标
        FrameLayout muteContainer = new FrameLayout(itemView.getContext());
        muteContainer.setId(TalkInfo.ID_MUTE);
        ImageView ivMic = new ImageView(muteContainer.getContext());
        boolean isMute = muteMap.containsKey(model.uid);
        if (isMute && muteMap.remove(model.uid)) {
            ivMic.setImageResource(R.drawable.live_mic_mute);
            ivMic.setColorFilter(0xffff0000);
        } else {
            ivMic.setImageResource(R.drawable.live_mic);
            ivMic.setColorFilter(0xffffffff);
        }
        int mic_width = core.getScaledSize(16);
        FrameLayout.LayoutParams lpMicIcon = new FrameLayout.LayoutParams(mic_width, mic_width);
        lpMicIcon.leftMargin = talk_icon_padding;
        lpMicIcon.bottomMargin = core.getScaledSize(8);
        muteContainer.addView(ivMic, lpMicIcon);

        ProgressBar progressHorizontal = new ProgressBar(muteContainer.getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        progressHorizontal.setMax(100);
        progressHorizontal.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
        progressHorizontal.setVisibility(model != null && model.mute ? View.INVISIBLE : View.VISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mic_width, mic_width);
        lp.leftMargin = talk_icon_padding;
        muteContainer.addView(progressHorizontal, lp);

        int mic_width_container = core.getScaledSize(36);
        itemView.addView(muteContainer, new FrameLayout.LayoutParams(mic_width_container, core.getScaledSize(22), Gravity.BOTTOM | Gravity.LEFT));

        model.hd = itemView;

        //视频的初始位置
        model.xp = count / gridCount * wr0 + (xRemainder * unitWidth);
        int bottom = count % gridCount / colCount;
        model.yp = bottom * unitWidth;
        model.wp = unitWidth;
        model.hp = unitWidth;

        //显示用户头像
        Bitmap avatar = bitmapCache.getAvatar(model.uid, false, 1);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) { //24
            ImageView avatarView = new ImageView(main);
            avatarView.setImageBitmap(avatar);
            int avatarSize = unitWidth / 3;
            itemView.addView(avatarView, new FrameLayout.LayoutParams(avatarSize, avatarSize, Gravity.CENTER));
            //毛玻璃效果
            backView.setBackground(new BitmapDrawable(rsBlur(main, avatar, 10)));
        }
        else {
            backView.setImageBitmap(avatar);
        }

        rosterItem.addView(itemView, new LinearLayout.LayoutParams(unitWidth, unitWidth));

        // Row 0's child count equals the total number of columns, so the layout and the page
        // pointer are refreshed from it.
        gridAuxi.setColCount(((LinearLayout) rosterLayout.getChildAt(0)).getChildCount());
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();

        return model;
    }

    @Override
    public void onMoveColumn(int page)
    {
        //停下移动0.3s后才切换视频
        TaskDispatcher.removeCallbacks(delaySlideTask);
        // onSwitchVideo is referenced by name and parameter type, so renaming it or changing its
        // signature breaks this call.
        TaskDispatcher.post(
                delaySlideTask = new TaskReflex(this, "onSwitchVideo", new Class[]{int.class}, new Object[]{page}),
                300
        );
    }

    protected void onSwitchVideo(int page)
    {
        // On the first switch talkGrid is all nulls, so every visible key counts as newly shown.
        if (talkGrid == null) {
            talkGrid = new String[gridCount];
        }
        String[] tempGrid = new String[gridCount];
        int viewCount = 0;
        // Page 0 and even pages hold a whole block, total through total+3, in slot order row0col0,
        // row0col1, row1col0, row1col1.
        if (page == 0) {
            int talkInfoSize = Math.min(gridCount, talkInfos.size());
            for (int i = 0; i < talkInfoSize; i++) {
                tempGrid[i] = (talkInfos.get(i).subsid);
                viewCount++;
            }
        }
        else if (page % 2 == 0) {
            int total = page / 2 * gridCount;
            int talkInfoSize = Math.min(gridCount, talkInfos.size() - total);
            for (int i = 0; i < talkInfoSize; i++) {
                tempGrid[i] = (talkInfos.get(total + i).subsid);
                viewCount++;
            }
        }
        else {
            // Odd pages use the same straddling indices as onClickGrid, so slot i matches tap cell
            // xCol + yCol·2.
            int total = (page - 1) / 2 * gridCount;
            int[] indexArray = new int[]{
                    total + 1, total + 4
                    , total + 3, total + 6
            };
            for (int i = 0; i < 4; i++) {
                if (indexArray[i] < talkInfos.size()) {
                    tempGrid[i] = (talkInfos.get(indexArray[i]).subsid);
                    viewCount++;
                }
            }
        }
        // Recomputes when the visible count differs from the number of open video peers or any
        // slot changed.
        if (viewCount != videoPeers.size() || !Arrays.equals(tempGrid, talkGrid)) {
            // changed starts as the previous slots. Each visible key is struck off it, so what
            // remains are keys that left the page, and their video peers are closed.
            List<String> changed = new ArrayList<>(Arrays.asList(talkGrid));
            for (String key : tempGrid) {
                if (key == null) continue;
                // A video peer is opened only for keys with a known stream. If the remote media
                // stream already exists it is reattached directly instead of being negotiated
                // again.
                if (!videoPeers.containsKey(key) && streams.containsKey(key)) {
                    videoPeers.put(key, streams.get(key));
                    String peerId = getPeerId(TYPE_VIDEO, key, key);
                    MediaStream mediaStream = RtcUtil.getRemoteMediaStream(peerId);
                    if (mediaStream != null) {
                        onAddRemoteStream(mediaStream, peerId);
                    }
                    else {
                        createPeer(peerId);
                    }
                }
                if (changed.contains(key)) {
                    // Removes the first match; the local user's null slot is skipped above and
                    // never opens or closes a peer.
                    changed.remove(key);
                }
            }
            for (String key : changed) {
                if (key == null) continue;
                videoPeers.remove(key);
                removePeer(getPeerId(TYPE_VIDEO, key, key));
            }
            talkGrid = tempGrid;
        }
    }

    protected void updateRoster(MediaStream stream, TalkInfo model)
    {
        // The renderer is placed at the tile's stored position and size, fills its aspect and is
        // not mirrored.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(model.wp, model.hp);
        layoutParams.leftMargin = model.xp;
        layoutParams.topMargin = model.yp;
        YuvImageRenderer view = VideoRendererGui.create(
                layoutParams, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        model.reset(view, RtcClient.createVideoRenderer(stream, view));
        // Video tiles hide the avatar layer and may auto-expand to full screen; audio tiles keep
        // the avatar shown over the renderer.
        if (!model.audio) {
            toggleHead(model.hd, false);
            autoFullTalk(model);
        }
        else {
            model.head(true, 1);
            toggleHead(model.hd, true);
        }
        // If another tile is currently full screen, the new renderer is hidden shortly after so it
        // does not draw over it.
        hideDelayIfFull(view);
    }

    protected void updateRosterOnUi(final MediaStream stream, final TalkInfo model)
    {
        // Runs updateRoster later through TaskDispatcher.post instead of on the calling thread.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateRoster(stream, model);
            }
        });
    }

    protected String getStreamUrl(String streamId)
    {
        // A trailing "@subsid" counts only when it names a known remote talk; otherwise the whole
        // id is resolved as a subsid or returned unchanged.
        int index = streamId.lastIndexOf('@');
        String subsid = null;
        if (index != -1) {
            subsid = streamId.substring(index + 1);
            if (getRemoteTalk(subsid) == null) subsid = null;
        }
        return getStreamUrl(streamId, subsid);
    }

    /* 从peerId中截取流地址，否则按subsid查找对应的流地址 */
    protected String getStreamUrl(String streamId, String subsid)
    {
        // Cuts the URL between the two-character prefix and "@subsid": "a:url@s1" with subsid "s1"
        // gives "url". Without a match it maps a plain subsid through streams, and anything else
        // is returned as is.
        int index = TextUtils.isEmpty(subsid) ? -1 : streamId.indexOf('@' + subsid);
        if (index != -1) {
            return streamId.substring(2, index);
        }
        if (streams.containsKey(streamId)) {
            streamId = streams.get(streamId);
        }
        return streamId;
    }

    protected String getPeerId(String type, String subid)
    {
        return getPeerId(type, subid, null);
    }

    /**
     * @param type   流类型
     * @param subid  subsid 或 streamUrl
     * @param suffix 附加的 subsid
     */
    protected String getPeerId(String type, String subid, String suffix)
    {
        StringBuilder peerId = new StringBuilder();
        peerId.append(type);
        peerId.append(getStreamUrl(subid));
        if (!TextUtils.isEmpty(suffix)) {
            peerId.append("@").append(suffix);
        }
        return peerId.toString();
    }

    /**
     * Returns null for ids with none of the three prefixes; createPeer then treats them like audio
     * or video ids.
     */
    protected String getPeerType(String peerId)
    {
        return peerId.startsWith(TYPE_PUSH) ? TYPE_PUSH :
                peerId.startsWith(TYPE_AUDIO) ? TYPE_AUDIO :
                        peerId.startsWith(TYPE_VIDEO) ? TYPE_VIDEO : null;
    }

    protected void createPeer(String peerId)
    {
        // The subsid is the text after the last '@'. getStreamUrl yields the URL only if that
        // subsid names a remote talk; otherwise it returns the whole id, which cannot match
        // streams, so the peer is not created.
        String subid = getSubSid(peerId, true);
        String streamUrl = getStreamUrl(peerId);
        // Push peers skip every check. Others must name a subsid whose current stream URL is
        // exactly the one in the id, so stale ids are ignored.
        if (!TextUtils.equals(getPeerType(peerId), TYPE_PUSH)) {
            if (!streams.containsKey(subid)) {
                return;
            }
            else if (!TextUtils.equals(streamUrl, streams.get(subid))) {
                return;
            }
            else if (TextUtils.equals(getPeerType(peerId), TYPE_VIDEO)) {
                // model is non-null here, because the URL match above already required
                // getRemoteTalk(subid) to find it.
                TalkInfo model = getRemoteTalk(subid);
                //仅音频的用户不创建视频
                if (mOnlyAudioList != null && mOnlyAudioList.contains(model.uid)) {
                    Logger.c("only audio stream: " + streamUrl, Logger.LEVEL_INFO);
                    return;
                }
                else if (!OneRtc.hasLayerCount(rtcThird, streamUrl)) {
                    // A video stream without a layer count is dropped from videoPeers, so a later
                    // page switch tries again.
                    videoPeers.remove(subid);
                    Logger.c("video stream has not layer: " + streamUrl, Logger.LEVEL_INFO);
                    return;
                }
            }
        }
        JsonModal sdp = new JsonModal(false);
        sdp.put("from", peerId);
        sdp.put("type", "init");
        OneRtc.createPeer(rtcThird, peerId, sdp);
    }

    protected void removePeer(final String peerId)
    {
        OneRtc.removePeer(rtcThird, peerId, true);
    }

    @Override
    protected boolean isAudioTalk(String subsid)
    {
        // An explicit entry in talkAudios wins; otherwise initAudio decides.
        if (talkAudios != null) {
            Boolean isAudio = talkAudios.get(subsid);
            if (isAudio != null) {
                return Boolean.TRUE.equals(isAudio);
            }
        }
        return initAudio;
    }

    protected boolean isSubsid(String subid)
    {
        // Only the base lookup is used here, so unlike getRemoteTalk there is no uid fallback.
        String sid = getSubSid(subid);
        return super.getRemoteTalk(sid) != null;
    }

    @Override
    protected String getSubSid(String streamId)
    {
        int index = streamId.lastIndexOf('@');
        return index == -1 ? streamId : streamId.substring(index + 1);
    }

    @Override
    protected TalkInfo getRemoteTalk(String sid)
    {
        // Tries the base lookup by subsid first, then matches the id against participants' uids.
        TalkInfo model = super.getRemoteTalk(sid);
        if (model == null) {
            model = getRemoteTalkByUid(sid);
        }
        return model;
    }

    @Override
    protected String getSubName(String sid, boolean isClosed)
    {
        int count = talkInfos.size();
        TalkInfo model;
        // Skips index 0, the local user. A match on either subsid or uid suffix also sets that
        // model's close flag, and a fixed default name is returned when none match.
        for (int i = 1; i < count; i++) {
            model = talkInfos.get(i);
            if (model.subsid != null && (sid.endsWith(model.subsid) || sid.endsWith(model.uid))) {
                model.close = isClosed;
                return model.name;
            }
        }
        return "成员";
    }

    protected String getSubSid(String peerId, boolean isPeer)
    {
        // For peer ids the text after the last '@' is taken directly; otherwise the overridable
        // single-argument version is used.
        if (isPeer) {
            int index = peerId.lastIndexOf('@');
            return index == -1 ? peerId : peerId.substring(index + 1);
        }
        return getSubSid(peerId);
    }

    @Override
    protected void openShrink()
    {
        if (!AssistUtil.checkOverlay(main)) {
            alertOverlay();
            return;
        }
        // A locked full-screen tile is restored and unlocked first, and shrinking is retried on a
        // later post once the grid layout is back.
        if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            if (gridAuxi.getLockGrid() < talkInfos.size()) {
                hideFullView(talkInfos.get(gridAuxi.getLockGrid()));
            }
            unlockGrid();
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    openShrink();
                }
            });
            return;
        }
        View roster = core.findViewById(TalkInfo.ID_LIST);
        if (roster != null) {
            // The roster is hidden before the base class opens the floating window.
            roster.setVisibility(View.GONE);
        }
        super.openShrink();
    }

    @Override
    protected void onWithShrink(JsonModal data)
    {
        super.onWithShrink(data);
        // Restores the state saved by onOpenShrink. Each asModal that finds an entry is followed
        // by pop before the next key is read; videoPeers is not carried over.
        if (data.exist("localStreamUrl")) {
            localStreamUrl = data.optString("localStreamUrl");
        }
        if (data.asModal("streams") != null) {
            streams = (HashMap) data.toMap(String.class);
            data.pop();
        }
        if (data.asModal("audioPeers") != null) {
            audioPeers = (HashMap) data.toMap(String.class);
            data.pop();
        }
        if (data.asModal("subStreams") != null) {
            subStreams = (List) data.toList(String.class);
            data.pop();
        }
        startStats();
    }

    @Override
    protected void onOpenShrink(JsonModal data)
    {
        if (localStreamUrl != null) {
            // localStreamUrl is saved only when set, while the maps are always written. Stats stop
            // before the base class hands over to the floating window.
            data.put("localStreamUrl", localStreamUrl);
        }
        data.put("streams", streams);
        data.put("audioPeers", audioPeers);
        data.put("subStreams", subStreams);
        stopStats();
        super.onOpenShrink(data);
    }

    @Override
    protected void restoreFromShrink()
    {
        // Rebinds the RTC wrapper and callbacks back to this presenter before any stream handling
        // resumes.
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.shrinks(null);
        rtcThird.bind(this);
        isShrink = false;
        // For video calls with an existing local stream, capture resumes and the local renderer is
        // attached again.
        if (!isAudio) {
            MediaStream mediaStream = RtcUtil.getLocalMediaStream();
            if (mediaStream != null) {
                RtcUtil.onResume();
                onLocalStream(mediaStream);
            }
        }
        // An unanswered call regains audio focus and restarts the ringing alert; an answered one
        // reopens video for the current page, which needs gridAuxi.
        if (!isAnswered) {
            OneRtc.requestAudioFocus(rtcThird);
            startCallAlert();
        }
        else {
            onMoveColumn(gridAuxi.getColIndex());
        }
    }

    @Override
    protected boolean newShrinkWindow(JsonModal data)
    {
        return RtcUtil.shrinksLive(rtcThird, data);
    }

    @Override
    protected boolean withShrink(JsonModal data)
    {
        if (isShrink) {
            msgId = 4;
            // Missing "isAnswered" counts as answered. The elapsed timer is rebuilt from the start
            // time: millis 60000 ms ago gives a timeCount of 60.
            isAnswered = data.optBoolean("isAnswered", true);
            if (isAnswered) {
                long millis = data.optLong("millis");
                timeCount = (System.currentTimeMillis() - millis) / 1000;
            }
            onWithShrink(data);
        }
        return isShrink;
    }

    protected void reorderRoster(final String[] uidArray)
    {
        // A single participant has nothing to reorder.
        if (talkInfos.size() == 1) return;
        // Non-null input is an array of stream URLs and is skipped if identical to the last one.
        // Null input reapplies userNowSubsidOrders and is skipped when none was saved.
        if (uidArray != null && userRawStreamOrders != null && Arrays.equals(uidArray, userRawStreamOrders)) {
            return;
        }
        else if (uidArray == null && userNowSubsidOrders == null) {
            return;
        }
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                ArrayList<TalkInfo> changeOrder = new ArrayList<>();
                if (uidArray != null) {
                    TalkInfo model;
                    for (int i = 0; i < uidArray.length; i++) {
                        // Our own URL maps to the local model; every other URL is matched by a
                        // linear search over streams.
                        if (uidArray[i].equals(localStreamUrl) && (model = getLocalTalk()) != null) {
                            changeOrder.add(model);
                        }
                        else {
                            for (String key : streams.keySet()) {
                                if (streams.get(key).equals(uidArray[i])) {
                                    model = getRemoteTalk(key);
                                    if (model != null) {
                                        changeOrder.add(model);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    for (int i = 0; i < userNowSubsidOrders.length; i++) {
                        if (userNowSubsidOrders[i] == null) {
                            TalkInfo ti = getLocalTalk();
                            if (talkInfos.contains(ti)) {
                                changeOrder.add(ti);
                            }
                        }
                        else {
                            TalkInfo ti = getRemoteTalk(userNowSubsidOrders[i]);
                            if (ti != null) {
                                changeOrder.add(ti);
                            }
                        }
                    }
                }
                String[] sidOrders = new String[changeOrder.size()];
                for (int i = 0; i < changeOrder.size(); i++) {
                    sidOrders[i] = changeOrder.get(i).subsid;
                }
                // Stops when the resulting subsid order equals the current one.
                if (userNowSubsidOrders != null && Arrays.equals(sidOrders, userNowSubsidOrders)) {
                    return;
                }
                // Swap-based placement: position i receives its target model from wherever it
                // sits. [L,A,B] with order [L,B,A] swaps at i=1 and then finds A already at 2.
                for (int i = 0; i < changeOrder.size(); i++) {
                    int oldIndex = talkInfos.indexOf(changeOrder.get(i));
                    if (oldIndex == -1) continue;
                    if (i != oldIndex) {
                        core.log.d("roster reorder: " + oldIndex + " -> " + i, Logger.LEVEL_INFO);
                        TalkInfo oldInfo = talkInfos.get(oldIndex);
                        TalkInfo newInfo = talkInfos.get(i);
                        talkInfos.set(i, oldInfo);
                        talkInfos.set(oldIndex, newInfo);
                        // The lock index follows the locked participant to its new position.
                        if (i == gridAuxi.getLockGrid()) {
                            gridAuxi.setLockGrid(oldIndex);
                        }
                        else if (oldIndex == gridAuxi.getLockGrid()) {
                            gridAuxi.setLockGrid(i);
                        }
                        reorderLayout(oldInfo, newInfo);
                    }
                }
                userNowSubsidOrders = sidOrders;
                if (uidArray != null) {
                    userRawStreamOrders = uidArray;
                    // Only URL-driven reorders of an answered call refresh the page's video peers.
                    if (isAnswered) {
                        if (gridAuxi == null) {
                            return;
                        }
                        onMoveColumn(gridAuxi.getColIndex());
                    }
                }
            }
        }, 5000L);
    }

    protected void reorderLayout(TalkInfo oldInfo, TalkInfo newInfo)
    {
        int oXp = oldInfo.xp;
        int oYp = oldInfo.yp;
        int oWp = oldInfo.wp;
        int oHp = oldInfo.hp;
        // reset model
        oldInfo.xp = newInfo.xp;
        oldInfo.yp = newInfo.yp;
        oldInfo.wp = newInfo.wp;
        oldInfo.hp = newInfo.hp;
        newInfo.xp = oXp;
        newInfo.yp = oYp;
        newInfo.wp = oWp;
        newInfo.hp = oHp;
        // Swaps the stored geometry and applies it. A tile in full screen keeps its original
        // params in its tag, so those saved params are updated instead and restoring full screen
        // lands at the new slot.
        if (oldInfo.cb != null) {
            View child = (View) oldInfo.cb;
            Object lp = child.getTag();
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) (lp != null ? lp : child.getLayoutParams());
            layoutParams.leftMargin = oldInfo.xp;
            layoutParams.topMargin = oldInfo.yp;
            layoutParams.width = oldInfo.wp;
            layoutParams.height = oldInfo.hp;
            if (lp == null) {
                child.setLayoutParams(layoutParams);
            }
        }
        if (newInfo.cb != null) {
            View child = (View) newInfo.cb;
            Object lp = child.getTag();
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) (lp != null ? lp : child.getLayoutParams());
            layoutParams.leftMargin = newInfo.xp;
            layoutParams.topMargin = newInfo.yp;
            layoutParams.width = newInfo.wp;
            layoutParams.height = newInfo.hp;
            if (lp == null) {
                child.setLayoutParams(layoutParams);
            }
        }
        // Without a tile view only the geometry is swapped. Otherwise oldInfo's tile is assumed
        // attached.
        if (newInfo.hd == null) return;
        ViewGroup oldRoster = (ViewGroup) oldInfo.hd.getParent();
        ViewGroup newRoster = (ViewGroup) newInfo.hd.getParent();
        if (newRoster == null) return;
        int oldIndex = oldRoster.indexOfChild(oldInfo.hd);
        int newIndex = newRoster.indexOfChild(newInfo.hd);
        // In a shared row the higher index is removed first so the lower index stays valid.
        // Swapping X(0) and Z(2) in [X,Y,Z] gives [Y], then [Z,Y], then [Z,Y,X].
        if (oldRoster == newRoster) { //同行
            if (newIndex < oldIndex) {
                oldRoster.removeViewAt(oldIndex);
                newRoster.removeViewAt(newIndex);
                newRoster.addView(oldInfo.hd, newIndex);
                oldRoster.addView(newInfo.hd, oldIndex);
            }
            else {
                newRoster.removeViewAt(newIndex);
                oldRoster.removeViewAt(oldIndex);
                oldRoster.addView(newInfo.hd, oldIndex);
                newRoster.addView(oldInfo.hd, newIndex);
            }
        }
        else {
            oldRoster.removeViewAt(oldIndex);
            newRoster.removeViewAt(newIndex);
            newRoster.addView(oldInfo.hd, newIndex);
            oldRoster.addView(newInfo.hd, oldIndex);
        }
    }

    protected void removeRosterOnUi(final TalkInfo model)
    {
        // Runs after 2 s and only if the model is still listed, which lets a quickly returning
        // stream keep its tile.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (model != null && talkInfos.contains(model)) {
                    removeRoster(model);
                }
            }
        }, 2000);
    }

    protected void removeRoster(TalkInfo model)
    {
        if (main.isFinishing()) return;
        // The local user is always removed; a remote one only when its stream is gone from streams
        // by now.
        if (model.subsid == null || !streams.containsKey(getSubSid(model.subsid))) {
            removeAudioTalk(model.uid);
            int oldIndex = talkInfos.lastIndexOf(model);
            if (oldIndex == -1) {
                return;
            }
            int lastIndex = talkInfos.size() - 1;
            // The leaving model is swapped with the last so talkInfos stays contiguous and only
            // the last slot is dropped. The lock index and both tile positions move with the swap.
            if (oldIndex < lastIndex) {
                TalkInfo lastInfo = talkInfos.get(lastIndex);
                talkInfos.set(lastIndex, model);
                talkInfos.set(oldIndex, lastInfo);
                if (lastIndex == gridAuxi.getLockGrid()) {
                    gridAuxi.setLockGrid(oldIndex);
                }
                else if (oldIndex == gridAuxi.getLockGrid()) {
                    gridAuxi.setLockGrid(lastIndex);
                }
                reorderLayout(model, lastInfo);
            }
            talkInfos.remove(lastIndex);

            if (model.hd == null) return;
            ((ViewGroup) model.hd.getParent()).removeView(model.hd);

            LinearLayout rosterLayout = (LinearLayout) core.findViewById(TalkInfo.ID_LIST);
            LinearLayout rosterItem = (LinearLayout) rosterLayout.getChildAt(0);
            int columnCount = rosterItem.getChildCount();
            gridAuxi.setColCount(columnCount);
            gridAuxi.updateLayout();
            if (!talkInfos.isEmpty()) {
                gridAuxi.updatePointerCount();
            }
            onMoveColumn(gridAuxi.getColIndex());
            reorderRoster(null);
        }
    }

    private void removeAudioTalk(String uid)
    {
        if (talkAudios != null) talkAudios.remove(uid);
    }

    protected void changeResolution(int value)
    {
        // After the play layer changes, each video peer on the current page is recreated so it
        // uses the new layer.
        OneRtc.setPlayLayer(rtcThird, value);
        if (talkGrid == null) return;
        String peerId;
        for (String s : talkGrid) {
            if (s == null) continue;
            peerId = getPeerId(TYPE_VIDEO, s, s);
            removePeer(peerId);
            createPeer(peerId);
        }
    }

    @Override
    protected void autoFullTalk(final TalkInfo ti)
    {
        if (!isAutoFullTalk()) {
            return;
        }
        final View ll = core.findViewById(TalkInfo.ID_LIST);
        // An INVISIBLE roster means some tile is already full screen, so no auto-expand happens.
        if (ll == null || ll.getVisibility() == View.INVISIBLE) {
            return;
        }
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Rechecked after the 1 s delay because the activity, full-screen state or tile
                // may have changed meanwhile.
                if (main.isFinishing()) {
                    return;
                }
                if (ll.getVisibility() == View.INVISIBLE) {
                    return;
                }
                if (ti.audio) {
                    return;
                }
                if (!(ti.cb instanceof View)) {
                    return;
                }
                int grid = talkInfos.indexOf(ti);
                showFullView(ti, grid);
            }
        }, 1000);
    }

    @Override
    protected void hideDelayIfFull(final View cv)
    {
        final View ll = core.findViewById(TalkInfo.ID_LIST);
        // Only while a tile is full screen: the given view is hidden after 300 ms if that is still
        // true.
        if (ll != null && ll.getVisibility() == View.INVISIBLE) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (main.isFinishing()) {
                        return;
                    }
                    if (ll.getVisibility() == View.INVISIBLE) {
                        cv.setVisibility(View.INVISIBLE);
                    }
                }
            }, 300);
        }
    }

    protected void unlockGrid()
    {
        // Undoes every flag showFullView sets and recomputes the clip.
        gridAuxi.setLockSlide(false);
        gridAuxi.setLockGrid(-1);
        gridAuxi.setPointerVisible(true);
        gridAuxi.updateClip();
    }

    protected void updateFullTalk(final View view)
    {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // A null tag means the view is no longer in full screen, so nothing is resized.
                if (view.getTag() == null) {
                    return;
                }
                else if (VideoRendererGui.getInstance() == null) {
                    return;
                }
                int[] destVideoSize;
                Object fullTalk = getLocalTalk().cb;
                FrameLayout.LayoutParams layoutParams;
                RendererCommon.ScalingType scalingType;
                if (fullTalk != view) {
                    // A remote view defaults to its measured size; a recorded video size for the
                    // same participant overrides it.
                    destVideoSize = new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
                    for (TalkInfo ti : talkInfos) {
                        if (ti.cb != view) continue;
                        if (recordScale.containsKey(ti.uid)) {
                            destVideoSize = recordScale.get(ti.uid);
                        }
                        break;
                    }
                    // Landscape fills with wide video and fits tall video; portrait does the
                    // opposite; an unknown size always fits. A 1280×720 video fills in landscape
                    // and fits in portrait.
                    if (gridAuxi.isPageLandscape()) {
                        layoutParams =
                                new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, gridAuxi.getPageWidth(), 1);
                        // Centres the landscape frame by shifting left half the excess of the
                        // roster width over the screen width: 1440 against 1280 moves it 80.
                        layoutParams.leftMargin -=
                                (gridAuxi.getView().getMeasuredWidth() -
                                        main.getScreenWidth()) / 2;
                        if (destVideoSize[0] == -1 && destVideoSize[1] == -1) {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                        }
                        else {
                            scalingType = destVideoSize[0] >= destVideoSize[1] ?
                                    RendererCommon.ScalingType.SCALE_ASPECT_FILL :
                                    RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                        }
                    }
                    else {
                        layoutParams =
                                new FrameLayout.LayoutParams(
                                        gridAuxi.getPageWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                        if (destVideoSize[0] == -1 && destVideoSize[1] == -1) {
                            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                        }
                        else {
                            scalingType = destVideoSize[0] >= destVideoSize[1] ?
                                    RendererCommon.ScalingType.SCALE_ASPECT_FIT :
                                    RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                        }
                    }
                    layoutParams.leftMargin += gridAuxi.getPageOffset();
                    VideoRendererGui.update(
                            (VideoRenderer.Callbacks) view,
                            layoutParams,
                            scalingType,
                            false
                    );
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // The local view fills across the page's longer side in landscape and its
                    // shorter side in portrait, offset to the current page.
                    int pageSize = gridAuxi.isPageLandscape() ?
                            gridAuxi.getPageHeight() : gridAuxi.getPageWidth();
                    layoutParams =
                            new FrameLayout.LayoutParams(
                                    pageSize, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                            );
                    layoutParams.leftMargin = gridAuxi.getPageOffset();
                    VideoRendererGui.update(
                            (VideoRenderer.Callbacks) view,
                            layoutParams,
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                            false
                    );
                }
                gridAuxi.setVideoSize(0, 0);
            }
        });
    }

    protected void showFullView(TalkInfo ti, int grid)
    {
        // Called while not full screen, so the toggle in showFullTalk expands it. The view with id
        // 103, if present, is moved to the top and the grid is locked to this slot.
        View fullTalk = (View) ti.cb;
        if (fullTalk == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) fullTalk.getParent();
        showFullTalk(parent, fullTalk, ti.subsid == null);
        View pointer_layout = parent.findViewById(103);
        if (pointer_layout != null) {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) pointer_layout.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            pointer_layout.setLayoutParams(layoutParams);
        }
        gridAuxi.setLockSlide(true);
        gridAuxi.setLockGrid(grid);
        gridAuxi.setPointerVisible(false);
        gridAuxi.updateClip();
    }

    @Override
    protected void showFullTalk(ViewGroup parent, View view, boolean localVideo)
    {
        FrameLayout.LayoutParams layoutParams;
        Object lp = view.getTag();
        RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
        // showFullTalk works as a toggle keyed on the view's tag. The tag must be set before
        // updateFullTalk, because its posted task returns early on a null tag; the original params
        // are saved there for the restore.
        if (lp == null) {
            view.setTag(view.getLayoutParams());
            updateFullTalk(view);
            //隐藏其它视图
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                View child = parent.getChildAt(i);
                if (child == view) continue;
                child.setVisibility(View.INVISIBLE);
            }
            View roster = core.findViewById(TalkInfo.ID_LIST);
            if (roster != null) {
                roster.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // Restores the saved params with aspect-fill, clears the tag and shows the siblings
            // and roster again.
            layoutParams = (FrameLayout.LayoutParams) lp;
            view.setTag(null);
            VideoRendererGui.update(
                    (VideoRenderer.Callbacks) view,
                    layoutParams,
                    scalingType,
                    false
            );
            //恢复其它视图
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                View child = parent.getChildAt(i);
                if (child == view) continue;
                child.setVisibility(View.VISIBLE);
            }
            View roster = core.findViewById(TalkInfo.ID_LIST);
            if (roster != null) {
                roster.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void hideFullView(TalkInfo ti)
    {
        View fullTalk = (View) ti.cb;
        if (fullTalk == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) fullTalk.getParent();
        // The same toggle shrinks the view back. The view with id 103 goes to the bottom; the grid
        // lock is left for callers to clear with unlockGrid.
        showFullTalk(parent, fullTalk, ti.subsid == null);
        View pointer_layout = parent.findViewById(103);
        if (pointer_layout != null) {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) pointer_layout.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
            pointer_layout.setLayoutParams(layoutParams);
        }
    }

    public void switchCamera()
    {
        // The mirror flag flips even with no local renderer and is then reapplied to the local
        // view with its current params.
        isMirror = !isMirror;
        TalkInfo model = getLocalTalk();
        if (model != null && model.cb != null) {
            VideoRendererGui.update(
                    (VideoRenderer.Callbacks) model.cb,
                    (FrameLayout.LayoutParams) ((View) model.cb).getLayoutParams(),
                    RendererCommon.ScalingType.SCALE_ASPECT_FILL,
                    isMirror
            );
        }
    }

    protected void toggleHead(final View hd, final boolean enable)
    {
        toggleHead(hd, enable, 0);
    }

    protected void toggleHead(final View hd, final boolean enable, long delay)
    {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (hd == null) return;
                // Tiles start INVISIBLE, so disabling the head also makes the tile visible for the
                // first time.
                if (!enable) {
                    if (hd.getVisibility() == View.INVISIBLE) {
                        hd.setVisibility(View.VISIBLE);
                    }
                }
                hd.setBackgroundColor(enable ? Color.BLACK : Color.TRANSPARENT);
                int subid = 101;
                View back_view = hd.findViewById(subid);
                back_view.setVisibility(enable ? View.VISIBLE : View.GONE);
                // The avatar is the last child only off API 24, matching how tiles are built; its
                // alpha follows the background, so dimmed tiles stay dimmed.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) { //24
                    ViewGroup grp = (ViewGroup) hd;
                    //头像处理
                    View head = grp.getChildAt(grp.getChildCount() - 1);
                    head.setVisibility(enable ? View.VISIBLE : View.GONE);
                    if (enable) {
                        head.setAlpha(back_view.getAlpha());
                    }
                }
            }
        }, delay);
    }

    /**
     * 对图片副本进行高斯模糊
     */
    protected Bitmap rsBlur(Context ctx, Bitmap view, int blur)
    {
        // The blur runs on a mutable copy, so the original bitmap is left unchanged and the copy
        // is returned.
        Bitmap inputBmp = view.copy(view.getConfig(), true);
        Canvas canvas = new Canvas(inputBmp);
        canvas.drawBitmap(view, 0, 0, null);
        //创建RenderScript
        RenderScript renderScript = RenderScript.create(ctx);
        //创建需要的Allocation，将bitmap作为Allocation对象内容
        Allocation blurInput = Allocation.createFromBitmap(renderScript, inputBmp);
        //创建经过处理后输出的Allocation
        Allocation blurOutput = Allocation.createTyped(
                renderScript, blurInput.getType()
        );
        //创建ScriptIntrinsicBlur
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(
                renderScript, Element.U8_4(renderScript)
        );
        //设置作为输入的支持
        blurScript.setInput(blurInput);
        //模糊半径 0<radius<=25
        blurScript.setRadius(blur);
        //进行处理，将最后的经过处理的数据输出至blurOutput中
        blurScript.forEach(blurOutput);
        //结果复制至图片
        blurOutput.copyTo(inputBmp);
        //销毁
        renderScript.destroy();
        return inputBmp;
    }

    protected void stopStats()
    {
        // Only switches gathering off if it is on.
        if (mStats != null && mStats.isGatherInfo()) {
            mStats.setGatherInfo(false);
        }
    }

    protected void startStats()
    {
        if (mStats == null) {
            // Uses the stats object from OneRtc when there is one, otherwise a local one
            // configured with mode 2 and range 1.
            mStats = OneRtc.getStats(rtcThird);
            if (mStats == null) {
                mStats = new RtcStats(0);
                mStats.setMode(2);
                mStats.setRange(1);
            }
        }
        // Gathering turns on after 2 s. The flag stays false until then, so a second call within
        // that window posts another task that sets the same flag.
        if (!mStats.isGatherInfo()) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    mStats.setGatherInfo(true);
                }
            }, 2000);
        }
    }

    /**
     * Flipped by switchCamera and reset from RtcUtil's front-camera default in createRender.
     */
    protected boolean isMirror;    // 是否镜像
    protected boolean isReconnecting;
    protected long lastLayoutMS;

    @Override
    protected String getThirdClass()
    {
        // A fully qualified class name given as a string, so moving or renaming OneRtc requires
        // updating it here.
        return "com.elleno.onetalk.util.OneRtc";
    }

}
