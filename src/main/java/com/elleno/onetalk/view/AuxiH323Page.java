/*
 * Connects the camera, microphone, speaker and two SurfaceViewRenderer views to other processes
 * through file paths, with an optional UDP channel that carries JSON control packets. onLoad turns
 * the plugin parameters into paths and formats, and initView builds the two renderers. onShow then
 * picks one of two modes. When the signal flag is set, request nodes read framed packets from a
 * .req path and reply on the matching .res path. Otherwise, streaming nodes copy raw PCM or I420
 * data between devices and files. Each device writes to ring buffers and flags that a worker
 * thread polls, and destroy must run to stop devices, close nodes and restore audio state.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.view.tv.PlusAlertDialog;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskCallRef;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.JniCommon;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.audio.WebRtcAudioRecord;
import org.webrtc.audio.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioEffects;

/** 插件应用 */
public class AuxiH323Page implements AuxiPort, AuxiPost, CoreFree, OnShowEvent {
    /** 控制模块 */
    public static class ControlNode {
        /**
         * Shared control channel used by onShow, destroy and AlertControl. Nothing in this class
         * assigns it, and onShow and destroy check it for null before swapping its callback.
         */
        public static ControlNode INSTANCE;

        /**
         * Set by closeNode. The receive loop checks it right after each blocking receive, so a
         * datagram that arrives after closing is dropped instead of dispatched.
         */
        boolean close;
        /**
         * The socket and one reusable 65534-byte receive packet are created on the worker thread
         * in startNode. All three fields are cleared when that thread exits.
         */
        DatagramSocket server;
        DatagramPacket pack;
        byte[] data;

        /**
         * Non-null only while the receive thread runs, because the thread nulls it itself on exit.
         * isOpen reports on this field.
         */
        Thread taskThread;

        /**
         * localAddr is a bind spec, either "port" or "host:port" (see createDatagram). remoteAddr
         * is "host:port". If remoteAddr has no colon, sendPack targets the local host and parses
         * the whole string as the port.
         */
        String localAddr;
        String remoteAddr;
        /**
         * When set, this callback gets every parsed packet instead of the web page. onShow
         * installs an AlertControl here, and destroy puts the earlier value back.
         */
        public ControlCallback callback;

        /**
         * Only stores the addresses. No socket exists until start() runs the static startNode.
         */
        public ControlNode(String addr, String remote) {
            this.localAddr = addr;
            this.remoteAddr = remote;
        }

        //接到控制包
        public void handlePack(JsonModal info) {
            // A registered callback takes precedence, and the JavaScript path is then skipped
            // entirely.
            if(callback != null) {
                callback.handlePack(info);
                return;
            }
            // With no callback, the packet becomes a call to _control_packet with the JSON text
            // inlined as the argument. If there is no activity, layout or web view, the packet is
            // silently dropped.
            CoreActivity main = CoreActivity.getActivity(-1);
            if(main == null || main.baseLayout == null) return;
            WebCoreView view = main.baseLayout.getWebParent();
            if(view == null) return;
            String js = String.format("_control_packet(%s)", info);
            view.postJavascript(js);
        }

        //发送控制包
        public boolean sendPack(JsonModal info) {
            // Fails at once if there is no peer, or if the receive thread has not created the
            // socket yet or has already closed it. Sending uses the same bound socket, so packets
            // go out from the listening port.
            if(this.remoteAddr == null) return false;
            if(this.server == null) return false;
            // 准备数据
            try {
                // The JSON is converted to its generic form and encoded with the platform default
                // charset.
                byte[] data = info.toGeneric().toString().getBytes();
                int iPort = this.remoteAddr.indexOf(':');
                InetAddress addr = (iPort == -1) ? InetAddress.getLocalHost()
                        : InetAddress.getByName(this.remoteAddr.substring(0, iPort));

                int port = Integer.parseInt(this.remoteAddr.substring(iPort + 1));
                DatagramPacket pack = new DatagramPacket(data, data.length, addr, port);
                this.server.send(pack);
            }
            catch (Exception e) {
                // Resolve, parse and send failures are all logged and reported as false.
                Logger.t("UDP", "send error", e);
                return false;
            }
            return true;
        }

        /**
         * Wraps a bare command as a JSON object with key "user-command". AlertControl sends Y, N,
         * H and free text this way.
         */
        public boolean sendPack(String cmd) {
            JsonModal info = new JsonModal(false);
            info.put("user-command", cmd);
            return this.sendPack(info);
        }

        /**
         * Queues sendPack through TaskDispatcher by method name and parameter types. Renaming
         * sendPack or changing its JsonModal parameter would break this lookup.
         */
        public void asyncSendPack(JsonModal info) {
            TaskDispatcher.pushReflex(this, "sendPack",
                    new Class[]{JsonModal.class}, new Object[] {info});
        }

        /**
         * Same as above, but bound to the String overload of sendPack.
         */
        public void asyncSendPack(String cmd) {
            TaskDispatcher.pushReflex(this, "sendPack",
                    new Class[]{String.class}, new Object[] {cmd});
        }

        /**
         * True from startNode until the receive thread finishes its cleanup.
         */
        public boolean isOpen() {
            return taskThread != null;
        }
        /**
         * start and close delegate to the static startNode/closeNode overloads, which own the
         * thread and the socket.
         */
        public void start() {
            startNode(this);
        }
        public void close() {
            closeNode(this);
        }
    }
    /**
     * Alternative receiver for control packets. handlePack is called on the UDP receive thread,
     * not the UI thread.
     */
    public interface ControlCallback {
        void handlePack(JsonModal info);
    }

    /** 请求检测回调 */
    public interface RequestCallback {
        /**
         * Called on the request-reading thread after a start command succeeds or a stop command
         * arrives. For video, the boolean is true when the response file name contains "ext".
         */
        void onAudioPlayout();
        void onAudioRecording();
        void onAudioClose();
        void onVideoPlayout(boolean ext);
        void onVideoRecording();
        void onVideoClose(boolean ext);
    }

    /**
     * Reply side of a request pair: the .res path, the stream once it is open, and the thread that
     * opened it and keeps it open.
     */
    static class ResponseNode {
        String tag;
        String file;

        /**
         * Opened by the response thread. Request handlers write every reply here and, through
         * waitResp, give it up to about 1.5 s to appear.
         */
        FileOutputStream pos;
        Thread pushThread;
    }
    /**
     * Request side. A worker thread reads framed packets from the .req path into ringBuf and calls
     * handleData once per complete packet.
     */
    static class RequestNode {
        String tag;
        String file;

        RequestCallback callback;
        /**
         * Set by closeNode and checked by the read loops between reads.
         */
        boolean close;
        Thread fifoThread;
        FileInputStream fis;
        ResponseNode resp;

        /**
         * Largest packet the reader accepts, header included. It starts at 8192, and init()
         * resizes it to one device block plus 12.
         */
        int block;
        /**
         * Despite the name, this is used linearly. Every packet is read starting at index 0, and
         * ringRead stays 0 in this code, so the 12-byte header is always at the front and replies
         * rewrite it in place.
         */
        byte[] ringBuf; // 请求包(开始12个字节保留给应答包)
        /**
         * Length of the packet currently held. readFifo sets it, and handleData resets it to 0 so
         * the next packet is read from the front.
         */
        int ringWrite;
        int ringRead;

        /**
         * The request path comes from the response path by replacing ".res" with ".req". For
         * example, "h323/vout.res" is read from "h323/vout.req". Each request owns a ResponseNode
         * with the same tag.
         */
        RequestNode(String tag, String file) {
            this.tag = tag;
            this.file = file.replace(".res", ".req");
            this.block = 1024 * 8;
            this.ringBuf = new byte[this.block];
            this.resp = new ResponseNode();
            this.resp.tag = tag;
            this.resp.file = file;
        }
        /**
         * Polls up to 150 times, POLL_PACING ms apart. With the default 10 ms, the response thread
         * has about 1.5 s to open the .res file. Returns whether it did.
         */
        boolean waitResp() throws Exception {
            int count = 150;
            while(this.resp.pos == null) {
                if(count <= 0) break;
                count -= 1;
                Thread.sleep(POLL_PACING);
            }
            return this.resp.pos != null;
        }

        /** 接收话语数据(重写) */
        boolean handleData() throws Exception {
            // If the response file never opens, the packet is logged and discarded, but true is
            // still returned so the read loop goes on.
            if(this.resp.pos == null && !this.waitResp()) {
                Logger.t(this.tag, "res not open", Logger.LEVEL_INFO);
            }
            else {
                // Generic behaviour: echoes the whole packet, header included, back to the
                // response file.
                this.resp.pos.write(this.ringBuf, this.ringRead, this.ringWrite);
            }
            this.ringWrite = 0;
            return true;
        }

        /** 设置响应包头 */
        void setReply(int subCmd, int contentLength) {
            // Rewrites bytes 4..11 of the header in place, while bytes 0..3 keep what the request
            // carried. Byte 4 becomes 0x03, bytes 5..7 hold the payload length as a 24-bit
            // big-endian value, and byte 11 holds the sub-command. Example: a length of 1600 is
            // written as 0x00, 0x06, 0x40.
            int ptr = this.ringRead;
            this.ringBuf[ptr + 4] = 0x03;
            this.ringBuf[ptr + 5] = (byte)(contentLength >>> 16);
            this.ringBuf[ptr + 6] = (byte)(contentLength >>> 8);
            this.ringBuf[ptr + 7] = (byte)(contentLength);
            this.ringBuf[ptr + 8] = 0;
            this.ringBuf[ptr + 9] = 0;
            this.ringBuf[ptr + 10] = 0;
            this.ringBuf[ptr + 11] = (byte)(subCmd);
        }
        public void setCallback(RequestCallback cb) {
            this.callback = cb;
        }
    }
    /** AudioRequest(声音请求) */
    public static class AudioRequest extends RequestNode {
        /**
         * Stays 0 until a start command succeeds. A value of 1 means data packets carry PCM to
         * play; 2 means each data packet asks for one recorded block.
         */
        int dir;
        /**
         * Each construction path in this code sets only one of these two. init, handleData and
         * close branch on which one is present.
         */
        SoundIn soundIn;
        SoundOut soundOut;

        /** 声音-发(录音) */
        public AudioRequest(String file, int size) {
            // Tag "Aout": the microphone is recorded and requests are answered with recorded
            // blocks. size is the block length in bytes, and the reader thread starts immediately.
            super("Aout", file);
            this.soundIn = new SoundIn(AudioFormat.ENCODING_PCM_16BIT, size);
            startNode(this);
        }

        /** 声音-收(播放) */
        public AudioRequest(String file) {
            // Tag "Ain": PCM carried in request packets is queued for playout. The reader thread
            // starts immediately.
            super("Ain", file);
            this.soundOut = new SoundOut();
            startNode(this);
        }

        /**
         * Sets neither device, so the caller can attach one before calling startNode, as onShow
         * does.
         */
        AudioRequest(String tag, String file) {
            super(tag, file);
        }

