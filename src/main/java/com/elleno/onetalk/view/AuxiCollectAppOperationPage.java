/*
 * Shows a small popup page in one of two modes, chosen by the "operation" field of the load data.
 * In "collect" mode it shows a white card with collect and launch-on-start items, placed at the
 * given left/top. Tapping an item stores a result code under the entry key and finishes. In
 * "group" mode a pushed task captures the parent activity's window, darkens it, shrinks it and
 * blurs it. initGroupAppView then posts the build of a titled, paged 3x3 app grid over that
 * background. Tapping an app stores its data and finishes. A long press, when enabled, overlays
 * the same card and sends an onCollectCallback message to the parent's active web port. Page
 * changes drive a dot indicator, and a tap on the bare background finishes the page.
 */
package com.elleno.onetalk.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.social.Setting;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

public class AuxiCollectAppOperationPage implements AuxiPort, View.OnClickListener, ViewPager.OnPageChangeListener {
    private FixCoreView coreView;
    private CoreModal core;
    private CoreActivity main;
    private String entry;
    private Setting info;
    /**
     * App list read from shared state in initGroupAppView; createGroupView, createAppPage and
     * createAppView all read it, so it must be set before createGroupView runs.
     */
    private JsonModal mGroupApps;
    private boolean mLongClick;
    /**
     * Together with hasSetup this decides which items the card shows and how tall it is: 38 scaled
     * units per item.
     */
    private boolean hasCollect;
    private boolean hasSetup;
    /**
     * Page indicator, created only when there is more than one page; while it is null,
     * updatePointerSelect does nothing.
     */
    private View mPointView;

