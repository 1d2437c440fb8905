/*
 * Shows a pager of web widgets with an optional slide indicator and auto-advance. onLoad puts one
 * WebInnerView per element of the "pages" array into a PagerWrap. A configured slide view sits
 * over the pager and gets the current page index on every change. With more than one page and a
 * positive interval, run reposts itself to cycle pages until destroy clears the interval.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnPagerEvent;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PagerWrap;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebInnerView;

public class AuxiWebPagerView implements AuxiPort, CoreFree, OnShowEvent, OnPagerEvent, Runnable {
    private CoreModal core;

    @Override
    public View onLoad(Object o, int width, int height, JsonModal data) {
        core = new CoreModal(o);
        CoreActivity main = core.getMain();
        WebCoreView web = core.getWeb();

        AuxiLayout base = new AuxiLayout(main);
        base.setAgency(this);
        PagerWrap wrap = new PagerWrap(main);
        wrap.onLoad(0, false, false);
        wrap.setPagerEvent(this);

        // asModal moves data into the pages array, so length() counts pages. ofModal and pop step
        // into and out of each element, and the last pop returns to the root object.
        if (data.asModal("pages") != null) {
            size = data.length();
            for (int i = 0; i < size; i++) {
                data.ofModal(i);
                // The current element's toGeneric output becomes the data query of widget.html.
                // The URL is then made absolute against home.
                String url = "widget.html?data=" + data.toGeneric();
                url = AssistUtil.getAbsUrlWithHome(url);
                WebInnerView inner = WebCoreMock.trim(main, AuxiWebInnerView.class, 0);
                inner.onLoad(url, false, false, false,
                        web, web.coreData.createWebCorePort(inner), web.coreData.createWebCoreData(inner),
                        data, null, wrap.getLinear(), width, height, 0, 0, false, false);
                data.pop();
            }
            data.pop();
        }
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(width, height);
        base.addView(wrap, pp);
        pagerWrap = wrap;

        // The slide view's height and top are read from the slide object and scaled before layout.
        // The view gets the same data cursor, which is popped afterwards.
        if (data.asModal("slide") != null) {
            int h = data.optInt("height");
            h = core.getScaledSize(h);
            int m = data.optInt("top");
            m = core.getScaledSize(m);
            View sv = new AuxiSlideView().onLoad(o, width, h, data);
            slideView = sv;
            pp = new FrameLayout.LayoutParams(width, h);
            pp.topMargin = m;
            base.addView(sv, pp);
            data.pop();
        }
        // With zero or one page, interval stays 0, which turns off auto-advance in both onShow and
        // run.
        if (size > 1) {
            interval = data.optInt("interval");
        }
        return base;
    }

    /**
     * show is the index on screen. Both user swipes, through onPagerChanged, and run update it.
     */
    private int interval, size, show;
    private PagerWrap pagerWrap;
    private View slideView;

    @Override
    public void onPagerChanged(int newPager, int oldPager) {
        show = newPager;
        if (slideView instanceof AuxiPost) {
            AuxiPost aux = (AuxiPost) slideView;
            // The page index is sent as the data string with a null id.
            aux.onMessage(slideView, String.valueOf(newPager), null);
        }
    }

    @Override
    public void onShow(View view) {
        if (interval > 0) {
            // Removing the pending post first keeps repeated onShow calls from starting a second
            // repost chain.
            TaskDispatcher.removeCallbacks(this);
            TaskDispatcher.post(this, interval);
        }
    }

    @Override
    public void run() {
        // Wraps to the first page after the last; with 3 pages, show goes 0, 1, 2, 0.
        if (show + 1 < size) {
            show++;
        } else {
            show = 0;
        }
        if (pagerWrap != null) {
            pagerWrap.scrollToPager(show);
        }
        if (slideView instanceof AuxiPost) {
            AuxiPost aux = (AuxiPost) slideView;
            aux.onMessage(slideView, String.valueOf(show), null);
        }
        // Reposting only while interval is positive lets destroy end the chain by setting it to 0.
        if (interval > 0) TaskDispatcher.post(this, interval);
    }

    @Override
    public void destroy() {
        if (interval > 0) {
            TaskDispatcher.removeCallbacks(this);
            interval = 0;
        }
        if (pagerWrap != null) {
            // The linear container is detached first, then emptied from index 0 so each child is
            // removed before it is destroyed. WebViews get WebView.destroy; other CoreFree
            // children get their own destroy.
            ViewGroup linear = pagerWrap.getLinear();
            pagerWrap.removeView(linear);
            while (linear.getChildCount() > 0) {
                View child = linear.getChildAt(0);
                linear.removeViewAt(0);
                if (child instanceof WebView) {
                    WebView wv = (WebView) child;
                    wv.destroy();
                } else if (child instanceof CoreFree) {
                    CoreFree free = (CoreFree) child;
                    free.destroy();
                }
            }
        }
        if (slideView instanceof CoreFree) {
            CoreFree free = (CoreFree) slideView;
            free.destroy();
        }
    }
}
