/*
 * Call scene for an AI call: it inflates content_web_call_ai or a subclass's layout, supplies the
 * talk_ai drawables, and lets the style's showAiViews value toggle the interrupt button together
 * with its hint and disclaimer.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;

public class WebCallAiView extends WebCallSceneView {

    public WebCallAiView(CoreActivity ctx, FixCoreView core) {
        this(ctx, core, R.layout.content_web_call_ai);
    }

    /**
     * The hint and disclaimer are found by position, as the second and the last child of the
     * interrupt button's parent, and tagged so update can reach them by tag; the layout has to
     * keep that child order.
     */
    protected WebCallAiView(CoreActivity ctx, FixCoreView core, int resId) {
        super(ctx, core, resId);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(core.getScaledSize(8));
        gd.setColor(Color.WHITE);
        findViewById(R.id.iv_ai_interrupt).setBackgroundDrawable(gd);

        ViewGroup layout = (ViewGroup) findViewById(R.id.iv_ai_interrupt).getParent();
        layout.getChildAt(1).setTag("web_ai_hint");
        layout.getChildAt(layout.getChildCount()-1).setTag("web_ai_disclaimer");
    }

    @Override
    public int background() {
        return R.drawable.talk_ai_background;
    }

    @Override
    public int cameraIcon(boolean audio) {
        // audio true selects the disabled-camera icon.
        return audio ? R.drawable.talk_ai_camera_disable : R.drawable.talk_ai_camera_enable;
    }

    @Override
    public int switchIcon() {
        return R.drawable.talk_ai_switch_camera;
    }

    @Override
    public int miniIcon() {
        return R.drawable.talk_ai_shrink;
    }

    @Override
    public int muteIcon(boolean muted) {
        return muted ? R.drawable.talk_ai_mute_active : R.drawable.talk_ai_mute;
    }

    @Override
    public int speakerIcon(boolean active) {
        return active ? R.drawable.talk_ai_speaker_active : R.drawable.talk_ai_speaker;
    }

    @Override
    public void update(JsonModal style, boolean push, boolean muted,
                       boolean audio, boolean speaker) {
        super.update(style, push, muted, audio, speaker);
        // Only the value 1 shows the three AI views; any other value hides all three.
        int showAiViews = style.optInt("showAiViews");
        boolean showAi = showAiViews == 1;
        visible(R.id.iv_ai_interrupt, showAi);
        findViewWithTag("web_ai_hint").setVisibility(showAi ? VISIBLE : GONE);
        findViewWithTag("web_ai_disclaimer").setVisibility(showAi ? VISIBLE : GONE);
    }
}
