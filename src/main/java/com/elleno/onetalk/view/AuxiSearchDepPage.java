/*
 * Lets the user walk an organization tree one level at a time and pick a department, returning the
 * choice through the activity's shared values before finishing. mPaths holds the breadcrumb from
 * the top organization down to curDep. loadDep shows curDep's children from mCaches, or fetches
 * them with loadDepOnline, whose reply reaches onLoadDep and fills the cache. updatePath redraws
 * the clickable breadcrumb. A header keyword runs searchDep, whose results replace the list until
 * back is pressed, and both network calls share the isLock flag so only one request runs at a
 * time.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.view.AuxiDepEditPage.DepInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 浏览组织结构树以选取一个部门
 */
public class AuxiSearchDepPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {
    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;

    private String orgId, orgTitle; //顶级组织的ID和标题
    private DepInfo curDep; //当前浏览的部门

    private TextView mTvPath;
    private RecyclerView mRecyclerView;
    private AuxiSearchOrgPage.OrgAdapter mSearchAdapter;
    private DepAdapter mDepAdapter;

    /**
     * Children of each department already fetched, keyed by department id, so revisiting a level
     * skips the network.
     */
    private HashMap<String, List<DepInfo>> mCaches;
    /**
     * Breadcrumb path: index 0 is the top organization and the last entry is curDep after each
     * navigation step.
     */
    private List<DepInfo> mPaths;
    /**
     * Key passed to setFreePost when a department is chosen.
     */
    private String entry;

