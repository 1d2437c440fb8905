/*
 * Shows one organization's membership audits in a three-page ViewPager (labels 未审核, 已通过, 已拒绝, i.e.
 * statuses 1, 2 and 3), with three checkable text tabs kept in step with the pager. onLoad
 * inflates the layout and wires the pager and tabs, but the tab views are only built in onShow,
 * because the number of rows per request comes from the measured page height. Only the first tab
 * loads at once, and the others load the first time onPageSelected reaches them. onMessage sends
 * "refresh" to every tab and opens the search page on "search".
 */
package com.elleno.onetalk.view;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

/** 组织审核主页 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AuxiDepAuditListPage implements AuxiPort, AuxiPost,
        OnShowEvent, ViewPager.OnPageChangeListener, View.OnClickListener {
    private CoreModal modal; // 框架操作相关
    private CoreActivity main; // 组件所属 Activity
    private FixCoreView core; // 当前页内容

    private ViewPager mPager;
    private ViewPagerAdapter mPagerAdapter;
    private List<AuxiDepAuditTabView> mAuxiDepAuditTabViews;
    private List<Checkable> mCheckables;

    private String orgId;

    @Override
    public View onLoad(Object handle, int pWidth, int pHeight, JsonModal attr) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        // orgId is sent into every tab's parameters and into the search page's attributes.
        orgId = attr.optString("orgId"); // 获取原始页面信息
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_audit_list_page);
        core.setQuickGestureMode(2);
        core.setAgency(this);
        initView();
        return core;
    }

    private void initView() {
        mPager = (ViewPager) core.findViewById(R.id.pager);
        mPagerAdapter = new ViewPagerAdapter();
        // With only three pages, a limit of 3 keeps every tab view attached, so loaded lists are
        // not rebuilt when swiping.
        mPager.setOffscreenPageLimit(3);
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(mPagerAdapter);

        CheckedTextView ctv1 = (CheckedTextView) core.findViewById(R.id.ctv_tab1);
        CheckedTextView ctv2 = (CheckedTextView) core.findViewById(R.id.ctv_tab2);
        CheckedTextView ctv3 = (CheckedTextView) core.findViewById(R.id.ctv_tab3);
        ctv1.setOnClickListener(this);
        ctv2.setOnClickListener(this);
        ctv3.setOnClickListener(this);
        ctv1.setText("未审核");
        ctv2.setText("已通过");
        ctv3.setText("已拒绝");

        // The order must match the pager indices 0 to 2, because onPageSelected checks tabs by
        // index.
        mCheckables = new ArrayList<>();
        mCheckables.add(ctv1);
        mCheckables.add(ctv2);
        mCheckables.add(ctv3);
    }

    // count is the number of audit rows that fill one page, worked out in onShow.
    private void setupPagerData(int count) {
        AuxiDepAuditTabView tabView0 = new AuxiDepAuditTabView();
        AuxiDepAuditTabView tabView1 = new AuxiDepAuditTabView();
        AuxiDepAuditTabView tabView2 = new AuxiDepAuditTabView();
        mAuxiDepAuditTabViews = new ArrayList<>();
        mAuxiDepAuditTabViews.add(tabView0);
        mAuxiDepAuditTabViews.add(tabView1);
        mAuxiDepAuditTabViews.add(tabView2);
        // One JsonModal serves all three onLoad calls, with only status rewritten between them, so
        // each tab sees 1, 2 and 3 only for values it reads during its own onLoad.
        JsonModal modal = new JsonModal(false);
        modal.put("orgId", orgId);
        modal.put("status", 1);
        modal.put("count", count);
        mPagerAdapter.addView(tabView0.onLoad(main.baseLayout, 0, 0, modal));
        modal.put("status", 2);
        mPagerAdapter.addView(tabView1.onLoad(main.baseLayout, 0, 0, modal));
        modal.put("status", 3);
        mPagerAdapter.addView(tabView2.onLoad(main.baseLayout, 0, 0, modal));
        mPagerAdapter.notifyDataSetChanged();
        // Tabs 1 and 2 are not loaded here. onPageSelected loads them while their isFirst is still
        // true.
        tabView0.loadData();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // This relies on onShow having run, because mAuxiDepAuditTabViews is only created in
        // setupPagerData. The bound 3 must stay equal to the number of tabs.
        for (int i = 0; i < 3; i++) {
            mCheckables.get(i).setChecked(position == i);
            if (position == i) {
                AuxiDepAuditTabView tabView = mAuxiDepAuditTabViews.get(i);
                if (tabView.isFirst) tabView.loadData();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        // Clicks only move the pager. Tab checking and lazy loading happen in onPageSelected.
        switch (view.getId()) {
            case R.id.ctv_tab1: {
                mPager.setCurrentItem(0);
                break;
            }
            case R.id.ctv_tab2: {
                mPager.setCurrentItem(1);
                break;
            }
            case R.id.ctv_tab3: {
                mPager.setCurrentItem(2);
                break;
            }
        }
    }

    @Override
    public void onShow(View view) {
        // The content height minus one cell height, e.g. 1000 − 100 = 900 px. With an item height
        // of 150 this gives 900 / 150 + 1 = 7 rows, where the extra row covers a partly visible
        // one.
        int height = core.getHeight() - main.getResources().getDimensionPixelOffset(R.dimen.page_content_cell_height);
        int itemHeight = main.getResources().getDimensionPixelOffset(R.dimen.item_audit_height);
        int count = height / itemHeight + 1;
        setupPagerData(count);
    }

    @Override
    public void onMessage(View view, String type, String entry) {
        // A refresh reloads all three status lists, not only the visible one.
        if (TextUtils.equals(entry, "refresh")) {
            for (AuxiDepAuditTabView tabView : mAuxiDepAuditTabViews) {
                tabView.onRefresh();
            }
        } else if (TextUtils.equals(entry, "search")) {
            // t2 becomes the search page's attributes, and AuxiDepAuditTabPage.onLoad reads orgId
            // from it. t9 carries the title bar settings.
            JsonModal t2 = new JsonModal(false);
            t2.put("orgId", orgId);

            JsonModal t9 = new JsonModal(false);
            t9.put("key", "AuxiTitleBarT9");
            t9.put("entry", "search");
            t9.put("text", "搜索申请");
            FixUtil.openCustomFadePage(modal.getWeb(), AuxiDepAuditTabPage.class, null, t9, t2);
        }
    }
}