        /** 激活节点 */
        void init() {
            // Grows the packet buffer so one device block plus the 12-byte header fits. A 320-byte
            // block needs 332, which is below the initial 8192, so nothing changes. Only the
            // header is copied over, because handleData calls setReply on it right after init.
            int size;
            if (this.soundIn != null) {
                size = this.soundIn.in.block;
            }
            else if(this.soundOut != null) {
                size = this.soundOut.out.block;
            }
            else {
                return;
            }
            size += 12;
            // The audio buffer only grows, never shrinks.
            if(size <= this.block) return;
            // 申请空间(包头需要拷贝)
            this.block = size;
            byte[] newRing = new byte[block];
            System.arraycopy(this.ringBuf, 0, newRing, 0, 12);
            this.ringBuf = newRing;
        }
        /** 发出声音(soundOut) */
        void doOut() throws Exception {
            // The payload starts after the 12-byte header. It is queued only if it is a whole
            // number of playout blocks; otherwise it is dropped but still acknowledged. With
            // 320-byte blocks, a 640-byte payload becomes two blocks, while a 600-byte payload is
            // skipped.
            int offset = 12;
            boolean aligned = (ringWrite - offset) % this.soundOut.out.block == 0;
            if(aligned) {
                while (offset < ringWrite) {
                    // Copies one block into the playout ring at its write index. The ring length
                    // is ten blocks, so a block never straddles the end of the ring.
                    System.arraycopy(this.ringBuf, this.ringRead + offset,
                            this.soundOut.out.ringBuf, this.soundOut.out.ringWrite,
                            this.soundOut.out.block);

                    this.soundOut.out.ringWrite = (this.soundOut.out.ringWrite + this.soundOut.out.block)
                            % this.soundOut.out.ringBuf.length;

                    //通知就绪
                    synchronized (this.soundOut.out) {
                        this.soundOut.out.notify();
                    }

                    offset += this.soundOut.out.block;
                    // With pacing set (waveFlag bit 0), sleeps between blocks but not after the
                    // last one, so the acknowledgement is not held back by an extra interval.
                    if(this.soundOut.out.fifoPacing > 0 && offset < ringWrite) {
                        Thread.sleep(this.soundOut.out.fifoPacing);
                    }
                }
            }

            // The acknowledgement is a bare 12-byte header with sub-command 0 and zero length.
            this.setReply(0, 0);
            this.resp.pos.write(this.ringBuf, this.ringRead, 12);
        }
        /** 等录音(soundIn) */
        void doIn() throws Exception {
            // Holds the request thread, polling every POLL_PACING ms, until the recorder has a
            // block ready. It then writes a header carrying the block length, followed by exactly
            // one block. If the recorder closes first, nothing is written for this request.
            while(!this.soundIn.in.close) {
                if (this.soundIn.in.ringRead == this.soundIn.in.ringWrite) {
                    // Clearing canPush while caught up tells closeNode-style checks that no block
                    // is waiting to be sent.
                    this.soundIn.in.canPush = false;
                    Thread.sleep(POLL_PACING);
                    continue;
                }
                this.setReply(0, this.soundIn.in.block);
                this.resp.pos.write(this.ringBuf, this.ringRead, 12);

                this.resp.pos.write(this.soundIn.in.ringBuf, this.soundIn.in.ringRead, this.soundIn.in.block);
                // Advances by one block, wrapping at the ring length, which is five blocks.
                this.soundIn.in.ringRead = (this.soundIn.in.ringRead + this.soundIn.in.block)
                        % this.soundIn.in.ringBuf.length;
                break;
            }
        }
        /** 板块响应函数(覆盖) */
        @Override
        boolean handleData() throws Exception {
            // Byte 4 of the request header picks the action. 0x01 starts a direction from a JSON
            // body, 0x04 stops it, and any other value is a data packet for the direction set by
            // the last successful start.
            if(this.resp.pos == null && !this.waitResp()) {
                Logger.t(tag, "res not open", Logger.LEVEL_INFO);
            }
            else {
                int sub = this.ringBuf[this.ringRead + 4];
                if (sub == 0x01) { // 开始播放/录音
                    if (this.ringWrite > 12) {
                        // The JSON body follows the header. For example, a 72-byte packet yields a
                        // 60-byte string decoded with the default charset.
                        String data = new String(this.ringBuf, 12, this.ringWrite - 12);
                        JsonModal info = new JsonModal(data);
                        Logger.t(tag, "request: " + info);
                        String dire = info.optString("direction");
                        if ("sound-out".equals(dire)) {
                            // Only 16-bit samples are accepted. Any other depth leaves dir
                            // unchanged, but the start is still acknowledged below.
                            if (this.soundOut != null && info.optInt("bit-per-sample") == 16) {
                                int sampleRate = info.optInt("sample-rate");
                                int channels = info.optInt("channels");
                                // The device start runs through TaskDispatcher.postLatch with a
                                // 5000 ms limit, and the result is read back from the ref.
                                // Anything other than Boolean.TRUE leaves started and dir
                                // untouched.
                                TaskCallRef ref = new TaskCallRef(this, "onStartPlayout",
                                        new Class[]{int.class, int.class},
                                        new Object[]{sampleRate, channels});
                                TaskDispatcher.postLatch(ref, 5000L);
                                if (Boolean.TRUE.equals(ref.value())) {
                                    this.soundOut.started = true;
                                    this.dir = 1;
                                    if(this.callback != null) this.callback.onAudioPlayout();
                                }
                            }
                        }
                        else if ("sound-in".equals(dire)) {
                            if (this.soundIn != null && info.optInt("bit-per-sample") == 16) {
                                // frame-size becomes the recorder's block length. A value of 0
                                // lets javaCacheDirectBufferAddress use twice the native buffer
                                // capacity instead.
                                int frameSize = info.optInt("frame-size");
                                int sampleRate = info.optInt("sample-rate");
                                int channels = info.optInt("channels");
                                TaskCallRef ref = new TaskCallRef(this, "onStartRecording",
                                        new Class[]{int.class, int.class, int.class},
                                        new Object[]{sampleRate, channels, frameSize});
                                TaskDispatcher.postLatch(ref, 5000L);
                                if (Boolean.TRUE.equals(ref.value())) {
                                    this.soundIn.started = true;
                                    this.dir = 2;
                                    if(this.callback != null) this.callback.onAudioRecording();
                                }
                            }
                        }
                    }
                    // init runs after the device start, because the block size it reads is set
                    // when the device caches its native buffer. Both success and failure are
                    // acknowledged with an empty reply.
                    this.init();
                    this.setReply(0, 0);
                    this.resp.pos.write(this.ringBuf, this.ringRead, 12);
                }
                else if (sub == 0x04) { // 停止播放/录音
                    // A stop only notifies the callback and acknowledges. The devices keep running
                    // until close().
                    if(this.callback != null) this.callback.onAudioClose();
                    this.setReply(0, 0);
                    this.resp.pos.write(this.ringBuf, this.ringRead, 12);
                }
                else if (this.dir == 1) { // 发出声音
                    this.doOut();
                }
                else if (this.dir == 2) { // 等录音
                    this.doIn();
                }
            }
            // Resets the fill length so the next packet is read from index 0.
            this.ringWrite = 0;
            return true;
        }

        /**
         * Called by name through TaskDispatcher, so the name and int parameters must stay as they
         * are. A running playout is stopped first, so a repeated start reinitialises with the new
         * rate and channel count. Success requires initPlayout not to return -1 and startPlayout
         * to return true.
         */
        public boolean onStartPlayout(int sampleRate, int channels) {
            if (this.soundOut.started) {
                this.soundOut.started = false;
                this.soundOut.stopPlayout();
            }
            return this.soundOut.initPlayout(sampleRate, channels, 1.0) != -1
                    && this.soundOut.startPlayout();
        }
        /**
         * Stores frameSize before initRecording, so that javaCacheDirectBufferAddress, triggered
         * by the init, sizes the ring from it. Otherwise this mirrors onStartPlayout, including
         * the required name and signature.
         */
        public boolean onStartRecording(int sampleRate, int channels, int frameSize) {
            if (this.soundIn.started) {
                this.soundIn.started = false;
                this.soundIn.stopRecording();
            }
            this.soundIn.size = frameSize;
            return this.soundIn.initRecording(sampleRate, channels) != -1 &&
                    this.soundIn.startRecording();
        }
        /**
         * Stops the device only if a start succeeded. closeNode then ends the reader thread, and
         * with it the response side.
         */
        public void close() {
            if(this.soundIn != null && this.soundIn.started) {
                this.soundIn.stopRecording();
            }
            if(this.soundOut != null && this.soundOut.started) {
                this.soundOut.stopPlayout();
            }
            closeNode(this);
        }

        /**
         * Reports false when this request has no recorder.
         */
        public boolean isMicrophoneMute() {
            return this.soundIn != null ? this.soundIn.isMicrophoneMute() : false;
        }
        public void setMicrophoneMute(boolean mute) {
            if(this.soundIn != null)
                this.soundIn.setMicrophoneMute(mute);
        }
    }
    /** VideoRequest(视频请求) */
    public static class VideoRequest extends RequestNode {
        /**
         * Stays 0 until a start succeeds. A value of 1 renders incoming frames; 2 answers each
         * data packet with one captured frame.
         */
        int dir;
        FrameIn frameIn;
        FrameOut frameOut;

        /** 图像-收(渲染) */
        public VideoRequest(String file, SurfaceViewRenderer remote) {
            // Tag "Vin": frames carried in request packets are drawn on the given renderer.
            super("Vin", file);
            this.frameOut = new FrameOut(remote);
            startNode(this);
        }
        /** 图像-发(摄像) */
        public VideoRequest(String file, int camera, SurfaceViewRenderer local) {
            // Tag "Vout": frames captured from the selected camera are returned in replies, and
            // also previewed on the local renderer.
            super("Vout", file);
            this.frameIn = new FrameIn(local, camera, null);
            startNode(this);
        }

        /**
         * Sets neither side, so onShow can attach a FrameIn or FrameOut before calling startNode.
         */
        VideoRequest(String tag, String file) {
            super(tag, file);
        }

