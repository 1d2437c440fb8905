/*
 * Runs a full-screen voice recorder page that records in segments and lets the user pause, resume,
 * cancel, shrink to a floating overlay or confirm. Each pause copies the helper's output to a
 * timestamped segment path in mCachePath and adds its length to duration, so the clock shows
 * duration plus the live chunk time. On confirm the page is queued on TaskDispatcher as a
 * Runnable. run merges the segments into the helper's file, uploads it, and then either posts the
 * CDN result to the shared mCallback or creates a voice event titled from showInputDialog. destroy
 * deletes the segments unless isLock marks them as handed over.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.AudioRecordingActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.fix.MediaRecorderHelper;
import com.elleno.onetalk.fix.WaveLineView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AudioRecordShrink;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AuxiAudioRecordPage implements AuxiPort, CoreFree, PageLifecycle, OnShowEvent, MediaRecorderHelper.onUpdateMicStatusListener, View.OnClickListener, Runnable {
    /**
     * Units for formatDuration; duration, chunk times and the helper's durations are all compared
     * against these as milliseconds.
     */
    private static final int HOUR = 60 * 60 * 1000;
    private static final int MINUTE = 60 * 1000;
    private static final int SECOND = 1000;

    private AudioRecordingActivity main;
    private FixCoreView core;
    private WaveLineView mWaveLineView;
    private TextView mTvTime;
    private ImageView mIvStatus;
    private MediaRecorderHelper mRecorderHelper;

    /**
     * Shared task looked up by the entry key; when set, the upload result is posted to it instead
     * of creating an event, and the shrink button is hidden.
     */
    private AjwxTask mCallback;
    private JsonModal cdnConfig;
    /**
     * Paths of saved segments in recording order, which is the order mergeAudio concatenates them
     * in.
     */
    private List<String> mCachePath = new ArrayList<>();
    /**
     * Stays true after the confirm button stops the helper, which lets run upload a single
     * unsegmented take.
     */
    private boolean isRecording;
    /**
     * Set once segments are handed on by confirm or shrink, so destroy does not delete them.
     */
    private boolean isLock;
    /**
     * Milliseconds held in finished segments, seeded from the load parameters.
     */
    private int duration;
    private String mTitle;

    @Override
    public View onLoad(Object cv, int w, int h, JsonModal rs) {
        CoreModal core = new CoreModal(cv);
        duration = rs.optInt("duration");
        // duration and fileCache come in the same shape the shrink branch of onClick builds, so
        // the page can continue from earlier segments; pop leaves the fileCache entry after the
        // array is read.
        if (rs.asModal("fileCache") != null) {
            String[] files = (String[]) rs.toArray(String.class);
            mCachePath.addAll(Arrays.asList(files));
            rs.pop();
        }
        String entry = rs.optString("entry");
        // With an entry key, the shared task becomes the result receiver and the cdn object is
        // kept as upload configuration for run.
        if(entry != null) {
            mCallback = (AjwxTask) core.getMain().getShared(entry, true);
            cdnConfig = rs.optModal("cdn");
        }
        main = (AudioRecordingActivity) core.getMain();
        main.setPage(this);
        main.getBaseLayout().setTintShadow(main.getResColor(R.color.alert_shadow));
        this.core = (FixCoreView) core.getScaledLayout(R.layout.auxi_audio_record_page);
        this.core.setAgency(this);
        this.core.setQuickGestureMode(1);

        // Runs after mCallback is assigned because initView checks it to decide whether the shrink
        // button is shown.
        initView();

        // The helper records into one fixed path; saveToCache copies from it and mergeAudio writes
        // the merged result back to that same path.
        mRecorderHelper = new MediaRecorderHelper(AppUtil.getFilePath(main, main.getString(R.string.file_record)));
        mRecorderHelper.setOnUpdateMicStatusListener(this);

        FixGrantPort.forAudio().to(this.core);
        return this.core;
    }

    private void initView() {
        mWaveLineView = (WaveLineView) core.findViewById(R.id.wave_line);
        mTvTime = (TextView) core.findViewById(R.id.tv_time);
        mIvStatus = (ImageView) core.findViewById(R.id.iv_status);

        core.findViewById(R.id.iv_close).setOnClickListener(this);
        core.findViewById(R.id.iv_cancel).setOnClickListener(this);
        core.findViewById(R.id.iv_ok).setOnClickListener(this);
        if(mCallback != null) {
            core.findViewById(R.id.iv_shrink).setVisibility(View.GONE);
        } else {
            core.findViewById(R.id.iv_shrink).setOnClickListener(this);
        }
        mIvStatus.setOnClickListener(this);

        // Shows the carried-over duration before the first mic update arrives.
        mTvTime.setText(formatDuration(duration));
    }

    @Override
    public void onShow(View d) {
        // Recording starts as soon as the page is shown; the icon is record_start while recording
        // and record_pause otherwise.
        mWaveLineView.startAnim();
        start();
        mIvStatus.setImageResource(isRecording ? R.drawable.record_start : R.drawable.record_pause);
    }

    private void start() {
        // Without audio permission, a dialog offers the app settings or closes the page, and no
        // recording is attempted.
        if (!GrantPermission.isGrantedAudio(main)) {
            DialogReflex.build(main).setMessage("没有录音权限，是否跳转授权？")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AssistUtil.showAppSettings(main);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            main.finish();
                        }
                    }).show();
            return;
        }
        isRecording = mRecorderHelper.startRecord();
        // On failure the helper is released and isRecording stays false.
        if (!isRecording) {
            CommonUtil.toast("无法开启录音");
            mRecorderHelper.stopAndRelease();
        }
    }

    /**
     * The helper is stopped only if still recording. recordStatus 0 means nothing was submitted,
     * so the callback gets null as a no-result signal.
     */
    public void destroy() {
        mWaveLineView.stopAnim();
        if (isRecording) {
            mRecorderHelper.stopAndRelease();
        }
        if (!isLock) cleanupCache();
        main.getBaseLayout().setTintShadow(0);

        if (mCallback != null && recordStatus == 0) {
            mCallback.post(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel, shown while paused, discards the segments before closing.
            case R.id.iv_cancel:
                cleanupCache();
                main.finish();
                break;
            // Close, shown while recording, cancels the helper; the segments are removed later by
            // destroy because isLock is still false.
            case R.id.iv_close:
                mRecorderHelper.cancel();
                main.finish();
                break;
            case R.id.iv_ok:
                // Locks the segments so destroy leaves them for run when the page finishes.
                isLock = true;
                if (isRecording) {
                    mRecorderHelper.stopAndRelease();
                    // With segments, the live take becomes one more segment; a single take stays
                    // in the helper file and only its length is added. Example: segments of 4000
                    // and 3000 ms plus a live 2500 ms take give a duration of 9500.
                    if (mCachePath.size() > 0) {
                        saveToCache();
                    } else duration += mRecorderHelper.getDuration();
                }
                // Under one second in total is rejected and the page stays open.
                if (duration < SECOND) {
                    CommonUtil.toast("录音时间过短");
                } else if (mCallback != null) {
                    // Status 1 marks the result as submitted so destroy does not post null; run
                    // does the upload outside this click handler.
                    recordStatus = 1;
                    TaskDispatcher.push(this);
                    main.finish();
                } else {
                    showInputDialog();
                }
                break;
            case R.id.iv_shrink:
                if (!AssistUtil.checkOverlay(main)) {
                    alertOverlay();
                    break;
                }
                // Recording is paused into a segment so the overlay receives a complete segment
                // list and total duration.
                boolean paused = isRecording;
                if (paused) {
                    mRecorderHelper.stopAndRelease();
                    saveToCache();
                    isRecording = false;
                    mWaveLineView.setVolume(10);
                }

                // Uses the same keys that onLoad reads back.
                JsonModal in = new JsonModal(false);
                in.put("duration", duration);
                in.put("fileCache", mCachePath.toArray());
                // On success the segments are locked for the overlay; on failure, recording
                // resumes only if it had been running.
                if (shrink(in)) {
                    isLock = true;
                    main.finish();
                } else {
                    CommonUtil.toast("您没有权限打开悬浮窗");
                    if (paused) {//恢复录制
                        start();
                    }
                }
                break;
            case R.id.iv_status:
                toggleStatus();
                break;
        }
    }

    /**
     * Pausing shows cancel and confirm and hides close; resuming does the reverse. Each pause
     * closes the current take into a new segment.
     */
    private void toggleStatus() {
        if (isRecording) {
            core.findViewById(R.id.iv_close).setVisibility(View.GONE);
            core.findViewById(R.id.iv_cancel).setVisibility(View.VISIBLE);
            core.findViewById(R.id.iv_ok).setVisibility(View.VISIBLE);

            mRecorderHelper.stopAndRelease();
            saveToCache();
            isRecording = false;
            // The wave holds a fixed level of 10 while no mic updates arrive.
            mWaveLineView.setVolume(10);
        } else {
            core.findViewById(R.id.iv_close).setVisibility(View.VISIBLE);
            core.findViewById(R.id.iv_cancel).setVisibility(View.GONE);
            core.findViewById(R.id.iv_ok).setVisibility(View.GONE);
            start();
        }

        mIvStatus.setImageResource(isRecording ? R.drawable.record_start : R.drawable.record_pause);
    }

    /**
     * Builds the floating view, gives the window manager, view and state to AudioRecordShrink, and
     * then adds the view as an overlay window. Any exception is logged and reported as false.
     */
    private boolean shrink(JsonModal in) {
        try {
            View overlay = createFloatView();
            if (overlay == null) return false;
            WindowManager windowManager = (WindowManager) overlay.getContext().getSystemService(Context.WINDOW_SERVICE);
            new AudioRecordShrink(windowManager, overlay, in);
            windowManager.addView(overlay, overlay.getLayoutParams());
            return true;
        } catch (Exception e) {
            Logger.t(getClass().getSimpleName(), "shrink error", e);
            return false;
        }
    }

    private View createFloatView() {
        // Uses the application context so the view can outlive this activity, which finishes right
        // after a successful shrink. The view is a square, title_height on each side, anchored
        // top-right, with the menu margin dimensions passed to newOverlay.
        Context appContext = main.getApplicationContext();
        int size = (int) appContext.getResources().getDimension(R.dimen.title_height);
        WindowManager.LayoutParams params = AssistUtil.newOverlay(size, size,
                (int) appContext.getResources().getDimension(R.dimen.menu_margin_left),
                (int) appContext.getResources().getDimension(R.dimen.menu_margin_top));
        params.gravity = Gravity.TOP | Gravity.RIGHT;

        ImageView view = new ImageView(appContext);
        view.setImageResource(R.drawable.record_floating);
        view.setLayoutParams(params);
        return view;
    }

    private void alertOverlay() {
        CommonUtil.alert("悬浮窗权限", "您的手机没有给应用授权悬浮窗权限，请在应用设置中打开", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the overlay permission request.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AssistUtil.requestOverlay(main);
                }
            }
        });
    }

    /**
     * Deletes every segment file, ignoring failures, and then empties the list.
     */
    private void cleanupCache() {
        for (int i = 0; i < mCachePath.size(); i++) {
            try {
                File f = new File(mCachePath.get(i));
                f.delete();
            } catch (Exception e) {//ignore
            }
        }
        mCachePath.clear();
    }

    private void saveToCache() {
        String targetPath = AppUtil.getFilePath(main, main.getString(R.string.file_record));
        // A timestamp is inserted before the .amr extension of the fixed record path, so each
        // segment gets its own file. The copied take's length is then added to duration.
        targetPath = targetPath.replace(".amr", "-" + System.currentTimeMillis() + ".amr");
        DataUtil.copyFile(mRecorderHelper.getCurrentFilePath(), targetPath);
        mCachePath.add(targetPath);
        duration += mRecorderHelper.getDuration();
    }

    @Override
    public void onUpdateMicStatus(int chunkTime, double db) {
        mWaveLineView.setVolume((int) db);
        mTvTime.setText(formatDuration(duration + chunkTime));
    }

    /**
     * Formats milliseconds as mm:ss, with an hh: prefix only from one hour on. Example: 3725000
     * gives 1 h, 2 min and 5 s, shown as 01:02:05; 65000 gives 01:05.
     */
    private String formatDuration(int time) {
        StringBuilder sb = new StringBuilder();
        int hour = time / HOUR;
        int min = (time - hour * HOUR) / MINUTE;
        int sec = (time - hour * HOUR - min * MINUTE) / SECOND;

        if (hour > 0) {
            if(hour < 10) sb.append("0");
            sb.append(hour);
            sb.append(":");
        }
        if(min < 10) sb.append("0");
        sb.append(min);
        sb.append(":");
        if(sec < 10) sb.append("0");
        sb.append(sec);
        return sb.toString();
    }

    private void createAudioEvent(CdnInfo audio) {

        String durationLabel = formatDuration(duration);
        // Without a user title, the duration label is used, as happens after the dialog's cancel
        // button.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = durationLabel;
        }

        JsonModal in = new JsonModal(false);
        // The start time is set ten seconds ahead and written as year, month, day, hour, minute
        // and second digits with no separators.
        in.put("begin", String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis() + 10000));
        in.put("title", mTitle);
        in.put("alertAdvance", -1);
        in.put("ackType", 1 + 1);
        // The two push calls open nested params and extras entries so files is placed inside them,
        // and the two pops return to the top level.
        in.push("params", false);
        in.push("extras", false);
        audio.setTitle(durationLabel);
        in.put("files", new CdnInfo[]{audio});
        in.pop();
        in.pop();
        // params is taken out and sent as the POST body, and the JSON content type is given only
        // when there was no params object. A null reply is shown as a network error.
        Object promise = in.remove("params");
        in = main.getMainHttp().reqModal("notice.createEvent", LangUtil.toParams(in.toGeneric()),
                new NetReqBody("POST", promise, promise != null ? null : "application/json"));
        if (in == null) {
            CommonUtil.toast(R.string.error_network);
        } else {
            CommonUtil.toast("语音日程创建成功，请刷新");
        }
    }

    /**
     * 0 before any submit, 1 once the confirm button submits, and 2 after the upload result has
     * been posted to mCallback.
     */
    private int recordStatus;

    /**
     * 合并缓存的录音片段
     *
     * @return 合成结果
     */
    private boolean mergeAudio() {
        // With no segments, the helper file already holds the single take, so there is nothing to
        // merge.
        if (mCachePath.isEmpty()) return true;
        try {
            int count = mCachePath.size();
            // The output overwrites the helper's record path, which run then uploads.
            FileOutputStream fos = new FileOutputStream(AppUtil.getFilePath(main, main.getString(R.string.file_record)));
            for (int i = 0; i < count; i++) {
                RandomAccessFile ra = new RandomAccessFile(mCachePath.get(i), "r");
                // Only the first segment keeps its header, so the output has one header followed
                // by each segment's audio data.
                if (i != 0) {
                    // 跳过后续片段的文件头
                    ra.seek(6);
                }
                byte[] buffer = new byte[8192];
                int len;
                while ((len = ra.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                ra.close();
            }
            fos.close();//关闭输出流
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void run() {//上传录音并通知视图
        // With nothing recorded and no segments, the callback gets null and nothing is uploaded. A
        // single take still reaches the merge because isRecording stays true.
        if (!isRecording) {
            if (mCachePath.isEmpty()) {
                if (mCallback != null) mCallback.post(null);
                return;
            }
        }
        boolean success = mergeAudio();
        // Segments are deleted whether or not the merge succeeded.
        cleanupCache();
        if (!success) {
            CommonUtil.toast("文件处理出错");
        } else {
            File out = new File(mRecorderHelper.getCurrentFilePath());
            // The MIME type is guessed from the file name extension and may be null.
            String mime = URLConnection.guessContentTypeFromName(out.getName());
            JsonModal cdn = CdnUploadTask.upload(main, out, mime, cdnConfig);

            if (cdn == null) CommonUtil.toast("语音上传失败");
            else if (mCallback != null) {
                recordStatus = 2;
                mCallback.post(cdn);
            } else {
                // 语音日程：缓存文件并创建日程
                String cacheFile = CdnUploadTask.getCachePath(main, cdn.getString("url"));
                DataUtil.copyFile(mRecorderHelper.getCurrentFilePath(), cacheFile);
                createAudioEvent(cdn.toClass(CdnInfo.class));
            }
        }
        // Every path other than a successful callback post, including merge or upload failure,
        // sends an empty JSON object.
        if (recordStatus != 2 && mCallback != null) {
            mCallback.post("{}");
        }
    }

    /**
     * show input dialog
     */
    private void showInputDialog() {
        // Builds the dialog on the current activity with the app theme; the field is prefilled
        // with the current date and time plus a suffix.
        Context context = new ContextThemeWrapper(CoreActivity.getActivity(-1), R.style.AppTheme_AppCompat);
        int pv = context.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(context);
        editText.setText(String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM录音", System.currentTimeMillis()));
        editText.setHint("请输入日程标题");
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(context);
        inputDialog.setMessage("新建语音日程").setView(editText, pv, 0, pv, 0);
        inputDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons submit the upload. Confirm keeps the typed text as the
                        // title, while cancel clears it so createAudioEvent falls back to the
                        // duration label.
                        mTitle = editText.getText().toString();
                        //提交线程
                        TaskDispatcher.push(AuxiAudioRecordPage.this);
                        main.finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTitle = null;
                TaskDispatcher.push(AuxiAudioRecordPage.this);
                main.finish();
            }
        }).create().show();
    }

    /**
     * Forwards the page lifecycle to the wave animation.
     */
    public void onPause() {
        mWaveLineView.onPause();
    }

    public void onResume() {
        mWaveLineView.onResume();
    }

    public void onCreate() {

    }

    public void onDestroy() {
        mWaveLineView.release();
    }
}
