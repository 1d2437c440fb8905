/*
 * Builds a bottom-anchored mini app panel: a title bar with rounded top corners and a close
 * button, a divider, then a web view whose height is kept in mLastHeight. Dragging the title bar
 * resizes the web view within a clamped range, and the new height is kept when the finger lifts.
 * An orientation listener snaps the device angle to four orientations and, when switching between
 * portrait and landscape, swaps the web view height with the one held for the other axis. onLoad
 * must run first because it sets main, extra and appView, which every other method uses. destroy
 * hands the last height and entry to setFreePost and stops the listener.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PressTextView;
import com.elleno.view.WebCoreMock;

/** 小应用页面 */
public class AuxiLiteAppPage implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener, View.OnTouchListener {
    private CoreActivity main;
    private JsonModal extra;
    private View appView;
    /**
     * Current web view height in pixels; it changes only in onLoad and at the end of a drag, so
     * each drag is measured from the height the drag started at.
     */
    private int mLastHeight;
    private String entry;
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal args) {
        main = new CoreModal(handle).getMain();
        entry = String.valueOf(args.remove("entry"));
        String title = String.valueOf(args.remove("text"));
        if (args.asModal("extras") != null) {
            // optInt falls back to 0 when no height is stored, and 0 selects the default sizing
            // below.
            mLastHeight = args.optInt("height", 0);
            args.pop();
        }
        if (mLastHeight == 0) {
            if (TextUtils.equals(entry, "close_drawpad")) {
                // Defaults are a fraction of the screen height; on a 2000 px screen this gives
                // 1400 px here, or 1800 px for any other entry.
                mLastHeight = (int)(main.getScreenHeight() * 0.7);
            } else {
                mLastHeight = (int)(main.getScreenHeight() * 0.9);
            }
        }

        AuxiLinear result = new AuxiLinear(main);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setGravity(Gravity.BOTTOM);
        if (entry != null) result.setTag(entry);
        FrameLayout title_box = new FrameLayout(result.getContext());
        int bg_radius = WebCoreMock.getGlobalSize(5);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(0xFFFFFFFF);
        // Radii come in top-left, top-right, bottom-right, bottom-left pairs, so only the top two
        // corners are rounded.
        gd.setCornerRadii(new float[]{bg_radius, bg_radius, bg_radius, bg_radius, 0, 0, 0, 0,});
        title_box.setBackground(gd);
        title_box.setClickable(true);
        title_box.setFocusableInTouchMode(true);
        title_box.setFocusable(true);
        title_box.setOnTouchListener(this);
        TextView title_v = new TextView(title_box.getContext());
        title_v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        title_box.addView(title_v, lp);
        // set after adding so the title has layout params for its margins
        setText(title_v, title);
        PressTextView close_v = new PressTextView(title_box.getContext());
        close_v.setGravity(Gravity.CENTER);
        close_v.setPadding(WebCoreMock.getGlobalSize(10), 0, WebCoreMock.getGlobalSize(10), 0);
        close_v.setText("关闭");
        close_v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        close_v.setOnClickListener(this);
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        title_box.addView(close_v, lp);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height));
        result.addView(title_box, lp2);
        View divider = new View(title_box.getContext());
        divider.setBackgroundColor(main.getResources().getColor(R.color.page_content_divider));
        lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.page_content_divider_height));
        result.addView(divider, lp2);

        // The web view's configuration is a copy of the remaining args plus the quickClass,
        // hasQuick and x5 keys; later checks for extras and useTitle read this copy.
        extra = args.clone();
        extra.put("quickClass", AuxiThirdView.class.getSimpleName());
        extra.put("hasQuick", false);
        extra.put("x5", args.remove("link"));
        X5WebView ff = new X5WebView();
        appView = ff.onLoad(main.baseLayout, 0, 0, extra);
        if (appView.getId() == 1) {
            appView.setBackgroundColor(Color.WHITE);
            appView.setClickable(true);
        } else {
            appView.setId(appView.hashCode());
        }
        // The web view is the only child sized from mLastHeight; the title bar and divider use
        // fixed resource heights, which the resize limits subtract.
        lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLastHeight);
        result.addView(appView, lp2);

        // Window styling and the orientation listener are set up only after the panel is built,
        // because adjustScreen reads appView's layout params.
        setStyle(main);
        startOrientation();
        result.setAgency(this);
        return result;
    }
    private OrientationEventListener mOrientation;
    private void startOrientation() {
        // mLastDirection starts at -1, so this first sync only records the orientation; the resize
        // in adjustScreen needs a previous direction of at least 0.
        int p = main.parent.getRequestedOrientation();
        if (p != mLastDirection) {
            adjustScreen(p);
        }
        if (mOrientation == null) {
            mOrientation = new OrientationEventListener(main, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (main != null && !main.isFinishing()) {
                        // A value of 0 or less, including the listener's unknown reading of -1, is
                        // ignored.
                        if (orientation > 0) {
                            int direction = mLastDirection;
                            // Only angles within 5 degrees of 0, 90, 180 or 270 pick a new
                            // direction; for example 92 maps to reverse landscape, while 45 keeps
                            // mLastDirection, so adjustScreen does nothing.
                            if (orientation > (360 - 5) || orientation < 5) {
                                direction = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            } else if (orientation > 90 - 5 && orientation < 90 + 5) {
                                direction = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            } else if (orientation > 180 - 5 && orientation < 180 + 5) {
                                direction = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            } else if (orientation > 270 - 5 && orientation < 270 + 5) {
                                direction = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            }
                            adjustScreen(direction);
                        }
                    }
                }
            };
        }
        mOrientation.enable();
    }

    private void adjustScreen(int value) {
        if (value != mLastDirection) {
            // The platform constants for portrait and reverse portrait (1 and 9) are odd and those
            // for landscape and reverse landscape (0 and 8) are even, so differing parity means
            // the axis changed; landscape to reverse landscape does not resize.
            if (main.getRequestedOrientation() != value && mLastDirection >= 0 && value % 2 != mLastDirection % 2) { //旋转角度时，计算窗口大小
                //调整小应用窗口大小
                int LOW = WebCoreMock.getGlobalSize(350), HIGH;
                int navHeight = 0;
                if (main.baseLayout != null && main.baseLayout.getTintManager() != null &&
                        main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                    navHeight = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
                }
                // HIGH is measured from the screen width, less the navigation bar, title and
                // divider heights; if that is below the 350 dp floor, LOW drops to HIGH so the
                // range is never inverted.
                HIGH = main.getScreenWidth() - navHeight - main.getResDimensionPixelSize(R.dimen.title_height)
                        - main.getResDimensionPixelSize(R.dimen.page_content_divider_height);
                if (LOW > HIGH) LOW = HIGH;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) appView.getLayoutParams();
                // Heights are swapped: the axis being left stores its height, and the other axis's
                // stored height is restored. The first swap restores 0, which is clamped up to
                // LOW; for example, a 1200 px portrait height is stored while landscape starts at
                // LOW.
                int tmp = lp.height;
                lp.height = mLastOrientationHeight;
                mLastOrientationHeight = tmp;
                if (lp.height < LOW) {
                    lp.height = LOW;
                } else if (lp.height > HIGH) {
                    lp.height = HIGH;
                }
                appView.setLayoutParams(lp);
            }
            main.setRequestedOrientation(value);
            mLastDirection = value;
        }
    }
    private int mLastDirection = -1;
    private int mLastOrientationHeight;

    private void setStyle(CoreActivity core) {
        // A transparent window background and the fullscreen flag let the area above the panel
        // show what lies beneath; clicks on baseLayout go to onClick so a tap outside the panel
        // can close it.
        core.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lps = core.getWindow().getAttributes();
        lps.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        core.getWindow().setAttributes(lps);

        core.baseLayout.setTintEnabled(false);
        core.getIntent().putExtra("extra_tint", false);
        core.baseLayout.setLayoutParams(core.getFitsLayoutParams());
        core.baseLayout.setOnClickListener(this);
    }

    private void setText(TextView title_v, String value) {
        title_v.setText(value);
        if (title_v.getEllipsize() != TextUtils.TruncateAt.END) {
            // Titles longer than 15 characters get side margins equal to the title height, so they
            // stay clear of the close button, and are ellipsized on one line. The ellipsize check
            // stops the margins being set again on later calls.
            if (value.length() > 15) {
                ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) title_v.getLayoutParams();
                lp2.leftMargin = title_v.getResources().getDimensionPixelSize(R.dimen.title_height);
                lp2.rightMargin = lp2.leftMargin;
                title_v.setSingleLine();
                title_v.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    /**
     * Set once the finger has moved more than 24 px vertically since ACTION_DOWN; until then a
     * move does not resize.
     */
    private boolean isMv;
    private float ry;
    @Override
    public void onClick(View v) {
        // With extras present, only clicks from a TextView ask for confirmation, and any other
        // click is ignored; without extras, any click finishes at once.
        if (extra.exist("extras")) {
            if (v instanceof TextView) {
                AssistUtil.buildDialog(main).setMessage("确定关闭应用？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                main.finish();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        } else {
            main.finish();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                isMv = false;
                ry = event.getRawY();
            } break;
            case MotionEvent.ACTION_MOVE: {
                if (isMv) {
                    int LOW = WebCoreMock.getGlobalSize(350), HIGH;
                    HIGH = main.getScreenHeight() - main.getResDimensionPixelSize(R.dimen.title_height)
                            - main.getResDimensionPixelSize(R.dimen.page_content_divider_height);
                    if (LOW > HIGH) LOW = HIGH;

                    // Dragging down gives a positive offset and shrinks the panel. For example,
                    // mLastHeight 1000 and a 200 px upward drag give 1200, clamped to HIGH, which
                    // here comes from the screen height.
                    int offY = (int) (event.getRawY() - ry);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) appView.getLayoutParams();
                    lp.height = mLastHeight - offY;
                    if (lp.height < LOW) {
                        lp.height = LOW;
                    } else if (lp.height > HIGH) {
                        lp.height = HIGH;
                    }
                    appView.setLayoutParams(lp);
                } else {
                    isMv = Math.abs(event.getRawY() - ry) > 24;
                }
            } break;
            case MotionEvent.ACTION_UP: {
                if (isMv) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) appView.getLayoutParams();
                    mLastHeight = lp.height;
                }
            } break;
        }
        // Returning false leaves the event to the title box's own click and focus handling.
        return false;
    }

    @Override
    public void onMessage(View layout, String data, String target) {
        // Only messages without a target retitle the panel, and only when useTitle is not set;
        // child 0 of the layout is the title box, and its child 0 is the title text, as onLoad
        // adds them.
        if (target != null || extra.optBoolean("useTitle")) return;
        ViewGroup vg = (ViewGroup) ((ViewGroup) layout).getChildAt(0);
        TextView title_v = (TextView) vg.getChildAt(0);
        setText(title_v, data);
    }

    @Override
    public void destroy() {
        // Without an entry nothing is passed on; with extras, mLastHeight is stored as height in
        // extra and the serialized result goes to setFreePost, so a later onLoad can read it from
        // the same extras and height keys. Otherwise, extras stays null.
        if (entry != null) {
            String extras = null;
            if (extra != null) {
                JsonModal tmp = extra.asModal("extras");
                if (tmp != null) {
                    extra.put("height", mLastHeight);
                    extras = extra.toGeneric().toString();
                    extra.pop();
                }
            }
            main.setFreePost(true, extras, entry);
        }
        if (mOrientation != null) {
            mOrientation.disable(); mOrientation = null;
        }
    }
}