    @Override
    public View onLoad(Object win, int width, int height, JsonModal data) {
        core = new CoreModal(win);
        main = core.getMain();
        info = main.getSetting();
        entry = data.optString("entry");
        coreView = new FixCoreView(main);
        hasCollect = data.optBoolean("hasCollect");
        hasSetup = data.optBoolean("hasSetup");
        final String type = data.optString("operation");
        if (TextUtils.equals(type, "collect")) {
            // The card is 135 scaled units wide and 38 tall per item, so it is getScaledSize(76)
            // tall when both items show.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    core.getScaledSize(135),
                    core.getScaledSize(38 * (hasCollect && hasSetup? 2 : 1)));
            lp.leftMargin = core.getScaledSize(data.optInt("left"));
            // Clamps the card inside the screen horizontally; with a 1080 screen and a 300 wide
            // card, a left of 900 becomes 780 and a negative left becomes 0.
            if (lp.leftMargin < 0) {
                lp.leftMargin = 0;
            } else if (lp.leftMargin > main.getScreenWidth() - lp.width) {
                lp.leftMargin = main.getScreenWidth() - lp.width;
            }
            lp.topMargin = core.getScaledSize(data.optInt("top"));
            // With two items the card moves up by half its height, so its vertical centre sits on
            // the given top instead of its top edge.
            if (hasCollect && hasSetup) {
                lp.topMargin -= lp.height / 2;
            }
            final boolean isCollected = data.optBoolean("isCollected");
            final boolean isSetup = data.optBoolean("isSetup");
            View view = createCollectView(isCollected, isSetup, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items carry their icon resource id as view id, so the star item yields 1 if
                    // already collected, else 0, and the launch item yields 3 if already set up,
                    // else 2.
                    main.setShared(entry, v.getId() == R.drawable.icon_star? (isCollected? 1 : 0) : (isSetup? 3 : 2));
                    main.finish();
                }
            });
            coreView.addView(view, lp);
        } else if (TextUtils.equals(type, "group")) {
            final ViewGroup par = coreView;
            final JsonModal finalData = data.clone();
            // The screenshot and blur run inside the pushed task; building the views is then
            // handed to TaskDispatcher.post by initGroupAppView.
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    Bitmap aBitmap = getScreenShot(main.parent);
                    // 25 is the largest radius ScriptIntrinsicBlur accepts.
                    aBitmap = rsBlur(main, aBitmap, 25);
                    Drawable drawable = new BitmapDrawable(aBitmap);
                    initGroupAppView(par, finalData, drawable);
                }
            });
        }
        coreView.setOnClickListener(this);
        return coreView;
    }

    /**
     * Builds one card row: a 16 unit icon followed by 15sp text. The row's id is set to the icon
     * resource id so click handlers can tell the rows apart.
     */
    private View createItemView(int id, String text, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(core.getScaledSize(12), 0, core.getScaledSize(12), 0);
        ImageView iconView = new ImageView(main);
        iconView.setImageResource(id);
        int size16 = core.getScaledSize(16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size16, size16);
        layout.addView(iconView, lp);
        TextView tvText = new TextView(main);
        tvText.setText(text);
        tvText.setTextColor(Color.parseColor("#202327"));
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = core.getScaledSize(4);
        layout.addView(tvText, lp);
        layout.setOnClickListener(listener);
        layout.setId(id);
        return layout;
    }

    private View createCollectView(boolean isCollected, boolean isSetup, View.OnClickListener listener) {
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setElevation(8f);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(core.getScaledSize(6));
        layout.setBackground(drawable);

        // Height 0 with weight 1 makes the rows split the card height equally, matching the 38
        // units per item reserved by callers.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        if (hasCollect) {
            // Labels show the opposite action to the current state, so a collected app offers
            // removal.
            View itemView = createItemView(R.drawable.icon_star, isCollected? "取消收藏" : "添加收藏", listener);
            layout.addView(itemView, lp);
        }
        if (hasSetup) {
            View itemView = createItemView(R.drawable.icon_app, isSetup? "取消启动打开" : "启动后打开", listener);
            layout.addView(itemView, lp);
        }
        return layout;
    }

    /**
     * Reads the "launch_app" string from the current user's preferences; it is true when that
     * string contains the id text anywhere, and false when nothing is stored.
     */
    private boolean isLaunchApp(String id) {
        SharedPreferences sp = main.getUserPref(info.getUid());
        String key = "launch_app";
        String val = sp.getString(key, null);
        return val != null && val.contains(id);
    }

    private void initGroupAppView(final ViewGroup par, final JsonModal data, final Drawable bgDrawable) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Returns with nothing added if the activity is finishing or the shared app list
                // is missing, so the page stays without background or content.
                if (main.isFinishing()) {
                    return;
                }
                Object appList = main.getShared(data.optString("apps_group"), true);
                if (appList == null) {
                    return;
                }
                mGroupApps = new JsonModal(appList);
                mLongClick = data.optBoolean("long_click");
                if (main.baseLayout != null) {
                    main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
                }
                // The blurred screenshot becomes the page background, and the 300 ms alpha
                // animation fades the whole page in from transparent.
                par.setBackground(bgDrawable);
                View rootView = createGroupView(data.optString("title"));
                ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(par, "alpha", 0f, 1f);
                alphaAnim.setDuration(300);
                alphaAnim.start();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                lp.gravity = Gravity.CENTER;
                // In a FrameLayout with centre gravity the bottom margin shifts the group up by 64
                // scaled units from the exact centre.
                lp.bottomMargin = core.getScaledSize(64);
                par.addView(rootView, lp);
            }
        });
    }

    private View createGroupView(String group) {
        LinearLayout rootLayout = new LinearLayout(main);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setClickable(true);
        // The panel is 80% of the screen width; on a 1080 screen that is 864, and the grid inside
        // is that minus 20 scaled units of padding on each side.
        int width = (int) (main.getScreenWidth() * 0.8);

        TextView titleText = new TextView(main);
        titleText.setGravity(Gravity.CENTER);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setShadowLayer(16f, 0f, 0f, 0xff8d9093);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
        titleText.setText(group);
        rootLayout.addView(titleText, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout pageLayout = new LinearLayout(main);
        pageLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = core.getScaledSize(20);
        // With more than 9 apps there is an indicator under the pager, so the bottom padding is
        // dropped to make room.
        int padding2 = mGroupApps.length() > 9? 0 : padding;
        pageLayout.setPadding(padding, padding, padding, padding2);
        int pageWidth = width - padding * 2;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(core.getScaledSize(32));
        drawable.setColor(Color.parseColor("#B2FFFFFF"));
        pageLayout.setBackground(drawable);

        ViewPager pager = new ViewPager(main);
        pager.addOnPageChangeListener(this);
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        int pos = 0;
        int len = mGroupApps.length();
        // 每页最多 9 个应用（3x3）
        while (len > 0) {
            adapter.addView(createAppPage(pos, pageWidth));
            pos += 9;
            len -= 9;
        }
        pager.setAdapter(adapter);
        // Three rows of pageWidth/3 with two 20 unit gaps need about pageWidth + 40; 52 leaves 12
        // units spare for the labels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, core.getScaledSize(52) + pageWidth);
        pageLayout.addView(pager, lp);

        // The indicator is configured through a JsonModal with the page count, dot colours and
        // alpha, and is built by AuxiSlideView at pageWidth by 8 units.
        if (adapter.getCount() > 1) {
            JsonModal indicatedData = new JsonModal(false);
            indicatedData.put("count", adapter.getCount());
            indicatedData.put("normalColor", 0x20202327);
            indicatedData.put("selectColor", 0xffffffff);
            indicatedData.put("alpha", 1.0f);
            int height = core.getScaledSize(8);
            mPointView = new AuxiSlideView().onLoad(coreView, pageWidth, height, indicatedData);
            lp = new LinearLayout.LayoutParams(pageWidth, height);
            lp.topMargin = core.getScaledSize(8);
            pageLayout.addView(mPointView, lp);
        }

        // The panel is as tall as it is wide plus 40 units; it gets 20 more when the indicator was
        // added as a second child.
        lp = new LinearLayout.LayoutParams(width, width + core.getScaledSize(40));
        if (pageLayout.getChildCount() > 1) {
            lp.height += core.getScaledSize(20);
        }
        lp.topMargin = core.getScaledSize(64);
        rootLayout.addView(pageLayout, lp);
        return rootLayout;
    }

    /**
     * Places up to 9 cells at absolute offsets in a FrameLayout. Each cell is pageWidth/3 square.
     * With pageWidth 600 and gap g, the cell in row 1, column 2 sits at left 400 and top 200+g.
     * The break only leaves the inner loop, but later rows also add nothing, since pos stays at or
     * past the list length.
     */
    private View createAppPage(int startPos, int pageWidth) {
        FrameLayout pageLayout = new FrameLayout(main);
        int pos = startPos;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (pos < mGroupApps.length()) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pageWidth / 3, pageWidth / 3);
                    lp.leftMargin = j * lp.width;
                    lp.topMargin = i * (lp.height + core.getScaledSize(20));
                    View view = createAppView(pos++);
                    pageLayout.addView(view, lp);
                } else {
                    break;
                }
            }
        }
        return pageLayout;
    }

    private View createAppView(int pos) {
        final JsonModal data = mGroupApps.optModal(pos);
        LinearLayout rootLayout = new LinearLayout(main);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        int size = core.getScaledSize(60);
        ImageView iconView = new ImageView(main);
        // The icon is fetched from the CDN by app id, with the app drawable shown while loading
        // and on error. It is centre-cropped first, so the rounding transform receives an image
        // already at the target size.
        Glide.with(main).load(String.format("%s/imgs/avatar/m/%s.png",
                info.getCdnUrl(), data.optString("id")))
                .placeholder(R.drawable.app).error(R.drawable.app).dontAnimate()
                .transform(new CenterCrop(main), new GlideRoundTransform(main)).into(iconView);
        rootLayout.addView(iconView, new LinearLayout.LayoutParams(size, size));
        TextView titleText = new TextView(main);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        titleText.setTextColor(Color.parseColor("#202327"));
        titleText.setText(data.optString("title"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.topMargin = core.getScaledSize(8);
        rootLayout.addView(titleText, lp);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap hands the whole app entry back as a string under the entry key and
                // closes the page.
                main.setShared(entry, data.toGeneric().toString());
                main.finish();
            }
        });
        // The long-press menu exists only when the load data asked for it and at least one card
        // item would be shown.
        if (mLongClick && (hasCollect || hasSetup)) {
            rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View clickView) {
                    // The pressed cell gets a grey rounded highlight that stays until the card or
                    // the overlay is tapped.
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setCornerRadius(core.getScaledSize(6));
                    drawable.setColor(Color.parseColor("#D2D5D9"));
                    clickView.setBackground(drawable);
                    final FrameLayout layout = new FrameLayout(main);
                    layout.setBackgroundColor(0x00000000);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            core.getScaledSize(135),
                            core.getScaledSize(38 * (hasCollect && hasSetup? 2 : 1))
                    );
                    int[] ltwh = new int[2];
                    clickView.getLocationInWindow(ltwh);
                    // Centres the card horizontally over the cell: cell x 100, card 300 and cell
                    // 200 give left 50. The top places the card above the cell, less the tint
                    // height, and raises it by half again when both items show.
                    lp.leftMargin = ltwh[0] - (lp.width - clickView.getMeasuredWidth()) / 2;
                    lp.topMargin = ltwh[1] - lp.height - main.getTintHeight();
                    if (hasCollect && hasSetup) {
                        lp.topMargin -= lp.height / 2;
                    }
                    // Launch state is re-read from preferences on each long press, while collect
                    // state comes from the entry's own isCollected flag.
                    View view = createCollectView(data.optBoolean("isCollected"), hasSetup && isLaunchApp(data.optString("id")), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickView != null) {
                                clickView.setBackgroundColor(0x0);
                            }
                            ViewGroup par = (ViewGroup)layout.getParent();
                            if (par != null) {
                                par.removeView(layout);
                            }
                            // The code is computed from the state before the change, using the
                            // same 0 to 3 mapping as collect mode. Only isCollected is flipped
                            // locally, so the next long press shows the new label. Unlike a tap,
                            // this path keeps the page open.
                            boolean isCollected = data.optBoolean("isCollected");
                            boolean isLaunchApp = isLaunchApp(data.optString("id"));
                            if (v.getId() == R.drawable.icon_star) {
                                data.put("isCollected", !isCollected);
                            }
                            String key = String.format("onCollectCallback(%d, '%s')", v.getId() == R.drawable.icon_star? (isCollected? 1 : 0) : (isLaunchApp? 3 : 2), data.optString("id"));
                            // The message goes to the web port of the parent activity's active
                            // layer and is dropped if there is none.
                            WebCoreView webPort = main.parent.baseLayout.getWebPort(main.parent.activeLayer);
                            if (webPort != null) {
                                webPort.onMessage(webPort, key, null);
                            }
                        }
                    });
                    layout.addView(view, lp);
                    // Tapping the transparent overlay outside the card dismisses it and clears the
                    // cell highlight.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickView != null) {
                                clickView.setBackgroundColor(0x0);
                            }
                            ViewGroup par = (ViewGroup)v.getParent();
                            if (par != null) {
                                par.removeView(v);
                            }
                        }
                    });
                    main.baseLayout.putView(layout, null);
                    // Returning true consumes the long press, so the plain tap listener does not
                    // also fire.
                    return true;
                }
            });
        }
        return rootLayout;
    }

    /**
     * Reached only by taps on the page background, because child views with their own listeners or
     * marked clickable take their taps first.
     */
    @Override
    public void onClick(View v) {
        main.finish();
    }

    private void updatePointerSelect(final int pos) {
        if (mPointView == null) {
            return;
        }
        // Sends the selected page index as a string message to the indicator.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                ((AuxiPost)mPointView).onMessage(mPointView, String.valueOf(pos), null);
            }
        });
    }

    private Bitmap getScreenShot(CoreActivity aContext) {
        View decorView = aContext.getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap bm = decorView.getDrawingCache();
        // Draws the window at a quarter size, so a 1080x1920 capture becomes 270x480, which
        // shrinks the work for the blur that follows.
        int scale = 4;
        int width = (int) (bm.getWidth() / (float) scale);
        int height = (int) (bm.getHeight() / (float) scale);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1 / (float) scale, 1 / (float) scale);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //压暗原图
        ColorMatrixColorFilter grayFilter = new ColorMatrixColorFilter(new float[]{
                1, 0, 0, 0, -75,
                0, 1, 0, 0, -75,
                0, 0, 1, 0, -75,
                0, 0, 0, 1, 0});
        paint.setColorFilter(grayFilter);
        canvas.drawBitmap(bm, 0, 0, paint);
        // The drawing cache is released once the reduced copy is drawn, because only the copy is
        // returned.
        decorView.destroyDrawingCache();
        return bitmap;
    }

    /**
     * Blurs a mutable copy of the bitmap in place and returns the copy; the RenderScript context
     * is destroyed before returning. The radius must be above 0 and at most 25.
     */
    private Bitmap rsBlur(Context ctx,Bitmap bitmap, int radius){
        Bitmap overlay = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(bitmap, 0, 0, null);
        RenderScript renderScript = RenderScript.create(ctx);
        Allocation overlayAlloc = Allocation.createFromBitmap(renderScript, overlay);
        Allocation outAlloc = Allocation.createTyped(renderScript, overlayAlloc.getType());
        // U8_4 matches the ARGB_8888 layout of the bitmaps produced by getScreenShot.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(overlayAlloc);
        blur.setRadius(radius);
        blur.forEach(outAlloc);
        outAlloc.copyTo(overlay);
        renderScript.destroy();
        return overlay;
    }

    @Override
    public void onPageSelected(int i) {
        updatePointerSelect(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {}

    @Override
    public void onPageScrolled(int i, float v, int i1) {}

    /**
     * Rounds the corners of a loaded icon; the radius is given in units scaled by core and is 8 by
     * default.
     */
    private class GlideRoundTransform extends BitmapTransformation {
        private float radius = 0f;

        public GlideRoundTransform(Context context) {
            this(context, 8);
        }

        public GlideRoundTransform(Context context, int dp) {
            super(context);
            radius = core.getScaledSize(dp);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return roundCrop(pool, toTransform);
        }

        /**
         * Reuses a pooled bitmap of the source size when Glide has one, otherwise allocates one.
         * It paints the source through a clamped shader into a rounded rectangle, so the pixels
         * outside the corners are not drawn.
         */
        private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) return null;
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }
        @Override
        public String getId() {
            return getClass().getName() + Math.round(radius);
        }
    }
}
