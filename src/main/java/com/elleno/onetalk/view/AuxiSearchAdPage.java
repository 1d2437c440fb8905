/*
 * Lets the user drill through a tree of slash-separated paths and return one. onLoad turns the
 * starting path into the breadcrumb list mPaths, whose last entry is the current level curDep. Row
 * taps push a level, while breadcrumb taps or a back message pop levels, and each move calls
 * loadDep. loadDep shows children from mCaches or requests them; onLoadDep caches the reply. The
 * OK button or a row's child view stores the choice under the shared key ad, marks a post for
 * entry and finishes the activity.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuxiSearchAdPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {
    private CoreModal modal;
    private String entry;
    /**
     * Child lists keyed by parent path. Empty lists are cached too, so a level with no children is
     * not fetched again.
     */
    private java.util.HashMap<String, java.util.List<AuxiDepEditPage.DepInfo>> mCaches;

    /**
     * Never empty after fillAdPath; every method that changes it leaves curDep as its last entry.
     */
    private List<AuxiDepEditPage.DepInfo> mPaths;
    private AuxiDepEditPage.DepInfo curDep;

    private CoreActivity main;
    private FixCoreView core;
    private Button mBtnOk;
    private RecyclerView mRecyclerView;
    private AuxiSearchDepPage.DepAdapter mDepAdapter;
    private TextView mTvPath;
    private LinearLayout footerView;
    /**
     * True while a request is in flight; row taps and new requests are ignored until onLoadDep
     * clears it.
     */
    private boolean isLock;
    /**
     * Path the pending request was made for, so its reply is cached under the right key even if
     * the user has moved on.
     */
    private String mLoadingId;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();
        String ad = data.optString("ad");
        this.entry = data.optString("entry");

        mCaches = new HashMap<>();
        mPaths = new ArrayList<>();
        fillAdPath(ad);
        curDep = mPaths.get(mPaths.size() - 1);
        core = (FixCoreView)modal.getScaledLayout(R.layout.auxi_search_org_page);
        core.setQuickGestureMode(1);
        core.pushBack(this);
        core.setAgency(this);
        initView();
        return core;
    }

    private void initView(){
        mBtnOk = (Button) core.findViewById(R.id.btn_search_ad);
        mBtnOk.setVisibility(View.VISIBLE);
        mBtnOk.setBackgroundResource(R.color.search_ad_button_normal);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a choice below the root is reported; with just the root, the button only
                // closes the page.
                if (mPaths.size() > 1){
                    main.setShared("ad", curDep);
                    main.setFreePost(true, null, entry);
                }
                main.finish();
            }
        });
        mBtnOk.setEnabled(false);

        mTvPath = (TextView) core.findViewById(R.id.tv_path);
        mTvPath.setMovementMethod(LinkMovementMethod.getInstance());

        mRecyclerView = (RecyclerView) core.findViewById(R.id.rv_list);
        mRecyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));

        mDepAdapter = new AuxiSearchDepPage.DepAdapter();
        mDepAdapter.setOnItemClickListener(this);
        mDepAdapter.setOnItemChildClickListener(this);
        mRecyclerView.setAdapter(mDepAdapter);

        footerView = (LinearLayout) View.inflate(main, R.layout.content_search_ad_footer, null);
        mDepAdapter.setFooterView(footerView);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")){
            loadDep();
        }
        else if (TextUtils.equals(target, "back")){
            // At the root, back closes the page; deeper down, it drops one level and shows the
            // parent's children.
            if (mPaths.size() <= 1){
                main.finish();
            }
            else{
                mPaths.remove(mPaths.size() - 1);
                curDep = mPaths.get(mPaths.size() - 1);
                loadDep();
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (isLock) return;
        AuxiDepEditPage.DepInfo dep = (AuxiDepEditPage.DepInfo) adapter.getItem(position);
        if (dep == null) return;
        mPaths.add(dep);
        curDep = dep;
        loadDep();
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Returns the row's path directly without drilling into it; isLock does not block this.
        AuxiDepEditPage.DepInfo dep = (AuxiDepEditPage.DepInfo) adapter.getItem(position);
        if (dep == null) return;
        main.setShared("ad", dep);
        main.setFreePost(true, null, entry);
        main.finish();
    }

    private void scrollToTop(){
        mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    private void loadDep(){
        // Cached levels are shown at once, with the footer visible only for an empty list;
        // uncached levels are fetched. The breadcrumb is redrawn either way, even while a fetch is
        // pending.
        if (mCaches.containsKey(curDep.getId())){
            if (mCaches.get(curDep.getId()).size() > 0){
                footerView.setVisibility(View.GONE);
            }
            else{
                footerView.setVisibility(View.VISIBLE);
            }
            mDepAdapter.setNewData(mCaches.get(curDep.getId()));
            scrollToTop();
        }
        else{
            loadDepOnline();
        }
        updatePath();
    }

    private void fillAdPath(String ad){
        if (TextUtils.isEmpty(ad)){
            ad = "/";
        }
        // Walks backwards over slashes and prepends each proper prefix. For "/A/B", the loop adds
        // "/A" and then stops at the slash at 0. "/A/B" is then appended and "/" is put in front,
        // giving /, /A, /A/B. An empty path becomes "/" and yields only the root.
        int offset = ad.length();
        while (true){
            if (--offset >= 0
                    && (offset = ad.lastIndexOf('/', offset)) > 0
                    ){
                AuxiDepEditPage.DepInfo dep = new AuxiDepEditPage.DepInfo();
                dep.setId(ad.substring(0, offset));
                dep.setTitle(subAdLast(dep.getId()));
                mPaths.add(0, dep);
            }
            else{
                break;
            }
        }
        AuxiDepEditPage.DepInfo dep = new AuxiDepEditPage.DepInfo();
        dep.setId(ad);
        dep.setTitle(subAdLast(dep.getId()));
        mPaths.add(dep);
        if (!mPaths.get(0).getId().equals("/")){
            AuxiDepEditPage.DepInfo root = new AuxiDepEditPage.DepInfo();
            root.setId("/");
            root.setTitle("中国");
            mPaths.add(0, root);
        }
    }

    /**
     * Returns the last segment, so "/A/B" gives B and a path ending in a slash gives an empty
     * title.
     */
    private String subAdLast(String ad){
        if(ad.equals("/")) return "中国";
        int off = ad.lastIndexOf('/');
        if (off != -1) ad = ad.substring(off + 1);
        return ad;
    }

    private void updatePath(){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int total = mPaths.size();
        for (int idx = 0 ; idx < total; idx++){
            // An entry with an empty title gets neither a clickable span nor a separator.
            int lastIndex = builder.length();
            builder.append(mPaths.get(idx).getTitle());
            int selfIndex = builder.length();
            if (lastIndex < selfIndex){
                // Tapping entry i keeps entries 0 to i, makes i current and reloads; tapping the
                // last entry does nothing. total stays valid because every path change rebuilds
                // these spans through loadDep.
                builder.setSpan(new AuxiSearchDepPage.IndexedClickableSpan(idx){
                    @Override
                    public void onClick(View widget, int index) {
                        if (index == total - 1) return;
                        curDep = mPaths.get(index);
                        if (total > index + 1) mPaths.subList(index + 1, total).clear();
                        loadDep();
                    }
                }, lastIndex, selfIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (idx != (total - 1)){
                    builder.append(" > ");
                }
            }
        }
        // The text equals the root title alone only when no lower level shows a title, and then OK
        // stays disabled.
        if ("中国".equals(builder.toString())) {
            mBtnOk.setEnabled(false);
            mBtnOk.setBackgroundResource(R.color.search_ad_button_normal);
        }
        else {
            mBtnOk.setEnabled(true);
            mBtnOk.setBackgroundResource(R.color.search_ad_button_selected);
        }
        mTvPath.setText(builder);
    }

    private void loadDepOnline(){
        if (isLock) return;
        isLock = true;
        mLoadingId = curDep.getId();
        JsonModal jparam = new JsonModal(false);
        // The root is requested without p; other levels send their path as p. The task string
        // names onLoadDep as the handler for the reply.
        if (!curDep.getId().equals("/")) {
            jparam.put("p", curDep.getId());
        }
        AjwxUtil.runAjwxTask(main,
                "onLoadDep@user.searchAd", jparam, this);
    }

    public void onLoadDep(Object result) {
        // Each reply item is a child path titled by its last segment. The list is cached under
        // mLoadingId and shown only if that level is still current. A result that is not a
        // JsonModal caches nothing and shows a toast.
        if (result instanceof JsonModal){
            JsonModal data = (JsonModal) result;
            java.util.List<AuxiDepEditPage.DepInfo> deps = new java.util.ArrayList<>();
            for (int idx = 0, total = data.length(); idx < total; idx++){
                AuxiDepEditPage.DepInfo dep = new AuxiDepEditPage.DepInfo();
                dep.setId(data.optString(idx));
                dep.setTitle(subAdLast(dep.getId()));
                deps.add(dep);
            }
            mCaches.put(mLoadingId, deps);
            if (TextUtils.equals(mLoadingId, curDep.getId())) {
                if (deps.size() > 0){
                    footerView.setVisibility(View.GONE);
                }
                else{
                    footerView.setVisibility(View.VISIBLE);
                }
                mDepAdapter.setNewData(deps);
                scrollToTop();
            }
        }
        else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        // A level the user moved to during the request could not be fetched while locked, so it is
        // loaded now from the cache or by a new request.
        isLock = false;
        if (!TextUtils.equals(mLoadingId, curDep.getId())) {
            loadDep();
        }
    }
}
