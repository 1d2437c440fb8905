/*
 * Horizontal pager of web pages with a matching row of tab labels. Clicks on tabs or buttons are
 * turned into page switches, restyled tabs and loads of the next page. urlsList, the tab views and
 * the pager's child wraps are kept index-aligned. setTabsData rebuilds all three from a JSON list,
 * reusing pages whose URL ends with an entry's id, swapping them into place, and appending or
 * trimming the rest. A pager can take over the activity's pager tag from an earlier MainRootPager
 * (topWrap), copy that pager's tabs when first shown, and hand the tag back when destroyed.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.BoxTextView;
import com.elleno.view.OnPagerEvent;
import com.elleno.view.PagerWrap;
import com.elleno.view.WebRootPager;

public class MainRootPager extends WebRootPager implements OnPagerEvent, View.OnClickListener {
    private int colorNormal;
    private int colorSelect;
    private JsonModal tabsData;
    private LinearLayout tabsList;
    private float textSizeNormal;
    private float textSizeSelect;
    /**
     * Pager that held the activity's pager tag before saveTopWrap. Tab updates are forwarded to
     * it, and destroy puts it back in the tag.
     */
    private MainRootPager topWrap;
    /**
     * Page URL for each pager child, by index. Entries may be null, and such pages are not loaded.
     */
    private String[] urlsList;
    private int topMargin = 0;

    public MainRootPager(Context context) {
        super(context);
    }

    public MainRootPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MainRootPager(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    /**
     * The top margin is read here, so setTopMargin must be called before load to have any effect.
     */
    public void load() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = this.topMargin;
        setRootPager(layoutParams);
        getPagerWrap().setPagerEvent(this);
    }

    private void adjustTabArea(View view) {
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) this.tabsList.getParent();
        // Example: a scroll view 300px wide scrolled to 100 shows 100 to 400. A tab starting at 50
        // scrolls the view to 50, and a tab ending at 450 scrolls it to 150. A tab already fully
        // visible causes no scroll.
        int right = horizontalScrollView.getRight() - horizontalScrollView.getLeft();
        int scrollX = horizontalScrollView.getScrollX();
        int visibleRight = scrollX + right;
        if (view.getLeft() < scrollX) {
            horizontalScrollView.scrollTo(view.getLeft(), 0);
        } else if (view.getRight() > visibleRight) {
            horizontalScrollView.scrollTo(view.getRight() - right, 0);
        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ImageView) {
            // An image tagged close finishes the activity. Any other image is passed to the active
            // page.
            if (TextUtils.equals("close", String.valueOf(view.getTag()))) {
                CoreActivity.getActivity(-1).finish();
                return;
            }
            MainRootWrap mainRootWrap = (MainRootWrap) getPagerWrap().getActivePager();
            if (mainRootWrap != null) {
                mainRootWrap.onClick(view);
            }
        } else {
            int indexOfChild = this.tabsList.indexOfChild(view);
            int activeIndex = getPagerWrap().getActiveIndex();
            // A tap on the selected tab does not switch pages; it sends eval(-2) to the active
            // page instead.
            if (indexOfChild == activeIndex) {
                MainRootWrap activeWrap = (MainRootWrap) getPagerWrap().getActivePager();
                if (activeWrap != null) {
                    activeWrap.eval(-2);
                    return;
                }
                return;
            }
            onPagerChanged(indexOfChild, activeIndex);
            getPagerWrap().scrollToPager(indexOfChild);
            adjustTabArea(view);
        }
    }

    @Override
    public void onPagerChanged(int newPager, int oldPager) {
        BoxTextView oldTab = (BoxTextView) this.tabsList.getChildAt(oldPager);
        if (oldTab != null) {
            oldTab.setTextColor(this.colorNormal);
            oldTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizeNormal);
        }
        BoxTextView newTab = (BoxTextView) this.tabsList.getChildAt(newPager);
        if (newTab != null) {
            newTab.setTextColor(this.colorSelect);
            newTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizeSelect);
            adjustTabArea(newTab);
        }
        // The old page gets eval(-5) only if its web view exists. The new page is resumed or, if
        // it was never built, loaded from urlsList.
        hide(oldPager);
        load(newPager);
    }

    private void hide(int index) {
        MainRootWrap mainRootWrap = (MainRootWrap) getPagerWrap().linear.getChildAt(index);
        if (mainRootWrap != null && mainRootWrap.getRootView() != null) {
            mainRootWrap.eval(-5);
        }
    }

    private void load(int index) {
        MainRootWrap mainRootWrap = (MainRootWrap) getPagerWrap().linear.getChildAt(index);
        if (mainRootWrap != null) {
            load(index, mainRootWrap);
        }
    }

    private void load(int index, MainRootWrap mainRootWrap) {
        if (mainRootWrap.getRootView() != null) {
            mainRootWrap.eval(-3);
            // setCurrentPage after load in the other branch relies on mainRootWrap.load having
            // created the root view.
            MainTabsClick.setCurrentPage(mainRootWrap.getRootView().homeUrl);
        } else if (this.urlsList != null && this.urlsList.length > index && this.urlsList[index] != null) {
            mainRootWrap.load(getUrl(this.urlsList[index]));
            MainTabsClick.setCurrentPage(mainRootWrap.getRootView().homeUrl);
        }
    }

    private String getUrl(String url) {
        // Relative tab URLs are resolved against the home through the settings, so the context
        // must be a CoreActivity whose settings are a CoreInfo.
        return ((CoreInfo) ((CoreActivity) getContext()).getSetting()).getAbsUrlWithHome(url);
    }

    public JsonModal getTabsData() {
        return this.tabsData;
    }

    private int findTab(int from, String id) {
        while (from < this.urlsList.length) {
            // Matches the first non-null URL at or after from that ends with id, and returns -1 if
            // none does.
            if (!(this.urlsList[from] == null || !this.urlsList[from].endsWith(id))) {
                return from;
            }
            from++;
        }
        return -1;
    }

    private void switchTab(int high, int low) {
        if (high <= low) {
            int temp = low;
            low = high;
            high = temp;
        }
        // remove the higher index first so the lower index stays valid
        View highChild = this.pagerWrap.linear.getChildAt(high);
        this.pagerWrap.linear.removeViewAt(high);
        View lowChild = this.pagerWrap.linear.getChildAt(low);
        this.pagerWrap.linear.removeViewAt(low);
        // The higher-indexed child goes in at low first, which shifts the list back so that high
        // is again a valid insert position. Example: A B C D E F swapping 2 and 5 leaves A B F D E
        // C. The URL entries are swapped to match.
        this.pagerWrap.linear.addView(highChild, low);
        this.pagerWrap.linear.addView(lowChild, high);
        String url = this.urlsList[low];
        this.urlsList[low] = this.urlsList[high];
        this.urlsList[high] = url;
    }

    public void setTabsData(final String url, final JsonModal data) {
        TaskDispatcher.postIfNot(new Runnable() {
            @Override
            public void run() {
                if (MainRootPager.this.pagerWrap != null && MainRootPager.this.pagerWrap.linear != null) {
                    // Entry i of data drives tab i and page i. The tab view is restyled and
                    // retitled if one exists, or a new one is cloned from tab 0's padding, gravity
                    // and layout. For the page, an existing wrap whose URL ends with the entry's
                    // id is swapped into slot i. Otherwise a wrap is appended with URL url?id and
                    // swapped back to i.
                    int length = data.length();
                    CoreActivity coreActivity = (CoreActivity) MainRootPager.this.getContext();
                    MainRootWrap mainRootWrap = (MainRootWrap) MainRootPager.this.pagerWrap.linear.getChildAt(0);
                    BoxTextView boxTextView = (BoxTextView) MainRootPager.this.tabsList.getChildAt(0);
                    int i = 0;
                    while (i < length) {
                        // Between ofModal(i) and pop below, the optString calls read this entry's
                        // title and id.
                        data.ofModal(i);
                        if (i < MainRootPager.this.tabsList.getChildCount()) {
                            BoxTextView existingTab = (BoxTextView) MainRootPager.this.tabsList.getChildAt(i);
                            existingTab.setTextColor(MainRootPager.this.colorNormal);
                            existingTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainRootPager.this.textSizeNormal);
                            existingTab.setText(data.optString("title"));
                        } else {
                            BoxTextView newTab = new BoxTextView(coreActivity);
                            newTab.setPadding(boxTextView.getPaddingLeft(), 0, boxTextView.getPaddingRight(), 0);
                            newTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainRootPager.this.textSizeNormal);
                            newTab.setGravity(boxTextView.getGravity());
                            newTab.setTextColor(MainRootPager.this.colorNormal);
                            newTab.setText(data.optString("title"));
                            newTab.setOnClickListener(MainRootPager.this);
                            MainRootPager.this.tabsList.addView(newTab, boxTextView.getLayoutParams());
                        }
                        boolean found = false;
                        // Pages are searched only while i is below the current child count.
                        // Example: with 2 pages and 3 entries, i = 2 always appends a new wrap,
                        // which already lands at index 2, so no swap is needed.
                        if (i < MainRootPager.this.pagerWrap.linear.getChildCount()) {
                            int findTab = MainRootPager.this.findTab(i, data.optString("id"));
                            if (findTab != -1) {
                                if (findTab != i) {
                                    MainRootPager.this.switchTab(i, findTab);
                                }
                                found = true;
                            }
                        }
                        if (!found) {
                            MainRootWrap newWrap = new MainRootWrap(coreActivity);
                            // New pages copy the entry of page 0, so the pager must already hold
                            // at least one wrap.
                            newWrap.setEntry(mainRootWrap.getEntry());
                            MainRootPager.this.pagerWrap.linear.addView(newWrap, MainRootPager.this.pagerWrap.getPagerWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
                            String[] grownUrls = new String[(MainRootPager.this.urlsList.length + 1)];
                            System.arraycopy(MainRootPager.this.urlsList, 0, grownUrls, 0, MainRootPager.this.urlsList.length);
                            MainRootPager.this.urlsList = grownUrls;
                            MainRootPager.this.urlsList[MainRootPager.this.urlsList.length - 1] = url + "?" + data.optString("id");
                            if (i < MainRootPager.this.urlsList.length - 1) {
                                MainRootPager.this.switchTab(i, MainRootPager.this.urlsList.length - 1);
                            }
                        }
                        data.pop();
                        i++;
                    }
                    // Tabs, pages and URLs beyond the new list length are dropped. Removed pages
                    // are destroyed from the end so the remaining indexes stay fixed.
                    if (length < MainRootPager.this.tabsList.getChildCount()) {
                        MainRootPager.this.tabsList.removeViews(length, MainRootPager.this.tabsList.getChildCount() - length);
                    }
                    if (length < MainRootPager.this.pagerWrap.linear.getChildCount()) {
                        while (length < MainRootPager.this.pagerWrap.linear.getChildCount()) {
                            int childCount = MainRootPager.this.pagerWrap.linear.getChildCount() - 1;
                            MainRootWrap lastWrap = (MainRootWrap) MainRootPager.this.pagerWrap.linear.getChildAt(childCount);
                            MainRootPager.this.pagerWrap.linear.removeViewAt(childCount);
                            lastWrap.destroy();
                        }
                    }
                    if (length < MainRootPager.this.urlsList.length) {
                        String[] trimmedUrls = new String[length];
                        System.arraycopy(MainRootPager.this.urlsList, 0, trimmedUrls, 0, length);
                        MainRootPager.this.urlsList = trimmedUrls;
                    }
                    data.pop();
                    // A clone is kept so that onShow in another pager can replay the same list.
                    MainRootPager.this.tabsData = data.clone();
                    BoxTextView firstTab = (BoxTextView) MainRootPager.this.tabsList.getChildAt(0);
                    firstTab.setTextColor(MainRootPager.this.colorSelect);
                    firstTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainRootPager.this.textSizeSelect);
                    MainRootPager.this.pagerWrap.scrollTo(0, 0);
                    // The first tab is always selected afterwards. Its page is focused and loaded
                    // only while this pager is visible.
                    if (MainRootPager.this.getVisibility() == View.VISIBLE) {
                        MainRootWrap firstWrap = (MainRootWrap) MainRootPager.this.pagerWrap.linear.getChildAt(0);
                        if (firstWrap.getRootView() != null) {
                            firstWrap.getRootView().requestFocus();
                        }
                        MainRootPager.this.load(0, firstWrap);
                    }
                    if (MainRootPager.this.topWrap != null) {
                        // The same list is pushed to the earlier pager, so both tab rows stay in
                        // step.
                        MainRootPager.this.topWrap.setTabsData(url, data);
                    }
                }
            }
        });
    }

    public void activateTab(int select) {
        // Selecting through performClick takes the same path as a user tap, including eval(-2)
        // when the tab is already active.
        if (select < this.tabsList.getChildCount()) {
            ((BoxTextView) this.tabsList.getChildAt(select)).performClick();
        }
    }

    public void saveTopWrap() {
        CoreInfo coreInfo = (CoreInfo) ((CoreActivity) getContext()).getSetting();
        // The tag is taken over only once, and only when its current wrap is another
        // MainRootPager.
        if (this.topWrap == null && (coreInfo.getPagerTag().getWrap() instanceof MainRootPager)) {
            this.topWrap = (MainRootPager) coreInfo.getPagerTag().getWrap();
            coreInfo.getPagerTag().setWrap(this);
        }
    }

    public void onShow() {
        PagerWrap wrap = getPagerWrap();
        if (wrap != null) {
            int activeIndex = wrap.getActiveIndex();
            if (activeIndex != -1) {
                MainRootWrap mainRootWrap = (MainRootWrap) wrap.linear.getChildAt(activeIndex);
                if (mainRootWrap.getRootView() == null) {
                    // On show, an active page that has no web view yet is loaded from its URL.
                    String[] urls = getUrlsList();
                    if (urls != null && urls.length > activeIndex && urls[activeIndex] != null) {
                        mainRootWrap.load(getUrl(urls[activeIndex]));
                    }
                }
            }
        }
        // The tabs are copied from the earlier pager using the URL in slot 1 as the base, so this
        // call needs topWrap and a second URL entry.
        setTabsData(this.urlsList[1], this.topWrap.getTabsData());
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An old size of 0 by 0 marks the first layout. onShow then runs later through the
        // dispatcher, by name, and only for a pager that took over a tag.
        if (oldh == 0 && oldw == 0 && this.topWrap != null) {
            TaskDispatcher.postReflex(this, "onShow");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Gives the pager tag back to the earlier pager so it becomes current again.
        if (this.topWrap != null) {
            ((CoreInfo) ((CoreActivity) getContext()).getSetting()).getPagerTag().setWrap(this.topWrap);
            this.topWrap = null;
        }
    }

    public void setTabsList(LinearLayout linearLayout) {
        this.tabsList = linearLayout;
    }

    public String[] getUrlsList() {
        return this.urlsList;
    }

    public void setUrlsList(String[] urlsList) {
        this.urlsList = urlsList;
    }

    public void setColorNormal(int colorNormal) {
        this.colorNormal = colorNormal;
    }

    public void setColorSelect(int colorSelect) {
        this.colorSelect = colorSelect;
    }

    public void setTextSizeNormal(float textSizeNormal) {
        this.textSizeNormal = textSizeNormal;
    }

    public void setTextSizeSelect(float textSizeSelect) {
        this.textSizeSelect = textSizeSelect;
    }
}
