package com.elleno.onetalk.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.stat.UMUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPost;
import com.elleno.view.PagerWrap;
import com.elleno.view.WebRootWrap;

/**
 * 主界面底部标签: 切换标签页(只显示选中的页面, 首次选中时才载入), 标签上的气泡/圆点消息,
 * 以及当前页面的统计
 */
public class MainTabsClick implements View.OnClickListener, View.OnLongClickListener, AuxiPost {
    private static String currentPage;

    private CoreActivity main;
    private LinearLayout tabsList;
    private TagInfo selected;
    private int colorNormal;
    private int colorSelect;

    public MainTabsClick(CoreActivity main, LinearLayout tabsList) {
        this.main = main;
        this.tabsList = tabsList;
    }

    public void setSelected(TagInfo tag) {
        this.selected = tag;
    }

    public int getColorNormal() {
        return colorNormal;
    }

    public void setColorNormal(int color) {
        this.colorNormal = color;
    }

    public int getColorSelect() {
        return colorSelect;
    }

    public void setColorSelect(int color) {
        this.colorSelect = color;
    }

    @Override
    public void onClick(View tab) {
        TagInfo tag = (TagInfo) tab.getTag();
        if (tag == selected) { //再次点击当前标签
            MainRootWrap active = getActiveWrap(tag.getWrap());
            if (active != null) active.eval(-2);
            return;
        }
        View old = selected != null ? tabsList.findViewWithTag(selected) : null;
        if (old != null) {
            setTabStyle((ViewGroup) old, selected, false);
            WebRootWrap wrap = selected.getWrap();
            wrap.setVisibility(View.INVISIBLE);
            MainRootWrap active = getActiveWrap(wrap);
            if (active != null) active.eval(-5);
        }
        selected = tag;
        setTabStyle((ViewGroup) tab, tag, true);
        WebRootWrap wrap = tag.getWrap();
        wrap.setVisibility(View.VISIBLE);
        if (wrap instanceof MainRootPager) {
            MainRootPager pager = (MainRootPager) wrap;
            int index = pager.getPagerWrap().getActiveIndex();
            pager.onPagerChanged(index < 0 ? 0 : index, -1);
        } else if (wrap instanceof MainRootWrap) {
            MainRootWrap rw = (MainRootWrap) wrap;
            if (rw.getRootView() == null) {
                rw.load(((CoreInfo) main.getSetting()).getAbsUrlWithHome(tag.getUrl()));
            } else {
                rw.eval(-3);
            }
            setCurrentPage(rw.getRootView().homeUrl);
        }
    }

    /**
     * Home tab, in experiment mode or with a log url only: submits the logs as feedback, on a
     * worker thread (it uploads and mails); nothing waits for the answer.
     */
    @Override
    public boolean onLongClick(View tab) {
        JsonModal task = new JsonModal(false);
        task.put("description", "long click on the home tab");
        AjwxUtil.runAjwxTask(main, "onFeedback@setting.feedback", task, null);
        return true;
    }

    /**
     * Messages to the tab bar: target is the tag of a tab's bubble ("bubble" on the home tab, the
     * tab's entry on the others), data the count; empty or "0" hides it.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if (target == null) return;
        View bubble = tabsList.findViewWithTag(target);
        if (bubble == null) return;
        boolean show = data != null && data.length() > 0 && !"0".equals(data);
        if (bubble instanceof TextView) {
            ((TextView) bubble).setText(show ? data : "");
        }
        bubble.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void setTabStyle(ViewGroup tab, TagInfo tag, boolean select) {
        ((TextView) tab.getChildAt(0)).setTextColor(select ? colorSelect : colorNormal);
        tag.useBestIcon((ImageView) tab.getChildAt(1), select ? 1 : 0);
    }

    private static MainRootWrap getActiveWrap(WebRootWrap wrap) {
        if (wrap instanceof MainRootPager) {
            PagerWrap pager = ((MainRootPager) wrap).getPagerWrap();
            View active = pager != null ? pager.getActivePager() : null;
            return active instanceof MainRootWrap ? (MainRootWrap) active : null;
        }
        return wrap instanceof MainRootWrap ? (MainRootWrap) wrap : null;
    }

    /** 当前显示的页面(统计用) */
    public static void setCurrentPage(String url) {
        if (currentPage != null) UMUtil.closePage(currentPage);
        currentPage = url;
        if (url != null) UMUtil.startPage(url);
    }

    public static void closeCurrentPage() {
        if (currentPage != null) UMUtil.closePage(currentPage);
    }

    public static void startCurrentPage() {
        if (currentPage != null) UMUtil.startPage(currentPage);
    }

    /**
     * Back from the background: the visible page is shown again.
     */
    public static void wakenRootWrap(CoreActivity main) {
        CoreInfo setting = main.getSetting();
        if (setting == null || setting.getTagInfo() == null) return;
        for (TagInfo tag : setting.getTagInfo()) {
            WebRootWrap wrap = tag.getWrap();
            if (wrap != null && wrap.getVisibility() == View.VISIBLE) {
                MainRootWrap active = getActiveWrap(wrap);
                if (active != null) active.eval(-3);
                return;
            }
        }
    }
}
