/*
 * Shows a web call as a floating video window whose look and behaviour come from per-session
 * options held by WebCallManager. The constructor loads those options, falling back to the talk's
 * "webCallOptions", then styles the window, registers this object as the session's Control and
 * reports WindowStateChange 1. The manager then drives it through the Control methods to hide,
 * restore, restyle, toggle pushing or release it. Stream callbacks publish the local stream on a
 * peer named "p:" plus the session id and report push state back as events. A closed flag set in
 * onClose stops the window from being restored, restyled, repushed or published again.
 */
package com.elleno.onetalk.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateSlot;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.view.AuxiWebCallPage;
import com.elleno.onetalk.view.CallWidgetLayer;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.webrtc.MediaStream;

/** 网页通话的视频悬浮窗 */
public final class RtcWebCallShrinks extends RtcORShrinks implements WebCallManager.Control {
    public RtcWebCallShrinks(WindowManager windowManager, View first, RtcThird rtc, JsonModal talk) {
        super(windowManager, first, rtc, talk);
        this.options = WebCallManager.getInstance().options(getSid());
        // The manager's options take precedence; the talk copy written by onRestore is used only
        // when the manager has none.
        if (this.options == null && talk.optModal("webCallOptions") != null) { this.options = talk.optModal("webCallOptions"); }
        // Pushing defaults to on when options exist without pushCtrl, and to off when there are no
        // options at all.
        this.push = this.options != null && this.options.optInt("pushCtrl", 1) != 0;
        applyWebStyle(); setWebHidden(WebCallManager.getInstance().isHidden());
        WebCallManager.getInstance().attach(getSid(), this);
        WebCallManager.getInstance().event(getSid(), "WindowStateChange", 1);
    }
    protected String getThirdPage() {
        return "AuxiWebCallPage";
    }
    @Override protected void onRestore(JsonModal talk) {
        // Copies the manager's current options into the saved talk, so a rebuilt instance can fall
        // back to them in its constructor.
        super.onRestore(talk); JsonModal modal = WebCallManager.getInstance().options(getSid());
        if (modal != null) { talk.put("webCallOptions", modal); }
    }
    @Override public void releaseWebCall() {
        // The closed check keeps a second release from sending another callOut.
        if (!this.closed) { RtcUtil.callOut(getSid(), null); close(); }
    }
    @Override public void setWebWindowState(int state) {
        // Only state 0 is acted on, and it restores the window; other states are ignored.
        if (!this.closed && state == 0 && this.view != null) { restoreWindow(); }
    }
    @Override public void setWebPush(boolean push) {
        // The push role is cancelled on every false request, even when the window is closed or
        // push is already off.
        if (!push) { WebCallManager.getInstance().cancelPushRole(getSid()); }
        if (!this.closed && this.push != push) {
            // Enabling depends on preparePushRole; if it fails, the flag and the stored option
            // stay unchanged and the camera is not started.
            if (push && !WebCallManager.getInstance().preparePushRole(CoreActivity.getActivity(0), getSid())) { return; }
            this.push = push; WebCallManager.getInstance().pushOption(getSid(), push);
            if (push) { AuxiWebCallPage.startWebCamera(this.options); } else {
                // Turning push off removes the "p:" peer that publish created and stops the camera
                // before reporting state 0.
                OneRtc.removePeer(this.rtcThird, "p:" + getSid(), true);
                OneRtc.stopCamera(this.rtcThird);
                WebCallManager.getInstance().event(getSid(), "PushStreamStateChange", 0);
            }
        }
    }
    private void restoreWindow() {
        // restoring is never cleared in this class, so the window restores at most once per
        // instance.
        if (this.restoring || this.closed || this.view == null) { return; }
        // super.onDown is called directly to bypass this class's onDown, which may route the tap
        // to a web entry instead.
        this.restoring = true; super.onDown(0, 0);
    }
    @Override protected void onClose() {
        if (this.closed) { return; } this.closed = true;
        // Stops the LocateSlot registration identified by this fixed numeric key.
        LocateSlot.stop(CoreActivity.getActivity(0), 5718850L);
        // Reports CallStateChange 2 and clears the page's web-call configuration before the parent
        // tears the window down.
        WebCallManager.getInstance().event(getSid(), "CallStateChange", 2);
        AuxiWebCallPage.configureWebCall(null);
        super.onClose();
    }
    @Override public void onDown(float x, float y) {
        // A non-empty miniWindow.entry sends the tap to the web page as a click; without one, the
        // tap restores the window.
        JsonModal mini = this.options == null ? null : this.options.optModal("miniWindow");
        String entry = mini == null ? "" : mini.optString("entry", "");
        if (entry.length() > 0) { WebCallManager.getInstance().click(getSid(), entry); } else { restoreWindow(); }
    }
    @Override public void setWebHidden(boolean hide) {
        // View.INVISIBLE keeps the window's size and position while hiding it.
        boolean prev = this.hidden; this.hidden = hide;
        if (this.view != null) { this.view.setVisibility(hide ? View.INVISIBLE : View.VISIBLE); }
        // The window is restored only on a change from hidden to shown, and only when the
        // manager's hiddenWindowState is 0.
        if (prev && !hide && WebCallManager.getInstance().hiddenWindowState() == 0) { restoreWindow(); }
    }
    @Override public void applyWebStyle() {
        // Options are refreshed from the manager on each call, and a missing view or a closed
        // window skips styling.
        if (this.view == null || this.closed) { return; }
        JsonModal options = WebCallManager.getInstance().options(getSid());
        if (options != null) { this.options = options; }
        JsonModal mini = this.options == null ? null : this.options.optModal("miniWindow");
        // Without a miniWindow section, the default window look is left untouched.
        if (mini == null) { return; }
        CoreActivity app = CoreActivity.getActivity(0);
        // The custom layer is added to the root view, so the view must be a FrameLayout.
        if (app == null || !(this.view instanceof FrameLayout)) { return; }
        FixCoreView fixView = new FixCoreView(app);
        FrameLayout frame = (FrameLayout) this.view;
        // The custom container and the renderer are created once; later calls reuse them and
        // rebuild only their children.
        if (this.custom == null) {
            this.custom = new FrameLayout(app);
            frame.addView(this.custom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.renderer = new CallWidgetRenderer(app, fixView, getSid());
        }
        this.custom.removeAllViews();
        JsonModal background = mini.optModal("background");
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(background == null ? Color.TRANSPARENT : CallWidgetRenderer.color(background.optString("color", ""), Color.TRANSPARENT));
        JsonModal radius = mini.optModal("radius");
        // GradientDrawable corner radii are x,y pairs in this corner order, so each corner fills
        // two slots with the same scaled value; missing keys default to 6 before scaling.
        String[] keys = new String[] {"topLeft", "topRight", "bottomRight", "bottomLeft"};
        float[] radii = new float[8];
        for (int i = 0; i < keys.length; i += 1) {
            int px = radius == null ? 6 : radius.optInt(keys[i], 6);
            radii[(i * 2)] = fixView.getScaledSize(px); radii[(i * 2) + 1] = radii[i * 2];
        }
        bgDrawable.setCornerRadii(radii);
        this.custom.setBackgroundDrawable(bgDrawable);
        // Outline clipping, available from Lollipop, keeps the layers inside the rounded corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { this.custom.setClipToOutline(true); }
        // A background url adds a center-cropped image beneath the widget layers, and the renderer
        // fills it.
        if (background != null && background.optString("url", "").length() > 0) {
            ImageView image = new ImageView(app);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.custom.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            this.renderer.image(image, background.optString("url", ""));
        }
        // Both layers are recreated on every call and receive the same widgets list; they differ
        // only in the last constructor argument, 1 for back and 0 for front.
        this.back = new CallWidgetLayer(app, fixView, getSid(), 1);
        this.front = new CallWidgetLayer(app, fixView, getSid(), 0);
        this.custom.addView(this.back, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.custom.addView(this.front, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.back.update(mini.optModal("widgets"), true); this.front.update(mini.optModal("widgets"), true);
        // Every other ImageView child of the root is hidden, so only the custom layer's content
        // shows.
        for (int i = 0; i < frame.getChildCount(); i += 1) {
            View child = frame.getChildAt(i);
            if (child != this.custom && child instanceof ImageView) { child.setVisibility(View.INVISIBLE); }
        }
        WindowManager.LayoutParams wl = (WindowManager.LayoutParams) this.view.getLayoutParams();
        JsonModal layout = mini.optModal("layout");
        // The size defaults to 90 by 110 before scaling.
        wl.width = fixView.getScaledSize(layout == null ? 90 : layout.optInt("width", 90));
        wl.height = fixView.getScaledSize(layout == null ? 110 : layout.optInt("height", 110));
        wl.gravity = Gravity.LEFT | Gravity.TOP; DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Without left or top, the window sits 28 scaled units from the right and bottom edges,
        // clamped at 0; for example, with a 1080 px screen width, a 270 px window and an 84 px
        // margin, x is 726.
        wl.x = layout == null || !layout.exist("left") ? Math.max(0, CoreActivity.SCREEN_WIDTH - wl.width - fixView.getScaledSize(28)) : fixView.getScaledSize(layout.optInt("left"));
        wl.y = layout == null || !layout.exist("top") ? Math.max(0, dm.heightPixels - wl.height - fixView.getScaledSize(28)) : fixView.getScaledSize(layout.optInt("top"));
        this.view.setLayoutParams(wl);
        // updateViewLayout requires the view to be attached to the window manager, so it runs only
        // when a window token exists.
        if (this.view.getWindowToken() != null) { this.window.updateViewLayout(this.view, wl); }
    }
    private void publish() {
        // Publishing is skipped when closed, when not pushing, or when the "p:" peer already
        // exists, so repeated triggers create at most one peer.
        if (this.closed || !this.push || RtcUtil.containsPeer("p:" + getSid())) { return; }
        JsonModal from = new JsonModal(false); from.put("from", "p:" + getSid()); from.put("type", "init");
        OneRtc.createPeer(this.rtcThird, "p:" + getSid(), from);
    }
    @Override public void onLocalStream(MediaStream localStream) {
        // The video switch receives the negation of the local talk's audio flag and the audio
        // switch the negation of its mute flag; publish runs after both.
        if (this.push && !this.closed) { RtcUtil.switchVideoTrack(!getLocalTalk().audio); RtcUtil.switchAudioTrack(!getLocalTalk().mute); publish(); }
    }
    @Override public void onRemoveRemoteStream(MediaStream remoteStream, String orign) {
        super.onRemoveRemoteStream(remoteStream, orign);
        // If the removed stream is the push peer and the connection is still up, the stream is
        // published again; publish's peer check prevents duplicates.
        if (orign.startsWith("p:") && RtcUtil.isConnected()) { publish(); }
    }
    @Override protected void onStatusOfStream(String status) {
        // A leading "@" is dropped only for this parse; the parent still receives the original
        // text.
        String orgin = status.startsWith("@") ? status.substring(1) : status;
        // 每条记录占5项，以制表符分隔
        String[] items = orgin.split("\t");
        // i indexes the fifth item of each record, so i-3 holds the push flag and i-2 the uid; for
        // "x\ttrue\tu1\ty\tz" with local uid u1 the event value is 0, while "false" or any text
        // other than "true" gives 1.
        int i = 4;
        while (i < items.length) {
            if (getLocalTalk().uid.equals(items[i - 2])) {
                WebCallManager.getInstance().event(getSid(), "PushStreamStateChange", Boolean.parseBoolean(items[i - 3]) ? 0 : 1);
            }
            i += 5;
        }
        super.onStatusOfStream(status);
    }
    @Override protected void onStatusOfConnecting() {
    }

    /**
     * push mirrors pushCtrl and later setWebPush calls; closed and restoring are one-way latches
     * set in onClose and restoreWindow.
     */
    private JsonModal options; private boolean push; private boolean hidden; private boolean closed; private boolean restoring;
    private FrameLayout custom; private CallWidgetLayer back; private CallWidgetLayer front; private CallWidgetRenderer renderer;
}
