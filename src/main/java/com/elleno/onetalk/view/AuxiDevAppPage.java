/*
 * Shows the apps of one developer account as a pull-to-refresh list grouped under letter headers,
 * with a side letter bar that jumps to a group and a title-bar menu that switches accounts. onLoad
 * must run first, because it sets main, modal, info and the views that every later callback uses.
 * A "loaded" message requests the account list, and onListDevAccounts fills datas, sets the title
 * and calls getData. getData requests the apps through the listDevApps task, whose name begins
 * with onLoadInfo, and onLoadInfo sorts the apps, inserts the header rows and fills the adapter.
 * The chosen account is kept in user preferences, and a tap on a row or a search result goes
 * through openApp.
 */
package com.elleno.onetalk.view;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.SlideBar;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 介绍：应用开发者的应用页
 */
public class AuxiDevAppPage implements AuxiPort, AuxiPost, SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.OnItemClickListener {

    /**
     * These four fields are set only in onLoad, so any message or network callback that arrives
     * before it would find them null.
     */
    private CoreActivity main;
    private CoreModal modal;
    private CoreInfo info;
    private FixCoreView core;

    private TextView mTitleTv;
    private ImageView mArrowIv;
    /**
     * Holds the accounts in the order they arrived, each map with an "id" and a "title". Menu
     * indices from the title picker index this list, and entry 0 is the fallback account whenever
     * no choice is stored.
     */
    private List<Map<String, String>> datas = new ArrayList<>();

    private SwipeRefreshLayout mRefreshLayout;
    private TextView mTipsTv;
    private DevAppAdapter mDevAppAdapter;
    /**
     * Holds the same rows as the adapter, letter headers included, and is handed to the search
     * page under the key "searchDevApp".
     */
    private List<DevAppInfo> appDatas = new ArrayList<>();

    private SlideBar slideBar;