        /** 激活节点 */
        void init() {
            // Resizes the buffer to exactly one I420 frame plus the header. For 640*480 that is
            // 460800 + 12 = 460812. Unlike the audio version it can shrink. It also moves the
            // YUVFrame plane offsets to 12, so the planes sit right after the header in ringBuf.
            int size;
            if (this.frameIn != null) {
                size = this.frameIn.in.frameSize;
            }
            else if(this.frameOut != null) {
                size = this.frameOut.out.frameSize;
            }
            else {
                return;
            }
            size += 12;
            if(size == this.block) return;
            // 申请空间(Y,U,V往后移，包头需要拷贝)
            this.block = size;
            byte[] newRing = new byte[this.block];
            System.arraycopy(this.ringBuf, 0, newRing, 0, 12);
            this.ringBuf = newRing;
            if(this.frameIn != null) {
                this.frameIn.in.yuvFrame.setOffset(12);
            }
            else if(this.frameOut != null) {
                this.frameOut.out.yuvFrame.setOffset(12);
            }
        }
        /** 播放视频(frameOut) */
        void doOut() throws Exception {
            // Renders straight out of ringBuf using the plane offsets that init set. If fifoPacing
            // (from the "@fps" suffix) is set, it sleeps before acknowledging, which throttles the
            // sender.
            this.frameOut.out.yuvFrame.onFrame(this.frameOut.out.renderer, this.ringBuf);

            if(this.frameOut.out.fifoPacing > 0) {
                Thread.sleep(this.frameOut.out.fifoPacing);
            }

            this.setReply(0, 0);
            this.resp.pos.write(this.ringBuf, this.ringRead, 12);
        }
        /** 等录像(frameIn) */
        void doIn() throws Exception {
            // Polls until onFrameCaptured publishes a frame. The frame's planes are copied into
            // ringBuf after the header, with rotation 0, and the captured buffer is released
            // inside setBuffer. One header plus one frame is then written.
            while(!this.frameIn.in.close) {
                if (!this.frameIn.in.canPush) {
                    Thread.sleep(POLL_PACING);
                    continue;
                }
                this.setReply(0, this.frameIn.in.frameSize);
                // 编码帧
                this.frameIn.in.yuvFrame.setBuffer(this.frameIn.in.pushCopy, this.ringBuf,
                        0, null);
                // 写到响应
                this.resp.pos.write(this.ringBuf, this.ringRead,
                        this.frameIn.in.frameSize + 12);

                // Clearing the published frame lets onFrameCaptured hand over the next one.
                this.frameIn.in.pushCopy = null;
                this.frameIn.in.canPush = false;
                break;
            }
        }
        /** 响应数据(重写) */
        @Override
        boolean handleData() throws Exception {
            if(this.resp.pos == null && !this.waitResp()) {
                Logger.t(this.tag, "res not open", Logger.LEVEL_INFO);
            }
            else {
                // Byte 4 selects start (0x01), stop (0x04) or data, as in AudioRequest.
                int sub = this.ringBuf[this.ringRead + 4];
                if (sub == 0x01) { // 开始播放/录像
                    if (this.ringWrite > 12) {
                        String data = new String(this.ringBuf, 12, this.ringWrite - 12);
                        JsonModal info = new JsonModal(data);
                        Logger.t(this.tag, "request: " + info, Logger.LEVEL_INFO);
                        String dire = info.optString("direction");
                        if ("video-out".equals(dire)) {
                            if (this.frameOut != null) {
                                // initPlayout returns -1 for a zero width or height, which leaves
                                // dir unchanged while the start is still acknowledged.
                                int width = info.optInt("frame-width");
                                int height = info.optInt("frame-height");
                                this.frameOut.stopPlayout();
                                if (this.frameOut.initPlayout(width, height) != -1 &&
                                        this.frameOut.startPlayout()) {
                                    this.dir = 1;
                                    if (this.callback != null) {
                                        // The flag comes from the response file name without its
                                        // folder or extension. For example, "/a/h323/vin_ext.res"
                                        // gives "vin_ext", which is reported as true.
                                        String name = this.resp.file;
                                        name = name.substring(name.lastIndexOf('/') + 1,
                                                name.lastIndexOf('.'));
                                        boolean isExt = name.contains("ext");
                                        this.callback.onVideoPlayout(isExt);
                                    }
                                }
                            }
                        }
                        else if ("video-in".equals(dire)) {
                            if (this.frameIn != null) {
                                int width = info.optInt("frame-width");
                                int height = info.optInt("frame-height");
                                int fps = info.optInt("frame-rate");
                                // Drops any running capturer first. startRecording returns early
                                // while a capturer exists, so this forces capture to restart at
                                // the new size.
                                this.frameIn.stopRecording();
                                if (this.frameIn.initRecording(width, height, fps) != -1 &&
                                        this.frameIn.startRecording()) {
                                    this.dir = 2;
                                    if (this.callback != null) this.callback.onVideoRecording();
                                }
                            }
                        }
                    }
                    // Resizes the buffer for the new frame size before the acknowledgement is
                    // written from its header.
                    this.init();
                    this.setReply(0, 0);
                    this.resp.pos.write(this.ringBuf, this.ringRead, 12);
                }
                else if (sub == 0x04) { // 停止播放/录像
                    // Reports which stream stopped, using the same "ext" name rule as on start,
                    // then acknowledges.
                    if(this.callback != null) {
                        String name = this.resp.file;
                        name = name.substring(name.lastIndexOf('/') + 1,
                                name.lastIndexOf('.'));
                        boolean isExt = name.contains("ext");
                        this.callback.onVideoClose(isExt);
                    }
                    this.setReply(0, 0);
                    this.resp.pos.write(this.ringBuf, this.ringRead, 12);
                }
                else if (this.dir == 1) { // 播放视频
                    this.doOut();
                }
                else if (this.dir == 2) { // 等录像
                    this.doIn();
                }
            }
            // Resets the fill length for the next packet.
            this.ringWrite = 0;
            return true;
        }

        /**
         * Stops the capturer or renderer side, then closes the reader, which also closes the
         * response side.
         */
        public void close() {
            if (this.frameIn != null) {
                this.frameIn.stopRecording();
            }
            if (this.frameOut != null) {
                this.frameOut.stopPlayout();
            }
            closeNode(this);
        }

        /**
         * These camera controls act only on a capture request; a render request ignores them.
         */
        public void switchCamera() {
            if(this.frameIn != null) {
                this.frameIn.switchCamera();
            }
        }
        public void startCamera() {
            if(this.frameIn != null) {
                this.frameIn.startRecording();
            }
        }
        public void stopCamera() {
            if(this.frameIn != null) {
                this.frameIn.stopRecording();
            }
        }
        public void toggleCamera(boolean open) {
            if(open) {
                startCamera();
            }
            else {
                stopCamera();
            }
        }
    }

    //接收申请(AudioTrack)
    static class SoundOut extends WebRtcAudioTrack {
        /**
         * Ring of PCM blocks, filled by a file reader or by AudioRequest.doOut and drained by
         * javaGetPlayoutData.
         */
        OutNode out;
        ByteBuffer frameBuf;
        boolean started;

        /**
         * When non-zero (waveFlag bit 1), each block is held until nextTime, so at most one block
         * is handed to playout per waveDelay ms.
         */
        long waveDelay;
        long nextTime;

        /**
         * Builds its OutNode up front, so callers can set pacing before the ring is allocated and
         * before startNode runs.
         */
        public SoundOut() {
            super(PeerConnFactoryMock.getContext(),
                    PeerConnFactoryMock.getContext().getSystemService(AudioManager.class),
                    null, null, null,
                    false);
            setNativeApi(false);
            this.out = new OutNode();
        }
        /**
         * Receives the buffer that playout reads from. Its capacity becomes the block size, and
         * the ring holds ten blocks; for example, 160 bytes gives a 1600-byte ring. Both indices
         * reset, so any audio already queued is discarded.
         */
        @Override
        public void javaCacheDirectBufferAddress(long nativeAudioTrack, ByteBuffer byteBuffer) {
            this.frameBuf = byteBuffer;
            this.out.ringWrite = 0;
            this.out.ringRead = 0;
            this.out.block = this.frameBuf.capacity();
            this.out.ringBuf = new byte[this.out.block * 10];
            Logger.t("Ain", "sound out frame: " + this.frameBuf.capacity() +
                    ", ring: " + this.out.ringBuf.length, Logger.LEVEL_INFO);
        }
        /**
         * Moves one block from the ring into frameBuf for each playout request. If the ring is
         * empty, it waits up to POLL_PACING ms on the OutNode monitor for a reader's notify, and
         * if it is still empty it returns without writing.
         */
        @Override
        public void javaGetPlayoutData(long nativeAudioTrack, int sizeInBytes) {
            if (this.out.ringRead == this.out.ringWrite) {
                synchronized (this.out) {
                    try {
                        this.out.wait(POLL_PACING);
                    }
                    catch (InterruptedException ignored) {
                        Logger.t("Ain", "sound out close", Logger.LEVEL_INFO);
                        // thread stop
                    }
                    catch (Exception e) {
                        Logger.t("Ain", "sound out", e);
                    }
                }
            }
            if (this.out.close) return;
            if(this.out.ringRead == this.out.ringWrite) {
                return;
            }
            // Test pacing: sleeps until nextTime, then schedules the next block waveDelay ms
            // later. If the sleep is interrupted, this request gets no data.
            if(this.waveDelay != 0) {// 测试波型
                long now = System.currentTimeMillis();
                if(now < this.nextTime) {
                    try {
                        Thread.sleep(this.nextTime - now);
                    }
                    catch (Exception e) {
                        return;
                    }
                }
                this.nextTime = System.currentTimeMillis() + this.waveDelay;
            }
            // Copies exactly one block, which equals the buffer capacity, to the start of the
            // buffer's backing array.
            System.arraycopy(this.out.ringBuf, this.out.ringRead,
                    this.frameBuf.array(), this.frameBuf.arrayOffset(), this.out.block);
            this.out.ringRead = (this.out.ringRead + this.out.block) % this.out.ringBuf.length;
        }
    }

    //发出申请(AudioRecord)
    static class SoundIn extends WebRtcAudioRecord {
        /**
         * frameBuf is the recording buffer cached from the native side; in is the ring that
         * completed blocks go into.
         */
        ByteBuffer frameBuf;
        InNode in;
        /**
         * Block length in bytes. A value of 0 means it is chosen when the buffer is cached.
         */
        int size;
        boolean started;
        /**
         * Bytes of the current block already filled. A block may take several recording callbacks
         * to fill.
         */
        int offset;

        /**
         * Turns on the built-in echo canceller and noise suppressor only where the device reports
         * them. bit is the AudioFormat encoding.
         */
        public SoundIn(int bit, int size) {
            super(PeerConnFactoryMock.getContext(), newDefaultScheduler(),
                    PeerConnFactoryMock.getContext().getSystemService(AudioManager.class),
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, bit,
                    null,
                    null,
                    null,
                    false, false);

            setNativeApi(false);
            if(WebRtcAudioEffects.isAcousticEchoCancelerSupported()) {
                this.enableBuiltInAEC(true);//自带硬件回声消除
            }
            if(WebRtcAudioEffects.isNoiseSuppressorSupported()) {
                this.enableBuiltInNS(true);
            }
            this.size = size;
            this.in = new InNode();
        }
        /**
         * Allocates a five-block ring. With size 0, the block becomes twice the native capacity;
         * for example, 320 gives 640-byte blocks and a 3200-byte ring. The indices and canPush
         * reset for the new session.
         */
        @Override
        public void javaCacheDirectBufferAddress(long nativeAudioRecord, ByteBuffer byteBuffer) {
            this.frameBuf = byteBuffer;
            if(this.size == 0) {
                this.size = byteBuffer.capacity() * 2;
            }
            this.in.canPush = false;
            this.in.ringWrite = 0;
            this.in.ringRead = 0;
            this.in.block = this.size;
            this.in.ringBuf = new byte[this.size * 5];
            Logger.t("Aout", "sound in frame: " + this.frameBuf.capacity() +
                    ", block: " + this.in.block +
                    ", ring: " + this.in.ringBuf.length, Logger.LEVEL_INFO);
        }

        /**
         * Appends the recorded bytes at ringWrite + offset, copying at most the room left in the
         * current block. When the block is full, ringWrite advances one block and canPush is set.
         * With 640-byte blocks and 320-byte callbacks, every second callback completes a block.
         */
        @Override
        public void javaDataIsRecorded(long nativeAudioRecord, int bytes, long captureTimestampNs) {
            int total = Math.min(this.size - this.offset, bytes);
            System.arraycopy(this.frameBuf.array(), this.frameBuf.arrayOffset(),
                    this.in.ringBuf, this.in.ringWrite + this.offset, total);
            this.offset += total;
            if(this.offset == this.size) {
                this.offset = 0;
                this.in.ringWrite = (this.in.ringWrite + this.size) % this.in.ringBuf.length;
                this.in.canPush = true;
            }
        }
    }

    //视图渲染
    static class FrameOut {
        /**
         * Holds the renderer and the frame geometry used to draw incoming I420 frames.
         */
        FrameOutNode out;

