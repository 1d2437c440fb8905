/*
 * Small one-to-one call window attached through a WindowManager. It keeps the audio mode and
 * speaker state from before the call, so it can restore them on close and save them in onRestore.
 * For video, initRender makes a GL surface and hands it to VideoRendererGui, whose ready callback
 * posts startRender to attach the remote stream. addGuiView separately posts the resume and adds
 * the surface as child 0. Call events go to the single-call presenter. onClose resets audio,
 * removes the window (which also disposes the renderer), unbinds, clears the temporary ICE setting
 * and releases the EGL base, in that order.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * 1对1-缩小视图
 */
public class RtcShrink extends TalkXnSinglePresenter implements RtcEvent.Callback {
    //region Extras
    private int preAudioMode;
    /**
     * Restored by AudioHelper.reset on close; onRestore writes both values back under the keys
     * onInit reads.
     */
    private boolean preAudioSpeaker;

    @Override
    protected void onInit(JsonModal data) {
        this.preAudioMode = data.optInt("preAudioMode");
        this.preAudioSpeaker = data.optBoolean("preAudioSpeaker");
    }

    @Override
    public String onSession() {
        return sid;
    }
    //endregion

    //region Init
    public RtcShrink(WindowManager window, View view, JsonModal data) {
        super.init(window, view, data);
    }

    @Override
    public boolean onVerify(String sid) {
        // A null sid never matches this window.
        if (sid == null) return false;
        return (sid.equals(this.sid));
    }

    @Override
    public void onUpdate(String payload, int mode, boolean force) {
        super.updateAudioWindow();
    }

    /**
     * Incoming call sync is ignored here and reported as not handled.
     */
    @Override
    public boolean onCallSyn(String from, String site, int tone) {
        /* Nil on shrink */
        return false;
    }

    @Override
    public boolean onCallAck(String from, String site, String reason) {
        return super.doCallAck(from, site, reason);
    }

    @Override
    public void onCallOut(String site, String text) {
        super.doCallOut(site, text);
    }

    @Override
    public void onCallStatus(int status, String text) {
        super.doCallStatus(status, text);
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
        /* Nil on shrink */
    }

    //region MediaStream
    @Override
    public void onAddRemoteStream(MediaStream stream, String site) {
        super.updateStartedWindow();
    }

    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String site) {
        // After close the renderer is already gone, so late stream removals are ignored.
        if (this.isClosed) return;

        if (this.remoteRenderObj != null) {
            // The renderer is detached only if the stream still has video tracks, but the field is
            // cleared either way so it is not reused.
            if (remoteStream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(remoteStream, this.remoteRenderObj);
            }
            this.remoteRenderObj = null;
        }

        super.doRemoveRemoteStream(site);
    }
    //endregion

    //region Close
    @Override
    protected void onClose() {
        // A null view means the window is already removed, so the second close skips the audio
        // reset and unbind.
        if (super.view != null) {
            Context context = super.view.getContext();
            AudioHelper.reset(context, RtcUtil.isVoipTrack(),
                    this.preAudioMode, this.preAudioSpeaker);
            this.removeWindow();
            RtcUtil.unbind();
            RtcUtil.setIceTemporary(null);
        }

        PeerConnFactoryMock.releaseEGLBase();
    }

    @Override
    protected void removeWindow() {
        super.window.removeView(super.view);
        // Audio calls have no GL child; for video, child 0 is the surface that addGuiView added.
        if (!super.isAudio) {
            ViewGroup vp = (ViewGroup) super.view;
            if (vp.getChildAt(0) != null) {
                GLSurfaceMock glsLocal = (GLSurfaceMock) vp.getChildAt(0);
                vp.removeViewAt(0);
                this.removeRender(glsLocal);
            }
        }
        // Cleared so onClose can tell the window is already gone.
        super.view = null;
        super.stopCallAlert();
    }
    //endregion
    //endregion

    //region GUI
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;

    @Override
    protected void initRender() {
        // Keeps the screen on while video shows; removeRender turns this off.
        final GLSurfaceMock glsVideo = new GLSurfaceMock(super.view.getContext());
        glsVideo.setKeepScreenOn(true);
        VideoRendererGui.setView(glsVideo, new Runnable() {
            @Override
            public void run() {
                startRender(glsVideo);
            }
        });
        this.addGuiView(glsVideo);
    }

    private void addGuiView(final GLSurfaceMock glsVideo) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.onResume();
                ((ViewGroup) RtcShrink.this.view).addView(glsVideo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
    }

    private void startRender(final GLSurfaceMock glsVideo) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                MediaStream stream = RtcUtil.getRemoteMediaStream(RtcShrink.this.sid);
                // The remote stream is looked up by this window's sid, and a renderer is created
                // only when it carries video.
                if (stream != null && stream.videoTracks.size() > 0) {
                    // The renderer fills the whole surface (0 to 100 on both axes) with
                    // aspect-fill scaling.
                    RtcShrink.this.remoteRender = VideoRendererGui.create(0, 0, 100, 100,
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);

                    RtcShrink.this.remoteRenderObj = RtcClient.createVideoRenderer(
                            stream, RtcShrink.this.remoteRender);
                }
            }
        });
    }

    /**
     * Detaches the remote renderer from the session's stream if there is one; a missing stream
     * only clears the field.
     */
    private void removeFrames() {
        if (remoteRenderObj != null) {
            MediaStream stream = RtcUtil.getRemoteMediaStream(this.sid);
            if (stream != null && stream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(stream, this.remoteRenderObj);
            }
            this.remoteRenderObj = null;
        }
    }

    /**
     * Turns off keep-screen-on, detaches frames, then disposes the shared renderer GUI, in that
     * order.
     */
    private void removeRender(GLSurfaceMock glsVideo)
    {
        glsVideo.setKeepScreenOn(false);
        removeFrames();
        this.remoteRender = null;
        RtcClient.disposeVideoRendererGui();
    }
    //endregion

    //region Restore
    @Override
    protected void onRestore(JsonModal data) {
        // Saves the pre-call audio state so a restored window can reset audio the same way.
        data.put("preAudioMode", this.preAudioMode);
        data.put("preAudioSpeaker", this.preAudioSpeaker);
    }
    //endregion
}