    @Override
    public View onLoad(Object port, int width, int height, JsonModal data) {
        // 页面加载时，返回其显示视图
        modal = new CoreModal(port);
        main = modal.getMain();

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_app_page);
        core.setAgency(this);
        // The settings supply the uid that selects the user's preferences and the CDN base that
        // onLoadInfo uses for icon URLs.
        info = core.main.getSetting();
        initView();
        return core;
    }

    @Override
    public void onRefresh() {
        // Passing null makes getData fall back to the stored account id, and then to the first
        // loaded account.
        getData(null);
    }

    private void initView() {
        mRefreshLayout = (SwipeRefreshLayout) core.findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(this);

        final RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_list);
        slideBar = (SlideBar) core.findViewById(R.id.slideBar);
        mDevAppAdapter = new DevAppAdapter();
        slideBar.setOnTouchLetterChangeListenner(new SlideBar.OnTouchLetterChangeListenner() {
            @Override
            public void onTouchLetterChange(boolean isTouch, String s) {
                // The bar's letter is mapped to the first row that has that key, which is a header
                // row. The offset call then puts that row at the top edge instead of just bringing
                // it into view.
                int position = mDevAppAdapter.getPositionByLetter(s);
                rvList.scrollToPosition(position);
                LinearLayoutManager msLayoutManager = (LinearLayoutManager) rvList.getLayoutManager();
                msLayoutManager.scrollToPositionWithOffset(position, 0);
            }
        });
        mDevAppAdapter.setOnItemClickListener(this);

        // The hint TextView is kept so that onLoadInfo can show the no-data text and the menu
        // click can clear it.
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = (TextView) emptyView.findViewById(R.id.tv_hint);
        mDevAppAdapter.setEmptyView(emptyView);

        rvList.setAdapter(mDevAppAdapter);
        // With no item animator, replacing the whole list through setNewData does not play change
        // animations.
        rvList.setItemAnimator(null);
        rvList.addItemDecoration(new ItemDividerDecoration(main, 1));


        // The title and arrow views belong to the host's title bar, not to this page's layout, so
        // the page changes the shared bar directly.
        View titleBar = main.baseLayout.getBehindPort();
        mTitleTv = (TextView) titleBar.findViewById(R.id.title_bar_t2_text);
        mArrowIv = (ImageView) titleBar.findViewById(R.id.iv_arrow);
    }

    private void openApp(DevAppInfo info) {
        String url = info.getUrl();

        // 原生应用：改用 deepLink 跳转，并附带下载地址
        Object obj = info.getConfig();
        if (obj != null) {
            JsonModal config = new JsonModal(info.getConfig());
            // A native config only changes the URL when it also has an "android" section;
            // otherwise the plain url is kept.
            if (config.asModal("native") != null) {
                if (config.asModal("android") != null) {
                    String deepLink = config.optString("deepLink");
                    final String downLink = config.optString("downloadUrl");
                    int indx = deepLink.indexOf(':', 4);
                    if (indx == -1) {
                        deepLink += "/";
                    }
                    indx = deepLink.indexOf('?');
                    String appendArg = indx == -1 ? "?" : "&";
                    url = deepLink + appendArg + "downloadUrl=" + downLink;
                    // Each pop is paired with a successful asModal above and unwinds in the
                    // reverse order, so both pops run only when both sections were present.
                    config.pop();
                }
                config.pop();
            }
        }

        // When a vpn object is present, the open request goes through the notice.open task with
        // the URL, title, app id and the vpn "service" value. Otherwise the URL is opened
        // directly.
        obj = info.getVpn();
        if (obj != null) {
            JsonModal vpn = new JsonModal(info.getVpn());
            JsonModal arg = new JsonModal(false);
            arg.put("url", url);
            arg.put("title", info.getTitle());
            arg.put("appid", info.getId());
            arg.put("vpn", vpn.optString("service"));
            AjwxUtil.runAjwxTask(modal.getWeb(), "@notice.open", arg, null);
        } else {
            // 打开应用页
            AssistUtil.openExtUrl(modal.getWeb(), main, url, info.getTitle(), info.getId());
        }
    }

    /**
     * Anything that is not a JsonModal is treated as a failed request and a toast is shown. Every
     * path still stops the refresh spinner at the end.
     */
    public void onLoadInfo(Object obj) {
        JsonModal data = null;
        if (obj instanceof JsonModal) {
            data = (JsonModal) obj;
            JsonModal jsonApp = data.asModal("app");
            appDatas.clear();
            List<DevAppInfo> infoList = null;
            if (jsonApp != null) {
                infoList = (List) jsonApp.toList(DevAppInfo.class);
                for (DevAppInfo app : infoList) {
                    // Every real app row gets a non-null icon URL here, and header rows never get
                    // one. convert and onItemClick rely on that difference to tell the two kinds
                    // of row apart.
                    app.setAppIconUrl(String.format("%s/imgs/avatar/m/%s.png", info.getCdnUrl(), app.getId()));
                    String sortK;
                    try {
                        // The sort key is the first pinyin initial in upper case. It falls back to
                        // "#" when no initials come back or the call throws, so every row ends up
                        // with a non-null key.
                        String shortPinyin = PinyinHelper.getShortPinyin(app.getTitle());
                        if (shortPinyin != null && shortPinyin.length() > 0) {
                            sortK = shortPinyin.substring(0, 1).toUpperCase();
                        } else {
                            sortK = "#";
                        }
                    } catch (Exception e) {
                        main.log.d("getShortPinyin Error", e);
                        sortK = "#";
                    }
                    app.setFirstKey(sortK);
                }

                // The keys compare as strings, so "#" (0x23) sorts ahead of "A" (0x41).
                // Collections.sort is stable, which keeps apps with the same letter in the order
                // they arrived.
                Collections.sort(infoList, new Comparator<DevAppInfo>() {
                    @Override
                    public int compare(DevAppInfo lhs, DevAppInfo rhs) {
                        return lhs.getFirstKey().compareTo(rhs.getFirstKey()); // 按首字母升序排序
                    }
                });
                //根据排序后的list在每组首字母前插入一个分组标题项
                for (int i = 0; i < infoList.size(); i++) {
                    if (i == 0) {
                        DevAppInfo siderInfo = infoList.get(i);
                        DevAppInfo detailContact = new DevAppInfo();
                        detailContact.setFirstKey(siderInfo.getFirstKey());
                        infoList.add(i, detailContact);
                    } else {
                        DevAppInfo lastSiderInfo = infoList.get(i - 1);//上一个
                        DevAppInfo currentSiderInfo = infoList.get(i);//当前
                        if (!lastSiderInfo.getFirstKey().equals(currentSiderInfo.getFirstKey())) {
                            DevAppInfo detailContact = new DevAppInfo();
                            detailContact.setFirstKey(currentSiderInfo.getFirstKey());
                            infoList.add(i, detailContact);
                        }
                    }
                }
                appDatas.addAll(infoList);
                mDevAppAdapter.setNewData(infoList);
                // This must run after the headers are inserted, so that each letter's position
                // points at its header row.
                mDevAppAdapter.updateLetters(infoList);
                slideBar.setVisibility(View.VISIBLE);

                // This pop is paired with asModal("app") and runs only when that section was
                // present.
                data.pop();
            }

            // A missing "app" section or an empty list clears the adapter and shows the no-data
            // hint. In that case the letter bar's visibility is left unchanged.
            if (infoList == null || infoList.size() == 0) {
                // 更新列表数据
                mDevAppAdapter.setNewData(null);
                // 刷新提示文本
                mTipsTv.setText("暂无数据!");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }

        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Header rows have no title, url or icon, so they are ignored. A row is only skipped when
        // all three are null.
        DevAppInfo info = (DevAppInfo) adapter.getData().get(position);

        if (info.getTitle() == null && info.getUrl() == null && info.getAppIconUrl() == null) {
            return;
        }
        openApp(info);
    }

    /**
     * The account is resolved in this order: the explicit argument, then the stored preference,
     * then the first loaded account. TextUtils.isEmpty treats both null and "" as no account, and
     * in that case only the spinner is stopped.
     */
    private void getData(String lastAccountId) {

        // 获取最后一次选中的开发账号id,没有则默认为第一个
        String accountId = lastAccountId != null ? lastAccountId : main.getUserPref(info.getUid()).getString("_dev_account_id", null);
        if (accountId == null && datas.size() > 0) {
            Map<String, String> data = datas.get(0);
            accountId = data.get("id");
        }

        if (TextUtils.isEmpty(accountId)) {
            if (mRefreshLayout.isRefreshing()) {
                mRefreshLayout.setRefreshing(false);
            }
            return;
        }
        JsonModal arg = new JsonModal(false);
        arg.put("accountId", accountId);
        arg.put("from", 0);
        // Only the first 2000 apps are requested, and nothing in this class asks for more.
        arg.put("count", 2000);
        arg.pop();
        AjwxUtil.runAjwxTask(main, "onLoadInfo@notice.listDevApps", arg, this);
    }

    /**
     * A null result returns at once. It leaves the title, the menu and the app list untouched and
     * does not call getData.
     */
    public void onListDevAccounts(Object obj) {
        if (obj == null) {
            return;
        }
        JsonModal data = (JsonModal) obj;
        List<String> listsArrs = new ArrayList<>();
        datas.clear();
        for (int i = 0; i < data.length(); i++) {
            String key = data.optModal(i).getString("id");
            String value = data.optModal(i).getString("title");
            listsArrs.add(value);// 菜单组

            Map<String, String> map = new HashMap<>();
            map.put("id", key);
            map.put("title", value);
            datas.add(map);// 用于获取对应组的id
        }

        // 获取最后一次选中的开发账号id（没有默认第一个）
        String lastAccountId = main.getUserPref(info.getUid()).getString("_dev_account_id", null);
        // 获取最后一次选中的开发账号标题（没有默认第一个）
        String lastAccountTitle = main.getUserPref(info.getUid()).getString("_dev_account_title", null);
        // The first account's title is used only when no id is stored. If an id is stored without
        // a title, lastAccountTitle stays null and the title bar is not set.
        if (lastAccountId == null && datas.size() > 0) {
            Map<String, String> data1 = datas.get(0);
            lastAccountId = data1.get("id");
            lastAccountTitle = data1.get("title");
        }

        // 设置title
        if (lastAccountTitle != null) {
            // The dropdown arrow is shown only when there are at least two accounts to switch
            // between.
            mArrowIv.setVisibility(datas.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            if (datas.size() > 1) {
                mArrowIv.setImageResource(R.drawable.arrow_down);
            }
            main.baseLayout.postToBehind(lastAccountTitle, null);
        }

        // 设置点击事件
        final String[] items = listsArrs.toArray(new String[listsArrs.size()]);
        mTitleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open popup is closed first. The menu itself opens only when there is more
                // than one account.
                FixUtil.closeTop(main);
                if (datas.size() > 1) {
                    String text = mTitleTv.getText().toString();
                    main.baseLayout.postToBehind(text, null);
                    mArrowIv.setImageResource(R.drawable.arrow_up);
                    // 清空提示文本
                    mTipsTv.setText("");
                    // The "title" tag matches the onMessage branch that parses the chosen index.
                    FixUtil.openMenu(main, "title", R.layout.view_menu_dev_app_page, items);
                }
            }
        });

        // 获取最后一次选中的数据
        getData(lastAccountId);
    }

    @Override
    public void onMessage(View port, String data, String more) {
        // 显示消息时调用
        if (TextUtils.equals(more, "loaded")) {
            // The task name begins with onListDevAccounts, and this page is passed as the receiver
            // of the account list.
            AjwxUtil.runAjwxTask(main, "onListDevAccounts@notice.listDevAccounts", null, this);
        } else if (TextUtils.equals(more, "title")) { // 选择标题
            FixUtil.closeTop(main);
            // parseInt throws on text that is not a number. A negative index leaves the account
            // unchanged, but the arrow is still reset below.
            int index = Integer.parseInt(data);
            if (index >= 0) {
                String account_id = datas.get(index).get("id");
                String account_title = datas.get(index).get("title");
                // 保存当前选中账号id
                main.getUserPref(info.getUid()).edit().
                        putString("_dev_account_id", account_id).
                        putString("_dev_account_title", account_title).
                        commit();
                // 设置标题
                main.baseLayout.postToBehind(account_title, null);
                // The old account's rows are cleared before the request, so they are not shown
                // under the new title.
                mDevAppAdapter.setNewData(null);
                // 获取应用列表
                getData(account_id);
            }
            mArrowIv.setImageResource(R.drawable.arrow_down);
        } else if (TextUtils.equals(more, "search")) {

            JsonModal entity = new JsonModal(false);
            entity.put("entry", "searchDevApp");
            // The full row list, headers included, is shared under the same key that the entity's
            // "entry" carries and that the branch below handles.
            main.setShared("searchDevApp", appDatas);

            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("key", "AuxiTitleBarT9");
            jsonModal.put("entry", "search");
            jsonModal.put("text", "搜索小程序");
            FixUtil.openCustomFadePage(modal.getWeb(), AuxiSearchDevAppPage.class, null, jsonModal, entity);
        } else if (TextUtils.equals(more, "searchDevApp")) {
            //搜索完成进行选择，打开小程序
            DevAppInfo info = (DevAppInfo) main.getShared("info", true);
            // The app picked on the search page comes back through the shared "info" value and is
            // opened the same way as a tapped row.
            openApp(info);
        }
    }

    /**
     * Binds both header rows and app rows with one layout, toggling which parts are visible, and
     * keeps a letter-to-position index for the side bar.
     */
    public static class DevAppAdapter extends BaseQuickAdapter<DevAppInfo, BaseViewHolder> {

        /**
         * Filled by updateLetters after each load; it maps each sort key to the row index of its
         * header.
         */
        private Map<String, Integer> mapLetter;

        DevAppAdapter() {
            super(R.layout.item_dev_app_info);
        }

        public Map<String, Integer> getMapLetter() {
            return mapLetter;
        }

        public void updateLetters(List<DevAppInfo> devAppInfoList) {
            mapLetter = new HashMap<>();
            if (devAppInfoList != null) {
                // 倒序遍历，使每个字母对应其首次出现的位置
                for (int i = devAppInfoList.size() - 1; i >= 0; i--) {
                    DevAppInfo personDetails = devAppInfoList.get(i);
                    mapLetter.put(personDetails.getFirstKey(), i);
                }
            }
        }


        public int getPositionByLetter(String letter) {
            if (mapLetter.containsKey(letter)) {
                return mapLetter.get(letter);
            }
            return -1;
        }

        @Override
        protected void convert(BaseViewHolder helper, DevAppInfo item) {

            // Only rows made in onLoadInfo's header loop lack an icon URL, so this test picks out
            // the header rows.
            if (item.getAppIconUrl() == null) {//说明这个是段落标题
                helper.getView(R.id.ll_right_text).setVisibility(View.GONE);
                helper.getView(R.id.ll_left_img).setVisibility(View.GONE);
                helper.getView(R.id.tv_sort).setVisibility(View.VISIBLE);
                TextView sort = (TextView) helper.getView(R.id.tv_sort);
                sort.setText(item.getFirstKey());
            } else {//说明这个普通的item
                helper.getView(R.id.ll_right_text).setVisibility(View.VISIBLE);
                helper.getView(R.id.ll_left_img).setVisibility(View.VISIBLE);
                helper.getView(R.id.tv_sort).setVisibility(View.GONE);

                // 内测 未认证
                int exFlag = item.getExtFlag();
                // The tv_dev badge is shown only when extFlag equals 2 and is hidden for every
                // other value.
                helper.setVisible(R.id.tv_dev, exFlag == 2);

                helper.setText(R.id.tv_title, item.getTitle()).setText(R.id.tv_desc, item.getDescription());
                // The default icon is shown while the image loads and also when loading fails.
                // dontAnimate skips the fade when the image arrives.
                Glide.with(helper.itemView.getContext())
                        .load(item.getAppIconUrl())
                        .dontAnimate()
                        .error(R.drawable.default_dev_app_icon)
                        .placeholder(R.drawable.default_dev_app_icon)
                        .into((ImageView) helper.getView(R.id.iv_avatar));
            }
        }
    }

    /**
     * One app as mapped from the listDevApps JSON by toList. A bare instance with only firstKey
     * set acts as a letter header row.
     */
    public static class DevAppInfo extends JsonClass {

        private String id;
        private int type;
        private String title;
        private String url;
        private String description;
        private int avatarType;
        private long avatarModified;
        private int openFlag;
        private int chatFlag;
        private String chatTitle;
        private int status;
        private String ownerId;
        private String ownerTitle;
        private int ownerType;
        private int ownerStatus;
        private long created;
        private long modified;

        private int market;//市场模式

        private int extFlag;//是否内测应用

        private String version;//版本号

        private String notes;//版本描述

        private String pkg;//包名

        private Object chatConfig;//原生关联聊天API

        private Object config;//原生跳转链接

        /**
         * Set in onLoadInfo from the title's pinyin, or "#" as a fallback; it drives sorting, the
         * header rows and the letter bar.
         */
        private String firstKey;

        private String appIconUrl;
        /**
         * A non-null value sends openApp through the notice.open task, using its "service" entry.
         */
        private Object vpn; //私有云地址

        public String getFirstKey() {
            return firstKey;
        }

        public void setFirstKey(String firstKey) {
            this.firstKey = firstKey;
        }

        public String getAppIconUrl() {
            return appIconUrl;
        }

        public void setAppIconUrl(String appIconUrl) {
            this.appIconUrl = appIconUrl;
        }

        public Object getConfig() {
            return config;
        }

        public void setConfig(Object config) {
            this.config = config;
        }

        public Object getChatConfig() {
            return chatConfig;
        }

        public void setChatConfig(Object chatConfig) {
            this.chatConfig = chatConfig;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getAvatarType() {
            return avatarType;
        }

        public void setAvatarType(int avatarType) {
            this.avatarType = avatarType;
        }

        public long getAvatarModified() {
            return avatarModified;
        }

        public void setAvatarModified(long avatarModified) {
            this.avatarModified = avatarModified;
        }

        public int getOpenFlag() {
            return openFlag;
        }

        public void setOpenFlag(int openFlag) {
            this.openFlag = openFlag;
        }

        public int getChatFlag() {
            return chatFlag;
        }

        public void setChatFlag(int chatFlag) {
            this.chatFlag = chatFlag;
        }

        public String getChatTitle() {
            return chatTitle;
        }

        public void setChatTitle(String chatTitle) {
            this.chatTitle = chatTitle;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        public String getOwnerTitle() {
            return ownerTitle;
        }

        public void setOwnerTitle(String ownerTitle) {
            this.ownerTitle = ownerTitle;
        }

        public int getOwnerType() {
            return ownerType;
        }

        public void setOwnerType(int ownerType) {
            this.ownerType = ownerType;
        }

        public int getOwnerStatus() {
            return ownerStatus;
        }

        public void setOwnerStatus(int ownerStatus) {
            this.ownerStatus = ownerStatus;
        }

        public long getCreated() {
            return created;
        }

        public void setCreated(long created) {
            this.created = created;
        }

        public long getModified() {
            return modified;
        }

        public void setModified(long modified) {
            this.modified = modified;
        }

        public int getMarket() {
            return market;
        }

        public void setMarket(int market) {
            this.market = market;
        }

        public int getExtFlag() {
            return extFlag;
        }

        public void setExtFlag(int extFlag) {
            this.extFlag = extFlag;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getNotes() {
            return notes;
        }

        public void setNotes(String notes) {
            this.notes = notes;
        }

        public String getPkg() {
            return pkg;
        }

        public void setPkg(String pkg) {
            this.pkg = pkg;
        }

        public Object getVpn() {
            return vpn;
        }

        public void setVpn(Object vpn) {
            this.vpn = vpn;
        }
    }

}
