/*
 * Shows call records on two swipeable tabs, each an AuxiTalkRecordView: tab 0 uses type 0 and tab
 * 1 uses type 1. onLoad builds the layout and an empty pager. onShow then needs the laid-out
 * height, creates both tab views and loads only tab 0. onMessage switches or refreshes tabs, and
 * it relies on onShow having created them.
 */
package com.elleno.onetalk.view;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiTalkRecordPage implements AuxiPort, AuxiPost, OnShowEvent, ViewPager.OnPageChangeListener {

    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;
    private AuxiTalkRecordView mAuxiTab1;
    private AuxiTalkRecordView mAuxiTab2;

    private ViewPager mPager;
    private ViewPagerAdapter mPagerAdapter;

    @Override
    public View onLoad(Object self, int width, int height, JsonModal params) {
        modal = new CoreModal(self);
        main = modal.getMain();

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_talk_record_page);
        core.setQuickGestureMode(2);
        core.setAgency(this);
        initView();
        return core;
    }

    private void initView() {
        mPager = core.findViewById(R.id.pager);
        mPagerAdapter = new ViewPagerAdapter();
        // A limit of 2 keeps both tab pages attached, so switching tabs does not rebuild either
        // list.
        mPager.setOffscreenPageLimit(2);
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Tab 1 loads lazily, only on the first selection of a non-zero page after onShow created
        // it; isInit blocks repeat loads.
        if(position != 0 && mAuxiTab2 != null && !mAuxiTab2.isInit) {
            mAuxiTab2.isInit = true;
            mAuxiTab2.loadTalkRecord();
        }
        main.baseLayout.post(String.valueOf(position), "$b");
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onMessage(View agent, String json, String title) {
        if(TextUtils.equals(title, "tabs_changed")) {
            if(json.equals("-1")) //表示要输入会议ID
                FixUtil.openPage(modal.getWeb(), AuxiMeetingSettingPage.class, "进入会议", null);
            else {
                // Any other value is a tab index; setCurrentItem triggers onPageSelected, which
                // handles the lazy load of tab 1.
                int pos = Integer.valueOf(json);
                mPager.setCurrentItem(pos);
            }
        } else if(TextUtils.equals(title, "refresh")) {
            if(mPager.getCurrentItem() == 0)
                this.mAuxiTab1.onRefresh();
            else
                this.mAuxiTab2.onRefresh();
        }
    }

    @Override
    public void onShow(View main) {
        // count is one more than the rows that fit, e.g. a height of 1000 px with 120 px rows
        // gives 1000/120+1 = 9, so the first page overfills the screen.
        int recycler_h = core.getHeight();
        int item_h = this.main.getResources().getDimensionPixelOffset(R.dimen.talk_record_height);
        int count = recycler_h / item_h + 1;
        mAuxiTab1 = new AuxiTalkRecordView();
        mAuxiTab2 = new AuxiTalkRecordView();

        JsonModal data = new JsonModal(false);
        data.put("type", 0);
        data.put("count", count);
        View view = this.mAuxiTab1.onLoad(this.modal.handle, 0, 0, data);
        mPagerAdapter.addView(view);

        data = new JsonModal(false);
        data.put("type", 1);
        data.put("count", count);
        view = this.mAuxiTab2.onLoad(modal.handle, 0, 0, data);
        mPagerAdapter.addView(view);
        mPagerAdapter.notifyDataSetChanged();
        // Only tab 0 loads here; tab 1 waits for onPageSelected.
        mAuxiTab1.loadTalkRecord();
    }
}