        public FrameOut(SurfaceViewRenderer remote) {
            this.out = new FrameOutNode();
            this.out.renderer = remote;
        }
        /**
         * Returns the I420 frame size width*height*3/2; for example, 640*480 gives 460800. The
         * existing YUVFrame is kept when the dimensions match, so plane offsets already shifted by
         * init stay in place.
         */
        int initPlayout(int width, int height) {
            if(width == 0 || height == 0) {
                return -1;
            }
            if (this.out.yuvFrame != null &&
                    this.out.yuvFrame.width == width &&
                    this.out.yuvFrame.height == height) {
            }
            else {
                this.out.yuvFrame = new YUVFrame(width, height);
                this.out.frameSize = width * height * 3/2;
            }
            return this.out.frameSize;
        }
        /**
         * Rendering needs no device, so start and stop always succeed.
         */
        boolean startPlayout() {
            return true;
        }
        boolean stopPlayout() {
            return true;
        }
    }
    //视图采集
    static class FrameIn implements CapturerObserver {
        /**
         * -1 picks the first front-facing camera and -2 the first back-facing one. n >= 0 picks
         * device n modulo the device count.
         */
        int camera;
        CameraEnumerator enumerator;
        CameraVideoCapturer videoCapturer;
        SurfaceTextureHelper surfaceTextureHelper;
        /**
         * Index of the device last opened. switchCamera steps from it.
         */
        int camIdx;

        FrameInNode in;
        /**
         * Told when capture starts. The non-signal mode uses it to start the push thread only
         * after the camera works.
         */
        FrameCallback frameCallback;

        public FrameIn(SurfaceViewRenderer local, int camera, FrameCallback cb) {
            this.camera = camera;
            this.frameCallback = cb;
            this.in = new FrameInNode();
            this.in.renderer = local;
        }
        /**
         * Rejects zero values. Frames are sized like in FrameOut, and a new YUVFrame sets the
         * stored capture rate to 30.
         */
        int initRecording(int width, int height, int frameRate) {
            if(width == 0 || height == 0 || frameRate == 0) {
                return -1;
            }
            if (this.in.yuvFrame != null &&
                    this.in.yuvFrame.width == width &&
                    this.in.yuvFrame.height == height) {
            }
            else {
                this.in.yuvFrame = new YUVFrame(width, height);
                this.in.frameRate = 30;
                this.in.frameSize = width * height * 3/2;
            }
            return this.in.frameSize;
        }
        /**
         * Returns true without doing anything while a capturer exists. Example: camera 5 with 2
         * devices selects index 1. If no device matches, the first device is used; with no devices
         * it returns false. Capture starts at yuvFrame's size, so initRecording must have
         * succeeded before this call.
         */
        boolean startRecording() {
            if(this.videoCapturer != null) return true;
            if(this.enumerator == null) {
                this.enumerator = new Camera2Enumerator(PeerConnFactoryMock.getContext());
            }
            String[] names = this.enumerator.getDeviceNames();
            String name = null;
            if(this.camera == -1) {
                for(int i = 0; i < names.length; i++) {
                    if(this.enumerator.isFrontFacing(names[i])) {
                        name = names[i];
                        this.camIdx = i;
                        break;
                    }
                }
            }
            else if(this.camera == -2) {
                for(int i = 0; i < names.length; i++) {
                    if(this.enumerator.isBackFacing(names[i])) {
                        name = names[i];
                        this.camIdx = i;
                        break;
                    }
                }
            }
            else if(this.camera >= 0 && names.length > 0) {
                this.camIdx = this.camera % names.length;
                name = names[this.camIdx];
            }
            if(name == null && names.length > 0) {
                this.camera = 0;
                name = names[0];
            }
            if(name != null) {
                this.videoCapturer = enumerator.createCapturer(name, null);
                // A new texture helper and capture thread is made for each start, and
                // stopRecording disposes of it.
                this.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                        PeerConnFactoryMock.getEglBaseContext());
                this.videoCapturer.initialize(this.surfaceTextureHelper,
                        PeerConnFactoryMock.getContext(), this);
                this.videoCapturer.startCapture(this.in.yuvFrame.width, this.in.yuvFrame.height,
                        this.in.frameRate);
                return true;
            }
            return false;
        }
        /**
         * Frees the capturer and helper and drops the enumerator. Without an enumerator,
         * switchCamera only adjusts the choice for the next start. A frame that was published but
         * not yet sent is released here.
         */
        boolean stopRecording() {
            if(this.videoCapturer != null) {
                this.videoCapturer.dispose();
                this.videoCapturer = null;
            }
            if(this.surfaceTextureHelper != null) {
                this.surfaceTextureHelper.dispose();
                this.surfaceTextureHelper = null;
            }
            this.enumerator = null;
            if(this.in.canPush) {
                this.in.pushCopy.release();
                this.in.pushCopy = null;
                this.in.canPush = false;
            }
            return true;
        }
        /**
         * While stopped, toggles between front (-1) and back (-2) or moves to the next index.
         * While running with more than one device, selects the next index and restarts capture at
         * once; for example, camIdx 2 of 3 wraps to 0.
         */
        void switchCamera() {
            if(this.enumerator == null) {
                if(this.camera == -1) {
                    this.camera = -2;
                }
                else if(this.camera == -2) {
                    this.camera = -1;
                }
                else {
                    this.camera += 1;
                }
            }
            else {
                String[] devs = this.enumerator.getDeviceNames();
                if(devs.length > 1) {
                    this.camera = (this.camIdx + 1) % devs.length;
                    this.stopRecording();
                    this.startRecording();
                }
            }
        }

