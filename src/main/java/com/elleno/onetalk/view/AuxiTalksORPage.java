/*
 * Runs a multi-party call screen: participant tiles sit in 2x2 pages on a sliding grid, and remote
 * audio and video are subscribed through OneRtc. onStatusOfStream fills streams (subsid to stream
 * URL) and adds or drops tiles. audioPeers and videoPeers record which URLs have live peers, and
 * createPeer refuses any peer whose URL no longer matches streams. onMoveColumn debounces page
 * changes into onSwitchVideo, which subscribes video only for visible tiles, while showFullView
 * and hideFullView lock one tile full screen. Peer ids join a two-character type prefix, a stream
 * URL and an optional "@subsid" suffix, and onOpenShrink and onWithShrink carry these maps across
 * the floating window.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AvatarLoader;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.GridSlideAuxi;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.ProgressAnimation;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.RtcWrapper;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.YuvImageRenderer;

/**
 * Implements presenter, lifecycle, click, RTC-event and grid-gesture interfaces at once, so its
 * entry points are scattered: stream callbacks (onAddRemoteStream, onRemoveRemoteStream, the
 * onStatusOf* overrides), page messages (onMessage), taps (onClick) and GridSlideAuxi gestures
 * (onClickGrid, onMoveColumn, onScale, onScroll). Several of them post their view work through
 * TaskDispatcher rather than touching views directly.
 */
public class AuxiTalksORPage extends TalkMultipl3Presenter implements AuxiPort, AuxiPost, PageLifecycle, Runnable, RtcLayout, View.OnClickListener, RtcEvent.Callback, GridSlideAuxi.Callback {
    /**
     * Cap on simultaneous audio peers. makeMeeting, onStatusOfStream and the roster-order status
     * 2000 stop adding audio peers once audioPeers holds this many entries, and status 2000 also
     * uses it to limit userLayouts.
     */
    private static final int MAX_AUDIO = 20;
    /**
     * Peer-id prefixes for the local push peer, an audio subscription and a video subscription.
     * All three are two characters long, which getStreamUrl relies on when it strips
     * TYPE_VIDEO.length() characters from any peer id, so a new prefix has to keep that length.
     */
    protected static final String TYPE_PUSH = "p:";
    protected static final String TYPE_AUDIO = "a:";
    protected static final String TYPE_VIDEO = "v:";
    /**
     * Stream URLs in the order last announced by status 2000; onTalkTimerLoop feeds them to
     * reorderRoster every 8 seconds while no tile is locked full screen.
     */
    private String[] adjustLayout;

    /**
     * Screen-share helper. toggleShareView creates it, onLoad takes it over from OneRtc when the
     * page returns from the shrink window in mode 2, and onRemoveOthers parks it there again.
     */
    private CameraCombiner cameraCombiner;
    /**
     * True between the open_drawpad and close_drawpad messages. While set, onSwitchVideo and
     * onMoveColumn do nothing, onAddRemoteStream drops incoming video peers and onUpdate only
     * records the mode flag.
     */
    private boolean isOpeningDrawpad;
    private TextView mTvStats;
    private RtcStats mStats;
    /**
     * Whether the local camera was on when screen sharing started. onMessage uses it to decide
     * what to restore when sharing stops, and it is saved to and read from the shared
     * "camera_status" value across a shrink.
     */
    private boolean mCamStatus;
    /**
     * Last raw stream-URL order that reorderRoster applied, used to skip an identical repeat;
     * addTalkUser clears it when its recomputed order equals it, so that call is not skipped.
     */
    private String[] userRawStreamOrders;
    /**
     * Subsids in the order reorderRoster last placed them at talkInfos positions 1, 2 and so on;
     * reorderRoster(null) replays this order after the roster changes.
     */
    private String[] userNowSubsidOrders;
    /**
     * Time of the last periodic roster reorder in onTalkTimerLoop, in milliseconds.
     */
    private long lastLayoutMS;
    /**
     * Pending onSwitchVideo call posted by onMoveColumn, kept so that a newer page move can cancel
     * it before it runs.
     */
    private Runnable delaySlideTask;

    /**
     * Tiles per grid page, laid out two by two. Tile positions, onClickGrid and onSwitchVideo all
     * divide tile indexes by this value to find the page.
     */
    private int gridCount = 4;
    /**
     * Subsids whose video is subscribed for the current grid page, one slot per tile with null for
     * an empty slot; onSwitchVideo diffs the next page against it.
     */
    private String[] talkGrid = null;
    protected GridSlideAuxi gridAuxi = null;
    /**
     * Set when the local user starts audio-only; isAudioTalk returns it for any member without a
     * mode recorded by onUpdate.
     */
    private boolean initAudio;

    /**
     * Keyed by subsid and valued by stream URL: streams holds every known remote stream,
     * audioPeers and videoPeers the subset that currently has an audio or video peer.
     * onRemoveOldTalkNotEmpty and onStatusOfStream pair removals from streams with removals from
     * the other two, because createPeer and onAddRemoteStream check URLs against all three.
     */
    private HashMap<String, String> audioPeers = new HashMap<>();
    private HashMap<String, String> videoPeers = new HashMap<>();
    private HashMap<String, String> streams = new HashMap<>();
    /**
     * Members invited or ringing but not yet joined, keyed by uid or subsid. isTalkEmpty keeps the
     * call open while any remain, and openSelectNewTalk passes the entries whose value is true to
     * the member picker.
     */
    private HashMap<String, Boolean> talkInits = new HashMap<>();
    /**
     * Screen-share stream URLs (those ending in "1") in arrival order. orderRaw moves them to the
     * front of any raw order, so shares take the first grid positions after the local tile.
     */
    private List<String> subStreams;
    private boolean isMirror;
    private String localStreamUrl;
    /**
     * Time of the last weak-network toast from onReconnectPeer, which shows at most one such toast
     * per 8 seconds.
     */
    private long reconnectTimestamps;
    /**
     * Set when the push peer's stream is removed; the next onAddRemoteStream resends the local
     * audio mode and mute state, then clears it.
     */
    private boolean isReconnecting;
    /**
     * Subsids matching the latest status-2000 roster, capped at MAX_AUDIO, used to decide which
     * audio peers to keep when streams reach the cap.
     */
    private List<String> userLayouts;

    /**
     * Peer id to timestamp map fetched lazily from OneRtc. checkAnswerPeer recycles peers whose
     * entry is 25 seconds old or more, and onRemoveRemoteStream drops the entry of a removed peer.
     */
    private Map<String, Long> answerPeers;
    /**
     * createPeer refuses a video peer for a member whose uid is listed here. Status 1026 with
     * reason 19 adds entries, and removeRoster prunes them.
     */
    private List<String> mOnlyAudioList;
    /**
     * Microphone states reported by status 1023 for members that have no tile yet; the tile
     * builders apply and remove the entry when the tile is created.
     */
    private Map<String, Boolean> muteMap;

    /**
     * True until autoFullTalk first opens a remote video full screen; it also gates the
     * crowded-call auto-mute in onInitVideoBottom, and restoreFromShrink clears it.
     */
    private boolean isFirstAnswer = true;
    /**
     * Requested quality from the "hd" load option. -1 means use RtcUtil.RTC_VIDEO; bindCallback
     * maps 0, 1 and any other value to capture levels 0, 3 and 4.
     */
    protected int resolution = -1;
    private long soundReportMs;
    private String meetingNum;
    private String meetingPassword;
    /**
     * Load option "scene". Value 1 selects the layout built by initAITalkView, keeps the local
     * tile full screen and turns hideFullView into a no-op.
     */
    private int scene = 0;
    /**
     * Timer tick at which rtc_statistics reporting was opened or last posted. -1 means closed, and
     * onStatusOfReport then only updates the volume bars.
     */
    private long statsTimerCount = -1L;

    public AuxiTalksORPage() {
        muteMap = new HashMap<>();
    }

    /**
     * Restores from the shrink window when withShrink succeeds: the parked CameraCombiner is taken
     * from OneRtc and, when still sharing (mode 2), re-pointed at this page with the saved camera
     * state, default true. Otherwise the call is rendered fresh, the extra invitees are trimmed
     * from talkInfos so only the local entry remains, and their tiles come back later as stream
     * status arrives.
     */
    @Override
    public View onLoad(Object arg, int width, int height, JsonModal data) {
        this.init(arg, width, height, data);
        this.withSession(data);
        if (this.withShrink(data)) {
            // The combiner is taken out and the slot in OneRtc cleared, so only this page holds it
            // until onRemoveOthers parks it again on the next shrink.
            if ((this.cameraCombiner = OneRtc.getCameraCombiner(rtcThird)) != null) {
                OneRtc.setCameraCombiner(rtcThird, null);
                if (cameraCombiner.getMode() == 2) {
                    cameraCombiner.setPresenter(this);
                    mCamStatus = (boolean) main.getShared("camera_status", true);
                }
            }
            return core;
        }
        this.renderSynOrCall(data);
        if (this.isSyn) {
            View btnAdd = core.findViewById(R.id.iv_add);
            btnAdd.setVisibility(View.GONE);
        }
        // For a fresh session only the local entry at index 0 survives; remote entries are rebuilt
        // as tiles from stream status. In meeting mode 0, members that already have a subsid are
        // first remembered in talkInits, so isTalkEmpty still counts them as pending.
        if (session != null && talkInfos.size() > 1) {
            if (this.meeting == 0) {
                for (int i = 1; i < talkInfos.size(); i++) {
                    TalkInfo ti = talkInfos.get(i);
                    if (ti.subsid != null) talkInits.put(ti.uid, true);
                }
            }
            talkInfos.subList(1, talkInfos.size()).clear();
        }
        // Only set when the option is present, so resolution otherwise stays -1 and bindCallback
        // uses the default quality.
        if (data.exist("hd")) {
            resolution = data.optInt("hd");
        }
        createThrid(data);
        return core;
    }

    /**
     * For scene 1 the add button is hidden and the shrink button gets its own icon at a 24 by 24
     * scaled size with a 12 scaled top margin; every other scene keeps the base layout unchanged.
     */
    @Override
    protected void init(Object arg, int width, int height, JsonModal data) {
        super.init(arg, width, height, data);
        scene = data.optInt("scene", 0);
        if (scene == 1) {
            View btnAdd = core.findViewById(R.id.iv_add);
            if (btnAdd != null) btnAdd.setVisibility(View.GONE);
            ImageView btnShrink = (ImageView) core.findViewById(R.id.iv_shrink);
            btnShrink.setImageResource(R.drawable.talk_ai_shrink);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btnShrink.getLayoutParams();
            lp.width = core.getScaledSize(24);
            lp.height = lp.width;
            lp.topMargin = core.getScaledSize(12);
            btnShrink.setLayoutParams(lp);
        }
    }

