/*
 * Shows a live room's moderation lists as tabs over swipeable pages: muted-chat users, the
 * blacklist and, in a meeting, mic-muted users. Each page has a BlockAdapter, and mViews maps the
 * page's type code to its refresh layout. Loading and block actions each run as a start/end pair
 * pushed to TaskDispatcher. A busy flag on the adapter lets only one request per page run at a
 * time. The tab strip and the pager keep each other's selection in sync, and onMessage applies
 * mute and ban changes that arrive from outside.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

public class AuxiLiveBlocksView implements AuxiPort, AuxiPost, ViewPager.OnPageChangeListener, BaseQuickAdapter.OnItemChildClickListener,
    SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Type codes 1 to 3 are the keys of mViews and equal the pager index plus one, which onRefresh
     * and onLoadMoreRequested rely on; onLoad builds tabs and pages in the same order.
     */
    private static final int TYPE_MUTE_CHAT = 1;
    private static final int TYPE_BAN = 2;
    private static final int TYPE_MUTE_MIC = 3;
    private ViewPager mPager;
    /**
     * Refresh layouts keyed by type code; each layout's tag holds that page's BlockAdapter, which
     * getCurrentAdapter reads back.
     */
    private SparseArray<SwipeRefreshLayout> mViews;
    private TabAdapter tabAdapter;
    private CoreModal modal;
    private CoreActivity main;
    private LiveUtil mLive;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();
        this.mLive = (LiveUtil) modal.getFix().getTag();
        AuxiLinear linear = new AuxiLinear(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        RecyclerView view = new RecyclerView(linear.getContext());
        List<String> list = new ArrayList<>(2);
        list.add("禁言");
        list.add("黑名单");
        // A meeting adds a third tab here and a matching third page below, so a tab index always
        // equals its page index.
        if (mLive.isMeeting()) list.add("静音");
        tabAdapter = new TabAdapter(list);
        tabAdapter.setOnItemChildClickListener(this);
        view.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(main);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        view.setLayoutManager(manager);
        view.setAdapter(tabAdapter);
        linear.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height)));
        mPager = new ViewPager(main);
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        // mViews must exist before the renderPage calls, because each one registers its page and
        // starts that page's first load.
        mViews = new SparseArray<>(list.size());
        adapter.addView(renderPage(mPager, TYPE_MUTE_CHAT));
        adapter.addView(renderPage(mPager, TYPE_BAN));
        if (mLive.isMeeting()) adapter.addView(renderPage(mPager, TYPE_MUTE_MIC));
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(adapter);
        linear.addView(mPager);
        linear.setAgency(this);
        return linear;
    }

    /**
     * Start step pushed by loadBlocks. param only carries the type so loadBlocksEnd can find the
     * page. The query asks for 15 rows from the adapter's offset: from 0 first, then from 15 after
     * a full first page. The request result is returned together with param.
     */
    public Object loadBlocksStart(int type) {
        boolean download = false;
        JsonModal param = new JsonModal(download);
        param.put("type", type);

        JsonModal query = new JsonModal(download);
        query.put("type", type);
        query.put("from", getCurrentAdapter(type).getFrom());
        query.put("count", 15);
        String uri = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/blocks?", LangUtil.toParams(query.toGeneric()));

        return new Object[]{
            main.getMainHttp().reqData("live", new String[]{uri}, null, param),
            param};
    }

    /**
     * End step of a list load: finds the page by the type echoed in the reply, stores the rows,
     * advances the offset and sets the load-more state.
     */
    public void loadBlocksEnd(int code, JsonModal rest) {
        int type = rest.optInt("type");
        SwipeRefreshLayout layout = this.mViews.get(type);
        // The spinner and the busy flag are released before the code is checked, so a failed load
        // can be tried again.
        layout.setRefreshing(false);  // 刷新结束
        BlockAdapter adapter = (BlockAdapter) layout.getTag();
        adapter.setLock(false);  // (释放锁)

        if (code == 0) {
            ref_audience : {
                // asModal steps into elements and the pop below steps back out, so total is read
                // from the top-level reply; without elements the rows are skipped but total is
                // still checked.
                JsonModal audiences = rest.asModal("elements");
                if (audiences == null)  break ref_audience;
                List<AuxiLiveAudienceView.AudienceInfo> audienceInfoList = (List) rest.toList(AuxiLiveAudienceView.AudienceInfo.class);

                int from = adapter.getFrom();
                // An offset of 0 means a first load or a refresh, so the rows replace the list
                // rather than being appended.
                if (from == 0) {  // 刷新
                    adapter.setNewData(audienceInfoList);
                } else {
                    adapter.addData(audienceInfoList);
                }
                adapter.setFrom(from + audienceInfoList.size());

                rest.pop();  // elements
            }

            // With total 40, pages of 15 give 15 and then 30 rows, and the adapter asks for more;
            // at 40 rows load-more ends.
            if (adapter.getData().size() < rest.optInt("total")) {  // 可以加载更多
                adapter.loadMoreComplete();
            } else {
                adapter.loadMoreEnd(true);
            }
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    private BlockAdapter getCurrentAdapter(int type) {
        return (BlockAdapter) mViews.get(type).getTag();
    }

    /**
     * Sets the page's busy flag and queues the start/end pair; if the flag is already set the call
     * is dropped, and no request is queued.
     */
    private void loadBlocks(int type) {
        BlockAdapter adapter = getCurrentAdapter(type);
        if (adapter.isLock()) return;
        adapter.setLock(true);  // (给定锁)

        // The method names and parameter classes given here have to match loadBlocksStart and
        // loadBlocksEnd.
        TaskDispatcher.push(new TaskSafeRef(this,
            "loadBlocksStart", new Class[]{int.class}, new Object[]{type},
            "loadBlocksEnd", new Class[]{int.class, JsonModal.class}));
    }

    private View renderPage(ViewPager container, int type) {
        SwipeRefreshLayout layout = new SwipeRefreshLayout(container.getContext());
        layout.setColorSchemeColors(ContextCompat.getColor(container.getContext(), R.color.title_wrap));

        RecyclerView view = new RecyclerView(layout.getContext());
        BaseQuickAdapter adapter = new BlockAdapter(R.layout.item_live_blacklist, (CoreInfo) main.getSetting(), type);
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.tv_hint);
        emptyText.setText("暂无用户~~");
        adapter.setEmptyView(emptyView);

        adapter.setOnLoadMoreListener(this, view);
        adapter.setOnItemChildClickListener(this);
        view.setLayoutManager(new LinearLayoutManager(container.getContext()));
        view.addItemDecoration(new ItemDividerDecoration(container.getContext(),
            LinearLayout.VERTICAL));
        view.setAdapter(adapter);
        // getCurrentAdapter finds the adapter through this tag, and the put into mViews has to
        // come before loadBlocks, which looks the page up by type.
        layout.setTag(adapter);
        layout.addView(view);
        layout.setOnRefreshListener(this);
        this.mViews.put(type, layout);
        loadBlocks(type);
        return layout;
    }

    /**
     * Start step of a block action: sends a PUT for the chosen row's uid, with the row's current
     * flag for this page's type as the query value, and returns the request result paired with the
     * adapter.
     */
    public Object onBlockStart(BlockAdapter adapter) {
        int position  = adapter.getClickPos();
        // Copying clickPos into selected fixes the row this request is about, and onBlockEnd reads
        // selected.
        adapter.setSelected(position);

        AuxiLiveAudienceView.AudienceInfo audience = adapter.getItem(adapter.getSelected());
        String uid = audience.getUid();
        boolean download = false;
        JsonModal rest = new JsonModal(download);
        if (adapter.getType() == TYPE_MUTE_CHAT) {
            rest.put("muteChat", audience.isMuteChat());
        } else if (adapter.getType() == TYPE_BAN) {
            rest.put("ban", audience.isBan());
        } else if (adapter.getType() == TYPE_MUTE_MIC) {
            rest.put("muteMic", audience.isMuteMic());
        }

        String url = String.format("%s/block/%s?", LiveUtil.getEid(), uid);
        String uri = NetA2Mapper.formatUrl(url, LangUtil.toParams(rest.toGeneric()));
        return new Object[]{
            main.getMainHttp().reqCode("live", new String[]{uri}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT),
            adapter};
    }

    /**
     * Builds the message from the type's word, adding the lifting prefix when cancel is true; a
     * type outside the three codes would leave typeStr null.
     */
    private void toast(boolean cancel, int type) {
        String typeStr = null;
        if (type == TYPE_MUTE_CHAT) {
            typeStr = "禁言";
        } else if (type == TYPE_BAN) {
            typeStr = "拉黑";
        } else if (type == TYPE_MUTE_MIC) {
            typeStr = "静音";
        }
        CommonUtil.toast(String.format("已%s%s", cancel ? "解除" : "", typeStr));
    }

    /**
     * On code 0 this flips the selected row's flag for the adapter's type and redraws that row;
     * for example, isBan false becomes true, and toast gets true and adds the lifting prefix. Code
     * 1 means no permission, and any other code is logged and reported as a network problem.
     */
    public void onBlockEnd(int code, BlockAdapter adapter) {
        // This is the same flag that loadBlocks uses, so it is released here on every outcome.
        adapter.setLock(false);  // (释放锁)

        if (code == 0) {
            AuxiLiveAudienceView.AudienceInfo audience = adapter.getItem(adapter.getSelected());

            if (adapter.getType() == TYPE_MUTE_CHAT) {
                boolean cancel = !audience.isMuteChat();
                audience.setMuteChat(cancel);
                toast(cancel, TYPE_MUTE_CHAT);
            } else if (adapter.getType() == TYPE_BAN) {
                boolean cancel = !audience.isBan();
                audience.setBan(cancel);
                toast(cancel, TYPE_BAN);
            } else if (adapter.getType() == TYPE_MUTE_MIC) {
                boolean cancel = !audience.isMuteMic();
                audience.setMuteMic(cancel);
                toast(cancel, TYPE_MUTE_MIC);
            }
            adapter.notifyItemChanged(adapter.getSelected());
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else {
            main.log.d("block error" + code);
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * Shares the busy flag with loadBlocks, so a click while the page is loading, or while another
     * block request runs, is dropped.
     */
    private void blockAudience(BlockAdapter adapter) {
        if (adapter.isLock()) return;
        adapter.setLock(true);  // (给定锁)
        TaskDispatcher.push(new TaskSafeRef(this,
            "onBlockStart", new Class[]{BlockAdapter.class}, new Object[]{adapter},
            "onBlockEnd", new Class[]{int.class, BlockAdapter.class}));
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // changeTab returns false for the tab already selected, so the pager moves only on a real
        // change; onPageSelected then calls changeTab again, which returns false and redraws
        // nothing.
        if (adapter instanceof TabAdapter) {
            if (((TabAdapter) adapter).changeTab(position)) {
                if (mPager.getCurrentItem() != position) {
                    mPager.setCurrentItem(position);
                }
            }
        } else if (adapter instanceof BlockAdapter) {
            ((BlockAdapter) adapter).setClickPos(position);
            blockAudience((BlockAdapter) adapter);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight in step when the user swipes between pages.
        this.tabAdapter.changeTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onRefresh() {  // (刷新)
        // The page index plus one is the type code.
        int type = mPager.getCurrentItem() + 1;
        // Resetting the offset makes loadBlocksEnd replace the list. If a load is already running,
        // loadBlocks sends nothing, and that load's end step stops the spinner.
        this.getCurrentAdapter(type).setFrom(0);  // 设置为 0
        loadBlocks(type);
    }

    @Override
    public void onLoadMoreRequested() { // (加载更多)
        int type = mPager.getCurrentItem() + 1;
        loadBlocks(type);
    }

    @Override
    public void onMessage(View self, String message, String action) {
        // Only messages of at least three tab-separated fields are used (the room's own "muteChat"
        // is not one): uid, then the muteChat value, then the ban value. "-1" leaves that list
        // untouched. Any other value is parsed as a cancel flag, and the stored flag is set to its
        // inverse. Only the first row with that uid is updated.
        if (TextUtils.equals(action, "update-block")) {
            String[] args = message.split("\t");
            if (args.length < 3) return;
            String uid = args[0];
            // muteChat
            if (!TextUtils.equals(args[1], "-1")) {
                boolean cancelMuteChat = Boolean.parseBoolean(args[1]);
                // The list is searched whichever page is showing; rows that have not been loaded
                // yet are not touched.
                BlockAdapter adapter = getCurrentAdapter(TYPE_MUTE_CHAT);
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    AuxiLiveAudienceView.AudienceInfo audience = (AuxiLiveAudienceView.AudienceInfo) adapter.getItem(i);
                    if (!TextUtils.equals(audience.getUid(), uid)) continue;
                    audience.setMuteChat(!cancelMuteChat);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
            // ban
            if (!TextUtils.equals(args[2], "-1")) {
                boolean cancelBan = Boolean.parseBoolean(args[2]);
                BlockAdapter adapter = getCurrentAdapter(TYPE_BAN);
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    AuxiLiveAudienceView.AudienceInfo audience = adapter.getItem(i);
                    if (!TextUtils.equals(audience.getUid(), uid)) continue;
                    audience.setBan(!cancelBan);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Row adapter for one page. It holds the paging offset, which grows by the rows each load
     * returns and is reset to 0 by onRefresh, plus the page's busy flag and the row chosen for a
     * block action.
     */
    private static class BlockAdapter extends BaseQuickAdapter<AuxiLiveAudienceView.AudienceInfo, BaseViewHolder> {
        // 加载的起始位置
        private int from;
        /**
         * Set by loadBlocks and blockAudience, cleared in loadBlocksEnd and onBlockEnd; while it
         * is set, both kinds of request are skipped.
         */
        private boolean isLock;
        private CoreInfo mCoreInfo;
        // 记录当前点击的位置
        private int clickPos;
        // 记录更新选择状态的位置
        private int selected;
        // 是禁言、黑名单 还是 静音
        private int type;

        public BlockAdapter( int layoutResId, CoreInfo coreInfo, int type) {
            super(layoutResId);
            this.mCoreInfo = coreInfo;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public boolean isLock() {
            return isLock;
        }

        public void setLock(boolean lock) {
            isLock = lock;
        }

        public int getClickPos() {
            return clickPos;
        }

        public void setClickPos(int clickPos) {
            this.clickPos = clickPos;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        @Override
        protected void convert(BaseViewHolder helper, AuxiLiveAudienceView.AudienceInfo item) {
            // The avatar is loaded from the user's cache directory, and the default avatar is
            // shown while loading or on failure.
            Glide.with(helper.itemView.getContext()).load(mCoreInfo.getUserCacheDir(item.getUid(), "head/h.png"))
                .placeholder(R.drawable.default_avatar_40dp)
                .error(R.drawable.default_avatar_40dp)
                .dontAnimate()
                .centerCrop()
                .into((ImageView) helper.getView(R.id.iv_avatar));
            // The button shows the type's word when the row's flag for this adapter's type is
            // true, and the lifting word otherwise; its click reaches onItemChildClick.
            String text = "解除";
            if (getType() == TYPE_MUTE_CHAT && item.isMuteChat()) {
                text = "禁言";
            } else if (getType() == TYPE_BAN && item.isBan()) {
                text = "拉黑";
            } else if (getType() == TYPE_MUTE_MIC && item.isMuteMic()) {
                text = "静音";
            }
            helper
                .setText(R.id.tv_nickname, item.getName())
                .setText(R.id.tv_cancel, text)
                .addOnClickListener(R.id.tv_cancel);
        }
    }

    /**
     * Tab strip whose labels are the page titles; the selected label is drawn larger and in the
     * title color.
     */
    public static class TabAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        /**
         * Starts at 0, matching the pager's first page.
         */
        private int selected;

        public TabAdapter(List<String> data) {
            super(R.layout.item_topic, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            TextView view = (TextView) helper.getView(R.id.tv_title);
            helper.setText(R.id.tv_title, item).addOnClickListener(R.id.tv_title);
            if (helper.getAdapterPosition() == selected) {
                helper.setTextColor(R.id.tv_title, AppUtil.getResColor(helper.itemView.getResources(), R.color.title_wrap));
                view.setTextSize(18);
            } else {
                helper.setTextColor(R.id.tv_title, Color.BLACK);
                view.setTextSize(16);
            }
        }

        /**
         * Moves the highlight and redraws only the old and new rows; it returns false, changing
         * nothing, when the position is already selected.
         */
        public boolean changeTab(int position) {
            if (position == this.selected) return false;
            int old = this.selected;
            this.selected = position;
            notifyItemChanged(old);
            notifyItemChanged(selected);
            return true;
        }
    }
}
