/*
 * Plays a full-screen video. onLoad wires a VideoView to the "path" value, onShow starts playback,
 * and the MediaPlayer callbacks log events, run a buffering dialog and report errors. A path with
 * a scheme that does not start with "file" gets a progress dialog and a buffering listener
 * attached by reflection. The dialog is dropped on the first prepared or error callback. The path
 * field is also what the copy button acts on, so it holds the URL for network video and a bare
 * filesystem path for local video.
 */
package com.elleno.onetalk.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ProgressBuilder;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.lang.reflect.Field;

public class AuxiVideoPage implements AuxiPort, AuxiPost, CoreFree, OnShowEvent,
        Runnable, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private VideoView player;
    private CoreActivity main;
    private CoreFree life;
    /**
     * path holds the URL for network video or a plain filesystem path for local video. entry is
     * the optional "entry" value, later handed to setFreePost.
     */
    private String path, entry;
    /**
     * Set only when path has a scheme that does not start with "file". onShow checks it to decide
     * whether to show the buffering dialog.
     */
    private boolean network;

    @Override
    public View onLoad(Object o, int width, int height, JsonModal data) {
        AuxiModal core = new AuxiModal(o);
        main = core.getMain();
        AuxiLayout base = (AuxiLayout) core.getScaledLayout(R.layout.auxi_video_page);
        base.setAgency(this);
        player = (VideoView) base.findViewById(R.id.player);
        player.setMediaController(new MediaController(main));
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);

        path = data.getString("path");
        if (path.matches(".+://.+")) {
            player.setVideoPath(path);
            if (path.startsWith("file")) {
                path = path.substring(7);
            } else {
                network = true;
            }
        } else {
            player.setVideoPath("file://" + path);
        }
        entry = data.optString("entry");
        base.findViewById(R.id.zoom_save).setOnClickListener(this);
        base.findViewById(R.id.zoom_back).setOnClickListener(this);
        if (entry != null) {
            if (entry.contains("matisse")) {
                WatermarkDrawable.setView(base, 1);
                // An entry of exactly "matisse" adds only the watermark and leaves the more button
                // hidden. A longer entry containing it gets both.
                if (entry.length() == 7) return base;
            }
            View more = base.findViewById(R.id.zoom_more);
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(this);
        }
        return base;
    }

    @Override
    public void destroy() {
        if (player != null) {
            if (player.isPlaying()) player.pause();
            player = null;
        }
        if (life != null) {
            life.destroy();
            life = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        main.log.d("media player prepared: "
                + mp.getVideoWidth() + "*" + mp.getVideoHeight(), Logger.LEVEL_INFO);
        if (progView != null) {
            progView.hide();
            progView = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        main.log.d("media player completion: "
                + mp.getDuration(), Logger.LEVEL_INFO);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        main.log.d("media player info: "
                + what + ", " + extra, Logger.LEVEL_INFO);
        return true;
    }

    /**
     * Only extra chooses the message; what is ignored. The cases are MediaPlayer's timed-out,
     * malformed, IO and unsupported codes, and any other code gets the generic message. It is
     * static so AuxiVideoView can reuse it.
     */
    public static void alertError(int what, int extra) {
        String msg;
        switch (extra) {
            case -110: msg = "连接超时，请检查手机网络"; break;
            case -1007: msg = "视频流解码失败"; break;
            case -1004: msg = "视频流读取失败"; break;
            case -1010: msg = "系统不支持该视频格式"; break;
            default: msg = "系统错误，请检查视频地址";
        }
        CommonUtil.alert("视频播放失败", msg);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        main.log.d("media player error: "
                + what + ", " + extra, Logger.LEVEL_INFO);
        if (progView != null) {
            progView.hide();
            progView = null;
        }
        alertError(what, extra);
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog after this alert.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        main.log.d("media buffering: " + percent, Logger.LEVEL_INFO);
        if (progView != null) {
            progView.show("正在缓存: " + percent + "%");
        }
    }

    /**
     * onMessage can post this again after the activity restarts, so the lifecycle handle is
     * created only on the first run.
     */
    @Override
    public void run() {
        player.start();
        if (life == null) life = AssistUtil.setLifecycle(main);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // A view with no tag hands entry back through setFreePost and closes the page. The
        // lifecycle handle is released first so it does not outlive the finish.
        if (v.getTag() == null) {
            if (life != null) {
                life.destroy();
                life = null;
            }
            main.setFreePost(true, null, entry);
            main.finish();
            return;
        }
        // Tag "1" only closes the page. Any other tag copies the source: a URL goes to the
        // clipboard as text, and a local path goes to AuxiZoomPage.copy as a File.
        if (tag.equals("1")) { // close
            main.finish();
        } else {
            if (path.matches(".+://.+")) {
                ClipboardManager manager = (ClipboardManager) main
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setPrimaryClip(ClipData.newPlainText(null, path));
                CommonUtil.toast("链接已复制");
            } else {
                File file = new File(path);
                AuxiZoomPage.copy(main, file, 1);
            }
        }
    }

    /**
     * VideoView has no public buffering setter, so this reads its private mMediaPlayer field. That
     * field is null until the video has been opened, and then nothing is set. A reflection failure
     * is only logged.
     */
    public static void setOnBufferingUpdateListener(VideoView videoView, MediaPlayer.OnBufferingUpdateListener listener){
        try {
            Field f = VideoView.class.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            MediaPlayer mediaPlayer = (MediaPlayer) f.get(videoView);
            if (mediaPlayer != null) {
                mediaPlayer.setOnBufferingUpdateListener(listener);
            }
        } catch (Exception e) {
            Logger.c("inject video view error", e);
        }
    }

    /**
     * Set only from onShow for network video until the first prepared or error callback.
     * onBufferingUpdate updates the text only while it is set.
     */
    private ProgressBuilder progView;
    private void injectVideoView() {
        setOnBufferingUpdateListener(player, this);
    }

    @Override
    public void onShow(View view) {
        if (network) {
            progView = new ProgressBuilder(main);
            progView.show("正在缓存");
            // The dialog and listener are set up before run starts playback, so early buffering
            // updates can reach the dialog.
            injectVideoView();
        }
        this.run();
    }

    @Override
    public void onMessage(View view, String data, String id) {
        // Restarts playback when the activity comes back, but only if it is not already playing.
        // run is posted to the dispatcher rather than called inline.
        if ("onActivityStarted".equals(id) && !player.isPlaying()) {
            TaskDispatcher.post(this);
        }
    }
}
