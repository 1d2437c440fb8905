/*
 * Quick task entry: the user types a title and confirms with the OK button or the keyboard action,
 * which sends a createEvent request through AjwxUtil.runAjwxTask, with this page as the target and
 * onCreateEvent as the named callback. isLock blocks repeat submissions while a request is pending
 * and is cleared only on failure. The audio button instead queues the audio recording page and
 * closes this one, and tapping outside the panel also closes it.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.AudioRecordingActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

import java.util.Locale;

public class AuxiRecentT1Page implements AuxiPort, CoreFree, OnSizeEvent, View.OnClickListener, TextView.OnEditorActionListener {

    private AuxiModal modal;
    private CoreActivity main;
    /**
     * Key from the load JsonModal; on success onCreateEvent stores Boolean.TRUE under it in the
     * activity's shared values.
     */
    private String entry;
    private EditText mEtTitle;

    @Override
    public View onLoad(Object obj, int w, int h, JsonModal modal) {
        this.modal = new AuxiModal(obj);
        this.main = this.modal.getMain();
        this.entry = modal.optString("entry");

        View aux = this.modal.getScaledLayout(R.layout.auxi_recent_task);
        // The tint shadow is set only when the layout is an AuxiLayout, while destroy always
        // resets it to 0.
        if (aux instanceof AuxiLayout) {
            ((AuxiLayout) aux).setAgency(this);
            this.main.baseLayout.setTintShadow(this.main.getResColor(R.color.alert_shadow));
        }
        aux.setId(R.id.container);
        aux.setOnClickListener(this);
        ViewGroup layout = (ViewGroup) aux;
        // Making the first child clickable stops taps inside the panel there, so only taps on the
        // root, whose id is container, close the page.
        layout.getChildAt(0).setOnClickListener(this);

        aux.findViewById(R.id.btn_audio).setOnClickListener(this);
        aux.findViewById(R.id.btn_ok).setOnClickListener(this);

        this.mEtTitle = (EditText) aux.findViewById(R.id.et_title);
        this.mEtTitle.setOnEditorActionListener(this);

        return aux;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.container:
                this.main.finish();
                break;
            case R.id.btn_ok:
                this.createEvent();
                break;
            case R.id.btn_audio:
                // Opening the fade page is queued on TaskDispatcher with the modal's parent as
                // host, while this page finishes right away.
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        FixUtil.openFadePage(AuxiRecentT1Page.this.modal.getParent(),
                                AuxiAudioRecordPage.class,
                                AudioRecordingActivity.class, null, null);
                    }
                });
                this.main.finish();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        this.createEvent();
        return true;
    }

    /**
     * Called when the size is changed.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        do {
            // Runs only on the first layout, where both old sizes are 0. It fits the bottom by the
            // navigation bar height, then focuses the title and forces the keyboard up.
            if (oldw != 0 || oldh != 0) break;

            int delay = 0;
            if (this.main.baseLayout.getTintManager() != null
                    && this.main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                delay = this.main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }
            AdjustResize adj = new AdjustResize(this.main);
            adj.fitBottom(delay);
            this.mEtTitle.requestFocus();
            InputMethodManager mgr = (InputMethodManager) this.main.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(this.mEtTitle, InputMethodManager.SHOW_FORCED);

        } while (false);
    }


    @Override
    public void destroy() {
        this.main.baseLayout.setTintShadow(0);
    }

    /**
     * Set while a createEvent request is pending; onCreateEvent clears it only on failure, because
     * success finishes the page.
     */
    private boolean isLock;

    private void createEvent() {
        if (this.isLock) {
            return;
        }
        String title = this.mEtTitle.getText().toString();
        // An empty title is rejected with a toast before locking, so the user can correct it and
        // submit again.
        if (TextUtils.isEmpty(title)) {
            CommonUtil.toast("标题不能为空");
            return;
        }
        this.isLock = true;
        JsonModal json = new JsonModal(false);
        // begin is the current time plus 600 milliseconds, formatted as 14-digit yyyyMMddHHmmss.
        json.put("begin", String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis() + 600L));
        json.put("title", title);
        json.put("alertAdvance", -1);
        json.put("ackType", 2);
        // The part before @ names the callback method below, and this page is passed as the object
        // that receives the result.
        AjwxUtil.runAjwxTask(this.main, "onCreateEvent@notice.createEvent", json, this);
    }

    // Invoked by name as the callback of the createEvent task
    @SuppressWarnings("unused")
    public void onCreateEvent(Object result) {
        // A null result is treated as a network failure: a toast is shown and the lock is released
        // so createEvent can run again.
        if (result != null) {
            if (this.entry != null) {
                this.main.setShared(this.entry, Boolean.TRUE);
            }
            this.main.finish();
        } else {
            CommonUtil.toast(R.string.error_network);
            this.isLock = false;
        }
    }

}
