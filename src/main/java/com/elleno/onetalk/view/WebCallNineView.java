/*
 * Call scene for the nine layout: it adds a top-centred column with an avatar, the title and a
 * telephone number, supplies the web_call_nine drawables, and hides that column when update gets
 * push true and audio false.
 */
package com.elleno.onetalk.view;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;

public final class WebCallNineView extends WebCallSceneView {
    private final LinearLayout identity;
    private final TextView heading;
    private final TextView telephone;

    /**
     * identity must be assigned before the label calls, because label adds each TextView to it;
     * the children stack as avatar, heading, telephone.
     */
    public WebCallNineView(CoreActivity ctx, FixCoreView core) {
        super(ctx, core, R.layout.content_web_call_nine);
        identity = new LinearLayout(ctx);
        identity.setOrientation(LinearLayout.VERTICAL);
        identity.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        ip.topMargin = core.getScaledSize(75);
        this.addView(identity, ip);

        ImageView avatar = new ImageView(ctx);
        avatar.setImageResource(R.drawable.web_call_avatar);
        identity.addView(avatar, new LinearLayout.LayoutParams(
                core.getScaledSize(80), core.getScaledSize(80)));
        heading = label(ctx, 22, 20);
        telephone = label(ctx, 18, 8);
    }
    private TextView label(CoreActivity ctx, int textSize, int topMargin) {
        TextView view = new TextView(ctx);
        view.setGravity(Gravity.CENTER); view.setTextColor(0xffffffff); view.setTextSize(textSize);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = core.getScaledSize(topMargin); identity.addView(view, params);
        return view;
    }

    @Override
    public void setOptions(JsonModal opts) {
        // Title comes from title and the number from extras.tel; an empty or missing value hides
        // its line, so options without extras show only the avatar and title.
        String title = opts.optString("title", "");
        JsonModal extras = opts.optModal("extras");
        String tel = extras != null ? extras.optString("tel", "") : "";
        heading.setText(title); heading.setVisibility(title.length() > 0 ? VISIBLE : GONE);
        telephone.setText(tel); telephone.setVisibility(tel.length() > 0 ? VISIBLE : GONE);
    }
    @Override
    public void update(JsonModal style, boolean push, boolean muted, boolean audio, boolean speaker){
        super.update(style, push, muted, audio, speaker);
        // INVISIBLE rather than GONE keeps the column's space in the layout; it is visible in
        // every case except push true with audio false.
        identity.setVisibility(push && !audio ? INVISIBLE : VISIBLE);
    }
    @Override public boolean hasSetup() { return true; }

    @Override
    public int background() {
        return R.drawable.web_call_nine_background;
    }

    @Override
    public int cameraIcon(boolean audio) {
        return audio ? R.drawable.web_call_nine_camera_disable : R.drawable.web_call_nine_camera_enable;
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
        return muted ? R.drawable.web_call_nine_mic_disable : R.drawable.web_call_nine_mic_enable;
    }

    @Override
    public int speakerIcon(boolean active) {
        // Unlike muteIcon, where true picks the disabled icon, active true here picks the enabled
        // speaker icon.
        return active ? R.drawable.web_call_nine_speaker_enable : R.drawable.web_call_nine_speaker_disable;
    }
}
