/*
 * Small window for a multi-party meeting, attached through a WindowManager. It saves and restores
 * the pre-call audio state the same way as the one-to-one window, and closes in the same order. It
 * has no video renderer of its own: initRender only posts RtcUtil.onResume, and removeWindow just
 * detaches the view. Call sync and ack go to the multi presenter with the flag true. Connection
 * and remote-stream events advance the RtcUtil queue when there is one.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnFactoryMock;

/**
 * 多会议-缩小视图
 */
public class RtcShrinks extends TalkXnMultiplePresenter implements RtcEvent.Callback {
    //region Extras
    private int preAudioMode;
    /**
     * Restored on close and carried across restores under the keys onInit reads.
     */
    private boolean preAudioSpeaker;

    @Override
    protected void onInit(JsonModal data) {
        this.preAudioMode = data.optInt("preAudioMode");
        this.preAudioSpeaker = data.optBoolean("preAudioSpeaker");
    }

    @Override
    public String onSession() {
        return getSid();
    }
    //endregion

    //region Init
    public RtcShrinks(WindowManager window, View view, JsonModal data) {
        super.init(window, view, data);
    }

    @Override
    public boolean onVerify(String sid) {
        // A null sid never matches; otherwise the sid is compared with the presenter's session id.
        if (sid == null) return false;
        return (sid.equals(this.getSid()));
    }

    @Override
    public void onUpdate(String site, int level, boolean silent) {
        this.doUpdate(site, level, silent);
    }

    @Override
    protected boolean isCallSyn(String site) {
        // A site counts as a new call only when RtcUtil has no peer for it.
        return !RtcUtil.containsPeer(site);
    }

    @Override
    public boolean onCallSyn(String sid, String site, int tone) {
        return super.doCallSyn(sid, site, true);
    }

    @Override
    public boolean onCallAck(String sid, String site, String payload) {
        return super.doCallAck(sid, site, payload, true);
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
        /* Nil on multiple */
    }

    //region MediaStream
    @Override
    protected void onStatusOfConnected() {
        // Once connected, the queue advances with 1; a new remote stream advances it with 0.
        super.onStatusOfConnected();
        if (RtcUtil.getQueue() != null)
            RtcUtil.getQueue().next(1);
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String site) {
        super.updateStartedWindow();
        if (RtcUtil.getQueue() != null)
            RtcUtil.getQueue().next(0);
    }

    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String site) {
        super.doRemoveRemoteStream(site);
    }
    //endregion

    //region Close
    @Override
    protected void onClose() {
        // A null view means the window was already removed, so a repeat close skips the audio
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
        // No child views to dispose here, unlike the one-to-one window.
        super.window.removeView(super.view);
        super.view = null;
        super.stopCallAlert();
    }
    //endregion
    //endregion

    //region GUI
    @Override
    protected void initRender() {
        // Only resumes RtcUtil, posted through the task dispatcher; no surface is created.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.onResume();
            }
        });
    }
    //endregion

    //region Restore
    @Override
    protected void onRestore(JsonModal data) {
        // Stores the pre-call audio state for onInit on restore.
        data.put("preAudioMode", this.preAudioMode);
        data.put("preAudioSpeaker", this.preAudioSpeaker);
    }
    //endregion
}
