/*
 * Full-page voice dictation screen: holding the recognize button feeds speech recognition results
 * into an editable field, and the send button hands the text to the activity before closing it.
 * onLoad reads the entry, shared, beginCall and resultCall flags from the launch info and creates
 * the recognizer, which destroy closes again. Touch events start and stop recognition, TextSpeech
 * callbacks insert text and drive the volume animation, and the text watcher swaps the side
 * switchers between their empty and filled children. When the flags allow, begin and result events
 * go as script calls to the parent activity's base layout.
 */
package com.elleno.onetalk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.AudioRecognizerView;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.voice.TextSpeech;

public class AuxiAudioInputPage implements AuxiPort, CoreFree,
        View.OnClickListener, View.OnTouchListener, TextWatcher, TextSpeech.SpeechCallback {
    private CoreModal modal;
    private CoreActivity main;
    private String entry;
    private boolean shared;
    /**
     * When set, pressing the recognize button posts the begin script call.
     */
    private boolean beginCall;

    /**
     * When set, every recognition result and every clear posts the current field text as a script
     * call.
     */
    private boolean resultCall;

    private EditText mEtInput;
    private TextView mTvHint;
    private ViewSwitcher mVsLeft;
    private ViewSwitcher mVsRight;
    private AudioRecognizerView mAudioRecognizerView;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal ajInfo) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        entry = ajInfo.optString("entry");
        shared = ajInfo.optBoolean("shared");
        beginCall = ajInfo.optBoolean("beginCall");
        resultCall = ajInfo.optBoolean("resultCall");
        // The recognizer must exist before the first touch can start recognition.
        TextSpeech.createAsr(main);

        AuxiLayout rootView = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_audio_input_page);
        rootView.setAgency(this);
        initView(rootView);

        MainRootRender.setTitleColor(main);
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
            main.finish();
        } else if (viewId == R.id.btn_clear) {
            mEtInput.setText("");
            mEtInput.clearFocus();
            // Clearing reports the now empty text, so the caller receives
            // _ot_dictate_voice_result('').
            if (resultCall) {
                postResult();
            }
        } else if (viewId == R.id.btn_send) {
            // The shared flag only picks which activity method receives the text; the activity
            // finishes in both cases.
            if (shared) {
                main.setShared(entry, mEtInput.getText().toString());
            } else {
                main.setFreePost(true, mEtInput.getText().toString(), entry);
            }
            main.finish();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Releasing restores the switchers but not the hint; only afterTextChanged shows the
            // hint again, once the text becomes empty.
            mVsLeft.setVisibility(View.INVISIBLE);
            mVsRight.setVisibility(View.INVISIBLE);
            mTvHint.setVisibility(View.INVISIBLE);
            TextSpeech.startRecognize(this);
            mAudioRecognizerView.startRippling();
            // Lets onEnd tell whether recognition ended while the finger is still down.
            this.isPressed = true;
            if (beginCall) {
                this.postCall("_ot_dictate_voice_begin()");
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mVsLeft.setVisibility(View.VISIBLE);
            mVsRight.setVisibility(View.VISIBLE);
            TextSpeech.stopRecognize();
            mAudioRecognizerView.stopRippling();
            this.isPressed = false;
        } else {
            // Moves and other actions return false and are left to other handlers.
            return false;
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Child 1 is the filled state and child 0 the empty state; the field is disabled while it
        // holds no text.
        if (s.length() > 0) {
            mVsLeft.setDisplayedChild(1);
            mVsRight.setDisplayedChild(1);
            mTvHint.setVisibility(View.INVISIBLE);
            mEtInput.setEnabled(true);
        } else {
            mVsLeft.setDisplayedChild(0);
            mVsRight.setDisplayedChild(0);
            mTvHint.setVisibility(View.VISIBLE);
            mEtInput.setEnabled(false);
        }
    }

    private boolean isPressed;

    @Override
    public void onEnd() {
        // The toast appears only when the recognizer ends on its own during a press, not after a
        // normal release.
        if (this.isPressed) {
            CommonUtil.toast("录音已结束");
        }
    }

    @Override
    public void onError() {
        // Only the switchers are restored; rippling and isPressed are left as they are.
        mVsLeft.setVisibility(View.VISIBLE);
        mVsRight.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResult(String result) {
        if (result != null) {
            Editable editable = mEtInput.getEditableText();
            int index = mEtInput.getSelectionStart();
            // A cursor inside the text gets the result inserted there, so "ab" with the cursor at
            // 1 and result "x" gives "axb"; a cursor at the end (index equals length) or -1 falls
            // through to append.
            if (index >= 0 && index < editable.length()) {
                editable.insert(index, result);
            } else {
                editable.append(result);
            }
        }
        // This posts even when the result is null, reporting whatever text the field already
        // holds.
        if (this.resultCall) {
            this.postResult();
        }
    }

    @Override
    public void onVolumeChanged(int v) {
        mAudioRecognizerView.setVolume(v);
    }
    private void postCall(String action) {
        // Without a parent activity or its base layout, the call is dropped silently.
        if (main.parent == null || main.parent.baseLayout == null) {
            return;
        }
        main.parent.baseLayout.postToFront(action, null);
    }
    private void postResult() {
        this.postCall(String.format("_ot_dictate_voice_result('%s')", escapeScript(mEtInput.getText().toString())));
    }

    // escapes text for use inside a single-quoted script string
    private static String escapeScript(String text) {
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; for example it's becomes it\'s.
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /*----------------- initial -----------------*/

    private void initView(View rootView) {
        mEtInput = (EditText) rootView.findViewById(R.id.et_input);
        mTvHint = (TextView) rootView.findViewById(R.id.tv_hint);
        mVsLeft = (ViewSwitcher) rootView.findViewById(R.id.vs_left);
        mVsRight = (ViewSwitcher) rootView.findViewById(R.id.vs_right);
        mEtInput.addTextChangedListener(this);
        rootView.findViewById(R.id.iv_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clear).setOnClickListener(this);
        rootView.findViewById(R.id.btn_send).setOnClickListener(this);
        mAudioRecognizerView = (AudioRecognizerView) rootView.findViewById(R.id.btn_recognize);
        mAudioRecognizerView.setOnTouchListener(this);
        // resize
        View recognizeView = rootView.findViewById(R.id.recognize);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) recognizeView.getLayoutParams();
        // The panel height is the input bar plus the last stored keyboard height, or the default
        // when none is stored; for example 100 plus 600 gives 700 pixels.
        int inputHeight = main.getResources().getDimensionPixelOffset(R.dimen.chat_input_height);
        int defaultHeight = main.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);
        int runningHeight = main.getMainPref().getInt("keyboard_height", defaultHeight);
        lp.height = inputHeight + runningHeight;
        ((ViewGroup)rootView).updateViewLayout(recognizeView, lp);
    }

}
