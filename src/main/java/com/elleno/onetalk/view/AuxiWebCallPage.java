/*
 * Runs a call screen whose look and behaviour come from web-supplied call options, in one of four
 * scenes: 0 is a multi-member video call with grid and speaker layouts, 1 and 2 use their own
 * scene views, and 3 is a push-to-talk intercom. onLoad merges the session options with those held
 * by WebCallManager, builds the local member and swaps the scene view into the layout. onCreate
 * attaches the page to the manager, and bindCallback binds the RTC client. Scene 3 then goes
 * through the intercom path, while the other scenes join through joinMeeting: an HTTP PUT on a
 * worker thread, then RtcUtil.join back on the main thread. RTC callbacks update shared flags such
 * as destroyed, webJoined and webRemoteConnected and post their view work to core. applyWebStyle
 * and applyWebMembers rebuild the visible state from those flags and the live options.
 */
package com.elleno.onetalk.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateSlot;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CallWidgetRenderer;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.LocationReport;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.RtcWrapper;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.onetalk.util.WebCallManager;
import com.elleno.onetalk.util.WebCallOptions;
import com.elleno.social.CommonUtil;
import com.elleno.social.ContactUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.YuvImageRenderer;

public class AuxiWebCallPage extends TalkORMultipl3Presenter implements AuxiPort, View.OnClickListener, WebCallManager.Control {
    /**
     * Current scene options. They start from the session and are replaced whenever WebCallManager
     * holds newer options for this sid (in onLoad and in every applyWebStyle).
     */
    private JsonModal webOptions;
    private WebCallSceneView sceneView;
    private CallWidgetLayer webWidgetsBack, webWidgetsTop;
    private CallWidgetRenderer webRenderer;
    /**
     * Set in onDestroy; every posted runnable and background task checks it before touching views
     * or RTC state, because they can run after the page is gone.
     */
    private boolean destroyed;
    /**
     * joining blocks a second joinMeeting while the HTTP request is in flight; webJoined is set
     * once the join (or, for scene 3, makeMeeting or restore from shrink) has happened.
     */
    private boolean joining, webJoined;
    private boolean webPush;
    /**
     * True while an incoming call has not been accepted yet; it suppresses joining and the
     * outgoing-call alert until the answer button clears it.
     */
    private boolean waitingAnswer;
    /**
     * True after the first remote audio or video peer connects or a remote stream arrives. Scene 0
     * keeps the "onlyself" layout, hides share and camera-switch, and refuses to minimise until
     * this is set.
     */
    private boolean webRemoteConnected;
    private int scene;
    /**
     * Member chosen by a double tap or grid tap in scene 0. applyWebMembers only honours it while
     * it is still in talkInfos and has video.
     */
    private TalkInfo webFocusTalk;
    private boolean webSwap;
    /**
     * Set when the user leaves the speaker layout by tapping, forcing the grid even if the options
     * or focus would pick speaker.
     */
    private boolean webManualGrid;
    private String webLargeSubsid;
    /**
     * Last profile requested per video peer id, so syncWebVideoProfiles only re-subscribes peers
     * whose profile actually changes.
     */
    private final Map<String, String> webVideoProfiles = new HashMap<String, String>();
    private View webSmallTouch;
    /**
     * Top-left of the small picture-in-picture window; -1 means not placed yet, and
     * applyWebMembers then puts it near the top-right corner.
     */
    private int webSmallX = -1, webSmallY = -1;
    /**
     * Layout applied last: "grid", "speaker" or "onlyself". Touch handling and toggleNormalVideo
     * branch on it.
     */
    private String webLastLayout = "grid";
    private Runnable webAlert;
    private boolean initialMinimize;
    /**
     * -1 while the statistics overlay is closed; otherwise the timer tick of the last posted
     * report, which keeps reports to at most one per tick.
     */
    private long statsTimerCount = -1;
    /**
     * Push state asked for before the join completed; joinMeeting applies it and sets it back to
     * null.
     */
    private Boolean pendingWebPush;
    /**
     * intercomConnected is set once both a push and an audio peer are up; intercomHolding mirrors
     * the talk button being held; intercomExiting stops releaseWebCall from running twice.
     */
    private boolean intercomConnected, intercomHolding, intercomExiting;
    private String intercomName = "";
    private String intercomUid;
    /**
     * Display name of the remote peer currently talking in the intercom, or null when nobody is
     * heard. While it is set the local user cannot start talking.
     */
    private String intercomRemote;
    private Dialog intercomExitDialog;
    /**
     * Intercom peer ids ("p:" and "a:") whose call status reported connected and that have not
     * been removed since.
     */
    private final Set<String> intercomPeers = new HashSet<String>();
    /**
     * Intercom audio peer id mapped to the elapsedRealtime of the last report with a level of 2 or
     * more; entries are dropped 800 ms after the level falls.
     */
    private final Map<String, Long> intercomVoices = new HashMap<String, Long>();
    private final Map<String, String> intercomVoiceNames = new HashMap<String, String>();
    private static final long LOCATION_ID = 5718850L;
    private static final String KEY_SPEAKER_ENABLE = "_the_nine_speaker_enable";

    /**
     * Starts or stops the local camera from the options. Scene 3 is audio-only, so video is
     * switched off and the camera started with zero size. Otherwise "hd" is remapped: a missing or
     * negative value uses RtcUtil.RTC_VIDEO, 0 becomes 1, 1 becomes 3, and anything larger becomes
     * 4. For example hd 1 gives 3, which starts 640x480 at 15 fps.
     */
    public static void startWebCamera(final JsonModal options) {
        if (options.optInt("scene") == 3) {
            RtcUtil.setVideo(false);
            RtcUtil.startCam(false, 0, 0, 0);
            return;
        }
        int hd = options.optInt("hd", -1);
        if (hd < 0) {
            hd = RtcUtil.RTC_VIDEO;
        } else if (hd == 0) {
            hd = 1;
        } else if (hd == 1) {
            hd = 3;
        } else {
            hd = 4;
        }
        boolean front = RtcUtil.RTC_FRONT;
        if (options.exist("cameraPosition")) {
            front = "front".equals(options.optString("cameraPosition", ""));
        }
        int height = 240;
        final int width;
        int fps = 15;
        // Case 2 is only reached through RtcUtil.RTC_VIDEO, since the remapping above never yields
        // 2. Case 2 runs 320x240 at 5 fps, 3 runs 640x480, 4 runs 1280x720, and every other value
        // runs 320x240 at 15 fps.
        switch (hd) {
            case 2:
                width = 320;
                fps = 5;
                break;
            case 3:
                width = 640;
                height = 480;
                break;
            case 4:
                width = 1280;
                height = 720;
                break;
            case 1:
            case 0:
            default:
                width = 320;
                break;
        }
        RtcUtil.setVideo(true);
        // RTC_FRONT is a shared default, so it is swapped only for this startCam call and restored
        // in finally, even if starting the camera throws.
        boolean orig = RtcUtil.RTC_FRONT;
        try {
            RtcUtil.RTC_FRONT = front;
            RtcUtil.startCam(true, width, height, fps);
        } finally {
            RtcUtil.RTC_FRONT = orig;
        }
    }

