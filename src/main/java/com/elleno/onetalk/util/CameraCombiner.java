/*
 * Lets a meeting participant send a whiteboard, a mirrored screen or a still picture in place of
 * the camera feed, and records the meeting to MP4 files. A menu opened by tap or long press
 * changes the mode. Screen sharing first asks for MediaProjection consent. It then either hands
 * the intent to RtcUtil or mirrors the display into an ImageReader, whose RGBA frames are
 * throttled, usually letterboxed to 720x1280 and converted to I420 by putContent. Pictures and
 * whiteboard snapshots are pushed again every 500 ms by a TaskDispatcher loop held in sentTask.
 * Recording builds MP4Muxer instances from a preference bitmask and rolls or stops them from their
 * callbacks. The paths share state such as mode, ignore, lastData and the muxer list, and
 * stopSharing undoes all of them.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiMeetingInfoView;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreMock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.webrtc.CapturerInterceptorV2;
import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MP4Muxer;
import org.webrtc.VideoFrame;

/**
 * One instance serves as capture interceptor, view click listener, dialog listener and muxer
 * callback, so frame filtering, the menu and recording events all reach the same fields.
 */
@SuppressWarnings({"FieldCanBeLocal", "all"})
public class CameraCombiner extends CapturerInterceptorV2 implements View.OnLongClickListener, View.OnClickListener, DialogInterface.OnClickListener, MP4Muxer.Callback {
    // Output frame size for shared pictures and scaled screen frames; the whiteboard uses
    // FRAME_WIDTH on both sides, giving 720x720 frames.
    private static final int FRAME_WIDTH = 720;
    private static final int FRAME_HEIGHT = 1280;
    // Recording scales the display's shorter side to 720 and keeps the other side proportional,
    // then encodes at 20 fps and 2,000,000 bits per second.
    private static final int RECORD_SHORT_EDGE = 720;
    private static final int RECORD_FRAME_RATE = 20;
    private static final int RECORD_BIT_RATE = 2_000_000;

    // Receives raw screen frames only when no RTC observer is registered; calls arrive on the
    // thread whose Handler captureScreen created.
    public interface Callback {
        //返回true时停止截屏
        boolean onImageAvailable(ByteBuffer imageData, int width, int height);

        //在录屏恢复时调用
        void onResumed();
    }

    private CoreActivity main;
    private Callback callback;
    // Throttle stamp for screen frames: a frame is dropped unless at least 67 ms have passed since
    // this time. Long.MAX_VALUE holds back every frame until the virtual display first resumes.
    private long lastTime;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    // Reusable RGBA byte store shared by screen copying and whiteboard snapshots; it is
    // reallocated only when the needed capacity changes.
    private ByteBuffer lastData;
    // Stays zero only for instances built from a presenter, and the share_screen notices in
    // shareScreen and stopCapture are posted only then.
    private long shotDelay;
    // Current repeating output task; setting it to null ends the 500 ms re-post loop, even while a
    // run is in progress.
    private Runnable sentTask;
    private String sid;
    private boolean isMulti;

    // Screenshot-style use. With delay > 0, frames are held until the display resumes plus delay;
    // with delay <= 0 they flow at once. shotDelay is clamped to at least 1 (delay 0 gives 1), so
    // these instances never post share_screen.
    public CameraCombiner(TaskActivity main, Callback callback, long delay) {
        this.main = main;
        this.callback = callback;
        this.lastTime = delay > 0 ? Long.MAX_VALUE : 0;
        this.shotDelay = Math.max(1, delay);
    }

    // Meeting use: sid is the payload part before '@', access and pin codes are read for
    // multi-party sessions, and shotDelay stays 0.
    public CameraCombiner(TalkBasePresenter presenter) {
        this.main = presenter.main;
        this.sid = getSid(presenter.payload);
        getMeetingInfo(presenter);

        if (presenter instanceof TalkMultiplePresenter) {
            isMulti = true;
        }
    }

    // Rebinds to another presenter with the same steps as the constructor; isMulti is only ever
    // set to true, never cleared.
    public void setPresenter(TalkBasePresenter presenter) {
        this.main = presenter.main;
        this.sid = getSid(presenter.payload);
        getMeetingInfo(presenter);

        if (presenter instanceof TalkMultiplePresenter) {
            isMulti = true;
        }
    }

    // 0无，1、2为手动选择的画质层级
    private int selectLayer;

    /**
     * 设置手动选择的分辨率
     * @param selectLayer 0无，1、2为手动选择的画质层级
     */
    public void setSelectLayer(int selectLayer) {
        this.selectLayer = selectLayer;
    }

    /**
     * 获取手动设置的分辨率
     * @return 0无，1、2为手动选择的画质层级
     */
    public int getSelectLayer() {
        return selectLayer;
    }

    /**
     * 设置开启电子白板，是否需要开启演示并发布演示视频流
     */
    public void setNeedDrawpad(boolean needDrawpad) {
        this.needDrawpad = needDrawpad;
    }

    // Starts true so that the first whiteboard open also tells the other side through
    // RtcUtil.switchDrawpad; after that it stays false until setNeedDrawpad sets it again.
    private boolean needDrawpad = true;

    /**
     * 是否需要开启电子白板演示
     */
    public boolean isNeedDrawpad() {
        return needDrawpad;
    }

    private int mode; //0无，1白板，2共享屏幕，3静态图片
    private String meetingNum;
    private String meetingPwd;

    // ofModal enters the session's nested extras object and pop returns to its parent, so the two
    // calls bracket the reads and must stay paired. Non-multi presenters leave meetingNum and
    // meetingPwd unchanged.
    public void getMeetingInfo(TalkBasePresenter presenter) {
        JsonModal sessionJson = presenter.session;
        if (sessionJson == null)
            return;

        if (presenter instanceof TalkMultiplePresenter) {
            sessionJson.ofModal("extras");
            meetingNum = sessionJson.optString("otAccessCode");
            meetingPwd = sessionJson.optString("otPinCode");
            sessionJson.pop();
        }
    }

    // Called for each camera frame. Returning null while ignore is set keeps camera frames out of
    // the stream during sharing, leaving the frames pushed through putContent.
    @Override
    public VideoFrame onVideoFrameCaptured(VideoFrame videoFrame) {
        if (ignore)
            return null;
        return videoFrame;
    }

