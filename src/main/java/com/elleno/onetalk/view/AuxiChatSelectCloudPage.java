package com.elleno.onetalk.view;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.OnSelectFileListener;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;

import java.util.HashSet;
import java.util.Set;

/**
 * AuxiChatSelectCloudPage
 * 云盘文件选择页面
 */
public class AuxiChatSelectCloudPage implements AuxiPost, AuxiPort, ViewPager.OnPageChangeListener, OnSelectFileListener, View.OnClickListener {
    private CoreActivity main;
    private FixCoreView core;
    private ViewPager mPager;
    private AuxiChatSelectMyFile mAuxiChatSelectMyFile;
    private AuxiChatSelectCorpFile mAuxiChatSelectCorpFile;
    private TextView mTvTotal, mTvOk;
    private Set<StorageInfo> mStorageInfos;
    /**
     * The key under which the selection is shared and posted back when OK is pressed.
     */
    private String entry;

    /**
     * 界面被加载
     *
     * @param modal  模式信息
     * @param width  宽度
     * @param height 高度
     * @param config 配置信息
     * @return View 页面
     */
    public View onLoad(Object modal, int width, int height, JsonModal config) {
        AuxiModal aux = new AuxiModal(modal);
        main = aux.getMain();
        core = new FixCoreView(main);
        entry = config.optString("entry");
        mStorageInfos = new HashSet<>();
        View rootView = core.getScaledLayout(R.layout.auxi_chat_select_cloud_page);
        core.parent = aux.getParent();
        core.addView(rootView);
        core.setAgency(this);
        core.setQuickGestureMode(2);
        // Registers the "back" message, which onMessage routes to the tab currently shown.
        core.pushBack(this, null, "back");
        initView();
        return core;
    }

    private void initView() {
        mPager = (ViewPager) core.findViewById(R.id.pager);
        mTvTotal = (TextView) core.findViewById(R.id.tv_total);
        mTvOk = (TextView) core.findViewById(R.id.tv_ok);
        mAuxiChatSelectMyFile = new AuxiChatSelectMyFile();
        mAuxiChatSelectCorpFile = new AuxiChatSelectCorpFile();
        mAuxiChatSelectMyFile.setOnSelectFileListener(this);
        mAuxiChatSelectCorpFile.setOnSelectFileListener(this);
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        // Tab order matters: index 0 is the personal file list and 1 the corporate one, as assumed
        // by onMessage and onPageSelected.
        adapter.addView(mAuxiChatSelectMyFile.onLoad(core, 0, 0, null));
        adapter.addView(mAuxiChatSelectCorpFile.onLoad(core, 0, 0, null));
        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(this);
        mTvOk.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(mTvOk, new ButtonDrawable(main.getResColor(R.color.title_wrap)));
        // Sets both labels for the empty selection before anything is picked.
        updateCount();
    }

    /**
     * 页面收到消息
     *
     * @param source 源界面
     * @param data   附带数据
     * @param name   消息名称
     */
    public void onMessage(View source, String data, String name) {
        if (TextUtils.equals(name, "loaded")) {
            // Only the first tab loads up front; the second loads on its first selection.
            mAuxiChatSelectMyFile.loadFiles();
        } else if (TextUtils.equals(name, "tabs_changed")) {
            // The data is the tab index as a decimal string; a non-number throws here.
            int position = Integer.valueOf(data);
            mPager.setCurrentItem(position);
        } else if (TextUtils.equals(name, "back")) {
            if (mPager.getCurrentItem() == 0)
                mAuxiChatSelectMyFile.onBackPressed();
            else
                mAuxiChatSelectCorpFile.onBackPressed();
        }
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected(int position) {
        // Lazy one-time load of the corporate tab when it is first shown.
        if (position == 1 && mAuxiChatSelectCorpFile.isFirst) {
            mAuxiChatSelectCorpFile.isFirst = false;
            mAuxiChatSelectCorpFile.loadEntry();
        }
        // Posts the new index under "$b", so the tab bar follows a swipe.
        main.baseLayout.post(String.valueOf(position), "$b");
    }

    /**
     * Called when the scroll state changes. Useful for discovering when the user
     * begins dragging, when the pager is automatically settling to the current page,
     * or when it is fully stopped/idle.
     *
     * @param state The new scroll state.
     * @see ViewPager#SCROLL_STATE_IDLE
     * @see ViewPager#SCROLL_STATE_DRAGGING
     * @see ViewPager#SCROLL_STATE_SETTLING
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTrigger(StorageInfo item) {
        // Toggles selection by id, not by object equality.
        boolean contains = false;
        for (StorageInfo info : mStorageInfos) {
            if (TextUtils.equals(item.getId(), info.getId())) {
                mStorageInfos.remove(info);
                contains = true;
                // The break right after remove is required. Continuing to iterate the HashSet
                // after changing it would throw ConcurrentModificationException.
                break;
            }
        }
        if (!contains) {
            mStorageInfos.add(item);
        }
        updateCount();
    }

    @Override
    public Set<StorageInfo> getSelected() {
        // Returns the set itself, so callers share later toggles.
        return mStorageInfos;
    }

    private void updateCount() {
        // Only entries with etype 1 add to the size total. The sum is an int, so totals beyond
        // Integer.MAX_VALUE wrap.
        int total = 0;
        for (StorageInfo info : mStorageInfos) {
            if (info.getEtype() == 1)
                total += info.getSize();
        }
        mTvTotal.setText(main.getResources().getString(R.string.chat_select_cloud_total, CloudExplorerAdapter.convertStorage(total)));
        mTvOk.setText(main.getResources().getString(R.string.chat_select_cloud_ok, mStorageInfos.size()));
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ok) {
            // With an empty selection nothing is shared or posted, and the page just closes.
            if (mStorageInfos.size() > 0) {
                main.setShared(entry, mStorageInfos);
                main.setFreePost(true, null, entry);
            }
            main.finish();
        }
    }
}
