/*
 * Shows one remote party's video call in a view added to a WindowManager, passing RtcEvent
 * callbacks on to the inherited do* helpers. The stream URL comes from the init arguments and is
 * written back in onRestore. For rendering, initRender creates a GL surface and hands it to
 * VideoRendererGui with a callback that starts rendering once the surface is ready, while the
 * surface itself is added to the view on the TaskDispatcher. startRender looks up the remote
 * stream under "v:" plus the URL and attaches a full-area renderer. Teardown runs the other way:
 * removeWindow detaches the surface, detaches the renderer and disposes the GUI, and onClose
 * releases the EGL base.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import org.webrtc.GLSurfaceMock;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class RtcORShrink extends TalkXnSingl3Presenter implements RtcEvent.Callback {
    public RtcORShrink(WindowManager window, View view, RtcThird talker, JsonModal args) {
        init(window, view, args);
        rtcThird = talker;
    }

    /**
     * Key suffix of the remote video stream; lookups use "v:" + streamUrl, so "abc" becomes
     * "v:abc".
     */
    private String streamUrl;
    private VideoRenderer.Callbacks remoteRender;
    /**
     * Non-null only while a renderer is attached to the remote stream; each removal path sets it
     * back to null.
     */
    private VideoRenderer remoteRenderObj;

    @Override
    protected void onInit(JsonModal ret) {
        streamUrl = ret.optString("streamUrl");
    }

    @Override
    public String onSession() {
        return sid;
    }

    @Override
    public boolean onVerify(String sid) {
        // A null id never matches, so equals is never called on null.
        if (sid == null) {
            return false;
        }
        return sid.equals(this.sid);
    }

    @Override
    public void onUpdate(String sid, int height, boolean landscape) {
        this.updateAudioWindow();
    }

    @Override
    public boolean onCallSyn(String from, String media, int level) {
        return false;
    }

    @Override
    public boolean onCallAck(String sid, String media, String message) {
        return this.doCallAck(sid, media, message);
    }

    @Override
    public void onLocalStream(org.webrtc.MediaStream stream) {
    }

    @Override
    public void onCallOut(String from, String message) {
        this.doCallOut(from, message);
    }

    @Override
    public void onAddRemoteStream(org.webrtc.MediaStream stream, String message) {
        this.updateStartedWindow();
    }

    @Override
    public void onCallStatus(int status, String message) {
        this.doCallStatus(status, message);
    }

    @Override
    public void onRemoveRemoteStream(org.webrtc.MediaStream stream, String message) {
        // Events that arrive after close are ignored, because the window and renderer are already
        // gone.
        if (!isClosed) {
            if (this.remoteRenderObj != null) {
                // The renderer is detached only if the stream still has video tracks, but the
                // reference is cleared either way so it is not removed twice.
                if (stream.videoTracks.size() > 0) RtcClient.removeVideoRenderer(stream, this.remoteRenderObj);
                this.remoteRenderObj = null;
            }
            this.doRemoveRemoteStream(message);
        }
    }

    @Override
    protected void onRestore(JsonModal ret) {
        super.onRestore(ret);
        // Saved under the same key that onInit reads.
        ret.put("streamUrl", streamUrl);
    }

    @Override
    protected void onClose() {
        super.onClose();
        // The EGL base is released only after the parent close has finished.
        PeerConnFactoryMock.releaseEGLBase();
    }

    @Override
    protected void removeWindow() {
        window.removeView(this.view);
        if (!isAudio) {
            GLSurfaceMock mGlsVideo;
            ViewGroup view = (ViewGroup)this.view;
            // For video calls, child 0 is taken to be the GLSurfaceMock added by addGuiView; audio
            // calls skip this step because no surface was added.
            if (view.getChildAt(0) != null) {
                mGlsVideo = (GLSurfaceMock)view.getChildAt(0);
                view.removeViewAt(0);
                removeRender(mGlsVideo);
            }
        }
        this.view = null;
        this.stopCallAlert();
    }

    @Override
    protected void initRender() {
        GLSurfaceMock mGlsVideo = new GLSurfaceMock(view.getContext());
        mGlsVideo.setKeepScreenOn(true);
        // The Runnable passed to setView is what calls startRender, so renderer creation waits for
        // this surface.
        VideoRendererGui.setView(mGlsVideo, new Runnable() {
            @Override
            public void run() {
                RtcORShrink.this.startRender();
            }
        });
        this.addGuiView(mGlsVideo);
    }
    private void addGuiView(final GLSurfaceMock mGlsVideo) {
        // Posted so the surface is added on the dispatcher's thread, after RtcUtil.onResume.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.onResume();
                ((ViewGroup)view).addView(mGlsVideo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });
    }
    private void startRender() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                MediaStream remoteStream = RtcUtil.getRemoteMediaStream("v:"+streamUrl);
                // If the stream is missing or has no video tracks, no renderer is created and
                // remoteRenderObj stays null.
                if (remoteStream != null && remoteStream.videoTracks.size() > 0) {
                    // The arguments 0, 0, 100, 100 are x, y, width and height as percentages, so
                    // the renderer fills the whole surface; mirroring is off.
                    remoteRender = VideoRendererGui.create(0, 0, 100, 100,
                            RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
                    remoteRenderObj = RtcClient.createVideoRenderer(remoteStream, remoteRender);
                }
            }
        });
    }
    private void removeFrames() {
        //stop mission, release remote render.
        if (remoteRenderObj != null) {
            MediaStream remoteStream = RtcUtil.getRemoteMediaStream("v:"+streamUrl);
            if (remoteStream != null && remoteStream.videoTracks.size() > 0) {
                RtcClient.removeVideoRenderer(remoteStream, remoteRenderObj);
            }
            remoteRenderObj = null;
        }
    }
    private void removeRender(GLSurfaceMock mGlsVideo) {
        // Screen-keep-on is undone before the frames are detached and the shared renderer GUI is
        // disposed.
        mGlsVideo.setKeepScreenOn(false);
        this.removeFrames();
        remoteRender = null;
        RtcClient.disposeVideoRendererGui();
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalkORPage";
    }
}
