/*
 * Builds the app's main screen: a bottom tab bar plus one full-size page wrapper per tab, both
 * driven by the TagInfo array in CoreInfo and the optional user app JSON. onRender either shows a
 * single login page or goes through four stages: it reorders tabs with joinTags, applies theme
 * colors, creates the five base tabs and wrappers, then rearranges the tab children and appends
 * any web-page tabs. Theme state is shared with other screens through the "title_color" shared
 * string, where a leading '*' means a light title with a dark foreground. The static top-tip and
 * team-title helpers update the first tab's wrapper later, posting by reflection through
 * TaskDispatcher. JsonModal is used as a cursor: every successful asModal or ofModal is paired
 * with a pop, so each method leaves the cursor where it found it.
 */
package com.elleno.onetalk.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.MainActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.social.AccountUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AppUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.BaseLayout;
import com.elleno.view.BaseRender;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.PressImageView;
import com.elleno.view.QuickRender;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebQuickView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Serves both as the full renderer (onRender with a BaseLayout) and as a quick renderer that
 * replaces a WebQuickView with the two-page pager used for base tab 3.
 */
public class MainRootRender implements BaseRender, QuickRender {
    /**
     * Shared key for the title color string, either "#hex" or "*#hex"; the '*' prefix turns on
     * status-bar light mode and a dark foreground in every reader below.
     */
    private static final String KEY_TITLE_COLOR = "title_color";
    /**
     * Set to "1" only when the window config has navigationBar explicitly false.
     */
    private static final String KEY_TITLE_HIDE = "title_hide";
    /**
     * When non-null, the first tab's wrapper (or the login wrapper) loads this view instead of the
     * home or login URL.
     */
    private MainRootView root;

    public MainRootRender() {
    }

    public MainRootRender(MainRootView root) {
        this.root = root;
    }

    /********************************* partly 1,生成底部标签*************************************/

    private int getTagType(String url) {
        // Values 0 to 4 index the base tag array in joinTags, 5 is any URL containing "://", 6 is
        // "app:page", and -1 makes joinTags skip the entry; "app:page" is tested before "://" so
        // it never counts as a web URL.
        if ("app:chats".equals(url)) {
            return 0;
        } else if ("app:works".equals(url)) {
            return 1;
        } else if ("app:contacts".equals(url)) {
            return 2;
        } else if ("app:news".equals(url)) {
            return 3;
        } else if ("app:my".equals(url)) {
            return 4;
        } else if ("app:page".equals(url)) {
            return 6;
        } else if (url.contains("://")) {
            return 5;
        } else {
            return -1;
        }
    }

    private String getTagTitle(JsonModal app, TagInfo tag) {
        // Walks window, navigationBar, columns; a missing level pops only the levels already
        // entered, so the cursor is back at the config level on every return.
        if (app.asModal("window") == null) {
            return null;
        }
        if (app.asModal("navigationBar") == null) {
            app.pop();
            return null;
        }
        if (app.asModal("columns") == null) {
            app.pop();
            app.pop();
            return null;
        }
        // The title is the text of the first column's first item, and only when that item has type
        // "label".
        String title = null;
        if (app.length() > 0) {
            app.ofModal(0);
            if (app.asModal("items") != null) {
                if (app.length() > 0) {
                    app.ofModal(0);
                    if ("label".equals(app.optString("type"))) {
                        title = app.optString("text");
                    }
                    app.pop();
                }
                app.pop();
            }
            app.pop();
        }
        // The whole columns array is stored as the title style, even when no label title was
        // found, so setTagTitle can build the title bar from it later.
        tag.setTitleStyle(app.clone());
        app.pop();
        app.pop();
        app.pop();
        return title;
    }

    /**
     * A value containing "://" is fetched with Glide; "res:search-white" and every other value,
     * including null, map to bundled drawables.
     */
    private void setButtonImage(ImageView iv_btn, String url) {
        if (url != null && url.contains("://")) {
            Glide.with(iv_btn.getContext()).load(url).into(iv_btn);
        } else if ("res:search-white".equals(url)) {
            iv_btn.setImageResource(R.drawable.home_edit3);
        } else {
            iv_btn.setImageResource(R.drawable.navi_more_p);
        }
    }

