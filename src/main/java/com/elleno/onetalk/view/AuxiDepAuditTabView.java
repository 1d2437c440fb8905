/*
 * Shows join applications in a pull-to-refresh RecyclerView that loads more rows as it scrolls.
 * onLoad builds the views and must run first. loadData and onRefresh start again from the first
 * page and onLoadMoreRequested asks for the next; both go through request, whose reply arrives in
 * onLoadAudit. cursor, isLoading and needReload are shared between these steps: one request runs
 * at a time, and a restart asked for during a load is replayed when that load returns. Tapping a
 * row hands it to the details page.
 */
package com.elleno.onetalk.view;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;

import java.util.List;
import java.util.Locale;

/**
 * One list of applications to join an organisation (by status: 1 waiting, 2 agreed, 3 refused;
 * 0 all, for the search page), paged as it scrolls, refreshed by a pull; a row opens the
 * application's page.
 */
public class AuxiDepAuditTabView implements SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener {
    /** Nothing loaded yet. */
    public boolean isFirst = true;
    /** The search page's list: it loads nothing without a keyword. */
    public boolean isSearch;

    private CoreModal modal;
    private CoreActivity main;
    private SwipeRefreshLayout mRefreshLayout;
    private AuditListAdapter mAdapter;
    private TextView mTipsTv;
    private String orgId;
    private int status;
    private int count;
    private String keywords;
    /**
     * Paging position from the last reply. Null means the next request fetches the first page and
     * its reply replaces the list.
     */
    private String cursor;
    /**
     * True from sending a request until its reply reaches onLoadAudit.
     */
    private boolean isLoading;
    /**
     * Set when a first-page load is asked for while another request is running.
     */
    private boolean needReload;

    /**
     * Label for an application status; 0 and unknown codes give an empty string.
     */
    public static String getAuditStatus(int status) {
        switch (status) {
            case 1:
                return "待审核";
            case 2:
                return "已通过";
            case 3:
                return "已拒绝";
            default:
                return "";
        }
    }