    /**
     * Builds the tile grid from scratch. pj stacks two horizontal rows, and tiles fill them in
     * pairs: two in the top row, two in the bottom row, then back to the top, so each run of four
     * forms a 2x2 page and pages extend sideways. Each tile's position on the page strip goes into
     * xp/yp and its size into wp/hp; the grid is then wrapped with a GridSlideAuxi touch handler
     * and a page pointer.
     */
    @Override
    protected void showTalkUsers() {
        if (talkInfos == null || talkInfos.size() <= 0) return;
        bitmapCache = new BitmapCache();
        final int len = talkInfos.size();
        int cols = 2;
        LinearLayout[] rowV = new LinearLayout[2];
        // The tile edge is half the shorter side of core; before layout core reports 0, so the
        // fitted size from main is used instead.
        int lineW = Math.min(core.getWidth(), core.getHeight());
        if (lineW == 0) lineW = Math.min(main.getFitsWidth(), main.getFitsHeight());
        int cw = lineW / cols;
        LinearLayout pj = new LinearLayout(main);
        pj.setOrientation(LinearLayout.VERTICAL);
        pj.setId(TalkInfo.ID_LIST);
        // ri counts rows placed; ri % cols alternates between the two row views, and the inner
        // loop places up to cols tiles into that row before switching to the other.
        for (int i = 0, ri = 0; i < len; ri++) {
            int crs = ri % cols;
            LinearLayout lp = rowV[crs];
            if (lp == null) lp = new LinearLayout(main);
            for (int j = 0; i < len && j < cols; i++, j++) {
                TalkInfo ti = talkInfos.get(i);
                FrameLayout cv = new FrameLayout(main);
                cv.setBackgroundColor(Color.BLACK);
                cv.setId(i + 1);
                ImageView ivHd = new ImageView(main);
                ivHd.setId(TalkInfo.ID_HEAD);
                cv.addView(ivHd, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                addUserName(cv, ti);
                ImageView ivHand = new ImageView(main);
                ivHand.setId(TalkInfo.ID_STATUS);
                FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
                hlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                hlp.rightMargin = core.getScaledSize(10);
                hlp.bottomMargin = core.getScaledSize(10);
                cv.addView(ivHand, hlp);
                // Remote tiles start with a dimmed head and a hidden status icon; later calls such
                // as onAddRemoteStream and toggleHead change them once their stream arrives.
                if (i > 0) {
                    ivHd.setAlpha(0.2f);
                    ivHand.setVisibility(View.INVISIBLE);
                }
                FrameLayout flMic = new FrameLayout(cv.getContext());
                flMic.setId(TalkInfo.ID_MUTE);
                ImageView ivMic = new ImageView(flMic.getContext());
                // A mute state reported before this tile existed is applied here and removed from
                // muteMap. containsKey guards the unboxing of remove's result, which would be null
                // for a missing key.
                boolean mics = muteMap.containsKey(ti.uid) && muteMap.remove(ti.uid);
                if (mics) {
                    ivMic.setImageResource(R.drawable.live_mic_mute);
                    ivMic.setColorFilter(Color.RED);
                } else {
                    ivMic.setImageResource(R.drawable.live_mic);
                    ivMic.setColorFilter(Color.WHITE);
                }
                int hs = core.getScaledSize(16);
                hlp = new FrameLayout.LayoutParams(hs, hs);
                hlp.leftMargin = core.getScaledSize(10);
                hlp.bottomMargin = core.getScaledSize(8);
                flMic.addView(ivMic, hlp);
                // flMic's child order matters: the mic icon is child 0 and this progress bar child
                // 1, and updateAudioLevel, onUpdateMute and status 1023 fetch them by index. The
                // ProgressAnimation kept in the tag animates volume changes over 300 ms.
                ProgressBar progressBar = new ProgressBar(flMic.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                ProgressAnimation animation = new ProgressAnimation(progressBar);
                animation.setDuration(300);
                progressBar.setTag(animation);
                progressBar.setMax(100);
                progressBar.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
                progressBar.setVisibility(ti != null && ti.mute ? View.INVISIBLE : View.VISIBLE);
                FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(hs, hs);
                vlp.leftMargin = core.getScaledSize(10);
                flMic.addView(progressBar, vlp);
                cv.addView(flMic, new FrameLayout.LayoutParams(core.getScaledSize(36), core.getScaledSize(22), Gravity.LEFT | Gravity.BOTTOM));

                ti.hd = cv;
                // Example with lineW 1080 and cw 540: tile i 5 sits on page 5 / 4 = 1 in column j
                // 1, so xp = 1080 + 540 = 1620, and yp = (5 % 4) / 2 * 540 = 0, the top row of
                // that page.
                ti.xp = i / gridCount * lineW + j * cw;
                ti.yp = i % gridCount / cols * cw;
                ti.wp = cw;
                ti.hp = cw;
                final ImageView finalIvHd = ivHd;
                // The small centred avatar is added as the tile's last child; toggleHead and
                // onAddRemoteStream reach it as the last child, so nothing may be added to cv
                // after it.
                final ImageView finalIvSmall = new ImageView(main);
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) { // API 24 shows the plain avatar without blur
                    finalIvSmall.setAlpha(0.2f);
                    cv.addView(finalIvSmall, new FrameLayout.LayoutParams(cw / 3, cw / 3, Gravity.CENTER));
                }

                // AvatarLoader loads through the bitmap cache, recreated on demand if it was
                // cleared, and delivers the image later. The callback does nothing once the
                // activity is finishing; otherwise it puts the plain avatar into the head on API
                // 24, or a blurred background plus the small sharp copy elsewhere.
                Bitmap defaultAvatar = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
                AvatarLoader.load(ti.uid, defaultAvatar, new AvatarLoader.Callback<Bitmap>() {
                    @Override
                    public Bitmap onLoadImage(String uid) {
                        if (bitmapCache == null)
                            bitmapCache = new BitmapCache();
                        return bitmapCache.getAvatar(uid, true, 1);
                    }

                    @Override
                    public void onAvailableImage(Bitmap avatar) {
                        if (main.isFinishing() || avatar == null)
                            return;
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                            finalIvHd.setImageBitmap(avatar);
                        } else {
                            finalIvSmall.setImageBitmap(avatar);
                            finalIvHd.setBackground(new BitmapDrawable(
                                    rsBlur(main, avatar, 10)));
                        }
                    }
                });
                lp.addView(cv, new LinearLayout.LayoutParams(cw, cw));
            }
            // A row view is added to pj only the first time it is used; later pages append their
            // tiles to the same two rows.
            if (rowV[crs] == null) {
                rowV[crs] = lp;
                pj.addView(lp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        JsonModal dataT = new JsonModal(false);
        // Page count rounded up: 5 tiles with gridCount 4 give (5 + 3) / 4 = 2 pages for the
        // pointer.
        int count = (talkInfos.size() + gridCount - 1) / gridCount;
        dataT.put("count", count);
        dataT.put("normalColor", Color.WHITE);
        dataT.put("alpha", 1f);
        int pageHeight = core.getScaledSize(5);
        View pointer = new AuxiSlideView().onLoad(core, lineW, pageHeight, dataT);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, pageHeight);
        // The pointer sits under the square grid, three pointer heights below its bottom edge.
        pp.topMargin = lineW + pageHeight * 3;

        FrameLayout rl = new FrameLayout(main);
        // gridAuxi handles paging and touch. It receives pj, this page as callback and the tile
        // size, and needs the top row's column count plus the page size and orientation before
        // updateLayout positions anything.
        gridAuxi = new GridSlideAuxi(pj, this, cw, 2);
        gridAuxi.setColCount(rowV[0].getChildCount());
        gridAuxi.setPageWidth(Math.min(core.getWidth(), core.getHeight()));
        gridAuxi.setPageHeight(Math.max(core.getWidth(), core.getHeight()));
        gridAuxi.setPageLandscape(core.getWidth() > core.getHeight());
        gridAuxi.setPointer(pointer);
        rl.setClickable(true);
        rl.setOnTouchListener(gridAuxi);
        rl.addView(pj, ll);
        rl.addView(pointer, pp);
        gridAuxi.updateLayout();
        if (gridAuxi.isPageLandscape()) {
            gridAuxi.updateClip();
        }

        // Index 2 places the grid above core's first two children; the background turns black only
        // when video rendering is active.
        core.addView(rl, 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (hasRender)
            core.setBackgroundColor(Color.BLACK);
        // The invite tip gets the height left below the used rows, minus 40 scaled px.
        if (isSyn)
            showInvitedTip(core.getHeight() - pj.getChildCount() * cw - core.getScaledSize(40));
    }

    @Override
    protected TalkInfo addTalkUser(final String uname, final String uid, String subsid) {
        final TalkInfo ti = new TalkInfo();
        ti.name = uname;
        ti.uid = uid;
        ti.subsid = subsid;
        int lineW = Math.min(core.getWidth(), core.getHeight());
        if (lineW == 0) lineW = Math.min(main.getFitsWidth(), main.getFitsHeight());
        final int size = talkInfos.size();
        // When only the local tile exists and it is locked full screen, the full view is closed
        // first so the grid can show the newcomer.
        if (size == 1 && gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            TalkInfo first = talkInfos.get(0);
            hideFullView(first);
        }
        // cw comes from the local tile's width so the new tile matches the size chosen by
        // showTalkUsers; a zero column count falls back to 2.
        int cw = getLocalTalk().wp;
        int cols = lineW / cw;
        if (cols == 0) cols = 2;
        int layoutColumn = size % cols;
        int lineIndex = (int) Math.ceil(size / cols);
        talkInfos.add(ti);

        LinearLayout pj = core.findViewById(TalkInfo.ID_LIST);
        LinearLayout lp = (LinearLayout) pj.getChildAt(lineIndex % 2);
        // A tile in column 0 creates its row view if that row does not exist yet; for any other
        // slot layoutColumn is forced to 1 so xp lands on the right half of the page.
        if (layoutColumn == 0) {
            if (lp == null) {
                lp = new LinearLayout(main);
                pj.addView(lp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } else {
            layoutColumn = 1;
        }
        FrameLayout cv = new FrameLayout(main);
        cv.setBackgroundColor(Color.BLACK);
        cv.setId(size + 1);
        ImageView ivHd = new ImageView(main);
        ivHd.setId(TalkInfo.ID_HEAD);
        cv.addView(ivHd, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addUserName(cv, ti);
        ImageView ivHand = new ImageView(main);
        ivHand.setId(TalkInfo.ID_STATUS);
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
        hlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        hlp.rightMargin = core.getScaledSize(10);
        hlp.bottomMargin = core.getScaledSize(10);
        cv.addView(ivHand, hlp);
        ivHd.setAlpha(0.2f);
        ivHand.setVisibility(View.INVISIBLE);

        FrameLayout flMic = new FrameLayout(cv.getContext());
        flMic.setId(TalkInfo.ID_MUTE);
        ImageView ivMic = new ImageView(flMic.getContext());
        boolean mics = muteMap.containsKey(ti.uid) && muteMap.remove(ti.uid);
        if (mics) {
            ivMic.setImageResource(R.drawable.live_mic_mute);
            ivMic.setColorFilter(Color.RED);
        } else {
            ivMic.setImageResource(R.drawable.live_mic);
            ivMic.setColorFilter(Color.WHITE);
        }
        int hs = core.getScaledSize(16);
        hlp = new FrameLayout.LayoutParams(hs, hs);
        hlp.leftMargin = core.getScaledSize(10);
        hlp.bottomMargin = core.getScaledSize(8);
        flMic.addView(ivMic, hlp);
        ProgressBar progressBar = new ProgressBar(flMic.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        ProgressAnimation animation = new ProgressAnimation(progressBar);
        animation.setDuration(200);
        progressBar.setTag(animation);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(main.getResDrawable(R.drawable.live_mic_active_s));
        progressBar.setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(hs, hs);
        vlp.leftMargin = core.getScaledSize(10);
        flMic.addView(progressBar, vlp);
        cv.addView(flMic, new FrameLayout.LayoutParams(core.getScaledSize(36), core.getScaledSize(22), Gravity.BOTTOM | Gravity.LEFT));
        ti.hd = cv;
        // Same position formula as showTalkUsers, with size as the tile index.
        ti.xp = size / gridCount * lineW + layoutColumn * cw;
        ti.yp = size % gridCount / cols * cw;
        ti.wp = cw;
        ti.hp = cw;

        final ImageView finalIvHd = ivHd;
        Bitmap defaultAvatar = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
        final ImageView finalIvSmall = new ImageView(main);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) { // API 24 shows the plain avatar without blur
            finalIvSmall.setAlpha(0.2f);
            cv.addView(finalIvSmall, new FrameLayout.LayoutParams(cw / 3, cw / 3, Gravity.CENTER));
        }
        AvatarLoader.load(ti.uid, defaultAvatar, new AvatarLoader.Callback<Bitmap>() {
            @Override
            public Bitmap onLoadImage(String uid) {
                if (bitmapCache == null)
                    bitmapCache = new BitmapCache();
                return bitmapCache.getAvatar(uid, true, 1);
            }

            @Override
            public void onAvailableImage(Bitmap avatar) {
                if (main.isFinishing() || avatar == null)
                    return;
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    finalIvHd.setImageBitmap(avatar);
                } else {
                    finalIvSmall.setImageBitmap(avatar);
                    finalIvHd.setBackground(new BitmapDrawable(
                            rsBlur(main, avatar, 10)));
                }
            }
        });
        lp.addView(cv, new LinearLayout.LayoutParams(cw, cw));
        // For a screen share, builds the full raw stream order: either the last applied order
        // filtered to streams still known or the local one, or, when none was applied yet, shares
        // first, then the local stream, then each remote tile's URL. The share URL is inserted at
        // its position in subStreams when missing.
        if (ti.uid != null && ti.uid.startsWith("share_")) {
            String url = streams.get(ti.subsid);
            if (!TextUtils.isEmpty(url)) {
                List<String> raws = new ArrayList<>();
                if (userRawStreamOrders != null) {
                    for (String item : userRawStreamOrders) {
                        if (streams.containsValue(item) || TextUtils.equals(item, localStreamUrl))
                            raws.add(item);
                    }
                } else {
                    raws.addAll(subStreams);
                    if (localStreamUrl != null) raws.add(localStreamUrl);
                    for (int i = 1; i < talkInfos.size(); i++) {
                        TalkInfo item = talkInfos.get(i);
                        String streamUrl = streams.get(item.subsid);
                        if (!raws.contains(streamUrl)) raws.add(streamUrl);
                    }
                }
                if (!raws.contains(url)) {
                    int index = subStreams.indexOf(url);
                    raws.add(index, url);
                }
                String[] finalRaw = new String[raws.size()];
                finalRaw = raws.toArray(finalRaw);
                // If the result equals the last applied order, that record is cleared so
                // reorderRoster does not skip it as an identical repeat.
                if (Arrays.equals(finalRaw, userRawStreamOrders)) userRawStreamOrders = null;
                reorderRoster(finalRaw);
            }
        }

        // The column count is the number of tiles in the top row view, which GridSlideAuxi uses
        // for paging.
        gridAuxi.setColCount(((LinearLayout) pj.getChildAt(0)).getChildCount());
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();

        return ti;
    }

    /**
     * Posts a volume update to the UI thread and animates the tile's level bar (flMic child 1) to
     * it. Muted members and tiles without a bar are skipped, and a bar without a ProgressAnimation
     * tag is set directly.
     */
    private void updateAudioLevel(final TalkInfo ti, final int volume) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (ti == null || ti.hd == null || ti.mute)
                    return;
                FrameLayout flMic = ti.hd.findViewById(TalkInfo.ID_MUTE);
                if (flMic == null)
                    return;
                ProgressBar progressBar = (ProgressBar) flMic.getChildAt(1);
                if (progressBar == null)
                    return;
                Object animation = progressBar.getTag();
                ProgressAnimation animation1 = null;
                if (animation != null) {
                    animation1 = (ProgressAnimation) animation;
                    animation1.setProgress(volume);
                    progressBar.startAnimation(animation1);
                } else {
                    progressBar.setProgress(volume);
                }
            }
        });
    }

    /**
     * Parses tab-separated stats records of seven fields: field 0 identifies the stream, field 1
     * says whether it is local, field 2 its kind and field 6 the audio level. Audio records drive
     * the tile level bars. While statistics reporting is open, each record is rewritten with the
     * member's uid and name, growing it to eight fields, and the whole list is posted as
     * talk_report at most once per timer tick.
     */
    @Override
    protected void onStatusOfReport(final String payload) {
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                List<String> reports = new ArrayList<>(Arrays.asList(payload.split("\t")));
                // Fewer than seven fields means there is no complete record to read.
                if (reports.size() / 7 == 0)
                    return;
                TalkInfo ti;
                // The bound keeps i + 6 inside the list, so a trailing partial record is ignored;
                // 15 fields give records at 0 and 7 only.
                for (int i = 0; i <= reports.size() - 7; i += 7) {
                    boolean mine = Boolean.parseBoolean(reports.get(i + 1));
                    if (mine) {
                        ti = getLocalTalk();
                    } else {
                        String subsid = getSubSid(reports.get(i), true);
                        ti = getRemoteTalk(subsid);
                    }
                    if (TextUtils.equals(reports.get(i + 2), "audio")) {
                        int volume = Integer.parseInt(reports.get(i + 6));
                        updateAudioLevel(ti, volume);
                    }
                    // Inserting the name shifts the list by one, so i is bumped to keep the next
                    // iteration on the next record's first field; with two records, the second
                    // moves from index 7 to 8. Unknown members get a fixed placeholder name.
                    if (statsTimerCount != -1) {
                        if (ti != null) {
                            reports.set(i, ti.uid);
                            reports.add(i + 1, ti.name);
                        } else {
                            reports.add(i + 1, "匿名");
                        }
                        i++;
                    }
                }
                // statsTimerCount < timeCount limits posting to once per tick, and the stored tick
                // moves forward each time a report is posted.
                if (statsTimerCount != -1 && statsTimerCount < timeCount) {
                    statsTimerCount = timeCount;
                    main.baseLayout.post(TextUtils.join("\t", reports), "$t:-1." + "talk_report");
                }
            }
        }, 5000);
    }

    /**
     * Audio-only calls have no video to scale, so the scale button is removed.
     */
    private void toggleScaleView() {
        if (isAudio) {
            ImageView ivScale = core.findViewById(R.id.iv_scale);
            if (ivScale != null) core.removeView(ivScale);
        }
    }

    /**
     * Audio-only calls lose the share button. Otherwise a CameraCombiner is created on first use
     * with the current play layer, or, when one survived a shrink while sharing (mode 2) and the
     * camera was on, the camera buttons are shown again. The share button copies the shrink
     * button's layout and is offset past its existing siblings.
     */
    private void toggleShareView() {
        if (isAudio) {
            ImageView ivShare = core.findViewById(R.id.iv_share);
            if (ivShare != null) core.removeView(ivShare);
            return;
        }

        if (cameraCombiner == null) {
            cameraCombiner = new CameraCombiner(this);
            cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(rtcThird));
        } else if (cameraCombiner.getMode() == 2 && mCamStatus) {
            ImageView ivSwitch = core.findViewById(R.id.iv_switch_camera);
            ImageView ivEnable = core.findViewById(R.id.iv_enable_camera);
            ivEnable.setImageResource(R.drawable.talk_camera_enable);
            ivSwitch.setVisibility(View.VISIBLE);
        }
        ImageView ivShrink = core.findViewById(R.id.iv_shrink);
        ViewGroup pcvLL = (ViewGroup) ivShrink.getParent();
        int childCount = pcvLL.getChildCount() - 1;
        ImageView ivShare = new ImageView(main);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ivShrink.getLayoutParams());
        // Offset example: leftMargin 10, width 40 and three siblings (childCount 2) give 10 * 3 +
        // 40 * 2 = 110.
        params.leftMargin *= Math.max(childCount, 0) + 1;
        params.leftMargin = params.leftMargin + (params.width * Math.max(childCount, 0));
        ivShare.setId(R.id.iv_share);
        ivShare.setImageResource(R.drawable.talk_whiteboard);
        ivShare.setOnClickListener(cameraCombiner);
        pcvLL.addView(ivShare, params);
    }

    /**
     * With payload true only a click listener is attached to the timer view. With false, the first
     * call adds a stats text view and starts gathering, and later calls toggle gathering and the
     * view's visibility together.
     */
    private void toggleDebugView(boolean payload) {
        if (mTvTime == null)
            return;
        if (payload) {
            mTvTime.setOnClickListener(this);
        } else {
            if (mTvStats == null) {
                mTvStats = new TextView(main);
                mTvStats.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResDimensionPixelSize(R.dimen.page_content_text_size_small));
                mTvStats.setTextColor(Color.WHITE);
                mTvStats.setText("...");
                FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                vlp.topMargin = core.getScaledSize(40);
                core.addView(mTvStats, vlp);
                if (mStats == null) mStats = new RtcStats(0);
                mStats.setGatherInfo(true);
            } else {
                mStats.setGatherInfo(!mStats.isGatherInfo());
                mTvStats.setVisibility(mStats.isGatherInfo() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Scene 1 replaces the base call view with the stub-inflated layout of initAITalkView.
     */
    @Override
    protected void initTalkView() {
        if (scene == 1) {
            initAITalkView();
        } else {
            super.initTalkView();
        }
    }

    @Override
    protected void onInitTalkView() {
        toggleScaleView();
        toggleShareView();
    }

    /**
     * isMirror starts from RtcUtil.RTC_FRONT, so local rendering mirrors when that flag is set;
     * switchCamera flips it later.
     */
    @Override
    protected void createRender() {
        super.createRender();
        isMirror = RtcUtil.RTC_FRONT; // Front-facing camera mirror ui
    }

    @Override
    public void onCreate() {
        this.doCreate();
    }

    /**
     * Stats gathering follows the page's visibility: stopped here, restarted with a 2-second delay
     * by onResume.
     */
    @Override
    public void onPause() {
        this.doPause();
        stopStats();
    }

    @Override
    public void onResume() {
        this.doResume();
        startStats();
    }

    @Override
    public void onDestroy() {
        this.doDestroy();
    }

    /**
     * Scene-1 buttons are handled here directly. The base camera buttons first pass
     * resetLocalVideoView, which refuses while screen sharing and leaves zoomed or full local
     * video. Unknown ids go to handleClick; the default label sits mid-switch, but Java matches
     * cases by value, so the later cases still apply.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_time:
                break;
            case R.id.iv_ai_enable_camera:
                // onEnableVideoTrack returns true when video has just been turned off; the local
                // tile is then marked audio-only, the video track switched to 1 and the fixed
                // background shown, and the reverse happens when video comes back.
                boolean disabled = onEnableVideoTrack();
                TalkInfo ti = getLocalTalk();
                if (ti == null) return;
                ImageView ivSwitch = core.findViewById(R.id.iv_switch_camera);
                ((ImageView) v).setImageResource(disabled ? R.drawable.talk_ai_camera_disable : R.drawable.talk_ai_camera_enable);
                ivSwitch.setVisibility(disabled ? View.GONE : View.VISIBLE);
                if (disabled) {
                    ti.head(true, 0);
                    ti.audio = true;
                    onSwitchVideoTrack(1);
                    setAvatarBackground("1");
                } else {
                    ti.head(false, 0);
                    ti.audio = false;
                    onSwitchVideoTrack(0);
                    setAvatarBackground(null);
                }
                return;
            case R.id.iv_ai_mute:
                // The icon and onUpdateMute use the audio-track state read before switchAudioTrack
                // toggles it.
                boolean active = rtcThird.enableAudioTrack();
                rtcThird.switchAudioTrack();
                ((ImageView) v).setImageResource(active ? R.drawable.talk_ai_mute_active : R.drawable.talk_ai_mute);
                onUpdateMute(active);
                return;
            case R.id.iv_ai_speaker:
                OneRtc.selectDevice(rtcThird, main, (ImageView) v, R.drawable.talk_ai_speaker_active, R.drawable.talk_ai_speaker, true);
                return;
            case R.id.iv_enable_camera:
                if (resetLocalVideoView(true))
                    this.handleClick(v);
                return;
            case R.id.iv_switch_camera:
                if (resetLocalVideoView(false))
                    this.handleClick(v);
                return;
            default:
                this.handleClick(v);
                return;
            case R.id.iv_scale:
                scaleFullTalk(v);
                return;
            case R.id.iv_speaker:
                OneRtc.selectDevice(rtcThird, main, (ImageView) v, R.drawable.talk_speaker_active, R.drawable.talk_speaker, true);
                return;
            case R.id.iv_ai_interrupt:
                // Sends a custom event with code interrupt and, when a local talk exists, a nested
                // from object with its uid and name; push and pop open and close that object.
                JsonModal interrupt = new JsonModal(false);
                interrupt.put("code", "interrupt");
                if (getLocalTalk() != null) {
                    interrupt.push("from", false);
                    interrupt.put("id", getLocalTalk().uid);
                    interrupt.put("name", getLocalTalk().name);
                    interrupt.pop();
                }
                RtcUtil.event(getSid(), "custom-event", interrupt);
                return;
        }

    }

    /**
     * A subid that reports here is no longer pending, so it leaves talkInits; the call counts as
     * empty only when no talk remains and no invitee is still pending.
     */
    @Override
    protected boolean isTalkEmpty(String subid) {
        if (subid != null) {
            subid = getSubSid(subid);
            talkInits.remove(subid);
        }
        return getTalkCount() <= 0 && talkInits.isEmpty();
    }

    /**
     * Reads the meeting access and pin codes from the session's extras, starts stats, then creates
     * the push peer followed by one audio peer per known stream until MAX_AUDIO is reached. Each
     * audio peer id combines the stream URL and the subsid key. Outside scene 1 the background
     * avatar is cleared.
     */
    @Override
    protected void makeMeeting() {
        if (session != null) {
            session.ofModal("extras");
            meetingNum = session.optString("otAccessCode");
            meetingPassword = session.optString("otPinCode");
            session.pop();
            core.log.d("join call (" + meetingNum + "/" + meetingPassword + ")", Logger.LEVEL_INFO);
        }
        OneRtc.startStats(rtcThird, getSid(), mStats);
        createPeer(getPeerId(TYPE_PUSH, getSid(), null));
        Iterator<Map.Entry<String, String>> iterator = streams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            if (audioPeers.size() < MAX_AUDIO) {
                audioPeers.put(next.getKey(), next.getValue());
                createPeer(getPeerId(TYPE_AUDIO, next.getValue(), next.getKey()));
            }
        }
        if (scene != 1) setAvatarBackground(null);
    }

    /**
     * Re-lays out a renderer that is in full-screen mode (its tag holds the saved grid params)
     * across one page: the page's long side wide in landscape, short side in portrait, vertically
     * centred and shifted by the page offset. The local video fills and may mirror; remote video
     * fits.
     */
    protected void updateFullTalk(final View hd) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (hd.getTag() != null && VideoRendererGui.getInstance() != null) {
                    FrameLayout.LayoutParams view = null;
                    int layGravity = gridAuxi.isPageLandscape() ? gridAuxi.getPageHeight() : gridAuxi.getPageWidth();
                    view = new FrameLayout.LayoutParams(layGravity, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                    view.leftMargin = gridAuxi.getPageOffset();
                    RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                    if (getLocalTalk().cb == hd)
                        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                    VideoRendererGui.update((VideoRenderer.Callbacks) hd, view, scalingType, (getLocalTalk().cb == hd && isMirror));
                }
            }
        });
    }

    /**
     * Payload "0" means portrait and anything else landscape. The grid re-clips, and a locked
     * full-screen video tile is re-laid out for the new page size.
     */
    private void updateDirection(String payload) {
        boolean landscape = !"0".equals(payload);
        gridAuxi.setPageLandscape(landscape);
        gridAuxi.updateLayout();
        gridAuxi.updateClip();
        if (gridAuxi.getLockGrid() != -1) {
            int gridStart = gridAuxi.getLockGrid();
            if (gridStart >= talkInfos.size())
                return;
            TalkInfo ti = talkInfos.get(gridStart);
            if (ti == null || ti.audio)
                return;
            if (ti.cb instanceof View) {
                updateFullTalk((View) ti.cb);
            }
        }
    }

    /**
     * Opens the member picker. members lists the tiles accepted by excludeNewTalk plus invitees
     * pending with value true. The chat id comes from appsid: "chat@X" gives X, an id without '@'
     * is used whole, and any other prefix gives none.
     */
    @Override
    protected void openSelectNewTalk() {
        JsonModal select = new JsonModal(false);
        select.put("mode", 2);
        select.put("entry", "select_user");
        select.push("members", true);
        for (int j = 0; j < talkInfos.size(); j++) {
            if (excludeNewTalk(talkInfos.get(j))) {
                select.put(talkInfos.get(j).uid);
            }
        }
        for (Map.Entry<String, Boolean> item : talkInits.entrySet()) {
            if (item.getValue()) {
                select.put(item.getKey());
            }
        }
        select.pop();
        String chatId = null;
        if (appsid != null) {
            int idx = appsid.indexOf('@');
            if (idx != -1) {
                String cls = appsid.substring(0, idx);
                if (cls.equals("chat")) {
                    chatId = appsid.substring(idx + 1);
                }
            } else {
                chatId = appsid;
            }
            if (chatId != null) {
                select.put("chat_id", chatId);
            }
        }
        main.setShared("select_user", select);
        CoreInfo setting = main.getSetting();
        String url = setting.getAbsUrlWithHome("select-user-d.html");
        FixUtil.openWebPage(new AuxiModal(main.baseLayout).getParent(), url, "选择好友", null);
    }

    /**
     * Invited members count as pending until isTalkEmpty or onCallAck removes them.
     */
    @Override
    protected void onInviteAddTalk(String name, String uid, String subsid) {
        talkInits.put(uid, true);
    }

    /**
     * Opening the drawpad shows avatars over the local tile and every remote video tile and tears
     * down all video peers. Keys are copied first because videoPeers is modified inside the loop.
     */
    private void removeAllVideoStreams() {
        isOpeningDrawpad = true;
        getLocalTalk().head(true, 0.2f);
        toggleHead(getLocalTalk().hd, true);
        if (!videoPeers.isEmpty()) {
            for (String id : new ArrayList<>(videoPeers.keySet())) {
                if (id == null) continue;
                TalkInfo ti = getRemoteTalk(id);
                if (ti == null || ti == getLocalTalk()) continue;
                ti.head(true, 0.2f);
                toggleHead(ti.hd, true);
                videoPeers.remove(id);
                removePeer(getPeerId(TYPE_VIDEO, id, id));
            }
        }
    }

    /**
     * Handles page messages by tag. close_drawpad restores the local video or avatar and re-runs
     * onMoveColumn to resubscribe visible videos; share_screen covers or uncovers the local
     * camera; rtc_statistics opens or closes report forwarding; speaker updates the icon and the
     * audio gain.
     */
    @Override
    public void onMessage(View view, String payload, String tag) {
        if (TextUtils.equals(tag, "loaded")) {
            initRender();
        } else if (TextUtils.equals(tag, "back")) {
            handleBack(true);
        } else if (TextUtils.equals(tag, "select_user")) {
            inviteNewTalkOnNext(payload);
        } else if (TextUtils.equals(tag, "direction")) {
            updateDirection(payload);
        } else if (TextUtils.equals(tag, "close_drawpad")) {
            isOpeningDrawpad = false;
            if (!getLocalTalk().audio) {
                getLocalTalk().head(false, 1.0f);
                toggleHead(getLocalTalk().hd, false);
                onSwitchVideoTrack(0);
            } else {
                getLocalTalk().head(true, 1.0f);
            }
            onMoveColumn(gridAuxi.getColIndex());
        } else if (TextUtils.equals(tag, "open_drawpad")) {
            removeAllVideoStreams();
        } else if (TextUtils.equals(tag, "share_screen")) {
            if (TextUtils.equals(payload, "1")) {
                // Sharing start: a camera that was on is hidden behind the local avatar, otherwise
                // the video track is switched to 0. Sharing stop: the saved state decides whether
                // to uncover the tile or switch the track back to 1.
                mCamStatus = !getLocalTalk().audio;
                if (mCamStatus) {
                    getLocalTalk().audio = true;
                    getLocalTalk().head(true, 1f);
                    toggleHead(getLocalTalk().hd, true);
                } else {
                    onSwitchVideoTrack(0);
                }
            } else if (mCamStatus) {
                getLocalTalk().audio = false;
                toggleHead(getLocalTalk().hd, false);
            } else {
                onSwitchVideoTrack(1);
            }
        } else if (TextUtils.equals(tag, "rtc_statistics")) {
            if (TextUtils.equals(payload, "open")) {
                mStats.setRange(0);
                // Forwarding starts from the current tick, so onStatusOfReport posts from the next
                // tick on; closing sets -1 and returns focus to the top view.
                statsTimerCount = timeCount;
            } else if (TextUtils.equals(payload, "close")) {
                mStats.setRange(1);
                statsTimerCount = -1;
                View pcv = main.baseLayout.getTopView(0, false);
                if (pcv != null) {
                    pcv.requestFocus();
                }
            }
        } else if (TextUtils.equals(tag, "speaker")) {
            ImageView speaker = core.findViewById(R.id.iv_speaker);
            if (speaker != null)
                speaker.setImageResource("1".equals(payload) ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
            RtcUtil.switchAudioGain("1".equals(payload));
        }
    }

    /**
     * Runnable entry point that runs handleMsg.
     */
    public void run() {
        this.handleMsg();
    }

    public String onSession() {
        return this.getSid();
    }

    /**
     * Accepts only events whose source equals this page's session id; null is rejected.
     */
    public boolean onVerify(String from) {
        return null != from && from.equals(this.getSid());
    }

    /**
     * Reacts to a remote member switching between audio-only (mode 1) and video. The mode is
     * stored for isAudioTalk; nothing else happens when the tile already matches. Going audio-only
     * shows the avatar at once, going to video hides it after 500 ms. The posted runnable then
     * leaves full view if the locked tile became audio-only, or otherwise hides or shows its
     * renderer view.
     */
    public void onUpdate(String from, int mode, boolean force) {
        if (isAudio) return;
        if (isSubsid(from)) {
            return;
        }
        updateAudioTalk(getSubSid(from), mode);
        final TalkInfo ti = getRemoteTalk(getSubSid(from));
        if (ti != null) {
            // (mode == 1) == ti.audio means the tile already shows the requested mode.
            if ((mode == 1) == ti.audio) return;
            final boolean shown = !ti.audio;
            // While the drawpad is open tile visuals stay as they are and only the flag flips.
            if (isOpeningDrawpad) {
                ti.audio = shown;
                return;
            }
            if (shown) {
                ti.head(true, 1f);
                toggleHead(ti.hd, true);
            } else {
                toggleHead(ti.hd, false, 500);
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (gridAuxi != null) {
                        int gridStart = gridAuxi.getLockGrid();
                        if (gridStart != -1 && gridStart == talkInfos.indexOf(ti)) {
                            if (shown) {
                                hideFullView(ti);
                            }
                        } else {
                            View hd = (View) ti.cb;
                            if (hd != null)
                                hd.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
                        }
                    }
                }
            });
            // The flag flips before the posted runnable runs; the runnable captures shown, so it
            // acts on the new state.
            ti.audio = shown;
        }
    }

    /**
     * The name argument is tab separated; its second field is recorded as a pending invitee before
     * the base class handles the call.
     */
    @Override
    public boolean onCallSyn(String talk, String name, int mode) {
        String[] tinfo = name.split("\t");
        if (tinfo.length > 1) {
            talkInits.put(tinfo[1], true);
        }
        return this.doCallSyn(talk, name, false);
    }

    /**
     * An ack whose talk ends with the local uid is mapped to the session id, with status 21
     * becoming empty and 22 becoming "14" before the base class sees it. Acks for another member's
     * sub-session that isSubsid accepts are ignored with false. The acknowledged member leaves
     * talkInits.
     */
    public boolean onCallAck(String talk, String user, String status) {
        if (talk != null) {
            boolean local = talk.endsWith(getLocalTalk().uid);
            if (local || !isSubsid(talk)) {
                if (local) {
                    talk = getSid(talk);
                    if (TextUtils.equals(status, "21")) {
                        status = "";
                    } else if (TextUtils.equals(status, "22")) {
                        status = "14";
                    }
                }
            } else {
                return false;
            }
        }
        talkInits.remove(getSubSid(talk));
        return this.doCallAck(talk, user, status, false);
    }

    /**
     * Ignores sub-session hang-ups, maps one addressed to the local uid onto the session id, and
     * closes the drawpad when the activity is finishing.
     */
    public void onCallOut(String from, String payload) {
        if (isSubsid(from)) {
            return;
        }
        from = from.endsWith(getLocalTalk().uid) ? getSid(from) : from;
        this.doCallOut(from, payload);

        if (main.isFinishing()) {
            FixUtil.closeDrawpad();
        }
    }

    /**
     * When the last remote member leaves a session call, the local side calls out as well.
     */
    @Override
    protected void onRemoveOldTalkEmpty(String subid, boolean kick) {
        if (session != null) {
            rtcThird.callOut(payload, null);
        }
    }

    /**
     * A departing member's tile gets ti.head(true, -0.2f) when kicked; its audio and video peers
     * are closed, its stream forgotten and the tile removed after 2 seconds.
     */
    @Override
    protected void onRemoveOldTalkNotEmpty(String subid, boolean kick) {
        TalkInfo ti = getRemoteTalk(getSubSid(subid));
        if (ti == null)
            return;
        if (kick) {
            ti.head(true, -0.2f);
        }
        if (this.audioPeers.containsKey(ti.subsid)) {
            this.audioPeers.remove(ti.subsid);
            this.removePeer(this.getPeerId(AuxiTalksORPage.TYPE_AUDIO, ti.subsid, ti.subsid));
        }
        if (this.videoPeers.containsKey(ti.subsid)) {
            this.videoPeers.remove(ti.subsid);
            this.removePeer(this.getPeerId(AuxiTalksORPage.TYPE_VIDEO, ti.subsid, ti.subsid));
        }
        if (this.streams.containsKey(ti.subsid)) {
            this.streams.remove(ti.subsid);
        }

        removeRosterOnUi(ti);
    }

    /**
     * Removes a tile by swapping it into the last slot, both in talkInfos and on screen through
     * reorderLayout, then dropping the last entry, with the lock index following the swap. It
     * returns early when the member's stream came back during the delay or the tile is already
     * gone. Afterwards grid counts are refreshed, visible videos resubscribed and the roster order
     * replayed.
     */
    private void removeRoster(final TalkInfo ti) {
        if (main.isFinishing())
            return;
        if (streams.containsKey(getSubSid(ti.subsid)))
            return;
        removeAudioTalk(ti.uid);
        if (mOnlyAudioList != null) {
            mOnlyAudioList.remove(ti.uid);
        }

        int index = talkInfos.lastIndexOf(ti);
        if (index == -1) return;
        int last = talkInfos.size() - 1;
        // Example: five tiles, removing index 2 swaps it with index 4; a lock on 4 moves to 2, and
        // a lock on the removed tile follows it to 4 and is then released by hideFullView.
        if (index < last) {
            TalkInfo newTi = talkInfos.get(last);
            talkInfos.set(last, ti);
            talkInfos.set(index, newTi);
            if (last == gridAuxi.getLockGrid()) {
                gridAuxi.setLockGrid(index);
            } else if (index == gridAuxi.getLockGrid()) {
                gridAuxi.setLockGrid(last);
            }
            reorderLayout(ti, newTi);
        }
        if (gridAuxi.getLockGrid() == last) {
            hideFullView(ti);
        }
        talkInfos.remove(last);
        ((ViewGroup) ti.hd.getParent()).removeView(ti.hd);
        LinearLayout pj = core.findViewById(TalkInfo.ID_LIST);
        int columns = ((LinearLayout) pj.getChildAt(0)).getChildCount();
        gridAuxi.setColCount(columns);
        gridAuxi.updateLayout();
        gridAuxi.updatePointerCount();
        onMoveColumn(gridAuxi.getColIndex());
        reorderRoster(null);
    }

    /**
     * The 2-second delay lets a member that reconnects at once keep its tile, since removeRoster
     * checks streams again before removing.
     */
    private void removeRosterOnUi(final TalkInfo ti) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                removeRoster(ti);
            }
        }, 2000);
    }

    /**
     * Swaps two tiles' grid geometry and their views. For a renderer in full-screen mode the saved
     * params in its tag are updated instead of the live ones, so hideFullView later restores the
     * new slot. Views are removed and re-added so each index stays valid: in one parent the higher
     * index is removed first and the lower index refilled first.
     */
    private void reorderLayout(TalkInfo oldTi, TalkInfo newTi) {
        final int xp = oldTi.xp;
        final int yp = oldTi.yp;
        final int wp = oldTi.wp;
        final int hp = oldTi.hp;
        oldTi.xp = newTi.xp;
        oldTi.yp = newTi.yp;
        oldTi.wp = newTi.wp;
        oldTi.hp = newTi.hp;
        newTi.xp = xp;
        newTi.yp = yp;
        newTi.wp = wp;
        newTi.hp = hp;
        if (oldTi.cb != null) {
            View hd = (View) oldTi.cb;
            Object params = hd.getTag();
            if (params == null) params = hd.getLayoutParams();
            FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) params;
            nlp.leftMargin = oldTi.xp;
            nlp.topMargin = oldTi.yp;
            nlp.width = oldTi.wp;
            nlp.height = oldTi.hp;
            if (hd.getTag() == null) hd.setLayoutParams(nlp);
        }
        if (newTi.cb != null) {
            View hd = (View) newTi.cb;
            Object params = hd.getTag();
            if (params == null) params = hd.getLayoutParams();
            FrameLayout.LayoutParams nlp = (FrameLayout.LayoutParams) params;
            nlp.leftMargin = newTi.xp;
            nlp.topMargin = newTi.yp;
            nlp.width = newTi.wp;
            nlp.height = newTi.hp;
            if (hd.getTag() == null) hd.setLayoutParams(nlp);
        }
        ViewGroup opv = (ViewGroup) oldTi.hd.getParent();
        ViewGroup npv = (ViewGroup) newTi.hd.getParent();
        int oi = opv.indexOfChild(oldTi.hd);
        int ni = npv.indexOfChild(newTi.hd);
        // Example: same row with oi 0 and ni 1 takes the else branch: child 1 is removed, then
        // child 0; newTi's view goes to 0 and oldTi's to 1, swapping them.
        if (opv == npv) {
            if (ni < oi) {
                opv.removeViewAt(oi);
                npv.removeViewAt(ni);
                npv.addView(oldTi.hd, ni);
                opv.addView(newTi.hd, oi);
            } else {
                npv.removeViewAt(ni);
                opv.removeViewAt(oi);
                opv.addView(newTi.hd, oi);
                npv.addView(oldTi.hd, ni);
            }
        } else {
            opv.removeViewAt(oi);
            npv.removeViewAt(ni);
            npv.addView(oldTi.hd, ni);
            opv.addView(newTi.hd, oi);
        }
    }

    /**
     * Status 1 also removes the peer named by payload, with the last argument false rather than
     * the true that removePeer passes.
     */
    public void onCallStatus(int status, String payload) {
        this.doCallStatus(status, payload);
        if (status == 1) {
            OneRtc.removePeer(rtcThird, payload, false);
        }
    }

    /**
     * Attaches the local stream to a renderer at the local tile's geometry, filled and mirrored by
     * isMirror. An audio-only start shows the avatar, switches the video track off unless screen
     * sharing (mode 2) runs, sets initAudio and shows a background; a video start reveals the
     * renderer. The local tile goes full screen when alone or in scene 1, and gridAuxi receives
     * the first child of mGlsVideo for scaling.
     */
    public void onLocalStream(MediaStream localStream) {
        if (this.hasRender) {
            final TalkInfo ti = this.getLocalTalk();
            FrameLayout.LayoutParams view = new FrameLayout.LayoutParams(ti.wp, ti.hp);
            view.leftMargin = ti.xp;
            view.topMargin = ti.yp;
            RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            final YuvImageRenderer image = VideoRendererGui.create(view, scalingType, isMirror);
            VideoRenderer render = RtcClient.createVideoRenderer(localStream, image);
            ti.reset(image, render);
            if (ti.audio) {
                ti.head(ti.audio, 0f);
                toggleHead(ti.hd, true);
                if (cameraCombiner == null || cameraCombiner.getMode() != 2)
                    RtcUtil.switchVideoTrack(false);
                initAudio = true;
                setAvatarBackground(scene == 1 ? "1" : ti.uid);
                if (scene == 1) {
                    showFullView(ti, talkInfos.indexOf(ti));
                }
            } else {
                toggleHead(ti.hd, false);
                if (talkInfos.size() == 1 || scene == 1) {
                    showFullView(ti, talkInfos.indexOf(ti));
                }
            }
        }
        gridAuxi.setViewEx(mGlsVideo.getChildAt(0));
        gridAuxi.updateLayout();
        if (gridAuxi.isPageLandscape()) {
            gridAuxi.updateClip();
        }
        this.doLocalStream();
    }

    /**
     * When the tile list is hidden, as in full-screen mode, the given view is hidden too: 300 ms
     * later, and only if the list is still hidden then.
     */
    @Override
    protected void hideDelayIfFull(final View cv) {
        final View ll = core.findViewById(TalkInfo.ID_LIST);
        if (ll != null && ll.getVisibility() == View.INVISIBLE) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (main.isFinishing())
                        return;
                    if (ll.getVisibility() == View.INVISIBLE) {
                        cv.setVisibility(View.INVISIBLE);
                    }
                }
            }, 300);
        }
    }

    private void updateRosterOnUi(final MediaStream event, final TalkInfo ti) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                updateRoster(event, ti);
            }
        });
    }

    /**
     * Attaches a remote video stream to a new renderer at the tile's geometry. If a different tile
     * is locked full screen the video peer is dropped instead, since only the locked tile shows
     * video then. An older renderer is detached first. Video members get the renderer revealed and
     * either re-laid out full screen when locked or offered to autoFullTalk; audio-only members
     * keep their avatar.
     */
    private void updateRoster(MediaStream event, final TalkInfo ti) {
        if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            int gridStart = gridAuxi.getLockGrid();
            if (gridStart < talkInfos.size() && talkInfos.get(gridStart) != ti) {
                videoPeers.remove(ti.subsid);
                removePeer(getPeerId(TYPE_VIDEO, ti.subsid, ti.subsid));
                return;
            }
        }
        if (VideoRendererGui.getInstance() == null)
            return;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
        lp.leftMargin = ti.xp;
        lp.topMargin = ti.yp;
        if (ti.cb != null) {
            RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) ti.cb);
        }
        YuvImageRenderer image = VideoRendererGui.create(lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
        VideoRenderer render = RtcClient.createVideoRenderer(event, image);
        ti.reset(image, render);
        if (ti.audio == false) {
            toggleHead(ti.hd, false);
            if (gridAuxi.getLockGrid() == talkInfos.indexOf(ti)) {
                View hd = (View) ti.cb;
                // Storing the current params in the tag marks the view as full screen and lets
                // hideFullView restore the grid slot later.
                hd.setTag(hd.getLayoutParams());
                updateFullTalk(hd);
            } else {
                autoFullTalk(ti);
            }
        } else {
            ti.head(true, 1f);
            toggleHead(ti.hd, true);
        }
    }

    /**
     * Accepts a remote stream only while its URL is still known and has an audio or video peer
     * registered; otherwise the peer is removed and any registration for it cleared. After a push
     * reconnection the local audio mode and mute are resent first. Video goes to the tile renderer
     * unless the drawpad is open; audio for an audio-only member raises the tile's small avatar to
     * full opacity.
     */
    public void onAddRemoteStream(MediaStream remoteStream, final String payload) {
        if (this.isReconnecting) {
            RtcUtil.switchAudio(this.getSid(), (this.getLocalTalk().audio ? 1 : 0));
            RtcUtil.switchMute(this.getSid(), !RtcUtil.enableAudioTrack());
        }
        this.isReconnecting = false;
        // Gain is applied to each remote audio track only when it is at least 0.01, the stream has
        // audio tracks and the speaker is on.
        if (RtcUtil.RTC_GAIN >= 0.01 && (remoteStream.audioTracks.size() > 0) && rtcThird.enableSpeakOn()) {
            for (AudioTrack track : remoteStream.audioTracks) {
                track.setVolume(RtcUtil.RTC_GAIN);
            }
        }

        String type = getPeerType(payload);
        String url = getStreamUrl(payload);
        final TalkInfo ti = getRemoteTalk(getSubSid(payload, true));

        // A URL missing from streams is stale: its registration for this member is dropped along
        // with the peer. A known URL with no audio or video registration is unwanted and only the
        // peer is removed.
        if (!streams.containsValue(url)) {
            if (ti != null && ti.subsid != null) {
                if (TextUtils.equals(type, TYPE_VIDEO)) {
                    videoPeers.remove(ti.subsid);
                } else if (TextUtils.equals(type, TYPE_AUDIO)) {
                    audioPeers.remove(ti.subsid);
                }
            }
            removePeer(payload);
            return;
        } else if (!audioPeers.containsValue(url) && !videoPeers.containsValue(url)) {
            removePeer(payload);
            return;
        }
        if (ti == null) return;
        if (this.hasRender) {
            if (TextUtils.equals(type, TYPE_VIDEO)) {
                if (isOpeningDrawpad) {
                    videoPeers.remove(ti.subsid);
                    removePeer(payload);
                    return;
                }
                updateRosterOnUi(remoteStream, ti);
            } else if (TextUtils.equals(type, TYPE_AUDIO) && ti.audio) {
                ti.head(true, 1f);
                final ViewGroup layout = (ViewGroup) ti.hd;
                if (layout != null) {
                    // The last child is the small avatar added by the tile builders, which this
                    // makes fully opaque.
                    final View view = layout.getChildAt(layout.getChildCount() - 1);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setAlpha(1f);
                        }
                    });
                }
            }
        } else {
            ti.head(true, 1f);
            toggleHead(ti.hd, true);
        }
        this.doAddRemoteStream(payload);
    }

    /**
     * The first remote video opens full screen when isAutoFullTalk allows it and nothing is
     * locked; later ones stay in the grid.
     */
    @Override
    protected void autoFullTalk(final TalkInfo ti) {
        if (gridAuxi.getLockGrid() != -1)
            return;
        if (isAutoFullTalk() && isFirstAnswer) {
            isFirstAnswer = false;
            showFullView(ti, talkInfos.indexOf(ti));
        }
    }

    /**
     * Handles a lost stream. Losing the push peer marks reconnection. For a remote stream it does
     * nothing when the member's URL has since changed; otherwise the renderer is detached and the
     * avatar shown. No new peer is made when the member left, is closing, or no longer wants that
     * audio or video peer; otherwise the peer is recreated now when connected, or after 2 seconds
     * through onReconnectPeer.
     */
    public void onRemoveRemoteStream(MediaStream remoteStream, String payload) {
        if (main.isFinishing())
            return;

        if (answerPeers == null) {
            answerPeers = OneRtc.getAnswerPeers(rtcThird);
        }
        answerPeers.remove(payload);
        if (TextUtils.equals(TYPE_PUSH, getPeerType(payload))) {
            this.isReconnecting = true;
        } else {
            final TalkInfo ti = getRemoteTalk(getSubSid(payload, true));
            if (ti == null) return;
            String url = getStreamUrl(payload);
            if (streams.containsKey(ti.subsid) && !TextUtils.equals(streams.get(ti.subsid), url)) {
                return;
            }
            if (hasRender) {
                if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
                    if (ti.vr != null) RtcClient.removeVideoRenderer(remoteStream, ti.vr);
                    if (ti.cb instanceof View) {
                        RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) ti.cb);
                    }
                    ti.reset(null, null);
                    if (!ti.audio) {
                        ti.head(true, -0.2f);
                        toggleHead(ti.hd, true);
                    }
                }
            } else {
                ti.head(true, 0.2f);
                toggleHead(ti.hd, true);
            }

            if (remoteStream == null || ti.close || (!streams.containsKey(ti.subsid)
                    || (TextUtils.equals(TYPE_AUDIO, getPeerType(payload)) && !audioPeers.containsKey(ti.subsid))
                    || (TextUtils.equals(TYPE_VIDEO, getPeerType(payload)) && !videoPeers.containsKey(ti.subsid)))) {
                return;
            }
        }
        if (RtcUtil.isConnected()) {
            createPeer(payload);
        } else {
            // The reflex task is passed to itself as the Runnable argument, so onReconnectPeer can
            // repost the same task for the next retry.
            TaskReflex reflex = new TaskReflex(this, "onReconnectPeer");
            reflex.types(new Class[]{Runnable.class, String.class});
            reflex.datas(new Object[]{reflex, payload});
            TaskDispatcher.post(reflex, 2000);
        }
    }

    /**
     * Retries a lost peer. For the push peer a weak-network toast appears at most every 8 seconds
     * while reconnecting; other peers are removed when no longer wanted. When RtcUtil.tryPing
     * succeeds the peer is created unless it already exists; otherwise the connection is checked
     * and the task reposted after 5 seconds. A finishing activity stops the retries.
     */
    public void onReconnectPeer(Runnable task, String peerId) {
        if (main.isFinishing()) {
            RtcUtil.tryPing(false);
            return;
        }
        if (TextUtils.equals(peerId, getPeerId(TYPE_PUSH, getSid()))) {
            if (this.isReconnecting) {
                Long now = System.currentTimeMillis();
                if (now - reconnectTimestamps > 8000) {
                    CommonUtil.toast("当前网络状态不佳");
                    reconnectTimestamps = now;
                }
            }
        } else {
            String url = getStreamUrl(peerId);
            if ((!streams.containsValue(url))
                    || (TextUtils.equals(TYPE_AUDIO, getPeerType(peerId)) && !audioPeers.containsValue(url))
                    || (TextUtils.equals(TYPE_VIDEO, getPeerType(peerId)) && !videoPeers.containsValue(url))
            ) {
                removePeer(peerId);
                return;
            }
        }
        if (RtcUtil.tryPing(true)) {
            if (RtcUtil.containsPeer(peerId))
                return;
            createPeer(peerId);
        } else {
            RtcUtil.check();
            TaskDispatcher.post(task, 5000);
        }
    }

    @Override
    protected void onInitSynView() {
        showInvitedTip(-1);
    }

    /**
     * On the first answer with five or more streams the microphone track is toggled and a toast
     * tells the user.
     */
    @Override
    protected void onInitVideoBottom() {
        if (isFirstAnswer && streams.size() >= 5) {
            CommonUtil.toast("当前参会人数过多，已自动帮您把麦克风关闭");
            rtcThird.switchAudioTrack();
        }
        super.onInitVideoBottom();
    }

    /**
     * With video, orientation tracking starts when RTC_ROTATE is set, and for an incoming call the
     * add button hidden in onLoad is shown again.
     */
    @Override
    protected void onStartTimer() {
        if (hasRender) {
            if (RtcUtil.RTC_ROTATE) {    // 音视频旋转到相应的位置
                main.startOrientation();
                main.setRotateScreen(true);
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (isSyn) {
                        core.findViewById(R.id.iv_add).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Periodic work: while no tile is locked, replays the last status-2000 order at most every 8
     * seconds, then checks answer peers for timeouts.
     */
    @Override
    protected void onTalkTimerLoop() {
        long now = System.currentTimeMillis();
        if (gridAuxi != null && gridAuxi.getLockGrid() == -1) {
            if (now - lastLayoutMS > 8000) {
                reorderRoster(adjustLayout);
                lastLayoutMS = now;
            }
        }

        if (answerPeers == null)
            answerPeers = OneRtc.getAnswerPeers(rtcThird);
        checkAnswerPeer(answerPeers, now);
    }

    /**
     * Detaches every tile's renderer from its stream, the local one from the local media stream
     * and remote ones from their video peer's stream, then resets each tile.
     */
    private void removeFrames() {
        if (talkInfos != null && talkInfos.size() > 0) {
            int len = talkInfos.size();
            for (int i = 0; i < len; i++) {
                TalkInfo ti = talkInfos.get(i);
                if (ti.subsid == null) {
                    if (ti.vr != null) {
                        MediaStream event = RtcUtil.getLocalMediaStream();
                        if (event != null && event.videoTracks.size() > 0) {
                            RtcClient.removeVideoRenderer(event, ti.vr);
                        }
                    }
                } else {
                    if (ti.vr != null) {
                        String peerId = getPeerId(TYPE_VIDEO, ti.subsid, ti.subsid);
                        MediaStream event = RtcUtil.getRemoteMediaStream(peerId);
                        if (event != null && event.videoTracks.size() > 0) {
                            RtcClient.removeVideoRenderer(event, ti.vr);
                        }
                    }
                }
                ti.reset();
            }
        }
    }

    /**
     * The base render is disposed first, then the tiles' frames, then the renderer GUI itself.
     */
    @Override
    protected void disposeRender() {
        super.disposeRender();
        removeFrames();
        RtcClient.disposeVideoRendererGui();
    }

    /**
     * When shrinking, a combiner in mode 2 is parked in OneRtc with the camera state for the next
     * page's onLoad; without shrinking it is destroyed.
     */
    @Override
    protected void onRemoveOthers() {
        super.onRemoveOthers();
        OneRtc.abandonAudioFocus(rtcThird);
        FixUtil.closeDrawpad();
        if (cameraCombiner != null) {
            if (isShrink) {
                if (cameraCombiner.getMode() == 2) {
                    OneRtc.setCameraCombiner(rtcThird, cameraCombiner);
                    main.setShared("camera_status", mCamStatus);
                }
            } else {
                cameraCombiner.onDestroy();
                cameraCombiner = null;
            }
        }
    }

    /**
     * Runs after a delayed start. When connected, a session call waits for the meeting and joins
     * when meeting is 2, then callbacks bind and the delay alert starts; otherwise the user is
     * told, the chat is notified with 2 and the activity finishes.
     */
    protected void delayCalling() {
        if (main.baseLayout == null)
            return;
        if (rtcThird.isConnected()) {
            if (session != null) {
                this.waitMeet = true;
                if (meeting == 2) {
                    RtcUtil.join(session);
                }
            }
            onBindCallback();
            startDelayAlert();
        } else {
            stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            sendToChat(2);
            main.finish();
        }
    }

    /**
     * Shows the tiles, creates the local side and binds RTC with a capture size from resolution.
     * -1 uses RTC_VIDEO, 0 stays 0, 1 becomes 3, anything else 4; levels 2, 3 and 4 mean 320x240
     * at 5 fps, 640x480 at 15 and 1280x720 at 15, others 320x240 at 15. Example: hd 1 gives
     * 640x480 at 15 fps. The last bind flag needs RTC_SFU and a level above 2.
     */
    @Override
    protected void bindCallback() {
        showTalkUsers();

        rtcThird.onCreateLocal();
        rtcThird.bind(this, !getLocalTalk().audio);
        int resolution;
        if (this.resolution == -1) {
            resolution = RtcUtil.RTC_VIDEO;
        } else if (this.resolution == 0) {
            resolution = 0;
        } else if (this.resolution == 1) {
            resolution = 3;
        } else {
            resolution = 4;
        }
        int w, h, fps;
        switch (resolution) {
            case 2:
                w = 320;
                h = 240;
                fps = 5;
                break;
            case 3:
                w = 640;
                h = 480;
                fps = 15;
                break;
            case 4:
                w = 1280;
                h = 720;
                fps = 15;
                break;
            default:
                w = 320;
                h = 240;
                fps = 15;
                break;
        }
        RtcUtil.bind(new RtcWrapper(rtcThird), !this.isAudio, w, h, fps, true, RtcUtil.RTC_SFU && (resolution > 2));
        // A play layer of 0 is raised to 2 before any peer picks a profile.
        if (OneRtc.getPlayLayer(rtcThird) == 0) OneRtc.setPlayLayer(rtcThird, 2);
        startWaitAnswer();
        // Incoming calls ring; outgoing calls start at once when connected, or take audio focus
        // and wait through startDelayCalling.
        if (isSyn) {
            OneRtc.requestAudioFocus(rtcThird);
            this.startCallAlert();
        } else {
            if (rtcThird.isConnected()) {
                if (session != null) {
                    this.waitMeet = true;
                    if (meeting == 2) {
                        RtcUtil.join(session);
                    }
                }
                onBindCallback();
                startDelayAlert();
            } else {
                OneRtc.requestAudioFocus(rtcThird);
                this.startDelayCalling();
            }
        }
    }

    /**
     * Rebinds RTC to this page after the floating window, re-attaches the local stream when video
     * is on, and either rings again if unanswered or re-adds streams and resubscribes the visible
     * page. isFirstAnswer is cleared so no tile auto-opens full screen.
     */
    @Override
    protected void restoreFromShrink() {
        RtcUtil.bindDirectly(new RtcWrapper(rtcThird));
        rtcThird.shrinks(null);
        rtcThird.bind(this);
        isShrink = false;
        isFirstAnswer = false;
        if (!isAudio) {
            MediaStream event = RtcUtil.getLocalMediaStream();
            if (event != null) {
                RtcUtil.onResume();
                onLocalStream(event);
            }
        }
        if (!isAnswered) {
            OneRtc.requestAudioFocus(rtcThird);
            startCallAlert();
        } else {
            doAddRemoteStream(getSid());
            onMoveColumn(gridAuxi.getColIndex());
        }
    }

    /**
     * Applies a stream status payload: an optional "@" prefix marks a full snapshot, then
     * tab-separated groups of five fields give layer count, removed flag, host uid, display name
     * and URL. Removed streams lose peers, registration and tile; new or changed ones are
     * registered and get a tile. A snapshot also drops every stream it omits. Then the roster is
     * reordered and, once answered, visible videos resubscribed and missing audio peers created up
     * to MAX_AUDIO.
     */
    @Override
    protected void onStatusOfStream(String payload) {
        final String[] data = new String[] { payload };
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                try {
                    if (VideoRendererGui.getInstance() == null) {
                        return;
                    }
                    String values = data[0];
                    String uid = getLocalTalk().uid;
                    TalkInfo ti;
                    Map<String, Boolean> subsid = null;
                    if (values.startsWith("@")) {
                        subsid = new HashMap<>();
                        values = values.substring(1);
                        // A snapshot rebuilds subStreams from scratch.
                        if (subStreams != null)
                            subStreams.clear();
                    }
                    String[] streamIds = values.split("\t");
                    int _len = streamIds.length;
                    Map<String, String> _map = new HashMap<>();
                    // i indexes the fifth field of each group, so only complete groups are read;
                    // 12 fields give groups ending at 4 and 9, and the last two fields are
                    // ignored.
                    for (int i = 4; i < _len; i += 5) {
                        int count = Integer.parseInt(streamIds[i - 4]);
                        boolean opt = Boolean.parseBoolean(streamIds[i - 3]);
                        String huid = streamIds[i - 2];
                        String etc = streamIds[i - 1];
                        String url = streamIds[i];
                        OneRtc.setLayerCount(rtcThird, url, count);
                        // A removed local entry clears localStreamUrl; an active one stores it and
                        // re-adds the stream through the base class.
                        if (TextUtils.equals(uid, huid)) {
                            // Local
                            localStreamUrl = opt ? null : url;
                            if (!opt) {
                                doAddRemoteStream(null);
                            }
                            continue;
                        }
                        String subs = genSub(huid, uid);
                        // A URL ending in "1" is a screen share: uid and subsid get a "share_"
                        // prefix, the name a fixed suffix, and subStreams tracks the URL.
                        if (url.endsWith("1")) {
                            huid = String.format("share_%s", huid);
                            subs = String.format("share_%s", subs);
                            etc += "的屏幕";
                            if (subStreams == null) {
                                subStreams = new ArrayList<>();
                            }
                            if (opt) {
                                subStreams.remove(url);
                            } else if (!subStreams.contains(url)) {
                                subStreams.add(url);
                            }
                        }
                        if (subsid != null) {
                            subsid.put(subs, true);
                        }
                        ti = getRemoteTalkByUid(huid);
                        if (opt) {
                            removePeer(getPeerId(TYPE_AUDIO, url, subs));
                            removePeer(getPeerId(TYPE_VIDEO, url, subs));

                            // Registrations are cleared only while they still point at this URL,
                            // so a newer stream for the same member survives.
                            if (streams.containsKey(subs) && TextUtils.equals(url, streams.get(subs))) {
                                streams.remove(subs);
                                if (ti != null) {
                                    removeRosterOnUi(ti);
                                }
                            }
                            if (audioPeers.containsKey(subs) && TextUtils.equals(url, audioPeers.get(subs))) {
                                audioPeers.remove(subs);
                            }
                            if (videoPeers.containsKey(subs) && TextUtils.equals(url, videoPeers.get(subs))) {
                                videoPeers.remove(subs);
                            }
                        } else {
                            // A member whose URL changed has its old peers closed before the new
                            // URL is stored; an unchanged URL skips the rest of this group.
                            if (streams.containsKey(subs)) {
                                String lastUrl = getStreamUrl(subs);
                                if (TextUtils.equals(url, lastUrl)) continue;
                                removePeer(getPeerId(TYPE_AUDIO, lastUrl, subs));
                                removePeer(getPeerId(TYPE_VIDEO, lastUrl, subs));
                                if (audioPeers.containsKey(subs) && TextUtils.equals(lastUrl, audioPeers.get(subs))) {
                                    audioPeers.remove(subs);
                                }
                                if (videoPeers.containsKey(subs) && TextUtils.equals(lastUrl, videoPeers.get(subs))) {
                                    videoPeers.remove(subs);
                                }
                            }
                            streams.put(subs, url);
                            _map.put(subs, url);

                            // Tiles are made only for new members; one with audio-only mode or a
                            // layer count of 0 starts with its avatar shown.
                            if (ti == null) {
                                ti = addTalkUserOnUi(etc, huid, subs);
                                if (ti != null && (isAudioTalk(ti.uid) || count == 0)) {
                                    ti.head(true, 1f);
                                    toggleHead(ti.hd, true);
                                    ti.audio = true;
                                }
                            }
                        }
                    }
                    // For a snapshot, members missing from it lose their peers and registration.
                    // If a video peer still exists only that peer is closed, otherwise the tile is
                    // removed; iter.remove keeps the key iteration valid.
                    if (subsid != null) {
                        Iterator<String> iter = streams.keySet().iterator();
                        while (iter.hasNext()) {
                            String items = iter.next();
                            if (!subsid.containsKey(items)) {
                                audioPeers.remove(items);
                                videoPeers.remove(items);
                                removePeer(getPeerId(TYPE_AUDIO, items, items));
                                boolean mOnOpenFullTalk = rtcThird.containsPeer(getPeerId(TYPE_VIDEO, items, items));
                                if (mOnOpenFullTalk) {
                                    removePeer(getPeerId(TYPE_VIDEO, items, items));
                                } else {
                                    removeRosterOnUi(getRemoteTalk(items));
                                }
                                iter.remove();
                            }
                        }
                    }
                    reorderRoster(null);
                    if (!isAnswered) return;
                    onMoveColumn(gridAuxi.getColIndex());

                    Iterator<Map.Entry<String, String>> iterator = _map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        String subKey = next.getKey();
                        String streamUrl = next.getValue();
                        // Once the cap is reached no further audio peers are created for this
                        // payload.
                        if (audioPeers.size() >= MAX_AUDIO) return;
                        if (!(audioPeers.containsKey(subKey) && audioPeers.containsValue(streamUrl))) {
                            audioPeers.put(subKey, streamUrl);
                            createPeer(getPeerId(TYPE_AUDIO, streamUrl, subKey));
                        }
                    }
                } catch (Exception ex) {
                    main.log.d("stream event error. payload: " + data[0], Logger.LEVEL_WARN);
                }
            }
        }, 5000);
    }

    /**
     * Opens a peer after checking it is still wanted. Push peers pass straight through; others
     * need their URL to be the one registered in streams. Video peers are also refused for members
     * in mOnlyAudioList, for streams without layer info (whose registration is dropped), and for
     * any member other than the locked one. Profile: play layer 1 gives 720p locked or 480p in the
     * grid, other layers 480p or 240p.
     */
    protected void createPeer(String peerId) {
        String subsid = getSubSid(peerId, true);
        String streamUrl = getStreamUrl(peerId);
        if (!TextUtils.equals(getPeerType(peerId), TYPE_PUSH)) {
            if (!streams.containsKey(subsid)) {
                return;
            }
            if (!TextUtils.equals(streamUrl, streams.get(subsid))) {
                return;
            }
            if (TextUtils.equals(getPeerType(peerId), TYPE_VIDEO)) {
                TalkInfo ti = getRemoteTalk(subsid);
                if (mOnlyAudioList != null && mOnlyAudioList.contains(ti.uid)) {
                    main.log.d("only audio stream: " + streamUrl, Logger.LEVEL_INFO);
                    return;
                }
                if (!OneRtc.hasLayerCount(rtcThird, streamUrl)) {
                    videoPeers.remove(subsid);
                    main.log.d("video stream has not layer: " + streamUrl, Logger.LEVEL_INFO);
                    return;
                }
                if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
                    int gridStart = gridAuxi.getLockGrid();
                    if (gridStart < talkInfos.size()) {
                        ti = talkInfos.get(gridStart);
                        if (ti != null && !TextUtils.equals(ti.subsid, subsid)) {
                            return;
                        }
                    }
                }
                String profile = null;
                int layer = OneRtc.getPlayLayer(rtcThird);
                if (layer == 1) {
                    profile = gridAuxi.getLockGrid() != -1 ? "720p" : "480p";
                } else {
                    profile = gridAuxi.getLockGrid() != -1 ? "480p" : "240p";
                }
                OneRtc.setProfile(rtcThird, peerId, profile);
            }
        }
        JsonModal options = new JsonModal(false);
        options.put("from", peerId);
        options.put("type", "init");
        OneRtc.createPeer(rtcThird, peerId, options);
    }

    /**
     * Closes a peer and, for video, clears the profile createPeer set for it.
     */
    private void removePeer(String peerId) {
        OneRtc.removePeer(rtcThird, peerId, true);
        if (TextUtils.equals(getPeerType(peerId), TYPE_VIDEO)) {
            OneRtc.setProfile(rtcThird, peerId, null);
        }
    }

    public void switchCamera() {
        // Toggles the local mirror flag.
        isMirror = !isMirror;
        // The local renderer is re-applied with the new mirror flag, using fit scaling while the
        // scale button's tag is TRUE and fill otherwise.
        TalkInfo ti = getLocalTalk();
        if (ti != null && ti.cb != null) {
            View ivScale = core.findViewById(R.id.iv_scale);
            Object scaleTag = ivScale.getTag();
            RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            if (scaleTag == Boolean.TRUE) {
                scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
            }
            VideoRendererGui.update((VideoRenderer.Callbacks) ti.cb, (FrameLayout.LayoutParams) ((View) ti.cb).getLayoutParams(), scalingType, isMirror);
        }
    }

    /**
     * The drawpad request (1008) first drops all video, then the combiner may consume the status.
     * Handled codes: 2001 play layer, 1028 host mute-all (clicks the mute button when the local
     * side is unmuted), 1023 member mic state, 1026 peer failure, -10 remote SDP request, -11
     * local sound level and 2000 roster order.
     */
    @Override
    protected void onStatusOfOthers(int status, final String payload) {
        if (status == 1008 && cameraCombiner != null && cameraCombiner.isNeedDrawpad()) {
            removeAllVideoStreams();
        }
        if (cameraCombiner != null && cameraCombiner.onStatusOfOthers(status, payload)) {
            return;
        }
        switch (status) {
            case 2001: // play layer selection
                // Payload "1" selects play layer 1, anything else layer 2.
                this.changeResolution("1".equals(payload) ? 1 : 2);
                break;
            case 1028: // everyone muted by a host
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!getLocalTalk().mute) {
                            View view = core.findViewById(R.id.iv_mute);
                            if (view != null) {
                                view.performClick();
                                if (!TextUtils.isEmpty(payload)) {
                                    String[] split = payload.split("\t");
                                    if (split.length > 1) {
                                        CommonUtil.toast(String.format("%s开启全员静音，如需发言请点击麦克风按钮", split[1]));
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            case 1023: // a member's microphone state changed
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        // Payload fields: member uid first and the mute flag third. Without a tile
                        // yet the state waits in muteMap.
                        String[] split = payload.split("\t");
                        String memberUid = split[0];
                        boolean muted = Boolean.parseBoolean(split[2]);
                        TalkInfo ti = getRemoteTalkByUid(memberUid);
                        if (ti != null) {
                            FrameLayout flMic = (FrameLayout) ti.hd.findViewById(TalkInfo.ID_MUTE);
                            ImageView ivMic = (ImageView) flMic.getChildAt(0);
                            ivMic.setImageResource(muted ? R.drawable.live_mic_mute : R.drawable.live_mic);
                            ivMic.setColorFilter(muted ? Color.RED : Color.WHITE);
                            flMic.getChildAt(1).setVisibility(muted ? View.INVISIBLE : View.VISIBLE);
                        } else {
                            muteMap.put(memberUid, muted);
                        }
                    }
                });
                break;
            case 1026: // peer failed
                JsonModal jsModel = new JsonModal(payload);
                String sid = jsModel.optString("sid");
                final int reason = jsModel.optInt("reason");
                // Reason 19 adds the subsid from sid to mOnlyAudioList; for a known tile it then
                // removes the tile's subsid from that list and closes the tile's video peer.
                if (reason == 19) {
                    if (mOnlyAudioList == null) {
                        mOnlyAudioList = new ArrayList<>();
                    }
                    String subsid = getSubSid(sid);
                    mOnlyAudioList.add(subsid);
                    TalkInfo ti = getRemoteTalk(subsid);
                    if (ti != null) {
                        subsid = ti.subsid;
                        if (subsid != null) {
                            mOnlyAudioList.remove(subsid);
                        }
                        if (videoPeers.containsKey(subsid)) {
                            sid = getPeerId(TYPE_VIDEO, subsid, subsid);
                            videoPeers.remove(subsid);
                            removePeer(sid);
                        }
                    }
                }
                break;
            case -10: // remote sdp request
                JsonModal ji = new JsonModal(payload);
                ji.put("sid", getSid());
                main.setShared("payload", ji);
                rtcThird.callAck("cmd", "reqRemoteSdp");
                break;
            // Local speech (level 1) is reported as a SoundReport module event with the local
            // stream URL, at most once every 3 seconds.
            case -11: // local sound level
                int level = Integer.parseInt(payload);
                if (level == 1 && localStreamUrl != null) {
                    long now = System.currentTimeMillis();
                    if (now - soundReportMs > 3000) {
                        JsonModal data = new JsonModal(false);
                        data.put("sid", getSid());
                        data.put("event", "SoundReport");
                        data.push("extras", false);
                        data.put("streamId", "0");
                        data.put("level", level);
                        data.put("streamUrl", localStreamUrl);
                        data.pop();
                        RtcUtil.emit("moduleevent", data);
                        soundReportMs = now;
                    }
                }
                break;
            case 2000: // stream roster order
                // Maps each roster URL, skipping the local one, to its subsid in order, up to
                // MAX_AUDIO. When streams reach the cap, audio peers outside that list are closed
                // and listed ones without a peer opened, so audio follows the announced roster.
                // The roster is kept for the periodic reorder.
                String[] rosters = payload.split("\t");
                int len = rosters.length;
                if (userLayouts == null) userLayouts = new ArrayList<>();
                else userLayouts.clear();
                String ll;
                for (int i = 0; i < len; i++) {
                    if (rosters[i].equals(localStreamUrl)) continue;
                    Iterator<String> streamItr = streams.keySet().iterator();
                    while (streamItr.hasNext()) {
                        ll = streamItr.next();
                        if (userLayouts.size() < MAX_AUDIO && streams.get(ll).equals(rosters[i])) {
                            userLayouts.add(ll);
                            break;
                        }
                    }
                }
                if (streams.size() >= MAX_AUDIO) {
                    Iterator<Map.Entry<String, String>> streamItr = audioPeers.entrySet().iterator();
                    while (streamItr.hasNext()) {
                        ll = streamItr.next().getKey();
                        if (!userLayouts.contains(ll)) {
                            removePeer(getPeerId(TYPE_AUDIO, ll, ll));
                            // Iterator.remove is used because audioPeers is being iterated.
                            streamItr.remove();
                        }
                    }
                    for (String subid : userLayouts) {
                        if (audioPeers.size() < MAX_AUDIO && !audioPeers.containsKey(subid)) {
                            createPeer(getPeerId(TYPE_AUDIO, subid, subid));
                            audioPeers.put(subid, streams.get(subid));
                        }
                    }
                }
                adjustLayout = rosters;
                break;
            default:
                break;
        }
    }

    /**
     * Moves tiles so remote members follow the given stream-URL order, or replays the last subsid
     * order when raw is null; orderRaw first moves shares to the front. Inside postLatch, URLs
     * become tiles, an unchanged subsid order stops the work, and each listed tile is swapped into
     * position i + 1 with the lock index following. A raw order is remembered and, once answered,
     * visible videos resubscribed.
     */
    private void reorderRoster(final String[] raw) {
        final String[] finalRaw = orderRaw(raw);
        if (finalRaw != null && userRawStreamOrders != null && Arrays.equals(finalRaw, userRawStreamOrders))
            return;
        if (finalRaw == null && userNowSubsidOrders == null)
            return;

        TaskDispatcher.postLatch(new Runnable() {
            public void run() {
                String[] subsids = finalRaw;
                List<TalkInfo> lastInfos = new ArrayList<>();
                if (subsids != null) {
                    for (int i = 0; i < subsids.length; i++) {
                        String streamUrl = subsids[i];
                        if (streamUrl == null || streamUrl.equalsIgnoreCase(localStreamUrl))
                            continue;
                        Iterator<String> iter = streams.keySet().iterator();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if (streams.get(key).equals(streamUrl)) {
                                TalkInfo ti = getRemoteTalk(key);
                                if (ti != null) {
                                    lastInfos.add(ti);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < userNowSubsidOrders.length; ++i) {
                        TalkInfo ti = getRemoteTalk(userNowSubsidOrders[i]);
                        if (ti != null) {
                            lastInfos.add(ti);
                        }
                    }
                }
                String[] orders = new String[lastInfos.size()];
                for (int i = 0; i < lastInfos.size(); i++) {
                    orders[i] = lastInfos.get(i).subsid;
                }
                if (userNowSubsidOrders != null && Arrays.equals(orders, userNowSubsidOrders))
                    return;

                // Example: order [B, C] with talkInfos [L, C, B]: B moves from 2 to 1, giving [L,
                // B, C], then C is already at 2.
                for (int i = 0; i < lastInfos.size(); i++) {
                    int index = talkInfos.indexOf(lastInfos.get(i));
                    // position 0 is the local talk
                    int target = i + 1;
                    if (index == -1 || target == index) continue;
                    core.log.d("roster reorder: " + index + " -> " + target, Logger.LEVEL_INFO);
                    TalkInfo ti1 = talkInfos.get(index);
                    TalkInfo ti2 = talkInfos.get(target);
                    talkInfos.set(target, ti1);
                    talkInfos.set(index, ti2);
                    if (target == gridAuxi.getLockGrid()) {
                        gridAuxi.setLockGrid(index);
                    } else if (index == gridAuxi.getLockGrid()) {
                        gridAuxi.setLockGrid(target);
                    }
                    reorderLayout(ti1, ti2);
                }
                userNowSubsidOrders = orders;
                if (subsids != null) {
                    userRawStreamOrders = subsids;
                    if (isAnswered) {
                        onMoveColumn(gridAuxi.getColIndex());
                    }
                }
            }
        }, 5000);
    }

    /**
     * Moves screen-share URLs to the front of a raw order in subStreams order, inserting missing
     * ones. Example: [u1, s1, u2] with subStreams [s1] becomes [s1, u1, u2]. Null input stays
     * null.
     */
    private String[] orderRaw(String[] input) {
        if (input == null)
            return null;

        if (subStreams != null && subStreams.size() > 0) {
            List<String> list = new ArrayList<>(Arrays.asList(input));
            for (int i = 0; i < subStreams.size(); i++) {
                String value = subStreams.get(i);
                if (i < list.size() && TextUtils.equals(list.get(i), value)) {
                    continue;
                }
                int index = list.indexOf(value);
                if (index < 0) {
                    list.add(i + 0, value);
                } else {
                    list.add(i + 0, list.remove(index));
                }
            }
            input = new String[list.size()];
            input = list.toArray(input);
        }
        return input;
    }

    /**
     * Changes the play layer and recycles visible video peers so createPeer can pick the matching
     * profile: a peer with a received stream is closed, and one that RtcUtil.containsPeer does not
     * know is created.
     */
    private void changeResolution(int screenLayer) {
        OneRtc.setPlayLayer(rtcThird, screenLayer);

        if (talkGrid == null) return;
        for (String subid : talkGrid) {
            if (subid == null) continue;
            String peerId = getPeerId(TYPE_VIDEO, subid, subid);
            if (!videoPeers.containsKey(subid)) continue;

            if (RtcUtil.getRemoteMediaStream(peerId) != null) {
                removePeer(peerId);
            } else if (!RtcUtil.containsPeer(peerId)) {
                createPeer(peerId);
            }
        }
    }

    @Override
    protected boolean newShrinkWindow(JsonModal data) {
        return RtcUtil.shrinksOR(rtcThird, data);
    }

    /**
     * Outside scene 1 a locked tile is released first through onClickGrid(0, 0, 0), and openShrink
     * runs again in a later post.
     */
    @Override
    protected void openShrink() {
        if (scene != 1 && gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            onClickGrid(0,0,0);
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

    /**
     * Restores the state handed over by onOpenShrink; asModal enters each nested object and pop
     * leaves it again, so the two stay paired.
     */
    @Override
    protected void onWithShrink(JsonModal data) {
        super.onWithShrink(data);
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
            subStreams = (List<String>) (List) data.toList(String.class);
            data.pop();
        }
        startStats();
    }

    /**
     * Counterpart of onWithShrink; stats stop before the base class opens the window.
     */
    @Override
    protected void onOpenShrink(JsonModal data) {
        if (localStreamUrl != null) {
            data.put("localStreamUrl", localStreamUrl);
        }
        data.put("streams", streams);
        data.put("audioPeers", audioPeers);
        data.put("subStreams", subStreams);
        data.put("scene", scene);
        stopStats();
        super.onOpenShrink(data);
    }

    /**
     * Releases the full-screen lock: sliding allowed again, page pointer visible and clipping
     * updated.
     */
    private void unlockGrid() {
        gridAuxi.setLockSlide(false);
        gridAuxi.setLockGrid(-1);
        gridAuxi.setPointerVisible(true);
        gridAuxi.updateClip();
    }


    @Override
    protected void onRestoreLayoutIfFull() {
        if (gridAuxi.getLockGrid() != -1) {
            unlockGrid();
        }
    }

    /**
     * Toggles the full-screen view's scaling. The button's tag FALSE fills the view; TRUE
     * re-applies updateFullTalk's layout, fitted for remote video, and switchCamera reads the same
     * tag. Without a full-screen view a toast asks the user to pick one.
     */
    private void scaleFullTalk(View v) {
        View full = findFullTalk();
        if (full == null) {
            CommonUtil.toast("请先选择放大的窗口");
            return;
        }
        final VideoRenderer.Callbacks renderer = (VideoRenderer.Callbacks) full;
        final FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) full.getLayoutParams();
        if (v.getTag() == Boolean.TRUE) {
            v.setTag(Boolean.FALSE);
            ((ImageView) v).setImageResource(R.drawable.talk_scale_fit);
            RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            VideoRendererGui.update(renderer, flp, scalingType, (full == getLocalTalk().cb && isMirror));
        } else {
            v.setTag(Boolean.TRUE);
            ((ImageView) v).setImageResource(R.drawable.talk_scale_full);
            updateFullTalk(full);
        }
    }

    /**
     * Finds the full-screen renderer among the local renderer's siblings by its non-null tag; null
     * when there is no local renderer or none is full screen.
     */
    private View findFullTalk() {
        View hd = (View) getLocalTalk().cb;
        if (hd == null) {
            return null;
        }
        ViewGroup par = (ViewGroup) hd.getParent();
        final int len = par.getChildCount();
        for (int i = 0; i < len; i++) {
            View view = par.getChildAt(i);
            if (view.getTag() != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * A view without a tag enters full screen: its params are saved in the tag, siblings and the
     * tile list hidden. Otherwise visibility is restored and, for a remote member, its video peer
     * recycled.
     */
    @Override
    protected void showFullTalk(ViewGroup par, View hd, boolean show) {
        if (hd.getTag() == null) {
            hd.setTag(hd.getLayoutParams());
            updateFullTalk(hd);
            int len = par.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = par.getChildAt(i);
                if (view != hd) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
            View pj = core.findViewById(TalkInfo.ID_LIST);
            if (pj != null) pj.setVisibility(View.INVISIBLE);
        } else {
            for (TalkInfo ti : talkInfos) {
                if (ti.cb != hd) continue;
                String subsid = ti.subsid;
                if (subsid != null) {
                    hd.setVisibility(View.INVISIBLE);
                    if (videoPeers.containsKey(subsid)) {
                        String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                        if (RtcUtil.getRemoteMediaStream(peerId) != null) {
                            removePeer(peerId);
                        } else if (!RtcUtil.containsPeer(peerId)) {
                            createPeer(peerId);
                        }
                    }
                }
                break;
            }
            int len = par.getChildCount();
            for (int i = 0; i < len; i++) {
                View view = par.getChildAt(i);
                if (view != hd) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            View pj = core.findViewById(TalkInfo.ID_LIST);
            if (pj != null) pj.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locks the tile at index full screen. The local renderer is marked full; for a remote tile
     * the local renderer is hidden. Every video peer is closed and its view hidden, and all
     * registrations except the selected member's are dropped, so onRemoveRemoteStream still treats
     * its video as wanted. The tile list hides and the grid locks sliding at index.
     */
    protected void showFullView(TalkInfo ti, int index) {
        if (ti == getLocalTalk()) {
            View hd = (View) ti.cb;
            hd.setTag(hd.getLayoutParams());
            updateFullTalk(hd);
        } else {
            String subsid = ti.subsid;
            String pid = getPeerId(AuxiTalksORPage.TYPE_VIDEO, subsid, subsid);
            View local = (View) getLocalTalk().cb;
            if (local != null) local.setVisibility(View.INVISIBLE);
        }
        Iterator<String> viter = videoPeers.keySet().iterator();
        while (viter.hasNext()) {
            String subsid = viter.next();
            TalkInfo rti = getRemoteTalk(subsid);
            if (rti != null && rti.cb != null) {
                ((View) rti.cb).setVisibility(View.INVISIBLE);
            }
            removePeer(getPeerId(AuxiTalksORPage.TYPE_VIDEO, subsid, subsid));
            if (subsid != ti.subsid)
                viter.remove();
        }
        View pj = core.findViewById(TalkInfo.ID_LIST);
        if (pj != null) pj.setVisibility(View.INVISIBLE);

        gridAuxi.setLockSlide(true);
        gridAuxi.setLockGrid(index);
        gridAuxi.setPointerVisible(false);
        gridAuxi.updateClip();
    }

    /**
     * Leaves full screen; scene 1 keeps it. The local renderer gets its saved params back from the
     * tag; a remote member's video peer is recycled, the local renderer shown and the remote view
     * hidden. The list reappears, the lock is released and the visible page resubscribed.
     */
    private void hideFullView(TalkInfo full) {
        if (scene == 1) return;
        if (full == getLocalTalk()) {
            View hd = (View) full.cb;
            if (hd != null) {
                FrameLayout.LayoutParams cr = (FrameLayout.LayoutParams) hd.getTag();
                hd.setTag(null);
                RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                VideoRendererGui.update((VideoRenderer.Callbacks) hd, cr, scalingType, isMirror);
            }
        } else {
            String subsid = full.subsid;
            if (videoPeers.containsKey(subsid)) {
                String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                if (RtcUtil.getRemoteMediaStream(peerId) != null) {
                    removePeer(peerId);
                } else if (!RtcUtil.containsPeer(peerId)) {
                    createPeer(peerId);
                }
            }
            View local = (View) getLocalTalk().cb;
            if (local != null) local.setVisibility(View.VISIBLE);
            View hd = (View) full.cb;
            if (hd != null) hd.setVisibility(View.INVISIBLE);
        }
        View pj = core.findViewById(TalkInfo.ID_LIST);
        if (pj != null) pj.setVisibility(View.VISIBLE);
        unlockGrid();
        onMoveColumn(gridAuxi.getColIndex());
    }

    /**
     * A tap while locked first undoes zoom, otherwise leaves full view; a stale or audio-only lock
     * just unlocks. Unlocked, the tapped cell of the 2x2 viewport maps to a tile: an even gap is a
     * whole page, an odd gap straddles two pages.
     */
    @Override
    public void onClickGrid(int gap, final int xCol, final int yCol) {
        if (gridAuxi.getLockGrid() != -1) {
            int gridStart = gridAuxi.getLockGrid();
            if (gridStart >= talkInfos.size()) {
                unlockGrid();
                return;
            }
            TalkInfo ti = talkInfos.get(gridStart);
            if (ti == null) {
                unlockGrid();
                return;
            }
            if (ti.audio) {
                unlockGrid();
                return;
            }
            if (ti.cb instanceof View) {
                View hd = (View) ti.cb;
                if (hd.getScaleX() > 1 || hd.getScaleY() > 1) {
                    hd.setScaleX(1);
                    hd.setScaleY(1);
                    hd.setTranslationX(0);
                    hd.setTranslationY(0);
                    gridAuxi.setVideoSize(0, 0);
                    return;
                }
            }
            hideFullView(ti);
        } else {
            if (yCol >= 2 || xCol >= 2) {
                return;
            }
            int index = 0;
            if (gap % 2 == 0) {
                // Example: gap 2 is page 1, so cell x 1, y 0 gives 4 + 1 = 5.
                index = (gap / 2 * gridCount) + xCol + yCol * 2;
            } else {
                int gridStart = (gap - 1) / 2 * gridCount;
                // A half-page view shows the right column of one page and the left column of the
                // next: top 1 and 4, bottom 3 and 6, counted from the page start.
                int[] gridCenter = {gridStart + 1, gridStart + 4, gridStart + 3, gridStart + 6};
                index = gridCenter[xCol + yCol * 2];
            }
            if (index >= talkInfos.size())
                return;

            TalkInfo ti = talkInfos.get(index);
            if (ti == null || ti.audio)
                return;

            showFullView(ti, index);
        }
    }

    /**
     * Subscribes video for what is visible. When locked, only the locked remote video member is
     * registered and attached or created. Otherwise nextGrid lists the subsids for column; members
     * entering get a video peer and those leaving lose it.
     */
    public void onSwitchVideo(int column) {
        if (isOpeningDrawpad) {
            return;
        }
        if (gridAuxi != null && gridAuxi.getLockGrid() != -1) {
            int index = gridAuxi.getLockGrid();
            if (index >= 0 && index < talkInfos.size()) {
                TalkInfo ti = talkInfos.get(index);
                if (ti != null && ti != getLocalTalk() && !ti.audio && streams.containsKey(ti.subsid) && !videoPeers.containsKey(ti.subsid)) {
                    videoPeers.put(ti.subsid, streams.get(ti.subsid));
                    String peerId = getPeerId(TYPE_VIDEO, ti.subsid, ti.subsid);
                    MediaStream remoteMediaStream = RtcUtil.getRemoteMediaStream(peerId);
                    if (remoteMediaStream != null) {
                        onAddRemoteStream(remoteMediaStream, peerId);
                    } else if (!RtcUtil.containsPeer(peerId)) {
                        createPeer(peerId);
                    }
                }
            }
            return;
        }
        if (talkGrid == null)
            talkGrid = new String[gridCount];
        String[] nextGrid = new String[gridCount];
        int nextLen = 0;
        // Column 0 skips the local tile at index 0, so slots get tiles 1 to 3; six tiles give [t1,
        // t2, t3, null]. Even columns take a whole page, so column 2 covers tiles 4 to 7; odd
        // columns take the four straddling tiles.
        if (column == 0) {
            int end = Math.min(gridCount, talkInfos.size());
            for (int i = 1; i < end; i++) {
                nextGrid[i - 1] = talkInfos.get(i).subsid;
                nextLen++;
            }
        } else if (column % 2 == 0) {
            int index = column / 2 * gridCount;
            int end = Math.min(gridCount, talkInfos.size() - index);
            for (int i = 0; i < end; i++) {
                nextGrid[i] = talkInfos.get(index + i).subsid;
                nextLen++;
            }
        } else {
            int index = (column - 1) / 2 * gridCount;
            int[] gridCenter = {index + 1, index + 4, index + 3, index + 6};
            for (int i = 0; i < 4; i++) {
                index = gridCenter[i];
                if (index < talkInfos.size()) {
                    nextGrid[i] = talkInfos.get(index).subsid;
                    nextLen++;
                }
            }
        }
        // A size mismatch with videoPeers also triggers the diff, catching registrations dropped
        // elsewhere.
        if (nextLen != videoPeers.size() || !Arrays.equals(nextGrid, talkGrid)) {
            final ArrayList<String> lastGrid = new ArrayList<>(Arrays.asList(talkGrid));
            for (int i = 0; i < gridCount; i++) {
                String subsid = nextGrid[i];
                if (subsid == null) continue;
                if (!videoPeers.containsKey(subsid) && streams.containsKey(subsid)) {
                    videoPeers.put(subsid, streams.get(subsid));
                    String peerId = getPeerId(TYPE_VIDEO, subsid, subsid);
                    MediaStream remoteMediaStream = RtcUtil.getRemoteMediaStream(peerId);
                    if (remoteMediaStream != null) {
                        onAddRemoteStream(remoteMediaStream, peerId);
                    } else {
                        createPeer(peerId);
                    }
                }
                if (lastGrid.contains(subsid)) {
                    lastGrid.remove(subsid);
                }
            }
            for (String subsid : lastGrid) {
                if (subsid == null) continue;
                videoPeers.remove(subsid);
                removePeer(getPeerId(TYPE_VIDEO, subsid, subsid));
            }
            talkGrid = nextGrid;
        }
    }

    /**
     * Debounces page moves: a pending switch is cancelled and onSwitchVideo runs 300 ms after the
     * last move.
     */
    @Override
    public void onMoveColumn(int column) {
        if (isOpeningDrawpad)
            return;
        TaskDispatcher.removeCallbacks(delaySlideTask);
        delaySlideTask = new TaskReflex(this, "onSwitchVideo", new Class[]{int.class}, new Object[]{column});
        TaskDispatcher.post(delaySlideTask, 300);
    }

    /**
     * Pinch zoom for the locked tile. Scale 0 starts a gesture and records the unzoomed size; -1
     * ends it, snapping back at 1 or below, clamping to 3, and shifting an oversized view so it
     * covers the screen edges; other values multiply the scale around the pivot.
     */
    @Override
    public void onScale(float scale, float pivot, float pivotY) {
        if (gridAuxi.getLockGrid() == -1)
            return;
        TalkInfo ti = talkInfos.get(gridAuxi.getLockGrid());
        if (ti == null || ti.cb == null) return;
        View hd = (View) ti.cb;
        if (scale == 0f) {
            if (gridAuxi.getVideoWidth() == 0 || gridAuxi.getVideoHeight() == 0) {
                gridAuxi.setVideoSize(hd.getMeasuredWidth(), hd.getMeasuredHeight());
            }
        } else if (scale == -1f) {
            if (hd.getScaleX() <= 1 || hd.getScaleY() <= 1) {
                hd.setScaleX(1);
                hd.setScaleY(1);
                hd.setTranslationX(0);
                hd.setTranslationY(0);
                gridAuxi.setVideoSize(0, 0);
                return;
            }
            if (hd.getScaleX() > 3 || hd.getScaleY() > 3) {
                hd.setScaleX(3);
                hd.setScaleY(3);
                return;
            }
            float width = gridAuxi.getVideoWidth() * hd.getScaleX();
            float height = gridAuxi.getVideoHeight() * hd.getScaleY();
            int[] vDpcm = new int[2];
            hd.getLocationOnScreen(vDpcm);
            int sx = vDpcm[0], sy = vDpcm[1];
            int xr = (int) width + sx, yr = (int) height + sy;
            if (width > main.getScreenWidth()) {
                if (sx > 0) {
                    hd.setTranslationX(hd.getTranslationX() - sx);
                }
                if (xr < main.getScreenWidth()) {
                    hd.setTranslationX(hd.getTranslationX() + (main.getScreenWidth() - xr));
                }
            }
            if (height > main.getScreenHeight()) {
                if (sy > 0) {
                    hd.setTranslationY(hd.getTranslationY() - sy);
                }
                if (yr < main.getScreenHeight()) {
                    hd.setTranslationY(hd.getTranslationY() + (main.getScreenHeight() - yr));
                }
            }
        } else {
            // The pivot is mapped from page to video coordinates when the video's aspect differs
            // from the page orientation.
            if (gridAuxi.isPageLandscape()) {
                if (gridAuxi.getVideoWidth() < gridAuxi.getVideoHeight()) {
                    if (gridAuxi.getViewEx() != null) {
                        pivot = pivot * gridAuxi.getVideoWidth() / gridAuxi.getPageWidth() - gridAuxi.getViewEx().getMeasuredWidth() / 2;
                    }
                }
            } else {
                if (gridAuxi.getVideoWidth() > gridAuxi.getVideoHeight()) {
                    pivotY = pivotY * gridAuxi.getVideoHeight() / gridAuxi.getPageHeight();
                }
            }
            hd.setPivotX(pivot);
            hd.setPivotY(pivotY);
            hd.setScaleX(hd.getScaleX() * scale);
            hd.setScaleY(hd.getScaleY() * scale);
        }
    }

    @Override
    public void onTap(MotionEvent event) {

    }

    /**
     * Drags a zoomed locked tile. dx and dy start as the raw delta, are limited by the distance to
     * the screen edges computed from the view's screen position, and are then subtracted from the
     * translation.
     */
    @Override
    public void onScroll(float x, float y) {
        if (gridAuxi.getLockGrid() == -1)
            return;
        TalkInfo ti = talkInfos.get(gridAuxi.getLockGrid());
        if (ti == null || ti.cb == null) return;
        View hd = (View) ti.cb;
        float width = 0, height = 0;
        float dx = x, dy = y;
        if (hd.getScaleX() > 1.0f || hd.getScaleY() > 1.0f) {
            width = gridAuxi.getVideoWidth() * hd.getScaleX();
            height = gridAuxi.getVideoHeight() * hd.getScaleY();
            int[] vDpcm = new int[2];
            hd.getLocationOnScreen(vDpcm);
            int sx = vDpcm[0], sy = vDpcm[1];
            int xr = (int) width + sx, yr = (int) height + sy;
            // Clamp the drag so the zoomed video stays within the screen edges
            if (width < main.getScreenWidth()) {
                // For a view narrower than the screen the drag is limited by the gaps to the
                // edges; for a wider view by how far it overhangs each edge.
                float dist = (float) main.getScreenWidth() - xr;
                if (x > 0) {
                    dx = Math.abs(sx);
                    if (sx < 0) {
                        x -= dx;
                    }
                    if (!(Math.abs(x) > dx)) {
                        dx = x;
                    }
                } else {
                    dx = Math.abs(dist);
                    if (dist < 0) {
                        x -= dx;
                    }
                    if (Math.abs(x) > dx) {
                        dx = -dx;
                    } else {
                        dx = x;
                    }
                }
            } else {
                float dist = (float) -sx;
                if (x < 0) {
                    dx = Math.abs(dist);
                    if (dist < 0) {
                        x -= dx;
                    }
                    if (Math.abs(x) > dx) {
                        dx = -dx;
                    } else {
                        dx = x;
                    }
                } else {
                    float over = (float) xr - main.getScreenWidth();
                    dx = Math.abs(over);
                    if (over < 0) {
                        x -= dx;
                    }
                    if (!(Math.abs(x) > dx)) {
                        dx = x;
                    }
                }
            }
            if (height < main.getScreenHeight()) {
                float dist = (float) main.getScreenHeight() - yr;
                if (y > 0) {
                    dy = Math.abs(sy);
                    if (sy < 0) {
                        y -= dy;
                    }
                    if (!(Math.abs(y) > dy)) {
                        dy = y;
                    }
                } else {
                    dy = Math.abs(dist);
                    if (dist < 0) {
                        y -= dy;
                    }
                    if (Math.abs(y) > dy) {
                        dy = -dy;
                    } else {
                        dy = y;
                    }
                }
            } else {
                float dist = (float) -sy;
                if (y < 0) {
                    dy = Math.abs(dist);
                    if (dist < 0) {
                        y -= dy;
                    }
                    if (Math.abs(y) > dy) {
                        dy = -dy;
                    } else {
                        dy = y;
                    }
                } else {
                    float over = (float) yr - main.getScreenHeight();
                    dy = Math.abs(over);
                    if (over < 0) {
                        y -= dy;
                    }
                    if (!(Math.abs(y) > dy)) {
                        dy = y;
                    }
                }
            }
            hd.setTranslationX(hd.getTranslationX() - dx);
            hd.setTranslationY(hd.getTranslationY() - dy);
        }
    }

    /**
     * Peer id without a subsid suffix.
     */
    private String getPeerId(String mark, String streamUrl) {
        return getPeerId(mark, streamUrl, null);
    }

    /**
     * Builds mark + URL + optional "@" subid; the URL passes through getStreamUrl, so a subsid key
     * resolves to its URL. Example: with streams {s1: u1}, getPeerId(TYPE_AUDIO, "s1", "s1") gives
     * "a:u1@s1".
     */
    protected String getPeerId(String mark, String streamUrl, String subid) {
        StringBuilder builder = new StringBuilder();
        builder.append(mark).append(getStreamUrl(streamUrl));
        if (!TextUtils.isEmpty(subid)) {
            builder.append("@").append(subid);
        }
        return builder.toString();
    }

    /**
     * The part after the last '@' counts as subid only when a tile exists for it.
     */
    private String getStreamUrl(String peerId) {
        int index = peerId.lastIndexOf('@');
        String subid = null;
        if (index != -1) {
            subid = peerId.substring(index + 1);
            if (getRemoteTalk(subid) == null) subid = null;
        }
        return getStreamUrl(peerId, subid);
    }

    /**
     * Example: "v:u1@s1" with subsid s1 gives "u1". Without a match, a streams key returns its URL
     * and any other text is returned unchanged.
     */
    private String getStreamUrl(String value, String subsid) {
        int index = -1;
        if (!TextUtils.isEmpty(subsid)) {
            index = value.indexOf("@" + subsid);
        }
        if (index != -1) {
            // strip the two-character peer type prefix
            return value.substring(TYPE_VIDEO.length(), index);
        }
        if (streams.containsKey(value)) return streams.get(value);
        return value;
    }

    /**
     * Null for a string without one of the three prefixes.
     */
    private String getPeerType(String peerId) {
        if (peerId.startsWith(TYPE_PUSH)) {
            return TYPE_PUSH;
        }
        if (peerId.startsWith(TYPE_AUDIO)) {
            return TYPE_AUDIO;
        }
        if (peerId.startsWith(TYPE_VIDEO)) {
            return TYPE_VIDEO;
        }
        return null;
    }

    /**
     * Falls back to a lookup by uid when the base lookup finds nothing.
     */
    protected TalkInfo getRemoteTalk(String tag) {
        TalkInfo ti = super.getRemoteTalk(tag);
        if (ti != null) return ti;

        return getRemoteTalkByUid(tag);
    }

    /**
     * Finds the tile whose subsid or uid ends the given string, sets its close flag and returns
     * its name; otherwise a fixed default name.
     */
    protected String getSubName(String subsid, boolean remove) {
        final int size = talkInfos.size();
        for (int i = 1; i < size; i++) {
            TalkInfo ti = talkInfos.get(i);
            if (ti.subsid != null) {
                if (subsid.endsWith(ti.subsid) || subsid.endsWith(ti.uid)) {
                    ti.close = remove;
                    return ti.name;
                }
            }
        }
        return "成员";
    }

    /**
     * With raw true, returns the part after the last '@', or the whole string when it has none.
     */
    private String getSubSid(String subsid, boolean raw) {
        if (raw) {
            int index = subsid.lastIndexOf('@');
            if (index == -1) return subsid;
            return subsid.substring(index + 1);
        }
        return getSubSid(subsid);
    }

    /**
     * Only tokens containing '@' count. Before answering, true when the member is not a pending
     * invitee; afterwards, true when a tile exists.
     */
    private boolean isSubsid(String token) {
        int index = token.indexOf('@');
        if (index != -1) {
            String subsid = getSubSid(token);
            if (!this.isAnswered) {
                return !talkInits.keySet().contains(subsid);
            }
            TalkInfo ti = super.getRemoteTalk(subsid);
            return ti != null;
        }
        return false;
    }

    /**
     * Mode 1 records the member as audio-only.
     */
    private void updateAudioTalk(String tid, int index) {
        if (talkAudios == null)
            talkAudios = new HashMap<>();
        talkAudios.put(tid, index == 1 ? true : false);
    }

    private void removeAudioTalk(String tid) {
        if (talkAudios != null) talkAudios.remove(tid);
    }

    /**
     * Modes recorded by onUpdate take priority; otherwise initAudio decides.
     */
    @Override
    protected boolean isAudioTalk(String talk) {
        if (talkAudios != null) {
            Boolean ability = talkAudios.get(talk);
            if (ability != null) return Boolean.TRUE.equals(ability);
        }
        return initAudio;
    }

    protected void toggleHead(final View hd, final boolean show) {
        toggleHead(hd, show, 0);
    }

    /**
     * Posted after delay. Showing puts the avatar on black; hiding makes the tile visible if
     * needed and clears its background so the renderer behind it shows. Off API 24 the small
     * avatar, the last child, follows with the head's alpha.
     */
    protected void toggleHead(final View hd, final boolean show, long delay) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (hd == null)
                    return;
                if (!show && hd.getVisibility() == View.INVISIBLE) {
                    hd.setVisibility(View.VISIBLE);
                }
                hd.setBackgroundColor(show ? Color.BLACK : Color.TRANSPARENT);
                hd.findViewById(TalkInfo.ID_HEAD).setVisibility(show ? View.VISIBLE : View.GONE);
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N) {
                    ViewGroup group = (ViewGroup) hd;
                    View view = group.getChildAt(group.getChildCount() - 1);
                    view.setVisibility(show ? View.VISIBLE : View.GONE);
                    view.setAlpha(hd.findViewById(TalkInfo.ID_HEAD).getAlpha());
                }
            }
        }, delay);
    }

    /**
     * Base-layout counterpart of the scene-1 camera button, which also shows or hides the avatar
     * through toggleHead.
     */
    @Override
    protected void clickEnableCamera() {
        boolean disabled = onEnableVideoTrack();
        TalkInfo ti = getLocalTalk();
        if (ti == null) return;
        ImageView iv = core.findViewById(R.id.iv_enable_camera);
        ImageView ivSwitch = core.findViewById(R.id.iv_switch_camera);
        iv.setImageResource(disabled ? R.drawable.talk_camera_disable : R.drawable.talk_camera_enable);
        ivSwitch.setVisibility(disabled ? View.GONE : View.VISIBLE);
        if (disabled) {
            ti.head(true, 0);
            toggleHead(ti.hd, true);
            ti.audio = true;
            onSwitchVideoTrack(1);
        } else {
            toggleHead(ti.hd, false);
            ti.audio = false;
            onSwitchVideoTrack(0);
        }
    }

    /**
     * Updates the local mic icon and level bar, then sends the mute state for the session.
     */
    @Override
    protected void onUpdateMute(boolean holding) {
        TalkInfo ti = getLocalTalk();
        if (ti != null) {
            ti.mute = holding;
            FrameLayout flMic = (FrameLayout) ti.hd.findViewById(TalkInfo.ID_MUTE);
            ImageView ivMic = (ImageView) flMic.getChildAt(0);
            ivMic.setImageResource(holding ? R.drawable.live_mic_mute : R.drawable.live_mic);
            ivMic.setColorFilter(holding ? Color.RED : Color.WHITE);
            flMic.getChildAt(1).setVisibility(holding ? View.INVISIBLE : View.VISIBLE);
        }
        RtcUtil.switchMute(getSid(), holding);
    }

    /**
     * 高斯模糊效果
     * 注意高斯模糊原图和处理好的图大小是一致的
     *
     * @param context 上下文
     * @param bitmap  原图
     * @param radius  模糊度
     */
    private Bitmap rsBlur(Context context, Bitmap bitmap, int radius) {
        // Returns a blurred copy and leaves the source bitmap as is. ScriptIntrinsicBlur accepts
        // radii above 0 and up to 25, and the U8_4 element expects four bytes per pixel. A new
        // RenderScript context is created and destroyed on every call.
        Bitmap outBitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        RenderScript renderScript = RenderScript.create(context);
        Allocation allocation = Allocation.createFromBitmap(renderScript, outBitmap);
        Allocation outAllocation = Allocation.createTyped(renderScript, allocation.getType());
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blurScript.setInput(allocation);
        blurScript.setRadius(radius);
        blurScript.forEach(outAllocation);
        outAllocation.copyTo(outBitmap);
        renderScript.destroy();
        return outBitmap;
    }

    private void stopStats() {
        if (mStats != null && mStats.isGatherInfo()) {
            mStats.setGatherInfo(false);
        }
    }

    /**
     * Uses OneRtc's shared stats, or a new instance with mode 2 and range 1; gathering turns on 2
     * seconds later.
     */
    private void startStats() {
        if (mStats == null) {
            mStats = OneRtc.getStats(rtcThird);
            if (mStats == null) {
                mStats = new RtcStats(0);
                mStats.setMode(2);
                mStats.setRange(1);
            }
        }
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
     * Refuses with a toast while sharing (mode 2). If the local tile is locked, zoom is reset and,
     * when hide is set, full view closed.
     */
    private boolean resetLocalVideoView(boolean hide) {
        if (cameraCombiner != null && cameraCombiner.getMode() == 2) {
            CommonUtil.toast("屏幕共享中");
            return false;
        }

        int gridStart = gridAuxi.getLockGrid();
        if (gridStart != -1 && talkInfos.get(gridStart) == getLocalTalk()) {
            View cb = (View) getLocalTalk().cb;
            if (cb.getScaleX() > 1 || cb.getScaleY() > 1) {
                cb.setScaleX(1);
                cb.setScaleY(1);
                cb.setTranslationX(0);
                cb.setTranslationY(0);
                gridAuxi.setVideoSize(0, 0);
            }
            if (hide) hideFullView(getLocalTalk());
        }
        return true;
    }

    /**
     * Every entry at least 25 seconds old is recycled: an existing peer is closed, a missing one
     * created. Timestamps are not updated here.
     */
    private void checkAnswerPeer(Map<String, Long> peers, long now) {
        if (peers == null || peers.isEmpty()) return;

        boolean exist;
        for (Map.Entry<String, Long> entry : peers.entrySet()) {
            long ts = entry.getValue();
            if (now - ts >= 25 * 1000) {
                String peerId = entry.getKey();
                exist = RtcUtil.containsPeer(peerId);
                main.log.d(String.format("%s answer peer timeout. exist: %b", peerId, exist), Logger.LEVEL_WARN);
                if (exist) {
                    removePeer(peerId);
                } else {
                    createPeer(peerId);
                }
            }
        }
    }

    /**
     * Posted to the UI thread: an empty uid hides the background, "1" shows a fixed drawable, and
     * any other uid shows a centred 40-px avatar over its blurred copy.
     */
    private void setAvatarBackground(final String uid) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout flBackground = core.findViewById(R.id.fl_background);
                if (flBackground == null) return;
                flBackground.setBackground(null);
                flBackground.removeAllViews();
                if (TextUtils.isEmpty(uid)) {
                    flBackground.setVisibility(View.GONE);
                } else {
                    if (TextUtils.equals(uid, "1")) {
                        flBackground.setBackgroundResource(R.drawable.talk_ai_background);
                    } else {
                        final ImageView iv = new ImageView(main);
                        Bitmap defaultAvatar = BitmapFactory.decodeResource(main.getResources(), R.drawable.default_avatar_40dp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        int size = core.getScaledSize(40);
                        flBackground.addView(iv, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

                        AvatarLoader.load(uid, defaultAvatar, new AvatarLoader.Callback<Bitmap>() {
                            @Override
                            public Bitmap onLoadImage(String uid) {
                                if (bitmapCache == null)
                                    bitmapCache = new BitmapCache();
                                return bitmapCache.getAvatar(uid, true, 1);
                            }

                            @Override
                            public void onAvailableImage(Bitmap avatar) {
                                if (main.isFinishing() || avatar == null)
                                    return;
                                iv.setImageBitmap(avatar);
                                flBackground.setBackground(new BitmapDrawable(
                                        rsBlur(main, avatar, 10)));

                            }
                        });
                    }
                    flBackground.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Removes the preparing view and inflates the scene-1 stub, wiring its buttons to onClick. The
     * switch-camera button is placed after the shrink button's siblings, button states follow the
     * local audio-only flag, mic and speaker, and the talk timer starts.
     */
    private void initAITalkView() {
        if (isSyn) {
            View flPrepare = core.findViewById(R.id.fl_prepare_syn);
            ViewGroup pcvLL = (ViewGroup) flPrepare.getParent();
            pcvLL.removeView(flPrepare);
        } else {
            View llPrepare = core.findViewById(R.id.ll_prepare_call);
            ViewGroup pcvLL = (ViewGroup) llPrepare.getParent();
            pcvLL.removeView(llPrepare);
        }
        ViewStub viewStub = core.findViewById(R.id.vs_ai);
        viewStub.inflate();
        mTvTime = core.findViewById(R.id.tv_time);

        ImageView ivMute = core.findViewById(R.id.iv_ai_mute);
        ImageView ivVideo = core.findViewById(R.id.iv_ai_enable_camera);
        ImageView ivSpeaker = core.findViewById(R.id.iv_ai_speaker);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(core.getScaledSize(8));
        drawable.setColor(Color.WHITE);
        core.findViewById(R.id.iv_ai_interrupt).setBackground(drawable);

        core.findViewById(R.id.iv_cancel).setOnClickListener(this);
        core.findViewById(R.id.iv_ai_interrupt).setOnClickListener(this);
        core.findViewById(R.id.iv_ai_mute).setOnClickListener(this);
        ivVideo.setOnClickListener(this);
        ivSpeaker.setOnClickListener(this);

        ImageView ivSwitch = new ImageView(main);
        ivSwitch.setImageResource(R.drawable.talk_ai_switch_camera);
        ivSwitch.setOnClickListener(this);

        ImageView ivShrink = core.findViewById(R.id.iv_shrink);
        ViewGroup overView = (ViewGroup) ivShrink.getParent();
        int index = overView.getChildCount() - 1;
        FrameLayout.LayoutParams sLP = AssistUtil.copyLayoutParams((FrameLayout.LayoutParams) ivShrink.getLayoutParams());
        // Example: width 40, spacing 15 and index 2 give (40 + 15) * 2 = 110.
        sLP.leftMargin = (sLP.width + core.getScaledSize(15)) * Math.max(index, 0);
        overView.addView(ivSwitch, sLP);
        ivSwitch.setId(R.id.iv_switch_camera);
        if (getLocalTalk().audio) {
            ivVideo.setImageResource(R.drawable.talk_ai_camera_disable);
            ivSwitch.setVisibility(View.GONE);
        }

        if (!rtcThird.enableAudioTrack()) {
            ivMute.setImageResource(R.drawable.talk_ai_mute_active);
        }
        if (!rtcThird.enableSpeakOn()) {
            ivSpeaker.setImageResource(R.drawable.talk_ai_speaker);
        }

        this.startTalkTimer();
    }

    /**
     * Fully qualified name of the RTC helper class.
     */
    @Override
    protected String getThirdClass() {
        return "com.elleno.onetalk.util.OneRtc";
    }

    /**
     * These RtcLayout callbacks and the connection-status hooks below have empty bodies; renderers
     * are created in onLocalStream and updateRoster.
     */
    @Override
    public void onClickVideo(View view) {
    }

    @Override
    public void onCreateRemoteVideo(ViewGroup layout, View video, String payload) {
    }

    @Override
    public void onCreateLocalVideo(ViewGroup layout, View video, String payload) {
    }

    @Override
    protected void onStatusOfConnected() {
    }

    @Override
    protected void onStatusOfConnecting() {
    }

    @Override
    public void onRemoveRemoteVideo(ViewGroup layout, View video, String payload) {
    }
}
