/*
 * Builds a full-screen overlay that lists the users of the current live session under each block
 * kind, one paged list per kind, and lets the viewer toggle each user's flag. onLoad creates the
 * root; initHeader builds the back row and the tab strip. initView then adds one
 * SwipeRefreshLayout page per kind: chat mute, ban, and mic mute only in meetings. Each page is
 * keyed in mViews by its type code and carries its BlockAdapter as its tag. Loading and toggling
 * both run as TaskSafeRef start/end pairs pushed to TaskDispatcher; each adapter's lock is set
 * before the push and cleared in the end step, so loadBlocks and blockAudience never start a
 * second request on a busy adapter. The tab strip and the pager keep each other's selection in
 * step through changeTab and setCurrentItem.
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.onetalk.util.AvatarLoader;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.view.AuxiLiveAudienceView;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreMock;

import java.util.ArrayList;
import java.util.List;

public class AuxiLiveBlockView implements AuxiPort, AuxiPost, CoreFree,
        View.OnClickListener, BaseQuickAdapter.OnItemClickListener, ViewPager.OnPageChangeListener,
        SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener,
        BaseQuickAdapter.OnItemChildClickListener{

    /**
     * Type codes serve as page keys in mViews and as the value sent in the type query parameter.
     * onRefresh and onLoadMoreRequested take page index + 1 as the code, so the pages must stay
     * added in the order 1, 2, 3.
     */
    private static final int TYPE_BAN = 2;
    private static final int TYPE_MUTE_CHAT = 1;
    private static final int TYPE_MUTE_MIC = 3;

    private CoreModal modal;
    private CoreActivity main;
    private AuxiLayout auxi;
    private LiveUtil mLive;
    /**
     * Avatar source for every BlockAdapter row; released and nulled in destroy.
     */
    private BitmapCache bitmapCache;
    private TabAdapter mTabAdapter;
    private ViewPager mPager;
    /**
     * Maps each type code to its page's refresh layout; the layout's tag is that page's
     * BlockAdapter, which getCurrentAdapter and loadBlocksEnd read back.
     */
    private SparseArray<SwipeRefreshLayout> mViews;

    @SuppressWarnings("ResourceType")
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal mod = new CoreModal(handle);
        this.modal = mod;
        this.main = mod.getMain();
        bitmapCache = new BitmapCache();
        // The fix's tag is cast to the session's LiveUtil; its isMeeting result decides whether
        // the third tab and page exist.
        mLive = (LiveUtil)mod.getFix().getTag();
        auxi = new AuxiLayout(main);
        auxi.setClickable(true);
        // Builds the whole view tree into auxi, and this also starts the first load of every page.
        initView();
        auxi.setAgency(this);
        return auxi;
    }

    private void initView() {
        auxi.setBackgroundColor(main.getResColor(R.color.alert_shadow));
        Context context = auxi.getContext();
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setBackgroundResource(R.drawable.power_menu_bg);
        linear.setGravity(Gravity.CENTER_HORIZONTAL);
        // initHeader must run first because it creates mTabAdapter, whose item count sizes mViews
        // below.
        initHeader(linear);
        mPager = new ViewPager(main);
        ViewPagerAdapter mPagerAdapter = new ViewPagerAdapter();
        int count = mTabAdapter.getItemCount();
        mViews = new SparseArray<>(count);
        // Pages are added in the same order as the tab titles, so tab position n and pager
        // position n name the same list.
        View pager1 = renderPage(mPager, TYPE_MUTE_CHAT);
        mPagerAdapter.addView(pager1);
        View pager2 = renderPage(mPager, TYPE_BAN);
        mPagerAdapter.addView(pager2);
        if (mLive.isMeeting()) {
            View pager4 = renderPage(mPager, TYPE_MUTE_MIC);
            mPagerAdapter.addView(pager4);
        }

        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(mPagerAdapter);

        // The panel is 60% of the screen width, e.g. 1152 px on a screen 1920 px wide, and fills
        // the height below the top margin.
        int width = (int) ((main.getScreenWidth()) * 0.6);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        linear.addView(mPager, lp);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp2.topMargin = main.getResDimensionPixelSize(R.dimen.plus_bar_height);
        auxi.addView(linear, lp2);
    }

    /**
     * Builds a header row 58 scaled units high: a back row pinned left and a centered horizontal
     * tab strip whose titles follow the same kind order as the pages.
     */
    private void initHeader(LinearLayout parent) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        LinearLayout back = new LinearLayout(frame.getContext());
        // onClick matches this id to post liveBack.
        back.setId(R.id.tv_block_back);
        back.setOrientation(LinearLayout.HORIZONTAL);
        back.setOnClickListener(this);
        ImageView icon = new ImageView(back.getContext());
        icon.setImageResource(R.drawable.navi_back_icon);
        int globalSize = modal.getScaledSize(28);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                globalSize, globalSize);
        lp.gravity = Gravity.CENTER_VERTICAL;
        back.addView(icon, lp);
        TextView tView = new TextView(back.getContext());
        tView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        tView.setTextColor(Color.WHITE);
        tView.setText("返回");
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        lp2.leftMargin = modal.getScaledSize(8);
        back.addView(tView, lp2);

        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp3.leftMargin = modal.getScaledSize(20);
        frame.addView(back, lp3);

        RecyclerView list = new RecyclerView(frame.getContext());
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
        // A zero change duration stops tab rows from cross-fading when changeTab notifies them.
        itemAnimator.setChangeDuration(0);
        list.setNestedScrollingEnabled(false);
        // Puts 48 scaled units before every tab except the first.
        list.addItemDecoration(new SpacesItemDecoration(modal.getScaledSize(48)));
        LinearLayoutManager manager = new LinearLayoutManager(list.getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        list.setLayoutManager(manager);
        List<String> titles = new ArrayList<>();
        titles.add("禁言");
        titles.add("黑名单");
        // The third title exists only in meetings, matching the third page that initView adds
        // under the same condition.
        if (mLive.isMeeting()) {
            titles.add("静音");
        }
        mTabAdapter = new TabAdapter(titles);
        mTabAdapter.setOnItemClickListener(this);
        list.setAdapter(mTabAdapter);
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL);
        frame.addView(list, lp4);

        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                modal.getScaledSize(58));
        parent.addView(frame, lp5);
    }

    /**
     * Creates one pull-to-refresh list for the given type code, registers it in mViews and starts
     * its first load right away.
     */
    private View renderPage(ViewPager pager, int type) {
        SwipeRefreshLayout srf = new SwipeRefreshLayout(pager.getContext());
        int color = ContextCompat.getColor(pager.getContext(), R.color.plus_accent);
        srf.setColorSchemeColors(color);
        RecyclerView list = new RecyclerView(srf.getContext());

        RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
        itemAnimator.setChangeDuration(0);
        BlockAdapter mAdapter = new BlockAdapter(type);
        View emptyView = modal.getScaledLayout(R.layout.tv_live_block_empty);
        TextView text = (TextView) emptyView.findViewById(R.id.list_empty);
        text.setText("暂无用户");
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(0xFF8A9CAF);
        mAdapter.setEmptyView(emptyView);
        // Load-more requests from this list reach onLoadMoreRequested, which picks the adapter
        // from the pager's current page, not from this list.
        mAdapter.setOnLoadMoreListener(this, list);
        mAdapter.setOnItemChildClickListener(this);

        list.setLayoutManager(new LinearLayoutManager(pager.getContext()));
        ItemDividerDecoration itemDecoration = new ItemDividerDecoration(pager.getContext(),
                LinearLayoutManager.VERTICAL);
        list.addItemDecoration(itemDecoration);
        list.setAdapter(mAdapter);
        // The adapter is stored as the layout's tag so code that holds only the type can reach it
        // through mViews.
        srf.setTag(mAdapter);
        srf.addView(list);
        srf.setOnRefreshListener(this);
        // Registration must come before loadBlocks, which looks the adapter up through mViews.
        mViews.put(type, srf);
        loadBlocks(type);
        return srf;
    }

    /**
     * type must have a page registered by renderPage; otherwise get returns null and getTag
     * throws, e.g. for type 3 outside a meeting.
     */
    private BlockAdapter getCurrentAdapter(int type) {
        return (BlockAdapter) mViews.get(type).getTag();
    }

    /**
     * Start step of the TaskSafeRef built in loadBlocks, which finds it by name and parameter
     * types, so its name and signature must stay in step with that call. It asks the live service
     * for up to 15 entries of one type, starting at the adapter's from offset. m2 carries only the
     * type; it goes with the request and comes back beside the result so loadBlocksEnd can find
     * the page again.
     */
    public Object loadBlocksStart(int type) {
        JsonModal m2 = new JsonModal(false);
        m2.put("type", type);
        JsonModal m = new JsonModal(false);
        m.put("type", type);
        m.put("from", getCurrentAdapter(type).getFrom());
        m.put("count", 15);
        String url = NetA2Mapper.formatUrl(LiveUtil.getEid() + "/blocks?", LangUtil.toParams(m.toGeneric()));
        Object out = main.getMainHttp().reqData("live", new String[]{url}, null, m2);
        return new Object[]{out, m2};
    }

    /**
     * End step of the same task. It clears the page's refresh spinner and lock before checking
     * errcode, so a failed request never leaves the page locked. errcode 0 is success, 1 shows a
     * no-permission toast, and any other value shows a network toast.
     */
    public void loadBlocksEnd(int errcode, JsonModal m) {
        int type = m.optInt("type");
        SwipeRefreshLayout swipeRefreshLayout = mViews.get(type);
        swipeRefreshLayout.setRefreshing(false);
        BlockAdapter adapter = (BlockAdapter) swipeRefreshLayout.getTag();
        adapter.setLock(false);
        if (errcode == 0) {
            if (m.asModal("elements") != null) {
                List<AuxiLiveAudienceView.AudienceInfo> audiences = (List) m.toList
                        (AuxiLiveAudienceView.AudienceInfo.class);
                // from 0 means a first load or a refresh, so the list is replaced; any other value
                // appends. Example: from 0 with 15 returned leaves from at 15, and 5 more then
                // give 20.
                int offset = adapter.getFrom();
                if (offset == 0) {
                    adapter.setNewData(audiences);
                } else {
                    adapter.addData(audiences);
                }
                offset += audiences.size();
                adapter.setFrom(offset);
                // pop closes the asModal step on elements, so total below is read after it.
                m.pop();
            }
            // With total 20, 15 loaded rows keep load-more open and 20 end it. When elements is
            // absent, the count already held is compared unchanged.
            if (adapter.getData().size() < m.optInt("total")) {
                adapter.loadMoreComplete();
            } else {
                adapter.loadMoreEnd(true);
            }
        } else if (errcode == 1) {
            CommonUtil.toast("没有权限");
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * Returns at once while the adapter is locked, so a refresh or load-more during a pending load
     * or toggle on the same page is dropped.
     */
    private void loadBlocks(int type) {
        BlockAdapter adapter = getCurrentAdapter(type);
        if (adapter.isLock()) {
            return;
        }
        adapter.setLock(true);
        TaskSafeRef task = new TaskSafeRef(this, "loadBlocksStart",
                new Class[]{int.class}, new Object[]{type},
                "loadBlocksEnd", new Class[]{int.class, JsonModal.class});
        TaskDispatcher.push(task);
    }

    /**
     * Start step for blockAudience's task, found by name like loadBlocksStart. clickPos is copied
     * into selected so onBlockEnd updates the row that was sent, even if another click changes
     * clickPos meanwhile. The query carries the row's current flag for this adapter's type, and
     * the request is a PUT to the block path of that uid.
     */
    public Object onBlockStart(BlockAdapter adapter) {
        adapter.setSelected(adapter.getClickPos());
        AuxiLiveAudienceView.AudienceInfo audience = adapter.getItem(adapter.getSelected());
        String uid = audience.getUid();
        JsonModal m = new JsonModal(false);
        if (adapter.getType() == TYPE_MUTE_CHAT) {
            m.put("muteChat", audience.isMuteChat());
        } else if (adapter.getType() == TYPE_BAN) {
            m.put("ban", audience.isBan());
        } else if (adapter.getType() == TYPE_MUTE_MIC) {
            m.put("muteMic", audience.isMuteMic());
        }
        String url = String.format("%s/block/%s?", LiveUtil.getEid(), uid);
        url = NetA2Mapper.formatUrl(url, LangUtil.toParams(m.toGeneric()));
        Object out = main.getMainHttp().reqCode("live", new String[]{url}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        return new Object[]{out, adapter};
    }

    /**
     * The lock is released first in every case. On success the same flag is flipped locally and
     * only that row is redrawn, so no reload follows and the row stays in the list with its new
     * button label.
     */
    public void onBlockEnd(int errcode, BlockAdapter adapter) {
        adapter.setLock(false);
        if (errcode == 0) {
            AuxiLiveAudienceView.AudienceInfo audience = adapter.getItem(adapter.getSelected());
            if (adapter.getType() == TYPE_MUTE_CHAT) {
                boolean muteChat = !audience.isMuteChat();
                audience.setMuteChat(muteChat);
                toast(muteChat, TYPE_MUTE_CHAT);
            } else if (adapter.getType() == TYPE_BAN) {
                boolean ban = !audience.isBan();
                audience.setBan(ban);
                toast(ban, TYPE_BAN);
            } else if (adapter.getType() == TYPE_MUTE_MIC) {
                boolean muteMic = !audience.isMuteMic();
                audience.setMuteMic(muteMic);
                toast(muteMic, TYPE_MUTE_MIC);
            }
            adapter.notifyItemChanged(adapter.getSelected());
        } else if (errcode == 1) {
            CommonUtil.toast("没有权限");
        } else {
            main.log.d("block error" + errcode);
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * Uses the same lock as loading, so a toggle is ignored while this adapter is loading or
     * toggling.
     */
    private void blockAudience(BlockAdapter adapter) {
        if (adapter.isLock()) {
            return;
        }
        adapter.setLock(true);
        TaskSafeRef task = new TaskSafeRef(this, "onBlockStart",
                new Class[]{BlockAdapter.class}, new Object[]{adapter},
                "onBlockEnd", new Class[]{int.class, BlockAdapter.class});
        TaskDispatcher.push(task);
    }

    /**
     * Builds the toast from the action word for type. value is the flag after onBlockEnd flips it,
     * and true inserts an extra prefix word before the action word.
     */
    private void toast(boolean value, int type) {
        String txt = null;
        if (type == TYPE_MUTE_CHAT) {
            txt = "禁言";
        } else if (type == TYPE_BAN) {
            txt = "拉黑";
        } else if (type == TYPE_MUTE_MIC) {
            txt = "静音";
        }
        CommonUtil.toast(String.format("已%s%s", value ? "解除" : "", txt));
    }

    @Override
    public void onClick(View v) {
        // Only the header's back row registers this listener.
        if (v.getId() == R.id.tv_block_back) {
            modal.post(null, "liveBack");
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Handles only tab clicks; changeTab returns false for the tab already selected, so the
        // pager moves only on a real change.
        if (adapter instanceof TabAdapter) {
            boolean changed = ((TabAdapter) adapter).changeTab(position);
            if (changed) {
                mPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Fires for the block button registered in convert. The position is stored as clickPos
        // before blockAudience checks the lock, even when the toggle is then dropped.
        if (adapter instanceof BlockAdapter) {
            BlockAdapter blockAdapter = (BlockAdapter) adapter;
            blockAdapter.setClickPos(position);
            blockAudience(blockAdapter);
        }
    }

    @Override
    public void onMessage(View view, String path, String msg) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab strip in step when the user swipes; after a tab click this call finds the
        // position already selected and does nothing.
        mTabAdapter.changeTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onRefresh() {
        // Pager positions 0, 1 and 2 map to types 1, 2 and 3. Resetting from to 0 makes
        // loadBlocksEnd replace the list instead of appending.
        int type = mPager.getCurrentItem() + 1;
        getCurrentAdapter(type).setFrom(0);
        loadBlocks(type);
    }

    @Override
    public void onLoadMoreRequested() {
        // Same page-to-type mapping as onRefresh; from is kept, so the next batch is appended.
        int type = mPager.getCurrentItem() + 1;
        loadBlocks(type);
    }

    @Override
    public void destroy() {
        // The null check makes a second destroy call do nothing.
        if (bitmapCache != null) {
            bitmapCache.clear();
            bitmapCache = null;
        }
    }

    /**
     * Tab strip adapter that tracks one selected position and colors that title; the one-argument
     * constructor turns highlighting on.
     */
    public static class TabAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        private int selected = 0;
        private boolean isMeeting;

        public TabAdapter(List<String> data) {
            this(data ,true);
        }

        public TabAdapter(List<String> data, boolean isMeeting) {
            super(R.layout.tv_live_block_tab, data);
            this.isMeeting = isMeeting;
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            int color = 0xFF8A9CAF;
            if (isMeeting && selected == helper.getAdapterPosition()) {
                color =  0xFF3093FF;
            }
            helper.setText(R.id.tab_text, item).setTextColor(R.id.tab_text, color);
        }

        /**
         * Returns whether the selection moved; when it does, both the old and new rows are
         * redrawn, e.g. moving from 0 to 2 notifies rows 0 and 2.
         */
        public boolean changeTab(int position) {
            if (position == selected) {
                return false;
            }
            int last = selected;
            selected = position;
            notifyItemChanged(last);
            notifyItemChanged(selected);
            return true;
        }

        public int getSelected() {
            return selected;
        }
    }


    /**
     * Spaces the tabs apart and draws an underline under the selected one.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // Left gap for every item but the first, so the strip has no leading space.
            outRect.set(parent.getChildAdapterPosition(view) == 0 ? 0 : space, 0, 0, 0);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);
            if (parent.getAdapter() instanceof TabAdapter) {
                int select = ((TabAdapter) parent.getAdapter()).getSelected();
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // Compares each attached child's index with the selected adapter position and
                // paints a bar 2 global units high at its bottom, transparent except under the
                // selected tab.
                int itemCount = parent.getChildCount();
                for (int i = 0; i < itemCount; i++) {
                    View child = parent.getChildAt(i);
                    int left = child.getLeft();
                    int right = child.getRight();
                    int bottom = child.getBottom();
                    int top = bottom - WebCoreMock.getGlobalSize(2);
                    paint.setColor(i == select ? 0xFF3093FF : Color.TRANSPARENT);
                    c.drawRect(left, top, right, bottom, paint);
                }
            }
        }
    }

    /**
     * Non-static so convert can use main and bitmapCache of the enclosing view. Holds per-page
     * state: the type code, the paging offset, the request lock, the last clicked position and the
     * row a pending toggle targets.
     */
    class BlockAdapter extends BaseQuickAdapter<AuxiLiveAudienceView.AudienceInfo, BaseViewHolder> {

        private int type;
        private int from;
        private boolean isLock;
        private int clickPos;
        private int selected;

        public BlockAdapter(int type) {
            super(R.layout.tv_live_block_item);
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
        protected void convert(final BaseViewHolder helper, final AuxiLiveAudienceView.AudienceInfo item) {
            // Keeps the default label unless the row's flag for this adapter's type is set; then
            // the action word for that type is shown.
            String block = "解除";
            if (getType() == TYPE_MUTE_CHAT && item.isMuteChat()) {
                block = "禁言";
            } else if (getType() == TYPE_BAN && item.isBan()) {
                block = "拉黑";
            } else if (getType() == TYPE_MUTE_MIC && item.isMuteMic()) {
                block = "静音";
            }
            Resources res = main.getResources();
            // The bundled default avatar is decoded for each bound row and handed to AvatarLoader
            // with the uid.
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.notice_avatar);
            AvatarLoader.Callback<Bitmap> callback = new AvatarLoader.Callback<Bitmap>() {

                @Override
                public Bitmap onLoadImage(String uid) {
                    return bitmapCache.getAvatar(uid, true, 1);
                }

                @Override
                public void onAvailableImage(Bitmap bitmap) {
                    // Skips setting the image once the activity is finishing.
                    if (main.isFinishing()) {
                        return;
                    }
                    helper.setImageBitmap(R.id.alpha_img, bitmap);
                }
            };
            AvatarLoader.load(item.getUid(), bitmap, callback);
            helper.setText(R.id.nick_name,
                    getName(item.getUid(), item.getName()))
                    .setText(R.id.block_btn,block)
                    .addOnClickListener(R.id.block_btn);
        }

        /**
         * Prefers the name from LiveUtil.getTalkName and falls back to the row's own nick when
         * that is null or empty.
         */
        private String getName(String uid, String nick) {
            String name = LiveUtil.getTalkName(uid);
            if (!TextUtils.isEmpty(name)) {
                return name;
            } else {
                return nick;
            }
        }
    }
}
