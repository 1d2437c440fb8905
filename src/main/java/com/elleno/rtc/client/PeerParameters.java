/*
 * A plain holder that the caller fills in. The constructor sets only the ICE servers, the video
 * switch and the video size and rate. The codec, audio-processing, fixRtcpFb and loggable fields
 * keep their Java defaults, false or null, until they are set directly.
 */
package com.elleno.rtc.client;

import org.webrtc.Loggable;

import java.util.List;

/**
 * 会话连接参数: ICE服务器, 视频尺寸与帧率, 编解码与音频处理选项
 */
public class PeerParameters {
    /** ICE服务器: {url} 或 {url, 用户名, 密码}; 为null时使用默认STUN */
    public List<String[]> iceServer;
    public boolean videoCallEnabled;
    public int videoWidth;
    public int videoHeight;
    public int videoFps;
    public boolean videoCodecHwAcceleration;
    public boolean disableBuiltInAEC;
    public boolean disableBuiltInNS;
    public boolean videoFlexfecEnabled;
    public boolean disableWebRtcAGCAndHPF;
    /** 删除SDP中的 a=rtcp-fb 行 */
    public boolean fixRtcpFb;
    public Loggable loggable;

    public PeerParameters(List<String[]> iceServer, boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps) {
        this.iceServer = iceServer;
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
    }
}
