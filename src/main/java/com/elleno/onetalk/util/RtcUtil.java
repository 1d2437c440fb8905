package com.elleno.onetalk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.rtc.client.PeerManager;
import com.elleno.rtc.client.PeerParameters;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.AppState;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CapturerInterceptor;
import org.webrtc.CapturerObserver;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnFactoryMock;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;
import org.webrtc.WebRtcLoggable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 音视频通话中心: 信令客户端(RtcClient)与其事件(RtcEvent)的持有者, 通话会话状态,
 * 通话页面的打开, 以及通话相关的设置.
 */
public class RtcUtil {
    private static final String TAG = "RTC";

    /** 来电提醒: 1 响铃, 2 震动 */
    public static int RTC_ALERT = 3;
    /** 扩展选项: 1 保持服务, 2 离线提醒, 4 去除rtcp-fb, 8 离线唤醒, 16 混合网络 */
    public static int RTC_EXTRA = 1;
    /** 视频档位: 0 语音, 1 默认, 2 低, 3 高清, 4 超清 */
    public static int RTC_VIDEO = 3;
    /** 优先的第三方模块序号(THIRD_MODULES), 0 不指定 */
    public static int RTC_THIRD;
    public static int RTC_GAIN_LEVEL = 1;
    public static boolean RTC_FRONT = true;
    public static boolean RTC_ROTATE = true;
    public static boolean RTC_SFU;
    public static String RTC_URL;
    /** 服务端下发的外放增益(音量倍数), 小于0.01时不增益 */
    public static double RTC_GAIN;

    private static final int EXTRA_KEEP = 1;
    private static final int EXTRA_ALERT = 2;
    private static final int EXTRA_RTCP = 4;
    private static final int EXTRA_WAKE = 8;
    private static final int EXTRA_MIXED = 16;

    /** 第三方引擎类名与其模块名 */
    private static final String[] THIRD_CLASSES = {
            "com.elleno.onetalk.util.OneRtc", "com.elleno.talk.XYLink",
            "com.elleno.trtc.TxRtc", "com.elleno.ecsdk.EcSdk"};
    private static final String[] THIRD_MODULES = {"onertc", "xylink", "trtc", "huaweivc"};

    private static RtcClient client;
    private static RtcEvent event;
    private static PeerParameters params;
    private static List<String[]> iceServers;
    private static LinkedList<PeerConnection.IceServer> iceDefaults;
    private static List<Map<String, Object>> encodings;
    private static final ArrayList<RtcHolder> holders = new ArrayList<>();
    private static volatile boolean setup;
    private static boolean offlineShown;
    private static int offlineCount;
    private static PowerManager.WakeLock waitLock;

    //region Lifecycle
    public static synchronized void start() {
        if (client != null || RTC_URL == null) return;
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return;
        Context context = main.getApplicationContext();
        SharedPreferences pref = main.getMainPref();
        PeerConnFactoryMock.setEglEncoder(pref.getBoolean("rtc_egl_encoder", PeerConnFactoryMock.isEglEncoder()));
        PeerConnFactoryMock.setH264Encoder(pref.getString("rtc_h264_encoder", null));
        PeerConnFactoryMock.setH264Decoder(pref.getString("rtc_h264_decoder", null));
        setAudioAttributes(isVoipTrack());

        params = new PeerParameters(iceServers, true, 640, 480, 15);
        params.videoCodecHwAcceleration = true;
        params.fixRtcpFb = isFixRtcpFb();
        if (hasWebrtcLog(context)) {
            params.loggable = new WebRtcLoggable(AssistUtil.getWorkPath(context, "webrtc.txt"), false);
        }
        event = new RtcEvent();
        client = new RtcClient(context, event, params, RTC_URL, false,
                pref.getInt("rtc_debugging", 0) == 1);
        iceDefaults = client.copyIceServers();
        for (RtcHolder holder : holders) client.addHolder(holder);
        Logger.t(TAG, "client start: " + RTC_URL, Logger.LEVEL_WARN);
    }

    /** 未创建时创建, 未连接时连接 */
    public static void check() {
        if (client == null) start();
        RtcClient c = client;
        if (c != null && !c.connected()) c.connect();
    }

    public static synchronized void release() {
        RTC_URL = null;
        setup = false;
        RtcClient c = client;
        client = null;
        if (event != null) event.setCallback(null);
        if (c != null) c.onDestroy();
        Logger.t(TAG, "client release", Logger.LEVEL_WARN);
    }

    public static void disconnect() {
        if (client != null) client.disconnect();
    }

