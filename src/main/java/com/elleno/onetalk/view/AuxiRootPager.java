/*
 * Hosts a horizontal pager of web pages set up from a JSON modal. load resolves the page URLs,
 * then either builds its own tab strip from a tabsName list or, when tabsName is a plain string,
 * builds one bare page per URL and announces page changes to that comma-separated target list.
 * Only the selected page loads at start. onPagerChanged, onClick and onMessage load the other
 * pages on first visit through load(int). Tapping the active page's tab, or posting its index,
 * reloads that page instead of switching.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.CascadeStyle;
import com.elleno.view.OnPagerEvent;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebQuickView;
import com.elleno.view.WebRootPager;
import com.elleno.view.WebRootView;

public class AuxiRootPager extends WebRootPager implements OnPagerEvent, View.OnClickListener
{
    public AuxiRootPager(Context context) { super(context); }

    public AuxiRootPager(Context context, AttributeSet attrs) { super(context, attrs); }

    public AuxiRootPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * For example, tabsLoaded 5 (binary 101) makes pages 0 and 2 load with their index, tabsTarget
     * and tabsLayout, while page 1 gets only its URL.
     */
    private int tabsLoaded;    //按位标记需携带标签参数加载的PAGER
    private String tabsTarget; //主页面的目标区域
    private String tabsLayout;
    private String tabsRegex;  //用于替换当前URL的正则
    /**
     * Absolute page URLs, indexed like the pages; a null slot means load(int) never loads that
     * page.
     */
    private String[] urls;
    /**
     * Created only when tabsName is a list; onPagerChanged uses its being null to tell the two
     * modes apart.
     */
    private LinearLayout tabsList;
    private CoreActivity main;

    public void load(WebQuickView quickView, JsonModal data) {
        this.main = quickView.main;
        String entry = data.optString("entry");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The same scaled value later becomes the tab strip's height, so the strip matches the gap
        // left above the pager content.
        params.topMargin = WebCoreMock.getGlobalSize(data.optInt("topMargin"));
        setRootPager(params);

        getPagerWrap().setPagerEvent(this);
        if (data.optBoolean("lockScroll")) {//禁止水平滚动
            getPagerWrap().setLockScroll(1);
        }

        //Step-1: 获取所有PAGER页面地址
        urls = (String[]) LangUtil.toArray(data.getJsonArray("tabsLink"), String.class);
        // Null slots are skipped rather than removed, so each index still matches its page
        // position.
        for (int idx = 0; idx < urls.length; idx++) {
            if (urls[idx] == null) continue;
            urls[idx] = quickView.getAbsoluteUrl(urls[idx]);
        }

        //Step-2: 按顺序创建PAGER的宿主容器
        if (data.asModal("tabsName") != null) {
            // After asModal("tabsName") succeeds, data reads from the tabsName list, so toArray
            // yields the tab titles. The pop right after must come before any other key is read.
            String[] names = (String[]) LangUtil.toArray(data.toArray(), String.class);
            data.pop();// remove tabsName
            tabsList = new LinearLayout(quickView.main);
            createTabList(quickView, names, entry, data.optInt("select"));
            this.addView(tabsList, ViewGroup.LayoutParams.MATCH_PARENT, params.topMargin);
        } else {
            // In this branch tabsName was not a list, so it is read as comma-separated targets
            // that receive the new page index on each change.
            tabsTarget = data.optString("tabsName");//非空将推送标签点击事件
            tabsRegex = data.optString("tabsRegex");//允许动态切换不同URL
            tabsLoaded = data.optInt("tabsLoaded");
            tabsLayout = data.optString("tabsLayout");
            // With no target, this branch adds no pages.
            if (tabsTarget != null) {//制造主页面标签
                createDefault(quickView, entry, data.optInt("select"));
            }
        }
    }

    //按需加载指定PAGER的页面
    private void load(int idx) {
        // Returns early when there is no page at idx, when it already has a root view, or when it
        // has no URL. Otherwise the bit for idx in tabsLoaded chooses between the two load calls.
        MainRootWrap rootWrap = (MainRootWrap)getPagerWrap().linear.getChildAt(idx);
        if (rootWrap == null) return;
        WebRootView rootView = rootWrap.getRootView();
        if (rootView != null) return;//已经加载
        String url;
        if (urls == null || urls.length <= idx) return;
        if (urls[idx] == null) return;
        if (tabsLoaded > 0 && (tabsLoaded & (1<<idx)) != 0) {
            url = urls[idx];
            rootWrap.load(url, String.valueOf(idx), tabsTarget, tabsLayout);
        } else {
            url = urls[idx];
            rootWrap.load(url);
        }
    }

    //根据names创建页签列表
    private void createTabList(WebQuickView quickView, String[] names, String entry, int select) {
        int txtSize = WebCoreMock.getGlobalSize(14);
        int borderW = WebCoreMock.getGlobalSize(1);
        int scrWid = main.getScreenWidth();
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // One tab and one page are created per name, so the page count follows names rather than
        // urls. Tabs share the row equally through weight 1, and each page is one screen wide.
        for (int idx = 0; idx < names.length; idx++) {
            BoxTextView textView = new BoxTextView(main);
            CascadeStyle cStyle = new CascadeStyle();
            // Only the selected index is highlighted and loaded at once; an out-of-range select
            // leaves every tab plain and no page loaded.
            if (idx == select) {
                cStyle.setBorderBottom(borderW, 0xFF1C82D3);
                textView.setTextColor(0xFF1C82D3);
            } else {
                cStyle.setBorderBottom(borderW, 0xFFDDDDDD);
                textView.setTextColor(0xFF222222);
            }
            textView.setCascadeStyle(cStyle);
            textView.setText(names[idx]);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            textView.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(textView, new ButtonColor(0xFFFFFFFF, 0xFFF3F3F3));
            tabsList.addView(textView, lParams);

            MainRootWrap rootWrap = new MainRootWrap(main);
            rootWrap.setEntry(entry);
            if (idx == select) rootWrap.load(quickView);
            getPagerWrap().linear.addView(rootWrap, scrWid, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    //创建主页面PAGER列表
    private void createDefault(WebQuickView quickView, String entry, int select) {
        int scrWid = main.getScreenWidth();
        for (int idx = 0; idx < urls.length; idx++) {
            MainRootWrap rootWrap = new MainRootWrap(main);
            rootWrap.setEntry(entry);
            if (idx == select) rootWrap.load(quickView);
            getPagerWrap().linear.addView(rootWrap, scrWid, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    //点击PAGER标签，必须仅仅用于tabsName
    @Override
    public void onClick(View v) {
        int newPager = tabsList.indexOfChild(v);
        int oldPager = getPagerWrap().getActiveIndex();
        if (newPager == oldPager) {
            MainRootWrap rootWrap = (MainRootWrap)getPagerWrap().getActivePager();
            if (rootWrap != null) rootWrap.eval(-2);//RELOAD
            return;
        }
        // Calls onPagerChanged directly to restyle the tabs and load the page, then scrolls to it.
        this.onPagerChanged(newPager, oldPager);
        getPagerWrap().scrollToPager(newPager);
    }

    @Override
    public void onPagerChanged(int newPager, int oldPager) {
        // In tab-strip mode only the old and new tabs are restyled. Otherwise the index is posted
        // as text to every target; for example, page 2 posts "2". Either way, load(int) then loads
        // the page if it has not been loaded yet.
        if (tabsList != null) {
            BoxTextView textView;
            textView = (BoxTextView) tabsList.getChildAt(oldPager);
            if (textView != null) {
                textView.setTextColor(0xFF222222);
                textView.getCascadeStyle().setBorderBottomColor(0xFFDDDDDD);
            }
            textView = (BoxTextView) tabsList.getChildAt(newPager);
            if (textView != null) {
                textView.setTextColor(0xFF1C82D3);
                textView.getCascadeStyle().setBorderBottomColor(0xFF1C82D3);
            }
        }
        else if (tabsTarget != null) {
            String data = String.valueOf(newPager);
            postAll(main, data, tabsTarget);
        }
        this.load(newPager);
    }

    //当前分栏有焦点，只需要给当前分栏发送消息
    @Override
    public void onMessage(View view, String data, String target) {
        // A reset moves focus back to the active page. Non-empty data then replaces each tabsRegex
        // match in that page's URL, but only after the page has finished loading.
        if ("reset".equals(target)) {
            MainRootWrap rootWrap = (MainRootWrap)pagerWrap.getActivePager();
            rootWrap.requestFocus();// 必须重新调整焦点！
            if (LangUtil.hasLength(data)) {//可以改变URL
                WebRootView rootView = rootWrap.getRootView();
                if (rootView == null || ! rootView.isLoaded) return;
                int idx = pagerWrap.getActiveIndex();
                // data acts as a replaceAll replacement string, so group references such as $1 in
                // it are expanded.
                String url = urls[idx].replaceAll(tabsRegex, data);
                rootView.loadUrl(url);
            }
        } else if (target == null && tabsTarget != null) {//点击主页底栏
            // data carries a page index as text; parseInt throws NumberFormatException if it is
            // not a number.
            int newPager = Integer.parseInt(data);
            if (newPager == getPagerWrap().getActiveIndex()) {
                MainRootWrap rootWrap = (MainRootWrap) getPagerWrap().getActivePager();
                if (rootWrap != null) rootWrap.eval(-2);//RELOAD
                return;
            }
            // Unlike onClick, this path loads the page and scrolls without calling onPagerChanged.
            this.load(newPager);
            getPagerWrap().scrollToPager(newPager);
        } else {
            super.onMessage(view, data, target);
        }
    }

    //投递给所有标签
    public static void postAll(CoreActivity main, String data, String target) {
        // Example: target "a,b" posts data twice, once to a and once to b.
        String[] targets = target.split(",");
        for (String targ : targets) {
            main.baseLayout.post(data, targ);
        }
    }

}
