/*
 * Builds the bottom control bar for a web call and maps its icons and labels to call state. The
 * constructor picks one of two layouts: a "plus" layout, used when a layout resource named
 * plus_talks_bottom exists in the app package, or a built-in audio or video layout. It then
 * renames the views to the shared iv_ai_* ids so that the base class update can find them. Later
 * calls to update and setConnected only look views up by those ids, so the renaming in the
 * constructor must happen first.
 */
package com.elleno.onetalk.view;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;

public final class WebCallNormalView extends WebCallSceneView {
    /**
     * Root of the inflated bottom bar; setConnected walks its direct children.
     */
    private View controls;
    /**
     * Optional "more" button, found only in the plus layout; it stays null otherwise.
     */
    private View more;

    public WebCallNormalView(CoreActivity main, FixCoreView core, boolean audio) {
        super(main, core);
        // getIdentifier returns 0 when no such resource exists, so a nonzero id both selects the
        // plus layout and is the layout to inflate.
        int lid = main.getResources().getIdentifier("plus_talks_bottom", "layout", main.getPackageName());
        boolean plus = lid != 0;
        LayoutInflater inflater = LayoutInflater.from(main);
        if(!plus) {
            lid = audio ? R.layout.content_talk_audio_bottom : R.layout.content_talks_video_bottom;
        }
        // Inflated without attaching, so the layout params set below decide its size and bottom
        // gravity.
        controls = inflater.inflate(lid, this, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        if(plus) {
            int hid = main.getResources().getIdentifier("plus_title_height", "dimen", main.getPackageName());
            // The height comes from a plus_title_height dimen when the app defines one; otherwise
            // it falls back to 96 scaled units.
            lp.height = hid == 0 ? core.getScaledSize(96) : main.getResources().getDimensionPixelSize(hid);
            controls.setBackgroundColor(0xFF162230);
        }
        // The plus bar spans the full width flush to the bottom; the built-in bar is inset by 30
        // scaled units at each side and 32 at the bottom.
        int margin = plus ? 0 : core.getScaledSize(30);
        lp.rightMargin = lp.leftMargin = margin;
        lp.bottomMargin = plus ? 0 : core.getScaledSize(32);
        addView(controls, lp);
        if(plus) {
            // Plus views get the same ids as the built-in ones, so the base update, icon methods
            // and click forwarding treat both layouts alike.
            renameNamed(main, "iv_mic", R.id.iv_ai_mute);
            renameNamed(main, "iv_camera", R.id.iv_ai_enable_camera);
            renameNamed(main, "ll_call_out", R.id.iv_cancel);
            more = findViewById(main.getResources().getIdentifier("ll_more", "id", main.getPackageName()));
            if(more != null) {
                more.setTag("web_call_more_button");
            }
        }
        // For a layout whose views are already renamed, these lookups find nothing and rename does
        // nothing.
        rename(R.id.iv_mute, R.id.iv_ai_mute);
        rename(R.id.iv_enable_camera, R.id.iv_ai_enable_camera);
        rename(R.id.iv_speaker, R.id.iv_ai_speaker);
        if(plus) {
            // Only the plus layout gets a call timer at the top centre; setConnected hides it
            // until the call connects.
            TextView timeView = new TextView(main);
            timeView.setId(R.id.tv_time);
            timeView.setTextColor(0xFF8A9CAF);
            timeView.setTextSize(18);
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = core.getScaledSize(18);
            addView(timeView, lp);
            // Wrapper views forward taps to the renamed icon, so a tap anywhere in the row
            // triggers the icon's own click handler.
            bindControl(main, "ll_mic", R.id.iv_ai_mute);
            bindControl(main, "ll_camera", R.id.iv_ai_enable_camera);
            bindControl(main, "ll_speaker", R.id.iv_ai_speaker);
            bindControl(main, "fl_speaker_ctrl", R.id.iv_ai_speaker);
        }
    }
    /**
     * The target view is looked up at click time rather than now, so it resolves to whichever view
     * holds the target id when the tap happens.
     */
    private void bindControl(CoreActivity main, String name, final int target) {
        View cur = findViewById(main.getResources().getIdentifier(name, "id", main.getPackageName()));
        if(cur != null) {
            cur.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(target).performClick();
                }
            });
        }
    }
    /**
     * Renames a view found by resource name, and skips names the app package does not define.
     */
    private void renameNamed(CoreActivity main, String name, int target) {
        int cur = main.getResources().getIdentifier(name, "id", main.getPackageName());
        if(cur != 0) {
            rename(cur, target);
        }
    }
    
    @Override
    public boolean hasSetup() {
        return false;
    }
    /**
     * While not connected, every bar child is made INVISIBLE except the cancel button or a group
     * containing it, so the hang-up button stays usable and the bar keeps its layout space.
     */
    public void setConnected(boolean connected) {
        View close = findViewById(R.id.iv_cancel);
        ViewGroup root = (ViewGroup) controls;
        for(int i = 0, l = root.getChildCount(); i < l; i++) {
            View child = root.getChildAt(i);
            boolean keep = child == close;
            if(!keep && child instanceof ViewGroup) {
                keep = child.findViewById(R.id.iv_cancel) != null;
            }
            // Example: with connected false, a child group wrapping iv_cancel stays visible while
            // the mic and camera groups become invisible.
            child.setVisibility(connected || keep ? View.VISIBLE : View.INVISIBLE);
        }
        if(more != null) {
            more.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        }
        // GONE rather than INVISIBLE, so the timer takes no space before the call connects.
        View time = findViewById(R.id.tv_time);
        if(time != null) {
            time.setVisibility(connected ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Prefers an app-supplied drawable with the given name and falls back to the built-in id when
     * getIdentifier returns 0.
     */
    private int resource(String name, int id) {
        int rid = getResources().getIdentifier(name, "drawable", getContext().getPackageName());
        return rid != 0 ? rid : id;
    }
    private void rename(int oid, int nid) {
        View ov = findViewById(oid);
        if(ov != null) {
            ov.setId(nid);
        }
    }
    @Override
    public int muteIcon(boolean mute) {
        return resource(mute ? "plus_talk_mic_disable" : "plus_talk_mic_enable",
               mute ? R.drawable.talk_mute_active : R.drawable.talk_mute);
    }
    @Override
    public int cameraIcon(boolean audio) {
        return resource(audio ? "plus_talk_camera_disable" : "plus_talk_camera_enable",
               audio ? R.drawable.talk_camera_disable : R.drawable.talk_camera_enable);
        
    }
    @Override
    public int speakerIcon(boolean speaker) {
        return resource(speaker ? "plus_talk_speaker" : "plus_talk_speaker_disable",
               speaker ? R.drawable.talk_speaker_active : R.drawable.talk_speaker);
    }
    @Override
    public void update(JsonModal options, boolean hasTxt, boolean mute, boolean audio, boolean speaker) {
        super.update(options, hasTxt, mute, audio, speaker);
        // Runs after super.update has set the icons' visibility, so each label copies the final
        // state of its icon.
        hideLabel(R.id.iv_ai_mute);
        hideLabel(R.id.iv_ai_speaker);
        // Labels are looked up by resource name, so a layout that lacks them is simply not
        // updated.
        label("tv_camera", audio ? "视频已关闭" : "视频已开启");
        label("tv_mic", mute ? "麦克风已关闭" : "麦克风已开启");
        label("tv_speaker", speaker ? "声音已开启" : "声音已关闭");
    }
    private void label(String name, String text) {
        View view = findViewById(getResources().getIdentifier(name, "id", getContext().getPackageName()));
        if(view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
    /**
     * Gives every TextView sibling of the icon the icon's visibility; the timer is skipped because
     * it may share the parent.
     */
    private void hideLabel(int id) {
        View view = findViewById(id);
        if(view == null || !(view.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) view.getParent();
        for(int i = 0; i < parent.getChildCount(); i ++) {
            View child = parent.getChildAt(i);
            if(!(child instanceof TextView) || child.getId() == R.id.tv_time) continue;
            child.setVisibility(view.getVisibility());
        }
    }
}
