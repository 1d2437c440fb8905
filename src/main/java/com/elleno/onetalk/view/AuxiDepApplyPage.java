/*
 * Lists the user's applications in a pull-to-refresh RecyclerView, reusing the adapter and item
 * type from AuxiDepAuditTabView. A swipe refresh, a scroll to the bottom of the list and a
 * "loaded" message each call loadData. onLoadAudit then turns the reply into list rows, an
 * empty-list hint or a network toast. Tapping a row puts that item in shared state under
 * "audit_info" and opens the detail page. onLoad must run first, because it builds the views and
 * the modal that every other method uses.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.List;

@SuppressWarnings("unchecked")
public class AuxiDepApplyPage implements AuxiPort, AuxiPost, SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private FixCoreView core;

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * setNewData replaces this adapter's contents on each successful load, so repeated loads
     * redraw the list and do not append to it.
     */
    private AuxiDepAuditTabView.AuditListAdapter mAuditListAdapter;
    /**
     * Hint label inside the adapter's empty view; it is rewritten when a load returns no items.
     */
    private TextView mTipsTv;
    /**
     * "All loaded" footer, attached only while the list holds items.
     */
    private TextView footView;

    @Override
    public View onLoad(Object hand, int width, int height, JsonModal data) {
        this.modal = new CoreModal(hand);
        this.main = this.modal.getMain();
        core = (FixCoreView) this.modal.getScaledLayout(R.layout.auxi_my_audit_apply_page);
        this.core.setQuickGestureMode(1);
        this.core.setAgency(this);
        initView(this.core);
        return this.core;
    }

    private void initView(View mRoot) {
        mRefreshLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = (RecyclerView) mRoot.findViewById(R.id.rv_list);

        ItemDividerDecoration mItemDecoration = new ItemDividerDecoration(this.main, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(mItemDecoration);
        mAuditListAdapter = new AuxiDepAuditTabView.AuditListAdapter();
        mAuditListAdapter.setOnItemClickListener(this);
        // The adapter shows this view when it has no data. Its hint label is kept so onLoadAudit
        // can change the text.
        View message = this.modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = (TextView) message.findViewById(R.id.tv_hint);
        mAuditListAdapter.setEmptyView(message);
        recyclerView.setAdapter(mAuditListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滑到底部时重新加载
                if (!ViewCompat.canScrollVertically(recyclerView, 1)) {
                    loadData();
                }
            }
        });

        footView = new TextView(this.main);
        footView.setText("✓已全部加载");
        // LinearLayout.LayoutParams extends MarginLayoutParams, so the cast below is valid. The
        // top and bottom margins are 17 passed through the view's scaling.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = this.core.getScaledSize(17);
        ((ViewGroup.MarginLayoutParams) params).setMargins(0, padding, 0, padding);
        footView.setLayoutParams(params);
        footView.setGravity(Gravity.CENTER);
        footView.setTextColor(Color.parseColor("#000000"));
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    public void onLoadAudit(Object data) {
        if (data instanceof JsonModal) {
            JsonModal source = (JsonModal) data;
            // A reply without "elements" leaves the list and the footer unchanged, but the spinner
            // is still stopped below.
            JsonModal class_v = source.asModal("elements");
            if (class_v != null) {
                List<AuxiDepAuditTabView.AuditInfo> elements = source.toList(AuxiDepAuditTabView.AuditInfo.class);
                // A null or empty list shows the hint and drops the footer. Otherwise the new rows
                // replace the old ones and the footer is attached after them.
                if (elements == null || elements.size() == 0) {
                    mTipsTv.setText("您还没有申请~~");
                    mAuditListAdapter.removeFooterView(footView);
                } else {
                    mAuditListAdapter.setNewData(elements);
                    mAuditListAdapter.setFooterView(footView);
                }
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        // This runs for every reply, good or bad, so the refresh spinner does not stay on.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    private void loadData() {
        // The task string begins with the name onLoadAudit, the method here that takes the reply.
        AjwxUtil.runAjwxTask(this.main, "onLoadAudit@user.myAuditList", null, this);
    }

    @Override
    public void onMessage(View vue, String data, String type) {
        // Messages of any other type are ignored.
        if (TextUtils.equals(type, "loaded")) {
            loadData();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AuxiDepAuditTabView.AuditInfo item = (AuxiDepAuditTabView.AuditInfo) adapter.getItem(position);
        // BaseQuickAdapter returns null for a position outside its data, so such a click does
        // nothing.
        if (item == null) {
            return;
        }
        // The item goes into shared state before the detail page opens.
        this.main.setShared("audit_info", item);
        FixUtil.openPage(this.modal.getWeb(), AuxiDepAuditInfoPage.class, "申请详情", null);
    }
}
