/*
 * Drives a multi-stream call that keeps a roster of remote participants and a grid of their pids.
 * updateRoster parses stream status text into TalkInfo entries and treats talkInfos[0] as the
 * local user. updateGrid then builds the pid layout from entries 1 onward. When that layout
 * changes, it is published through the app-shared "payload" slot and rtcThird.callAck("cmd",
 * "layout"). onInitRender runs the same grid pass at startup.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.Arrays;

import org.webrtc.MediaStream;

/** 多流通话协调器 */
public class RtcXYShrinks extends TalkXnMultipl3Presenter implements RtcEvent.Callback {
    /** 构造函数 */
    public RtcXYShrinks(WindowManager windowManager, View first, RtcThird rtc, JsonModal talk) {
        init(windowManager, first, talk); this.rtcThird = rtc;
    }
    @Override protected String getThirdPage() {
        return "AuxiTalksXYPage";
    }

    //---- implements RtcEvent.Callback ----
    /** 获取视频会话标识 */
    @Override
    public String onSession() {
        return getSid();
    }
    /** 检证视频会话是否正确 */
    @Override
    public boolean onVerify(String sid) {
        return sid != null && sid.equals(getSid());
    }
    /** 更新视频通话对象 */
    @Override
    public void onUpdate(String orign, int type, boolean force) {
        doUpdate(orign, type, force);
    }
    /** 视频通话请求(发送方) */
    @Override
    public boolean onCallSyn(String callsid, String orign, int type) {
        // Passes false as the last flag, where RtcTXShrinks passes true.
        return doCallSyn(callsid, orign, false);
    }
    /** 视频通话响应(接收方) */
    @Override
    public boolean onCallAck(String orign, String callby, String talks) {
        return doCallAck(orign, callby, talks, false);
    }
    /** 视频通话丢弃 */
    @Override
    public void onCallOut(String reason, String status) {
        doCallOut(reason, status);
    }
    /** 呼叫状态改变 */
    @Override public void onCallStatus(int status, String cause) {
        doCallStatus(status, cause);
    }
    @Override
    public void onLocalStream(MediaStream localStream) {
    }
    public void onLocalStream() {
    }
    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String orign) {
    }
    /** 根据流状态更新花名列表 */
    @Override protected void onStatusOfStream(String status) {
        updateRoster(status);
    }
    @Override protected void onStatusOfOthers(int action, String payload) {
        // Only action 1003 is handled; the payload argument is unused, and the data comes from the
        // app-shared "payload" slot instead.
        if (action == 1003) {
            updateRoster((JsonModal) CoreActivity.getAppShared("payload", true));
        }
    }
    /** 将远端媒体流加入合适的窗口中 */
    public void onAddRemoteStream(String orign) {
        updateStartedWindow();
    }
    /** 更新花名列表(每条记录占4项，以制表符分隔) */
    private void updateRoster(final String status) {
        // The first talk entry is the local user; its uid filters the user's own records out and
        // seeds each new subsid.
        final String uid = this.talkInfos.get(0).uid;
        String[] items = status.split("\t");
        // i points at the pid of each record, so i-3, i-2 and i-1 hold num, name and uid, and a
        // trailing incomplete record is skipped; for "7\tAnn\tu1\t3\t8\tBob\tu2\t5" with local uid
        // u1, i=3 skips Ann and i=7 adds or updates num 8 with uid u2 and pid 5.
        int i = 3;
        while (i < items.length) {
            if (!uid.equals(items[i - 1])) {
                // Participants are matched by num; a known one has only its uid refreshed and
                // keeps its name, subsid and audio flag.
                TalkInfo talk = getRemoteTalkByNum(items[i - 3]);
                if (talk == null) {
                    Logger.t("RtcThird", "new roster user: " + items[i - 1], Logger.LEVEL_INFO);
                    talk = new TalkInfo();
                    talk.num = items[i - 3]; talk.name = items[i - 2]; talk.uid = items[i - 1];
                    talk.subsid = genSub(items[i - 1], uid);
                    talk.audio = isAudioTalk(talk.subsid);
                    this.talkInfos.add(talk);
                } else {
                    talk.uid = items[i - 1];
                }
                // Integer.parseInt throws NumberFormatException on a non-numeric pid, which aborts
                // the rest of the roster and the grid update.
                talk.pid = Integer.parseInt(items[i - 0]);
                Logger.t("RtcThird", "roster [" + talk.pid + "] " + talk.name + " " + talk.num, Logger.LEVEL_INFO);
            }
            i += 4;
        }
        updateGrid();
    }
    /** 更新花名列表 */
    private void updateRoster(final JsonModal data) {
        if (data == null || data.length() == 0) { return; }
    }
    /** 更新布局信息 */
    private void updateGrid() {
        // talkGrid starts as zeros of gridCount length, so the first call publishes only if some
        // pid is non-zero.
        if (this.talkGrid == null) { this.talkGrid = new int[this.gridCount]; }
        int[] pids = new int[this.gridCount];
        String[] names = new String[this.gridCount];
        // Slot i-1 receives talk entry i, which skips the local user; unfilled slots keep pid 0,
        // so with gridCount 4 and three talks pids becomes [p1, p2, 0, 0].
        int grids = Math.min(this.gridCount, this.talkInfos.size());
        for (int i = 1; i < grids; i += 1) {
            TalkInfo talk = this.talkInfos.get(i);
            pids[i - 1] = talk.pid;
            names[i - 1] = talk.name;
        }
        Logger.t("RtcThird", "layout user: " + Arrays.toString(names) + " / " + Arrays.toString(pids));
        // Publishing happens only on a change, so repeated status updates with the same layout
        // send no command.
        if (!Arrays.equals(pids, this.talkGrid)) {
            this.talkGrid = pids; CoreActivity.setAppShared("payload", this.talkGrid);
            rtcThird.callAck("cmd", "layout");
        }
    }
    /** 从窗口中移走远端媒体流 */
    public void onRemoveRemoteStream(String orign) {
        doRemoveRemoteStream(orign);
    }
    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String orign) {
    }
    @Override protected void onInitRender() {
        updateGrid();
    }
    /**
     * gridCount sets the length of both pid arrays; talkGrid stays null until the first
     * updateGrid.
     */
    private int gridCount = 4; private int[] talkGrid = null;
}
