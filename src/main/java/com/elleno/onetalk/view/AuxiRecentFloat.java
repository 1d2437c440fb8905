/*
 * Builds a floating column of two round buttons over a web page. The lower edit button opens a
 * recent-items page on tap, and a long press expands the menu to reveal the hidden meeting button
 * above it. expand and collapse share state through the edit button's tag and, when the first web
 * port sits in a WebRootWrap, through a shadow overlay with id 10 inserted at index 1 of that
 * wrapper; both also notify page JavaScript with onExpand or onCollapse. Menu actions collapse the
 * menu first, then open a page or a live-creation task through AjwxUtil.runAjwxTask.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebRootWrap;

public class AuxiRecentFloat implements AuxiPort, AuxiPost,
        View.OnClickListener, View.OnLongClickListener {
    /**
     * Handle wrapper kept so later clicks can reach the main activity, the base web port and the
     * parent.
     */
    private AuxiModal modal;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        CoreActivity main = this.modal.getMain();
        int size = main.getResources().getDimensionPixelOffset(R.dimen.title_height);
        int padding = (int)(CoreActivity.DEVICE_DENSITY * 8);

        AuxiLinear group = new AuxiLinear(main);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setAgency(this);

        FrameLayout button = new FrameLayout(main);
        Drawable cycle = main.getResDrawable(R.drawable.round_float_button_bg);
        // mutate gives this button its own drawable state, so setting it white does not recolor
        // other users of the same resource drawable.
        cycle.mutate();
        ((GradientDrawable)cycle).setColor(Color.WHITE);
        AppUtil.setBackgroundDrawable(button, cycle);
        // Ids 1, 2 and 10 are plain integers that onClick switches on.
        button.setId(2);
        button.setOnClickListener(this);
        // The meeting button stays invisible until expand shows it.
        button.setVisibility(View.INVISIBLE);

        ImageView icon = new ImageView(button.getContext());
        icon.setImageResource(R.drawable.navi_meeting);
        int sizeWH = this.getCore().getScaledSize(36);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                sizeWH, sizeWH, Gravity.CENTER);
        button.addView(icon, params);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(size, size);
        params3.bottomMargin = padding;
        group.addView(button, params3);

        // Color 0 leaves the resource drawable as loaded, neither mutated nor tinted.
        ImageView edit = AuxiRecentFloat.loadImage(main, 0);
        edit.setImageResource(R.drawable.home_edit1);
        edit.setId(1);
        edit.setOnClickListener(this);
        edit.setOnLongClickListener(this);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(size, size);
        group.addView(edit, params4);
        return group;
    }

    /**
     * Opens AuxiLiveNewPage in TaskActivity; liveFlag is 2 for a meeting and 1 for a live
     * broadcast, and the title text follows the same choice.
     */
    private void createLive(boolean meeting) {
        JsonModal param = new JsonModal(false);
        param.put("key", AuxiLiveNewPage.class.getSimpleName());
        param.put("intent", "TaskActivity");
        param.put("post_data", "onClickHead(2)");
        param.push("extra", false);
        param.push("head", false);
        // This key and the text go inside the head level opened by push, so the outer key is not
        // replaced; the two pop calls then close head and extra.
        param.put("key", "AuxiTitleBarT1");
        param.put("text", String.format("创建%s", meeting ? "会议": "直播"));
        param.pop();
        param.put("entry", "recent_changed");
        param.put("liveFlag", meeting ? 2 : 1);
        param.pop();
        AjwxUtil.runAjwxTask(this.modal.getParent(), "open", param, null);
    }

    @Override
    public void onClick(View who) {
        switch (who.getId()) {
            case 1:
                // A tag means the menu is expanded, so it is collapsed before the page opens; a
                // tap on a collapsed menu just opens the page.
                if (who.getTag() != null) {
                    ViewGroup group = (ViewGroup) who.getParent();
                    this.collapse(group);
                }
                this.open(AuxiRecentT1Page.class);
                break;
            case 2: {
                ViewGroup group = (ViewGroup) who.getParent();
                this.collapse(group);
                this.createLive(true);
                break;
            }
            case 3: {
                ViewGroup group = (ViewGroup) who.getParent();
                this.collapse(group);
                this.open(AuxiRecentT3Page.class);
                break;
            }
            case 4: {
                ViewGroup group = (ViewGroup) who.getParent();
                this.collapse(group);
                this.createLive(false);
                break;
            }
            // The tapped overlay sits in the wrapper at index 1, so the float column is expected
            // at index 2, right after it.
            case 10: {
                ViewGroup group = (ViewGroup) who.getParent();
                this.collapse((ViewGroup) group.getChildAt(2));
                break;
            }
        }
    }

    @Override
    public boolean onLongClick(View who) {
        if (who.getTag() != null) {
            ViewGroup group = (ViewGroup) who.getParent();
            this.collapse(group);
        } else {
            ViewGroup group = (ViewGroup) who.getParent();
            this.expand(group);
        }
        // Returning true consumes the long press, so the tap handler does not also run.
        return true;
    }

    private WebCoreView getCore() {
        return this.modal.getBase().getWebPort(0);
    }

    private void expand(ViewGroup ll) {
        // A tag of true marks the expanded state that onClick and onLongClick read.
        ll.getChildAt(1).setTag(true);
        ll.getChildAt(0).setVisibility(View.VISIBLE);
        ((ImageView)ll.getChildAt(1)).setImageResource(R.drawable.navi_task);
        if (this.getCore() != null) {
            ViewGroup parent = (ViewGroup) this.getCore().getParent();
            // Outside a WebRootWrap, the buttons still change, but no overlay is added and the
            // page is not told.
            if (!(parent instanceof WebRootWrap)) {
                return;
            }
            // Shadow overlay that collapses the menu when tapped
            View v = new View(this.modal.getMain());
            v.setId(10);
            v.setBackgroundColor(this.modal.getMain().getResColor(R.color.alert_shadow));
            v.setOnClickListener(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Index 1 places the overlay right after the wrapper's first child, so it is drawn
            // above that child and below any later ones.
            parent.addView(v, 1, params);
            this.getCore().evalJavascript("onExpand()");
        }
    }
    private void collapse(ViewGroup ll) {
        ll.getChildAt(1).setTag(null);
        ll.getChildAt(0).setVisibility(View.INVISIBLE);
        ((ImageView)ll.getChildAt(1)).setImageResource(R.drawable.home_edit1);
        if (this.getCore() != null) {
            ViewGroup parent = (ViewGroup) this.getCore().getParent();
            if (!(parent instanceof WebRootWrap)) {
                return;
            }
            View v = parent.getChildAt(1);
            // Only a view with id 10 is removed, so collapsing a menu that was never expanded
            // leaves the wrapper untouched.
            if (v != null && v.getId() == 10) {
                parent.removeViewAt(1);
            }
            this.getCore().evalJavascript("onCollapse()");
        }
    }
    /**
     * Opens a page in TransparentActivity with fade transitions and resize-on-keyboard, reporting
     * back under recent_changed.
     */
    private void open(Class<?> clazz) {
        JsonModal param = new JsonModal(false);
        param.put("key", clazz.getSimpleName());
        param.put("intent", "TransparentActivity");
        param.put("post_data", "onClickHead(2)");
        param.put("fadeIn", true);
        param.put("fadeOut", true);
        param.push("extra", false);
        param.put("softInput", WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        param.put("entry", "recent_changed");
        param.pop();
        AjwxUtil.runAjwxTask(this.modal.getParent(), "open", param, null);
    }

    private static ImageView loadImage(CoreActivity main, int color) {
        Drawable drawable = main.getResDrawable(R.drawable.round_float_button_bg);
        if (color != 0 && drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).mutate();
            ((GradientDrawable)drawable).setColor(color);
        }
        ImageView button = new ImageView(main);
        AppUtil.setBackgroundDrawable(button, drawable);
        return button;
    }

    @Override
    public void onMessage(View root, String data, String target) {
        // Any message collapses the menu, treating root as the column built in onLoad.
        ViewGroup parent = (ViewGroup) root;
        this.collapse(parent);
    }
}
