/*
 * Runs the sharing side of a conference call through an RtcThird instance. A click or long click
 * opens a menu whose items depend on the mode field. The items open a whiteboard, share the
 * screen, share a picture or show meeting info, and they act by sending "cmd" acknowledgements
 * through rtcThird. Status codes from the other side arrive through onStatusOfOthers, which
 * forwards drawing messages, gates outgoing frames, updates the net-level icon and fills the
 * statistics dialog. Frames, and most whiteboard messages, are handed over by storing them as the
 * activity's shared "payload" right before the matching callAck. onDestroy tears down the
 * whiteboard, preview, capture and sharing.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One instance serves as the click and long-click listener of a view and as the item listener of
 * the menu dialogs it builds itself.
 */
public class XYLinkHelper implements View.OnLongClickListener, View.OnClickListener, DialogInterface.OnClickListener {
    private RtcThird rtcThird;
    private CoreActivity main;
    private AlertDialog meetInfoDialog;
    private View statisticsInfoView;
    private AlertDialog statisticsInfoDialog;
    private ImageView ivNetLevel;
    /**
     * Last network level reported by status 1021, kept so it can be applied whenever the
     * meeting-info dialog is shown again.
     */
    private int netLevel;
    /**
     * Part of the presenter payload before its first '@', used as the session id for the drawpad
     * and audio calls.
     */
    private String sid;
    private boolean isMulti;
    /**
     * Lets the drawpad be opened or switched at most once, whether the local menu (onClick case 0)
     * or the remote status 1008 gets there first.
     */
    private boolean needDrawpad = true;
    private String meetingNum;
    private String meetingPwd;


    /**
     * Takes rtcThird from whichever of the two presenter types is passed; isMulti is set only for
     * the multi presenter. presenter.payload must be non-null, because getSid calls indexOf on it.
     */
    public XYLinkHelper(TalkBasePresenter presenter, int netLevel) {
        main = presenter.main;
        if(presenter instanceof TalkSingl3Presenter){
            rtcThird = ((TalkSingl3Presenter) presenter).rtcThird;
        }else if(presenter instanceof  TalkMultipl3Presenter){
            rtcThird = ((TalkMultipl3Presenter) presenter).rtcThird;
            isMulti = true;
        }
        sid = getSid(presenter.payload);

        getMeetingInfo(presenter);

        this.netLevel = netLevel;
    }

    /**
     * Reads the access and pin codes from the session's "extras". ofModal is paired with pop, the
     * same way showStatisticsInfo pairs them; a missing session leaves both codes null, and the
     * dialog then shows "***".
     */
    private void getMeetingInfo(TalkBasePresenter presenter) {
        JsonModal session = presenter.session;
        if(session != null) {
            session.ofModal("extras");
            meetingNum = session.optString("otAccessCode");
            meetingPwd = session.optString("otPinCode");
            session.pop();
        }
    }

    /**
     * Sends the "enable_multiple" command to the RTC side.
     */
    public void enableFullEvent() {
        rtcThird.callAck("cmd", "enable_multiple");
    }