    public static boolean isCreated() {
        return client != null;
    }

    /** 已连接信令服务并已注册本机 */
    public static boolean isConnected() {
        RtcClient c = client;
        return c != null && c.connected() && c.isReadyStream();
    }

    /** 连接后以访问令牌注册本机 */
    public static void setReady() {
        RtcClient c = client;
        if (c == null) return;
        String token = ChatHandler.checkToken();
        if (token == null) {
            CoreActivity main = CoreActivity.getActivity(-1);
            CoreInfo info = main == null ? null : (CoreInfo) main.getSetting();
            if (info != null && info.getA2Token() != null) token = info.getA2Token().getAccessToken();
        }
        if (token == null) {
            Logger.t(TAG, "client ready without token", Logger.LEVEL_WARN);
            return;
        }
        offlineCount = 0;
        c.setName("a2:" + token);
    }

    /** 用户应用配置的ICE服务器(游标在servers数组), 为null时使用默认 */
    public static void setIceServer(JsonModal servers) {
        iceServers = servers == null ? null : parseIceServers(servers);
        if (params != null) params.iceServer = iceServers;
        resetIceServers(iceServers);
    }

    /** 本次会话的ICE服务器(游标在servers数组), 为null时恢复 */
    public static void setIceTemporary(JsonModal servers) {
        resetIceServers(servers == null ? iceServers : parseIceServers(servers));
    }

    private static List<String[]> parseIceServers(JsonModal servers) {
        List<String[]> list = new ArrayList<>();
        JSONArray arr = servers.optJsonArray();
        if (arr == null) return list;
        for (int i = 0; i < arr.length(); i++) {
            Object item = arr.opt(i);
            if (item instanceof String) {
                list.add(new String[]{(String) item});
            } else if (item instanceof JSONObject) {
                JSONObject o = (JSONObject) item;
                Object urls = o.opt("urls");
                if (urls == null) urls = o.opt("url");
                String url = urls instanceof JSONArray ? ((JSONArray) urls).optString(0) : (urls == null ? null : urls.toString());
                if (url == null) continue;
                String user = o.optString("username", o.optString("user", null));
                String pass = o.optString("credential", o.optString("password", null));
                if (user != null && pass != null) list.add(new String[]{url, user, pass});
                else list.add(new String[]{url});
            }
        }
        return list;
    }

    private static void resetIceServers(List<String[]> servers) {
        RtcClient c = client;
        if (c == null) return;
        LinkedList<PeerConnection.IceServer> list = c.getIceServers();
        synchronized (list) {
            list.clear();
            if (servers == null) {
                if (iceDefaults != null) list.addAll(iceDefaults);
            } else {
                for (String[] s : servers) {
                    if (s.length > 2) list.add(PeerConnFactoryMock.createIceServer(s[0], s[1], s[2]));
                    else list.add(PeerConnFactoryMock.createIceServer(s[0]));
                }
            }
        }
    }

    public static void checkThird(Context context) {
        RtcThird.check(context, THIRD_CLASSES);
    }

    public static void releaseThird(Context context) {
        RtcThird.releaseDefault(context);
    }

    public static void startThird(Context context, RtcThird third) {
        if (third != null) RtcThird.start(context, third.getClass().getName());
    }

    public static boolean tryPing(boolean ignorePing) {
        RtcClient c = client;
        return c != null && c.tryPing(ignorePing);
    }