    /**
     * Reads the columns array stored by getTagTitle: an optional leading label column for the
     * title, then a column whose items become right-aligned buttons.
     */
    private void setTagTitle(TagInfo tag, MainRootWrap rw, boolean isFirst) {
        JsonModal ts = tag.getTitleStyle();
        if (ts == null) {
            return;
        }
        // An empty columns array hides the whole button frame and removes the wrapper's top
        // margin.
        if (ts.length() == 0) {
            FrameLayout frame = (FrameLayout) rw.findViewById(R.id.root_title_t1_btn1).getParent();
            frame.setVisibility(View.INVISIBLE);
            rw.setTopMargin(0);
            return;
        }
        // c is the column index; it moves from 0 to 1 only when column 0 starts with a label, so
        // the buttons come from the following column.
        int c = 0;
        boolean left = false;
        if (ts.asModal(c) != null) {
            if (ts.asModal("items") != null) {
                if (ts.length() > 0) {
                    ts.ofModal(0);
                    if ("label".equals(ts.optString("type"))) {
                        left = true;
                    }
                    ts.pop();
                }
                ts.pop();
            }
            if (left) {
                if (ts.asModal("style") != null) {
                    if ("left".equals(ts.optString("align"))) {
                        TextView title = rw.findViewById(R.id.root_title_t1_text);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) title.getLayoutParams();
                        // Left-aligned titles get a 14 dp left margin, scaled by the device
                        // density.
                        lp.leftMargin = (int) (CoreActivity.DEVICE_DENSITY * 14);
                        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    ts.pop();
                }
                c++;
            }
            ts.pop();
        }
        // Button column: every item except the last becomes a new ImageView, and the last item
        // either reuses btn1 or becomes a search button.
        if (ts.asModal(c) != null) {
            if (ts.asModal("items") != null) {
                if (ts.length() > 0) {
                    boolean isSearch = false;
                    // Only the first tab checks whether its last item is "app:search-chats".
                    if (isFirst) {
                        ts.ofModal(ts.length() - 1);
                        String url = ts.optString("url");
                        isSearch = "app:search-chats".equals(url);
                        ts.pop();
                    }
                    // Example: three items give first = 2; item 0 gets right margin 2*height and
                    // item 1 gets 1*height, leaving the right edge for the last item.
                    int first = ts.length() - 1;
                    c = 0;
                    for (; c < first; c++) {
                        ts.ofModal(c);
                        ImageView iv_btn = new ImageView(rw.getContext());
                        ButtonColor button = new ButtonColor(Color.TRANSPARENT);
                        AppUtil.setBackgroundDrawable(iv_btn, button);
                        int height = rw.getResources().getDimensionPixelSize(R.dimen.title_height);
                        FrameLayout.LayoutParams btn_lp = new FrameLayout.LayoutParams(height, height);
                        btn_lp.gravity = Gravity.RIGHT;
                        btn_lp.rightMargin = (first - c) * height;
                        // With a search button on a tab whose type is not 0, btn1 still keeps the
                        // right edge, so every added button shifts one more slot left.
                        if (isSearch && tag.getType() != 0) {
                            btn_lp.rightMargin += height;
                        }
                        iv_btn.setOnClickListener(new EventReflex(rw, "openUrl", JsonModal.class, ts.clone()));
                        setButtonImage(iv_btn, ts.optString("icon"));
                        FrameLayout frame = (FrameLayout) rw.findViewById(R.id.root_title_t1_btn1).getParent();
                        frame.addView(iv_btn, btn_lp);
                        ts.pop();
                    }
                    // After the loop c equals first, so this enters the last item.
                    ts.ofModal(c);
                    if (isSearch) {
                        ImageView btn_3 = new ImageView(rw.getContext());
                        btn_3.setTag("2");
                        btn_3.setImageResource(R.drawable.home_edit3);
                        ButtonColor button = new ButtonColor(Color.TRANSPARENT);
                        AppUtil.setBackgroundDrawable(btn_3, button);
                        int height = rw.getResources().getDimensionPixelSize(R.dimen.title_height);
                        FrameLayout.LayoutParams btn_lp = new FrameLayout.LayoutParams(height, height);
                        btn_lp.gravity = Gravity.RIGHT;
                        if (tag.getType() != 0) {
                            btn_lp.rightMargin = height;
                        }
                        // Adding 10 to the type records that a search button was built; onRender
                        // only adjusts types below 10.
                        tag.setType(tag.getType() + 10);
                        // Tagged "2" and handled by the wrapper's own click listener rather than
                        // by an openUrl event.
                        btn_3.setOnClickListener(rw);
                        FrameLayout frame = (FrameLayout) rw.findViewById(R.id.root_title_t1_btn1).getParent();
                        frame.addView(btn_3, btn_lp);
                    } else {
                        ImageView iv_btn = rw.findViewById(R.id.root_title_t1_btn1);
                        iv_btn.setVisibility(View.VISIBLE);
                        iv_btn.setOnClickListener(new EventReflex(rw, "openUrl", JsonModal.class, ts.clone()));
                        // Clears the tag and long-click listener so the button only runs this
                        // item's openUrl.
                        iv_btn.setTag(null);
                        iv_btn.setOnLongClickListener(null);
                        setButtonImage(iv_btn, ts.optString("icon"));
                    }
                    ts.pop();
                }
                ts.pop();
            }
            ts.pop();
        }
    }

    /**
     * Reads the widget at the cursor. Without a url, "slides" children become sub-widgets;
     * otherwise "topic" supplies the url and "topicTitle" the title.
     */
    public static TagInfo newWidget(JsonModal app){
        TagInfo tag = new TagInfo();
        tag.setTag(app.optString("type"));
        tag.setHeight((Integer) app.opt("height"));
        tag.setName(tag.getTag());
        tag.setUrl(app.optString("url"));
        if (tag.getUrl() == null) {
            if (app.asModal("slides") != null) {
                ArrayList<TagInfo> list = new ArrayList<>();
                int n = app.length();
                for (int k = 0; k < n; k++) {
                    app.ofModal(k);
                    TagInfo widget = new TagInfo();
                    widget.setTag(app.optString("type"));
                    widget.setName(widget.getTag());
                    widget.setUrl(app.optString("url"));
                    widget.setEntry(app.optString("s_url"));
                    list.add(widget);
                    app.pop();
                }
                app.pop();
                tag.setWidgets(list);
            } else {
                tag.setUrl(app.optString("topic"));
                if (tag.getUrl() != null) {
                    tag.setTitle(app.optString("topicTitle"));
                }
            }
        } else {
            tag.setEntry(app.optString("s_url"));
        }
        // The "style" key is removed from the source JSON. When present, it is passed with the
        // rest of the widget to LangUtil.join and then used as the style; otherwise the whole
        // widget becomes the style.
        Object style = app.remove("style");
        if(style != null) {
            LangUtil.join(style, app.toGeneric());
        }else{
            style = app.toGeneric();
        }
        tag.setStyle(new JsonModal(style));
        return tag;
    }

    /**
     * Widget types that newWidgets accepts; entries of any other type are dropped.
     */
    private static final String[] WIDGET_TYPE = new String[]{"image",
            "video", "webview", "slides", "article", "toolbar",
            "search-chats", "todo", "recentapp", "myapp", "topic", "menu", "recentWithCollectApp"};
    /**
     * Keeps the source order. Each widget whose type matches an entry of WIDGET_TYPE is built with
     * newWidget.
     */
    public static ArrayList<TagInfo> newWidgets(JsonModal app) {
        ArrayList<TagInfo> list = new ArrayList<>();
        int n = app.length();
        for(int i=0; i<n; i++) {
            app.ofModal(i);
            String type = app.optString("type");
            int k = 0;
            for(; k<WIDGET_TYPE.length; k++) {
                if(WIDGET_TYPE[k].equals(type)){
                    list.add(newWidget(app));
                    break;
                }
            }
            app.pop();
        }
        return list;
    }

