package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebRootView;
import com.elleno.view.WebRootWrap;

/**
 * One page of the main screen (a tab, or a page of a pager): an optional title bar (layout
 * root_wrap_t1, its first child) over a root web view. The web view sits below a visible title
 * bar plus topMargin. Title buttons call the page's entry function with their tag.
 */
public class MainRootWrap extends WebRootWrap implements View.OnClickListener, View.OnLongClickListener {
    private int topMargin;
    private String entry;
    private boolean third;

    public MainRootWrap(Context context) {
        super(context);
    }

    public MainRootWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRootWrap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    /**
     * A third party page: loads in an AuxiThirdView (zoom, downloads, titles posted to this wrap).
     */
    public void setThird(boolean third) {
        this.third = third;
    }

    // 标题栏可见时, 网页位于标题栏之下
    private int getRootTop() {
        View title = findViewById(R.id.root_title_t1_text);
        if (title == null) return topMargin;
        View frame = (View) title.getParent();
        if (frame.getVisibility() != View.VISIBLE) return topMargin;
        return topMargin + frame.getLayoutParams().height;
    }

    /**
     * Puts an already loaded root view into this wrap.
     */
    public void load(WebRootView root) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = getRootTop();
        setRootView(root, lp);
    }

    public void load(String url) {
        CoreActivity main = (CoreActivity) getContext();
        WebRootView root;
        if (third) {
            AuxiThirdView view = WebCoreMock.trim(main, AuxiThirdView.class, 0);
            view.setHomeUrl(url);
            view.onLoad(null, false, true, false, null, null, new MainCoreData(view), null);
            root = view;
        } else {
            root = WebCoreMock.trim(main, WebRootView.class, 0);
            root.setHomeUrl(url);
            root.onLoad(url, false, true, false, null, null, new MainCoreData(root), null);
        }
        load(root);
    }

    /**
     * Loads url carrying the tab parameters of its pager (AuxiRootPager).
     */
    public void load(String url, String index, String tabsTarget, String tabsLayout) {
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.indexOf('?') == -1 ? '?' : '&').append("tabsIndex=").append(index);
        if (tabsTarget != null) sb.append("&tabsTarget=").append(NetA2Mapper.encodeUrl(tabsTarget));
        if (tabsLayout != null) sb.append("&tabsLayout=").append(NetA2Mapper.encodeUrl(tabsLayout));
        load(sb.toString());
    }

    /**
     * -2: the tab is selected again, reload; -3: the page is shown; -5: the page is hidden.
     */
    public void eval(int code) {
        WebRootView root = getRootView();
        if (root == null) return;
        switch (code) {
            case -2:
                root.reload();
                break;
            case -3:
                root.onResume();
                root.requestFocus();
                break;
            case -5:
                root.onPause();
                break;
        }
    }

    /**
     * Opens the url of a title button item (config.window.navigationBar): called by name.
     */
    public void openUrl(JsonModal item) {
        String url = item.optString("url");
        if (url == null || getRootView() == null) return;
        AssistUtil.openExtUrlWithTitle(getRootView(), (CoreActivity) getContext(), url, item.optString("text"));
    }

    @Override
    public void onClick(View view) {
        WebRootView root = getRootView();
        if (root == null || entry == null) return;
        root.evalJavascript(String.format("%s(%s)", entry, view.getTag()));
    }

    @Override
    public boolean onLongClick(View view) {
        WebRootView root = getRootView();
        if (root == null) return false;
        root.onUserLongClick(0);
        return true;
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if ("top-tip".equals(target)) {
            MainRootRender._setTopTip((CoreActivity) getContext(), this, "1".equals(data));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != getRootView() && child instanceof AuxiPost) {
                    ((AuxiPost) child).onMessage(child, data, target);
                }
            }
        } else if ("reset".equals(target)) {
            WebRootView root = getRootView();
            if (root == null) {
                load(data);
            } else {
                root.loadUrl(data);
            }
        } else if (target != null && target.startsWith("$b")) {
            View text = findViewById(R.id.root_title_t1_text);
            if (text == null) return;
            if ("$b".equals(target)) {
                ((TextView) text).setText(data);
            } else if ("$b.show".equals(target) || "$b.hide".equals(target)) {
                ((View) text.getParent()).setVisibility("$b.show".equals(target) ? View.VISIBLE : View.INVISIBLE);
                WebRootView root = getRootView();
                if (root != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) root.getLayoutParams();
                    lp.topMargin = getRootTop();
                    root.setLayoutParams(lp);
                }
            }
        } else {
            super.onMessage(view, data, target);
        }
    }
}
