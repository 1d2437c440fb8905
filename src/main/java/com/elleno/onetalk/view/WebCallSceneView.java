/*
 * Abstract base for call control panels, built as a FrameLayout. Each panel supplies icon
 * resources through abstract methods and may override default hooks. update applies the built-in
 * element options and the mute, camera and speaker states to views found by the shared iv_ai_*
 * ids. Any missing view is skipped.
 */
package com.elleno.onetalk.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.WebCallOptions;
import com.elleno.util.JsonModal;

public abstract class WebCallSceneView extends FrameLayout {
    /**
     * Shared with subclasses, which use it for scaled sizes.
     */
    protected final FixCoreView core;

    protected WebCallSceneView(CoreActivity main, FixCoreView core) {
        super(main);
        this.core = core;
    }
    protected WebCallSceneView(CoreActivity main, FixCoreView core, int layout) {
        this(main, core);
        // Inflates with attachToRoot true, so the layout's views become direct content of this
        // panel.
        LayoutInflater.from(main).inflate(layout, this, true);
    }
    
    protected void visible(int id, boolean visible) {
        View view = findViewById(id);
        // GONE removes the view from layout, so hidden buttons leave no gap.
        if(view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    protected void icon(int id, int resource) {
        View view = findViewById(id);
        // Only ImageViews take the icon; any other view with the id is left unchanged.
        if(view instanceof ImageView) ((ImageView) view).setImageResource(resource);
    }
    public void update(JsonModal options, boolean hasTxt, boolean mute, boolean audio, boolean speaker) {
        // Mute and camera need both hasTxt and an option entry. Speaker depends on the option
        // alone, so it can show even when hasTxt is false.
        visible(R.id.iv_ai_mute, hasTxt && WebCallOptions.contains(options.optModal("bottomBuiltInElements"), "mute"));
        visible(R.id.iv_ai_enable_camera, hasTxt && WebCallOptions.contains(options.optModal("bottomBuiltInElements"), "camera"));
        visible(R.id.iv_ai_speaker, WebCallOptions.contains(options.optModal("bottomBuiltInElements"), "speaker"));
        // Icons are set even on hidden views, so they are correct when the views are shown again.
        icon(R.id.iv_ai_mute, muteIcon(mute));
        icon(R.id.iv_ai_enable_camera, cameraIcon(audio));
        icon(R.id.iv_ai_speaker, speakerIcon(speaker));
    }
    public abstract int muteIcon(boolean mute);
    public abstract int cameraIcon(boolean audio);
    public abstract int speakerIcon(boolean speaker);
    /**
     * Default hooks that subclasses may override; background 0 and hasSetup false are the
     * plain-panel defaults.
     */
    public void setOptions(JsonModal options) { }
    public int miniIcon() {
        return R.drawable.talk_shrink;
    }
    public int switchIcon() {
        return R.drawable.talk_switch_camera;
    }
    public int background() {
        return 0;
    }
    public boolean hasSetup() {
        return false;
    }
}