    /**
     * Builds the user tab order on tags[0] and returns the same array. Example: pages [app:my, a
     * URL with "://", app:chats with default true] give order [tags[4], new web tag, tags[0]],
     * with home 2 and show 2.
     */
    private TagInfo[] joinTags(TagInfo[] tags, JsonModal app, CoreActivity main) {
        ArrayList<TagInfo> list = new ArrayList<>();
        int order_show = -1;
        int order_home = -1;
        // At most the first five page entries are read.
        int n = Math.min(app.length(), 5);
        for(int i=0; i<n; i++) {
            app.ofModal(i);
            String url = app.optString("url");
            if(url == null) {
                app.pop();
                continue;
            }
            int type = getTagType(url);
            if(type == -1) {
                app.pop();
                continue;
            }
            TagInfo tag;
            if(type < 5) {
                // Base tabs reuse the existing TagInfo object, so onRender can locate them in the
                // order list with indexOf.
                tag = tags[type];
                if(type == 0){
                    // Records where the chats tab lands in the user order; list.size() before the
                    // add is the new entry's index.
                    order_home = list.size();
                }
            } else {
                // Types 5 and 6 create new tags flagged as web pages; onRender builds tabs and
                // wrappers only for tags with this flag.
                tag = new TagInfo();
                tag.setWebPage(Boolean.TRUE);
                tag.setTag(app.optString("title"));
                tag.setUrl(app.optString("url"));
            }
            if(app.optBoolean("default")){
                order_show = list.size();
            }
            String name = app.optString("title");
            if(name != null) {
                tag.setName(name);
            }
            // Inside "config": getTagTitle restores the cursor to config, widgets are read and
            // popped, and the chats tab copies "chatsAssit" into its style.
            if(app.asModal("config") != null) {
                String tagTitle = getTagTitle(app, tag);
                if (tagTitle != null) {
                    tag.setTitle(tagTitle);
                }
                if(app.asModal("widgets") != null) {
                    tag.setWidgets(newWidgets(app));
                    app.pop();
                }
                if(type == 0) {
                    JsonModal style = tag.getStyle();
                    if(style == null) {
                        style = new JsonModal(false);
                        tag.setStyle(style);
                    }
                    style.put("chatsAssit", app.opt("chatsAssit"));
                }
                app.pop();
            }
            list.add(tag);
            // A positive avatarType loads icons for the entry's "id".
            int avatar = app.optInt("avatarType");
            if (avatar > 0) {
                tag.setIcons(AccountUtil.loadAppIcons(main, app.optString("id"), avatar));
            }
            app.pop();
        }
        tags[0].setOrder(list);
        tags[0].setHome(order_home);
        tags[0].setShow(order_show);
        return tags;
    }

    /**
     * Removes the higher index first so the lower index still points at the same child. Example:
     * positions 1 and 3 remove child 3, then child 1, then reinsert child 3 at 1 and child 1 at 3.
     */
    private void switchTab(LinearLayout tabsList, int pos1, int pos2) {
        if(pos1 < pos2){
            int swap = pos2;
            pos2 = pos1;
            pos1 = swap;
        }
        View child1 = tabsList.getChildAt(pos1);
        tabsList.removeViewAt(pos1);
        View child2 = tabsList.getChildAt(pos2);
        tabsList.removeViewAt(pos2);
        tabsList.addView(child1, pos2);
        tabsList.addView(child2, pos1);
    }

    /**
     * A foreground of 0 means only the background is set; otherwise text and image children are
     * tinted, looking one level into nested LinearLayouts.
     */
    private static void setTitleColor(FrameLayout title, int color_bg, int color_fg) {
        if(color_fg == 0){
            title.setBackgroundColor(color_bg);
            return;
        }
        title.setBackgroundColor(color_bg);
        for(int v=0; v<title.getChildCount(); v++) {
            View view = title.getChildAt(v);
            if(view instanceof LinearLayout) {
                LinearLayout line = (LinearLayout) view;
                for(int k=0; k<line.getChildCount(); k++) {
                    setColor(color_fg, line.getChildAt(k));
                }
            }else {
                setColor(color_fg, view);
            }
        }
    }
    /**
     * Only TextView (text color) and ImageView (color filter) are changed; other views are left
     * alone.
     */
    private static void setColor(int color, View v) {
        if(v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextColor(color);
        } else if(v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            iv.setColorFilter(color);
        }
    }
    /**
     * Returns true only for a '*' value, after applying the background, the dark foreground and
     * status-bar light mode; a plain value sets only the background; a missing value leaves the
     * title untouched.
     */
    public static boolean setTitleColor(CoreActivity main, FrameLayout title) {
        String tc = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(tc == null) {
            return false;
        }
        if(tc.charAt(0) == '*') {
            setTitleColor(title, Color.parseColor(tc.substring(1)), 0xff222222);
            SystemBarTintManager.setStatusBarLightMode(main, true);
            return true;
        }
        setTitleColor(title, Color.parseColor(tc), 0);
        return false;
    }

    /**
     * Returns the stored background color, or 0 when nothing is stored; a '*' value also switches
     * the status bar to light mode.
     */
    public static int setTitleColor(CoreActivity main) {
        String tc = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(tc == null) {
            return 0;
        }
        if(tc.charAt(0) == '*') {
            SystemBarTintManager.setStatusBarLightMode(main, true);
            return Color.parseColor(tc.substring(1));
        }
        return Color.parseColor(tc);
    }

    /**
     * Returns the dark foreground for a '*' value, or 0 when the title is not light or no value is
     * stored.
     */
    public static int isTitleLight(CoreActivity main) {
        String tc = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(tc == null) {
            return 0;
        }
        if(tc.charAt(0) == '*') {
            return 0xff222222;
        }
        return 0;
    }
    /**
     * Tints the view dark only when the stored value starts with '*'.
     */
    public static void setButtonLight(CoreActivity main, View v) {
        String tc = (String) main.getShared(KEY_TITLE_COLOR, false);
        if(tc == null) {
            return;
        }
        if(tc.charAt(0) != '*') {
            return;
        }
        if(v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextColor(0xff222222);
        } else if(v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            iv.setColorFilter(0xff222222);
        }
    }

    /**
     * Sets a light background on the parent and dark text, then swaps the cursor drawable through
     * TextView's private field; any exception from the reflection is swallowed, leaving the other
     * changes in place.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    public static void setEditorLight(EditText et) {
        View ll = (View) et.getParent();
        Drawable drawable = AppUtil.getResDrawable(et.getResources(), R.drawable.edit_wrap_bg_light);
        AppUtil.setBackgroundDrawable(ll, drawable);
        et.setTextColor(0xff333333);
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(et, R.drawable.edit_cursor_light);
        } catch (Exception ignored) {
        }
    }
    /**
     * Uses a white tint when light status-bar mode can be set and a dark tint otherwise, then
     * records white title background and dark foreground in the setting.
     */
    public static void setThemeLight(BaseLayout layout, CoreInfo setting) {
        if(SystemBarTintManager.setStatusBarLightMode(layout.main, true)){
            layout.setTintColor(Color.WHITE);
        }else{
            layout.setTintColor(0xff222222);
        }
        setting.setTitleBackground(Color.WHITE);
        setting.setTitleForeground(0xff222222);
    }
    /**
     * Leaves light status-bar mode if it is on, tints with the default blue unless that is already
     * the default, and clears the stored title color.
     */
    public static void setThemeBlue(BaseLayout layout) {
        if (SystemBarTintManager.getStatusBarLightMode(layout.main) == 1){
            SystemBarTintManager.setStatusBarLightMode(layout.main, false);
        }
        if (SystemBarTintManager.DEFAULT_TINT_COLOR != 0xff1c82d3) {
            layout.setTintColor(0xff1c82d3);
        }
        layout.main.setShared(KEY_TITLE_COLOR, null);
    }
    /**
     * Example: background 0xff1c82d3 with a nonzero textStyle stores "*#ff1c82d3", an eight-digit
     * ARGB string that Color.parseColor accepts.
     */
    public static void keepTheme(CoreActivity main, int backgroundColor, int textStyle) {
        if(textStyle != 0 ){
            main.setShared(KEY_TITLE_COLOR, "*#"+Integer.toHexString(backgroundColor));
        }else{
            main.setShared(KEY_TITLE_COLOR, "#"+Integer.toHexString(backgroundColor));
        }
    }

