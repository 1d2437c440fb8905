/*
 * Search page holding a single AuxiDepAuditTabView in search mode with status 0, created in onShow
 * once the page height gives the row count. Messages drive it: "refresh" reloads, "search.1" loads
 * results for the keyword passed in type, and "search.2" does the same but clears the list when
 * the keyword is empty.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

/** 组织审核搜索页 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AuxiDepAuditTabPage implements AuxiPort, AuxiPost, OnShowEvent {
    private CoreModal modal; // 框架操作相关
    private CoreActivity main; // 组件所属 Activity
    private FixCoreView core; // 当前页内容

    private AuxiDepAuditTabView mAuditListView;

    private String orgId;

    @Override
    public View onLoad(Object handle, int pWidth, int pHeight, JsonModal attr) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        orgId = attr.optString("orgId"); // 获取原始页面信息
        // The page starts as an empty FixCoreView, and the list view is added to it later in
        // setupPagerData.
        core = new FixCoreView(main);
        core.setQuickGestureMode(2);
        core.setAgency(this);
        return core;
    }

    private void setupPagerData(int count) {
        mAuditListView = new AuxiDepAuditTabView();
        // isSearch is set before onLoad so it already applies while the view loads.
        mAuditListView.isSearch = true;
        JsonModal modal = new JsonModal(false);
        modal.put("orgId", orgId);
        modal.put("status", 0);
        modal.put("count", count);
        core.addView(mAuditListView.onLoad(main.baseLayout, 0, 0, modal));
    }

    @Override
    public void onShow(View view) {
        // No header height is subtracted here, unlike the tabbed list page. For example, 900 / 150
        // + 1 = 7 rows.
        int count = core.getHeight() / main.getResources().getDimensionPixelOffset(R.dimen.item_audit_height) + 1;
        setupPagerData(count);
    }

    @Override
    public void onMessage(View view, String type, String entry) {
        // Every branch uses mAuditListView, which exists only after onShow has run.
        if (TextUtils.equals(entry, "refresh")) {
            mAuditListView.onRefresh();
        } else if (TextUtils.equals(entry, "search.1")) {
            mAuditListView.loadData(type);
        } else if (TextUtils.equals(entry, "search.2")) {
            if (TextUtils.isEmpty(type)) {
                mAuditListView.clearData();
            } else {
                mAuditListView.loadData(type);
            }
        }
    }
}
