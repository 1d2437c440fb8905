/*
 * Speaks text for a bound web core view. It streams PCM audio from a remote speech socket when
 * that socket is connected, and falls back to the on-device TextSpeech engine otherwise. create
 * binds the view and entry name and opens both the socket and the local engine; speak picks the
 * path for each call. pause, resume and cancel go to mRemoteQueue when one exists, otherwise to
 * the local engine. Remote chunks arrive through the "raw" listener into a RemoteTextQueue that
 * plays them on its own thread, while local text is split into sentences and fed one at a time
 * through the SpeechCallback methods. Progress events go back to the view through post, and a
 * checker thread reconnects the socket with freshly signed headers.
 */
package com.elleno.onetalk.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;
import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;
import com.elleno.voice.TextSpeech;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTSUtil implements TextSpeech.SpeechCallback {

    private static final String APPID = "YOUR_APP_ID";
    private static final String PASSWORD = "YOUR_PASSWORD";
    private static final String HOST = "ws://tts.example/apig/nlp/tts/ws";

    private static final String EVENT_START = "start";
    private static final String EVENT_END = "end";
    private static final String EVENT_ERROR = "error";
    private static final String EVENT_PAUSE = "pause";
    private static final String EVENT_RESUME = "resume";
    private static final String EVENT_BOUNDARY = "boundary";

    private static final String TAG = TTSUtil.class.getSimpleName();
    /**
     * Shared singleton created lazily by getInstance; all speech state below lives on it.
     */
    private static TTSUtil instance;
    /**
     * Target view for post; events are delivered through its onMessage, so create must run before
     * any speech.
     */
    private AuxiPost post;
    /**
     * Name placed in front of the JSON payload in every posted message string.
     */
    private String entry;
    /**
     * Set at each speak call; post reports elapsedTime relative to it.
     */
    private long startMs;
    private Socket mClient;
    private Thread mChecker;
    /**
     * Guards against creating the local engine twice; destroy clears it so the next create
     * rebuilds it.
     */
    private boolean mTtsAvailable;
    /**
     * While true, speak defers new requests into pausedData instead of speaking.
     */
    private boolean paused;
    /**
     * Only the latest request made while paused is kept; each later speak overwrites it, and
     * resume replays it.
     */
    private JsonModal pausedData;
    /**
     * Non-null while a remote utterance is streaming or playing; its presence makes pause, resume
     * and cancel take the remote path.
     */
    private RemoteTextQueue mRemoteQueue;
    /**
     * Sentence queue for the current local utterance; the SpeechCallback methods ignore callbacks
     * while it is null.
     */
    private LocalTextQueue mLocalQueue;


    /**
     * Lazily builds the single instance on first call and returns the same object afterwards.
     */
    public static TTSUtil getInstance() {
        if (instance==null) {
            instance = new TTSUtil();
        }
        return instance;
    }

    /**
     * 绑定Core视图，连接Socket并创建TTS库
     * @param core: Core核视图
     * @param entry: 入口方法
     */
    public void create(WebCoreView core, String entry) {
        Logger.t(TAG,"create", Logger.LEVEL_INFO);

        this.post = core;
        this.entry = entry;

        startSocket();
        if (!mTtsAvailable) {
            TextSpeech.createTts(core.main);
            mTtsAvailable = true;
        }
    }

    /**
     * Chooses between the remote socket and the local engine for each request, and reuses the
     * caller's "id" in every event for this utterance.
     */
    public void speak(JsonModal data) {
        if (paused) {
            pausedData = data;
            return;
        }

        Logger.t(TAG,"prepare speak", Logger.LEVEL_INFO);
        this.startMs = System.currentTimeMillis();
        // The result object is shared with the queue that plays this utterance, so every later
        // event carries this id and the counters reset on the next line.
        JsonModal mResult = new JsonModal(false);
        mResult.put("id", String.valueOf(data.remove("id")));
        resetResult(mResult);

        String text = data.optString("text");
        // Empty text still produces a start and an end event, so callers see a complete cycle
        // without any audio.
        if (TextUtils.isEmpty(text)) {
            post(mResult, EVENT_START);
            post(mResult, EVENT_END);
            return;
        }

        if (isClientAvailable()) {
            JsonModal params = new JsonModal(false);
            params.put("text", text);
            params.put("format", "pcm");
            params.put("emotion", data.optString("emotion"));
            // The caller's "rate" is sent to the service as "speed".
            params.put("speed", data.optInt("rate"));
            params.put("volume", data.optInt("volume"));
            params.put("pitch", data.optInt("pitch"));

            if (data.asModal("voice")!=null) {
                // A voiceURI missing from REMOTE_VCN maps to null here.
                params.put("vcn", REMOTE_VCN.get(data.optString("voiceURI")));
                data.pop();
            }

            if (data.asModal("emotion")!=null) {
                // When emotion is an object, its emotionURI replaces the plain string put a few
                // lines above.
                params.put("emotion", data.optString("emotionURI"));
                data.pop();
            }

            // A fresh sid per request lets the raw listener ignore chunks that belong to earlier
            // requests.
            String sid = createSid();
            params.put("sid", sid);

            Logger.t(TAG, "request: " + sid, Logger.LEVEL_INFO);
            emitRaw(params.toString());

            // Replacing the queue makes the raw listener route incoming chunks to this utterance
            // only.
            mRemoteQueue = new RemoteTextQueue(sid, mResult);
        } else {
            speakByLocal(data, mResult);
        }
    }

    /**
     * Sets the flag first, so a remote chunk that starts a new audio track is paused straight away
     * and a local first sentence is paused in onResult.
     */
    public void pause() {
        Logger.t(TAG, "pause", Logger.LEVEL_INFO);
        this.paused = true;
        if (mRemoteQueue != null) {
            mRemoteQueue.pause();
        } else {
            TextSpeech.pauseSynthesize();
        }
    }

    /**
     * A deferred request starts fresh through speak; otherwise the remote queue or the local
     * engine continues where it stopped.
     */
    public void resume() {
        Logger.t(TAG, "resume", Logger.LEVEL_INFO);
        this.paused = false;
        if (this.pausedData != null) {
            speak(this.pausedData);
            this.pausedData = null;
        } else {
            if (this.mRemoteQueue != null) {
                mRemoteQueue.resume();
            } else {
                TextSpeech.resumeSynthesize();
            }
        }
    }

    //取消播报
    public void cancel() {
        // An "interrupted" error is posted before stopping, because the remote run loop posts no
        // end event once its track is stopped.
        Logger.t(TAG, "cancel", Logger.LEVEL_INFO);
        if (mRemoteQueue != null) {
            JsonModal data = mRemoteQueue.getText();
            resetResult(data);
            setValue(data, EVENT_ERROR, "interrupted");
            post(data, EVENT_ERROR);

            mRemoteQueue.cancel();
        } else {
            // Local playback only reports an interruption if the engine is actually speaking, so
            // cancelling while idle posts nothing.
            if (TextSpeech.isSpeakingSynthesize()) {
                if (mLocalQueue != null) {
                    JsonModal data = mLocalQueue.getTextData();
                    resetResult(data);
                    setValue(data, EVENT_ERROR, "interrupted");
                    post(data, EVENT_ERROR);
                }
            }

            TextSpeech.stopSynthesize();
        }
    }

    //关闭连接及TTS
    public void destroy() {
        // Closing the socket also stops the checker, and clearing mTtsAvailable lets a later
        // create open the local engine again.
        Logger.t(TAG, "destroy", Logger.LEVEL_INFO);
        closeSocket();
        TextSpeech.closeTts();
        mTtsAvailable = false;
    }

    //创建Sid
    private String createSid() {
        // Produces a 32-character hex id from a random UUID with its dashes removed.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    @SuppressWarnings({"unchecked", "rawtype"})
    private Object createBasicNameValuePair(String key, String value) {
        try {
            Class<?> pairClz = Class.forName("org.apache.http.message.BasicNameValuePair");
            Constructor<?> constructor = pairClz.getConstructor(String.class, String.class);

            return constructor.newInstance(key, value);
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the signing headers for the next connect; any exception leaves the list partly
     * filled or empty.
     */
    private List<Object> setHeader() {
        List<Object> list = new ArrayList<>(4);

        try {
            //x-apig-nonce 生成随机长为6的数字和字母组成的字符串
            String nonce = UUID.randomUUID().toString().substring(0, 6);

            //x-apig-timestamp 当前时间 Unix时间戳
            String timestamp = String.valueOf(System.currentTimeMillis());

            //x-apig-sign 使用SHA-256算法计算 x-apig-nonce、timestamp、x-apig-appid、密码、timestamp拼接后的串。
            String signStr = nonce + timestamp + APPID + PASSWORD + timestamp;
            // The signature covers the timestamp twice, exactly as concatenated above, so the
            // server must rebuild the same string to check it.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(signStr.getBytes());
            StringBuilder sbuilder = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // Each hash byte is appended in hex form through LangUtil.toHex.
                sbuilder.append(LangUtil.toHex(hash[i]));
            }

            String sign = sbuilder.toString();

            list.add(createBasicNameValuePair("x-apig-nonce", nonce));
            list.add(createBasicNameValuePair("x-apig-timestamp", timestamp));
            list.add(createBasicNameValuePair("x-apig-appid", APPID));
            list.add(createBasicNameValuePair("x-datax-code", APPID));
            list.add(createBasicNameValuePair("x-apig-sign", sign));
        } catch (Exception e) {}

        return list;
    }

    /**
     * Reaches into the client's private "worker" field and replaces its "mExtraHeaders" with newly
     * signed headers; any failure is swallowed and the old headers stay.
     */
    private void setSocketHeader() {
        try {
            Field worker = mClient.getClass().getDeclaredField("worker");
            worker.setAccessible(true);

            Object workerInstance = worker.get(mClient);
            Field headers = worker.getType().getDeclaredField("mExtraHeaders");
            headers.setAccessible(true);

            headers.set(workerInstance, setHeader());
        } catch (Exception e) {}
    }

    /**
     * 连接Socket
     */
    @SuppressWarnings({"rawtype", "unchecked", "deprecation"})
    private void startSocket() {
        // Builds the client and its listeners only once; later calls only restart the checker when
        // the socket is down.
        if (mClient==null) {
            //连接地址
            IO.Options options = new IO.Options();
            // Socket debugging follows the "rtc_debugging" preference, where 1 turns it on.
            options.debug = CoreActivity.MAIN_PREF_OBJ.getInt("rtc_debugging", 0) == 1;
            // processRaw makes payloads arrive on the "raw" event that the listener below handles.
            options.processRaw = true;

            //连接设置
            //APIG：透传header支持
            mClient = IO.socket(HOST, options);

            //接收事件
            mClient.on("raw", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // Messages arriving when no remote utterance is active are dropped.
                    if (mRemoteQueue != null) {
                        JsonModal data;
                        if (args[0] instanceof JsonModal) {
                            data = (JsonModal) args[0];
                        } else {
                            data = new JsonModal(args[0]);
                        }

                        String sid = mRemoteQueue.getSid();
                        // When the queue has no sid, the first message carrying "data" with offset
                        // 0 supplies the sid to follow.
                        if (TextUtils.isEmpty(sid) && data.asModal("data")!=null) {
                            boolean fgFrist = data.optInt("offset") == 0;
                            data.pop();

                            if (fgFrist) {
                                sid = data.optString("sid");
                                mRemoteQueue.setSid(sid);
                            }
                        }

                        // Only messages for the current sid are handled, so late chunks from a
                        // cancelled or replaced request are ignored.
                        if (TextUtils.equals(sid, data.optString("sid"))) {
                            int status = data.optInt("status");
                            // Status 200 means the stream is complete. If no audio chunk ever
                            // started the playback thread, end is posted here; otherwise the
                            // waiting thread is woken to finish the buffer.
                            if (status == 200) {
                                mRemoteQueue.setAll(true);
                                if (mRemoteQueue.getThread() == null) {
                                    post(mRemoteQueue.getText(), EVENT_END);
                                } else {
                                    mRemoteQueue.notifyTrack();
                                }
                            } else if (status==202 && data.asModal("data")!=null) {
                                JsonModal obj = new JsonModal(data.toGeneric().toString());

                                mRemoteQueue.add(obj);
                                data.pop();
                            }
                        }
                    }
                }
            });

            //连接事件
            mClient.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.t(TAG, "client event connect", Logger.LEVEL_INFO);

                    closeChecker();
                }
            });

            //断开事件
            mClient.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.t(TAG, "client event disconnect", Logger.LEVEL_WARN);
                    Logger.t(TAG, args, Logger.LEVEL_WARN);

                    if (args!=null && args.length>0) {
                        //断开代码为1000时唤起检测重连
                        if (args[0].equals(1000)) {
                            startChecker();
                        }
                    }
                }
            });

            //错误事件
            mClient.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.t(TAG, "client event error, ", (Exception) args[0]);
                }
            });
        }

        //未连接唤起检测
        if (!mClient.connected()) {
            startChecker();
        }
    }

    //关闭连接
    private void closeSocket() {
        if (mClient != null) {
            // Listeners are removed before release, so no callback fires while the client is being
            // torn down.
            mClient.off();
            mClient.release();
            mClient = null;
        }

        closeChecker();
    }

    //连接状态
    private boolean isClientAvailable() {
        // Remote speech is used only when a client exists and reports itself connected at the time
        // speak is called.
        return mClient !=null && mClient.connected();
    }

    //启动检测
    private void startChecker() {
        // At most one checker runs at a time.
        if (mChecker!=null) {
            return;
        }

        //Socket连接检测
        mChecker = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                Logger.t(TAG, "client checker start", Logger.LEVEL_WARN);

                try {
                    while (!Thread.interrupted()) {
                        if (mClient.connected()) {
                            Logger.t(TAG, "client is connected", Logger.LEVEL_INFO);
                            // closeChecker interrupts this same thread, so continue returns to the
                            // loop test, where Thread.interrupted() is true and the loop ends.
                            closeChecker();
                            continue;
                        }

                        CoreActivity activity = CoreActivity.getActivity(-1);
                        if (activity==null || !AppState.isFront()) {
                            break;
                        }

                        // Checked again because the socket may have connected while the activity
                        // state was being read.
                        if (mClient.connected()) {
                            continue;
                        }

                        if (AppUtil.hasActiveNetwork(activity)) {
                            Logger.t(TAG, "client retry again", Logger.LEVEL_WARN);
                            // Disconnecting first and re-signing the headers gives each attempt a
                            // new nonce, timestamp and signature.
                            mClient.disconnect();

                            setSocketHeader();
                            mClient.connect();
                        }
                        // An interrupt during this sleep throws InterruptedException, which is
                        // logged at warning level below.
                        Thread.sleep(5000);
                    }

                    Logger.t(TAG, "client checker close", Logger.LEVEL_WARN);
                }catch (Exception e) {
                    Logger.t(TAG, "client checker close", e instanceof InterruptedException ? Logger.LEVEL_WARN : e);
                }

                // Cleared when the thread ends, so a later startChecker can launch a new one.
                mChecker = null;
            }
        }, "TTS-Checker");
    }

    //关闭检测
    private void closeChecker() {
        if (mChecker!=null) {
            mChecker.interrupt();
        }
        mChecker = null;
    }

    //发送数据
    private void emitRaw(String data) {
        // Data sent while the client is disconnected is dropped without error.
        if (isClientAvailable()) {
            mClient.emitRaw(data);
        }
    }

    /**
     * Maps the voiceURI keys listed by getVoices to the voice names the remote service expects;
     * unknown keys give null.
     */
    private static final Map<String, String> REMOTE_VCN = new HashMap<String, String>() {{
        put("female", "zhitian");
        put("male", "zhizhe");
        put("child", "zhibei");
    }};

    /**
     * Same voiceURI keys mapped to the local engine's voice names for speakByLocal.
     */
    private static final Map<String, String> LOCAL_VCN = new HashMap<String, String>() {{
        put("female", "xiaoyan");
        put("male", "xiaofeng");
        put("child", "aisbabyxu");
    }};

    /**
     * Returns a one-item list whose uri "female" is a key of both voice maps.
     */
    public JsonModal getVoices() {
        JsonModal list = new JsonModal(true);
        JsonModal map;
        map = list.push(false); {
            map.put("def", true);
            map.put("name", "女声");
            map.put("uri", "female");
        }
        map = list.pop();
        return list;
    }

    /**
     * Returns eight emotion entries with "neutral" as the default; each uri is what the remote
     * request sends as emotion.
     */
    public JsonModal getEmotion() {
        JsonModal list = new JsonModal(true);
        JsonModal map;
        map = list.push(false); {
            map.put("def", true);
            map.put("name", "中性");
            map.put("uri", "neutral");
        }
        map = list.pop();
        map = list.push(false);{
            map.put("def", false);
            map.put("name", "开心");
            map.put("uri", "happy");
        }
        map = list.pop();
        map = list.push(false); {
            map.put("def", false);
            map.put("name", "生气");
            map.put("uri", "angry");
        }
        map = list.pop();
        map = list.push(false); {
            map.put("def", false);
            map.put("name", "悲伤");
            map.put("uri", "sad");
        }
        map = list.pop();
        map = list.push(false); {
            map.put("def", false);
            map.put("name", "害怕");
            map.put("uri", "fear");
        }
        map= list.pop();
        map = list.push(false); {
            map.put("def", false);
            map.put("name", "憎恨");
            map.put("uri", "hate");
        }
        map = list.pop();
        map = list.push(false); {
            map.put("def", false);
            map.put("name", "惊讶");
            map.put("uri", "surprise");
        }
        map = list.pop();
        map = list.push(false); {
            map.put("def", false);
            map.put("name", "激动");
            map.put("uri", "arousal");
        }
        map = list.pop();
        return list;
    }

    /**
     * 事件分发
     */
    @SuppressWarnings("ConstantConditions")
    private void post(JsonModal data, String event) {
        if (data==null) return ;

        data.put("event", event);
        setValue(data, "elapsedTime", System.currentTimeMillis() - startMs);
        // The message is the entry name wrapped around the JSON, so entry "onTts" produces the
        // string onTts({...}).
        post.onMessage((View) post, String.format("%s(%s)", entry, data.toString()), null);
    }

    //设置结果
    private void setValue(JsonModal data, String key, Object val) {
        if (data==null) return ;

        if (data.asModal("result")==null) {
            data.push("result", false);
        }
        data.put(key, val);
        data.pop();
    }

    //设置当前播报语句的字符串长度
    private void setCharLength(JsonModal data, int length) {
        if (data==null) return ;

        if (data.asModal("result")==null) {
            data.push("result", false);
        }
        data.put("charIndex", data.optInt("charIndex", 0) + data.optInt("charLength", 0));
        data.put("charLength", length);
        data.pop();
    }

    //重置结果计数
    private void resetResult(JsonModal data) {
        if (data==null) return ;

        if (data.asModal("result")==null) {
            data.push("result", false);
        }
        data.put("charIndex", 0);
        data.put("charLength", 0);
        if (data.exist("error")) {
            data.remove("error");
        }
        data.pop();
    }

    private void splitText(String text) {
        // Splits after a comma, period, question or exclamation mark (ASCII or full-width), CR or
        // LF. A mark is skipped when the next character is a digit, '+' or '.', so "3.5" stays
        // whole.
        String patternStr = "[,.?!，。？！\r\n](?![\\d+.\\d+])";
        Pattern p = Pattern.compile(patternStr);
        // Pattern.split drops trailing empty strings, so text made only of marks such as "," gives
        // an empty array and is queued whole in the else branch.
        String[] textArray = p.split(text);
        if(textArray.length>0){
            Matcher m = p.matcher(text);
            for(int i=0;i<textArray.length;i++){
                // Each part consumes one matched mark in order. For "Hello, world\nBye" the queue
                // becomes "Hello,", " world" and "Bye", and for "a,,b" the empty middle part uses
                // up the second comma, which is dropped.
                if(m.find()){
                    if(!TextUtils.isEmpty(textArray[i])){
                        //将符号的换行和回车过滤
                        String temp = m.group();
                        if (TextUtils.equals(temp, "\r") || TextUtils.equals(temp, "\n")) {
                            temp = "";
                        }
                        String tempMsg = textArray[i] + temp;
                        mLocalQueue.add(tempMsg);
                    }
                } else {
                    mLocalQueue.add(textArray[i]);
                }
            }
        } else {
            mLocalQueue.add(text);
        }
    }

    /**
     * The local queue must be filled before synthesis starts, because onResult and onEnd read from
     * it as soon as the engine calls back.
     */
    private void speakByLocal(JsonModal data, JsonModal mResult) {
        if (data!=null && !TextUtils.isEmpty(data.optString("text"))) {
            // Removing "text" keeps it out of the engine parameters built below.
            String text = String.valueOf(data.remove("text"));

            mLocalQueue = new LocalTextQueue(mResult);
            splitText(text); //在speak方法前需要将本地出队列

            if (mLocalQueue.hasNext()) {
                text = mLocalQueue.next();
            }

            // Every remaining request key is passed to the engine as a string, with "rate" renamed
            // to "speed", "voice" turned into "voice_name" through LOCAL_VCN, and "emotion" left
            // out.
            Map<String, String> params = new HashMap<>(data.length());
            Iterator<?> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next().toString();
                String value = data.optString(key);

                if (TextUtils.equals(key, "rate")) {
                    key = "speed";
                } else if (TextUtils.equals(key, "voice")) {
                    key = "voice_name";

                    JsonModal voice = new JsonModal(value);
                    value = LOCAL_VCN.get(voice.optString("voiceURI"));
                } else if (TextUtils.equals(key, "emotion")) {
                    continue;
                }
                params.put(key, value);
            }

            TextSpeech.setSynthParams(params);
            TextSpeech.startSynthesize(text, this);
        }
    }

    @Override
    public void onVolumeChanged(final int volume) {}

    @Override
    public void onEnd() {
        if (mLocalQueue == null) {
            return ;
        }

        if (mLocalQueue.hasNext()) {
            TextSpeech.startSynthesize(mLocalQueue.next(), this);
            return;
        }

        //结束播报
        JsonModal data = mLocalQueue.getTextData();
        resetResult(data);
        post(data, EVENT_END);
        mLocalQueue = null;
    }

    @Override
    public void onError() {
        if (mLocalQueue == null) {
            return ;
        }

        JsonModal data = mLocalQueue.getTextData();
        resetResult(data);
        setValue(data, EVENT_ERROR, "synth");
        post(data, EVENT_ERROR);
    }

    @Override
    public void onResult(String result) {
        if (mLocalQueue == null) {
            return ;
        }

        JsonModal data = mLocalQueue.getTextData();

        // "begin" fires for each sentence. After next() has run once, getCurrent is 1, which marks
        // the first sentence; only then is start posted and a pending pause applied.
        if (TextUtils.equals(result, "begin")) {
            if (mLocalQueue.exist() && mLocalQueue.getCurrent() == 1) {
                //如果是第一句并且在播报时是暂停状态则立即暂停一波试下
                if (paused) {
                    TextSpeech.pauseSynthesize();
                }
                post(data, EVENT_START);
            }

            // getText returns the sentence taken last, so the boundary length matches the sentence
            // being spoken.
            String curText = mLocalQueue.getText();
            int length = curText.length();
            setCharLength(data, length);
            post(data, EVENT_BOUNDARY);
        } else if (TextUtils.equals(result, "paused")) {
            post(data, EVENT_PAUSE);
        } else if (TextUtils.equals(result, "resumed")) {
            post(data, EVENT_RESUME);
        }
    }

    /**
     * Holds the split sentences of one local utterance; position is the index of the next sentence
     * to hand out.
     */
    class LocalTextQueue {
        private JsonModal text;
        private List<String> mTextList;
        private int position;

        public LocalTextQueue(JsonModal text) {
            this.text = text;
            this.mTextList = new ArrayList<>();
            this.position = 0;
        }

        public JsonModal getTextData(){
            return this.text;
        }

        public void add(String text){
            this.mTextList.add(text);
        }

        public boolean exist(){
            return mTextList.size()>0;
        }

        public boolean hasNext(){
            return position < mTextList.size();
        }

        public String next(){
            if(hasNext()){
                return mTextList.get(position++);
            }

            return null;
        }

        //获取当前播报的分割语句
        public String getText(){
            if(!mTextList.isEmpty()){
                // Before any next() call, position is 0, so index 0 is used and the first sentence
                // is returned.
                int index = position - 1;
                if(index < 0) index = 0; //防止越界异常
                return mTextList.get(index);
            }

            return "";
        }

        public int getCurrent(){
            return position;
        }

        private void reset(){
            this.mTextList.clear();
            this.position = 0;
        }
    }

    /**
     * Plays one remote utterance. The socket thread appends chunks through add, and the
     * "TTS-Audio" thread drains them in run, with lock used for waiting between the two.
     */
    class RemoteTextQueue implements Runnable{
        private int position;
        /**
         * Minimum AudioTrack buffer for 16 kHz mono 16-bit PCM, used both as the track buffer and
         * as the write block size.
         */
        private int minBufSize;

        private String sid;
        private JsonModal text;
        /**
         * Set once the server reports status 200 or on cancel; run ends when this is set and every
         * chunk has been consumed.
         */
        private boolean all;
        private AudioTrack mAudioTrack;
        private List<JsonModal> mDataList;
        private Thread thread;
        private Object lock = new Object();

        public RemoteTextQueue(String sid, JsonModal text) {
            this.sid = sid;
            this.text = text;
            this.mDataList = new ArrayList<>();

            minBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        }

        public String getSid() {
            return sid;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public JsonModal getText(){
            return this.text;
        }

        public Thread getThread(){
            return this.thread;
        }

        public void setAll(boolean isAll){
            this.all = isAll;
        }

        private boolean hasNext(){
            return position < mDataList.size();
        }

        private JsonModal next(){
            if (!hasNext()) {
                return null;
            }

            return mDataList.get(position++);
        }

        /**
         * 全部数据接收完则继续播放直至全部播放完毕
         */
        private boolean isFinished(){
            // True only when the stream is complete and no unplayed chunk remains, so chunks that
            // arrive before status 200 are still played.
            return all && !hasNext();
        }

        @Override
        public void run() {
            while (!isFinished()) {
                if (hasNext()) {
                    JsonModal data = next();
                    if (data==null) {
                        continue;
                    }

                    //新段落
                    setValue(text, "charIndex", data.optInt("offset"));
                    setValue(text, "charLength", data.optInt("length"));
                    post(text, EVENT_BOUNDARY);

                    //处理音轨数据
                    byte[] audio = Base64.decode(data.optString("audio"), Base64.DEFAULT);
                    int audLen = audio.length;
                    int offset = 0;
                    // Large chunks are written in minBufSize blocks. If minBufSize were 1920, a
                    // 5000-byte chunk would be written as 1920, 1920 and 1160 bytes.
                    if(audLen > minBufSize){
                        int block_buffer_size = minBufSize;//一次播放的数据长度
                        do{
                            block_buffer_size = Math.min(audLen - offset,block_buffer_size);
                            byte[] temp = new byte[block_buffer_size];
                            System.arraycopy(audio, offset, temp, 0, block_buffer_size);
                            writeData(temp, block_buffer_size);

                            offset += block_buffer_size;
                        }while (offset < audLen);
                    }else{
                        writeData(audio, audLen);
                    }
                } else {
                    synchronized (lock) {
                        // Checked again inside the lock so the thread does not sleep when a chunk
                        // or the end flag arrived just before.
                        if (!hasNext() && !all) {
                            waitTrack();
                        }
                    }
                }
            }

            Logger.t(TAG, "AudioTrack write finish", Logger.LEVEL_INFO);

            // A stopped track means cancel ran and has already posted an error, so end is only
            // posted for normal completion.
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                resetResult(text);
                post(text, EVENT_END);
            }

            release();
        }

        private void writeData(byte[] data, int length) {
            // Writes while playing and waits while paused; a stopped track, as after cancel, drops
            // the data.
            switch (mAudioTrack.getPlayState()) {
                case AudioTrack.PLAYSTATE_PLAYING:
                    mAudioTrack.write(data, 0, length);
                    break;
                case AudioTrack.PLAYSTATE_PAUSED:
                    waitTrack();
                    // Retries the same block after being woken, so a resumed track continues from
                    // where it stopped.
                    writeData(data, length);
                    break;
            }
        }

        /**
         * 播报线程等待
         */
        private void waitTrack() {
            // Blocks until notifyTrack is called from add, the status 200 handler, resume or
            // cancel.
            synchronized (lock) {
                try {
                    lock.wait();
                }catch (Exception e) {
                    Logger.t(TAG, "AudioTrack wait error", e instanceof InterruptedException ? Logger.LEVEL_WARN : e);
                    resetResult(text);
                    setValue(text, "error", "wait track");
                    post(text, EVENT_ERROR);
                }
            }
        }

        /**
         * 播报线程通知
         */
        private void notifyTrack() {
            // Notification is sent once the audio thread has started.
            if (thread!=null) {
                synchronized (lock) {
                    try {
                        lock.notify();
                    } catch (Exception e) {
                        Logger.t(TAG, "AudioTrack notify error, ", e instanceof InterruptedException ? Logger.LEVEL_WARN : e);
                        resetResult(text);
                        setValue(text, "error", "notify track");
                        post(text, EVENT_ERROR);
                    }
                }
            }
        }

        public void add(JsonModal data){
            // After cancel sets all and clears the list, late chunks are refused here, so playback
            // does not restart.
            if (all && mDataList.isEmpty()) {
                return ;
            }

            mDataList.add(data);

            // The first chunk posts start, creates and starts the track, and launches the playback
            // thread; later chunks only wake it.
            if(thread == null){
                Logger.t(TAG, "AudioTrack start: " + sid, Logger.LEVEL_INFO);
                post(this.text, EVENT_START);

                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize, AudioTrack.MODE_STREAM);
                if (mAudioTrack != null) {
                    mAudioTrack.play();
                    // A pause requested before the first chunk arrived is applied to the new track
                    // immediately.
                    if (paused) {
                        mAudioTrack.pause();
                    }
                }

                thread = TaskDispatcher.start(this, "TTS-Audio");
            } else {
                notifyTrack();
            }
        }

        //暂停
        public void pause() {
            // The pause event is posted even when the track is not playing.
            post(this.text, EVENT_PAUSE);
            if (mAudioTrack != null && mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.pause();
            }
        }

        //恢复
        public void resume() {
            post(this.text, EVENT_RESUME);
            // The track only starts playing again if some audio has been queued.
            if (mAudioTrack != null && mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PAUSED) {
                if (!mDataList.isEmpty()) {
                    mAudioTrack.play();
                }
            }
            // Wakes a writeData that is waiting on the paused track so it can write again.
            notifyTrack();
        }

        //停止
        public void cancel() {
            if (mAudioTrack !=null) {
                // The track is stopped, the flag set and the list cleared before the thread is
                // woken, so the run loop sees it is finished and exits.
                mAudioTrack.stop();
            }
            all = true;
            mDataList.clear();
            notifyTrack();
        }

        //释放
        private void release() {
            // Runs at the end of run on the playback thread, after which the track cannot be
            // reused.
            mAudioTrack.release();
            mAudioTrack = null;

            if (mRemoteQueue!=null && text!=null) {
                // The shared field is cleared only if it still points to this queue, so a newer
                // queue created by a later speak is kept.
                if (mRemoteQueue == this) {
                    mRemoteQueue = null;
                }
            }
        }
    }
}
