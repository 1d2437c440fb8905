/*
 * Builds an activity screen from the JSON in the intent's "extra_data" extra. onRender reads that
 * JSON, may set the soft input mode, and lays out an optional head toolbar and foot tab bar that
 * shrink one shared full-screen params object. It then places either a quick web view (when "url"
 * is set) or one keyed auxiliary view. createQuick builds the quick view and can load subclasses,
 * renderers and data adapters by reflection. The view then goes straight into the layout, through
 * a custom QuickRender, or into a WebRootWrap with extra positioned views. Keys are read after
 * asModal or ofModal and are followed by pop, so every read depends on where the modal currently
 * points.
 */
package com.elleno.view;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.lang.reflect.Method;

public class WebQuickRender implements BaseRender {

    /**
     * Default head and foot height, passed through WebCoreMock.getGlobalSize when the JSON gives
     * no "height".
     */
    private static final int DIP_TOOL_HEIGHT = 48;

    /**
     * Loads the named class, creates it with its no-argument constructor, and calls its
     * createWebCoreData(WebCoreView) with the quick view. Any failure, such as a null or missing
     * name, a missing method or a wrong return type, is logged and gives null.
     */
    public static WebCoreData createQuickAdapter(String adapter, WebQuickView main) {
        try {
            Class clz = Class.forName(adapter);
            Object obj = clz.newInstance();
            Method mtd = clz.getDeclaredMethod("createWebCoreData", WebCoreView.class);
            return (WebCoreData) mtd.invoke(obj, main);
        } catch (Exception e) {
            Logger.t("WebQuickRender", "quick adapter error", e);
        }
        return null;
    }

    /**
     * Only a failed lookup is caught, logged and turned into null. Because of erasure, the cast
     * itself checks nothing at runtime.
     */
    public static Class<WebQuickView> createQuickClass(String quick) {
        try {
            return (Class<WebQuickView>) Class.forName(quick);
        } catch (Exception e) {
            Logger.t("WebQuickRender", "quick class error", e);
        }
        return null;
    }

    /**
     * An instance that is not a QuickRender throws ClassCastException, which is caught and gives
     * null.
     */
    public static QuickRender createQuickRender(String render) {
        try {
            Class clz = Class.forName(render);
            Object obj = clz.newInstance();
            return (QuickRender) obj;
        } catch (Exception e) {
            Logger.t("WebQuickRender", "quick render error", e);
        }
        return null;
    }

    public static WebQuickView createQuick(CoreActivity main, JsonModal extra, String url) {
        // trimFlag defaults to 0 and is passed to WebCoreMock.trim along with the chosen class.
        int trim = extra.optInt("trimFlag");
        Class<WebQuickView> quickClass = null;

        // The class name is prefixed with CoreActivity.VIEW_PREFIX. If it is missing or fails to
        // load, WebQuickView is used.
        if (extra.exist("quickClass")) {
            String quick = CoreActivity.VIEW_PREFIX + "." + extra.getString("quickClass");
            quickClass = createQuickClass(quick);
        }
        if (quickClass == null) {
            quickClass = WebQuickView.class;
        }
        final WebQuickView quickView = WebCoreMock.trim(main, quickClass, trim);
        quickView.setHomeUrl(url);
        quickView.setStrictMode(extra.optBoolean("strictMode"));

        int imeAction = extra.optInt("imeAction");
        // An imeAction of 0 leaves the view's default unchanged.
        if (imeAction != 0) {
            quickView.setImeAction(imeAction);
        }
        // -1 means leave the long-click flag unchanged, so 0 still counts as an explicit value.
        int longClick = extra.optInt("longClickFlag", -1);
        if (longClick != -1) {
            quickView.setLongClickFlag(longClick);
        }
        quickView.setBlockImage(extra.optInt("blockImage"));
        String init = extra.optString("initialScript");
        quickView.setInitialScript(init);

        // The progress view is attached to the top layer now only if a top parent exists.
        // Otherwise WebQuickView.onStarted attaches it later.
        if (extra.optBoolean("progress")) {
            int textSize = WebCoreMock.getGlobalSize(25);
            int roundRadius = WebCoreMock.getGlobalSize(50);
            int roundWidth = WebCoreMock.getGlobalSize(5);

            ProgressView rectView = new ProgressView(main);
            rectView.setTextSize(textSize);
            rectView.setRoundRadius(roundRadius);
            rectView.setRoundWidth(roundWidth);
            quickView.setProgView(rectView);

            BaseLayout baseLayout = main.getBaseLayout();
            if (baseLayout.getTopParent() != null) {
                FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
                baseLayout.addTopView(rectView, prm);
            }
        }
        WebCoreData coreData = null;
        // Strict mode skips adapters. An adapter named WebCoreData itself is not loaded, so
        // coreData stays null. If the "web_data_type" extra is absent, the lookup fails and is
        // logged.
        if (!quickView.isStrictMode()) {
            String adapter = main.getIntent().getStringExtra("web_data_type");
            if (!WebCoreData.class.getName().equals(adapter)) {
                coreData = createQuickAdapter(adapter, quickView);
            }
        }
        // Scrolling and quick gestures are on unless the JSON turns them off.
        boolean hasScroll = extra.optBoolean("hasScroll", true);
        boolean hasQuick = extra.optBoolean("hasQuick", true);
        quickView.onLoad(null, false, hasScroll, hasQuick, null, null, coreData, extra);

        return quickView;
    }