        @Override
        public void onCapturerStarted(boolean success) {
            if(this.frameCallback != null) this.frameCallback.onCapturerStarted(success);
        }
        @Override
        public void onCapturerStopped() {
        }
        @Override
        public void onFrameCaptured(VideoFrame videoFrame) {
            this.in.renderer.onFrame(videoFrame);
            if(!this.in.canPush) {
                if(this.in.canRotate) {
                    this.in.pushRotation = videoFrame.getRotation();
                }
                this.in.pushCopy = videoFrame.getBuffer().toI420();
                this.in.canPush = true;
            }
        }
    }
    interface FrameCallback {
        void onCapturerStarted(boolean success);
    }

    /** 帧格式(遵循i420格式) */
    static class YUVFrame {
        /**
         * width and height are the luma size. The positions are plane offsets inside a flat frame
         * array.
         */
        int width;
        int height;
        int yPos;
        int uPos;
        int vPos;
        /**
         * Chroma planes are half size, rounded up; for example, 641x481 gives 321x241.
         */
        int strideUV;
        int chromaHeight;

        YUVFrame(int width, int height) {
            this.width = width;
            this.height = height;
            this.chromaHeight = (height +1) / 2;
            this.strideUV = (width + 1) / 2;
            this.setOffset(0);
        }
        /**
         * Lays the planes out back to back from offset. For 640*480 at offset 12, Y starts at 12,
         * U at 307212 and V at 384012.
         */
        void setOffset(int offset) {
            this.yPos = offset;
            this.uPos = this.yPos + this.width * this.height;
            this.vPos = this.uPos + this.strideUV * this.chromaHeight;
        }
        /**
         * Copies the three planes of src into frame with row padding removed, then releases src.
         * For 90, 180 or 270 it also writes a rotated copy into rotate and returns the angle, so
         * the caller sends rotate; any other angle returns 0 and frame is sent.
         */
        int setBuffer(VideoFrame.I420Buffer src, byte[] frame, int rot, byte[] rotate) {
            AuxiH323Page.copyYUV(src.getDataY(), src.getStrideY(), width, height, frame, yPos);
            AuxiH323Page.copyYUV(src.getDataU(), src.getStrideU(), strideUV, chromaHeight, frame, uPos);
            AuxiH323Page.copyYUV(src.getDataV(), src.getStrideV(), strideUV, chromaHeight, frame, vPos);
            src.release();
            if(rot == 90) {
                AuxiH323Page.rotateYUV(frame, rotate, yPos, height, width, 0);
                AuxiH323Page.rotateYUV(frame, rotate, uPos, chromaHeight, strideUV, 0);
                AuxiH323Page.rotateYUV(frame, rotate, vPos, chromaHeight, strideUV, 0);
                return rot;
            }
            else if(rot == 180) {
                AuxiH323Page.rotateYUV(frame, rotate, yPos, height, width, 2);
                AuxiH323Page.rotateYUV(frame, rotate, uPos, chromaHeight, strideUV, 2);
                AuxiH323Page.rotateYUV(frame, rotate, vPos, chromaHeight, strideUV, 2);
                return rot;
            }
            else if(rot == 270) {
                AuxiH323Page.rotateYUV(frame, rotate, yPos, height, width, 1);
                AuxiH323Page.rotateYUV(frame, rotate, uPos, chromaHeight, strideUV, 1);
                AuxiH323Page.rotateYUV(frame, rotate, vPos, chromaHeight, strideUV, 1);
                return rot;
            }
            return 0;
        }
        /**
         * Copies the planes out of frameBuf into one natively allocated buffer and slices it into
         * Y, U and V views. These are wrapped as a JavaI420Buffer whose release callback frees the
         * native memory. v.release() drops this method's reference, and the memory is freed when
         * the last reference is released.
         */
        void onFrame(SurfaceViewRenderer remoteRenderer, byte[] frameBuf) {
            int remY = 0;
            int remU = remY + this.width * this.height;
            int remV = remU + this.strideUV * this.chromaHeight;
            ByteBuffer frame = JniCommon.nativeAllocateByteBuffer(remV + this.strideUV * this.chromaHeight);
            frame.position(remY);
            frame.limit(remU);
            final ByteBuffer yBuffer = frame.slice();
            frame.position(remU);
            frame.limit(remV);
            ByteBuffer uBuffer = frame.slice();
            frame.position(remV);
            frame.limit(remV + this.strideUV * this.chromaHeight);
            ByteBuffer vBuffer = frame.slice();
            // The timestamp is taken from the elapsed-realtime clock and converted to nanoseconds.
            final long timestamp = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            yBuffer.put(frameBuf, this.yPos, yBuffer.capacity()); yBuffer.rewind();
            uBuffer.put(frameBuf, this.uPos, uBuffer.capacity()); uBuffer.rewind();
            vBuffer.put(frameBuf, this.vPos, vBuffer.capacity()); vBuffer.rewind();
            JavaI420Buffer buffer = JavaI420Buffer.wrap(width, height,
                    yBuffer, width, uBuffer, strideUV, vBuffer, strideUV, new Runnable() {
                        @Override
                        public void run() {
                            JniCommon.nativeFreeByteBuffer(frame);
                        }
                    });
            VideoFrame v = new VideoFrame(buffer, 0, timestamp);
            remoteRenderer.onFrame(v);
            v.release();
        }
    }

    //声音输入
    static class InNode {
        /**
         * Shared between the recorder callback, which advances ringWrite, and the push thread or
         * doIn, which advances ringRead. Equal indices mean the ring is empty.
         */
        Thread pushThread;
        FileOutputStream pos;

        int block;
        byte[] ringBuf;
        int ringWrite;
        int ringRead;
        /**
         * Set when a block completes, and cleared by the reader once it has caught up. closeNode
         * reads it to decide whether a write may be blocked.
         */
        boolean canPush;
        boolean close;
        String file;
    }

    //声音输出
    static class OutNode {
        /**
         * Filled by the file reader or doOut and drained by javaGetPlayoutData. The node's own
         * monitor carries the ready notification between them.
         */
        Thread fifoThread;

        String file;
        FileInputStream fis;
        int block;

        byte[] ringBuf;
        int ringWrite;
        int ringRead;

        boolean close;
        /**
         * fifoPacing is a sleep in ms after each block is read. When fifoForever is set, the file
         * is reopened at end of file.
         */
        int fifoPacing;
        boolean fifoForever;
    }

    //视图输入
    static class FrameInNode {
        /**
         * Hands captured frames to the push thread: canPush marks that pushCopy holds a frame
         * waiting to be written.
         */
        Thread pushThread;
        FileOutputStream pos;
        boolean close;
        String file;
        boolean canPush;
        VideoFrame.I420Buffer pushCopy;

        int frameRate;
        SurfaceViewRenderer renderer;
        YUVFrame yuvFrame;
        boolean canRotate;

        int frameSize;
        int pushRotation;
        /**
         * Frame-sized output buffers allocated by the push thread. pushRot exists only when
         * rotation is enabled.
         */
        byte[] pushBuf;
        byte[] pushRot;
    }

    //视图输出
    static class FrameOutNode {
        /**
         * State for reading raw I420 frames from a file and drawing them on renderer.
         */
        Thread fifoThread;

        String file;
        FileInputStream fis;
        int frameSize;
        byte[] frameBuf;

        SurfaceViewRenderer renderer;
        YUVFrame yuvFrame;

        boolean close;
        int fifoPacing;
        boolean fifoForever;
    }

    private CoreActivity main;
    private int camera;
    private int frameRate;
    private int width;
    private int height;

    /**
     * A non-zero value selects request/response mode in onShow instead of plain streaming.
     */
    private int signalType;
    /**
     * Resolved paths. audioIn and videoIn are read for playout and rendering; audioOut and
     * videoOut receive recorded and captured data, or are the .res paths in signal mode.
     */
    private String audioIn;
    private String audioOut;
    private String videoIn;
    private String videoOut;
    private int sampleSize;
    private int sampleBits;
    private int sampleRate;
    private int channels;
    private boolean canRotate;
    private boolean fifoForever;
    private int fifoPacing; //in milliSeconds
    /**
     * Poll and wait interval in ms, shared by every worker loop. It also sets the length of
     * waitResp's 150-step wait.
     */
    private static int POLL_PACING = 10;

    private SurfaceViewRenderer localRenderer;   // 本地渲染视图: 用户交互操作
    private SurfaceViewRenderer remoteRenderer;  // 远程渲染视图: 显示视频内容

    /**
     * 1 turns the speakerphone on. Set from a "#n" suffix on the pcm input name, default 1.
     */
    private int waveDevice;
    /**
     * Bit 0 paces the file reader by waveDelay ms; bit 1 paces playout inside SoundOut.
     */
    private int waveFlag;
    private int waveDelay;
    /**
     * The control callback that was in place before onShow, put back by destroy.
     */
    private ControlCallback oldControlCb;

    private SoundIn soundIn;
    private SoundOut soundOut;
    private FrameIn frameIn;
    private FrameOut frameOut;

    private AudioRequest audioOutReq;
    private AudioRequest audioInReq;
    private VideoRequest videoOutReq;
    private VideoRequest videoInReq;

    public AuxiH323Page() {}

    /**
     * Parses the plugin parameters and returns the view container. File names resolve under the
     * plugin folder, "h323" by default. "size" is required as "W*H": without '*' the substring
     * call throws.
     */
    @Override
    public View onLoad(Object mainOrTab, int width, int height, JsonModal param) {
        this.main = (new CoreModal(mainOrTab)).getMain();
        String plugin = param.optString("plugin", "h323");
        this.signalType = param.optInt("signal");
        String name = param.optString("yuv");
        // "yuv" is "input:output"; for example, "vin@25:vout#1" gives videoIn "vin@25" and
        // videoOut "vout#1". The input part is kept only when the colon is past index 1, so
        // ":vout" yields output only.
        int iVo = name.indexOf(':');//videoIn:videoOut
        if(iVo == -1) {
            if(name.length() > 0) this.videoIn = name;
        }
        else {
            if(iVo > 1) this.videoIn = name.substring(0, iVo);
            if(iVo + 1 < name.length()) this.videoOut = name.substring(iVo + 1);
        }
        if(this.videoIn != null) {
            int dot = this.videoIn.indexOf('@');
            if(dot != -1) {
                String fps = this.videoIn.substring(dot + 1);
                // Example: "@25" gives 40 ms pacing. "@0" throws on the division, and rates above
                // 1000 give 0, which means no pacing.
                this.fifoPacing = 1000 / Integer.parseInt(fps);
                this.videoIn = this.videoIn.substring(0, dot);
            }
            this.videoIn = AppUtil.getFilePath(this.main, plugin + '/' + this.videoIn);
        }
        if(this.videoOut != null) {
            int dot = this.videoOut.indexOf('#');
            if(dot != -1) {
                String dev = this.videoOut.substring(dot + 1);
                // "#n" picks camera n. Without it, -1 selects the front camera.
                this.camera = Integer.parseInt(dev);
                this.videoOut = this.videoOut.substring(0, dot);
            }
            else {
                this.camera = -1;
            }
            this.videoOut = AppUtil.getFilePath(this.main, plugin + '/' + this.videoOut);
        }
        String size = param.optString("size");//例如：640*480
        int at = size.indexOf('*');
        this.width = Integer.parseInt(size.substring(0, at));
        this.height = Integer.parseInt(size.substring(at + 1));
        // The capture rate is fixed at 15 here and also used for the renderers' fps reduction.
        this.frameRate = 15;
        this.canRotate = param.optBoolean("rotate");
        this.fifoForever = param.optBoolean("forever");

        name = param.optString("pcm");
        // "pcm" is split the same way as "yuv": the first part is played and the second part
        // receives recordings.
        at = name.indexOf(':');//audioIn:audioOut
        if(at == -1) {
            if(name.length() > 0) this.audioIn = name;
        }
        else {
            if(at > 1) this.audioIn = name.substring(0, at);
            if(at + 1 < name.length()) this.audioOut = name.substring(at + 1);
        }
        if(this.audioIn != null) {
            int dot = this.audioIn.indexOf('#');
            if(dot != -1) {
                // The "#" suffix is stripped before the "$" one, so a name such as "pin$20a#0"
                // works.
                this.waveDevice = Integer.parseInt(this.audioIn.substring(dot + 1));
                this.audioIn = this.audioIn.substring(0, dot);
            }
            else {
                this.waveDevice = 1;
            }
            // "$delay" with an optional flag letter. For "pin$20b", waveFlag is 2, waveDelay is 20
            // and the name is "pin". Letters a, b and c map to 1, 2 and 3, where c sets both bits.
            // Any other last character stays in the number and uses flag 1.
            dot = this.audioIn.indexOf('$');
            if(dot != -1) {
                switch(this.audioIn.charAt(this.audioIn.length() - 1)) {
                    case 'a': {
                        this.waveFlag = 1;
                        this.audioIn = this.audioIn.substring(0, this.audioIn.length() - 1);
                        break;
                    }
                    case 'b': {
                        this.waveFlag = 2;
                        this.audioIn = this.audioIn.substring(0, this.audioIn.length() - 1);
                        break;
                    }
                    case 'c': {
                        this.waveFlag = 3;
                        this.audioIn = this.audioIn.substring(0, this.audioIn.length() - 1);
                        break;
                    }
                    default: {
                        this.waveFlag = 1;
                        break;
                    }
                }
                this.waveDelay = Integer.parseInt(this.audioIn.substring(dot + 1));
                this.audioIn = this.audioIn.substring(0, dot);
            }
            this.audioIn = AppUtil.getFilePath(this.main, plugin + '/' + this.audioIn);
        }
        if(this.audioOut != null) {
            this.audioOut = AppUtil.getFilePath(this.main, plugin + '/' + this.audioOut);
        }
        // sampleSize 0 lets the recorder choose its block size. The defaults are 16-bit, 8000 Hz,
        // mono.
        this.sampleSize = param.optInt("sampleSize");
        this.sampleBits = param.optInt("sampleBits", 16);
        this.sampleRate = param.optInt("sampleRate", 8000);
        this.channels = param.optInt("channels", 1);

        AuxiLayout wrap = new AuxiLayout(this.main);
        wrap.setAgency(this); //设置代理接口
        this.initView(wrap);
        return wrap;
    }
    /**
     * Landscape places the local and remote renderers side by side and portrait stacks them, each
     * with weight 1 and zero size along the split axis.
     */
    private void initView(AuxiLayout wrap) {
        DisplayMetrics metrics = new DisplayMetrics();
        this.main.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

        //渲染画布容器
        LinearLayout group = new LinearLayout(this.main);
        group.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        //本地图像
        this.localRenderer = new SurfaceViewRenderer(this.main);
        localRenderer.init(PeerConnFactoryMock.getEglBaseContext(), null);
        localRenderer.setEnableHardwareScaler(true /* enabled */);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localRenderer.setMirror(false); //mirror:镜像
        localRenderer.setFpsReduction(this.frameRate);

        //渲染远程图像
        this.remoteRenderer = new SurfaceViewRenderer(this.main);
        remoteRenderer.init(PeerConnFactoryMock.getEglBaseContext(), null);
        remoteRenderer.setEnableHardwareScaler(false);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteRenderer.setMirror(false); //mirror:镜像
        remoteRenderer.setFpsReduction(this.frameRate);
        // Draws the remote surface above the local one where they overlap.
        remoteRenderer.setZOrderMediaOverlay(true);//Local，Remote的渲染重叠顺序

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                isLandscape ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                isLandscape ? LinearLayout.LayoutParams.MATCH_PARENT : 0);
        layout.weight = 1.0f;

        group.addView(localRenderer, layout);
        group.addView(remoteRenderer, layout);
        wrap.addView(group);

        //保持屏幕
        this.main.baseLayout.setKeepScreenOn(true);
    }

    /**
     * Signal mode: each stream starts only if its .res path exists. The device is attached after
     * the two-argument constructor, which does not start the node, and before startNode.
     */
    @Override
    public void onShow(View trans) {
        if(this.signalType != 0) { //Signal
            if(this.videoOut != null) {
                File out = new File(this.videoOut);
                if(out.exists()) {
                    this.videoOutReq = new VideoRequest("Vout", this.videoOut);
                    this.videoOutReq.frameIn = new FrameIn(this.localRenderer, this.camera, null);
                    startNode(this.videoOutReq);
                }
            }
            if(this.videoIn != null) {
                File in = new File(this.videoIn);
                if(in.exists()) {
                    this.videoInReq = new VideoRequest("Vin", this.videoIn);
                    this.videoInReq.frameOut = new FrameOut(this.remoteRenderer);
                    this.videoInReq.frameOut.out.fifoPacing = this.fifoPacing;
                    startNode(this.videoInReq);
                }
            }
            if(this.audioOut != null) {
                File out = new File(this.audioOut);
                if(out.exists()) {
                    this.audioOutReq = new AudioRequest("Aout", this.audioOut);
                    // Block size 0 lets the recorder pick twice its native buffer capacity.
                    this.audioOutReq.soundIn = new SoundIn(AudioFormat.ENCODING_PCM_16BIT, 0);
                    startNode(this.audioOutReq);
                }
            }
            if(this.audioIn != null) {
                File in = new File(this.audioIn);
                if(in.exists()) {
                    AudioManager audioMgr = this.main.getSystemService(AudioManager.class);
                    // Communication mode and speaker routing are set before playout begins.
                    audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioMgr.setSpeakerphoneOn(this.waveDevice == 1);
                    this.audioInReq = new AudioRequest("Ain", this.audioIn);
                    this.audioInReq.soundOut = new SoundOut();
                    if((this.waveFlag & 0x01) != 0) this.audioInReq.soundOut.out.fifoPacing = this.waveDelay;
                    if((this.waveFlag & 0x02) != 0) this.audioInReq.soundOut.waveDelay = this.waveDelay;
                    startNode(this.audioInReq);
                }
            }
            // Routes control packets to an AlertControl, keeping the old callback for destroy. A
            // long press on the local view opens the control dialog.
            if(ControlNode.INSTANCE != null) {
                this.oldControlCb = ControlNode.INSTANCE.callback;
                AlertControl ctrl = new AlertControl();
                ControlNode.INSTANCE.callback = ctrl;
                this.localRenderer.setOnLongClickListener(ctrl);
            }

            return;
        }
        // Streaming mode: the push thread for captured frames is started from onCapturerStarted,
        // not here, so the output file is opened only once the camera reports success.
        if(this.videoOut != null) {
            File out = new File(this.videoOut);
            if(out.exists()) {
                this.frameIn = new FrameIn(this.localRenderer, this.camera, new FrameCallback() {
                    @Override
                    public void onCapturerStarted(boolean success) {
                        if(success) startNode(frameIn.in);
                    }
                });

                int frameSize = this.frameIn.initRecording(this.width, this.height, this.frameRate);
                if(frameSize != -1 && this.frameIn.startRecording()) {
                    // These values are set after startRecording; the push thread reads them only
                    // once it starts.
                    FrameInNode fin = this.frameIn.in;
                    fin.file = this.videoOut;
                    fin.canRotate = this.canRotate;
                }
            }
        }
        if(this.videoIn != null) {
            File in = new File(this.videoIn);
            if(in.exists()) {
                this.frameOut = new FrameOut(this.remoteRenderer);

                // initPlayout must run before startNode, because the reader allocates its frame
                // buffer from frameSize.
                int frameSize = this.frameOut.initPlayout(this.width, this.height);
                if(frameSize != -1 && this.frameOut.startPlayout()) {
                    FrameOutNode fout = this.frameOut.out;
                    fout.file = this.videoIn;
                    fout.fifoPacing = this.fifoPacing;
                    fout.fifoForever = this.fifoForever;
                    startNode(fout);
                }
            }
        }
        if(this.audioOut != null) {
            File out = new File(this.audioOut);
            if(out.exists()) {
                // sampleBits 16 selects 16-bit PCM; any other value selects float PCM.
                this.soundIn = new SoundIn(this.sampleBits == 16 ?
                        AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_FLOAT,
                        this.sampleSize);

                // The node starts only after a successful start, because initRecording caches the
                // buffer and sizes the ring that the push thread reads.
                int rate = this.soundIn.initRecording(this.sampleRate, this.channels);
                if(rate != -1 && this.soundIn.startRecording()) {
                    this.soundIn.started = true;
                    InNode in = this.soundIn.in;
                    in.file = this.audioOut;
                    startNode(in);
                }
            }
        }
        if(this.audioIn != null) {
            File in = new File(this.audioIn);
            if(in.exists()) {
                this.soundOut = new SoundOut();

                // initPlayout allocates the playout ring through javaCacheDirectBufferAddress,
                // which the file reader started below writes into.
                int rate = this.soundOut.initPlayout(this.sampleRate, this.channels, 1.0);
                if(rate != -1 && this.soundOut.startPlayout()) {
                    AudioManager audioMgr = this.main.getSystemService(AudioManager.class);
                    audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioMgr.setSpeakerphoneOn(this.waveDevice == 1);

                    this.soundOut.started = true;
                    OutNode out = this.soundOut.out;
                    out.file = this.audioIn;
                    if((this.waveFlag & 0x01) != 0) this.soundOut.out.fifoPacing = this.waveDelay;
                    if((this.waveFlag & 0x02) != 0) this.soundOut.waveDelay = this.waveDelay;

                    out.fifoForever = this.fifoForever;
                    startNode(out);
                }
            }
        }
    }

    /**
     * "showOption" is posted by the "更多" button in AlertControl's dialog.
     */
    @Override
    public void onMessage(View trans, String post, String message) {
        if("showOption".equals(post)) {
            this.showOption();
        }
    }

    /**
     * Each item shows the action it will take. mic and sp are -1 when there is no signal-mode
     * audio request, 0 when muted and 1 when live, and choosing an item flips that state. The
     * camera switch applies only to a signal-mode capture request.
     */
    public void showOption() {
        AudioManager am = this.main.getSystemService(AudioManager.class);
        final boolean isSpeaker = am.isSpeakerphoneOn();
        int mic = -1;
        if(this.audioOutReq != null && this.audioOutReq.soundIn != null) {
            mic = this.audioOutReq.soundIn.isMicrophoneMute() ? 0 : 1;
        }
        int sp = -1;
        if(this.audioInReq != null && this.audioInReq.soundOut != null) {
            sp = this.audioInReq.soundOut.isSpeakerMute() ? 0 : 1;
        }
        final int mute = mic;
        final int speaker = sp;

        PlusAlertDialog.Builder bld = AssistUtil.buildDialog(CoreActivity.getActivity(-1));
        String[] items = new String[] {
            isSpeaker ?"听筒" : "外放",
            mic == 1 ? "音频静音输入" : "音频正常输入",
            sp == 1 ? "音频静音输出" : "音频正常输出",
            "切换摄像头"
        };
        bld.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface ifc, int which) {
                switch (which) {
                    case 0: {
                        am.setSpeakerphoneOn(!isSpeaker);
                        break;
                    }
                    case 1: {
                        if(mute != -1) audioOutReq.soundIn.setMicrophoneMute(mute == 1);
                        break;
                    }
                    case 2: {
                        if(speaker != -1) audioInReq.soundOut.setSpeakerMute(speaker == 1);
                        break;
                    }
                    case 3: {
                        if(videoOutReq != null && videoOutReq.frameIn != null) videoOutReq.frameIn.switchCamera();
                        break;
                    }
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Stops devices before closing their nodes. Renderers are released before the shared EGL base.
     * Audio mode returns to normal only where a playout path was set up. The control callback is
     * restored only if it is still this page's AlertControl.
     */
    @Override
    public void destroy() {
        this.main.baseLayout.setKeepScreenOn(false);
        if(this.frameIn != null) {
            this.frameIn.stopRecording();
            closeNode(this.frameIn.in);
            this.frameIn = null;
        }
        if(this.frameOut != null) {
            this.frameOut.stopPlayout();
            closeNode(this.frameOut.out);
            this.frameOut = null;
        }
        if(this.videoOutReq != null) {
            this.videoOutReq.frameIn.stopRecording();
            closeNode(this.videoOutReq);
            this.videoOutReq = null;
        }
        if(this.videoInReq != null) {
            this.videoInReq.frameOut.stopPlayout();
            closeNode(this.videoInReq);
            this.videoInReq = null;
        }
        if(this.localRenderer != null) {
            this.localRenderer.release();
            this.localRenderer = null;
        }
        if(this.remoteRenderer != null) {
            this.remoteRenderer.release();
            this.remoteRenderer = null;
        }
        PeerConnFactoryMock.releaseEGLBase();
        if(this.soundIn != null) {
            if(this.soundIn.started) this.soundIn.stopRecording();
            closeNode(this.soundIn.in);
            this.soundIn = null;
        }
        if(this.soundOut != null) {
            if(this.soundOut.started) this.soundOut.stopPlayout();
            closeNode(this.soundOut.out);
            this.soundOut = null;

            AudioManager am = this.main.getSystemService(AudioManager.class);
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(false);
        }

        if(this.audioOutReq != null) {
            if(this.audioOutReq.soundIn.started)
                this.audioOutReq.soundIn.stopRecording();
            closeNode(this.audioOutReq);
            this.audioOutReq = null;
        }
        if(this.audioInReq != null) {
            if(this.audioInReq.soundOut.started)
                this.audioInReq.soundOut.stopPlayout();
            closeNode(this.audioInReq);
            this.audioInReq = null;

            AudioManager am = this.main.getSystemService(AudioManager.class);
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(false);
        }
        if(ControlNode.INSTANCE != null && ControlNode.INSTANCE.callback instanceof AlertControl) {
            ControlNode.INSTANCE.callback = this.oldControlCb;
            this.oldControlCb = null;
        }
    }

    /**
     * Receive loop on a dispatcher thread: binds the socket, reuses one buffer, and passes each
     * datagram that contains JSON to handlePack, ignoring the rest. closeNode closes the socket,
     * which makes the blocked receive throw SocketException and ends the loop with a close log.
     */
    private static void startNode(final ControlNode node) {
        // 启动控制通道
        node.taskThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    node.server = createDatagram(node.localAddr);
                    Logger.t("UDP", "ctrl start: " + node.server.getLocalSocketAddress(),
                            Logger.LEVEL_INFO);
                    node.data = new byte[65534];
                    node.pack = new DatagramPacket(node.data, node.data.length);
                    while(!node.close) {
                        boolean out = !this.readPacket();
                        if(out) break;
                    }
                    Logger.t("UDP", "ctrl close", Logger.LEVEL_INFO);
                }
                catch (SocketException e) {
                    Logger.t("UDP", "ctrl (InterruptedIO) close", Logger.LEVEL_INFO);
                }
                catch (Exception e) {
                    Logger.t("UDP", "ctrl error", e);
                }
                // Cleans up on every exit path, so isOpen turns false and the socket is closed
                // even after an error.
                node.taskThread = null;
                node.data = null;
                node.pack = null;
                try {
                    if(node.server != null) {
                        node.server.close();
                        node.server = null;
                    }
                }
                catch (Exception ignored) {}
            }

            private boolean readPacket() throws Exception {
                // Restores the full buffer length, because receive shrinks the packet length to
                // the size of the last datagram.
                node.pack.setData(node.data, 0, node.data.length);
                node.server.receive(node.pack);
                if(node.close) return false;
                String data = new String(node.pack.getData(),
                        node.pack.getOffset(), node.pack.getLength());
                if(LangUtil.hasJson(data)) {
                    JsonModal info = new JsonModal(data);
                    node.handlePack(info);
                }
                return true;
            }
        });
    }
    /**
     * Setting close first makes a receive that returns afterwards drop its packet. Closing the
     * socket is what actually unblocks the thread.
     */
    private static void closeNode(final ControlNode node) {
        node.close = true;
        if(node.taskThread != null) {
            node.taskThread.interrupt();
        }
        if(node.server != null) {
            node.server.close();
        }
    }
    private static DatagramSocket createDatagram(String local) throws Exception {
        if(LangUtil.hasLength(local) && local.indexOf(':') != -1) {
            int iPort = local.indexOf(':');
            int port = Integer.parseInt(local.substring(iPort + 1));
            InetAddress addr = InetAddress.getByName(local.substring(0, iPort));
            return new DatagramSocket(port, addr);
        }
        int port = LangUtil.hasLength(local) ? Integer.parseInt(local) : 0;
        return new DatagramSocket(port);
    }

    /**
     * Opens the request path on a dispatcher thread, starts the matching response writer, then
     * handles packets until readFifo returns false or close is set. The stream is closed on every
     * exit path.
     */
    private static void startNode(final RequestNode req) {
        // 启动请求读取
        req.fifoThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.t(req.tag, "req init", Logger.LEVEL_INFO);
                    req.fis = new FileInputStream(req.file);
                    if(!req.close) {
                        Logger.t(req.tag, "req start", Logger.LEVEL_INFO);
                        // The response side is started only once the request path has opened.
                        startNode(req, req.resp);
                        while(!req.close) {
                            boolean out = !this.readFifo();
                            if(out) break;
                        }
                    }
                    Logger.t(req.tag, "req close", Logger.LEVEL_INFO);
                }
                catch (InterruptedException e) {
                    Logger.t(req.tag, "req (Interrupted) close", Logger.LEVEL_INFO);
                }
                catch (InterruptedIOException e) {
                    Logger.t(req.tag, "req (InterruptedIO) close", Logger.LEVEL_INFO);
                }
                catch (Exception e) {
                    Logger.t(req.tag, "req error", e);
                }
                req.fifoThread = null;
                try {
                    if(req.fis != null) {
                        req.fis.close();
                        req.fis = null;
                    }
                }
                catch (Exception ignored) {}
            }
            // Reads at least 12 header bytes and checks the four fixed leading bytes. The payload
            // length comes from bytes 5..7, big-endian; for example, 0x00 0x01 0x2C gives 300, so
            // 312 bytes in total. Reading continues until that many bytes are in. Returns false on
            // end of file, bad leading bytes, oversize or close.
            private boolean readFifo() throws Exception {
                //读取数据包(所有剩下的数据必须读取完块，否正确性出错)
                int got = 0;
                int count;
                while(!req.close && got < req.block) {
                    count = req.fis.read(req.ringBuf, req.ringWrite + got, req.block - got);
                    if(count == -1) break;
                    got += count;
                    if(got < 12) continue;
                    if(req.ringBuf[req.ringWrite] !=66 || req.ringBuf[req.ringWrite + 1] !=68 ||
                            req.ringBuf[req.ringWrite + 2] !=80 || req.ringBuf[req.ringWrite + 3] !=80) {
                        Logger.t(req.tag, "wrong data", Logger.LEVEL_INFO);
                        break;
                    }
                    int dsize = ((req.ringBuf[req.ringWrite + 5] & 0xFF) << 16) +
                            ((req.ringBuf[req.ringWrite + 6] & 0xFF) << 8) +
                            ((req.ringBuf[req.ringWrite + 7] & 0xFF));
                    int dtotal = dsize +12;
                    // The whole packet must fit the current buffer, which init sizes to one device
                    // block plus 12.
                    if(dtotal > req.ringBuf.length) {
                        Logger.t(req.tag, "data too large", Logger.LEVEL_INFO);
                        break;
                    }
                    while(!req.close && got < dtotal) {
                        count = req.fis.read(req.ringBuf, req.ringWrite + got, dtotal - got);
                        if(count == -1) break;
                        got += count;
                    }
                    if(!req.close && got == dtotal) {
                        req.ringWrite = dtotal;
                        return req.handleData();
                    }
                }
                return false;
            }
        });
    }
    /**
     * Interrupts the reader. If it is still alive 1.5 s later, the request path is opened for
     * writing and one byte is written, letting a reader blocked opening or reading that path
     * return. The response side is closed too.
     */
    private static void closeNode(final RequestNode req) {
        req.close = true;
        if(req.fifoThread != null) {
            req.fifoThread.interrupt();
            TaskDispatcher.start(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                        if(req.fifoThread == null) return;
                        Logger.t(req.tag, "req signal init", Logger.LEVEL_INFO);
                        FileOutputStream pos = new FileOutputStream(req.file);
                        pos.write(0);
                        pos.close();
                        Logger.t(req.tag, "req signal close", Logger.LEVEL_INFO);
                    }
                    catch (Exception e) {
                        Logger.t(req.tag, "req signal error", e);
                    }
                }
            });
        }
        if(req.fis != null) {
            try {
                req.fis.close();
            }
            catch (Exception ignored) {}
        }
        if(req.resp != null) {
            closeNode(req.resp);
        }
    }

    /**
     * Opens the .res path and then parks on the node's monitor, keeping pos open for the request
     * handlers. It exits when closeNode interrupts it and then closes pos. The guard prevents a
     * second writer for the same response.
     */
    private static void startNode(final RequestNode req, final ResponseNode res) {
        // 启动应答写入
        if(res.pushThread != null) return;
        res.pushThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.t(res.tag, "res init", Logger.LEVEL_INFO);
                    res.pos = new FileOutputStream(res.file);
                    if(!req.close) {
                        Logger.t(res.tag, "res start", Logger.LEVEL_INFO);
                        synchronized (res) {
                            res.wait();
                        }
                    }
                    Logger.t(res.tag, "res close", Logger.LEVEL_INFO);
                }
                catch (InterruptedException e) {
                    Logger.t(res.tag, "res (Interrupted) close", Logger.LEVEL_INFO);
                }
                catch (Exception e) {
                    Logger.t(res.tag, "res error", e);
                }
                res.pushThread = null;
                try {
                    if(res.pos != null) {
                        res.pos.close();
                        res.pos = null;
                    }
                }
                catch (Exception ignored) {}
            }
        });
    }
    /**
     * If pos is still null, the thread may be blocked opening the .res path. After 1.5 s, if the
     * thread is still alive, the path is opened for reading and closed so that open can complete.
     */
    private static void closeNode(final ResponseNode res) {
        if(res.pushThread != null) {
            res.pushThread.interrupt();
            if(res.pos == null) {
                TaskDispatcher.start(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1500);
                            if(res.pushThread == null) return;
                            Logger.t(res.tag, "res signal init", Logger.LEVEL_INFO);
                            FileInputStream fis = new FileInputStream(res.file);
                            fis.close();
                            Logger.t(res.tag, "res signal close", Logger.LEVEL_INFO);
                        }
                        catch (Exception e) {
                            Logger.t(res.tag, "res signal error", e);
                        }
                    }
                });
            }
        }
        if(res.pos != null) {
            try {
                res.pos.close();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Copies one plane row by row and drops stride padding. With stride 648 and width 640, 8 bytes
     * are skipped after every row except the last, so the source needs no padding after its final
     * row.
     */
    private static void copyYUV(ByteBuffer buffer, int strides, int width, int height, byte[] frame, int offset) {
        if(strides == width) {//strides = width + paddingSize
            buffer.get(frame, offset, width * height);
        }
        else {
            int last = height - 1;
            int toAdd = strides - width;//width Padding
            for(int n = 0; n < height; n++) {
                buffer.get(frame, offset, width);
                if(n < last) {
                    buffer.position(buffer.position() + toAdd);
                    offset += width;
                }
            }
        }
    }

    /**
     * Walks the source plane in order (p) and computes each destination index q. For 180 degrees q
     * = width*height-1-p, so in a 4-byte plane byte 0 lands at index 3. The result goes to dest at
     * the same offset.
     */
    private static void rotateYUV(byte[] frame, byte[] dest,
                                  int offset, int width, int height, int rot) {
        int p = 0;
        int q;
        if(rot == 1) {
            //旋转270
            for(int x = 0; x < width; x++) {
                for(int y = 0; y < height; y++) {
                    q = width * (height - y - 1) + x;
                    dest[offset + q] = frame[offset + p++];
                }
            }
        }
        else if(rot == 2) {
            //旋转180
            for(int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++, p++) {
                    q = width * height - 1 - p;
                    dest[offset + q] = frame[offset + p];
                }
            }
        }
        else {
            //旋转90
            for(int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++, p++) {
                    q = width - x - 1 + y * width;
                    dest[offset + q] = frame[offset + p];
                }
            }
        }
    }

    /**
     * Writes raw I420 frames back to back with no header, using the rotated copy when setBuffer
     * reports a rotation. Clearing canPush after each write lets onFrameCaptured publish the next
     * frame.
     */
    private static void startNode(final FrameInNode in) {
        if(in.pushThread != null) return;
        in.pushThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.t("Vout", "push init", Logger.LEVEL_INFO);
                    in.pos = new FileOutputStream(in.file);
                    if(!in.close) {
                        Logger.t("Vout", "push start", Logger.LEVEL_INFO);
                        // Buffers are sized from frameSize, so initRecording must have run before
                        // the capturer reports a start.
                        in.pushBuf = new byte[in.frameSize];
                        if(in.canRotate) in.pushRot = new byte[in.frameSize];
                        while (!in.close) {
                            if (in.canPush) {
                                int rot = in.yuvFrame.setBuffer(in.pushCopy, in.pushBuf, in.pushRotation, in.pushRot);
                                in.pos.write(rot == 0 ? in.pushBuf : in.pushRot);
                                in.canPush = false;
                                continue;
                            }
                            Thread.sleep(POLL_PACING);
                        }
                    }
                    Logger.t("Vout", "push close", Logger.LEVEL_INFO);
                }
                catch (InterruptedException e) {
                    Logger.t("Vout", "push (Interrupted) close", Logger.LEVEL_INFO);
                }
                catch (Exception e) {
                    Logger.t("Vout", "push error", e);
                }
                in.pushBuf = null;
                in.pushRot = null;
                in.pushCopy = null;
                in.pushThread = null;
                try {
                    if(in.pos != null) {
                        in.pos.close();
                        in.pos = null;
                    }
                }
                catch (Exception ignored) {}
            }
        });
    }
    /**
     * If a frame is pending, the thread may be blocked writing to the path. After 1.5 s the path
     * is opened and one byte read, letting that write return.
     */
    private static void closeNode(final FrameInNode in) {
        in.close = true;
        if(in.pushThread != null) {
            in.pushThread.interrupt();
            if (in.canPush) {
                TaskDispatcher.start(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1500);
                            if(in.pushThread == null) return;
                            Logger.t("Vout", "push signal init", Logger.LEVEL_INFO);
                            FileInputStream fis = new FileInputStream(in.file);
                            fis.read();
                            fis.close();
                            Logger.t("Vout", "push signal close", Logger.LEVEL_INFO);
                        }
                        catch (Exception e) {
                            Logger.t("Vout", "push signal error", e);
                        }
                    }
                });
            }
        }
        if(in.pos != null) {
            try {
                in.pos.close();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Reads whole frames from the path and renders each one, sleeping fifoPacing ms after each
     * frame.
     */
    private static void startNode(final FrameOutNode out) {
        out.fifoThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.t("Vin", "fifo init", Logger.LEVEL_INFO);
                    out.fis = new FileInputStream(out.file);
                    if(!out.close) {
                        Logger.t("Vin", "fifo start", Logger.LEVEL_INFO);
                        out.frameBuf = new byte[out.frameSize];
                        while(!out.close && readFifo()) {
                            if(out.fifoPacing > 0) {
                                Thread.sleep(out.fifoPacing);
                            }
                        }
                    }
                    Logger.t("Vin", "fifo close", Logger.LEVEL_INFO);
                }
                catch (InterruptedException e) {
                    Logger.t("Vin", "fifo (Interrupted) close", Logger.LEVEL_INFO);
                }
                catch (InterruptedIOException e) {
                    Logger.t("Vin", "fifo (InterruptedIO) close", Logger.LEVEL_INFO);
                }
                catch (Exception e) {
                    Logger.t("Vin", "fifo error", e);
                }
                out.frameBuf = null;
                out.fifoThread = null;
                try {
                    if(out.fis != null) {
                        out.fis.close();
                        out.fis = null;
                    }
                }
                catch (Exception ignored) {}
            }
            // Returns true after a full frame. At end of file with fifoForever set, the path is
            // reopened so playback loops; a partial frame read before that is discarded. Returning
            // fifoForever ends the loop at end of file otherwise.
            private boolean readFifo() throws Exception {
                //读取数据包(所有剩下的数据必须读取完块，否正确性出错)
                int got = 0;
                int count = -1;
                while(!out.close && got < out.frameSize) {
                    count = out.fis.read(out.frameBuf, got, out.frameSize - got);
                    if(count == -1) break;
                    got += count;
                }
                if(!out.close && got == out.frameSize) {
                    out.yuvFrame.onFrame(out.renderer, out.frameBuf);
                    return true;
                }
                if(count == -1 && !out.close && out.fifoForever) {
                    out.fis.close();
                    if(!Logger.IGNORE_DEBUG_LOG) {
                        Logger.t("Vin", "fifo init *", Logger.LEVEL_INFO);
                    }
                    out.fis = new FileInputStream(out.file);
                    if(!Logger.IGNORE_DEBUG_LOG) {
                        Logger.t("Vin", "fifo start *", Logger.LEVEL_INFO);
                    }
                }
                return out.fifoForever;
            }
        });
    }
    /**
     * Same unblocking step as for request readers: after 1.5 s, one byte is written to the path if
     * the reader has not exited.
     */
    private static void closeNode(final FrameOutNode out) {
        out.close = true;
        if(out.fifoThread != null) {
            out.fifoThread.interrupt();
            TaskDispatcher.start(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                        if(out.fifoThread == null) return;
                        Logger.t("Vin", "fifo signal init", Logger.LEVEL_INFO);
                        FileOutputStream pos = new FileOutputStream(out.file);
                        pos.write(0);
                        pos.close();
                        Logger.t("Vin", "fifo signal close", Logger.LEVEL_INFO);
                    }
                    catch (Exception e) {
                        Logger.t("Vin", "fifo signal error", e);
                    }
                }
            });
        }
        if(out.fis != null) {
            try {
                out.fis.close();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Writes each recorded block to the path as raw PCM. canPush is cleared whenever the ring is
     * empty, so closeNode can tell whether a write may be blocked.
     */
    private static void startNode(final InNode in) {
        if(in.pushThread != null) {
            return;
        }
        in.pushThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.t("Aout", "push init", Logger.LEVEL_INFO);
                    in.pos = new FileOutputStream(in.file);
                    if(!in.close) {
                        Logger.t("Aout", "push start", Logger.LEVEL_INFO);
                        while(!in.close) {
                            if(in.ringRead != in.ringWrite) {
                                in.pos.write(in.ringBuf, in.ringRead, in.block);
                                in.ringRead = (in.ringRead + in.block) % in.ringBuf.length;
                                continue;
                            }
                            in.canPush = false;
                            Thread.sleep(POLL_PACING);
                        }
                    }
                    Logger.t("Aout", "push close", Logger.LEVEL_INFO);
                }
                catch (InterruptedException e) {
                    Logger.t("Aout", "push (Interrupted) close", Logger.LEVEL_INFO);
                }
                catch (Exception e) {
                    Logger.t("Aout", "push error", e);
                }
                in.pushThread = null;
                try {
                    if(in.pos != null) {
                        in.pos.close();
                        in.pos = null;
                    }
                }
                catch (Exception ignored) {}
            }
        });
    }
    /**
     * The read-side unblocking step runs only when a block is pending, because only then can the
     * push thread be inside a write.
     */
    private static void closeNode(final InNode in) {
        in.close = true;
        if(in.pushThread != null) {
            in.pushThread.interrupt();
            if(in.canPush) {
                TaskDispatcher.start(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1500);
                            if(in.pushThread == null) return;
                            Logger.t("Aout", "push signal init", Logger.LEVEL_INFO);
                            FileInputStream fis = new FileInputStream(in.file);
                            fis.read();
                            fis.close();
                            Logger.t("Aout", "push signal close", Logger.LEVEL_INFO);
                        }
                        catch (Exception e) {
                            Logger.t("Aout", "push signal error", e);
                        }
                    }
                });
            }
        }
        if(in.pos != null) {
            try {
                in.pos.close();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Fills the playout ring from the path block by block. The ring must already be allocated by
     * javaCacheDirectBufferAddress, which onShow ensures by starting playout before this node.
     */
    private static void startNode(final OutNode out) {
        out.fifoThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.t("Ain", "fifo init", Logger.LEVEL_INFO);
                    out.fis = new FileInputStream(out.file);
                    if(!out.close) {
                        Logger.t("Ain", "fifo start", Logger.LEVEL_INFO);
                        while(!out.close && this.readFifo()) {
                            if(out.fifoPacing > 0) {
                                Thread.sleep(out.fifoPacing);
                            }
                        }
                    }
                    Logger.t("Ain", "fifo close", Logger.LEVEL_INFO);
                }
                catch (InterruptedException e) {
                    Logger.t("Ain", "fifo (Interrupted) close", Logger.LEVEL_INFO);
                }
                catch (InterruptedIOException e) {
                    Logger.t("Ain", "fifo (InterruptedIO) close", Logger.LEVEL_INFO);
                }
                catch (Exception e) {
                    Logger.t("Ain", "fifo error", e);
                }
                out.fifoThread = null;
                try {
                    if(out.fis != null) {
                        out.fis.close();
                        out.fis = null;
                    }
                }
                catch (Exception ignored) {}
            }
            // Reads one block directly into the ring at ringWrite and then notifies the player.
            // End of file is handled as in the video reader: the path is reopened when fifoForever
            // is set, and otherwise the loop ends.
            private boolean readFifo() throws Exception {
                //读取数据包(所有剩下的数据必须读取完块，否正确性出错)
                int got = 0;
                int count = -1;
                while(!out.close && got < out.block) {
                    count = out.fis.read(out.ringBuf, out.ringWrite + got, out.block - got);
                    if(count == -1) break;
                    got += count;
                }
                if(!out.close && got == out.block) {
                    out.ringWrite = (out.ringWrite + out.block) % out.ringBuf.length;
                    synchronized (out) {
                        out.notify();//通知就绪
                    }
                    return true;
                }
                if(count == -1 && !out.close && out.fifoForever) {
                    out.fis.close();
                    if(!Logger.IGNORE_DEBUG_LOG) {
                        Logger.t("Ain", "fifo init *", Logger.LEVEL_INFO);
                    }
                    out.fis = new FileInputStream(out.file);
                    if(!Logger.IGNORE_DEBUG_LOG) {
                        Logger.t("Ain", "fifo start *", Logger.LEVEL_INFO);
                    }
                }
                return out.fifoForever;
            }
        });
    }

    /**
     * After 1.5 s, if the reader is still alive, one byte is written to the path so a blocked open
     * or read can return.
     */
    private static void closeNode(final OutNode out) {
        out.close = true;
        if(out.fifoThread != null) {
            out.fifoThread.interrupt();
            TaskDispatcher.start(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                        if(out.fifoThread == null) return;
                        Logger.t("Ain", "fifo signal init", Logger.LEVEL_INFO);
                        FileOutputStream pos = new FileOutputStream(out.file);
                        pos.write(0);
                        pos.close();
                        Logger.t("Ain", "fifo signal close", Logger.LEVEL_INFO);
                    }
                    catch (Exception e) {
                        Logger.t("Ain", "fifo signal error", e);
                    }
                }
            });
        }
        if(out.fis != null) {
            try {
                out.fis.close();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * handlePack runs on the UDP receive thread. The answer dialog is posted by reflection to
     * OnAnswerCall, so that method's name and signature must match, and the other events become
     * toasts.
     */
    static class AlertControl implements ControlCallback, View.OnLongClickListener {
        @Override
        public void handlePack(JsonModal info) {
            Logger.t("UDP", info);
            String eventType = info.optString("event-type");
            if("OnAnswerCall".equals(eventType)) {
                TaskDispatcher.postReflex(this, "OnAnswerCall",
                        new Class[]{JsonModal.class}, new Object[]{info});
            }
            else if("OnAlerting".equals(eventType)) {
                CommonUtil.toast("等待：" + info.opt("remote-party"));
            }
            else if("OnConnectionForwarded".equals(eventType)) {
                CommonUtil.toast("转移：" + info.opt("remote-party") +
                        "->" + info.opt("forward-party"));
            }
            else if("OnConnectionEstablished".equals(eventType)) {
                CommonUtil.toast("接通：" + info.opt("remote-party"));
            }
            else if("OnConnectionCleared".equals(eventType)) {
                CommonUtil.toast("结束：" + info.opt("reason"));
            }
            else if("OnGatekeeperRegistered".equals(eventType)) {
                CommonUtil.toast("加入网守成功");
            }
            else if("OnGatekeeperRegisterFailed".equals(eventType)) {
                CommonUtil.toast("加入网守失败");
            }
        }
        /**
         * Asks whether to answer the incoming call, sending "Y" or "N" over the shared control
         * channel.
         */
        public void OnAnswerCall(JsonModal info) {
            PlusAlertDialog.Builder bld = AssistUtil.buildDialog(CoreActivity.getActivity(-1));
            bld.setTitle(info.optString("remote-party"));
            String[] items = new String[] { "应答", "拒绝" };
            bld.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface ifc, int which) {
                    switch (which) {
                        case 0: { //Y=answer for the call
                            ControlNode.INSTANCE.asyncSendPack("Y");
                            break;
                        }
                        case 1: { //N= reject the call
                            ControlNode.INSTANCE.asyncSendPack("N");
                            break;
                        }
                    }
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        }

        /**
         * Offers Y, N and H commands plus a free-text command. The last command is remembered in
         * preferences under _plugin_ctrl_cmd and prefilled next time. Returning true consumes the
         * long press.
         */
        @Override
        public boolean onLongClick(View v) {
            Context wrap = AssistUtil.newCompactTheme(v.getContext());
            Resources res = wrap.getResources();
            final int padding = res.getDimensionPixelOffset(R.dimen.abc_dialog_padding_material);

            final EditText input = new EditText(wrap);
            input.setHint("请输入用户指令");
            input.setText(CoreActivity.getAppMainPref(null).getString("_plugin_ctrl_cmd", ""));

            String[] items = new String[] { "应答", "拒绝", "挂机" };
            AssistUtil.newCompactBuilder(wrap).setTitle("控制")
                    .setView(input, padding, 0, padding, 0)
                    .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface ifc, int which) {
                    switch (which) {
                        case 0: { //Y=answer for the call
                            ControlNode.INSTANCE.asyncSendPack("Y");
                            break;
                        }
                        case 1: { //N= reject the call
                            ControlNode.INSTANCE.asyncSendPack("N");
                            break;
                        }
                        case 2: { //H=Hangup the call
                            ControlNode.INSTANCE.asyncSendPack("H");
                            break;
                        }
                    }
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface ifc, int which) {
                    String user = input.getText().toString();
                    // An empty entry sends nothing and leaves the saved command as it was.
                    if(user.length() > 0) {
                        CoreActivity.getAppMainEdit(null).putString("_plugin_ctrl_cmd", user).commit();
                        ControlNode.INSTANCE.asyncSendPack(user);
                    }
                }
            }).setNeutralButton("更多", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posts showOption to the front page, which reaches onMessage and opens the
                    // audio and camera options.
                    CoreActivity main = CoreActivity.getActivity(-1);
                    main.baseLayout.postToFront("showOption", null);
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        }
    }
}
