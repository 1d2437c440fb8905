/*
 * Shows a pull-to-refresh list of lite apps for the current organisation and opens the one the
 * user taps. onLoad builds the organisation map first, because initHeader reads it to decide
 * whether to show an organisation picker. onShow and onRefresh call loadApps, which sends a
 * request and gets its answer in onResult, where the list is replaced and the refresh spinner
 * stops. The adapter keeps the set of app ids the live session marks as in use; onMessage adds or
 * removes ids and changes the organisation, and a location listener keeps the coordinates that
 * formatUrl puts into app URLs.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.map.LocateApi;
import com.elleno.map.LocateClient;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuxiLiteAppsView implements AuxiPort, AuxiPost, OnShowEvent, SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.OnItemClickListener, LocateApi.LocationListener, View.OnClickListener {

    /**
     * Renders each app row and tracks which app ids are in use, so each row can show or hide its
     * "using" marker.
     */
    private class AppAdapter extends BaseQuickAdapter<JsonModal, BaseViewHolder> {

        /**
         * Holds bare app ids, without the four-character prefix that session uris carry, so they
         * can be compared with the "id" field of list items.
         */
        private List<String> apps = new ArrayList<>();

        public AppAdapter(List<JsonModal> data){
            super(R.layout.item_live_app, data);
            // Seeds the in-use set from the session's "liteApps" entries. Each entry is a JSON
            // string whose "uri" loses its first four characters, so a uri of "app:42" stores
            // "42".
            if (mLive.getSession().exist("liteApps")) {
                for (String item : (List<String>) (List) mLive.getSession().optModal("liteApps").toList(String.class)) {
                    // strip the "app:" prefix of the uri
                    apps.add(new JsonModal(item).optString("uri").substring(4));
                }
            }
        }

        /**
         * Adds the id when fresh is true and removes it otherwise. A row is refreshed only when
         * the set changed, so a repeated add or a remove of an absent id costs nothing.
         */
        public void update(String data, boolean fresh) {
            boolean change = false;
            String id = new JsonModal(data).optString("uri").substring(4);
            if (fresh) {
                if (!apps.contains(id)) {
                    apps.add(id);
                    change = true;
                }
            } else {
                if (apps.contains(id)) {
                    change = apps.remove(id);
                }
            }
            if (!change) {
                return;
            }
            // Only the first row whose "id" matches is redrawn, and convert then reads the updated
            // set to show or hide the marker.
            int size = getData().size();
            for (int i = 0; i < size; i++) {
                if (TextUtils.equals(id, getData().get(i).optString("id"))) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        public boolean isExistApp(String appid) {
            if (apps != null && apps.contains(appid)) {
                return true;
            }
            return false;
        }

        @Override
        protected void convert(BaseViewHolder helper, JsonModal item) {
            // The logo URL is built from the CDN base and the item id. A failed or pending load
            // shows the default drawable, and dontAnimate avoids a fade when recycled rows rebind.
            Glide.with(helper.itemView.getContext())
                    .load(String.format("%s/imgs/avatar/m/%s.png",
                            mCoreInfo.getCdnUrl(), item.optString("id")
                    ))
                    .placeholder(R.drawable.live_app_def)
                    .error(R.drawable.live_app_def)
                    .dontAnimate()
                    .into((ImageView) helper.getView(R.id.iv_logo));

            helper.setText(R.id.tv_name, item.optString("title"))
                    .setText(R.id.tv_desc, item.optString("description"))
                    .setVisible(R.id.tv_using, apps.contains(item.optString("id")));
        }
    }

    private CoreModal modal;
    private CoreActivity main;
    private CoreInfo mCoreInfo;
    private LiveUtil mLive;

    /**
     * Both coordinates stay 0.0 until a successful location fix arrives, so URLs formatted before
     * then carry "0.0".
     */
    private double lon;
    private double lat;

    private AppAdapter mAdapter;
    private SwipeRefreshLayout mRefresh;

    /**
     * Stays null when the user has no organisations, and loadApps then leaves orgId out of the
     * request.
     */
    private String mOrgId;
    private Map<String, String> mOrgMap;

    private TextView tvOrgTitle;

    @Override
    public View onLoad(Object page, int width, int height, JsonModal prop) {
        modal = new CoreModal(page);
        main = modal.getMain();
        mCoreInfo = main.getSetting();
        mLive = (LiveUtil) modal.getFix().getTag();

        // The map must be filled before initView runs, since initHeader uses it to decide whether
        // to add the picker. Inside the loop, optString is called on orgs between asModal(i) and
        // pop(), so each pair is read from the element that asModal(i) positioned on. Null
        // elements are skipped before any pop.
        JsonModal orgs = mCoreInfo.getUserOrgs();
        if (orgs != null && orgs.length() > 0) {
            mOrgMap = new HashMap<>(orgs.length());
            for (int i=0; i<orgs.length(); i++) {
                JsonModal item = orgs.asModal(i);
                if (item == null) {
                    continue;
                }
                mOrgMap.put(orgs.optString("orgId"), orgs.optString("orgTitle"));
                orgs.pop();
            }
        }

        AuxiLayout base = new AuxiLayout(main);
        base.addView(initView());

        // Starts location updates that arrive in onLocationChanged.
        new LocateClient().start(main, this, false);

        base.setAgency(this);
        return base;
    }

    private View initView() {
        LinearLayout base = new LinearLayout(main);
        base.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.title_height)
        );
        base.addView(initHeader(), blp);

        mRefresh = new SwipeRefreshLayout(main);
        mRefresh.setColorSchemeColors(ContextCompat.getColor(main, R.color.title_wrap));
        mRefresh.setOnRefreshListener(this);
        RecyclerView mRecycler = new RecyclerView(main);
        mRecycler.addItemDecoration(new ItemDividerDecoration(main, DividerItemDecoration.VERTICAL));
        mRecycler.setLayoutManager(new LinearLayoutManager(main));
        // The adapter starts with no data, so the empty view shows until the first onResult
        // delivers a list.
        mAdapter = new AppAdapter(null);

        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        TextView mHint = (TextView) emptyView.findViewById(R.id.tv_hint);
        mHint.setText("暂无应用~~");
        mAdapter.setEmptyView(emptyView);
        mAdapter.setOnItemClickListener(this);

        mRecycler.setAdapter(mAdapter);
        mRefresh.addView(mRecycler);
        base.addView(mRefresh);
        return base;
    }

    private View initHeader() {
        FrameLayout base = new FrameLayout(main);
        ImageView iconView = new ImageView(main);
        iconView.setImageResource(R.drawable.live_app);
        iconView.setColorFilter(Color.BLACK);
        int size = modal.getScaledSize(24);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(size, size);
        ilp.leftMargin = modal.getScaledSize(16);
        ilp.gravity = Gravity.CENTER_VERTICAL;
        base.addView(iconView, ilp);

        TextView tvTitle = new TextView(main);
        tvTitle.setText("应用");
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        tvTitle.setTextColor(Color.BLACK);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        tlp.leftMargin = modal.getScaledSize(48);
        tlp.gravity = Gravity.CENTER_VERTICAL;
        base.addView(tvTitle, tlp);

        // The organisation picker exists only when the map has entries. That makes it the only
        // place onClick is registered, so onClick can rely on mOrgMap being non-null.
        if (mOrgMap != null && mOrgMap.size() > 0) {
            LinearLayout orgBase = new LinearLayout(main);
            orgBase.setOrientation(LinearLayout.HORIZONTAL);
            orgBase.setGravity(Gravity.CENTER_VERTICAL);
            tvOrgTitle = new TextView(main);

            // An organisation chosen earlier in the live session wins. Only when the session has
            // none does the user's own orgId apply.
            mOrgId = mLive.getSession().optString("orgId");
            if (mOrgId == null) {
                mOrgId = mCoreInfo.getUserInfo().optString("orgId");
            }
            tvOrgTitle.setText(mOrgMap.get(mOrgId));

            tvOrgTitle.setTextColor(main.getResColor(R.color.alert_text_negative));
            orgBase.addView(tvOrgTitle);

            ImageView ivArrow = new ImageView(main);
            ivArrow.setColorFilter(main.getResColor(R.color.alert_text_negative));
            ivArrow.setImageResource(R.drawable.arrow_down);
            int aSize = modal.getScaledSize(12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(aSize, aSize);
            lp.leftMargin = modal.getScaledSize(8);
            orgBase.addView(ivArrow, lp);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            fl.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            fl.rightMargin = modal.getScaledSize(16);
            base.addView(orgBase, fl);

            orgBase.setOnClickListener(this);
        }

        View line = new View(main);
        line.setBackgroundColor(main.getResColor(R.color.alert_line));
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.alert_line_size)
        );
        llp.gravity = Gravity.BOTTOM;
        base.addView(line, llp);

        return base;
    }

    /**
     * The spinner is stopped before anything else, so a null result still ends the refresh and
     * leaves the current list as it is.
     */
    public void onResult(Object result) {
        if (mRefresh != null && mRefresh.isRefreshing()) {
            mRefresh.setRefreshing(false);
        }

        if (result == null) {
            return;
        }
        JsonModal json = new JsonModal(result);

        // A result with an "app" element replaces the list and then pops back out of it. Any other
        // non-null result clears the list, which brings up the empty view.
        if (json.asModal("app") != null) {
            List<JsonModal> apps = (List<JsonModal>) (List) json.toList(JsonModal.class);
            mAdapter.setNewData(apps);
            json.pop();
            return;
        }
        mAdapter.setNewData(null);
    }

    /**
     * The request always sends types "6" and adds orgId only when one is known. The callback
     * string names onResult, the method that receives the response.
     */
    private void loadApps(String orgId) {
        JsonModal param = new JsonModal(false);
        param.put("types", "6");
        if (orgId != null) {
            param.put("orgId", orgId);
        }
        AjwxUtil.runAjwxTask(modal.getWeb(), "onResult@notice.apps", param, this);
    }

    /**
     * Fills the placeholders in the app's URL template, for example id "7" turns "{appId}" into
     * "7". Before a location fix, "{lon}" and "{lat}" become "0.0". A null template returns null.
     */
    private String formatUrl(String url, String id) {
        if (url == null) {
            return null;
        }
        url = url.replace("{sid}", LiveUtil.getEid());
        url = url.replace("{appId}", id);
        url = url.replace("{lon}", String.valueOf(lon));
        url = url.replace("{lat}", String.valueOf(lat));
        return url;
    }

    @Override
    public void onShow(View view) {
        // The spinner is turned on before loading, so onResult has something to stop when the
        // answer arrives.
        if (mRefresh != null && !mRefresh.isRefreshing()) {
            mRefresh.setRefreshing(true);
        }
        loadApps(mOrgId);
    }

    @Override
    public void onRefresh() {
        loadApps(mOrgId);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        JsonModal item = mAdapter.getData().get(position);
        String id = item.optString("id");
        String url = formatUrl(item.optString("url"), id);
        // Tells the host that this app id was opened.
        modal.post(item.optString("id"), "open_lite_app");

        // Works on a clone so the reads here do not move the shared session. The height is read
        // only inside "liteAppHeight", and a missing cache leaves it at 0.
        JsonModal session = mLive.getSession().clone();
        int oldHeight = 0;
        JsonModal cache = session.asModal("liteAppHeight");
        if (cache != null) {
            oldHeight = session.optInt(id);
            session.pop();
        }

        // An app already in use is reopened with just its id and cached height. A new app gets the
        // whole item as page info and an "init-app" event is sent with its target and details.
        if (mAdapter.isExistApp(id)) {
            JsonModal liteInfo = new JsonModal(false);
            liteInfo.put("id", id);
            liteInfo.put("height", oldHeight);
            FixUtil.openLitePage(modal.getFix(), url, item.optString("title"), true, "close_lite_app", liteInfo);
        } else {
            item.put("height", oldHeight);
            FixUtil.openLitePage(modal.getFix(), url, item.optString("title"), true, "close_lite_app", item);

            // The target reuses the prefix that the adapter strips from session uris, so "7"
            // becomes "app:7".
            String target = String.format("app:%s", item.optString("id"));
            JsonModal stats = new JsonModal(false);
            // The url, avatar type, title and description are written inside a nested "extras"
            // object, and pop returns to the top level before sending.
            stats.push("extras", false);
            stats.put("url", url);
            stats.put("avatarType", item.optInt("avatarType"));
            stats.put("title", item.optString("title"));
            stats.put("description", item.optString("description"));
            stats.pop();
            RtcUtil.appEvent(LiveUtil.getEid(), "init-app", target, stats);
        }
    }

    @Override
    public void onMessage(View view, String data, String action) {
        if (TextUtils.equals(action, "lite-app")) {
            // Data for "lite-app" is a flag and an app JSON separated by a tab. A flag of "1"
            // marks the app as in use and anything else removes it. Messages with fewer than two
            // fields are ignored.
            final String[] arr = data.split("\t");
            if (arr.length < 2) {
                return;
            }
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.update(arr[1], TextUtils.equals(arr[0], "1"));
                }
            });
        } else if (TextUtils.equals(action, "select_org")) {
            // Data is the index of the picked menu entry, and a negative index leaves everything
            // unchanged. Both this loop and onClick walk the same unmodified HashMap, so index i
            // names the same organisation in both.
            int index = Integer.valueOf(data);
            if (index < 0) {
                return;
            }
            int i = 0;
            for (Map.Entry<String, String> entry : mOrgMap.entrySet()) {
                if (i++ == index) {
                    mOrgId = entry.getKey();
                    mLive.setSession("orgId", mOrgId);
                    break;
                }
            }
            // The list is reloaded even when the index was past the end of the map, in which case
            // mOrgId keeps its old value.
            loadApps(mOrgId);
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if (tvOrgTitle != null) {
                        tvOrgTitle.setText(mOrgMap.get(mOrgId));
                    }
                }
            });
        }
    }

    @Override
    public void onLocationChanged(JsonModal location, int code, String message, long time) {
        // Only a code of 0 updates the coordinates. Any other code keeps the previous values, 0.0
        // at first.
        if (code == 0) {
            lat = location.optDouble("latitude");
            lon = location.optDouble("longitude");
        }
    }

    @Override
    public void onClick(View v) {
        // Builds menu labels in the map's iteration order and marks the current organisation as
        // selected. If mOrgId is not a key, selected stays -1 and no entry is marked.
        String[] menu = new String[mOrgMap.size()];
        int i = 0, selected = -1;
        for (String key : mOrgMap.keySet()) {
            if (TextUtils.equals(key, mOrgId)) {
                selected = i;
            }
            menu[i++] = mOrgMap.get(key);
        }

        mLive.openMenu(modal.getFix(), "select_org", menu, selected, "选择单位");
    }
}
