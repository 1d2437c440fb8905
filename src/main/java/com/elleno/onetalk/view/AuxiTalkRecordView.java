/*
 * Shows one paged list of call records fetched by a search request, with pull to refresh, loading
 * more at the bottom, and opening a record's details. loadTalkRecord sends the request with the
 * rid cursor. The reply arrives in onLoadTalkRecord, which parses the items into TalkRecordInfo,
 * appends or replaces the list, and releases isLock. The refresh, scroll and load paths share
 * isLock, nextRid and hasMore, so one request runs at a time. onLoad must run first, since it sets
 * count, type, uid and the adapter.
 */
package com.elleno.onetalk.view;

import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.DialActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.talk.ActorsInfo;
import com.elleno.onetalk.fix.talk.TalkRecordAdapter;
import com.elleno.onetalk.fix.talk.TalkRecordInfo;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AuxiTalkRecordView implements AuxiPort, SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemClickListener {

    private CoreModal modal;
    private CoreActivity main;
    private TalkRecordAdapter mTalkRecordAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private String nextRid;
    private String uid;
    private int type;
    private int count;
    /**
     * hasMore stays true while the last page came back full; the scroll listener loads more only
     * while it holds.
     */
    private boolean hasMore = true;
    /**
     * Set while a request is in flight and cleared by onLoadTalkRecord or onMeetingJoin;
     * loadTalkRecord returns at once while it is set.
     */
    private boolean isLock;
    private SimpleDateFormat mDateFormat;
    boolean isInit;

    @Override
    public View onLoad(Object self, int width, int height, JsonModal params) {
        modal = new CoreModal(self);
        main = modal.getMain();
        count = params.optInt("count");
        type = params.optInt("type");
        CoreInfo coreInfo = main.getSetting();
        uid = coreInfo.getUid();

        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        View root = modal.getScaledLayout(R.layout.auxi_talk_record_view);
        initView(root);
        return root;
    }

    private void initView(View view) {
        mRefreshLayout = view.findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(this);
        RecyclerView listView = view.findViewById(R.id.rv_list);
        ItemDividerDecoration itemDecoration = new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL);
        if(type == 0)
            itemDecoration.setPaddingLeft(modal.getScaledSize(36));
        listView.addItemDecoration(itemDecoration);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires on each scroll state change once the list cannot scroll further down; the
                // lock in loadTalkRecord drops repeats during a load.
                if (hasMore && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                    loadTalkRecord();
                }
            }
        });
        mTalkRecordAdapter = new TalkRecordAdapter(uid);
        mTalkRecordAdapter.setHide(type == 1);
        mTalkRecordAdapter.setOnItemClickListener(this);
        listView.setAdapter(mTalkRecordAdapter);
    }

    @Override
    public void onRefresh() {
        // A refresh during a load only stops the spinner; the running request still completes.
        if (isLock) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // Clearing nextRid makes the next reply replace the list instead of appending to it.
        nextRid = null;
        hasMore = true;
        loadTalkRecord();
    }

    /**
     * Rewrites a search timestamp into the form mDateFormat parses: the date before 'T', a space,
     * then the time up to the last '.' or, lacking one, the last 'Z'; the string must contain 'T'
     * and one of those markers.
     */
    public static String fixSolrTime(String time) {
        int ti = time.indexOf('T');
        int end = time.lastIndexOf('.');
        if(end == -1)
            end = time.lastIndexOf('Z');
        return time.substring(0, ti) + " " + time.substring(ti+1, end);
    }

    public void onLoadTalkRecord(Object result) throws Exception {
        if(result instanceof JsonModal) {
            JsonModal jResult = (JsonModal) result;
            List<TalkRecordInfo> datas = new ArrayList<>();
            // isAppend is read before nextRid is overwritten: a non-null rid means this reply is a
            // later page, so its rows are appended.
            boolean isAppend = nextRid != null;
            nextRid = jResult.optString("nextRid");
            if(jResult.asModal("item")!=null) {
                int len = jResult.length();
                // A full page may be followed by more; e.g. with count 9, 9 items keep hasMore
                // true and 4 items end paging.
                hasMore = (len == count);
                for(int i = 0; i < len; i++) {
                    jResult.ofModal(i);
                    TalkRecordInfo info = null;
                    if(jResult.asModal("props")!=null) {
                        info = jResult.toClass(TalkRecordInfo.class);
                        if(info != null) {
                            if(info.getType() == 0) {//这里修复单人拨打记录from和to兼容设置
                                // For a one-to-one call the shown name is the other party: the
                                // callee when this user placed the call, the caller otherwise.
                                if(TextUtils.equals(info.getS_from_id(), uid))
                                    info.setActorsName(info.getS_to_name());
                                else
                                    info.setActorsName(info.getS_from_name());
                            }
                            else {
                                if(info.getActors() != null) {
                                    // For other types the shown name joins all actor names with a
                                    // full-width comma.
                                    List<ActorsInfo> actorsInfo = (List) info.getActors().toList(ActorsInfo.class);
                                    if(actorsInfo != null) {
                                        int num = actorsInfo.size();
                                        String[] names = new String[num];
                                        for(int j = 0; j < num; j++) {
                                            names[j] = actorsInfo.get(j).getName();
                                        }
                                        info.setActorsName(TextUtils.join("，", names));
                                    }
                                }
                            }
                        }
                        datas.add(info);
                        jResult.pop();
                    }
                    if(info != null) {
                        info.setTitle(jResult.optString("title"));
                        // A title already contained in the actor names is dropped so it is not
                        // shown twice.
                        if(info.getTitle() != null && info.getActorsName() != null && info.getActorsName().contains(info.getTitle()))
                            info.setTitle(null);
                        String created = jResult.optString("created");
                        if(created != null) {
                            // Each timestamp goes through fixSolrTime, is parsed with the default
                            // locale and is stored as epoch milliseconds.
                            Date cd = mDateFormat.parse(fixSolrTime(created));
                            if(cd != null)
                                info.setCreated(cd.getTime());
                        }
                        String begin = jResult.optString("begin");
                        if(begin != null) {
                            Date cd = mDateFormat.parse(fixSolrTime(begin));
                            if(cd != null)
                                info.setBegin(cd.getTime());
                        }
                        String end = jResult.optString("end");
                        if(end != null) {
                            Date cd = mDateFormat.parse(fixSolrTime(end));
                            if(cd != null)
                                info.setEnd(cd.getTime());
                        }
                    }
                    jResult.pop();
                }
                jResult.pop();
            }
            else
                hasMore = false;
            if (isAppend)
                this.mTalkRecordAdapter.addData(datas);
            else
                this.mTalkRecordAdapter.setNewData(datas);
        }else {
            // Any result that is not a JsonModal counts as a failed request.
            CommonUtil.toast("网络异常，请稍后再试");
        }
        if(mRefreshLayout.isRefreshing())
            mRefreshLayout.setRefreshing(false);
        // The lock is released after both success and failure, re-enabling refresh and scroll
        // loading.
        isLock = false;
    }

    void loadTalkRecord() {
        if(isLock)
            return;
        isLock = true;
        JsonModal params = new JsonModal(false);
        // Asks for count records, newest first; type 0 queries topic myrtccdr with sub 0, and type
        // 1 queries myrtccdr-missed unfiltered.
        params.put("sortby", "created desc");
        params.put("count", count);
        if(type == 0) {
            params.put("topics", "myrtccdr");
            params.put("fq", "{\"sub\":0}");
        }else {
            params.put("topics", "myrtccdr-missed");
            params.put("fq", "{}");
        }
        params.put("fl", "begin,type,title,s_sid,s_from_id,s_from_name,s_to_id,s_to_name,actors,duration,state,s_rtcapp,s_rtcappsid,rtcmeeting,sub");
        // A null rid requests the first page; otherwise the rid from the previous reply continues
        // from there.
        params.put("rid", nextRid);
        AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadTalkRecord@notice.search", params, this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        TalkRecordInfo info = this.mTalkRecordAdapter.getItem(position);
        if(info == null)
            return;
        // A one-to-one record with sub 1 becomes type 1, with the caller and callee as uid actors;
        // this changes the adapter's own item, so it happens once.
        if(info.getType() == 0 && info.getSub() == 1) {
            info.setType(1);
            JsonModal actors = new JsonModal(true);
            actors.push(false);
            actors.put("type", "uid");
            actors.put("id", info.getS_from_id());
            actors.put("name", info.getS_from_name());
            actors.pop();
            actors.push(false);
            actors.put("type", "uid");
            actors.put("id", info.getS_to_id());
            actors.put("name", info.getS_to_name());
            actors.pop();
            info.setActors(actors);
        }
        // The detail page receives the record through the shared slot talk_record and its type
        // through params.
        main.setShared("talk_record", info);
        JsonModal params = new JsonModal(false);
        params.put("type", info.getType());
        FixUtil.openPage(modal.getWeb(), AuxiTalkRecordDetailPage.class, "通话详情", params);
    }

    /**
     * A non-null meeting reply opens the RTC session and tells the host, cast to DialActivity, to
     * refresh; null shows a network error. Both paths release isLock.
     */
    public void onMeetingJoin(Object result) {
        if(result != null) {
            JsonModal jmeet = (JsonModal) result;
            RtcSession.open(main, jmeet, true);
            ((DialActivity) main).setRefresh(true);
        }else {
            CommonUtil.toast(R.string.error_network);
        }
        isLock = false;
    }
}