    /** 唤醒屏幕, millis不大于0时唤醒10秒 */
    public static void wakeUp(Context context, long millis) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "onetalk:rtc-wake");
            lock.acquire(millis > 0 ? millis : 10000L);
        } catch (Exception e) {
            Logger.t(TAG, "wake up error", e);
        }
    }

    /** 页面显示前保持屏幕点亮, 由stopWait结束(最长一分钟) */
    public static synchronized void startWait() {
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null || waitLock != null) return;
        try {
            PowerManager pm = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
            waitLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "onetalk:rtc-wait");
            waitLock.acquire(60000L);
        } catch (Exception e) {
            waitLock = null;
            Logger.t(TAG, "start wait error", e);
        }
    }

    public static synchronized void stopWait() {
        if (waitLock == null) return;
        try {
            if (waitLock.isHeld()) waitLock.release();
        } catch (Exception e) {
            Logger.t(TAG, "stop wait error", e);
        }
        waitLock = null;
    }

    /** 应用在后台(或force)时移到前台, 返回是否移动 */
    public static boolean moveToFront(CoreActivity main, boolean force) {
        if (main == null || (!force && AppState.isFront())) return false;
        try {
            ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(main.getTaskId(), ActivityManager.MOVE_TASK_WITH_HOME);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "move to front error", e);
            return false;
        }
    }
    //endregion

    //region Session
    /**
     * 打开通话页面. talkView以'?'开头时先向服务端创建会话(RtcSession), 由返回的模块决定页面;
     * 未指定页面时多人(含users)为AuxiTalksPage, 否则为AuxiTalkPage.
     */
    public static void open(AjwxPort port, JsonModal data) {
        if (data.optInt("mode") == 1) data.put("isAudio", true); // 语音会议
        String view = data.optString("talkView");
        if (view != null && view.startsWith("?")) {
            setup = true;
            TaskDispatcher.push(new RtcSession(port, data));
            return;
        }
        if (view == null) view = data.exist("users") ? "AuxiTalksPage" : "AuxiTalkPage";
        setup = true;
        JsonModal map = new JsonModal(false);
        map.put("key", view);
        map.put("fadeIn", true);
        map.put("fadeOut", true);
        map.put("intent", TalkActivity.class.getSimpleName());
        map.push("extra", data);
        map.pop();
        FixUtil.fixOpen(port, map);
    }

    /** 处理一个信令消息(来自推送或重连), 按其type分发, 缺省为init */
    public static void procMessage(JsonModal data) {
        RtcClient c = client;
        if (c == null) {
            Logger.t(TAG, "message without client: " + data, Logger.LEVEL_WARN);
            return;
        }
        c.getSocket().proc(data.optString("type", "init"), data);
    }

    /** 其它模块的来电: 按模块打开对应页面 */
    public static void callThird(String module, JsonModal data) {
        String sid = data.optString("sid");
        String subsid = data.optString("subsid");
        boolean multi = subsid != null;
        String key = multi ? sid + "@" + subsid : sid;
        String view = getThirdPage(module, multi);
        if (view == null || sid == null) {
            Logger.t(TAG, "third module not supported: " + module, Logger.LEVEL_WARN);
            return;
        }
        CoreActivity act = CoreActivity.getActivity(-1);
        if (act == null || act.baseLayout == null || isTalking() || isSystemCalling(act)) {
            callBusy(key);
            return;
        }
        int mode = 0;
        JsonModal extras = data.optModal("extras");
        if (extras != null) mode = extras.optInt("mode");
        JsonModal json = new JsonModal(false);
        if (multi) {
            String[] us = getJoiningList(data).split("\t");
            json.push("users", true);
            for (int i = 2; i < us.length; i += 3) {
                json.push(false);
                json.put("name", us[i - 2]);
                json.put("uid", us[i - 1]);
                json.put("subsid", us[i]);
                json.pop();
            }
            json.pop();
            json.put("syn", true);
        } else {
            json.put("syn", data.optString("inviter"));
            json.put("name", data.optString("inviterName"));
        }
        json.put("payload", key);
        json.putNotCast("session", new JsonModal(data.toString()).toGeneric());
        if (mode == 1) json.put("isAudio", true);
        json.put("talkView", view);
        open(new AuxiModal(act.baseLayout).getParent(), json);
    }

    private static String getThirdPage(String module, boolean multi) {
        if ("xylink".equals(module)) return multi ? "AuxiTalksXYPage" : "AuxiTalkXYPage";
        if ("trtc".equals(module)) return multi ? "AuxiTalksTXPage" : "AuxiTalkTXPage";
        if ("huaweivc".equals(module)) return multi ? "AuxiTalksECPage" : "AuxiTalkECPage";
        if ("onertc".equals(module)) return multi ? "AuxiTalksORPage" : "AuxiTalkORPage";
        if ("h323".equals(module)) return "AuxiH323PlusPage";
        if ("sip".equals(module)) return "AuxiSipPlusPage";
        return null;
    }

    /** 正在通话: 页面打开中或有通话绑定 */
    public static boolean isTalking() {
        return setup || isBinding();
    }

    public static boolean isTalkingAtThird() {
        return event != null && event.getCallback() instanceof RtcWrapper;
    }

    public static boolean isSetup() {
        return setup;
    }

    public static void resetSetup() {
        setup = false;
    }

    public static boolean isCalling(String sid) {
        if (event == null) {
            return isSetup() || isSystemCalling();
        }
        return event.isCalling(sid);
    }

    public static int isJoining(String sid, String list, int mode) {
        if (event == null) {
            return isSetup() || isSystemCalling() ? -1 : 0;
        }
        return event.isJoining(sid, list, mode);
    }

    /** 参与者列表: 名称\tuid\tsubsid, 邀请者在前 */
    public static String getJoiningList(JsonModal data) {
        StringBuilder sb = new StringBuilder();
        String inviter = data.optString("inviter");
        sb.append(data.optString("inviterName", "")).append('\t')
                .append(inviter == null ? "" : inviter).append('\t')
                .append(data.optString("subsid", ""));
        JSONArray users = data.optJsonArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u == null || u.optString("uid").equals(inviter)) continue;
            sb.append('\t').append(u.optString("name")).append('\t')
                    .append(u.optString("uid")).append('\t').append(u.optString("subsid"));
        }
        return sb.toString();
    }

    /** 当前绑定的会话 */
    public static String getSession() {
        RtcEvent.Callback cb = event == null ? null : event.getCallback();
        return cb == null ? null : cb.onSession();
    }

    public static boolean isSystemCalling() {
        return isSystemCalling(CoreActivity.getActivity(-1));
    }

    public static boolean isSystemCalling(Context context) {
        if (context == null) return false;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return am != null && am.getMode() == AudioManager.MODE_IN_CALL;
        }
    }

    /** 正在直播的小窗与指令同一会话时恢复页面 */
    public static boolean restoreLive(String cmd) {
        RtcEvent.Callback cb = event == null ? null : event.getCallback();
        Object worker = cb instanceof RtcWrapper ? RtcThird.RTC_WORKER : cb;
        if (!(worker instanceof RtcLiveShrinks)) return false;
        String sid = ((RtcLiveShrinks) worker).onSession();
        if (sid == null || !cmd.contains(sid)) return false;
        ((RtcLiveShrinks) worker).onDown(0, 0);
        return true;
    }

    public static void clearCachedSignals() {
        if (client != null) client.clearCachedSignals();
    }

    /** 优先的通话模块, 首字符为标记'?' */
    public static String getRtcModule() {
        String module = RTC_SFU ? "onertc" : "webrtc";
        if (RTC_THIRD > 0 && RTC_THIRD <= THIRD_MODULES.length
                && RtcThird.isSupported(THIRD_CLASSES[RTC_THIRD - 1])) {
            module = THIRD_MODULES[RTC_THIRD - 1];
        }
        return "?" + module;
    }

    /** 本机支持的模块, 以逗号分隔; onertc需要H264编解码能力 */
    public static String getAllModules(boolean h264) {
        StringBuilder sb = new StringBuilder("webrtc");
        for (int i = 0; i < THIRD_CLASSES.length; i++) {
            if (i == 0 && !h264) continue;
            if (RtcThird.isSupported(THIRD_CLASSES[i])) sb.append(',').append(THIRD_MODULES[i]);
        }
        return sb.toString();
    }

    public static String getAllModules(CoreActivity main) {
        return getAllModules(main.getMainPref().getBoolean("h264_ability", true));
    }
    //endregion

    //region Signal
    public static void callSyn(Object to, String sid) {
        if (client != null) client.invite(to, sid);
    }

    public static void callSyn(Object to, String sid, String appsid) {
        if (client != null) client.invite(to, sid, appsid);
    }

    /** 第三方会议中邀请, 模式随第三方视频 */
    public static void callSyn2(Object to, String sid, String appsid) {
        if (client != null) client.invite(to, sid, appsid, enableVideoAtThird() ? 0 : 1);
    }

    /** 应答: reason为null时接听, 否则以reason取消(21 取消, 22 拒绝, 23 忙, 24 超时) */
    public static void callAck(String sid, String reason) {
        if (client == null) return;
        if (reason == null) client.accept(sid, true);
        else client.cancel(sid, Integer.parseInt(reason));
    }

    /** 发送不经对象池的SDP(第三方), 模式随第三方视频 */
    public static void callAck(String sid, String type, String sdp) {
        if (client != null) client.emitSdp(sid, enableVideoAtThird() ? 0 : 1, type, sdp);
    }

    /** 立即接听, 不经队列 */
    public static void callAck2(String sid) {
        if (client != null) client.accept(sid, false);
    }

    public static void callOut(String sid, String reason) {
        if (client != null) client.release(sid);
    }

    public static void callBusy(String sid) {
        if (client != null) client.cancel(sid, 23);
    }

    public static void join(JsonModal session) {
        if (client != null) client.join(new JsonModal(session.toString()));
    }

    public static void emit(String evt, JsonModal data) {
        if (client != null) client.emit(evt, data);
    }

    public static void event(String sid, String evt, JsonModal data) {
        if (client != null) client.event(sid, evt, data);
    }

    public static void appEvent(String sid, String evt, String target, JsonModal stats) {
        JsonModal data = stats == null ? new JsonModal(false) : stats;
        data.put("uri", target);
        event(sid, evt, data);
    }

    public static void callStatus(int status, String text) {
        if (event != null) event.callStatus(status, text);
    }
    //endregion

    //region Binding
    public static void bind(RtcEvent.Callback cb, boolean video) {
        bind(cb, video, 0, 0, 0, false, true);
    }

    public static void bind(RtcEvent.Callback cb, boolean video, boolean simulcast) {
        bind(cb, video, 0, 0, 0, true, simulcast);
    }

    public static void bind(RtcEvent.Callback cb, boolean video, int width, int height, int fps) {
        bind(cb, video, width, height, fps, false, true);
    }

    /**
     * 绑定通话页面并准备本地流: unified为Unified Plan(SFU), simulcast为false时只发送一层
     * (页面自己设置了编码层时不变).
     */
    public static void bind(RtcEvent.Callback cb, boolean video, int width, int height, int fps,
                            boolean unified, boolean simulcast) {
        if (client == null) start();
        if (event == null) return;
        event.setCallback(cb);
        RtcClient c = client;
        if (c == null) return;
        c.reuse(false, unified);
        if (unified && encodings == null && !simulcast) {
            List<Map<String, Object>> one = new ArrayList<>();
            Map<String, Object> item = new HashMap<>();
            item.put("rid", "720p");
            item.put("active", true);
            item.put("scale", 1.0);
            item.put("bps", 1024000);
            one.add(item);
            c.setSimulcastEncoding(one);
        }
        c.setAllowVideo(video);
        if (!c.isCameraOn()) {
            if (video && width > 0 && height > 0) c.start(RTC_FRONT, width, height, fps);
            else c.start(RTC_FRONT);
        }
        c.processCachedSignals();
    }

    /** 只设置回调(恢复或第三方) */
    public static void bindDirectly(RtcEvent.Callback cb) {
        if (event == null) return;
        event.setCallback(cb);
        if (client != null) client.processCachedSignals();
    }

    /** 解除回调并释放会话对象池 */
    public static void unbind() {
        if (event != null) event.setCallback(null);
        encodings = null;
        RtcClient c = client;
        if (c != null) {
            c.setQueue(null);
            c.setSimulcastEncoding(null);
            c.reset();
        }
    }

    public static void unbindDirectly() {
        if (event != null) event.setCallback(null);
    }

    public static boolean isBinding() {
        return event != null && event.getCallback() != null;
    }

    public static boolean isBinding(String sid) {
        RtcEvent.Callback cb = event == null ? null : event.getCallback();
        return cb != null && sid != null && cb.onVerify(sid);
    }

    public static void addHolder(RtcHolder holder) {
        synchronized (holders) {
            holders.add(holder);
        }
        if (client != null) client.addHolder(holder);
    }

    public static void removeHolder(RtcHolder holder) {
        synchronized (holders) {
            holders.remove(holder);
        }
        if (client != null) client.removeHolder(holder);
    }

    public static RtcQueue getQueue() {
        return client == null ? null : client.getQueue();
    }

    public static void setQueue(RtcQueue queue) {
        if (client != null) client.setQueue(queue);
    }
    //endregion

    //region Peers
    public static boolean createPeer(String sid) {
        return client != null && client.createPeer(sid);
    }

    public static boolean containsPeer(String id) {
        return client != null && id != null && client.containsPeer(id);
    }

    public static void removePeer(String id) {
        if (client != null && id != null) client.removePeer(id);
    }

    public static int getPeerCount() {
        return client == null ? 0 : client.getPeerCount();
    }

    /** 将一个会话消息({from, type, payload})交给对象池处理 */
    public static void runPeerMessage(Object data) {
        if (client != null) client.getHandler().onMessage(data);
    }

    public static boolean post(Runnable r) {
        return client != null && client.post(r);
    }

    public static MediaStream getLocalMediaStream() {
        return client == null ? null : client.getLocalMediaStream();
    }

    public static MediaStream getRemoteMediaStream(String id) {
        return client == null ? null : client.getRemoteMediaStream(id);
    }

    /** 远程轨道所属的会话对象标识, 未找到时返回轨道标识 */
    public static String getPeerIdByTrackId(String trackId) {
        RtcClient c = client;
        if (c == null || trackId == null) return trackId;
        for (String id : c.getAllPeers()) {
            MediaStream ms = c.getRemoteMediaStream(id);
            if (ms == null) continue;
            for (AudioTrack t : ms.audioTracks) if (trackId.equals(t.id())) return id;
            for (VideoTrack t : ms.videoTracks) if (trackId.equals(t.id())) return id;
        }
        return trackId;
    }

    public static void getAllStats(RtcStats stats) {
        if (client != null) stats.checkAll(client);
    }

    public static void getStats(RtcStats stats) {
        if (client != null) stats.check(client);
    }
    //endregion

    //region Audio
    /** 通知对方切换模式: 1 语音, 0 视频 */
    public static void switchAudio(String sid, int mode) {
        if (client != null) client.update(sid, mode);
    }

    private static MediaStreamTrack localTrack(boolean audio) {
        MediaStream ms = getLocalMediaStream();
        if (ms == null) return null;
        if (audio) return ms.audioTracks.isEmpty() ? null : ms.audioTracks.get(0);
        return ms.videoTracks.isEmpty() ? null : ms.videoTracks.get(0);
    }

    public static void switchAudioTrack() {
        switchAudioTrack(!enableAudioTrack());
    }

    public static void switchAudioTrack(boolean enable) {
        MediaStreamTrack track = localTrack(true);
        if (track != null) track.setEnabled(enable);
    }

    /** 本地音轨是否开启, 没有本地流时为true */
    public static boolean enableAudioTrack() {
        MediaStreamTrack track = localTrack(true);
        return track == null || track.enabled();
    }

    /** 通知会话内禁音状态 */
    public static void switchMute(String sid, boolean mute) {
        event(sid, mute ? "mute-on" : "mute-off", null);
    }

    /** 外放时以RTC_GAIN放大远程音量, 听筒时恢复 */
    public static void switchAudioGain(boolean speakerOn) {
        RtcClient c = client;
        if (c == null) return;
        double volume = speakerOn && RTC_GAIN >= 0.01 ? RTC_GAIN : 1.0;
        for (String id : c.getAllPeers()) {
            MediaStream ms = c.getRemoteMediaStream(id);
            if (ms == null) continue;
            for (AudioTrack track : ms.audioTracks) track.setVolume(volume);
        }
    }

    public static void initGainMB() {
        RTC_GAIN = 0;
    }

    /** 增益的毫贝值, 无增益时为0 */
    public static int getGainMB() {
        if (RTC_GAIN < 0.01) return 0;
        return (int) Math.round(2000 * Math.log10(RTC_GAIN));
    }

    public static void setSpeakerMute(boolean mute) {
        if (client != null) client.setSpeakerMute(mute);
    }

    public static boolean isSpeakerMute() {
        return client != null && client.isMuteSpeaker();
    }

    public static int getSampleRate() {
        try {
            return client.getSampleRate();
        } catch (Exception e) {
            return 48000;
        }
    }

    public static int getChannelCount() {
        try {
            return client.getChannelCount();
        } catch (Exception e) {
            return 1;
        }
    }
    //endregion

    //region Video
    public static void switchVideoTrack() {
        switchVideoTrack(!enableVideoTrack());
    }

    public static void switchVideoTrack(boolean enable) {
        MediaStreamTrack track = localTrack(false);
        if (track != null) track.setEnabled(enable);
    }

    public static boolean enableVideoTrack() {
        MediaStreamTrack track = localTrack(false);
        return track != null && track.enabled();
    }

    /** 第三方通话时其视频是否开启 */
    public static boolean enableVideoAtThird() {
        RtcEvent.Callback cb = event == null ? null : event.getCallback();
        if (cb instanceof RtcWrapper) return ((RtcWrapper) cb).getThird().enableVideoTrack();
        return enableVideoTrack();
    }

    public static void setVideo(int level) {
        RTC_VIDEO = level;
    }

    public static void setVideo(boolean video) {
        if (client != null) client.setAllowVideo(video);
    }

    public static void switchCamera() {
        if (client != null) client.switchCamera();
    }

    public static void startCam(boolean video, int width, int height, int fps) {
        RtcClient c = client;
        if (c == null) return;
        c.setAllowVideo(video);
        if (c.isCameraOn()) return;
        if (video && width > 0 && height > 0) c.start(RTC_FRONT, width, height, fps);
        else c.start(RTC_FRONT);
    }

    public static void stopCam() {
        if (client != null) client.stopCamera();
    }

    public static void onPause() {
        if (client != null) client.onPause();
    }

    public static void onResume() {
        if (client != null) client.onResume();
    }

    public static void setInterceptor(CapturerInterceptor interceptor) {
        if (client != null) client.setInterceptor(interceptor);
    }

    public static CapturerInterceptor getInterceptor() {
        return client == null ? null : client.getInterceptor();
    }

    public static CapturerObserver getObserver() {
        return client == null ? null : client.getObserver();
    }

    public static MediaStream setScreencast(Intent data) {
        return client == null ? null : client.setScreencast(data);
    }

    public static void changeCapture() {
        if (client != null) client.changeCapture();
    }

    /** 通知会话内画板的开启或关闭 */
    public static void switchDrawpad(String sid, boolean open) {
        JsonModal data = new JsonModal(false);
        data.put("uri", "app:drawpad");
        event(sid, open ? "init-app" : "stop-app", data);
    }

    public static void setSimulcastEncoding(List<Map<String, Object>> list) {
        encodings = list;
        if (client != null) client.setSimulcastEncoding(list);
    }
    //endregion

    //region Shrink
    private static WindowManager getWindowManager() {
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return null;
        return (WindowManager) main.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /** 小窗视图: 语音为图标(single)或含图标的布局, 视频为AuxiLayout(多方含图标, 单方留给视频画面) */
    private static View newShrinkView(Context context, boolean audio, boolean single) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (audio && single) return image;
        FrameLayout layout = audio ? new FrameLayout(context) : new AuxiLayout(context);
        if (!single) layout.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (!audio) layout.setBackgroundColor(0xFF000000);
        return layout;
    }

    private static boolean addShrinkView(WindowManager window, View view, boolean audio) {
        Context context = view.getContext();
        int size = context.getResources().getDimensionPixelSize(R.dimen.title_height);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.width = audio ? size : width / 4;
        lp.height = audio ? size : width / 3;
        lp.x = 0;
        lp.y = size * 2;
        try {
            window.addView(view, lp);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "add shrink window error", e);
            return false;
        }
    }

    private interface ShrinkFactory {
        RtcEvent.Callback create(WindowManager window, View view);
    }

    private static boolean openShrink(JsonModal data, RtcThird third, boolean single, ShrinkFactory factory) {
        WindowManager window = getWindowManager();
        CoreActivity main = CoreActivity.getActivity(-1);
        if (window == null || main == null) return false;
        boolean audio = data.optBoolean("isAudio");
        View view = newShrinkView(main.getApplicationContext(), audio, single);
        if (!addShrinkView(window, view, audio)) return false;
        RtcEvent.Callback cb = factory.create(window, view);
        if (third != null) {
            third.bind(cb);
            bindDirectly(new RtcWrapper(third));
        } else {
            bindDirectly(cb);
        }
        return true;
    }

    public static boolean shrink(final JsonModal data) {
        return openShrink(data, null, true, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcShrink(window, view, data);
            }
        });
    }

    public static boolean shrinks(final JsonModal data) {
        return openShrink(data, null, false, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcShrinks(window, view, data);
            }
        });
    }

    public static boolean shrinkOR(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, true, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcORShrink(window, view, third, data);
            }
        });
    }

    public static boolean shrinkXY(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, true, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcXYShrink(window, view, third, data);
            }
        });
    }

    public static boolean shrinkTX(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, true, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcTXShrink(window, view, third, data);
            }
        });
    }

    public static boolean shrinksOR(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, false, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcORShrinks(window, view, third, data);
            }
        });
    }

    public static boolean shrinksXY(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, false, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcXYShrinks(window, view, third, data);
            }
        });
    }

    public static boolean shrinksTX(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, false, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcTXShrinks(window, view, third, data);
            }
        });
    }

    public static boolean shrinksWebCall(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, false, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcWebCallShrinks(window, view, third, data);
            }
        });
    }

    public static boolean shrinksLive(final RtcThird third, final JsonModal data) {
        return openShrink(data, third, false, new ShrinkFactory() {
            public RtcEvent.Callback create(WindowManager window, View view) {
                return new RtcLiveShrinks(window, view, third, data);
            }
        });
    }
    //endregion

    //region Settings
    private static SharedPreferences mainPref(Context context) {
        if (context != null) return CoreActivity.getAppMainPref(context);
        return CoreActivity.MAIN_PREF_OBJ;
    }

    public static boolean isAlertRing() {
        return (RTC_ALERT & 1) != 0;
    }

    public static void setAlertRing(boolean on) {
        RTC_ALERT = on ? RTC_ALERT | 1 : RTC_ALERT & ~1;
    }

    public static boolean isAlertVibrator() {
        return (RTC_ALERT & 2) != 0;
    }

    public static void setAlertVibrator(boolean on) {
        RTC_ALERT = on ? RTC_ALERT | 2 : RTC_ALERT & ~2;
    }

    private static void setExtra(int bit, boolean on) {
        RTC_EXTRA = on ? RTC_EXTRA | bit : RTC_EXTRA & ~bit;
    }

    public static boolean isKeepService() {
        return (RTC_EXTRA & EXTRA_KEEP) != 0;
    }

    public static void setKeepService(boolean on) {
        setExtra(EXTRA_KEEP, on);
    }

    public static boolean isAlertOffline() {
        return (RTC_EXTRA & EXTRA_ALERT) != 0;
    }

    public static void setAlertOffline(boolean on) {
        setExtra(EXTRA_ALERT, on);
    }

    /** 离线提醒正在显示 */
    public static boolean hasAlertOffline() {
        return offlineShown;
    }

    /** 开启了离线提醒且连续离线达到count次 */
    public static boolean isAlertOffline(int count) {
        return isAlertOffline() && ++offlineCount >= count && !offlineShown;
    }

    public static void alertOffline(final CoreActivity main, final boolean show) {
        offlineShown = show;
        if (!show) offlineCount = 0;
        if (show) TaskDispatcher.post(new Runnable() {
            public void run() {
                CommonUtil.toast("通话服务已离线，正在重新连接");
            }
        });
    }

    public static boolean isFixRtcpFb() {
        return (RTC_EXTRA & EXTRA_RTCP) != 0;
    }

    public static void setFixRtcpFb(boolean on) {
        setExtra(EXTRA_RTCP, on);
        if (params != null) params.fixRtcpFb = on;
    }

    public static boolean isWakeOffline() {
        return (RTC_EXTRA & EXTRA_WAKE) != 0;
    }

    public static void setWakeOffline(boolean on) {
        setExtra(EXTRA_WAKE, on);
    }

    public static boolean isMixedNetwrok() {
        return (RTC_EXTRA & EXTRA_MIXED) != 0;
    }

    public static void setMixedNetwork(boolean on) {
        setExtra(EXTRA_MIXED, on);
    }

    /** 通话音频是否按通话流(VOIP)播放 */
    public static boolean isVoipTrack() {
        SharedPreferences pref = mainPref(null);
        return pref == null || pref.getBoolean("rtc_voip", true);
    }

    public static void setVoipTrack(Context context, boolean voip) {
        mainPref(context).edit().putBoolean("rtc_voip", voip).commit();
        setAudioAttributes(voip);
    }

    private static void setAudioAttributes(boolean voip) {
        PeerConnFactoryMock.setAudioAttributes(
                voip ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA,
                voip ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_MUSIC);
    }

    public static boolean isEglEncoder() {
        return PeerConnFactoryMock.isEglEncoder();
    }

    public static void setEglEncoder(Context context, boolean egl) {
        mainPref(context).edit().putBoolean("rtc_egl_encoder", egl).commit();
        PeerConnFactoryMock.setEglEncoder(egl);
    }

    public static String getH264Encoder() {
        return PeerConnFactoryMock.getH264Encoder();
    }

    public static void setH264Encoder(Context context, String name) {
        mainPref(context).edit().putString("rtc_h264_encoder", name).commit();
        PeerConnFactoryMock.setH264Encoder(name);
    }

    public static String getH264Decoder() {
        return PeerConnFactoryMock.getH264Decoder();
    }

    public static void setH264Decoder(Context context, String name) {
        mainPref(context).edit().putString("rtc_h264_decoder", name).commit();
        PeerConnFactoryMock.setH264Decoder(name);
    }

    public static boolean hasWebrtcLog(Context context) {
        return mainPref(context).getBoolean("rtc_webrtc_log", false);
    }

    /** 开启时WebRTC日志写到工作目录的webrtc.txt */
    public static void setWebrtcLog(Context context, boolean on) {
        mainPref(context).edit().putBoolean("rtc_webrtc_log", on).commit();
        if (on) {
            WebRtcLoggable.open(AssistUtil.getWorkPath(context, "webrtc.txt"), false);
        } else {
            WebRtcLoggable.deleteLoggable();
        }
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** 请求忽略电池优化, 已忽略或已打开设置时返回true */
    public static boolean setIgnoringBatteryOptimizations(Context context) {
        if (isIgnoringBatteryOptimizations(context)) return true;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.t(TAG, "ignore battery optimizations error", e);
            return false;
        }
    }
    //endregion
}
