/*
 * Embeds a video player at the given width and height. onLoad builds a black AuxiLayout holding a
 * VideoView, using the path resolved by core.getAbsoluteUrl. onShow attaches a buffering listener
 * and starts playback. The player callbacks only log, except errors, which go through
 * AuxiVideoPage.alertError. Unlike AuxiVideoPage, it has no buttons, progress dialog or lifecycle
 * handle.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;

public class AuxiVideoView implements AuxiPort, AuxiPost, CoreFree, OnShowEvent, Runnable,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private VideoView player;
    /**
     * Kept so onLoad can resolve the path against the page and read the X5 host size for margins.
     */
    private WebModal core;
    private CoreActivity main;
    private String path;

    @Override
    public View onLoad(Object o, int width, int height, JsonModal data) {
        core = new WebModal(o);
        main = core.getMain();
        AuxiLayout base = new AuxiLayout(main);
        base.setAgency(this);
        base.setBackgroundColor(Color.BLACK);

        player = new VideoView(main);
        player.setMediaController(new MediaController(main));
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);

        path = data.getString("path");
        player.setVideoPath(core.getAbsoluteUrl(path));
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(width, height);
        pp.gravity = Gravity.CENTER;
        // When hosted by X5, the "left" and "top" values are scaled with getScaledSize against the
        // host width and height. They are then added as margins to the centered layout.
        if (core.fromX5()) {
            int x5w = core.getWidth(), x5h = core.getHeight(), x5l = data.optInt("left");
            x5l = core.getScaledSize(x5l, x5w, false);
            int x5t = data.optInt("top");
            x5t = core.getScaledSize(x5t, x5h, false);
            pp.leftMargin = x5l;
            pp.topMargin = x5t;
        }
        base.addView(player, pp);
        return base;
    }

    @Override
    public void destroy() {
        if (player != null) {
            if (player.isPlaying()) player.pause();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        main.log.d("media player prepared: "
                + mp.getVideoWidth() + "*" + mp.getVideoHeight(), Logger.LEVEL_INFO);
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
        // Returning true consumes the info event, which is only logged here.
        return true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        main.log.d("media player error: "
                + what + ", " + extra, Logger.LEVEL_INFO);
        AuxiVideoPage.alertError(what, extra);
        // True keeps VideoView from showing its own error dialog after alertError has shown one.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        main.log.d("media buffering: " + percent, Logger.LEVEL_INFO);
    }

    @Override
    public void run() {
        player.start();
    }

    private void injectVideoView() {
        AuxiVideoPage.setOnBufferingUpdateListener(player, this);
    }

    @Override
    public void onShow(View view) {
        // The listener is attached here rather than in onLoad. It only takes effect if VideoView
        // has already created its MediaPlayer; otherwise buffering simply goes unlogged.
        this.injectVideoView();
        this.run();
    }

    /**
     * Messages are ignored; playback starts only from onShow.
     */
    @Override
    public void onMessage(View view, String data, String id) {

    }
}