    /**
     * Uses the measured width once the layout has one, otherwise the activity's fit width.
     * layoutParams is not used.
     */
    private int getLayoutWidth(BaseLayout layout, RelativeLayout.LayoutParams layoutParams) {
        int canWidth = layout.getWidth();
        if (canWidth > 0) return canWidth;

        return layout.main.getFitsWidth();
    }

    /**
     * Before layout, the fit height minus the head and foot margins is used. Example: fit 1920,
     * top 144, bottom 144 gives 1632.
     */
    private int getLayoutHeight(BaseLayout layout, RelativeLayout.LayoutParams layoutParams) {
        int canHeight = layout.getHeight();
        if (canHeight > 0) return canHeight;

        return layout.main.getFitsHeight() - layoutParams.topMargin - layoutParams.bottomMargin;
    }

    private void renderWrap(BaseLayout layout, RelativeLayout.LayoutParams layoutParams, JsonModal extra, WebQuickView quickView) {
        WebRootWrap rootWrap = new WebRootWrap(layout.main);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // These margins inset the quick view inside the root wrap, separately from the positioned
        // views added below.
        rootParams.topMargin = WebCoreMock.getGlobalSize(extra.optInt("topMargin"));
        rootParams.bottomMargin = WebCoreMock.getGlobalSize(extra.optInt("bottomMargin"));
        rootParams.leftMargin = WebCoreMock.getGlobalSize(extra.optInt("leftMargin"));
        rootParams.rightMargin = WebCoreMock.getGlobalSize(extra.optInt("rightMargin"));
        rootWrap.setRootView(quickView, rootParams);

        int count = 1;
        // When a "list" is present, count becomes its length and the cursor enters element 0. Each
        // later pass pops back to the list and enters the next element. Without a list, the "wrap"
        // object is the only entry.
        if (extra.asModal("list") != null) {
            count = extra.length();
            extra.ofModal(0);
        }
        String key;
        for (int idx = 0; idx < count; idx++) {
            if (idx > 0) {
                extra.pop();
                extra.ofModal(idx);
            }
            key = extra.optString("key");
            // Entries without a key are skipped, and so are keys whose getView returns null.
            if (key == null) {
                continue;
            }
            int left = WebCoreMock.getGlobalSize(extra.optInt("left"), layout.getWidth(), false);
            int top = WebCoreMock.getGlobalSize(extra.optInt("top"), layout.getHeight(), false);
            int width = WebCoreMock.getGlobalSizeIfPositive(extra.optInt("width", -1));
            int height = WebCoreMock.getGlobalSizeIfPositive(extra.optInt("height", -1));
            int index = extra.optInt("zIndex", -1);

            // A negative width or height fills the rest of the layout from the offset. Example:
            // layout width 1080 and left 100 give lw 980.
            int lw = (width < 0) ? (getLayoutWidth(layout, layoutParams) - left) : width;
            int lh = (height < 0) ? (getLayoutHeight(layout, layoutParams) - top) : height;
            View view = layout.main.getView(key, null, lw, lh, extra);
            if (view == null) {
                continue;
            }
            FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(width, height);
            prm.leftMargin = left;
            prm.topMargin = top;
            prm.gravity = Gravity.LEFT | Gravity.TOP;

            // A negative left anchors the view from the right edge. Example: width 200 and left
            // -250 give rightMargin 50, so the view spans W-250 to W-50. With no positive width,
            // the layout width is added to the left margin instead.
            if (left < 0) {
                if (width > 0) {
                    prm.gravity &= ~Gravity.LEFT;
                    prm.gravity |= Gravity.RIGHT;
                    prm.leftMargin = 0;
                    prm.rightMargin = - width - left;
                } else {
                    prm.leftMargin += getLayoutWidth(layout, layoutParams);
                }
            }
            // Same rule on the vertical axis: a negative top anchors the view to the bottom edge
            // when the height is positive.
            if (top < 0) {
                if (height > 0) {
                    prm.gravity &= ~Gravity.TOP;
                    prm.gravity |= Gravity.BOTTOM;
                    prm.topMargin = 0;
                    prm.bottomMargin = - height - top;
                } else {
                    prm.topMargin += getLayoutHeight(layout, layoutParams);
                }
            }

            // A negative or out-of-range zIndex appends the view on top. Otherwise the view is
            // inserted at that child position.
            if (index < 0 || index > rootWrap.getChildCount()) {
                rootWrap.addView(view, prm);
            } else {
                rootWrap.addView(view, index, prm);
            }
        }

        layout.putView(rootWrap, layoutParams);
    }

