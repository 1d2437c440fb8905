/*
 * Records microphone audio as AMR narrowband into the path given at construction. While recording,
 * it reports elapsed milliseconds and a decibel level to an optional listener every 200 ms.
 * startRecord starts a poll that reposts itself through TaskDispatcher until the recorder is
 * cleared. stopAndRelease stops that poll and frees the recorder, cancel also deletes the file,
 * and getDuration reads the file's length back.
 */
package com.elleno.onetalk.fix;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.File;

public class MediaRecorderHelper {

    private static final int INTERVAL = 200;
    private static final int BASE = 1;
    private String mSavePath;
    private MediaRecorder mMediaRecorder;
    private int mTimer;
    private onUpdateMicStatusListener mOnUpdateMicStatusListener;
    private String mCurrentFilePath;
    /**
     * Each tick adds 200 ms before polling, so reports read 0 at start, then 200, 400 and so on.
     */
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            mTimer += INTERVAL;
            updateMicStatus();
        }
    };

    public MediaRecorderHelper(String savePath) {
        mSavePath = savePath;
    }

    public boolean startRecord() {
        try {
            mMediaRecorder = new MediaRecorder();
            // Every recording reuses the same path, so a new one overwrites the last file.
            mCurrentFilePath = mSavePath;
            mMediaRecorder.setOutputFile(mCurrentFilePath);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mTimer = 0;
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            updateMicStatus();
        } catch (Exception e) {
            Logger.t(MediaRecorderHelper.class.getSimpleName(),e.getMessage(),e);
            return false;
        }
        return true;
    }

    private void deleteFile() {
        if (mCurrentFilePath != null) {
            File file = new File(mCurrentFilePath);
            file.delete();
            mCurrentFilePath = null;
        }
    }

    public void stopAndRelease() {
        if (mMediaRecorder == null) return;
        // The pending poll is removed first so no tick reaches the listener after the recorder is
        // gone.
        TaskDispatcher.removeCallbacks(mUpdateMicStatusTimer);
        try {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        } catch (Exception e) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            deleteFile();
        }
    }

    public void cancel() {
        stopAndRelease();
        deleteFile();
    }

    private void updateMicStatus() {
        if (mMediaRecorder != null) {
            // Example: amplitude 1000 gives 20 × log10(1000) = 60 dB, while amplitude 0 or 1
            // leaves db at 0.
            double ratio = (double) mMediaRecorder.getMaxAmplitude() / BASE;
            double db = 0; // 分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            if (mOnUpdateMicStatusListener != null) {
                mOnUpdateMicStatusListener.onUpdateMicStatus(mTimer, db);
            }
            TaskDispatcher.post(mUpdateMicStatusTimer, INTERVAL);
        }
    }

    /**
     * Returns the file's length in milliseconds via a throwaway MediaPlayer, or 0 if it cannot be
     * opened or prepared.
     */
    public int getDuration() {
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(mCurrentFilePath);
            player.prepare();
            int duration = player.getDuration();
            player.release();
            return duration;
        } catch (Exception e) {
            Logger.t(MediaRecorderHelper.class.getSimpleName(),e.getMessage(),e);
        }

        return 0;
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    public void setOnUpdateMicStatusListener(onUpdateMicStatusListener listener) {
        mOnUpdateMicStatusListener = listener;
    }

    public interface onUpdateMicStatusListener {
        void onUpdateMicStatus(int duration, double db);
    }

}