    // With sharing active, the menu has one entry, which ends it. Otherwise it lists whiteboard
    // and screen share, then meeting info and the layer label when sid is set. The inner listener
    // remaps positions 2 and 3 to actions 3 and 5, while positions 0 and 1 keep their numbers.
    @Override
    public boolean onLongClick(View v) {
        if (mode > 0) {
            String[] items = {mode == 1 ? "关闭白板" : "结束共享"};
            AssistUtil.buildDialog(main).setItems(items, this).setNegativeButton(android.R.string.cancel, null).show();
        }else{
            List<String> items = new ArrayList<>();
            Collections.addAll(items, "打开白板", "共享屏幕");
            if (sid != null) {
                items.add(main.getString(R.string.talk_meeting_info));
                if (selectLayer != 0) {
                    // Shows the label of the current layer; choosing it runs changePlayLayer,
                    // which switches to the other layer.
                    items.add(selectLayer == 1 ? "极速画质" : "高清画质");
                }
            }
            DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    if (index >= 2) {
                        index = (index == 2 ? 3 : 5);
                    }
                    CameraCombiner.this.onClick(dialog, index);
                }
            };
            AssistUtil.buildDialog(this.main).setItems(items.toArray(new String[0]), o).setNegativeButton(android.R.string.cancel, null).show();
        }
        return true;
    }

    // A plain tap opens the same menu as a long press.
    @Override
    public void onClick(View v) {
        onLongClick(v);
    }

    // Action numbers: 0 stops sharing or opens the whiteboard, 1 depends on mode, 2 shares a
    // picture, 3 shows meeting info, 4 toggles recording and 5 switches layer.
    @Override
    public void onClick(DialogInterface dialog, int index) {
        switch (index) {
            case 0:
                if (mode > 0) {
                    stopSharing();
                } else {
                    main.baseLayout.postToBehind(null, "open_drawpad");
                    openDrawpad();
                }
                break;
            case 1:
                // In screen or picture mode, action 1 picks a new picture. With the whiteboard it
                // toggles the board's visibility, and with nothing active it requests screen
                // capture consent.
                if (mode > 1) {
                    selectPicture();
                }else if (mode == 1) {
                    if (whiteboard != null) {
                        if (whiteboard.getVisibility() == View.INVISIBLE) {
                            whiteboard.setVisibility(View.VISIBLE);
                        } else {
                            whiteboard.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    startCapture();
                }
                break;
            case 2:
                selectPicture();
                break;
            case 3:
                showMeetingInfo();
                break;
            case 4:
                // startRecord returns false only when the mux setting wants screen video and no
                // capture intent exists. In that case consent is requested with code 2, and its
                // result calls startRecord again with the intent.
                if (mp4Muxers != null) {
                    stopRecord();
                } else if (!startRecord(null)) {
                    startCapture(2);
                } else if (isRecording()) {
                    main.baseLayout.postToBehind(null, "start_record");
                }
                break;
            case 5:
                changePlayLayer();
                break;
        }
    }

    // Opens the drawpad page for this sid and turns the local video track off; multi-party
    // meetings also switch audio. The remote drawpad switch is sent only while needDrawpad is
    // still true.
    public void openDrawpad(){
        FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
        RtcUtil.switchVideoTrack(false);

        if (isMulti){
            RtcUtil.switchAudio(sid,1);
        }

        if (needDrawpad) {
            needDrawpad = false;
            RtcUtil.switchDrawpad(sid, true);
        }
    }

    /**
     * 多人会议信息
     */
    public void showMeetingInfo() {
        // Passes the stored access and pin codes to a layout task keyed by the meeting info view's
        // simple name; both stay null for non-multi presenters.
        JsonModal args = new JsonModal(false);
        args.put("num", meetingNum);
        args.put("pwd", meetingPwd);
        args.put("type", "$t");
        args.put("key", AuxiMeetingInfoView.class.getSimpleName());
        AjwxUtil.runAjwxTask(this.main, "layout", args, null);
    }

    /**
     * 切换分辨率
     */
    public void changePlayLayer(){
        // Toggles between layers 1 and 2, and any other value becomes 1: 0 -> 1, 1 -> 2, 2 -> 1.
        // The new layer is reported as status 2001.
        if(selectLayer == 1){
            selectLayer = 2;
        }else{
            selectLayer = 1;
        }
        RtcUtil.callStatus(2001, String.valueOf(selectLayer));
    }

    // Size of a planar I420 frame: full luma plus two quarter-size chroma planes, with odd sides
    // rounded up. For example, 720x1280 gives 921600 + 2*360*640 = 1382400 bytes, and 3x3 gives 9
    // + 2*2*2 = 17.
    public static int getYUVByteSize(final int width, final int height) {
        int bufferSize = width * height;
        int halfWidth = (width + 1) / 2;
        int halfHeight = (height + 1) / 2;
        bufferSize += halfWidth * halfHeight * 2;
        return bufferSize;
    }

    // RGBA 数组转换成 YUV420P
    public static void encodeYUV420P(final byte[] rgba, int bpr, final ByteBuffer dstY, final ByteBuffer dstU, final ByteBuffer dstV, final int width, final int height) {
        // bpr is the source's bytes per row; 0 means tightly packed 4-byte pixels.
        if (bpr == 0) {
            bpr = width * 4;
        }
        int ri = 0;
        int gi = 1;
        int bi = 2;
        // Luma uses integer weights 30/59/11, which sum to 100, on the R, G and B bytes; alpha is
        // ignored. height & -2 drops an odd last row, so height 5 gives 4 rows. White
        // (255,255,255) gives Y 255.
        for (int i = 0, rgbLine = 0; i < (height & -2); i++, rgbLine += bpr) {
            for (int j = 0, rgbIndex = rgbLine; j < width; j++) {
                final int R = (rgba[rgbIndex + ri] & 0xff);
                final int G = (rgba[rgbIndex + gi] & 0xff);
                final int B = (rgba[rgbIndex + bi] & 0xff);
                rgbIndex += 4;
                final byte Y = (byte) ((30 * R + 59 * G + 11 * B) / 100);
                dstY.put(Y);
            }
        }

        // Chroma comes from the top-left pixel of each 2x2 block: rows step by two and rgbIndex
        // jumps 8 bytes, skipping one pixel. The chroma weights sum to zero and +128*100 centres
        // them, so any grey, including white, gives Cb = Cr = 128.
        for (int i = 0, rgbLine = 0; i < (height & -2); i += 2, rgbLine += 2 * bpr) {
            for (int j = 0, rgbIndex = rgbLine; j < width; j += 2) {
                final int R = (rgba[rgbIndex + ri] & 0xff);
                final int G = (rgba[rgbIndex + gi] & 0xff);
                final int B = (rgba[rgbIndex + bi] & 0xff);
                rgbIndex += 8;
                final byte Cb = (byte) ((-17 * R - 33 * G + 50 * B + 128 * 100) / 100);
                final byte Cr = (byte) ((50 * R - 42 * G - 8 * B + 128 * 100) / 100);

                // Cr goes to the V plane and Cb to the U plane.
                dstV.put(Cr);
                dstU.put(Cb);
            }
        }
    }

    // RGBA 数组转换成 YUV420SP
    public static void encodeYUV420SP(final byte[] rgba, int bpr, final byte[] yuv420sp, final int width, final int height) {
        // Same arithmetic as encodeYUV420P but written into a single array; bpr 0 again means
        // width * 4.
        if (bpr == 0) {
            bpr = width * 4;
        }
        int y = 0;
        int ri = 0;
        int gi = 1;
        int bi = 2;
        for (int i = 0, rgbLine = 0; i < (height & -2); i++, rgbLine += bpr)
            for (int j = 0, rgbIndex = rgbLine; j < width; j++, y++) {
                final int R = (rgba[rgbIndex + ri] & 0xff);
                final int G = (rgba[rgbIndex + gi] & 0xff);
                final int B = (rgba[rgbIndex + bi] & 0xff);
                rgbIndex += 4;
                final byte Y = (byte) ((30 * R + 59 * G + 11 * B) / 100);
                yuv420sp[y] = Y;
            }
        // Interleaved chroma starts right after a full width*height luma area, with each Cr byte
        // placed before its Cb byte.
        int uvIndex = width * height;
        for (int i = 0, rgbLine = 0; i < (height & -2); i += 2, rgbLine += 2 * bpr)
            for (int j = 0, rgbIndex = rgbLine; j < width; j += 2) {
                final int R = (rgba[rgbIndex + ri] & 0xff);
                final int G = (rgba[rgbIndex + gi] & 0xff);
                final int B = (rgba[rgbIndex + bi] & 0xff);
                rgbIndex += 8;
                final byte Cb = (byte) ((-17 * R - 33 * G + 50 * B + 128 * 100) / 100);
                final byte Cr = (byte) ((50 * R - 42 * G - 8 * B + 128 * 100) / 100);
                yuv420sp[uvIndex++] = Cr;
                yuv420sp[uvIndex++] = Cb;
            }
    }

    // Fits a bw x bh image inside r, keeping its aspect ratio and centring it. r must start at
    // (0,0) because right and bottom serve as its width and height, and ch is the height at r's
    // full width. For r 720x1280, a 1920x1080 image gives ch 405, so r shrinks to 405 high and
    // moves down 437. A 1000x4000 image gives ch 2880 > 1280, so right becomes 320 and r moves
    // right 200.
    public static void centerRect(Rect r, int bw, int bh) {
        // 内矩形不大于外矩形时，尽量保持原比例居中
        // 内矩形只有一边覆盖外矩形时，该边不缩放，另一边缩放至一致
        float ch = r.right / (float) bw * bh;
        if (ch > r.bottom) {
            float scale = r.bottom / (float) bh;
            int oldw = r.right;
            r.right = (int) (bw * scale);
            r.offset((oldw - r.right) / 2, 0);
        } else {
            int oldh = r.bottom;
            r.bottom = (int) ch;
            r.offset(0, (oldh - r.bottom) / 2);
        }
    }

    // Letterboxes b into a new w x h bitmap filled with color, then recycles b, so callers must
    // not use b afterwards. With allowReuse and an exact size match, b itself is returned
    // unrecycled.
    public static Bitmap scaleBitmap(Bitmap b, int w, int h, int color, boolean allowReuse) {
        if (allowReuse && w == b.getWidth() && h == b.getHeight()) {
            return b;
        }
        Bitmap o = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cl = new Canvas(o);
        Paint pl = new Paint();
        pl.setAntiAlias(true);
        pl.setColor(color);

        Rect rect = new Rect(0, 0, w, h);
        cl.drawRect(rect, pl);
        centerRect(rect, b.getWidth(), b.getHeight());
        cl.drawBitmap(b, null, rect, pl);
        b.recycle();
        return o;
    }

    // Same letterboxing from raw RGBA bytes of width x height. data's position must sit at the
    // first pixel, and copyPixelsFromBuffer advances it. The temporary source bitmap is recycled.
    public static Bitmap scaleBitmap(ByteBuffer data, int width, int height, int w, int h, int color) {
        Bitmap o = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cl = new Canvas(o);
        Paint pl = new Paint();
        pl.setAntiAlias(true);
        pl.setColor(color);

        Rect rect = new Rect(0, 0, w, h);
        cl.drawRect(rect, pl);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(data);
        centerRect(rect, b.getWidth(), b.getHeight());
        cl.drawBitmap(b, null, rect, pl);
        b.recycle();
        return o;
    }

    // Copies RGBA bytes into a new bitmap of the given size; the caller owns the result.
    public static Bitmap createBitmap(ByteBuffer data, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(data);
        return b;
    }

    // Converts one RGBA buffer to I420 and hands it to the observer as a frame with rotation 0 and
    // an elapsed-realtime timestamp in nanoseconds. data must be array-backed, because its array
    // is read from index 0 whatever its position. The frame is released right after delivery.
    public static void putContent(CapturerObserver observer, ByteBuffer data, int bytesPerRow, int width, int height) {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        CameraCombiner.encodeYUV420P(data.array(), bytesPerRow, buffer.getDataY(), buffer.getDataU(), buffer.getDataV(), width, height);
        long time = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        VideoFrame frame = new VideoFrame(buffer, 0, time);
        observer.onFrameCaptured(frame);
        frame.release();
    }

    private View whiteboard; //白板

    // Builds the whiteboard view by reflection, so its class need only exist at runtime. Any
    // failure, including a missing class, is logged and leaves whiteboard null.
    public void startWhiteboard() {
        if (whiteboard != null) {
            return;//白板已经打开
        }
        try {
            String clsName = "com.elleno.talk.whiteboard.view.WhiteBoardCell";
            Class<?> cls = Class.forName(clsName);
            Constructor<?> ctor = cls.getDeclaredConstructor(Context.class, int[].class, AuxiPost.class);
            // Positional constructor arguments: four sizes scaled by WebCoreMock.getGlobalSize,
            // then drawable resource ids.
            int[] params = new int[]{
                    WebCoreMock.getGlobalSize(225), WebCoreMock.getGlobalSize(40),
                    WebCoreMock.getGlobalSize(18), WebCoreMock.getGlobalSize(15),
                    R.drawable.whiteboard_mark_bg,
                    R.drawable.whiteboard_pencil, R.drawable.whiteboard_pencil_selected,
                    R.drawable.whiteboard_marker, R.drawable.whiteboard_marker_selected,
                    R.drawable.whiteboard_eraser, R.drawable.whiteboard_eraser_selected,
                    R.drawable.whiteboard_clear_all,
                    R.drawable.whiteboard_blue, R.drawable.whiteboard_yellow, R.drawable.whiteboard_black,
                    R.drawable.whiteboard_blue, R.drawable.whiteboard_red, R.drawable.whiteboard_colorselect_back
            };
            AuxiPost post = new AuxiPost() {
                @Override
                public void onMessage(View ele, String keyName, String nodeName) {
                    // When the board reports creation, mode becomes 1 and camera frames are
                    // suppressed; each change restarts the 500 ms snapshot loop at 720x720.
                    if ("created".equals(nodeName)) {
                        mode = 1;
                        intercept(true);
                    } else if ("changed".equals(nodeName)) {
                        startOutput(FRAME_WIDTH, FRAME_WIDTH);
                    }
                }
            };
            View view = (View) ctor.newInstance(main, params, post);
            doNewWhiteboard(view);
        } catch (Exception e) {
            main.log.d("start whiteboard error", e);
        }
    }

    // Without a base layout this returns and leaves whiteboard null, so startWhiteboard can try
    // again. Otherwise the board gets a 720x720 drawing size and is added as a square of the
    // container's shorter side, centred along the longer one. A 1080x1920 container gives
    // 1080x1080 with top margin 420.
    private void doNewWhiteboard(View view) {
        if (main.baseLayout == null) {
            return;
        }
        whiteboard = view;
        callWhiteboard("setNotTranslucent", new Class[]{boolean.class}, new Object[]{true});
        callWhiteboard("setBigPencilWidth", new Class[]{int.class}, new Object[]{6});
        callWhiteboard("setWhiteBoardSize", new Class[]{int.class, int.class}, new Object[]{FRAME_WIDTH, FRAME_WIDTH});
        FrameLayout cell = (FrameLayout) main.baseLayout.getFrontPort();
        int w = Math.min(cell.getWidth(), cell.getHeight());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, w);
        if (cell.getWidth() < cell.getHeight()) {
            p.topMargin = (cell.getHeight() - w) / 2;
        } else {
            p.leftMargin = (cell.getWidth() - w) / 2;
        }
        cell.addView(view, p);
    }

    // Invokes a declared whiteboard method by name; null type and value arrays call a no-argument
    // method. Any reflection error is logged and returns null, which callers treat as no result.
    private Object callWhiteboard(String method, Class[] ts, Object[] vs) {
        try {
            Method m = whiteboard.getClass().getDeclaredMethod(method, ts);
            return m.invoke(whiteboard, vs);
        } catch (Exception e) {
            main.log.d("call whiteboard error", e);
        }
        return null;
    }

    // Detaches the view before calling its onDestory hook, then clears the field so the next
    // startWhiteboard builds a new board.
    private void removeWhiteboard() {
        if (whiteboard == null || main.baseLayout == null) {
            return;
        }
        FrameLayout cell = (FrameLayout) main.baseLayout.getFrontPort();
        cell.removeView(whiteboard);
        callWhiteboard("onDestory", null, null);
        whiteboard = null;
    }

    // Set when screen sharing uses RtcUtil's own screencast path instead of the ImageReader mirror
    // in captureScreen.
    private boolean isContentStream;

    // 图片预览控件
    private ImageView picView;

    // 存储选择的图片
    private Bitmap lastPic;

    // 是否忽略接收图像
    private boolean ignore;

    // 屏幕画面不缩放到固定尺寸
    private boolean notScale;

    // Count of recorder errors, reset by onMuxStart when more than a minute has passed since the
    // previous start.
    private int mRecordFail;
    private String mRecordPath;
    // Non-null exactly while recording; isRecording reads it and stopRecord clears it before
    // releasing the muxers.
    private ArrayList<MP4Muxer> mp4Muxers;
    private MeetingRecordSession recordSession;
    private long mRecordTime;

    // Entry for callers without a meeting session: muxers write straight to path with suffixes,
    // and an IOException is rethrown as IllegalStateException.
    public static ArrayList<MP4Muxer> createMP4Muxers(CoreActivity main, Intent screencast, String path, int mux, MP4Muxer.Callback callback) {
        try {
            return createMP4Muxers(main, screencast, path, mux, callback, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Without a session, the suffix goes before .mp4, so rec.mp4 with _V gives rec_V.mp4. With a
    // session, the session's listener for that suffix supplies segment paths, and a muxer that
    // reports paused right after start counts as failed.
    private static void startMuxer(MP4Muxer muxer, String path, MeetingRecordSession recordSession, String suffix) throws IOException {
        if (recordSession == null) {
            muxer.start(path.replace(".mp4", suffix + ".mp4"));
            return;
        }

        MP4Muxer.SegmentListener li = recordSession.listener(suffix);
        muxer.setSegmentListener(li);
        muxer.start(li.nextPath());
        if (muxer.isPaused()) {
            throw new IOException("Recording encoder failed to start");
        }
    }

    // mux is a bitmask: 1 puts everything in one file, 2 adds screen video when a capture intent
    // exists, and 4 and 8 are the two audio flags. For example, mux 7 gives one muxer with video
    // and audio(true, false). mux 14 gives three muxers with suffixes _V, _R and _T.
    private static ArrayList<MP4Muxer> createMP4Muxers(CoreActivity main, Intent screencast, String path, int mux, MP4Muxer.Callback callback, MeetingRecordSession recordSession) throws IOException {
        int[] size = getRecordFrameSize(main);
        int width = size[0];
        int height = size[1];
        ArrayList<MP4Muxer> muxers = new ArrayList<>();
        try {
            if ((mux & 1) != 0) {
                MP4Muxer muxer = new MP4Muxer();
                muxers.add(muxer);

                // The combined muxer also gets the callback unconditionally below, so it reports
                // events in both session and plain mode.
                if (recordSession != null) {
                    muxer.setCallback(callback);
                }

                if (screencast != null && (mux & 2) != 0) {
                    muxer.setScreencast(main, screencast);
                    muxer.setVideo(width, height, RECORD_FRAME_RATE, RECORD_BIT_RATE);
                }
                if ((mux & 12) != 0) {
                    muxer.setAudio(RtcUtil.getSampleRate(), RtcUtil.getChannelCount(),
                            (mux & 4) != 0, (mux & 8) != 0);
                }
                muxer.setCallback(callback);
                startMuxer(muxer, path, recordSession, "");
            } else {
                // 仅第一个分轨录制器需要回调
                boolean needCallback = callback != null;
                if ((screencast != null) && ((mux & 2) != 0)) {
                    MP4Muxer muxer = new MP4Muxer();
                    muxers.add(muxer);

                    // With a session, each split muxer gets the callback, not only the first one
                    // created.
                    if (recordSession != null) {
                        muxer.setCallback(callback);
                    }

                    muxer.setScreencast(main, screencast);
                    muxer.setVideo(width, height, RECORD_FRAME_RATE, RECORD_BIT_RATE);
                    if (needCallback) {
                        muxer.setCallback(callback);
                        needCallback = false;
                    }
                    startMuxer(muxer, path, recordSession, "_V");
                }
                if ((mux & 4) != 0) {
                    MP4Muxer muxer = new MP4Muxer();
                    muxers.add(muxer);

                    if (recordSession != null) {
                        muxer.setCallback(callback);
                    }

                    muxer.setAudio(RtcUtil.getSampleRate(), RtcUtil.getChannelCount(), true, false);
                    if (needCallback) {
                        muxer.setCallback(callback);
                        needCallback = false;
                    }
                    startMuxer(muxer, path, recordSession, "_R");
                }
                if ((mux & 8) != 0) {
                    MP4Muxer muxer = new MP4Muxer();
                    muxers.add(muxer);

                    if (recordSession != null) {
                        muxer.setCallback(callback);
                    }

                    muxer.setAudio(RtcUtil.getSampleRate(), RtcUtil.getChannelCount(), false, true);
                    if (needCallback) {
                        muxer.setCallback(callback);
                    }
                    startMuxer(muxer, path, recordSession, "_T");
                }
            }
            return muxers;
        } catch (IOException e) {
            for (MP4Muxer muxer : muxers) {
                muxer.release();
            }
            throw e;
        } catch (RuntimeException e) {
            for (MP4Muxer muxer : muxers) {
                muxer.release();
            }
            throw e;
        }
    }

    public void setRecordPath(String path) {
        mRecordPath = path;
    }

    public boolean isRecording() {
        return mp4Muxers != null;
    }

    // The mp4_mux preference defaults to -1, which sets every bit and so needs a capture intent.
    // Returns false only when video is wanted without an intent. It returns true when recording is
    // disabled, when it starts, and when it fails, in which case mp4Muxers stays null and a toast
    // is shown.
    private boolean startRecord(Intent screencast) {
        int mux = main.getMainPref().getInt("mp4_mux", -1);
        if ((mux & 2) != 0 && screencast == null) {
            return false;
        }

        String path = mRecordPath;
        if (TextUtils.isEmpty(path)) {
            // Default name is the VID work folder plus a timestamp in the form
            // yyyyMMdd_HHmmss.mp4, the 15-character prefix that rollRecord later replaces.
            path = String.format("%s/%tY%<tm%<td_%<tH%<tM%<tS.mp4", AssistUtil.getWorkPath(main, "VID"), System.currentTimeMillis());
        }
        if ((mux & 14) == 0) {
            return true; //not enable any record
        }

        MeetingRecordSession session = null;
        try {
            session = new MeetingRecordSession(path);

            // recordSession is set before the muxers start, so callbacks fired during start
            // already see session mode; it is cleared again if creation throws.
            recordSession = session;
            mp4Muxers = createMP4Muxers(main, screencast, path, mux, this, session);
            mRecordPath = path;
        } catch (Exception e) {
            recordSession = null;
            main.log.d("start meeting recording failed", e);
            CommonUtil.toast("录制错误，已停止");
        } finally {
            // The session is sealed whether or not the muxers started.
            if (session != null) {
                session.seal();
            }
        }
        return true;
    }

    // Marks the session as stopping, then clears both fields before releasing. onMuxStop and
    // onMuxError fired during release therefore find no active recording and do not call
    // stopCapture. The path is posted with stop_record and then forgotten.
    private void stopRecord() {
        ArrayList<MP4Muxer> muxers = mp4Muxers;
        if ((muxers == null)) {
            return;
        }

        MeetingRecordSession session = recordSession;
        if (session != null) {
            session.beginStop();
        }

        mp4Muxers = null;
        recordSession = null;
        for (MP4Muxer muxer : muxers) {
            muxer.release();
        }

        if (main.baseLayout != null) {
            main.baseLayout.postToBehind(mRecordPath, "stop_record");
        }
        mRecordPath = null;
    }

    // Only for recordings without a session. Each muxer moves to a new file in the same folder,
    // named with the current timestamp plus the old name after its first 15 characters, so a tail
    // such as _V.mp4 is kept.
    public void rollRecord() {
        ArrayList<MP4Muxer> muxers = mp4Muxers;
        if (muxers == null || recordSession != null) {
            return;
        }

        for (MP4Muxer muxer : muxers) {
            File f = muxer.getMuxFile();
            File n = new File(f.getParentFile(), String.format("%tY%<tm%<td_%<tH%<tM%<tS", System.currentTimeMillis()) + f.getName().substring("yyyyMMdd_hhmmss".length()));
            muxer.roll(n.getAbsolutePath());
        }
    }

    // A start more than 60 s after the previous one resets the error count, so only errors between
    // close restarts add up toward the limit.
    public void onMuxStart() {
        long t = System.currentTimeMillis();
        if (t - mRecordTime > 60 * 1000) {
            mRecordFail = 0;
        }
        mRecordTime = t;
    }

    public void onMuxStop() {
        if (recordSession != null) {
            stopCapture();
        }
    }

    // Session recordings stop on any error. Otherwise the fourth error since the last reset stops
    // capture. Earlier errors roll to new files when some muxer has more than 2 presentation
    // seconds, and otherwise stop; an error at 1 s of output stops at once.
    public void onMuxError() {
        ArrayList<MP4Muxer> muxers = mp4Muxers;
        if (muxers == null) {
            return;
        }

        if (recordSession != null) {
            stopCapture();
            CommonUtil.toast("录制错误，已停止");
            return;
        }

        mRecordFail++;
        if (mRecordFail > 3) {
            stopCapture();
            CommonUtil.toast("录制错误，已停止");
            main.baseLayout.postToBehind(null, "stop_record");
            return;
        }
        long t = 0;
        for (MP4Muxer muxer : muxers) {
            t = Math.max(muxer.getPresentationSecond(), t);
        }
        if (t > 2) {
            rollRecord();
            CommonUtil.toast("录制错误，尝试恢复");
            main.baseLayout.postToBehind(null, "roll_record");
        } else {
            stopCapture();
            CommonUtil.toast("录制错误，已停止");
            main.baseLayout.postToBehind(null, "stop_record");
        }
    }

    // Scales the real display so its short edge is 720, rounding each side to an even number. For
    // example, 1080x2340 gives scale 2/3 and 720x1560. A non-positive metric throws.
    private static int[] getRecordFrameSize(CoreActivity main) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            throw new IllegalStateException("Invalid recording display size");
        }
        int shortEdge = Math.min(metrics.widthPixels, metrics.heightPixels);
        double scale = RECORD_SHORT_EDGE / (double) shortEdge;
        int width = ((int) Math.round(metrics.widthPixels * scale / 2.0)) * 2;
        int height = ((int) Math.round(metrics.heightPixels * scale / 2.0)) * 2;
        main.log.d("local recording size: source=" + metrics.widthPixels + "x" + metrics.heightPixels + ", output=" + width + "x" + height
                + ", bitrate=" + RECORD_BIT_RATE);
        return new int[]{width, height};
    }

    // A requested landscape orientation gives 1280x720; any other value, including unspecified,
    // gives 720x1280.
    private static int[] getFrameSize() {
        int orientation = CoreActivity.getActivity(-1).getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            return new int[]{FRAME_HEIGHT, FRAME_WIDTH};
        }

        return new int[]{FRAME_WIDTH, FRAME_HEIGHT};
    }

    /**
     * 开启视频共享
     *
     * @param req:
     *  1 共享内容
     *  2 会议录制
     **/
    public void startCapture(final int req) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            CommonUtil.toast("您的系统不支持录屏");
            return;
        }

        // Shows the system consent screen with req as the request code, and the callback below
        // ignores results carrying other codes. Request 2 leads to recording, and other codes lead
        // to screen sharing.
        final MediaProjectionManager projectionManager = (MediaProjectionManager) main.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        main.startActivityForResult(intent, req);
        CaptureService.TaskCallback port = new CaptureService.TaskCallback(main) {
            @Override
            public void response(int req2, int result, Intent data) {
                if (req2 == req) {
                    super.response(req2, result, data);
                }
            }

            @Override
            public void onResult(int result, Intent data) {
                // A denied consent passes null to startRecord, which then starts nothing when
                // video is required.
                if (req == 2) {
                    startRecord(result != Activity.RESULT_OK ? null : data);
                    if (isRecording()) {
                        CameraCombiner.this.main.baseLayout.postToBehind(null, "start_record");
                    }
                } else {
                    int[] size = getFrameSize();
                    int width = size[0];
                    int height = size[1];
                    // Content streams let RtcUtil capture from the intent at the frame size,
                    // marked by customSize; without data nothing happens.
                    if (isContentStream) {
                        if (data != null) {
                            data.putExtra("customSize", true);
                            data.putExtra("width", width);
                            data.putExtra("height", height);
                            RtcUtil.setScreencast(data);
                            shareScreen();
                            CameraCombiner.this.main.baseLayout.postToBehind(null, "content_stream");
                        }
                    } else {
                        // A failed or refused projection leaves mediaProjection null, so sharing
                        // does not start.
                        try {
                            mediaProjection = projectionManager.getMediaProjection(result, data);
                        } catch (Exception ignored) {
                        }
                        if (mediaProjection != null) {
                            shareScreen();
                            captureScreen(width, height, (int) CoreActivity.DEVICE_DENSITY);
                        }
                    }
                }
            }
        };
        // Only TalkActivity and TaskActivity hosts receive the callback; with any other host the
        // consent result is not handled here.
        if (main instanceof TalkActivity) {
            ((TalkActivity) main).setPort(port);
        } else if(main instanceof TaskActivity){
            ((TaskActivity) main).setTaskPort(port);
        }
    }

    public void startCapture() {
        startCapture(false);
    }

    // Records which sharing path the consent result should take, then requests consent with code
    // 1.
    public void startCapture(boolean isContentStream) {
        this.isContentStream = isContentStream;
        startCapture(1);
    }

    // Copies the image plane into lastData with rows packed at width*4 bytes. Each row reads up to
    // rowStride bytes, so row padding lands in the next row's slot and is overwritten there.
    // Because capacity shrinks per row, the last row reads only what fits. For width 720 and
    // rowStride 2944, each row copies 2944 bytes but advances 2880, and the last row copies 2880.
    private void copyRGBA(ByteBuffer rgba, int pixelStride, int rowStride, int width, int height){
        int capacity = width * height * 4;
        if (lastData == null || lastData.capacity() != capacity) {
            lastData = ByteBuffer.allocate(capacity);
        }
        int pos = 0;
        int size = width * 4;
        for (int i = 0; i < height; i++) {
            rgba.get(lastData.array(), pos, Math.min(capacity, rowStride));
            pos += size;
            capacity -= size;
        }
    }

    @SuppressWarnings("all")
    private void captureScreen(final int width, final int height, final int dpi) {
        main.log.d("screen " + width + "*" + height + "/" + dpi);
        // The handler runs on the calling thread's looper. Image callbacks and virtual display
        // events are delivered there too, because the same handler is passed to both.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    CapturerObserver observer = RtcUtil.getObserver();
                    if (observer != null) {
                        Object[] pack = (Object[]) msg.obj;
                        ByteBuffer data = (ByteBuffer) pack[0];
                        int width = (Integer) pack[1];
                        int height = (Integer) pack[2];
                        // Unless notScale is set, frames of another size are letterboxed into
                        // 720x1280 on black. The buffer is rewrapped at position 0 and reused when
                        // it can hold the scaled pixels; otherwise a new one is allocated.
                        if (!notScale && (width != FRAME_WIDTH || height != FRAME_HEIGHT)) {
                            Bitmap b = scaleBitmap(data, width, height, FRAME_WIDTH, FRAME_HEIGHT, Color.BLACK);
                            data = data.capacity() >= b.getByteCount() ? ByteBuffer.wrap(data.array()) : ByteBuffer.allocate(b.getByteCount());
                            width = b.getWidth();
                            height = b.getHeight();
                            b.copyPixelsToBuffer(data);
                            b.recycle();
                        }
                        CameraCombiner.putContent(observer, data, 0, width, height);
                    } else if (callback != null) {
                        Object[] pack = (Object[]) msg.obj;
                        ByteBuffer data = (ByteBuffer) pack[0];
                        int width = (Integer) pack[1];
                        int height = (Integer) pack[2];
                        if (callback.onImageAvailable(data, width, height)) {
                            callback = null;
                            stopCapture();
                        }
                    }
                    return true;
                } else if (msg.what == 2) {
                    intercept(true);
                    main.moveTaskToBack(true);
                }
                return false;
            }
        });
        // RGBA reader of the capture size that can hold up to three images at once.
        Surface surface = (imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3)).getSurface();
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    // acquireLatestImage skips older queued images, so slow handling costs frames
                    // rather than memory.
                    Image image = imageReader.acquireLatestImage();
                    if (image == null || image.getPlanes() == null || image.getPlanes()[0].getBuffer() == null) {
                        return;
                    }
                    long cur = System.currentTimeMillis();
                    // Drops frames within 67 ms of the last accepted one, capping output at about
                    // 15 per second. While lastTime lies in the future, as after a delay is armed,
                    // every frame is dropped.
                    if (cur - lastTime < 67) {
                        image.close();
                        return;
                    }
                    lastTime = cur;
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer rgba = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    copyRGBA(rgba, pixelStride, rowStride, width, height);
                    image.close();
                    Object[] pack = new Object[3];
                    // The handler gets a fresh wrapper at position 0 around lastData's array,
                    // together with the size.
                    pack[0] = ByteBuffer.wrap(lastData.array());
                    pack[1] = width;
                    pack[2] = height;
                    handler.sendMessage(handler.obtainMessage(1, pack));
                } catch (Exception e) {
                    main.log.d("image reader error", e);
                }
            }
        }, handler);

        // Mirrors the display into the reader's surface at the given dpi, with events on the same
        // handler.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                super.onPaused();
                main.log.d("virtual display paused");
            }

            @Override
            public void onResumed() {
                super.onResumed();
                main.log.d("virtual display resumed");
                // Without a callback, each resume shows a toast and sends message 2. With one, the
                // first resume arms the delay as now + shotDelay, so delay 3000 holds frames for
                // about 3 s.
                if (callback == null) {
                    CommonUtil.toast("录屏已开始");
                    handler.sendEmptyMessage(2);
                } else {
                    callback.onResumed();
                    if (lastTime == Long.MAX_VALUE) {
                        lastTime = System.currentTimeMillis() + shotDelay;
                    }
                }
            }

            @Override
            public void onStopped() {
                super.onStopped();
                main.log.d("virtual display stopped");
            }
        }, handler);
    }

    // Ends recording and the mirrored capture; the display, projection and reader are released
    // together because they are created together. It also clears lastData and the content-stream
    // flag, and removes the capture service entry.
    private void stopCapture() {
        stopRecord();
        if (virtualDisplay != null) {
            virtualDisplay.release();
            mediaProjection.stop();
            imageReader.close();
            virtualDisplay = null;
            mediaProjection = null;
            imageReader = null;
        }
        if (isContentStream){
            isContentStream = false;
        }
        lastData = null;
        if (shotDelay == 0 && main.baseLayout != null) {
            main.baseLayout.postToBehind("0", "share_screen");
        }
        CaptureService.remove(main);
    }

    // Screen sharing does not replace an active whiteboard or picture mode.
    private void shareScreen() {
        if (mode == 0) {
            mode = 2;
        }
        if (shotDelay == 0 && main.baseLayout != null) {
            main.baseLayout.postToBehind("1", "share_screen");
        }
    }

    // Opens the picture picker page; its post callback receives a file path, and an empty path is
    // ignored.
    public void selectPicture() {
        AjwxTask task = new AjwxTask() {
            //如果有后续任务
            public void post(Object result) {
                String path = (String) result;
                if (!TextUtils.isEmpty(path)) {
                    sharePicture(path);
                }
            }

            //需要异步执行的任务
            public void run() {
            }
        };
        AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, null, task);
    }

    // Decodes the file, letterboxes it to 720x1280 on black and hands the bitmap to the preview.
    // It then copies the pixels and starts the repeating output. mode becomes 3 only if nothing
    // else was active.
    private void sharePicture(String path) {
        if (mode == 0) {
            mode = 3;
        }
        main.log.d("share picture: " + path);
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null) {
            return;
        }
        main.log.d("picture size: " + src.getWidth() + "*" + src.getHeight());
        Bitmap dst = scaleBitmap(src, FRAME_WIDTH, FRAME_HEIGHT, Color.BLACK, true);
        createPreview(dst);
        int width = dst.getWidth();
        int height = dst.getHeight();
        ByteBuffer data = ByteBuffer.allocate(dst.getByteCount());
        dst.copyPixelsToBuffer(data);
        intercept(true);
        startOutput(data, width, height);
    }

    // Takes ownership of pic: it becomes lastPic and the previous lastPic is recycled. Without a
    // base layout, pic is recycled at once.
    private void createPreview(Bitmap pic) {
        if (main.baseLayout == null) {
            pic.recycle();
            return;
        }
        if (picView != null) {
            picView.setImageBitmap(pic);
            if (lastPic != null) {
                //释放上次图片
                lastPic.recycle();
            }
            lastPic = pic;
            return;
        }
        picView = new ImageView(main);
        picView.setTag(Boolean.TRUE);
        picView.setBackgroundColor(-1315861);
        picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The tag tracks size: TRUE means the centred square. A tap switches to a corner thumbnail
        // a quarter of the container wide and high, placed 72 percent across; a 1080x1920
        // container gives 270x480 at left 777. Tapping again restores the square.
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout cell = (FrameLayout) main.baseLayout.getFrontPort();
                if (Boolean.TRUE.equals(v.getTag())) {
                    picView.setTag(Boolean.FALSE);
                    int fw = cell.getWidth();
                    int fh = cell.getHeight();
                    int x = (int) Math.floor(fw * 0.72f);
                    int y = (int) Math.floor(fh * 0.03f);
                    int w = (int) Math.floor(fw * 0.25f);
                    int h = (int) Math.floor(fh * 0.25f);
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
                    p.leftMargin = x;
                    p.topMargin = y + (y + h);
                    v.setLayoutParams(p);
                } else {
                    picView.setTag(Boolean.TRUE);
                    int w = Math.min(cell.getWidth(), cell.getHeight());
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, w);
                    if (cell.getWidth() < cell.getHeight()) {
                        p.topMargin = (cell.getHeight() - w) / 2;
                    } else {
                        p.leftMargin = (cell.getWidth() - w) / 2;
                    }
                    v.setLayoutParams(p);
                }
            }
        });
        picView.setImageBitmap(pic);
        if (lastPic != null) {
            //释放上次图片
            lastPic.recycle();
        }
        lastPic = pic;

        FrameLayout cell = (FrameLayout) main.baseLayout.getFrontPort();
        int w = Math.min(cell.getWidth(), cell.getHeight());
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, w);
        if (cell.getWidth() < cell.getHeight()) {
            p.topMargin = (cell.getHeight() - w) / 2;
        } else {
            p.leftMargin = (cell.getWidth() - w) / 2;
        }
        cell.addView(picView, p);
    }

    // Removes the preview view and recycles the stored picture; the bitmap is recycled even
    // without a base layout.
    private void removePreview() {
        if (picView != null && main.baseLayout != null) {
            FrameLayout cell = (FrameLayout) main.baseLayout.getFrontPort();
            cell.removeView(picView);
            picView = null;
        }
        if (lastPic != null) {
            lastPic.recycle();
            lastPic = null;
        }
    }

    // Pushes the same picture now and then every 500 ms while sentTask is set; a run that finds no
    // observer does not re-post, which ends the loop.
    private void startOutput(final ByteBuffer rgba, final int width, final int height) {
        stopOutput();
        TaskDispatcher.post(sentTask = new Runnable() {
            public void run() {
                CapturerObserver observer = RtcUtil.getObserver();
                if (observer != null) {
                    putContent(observer, rgba, 0, width, height);
                    if (sentTask != null) {
                        //保持正确拉取画面，重复推送保最后一帧
                        TaskDispatcher.post(sentTask, 500);
                    }
                }
            }
        });
    }

    // Whiteboard variant: each run snapshots the board through onCapture, letterboxes it to width
    // x height on a fixed background, copies it into lastData and pushes it. The loop ends once
    // the observer or the whiteboard is gone.
    private void startOutput(final int width, final int height) {
        stopOutput();
        TaskDispatcher.post(sentTask = new Runnable() {
            public void run() {
                CapturerObserver observer = RtcUtil.getObserver();
                if (observer != null && whiteboard != null) {
                    Bitmap b = (Bitmap) callWhiteboard("onCapture", null, null);
                    if (b != null) {
                        b = scaleBitmap(b, width, height, 0xffebebeb, false);
                        int bytes = b.getByteCount();
                        if (lastData == null || lastData.capacity() != bytes) {
                            lastData = ByteBuffer.allocate(bytes);
                        }
                        ByteBuffer rgba = ByteBuffer.wrap(lastData.array());
                        b.copyPixelsToBuffer(rgba);
                        b.recycle();
                        putContent(observer, rgba, 0, width, height);
                    }
                    if (sentTask != null) {
                        TaskDispatcher.post(sentTask, 500);
                    }
                }
            }
        });
    }

    // Cancels any pending run and nulls sentTask so a run already in progress does not re-post.
    private void stopOutput() {
        if (sentTask == null) {
            return;
        }
        TaskDispatcher.removeCallbacks(sentTask);
        sentTask = null;
    }

    // Opening registers this instance as RTC interceptor and sets ignore, but it returns before
    // changing ignore if an interceptor is already registered. Closing always clears both the
    // interceptor and ignore.
    private void intercept(boolean open) {
        if (open) {
            if (RtcUtil.getInterceptor() != null) {
                return;
            }
            RtcUtil.setInterceptor(this);
        } else {
            RtcUtil.setInterceptor(null);
        }
        this.ignore = open;
    }

    /**
     * 表态接收方法
     */
    public boolean onStatusOfOthers(int type,String payload){
        // 1008 opens the drawpad only while needDrawpad is true, without sending switchDrawpad
        // back; 1009 closes it. The return value tells whether the type was handled.
        switch (type){
            case 1008: // 打开电子白板
                if (needDrawpad) {
                    needDrawpad = false;
                    FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
                    RtcUtil.switchVideoTrack(false);
                    if (isMulti){
                        RtcUtil.switchAudio(sid,1);
                    }
                }
                return true;
            case 1009: // 关闭电子白板
                FixUtil.closeDrawpad();
                return true;
            default:
                return false;
        }
    }

    // Returns the part of the payload before the first '@', or the whole payload if there is none,
    // so 123@x gives 123. A null payload throws.
    private String getSid(String payload){
        int i = payload.indexOf('@');
        if (i == -1) {
            return payload;
        } else {
            return payload.substring(0, i);
        }
    }

    public int getMode() {
        return mode;
    }

    // Applies only to screen sharing through RtcUtil's screencast path.
    public void changeCapture() {
        if (mode == 2 && isContentStream) {
            RtcUtil.changeCapture();
        }
    }

    // Stops every sharing path regardless of mode: output loop, capture and recording, whiteboard
    // and preview, after mode and the interceptor are reset.
    public void stopSharing() {
        mode = 0;
        intercept(false);
        stopOutput();
        stopCapture();
        removeWhiteboard();
        removePreview();
    }

    // Tears down all sharing when the owner is destroyed.
    public void onDestroy() {
        stopSharing();
    }
}
