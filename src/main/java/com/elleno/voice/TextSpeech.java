/*
 * Wraps the com.iflytek.cloud recognizer and synthesizer singletons behind static calls for speech
 * recognition and text-to-speech. createAsr and createTts set up the shared SpeechUtility, create
 * the engine and apply its parameters at once. The engine's InitListener reports later whether it
 * is usable by setting asrAvailable or ttsAvailable. startRecognize and startSynthesize run only
 * when that flag is 1 and relay SDK events to one SpeechCallback; otherwise they report onError.
 * closeAsr and closeTts destroy their engine, and tear down the shared utility only when the other
 * engine's flag is not 1, so closing one engine leaves the other usable.
 */
package com.elleno.voice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.util.Map;

public class TextSpeech {
    /**
     * 1 once the recognizer's init callback reported code 0, else 0. closeAsr resets it, and
     * closeTts reads it to decide whether the shared SpeechUtility may be destroyed.
     */
    private static int asrAvailable = 0;
    /**
     * Synthesizer counterpart of asrAvailable, set by its init callback and cleared by closeTts;
     * closeAsr checks it before destroying the shared utility.
     */
    private static int ttsAvailable = 0;
    private static final String APPID = "appid=YOUR_APP_ID";

    /**
     * Resets the recognizer and applies fixed defaults, then copies every caller entry on top, so
     * for a key present in both the caller wins: para {"vad_eos": "3000"} replaces the 10000 set
     * here. A null map keeps only the defaults.
     */
    private  static void setSpeechRecognizer(Map<String, String> para) {
        SpeechRecognizer mIat = SpeechRecognizer.getRecognizer();
        // 清空参数
        mIat.setParameter("params", null);
        mIat.setParameter("cloud_grammar", null);
        mIat.setParameter("subject", null);
        // 设置结果类型
        mIat.setParameter("result_type", "plain");
        // 设置语音识别引擎：云端引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 普通话
        mIat.setParameter("accent","mandarin");

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", "4000");

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", "10000");

        // 设置标点符号，设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "1");

        if(para != null) {
            for (Map.Entry<String, String> entry:para.entrySet()) {
                mIat.setParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Parameters are applied right after the create call rather than in onInit. Until onInit
     * delivers code 0, startRecognize treats the recognizer as unavailable and reports onError.
     */
    public static void createAsrWithParams(Context context, Map<String, String> para) {
        Context app = context.getApplicationContext();
        SpeechUtility.createUtility(app, APPID);
        SpeechRecognizer.createRecognizer(app, new InitListener() {
            @Override
            public void onInit(int code) {
                Log.i("TextSpeech", "ASR init: "+code);
                asrAvailable = (code == 0 ? 1 : 0);
            }
        });
        setSpeechRecognizer(para);
    }

    public static void createAsr(Context context) {
        createAsrWithParams(context, null);
    }

    /**
     * Cancels any running session before destroying the recognizer. The shared SpeechUtility is
     * torn down only if TTS is not live (ttsAvailable != 1). Afterwards asrAvailable is 0, so
     * startRecognize fails until createAsr runs again.
     */
    public static void closeAsr() {
        if (SpeechRecognizer.getRecognizer() != null) {
            SpeechRecognizer.getRecognizer().cancel();
            boolean res = SpeechRecognizer.getRecognizer().destroy();
            Log.i("TextSpeech", "ASR destroy: " + res);
        }
        if (SpeechUtility.getUtility() != null) {
            if (ttsAvailable != 1) {
                boolean res1 = SpeechUtility.getUtility().destroy();
                Log.i("TextSpeech", "Speech Utility destroy: " + res1);
            }
        }
        asrAvailable = 0;
    }

    /**
     * Each result chunk's text goes to onResult, end of speech to onEnd, and any error to onError
     * without its details. The isLast flag is not passed on, so the callback cannot tell a partial
     * chunk from the final one. speechCallback must be non-null when the recognizer is ready,
     * since the listener calls it unchecked.
     */
    public static void startRecognize(final SpeechCallback speechCallback) {
        if(asrAvailable==1 && SpeechRecognizer.getRecognizer()!=null) {
            SpeechRecognizer.getRecognizer().startListening(new RecognizerListener() {
                @Override
                public void onVolumeChanged(int i, byte[] bytes) {
                    speechCallback.onVolumeChanged(i);
                }

                @Override
                public void onBeginOfSpeech() {
                }

                @Override
                public void onEndOfSpeech() {
                    speechCallback.onEnd();
                }

                @Override
                public void onResult(RecognizerResult recognizerResult, boolean b) {
                    if (recognizerResult != null)
                        speechCallback.onResult(recognizerResult.getResultString());
                }

                @Override
                public void onError(SpeechError speechError) {
                    speechCallback.onError();
                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {
                }
            });
        } else {
            if(speechCallback!=null) speechCallback.onError();
        }
    }

    /**
     * Ends listening on the current session; the recognizer and its flag stay in place for another
     * startRecognize.
     */
    public static void stopRecognize() {
        if(SpeechRecognizer.getRecognizer() == null) return;
        SpeechRecognizer.getRecognizer().stopListening();
    }

    /**
     * Uses the same reset-then-override scheme as setSpeechRecognizer. Speed, pitch and volume
     * default to 50, and caller entries can replace any of them.
     */
    private  static void setSpeechSynthesizer(Map<String, String> para) {
        SpeechSynthesizer mTts = SpeechSynthesizer.getSynthesizer();
        // 清空参数
        mTts.setParameter("params", null);
        // 设置合成
        mTts.setParameter("engine_type", "cloud");
        // 设置合成语速
        mTts.setParameter("speed", "50");
        // 设置合成音调
        mTts.setParameter("pitch", "50");
        // 设置合成音量
        mTts.setParameter("volume", "50");
        // 设置播放器音频流类型
        mTts.setParameter("stream_type", "3");
        // 设置播放合成音频打断音乐播放
        mTts.setParameter("request_audio_focus", "true");
        if(para != null) {
            for (Map.Entry<String, String> entry:para.entrySet()) {
                mTts.setParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Mirrors createAsrWithParams for the synthesizer; both paths call createUtility, so either
     * engine can be created first.
     */
    public static void createTtsWithParams(Context context, Map<String, String> para) {
        Context app = context.getApplicationContext();
        SpeechUtility.createUtility(app, APPID);
        SpeechSynthesizer.createSynthesizer(app, new InitListener() {
            @Override
            public void onInit(int code) {
                Log.i("TextSpeech", "TTS init: "+code);
                ttsAvailable = (code == 0 ? 1 : 0);
            }
        });
        setSpeechSynthesizer(para);
    }

    public static void createTts(Context context) {
        createTtsWithParams(context, null);
    }

    /**
     * The shared utility survives if the recognizer is live (asrAvailable == 1). Afterwards
     * startSynthesize reports onError until createTts runs again.
     */
    public static void closeTts() {
        if (SpeechSynthesizer.getSynthesizer() != null) {
            boolean res = SpeechSynthesizer.getSynthesizer().destroy();
            Log.i("TextSpeech", "TTS destroy: " + res);
        }
        if (SpeechUtility.getUtility() != null) {
            if (asrAvailable != 1) {
                boolean res1 = SpeechUtility.getUtility().destroy();
                Log.i("TextSpeech", "Speech Utility destroy: " + res1);
            }
        }
        ttsAvailable = 0;
    }

    /**
     * Playback state reaches onResult as the words "begin", "paused" and "resumed". The first
     * argument of onSpeakProgress is passed through onVolumeChanged, so for TTS that method
     * carries progress, not volume. A null callback is allowed on every path.
     */
    public static void startSynthesize(final String text, final SpeechCallback speechCallback) {
        if(ttsAvailable==1 && SpeechSynthesizer.getSynthesizer()!=null) {
            SpeechSynthesizer.getSynthesizer().startSpeaking(text, new SynthesizerListener() {
                @Override
                public void onSpeakBegin() {
                    if(speechCallback!=null) speechCallback.onResult("begin");
                }

                @Override
                public void onSpeakPaused() {
                    if(speechCallback!=null) speechCallback.onResult("paused");
                }

                @Override
                public void onSpeakResumed() {
                    if(speechCallback!=null) speechCallback.onResult("resumed");
                }

                @Override
                public void onSpeakProgress(int i, int i1, int i2) {
                    if(speechCallback!=null) speechCallback.onVolumeChanged(i);
                }

                @Override
                public void onCompleted(SpeechError speechError) {
                    if(speechCallback!=null) {
                        // A null error means playback finished (onEnd); any error maps to onError.
                        if (speechError == null) speechCallback.onEnd();
                        else speechCallback.onError();
                    }
                }

                @Override
                public void onEvent(int i, int i1, int i2, Bundle bundle) {
                }

                @Override
                public void onBufferProgress(int i, int i1, int i2, String s) {
                }
            });
        } else {
            if(speechCallback!=null) speechCallback.onError();
        }
    }

    public static void stopSynthesize() {
        if(SpeechSynthesizer.getSynthesizer() == null) return;
        SpeechSynthesizer.getSynthesizer().stopSpeaking();
    }

    public static void pauseSynthesize() {
        if(SpeechSynthesizer.getSynthesizer() == null) return;
        SpeechSynthesizer.getSynthesizer().pauseSpeaking();
    }

    public static void resumeSynthesize() {
        if(SpeechSynthesizer.getSynthesizer() == null) return;
        SpeechSynthesizer.getSynthesizer().resumeSpeaking();
    }

    public static boolean isSpeakingSynthesize() {
        if(SpeechSynthesizer.getSynthesizer() != null) {
            if(SpeechSynthesizer.getSynthesizer().isSpeaking()) return true;
        }
        return false;
    }

    /**
     * Adjusts an existing synthesizer without the reset done by setSpeechSynthesizer, so earlier
     * settings not named in para stay. A null synthesizer or map makes it a no-op.
     */
    public static void setSynthParams(Map<String, String> para) {
        SpeechSynthesizer mTts = SpeechSynthesizer.getSynthesizer();
        if(mTts==null || para==null) return;
        for (Map.Entry<String, String> entry:para.entrySet()) {
            mTts.setParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * One callback type serves both engines: onResult carries recognized text for ASR and state
     * words for TTS.
     */
    public interface SpeechCallback {
        void onResult(String info);
        void onError();
        void onVolumeChanged(int volume);
        void onEnd();
    }
}
