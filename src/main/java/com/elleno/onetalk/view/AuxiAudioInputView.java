/*
 * Compact voice dictation panel that keeps no text of its own and forwards each recognition result
 * straight to the activity's base layout as a script call. Pressing the recognize button starts
 * recognition and posts a begin call, releasing stops it, and the cancel button closes the top
 * panel and posts an end call. onLoad creates the recognizer, which destroy closes, and tints the
 * cancel icon from the color in the launch info. The static layout method asks an activity to show
 * this panel.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.AudioRecognizerView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.voice.TextSpeech;

public class AuxiAudioInputView implements AuxiPort, CoreFree,
        View.OnClickListener, View.OnTouchListener, TextSpeech.SpeechCallback {
    private CoreModal modal;
    private AudioRecognizerView mAudioRecognizerView;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal ajInfo) {
        modal = new CoreModal(handle);
        TextSpeech.createAsr(modal.getMain());

        AuxiLinear rootView = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_audio_input_view);
        rootView.setAgency(this);
        initView(rootView, ajInfo);
        return rootView;
    }

    /*----------------- event -----------------*/

    @Override
    public void destroy() {
        TextSpeech.closeAsr();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_cancel) {
            FixUtil.closeTop(modal.getMain());
            // The end call is posted after the panel is closed, through the same activity's base
            // layout.
            this.postCall("_ot_dictate_voice_end()");
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            TextSpeech.startRecognize(this);
            mAudioRecognizerView.startRippling();
            this.isPressed = true;
            // Unlike the full page, the begin call is always posted here.
            this.postCall("_ot_dictate_voice_begin()");
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            TextSpeech.stopRecognize();
            mAudioRecognizerView.stopRippling();
            this.isPressed = false;
        } else {
            return false;
        }
        return true;
    }

    private boolean isPressed;

    @Override
    public void onEnd() {
        if (this.isPressed) {
            CommonUtil.toast("录音已结束");
        }
    }

    @Override
    public void onError() {}

    @Override
    public void onResult(String result) {
        // Null results post nothing; every other result is sent on its own, not appended to
        // earlier ones.
        if (result != null) {
            this.postResult(result);
        }
    }

    @Override
    public void onVolumeChanged(int v) {
        mAudioRecognizerView.setVolume(v);
    }
    private void postCall(String action) {
        CoreActivity main = modal.getMain();
        // Without a base layout, the call is dropped silently.
        if (main.baseLayout == null) {
            return;
        }
        main.baseLayout.postToFront(action, null);
    }
    private void postResult(String result) {
        this.postCall(String.format("_ot_dictate_voice_result('%s')", escapeScript(result)));
    }

    // escapes text for use inside a single-quoted script string
    private static String escapeScript(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /*----------------- initial -----------------*/

    private void initView(View rootView, JsonModal ajInfo) {
        rootView.findViewById(R.id.iv_cancel).setOnClickListener(this);
        String defaultColor = ajInfo.optString("color");
        int cancelColor = 0;
        // A null color string or one that Color.parseColor rejects both leave defaultColor null,
        // which selects the resource color below.
        try {
            if (defaultColor != null) {
                cancelColor = Color.parseColor(defaultColor);
            }
        } catch (Exception ignored) {
            defaultColor = null;
        }
        if (defaultColor == null) {
            cancelColor = modal.getMain().getResColor(R.color.page_cell_title);
        }
        ImageView mIvCancel = (ImageView) rootView.findViewById(R.id.iv_cancel);
        mIvCancel.setColorFilter(cancelColor);
        mAudioRecognizerView = (AudioRecognizerView) rootView.findViewById(R.id.btn_recognize);
        mAudioRecognizerView.setOnTouchListener(this);
    }

    public static void layout(CoreActivity from, JsonModal info) {
        if (info == null) {
            // A null info is replaced by a new JsonModal so the fields below can still be set.
            info = new JsonModal(false);
        }
        // These puts overwrite any top, height, type or key the caller supplied; the key is the
        // simple class name, AuxiAudioInputView.
        info.put("top", Integer.valueOf(-100));
        info.put("height", Integer.valueOf(100));
        info.put("type", "$t");
        info.put("key", AuxiAudioInputView.class.getSimpleName());
        AjwxUtil.runAjwxTask(from, "layout", info, null);
    }
}