    /**
     * True only when window.style.backgroundColor exists and differs from the exact string
     * "#1c82d3"; the comparison is case-sensitive.
     */
    public static boolean hasUserTheme(JsonModal userApps) {
        boolean customTheme = false;
        if(userApps != null && userApps.asModal("window") != null) {             //是否使用自定义主题
            if(userApps.asModal("style") != null) {
                String bgColor = userApps.optString("backgroundColor");
                if(bgColor != null && !bgColor.equals("#1c82d3")) {
                    customTheme = true;
                }
                userApps.pop();
            }
            userApps.pop();
        }
        return customTheme;
    }
    /**
     * A hardware layer whose paint has saturation 0 draws the view tree in gray. The layer-type
     * checks avoid rebuilding it on every call, and turning it off removes any hardware layer on
     * the view.
     */
    private void setGrayness(View view, boolean grayness) {
        if(grayness) {
            if (view.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                Paint paint = new Paint();
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0);
                ColorMatrixColorFilter cmCF = new ColorMatrixColorFilter(cm);
                paint.setColorFilter(cmCF);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
            }
        }else{
            if (view.getLayerType() == View.LAYER_TYPE_HARDWARE) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    }

    /**
     * Full render. A missing setting draws nothing; missing tag info shows only root; a login URL
     * with regStatus 0 shows the login page; otherwise the full tab screen is built.
     */
    @Override
    public void onRender(final BaseLayout layout) {
        final CoreActivity main = layout.main;
        final CoreInfo setting = main.getSetting();
        if(setting == null) {
            return;
        }
        TagInfo[] tagInfo = setting.getTagInfo();
        if(tagInfo == null) {
            layout.putView(root, null);
            return; //尚未获取数据
        }
        if(setting.getLoginUrl() != null && setting.getRegStatus() == 0){ //显示登陆界面
            MainTabsClick.setCurrentPage(setting.getLoginUrl());
            renderLogin(layout, setting, tagInfo);
            return; //显示登陆界面
        }
        JsonModal tagData;
        // The first render wraps tagInfo in a JsonModal and stores it as tagData; later renders
        // rebuild tagInfo from tagData and store it back in the setting.
        if(setting.getTagData() == null){
            tagInfo[0].setTitle(main.getString(R.string.app_name));
            tagData = new JsonModal(tagInfo);
            setting.setTagData(tagData);
        }else {
            tagData = setting.getTagData();
            tagInfo = (TagInfo[]) tagData.toArray(TagInfo.class);
            setting.setTagInfo(tagInfo);
        }
        JsonModal userApps = setting.getUserApps();
        // Tab width is screen width divided by tag_size, which becomes the user order size when
        // one exists.
        int tag_size = tagInfo.length;
        if(userApps != null && userApps.asModal("pages") != null) {   //是否重新排序
            if(userApps.length() > 0) {
                tagInfo = joinTags(tagInfo, userApps, main);
                // The bar is laid out for the tabs in the user order, not for every base tab.
                // An empty order keeps the base tabs.
                if (tagInfo[0].getOrder().isEmpty()) {
                    tagInfo[0].setOrder(null);
                } else {
                    tag_size = tagInfo[0].getOrder().size();
                }
            }
            userApps.pop();
        }

        /** 页面样式****/
        main.setShared("org_contact_hide", setting.isExistContact()? null: "1");
        if(userApps != null) {
            setGrayness(main.getWindow().getDecorView(), userApps.optBoolean("grayness"));
        }
        if (userApps != null && userApps.asModal("menu") != null) {
            userApps.clone();
            userApps.pop();
        }
        // Zero in either bar color means the tab bar uses resource colors.
        int bar_background = 0;
        int bar_textcolor = 0;
        if(userApps != null && userApps.asModal("window") != null) {   //是否自定义风格
            // navigationBar defaults to true, so only an explicit false hides the title.
            if(!userApps.optBoolean("navigationBar", true)) {//自定义标题
                main.setShared(KEY_TITLE_HIDE, "1");
            }
            userApps.pop();
        }
        // Theme 2 forces the light title ("*#ffffff") and a light tab bar with dark text, whatever
        // the user config says.
        if(setting.getTheme() == 2) { //preload light theme
            main.setShared(KEY_TITLE_COLOR, "*#ffffff");
            setThemeLight(layout, setting);
            bar_background = 0xfff7f7f7;
            bar_textcolor = 0xff222222;//主题默认使用黑色字体
        } else if(setting.getTheme() == 0 && hasUserTheme(userApps)) {
            userApps.asModal("window");       //是否自定义主题
            userApps.asModal("style");
            String bgColor = userApps.optString("backgroundColor");
            int backgroundColor = Color.parseColor(bgColor);
            int textStyle = 0;
            // Black text stores the color with the '*' prefix so later readers apply the dark
            // foreground and light status bar.
            if("black".equals(userApps.optString("textStyle"))) {
                textStyle = 0xff222222;
                main.setShared(KEY_TITLE_COLOR, "*"+bgColor);
                if(SystemBarTintManager.setStatusBarLightMode(main, true)){
                    layout.setTintColor(backgroundColor);
                }else{
                    layout.setTintColor(0xff222222);
                }
            } else {
                if (SystemBarTintManager.getStatusBarLightMode(main) == 1){
                    SystemBarTintManager.setStatusBarLightMode(main, false);
                }
                main.setShared(KEY_TITLE_COLOR, bgColor);
                layout.setTintColor(backgroundColor);
            }
            setting.setTitleBackground(backgroundColor);
            setting.setTitleForeground(textStyle);
            userApps.pop();
            // tabBar sits under window; its textStyle picks a dark or white selected color for the
            // bottom tabs.
            if(userApps.asModal("tabBar") != null) {
                if(userApps.asModal("style") != null) {
                    String tabBar = userApps.optString("backgroundColor");
                    if(tabBar != null) {
                        bar_background = Color.parseColor(tabBar);
                        bar_textcolor = "black".equals(userApps.optString("textStyle"))? 0xff222222: 0xffffffff;
                    }
                    userApps.pop();
                }
                userApps.pop();
            }
            userApps.pop();
        }
        // The home URL becomes the current page even though the first tab may load root instead.
        MainTabsClick.setCurrentPage(setting.getHomeUrl());
        //底部标签根部布局
        Resources res = layout.getResources();
        int mWidth = main.getScreenWidth();
        //标签界面包裹层
        RelativeLayout.LayoutParams wrap_rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrap_rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        wrap_rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int tabs_height = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_height);
        // Every page wrapper leaves room at the bottom for the tab bar.
        wrap_rp.bottomMargin = tabs_height;    //标签界面不遮住底部标签
        RelativeLayout.LayoutParams tabs_rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tabs_height);
        tabs_rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);    //底部标签位置

        // Example: a 1080 px screen with four ordered tabs gives 270 px tabs; base tabs left out
        // of the order are hidden later.
        int tab_pw_wrap = mWidth / tag_size;        //标签宽度
        final AuxiLayout auxLayout = new AuxiLayout(main);
        final LinearLayout tabsList = new LinearLayout(main);   //自定义标签区
        // One listener serves every tab and starts with base tag 0 selected.
        final MainTabsClick listener = new MainTabsClick(main, tabsList);
        auxLayout.setAgency(listener);
        listener.setSelected(tagInfo[0]);
        if(bar_background == 0) {
            listener.setColorNormal(AppUtil.getResColor(res, R.color.bottom_tabs_normal));
            listener.setColorSelect(AppUtil.getResColor(res, R.color.bottom_tabs_select));
        }else {
            // With a custom bar and white text the normal color becomes a fixed gray; otherwise it
            // comes from resources.
            listener.setColorNormal(bar_textcolor == 0xffffffff ? 0xff666666: AppUtil.getResColor(res, R.color.bottom_tabs_normal));
            listener.setColorSelect(bar_textcolor);
        }
        //添加底部标签,并设置监听器
        int text_size = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_text_size);
        int text_padding = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_text_padding);
        int icon_size = (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_icon_size);
        // Splits the spare bar height evenly above and below; for example, 56 - 12 - 4 - 24 leaves
        // 16, so the padding is 8 on each side.
        int tab_padding = (tabs_height - text_size - text_padding - icon_size)/2;
        // Builds one tab and one wrapper for each base tag, in base order; user order is applied
        // afterwards.
        for (int i = 0; i < tagInfo.length; i++) {
            FrameLayout tab_pw = new FrameLayout(main);             //单个标签
            tab_pw.setPadding(0, tab_padding, 0, tab_padding);
            TextView tab_text = new TextView(main);
            tab_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
            tab_text.setText(tagInfo[i].getName());
            FrameLayout.LayoutParams tp_tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            tab_pw.addView(tab_text, tp_tp);
            // Looks up the normal and selected icons as "<tag>_n" and "<tag>_s" drawables.
            tagInfo[i].setTagRes(AppUtil.getResource(main, new String[]{
                    "drawable."+tagInfo[i].getTag()+"_n", "drawable."+tagInfo[i].getTag()+"_s"}));
            ImageView tab_icon = new ImageView(main);
            FrameLayout.LayoutParams ti_tp = new FrameLayout.LayoutParams(icon_size, icon_size, Gravity.CENTER_HORIZONTAL);
            tab_pw.addView(tab_icon, ti_tp);
            // The TagInfo stored as the view tag is how the shared listener knows which tab was
            // clicked.
            tab_pw.setTag(tagInfo[i]);
            tab_pw.setOnClickListener(listener);

            // Tab 0 gets a hidden count bubble tagged "bubble"; other tabs with an entry get a
            // hidden dot tagged with that entry. Each sits right of center and partly above the
            // tab, and clip-to-padding is off so it stays visible there.
            if(i == 0) {
                TextView bubble = new TextView(main);	//设置信息条目，默认隐藏
                bubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, WebCoreMock.getGlobalDimension(main, R.dimen.alert_circle_text_size));
                bubble.setTextColor(AppUtil.getResColor(res, R.color.title_text_select));
                bubble.setGravity(Gravity.CENTER);
                bubble.setVisibility(View.INVISIBLE);
                bubble.setTag("bubble");
                int border = (int)WebCoreMock.getGlobalDimension(main, R.dimen.alert_circle_size); //气泡直径
                bubble.setBackgroundResource(R.drawable.alert_circle_bg);
                FrameLayout.LayoutParams inf_lp = new FrameLayout.LayoutParams(border, border);
                inf_lp.leftMargin = tab_pw_wrap/2 + icon_size/4;
                inf_lp.topMargin = -border/3;
                tab_pw.addView(bubble, inf_lp);
                tab_pw.setClipToPadding(false);
            }else if(tagInfo[i].getEntry() != null) {
                View bubble = new View(main);		//红色圆点，表示状态
                bubble.setVisibility(View.INVISIBLE);
                bubble.setTag(tagInfo[i].getEntry());
                int border = (int)WebCoreMock.getGlobalDimension(main, R.dimen.alert_circle_text_size); //气泡直径
                bubble.setBackgroundResource(R.drawable.alert_circle_bg);
                FrameLayout.LayoutParams inf_lp = new FrameLayout.LayoutParams(border, border);
                inf_lp.leftMargin = tab_pw_wrap/2 + icon_size/4;
                inf_lp.topMargin = -border/2;
                tab_pw.addView(bubble, inf_lp);
                tab_pw.setClipToPadding(false);
            }
            tabsList.addView(tab_pw, tab_pw_wrap, ViewGroup.LayoutParams.MATCH_PARENT);
            /**  添加界面*/
            if(i == 3) { //精选
                MainRootPager rp = renderPager(main, mWidth, 0, new String[]{"推荐", "全部"},
                        new String[]{tagInfo[i].getUrl()+"?RE", tagInfo[i].getUrl()}, tagInfo[0].getEntry(), tagInfo[i].getName());
                tab_text.setTextColor(listener.getColorNormal());
                tagInfo[i].useBestIcon(tab_icon, 0);
                tagInfo[i].setWrap(rp);
            } else {
                MainRootWrap rw = (MainRootWrap) WebCoreMock.trim(main, R.layout.root_wrap_t1);
                tagInfo[i].setWrap(rw);
                rw.setTopMargin(0);
                ((TextView)rw.findViewById(R.id.root_title_t1_text)).setText(tagInfo[i].getBestTitle());
                rw.setEntry(tagInfo[0].getEntry());
                ImageView iv_btn = rw.findViewById(R.id.root_title_t1_btn1);
                // A nonzero type picks the drawable "home_edit" plus the type, for example
                // home_edit1; only the first tab also handles long clicks.
                if(tagInfo[i].getType() != 0) {
                    iv_btn.setImageResource(AppUtil.getResource(main, "drawable.home_edit"+tagInfo[i].getType()));
                    iv_btn.setOnClickListener(rw);
                    if(i == 0) { //第一个WebView页面
                        iv_btn.setOnLongClickListener(rw);
                    }
                }else{
                    iv_btn.setVisibility(View.INVISIBLE);
                }
                // The first tab starts selected and loads root when given, otherwise the home URL;
                // the other wrappers start hidden.
                if (i == 0){        //第一个WebView页面
                    tab_text.setTextColor(listener.getColorSelect());
                    tagInfo[i].useBestIcon(tab_icon, 1);
                    setTagTitle(tagInfo[i], rw, true);
                    if(root != null){
                        rw.load(root);
                    } else {
                        rw.load(setting.getHomeUrl());
                    }
                    // When setTagTitle added no search button (type below 10), a leading
                    // "search-chats" widget is dropped; otherwise the type is moved to 10 or more.
                    if( tagInfo[i].getType() < 10
                            && tagInfo[i].getWidgets() != null
                            && tagInfo[i].getWidgets().size() > 0
                    ) {
                        if("search-chats".equals(tagInfo[i].getWidgets().get(0).getTag())) {
                            tagInfo[i].getWidgets().remove(0);
                        } else {
                            tagInfo[i].setType(tagInfo[i].getType() + 10);
                        }
                    }
                } else {
                    tab_text.setTextColor(listener.getColorNormal());
                    tagInfo[i].useBestIcon(tab_icon, 0);
                    setTagTitle(tagInfo[i], rw, false);
                    rw.setVisibility(View.INVISIBLE);
                }
            }
        }
        /** 添加分割线****/
        auxLayout.addView(tabsList);
        //底部tabs分割线
        View splitLine = new View(main);
        splitLine.setBackgroundColor(AppUtil.getResColor(res, R.color.split_line));
        int split_size = (int)WebCoreMock.getGlobalDimension(main, R.dimen.tabs_split_size);
        auxLayout.addView(splitLine, ViewGroup.LayoutParams.MATCH_PARENT, split_size);
        //tabsList 底部 Tab 布局
        auxLayout.setBackgroundColor(bar_background == 0? AppUtil.getResColor(res, R.color.bottom_tabs_wrap):bar_background);
        layout.putView(auxLayout, tabs_rp);	//添加自定义标签布局：标签
        /***********界面自动填充***********/
        for(int i = 0; i < tagInfo.length; i++)
            layout.putView(tagInfo[i].getWrap(), wrap_rp);
        //标签自动排序
        ArrayList<TagInfo> orderList = tagInfo[0].getOrder();
        if(orderList != null) {
            // Cleared so a later render does not apply the same order again.
            tagInfo[0].setOrder(null);

            // children[i] is the current row position of base tag i. Example: order [tags[4],
            // tags[0]] swaps 0 and 1, hides tags[1] at position 0, then swaps 4 and 0 and records
            // tags[1] at 4.
            int[] children = new int[]{0, 1, 2, 3, 4};
            for(int i=0; i<tagInfo.length; i++) {
                int k = orderList.indexOf(tagInfo[i]);
                if(k == -1) {
                    tabsList.getChildAt(children[i]).setVisibility(View.GONE);
                }else if(k != children[i]){
                    switchTab(tabsList, children[i], k);
                    // Finds the base tag that was sitting at k and gives it the position just
                    // vacated.
                    for(int t=0; t<5; t++) {
                        if(children[t] == k) {
                            children[t] = children[i];
                            break;
                        }
                    }
                    children[i] = k;
                }
            }
            // Only web-page tags from joinTags get new tabs; each is appended and then swapped
            // into its place i in the user order.
            for(int i=0; i<orderList.size(); i++) {
                TagInfo tag = orderList.get(i);
                if(tag.getWebPage() == null) {
                    continue;
                }
                FrameLayout tab_pw = new FrameLayout(main);             //单个标签
                tab_pw.setPadding(0, tab_padding, 0, tab_padding);
                TextView tab_text = new TextView(main);
                tab_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                tab_text.setText(tag.getName());
                FrameLayout.LayoutParams tp_tp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                tab_pw.addView(tab_text, tp_tp);
                // Borrows base tab 1's icons; a "topic" page later switches to base tab 3's icons.
                tag.setTagRes(tagInfo[1].getTagRes());
                ImageView tab_icon = new ImageView(main);
                FrameLayout.LayoutParams ti_tp = new FrameLayout.LayoutParams(icon_size, icon_size, Gravity.CENTER_HORIZONTAL);
                tab_pw.addView(tab_icon, ti_tp);
                tab_pw.setTag(tag);
                tab_pw.setOnClickListener(listener);
                tab_text.setTextColor(listener.getColorNormal());
                tag.useBestIcon(tab_icon, 0);
                tabsList.addView(tab_pw, tab_pw_wrap, ViewGroup.LayoutParams.MATCH_PARENT);	//添加底部自定义标签
                switchTab(tabsList, i, tabsList.getChildCount() - 1);	//将添加的自定义页面调整到指定位置

                MainRootWrap rw = (MainRootWrap) WebCoreMock.trim(main, R.layout.root_wrap_t1);
                tag.setWrap(rw);
                rw.setTopMargin(0);
                ((TextView)rw.findViewById(R.id.root_title_t1_text)).setText(tag.getBestTitle());
                rw.setEntry(tagInfo[0].getEntry());
                ((ImageView)rw.findViewById(R.id.root_title_t1_btn1)).setVisibility(View.INVISIBLE);
                setTagTitle(tag, rw, false);

                rw.setVisibility(View.INVISIBLE);
                layout.putView(rw, wrap_rp);	//添加所有自定义界面
                // "app:page" becomes a local page: "tab-market.html" with the topic URL, or
                // "widget.html" with the widgets JSON passed in the data parameter.
                if("app:page".equals(tag.getUrl())) {
                    String tagUrl = "widget.html";
                    if(tag.getWidgets() != null && tag.getWidgets().size()>0) {
                        if("topic".equals(tag.getWidgets().get(0).getTag())){
                            tagUrl = "tab-market.html?" + tag.getWidgets().get(0).getUrl();
                            tag.setTagRes(tagInfo[3].getTagRes());
                            tag.setIcons(tagInfo[3].getIcons());
                            tag.useBestIcon(tab_icon, 0);
                        } else {
                            tagUrl += "?data="+NetA2Mapper.encodeUrl(new JsonModal(tag.getWidgets()).toString());
                        }
                    }
                    tag.setUrl(tagUrl);
                } else {
                    // Fills {uid} always, and {mobile} and {email} only when user info exists;
                    // otherwise those placeholders stay in the URL.
                    String web_url = tag.getUrl().replace("{uid}", setting.getUid());
                    JsonModal userInfo = setting.getUserInfo();
                    if(userInfo != null) {
                        web_url = web_url.replace("{mobile}", userInfo.optString("mobile", ""))
                                .replace("{email}", userInfo.optString("email", ""));
                    }
                    tag.setUrl(web_url);
                    rw.setThird(true);
                }
                // Appends the new tag to a larger array saved in the setting, so the title-color
                // loop below also covers web-page wrappers.
                TagInfo[] others = new TagInfo[tagInfo.length + 1];
                System.arraycopy(tagInfo, 0, others, 0, tagInfo.length);
                others[others.length-1] = tag;
                setting.setTagInfo(others); tagInfo = others;
            }
            // Long press on the first tab is enabled only in experiment mode or when a log URL is
            // set.
            if(setting.isExperiment() || setting.getLogUrl() != null) {
                View home_tag = tabsList.getChildAt(0);
                home_tag.setOnLongClickListener(listener);
            }
        }
        // Child 0 of each wrapper is its title frame; with no custom title background, the blue
        // theme is restored and the stored title color cleared.
        if(setting.getTitleBackground() != 0) {         //自定义标题样式
            for(int i=0; i<tagInfo.length; i++) {
                FrameLayout title = (FrameLayout) tagInfo[i].getWrap().getChildAt(0);
                setTitleColor(title, setting.getTitleBackground(), setting.getTitleForeground());
            }
        }else{
            setThemeBlue(layout);
        }
        // Child 1 of every tab is its icon, because the text is always added first.
        if(bar_background != 0) {
            for (int i=0; i<tabsList.getChildCount(); i++){
                FrameLayout item = (FrameLayout) tabsList.getChildAt(i);
                ImageView v = (ImageView) item.getChildAt(1);
                v.setColorFilter(bar_textcolor);
            }
        }
    }

    /** 初始化动态页面**/
    private MainRootPager renderPager(CoreActivity main, int width, int tmh, String[] names,
                                      String[] urls, String entry, String title) {
        MainRootPager rpw = (MainRootPager) WebCoreMock.trim(main, R.layout.root_wrap_t3i);
        ((TextView)rpw.findViewById(R.id.root_title_t3_text)).setText(title);
        rpw.setTopMargin(tmh + (int) WebCoreMock.getGlobalDimension(main, R.dimen.tabs_height_small));
        LinearLayout ll = rpw.findViewById(R.id.root_title_t3_tabs);
        HorizontalScrollView hsv = (HorizontalScrollView) ll.getParent();
        hsv.setHorizontalScrollBarEnabled(false);
        int textPadding = (int) WebCoreMock.getGlobalDimension(main, R.dimen.title_text_size) / 2;

        BoxTextView tab1 = (BoxTextView) ll.getChildAt(0);
        BoxTextView tab2 = (BoxTextView) ll.getChildAt(1);
        rpw.setColorSelect(tab1.getCurrentTextColor());
        rpw.setColorNormal(tab2.getCurrentTextColor());
        rpw.setTextSizeSelect(tab1.getTextSize());
        rpw.setTextSizeNormal(tab2.getTextSize());
        rpw.setTabsList(ll);
        rpw.setUrlsList(urls);
        rpw.load();

        // The first two names reuse the template tabs; each extra name gets a copy styled like the
        // second. Every name also adds one screen-wide page to the pager.
        for (int i = 0; i < names.length; i++) {
            if(i == 0) {	//"推荐"
                tab1.setPadding(textPadding, 0, textPadding, 0);
                tab1.setText(names[i]);
                tab1.setOnClickListener(rpw);
            } else if(i == 1) {   //"全部"
                tab2.setPadding(textPadding, 0, textPadding, 0);
                tab2.setText(names[i]);
                tab2.setOnClickListener(rpw);
            }else {
                BoxTextView tab = new BoxTextView(main);
                tab.setPadding(textPadding, 0, textPadding, 0);
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tab2.getTextSize());
                tab.setGravity(tab2.getGravity());
                tab.setTextColor(tab2.getCurrentTextColor());
                tab.setText(names[i]);
                tab.setOnClickListener(rpw);
                ll.addView(tab, tab2.getLayoutParams());
            }

            MainRootWrap rw = new MainRootWrap(main);
            rw.setEntry(entry);
            rpw.getPagerWrap().linear.addView(rw, width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        rpw.setVisibility(View.INVISIBLE);
        rpw.findViewById(R.id.root_title_t3_btn1).setOnClickListener(rpw);
        rpw.findViewById(R.id.root_title_t3_btn2).setOnClickListener(rpw);
        return rpw;
    }

    /**
     * Shows a single wrapper with the app name, loading root or the login URL, and applies the
     * same title theming as the tab screen.
     */
    private void renderLogin(BaseLayout layout, CoreInfo setting, TagInfo[] tagInfo) {
        MainRootWrap rw = (MainRootWrap) WebCoreMock.trim(layout.main, R.layout.root_wrap_t1);
        rw.setTopMargin(0);
        rw.setEntry(tagInfo[0].getEntry());
        tagInfo[0].setWrap(rw);
        ((TextView)rw.findViewById(R.id.root_title_t1_text)).setText(layout.main.getString(R.string.app_name));
        ImageView iv_btn = rw.findViewById(R.id.root_title_t1_btn1);
        iv_btn.setImageResource(R.drawable.navi_more);
        iv_btn.setOnClickListener(rw);
        if(root != null){
            rw.load(root);
        } else {
            rw.load(setting.getLoginUrl());
        }
        layout.putView(rw, null);
        if(setting.getTheme() == 2){
            setThemeLight(layout, setting);
        }
        if(setting.getTitleBackground() != 0) {
            FrameLayout title = (FrameLayout) rw.getChildAt(0);
            setTitleColor(title, setting.getTitleBackground(), setting.getTitleForeground());
        }else{
            setThemeBlue(layout);
        }
    }

    /********************************* partly 2,显示顶部提示条*************************************/
    public static void setTopTip(final CoreActivity main, final MainRootWrap rw, final boolean offLine){
        rw.onMessage(rw, offLine? "1": "0", "top-tip");
    }
    /**
     * Creates the tip only when going offline and no tip exists yet, placing it just below the
     * title bar; later calls just show or hide it.
     */
    public static void _setTopTip(final CoreActivity main, final MainRootWrap rw, final boolean offLine){
        FrameLayout tip = (FrameLayout) rw.findViewById(R.id.top_tip);
        if(tip == null){
            if(!offLine) return;
            tip = (FrameLayout) AppUtil.loadTrimLayout(main, R.layout.view_top_tip);
            FrameLayout.LayoutParams tip_lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    main.getResources().getDimensionPixelSize(R.dimen.top_tip_height));
            tip_lp.topMargin = main.getResources().getDimensionPixelSize(R.dimen.title_height);
            tip.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((View)v.getParent()).setVisibility(View.INVISIBLE);
                }
            });
            rw.addView(tip, tip_lp);
        }else if(offLine){
            if(tip.getVisibility() == View.INVISIBLE)
                tip.setVisibility(View.VISIBLE);
        }else{
            if(tip.getVisibility() != View.INVISIBLE)
                tip.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works on the first activity's first tab wrapper. postReflex finds the target by name and
     * parameter types, so the three-argument setTopTip signature must stay as listed.
     */
    public static void setTopTip(boolean offLine){
        CoreActivity main = CoreActivity.getActivity(0);
        if(main == null || main.baseLayout == null){
            return;
        }
        CoreInfo setting = main.getSetting();
        if(setting == null || setting.getTagInfo() == null){
            return;
        }
        TagInfo[] tagInfo = setting.getTagInfo();
        if(tagInfo.length == 0 || tagInfo[0].getWrap() == null){
            return;
        }
        TaskDispatcher.postReflex(MainRootRender.class, "setTopTip",
                new Class[]{CoreActivity.class, MainRootWrap.class, boolean.class},
                new Object[]{main, tagInfo[0].getWrap(), offLine});
    }
    public static void setTeamTitle(final CoreActivity main, final MainRootWrap rw, final String title){
        ((TextView)rw.findViewById(R.id.root_title_t1_text)).setText(title);
    }
    /**
     * Runs only when the first tab has no explicit title; the user's nickname is posted by
     * reflection, so setTeamTitle's parameter types must match this list.
     */
    public static void setTeamTitle(){
        CoreActivity main = CoreActivity.getActivity(0);
        if(main == null || main.baseLayout == null){
            return;
        }
        CoreInfo setting = main.getSetting();
        if(setting == null || setting.getTagInfo() == null || setting.getUserInfo() == null){
            return;
        }
        TagInfo[] tagInfo = setting.getTagInfo();
        if(tagInfo.length == 0 || tagInfo[0].getWrap() == null || tagInfo[0].getTitle() != null){
            return;
        }
        TaskDispatcher.postReflex(MainRootRender.class, "setTeamTitle",
                new Class[]{CoreActivity.class, MainRootWrap.class, String.class},
                new Object[]{main, tagInfo[0].getWrap(),
                        setting.getUserInfo().opt("nickname")});
    }

    /**
     * Calls setTopTip directly, with no posting, so it must run where the wrapper can be changed;
     * no active network means offline.
     */
    public static void wakenHome(CoreActivity main){
        CoreInfo setting = main.getSetting();
        if(setting == null || setting.getTagInfo() == null){
            return;
        }
        TagInfo[] tabs = setting.getTagInfo();
        if(tabs != null && tabs.length > 0 && tabs[0].getWrap() != null){
            boolean status = AppUtil.hasActiveNetwork(main);
            setTopTip(main, (MainRootWrap) tabs[0].getWrap(), !status);
        }
    }

    /********************* 延时任务: 销毁登陆，打开主页 *********************/
    public static void showHome() {
        // Rebuilds the main layout with a new renderer whose root is null; onRender then checks
        // the login URL and regStatus again to choose the login page or the tabs.
        TaskDispatcher.post(new Runnable() {
            @Override public void run() {
                CoreActivity main = CoreActivity.getActivity(0);
                if(main == null) {
                    return;
                }
                CoreInfo setting = main.getSetting();
                if(setting == null) {
                    return;
                }
                if(setting.getLoginUrl() != null && main instanceof MainActivity) {
                    main.clearBaseLayout();
                    main.baseLayout = new BaseLayout(main);
                    main.baseLayout.useRender(new MainRootRender(null));
                    main.setContentView(main.baseLayout, main.getFitsLayoutParams());
                }
            }
        });
    }

    /**
     * Expects loaded tag info with at least four entries. Builds the tab-3 pager with a back
     * button, stores its top wrapper before adding it, then destroys the quick view it replaces.
     */
    @Override
    public void onRender(BaseLayout layout, WebQuickView quickView, RelativeLayout.LayoutParams rp, JsonModal unused) {
        CoreActivity main = layout.main;
        CoreInfo setting = main.getSetting();
        TagInfo[] tagInfo = setting.getTagInfo();

        int mWidth = main.getScreenWidth();
        MainRootPager rpw = renderPager(main, mWidth, 0, new String[]{"推荐", "全部"},
                new String[]{tagInfo[3].getUrl()+"?RE", tagInfo[3].getUrl()},
                tagInfo[0].getEntry(), tagInfo[3].getName());
        PressImageView iv = new PressImageView(rpw.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
        iv.setImageDrawable(main.getResDrawable(R.drawable.navi_back));
        iv.setBackgroundColor(Color.TRANSPARENT);
        iv.setTag("close");
        iv.setOnClickListener(rpw);
        rpw.saveTopWrap();
        layout.putView(rpw, rp);
        layout.addView(iv, lp);
        quickView.destroy();
    }
}