    /**
     * A custom QuickRender that is named and loads takes over placement completely. Otherwise the
     * wrap path or direct placement is used.
     */
    private void renderQuick(BaseLayout layout, RelativeLayout.LayoutParams layoutParams, JsonModal extra, String url) {
        WebQuickView quickView = createQuick(layout.main, extra, url);

        QuickRender quickRender = null;
        if (extra.exist("quickRender")) {
            String render = CoreActivity.VIEW_PREFIX + "." + extra.getString("quickRender");
            quickRender = createQuickRender(render);
        }
        if (quickRender != null) {
            quickRender.onRender(layout, quickView, layoutParams, extra);
        } else {
            // asModal("wrap") moves the cursor into the wrap object that renderWrap reads from.
            if (extra.asModal("wrap") != null) {
                renderWrap(layout, layoutParams, extra, quickView);
            } else {
                layout.putView(quickView, layoutParams);
            }
        }
    }

    /**
     * The auxiliary view is sized to the full area left after the head and foot.
     */
    private void renderAuxiliary(BaseLayout layout, RelativeLayout.LayoutParams layoutParams, JsonModal extra, String key) {
        View view = layout.main.getView(
                key, null,
                getLayoutWidth(layout, layoutParams),
                getLayoutHeight(layout, layoutParams),
                extra
        );
        if (view != null) {
            layout.putView(view, layoutParams);
        }
    }

    private void renderBase(BaseLayout layout, RelativeLayout.LayoutParams layoutParams, JsonModal extra) {
        String key;
        View view;
        int height, lh;
        if (extra.asModal("head") != null) { //Toolbar
            key = extra.optString("key");
            if (key != null) {
                height = WebCoreMock.getGlobalSize(extra.optInt("height", DIP_TOOL_HEIGHT));
                lh = height;

                view = layout.main.getView(key, null, getLayoutWidth(layout, layoutParams), lh, extra);
                if (view != null) {
                    RelativeLayout.LayoutParams prmHead = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                    prmHead.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layout.putView(view, prmHead);
                    // topMargin grows by the toolbar height, so the main view starts below it. The
                    // foot sets bottomMargin, which starts at 0.
                    layoutParams.topMargin += height;
                }
            }
            // pop runs whenever a head object existed, even without a key, so the foot lookup
            // starts from the root again.
            extra.pop();
        }
        if (extra.asModal("foot") != null) { //Tabbar
            key = extra.optString("key");
            if (key != null) {
                height = WebCoreMock.getGlobalSize(extra.optInt("height", DIP_TOOL_HEIGHT));
                lh = height;

                view = layout.main.getView(key, null, getLayoutWidth(layout, layoutParams), lh, extra);
                if (view != null) {
                    RelativeLayout.LayoutParams prmFoot = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                    prmFoot.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layout.putView(view, prmFoot);
                    layoutParams.bottomMargin = height;
                }
            }
            extra.pop();
        }
    }

    @Override
    public void onRender(BaseLayout layout) {
        Intent ittIn = layout.main.getIntent();
        String layoutJson = ittIn.getStringExtra("extra_data");
        // Without JSON, nothing is rendered and the layout stays empty.
        if (!LangUtil.hasJson(layoutJson)) {
            return;
        }
        try {
            JsonModal extra = new JsonModal(layoutJson);
            // -1 leaves the window's soft input mode unchanged.
            int softInput = extra.optInt("softInput", -1);
            if (softInput != -1) {
                layout.main.getWindow().setSoftInputMode(softInput);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            // Aligning to both parent edges lets the head and foot margins shrink the main view
            // from both ends.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.topMargin = 0;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.bottomMargin = 0;

            //------- DEFAULT VIEWS ------------------------------------------
            renderBase(layout, layoutParams, extra);

            // ------- QUICK VIEW -------------------------------------------
            String url =  extra.optString("url");
            // "url" takes priority over "key"; the key is only used when no url is given.
            if (url != null) {
                renderQuick(layout, layoutParams, extra, url);
            } else {
                String key = extra.optString("key");
                if (key != null) {
                    renderAuxiliary(layout, layoutParams, extra, key);
                }
            }
        } catch (Exception e) {
            // Any exception is logged, which can leave a partly built layout.
            Logger.t("WebQuickRender", "render error", e);
        }
    }

}
