/*
 * Code-built push-to-talk call screen with a title, status line, animated waves, round microphone
 * button, hint line and back button on white. state() maps connected, local speaking and the
 * remote speaker's name onto texts, colors and icons, and sets talking, which gates the Waves
 * animation; level() feeds the bar heights. setOptions fills the title only before connection,
 * after which setDuration writes into the same view. Several scene callbacks are overridden as
 * no-ops or fixed icons.
 */
package com.elleno.onetalk.view;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;

public final class WebCallIntercomView extends WebCallSceneView {
    public final ImageView microphone;

    private final TextView heading;
    private final TextView status;
    private final TextView hint;
    private final ImageView back;
    private final Waves waves;

    /**
     * connected stops setOptions from touching the heading; talking mirrors the local speaking
     * flag and gates wave drawing.
     */
    private boolean connected;
    private boolean talking;
    /**
     * Last non-blank peer name, used as the title when options give none.
     */
    private String remoteName = "";

    public WebCallIntercomView(CoreActivity ctx, FixCoreView core) {
        super(ctx, core);
        this.setBackgroundColor(0xffffffff);

        heading = this.label(ctx, 36, 0xff242b30, 78);
        // Like the microphone and back button with iv_ai_mute and iv_cancel, it takes a shared id
        // so lookups by that id reach these code-built views.
        heading.setId(R.id.tv_time);
        status = this.label(ctx, 14, 0xff38434b, 126);
        waves = new Waves(ctx);
        // Added before the microphone, so the button draws above the full-size wave overlay.
        this.addView(waves, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        microphone = new ImageView(ctx);
        microphone.setId(R.id.iv_ai_mute);
        microphone.setPadding(dp(17), dp(17), dp(17), dp(17));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(80), dp(80), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        cp.bottomMargin = dp(118);
        this.addView(microphone, cp);

        hint = new TextView(ctx);
        hint.setTextSize(12); hint.setTextColor(0xff8a969f); hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32), Gravity.BOTTOM);
        hp.bottomMargin = dp(74); this.addView(hint, hp);
        back = new ImageView(ctx);
        back.setImageResource(R.drawable.navi_back); back.setColorFilter(0xff505b63);
        back.setContentDescription("返回"); back.setId(R.id.iv_cancel);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(dp(48), dp(48));
        bp.topMargin = dp(12); this.addView(back, bp);
        // Starts in the calling state: not connected, nobody talking.
        state(false, false, null);
    }

    private int dp(int value) {
        return core.getScaledSize(value);
    }

    private TextView label(CoreActivity ctx, int size, int color, int top) {
        TextView view = new TextView(ctx);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        params.topMargin = dp(top);
        this.addView(view, params);
        return view;
    }

    // 沿用已记录的对端名称
    @Override
    public void setOptions(JsonModal options){
        // The overload keeps this stored name because it only replaces remoteName with a non-blank
        // one.
        setOptions(options, remoteName);
    }

    public void setOptions(JsonModal options, String peerName) {
        if (peerName != null && peerName.trim().length() > 0) remoteName = peerName;
        String title = options.optString("title", "");
        // Once connected the heading holds setDuration's text, so a late setOptions leaves it
        // alone; a blank title falls back to remoteName.
        if (!connected) heading.setText(title.trim().length() == 0 ? remoteName : title);
    }

    public void setDuration(String text) {
        heading.setTextSize(36);
        heading.setText(text);
    }

    /**
     * States by priority: not connected shows the hangup icon without background and a calling
     * text; local speaking shows a blue button; a non-null remote name shows a grey button and
     * blue status; otherwise waiting. Back shows only when connected.
     */
    public void state(boolean connected, boolean local, String remote) {
        this.connected = connected;
        back.setVisibility(connected ? VISIBLE : GONE);
        heading.setTextSize(36);
        talking = local;
        boolean peer = remote != null;
        status.setText(!connected ? "正在呼叫中…" : local ? "正在讲话" : peer ? remote + " 正在讲话" : "等待讲话");
        status.setTextColor(peer && !local ? 0xff3897ef : 0xff38434b);
        hint.setText(!connected ? "取消呼叫" : local ? "松开按钮结束讲话" : peer ? "当前单向通话，无法发言" : "长按按钮进行讲话，松开结束");
        microphone.setImageResource(!connected ? R.drawable.talk_hangup : R.drawable.live_mic);
        if (!connected) {
            microphone.clearColorFilter(); microphone.setPadding(0, 0, 0, 0); microphone.setBackground(null);
        } else {
            microphone.setColorFilter(Color.WHITE); microphone.setPadding(dp(17), dp(17), dp(17), dp(17));
            GradientDrawable drawable = new GradientDrawable(); drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(peer && !local ? 0xffc3ceda : 0xff3298f7);
            microphone.setBackground(drawable);
        }
        microphone.setContentDescription(!connected ? "取消呼叫" : local ? "松开结束讲话" : peer ? "对端正在讲话" : "按住讲话");
        // Redraws so the animation starts or stops with talking.
        waves.invalidate();
    }

    public void level(int level) {
        waves.level = level;
        // The level is always stored, but a redraw is requested only while talking.
        if (talking) waves.invalidate();
    }

    /**
     * Builds but does not show the end-call confirmation. Confirm dismisses then runs action,
     * cancel only dismisses, and outside touches are ignored.
     */
    public Dialog createExitDialog(final Runnable action) {
        final Dialog dialog = new android.app.Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xffffffff); bg.setCornerRadius(dp(6));
        panel.setBackground(bg);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER);
        content.setPadding(dp(16), 0, dp(16), 0);
        TextView title = dialogText("结束本次呼叫？", 16, 0xff242b30); title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView message = dialogText("退出后将挂断本次群组呼叫", 14, 0xff8a9099);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(8); content.addView(message, messageParams);
        panel.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(110)));
        View line = new View(getContext()); line.setBackgroundColor(0xffeeeeee); panel.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        LinearLayout buttons = new LinearLayout(getContext()); buttons.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = dialogText("取消", 16, 0xff42474c);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        View splitter = new View(getContext()); splitter.setBackgroundColor(0xffeeeeee); buttons.addView(splitter, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView confirm = dialogText("确认", 16, 0xff3285ff);
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        panel.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        cancel.setOnClickListener(new OnClickListener() { public void onClick(View view) { dialog.dismiss(); } });
        confirm.setOnClickListener(new OnClickListener() { public void onClick(View view) { dialog.dismiss(); action.run(); } });
        dialog.setContentView(panel); dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setPadding(0, 0, 0, 0); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Width is 90% of this view, or of the screen before layout: 1080 px gives 972 px.
        WindowManager.LayoutParams attrs = window.getAttributes(); int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        attrs.width = (int)(width * 0.9F); attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.gravity = Gravity.CENTER; attrs.dimAmount = 0.52F; attrs.windowAnimations = 0; window.setAttributes(attrs);
        return dialog;
    }

    private TextView dialogText(String text, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text); view.setTextSize(size); view.setTextColor(color);
        view.setIncludeFontPadding(false); view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * The base update is ignored; camera and speaker return 0, and mute always gives the plain mic
     * whatever muted is.
     */
    @Override public void update(JsonModal style, boolean push, boolean muted, boolean audio, boolean speaker) {}
    @Override public int cameraIcon(boolean audio) { return 0; }
    @Override public int muteIcon(boolean muted) { return R.drawable.live_mic; }
    @Override public int speakerIcon(boolean active) { return 0; }

    private final class Waves extends View {
        int level;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Waves(CoreActivity content) { super(content); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
        @Override protected void onDraw(Canvas canvas) {
            // Returning here also ends the self-scheduled redraw loop, so stopping talk or hiding
            // the view halts the animation until the next invalidate.
            if (!talking || !isShown()) return;
            float centerX = getWidth() / 2f, centerY = getHeight() - dp(150);
            long phase = SystemClock.uptimeMillis();
            paint.setColor(0xff3298f7);
            for (int index = 0; index < 3; index++) {
                // Three rings share a 1350 ms cycle, offset 450 ms each: at phase 0 ring 1 has
                // progress 0.333, alpha 36 and radius 32 + 53 scaled units.
                float progress = ((phase + index * 450L) % 1350L) / 1350F;
                paint.setAlpha((int)(55 * (1 - progress)));
                canvas.drawCircle(centerX, centerY, dp(32) + dp(160) * progress, paint);
            }
            paint.setAlpha(255); paint.setStrokeWidth(dp(2)); float baseline = dp(190);
            for (int bar = -14; bar <= 14; bar++) {
                float height = dp(2) + dp(18) * Math.min(1, level / 30f) * (float)Math.abs(Math.sin(bar * 1.7 + phase / 180.0));
                canvas.drawLine(centerX + dp(4) * bar, baseline - height, centerX + dp(4) * bar, baseline + height, paint);
            }
            // About 30 frames per second while talking and shown.
            postInvalidateDelayed(33);
        }
    }
}
