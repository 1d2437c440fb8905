/*
 * Filters a list of micro apps handed over by the caller and returns the one the user taps. onLoad
 * takes the list from the activity's shared values under the entry key. Each header message runs a
 * substring search over app titles into the DevAppAdapter, and a tap stores the app under "info",
 * posts back with entry and finishes the page.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 另类：搜索微应用
 */
public class AuxiSearchDevAppPage implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.OnItemClickListener {
    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;
    private RecyclerView mRecyclerView;
    private AuxiDevAppPage.DevAppAdapter devAppAdapter;
    private List<AuxiDevAppPage.DevAppInfo> dataList;
    private String entry;

    @Override //AuxiPort
    public View onLoad(Object handle, int vr, int hr, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();

        entry = data.optString("entry");
        // The caller stores the full list under the entry key; the same key is used when posting
        // the result back.
        dataList = (List<AuxiDevAppPage.DevAppInfo>) main.getShared(entry, true);
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_search_org_page);
        core.setQuickGestureMode(0);
        core.setAgency(this);

        initView();
        return core;
    }

    private void initView() {
        mRecyclerView = (RecyclerView) core.findViewById(R.id.rv_list);
        ItemDividerDecoration itemDecoration = new ItemDividerDecoration(main, 1);
        mRecyclerView.addItemDecoration(itemDecoration);

        devAppAdapter = new AuxiDevAppPage.DevAppAdapter();
        devAppAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(devAppAdapter);
    }

    @Override
    public void onShow(View wrap) {
        main.baseLayout.postToBehind("",  null);
    }

    @Override //AuxiPost
    public void onMessage(View v, String type, String msg) {
        // Every message is treated as a search, with the keyword taken from the type argument; msg
        // is ignored.
        searchApp(type);
    }

    /**
     * A null key does nothing and a blank one only shows a hint. Matching is a case-sensitive
     * substring test on the title, so "Mail" finds "MailBox" but not "mailbox", and apps without a
     * title are skipped.
     */
    private void searchApp(String key) {
        if (key == null) return;
        if (key.trim().length() == 0) {
            CommonUtil.toast(main.getResources().getString(R.string.search_input_tips));
            return;
        }
        List<AuxiDevAppPage.DevAppInfo> findList = new ArrayList<>();
        for (AuxiDevAppPage.DevAppInfo item : dataList) {
            if (item.getTitle() == null) continue;
            if (item.getTitle().contains(key)) {
                findList.add(item);
            }
        }
        // An empty result still replaces the list, so the screen clears as well as showing the
        // toast.
        if (findList.size() == 0) {
            CommonUtil.toast(main.getResources().getString(R.string.search_center_tips1));
        }
        devAppAdapter.setNewData(findList);
    }

    @Override // 点击应用事件
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The keyboard is hidden before the page is left.
        InputMethodManager imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        AuxiDevAppPage.DevAppInfo info = (AuxiDevAppPage.DevAppInfo) adapter.getItem(position);
        if (info == null) return;
        // The chosen app goes back under "info", followed by setFreePost with entry and finishing
        // the page, the same order as the department picker.
        main.setShared("info", info);
        main.setFreePost(true, null, entry);
        main.finish();
    }
}
