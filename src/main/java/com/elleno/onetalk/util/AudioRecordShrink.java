/*
 * Shows a draggable floating view while recording continues through MediaRecorderHelper, and turns
 * it back into the full recording page. The constructor takes the running duration and earlier
 * segment files from param and starts a new recording. Dragging moves the window; onDown stops
 * recording, copies the segment to a timestamped cache file, adds its length, removes the view and
 * opens AuxiAudioRecordPage with the updated duration and file list.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.AudioRecordingActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.MediaRecorderHelper;
import com.elleno.onetalk.view.AuxiAudioRecordPage;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.EasyScrollEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioRecordShrink implements EasyScrollEvent.Callback, MediaRecorderHelper.onUpdateMicStatusListener {

    private final CoreActivity main;

    private WindowManager mWindowManager;
    private View mView;
    public AudioRecordShrink(WindowManager wm, View view, JsonModal param) {
        mWindowManager = wm;
        mView = view;
        duration = param.getInt("duration");
        JsonModal fileCache = param.asModal("fileCache");
        if (fileCache != null) {
            // asModal进入fileCache节点，读取后pop返回
            mCachePath.addAll(Arrays.asList((String[]) param.toArray(String.class)));
            param.pop();
        }
        view.setOnTouchListener(new EasyScrollEvent(this, true));
        main = CoreActivity.getActivity(0);
        mRecorderHelper = new MediaRecorderHelper(AppUtil.getFilePath(main, main.getString(R.string.file_record)));
        mRecorderHelper.setOnUpdateMicStatusListener(this);
        mRecorderHelper.startRecord();
    }

    @Override
    public void onUpdateMicStatus(int duration, double db) {

    }

    private MediaRecorderHelper mRecorderHelper;
    private List<String> mCachePath = new ArrayList<>();
    private int vx, vy;
    @Override
    public void onStart(float x, float y) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mView.getLayoutParams();
        // Window position at drag start; onScroll offsets from it rather than from the last move.
        vx = lp.x; vy = lp.y;
    }

    @Override
    public void onDown(float x, float y) {
        mRecorderHelper.stopAndRelease();
        saveToCache();
        mWindowManager.removeView(mView);
        mView = null;
        JsonModal param = new JsonModal(false);
        param.put("duration", duration);
        param.put("fileCache", mCachePath.toArray());
        FixUtil.openPage(main.baseLayout.getWebParent(), AuxiAudioRecordPage.class, AudioRecordingActivity.class, param);
    }
    @Override
    public void onScroll(float x, float y, float lastX, float lastY) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mView.getLayoutParams();
        // Example: vx=100, vy=200, x=y=10, lastX=lastY=40 gives offsets of 30 each, so lp.x
        // becomes 70 and lp.y 230: the horizontal offset is subtracted and the vertical one added.
        int offX = (int) (lastX - x), offY = (int) (lastY - y);
        lp.x = vx - offX; lp.y = vy + offY;
        mWindowManager.updateViewLayout(mView, lp);
    }

    private void saveToCache() {
        String filePath = AppUtil.getFilePath(main, main.getString(R.string.file_record));
        // Both the recorder and this method use the same record path, so each segment is copied
        // out under a new name, e.g. "a.amr" at 5000 ms becomes "a-5000.amr", before the next
        // recording reuses the path.
        String cacheFile = filePath.replace(".amr", "-" + System.currentTimeMillis() + ".amr");
        DataUtil.copyFile(mRecorderHelper.getCurrentFilePath(), cacheFile);
        mCachePath.add(cacheFile);
        duration += mRecorderHelper.getDuration();
    }

    private int duration;
}
