/*
 * Lets the user search organizations by keyword, page through the results and either pick one or
 * ask the previous page to create a new one. Search text arrives through onMessage, which starts a
 * request through startNewSearch and searchOrg; onSearchOrg takes the response, appends its rows
 * to dataList and updates the list, the not-found layout and a footer text that also serves as the
 * "view more" button. The methods share three pieces of state. isLock allows one request at a
 * time, cursor carries the server's paging position, and isLoadMore tells the response handler
 * whether to append to the shown list or to show a fresh first page. Picking a row stores it under
 * the shared key "org" and closes the page.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

public class AuxiSearchOrgPage implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.OnItemClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;
    
    private TextView tvLoadMore;
    private OrgAdapter mOrgAdapter;
    private LinearLayout mNotFoundLayout;
    private RecyclerView mRecyclerView;
    
    private String searchText;
    private String entry;
    private int orgType;
    /**
     * Empty for the first page; each response replaces it with the server's cursor, which the next
     * "view more" request sends back.
     */
    private String cursor = "";
    /**
     * Page size sent as count; onSearchOrg also treats a response with fewer rows than this as the
     * last page.
     */
    private int mCount = 30;
    private int formatType = 1;
    /**
     * Footer count template; its single %s receives the output of getCountStr.
     */
    private String countTips = "约有%s条匹配的记录";
    
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        // Handed back unchanged through setFreePost when a row is picked; createOrg overwrites it
        // with "createOrg".
        entry = data.optString("entry");
        orgType = data.optInt("orgType");
        
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_search_org_page);
        core.setQuickGestureMode(0);
        core.setAgency(this);
        initView();
        return core;
    }
    
    private void initView() {
        mRecyclerView = (RecyclerView) core.findViewById(R.id.rv_list);
        mNotFoundLayout = (LinearLayout) core.findViewById(R.id.ll_center);
        LinearLayout llTop = (LinearLayout) core.findViewById(R.id.ll_top);
        
        llTop.setVisibility(View.VISIBLE);
        TextView tvCreate1 = (TextView) core.findViewById(R.id.tv_notfound_create);
        TextView tvCreate2 = (TextView) core.findViewById(R.id.tv_notfound_create2);
        
        // Both create links share one handler, so creating from either place leaves the page the
        // same way.
        tvCreate1.setClickable(true);
        tvCreate1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrg(v);
            }
        });
        tvCreate2.setClickable(true);
        tvCreate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrg(v);
            }
        });
        
        mRecyclerView.addItemDecoration(new ItemDividerDecoration(main, 1));
        mOrgAdapter = new OrgAdapter();
        mOrgAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mOrgAdapter);
        
        // The footer is built in code: a horizontal row holding tvLoadMore with a scaled 10 px
        // margin on every side.
        int px10 = core.getScaledSize(10);
        LinearLayout linearLayout = new LinearLayout(main);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(px10, px10, px10, px10);
        
        tvLoadMore = new TextView(main);
        tvLoadMore.setGravity(Gravity.CENTER);
        tvLoadMore.setTextSize(17);
        // Stays hidden until a response with rows, or an ended load-more, gives it a count to
        // show.
        tvLoadMore.setVisibility(View.GONE);
        tvLoadMore.setEnabled(true);
        // Requests the next page for the last keyword with the stored cursor; setNoLoadMore
        // disables this view once paging ends, so taps stop reaching this listener.
        tvLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLoadMore = true;
                searchOrg(searchText);
            }
        });
        tvLoadMore.setText("");
        
        // As the adapter's footer it is drawn after the rows and survives every setNewData call.
        mOrgAdapter.setFooterView(linearLayout);
        linearLayout.addView(tvLoadMore, params);
    }
    
    @Override
    public void onShow(View item) {
        AuxiDepEditPage.DepInfo parent;
        // Reads the same "org" key that onItemClick writes, and shows its title, or null when
        // nothing is stored.
        parent = (AuxiDepEditPage.DepInfo) main.getShared("org", true);
        String title = parent != null ? parent.getTitle() : null;
        main.baseLayout.post(title, "$b");//显示标题
    }
    
    private List<AuxiDepEditPage.DepInfo> dataList = new ArrayList<>();
    private boolean isLoadMore;//是否加载更多
    @Override
    public void onMessage(View item, String data, String entry) {
        // Every new search restarts paging, so rows and paging state from the previous keyword
        // are dropped when its request is actually sent.
        
        if (TextUtils.equals(entry, "search.1")) {
            // Keywords of fewer than two characters are rejected with a toast and the footer is
            // hidden; the current rows stay.
            if (data.length() > 1) {
                startNewSearch(data);
            } else {
                CommonUtil.toast("请至少输入2个关键字");
                tvLoadMore.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals(entry, "search.2")) {
            // An emptied keyword clears the rows; a single character is ignored silently, with no
            // toast and no reset.
            if(TextUtils.isEmpty(data)) {
                mOrgAdapter.setNewData(null);
                tvLoadMore.setVisibility(View.GONE);
                return;
            }

            if (data.length() > 1) {
                startNewSearch(data);
            }
        }
        
    }
    
    private boolean isLock = false;//锁定状态，请求进行中
    /** Starts a search for a new keyword. Nothing is reset while a request is still running. */
    private void startNewSearch(String key) {
        if (isLock) {
            return;
        }
        // A new list is created instead of clearing the old one, because the adapter may still be
        // showing the old list object through setNewData until the new response arrives.
        dataList = new ArrayList<>();
        isLoadMore = false;
        searchOrg(key);
    }
    private void searchOrg(String key) {
        // Only a load-more call keeps the cursor; any other call asks for the first page again.
        if (!isLoadMore) {
            cursor = "";
        }
        if(isLock) {
            return;
        }
        // The lock is cleared only at the end of onSearchOrg, on both the success and the failure
        // path, so at most one search runs; keywords or taps that arrive meanwhile are dropped,
        // not queued.
        isLock = true;
        searchText = key;
        JsonModal param = new JsonModal(false);
        param.put("keyword", key);
        param.put("cursor", cursor);
        param.put("count", mCount);
        param.put("format", formatType);
        // An orgType of 0 leaves the parameter out of the request.
        if(orgType!=0){
            param.put("orgType",orgType);
        }
        AjwxUtil.runAjwxTask(main, "onSearchOrg@user.searchOrg", param, this);
    }
    
    /**
     * Totals below 10000 are shown as they are (9999 gives "9999"); larger ones are shown in units
     * of 10000 with "W": 20000 gives "2W", 15000 gives "1.5W", and 12345 gives "1.23W" after %.2f
     * rounding.
     */
    private String getCountStr(int total) {
        String content;
        if (total >= 10000) {
            if (total % 10000 == 0) {
                content = total / 10000 + "W";
            } else if (total % 1000 == 0) {
                content = String.format("%.1f", total / 10000.0) + "W";
            } else {
                content = String.format("%.2f", total / 10000.0) + "W";
            }
        } else {
            content = total + "";
        }
        return content;
    }
    
    /**
     * Ends paging: the footer becomes a disabled gray count, such as the template filled with
     * "72", with no link to tap.
     */
    private void setNoLoadMore(int total) {
        isLoadMore = false;
        tvLoadMore.setEnabled(false);
        tvLoadMore.setVisibility(View.VISIBLE);
        String content = String.format(countTips, getCountStr(total));
        SpannableString spannable = new SpannableString(content);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#646464")), 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvLoadMore.setText(spannable);
    }
    
    /**
     * Leaves isLoadMore set so the next response is appended; the gray span covers the count plus
     * the comma, and the blue span covers the trailing link text, split at content.length().
     */
    private void setNormalLoadMore(int total) {
        isLoadMore = true;
        tvLoadMore.setEnabled(true);
        tvLoadMore.setVisibility(View.VISIBLE);
        String content = String.format(countTips, getCountStr(total)) + "，";
        String fullContent = content + "查看更多>>";
        SpannableString spannable = new SpannableString(fullContent);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#646464")), 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#2C8AD3")), content.length(), fullContent.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvLoadMore.setText(spannable);
    }
    
    /** 搜索组织回调 */
    public void onSearchOrg(Object res) {
        if(res != null) {
            JsonModal object = (JsonModal) res;
            
            int total = object.optInt("total");
            cursor = object.optString("cursor");
            List<AuxiDepEditPage.DepInfo> items = (List<AuxiDepEditPage.DepInfo>)object.optModal("items").toList(AuxiDepEditPage.DepInfo.class);
            if (items != null && items.size() != 0) {
                mNotFoundLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                //有数据,显示列表页
                if (items.size() < mCount) {
                    //数据已全部返回
                    if (isLoadMore) {
                        dataList.addAll(items);
                        mOrgAdapter.setNewData(dataList);
                        setNoLoadMore(total);
                    } else {
                        dataList.addAll(items);
                        // A first page of 5 to 29 rows still shows only 5 and keeps "view more".
                        // The rest is already in dataList and appears when the next request
                        // returns, even empty, through the isLoadMore branches.
                        if(items.size() >= 5){
                            List<AuxiDepEditPage.DepInfo> newItems = items.subList(0, 5);
                            mOrgAdapter.setNewData(newItems);
                            setNormalLoadMore(total);
                        }else{
                            mOrgAdapter.setNewData(items);
                            setNoLoadMore(total);
                        }
                    }
                } else {
                    dataList.addAll(items);
                    if (isLoadMore) {
                        setNormalLoadMore(total);
                        mOrgAdapter.setNewData(dataList);
                    } else {
                        //第一次搜索，取前面的5条数据展示
                        setNormalLoadMore(total);
                        List<AuxiDepEditPage.DepInfo> newItems = items.subList(0, 5);
                        mOrgAdapter.setNewData(newItems);
                    }
                    
                }
            } else {
                // An empty page after a load-more keeps the rows already loaded and only ends
                // paging; an empty first search shows the not-found layout instead.
                if (isLoadMore) {
                    setNoLoadMore(total);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mNotFoundLayout.setVisibility(View.GONE);
                    mOrgAdapter.setNewData(dataList);
                } else {
                    //显示空数据
                    tvLoadMore.setText("");
                    tvLoadMore.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.GONE);
                    mNotFoundLayout.setVisibility(View.VISIBLE);
                    mOrgAdapter.setNewData(null);
                }
            }
        }else{
            // A null response counts as a network failure; the rows and the cursor stay as they
            // were.
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
    }
    
    public void createOrg(View view) {
        //隐藏软键盘后返回，由上一页处理创建组织
        entry = "createOrg";
        InputMethodManager im = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        
        // Posts "createOrg" in place of the entry received in onLoad and stores no "org" object,
        // so the caller can tell a create request from a pick.
        main.setFreePost(true, null, entry);
        main.finish();
    }
    
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        //隐藏软键盘
        InputMethodManager im = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        //保存选中的组织并返回
        AuxiDepEditPage.DepInfo item = (AuxiDepEditPage.DepInfo) adapter.getItem(position);
        if (item == null) {
            return;
        }
        
        //保存到共享数据中
        main.setShared("org", item);
        //触发下步
        main.setFreePost(true, null, entry);
        main.finish();
    }
    
    //适配器
    public static class OrgAdapter extends BaseQuickAdapter<AuxiDepEditPage.DepInfo, BaseViewHolder> {
        OrgAdapter() {
            super(R.layout.item_dep_read);
        }
        
        @Override
        protected void convert(BaseViewHolder helper, AuxiDepEditPage.DepInfo item) {
            // Rows never show the selection mark, because a tap picks the row and leaves the page
            // at once.
            helper.setText(R.id.tv_org, item.getTitle())
                    .setVisible(R.id.iv_selected, false);
        }
    }
    
}