    /**
     * Reads the top organization from the data, starts the breadcrumb with it as the only entry
     * and builds the view; the first list load waits for the "loaded" message in onMessage.
     */
    @Override //AuxiPort
    public View onLoad(Object handle, int vr, int hr, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        orgId = data.optString("orgId");
        orgTitle = data.optString("orgTitle");
        entry = data.optString("entry");
        curDep = new DepInfo(orgId, orgTitle);

        //部门列表缓存及浏览路径
        mCaches = new HashMap<>();
        mPaths = new ArrayList<>();
        mPaths.add(curDep);

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_search_org_page);
        core.setQuickGestureMode(1);
        core.pushBack(this);
        core.setAgency(this);
        initView();
        return core;
    }

    private void initView() {
        mTvPath = (TextView) core.findViewById(R.id.tv_path);
        mTvPath.setMovementMethod(LinkMovementMethod.getInstance());
        mRecyclerView = (RecyclerView) core.findViewById(R.id.rv_list);
        ItemDividerDecoration itemDecoration = new ItemDividerDecoration(main, 1);
        mRecyclerView.addItemDecoration(itemDecoration);

        // Search results use the organization page's adapter; the recycler swaps between it and
        // mDepAdapter, and which one is attached tells onMessage how to handle back.
        mSearchAdapter = new AuxiSearchOrgPage.OrgAdapter();
        mSearchAdapter.setOnItemClickListener(this);

        mDepAdapter = new DepAdapter();
        mDepAdapter.setOnItemClickListener(this);
        // Only the department list reports child-view clicks; a child click selects that
        // department instead of opening it.
        mDepAdapter.setOnItemChildClickListener(this);
        mRecyclerView.setAdapter(mDepAdapter);
    }

    @Override //AuxiPost
    public void onMessage(View v, String type, String msg) {
        if (TextUtils.equals(msg, "loaded")) {
            loadDep();
        } else if (TextUtils.equals(msg, "back")) {
            // Back first leaves search results, then climbs one breadcrumb level, and finishes the
            // page only at the top organization. Example: path [Org, A, B] becomes [Org, A] and
            // A's children load.
            if (mRecyclerView.getAdapter() == mSearchAdapter) {
                mRecyclerView.setAdapter(mDepAdapter);
            } else {
                if (mPaths.size() <= 1) {
                    main.finish();
                } else {
                    mPaths.remove(mPaths.size() - 1);
                    curDep = mPaths.get(mPaths.size() - 1);
                    loadDep();
                }
            }
        } else if (TextUtils.equals(msg, "onClickHead")) { //搜索
            // The search keyword arrives in the type argument, not in msg.
            searchDep(type);
        }
    }

    @Override // 列表选项点击事件
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter == mSearchAdapter) {
            DepInfo info = (DepInfo) adapter.getItem(position);
            if (info == null) return;
            // Choosing a search result returns it under "dep" and finishes the page.
            main.setShared("dep", info);
            main.setFreePost(true, null, entry);
            main.finish();
        } else if ((adapter == mDepAdapter)) {
            DepInfo info = (DepInfo) adapter.getItem(position);
            // Drilling down is ignored while a request is pending; otherwise the tapped department
            // is pushed onto the path and becomes curDep.
            if (info == null || isLock) return;
            mPaths.add(info);
            curDep = info;
            loadDep();
        }
    }

    // 部门列表子控件点击事件
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Selects the row's department without opening it, returning it the same way as a search
        // result.
        DepInfo info = (DepInfo) adapter.getItem(position);
        if (info == null) return;
        main.setShared("dep", info);
        main.setFreePost(true, null, entry);
        main.finish();
    }

    /**
     * 相应调整列表时，将列表Scroll的位置重置为第一个。
     */
    private void scrollToTop() {
        // Called after each list swap so a new level or result set starts at its first row.
        RecyclerView.LayoutManager m = mRecyclerView.getLayoutManager();
        m.scrollToPosition(0);
    }

    /**
     * A cache hit fills the list at once, while a miss leaves the list to onLoadDep. The
     * breadcrumb is redrawn in both cases because mPaths has already changed.
     */
    private void loadDep() {
        if (mCaches.containsKey(curDep.getId())) {
            mDepAdapter.setNewData(mCaches.get(curDep.getId()));
            if (mRecyclerView.getAdapter() != mDepAdapter) {
                mRecyclerView.setAdapter(mDepAdapter);
            }
            scrollToTop();
        } else {
            loadDepOnline();
        }
        updatePath();
    }

    private void updatePath() {
        // Each department title becomes a clickable span tagged with its path index, with " > "
        // between segments; an entry with a null title adds no text, no span and no separator.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        final int size = mPaths.size();
        for (int i = 0; i < size; i++) {
            int k = ssb.length();
            DepInfo parent = mPaths.get(i);
            if (parent != null && parent.getTitle() != null) {
                ssb.append(parent.getTitle());
            }
            int k2 = ssb.length();
            if (k < k2) {
                ClickableSpan clickableSpan = new IndexedClickableSpan(i) {
                    @Override
                    public void onClick(View widget, int index) {
                        // size is captured when the text is built, and it matches mPaths because
                        // loadDep rebuilds the breadcrumb after every path change. Example: with
                        // [Org, A, B], tapping A (index 1) clears subList(2, 3), leaving [Org, A],
                        // and then loads A.
                        if (index == size - 1) return; //最后一个
                        curDep = mPaths.get(index);
                        if (size > index + 1) {
                            mPaths.subList(index + 1, size).clear();
                        }
                        loadDep();
                    }
                };
                ssb.setSpan(clickableSpan, k, k2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (i != size - 1) {
                    ssb.append(" > ");
                }
            }
        }
        mTvPath.setText(ssb);
    }

    /**
     * True while a catalog or search request is pending; cleared only in onLoadDep and
     * onSearchDep.
     */
    private boolean isLock;
    /**
     * Id whose children were requested, kept apart from curDep because the user can go back or
     * jump along the breadcrumb before the reply arrives.
     */
    private String mLoadingId;
    private void loadDepOnline() {
        // One request at a time, shared with searchDep. Calls made while a request is pending are
        // dropped, but onLoadDep then loads curDep if it changed, and the lock is released only in
        // the callbacks.
        if (isLock) return;
        isLock = true;
        mLoadingId = curDep.getId();
        JsonModal jp = new JsonModal(false);
        jp.put("mode", 1);
        jp.put("orgOrDeptId", curDep.getId());
        jp.put("depth", 1);
        jp.put("filter", 1);
        // onLoadDep below handles the reply to this task.
        AjwxUtil.runAjwxTask(main, "onLoadDep@contact.catalog", jp, this);
    }
    /**
     * Turns the reply into the sorted children of mLoadingId. A reply that is not a JsonModal only
     * shows a toast and caches nothing.
     */
    public void onLoadDep(Object data) {
        if (data instanceof JsonModal) {
            JsonModal ret = (JsonModal) data;
            List<DepInfo> list = new ArrayList<>();
            // Each entry under "org" is entered with ofModal and left with pop, so every branch
            // below must pop once per entry before the next index.
            if (ret.asModal("org") != null) {
                final int len = ret.length();
                for (int i = 0; i < len; i ++) {
                    ret.ofModal(i);
                    DepInfo dep = new DepInfo();
                    String orgId = ret.optString("orgId");
                    // If no title came with the page data, the top organization's own entry
                    // supplies it and the breadcrumb root is renamed.
                    if (orgTitle == null && TextUtils.equals(this.orgId, orgId)) {
                        orgTitle = ret.optString("orgTitle");
                        mPaths.get(0).setTitle(orgTitle);
                        updatePath();
                    }
                    // 跳过当前部门自身及 orgType 为 1 的条目
                    if (TextUtils.equals(mLoadingId, orgId) || ret.optInt("orgType") == 1) {
                        // The requested department appears in its own reply and is skipped, along
                        // with orgType 1 entries; this pop keeps the nesting balanced before
                        // continue.
                        ret.pop();
                        continue;
                    }
                    dep.setId(orgId);
                    dep.setShowOrder(ret.optInt("showOrder"));
                    dep.setTitle(ret.optString("orgTitle"));
                    // An alias inside extras replaces the title shown in the list; the inner pop
                    // leaves extras.
                    if (ret.asModal("extras") != null) {
                        if (ret.exist("alias")) {
                            dep.setTitle(ret.optString("alias"));
                        }
                        ret.pop();
                    }
                    ret.pop();
                    list.add(dep);
                }
                ret.pop(); //remove org
            }
            // 先按 showOrder 排序，相同时按 title 排序
            Collections.sort(list, new Comparator<DepInfo>() {
                // Example: showOrder 1 and 3 give -2, so 1 sorts first; equal orders fall back to
                // title order.
                @Override
                public int compare(DepInfo o1, DepInfo o2) {
                    if (o1.getShowOrder() != o2.getShowOrder()) {
                        return o1.getShowOrder() - o2.getShowOrder();
                    }
                    return o1.getTitle().compareTo(o2.getTitle());
                }
            });
            // The reply is cached under the id that was requested, even if the user has moved on,
            // but it is shown only when that id is still curDep.
            mCaches.put(mLoadingId, list);
            if (TextUtils.equals(mLoadingId, curDep.getId())) {
                mDepAdapter.setNewData(list);
                if (mRecyclerView.getAdapter() != mDepAdapter) {
                    mRecyclerView.setAdapter(mDepAdapter);
                }
                scrollToTop();
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
        // If curDep changed while the request was pending, its children are loaded now that the
        // lock is free, from the cache or with a new request.
        if (!TextUtils.equals(mLoadingId, curDep.getId())) {
            loadDep();
        }
    }

    /**
     * Blocked by a pending request just like loadDepOnline, and an empty keyword does nothing. The
     * search covers the whole top organization, not just curDep.
     */
    private void searchDep(String msg) {
        if (isLock) return;
        if (TextUtils.isEmpty(msg)) return;
        isLock = true;
        JsonModal jp = new JsonModal(false);
        jp.put("keyword", msg);
        jp.put("orgId", orgId);
        AjwxUtil.runAjwxTask(main, "onSearchDep@user.searchDep", jp, this);
    }
    public void onSearchDep(Object data) {
        if (data != null) {
            // Results replace the department list until back is pressed; the path and the cache
            // stay unchanged.
            List<DepInfo> list = (List<DepInfo>) ((JsonModal) data).toList(DepInfo.class);
            mSearchAdapter.setNewData(list);
            if (mRecyclerView.getAdapter() != mSearchAdapter) {
                mRecyclerView.setAdapter(mSearchAdapter);
            }
            scrollToTop();
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
    }


    /**
     * Carries its breadcrumb index so the shared click handler in updatePath knows which segment
     * was tapped.
     */
    abstract static class IndexedClickableSpan extends ClickableSpan {
        private int index;
        public IndexedClickableSpan(int index) {
            this.index = index;
        }
        @Override
        public void onClick(View widget) {
            onClick(widget, index);
        }
        public abstract void onClick(View widget, int index);
    }

    /**
     * 列表适配器
     */
    static class DepAdapter extends BaseQuickAdapter<DepInfo, BaseViewHolder> {

        DepAdapter() {
            super(R.layout.item_dep_read);
        }

        /**
         * Rows show only the title; the selection mark stays hidden.
         */
        @Override
        protected void convert(BaseViewHolder helper, DepInfo item) {
            helper.setText(R.id.tv_org, item.getTitle())
                    .setVisible(R.id.iv_selected, false);
        }
    }
}