    /**
     * Builds simulcast encodings only when a bitrate cap is given or simulcast is turned off;
     * otherwise, and for null options, null is passed, which onDestroy uses to clear the setting.
     * Layer i gets scale 2^i and bps = max(1, cap / 2^i). For example, with maxBitrateBps 1000000
     * and simulcast on, the three layers are 720p at 1000000, 480p at 500000 and 240p at 250000,
     * scaled 1, 2 and 4. With simulcast 0 and no cap there is a single 720p layer at 1024000.
     */
    public static void configureWebCall(final JsonModal options) {
        List<Map<String, Object>> encodings = null;
        if (options != null && (options.exist("maxBitrateBps")
                || options.optInt("simulcast", 1) == 0)) {
            encodings = new ArrayList<Map<String, Object>>();
            int n = options.optInt("simulcast", 1) == 0 ? 1 : 3;
            for (int i = 0; i < n; i++) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("rid", i == 0 ? "720p" : (i == 1 ? "480p" : "240p"));
                item.put("active", true);
                item.put("scale", Math.pow(2, i));
                item.put("bps", Math.max(1, options.optInt("maxBitrateBps", 1024000) / (1 << i)));
                encodings.add(item);
            }
        }
        RtcUtil.setSimulcastEncoding(encodings);
    }

    private WebCallIntercomView intercomView() { return (WebCallIntercomView) sceneView; }

    /**
     * Builds the page for a session. The local call options are adopted into WebCallManager first;
     * options it already holds for this sid then win. A missing sid is rejected, since the
     * manager, RTC calls and callbacks are all keyed by it.
     */
    @Override
    public View onLoad(Object coreActivity, int width, int height, JsonModal session) {
        super.init(coreActivity, width, height, session);
        withSession(session);
        try {
            JsonModal hint = session.optModal("webCallOptions");
            if (hint == null)
                hint = new JsonModal(false);
            webOptions = WebCallManager.buildSceneOptions(hint);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid call options", e);
        }
        if (TextUtils.isEmpty(payload))
            payload = session.optString("sid", "");
        if (TextUtils.isEmpty(payload))
            throw new IllegalArgumentException("Missing session id");
        WebCallManager.getInstance().adopt(getSid(), webOptions);
        JsonModal remote = WebCallManager.getInstance().options(getSid());
        if (remote != null)
            webOptions = remote;
        scene = webOptions.optInt("scene");
        // The intercom name is resolved from talkInfos as they stand at this point and from the
        // invitees option. loadIntercomName later refines it in the background.
        if (scene == 3)
            intercomName = resolveIntercomName();
        resolution = webOptions.optInt("hd", -1);
        webPush = webOptions.optInt("pushCtrl", 1) != 0;
        // Only a fresh incoming session (with "syn") waits for an answer; a page restored from the
        // shrunk window never does.
        isSyn = waitingAnswer = session.exist("syn") && !isShrink;
        isAudio = false;
        // A fresh page builds the local member from the account settings and the "mode" and "mute"
        // options. A restored page takes its members from the shrink session and treats an
        // answered call as already joined and connected.
        if (!isShrink) {
            talkInfos.clear();
            CoreInfo coreInfo = main.getSetting();
            me = new TalkInfo(coreInfo.getUid());
            JsonModal myInfo = coreInfo.getUserInfo();
            me.name = (myInfo != null) ? myInfo.optString("nickname", "") : "";
            initAudio = webOptions.optInt("mode") == 1;
            me.audio = initAudio;
            me.mute = webOptions.optInt("mute") == 1;
            talkInfos.add(me);
            createThrid(session);
        } else {
            withShrink(session);
            me = getLocalTalk();
            webJoined = isAnswered;
            webRemoteConnected = isAnswered;
        }
        initShrinkView();
        buildControls();
        if (scene == 3)
            loadIntercomName();
        return core;
    }

    /**
     * Replaces the placeholder view with the scene view at the same child index and with the same
     * layout params, then rewires the shared buttons onto it. Scene 0 also gets double-tap focus,
     * the board button and a moved invite button. Scene 3 gets a press-and-hold microphone, and
     * the answer button is added only while waitingAnswer.
     */
    private void buildControls() {
        if (scene == 0)
            core.setBackgroundColor(Color.BLACK);
        View video = core.findViewById(R.id.vs_ai);
        ViewGroup parent = (ViewGroup) video.getParent();
        int VIEW_INDEX = parent.indexOfChild(video);
        ViewGroup.LayoutParams VIEW_LAYOUT_PARAMS = video.getLayoutParams();
        // The intercom view reaches the bottom edge, so the placeholder's bottom margin is
        // dropped.
        if (scene == 3 && VIEW_LAYOUT_PARAMS instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams) VIEW_LAYOUT_PARAMS).bottomMargin = 0;

        sceneView = scene == 1
                ? new WebCallAiView(main, core)
                : scene == 2 ? new WebCallNineView(main, core)
                : scene == 3 ? new WebCallIntercomView(main, core)
                : new WebCallNormalView(main, core, webOptions.optInt("mode") == 1);
        parent.removeView(video);
        parent.addView(sceneView, VIEW_INDEX, VIEW_LAYOUT_PARAMS);
        if (scene == 0) {
            // Double tap: outside the grid it returns to the grid; in the grid it focuses the
            // member whose tile rectangle (xp, yp, wp, hp) contains the tap. It does nothing until
            // the remote side is connected.
            final GestureDetector gestures = new GestureDetector(main, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) { return true; }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!webRemoteConnected)
                        return true;
                    if (!"grid".equals(webLastLayout)) {
                        toggleNormalVideo(null);
                        return true;
                    }
                    for (TalkInfo info : talkInfos) {
                        if (e.getX() >= info.xp && e.getX() < info.xp + info.wp
                                && e.getY() >= info.yp && e.getY() < info.yp + info.hp) {
                            toggleNormalVideo(info);
                            break;
                        }
                    }
                    return true;
                }
            });
            sceneView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // In the grid, taps are handled through onClickGrid instead. Touches on the
                    // small picture window are passed through so its own drag and swap listener
                    // receives them.
                    if ("grid".equals(webLastLayout))
                        return false;
                    if (webSmallTouch != null && webSmallTouch.getVisibility() == View.VISIBLE
                            && event.getX() >= webSmallX
                            && event.getX() < webSmallX + webSmallTouch.getWidth()
                            && event.getY() >= webSmallY
                            && event.getY() < webSmallY + webSmallTouch.getHeight())
                        return false;
                    return gestures.onTouchEvent(event);
                }
            });
        }
        // Moving the background to child 0 keeps it, and the widget layer added to it later,
        // behind the video and controls.
        FrameLayout background = (FrameLayout) core.findViewById(R.id.fl_background);
        core.removeView(background);
        core.addView(background, 0);
        core.findViewById(R.id.gls_video).setBackgroundColor(Color.TRANSPARENT);
        ImageView shrink = (ImageView) core.findViewById(R.id.iv_shrink);
        shrink.setImageResource(sceneView.miniIcon());
        if (scene == 1) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shrink.getLayoutParams();
            params.width = params.height = core.getScaledSize(24);
            params.topMargin = core.getScaledSize(12);
            shrink.setLayoutParams(params);
        } else if (scene == 2) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shrink.getLayoutParams();
            params.width = params.height = core.getScaledSize(38);
            params.topMargin = core.getScaledSize(20);
            params.leftMargin = core.getScaledSize(5);
            shrink.setLayoutParams(params);
            int padding = core.getScaledSize(8);
            shrink.setPadding(padding, padding, padding, padding);
        }
        shrink.setOnClickListener(this);
        // In scene 0 the shrink button leaves its default parent and is placed in the top-left of
        // the scene view, with the board button 48 scaled units to its right.
        if (scene == 0) {
            ((ViewGroup) shrink.getParent()).removeView(shrink);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(core.getScaledSize(48), core.getScaledSize(48), Gravity.LEFT | Gravity.TOP);
            params.leftMargin = core.getScaledSize(15);
            sceneView.addView(shrink, params);
        }
        if (scene == 0) {
            ImageView boardView = new ImageView(main);
            boardView.setId(R.id.iv_share);
            boardView.setImageResource(R.drawable.talk_whiteboard);
            boardView.setContentDescription("通话功能");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(core.getScaledSize(48), core.getScaledSize(48), Gravity.LEFT | Gravity.TOP);
            params.leftMargin = core.getScaledSize(63);
            sceneView.addView(boardView, params);
            boardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before the combiner opens, it is set to the current play layer, with 2
                    // standing in when the layer is still 0.
                    if (cameraCombiner != null) {
                        int layer = OneRtc.getPlayLayer(rtcThird);
                        cameraCombiner.setSelectLayer(layer == 0 ? 2 : layer);
                        cameraCombiner.onClick(v);
                    }
                }
            });
        }
        webVisible(R.id.iv_add, false);
        if (scene == 0) {
            View add = core.findViewById(R.id.iv_add);
            ((ViewGroup) add.getParent()).removeView(add);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) shrink.getLayoutParams();
            // The invite button mirrors the shrink button on the right side, copying its height
            // and top margin and using its left margin as the right margin.
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                    core.getScaledSize(48), core.getScaledSize(48), Gravity.RIGHT | Gravity.TOP);
            params1.height = params.height;
            params1.topMargin = params.topMargin;
            params1.rightMargin = params.leftMargin;
            add.setContentDescription("邀请好友");
            add.setOnClickListener(this);
            sceneView.addView(add, params1);
        }
        mTvTime = (TextView) sceneView.findViewById(R.id.tv_time);
        if (scene == 0) {
            View MORE = sceneView.findViewWithTag("web_call_more_button");
            if (MORE != null)
                MORE.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { showNormalMore(); }
                });
        }
        for (int n : new int[]{R.id.iv_cancel, R.id.iv_ai_interrupt, R.id.iv_ai_mute,
                R.id.iv_ai_enable_camera, R.id.iv_ai_speaker, R.id.iv_switch_camera}) {
            View v = sceneView.findViewById(n);
            if (v != null)
                v.setOnClickListener(this);
        }
        if (scene == 3) {
            core.setBackgroundColor(Color.WHITE);
            core.findViewById(R.id.gls_video).setVisibility(View.INVISIBLE);
            shrink.setVisibility(View.GONE);
            intercomView().setOptions(webOptions, intercomName);
            intercomView().microphone.setOnClickListener(null);
            // Push-to-talk. A press is accepted only when the intercom is connected, nobody remote
            // is talking and no exit dialog is open. A press before connection asks to exit
            // instead, which releases the call at once because confirmIntercomExit skips the
            // dialog when not connected. Release, cancel, or dragging outside the button's bounds
            // stops talking. Every event is consumed.
            intercomView().microphone.setOnTouchListener(new View.OnTouchListener() {
                private boolean accepted;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            accepted = intercomConnected && intercomRemote == null
                                    && intercomExitDialog == null;
                            if (!intercomConnected)
                                confirmIntercomExit();
                            else if (accepted)
                                setIntercomHolding(true);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            accepted = false;
                            setIntercomHolding(false);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            if (accepted && (event.getX() < 0 || event.getY() < 0
                                    || event.getX() > view.getWidth() || event.getY() > view.getHeight())) {
                                accepted = false;
                                setIntercomHolding(false);
                            }
                            return true;
                        default:
                            return true;
                    }
                }
            });
        }
        // Scenes 1 and 2 get a separate camera-switch button. Scene 1 uses a 24-unit icon at left
        // 54; scene 2 uses a padded 38-unit icon at left 64, next to the shrink button.
        if (scene != 0 && scene != 3) {
            ImageView swich = new ImageView(main);
            swich.setId(R.id.iv_switch_camera);
            swich.setImageResource(sceneView.switchIcon());
            swich.setOnClickListener(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(core.getScaledSize(48), core.getScaledSize(48));
            if (scene == 1) {
                params.width = params.height = core.getScaledSize(24);
                params.topMargin = core.getScaledSize(12);
                params.leftMargin = core.getScaledSize(54);
            } else {
                params.width = params.height = core.getScaledSize(38);
                params.topMargin = core.getScaledSize(20);
                params.leftMargin = core.getScaledSize(64);
                int padding = core.getScaledSize(8);
                swich.setPadding(padding, padding, padding, padding);
            }
            sceneView.addView(swich, params);
        }
        // Scene 0 uses the setup button as a second entry to the "more" menu; the other scenes
        // open the speaker settings dialog.
        if (sceneView.hasSetup()) {
            ImageView setup = new ImageView(main);
            setup.setTag("web_call_setup");
            setup.setContentDescription(scene == 0 ? "更多" : "通话设置");
            setup.setImageResource(scene == 0 ? R.drawable.live_more : R.drawable.live_setup);
            setup.setPadding(core.getScaledSize(10), core.getScaledSize(10), core.getScaledSize(10), core.getScaledSize(10));
            setup.setColorFilter(Color.WHITE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(core.getScaledSize(48), core.getScaledSize(48), Gravity.RIGHT | Gravity.TOP);
            params.width = params.height = core.getScaledSize(38);
            params.topMargin = core.getScaledSize(20);
            params.rightMargin = core.getScaledSize(64);
            int padding = core.getScaledSize(8);
            setup.setPadding(padding, padding, padding, padding);
            sceneView.addView(setup, params);
            setup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scene == 0)
                        showNormalMore();
                    else
                        showWebSettings();
                }
            });
        }
        if (waitingAnswer) {
            Button answer = new Button(main);
            answer.setText("接听");
            answer.setTag("web_call_answer");
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            core.addView(answer, params);
            // Accepting an incoming call: the intercom answers through the base class. Other
            // scenes stop the ringing, acknowledge the offer and join. joinMeeting checks
            // waitingAnswer, so the flag must be cleared first.
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitingAnswer = false;
                    v.setVisibility(View.GONE);
                    if (scene == 3) {
                        answerTalk();
                        return;
                    }
                    stopCallAlert();
                    RtcUtil.callAck(getSid(), "offer", null);
                    joinMeeting();
                }
            });
        }
    }

    /**
     * Attaches the page to WebCallManager before styling, because applyWebStyle reads the live
     * options through the manager. An outgoing call in scene 0 or 1 starts its alert only after 2
     * s, and only if no remote peer has connected by then. An incoming call starts the alert at
     * once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (scene == 0 && cameraCombiner == null) {
            cameraCombiner = new CameraCombiner(this);
            cameraCombiner.setSelectLayer(OneRtc.getPlayLayer(rtcThird));
        }
        WebCallManager.getInstance().attach(getSid(), this);
        WebCallManager.getInstance().event(getSid(), "WindowStateChange", 0);
        applyWebStyle();
        setWebHidden(WebCallManager.getInstance().isHidden());
        if (waitingAnswer && scene != 3) {
            startCallAlert();
        } else if (!isShrink && (scene == 0 || scene == 1) && meeting != 2) {
            webAlert = new Runnable() {
                @Override
                public void run() {
                    webAlert = null;
                    if (!destroyed && !main.isFinishing() && !webRemoteConnected)
                        startCallAlert();
                }
            };
            core.postDelayed(webAlert, 2000);
        }
        if (isShrink && webOptions.optBoolean("minimize") && !initialMinimize)
            initialMinimize = true;
        // "plu" is a report interval in seconds, turned into milliseconds and clamped to int
        // range; for example 60 gives 60000. Reporting only runs for a fresh page with location
        // permission.
        int plu = webOptions.optInt("plu");
        if (!isShrink && plu > 0 && GrantPermission.checkLocation(main, true))
            LocateSlot.start(CoreActivity.getActivity(0), new LocationReport((int) Math.min((long) plu * 1000, Integer.MAX_VALUE)), (int) Math.min((long) plu * 1000, Integer.MAX_VALUE), 5718850L);
    }

    /**
     * Scene 3 stops talking and dismisses the exit dialog first. callOut is skipped only when an
     * answered intercom is already exiting, because releaseWebCall has already hung it up. A
     * restored shrink page leaves the call, location reports and encodings alone, as the shrunk
     * window still owns them.
     */
    @Override
    public void onDestroy() {
        stopCallAlert();
        if (scene == 3) {
            setIntercomHolding(false);
            if (intercomExitDialog != null) {
                intercomExitDialog.dismiss();
                intercomExitDialog = null;
            }
        }
        destroyed = true;
        if (!isShrink) {
            if (scene != 3 || !intercomExiting || !isAnswered)
                RtcUtil.callOut(getSid(), null);
            LocateSlot.stop(main, 5718850L);
            WebCallManager.getInstance().event(getSid(), "CallStateChange", 2);
            configureWebCall(null);
        }
        super.onDestroy();
    }

    @Override
    protected void createRender() {
        super.createRender();
        if (scene == 3)
            mGlsVideo.setVisibility(View.INVISIBLE);
        isMirror = webOptions.exist("cameraPosition") ? "front".equals(webOptions.optString("cameraPosition", "")) : RtcUtil.RTC_FRONT;
    }

    /**
     * For scenes other than 3, the local stream is created and bound, with video off for audio
     * members, and simulcast encodings are set before RtcUtil.bind. A play layer of 0 is raised to
     * 2. The join then waits for an answer, runs now if the client is connected, or is triggered
     * by onStatusOfConnected after RtcUtil.check.
     */
    @Override
    protected void bindCallback() {
        if (scene == 3) {
            bindIntercomCall();
            return;
        }
        showTalkUsers();
        rtcThird.onCreateLocal();
        rtcThird.bind(this, !getLocalTalk().audio);
        configureWebCall(webOptions);
        RtcUtil.bind(new RtcWrapper(rtcThird), true,
                webOptions.optInt("simulcast", RtcUtil.RTC_SFU ? 1 : 0) != 0);
        if (OneRtc.getPlayLayer(rtcThird) == 0) {
            OneRtc.setPlayLayer(rtcThird, 2);
        }
        if (waitingAnswer)
            return;
        else if (rtcThird.isConnected()) {
            joinMeeting();
        } else {
            RtcUtil.check();
        }
    }

    /**
     * The guard makes joining idempotent: at most one request is in flight, and nothing happens
     * after destroy, before the answer, after joining, or while disconnected.
     */
    private void joinMeeting() {
        if (scene == 3 || destroyed || joining || waitingAnswer || webJoined || !rtcThird.isConnected())
            return;
        joining = true;
        final String id = getSid();
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                JsonModal option = new JsonModal(false);
                option.put("mode", getLocalTalk().audio ? 1 : 0);
                // Runs on a worker thread; the result is handled in a runnable posted back. The
                // sid is captured so that a late reply for a session this page no longer holds is
                // ignored.
                final JsonModal data = main.getMainHttp().reqModal("rtc.meeting", new String[]{id + "?preferModule=onertc"}, new NetReqBody("PUT", option));
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        joining = false;
                        if (destroyed || !id.equals(getSid()))
                            return;
                        // A null reply means the join failed; the user is told and the page
                        // closes.
                        if (data == null) {
                            CommonUtil.toast("加入通话失败");
                            main.finish();
                            return;
                        }
                        session = data.clone(true);
                        if (data.asModal("extras") == null)
                            data.push("extras", false);
                        // For scene 2 the join data carries quitMode 0 when this member pushes,
                        // and role 2 when it only listens.
                        if (scene == 2) {
                            if (webPush)
                                data.put("quitMode", 0);
                            else
                                data.put("role", 2);
                        }
                        data.pop();
                        webJoined = isAnswered = true;
                        RtcUtil.join(data);
                        // Listeners who turned off "speaker on by default" in showWebSettings
                        // start with the speaker muted.
                        if (scene == 2 && !main.getMainPref().getBoolean(KEY_SPEAKER_ENABLE, true))
                            RtcUtil.setSpeakerMute(true);
                        onMoveColumn(gridAuxi != null ? gridAuxi.getColIndex() : 0);
                        // Creates audio peers for known streams, skipping "share_" streams and
                        // stopping once 20 audio peers are held.
                        for (Map.Entry<String, String> f : streams.entrySet()) {
                            if (audioPeers.size() >= 20)
                                break;
                            if (f.getKey().startsWith("share_"))
                                continue;
                            audioPeers.put(f.getKey(), f.getValue());
                            String peerId = getPeerId("a:", f.getValue(), f.getKey());
                            if (!RtcUtil.containsPeer(peerId))
                                createPeer(peerId);
                        }
                        msgId = 1;
                        OneRtc.requestAudioFocus(rtcThird);
                        OneRtc.startStats(rtcThird, id, mStats);
                        startTalkTimer();
                        WebCallManager.getInstance().event(id, "CallStateChange", 1);
                        // A push change requested before joining is applied now, then the camera
                        // starts if pushing is on.
                        if (pendingWebPush != null) {
                            boolean push = pendingWebPush;
                            pendingWebPush = null;
                            setWebPush(push);
                        }
                        if (webPush)
                            startWebCamera(webOptions);
                        applyWebStyle();
                        setWebHidden(WebCallManager.getInstance().isHidden());
                        // The "minimize" option shrinks the window once, after layout has run, and
                        // only if the page still exists.
                        if (webOptions.optBoolean("minimize") && !initialMinimize) {
                            initialMinimize = true;
                            core.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!destroyed)
                                        setWebWindowState(1);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStatusOfConnected() {
        if (scene != 3)
            joinMeeting();
    }

    /**
     * Intercom join: at most once, and only for scene 3. Audio and video tracks start off, so
     * nothing is sent until the talk button is held. The speaker is forced on and unmuted. A push
     * peer and up to 20 audio peers are then created.
     */
    @Override
    protected void makeMeeting() {
        if (scene != 3 || destroyed || webJoined)
            return;
        webJoined = true;
        OneRtc.startStats(rtcThird, getSid(), mStats);
        RtcUtil.switchAudioTrack(false);
        RtcUtil.switchVideoTrack(false);
        if (!rtcThird.enableSpeakOn())
            rtcThird.switchSpeakOn();
        RtcUtil.setSpeakerMute(false);
        createPeer(getPeerId("p:", getSid(), null));
        for (Map.Entry<String, String> f : streams.entrySet()) {
            if (audioPeers.size() >= 20)
                break;
            audioPeers.put(f.getKey(), f.getValue());
            createPeer(getPeerId("a:", f.getValue(), f.getKey()));
        }
        checkIntercomConnected();
    }

    @Override
    public String onSession() { return getSid(); }

    @Override
    public boolean onVerify(String sessionId) {
        return sessionId != null && getSid().equals(getSid(sessionId));
    }

    /**
     * In normal scenes, the first connected "a:" or "v:" peer marks the remote side as connected
     * and stops ringing. In scene 3 connected and failed ("-1"/"-2") statuses maintain
     * intercomPeers and re-check the connection. View work is posted to core; the base handler
     * runs in every case.
     */
    @Override
    public void onCallStatus(final int status, final String peerId) {
        if (scene != 3 && status == 1 && peerId != null
                && ("a:".equals(getPeerType(peerId)) || "v:".equals(getPeerType(peerId)))) {
            core.post(new Runnable() {
                @Override
                public void run() {
                    webRemoteConnected = true;
                    stopCallAlert();
                    applyWebStyle();
                }
            });
        }
        if (scene == 3 && peerId != null && (peerId.startsWith("p:") || peerId.startsWith("a:"))) {
            core.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed)
                        return;
                    if (status == 1) {
                        intercomPeers.add(peerId);
                    } else if (status == -1 || status == -2) {
                        intercomPeers.remove(peerId);
                        setIntercomHolding(false);
                    }
                    checkIntercomConnected();
                }
            });
        }
        doCallStatus(status, peerId);
    }

    @Override
    public void onUpdate(String subjectId, int type, boolean post) {
        doUpdate(subjectId, type, post);
        if (scene == 0) {
            core.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed)
                        applyWebMembers();
                }
            });
        }
    }

    @Override
    public boolean onCallSyn(String sessionId, String type, int state) {
        return doCallSyn(sessionId, type, false);
    }

    /**
     * In scene 3 an id ending with the local uid is this member's own sub-session: it is mapped to
     * the main sid and its reason "21" becomes "" and "22" becomes "14". Other members'
     * sub-sessions are ignored and return false.
     */
    @Override
    public boolean onCallAck(String sessionId, String user, String reason) {
        if (scene == 3 && sessionId != null) {
            boolean self = sessionId.endsWith(getLocalTalk().uid);
            if (!self && isSubsid(sessionId))
                return false;
            if (self) {
                sessionId = getSid(sessionId);
                if ("21".equals(reason)) reason = "";
                else if ("22".equals(reason)) reason = "14";
            }
        }
        return doCallAck(sessionId, user, reason, false);
    }

    @Override
    public void onCallOut(String sessionId, String title) {
        if (scene == 3 && sessionId != null && sessionId.endsWith(getLocalTalk().uid))
            sessionId = getSid(sessionId);
        if (getSid().equals(sessionId))
            main.finish();
    }

    /**
     * Scene 3 only toggles tracks to match the talk button and creates the push peer once joined.
     * Other scenes replace the local renderer with a new one placed on the member's tile; scene 0
     * keeps it hidden until applyWebMembers places it. Video is on unless the member is
     * audio-only, and audio is on unless muted.
     */
    @Override
    public void onLocalStream(MediaStream stream) {
        if (destroyed || !webPush || (scene != 3 && !hasRender))
            return;
        TalkInfo local = getLocalTalk();
        if (scene == 3) {
            RtcUtil.switchAudioTrack(intercomHolding);
            RtcUtil.switchVideoTrack(false);
            if (!webJoined)
                return;
            if (!RtcUtil.containsPeer(getPeerId("p:", getSid(), null)))
                createPeer(getPeerId("p:", getSid(), null));
            return;
        }
        if (local.cb != null)
            RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) local.cb);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(local.wp, local.hp);
        params.leftMargin = local.xp;
        params.topMargin = local.yp;
        YuvImageRenderer render = VideoRendererGui.create(params, RendererCommon.ScalingType.SCALE_ASPECT_FILL, isMirror);
        if (scene == 0 && render instanceof View)
            ((View) render).setVisibility(View.INVISIBLE);
        local.reset(render, RtcClient.createVideoRenderer(stream, render));
        local.head(local.audio, 0);
        toggleHead(local.hd, local.audio);
        RtcUtil.switchVideoTrack(!local.audio);
        RtcUtil.switchAudioTrack(!local.mute);
        if (!RtcUtil.containsPeer(getPeerId("p:", getSid(), null)))
            createPeer(getPeerId("p:", getSid(), null));
        core.post(new Runnable() {
            @Override public void run() { applyWebMembers(); }
        });
    }

    /**
     * Scene 3 lifts the volume of remote audio tracks to at least 6.0 when the speaker is on.
     * Elsewhere a "v:" stream gets a fresh renderer on its member's tile, and the member switches
     * to video. Any "a:" or "v:" stream marks the remote side as connected.
     */
    @Override
    public void onAddRemoteStream(final MediaStream stream, String peerId) {
        if (destroyed) return;
        if (scene == 3) {
            if ("a:".equals(getPeerType(peerId)) && rtcThird.enableSpeakOn()) {
                double speak = Math.max(RtcUtil.RTC_GAIN, 6.0);
                for (AudioTrack at : stream.audioTracks)
                    at.setVolume(speak);
            }
            return;
        }
        if (!("a:".equals(getPeerType(peerId)) || "v:".equals(getPeerType(peerId))))
            return;
        TalkInfo info = getRemoteTalk(getSubSid(peerId, true));
        if (info != null && "v:".equals(getPeerType(peerId))) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(info.wp, info.hp);
            params.leftMargin = info.xp;
            params.topMargin = info.yp;
            if (info.cb != null)
                RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) info.cb);
            YuvImageRenderer render = VideoRendererGui.create(params, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            if (scene == 0 && render instanceof View)
                ((View) render).setVisibility(View.INVISIBLE);
            info.reset(render, RtcClient.createVideoRenderer(stream, render));
            info.audio = false;
            toggleHead(info.hd, false);
        }
        core.post(new Runnable() {
            @Override
            public void run() {
                webRemoteConnected = true;
                stopCallAlert();
                applyWebStyle();
                applyWebMembers();
            }
        });
    }

    /**
     * Also cancels the pending 2 s alert from onCreate, so a remote connection before it fires
     * prevents the ring.
     */
    @Override
    protected void stopCallAlert() {
        if (webAlert != null) {
            core.removeCallbacks(webAlert);
            webAlert = null;
        }
        super.stopCallAlert();
    }

    /**
     * Scene 3 forgets the peer and its voice state, and stops talking if the lost peer is the push
     * peer. A lost push peer is recreated while pushing continues. A lost "v:" stream puts the
     * member back to its avatar. The peer is then recreated only if its subsid is still subscribed
     * and its stream URL is unchanged, which is also how syncWebVideoProfiles re-subscribes.
     */
    @Override
    public void onRemoveRemoteStream(final MediaStream stream, final String peerId) {
        if (destroyed || !webJoined)
            return;
        if (scene == 3) {
            core.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed)
                        return;
                    intercomPeers.remove(peerId);
                    intercomVoices.remove(peerId);
                    intercomVoiceNames.remove(peerId);
                    if (intercomVoices.isEmpty())
                        intercomRemote = null;
                    if (peerId.startsWith("p:"))
                        setIntercomHolding(false);
                    updateIntercomState();
                }
            });
        }
        if ("p:".equals(getPeerType(peerId))) {
            if (webPush && RtcUtil.isConnected())
                createPeer(peerId);
            return;
        }
        TalkInfo info = getRemoteTalk(getSubSid(peerId, true));
        if (info != null && "v:".equals(getPeerType(peerId))) {
            if (info.cb != null)
                RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) info.cb);
            info.reset(null, null);
            info.audio = isAudioTalk(info.uid);
            info.head(true, info.audio ? 1f : 0.2f);
            toggleHead(info.hd, true);
            core.post(new Runnable() {
                @Override public void run() { applyWebMembers(); }
            });
        }
        String subsid = getSubSid(peerId, true);
        boolean media = "v:".equals(getPeerType(peerId))
                ? videoPeers.containsKey(subsid) : audioPeers.containsKey(subsid);
        if (scene != 3 && media && RtcUtil.isConnected()
                && TextUtils.equals(streams.get(subsid), getStreamUrl(peerId)))
            createPeer(peerId);
    }

    /**
     * Profile by play layer and size. Layer 1 gives 720p for the large member and 480p for the
     * others; any other layer gives 480p and 240p.
     */
    private String webVideoProfile(String subsid) {
        boolean large = subsid != null && subsid.equals(webLargeSubsid);
        int layer = OneRtc.getPlayLayer(rtcThird);
        if (layer == 1) return large ? "720p" : "480p";
        return large ? "480p" : "240p";
    }

    // 大画面目标变化后，按新的画质档重新订阅视频流。
    private void syncWebVideoProfiles(String largeSubsid) {
        // Only peers that already have a recorded profile are checked. A peer with a live stream
        // records the new profile and is removed so that it comes back at the new quality. A peer
        // with neither a stream nor a pending connection is created directly.
        webLargeSubsid = largeSubsid;
        for (String subsid : new ArrayList<String>(videoPeers.keySet())) {
            String peerId = getPeerId("v:", subsid, subsid);
            String profile = webVideoProfile(subsid);
            String old = webVideoProfiles.get(peerId);
            if (old != null && !profile.equals(old)) {
                if (RtcUtil.getRemoteMediaStream(peerId) != null) {
                    webVideoProfiles.put(peerId, profile);
                    OneRtc.setProfile(rtcThird, peerId, profile);
                    removePeer(peerId);
                } else if (!RtcUtil.containsPeer(peerId))
                    createPeer(peerId);
            }
        }
    }

    /**
     * Drops the push peer when not pushing, every video peer in scene 3, and every video peer in
     * the "onlyself" layout. Video peers have their profile recorded and set before the base class
     * connects them.
     */
    @Override
    protected void createPeer(final String peerId) {
        if (!webPush && "p:".equals(getPeerType(peerId)))
            return;
        if (scene == 3 && "v:".equals(getPeerType(peerId)))
            return;
        if ("v:".equals(getPeerType(peerId))
                && "onlyself".equals(webOptions.optModal("style").optString("memberLayout", "")))
            return;
        if ("v:".equals(getPeerType(peerId))) {
            String profile = webVideoProfile(getSubSid(peerId, true));
            webVideoProfiles.put(peerId, profile);
            OneRtc.setProfile(rtcThird, peerId, profile);
        }
        super.createPeer(peerId);
    }

    @Override
    protected void onStatusOfStream(String key) {
        // The report is tab-separated in records of five fields, with an optional leading "@".
        // Field n-2 of each record is the uid and field n-3 a flag. For the local uid, a false
        // flag reports push state 1 and a true flag reports 0.
        String[] list = key.startsWith("@")
                ? key.substring(1).split("\t")
                : key.split("\t");
        for (int n = 4; n < list.length; n += 5) {
            if (getLocalTalk().uid.equals(list[n - 2])) {
                WebCallManager.getInstance().event(getSid(), "PushStreamStateChange",
                        !Boolean.parseBoolean(list[n - 3]) ? 1 : 0);
            }
        }
        super.onStatusOfStream(key);
    }

    @Override
    protected void showFullView(TalkInfo info, int layout) {
        applyWebMembers();
    }

    /**
     * Scene 0 only. Outside the grid any tap returns to the grid. The grid shows 2x2 tiles per
     * page. Even pages index straight through: page 0, column 1, row 1 gives 3. Odd pages map tile
     * slots through INDEX_PAGE2: page 1, column 0, row 1 gives slot 2, so index 3 of page 0's
     * block. Indexes past the member list are ignored.
     */
    @Override
    public void onClickGrid(int selectIndex, int colIndex, int rowIndex) {
        if (scene != 0 || !webRemoteConnected)
            return;
        if (!"grid".equals(webLastLayout)) {
            toggleNormalVideo(null);
            return;
        }
        if (colIndex < 0 || rowIndex < 0 || colIndex >= 2 || rowIndex >= 2)
            return;
        int targetIndex;
        if (selectIndex % 2 == 0)
            targetIndex = selectIndex / 2 * gridCount + colIndex + rowIndex * 2;
        else {
            int[] INDEX_PAGE2 = {1, 4, 3, 6};
            targetIndex = (selectIndex - 1) / 2 * gridCount + INDEX_PAGE2[colIndex + rowIndex * 2];
        }
        if (targetIndex < talkInfos.size())
            toggleNormalVideo(talkInfos.get(targetIndex));
    }

    /**
     * Outside the grid any call returns to the grid. In the grid, only a member with a video view
     * can be focused, and focusing the local member also sets webSwap.
     */
    private void toggleNormalVideo(TalkInfo info) {
        if (!"grid".equals(webLastLayout)) {
            webManualGrid = true;
            webFocusTalk = null;
        } else {
            if (info == null || info.audio || !(info.cb instanceof View))
                return;
            webManualGrid = false;
            webFocusTalk = info;
            webSwap = info == getLocalTalk();
        }
        applyWebMembers();
    }

    /**
     * The re-layout waits 350 ms so that the base column change has settled before tiles are
     * placed.
     */
    @Override
    public void onMoveColumn(int index) {
        super.onMoveColumn(index);
        core.postDelayed(new Runnable() {
            public void run() {
                applyWebMembers();
            }
        }, 350);
    }

    /**
     * After a video switch in a joined scene 0 call, each subscribed video subsid with a known
     * stream that has neither a peer nor a stream gets one.
     */
    @Override
    public void onSwitchVideo(int index) {
        super.onSwitchVideo(index);
        if (scene != 0 || destroyed || !webJoined)
            return;
        for (String subsid : new ArrayList<String>(videoPeers.keySet())) {
            if (!streams.containsKey(subsid))
                continue;
            String peerId = getPeerId("v:", subsid, subsid);
            if (!RtcUtil.containsPeer(peerId) && RtcUtil.getRemoteMediaStream(peerId) == null)
                createPeer(peerId);
        }
    }

    @Override
    public void onMessage(View tag, String index, String msg) {
        // "back" asks to exit in scene 3, shrinks a joined call, and otherwise releases the call.
        boolean toTalk = "back".equals(msg);
        if (toTalk) {
            if (scene == 3)
                confirmIntercomExit();
            else if (webJoined)
                setWebWindowState(1);
            else
                releaseWebCall();
            return;
        }
        if (scene == 0 && "web_call_more".equals(msg)) {
            handleNormalMore(index);
            return;
        }
        // After the drawing pad closes, video and audio state are re-sent so that they again match
        // the push flag and the member's audio-only setting.
        if (scene == 0 && "close_drawpad".equals(msg)) {
            RtcUtil.switchVideoTrack(webPush && !getLocalTalk().audio);
            RtcUtil.switchAudio(getSid(), getLocalTalk().audio ? 1 : 0);
            applyWebMembers();
            return;
        }
        // Opening statistics records the current tick; statsTimerCount is the gate checked in
        // onStatusOfReport.
        if (scene == 0 && "rtc_statistics".equals(msg)) {
            mStats.setRange("open".equals(index) ? 0 : 1);
            statsTimerCount = "open".equals(index) ? timeCount : -1;
            return;
        }
        if (scene == 0 && "select_user".equals(msg)) {
            if (!destroyed && !TextUtils.isEmpty(index))
                inviteNewTalkOnNext(index);
            return;
        }
        super.onMessage(tag, index, msg);
    }

    /**
     * Left empty so that the base talk view is not built; the scene view replaces it.
     */
    @Override
    protected void initTalkView() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
                if (scene == 3)
                    confirmIntercomExit();
                else
                    releaseWebCall();
                break;
            case R.id.iv_shrink:
                setWebWindowState(1);
                break;
            case R.id.iv_switch_camera:
                rtcThird.switchCamera();
                break;
            case R.id.iv_add:
                if (scene == 0 && webPush && !waitingAnswer)
                    openSelectNewTalk();
                break;
            case R.id.iv_ai_interrupt: {
                final JsonModal message = new JsonModal(false);
                message.put("code", "interrupt");
                message.push("from", false);
                message.put("id", getLocalTalk().uid);
                message.put("name", getLocalTalk().name);
                message.pop();
                RtcUtil.event(getSid(), "custom-event", message);
                break;
            }
            // mute takes the track's enabled state before toggling, so an enabled track becomes
            // muted and the other way round; the icon and the server are then updated to match.
            case R.id.iv_ai_mute:
                getLocalTalk().mute = rtcThird.enableAudioTrack();
                rtcThird.switchAudioTrack();
                ((ImageView) v).setImageResource(sceneView.muteIcon(getLocalTalk().mute));
                RtcUtil.switchMute(getSid(), getLocalTalk().mute);
                if (scene == 0)
                    applyWebStyle();
                break;
            // Toggles between audio-only and video for the local member, tells the manager and
            // server, and redraws the avatar and styling.
            case R.id.iv_ai_enable_camera:
                getLocalTalk().audio = !getLocalTalk().audio;
                WebCallManager.getInstance().cameraOption(getSid(), getLocalTalk().audio);
                RtcUtil.switchVideoTrack(!getLocalTalk().audio);
                RtcUtil.switchAudio(getSid(), getLocalTalk().audio ? 1 : 0);
                getLocalTalk().head(getLocalTalk().audio, 0);
                toggleHead(getLocalTalk().hd, getLocalTalk().audio);
                applyWebStyle();
                ((ImageView) v).setImageResource(sceneView.cameraIcon(getLocalTalk().audio));
                break;
            case R.id.iv_ai_speaker:
                // Scene 2 flips the speaker mute on a worker thread and refreshes the icon 200 ms
                // later. Other scenes open the device picker with the two speaker icons.
                if (scene == 2)
                    TaskDispatcher.push(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed)
                                return;
                            RtcUtil.setSpeakerMute(!RtcUtil.isSpeakerMute());
                            core.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!destroyed)
                                        updateWebSpeaker();
                                }
                            }, 200);
                        }
                    });
                else
                    OneRtc.selectDevice(rtcThird, main, (ImageView) v,
                            sceneView.speakerIcon(true), sceneView.speakerIcon(false), true);
                break;
        }
    }

    @Override
    protected boolean newShrinkWindow(JsonModal session) {
        return RtcUtil.shrinksWebCall(rtcThird, session);
    }

    /**
     * The intercom and scene options are carried into the shrunk window so that a restored page
     * rebuilds the same scene.
     */
    @Override
    protected void onOpenShrink(JsonModal shrink) {
        shrink.put("webCallOptions", WebCallManager.getInstance().options(getSid()));
        shrink.put("scene", scene);
        super.onOpenShrink(shrink);
    }

    /**
     * A page restored from the shrunk window is already in the call, so it is marked joined,
     * reattached to the manager, and its timer is restarted when none runs.
     */
    @Override
    protected void restoreFromShrink() {
        super.restoreFromShrink();
        webJoined = true;
        WebCallManager.getInstance().attach(getSid(), this);
        if (timerMsg == null)
            startTalkTimer();
        applyWebStyle();
    }

    /**
     * Scene 3 runs at most once: it stops talking, then refuses, hangs up or exits depending on
     * the call state. Other scenes reject an unanswered incoming call with reason "22". The chat
     * gets 0 for an answered call, 1 for a rejected incoming one and 3 otherwise.
     */
    @Override
    public void releaseWebCall() {
        if (scene == 3) {
            if (intercomExiting)
                return;
            setIntercomHolding(false);
            intercomExiting = true;
            if (waitingAnswer)
                onCancelOfRefuse();
            else if (isAnswered)
                onCancelOfHangUp();
            else
                onCancelOfExit();
        } else if (waitingAnswer)
            RtcUtil.callAck(getSid(), "22");
        boolean intercomAnswered = scene == 3 ? isAnswered : webJoined;
        sendToChat(intercomAnswered ? 0 : (waitingAnswer ? 1 : 3));
        main.finish();
    }

    /**
     * Only mode 1 (minimise) is handled. Scene 3 never shrinks, and scene 0 refuses until the
     * remote side is connected.
     */
    @Override
    public void setWebWindowState(int mode) {
        if (scene == 0 && mode == 1 && !webRemoteConnected) {
            CommonUtil.toast("请通话时再最小化");
            return;
        }
        if (scene != 3 && mode == 1 && webJoined)
            openShrink();
    }

    @Override
    protected void openShrink() {
        if (scene == 0 && !webRemoteConnected) {
            CommonUtil.toast("请通话时再最小化");
            return;
        }
        super.openShrink();
    }

    /**
     * Before joining, the request is only stored. cancelPushRole runs for every false request,
     * even when pushing is already off. Turning pushing on needs preparePushRole to succeed.
     * Turning it off removes the push peer and stops the camera.
     */
    @Override
    public void setWebPush(boolean webPush) {
        if (scene == 3)
            return;
        if (destroyed)
            return;
        if (!webJoined) {
            pendingWebPush = webPush;
            return;
        }
        if (!webPush)
            WebCallManager.getInstance().cancelPushRole(getSid());
        if (this.webPush == webPush)
            return;
        if (webPush && !WebCallManager.getInstance().preparePushRole(main, getSid()))
            return;
        this.webPush = webPush;
        WebCallManager.getInstance().pushOption(getSid(), webPush);
        if (webPush) {
            startWebCamera(webOptions);
        } else {
            removePeer(getPeerId("p:", getSid(), null));
            OneRtc.stopCamera(rtcThird);
        }
        applyWebStyle();
    }

    private void webVisible(int id, boolean visible) {
        View view = core.findViewById(id);
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing or non-array list allows every key, so elements show by default unless the options
     * list them.
     */
    private boolean webContains(JsonModal list, String key) {
        if (list == null || !list.isArray())
            return true;
        for (int n = 0; n < list.length(); n++) {
            if (key.equals(list.optString(n, "")))
                return true;
        }
        return false;
    }

    /**
     * Re-reads the live options and redraws everything from the "style" object, returning early
     * when it is missing. "topBuiltInElements" picks which top buttons show; "background" sets a
     * colour or image. Two widget layers are created once, one inside the background and one above
     * the video, and updated with the style widgets. Members are then laid out, and the widget
     * layer and scene view are raised to the front in that order.
     */
    @Override
    public void applyWebStyle() {
        if (webOptions == null || main.isFinishing())
            return;
        JsonModal live = WebCallManager.getInstance().options(getSid());
        if (live != null)
            webOptions = live;
        JsonModal style = webOptions.optModal("style");
        if (style == null || !style.isObject())
            return;
        if (scene == 3) {
            intercomView().setOptions(webOptions, intercomName);
            updateIntercomState();
            return;
        }
        if (webRenderer == null)
            webRenderer = new CallWidgetRenderer(main, core, getSid());
        JsonModal top = style.optModal("topBuiltInElements");
        webVisible(R.id.iv_add, scene == 0 && webPush && !waitingAnswer && webContains(top, "invite"));
        if (top != null && top.isArray()) {
            webVisible(R.id.iv_shrink, webContains(top, "mini"));
            webVisible(R.id.tv_time, webContains(top, "duration"));
            if (scene != 0)
                webVisible(R.id.iv_cancel, webContains(top, "close"));
        }
        // The camera-switch button needs pushing and video on. Scene 0 overrides this below to
        // also wait for the remote connection.
        webVisible(R.id.iv_switch_camera, webPush && !getLocalTalk().audio && webContains(top, "switchCamera"));
        sceneView.update(style, webPush, getLocalTalk().mute, getLocalTalk().audio, !RtcUtil.isSpeakerMute());
        if (scene == 0) {
            ((WebCallNormalView) sceneView).setConnected(webRemoteConnected);
            webVisible(R.id.iv_share, webRemoteConnected);
            webVisible(R.id.iv_switch_camera, webRemoteConnected && webPush && !getLocalTalk().audio);
        }
        View setup = sceneView.findViewWithTag("web_call_setup");
        if (setup != null)
            setup.setVisibility(webContains(top, "setup") ? View.VISIBLE : View.GONE);
        sceneView.setOptions(webOptions);
        JsonModal background = style.optModal("background");
        if (background != null && background.isObject()) {
            FrameLayout fl = (FrameLayout) core.findViewById(R.id.fl_background);
            fl.removeAllViews();
            fl.setVisibility(View.VISIBLE);
            fl.setBackgroundColor(CallWidgetRenderer.color(background.optString("color", ""), Color.TRANSPARENT));
            if (background.optString("url", "").length() > 0) {
                ImageView image = new ImageView(main);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fl.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                webRenderer.image(image, background.optString("url", ""));
            }
        } else if (sceneView.background() != 0) {
            View fl = core.findViewById(R.id.fl_background);
            fl.setBackgroundResource(sceneView.background());
            fl.setVisibility(View.VISIBLE);
        }
        if (webWidgetsTop == null) {
            webWidgetsBack = new CallWidgetLayer(main, core, getSid(), 1);
            webWidgetsTop = new CallWidgetLayer(main, core, getSid(), 0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = core.getScaledSize(64);
            params.bottomMargin = core.getScaledSize(140);
            FrameLayout parent = (FrameLayout) core.findViewById(R.id.fl_background);
            parent.addView(webWidgetsBack, params);
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params1.topMargin = params.topMargin;
            params1.bottomMargin = params.bottomMargin;
            core.addView(webWidgetsTop, params1);
        }
        // Re-adds the back widget layer if something detached it from the background.
        if (webWidgetsBack.getParent() == null) {
            FrameLayout parent = (FrameLayout) core.findViewById(R.id.fl_background);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.topMargin = core.getScaledSize(64);
            params.bottomMargin = core.getScaledSize(140);
            parent.addView(webWidgetsBack, params);
        }
        JsonModal widgets = WebCallOptions.widgets(style);
        if (widgets.length() > 0)
            core.findViewById(R.id.fl_background).setVisibility(View.VISIBLE);
        webWidgetsBack.update(widgets, webJoined || isAnswered);
        webWidgetsTop.update(widgets, webJoined || isAnswered);
        applyWebMembers();
        if (webWidgetsTop != null)
            webWidgetsTop.bringToFront();
        if (sceneView != null)
            ((View) sceneView.getParent()).bringToFront();
    }

    /**
     * Hiding a joined call in a scene other than 3 also shrinks it into the floating window; scene
     * 3 stops talking.
     */
    @Override
    public void setWebHidden(boolean hidden) {
        if (scene == 3)
            setIntercomHolding(false);
        core.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        if (scene != 3 && hidden && webJoined && !isShrink)
            openShrink();
    }

    private void updateWebSpeaker() {
        sceneView.update(webOptions.optModal("style"), webPush, getLocalTalk().mute, getLocalTalk().audio, !RtcUtil.isSpeakerMute());
    }

    private void showNormalMore() {
        if (cameraCombiner == null)
            cameraCombiner = new CameraCombiner(this);
        int layer = OneRtc.getPlayLayer(rtcThird);
        cameraCombiner.setSelectLayer(layer == 0 ? 2 : layer);
        JsonModal layout = new JsonModal(false);
        layout.put("key", "tv.AuxiTalksMoreView");
        layout.put("entry", "web_call_more");
        layout.put("definition", OneRtc.getPlayLayer(rtcThird) == 1);
        layout.put("share", false);
        AjwxUtil.runAjwxTask(main, "layout", layout, null);
    }

    /**
     * Menu entries: "1" opens the camera combiner while pushing. "3" shows the access code and PIN
     * from the session extras, with "***" for missing values. "4" toggles the play layer between 1
     * and 2 and reports the choice with status 2001.
     */
    private void handleNormalMore(String index) {
        if (destroyed || TextUtils.isEmpty(index))
            return;
        if ("1".equals(index)) {
            if (!webPush)
                return;
            if (cameraCombiner == null)
                cameraCombiner = new CameraCombiner(this);
            final CameraCombiner combiner = cameraCombiner;
            TaskDispatcher.push(new Runnable() {
                public void run() {
                    if (!destroyed)
                        combiner.onClick(null, 0);
                }
            });
        } else if ("3".equals(index)) {
            JsonModal session = new JsonModal(false);
            session.put("type", "$t");
            session.put("key", "tv.AuxiTalkInfoView");
            JsonModal extras = this.session == null ? null : this.session.optModal("extras");
            if (extras != null) {
                session.put("code", extras.optString("otAccessCode", "***"));
                session.put("pwd", extras.optString("otPinCode", "***"));
            }
            AjwxUtil.runAjwxTask(main, "layout", session, null);
        } else if ("4".equals(index)) {
            int selectLayer = OneRtc.getPlayLayer(rtcThird) == 1 ? 2 : 1;
            if (cameraCombiner != null)
                cameraCombiner.setSelectLayer(selectLayer);
            RtcUtil.callStatus(2001, String.valueOf(selectLayer));
            CommonUtil.toast(selectLayer == 1 ? "高清画质已开启" : "极速画质已开启");
        }
    }

    /**
     * The switch stores the listener speaker default in preferences at once; joinMeeting reads it
     * for scene 2.
     */
    private void showWebSettings() {
        LinearLayout panel = new LinearLayout(main);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        int padding = core.getScaledSize(20);
        panel.setPadding(padding, 0, padding, 0);
        TextView label = new TextView(main);
        label.setText("进入旁听模式默认开启扬声器");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
        label.setTextColor(0xff8a9caf);
        panel.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        SwitchCompat control = new SwitchCompat(main);
        control.setClickable(true);
        control.setShowText(false);
        control.setChecked(main.getMainPref().getBoolean(KEY_SPEAKER_ENABLE, true));
        control.setTrackResource(R.drawable.web_call_switch_track);
        control.setThumbResource(R.drawable.web_call_switch_thumb);
        control.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                main.getMainPref().edit().putBoolean(KEY_SPEAKER_ENABLE, isChecked).commit();
            }
        });
        panel.addView(control, new LinearLayout.LayoutParams(core.getScaledSize(44), core.getScaledSize(22)));
        AssistUtil.buildDialog(main).setTitle("旁听设置").setView(panel).show();
    }

    /**
     * Scene 3 hides all video. Otherwise the layout comes from "memberLayout" (default "grid").
     * Scene 0 forces "onlyself" before the remote side connects. Without a configured layout,
     * scene 0 uses "speaker" for a two-member call when the other member has video. Scene 0 then
     * lets a manual grid or a focused video member override the choice.
     */
    private void applyWebMembers() {
        if (scene == 3) {
            if (mGlsVideo != null)
                mGlsVideo.setVisibility(View.INVISIBLE);
            View grid = core.findViewById(TalkInfo.ID_LIST);
            if (grid != null)
                grid.setVisibility(View.INVISIBLE);
            return;
        }
        if (webOptions == null || main.isFinishing() || gridAuxi == null || !hasRender || mGlsVideo == null)
            return;
        if (scene == 0 && mGlsVideo.getChildCount() > 0 && gridAuxi.getViewEx() != mGlsVideo.getChildAt(0)) {
            gridAuxi.setViewEx(mGlsVideo.getChildAt(0));
            gridAuxi.updateLayout();
            gridAuxi.updateClip();
        }
        String mode = webOptions.optModal("style").optString("memberLayout", "grid");
        if (scene == 0 && !webRemoteConnected)
            mode = "onlyself";
        if (scene == 0 && webRemoteConnected && !webOptions.optModal("style").exist("memberLayout") && talkInfos.size() == 2) {
            for (TalkInfo info : talkInfos) {
                if (info != getLocalTalk() && !info.audio) {
                    mode = "speaker";
                    break;
                }
            }
        }
        boolean grid = "grid".equals(mode);
        if (scene == 0 && webRemoteConnected) {
            if (webManualGrid)
                mode = "grid";
            else if (webFocusTalk != null && talkInfos.contains(webFocusTalk) && !webFocusTalk.audio)
                mode = "speaker";
            grid = "grid".equals(mode);
        }
        View grid1 = core.findViewById(TalkInfo.ID_LIST);
        if (grid1 != null)
            grid1.setVisibility(grid ? View.VISIBLE : View.INVISIBLE);
        // Grid: the grid is unlocked, every tile gets full-tile video or a dimmed avatar, and all
        // renderers are placed on their tiles. Coming from another layout it re-runs the column
        // change, so that tiles are laid out again.
        if (grid) {
            if (scene == 0) {
                boolean changed = gridAuxi.getLockGrid() != -1;
                gridAuxi.setLockGrid(-1);
                gridAuxi.setLockSlide(false);
                gridAuxi.setPointerVisible(true);
                gridAuxi.updatePointerCount();
                gridAuxi.updatePointerSelect();
                if (changed)
                    gridAuxi.updateClip();
            }
            syncWebVideoProfiles(null);
            mGlsVideo.setVisibility(View.VISIBLE);
            for (TalkInfo info : talkInfos) {
                if (info == getLocalTalk() || info.hd == null)
                    continue;
                // A member with neither audio-only set nor a video view is waiting for video and
                // gets a translucent backdrop and a faded avatar.
                boolean video = info.audio || info.cb instanceof View;
                if (!video) {
                    info.hd.setBackgroundColor(0x33000000);
                    info.head(true, 0.2f);
                } else {
                    boolean shown = !info.audio && info.cb instanceof View;
                    info.hd.setBackgroundColor(shown ? Color.TRANSPARENT : Color.BLACK);
                    View name = info.hd.findViewById(TalkInfo.ID_HEAD);
                    if (name != null)
                        name.setVisibility(shown ? View.GONE : View.VISIBLE);
                    if (shown && info.hd instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) info.hd;
                        if (group.getChildCount() > 0)
                            group.getChildAt(group.getChildCount() - 1).setVisibility(View.GONE);
                    }
                }
            }
            boolean refresh = !"grid".equals(webLastLayout);
            webLastLayout = "grid";
            for (TalkInfo info : talkInfos) {
                if (info.cb instanceof View) {
                    View view = (View) info.cb;
                    view.setVisibility(info.audio ? View.INVISIBLE : View.VISIBLE);
                    view.setTag(null);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(info.wp, info.hp);
                    params.leftMargin = info.xp;
                    params.topMargin = info.yp;
                    VideoRendererGui.update((VideoRenderer.Callbacks) info.cb, params,
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL, info == getLocalTalk() && isMirror);
                }
            }
            if (refresh)
                onMoveColumn(gridAuxi.getColIndex());
            if (webSmallTouch != null)
                webSmallTouch.setVisibility(View.GONE);
            return;
        }
        webLastLayout = mode;
        TalkInfo local = getLocalTalk();
        TalkInfo remote = null;
        for (TalkInfo info : talkInfos) {
            if (info != local && !info.audio) {
                remote = info;
                break;
            }
        }
        // Speaker needs a remote member with video. The full-screen member is the focus (or first
        // remote with video) unless swapped. Scenes other than 0 add the other of the pair as a
        // small picture.
        boolean speaker = "speaker".equals(mode) && remote != null;
        TalkInfo focus = scene == 0 && webFocusTalk != null && webFocusTalk != local
                && talkInfos.contains(webFocusTalk) && !webFocusTalk.audio ? webFocusTalk : remote;
        TalkInfo full = speaker && !webSwap ? focus : local;
        TalkInfo picture = scene == 0 || !speaker ? null : (webSwap ? focus : local);
        syncWebVideoProfiles(full == local ? null : full.subsid);
        // The video surface is hidden only when neither the full nor the small member has video.
        mGlsVideo.setVisibility(full.audio && (picture == null || picture.audio) ? View.INVISIBLE : View.VISIBLE);
        int width = mGlsVideo.getWidth(), height = mGlsVideo.getHeight();
        if (width <= 0 || height <= 0)
            return;
        // Scene 0 locks the grid onto the full member's page and shows only that renderer, fitted
        // to the page width (height in landscape) and offset by the page offset.
        if (scene == 0) {
            int lock = talkInfos.indexOf(full);
            boolean changed = gridAuxi.getLockGrid() != lock;
            gridAuxi.setLockGrid(lock);
            gridAuxi.setLockSlide(true);
            gridAuxi.setPointerVisible(false);
            if (changed)
                gridAuxi.updateClip();
            if (webSmallTouch != null)
                webSmallTouch.setVisibility(View.GONE);
            for (TalkInfo info : talkInfos) {
                if (!(info.cb instanceof View))
                    continue;
                boolean show = info == full && !info.audio;
                ((View) info.cb).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                if (!show)
                    continue;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        gridAuxi.isPageLandscape() ? gridAuxi.getPageHeight() : gridAuxi.getPageWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
                params.leftMargin = gridAuxi.getPageOffset();
                VideoRendererGui.update((VideoRenderer.Callbacks) info.cb, params,
                        RendererCommon.ScalingType.SCALE_ASPECT_FIT, info == local && isMirror);
            }
            return;
        }
        // Small window: a third of the width, and a third of the height capped at 4:3 of that
        // width. For example 1080x1920 gives sw 360 and sh min(640, 480) = 480. It starts near the
        // top-right and is clamped inside the surface.
        int sw = width / 3, sh = Math.min(height / 3, sw * 4 / 3);
        if (webSmallX < 0)
            webSmallX = width - sw - core.getScaledSize(12);
        if (webSmallY < 0)
            webSmallY = core.getScaledSize(64);
        webSmallX = Math.max(0, Math.min(width - sw, webSmallX));
        webSmallY = Math.max(0, Math.min(height - sh, webSmallY));
        for (TalkInfo info : talkInfos) {
            if (!(info.cb instanceof View))
                continue;
            boolean show = info == full || info == picture;
            ((View) info.cb).setVisibility(show && !info.audio ? View.VISIBLE : View.INVISIBLE);
            if (!show)
                continue;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(info == picture ? sw : width, info == picture ? sh : height);
            if (info == picture) {
                params.leftMargin = webSmallX;
                params.topMargin = webSmallY;
            }
            VideoRendererGui.update((VideoRenderer.Callbacks) info.cb, params,
                    RendererCommon.ScalingType.SCALE_ASPECT_FIT, info == local && isMirror);
            if (info == picture)
                ((View) info.cb).bringToFront();
        }
        if (webSmallTouch == null) {
            webSmallTouch = new View(main);
            core.addView(webSmallTouch, new FrameLayout.LayoutParams(sw, sh));
            // Dragging starts after 6 scaled pixels of combined x and y movement, and each move
            // re-lays out the members. A release without a drag swaps the full and small members.
            webSmallTouch.setOnTouchListener(new View.OnTouchListener() {
                float x, y;
                int left, top;
                boolean moved;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        x = event.getRawX();
                        y = event.getRawY();
                        left = webSmallX;
                        top = webSmallY;
                        moved = false;
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        int dx = (int) (event.getRawX() - x), dy = (int) (event.getRawY() - y);
                        if (Math.abs(dx) + Math.abs(dy) > core.getScaledSize(6))
                            moved = true;
                        if (moved) {
                            webSmallX = left + dx;
                            webSmallY = top + dy;
                            applyWebMembers();
                        }
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
                        webSwap = !webSwap;
                        applyWebMembers();
                        return true;
                    }
                    return true;
                }
            });
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sw, sh);
        params.leftMargin = webSmallX;
        params.topMargin = webSmallY;
        webSmallTouch.setLayoutParams(params);
        // The touch target covers the small window and only exists to catch drags and taps on it
        // while in speaker layout.
        webSmallTouch.setVisibility(speaker ? View.VISIBLE : View.GONE);
    }

    /**
     * Intercom binding: 320x240 at 15 fps, with audio focus taken at once. An incoming call rings;
     * an outgoing one prepares now if connected or retries through delayCalling.
     */
    private void bindIntercomCall() {
        showTalkUsers();
        rtcThird.onCreateLocal();
        rtcThird.bind(this, false);
        configureWebCall(webOptions);
        RtcUtil.bind(new RtcWrapper(rtcThird), false, 320, 240, 15, true, false);
        startWaitAnswer();
        OneRtc.requestAudioFocus(rtcThird);
        if (isSyn)
            startCallAlert();
        else if (rtcThird.isConnected())
            prepareIntercomCall();
        else
            startDelayCalling();
    }

    /**
     * With a session in hand it waits for the meeting, joining at once when meeting is 2, and then
     * starts the delayed alert.
     */
    private void prepareIntercomCall() {
        if (destroyed || main.isFinishing())
            return;
        if (session != null) {
            waitMeet = true;
            if (meeting == 2)
                RtcUtil.join(session);
        }
        onBindCallback();
        startDelayAlert();
    }

    /**
     * In scene 3 a retry that still finds the client disconnected ends the call, reporting code 2
     * to the chat.
     */
    @Override
    protected void delayCalling() {
        if (scene != 3) {
            super.delayCalling();
            return;
        }
        if (rtcThird.isConnected())
            prepareIntercomCall();
        else {
            stopCallAlert();
            CommonUtil.toast("服务器无法连接");
            sendToChat(2);
            main.finish();
        }
    }

    /**
     * Only one dialog can be open. Before connection there is nothing to confirm, so the call is
     * released at once; confirming the dialog releases it too.
     */
    private void confirmIntercomExit() {
        if (destroyed || intercomExiting || intercomExitDialog != null)
            return;
        if (!intercomConnected) {
            releaseWebCall();
            return;
        }
        setIntercomHolding(false);
        intercomExitDialog = intercomView().createExitDialog(new Runnable() {
            @Override
            public void run() { releaseWebCall(); }
        });
        intercomExitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) { intercomExitDialog = null; }
        });
        intercomExitDialog.show();
    }

    /**
     * Talking unmutes and enables the local audio track; not talking mutes it. Repeat calls with
     * the same value do nothing.
     */
    private void setIntercomHolding(boolean holding) {
        if (scene != 3 || intercomHolding == holding)
            return;
        intercomHolding = holding;
        getLocalTalk().mute = !holding;
        RtcUtil.switchAudioTrack(holding);
        RtcUtil.switchMute(getSid(), !holding);
        updateIntercomState();
    }

    /**
     * Connection needs the join plus both a connected push ("p:") peer and a connected audio
     * ("a:") peer. It is recorded once: the call turns answered, stops ringing and starts the
     * timer.
     */
    private void checkIntercomConnected() {
        boolean hasPushPeer = false;
        boolean hasAudioPeer = false;
        for (String peer : intercomPeers) {
            if (peer.startsWith("p:"))
                hasPushPeer = true;
            if (peer.startsWith("a:"))
                hasAudioPeer = true;
        }
        if (!intercomConnected && webJoined && hasPushPeer && hasAudioPeer) {
            isAnswered = true;
            intercomConnected = true;
            msgId = 1;
            changeToTalk();
            stopCallAlert();
            startTalkTimer();
            WebCallManager.getInstance().event(getSid(), "CallStateChange", 1);
        }
        updateIntercomState();
    }

    /**
     * Takes the first other member's uid, returning its name when set. Failing that it takes the
     * first invitee that is not the local uid and, after removing a "uid:" prefix, has no further
     * colon. The contact's nickname, or "", is returned.
     */
    private String resolveIntercomName() {
        CoreInfo coreInfo = main.getSetting();
        String me = coreInfo.getUid();
        for (TalkInfo info : talkInfos) {
            if (!TextUtils.equals(me, info.uid)) {
                intercomUid = info.uid;
                if (!TextUtils.isEmpty(info.name))
                    return info.name;
            }
        }
        for (String invitee : webOptions.optString("invitees", "").split(",")) {
            invitee = invitee.trim();
            if (invitee.startsWith("uid:"))
                invitee = invitee.substring(4);
            if (invitee.length() == 0 || invitee.indexOf(':') >= 0 || invitee.equals(me))
                continue;
            intercomUid = invitee;
            break;
        }
        JsonModal contact = TextUtils.isEmpty(intercomUid) ? null : coreInfo.getContact(intercomUid);
        return contact != null ? contact.optString("nickname", "") : "";
    }

    /**
     * Looks the contact up on a worker thread, preferring nickname over name. The result is
     * dropped if the page is gone or the intercom uid changed meanwhile.
     */
    private void loadIntercomName() {
        if (TextUtils.isEmpty(intercomUid))
            return;
        final String uid = intercomUid;
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                CoreInfo coreInfo = main.getSetting();
                JsonModal contact = ContactUtil.getContact(main, coreInfo, 0, uid, true);
                if (contact == null)
                    return;
                final String name = contact.optString("nickname", contact.optString("name", ""));
                if (TextUtils.isEmpty(name))
                    return;
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || !TextUtils.equals(uid, intercomUid))
                            return;
                        intercomName = name;
                        intercomView().setOptions(webOptions, intercomName);
                    }
                });
            }
        });
    }

    private void updateIntercomState() {
        if (sceneView instanceof WebCallIntercomView)
            intercomView().state(intercomConnected, intercomHolding, intercomRemote);
    }

    /**
     * Pausing stops talking so that the microphone is not left open.
     */
    @Override
    public void onPause() {
        if (scene == 3)
            setIntercomHolding(false);
        super.onPause();
    }

    @Override
    protected void onTalkTimerLoop() {
        super.onTalkTimerLoop();
        // Shows timeCount minus one as hours, minutes and seconds; for example 3662 gives
        // 01:01:01.
        if (scene == 3) {
            intercomView().setDuration(String.format(Locale.US, "%02d:%02d:%02d",
                    (timeCount - 1) / 3600, ((timeCount - 1) / 60) % 60, (timeCount - 1) % 60));
        }
    }

    @Override
    protected void onStatusOfReport(final String report) {
        super.onStatusOfReport(report);
        if (scene != 3 && report != null) {
            core.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) return;
                    // The report holds seven fields per track: peer id, local flag, kind, three
                    // more values and a level in field 6. Audio levels feed the members' level
                    // bars (zero while muted) and, in scene 0, the local microphone bar. Unknown
                    // peers are labelled anonymous.
                    String[] list = report.split("\t", -1);
                    List<String> items = new ArrayList<String>();
                    for (int i = 0; (i + 6) < list.length; i += 7) {
                        TalkInfo talk = Boolean.parseBoolean(list[i + 1])
                                ? getLocalTalk()
                                : getRemoteTalk(getSubSid(list[i], true));
                        if ("audio".equals(list[i + 2])) {
                            try {
                                int level = Integer.parseInt(list[i + 6]);
                                if (talk != null && talk.hd != null) {
                                    View mask = talk.hd.findViewById(TalkInfo.ID_MUTE);
                                    if (mask instanceof ViewGroup) {
                                        ViewGroup group = (ViewGroup) mask;
                                        for (int n = 0; n < group.getChildCount(); n++) {
                                            if (group.getChildAt(n) instanceof ProgressBar)
                                                ((ProgressBar) group.getChildAt(n)).setProgress(talk.mute ? 0 : level);
                                        }
                                    }
                                }
                                if (Boolean.parseBoolean(list[i + 1]) && scene == 0) {
                                    int id = main.getResources().getIdentifier("pb_mic", "id", main.getPackageName());
                                    View bar = sceneView.findViewById(id);
                                    if (bar instanceof ProgressBar)
                                        ((ProgressBar) bar).setProgress(getLocalTalk().mute ? 0 : level);
                                }
                            } catch (NumberFormatException ignore) { }
                        }
                        items.add(talk == null ? list[i] : talk.uid);
                        items.add(talk == null ? "匿名" : talk.name);
                        for (int n = 1; n < 7; n++)
                            items.add(list[i + n]);
                    }
                    // The statistics rows are posted at most once per timer tick, and only while
                    // the overlay is open.
                    if (statsTimerCount != -1 && statsTimerCount < timeCount && !items.isEmpty()) {
                        statsTimerCount = timeCount;
                        main.baseLayout.post(TextUtils.join("\t", items), "$t:-1.talk_report");
                    }
                }
            });
            return;
        }
        if (scene == 3 && report != null) {
            core.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed)
                        return;
                    // Intercom speaker detection. A remote "a:" level of 2 or more records the
                    // peer as heard now and names it by member name, then uid, then call title.
                    // Its level is measured against the loudest so far this report. A quieter peer
                    // is forgotten 800 ms after it was last heard. Peers no longer connected are
                    // dropped. With no loud peer in this report, any still-remembered peer stays
                    // the active one.
                    long now = SystemClock.elapsedRealtime();
                    String active = null;
                    int level = 0;
                    String[] list = report.split("\t", -1);
                    for (int i = 0; (i + 6) < list.length; i += 7) {
                        if (!"audio".equals(list[i + 2]))
                            continue;
                        int value;
                        try {
                            value = Integer.parseInt(list[i + 6]);
                        } catch (NumberFormatException ignore) {
                            continue;
                        }
                        if (Boolean.parseBoolean(list[i + 1])) {
                            intercomView().level(value);
                            continue;
                        }
                        if (!list[i].startsWith("a:"))
                            continue;
                        String peer = list[i];
                        if (value >= 2) {
                            intercomVoices.put(peer, now);
                            TalkInfo talk = getRemoteTalk(getSubSid(peer, true));
                            String voiceName = talk == null ? null : talk.name;
                            if (TextUtils.isEmpty(voiceName))
                                voiceName = talk == null ? null : talk.uid;
                            if (TextUtils.isEmpty(voiceName))
                                voiceName = webOptions.optString("title", "");
                            intercomVoiceNames.put(peer, voiceName);
                            if (value >= level) {
                                level = value;
                                active = peer;
                            }
                        } else {
                            Long last = intercomVoices.get(peer);
                            if (last != null && now - last >= 800)
                                intercomVoices.remove(peer);
                        }
                    }
                    for (String peer : new HashSet<String>(intercomVoices.keySet())) {
                        if (!intercomPeers.contains(peer))
                            intercomVoices.remove(peer);
                    }
                    if (active == null && !intercomVoices.isEmpty())
                        active = intercomVoices.keySet().iterator().next();
                    intercomRemote = active == null ? null : intercomVoiceNames.get(active);
                    updateIntercomState();
                }
            });
        }
    }

    /**
     * Left empty so that taps, scrolls and scaling do nothing on this page.
     */
    @Override
    public void onTap(MotionEvent e) {}

    @Override
    public void onScroll(float vScroll, float hScroll) {}

    @Override
    public void onScale(float vScale, float hScale, float scale) {}

    /**
     * Left empty so that members are never made full screen automatically; focus only changes
     * through taps.
     */
    @Override
    protected void autoFullTalk(TalkInfo info) {}

    /**
     * Names the RTC implementation class the base class loads.
     */
    @Override
    protected String getThirdClass() { return "com.elleno.onetalk.util.OneRtc"; }
}
