/*
 * Polls WebRTC statistics for peer connections and turns them into either packet-loss alarms or
 * per-stream text summaries sent through RtcUtil.callStatus. check asks one connection for a
 * legacy report; when base is positive the result drives loss counting (events -3 and -4),
 * otherwise it is formatted as text. checkAll sizes the shared info array to the peer count and
 * requests every peer. Each arriving report fills the first empty slot, and the report that fills
 * the last slot joins them all and emits event -7. The lock flag is set while a round is
 * outstanding, so overlapping checks are skipped.
 */
package com.elleno.onetalk.util;

import android.text.TextUtils;

import com.elleno.rtc.client.PeerManager;
import com.elleno.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.webrtc.PeerConnFactoryMock;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

/**
 * 获取RTC连接状态信息: 丢包率, 码率等
 */
public class RtcStats implements StatsObserver {
    /**
     * Loss divisor and switch: a positive value selects loss monitoring in onComplete, and a value
     * above 1 divides each round's loss delta; checkAll forces it to 0.
     */
    private int base = 1;
    /**
     * Counts consecutive rounds with more than 10 lost packets; on the round after it reaches 9 it
     * resets and the reconnect event -4 is sent.
     */
    private int auto = 0;
    private String peerId;
    private int range;//0:全部,1:去掉v:端
    /**
     * True while a stats request is outstanding; check and checkAll return early while it is set,
     * and it is cleared once a round's result has been handled or the request could not be
     * started.
     */
    private boolean lock;
    private boolean gatherInfo;
    /**
     * Cumulative packetsLost totals from the previous changed round, so each round reports only
     * the difference.
     */
    private long sendLost;
    private long recvLost;
    /**
     * One slot per expected report in the current round; null means still pending, and an empty
     * string marks a peer with nothing to show.
     */
    private String[] info;
    /**
     * Selects the output format: 1 uses the tab-separated legacy rows, 2 makes checkAll use the
     * standard RTCStats API, and any other value uses the line format.
     */
    private int mode;
    /**
     * Per-peer observers reused by checkAll in mode 1 and removed once their peer disappears from
     * the manager.
     */
    private HashMap<String, StatsReportObserver> reportMap = new HashMap<>();
    /**
     * Per-peer RTCStats callbacks reused by checkAll in mode 2, pruned the same way as reportMap.
     */
    private HashMap<String, RTCStatsCallback> mStatsMap = new HashMap<>();
    public RtcStats(int base) {
        this.base = base;
    }
    public RtcStats(int base,String peerId){ //单个对象
        this.base = base;
        this.peerId = peerId;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setRange(int range) {
        this.range = range;
    }

    @Override
    public void onComplete(StatsReport[] statsReports) {
        try {
            if (base > 0) {
                onLostStats(statsReports);
            } else {
                if (mode == 1) {
                    onInfoStatsV2(statsReports);//v2
                } else {
                    onInfoStats(statsReports);//v1
                }
            }
        } catch (Exception e) {
            Logger.t("RTC", "stats report error", e);
        }
    }
    /**
     * Sums packetsLost of every ssrc report into send and receive totals, choosing the side by
     * whether the report id contains "send". Only the first packetsLost value of a report is read,
     * and zero or negative values are ignored.
     */
    private void onLostStats(StatsReport[] statsReports) {
        if (gatherInfo) { //同时采集统计信息
            if (mode == 1) {
                onInfoStatsV2(statsReports);
            } else {
                onInfoStats(statsReports);
            }
        }
        long sendLost = 0;
        long recvLost = 0;
        for (StatsReport report : statsReports) {
            if ("ssrc".equals(report.type)) {
                StatsReport.Value[] values = report.values;
                for (int k = 0; k < values.length; k++) {
                    if ("packetsLost".equals(values[k].name)) {
                        long value = Long.parseLong(values[k].value);
                        if (value > 0) {
                            if (report.id.contains("send")) {
                                sendLost += value;
                            } else {
                                recvLost += value;
                            }
                        }
                        break;
                    }
                }
            }
        }
        // Unchanged totals mean no new loss: the streak counter resets and no event is sent.
        if (sendLost == this.sendLost && recvLost == this.recvLost) {
            if (auto > 0) auto = 0;
            lock = false;
            return;
        }
        long sendDiff = sendLost - this.sendLost;
        long recvDiff = recvLost - this.recvLost;
        Logger.t("RTC", String.format("sendLost: %d, recvLost: %d", sendDiff, recvDiff), Logger.LEVEL_WARN);
        // Example with base 2: deltas of 14 and 8 become 7 and 4, a sum of 11, which counts toward
        // the reconnect streak.
        if (base > 1) {
            sendDiff = sendDiff / base;
            recvDiff = recvDiff / base;
        }
        // At least one positive delta and more than 2 lost in total send event -3; a round with
        // only 1 or 2 lost packets is treated as no loss and resets the streak.
        if ((sendDiff > 0 || recvDiff > 0) && sendDiff + recvDiff > 2) {
            //丢包条件, 发送或接收丢包:sendLost,recvLost
            //call(-3), 联系异常
            int event = -3;
            // More than 10 lost in a round extends the streak; with auto already at 9 this is the
            // tenth such round in a row, so it resets and upgrades the event to -4. A round with 3
            // to 10 lost breaks the streak.
            if (sendDiff + recvDiff > 10) {
                //超过10个丢包, 连续10次则重连
                if (auto == 9) {
                    auto = 0;
                    event = -4; //重连
                } else {
                    auto += 1;
                }
            } else if (auto > 0) {
                auto = 0;
            }
            RtcUtil.callStatus(event, peerId);
        } else if (auto > 0) {
            auto = 0;
        }
        // Totals are saved only after a change, so the next round's delta is measured from here.
        this.sendLost = sendLost;
        this.recvLost = recvLost;
        lock = false;
    }
    /**
     * Missing or empty values read as -1, which the loss and rate helpers treat as absent and the
     * resolution text prints as is.
     */
    private long getLong(HashMap<String, String> map, String key) {
        String val = map.get(key);
        return val == null || val.length() == 0 ? -1 : Long.parseLong(val);
    }
    /**
     * Loss percentage against sent or received packets, e.g. 5 lost of 200 gives "L: 2.5%"; a
     * missing or non-positive value on either side gives 0.0%.
     */
    private String calcLost(HashMap<String, String> map, boolean send) {
        long lost = getLong(map, "packetsLost");
        long count = getLong(map, send ? "packetsSent" : "packetsReceived");
        return lost <= 0 || count <= 0 ? "L: 0.0%" :
                String.format("L: %.1f%%", 100.0 * lost / count);
    }
    /**
     * Byte total for the direction, formatted by AssistUtil.toByteUnit with the given pattern; a
     * missing or zero value gives "F: 0.0B".
     */
    private String calcRate(HashMap<String, String> map, boolean send) {
        long val = getLong(map, send ? "bytesSent" : "bytesReceived");
        return val <= 0 ? "F: 0.0B" : AssistUtil.toByteUnit("F: %.1f%s", val);
    }
    private void onInfoStatsV2(StatsReport[] statsReports) {
        // Without a peer id, each row's peer is looked up from the stream's googTrackId.
        onInfoStatsV2(statsReports, null);
    }
    /**
     * Builds one tab-separated row per ssrc report into the first empty info slot. count is the
     * number of filled slots plus that first empty one, so it equals info.length only when this
     * report fills the last pending slot. E.g. with 3 slots [x, null, null] count is 2 and the
     * round keeps waiting, while [x, y, null] gives 3 and the joined rows go out as event -7.
     * Synchronized because the per-peer observers share info.
     */
    private synchronized void onInfoStatsV2(StatsReport[] statsReports, String peerId) {
        //每个对象一次构造
        //字段:用户-端,方向,媒体,分辨/编码,流量,丢包,音量
        if (info == null) info = new String[1];
        int count = 0, index = -1;
        for (int k = 0; k < info.length; k++) {
            if (info[k] == null) {
                if (index == -1) {
                    count += 1;
                    index = k;
                }
            } else {
                count += 1;
            }
        }
        HashMap<String, String> dataMap = new HashMap<>();
        StringBuilder data = new StringBuilder();
        for (StatsReport report : statsReports) {
            if ("ssrc".equals(report.type)) {
                dataMap.clear();
                boolean send = report.id.contains("send");//true:上传数据
                StatsReport.Value[] values = report.values;
                for (int k = 0; k < values.length; k++) {
                    dataMap.put(values[k].name, values[k].value);
                }
                if (peerId != null) {
                    data.append(peerId);
                } else {
                    data.append(RtcUtil.getPeerIdByTrackId(dataMap.get("googTrackId")));
                }
                data.append("\t").append(send);
                String mediaType = dataMap.get("mediaType");
                data.append("\t").append(mediaType);
                if (TextUtils.equals(mediaType, "video")) {
                    long w = getLong(dataMap, send ? "googFrameWidthSent" : "googFrameWidthReceived");
                    long h = getLong(dataMap, send ? "googFrameHeightSent" : "googFrameHeightReceived");
                    data.append("\t").append(String.format("%d*%d", w, h));
                } else {
                    data.append("\t").append(dataMap.get("googCodecName"));
                }
                //bytesSent/Received
                long val = getLong(dataMap, send ? "bytesSent" : "bytesReceived");
                // Bytes divided by 1024, e.g. 2048 prints 2.00.
                data.append("\t").append(String.format("%.2f", val / 1024.0));//KB
                //丢包:packetsReceived  packetsSent packetsLost
                val = getLong(dataMap, "packetsLost");
                long num = getLong(dataMap, send ? "packetsSent" : "packetsReceived");
                // E.g. 3 lost of 600 packets prints 0.5%.
                if (val > 0 && num > 0) {
                    data.append("\t").append(String.format("%.1f%%", 100.0 * val / num));
                } else {
                    data.append("\t").append("0.0%");
                }
                if (TextUtils.equals(mediaType, "audio")) {
                    //audioInputLevel   audioOutputLevel
                    if (dataMap.containsKey(send ? "audioInputLevel" : "audioOutputLevel")) {
                        String key = send ? "audioInputLevel" : "audioOutputLevel";
                        // Scales the 16-bit level with integer math, e.g. 16384 gives 1638400 /
                        // 32767 = 50.
                        int level = Integer.parseInt(dataMap.get(key)) * 100 / 32767; //[0,100]
                        data.append("\t").append(level);
                    } else {
                        data.append("\t").append("0");
                    }
                } else {
                    data.append("\t").append("0");
                }
                // Each row ends with a tab, so slots are concatenated below without any added
                // separator.
                data.append("\t");
            }
        }
        // When no slot is free, index stays -1 and this row is dropped.
        if (index >= 0 && index < info.length) {
            info[index] = data.toString();
        }
        if (count != info.length) {
            return;
        }
        data.setLength(0);
        for (int k = 0; k < info.length; k++) {
            data.append(info[k]);
        }
        RtcUtil.callStatus(-7, data.toString());
        lock = false;
    }
    /**
     * Line format used by check and by checkAll outside modes 1 and 2: one line per ssrc report,
     * such as ">> V: 640*480/30, L: 2.5%, F: ..." for sent video or "<< A, ..." for received
     * audio. Lines go into the first empty info slot, with the same completion count as
     * onInfoStatsV2.
     */
    private synchronized void onInfoStats(StatsReport[] statsReports) {//分为上传下载两部分
        //每个对象一次构造
        //字段:方向,分辨/音频,丢包,流量
        if (info == null) info = new String[1];
        int count = 0, index = -1;
        for (int k = 0; k < info.length; k++) {
            if (info[k] == null) {
                if (index == -1) {
                    count += 1;
                    index = k;
                }
            } else {
                count += 1;
            }
        }
        HashMap<String, String> dataMap = new HashMap<>();
        StringBuilder data = new StringBuilder();
        for (StatsReport report : statsReports) {
            if ("ssrc".equals(report.type)) {
                dataMap.clear();
                boolean send = report.id.contains("send");//true:上传数据
                StatsReport.Value[] values = report.values;
                for (int k = 0; k < values.length; k++) {
                    dataMap.put(values[k].name, values[k].value);
                }
                data.append("\n").append(send ? ">>" : "<<");
                String type = dataMap.get("mediaType");
                data.append(" ");
                if ("video".equals(type)) {
                    data.append(calcVideo(dataMap, send));
                } else {
                    data.append("A");
                }
                data.append(", ").append(calcLost(dataMap, send));
                data.append(", ").append(calcRate(dataMap, send));
            }
        }
        if (index >= 0 && index < info.length) {
            info[index] = data.toString();
        } else {
            // With no free slot, the lines are only logged, tagged [?].
            data.insert(0, "[?] ");
            Logger.t("RTC", data.toString(), Logger.LEVEL_INFO);
        }
        // On completion, each slot is numbered from 1 on its own line, then logged and emitted as
        // event -7.
        if (count == info.length) {
            data.setLength(0);
            for (int k = 0; k < info.length; k++) {
                if (k > 0) data.append("\n");
                data.append("[").append(k + 1).append("] ").append(info[k]);
            }
            Logger.t("RTC", data.toString(), Logger.LEVEL_INFO);
            RtcUtil.callStatus(-7, data.toString());
            lock = false;
        }
    }
    /**
     * Missing width, height or frame rate print as -1.
     */
    private String calcVideo(HashMap<String, String> dataMap, boolean send) {
        long frameW = getLong(dataMap, send ? "googFrameWidthSent" : "googFrameWidthReceived");
        long frameH = getLong(dataMap, send ? "googFrameHeightSent" : "googFrameHeightReceived");
        long rate = getLong(dataMap, send ? "googFrameRateSent" : "googFrameRateReceived");
        return String.format("V: %d*%d/%d", frameW, frameH, rate);
    }

    public boolean isLock() {
        return lock;
    }
    public long getSendLost() {
        return sendLost;
    }
    public void setSendLost(long sendLost) {
        this.sendLost = sendLost;
    }
    public long getRecvLost() {
        return recvLost;
    }
    public void setRecvLost(long recvLost) {
        this.recvLost = recvLost;
    }

    public boolean isGatherInfo() {
        return gatherInfo;
    }

    public void setGatherInfo(boolean gatherInfo) {
        this.gatherInfo = gatherInfo;
    }

    /**
     * Requests one legacy report for peerId, or for the manager's default connection when peerId
     * is null. A missing connection returns without locking, and a request that cannot be started
     * releases the lock at once.
     */
    public void check(PeerManager manager) {
       if(lock){
           return;
       }
       PeerConnection peerConn;
       if(peerId==null){
           peerConn = manager.getPeerConnection();
       }else{
           peerConn = manager.getPeerConnection(peerId);
       }
        if (peerConn == null) return;
        lock = true;
        if (gatherInfo) {
            // A single slot lets the info path emit as soon as this one report arrives.
            info = new String[1];
        }
        if (!PeerConnFactoryMock.getStats(peerConn, this, null)) {
            Logger.t("RTC", "check peer stats error", Logger.LEVEL_WARN);
            lock = false;
        }
    }
    public void checkAll(PeerManager manager) {
        if (lock) return;
        if (!gatherInfo) return;
        // Forcing base to 0 makes onComplete take the info path; it is not restored, so later
        // check calls on this object also format text instead of counting loss.
        if (base > 0) base = 0;//临时使用base决定作用模式
        Set<String> keys = manager.getAllPeers();
        // Works on a copy so filtering "v:" peers leaves keys intact; keys is still used below to
        // prune the caches.
        Set<String> allIds = new HashSet<>(keys.size());
        allIds.addAll(keys);
        if (range == 1) {
            //去掉v:端
            Iterator<String> iter = allIds.iterator();
            while (iter.hasNext()) {
                if (iter.next().startsWith("v:")) {
                    iter.remove();
                }
            }
        }
        // With no peers, an empty report is emitted right away and the lock is never taken.
        if (allIds.isEmpty()) {
            RtcUtil.callStatus(-7, "");
            return;
        }
        lock = true;
        int index = 0;
        int total = 0;
        int held = -1;
        Iterator<String> iter = null;
        String[] arr = new String[allIds.size()];
        allIds.toArray(arr);
        // One slot per peer, so the round completes after as many reports as there are peers.
        info = new String[arr.length];
        for (; index < arr.length; index++) {
            PeerConnection peerConn = manager.getPeerConnection(arr[index]);
            if (peerConn != null) {
                // Mode 2 reuses one RTCStatsCallback per peer and counts the request as issued
                // without checking a result.
                if (this.mode == 2) {
                    RTCStatsCallback callBack;
                    String peerId = arr[index];
                    if (mStatsMap.containsKey(arr[index])) {
                        callBack = mStatsMap.get(peerId);
                    } else {
                        callBack = new RTCStatsCallback(peerId);
                        mStatsMap.put(peerId, callBack);
                    }
                    PeerConnFactoryMock.getStats(peerConn, callBack);
                    total += 1;
                    continue;
                }
                StatsReportObserver observer = null;
                // Mode 1 reuses a per-peer observer so each row is labelled with its peer; other
                // modes use this object as the observer.
                if (this.mode == 1) {
                    if (reportMap.containsKey(arr[index])) {
                        observer = reportMap.get(arr[index]);
                    }
                    if (observer == null) {
                        observer = new StatsReportObserver(arr[index]);
                        reportMap.put(arr[index],observer);
                    }
                }
                if (PeerConnFactoryMock.getStats(peerConn, this.mode == 1 ? observer : this, null)) {
                    total += 1;
                    continue;
                }
            }
            // "" marks a failed peer as reported so the round can still complete; the formatters
            // skip it. The first failed slot is held empty until every request has been issued.
            if (held == -1) {
                held = index;
            } else {
                info[index] = "";
            }
            Logger.t("RTC", "check peer stats error: " + arr[index], Logger.LEVEL_WARN);
        }
        // The held slot is filled by an empty report through the same path as the callbacks, so
        // whichever report fills the last slot completes the round.
        if (total > 0 && held >= 0) {
            if (this.mode == 2) {
                // A null report yields an empty slot, which the mode 2 final join skips.
                new RTCStatsCallback(arr[held]).onStatsDelivered(null);
            } else if (this.mode == 1) {
                onInfoStatsV2(new StatsReport[0], arr[held]);
            } else {
                onInfoStats(new StatsReport[0]);
            }
        }
        // Drops cached observers for peers the manager no longer knows, checked against the
        // unfiltered key set.
        if (this.mode == 1) {
            iter = reportMap.keySet().iterator();
        } else if (this.mode == 2) {
            iter = mStatsMap.keySet().iterator();
        }
        if (iter != null) {
            while (iter.hasNext()) {
                String peerId = iter.next();
                if (!keys.contains(peerId)) {
                    // 移除已不存在的peer
                    iter.remove();
                }
            }
        }
        // If nothing could be requested, the round ends here with an empty report and the lock
        // released; the held slot is not filled in this case.
        if (total == 0) {
            RtcUtil.callStatus(-7, "");
            lock = false;
            return;
        }
    }
    /**
     * mode 2: 通过RTCStats采集单个PeerConnection的数据
     */
    private class RTCStatsCallback implements RTCStatsCollectorCallback {
        /**
         * Peer id whose connection this callback reads; rows for peers starting with "p:" are
         * flagged in column 1.
         */
        private String peer;//peerId

        public RTCStatsCallback(String peer) {
            this.peer = peer;
        }

        @Override
        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
            // Locks the outer object so the slot search and fill cannot interleave with other
            // callbacks or the synchronized formatters.
            synchronized (RtcStats.this) {
            if(info==null){
                info = new String[1];
            }
            // Same slot accounting as onInfoStatsV2: size counts the filled slots plus the first
            // empty one.
            int size = 0, index = -1;
            for (int k = 0; k < info.length; k++) {
                if (info[k] == null) {
                    if (index == -1) {
                        size += 1;
                        index = k;
                    }
                } else {
                    size += 1;
                }
            }
            // data:HashMap(kind)
            Map<String, Object[]> rows = new HashMap<>();
            // A null report, as passed by checkAll for a held slot, is treated as empty and
            // produces an empty slot.
            Map<String, RTCStats> statsMap = rtcStatsReport == null ? new HashMap<String, RTCStats>() : rtcStatsReport.getStatsMap();
            for (String name : statsMap.keySet()) {
                RTCStats stats = statsMap.get(name);
                String rtcType = stats.getType();
                if (TextUtils.equals(rtcType, "media-source")) {
                    //----MediaSource
                    String kind = getString(stats, "kind");
                    Object[] info = getArray(rows, kind);//audio,video
                    if (TextUtils.equals(kind, "audio")) {
                        // audioLevel is a fraction, e.g. 0.42 prints 42.
                        String level = String.format("%.0f", 100 * getDouble(stats, "audioLevel"));
                        setData(info, 6, level);
                    } else if (TextUtils.equals(kind, "video")) {
                        String resolution = String.format("%d*%d", getInt(stats, "width"), getInt(stats, "height"));
                        setData(info, 3, resolution);
                    }
                } else if (TextUtils.equals(rtcType, "outbound-rtp")) {
                    String kind = getString(stats, "kind");//注意id,kind,mediaType
                    Object[] info = getArray(rows, kind);//audio,video
                    // Column 4 accumulates bytes and column 5 holds a "lost,count" pair. E.g. 1000
                    // packets sent and 500 received, with 10 lost in remote-inbound and 5 in
                    // inbound entries, give "15,1500", later shown as 1.0%.
                    setData(info, 4, getByte(stats, info[4], "bytesSent"));
                    String frames = getLost(stats, info[5], false, "packetsSent");
                    setData(info, 5, frames);
                    if (TextUtils.equals(kind, "audio")) {
                        String codecId = getString(stats, "codecId");
                        String codecName = "";
                        if (!TextUtils.isEmpty(codecId)) {
                            // The codec is a separate stats entry found through codecId; a
                            // mimeType such as audio/opus is cut to opus.
                            RTCStats codecStats = statsMap.get(codecId);
                            codecName = getString(codecStats, "mimeType");
                            if (codecName.startsWith("audio/")) {
                                codecName = codecName.substring(6);
                            }
                        }
                        setData(info, 3, codecName);//mimeType:audio/opus
                    }
                } else if (TextUtils.equals(rtcType, "remote-inbound-rtp")) {
                    String kind = getString(stats, "kind");//注意id,kind,mediaType
                    Object[] info = getArray(rows, kind);//audio,video
                    // Remote-inbound entries describe the far side's reception of our sent stream,
                    // so only their loss is added.
                    String frames = getLost(stats, info[5], true, "packetsLost");
                    setData(info, 5, frames);
                } else if (TextUtils.equals(rtcType, "inbound-rtp")) {
                    String kind = getString(stats, "kind");//注意id,kind,mediaType
                    Object[] info = getArray(rows, kind);//audio,video
                    setData(info, 4, getByte(stats, info[4], "bytesReceived"));
                    String frames = getLost(stats, info[5], false, "packetsReceived");
                    setData(info, 5, frames);
                    // Received entries add to both the count half and the loss half of the pair.
                    setData(info, 5, getLost(stats, info[5], true, "packetsLost"));
                    if (TextUtils.equals(kind, "audio")) {
                        String level = String.format("%.0f", 100 * getDouble(stats, "audioLevel"));
                        setData(info, 6, level);
                        String codecId = getString(stats, "codecId");
                        String codecName = "";
                        if (!TextUtils.isEmpty(codecId)) {
                            RTCStats codecStats = statsMap.get(codecId);
                            codecName = getString(codecStats, "mimeType");
                            if (codecName.startsWith("audio/")) {
                                codecName = codecName.substring(6);
                            }
                        }
                        setData(info, 3, codecName);//mimeType:audio/opus
                    } else if (TextUtils.equals(kind, "video")) {
                        // For video, both media-source and inbound entries write column 3, so
                        // whichever the map yields last is kept.
                        String resolution = String.format("%d*%d", getInt(stats, "frameWidth"), getInt(stats, "frameHeight"));
                        setData(info, 3, resolution);
                    }
                }
            }
            // Rows are tab-joined into this peer's slot; an empty row map gives an empty string.
            if (index >= 0 && index < info.length) {
                StringBuilder data = new StringBuilder();
                for (Object[] info : rows.values()) {
                    if (data.length() > 0) data.append("\t");
                    data.append(formatData(info));
                }
                RtcStats.this.info[index] = data.toString();
            }
            // When this report filled the last pending slot, the non-empty slots are joined with
            // tabs, emitted as event -7 and the lock is released.
            if (size == info.length) {
                StringBuilder data = new StringBuilder();
                for (int k = 0; k < info.length; k++) {
                    if (!TextUtils.isEmpty(RtcStats.this.info[k])) {
                        if (data.length() > 0) data.append("\t");
                        data.append(RtcStats.this.info[k]);
                    }
                }
                RtcUtil.callStatus(-7, data.toString());
                lock = false;
            }
            }
        }
        /**
         * Turns the accumulated byte and loss columns into display text and sets unset columns to
         * empty strings before tab-joining; it writes into the row array itself.
         */
        private String formatData(Object[] info) {
            info[4] = formatByte(info[4]);
            info[5] = formatLost(info[5]);
            for (int k = 0; k < info.length; k++) {
                if (info[k] == null) info[k] = "";
            }
            return TextUtils.join("\t", info);
        }
        /**
         * Parses the "lost,count" pair; a missing pair or a non-positive half gives 0.0%.
         */
        private String formatLost(Object info) {
            String str = String.valueOf(info == null ? "0,0" : info);
            String[] pairs = str.split(",");
            Long packetsLost = Long.valueOf(pairs[0]);
            Long packetsRecv = Long.valueOf(pairs[1]);
            if (packetsLost <= 0 || packetsRecv <= 0) {
                return "0.0%";
            } else {
                return String.format("%.1f%%", 100 * packetsLost.doubleValue() / packetsRecv);
            }
        }
        /**
         * Adds one stats value to the lost half (lost true) or the count half of the pair; a
         * missing value adds 0.
         */
        private String getLost(RTCStats stats, Object info, boolean lost, String key) {
            String str = String.valueOf(info == null ? "0,0" : info);
            String[] rows = str.split(",");
            int index = lost ? 0 : 1;//lost,count
            long value = Long.valueOf(rows[index]);
            rows[index] = String.valueOf(value + getLong(stats, key));
            return TextUtils.join(",", rows);
        }
        /**
         * Byte total in KB with two decimals, e.g. 3072 gives 3.00.
         */
        private String formatByte(Object info) {
            String str = String.valueOf(info == null ? 0 : info);
            Long bytes = Long.valueOf(str);
            return String.format("%.2f", bytes / 1024d);
        }
        /**
         * Adds the stat to the running byte total kept in the row.
         */
        private long getByte(RTCStats stats, Object info, String key) {
            String str = String.valueOf(info == null ? 0 : info);
            Long bytes = Long.valueOf(str);
            return getLong(stats, key) + bytes;
        }
        private void setData(Object[] info, int i, Object s) {
            info[i] = s;
        }
        /**
         * Creates a row the first time a kind is seen, so all entries of that kind share it.
         */
        private Object[] getArray(Map<String, Object[]> map, String kind) {
            Object[] info;
            if (map.containsKey(kind)) {
                info = map.get(kind);
            } else {
                info = createArray(peer.startsWith("p:"), kind);
                map.put(kind, info);
            }
            return info;
        }
        private Object[] createArray(boolean prod, String kind) {
            // [0] 端
            // [1] 是否p:端
            // [2] 类型      audio/video
            // [3] 分辨率/编码
            // [4] 流量
            // [5] 丢包率
            // [6] 声音响度
            Object[] info = new Object[7];
            info[0] = peer;
            info[1] = prod;
            info[2] = kind;
            // Volume shows 0 when no level is reported.
            info[6] = 0;
            return info;
        }
        private double getDouble(RTCStats stats, String key) {
            String str = getString(stats, key);
            return TextUtils.isEmpty(str) ? 0 : Double.parseDouble(str);
        }
        private int getInt(RTCStats stats, String key) {
            String str = getString(stats, key);
            return TextUtils.isEmpty(str) ? 0 : Integer.parseInt(str);
        }
        /**
         * Unlike the outer getLong, a missing or empty value reads as 0 here, so sums are
         * unaffected.
         */
        private long getLong(RTCStats stats, String key) {
            String str = getString(stats, key);
            return TextUtils.isEmpty(str) ? 0 : Long.parseLong(str);
        }
        private String getString(RTCStats stats, String key) {
            return getString(stats, key, "");
        }
        /**
         * Returns def when the member is absent; present values, numbers included, are read as
         * their String.valueOf text and parsed by the callers.
         */
        private String getString(RTCStats stats, String key, String def) {
            Map<String, Object> members = stats.getMembers();
            return members.containsKey(key) ? String.valueOf(members.get(key)) : def;
        }
    }
    /**
     * Legacy observer bound to one peer, so onInfoStatsV2 labels its rows with that peer instead
     * of looking it up by track id.
     */
    private class StatsReportObserver implements StatsObserver {
        private String peer; //peerId

        public StatsReportObserver(String peerId) {
            this.peer = peerId;
        }

        @Override
        public void onComplete(StatsReport[] statsReports) {
            onInfoStatsV2(statsReports, peer);
        }
    }
}
