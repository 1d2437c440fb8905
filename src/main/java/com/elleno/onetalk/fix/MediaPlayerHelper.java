/*
 * Plays voice clips by path on the voice-call stream and reports the start and stop of each clip
 * id through Callbacks. The player and audio focus are acquired lazily on the first play: the
 * audio mode switches to in-communication and the earlier mode is kept in preMode. play toggles
 * stop and replay for the same path and switches clips otherwise. release undoes everything and
 * also runs when focus is lost.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.Logger;

public class MediaPlayerHelper {
    private MediaPlayer mPlayer;
    private Context mContext;
    private String mCid;
    private Callbacks mCallbacks;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocus;
    private int preMode;

    public interface Callbacks {
        void onAudioPlay(String cid);
        void onAudioStop(String cid);
    }
    public MediaPlayerHelper(Context context, Callbacks callbacks) {
        mContext = context;
        mCallbacks = callbacks;
    }
    private boolean requestAudioFocus(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(mAudioManager == null) return false;
        audioFocus = AssistUtil.getAudioFocusListener(new Runnable() {
            @Override
            public void run() {
                // Losing audio focus tears down the player and restores the audio mode.
                release();
            }
        });
        preMode = mAudioManager.getMode();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        return AssistUtil.requestAudioFocus(mAudioManager, audioFocus, AudioManager.STREAM_VOICE_CALL);
    }

    public void setSpeakerPhoneEnable(boolean enable) {
        if(mAudioManager != null) {
            // Forces in-communication mode. It has no effect until the first play has obtained the
            // AudioManager.
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            boolean isOpen = mAudioManager.isSpeakerphoneOn();
            if(isOpen != enable) {
                mAudioManager.setSpeakerphoneOn(enable);
            }
        }
    }

    public boolean isSpeakerPhoneEnable() {
        if(mAudioManager != null) {
            return mAudioManager.isSpeakerphoneOn();
        }
        return true;
    }

    private void prepare() {
        if(mPlayer == null) {
            if(mAudioManager == null) {
                if(!requestAudioFocus(mContext)) {
                    // With the source cleared after a refused focus request, the next play of a
                    // non-null path takes the new-clip branch.
                    mDataSource = null;
                    return;
                }
            }
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mCallbacks.onAudioStop(mCid);
                    mp.reset(); // 重置状态，使得再次调用时可以播放
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mCallbacks.onAudioStop(mCid);
                    mp.reset();
                    // Returning false makes MediaPlayer also invoke the completion listener, so
                    // onAudioStop may be reported a second time.
                    return false;
                }
            });
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Play is reported just before start, using the clip id stored by play.
                    mCallbacks.onAudioPlay(mCid);
                    mp.start();
                }
            });
        }
        try {
            mPlayer.setDataSource(mDataSource);
            // Any failure here releases the player and focus entirely, so the next play requests
            // focus again.
            mPlayer.prepare();
        } catch (Exception ex) {
            release();
            Logger.t(MediaPlayerHelper.class.getSimpleName(), "player prepare error", ex);
        }
    }
    private String mDataSource;
    public void play(String cid, String path) {
        // For the same path, playback stops if it is running; otherwise the clip is prepared again
        // from the idle state left by completion or stop-and-reset.
        if(TextUtils.equals(mDataSource, path)) {
            if(mPlayer.isPlaying()) {
                mCallbacks.onAudioStop(mCid);
                mPlayer.stop();
                mPlayer.reset();
            } else {
                prepare();
            }
        } else {
            if(mPlayer != null && mPlayer.isPlaying()) {
                mCallbacks.onAudioStop(mCid);
                mPlayer.stop();
                mPlayer.reset();
            }
            this.mDataSource = path;
            this.mCid = cid;
            prepare();
        }
    }
    public void release() {
        if(mPlayer != null) {
            if(mPlayer.isPlaying()) {
                mCallbacks.onAudioStop(mCid);
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if(mAudioManager != null) {
            AssistUtil.abandonAudioFocus(mAudioManager, audioFocus);
            // Restores the mode saved when focus was requested.
            mAudioManager.setMode(preMode);
            mAudioManager = null; // 同时取消音频焦点
            audioFocus = null;
        }
        mDataSource = null;
        mCid = null;
    }
}