    public View onLoad(Object handle, int width, int height, JsonModal attr) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        orgId = attr.optString("orgId");
        status = attr.optInt("status");
        // The page size is at least 10: a smaller count such as 5 gives 10, while 20 stays 20.
        count = Math.max(attr.optInt("count"), 10);
        View root = modal.getScaledLayout(R.layout.auxi_dep_audit_tab_view);
        mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        recyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        mAdapter = new AuditListAdapter();
        mAdapter.setOnItemClickListener(this);
        // The empty view's hint is filled by onLoadAudit when a first page comes back empty, and
        // cleared by clearData.
        View empty = modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = (TextView) empty.findViewById(R.id.tv_hint);
        mAdapter.setEmptyView(empty);
        mAdapter.setOnLoadMoreListener(this, recyclerView);
        recyclerView.setAdapter(mAdapter);
        return root;
    }

    /** Loads the first page again. */
    public void loadData() {
        // A search list without keywords loads nothing, and isFirst stays true.
        if (isSearch && TextUtils.isEmpty(keywords)) return;
        isFirst = false;
        cursor = null;
        request();
    }

    /** Loads the first page of the applications matching the keyword. */
    public void loadData(String keywords) {
        this.keywords = keywords;
        loadData();
    }

    /**
     * Empties the list and the keyword. In search mode, refreshes then do nothing until
     * loadData(String) supplies a new keyword.
     */
    public void clearData() {
        keywords = null;
        cursor = null;
        mAdapter.setNewData(null);
        mTipsTv.setText("");
    }

    @Override
    public void onRefresh() {
        if (isSearch && TextUtils.isEmpty(keywords)) {
            // Stops the spinner here, since no reply will come back to stop it.
            mRefreshLayout.setRefreshing(false);
            return;
        }
        loadData();
    }

    @Override
    public void onLoadMoreRequested() {
        // No cursor means the last page was already shown, so loading more ends here.
        if (cursor == null) mAdapter.loadMoreEnd(true);
        else request();
    }

    private void request() {
        // Only one request runs at a time. A restart (cursor null) during a load is remembered and
        // replayed from onLoadAudit, while a next-page request during a load is dropped.
        if (isLoading) {
            if (cursor == null) needReload = true;
            return;
        }
        isLoading = true;
        JsonModal data = new JsonModal(false);
        data.put("orgId", orgId);
        // Status 0 lists all applications, so no status filter is sent.
        if (status > 0) data.put("status", status);
        data.put("count", count);
        if (cursor != null) data.put("cursor", cursor);
        if (!TextUtils.isEmpty(keywords)) data.put("keywords", keywords);
        AjwxUtil.runAjwxTask(main, "onLoadAudit@user.auditList", data, this);
    }

    public void onLoadAudit(Object data) {
        // Whether this reply appends or replaces is decided by the cursor as it stands now, before
        // it is overwritten below.
        boolean append = cursor != null;
        isLoading = false;
        // A restart came during this load, so its reply is discarded. loadData has already cleared
        // the cursor, so request fetches the first page instead.
        if (needReload) {
            needReload = false;
            mAdapter.loadMoreComplete();
            request();
            return;
        }
        if (mRefreshLayout.isRefreshing()) mRefreshLayout.setRefreshing(false);
        // On a failed reply the list and cursor stay as they were, so a later scroll or pull can
        // try again.
        if (!(data instanceof JsonModal)) {
            CommonUtil.toast("网络好像有问题，请稍后再试");
            mAdapter.loadMoreComplete();
            return;
        }
        JsonModal source = (JsonModal) data;
        cursor = source.optString("cursor");
        List<AuditInfo> elements = null;
        // Rows are read only when the reply has elements. Otherwise elements stays null, and a
        // first page then shows the empty hint.
        if (source.asModal("elements") != null) {
            elements = source.toList(AuditInfo.class);
            source.pop();
        }
        if (append) {
            if (elements != null) mAdapter.addData(elements);
        } else {
            mAdapter.setNewData(elements);
            if (elements == null || elements.isEmpty()) mTipsTv.setText(isSearch ? "没有找到相关的申请" : "暂无申请");
        }
        // A null cursor from the reply marks the last page and ends loading more.
        if (cursor == null) mAdapter.loadMoreEnd(true);
        else mAdapter.loadMoreComplete();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AuditInfo item = (AuditInfo) adapter.getItem(position);
        if (item == null) return;
        // The row is stored under the shared key audit_info before AuxiDepAuditInfoPage opens.
        main.setShared("audit_info", item);
        FixUtil.openPage(modal.getWeb(), AuxiDepAuditInfoPage.class, "申请详情", null);
    }

    /** The rows: who applied, to which organisation, when, and the state of the application. */
    public static class AuditListAdapter extends BaseQuickAdapter<AuditInfo, BaseViewHolder> {

        public AuditListAdapter() {
            super(R.layout.item_audit);
        }

        @Override
        protected void convert(BaseViewHolder helper, AuditInfo item) {
            // Formatter reads the long createTime as milliseconds since the epoch in the default
            // time zone, and prints it as year-month-day hour:minute.
            helper.setText(R.id.tv_name, item.getName())
                    .setText(R.id.tv_org, item.getOrgName())
                    .setText(R.id.tv_time, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getCreateTime()))
                    .setText(R.id.tv_status, getAuditStatus(item.getStatus()));
        }
    }

    /** An application to join an organisation. */
    public static class AuditInfo extends JsonClass {
        /**
         * Instances are built from the reply's entries by source.toList in onLoadAudit.
         */
        private String uid;
        private String name;
        private String orgId;
        private String orgName;
        private int orgType;
        private String deptId;
        private String jobTitle;
        private String govArea;
        private String reason;
        private String comment;
        /**
         * Uses the codes that getAuditStatus labels: 1 waiting, 2 agreed, 3 refused.
         */
        private int status;
        private long createTime;
        private long auditTime;
        private String certFile;
        private String licFile;

        public String getUid() {
            return uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOrgId() {
            return orgId;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public int getOrgType() {
            return orgType;
        }

        public String getDeptId() {
            return deptId;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public String getGovArea() {
            return govArea;
        }

        public void setGovArea(String govArea) {
            this.govArea = govArea;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getComment() {
            return comment;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getAuditTime() {
            return auditTime;
        }

        public void setAuditTime(long auditTime) {
            this.auditTime = auditTime;
        }

        public String getCertFile() {
            return certFile;
        }

        public String getLicFile() {
            return licFile;
        }
    }
}