    @Override
    public boolean onLongClick(View v) {
        if(mode > XY_Mode_None) {
            String tmp = "清空白板";
            if(whiteboard != null) {
                tmp = whiteboard.getVisibility() == View.INVISIBLE ? "显示白板" : "隐藏白板";
            }
            AssistUtil.buildDialog(main)
                    .setItems(new String[]{mode == XY_Mode_WhiteBoard ? "关闭白板" : "结束共享",
                            mode == XY_Mode_WhiteBoard ? tmp : "选择图片"}, this)
                    .setNegativeButton(android.R.string.cancel, null).show();
        }else{
            AssistUtil.buildDialog(main)
                    .setItems(new String[]{"打开白板", "共享屏幕", "共享图片", main.getString(R.string.talk_meeting_info)},
                            this)
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
        // Returning true consumes the long press, so no plain click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // A plain click shows the same menu as a long press.
        onLongClick(v);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reads mode at click time, so the index keeps the meaning of the menu that was built from
        // the same mode. Items 2 and 3 appear only in the four-item menu shown while mode is
        // XY_Mode_None.
        switch (which) {
            case 0:
                // While sharing, item 0 sends the stop command for the current mode, then clears
                // the mode; stopSharing itself leaves mode alone.
                if(mode > XY_Mode_None) {
                    stopSharing();
                    mode = XY_Mode_None;
                }else {
                    main.baseLayout.postToBehind(null, "open_drawpad");
                    mode = XY_Mode_WhiteBoard;
                    FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
                    // Opening the whiteboard turns local video off. In a multi call it also calls
                    // switchAudio with sid and 1.
                    rtcThird.setVideo(false);
                    if (isMulti) {
                        rtcThird.switchAudio(sid, 1);
                    }
                    if (needDrawpad) {
                        needDrawpad = false;
                        RtcUtil.switchDrawpad(sid, true);
                    }
                }
                break;
            case 1:
                // mode above XY_Mode_WhiteBoard means screen or picture sharing, where item 1
                // picks a new picture. In whiteboard mode it toggles the whiteboard view, or sends
                // a clear command when there is no view. With no mode it starts screen capture.
                if(mode > XY_Mode_WhiteBoard) selectPicture();
                else if(mode == XY_Mode_WhiteBoard) {
                    if(whiteboard != null) {
                        if (whiteboard.getVisibility() == View.INVISIBLE) {
                            whiteboard.setVisibility(View.VISIBLE);
                        } else {
                            whiteboard.setVisibility(View.INVISIBLE);
                        }
                    }else clearWhiteboard();
                }else startCapture();
                break;
            case 2:
                selectPicture();
                break;
            case 3:
                showMeetingInfo();
                break;

        }
    }
    /**
     * Builds the meeting-info dialog once and reuses it on later calls; the codes shown are the
     * ones read in the constructor.
     */
    private void showMeetingInfo() {
        if (meetInfoDialog == null) {
            View view = View.inflate(main, R.layout.content_talk_meeting_info, null);
            TextView tvMeetingNum = (TextView) view.findViewById(R.id.tv_talk_meeting_num);
            TextView tvMeetingPassword = (TextView) view.findViewById(R.id.tv_talk_meeting_password);
            ImageView ivCopyMeetingNum = (ImageView) view.findViewById(R.id.iv_talk_meeting_num);
            ImageView ivCopyMeetingPassword = (ImageView) view.findViewById(R.id.iv_talk_meeting_password);
            ivNetLevel = (ImageView) view.findViewById(R.id.iv_talk_net_level);
            RelativeLayout layoutNetLevel = (RelativeLayout) view.findViewById(R.id.layout_talk_net_level);

            // Empty or null codes display as "***". The copy buttons still copy the raw field.
            tvMeetingNum.setText(TextUtils.isEmpty(meetingNum) ? "***" : meetingNum);
            tvMeetingPassword.setText(!TextUtils.isEmpty(meetingPwd) ? meetingPwd : "***");

            ivCopyMeetingNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssistUtil.clipboard(main, meetingNum);
                    CommonUtil.toast("复制成功");
                }
            });

            ivCopyMeetingPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssistUtil.clipboard(main, meetingPwd);
                    CommonUtil.toast("复制成功");
                }
            });

            layoutNetLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The statistics dialog is also built lazily, on the first tap of the network
                    // row. It sits at the top, full width, with no decor padding and a black
                    // background.
                    if (statisticsInfoDialog == null) {
                        statisticsInfoView = View.inflate(main, R.layout.content_talk_meeting_info_detail, null);
                        statisticsInfoDialog = AssistUtil.buildDialog(main)
                                .setView(statisticsInfoView).create();
                        Window window = statisticsInfoDialog.getWindow();
                        window.setGravity(Gravity.TOP);
                        window.getDecorView().setPadding(0, 0, 0, 0);
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        window.setAttributes(lp);
                        window.getDecorView().setBackgroundColor(ContextCompat.getColor(main, com.elleno.imageeditor.R.color.image_color_black));
                    }

                    // Each time it is opened, a fresh "statistics_info" request goes out; the
                    // reply comes back as status 1022 and is drawn by showStatisticsInfo.
                    rtcThird.callAck("cmd", "statistics_info");
                    statisticsInfoDialog.show();
                }
            });

            meetInfoDialog = AssistUtil.buildDialog(main).setView(view).create();
            Window window = meetInfoDialog.getWindow();
            int resourceId = R.drawable.round_button_bg_white;
            // Bottom gravity, zero decor padding and MATCH_PARENT width make the sheet span the
            // screen bottom on the rounded white background.
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.getDecorView().setBackgroundResource(resourceId);

        }
        meetInfoDialog.show();

        // Runs after show() because updateNetLevel does nothing unless the dialog is showing.
        updateNetLevel(netLevel);
    }

    /**
     * Fills the statistics layout from a nested reply. Every ofModal that returns non-null is
     * matched by a pop before the next sibling key is looked up, so each block starts from the
     * same level. A missing block leaves its fields unchanged. The no-argument ofModal enters one
     * more level inside each audio or video block before its fields are read. The view must
     * already be inflated, which happens the first time the statistics dialog is opened.
     */
    private void showStatisticsInfo(View view, JsonModal data) {
        if (data.ofModal("networkInfo") != null) {
            TextView tvRxDetectBw = (TextView) view.findViewById(R.id.tv_rx_detect_bw);
            tvRxDetectBw.setText(data.optString("rxDetectBw"));
            TextView tvTxDetectBw = (TextView) view.findViewById(R.id.tv_tx_detect_bw);
            tvTxDetectBw.setText(data.optString("txDetectBw"));

            TextView tvRxLost = (TextView) view.findViewById(R.id.tv_rx_lost);
            tvRxLost.setText(data.optString("rxLost"));
            TextView tvTxLost = (TextView) view.findViewById(R.id.tv_tx_lost);
            tvTxLost.setText(data.optString("txLost"));

            TextView tvRxRtt = (TextView) view.findViewById(R.id.tv_rx_rtt);
            tvRxRtt.setText(data.optString("rtt"));
            TextView tvTxRtt = (TextView) view.findViewById(R.id.tv_tx_rtt);
            // The reply carries a single "rtt", so the same value is shown in both the receive and
            // send columns.
            tvTxRtt.setText(data.optString("rtt"));

            TextView tvRxJitter = (TextView) view.findViewById(R.id.tv_rx_jitter);
            tvRxJitter.setText(data.optString("rxJitter"));
            TextView tvTxJitter = (TextView) view.findViewById(R.id.tv_tx_jitter);
            tvTxJitter.setText(data.optString("txJitter"));

            data.pop();
        }
        if (data.ofModal("people") != null) {
            if (data.ofModal("audioRxInfo") != null) {
                if (data.ofModal() != null) {
                    TextView tvRxCodecType = (TextView) view.findViewById(R.id.tv_rx_audio_codec_type);
                    tvRxCodecType.setText(data.optString("codecType"));
                    TextView tvRxActBw = (TextView) view.findViewById(R.id.tv_rx_audio_act_bw);
                    tvRxActBw.setText(data.optString("actBw"));
                    data.pop();
                }
                data.pop();
            }
            if (data.ofModal("audioTxInfo") != null) {
                if (data.ofModal() != null) {
                    TextView tvTxCodecType = (TextView) view.findViewById(R.id.tv_tx_audio_codec_type);
                    tvTxCodecType.setText(data.optString("codecType"));
                    TextView tvTxActBw = (TextView) view.findViewById(R.id.tv_tx_audio_act_bw);
                    tvTxActBw.setText(data.optString("actBw"));
                    data.pop();
                }
                data.pop();
            }
            if (data.ofModal("videoRxInfo") != null) {
                if (data.ofModal() != null) {
                    TextView tvRxCodecType = (TextView) view.findViewById(R.id.tv_rx_video_codec_type);
                    tvRxCodecType.setText(data.optString("codecType"));
                    TextView tvRxResolution = (TextView) view.findViewById(R.id.tv_rx_video_resolution);
                    tvRxResolution.setText(data.optString("resolution"));
                    TextView tvRxFrameRate = (TextView) view.findViewById(R.id.tv_rx_video_frame_rate);
                    tvRxFrameRate.setText(data.optString("frameRate"));
                    TextView tvRxActBw = (TextView) view.findViewById(R.id.tv_rx_video_act_bw);
                    tvRxActBw.setText(data.optString("actBw"));
                    data.pop();
                }
                data.pop();
            }
            if (data.ofModal("videoTxInfo") != null) {
                if (data.ofModal() != null) {
                    TextView tvTxCodecType = (TextView) view.findViewById(R.id.tv_tx_video_codec_type);
                    tvTxCodecType.setText(data.optString("codecType"));
                    TextView tvTxResolution = (TextView) view.findViewById(R.id.tv_tx_video_resolution);
                    tvTxResolution.setText(data.optString("resolution"));
                    TextView tvTxFrameRate = (TextView) view.findViewById(R.id.tv_tx_video_frame_rate);
                    tvTxFrameRate.setText(data.optString("frameRate"));
                    TextView tvTxActBw = (TextView) view.findViewById(R.id.tv_tx_video_act_bw);
                    tvTxActBw.setText(data.optString("actBw"));
                    data.pop();
                }
                data.pop();
            }
            data.pop();
        }
    }

    /**
     * Maps levels 1 to 4 to their icons; anything else, including 0, negatives and values above 4,
     * shows network_0. While the dialog is hidden, nothing is drawn and the caller's stored
     * netLevel is applied on the next showMeetingInfo.
     */
    private void updateNetLevel(int level) {
        if (meetInfoDialog != null && meetInfoDialog.isShowing() && ivNetLevel != null) {
            int resourceId = 0;
            switch (level) {
                case 1:
                    resourceId = R.drawable.network_1;
                    break;
                case 2:
                    resourceId = R.drawable.network_2;
                    break;
                case 3:
                    resourceId = R.drawable.network_3;
                    break;
                case 4:
                    resourceId = R.drawable.network_4;
                    break;
                default:
                    resourceId = R.drawable.network_0;
                    break;
            }
            ivNetLevel.setImageResource(resourceId);
        }
    }

    /**
     * Asks for new statistics only while the statistics dialog is visible; otherwise it sends
     * nothing.
     */
    public void getStatisticInfo() {
        if (statisticsInfoDialog != null && statisticsInfoDialog.isShowing()) {
            rtcThird.callAck("cmd", "statistics_info");
        }
    }


    /**
     * Returns true for every status code handled here and false for any other, so the caller can
     * handle those itself.
     */
    public boolean onStatusOfOthers(int status, String payload){
        switch (status) {
            case 1008:
                // Status 1008 opens the drawpad once, sharing the needDrawpad flag with the local
                // menu path.
                if (needDrawpad) {
                    needDrawpad = false;
                    FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
                }
                return true;
            case 1009:
                return true;
            case 1010:
                doDrawCommand(payload);
                return true;
            case 1011:
                // For 1011 the line batch is not in payload but in the activity's shared "payload"
                // entry.
                ArrayList<String> message = (ArrayList<String>) main.getShared("payload", true);
                doLineCommand(message);
                return true;
            case 1016:
                // 1016 starts the frame timer that releases held picture frames; 1017 stops
                // capture, drops the preview and resets the mode.
                doDualReceiving();
                return true;
            case 1017:
                doDualIdle();
                mode = XY_Mode_None;
                CommonUtil.toast("共享已关闭");
                return true;
            case 1018:
                return true;
            case 1021:
                // The payload must be a decimal integer; Integer.parseInt throws
                // NumberFormatException otherwise.
                netLevel = Integer.parseInt(payload);
                updateNetLevel(netLevel);
                return true;
            case 1022:
                // Here payload is the key under which the statistics object was stored in the
                // shared map.
                JsonModal data = (JsonModal) main.getShared(payload, true);
                showStatisticsInfo(statisticsInfoView, data);
                return true;
        }
        return false;
    }

    /**
     * When set, drawing and line messages are handed to this view by reflection instead of being
     * shown as toasts.
     */
    private View whiteboard;
    /**
     * Without a whiteboard view, only two message types give feedback: type 0 with a "prop" toasts
     * that prop, and type 2 toasts "清空白板". Other types, and text that JsonModal.create returns as
     * null, are ignored.
     */
    private void doDrawCommand(String message) {
        if(whiteboard != null) {
            callWhiteboard("onMessage", new Class[] {String.class}, new Object[] {message});
            return;
        }
        JsonModal cmd = JsonModal.create(message);
        if(cmd == null) {
            return;
        }
        switch(cmd.optInt("type")) {
            case 0:
                if(cmd.exist("prop")) {
                    CommonUtil.toast("白板："+cmd.opt("prop"));
                }
                break;
            case 2:
                CommonUtil.toast("清空白板");
                break;
        }
    }
    // sharing modes held in mode
    private static final int XY_Mode_None = 0;
    /**
     * The values are compared by order: mode > XY_Mode_None means any sharing is active, and mode
     * > XY_Mode_WhiteBoard means screen or picture sharing.
     */
    private static final int XY_Mode_WhiteBoard = 1;
    private static final int XY_Mode_ScreenShare = 2;
    private static final int XY_Mode_PictureShare = 3;

    /**
     * Sends the "start_whiteboard" command to the RTC side.
     */
    public void startWhiteboard() {
        rtcThird.callAck("cmd", "start_whiteboard");
    }

    /**
     * getDeclaredMethod looks only at methods declared on the view's own runtime class, not
     * inherited ones. Null types and args call a no-argument method. Any failure, including a
     * missing method, is logged and swallowed.
     */
    private void callWhiteboard(String method, Class<?>[] types, Object[] args) {
        try{
            Method f = whiteboard.getClass().getDeclaredMethod(method, types);
            f.invoke(whiteboard, args);
        }catch (Exception e){
            main.log.d("call whiteboard error", e);
        }
    }
    /**
     * Forwards the host's pause and resume to the whiteboard view, if one exists.
     */
    public void pauseWhiteboard() {
        if(whiteboard != null) {
            callWhiteboard("onPause", null, null);
        }
    }
    public void resumeWhiteboard() {
        if(whiteboard != null) {
            callWhiteboard("onResume", null, null);
        }
    }
    /**
     * Detaches the view from the front port before calling its "onDestory" method, then drops the
     * reference so later messages fall back to toasts.
     */
    private void removeWhiteboard() {
        if(whiteboard != null && main.baseLayout != null) {
            FrameLayout container = (FrameLayout) main.baseLayout.getFrontPort();
            container.removeView(whiteboard);
            callWhiteboard("onDestory", null, null);
            whiteboard = null;
        }
    }
    /**
     * Same hand-off as the frames: the text is stored as the shared "payload" first, and
     * "send_whiteboard" picks it up.
     */
    private void sendWhiteboard(String message) {
        main.setShared("payload", message);
        rtcThird.callAck("cmd", "send_whiteboard");
    }
    /**
     * Sends {"type":2}, which the receiving doDrawCommand treats as clearing the board.
     */
    private void clearWhiteboard() {
        JsonModal cmd = new JsonModal(false);
        cmd.put("type", 2);
        sendWhiteboard(cmd.toString());
    }

    /**
     * Without a whiteboard view, a line batch only toasts "画线...".
     */
    private void doLineCommand(ArrayList<String> message) {
        if(whiteboard != null) {
            callWhiteboard("onMessages", new Class[] {ArrayList.class}, new Object[] {message});
            return;
        }
        CommonUtil.toast("画线...");
    }

    /**
     * Needs API level M or above here. It launches the system screen-capture consent with request
     * code 1, and registers a callback on main, which therefore must be a TalkActivity. Results
     * with other request codes are not passed on.
     */
    public void startCapture() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            CommonUtil.toast("您的系统不支持录屏");
            return;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) main.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        main.startActivityForResult(intent, 1);
        ((TalkActivity) main).setPort(new CaptureService.TaskCallback(main){
            @Override
            public void response(int requestCode, int resultCode, Intent data) {
                if(requestCode == 1) {
                    super.response(requestCode, resultCode, data);
                }
            }
            @Override
            public void onResult(int resultCode, Intent data) {
                // The field must be set before captureScreen, which reads it to create the virtual
                // display. A null projection starts neither sharing nor capture.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection != null) {
                    shareScreen();
                    captureScreen();
                }
            }
        });
    }
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * Pixel buffer reused across frames while the captured size stays the same, to avoid a new
     * allocation per frame.
     */
    private byte[] lastData;

    /**
     * Mirrors the full real screen size into an ImageReader. Each frame is copied out and passed
     * as a "send_stream" payload. The handler is built on the calling thread's Looper, and the
     * reader listener and display callbacks run on it too.
     */
    private void captureScreen() {
        WindowManager winManager = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        winManager.getDefaultDisplay().getRealMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // The density factor is truncated to an int (for example 2.75 becomes 2) and is passed as
        // the virtual display's dpi argument.
        int screenDPI = (int) metrics.density;
        main.log.d("screen "+screenWidth+"*"+screenHeight+"/"+screenDPI);

        // what 1: forward a captured frame, what 2: move the app to the back once capture runs
        Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 1) {
                    main.setShared("payload", msg.obj);
                    rtcThird.callAck("cmd", "send_stream");
                    return true;
                }else if(msg.what == 2) {
                    main.moveTaskToBack(true);
                }
                return false;
            }
        });

        // RGBA_8888 gives 4 bytes per pixel, and up to three images can be held at once.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 3);
        Surface surface = imageReader.getSurface();
        final int width = screenWidth;
        final int height = screenHeight;
        ImageReader.OnImageAvailableListener listener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    // acquireLatestImage discards older queued frames, so a slow consumer sees
                    // only the newest one.
                    Image image = imageReader.acquireLatestImage();
                    if (image == null || image.getPlanes() == null || image.getPlanes()[0].getBuffer() == null) {
                        return;
                    }

                    final  Image.Plane[] planes = image.getPlanes();
                    final  ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    // Rows can be padded: a 1080-pixel row needs 1080 × 4 = 4320 bytes, but
                    // rowStride may be larger. That is why both strides travel with the bytes.
                    int rowStride = planes[0].getRowStride();

                    int length = buffer.capacity();
                    if(lastData == null || lastData.length != length) {
                        lastData = new byte[length];
                    }
                    buffer.get(lastData);
                    // Closing frees the reader slot; once all three are held, further acquires
                    // fail.
                    image.close();

                    // Screen payloads carry five items (bytes, width, height, pixelStride,
                    // rowStride), while picture payloads carry only the first three.
                    Message msg = handler.obtainMessage(1, new Object[]{lastData, width, height, pixelStride, rowStride});
                    handler.sendMessage(msg);

                }catch (Exception e){
                    main.log.d("image reader error", e);
                }
            }
        };
        imageReader.setOnImageAvailableListener(listener, handler);

        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen",
                width, height, screenDPI, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                        main.log.d("virtual display paused");
                    }
                    @Override
                    public void onResumed() {
                        super.onResumed();
                        main.log.d("virtual display resumed");
                        CommonUtil.toast("录屏已开始");
                        // Once mirroring is running, message 2 moves the app's task to the back.
                        handler.sendEmptyMessage(2);
                    }
                    @Override
                    public void onStopped() {
                        super.onStopped();
                        main.log.d("virtual display stopped");
                    }
                }, handler);
    }

    /**
     * Releases the display, projection and reader together. Because of the virtualDisplay guard, a
     * repeated call skips the release, while CaptureService.remove still runs every time.
     */
    private void stopCapture() {
        if(virtualDisplay != null) {
            virtualDisplay.release();
            mediaProjection.stop();
            imageReader.close();
            virtualDisplay = null;
            mediaProjection = null;
            imageReader = null;
            lastData = null;
        }
        CaptureService.remove(main);
    }




    /**
     * One of the XY_Mode_ values; it sets the menu items and which stop command stopSharing sends.
     */
    private int mode;
    /**
     * Sends "share_screen" only when nothing is shared yet. In any other mode the mode and the
     * other side are left unchanged.
     */
    private void shareScreen() {
        if(mode == XY_Mode_None) {
            mode = XY_Mode_ScreenShare;
            rtcThird.callAck("cmd", "share_screen");
        }
    }
    /**
     * Opens the picker page; a null or empty result path is ignored, and any other path is shared.
     */
    public void selectPicture() {
        AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, null, new AjwxTask() {
            @Override
            public void post(Object result) {
                String path = (String) result;
                if(!TextUtils.isEmpty(path)) sharePicture(path);
            }

            @Override
            public void run() {
            }
        });
    }
    /**
     * Switches to picture mode and announces it only from XY_Mode_None. During screen sharing the
     * picture is still sent on the same stream. The mode is set before decoding, so an undecodable
     * file (decodeFile returns null) still leaves picture mode active.
     */
    private void sharePicture(String path) {
        if(mode == XY_Mode_None) {
            mode = XY_Mode_PictureShare;
            rtcThird.callAck("cmd", "share_picture");
        }
        main.log.d("share picture: "+path);
        Bitmap pic = BitmapFactory.decodeFile(path);
        if(pic == null) return;
        main.log.d("picture size: "+pic.getWidth()+"*"+pic.getHeight());

        updatePreview(pic);

        final int width = pic.getWidth();
        final int height = pic.getHeight();
        // Copies raw pixels: a 1000×800 bitmap at 4 bytes per pixel gives 3,200,000 bytes. The
        // array is captured by the task, so sending does not depend on the bitmap, which the
        // preview may recycle later.
        ByteBuffer buffer = ByteBuffer.allocate(pic.getByteCount());
        pic.copyPixelsToBuffer(buffer);
        final byte[] frame = buffer.array();
        sendDelayed(new Runnable() {
            @Override
            public void run() {
                main.setShared("payload", new Object[]{frame, width, height});
                rtcThird.callAck("cmd", "send_stream");
                main.log.d("picture sent: " + AssistUtil.toByteUnit(frame.length));
                CommonUtil.toast("图片已发送");
            }
        });
    }

    private ImageView picView;
    /**
     * The bitmap currently shown in picView; it is recycled when replaced or removed.
     */
    private Bitmap lastPic;

    /**
     * Shows the shared picture in the front port. Without a base layout the bitmap is recycled and
     * dropped. An existing view just swaps bitmaps, and the new one is set before the old one is
     * recycled, so the view never draws a recycled bitmap.
     */
    private void createPreview(Bitmap pic) {
        if(main.baseLayout == null) {
            pic.recycle();
            return;
        }
        if(picView != null){
            picView.setImageBitmap(pic);
            if(lastPic != null) lastPic.recycle();
            lastPic = pic;
            return;
        }
        picView = new ImageView(main);
        // The tag tracks the layout state: true means the centered square, false means the corner
        // thumbnail.
        picView.setTag(true);
        picView.setBackgroundColor(0xffebebeb);
        picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // toggles between a centered square and a small thumbnail at the right
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FrameLayout parent = (FrameLayout) main.baseLayout.getFrontPort();
                if(Boolean.TRUE.equals(view.getTag())) {
                    picView.setTag(false);
                    int w = parent.getWidth();
                    int h = parent.getHeight();
                    // For a 1000×2000 parent: x1=720, y1=60, x2=250, y2=500, which gives a 250×500
                    // thumbnail at left 720 and top 60+(500+60)=620.
                    int x1 = (int) Math.floor(0.72f * w);
                    int y1 = (int) Math.floor(0.03f * h);
                    int x2 = (int) Math.floor(0.25f * w);
                    int y2 = (int) Math.floor(0.25f * h);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(x2, y2);
                    lp.leftMargin = x1;
                    lp.topMargin = y1 + (y2 + y1);
                    view.setLayoutParams(lp);
                }else{
                    picView.setTag(true);
                    // Back to the square: side = min(w,h), centered on the longer axis. A
                    // 1000×2000 parent gets a 1000×1000 square with top margin 500.
                    int x = Math.min(parent.getWidth(), parent.getHeight());
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(x, x);
                    if(parent.getWidth() < parent.getHeight()) {
                        lp.topMargin = (parent.getHeight() - x) / 2;
                    }else{
                        lp.leftMargin = (parent.getWidth() - x) / 2;
                    }
                    view.setLayoutParams(lp);
                }
            }
        });

        picView.setImageBitmap(pic);
        if(lastPic != null) lastPic.recycle();
        lastPic = pic;

        FrameLayout parent = (FrameLayout) main.baseLayout.getFrontPort();
        int x = Math.min(parent.getWidth(), parent.getHeight());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(x, x);
        if(parent.getWidth() < parent.getHeight()) {
            lp.topMargin = (parent.getHeight() - x) / 2;
        }else{
            lp.leftMargin = (parent.getWidth() - x) / 2;
        }
        parent.addView(picView, lp);
    }
    /**
     * Recycles the last bitmap even when there is no base layout to remove the view from.
     */
    private void removePreview() {
        if(picView != null && main.baseLayout != null) {
            FrameLayout parent = (FrameLayout) main.baseLayout.getFrontPort();
            parent.removeView(picView);
            picView = null;
        }
        if(lastPic != null) {
            lastPic.recycle();
            lastPic = null;
        }
    }
    /**
     * A null bitmap means remove the preview. The work is handed to TaskDispatcher.postLatch with
     * 5000L instead of running directly.
     */
    private void updatePreview(final Bitmap pic) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if(pic != null) {
                    createPreview(pic);
                }else{
                    removePreview();
                }
            }
        };
        long age = 5000L;
        TaskDispatcher.postLatch(task, age);
    }
    // holds the first frame until the dual stream is receiving, later frames are spaced by about a second
    private synchronized void sendDelayed(Runnable task) {
        if(sentStart > 0L) {
            long delay;
            delay = System.currentTimeMillis() - sentStart;
            if(delay <= 1000L) {
                delay = delay < 1000L ? 1000L - delay: delay;
            }else{
                delay = 0L;
            }
            TaskDispatcher.post(task, delay);
        }else{
            sentFirst = task;
        }
    }

    /**
     * Time at which the other side reported dual receiving; 0 means not yet, or reset.
     */
    private long sentStart;
    private Runnable sentFirst;

    /**
     * Records the start time and releases the held first frame one second later. The three timing
     * methods share the instance lock, so sentStart and sentFirst change together.
     */
    private synchronized void doDualReceiving() {
        sentStart = System.currentTimeMillis();
        if(sentFirst != null) {
            TaskDispatcher.post(sentFirst, 1000L);
            sentFirst = null;
        }
    }
    /**
     * Clears the timer and any held frame, stops screen capture and schedules the preview's
     * removal; the caller resets the mode.
     */
    private synchronized void doDualIdle() {
        sentStart =0L;
        sentFirst = null;
        stopCapture();
        updatePreview(null);
    }

    /**
     * Sends the stop command that matches the current mode and does not change mode; XY_Mode_None
     * sends nothing.
     */
    public void stopSharing() {
        switch (mode) {
            case XY_Mode_ScreenShare:
                rtcThird.callAck("cmd", "stop_screen");
                break;
            case XY_Mode_WhiteBoard:
                rtcThird.callAck("cmd", "stop_whiteboard");
                break;
            case XY_Mode_PictureShare:
                rtcThird.callAck("cmd", "stop_picture");
                break;

        }
    }

    private String getSid(String payload) {
        int at = payload.indexOf('@');
        if(at == -1){
            return payload;
        }
        return payload.substring(0, at);
    }
    /**
     * The held frame is dropped before the preview and capture go. stopSharing runs last, with
     * mode still unchanged, so the other side is told which sharing kind ended.
     */
    public void onDestroy() {
        removeWhiteboard();
        sentStart = 0L;
        sentFirst = null;
        removePreview();
        stopCapture();
        stopSharing();
    }
}
